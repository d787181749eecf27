/*
 * Loads the security module's user-facing text into public static String fields when the class is
 * first initialized. Eclipse NLS reads the properties bundle named by BUNDLE_NAME and assigns each
 * value to the field whose name equals its key. The class is then passed, together with a second
 * bundle name, to GHMessageIdDecorator. Callers read the fields directly, with no instance and no
 * lookup method. The first such read triggers the static initializer, so the text is loaded once
 * per class loader before any caller sees a value.
 */
package com.talnoro.security.nls;

import com.talnoro.common.GHMessageIdDecorator;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets callers reach its inherited static helpers, such as bind, through this class
 * name. The class itself adds only the fields and the initializer that fills them.
 */
public class GHMessages extends NLS {
    /**
     * Dotted base name that NLS resolves as a properties resource through the class loader. NLS
     * tries locale-specific variants from most to least specific before falling back to the base
     * file. Changing this string without moving the resource leaves every field unresolved.
     */
    private static final String BUNDLE_NAME = "com.talnoro.security.nls.GHMessages"; //$NON-NLS-1$
    /**
     * This second bundle name is used only by the decorate call in the static block. It is never
     * given to NLS.initializeMessages, so its keys never become field values through that call.
     */
    private static final String BUNDLE_MSGIDS = "com.talnoro.security.nls.GHMessageIdentifiers"; //$NON-NLS-1$

    /**
     * As the only constructor, and a private one, it means no instance is ever created and no
     * outside subclass can be constructed. All text is read through the static fields.
     */
    private GHMessages() {
        // Do not instantiate
    }

    /**
     * Each field name is a property key, matched exactly, case included. Renaming a field without
     * renaming its key in the bundle, or the reverse, breaks the link. NLS then stores a
     * placeholder message naming the missing key instead of leaving the field null. Fields stay
     * non-final and without initializers because NLS sets them reflectively during class
     * initialization. A final field could not receive the loaded text.
     */
    public static String Action_action;

    public static String Action_actionUndefined;

    public static String AttributeStatement_attributeStatement;

    public static String AttributeStatement_undefinedAttributeStatement;

    public static String AttributeStatement_wrongName;

    /**
     * The suffixes Empty and Label are capitalized, unlike the lowerCamel keys around them. The
     * keys in the properties file must copy this exact spelling, or these two fields fall back to
     * the missing-key placeholder.
     */
    public static String AudienceRestrictionCondition_Empty;

    public static String AudienceRestrictionCondition_Label;

    public static String AuthenticationStatement_authenticationStatementMethod;

    public static String AuthenticationStatement_authenticationStatementMethodUndefined;

    public static String AuthenticationStatement_hardwareToken;

    public static String AuthenticationStatement_kerberos;

    public static String AuthenticationStatement_password;

    public static String AuthenticationStatement_pgpPublicKey;

    public static String AuthenticationStatement_secureRemotePassword;

    public static String AuthenticationStatement_spkiPublicKey;

    public static String AuthenticationStatement_SSLTLSClient;

    public static String AuthenticationStatement_unspecified;

    public static String AuthenticationStatement_wrongName;

    public static String AuthenticationStatement_X509PublicKey;

    public static String AuthenticationStatement_XKMSPublicKey;

    public static String AuthenticationStatement_XMLDigSignature;

    public static String AuthorizationDecisionStatement_authDecisionStatement;

    public static String AuthorizationDecisionStatement_deny;

    public static String AuthorizationDecisionStatement_indeterminate;

    public static String AuthorizationDecisionStatement_permit;

    public static String AuthorizationDecisionStatement_wrongName;

    /**
     * Declaration order has no effect on loading, because NLS matches by name alone. Grouping by
     * prefix only helps reading, and a new key can be declared anywhere among the fields.
     */
    public static String CertificatePanel_identityStore;

    public static String CertificatePanel_key;

    public static String CertificatePanel_noIdentityStoresWereFoundInTheProject;

    public static String CertificatePanel_noValidKeys;

    public static String DoNotCacheCondition_Label;

    public static String IdentityResource_toStringReturn1;

    public static String IdentityResource_toStringReturn2;

    public static String IdentityResourcePanel_configuration;

