/*
 * Keeps string constants for key and keystore handling in one place: key algorithm names and their
 * dotted OIDs, keystore types with file extensions and provider names, and the prefixes used to
 * build provider property keys.
 */
package com.quarenia.asf.websigner64.bl.easycert;

public final class SecurityConstants {

	/**
	 * RSA and DSA each appear twice, once as a name and once as a dotted OID string.
	 */
	private static String RSA_NAME             = "RSA";
	private static String RSA_OID              = "1.2.840.113549.1.1";
	private static String DSA_NAME             = "DSA";
	private static String DSA_OID              = "1.2.840.10040.4.1";
	/**
	 * Each keystore type is followed by its extension, if it has one, and by its provider.
	 */
	private static String JKS_TYPE             = "JKS";
	private static String JKS_EXTENSION        = ".jks";
	private static String SUN_PROVIDER         = "SUN";
	private static String JCEKS_TYPE           = "JCEKS";
	private static String JCEKS_EXTENSION      = ".jceks";
	private static String SUNJCE_PROVIDER      = "SunJCE";
	private static String PKCS12_TYPE          = "PKCS12";
	private static String PKCS12_EXTENSION     = ".p12";
	private static String SUNJSSE_PROVIDER     = "SunJSSE";
	private static String WINDOWS_MY_TYPE      = "Windows-MY";
	private static String WINDOWS_ROOT_TYPE    = "Windows-ROOT";
	private static String MSCAPI_PROVIDER      = "SunMSCAPI";
	private static String BC_PROVIDER          = "BC";
	private static String PKCS11_TYPE          = "PKCS11";
	private static String PKCS11_NSS_TB_TYPE   = "PKCS11-NSSCrypto-TB";
	private static String PKCS11_NSS_TB_PROVIDER   = "SunPKCS11-NSSCrypto-TB";
	private static String PKCS11_PROVIDER_PREFIX   = "SunPKCS11-";
	/**
	 * A prefix joined to a name gives a provider property key, e.g. "KeyStore." + "JKS" gives
	 * "KeyStore.JKS".
	 */
	private static String KEYSTORE_PREFIX          = "KeyStore.";
	private static String KEYSTORE_ALIAS_PREFIX    = "Alg.Alias.KeyStore.";
	private static String KEYPAIRGEN_PREFIX        = "KeyPairGenerator.";
	private static String KEYPAIRGEN_ALIAS_PREFIX  = "Alg.Alias.KeyPairGenerator.";
	/**
	 * Transformation is written as algorithm/mode/padding.
	 */
	private static String RSA_CIPHER_TRANSFORMATION  = "RSA/ECB/pkcs1Padding";
	private static String RSA_ALGORITHM              = "RSA";

}
