/*
 * Enumerates the kinds of identity a resource can hold, each constant overriding toString with the
 * label shown to the user.
 */
package com.talnoro.identity;

import com.talnoro.security.nls.GHMessages;

public enum IdentityType {
    USER {
        @Override
        public String toString() {
            return GHMessages.IdentityType_usernamePassword;
        }
    },
    CERTIFICATE {
        @Override
        public String toString() {
            return GHMessages.IdentityType_certificatePrivateKey;
        }
    },
    SSH {
        @Override
        public String toString() {
            return GHMessages.IdentityType_sshPrivateKey;
        }
    },
    /**
     * RACF and LTPA return fixed text instead of a message-bundle entry; these labels also name
     * the configuration cards, so they must stay distinct.
     */
    RACF {
        @Override
        public String toString() {
            return "RACF";
        }
    },
    LTPA {
        @Override
        public String toString() {
            return "LTPA";
        }
    };
}
