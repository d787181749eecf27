/*
 * Keeps one process-wide registry of identities, identity stores and LTPA endpoints, each in its
 * own ConcurrentHashMap keyed by an editable resource id. Display strings for stores and endpoints
 * sit in one further map keyed the same way. It also locates a built-in certificate-authority
 * keystore, from a system property or the install config directory, and lazily builds an
 * X509CertificateGenerator from it. A static lock guards the replaceable file-name provider
 * together with the cached generator. Lookups by store name or URL scan every registered store in
 * turn.
 */
package com.talnoro.identity;

import com.talnoro.jaas.JAASLogonModuleProvider;
import com.talnoro.ltpa.LTPAEndpointResource;
import com.talnoro.ssl.X509CertificateGenerator;
import com.talnoro.utils.systemproperties.InstallLocation;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton class for managing {@link IdentityResource}s, {@link IdentityStoreResource}s and {@link LTPAEndpointResource}s.
 */
public class AuthenticationManager {

    /**
     * Supplies the file names of the built-in CA keystore and certificate; replace it through
     * setInbuiltCertificateAuthorityFileNames.
     */
    public interface InbuiltCertificateAuthorityFileNames {
        String getKeyStore();
        String getCertificate();
    }

    /**
     * Default file names; read and replaced only while holding caFilesNamesLock.
     */
    private static InbuiltCertificateAuthorityFileNames caFileNames = new InbuiltCertificateAuthorityFileNames() {
        @Override
        public String getKeyStore() {
            return "greenhat.jks";
        }
        @Override
        public String getCertificate() {
            return "greenhat.cer";
        }
    };

    private static final String GREENHAT_SSL_DIRECTORY_DEFAULT = ("greenhat.ssl.directory.default");

    public static final String AUTHENTICATION_MANAGER = "authenticationManager";

    private final JAASLogonModuleProvider krbIM;
    
    private X509CertificateGenerator certGenerator;

    /**
     * Keystore file name the cached certGenerator was loaded for. It is null until the first
     * getCertificateGenerator call, which forces the first load.
     */
    private String currentCerfificateGeneratorKeyStore = null;
    
    /**
     * Guards caFileNames. In getCertificateGenerator it also guards certGenerator and
     * currentCerfificateGeneratorKeyStore, so the name that is compared is the same one that is
     * loaded.
     */
    private static Object caFilesNamesLock = new Object();

    private final ConcurrentHashMap<String, IdentityResource> identities = new ConcurrentHashMap<String, IdentityResource>();
    private final ConcurrentHashMap<String, IdentityStoreResource> stores = new ConcurrentHashMap<String, IdentityStoreResource>();
    private final ConcurrentHashMap<String, LTPAEndpointResource> ltpaEndpoints = new ConcurrentHashMap<String, LTPAEndpointResource>();
    /**
     * Shared by identity stores and LTPA endpoints. An id used for both keeps whichever rendering
     * string was put last, and removing either one removes it.
     */
    private final ConcurrentHashMap<String, String> renderingStrings = new ConcurrentHashMap<String, String>();

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that happen once.
     */
    private static class AuthenticationManagerHolder {
        public static AuthenticationManager INSTANCE = new AuthenticationManager();
    }

    public static AuthenticationManager getInstance() {
        return AuthenticationManagerHolder.INSTANCE;
    }

    /**
     * Uses the provider's shared instance; the package-private constructor accepts any provider
     * instead.
     */
    private AuthenticationManager() {
        this(JAASLogonModuleProvider.getInstance());
    }

    /* package */ AuthenticationManager(JAASLogonModuleProvider krbIM){
            this.krbIM = krbIM;
    }

    /**
     * The GREENHAT_SSL_DIRECTORY_DEFAULT system property names the directory if set; otherwise the
     * ssl folder under the install config directory is used. The file name comes from caFileNames.
     * Any exception becomes a string starting with "ERROR: " instead of being thrown, so the
     * caller gets a path that will not open.
     */
    public static String getInbuiltKeyStorePath() {
        try {
            String defaultSSL = System.getProperty(GREENHAT_SSL_DIRECTORY_DEFAULT);
            File sslDirectory;
            if (defaultSSL != null) {
                sslDirectory = new File(defaultSSL);
            } else {
                sslDirectory = new File(InstallLocation.getConfigDirectory(), "ssl");
            }
            synchronized(caFilesNamesLock) {
                File f = new File(sslDirectory, caFileNames.getKeyStore());
                return f.getCanonicalPath();
            }

        } catch (Exception e) {
            return "ERROR: " + e.getLocalizedMessage();
        }
    }
    