    public static String IdentityResourcePanel_Name;

    public static String IdentityResourcePanel_type;

    public static String IdentityType_certificatePrivateKey;

    public static String IdentityType_sshPrivateKey;

    public static String IdentityType_usernamePassword;

    public static String KeyIdObject_trustedCertificate;

    /**
     * The key keeps this spelling as it stands. A properties entry written any other way will not
     * reach this field.
     */
    public static String KeyIdStorePanel_cannotHaveANullp1Argu;

    public static String KeyIdStorePanel_confirm;

    public static String KeyIdStorePanel_confirm2;

    public static String KeyIdStorePanel_confirmPassword;

    public static String KeyIdStorePanel_couldNotAccessFile;

    public static String KeyIdStorePanel_createANewKeystore;

    public static String KeyIdStorePanel_createNew;

    public static String KeyIdStorePanel_delete;

    public static String KeyIdStorePanel_deleteTheSelectedEntries;

    public static String KeyIdStorePanel_derEncodingBinaryX;

    public static String KeyIdStorePanel_enterPassword;

    public static String KeyIdStorePanel_enterPasswordFromSelectedKeystore;

    public static String KeyIdStorePanel_error;

    public static String KeyIdStorePanel_existingDataWillBeLost;

    public static String KeyIdStorePanel_exportCertificate;

    public static String KeyIdStorePanel_exportFailed;

    public static String KeyIdStorePanel_exportSuccessfulToPath;

    public static String KeyIdStorePanel_exportTheSignedCertificateFromKeyEntry;

    public static String KeyIdStorePanel_failed;

    public static String KeyIdStorePanel_fileAlreadyExists;

    public static String KeyIdStorePanel_fileDoesNotAppear;

    public static String KeyIdStorePanel_fileNotExist;

    public static String KeyIdStorePanel_importCompleted;

    public static String KeyIdStorePanel_importDerEncodedTrustedCertificates;

    public static String KeyIdStorePanel_importedCertificatesAndKeys;

    public static String KeyIdStorePanel_importedCertificatesFrom;

    public static String KeyIdStorePanel_importedKeyAndCorrespondingCertificateWithAliasFromName;

    public static String KeyIdStorePanel_importFailed;

    public static String KeyIdStorePanel_importKeyCertificates;

    public static String KeyIdStorePanel_invalidKeystoreFormat;

    public static String KeyIdStorePanel_invalidPassword;

    public static String KeyIdStorePanel_javaKeyStore;

    public static String KeyIdStorePanel_javaKeyStores;

    public static String KeyIdStorePanel_keyEntryWithAliasExists;

    public static String KeyIdStorePanel_keyStore;

    public static String KeyIdStorePanel_keyStoreReferencedIsInvalid;

    public static String KeyIdStorePanel_keystoreCouldNotBeOpenedUsingTheProvidedPassword;

    public static String KeyIdStorePanel_keystorePassword;

    public static String KeyIdStorePanel_keystorePasswordsLessThan6Chars;

    public static String KeyIdStorePanel_locateCorrespondingCertificate;

    public static String KeyIdStorePanel_locationOfThisKeystore;

    public static String KeyIdStorePanel_makeThisWritable;

    public static String KeyIdStorePanel_new;

    public static String KeyIdStorePanel_password;

    public static String KeyIdStorePanel_password2;

    public static String KeyIdStorePanel_passwordDoNotMatch;

    public static String KeyIdStorePanel_passwordLabel;

    public static String KeyIdStorePanel_passwordOfKeystore;

    public static String KeyIdStorePanel_passwordTitle;

    public static String KeyIdStorePanel_personalInfoExchange;

    public static String KeyIdStorePanel_personalInformationExchangeSyntaxStandard;

    public static String KeyIdStorePanel_provideAndConfirmPasswordFromKeystore;

    public static String KeyIdStorePanel_providePasswordForTheKey;

    public static String KeyIdStorePanel_select;

    public static String KeyIdStorePanel_selectAnExistingKeystore;

    public static String KeyIdStorePanel_selectBtn;

    public static String KeyIdStorePanel_selectedKeyEntrysWillBePermanentlyDeleted;

    public static String KeyIdStorePanel_success;

    public static String KeyIdStorePanel_sunJavaKeyStore;

