/*
 * Checks SslSettings against the identity stores known to an AuthenticationManager and collects
 * message strings instead of throwing. validate is the only way to obtain an instance. It runs the
 * server, client and general checks only when SSL is enabled, so a disabled configuration reports
 * both sides valid with no messages. Errors decide validity, while warnings are only reported, and
 * general errors count against both sides.
 */
package com.talnoro.ssl;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.IdentityObject;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.security.nls.GHMessages;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;

public class SslSettingsValidation {

    /**
     * These lists are filled only during validate, and each starts with capacity 0 since most stay
     * empty.
     */
    private final List<String> serverErrors = new ArrayList<>(0);
    private final List<String> serverWarnings = new ArrayList<>(0);
    private final List<String> clientErrors = new ArrayList<>(0);
    private final List<String> clientWarnings = new ArrayList<>(0);
    private final List<String> generalErrors = new ArrayList<>(0);

    private enum ClientOrServer {
        CLIENT,
        SERVER
    }

    public static SslSettingsValidation validate(AuthenticationManager am, SslSettings settings) {
        SslSettingsValidation ret = new SslSettingsValidation();
        if (settings.isUseSsl()) {
            ret.validateServerSettings(am, settings);
            ret.validateClientSettings(am, settings);
            ret.validateGeneralSettings(settings);
        }
        return ret;
    }

    private SslSettingsValidation() {}

    /**
     * Each store is checked only when its id is set, because an unset id is allowed and getStore
     * would throw on null.
     */
    private void validateServerSettings(AuthenticationManager am, SslSettings settings) {
        if (settings.getServerIdentityStoreId() != null) {
            validateServerIdentity(am, settings);
        }
        if (settings.getServerTrustStoreId() != null) {
            validateTrustStore(am, settings.getServerTrustStoreId(), ClientOrServer.SERVER, serverErrors, serverWarnings);
        }
    }

    private void validateClientSettings(AuthenticationManager am, SslSettings settings) {
        if (settings.getClientTrustStoreId() != null) {
            validateTrustStore(am, settings.getClientTrustStoreId(), ClientOrServer.CLIENT, clientErrors, clientWarnings);
        }
        if (settings.getClientIdentityStoreId() != null) {
            validateClientIdentity(am, settings);
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is recorded: missing store, blank
     * alias, alias not in the store, entry not of type Key, then wrong entry password.
     */
    private void validateServerIdentity(AuthenticationManager am, SslSettings settings) {
        IdentityStoreResource isr = SslSettingsUtils.getStore(am, settings.getServerIdentityStoreId());
        if (isr == null) {
            serverErrors.add(GHMessages.SslSettingsValidation_stubIdentityStoreNoLongerExists);
        } else {
            if (StringUtils.isBlank(settings.getServerKeyAlias())) {
                serverErrors.add(GHMessages.SslSettingsValidation_noStubAliasConfigured);
            } else {
                IdentityObject io = isr.getIdentityObject(settings.getServerKeyAlias());
                if (io == null) {
                    serverErrors.add(GHMessages.SslSettingsValidation_stubIdentityDoesNotExists);
                } else if (!io.entryType().equals("Key")) {
                    serverErrors.add(GHMessages.SslSettingsValidation_stubIdentityAliasInvalid);
                } else if (!io.isPasswordCorrect()) {
                    serverErrors.add(GHMessages.SslSettingsValidation_aliasPasswordInvalid);
                }
            }
        }
    }

    /**
     * Only existence is checked for the client identity, since createClientContext passes no key
     * alias.
     */
    private void validateClientIdentity(AuthenticationManager am, SslSettings settings) {
        IdentityStoreResource isr = SslSettingsUtils.getStore(am, settings.getClientIdentityStoreId());
        if (isr == null) {
            clientErrors.add(GHMessages.SslSettingsValidation_identityStoreSpecifiedForClientNoLongerExists);
        }
    }

    /**
     * Static and handed the target lists, so one routine serves both sides; the side only picks
     * which message text is added. A missing store is an error, while a store with no trusted
     * certificate is only a warning.
     */
    private static void validateTrustStore(AuthenticationManager am, String trustStoreId, ClientOrServer clientOrServer, List<String> errors, List<String> warnings) {
        IdentityStoreResource isr = SslSettingsUtils.getStore(am, trustStoreId);
        if (isr == null) {
            switch (clientOrServer) {
            case CLIENT:
                errors.add(GHMessages.SslSettingsValidation_clientTrustStoreNoLongerExists);
                break;
            case SERVER:
                errors.add(GHMessages.SslSettingsValidation_stubTrustStoreNoLongerExists);
                break;
            default:
                break;

            }
        } else {
            boolean found = false;
            // Stops at the first entry of type Trusted Certificate; for example, entries [Key,
            // Trusted Certificate, Key] end the loop after the second.
            for (Iterator<IdentityObject> itr = isr.getIdentityObjects(); !found && itr.hasNext();) {
                found = itr.next().entryType().equals("Trusted Certificate");
            }
            if (!found) {
                switch (clientOrServer) {
                case CLIENT:
                    warnings.add(GHMessages.SslSettingsValidation_noClientTrustStoreCertificates);
                    break;
                case SERVER:
                    warnings.add(GHMessages.SslSettingsValidation_stubTrustStoreNoCertificates);
                    break;
                default:
                    break;

                }
            }
        }
    }

    /**
     * An empty protocol list means no override and passes. Otherwise one name accepted by
     * SSLContext.getInstance is enough: for [Bogus, TLSv1.2] the first throws, the second succeeds
     * and the method returns. The error is added only when every name fails.
     */
    private void validateGeneralSettings(SslSettings settings) {
        Iterable<String> protocols = SSLUtils.splitProtocolList(settings.getSslProtocolOverride(), SSLConstants.PROTOCOL_LIST_SEPARATOR);
        if (!protocols.iterator().hasNext()) {
            return;
        }
        for (String prot : protocols) {
            try {
                SSLContext.getInstance(prot);
                return;
            } catch (NoSuchAlgorithmException e) {}
        }
        generalErrors.add(GHMessages.SslSettingsValidation_sslProtocolOverriedeNotValid);
    }

    /**
     * Warnings never make this method or clientSettingsValid return false.
     */
    public boolean serverSettingsValid() {
        if (generalErrors.isEmpty() && serverErrors.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean clientSettingsValid() {
        if (generalErrors.isEmpty() && clientErrors.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Client messages come first, then server, then general. Each message ends with a newline and
     * each warning is prefixed with the shared warning text. The builder is appended to, not
     * cleared.
     */
    public void reportServerAndClientMessages(StringBuilder sb) {
        appendErrors(sb, clientErrors);
        appendWarnings(sb, clientWarnings);
        appendErrors(sb, serverErrors);
        appendWarnings(sb, serverWarnings);
        appendErrors(sb, generalErrors);
    }

    private static void appendErrors(StringBuilder sb, List<String> strings) {
        for (String s : strings) {
            sb.append(s);
            sb.append('\n');
        }
    }

    private static void appendWarnings(StringBuilder sb, List<String> strings) {
        for (String s : strings) {
            sb.append(GHMessages.SslSettingsValidation_Warning);
            sb.append(s);
            sb.append('\n');
        }
    }
}