    /**
     * Fixed password that loadCertGenerator uses to open the built-in keystore.
     */
    public static String getInbuiltKeyStorePassword() {
        return "passphrase";
    }

    public static String getInbuiltCertificateFileName(){
        synchronized(caFilesNamesLock) {
            return caFileNames.getCertificate();
        }
    }
    
    /**
     * Opens the keystore at getInbuiltKeyStorePath as a file URL. A missing file logs the
     * system-property hint, and any other failure logs the exception. Both cases return null,
     * which getCertificateGenerator turns into an IllegalStateException.
     */
    private static X509CertificateGenerator loadCertGenerator() {
        try {
            File f = new File(getInbuiltKeyStorePath());
            return X509CertificateGenerator.fromJksUrl(f.toURI().toURL (),getInbuiltKeyStorePassword().toCharArray());
        } catch (FileNotFoundException ex) {
            LoggerFactory.getLogger(AuthenticationManager.class).log(Level.WARNING, getDevException() + " " + ex.toString());
        } catch (Exception ex) {
            LoggerFactory.getLogger(AuthenticationManager.class).log(Level.WARNING, ex, null);
        }
        return null;
    }

    /**
     * New names take effect on the next getCertificateGenerator call, which reloads only if the
     * keystore name differs.
     */
    public static void setInbuiltCertificateAuthorityFileNames(InbuiltCertificateAuthorityFileNames caFileNames) {
        synchronized(caFilesNamesLock) {
            AuthenticationManager.caFileNames = caFileNames;
        }
    }
    
    /**
     * Clears the current AuthenticationManager. 
     * All settings currently stored will be wiped out.
     */
    public void clear() {
        // Only the four maps are cleared; the cached certificate generator and its keystore name
        // are kept.
        identities.clear();
        stores.clear();
        ltpaEndpoints.clear();
        renderingStrings.clear();
    }

    // -- Identities

    public IdentityResource getIdentity(final String editableResourceId) {
        if (editableResourceId == null) {
            return null;
        }
        return identities.get(editableResourceId);
    }

    /**
     * A null id is ignored silently. ConcurrentHashMap rejects null values, so a null identity
     * throws NullPointerException.
     */
    public void addIdentity(final String editableResourceId, final IdentityResource identity) {
        if (editableResourceId == null) {
            return;
        }
        identities.put(editableResourceId, identity);
    }

    public IdentityResource removeIdentity(final String editableResourceId) {
        if (editableResourceId == null) {
            return null;
        }
        return identities.remove(editableResourceId);
    }

    public Iterator<String> getIdentityIds() {
        return identities.keySet().iterator();
    }

    public Iterator<IdentityResource> getIdentities() {
        return identities.values().iterator();
    }

    // -- Identity Stores

    public IdentityStoreResource getIdentityStore(final String editableResourceId) {
        if (editableResourceId == null) {
            return null;
        }
        return stores.get(editableResourceId);
    }

    /**
     * The store is put before its rendering string. If renderingString is null, the second put
     * throws NullPointerException after the store is already registered.
     */
    public void addIdentityStore(final String editableResourceId, final IdentityStoreResource store, final String renderingString) {
        if (editableResourceId == null) {
            return;
        }
        stores.put(editableResourceId, store);
        renderingStrings.put(editableResourceId, renderingString);
    }

    public IdentityStoreResource removeIdentityStore(final String editableResourceId) {
        if (editableResourceId == null) {
            return null;
        }
        renderingStrings.remove(editableResourceId);
        return stores.remove(editableResourceId);
    }

    public Iterator<IdentityStoreResource> getIdentityStores() {
        return stores.values().iterator();
    }

    public Iterator<String> getIdentityStoreIds() {
        return stores.keySet().iterator();
    }

    /**
     * Compares with equals and returns null when nothing matches. If several ids hold equal
     * stores, the id returned depends on map iteration order.
     */
    public String getResourceIDForIdentityStore(final IdentityStoreResource store) {
        for (Iterator<String> it = getIdentityStoreIds(); it.hasNext();) {
            String id = it.next();
            IdentityStoreResource idStore = getIdentityStore(id);

            // The null check covers an id removed by another thread between reading the key and
            // looking it up.
            if (idStore != null && idStore.equals(store)) {
                return id;
            }
        }

        return null;
    }

    // -- LTPA Configurations

