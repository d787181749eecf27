/*
 * Keeps, for one actor, a keystore name and two name-to-password maps, and converts them to and
 * from a "SecurityCredentials" XML element. In memory the passwords are plain text; in XML each
 * one is stored as a CryptUtils-encrypted attribute on a "UserCredential" or
 * "EncryptionCredential" child. Both maps are TreeMaps, so entries are written in sorted name
 * order. fromElement keeps the keystore name only if it matches one of the supplied SecurityInfo
 * entries, and deepClone gives an independent copy of both maps.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.wsSecurity.CryptUtils;
import com.talnoro.wsSecurity.SecurityInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;

public class SecurityCredentials {

    private String actor;
    private String keystoreName;
    /**
     * Keys are unique, so on load a repeated name keeps the password of the last element.
     */
    private Map<String, String> userCredentialMap; // username/password pairs
    private Map<String, String> encryptionCredentialMap; // name/password pairs
    
    public static final String XML_ELEMENT_NAME = "SecurityCredentials";
    
    static final String XML_USER_ELEMENT_NAME = "UserCredential";
    static final String XML_ENC_ELEMENT_NAME = "EncryptionCredential";
    
    /**
     * The actor may be null; both maps start empty.
     */
    public SecurityCredentials(String actor) {
        this.actor = actor;
        userCredentialMap = new TreeMap<String, String>();
        encryptionCredentialMap = new TreeMap<String, String>();
    }
    
    public String getActor() {
        return actor;
    }
    public void setActor(String actor) {
        this.actor = actor;
    }
    /**
     * Returns the live map, so changes to it change this object.
     */
    public Map<String, String> getEncryptionCredentialMap() {
        return encryptionCredentialMap;
    }
    /**
     * Stores the given map as is. toElement and deepClone iterate it, so it must not be null.
     */
    public void setEncryptionCredentialMap(Map<String, String> encryptionCredentialMap) {
        this.encryptionCredentialMap = encryptionCredentialMap;
    }
    public Map<String, String> getUserCredentialMap() {
        return userCredentialMap;
    }
    public void setUserCredentialMap(Map<String, String> userCredentialMap) {
        this.userCredentialMap = userCredentialMap;
    }
    public String getKeystoreName() {
        return keystoreName;
    }
    public void setKeystoreName(String keystoreName) {
        this.keystoreName = keystoreName;
    }
    /**
     * Null actor or keystore name is left out of the element. fromElement then reads a null actor
     * and falls back to the default keystore name.
     */
    public Element toElement() {
        Element e = new Element(XML_ELEMENT_NAME);
        
        if (actor != null) {
            e.setAttribute("actor", actor);
        }
        
        if (keystoreName != null) {
            e.setAttribute("keystore", keystoreName);
        }
        
        dumpMapToElement(e, userCredentialMap, XML_USER_ELEMENT_NAME);
        dumpMapToElement(e, encryptionCredentialMap, XML_ENC_ELEMENT_NAME);
        
        return e;
    }
    
    /**
     * Writes one child per key, carrying the name and the encrypted password. If encryption fails
     * a RuntimeException is thrown, and any entries already added to e stay there.
     */
    private void dumpMapToElement(Element e, Map map, String name) {
        Iterator iKey = map.keySet().iterator();
        while(iKey.hasNext()) {
            String key = (String) iKey.next();
            Element entry = new Element(name);
            entry.setAttribute("name", key);
            try {
                entry.setAttribute("password", CryptUtils.encrypt((String) map.get(key)));
            } catch (Exception ex) {
                throw new RuntimeException("Unable to encrypt password", ex);
            }
            e.addContent(entry);
        }
    }

    @SuppressWarnings("unchecked")
    public static SecurityCredentials fromElement(Element e, SecurityInfo[] keystores) {
        if (!e.getName().equals(XML_ELEMENT_NAME)) {
            throw new IllegalArgumentException("Given element is not a security credential: " + e.getName());
        }
        
        SecurityCredentials cred = new SecurityCredentials(e.getAttributeValue("actor"));
        String allegedKeystoreName = e.getAttributeValue("keystore");
        
        // An element with no keystore attribute is still matched against the default name
        // "Keystore".
        if (allegedKeystoreName == null) {
            allegedKeystoreName = "Keystore";
        }
        
        // If the name is unmatched, keystoreName stays null. For example, keystore="Other" with
        // keystores holding only "Keystore" leaves it null.
        if (keystoreExists(allegedKeystoreName, keystores)) {
            cred.setKeystoreName(allegedKeystoreName);
        }
        
        // Children are matched by element name and read in document order.
        List users = e.getChildren(XML_USER_ELEMENT_NAME);
        if (users != null) {
            Iterator iUser = users.iterator();
            while (iUser.hasNext()) {
                Element user = (Element) iUser.next();
                try {
                    // The password is decrypted as it is read, so the map holds plain text.
                    cred.userCredentialMap.put(user.getAttributeValue("name"), CryptUtils.decrypt(user.getAttributeValue("password")));
                } catch (Exception ex) {
                    throw new RuntimeException("Unable to decrypt password", ex);
                }
            }
        }
        
        List encs = e.getChildren(XML_ENC_ELEMENT_NAME);
        if (encs != null) {
            Iterator iEnc = encs.iterator();
            while (iEnc.hasNext()) {
                Element enc = (Element) iEnc.next();
                try {
                    cred.encryptionCredentialMap.put(enc.getAttributeValue("name"), CryptUtils.decrypt(enc.getAttributeValue("password")));
                } catch (Exception ex) {
                    throw new RuntimeException("Unable to decrypt password", ex);
                }
            }
        }
        
        
        return cred;
    }
    
    /**
     * Returns true on the first keystore whose getKeyStoreName equals the name, compared case
     * sensitively. A null array gives false.
     */
    private static boolean keystoreExists(String name, SecurityInfo[] keystores) {
        if (keystores != null) {
            for (SecurityInfo keystore : keystores) {
                if (keystore.getKeyStoreName().equals(name)) return true; 
            }
            return false;
        } else {
            return false;
        }
    }
    /**
     * The new TreeMaps mean edits to the clone's maps leave this object untouched. Keys and values
     * are Strings, so sharing them is enough.
     */
    public SecurityCredentials deepClone() {
        SecurityCredentials creds = new SecurityCredentials(actor);
        
        creds.setKeystoreName(keystoreName);
        Map<String, String> userCredentialMap = new TreeMap<String, String>();
        Map<String, String> encryptionCredentialMap = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : this.userCredentialMap.entrySet()){
        	userCredentialMap.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : this.encryptionCredentialMap.entrySet()){
        	encryptionCredentialMap.put(entry.getKey(), entry.getValue());
        }
        creds.setUserCredentialMap(userCredentialMap);
        creds.setEncryptionCredentialMap(encryptionCredentialMap);
        
        return creds;
    }
}