    public static String KeyIdStorePanel_targetIsReadOnly;

    public static String KeyIdStorePanel_theKeyWithAliasCoudNotBeExtracted;

    public static String KeyIdStorePanel_thisFileAppearsToBeAType;

    public static String KeyIdStorePanel_unableToCreateFile;

    public static String KeyIdStorePanel_unableToImportAliasFromNameAsNoCorrespondingCertificate;

    public static String KeyIdStorePanel_unableToImportKeyAsPathNotContainValidCertificates;

    public static String KeyIdStorePanel_unableToImport;

    public static String KeyIdStorePanel_unableToImportResourceFromName;

    public static String KeyIdStorePanel_warning;

    /**
     * Every field is public and mutable, so an assignment made anywhere changes the text that all
     * callers in the same class loader see from then on.
     */
    public static String KeyStoreComboBoxFactory_storeNoLongerAvailable;

    public static String KeyStoreComboBoxRenderers_Generated;

    public static String KeyStoreComboBoxRenderers_New_ellipsis;

    public static String KeyStoreComboBoxRenderers_None;

    public static String KeyStoreComboBoxRenderers_TrustAll;

    public static String KeyStoreTableModel_alias;

    public static String KeyStoreTableModel_details;

    public static String KeyStoreTableModel_entryType;

    public static String KeyStoreTableModel_password;

    public static String LTPAAction_cookieNotFound;

    public static String LTPAAction_desc;

    public static String LTPAAction_problemReport;

    public static String LTPAPanel_noProvider;

    public static String LTPAPanel_provider;

    public static String LTPAPanel_test;

    public static String LTPAPanel_testSuccess;

    public static String LTPAPanel_testResult;

    public static String LTPASettings_usernameAndPassword;

    public static String RACFPanel_applName;

    public static String RACFPanel_groupName;

    public static String RACFPanel_password;

    public static String RACFPanel_username;

    public static String SecurityUtils_binaryTokenDirectReference;

    public static String SecurityUtils_issuerSerial;

    public static String SecurityUtils_X509KeyIdentifier;

    public static String SshPanel_browse;

    public static String SshPanel_passphrase;

    public static String SshPanel_privateKey;

    public static String SshPanel_username;

    public static String SslPanel_advanced;

    public static String SslPanel_CAsAStubWillTrust;

    public static String SslPanel_certificateSource;

    public static String SslPanel_clientIdentitiesToGiveToServer;

    public static String SslPanel_clientIdentityTooltip;

    public static String SslPanel_clientTrustTooltip;

    public static String SslPanel_Identity;

    public static String SslPanel_keyNoLongerAvailable;

    public static String SslPanel_overrideDefaultProtocol;

    public static String SslPanel_protocolOverrideTooltip;

    public static String SslPanel_serverCertificatesToTrust;

    public static String SslPanel_serverIdentityGeneratedTooltip;

    public static String SslPanel_serverIdentityKeyTooltip;

    public static String SslPanel_serverIdentityTooltip;

    public static String SslPanel_serverTrustTooltip;

    public static String SslPanel_signedBy;

    public static String SslPanel_testing;

    public static String SslPanel_virtualization;

    /**
     * The JVM finishes class initialization before any thread can use the class, so values written
     * by the static block are visible to every thread that reads these fields afterwards.
     */
    public static String SslSettingsValidation_aliasPasswordInvalid;

    public static String SslSettingsValidation_clientTrustStoreNoLongerExists;

    public static String SslSettingsValidation_identityStoreSpecifiedForClientNoLongerExists;

    public static String SslSettingsValidation_noClientTrustStoreCertificates;

    public static String SslSettingsValidation_noStubAliasConfigured;

    public static String SslSettingsValidation_sslProtocolOverriedeNotValid;

    public static String SslSettingsValidation_stubIdentityAliasInvalid;

    public static String SslSettingsValidation_stubIdentityDoesNotExists;

    public static String SslSettingsValidation_stubIdentityStoreNoLongerExists;

    public static String SslSettingsValidation_stubTrustStoreNoCertificates;

    public static String SslSettingsValidation_stubTrustStoreNoLongerExists;

    public static String SslSettingsValidation_Warning;