    public LTPAEndpointResource getLTPAEndpoint(final String editableResourceId) {
        if (editableResourceId == null) {
            return null;
        }
        return ltpaEndpoints.get(editableResourceId);
    }

    /**
     * Same order and null behaviour as addIdentityStore.
     */
    public void addLTPAEndpoint(final String editableResourceId, final LTPAEndpointResource endpoint, final String renderingString) {
        if (editableResourceId == null) {
            return;
        }
        ltpaEndpoints.put(editableResourceId, endpoint);
        renderingStrings.put(editableResourceId, renderingString);
    }

    public LTPAEndpointResource removeLTPAEndpoint(final String editableResourceId) {
        if (editableResourceId == null) {
            return null;
        }
        renderingStrings.remove(editableResourceId);
        return ltpaEndpoints.remove(editableResourceId);
    }

    public Iterator<LTPAEndpointResource> getLTPAEndpoints() {
        return ltpaEndpoints.values().iterator();
    }

    public Iterator<String> getLTPAEndpointIds() {
        return ltpaEndpoints.keySet().iterator();
    }

    // -- Rendering Strings

    public String getRenderingString(final String editableResourceId) {
        if (editableResourceId == null) {
            return null;
        }
        return renderingStrings.get(editableResourceId);
    }

    // -- Certificate Generator

    public X509CertificateGenerator getCertificateGenerator() {
        // On the first call the cached name is null, so the names differ and the generator loads.
        // Later calls reuse the cached generator, even a null one, until the keystore name
        // changes. While it is null, every call throws with the system-property hint.
        synchronized(caFilesNamesLock) {
            if(!caFileNames.getKeyStore().equals(currentCerfificateGeneratorKeyStore)) {
                currentCerfificateGeneratorKeyStore = caFileNames.getKeyStore();
                certGenerator = loadCertGenerator();
            }
            if (certGenerator == null) {
                throw new IllegalStateException(getDevException());
            } else {
                return certGenerator;
            }
        }
    }

    /**
     * Builds the hint "set -D<property>=<ssl certificate folder>" from the
     * GREENHAT_SSL_DIRECTORY_DEFAULT property name.
     */
    private static String getDevException() {
        return MessageFormat.format("set -D{0}=<ssl certificate folder>",
                                    GREENHAT_SSL_DIRECTORY_DEFAULT);
    }

    /**
     * Return the JAASLogonModuleProvider identity manager
     *
     * @return Kerberos identity manager
     */
    public JAASLogonModuleProvider getKerberosIdentityManager(){
            return krbIM;
    }

    /**
     * @param trustStoreName the name of the store
     * @return password for trust store with the given name or null if name is null or no password can be found.
     */
    public String getIdentityStorePassword(String trustStoreName){
        // Matches on store name, not tagged URL, and returns the first match in map iteration
        // order.
        if(trustStoreName != null) {
            Iterator<IdentityStoreResource> idStores = getIdentityStores();
            while(idStores.hasNext()){
                IdentityStoreResource idStore = idStores.next();
                if(trustStoreName.equals(idStore.getName())){
                    return idStore.getPassword();
                }
            }
        }
        return null;
    }

    /**
     * Returns the tag resolved URL for an IdentityStore, given its URL
     * @param url the tagged or resolved URL of the store
     * @return the tag resolved URL, or the given URL if no store matches.
     */
    public String getTagResolvedURLForIdentityStoreURL(String url) {
        // Matches either the tagged URL or the name and returns the name. Example: a store named N
        // with tagged URL T maps T to N and N to N, while an unmatched X comes back unchanged.
        if (url != null) {
            Iterator<IdentityStoreResource> idStores = getIdentityStores();
            
            while (idStores.hasNext()) {
                IdentityStoreResource idStore = idStores.next();
                if (url.equals(idStore.getTaggedURL()) || url.equals(idStore.getName())) {
                    return idStore.getName();
                }
            }
        }
        return url;
    }
    
    public String getTaggedURLForIdentityStoreURL(String url) {
        if (url != null) {
            Iterator<IdentityStoreResource> idStores = getIdentityStores();
            
            while (idStores.hasNext()) {
                IdentityStoreResource idStore = idStores.next();
                // Inverse of getTagResolvedURLForIdentityStoreURL: for that same store, both N and
                // T give T.
                if (url.equals(idStore.getName()) || url.equals(idStore.getTaggedURL())) {
                    return idStore.getTaggedURL();
                }
            }        
        }
        return url;
    }

}
