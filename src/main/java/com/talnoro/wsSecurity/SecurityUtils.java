/*
 * Static lookup tables for WS-Security settings. Key identifier type codes are paired by position
 * with message strings, and the signature and encryption algorithm URIs are kept in ordered lists.
 * The find methods turn stored int codes or indexes into these strings and back, and
 * getAlgorithmArray returns a whole list for a Usage.
 */
package com.talnoro.wsSecurity;

import com.talnoro.security.nls.GHMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SecurityUtils {

	public static final int UT_SIGNING = 7;
	public static final int KEYSTORE_SIGNING = 234567890;
	public static final int SAML_SIGNING = 123456789;
	public static final int SYMMETRIC_SIGNING = 345678901;

	/**
	 * Parallel to KEY_IDENTIFIER_TYPE_STRINGS, so the code at position i belongs to the string at
	 * position i; both arrays must keep the same length and order.
	 */
	public static final int[] KEY_IDENTIFIER_TYPE_VALUES = new int[] {1, 2, 3};
	public static final String[] KEY_IDENTIFIER_TYPE_STRINGS = new String[] {
		GHMessages.SecurityUtils_binaryTokenDirectReference,
		GHMessages.SecurityUtils_issuerSerial,
		GHMessages.SecurityUtils_X509KeyIdentifier
	};

	/**
	 * The list position is the index findSignatureAlgorithm accepts, so inserting or reordering
	 * entries changes what a stored index resolves to.
	 */
	public static List<String> ASYMMETRIC_SIGNATURE_ALGORITHMS = new ArrayList<String>() {
		{
			add(0, "http://www.w3.org/2000/09/xmldsig#dsa-sha1");
			add(1, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
			add(2, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
			add(3, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384");
			add(4, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");
			add(5, "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
			add(6, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
			add(7, "http://www.w3.org/2000/09/xmldsig#sha1");
			add(8, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
		}
	};

	public static List<String> SYMMETRIC_SIGNATURE_ALGORITHMS = new ArrayList<String>() {
		{
			add(0, "http://www.w3.org/2001/04/xmldsig-more#hmac-md5"); 
			add(1, "http://www.w3.org/2000/09/xmldsig#hmac-sha1");
			add(2, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
			add(3, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384");
			add(4, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512");
		}
	};

	public static final List<String> ENCRYPTION_ALGORITHMS = new ArrayList<String>() {
		{
			add(0, "http://www.w3.org/2001/04/xmlenc#aes128-cbc");
			add(1, "http://www.w3.org/2001/04/xmlenc#aes192-cbc");
			add(2, "http://www.w3.org/2001/04/xmlenc#aes256-cbc");
			add(3, "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
		}
	};
	
	public enum Usage {
		Encrypt,
		AsymmetricSignature,
		SymmetricSignature
	}
	
	/**
	 * Linear search that falls back to the first string when no code matches; for example, 2 gives
	 * issuerSerial and 9 gives binaryTokenDirectReference.
	 */
	public static String findKeyIdentifierType(int type){
		for (int i=0;i<KEY_IDENTIFIER_TYPE_VALUES.length;i++) {
			if(KEY_IDENTIFIER_TYPE_VALUES[i]==type) return KEY_IDENTIFIER_TYPE_STRINGS[i];
		}
		return KEY_IDENTIFIER_TYPE_STRINGS[0];
	}
	
	/**
	 * Reverse lookup by exact, case-sensitive match; an unknown name falls back to code 1.
	 */
	public static int findKeyIdentifierType(String name){
		for(int i=0; i<KEY_IDENTIFIER_TYPE_STRINGS.length; i++){
			if(KEY_IDENTIFIER_TYPE_STRINGS[i].equals(name)) return KEY_IDENTIFIER_TYPE_VALUES[i];
		}
		return KEY_IDENTIFIER_TYPE_VALUES[0];
	}
	
	/**
	 * Only the first flag is read, so callers must pass at least one; an empty varargs array
	 * throws ArrayIndexOutOfBoundsException. For example, (6, true) gives rsa-sha256 and (1,
	 * false) gives hmac-sha1.
	 */
	public static String findSignatureAlgorithm(int algorithmIndex, boolean... isASymmetricAlgo) {
		return isASymmetricAlgo[0] ? ASYMMETRIC_SIGNATURE_ALGORITHMS.get(algorithmIndex) : SYMMETRIC_SIGNATURE_ALGORITHMS.get(algorithmIndex);
	}
	
	public static String findEncryptionAlgorithm(int algorithmIndex) {
		return ENCRYPTION_ALGORITHMS.get(algorithmIndex);
	}

	/**
	 * Returns the shared list itself rather than a copy; a null usage throws NullPointerException
	 * at the switch.
	 */
	public static Collection<String> getAlgorithmArray(Usage usage){
		switch(usage){
		case Encrypt:
			return ENCRYPTION_ALGORITHMS;
		case AsymmetricSignature:
			return ASYMMETRIC_SIGNATURE_ALGORITHMS;
		case SymmetricSignature:
			return SYMMETRIC_SIGNATURE_ALGORITHMS;
		default: return Collections.singleton("");
		}
	}
}