    public static String SSLConfigPanel_authenticateTheRemotePeer;

    public static String SSLConfigPanel_identityStore;

    public static String SSLConfigPanel_noIdentityStoresFound;

    public static String SSLConfigPanel_performAuthentication;

    public static String SSLConfigPanel_providedCertificates;

    public static String SSLConfigPanel_specifyAKeyFromAKey;

    public static String SSLConfigPanel_specifyATruststoreThatUsedToRemotePeerProvided;

    public static String SSLConfigPanel_specifyProvidedCertificate;

    public static String SSLConfigPanel_specifyTrustedCertificates;

    public static String SSLConfigPanel_trustedCertificates;

    public static String SSLConfigPanel_useSSL;

    public static String SSLConfigPanel_verifiesTheDateValidity;

    public static String SSLConfigPanel_verifyCertificateChain;

    public static String SSLKeyManager_aliasNotFound;

    public static String SSLKeyManager_noClientIdentityFound;

    public static String SSLKeyManager_noClientIdentityStoreConfigured;

    public static String SSLKeyManager_noKeystoreConfigured;

    public static String UserPanel_password;

    public static String UserPanel_username;

    /**
     * This group follows UserPanel rather than sitting in alphabetical order. That has no effect,
     * since lookup is by field name and not by position.
     */
    public static String AnalyzeEndpoint_ChainError;

    public static String AnalyzeEndpoint_ChainValid;

    public static String AnalyzeEndpoint_ClientConfigured;

    public static String AnalyzeEndpoint_CommunicateUsing;

    public static String AnalyzeEndpoint_connectionTunnelled;

    public static String AnalyzeEndpoint_DateRangeError;

    public static String AnalyzeEndpoint_DateRangeValid;

    public static String AnalyzeEndpoint_Diagnostics;

    public static String AnalyzeEndpoint_DiagnosticsViaProxy;

    public static String AnalyzeEndpoint_IssuedBy;

    public static String AnalyzeEndpoint_MutualRequested;

    public static String AnalyzeEndpoint_NoCertificate;

    public static String AnalyzeEndpoint_NoSSL;

    public static String AnalyzeEndpoint_ntlmNotSupported;

    public static String AnalyzeEndpoint_PeerCNError;

    public static String AnalyzeEndpoint_PeerCNWarning;

    public static String AnalyzeEndpoint_PeerMatches;

    public static String AnalyzeEndpoint_PeerSANError;

    public static String AnalyzeEndpoint_PeerSANMatches;

    public static String AnalyzeEndpoint_ServerPresented;

    public static String AnalyzeEndpoint_ServerProtocols;

    public static String AnalyzeEndpoint_ServerSupported;

    public static String AnalyzeEndpoint_PeerConfiguredAndWeAreNot;

    public static String AnalyzeEndpoint_trustAllEnabled;

    /**
     * Keys shared between the properties file and these fields form the whole contract. Any key
     * left in the file with no matching field here is never assigned to this class.
     */
    public static String SslSettingsUtils_clientIdentStoreNotFound;

    public static String SslSettingsUtils_clientTrustStoreNotFound;

    public static String SslSettingsUtils_identityNotFound;

    public static String SslSettingsUtils_idNotNull;

    public static String SslSettingsUtils_keyNotconfigured;

    public static String SslSettingsUtils_trustStoreNotFound;

    public static String SSLTrustManager_hostNameMatchFail;

    public static String SSLTrustManager_nullHostError;

    public static String SSLTrustManager_principalMatchFail;

    public static String SSLUtils_invalidSSL;

    /**
     * New fields belong above the static block. A field declared below it with an initializer
     * would have that initializer run after loading, replacing the loaded text with the
     * initializer's value.
     */
    public static String SSLUtils_noProtocols;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, GHMessages.class);
        // decorate runs second so that it receives the class with its fields already holding text
        // from BUNDLE_NAME. In the reverse order it would see every field still null. Both calls
        // run inside the static initializer. If either throws, class initialization fails, the
        // first access raises ExceptionInInitializerError, and later accesses to GHMessages raise
        // NoClassDefFoundError.
        GHMessageIdDecorator.decorate(BUNDLE_MSGIDS, GHMessages.class);
    }
}
