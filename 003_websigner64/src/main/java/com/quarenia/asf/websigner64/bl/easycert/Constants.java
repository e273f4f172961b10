/*
 * Shared string constants: JCA provider names, keystore types and their file extensions, algorithm
 * names and OIDs, and the property-key prefixes that a provider uses to register KeyStore and
 * KeyPairGenerator services. ProviderAndKeystore builds its table of known provider and keystore
 * pairs from these values and composes provider property keys with them.
 */
package com.quarenia.asf.websigner64.bl.easycert;

public class Constants
{
    public static final String RSA = "RSA";
    /**
     * Tried as a KeyPairGenerator property suffix, on its own or after "OID.", when a provider has
     * no entry under the plain name "RSA".
     */
    public static final String RSA_OID = "1.2.840.113549.1.1";
    public static final String DSA = "DSA";
    public static final String DSA_OID = "1.2.840.10040.4.1";

  public static final String JKS_KEYSTORE = "JKS";
  public static final String JKS_KEYSTORE_EXTENSION = ".jks";
  public static final String PROVIDER_NAME_SUN = "SUN";

  public static final String JCEKS_KEYSTORE = "JCEKS";
  public static final String JCEKS_KEYSTORE_EXTENSION = ".jceks";
  public static final String PROVIDER_NAME_SUNJCE = "SunJCE";

  public static final String PKCS12_KEYSTORE = "PKCS12";
  public static final String PKCS12_KEYSTORE_EXTENSION = ".p12";
  public static final String PROVIDER_NAME_SUNJSSE = "SunJSSE";

  public static final String WINDOWS_MY_KEYSTORE = "Windows-MY";
  public static final String WINDOWS_ROOT_KEYSTORE = "Windows-ROOT";
  public static final String PROVIDER_NAME_SUNMSCAPI = "SunMSCAPI";
  public static final String PROVIDER_NAME_BOUNCY_CASTLE = "BC";

    public static final String PKCS11_KEYSTORE = "PKCS11";
    
    /**
     * Used together with PROVIDER_NAME_FIREFOX_INTERNAL as one of the known provider and keystore
     * pairs.
     */
    public static final String PKCS11_NSS_KEYSTORE = "PKCS11-NSSCrypto-TB";
    public static final String PROVIDER_NAME_FIREFOX_INTERNAL = "SunPKCS11-NSSCrypto-TB";
    /**
     * A provider whose name starts with this prefix and is not in the known table is treated as an
     * external keystore with no file extension.
     */
    public static final String PROVIDER_NAME_FIREFOX_EXTERNAL_TOKEN_PREFIX = "SunPKCS11-";
    
    public static final String PROVIDER_KEYSTORE_PROPERTY_1 = "KeyStore.";
    /**
     * Yields "Alg.Alias.KeyStore.", the prefix under which a provider registers alias names for
     * keystore types.
     */
    public static final String PROVIDER_KEYSTORE_PROPERTY_2 = "Alg.Alias." + PROVIDER_KEYSTORE_PROPERTY_1;

    public static final String PROVIDER_KEYPAIRGENERATOR_PROPERTY_1 = "KeyPairGenerator.";
    public static final String PROVIDER_KEYPAIRGENERATOR_PROPERTY_2 = "Alg.Alias." + PROVIDER_KEYPAIRGENERATOR_PROPERTY_1;

    public static final String AlgorithmRSAEncryption = "RSA/ECB/pkcs1Padding";
    /**
     * Same value as RSA.
     */
    public static final String rsa = "RSA";
}
