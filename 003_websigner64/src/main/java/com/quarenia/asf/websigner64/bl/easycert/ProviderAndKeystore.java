/*
 * Resolves a JCA provider name and keystore type into a settings object: the keystore file
 * extension, whether the keystore is external (has no file extension), and whether the provider
 * can generate key pairs. Each public constructor calls configure, which fills in a missing
 * provider or type, either with the SunJSSE/PKCS12 default or by querying the registered
 * providers. configure then looks the pair up in a static table of seven known combinations. If
 * the pair is unknown, it derives the settings from the provider name prefix and from the
 * provider's KeyPairGenerator property entries. The private constructor builds the table entries
 * directly, without any lookup.
 */
package com.quarenia.asf.websigner64.bl.easycert;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

class ProviderAndKeystore
{
	private String providerName;
	
	private String sKeyStoreType;
	
	/**
	 * Null for external keystores; otherwise a file extension such as ".p12", or ".keystore" for
	 * unknown non-external providers.
	 */
	private String keyStoreExtension;
	
	/**
	 * True for the Windows stores and the PKCS11 entries in the table, and for unknown providers
	 * whose names start with "SunPKCS11-".
	 */
	private boolean bExternalKeyStore;
	
	private String keyGenerationAlgorithm;
	
	/**
	 * Whether the provider offers a KeyPairGenerator. For known pairs it is taken from the table;
	 * otherwise it comes from the property probe in configure.
	 */
	private boolean bKeyPairGenerate;
	
	/**
	 * True only when the resolved provider and type matched a table entry.
	 */
	private boolean bProviderKnown;

	
	/**
	 * Argument order: provider, keystore type, extension, external, key algorithm, can generate
	 * key pairs, known.
	 */
	private static ProviderAndKeystore objProviderAndKeystoreSUNJKS = new ProviderAndKeystore(
		Constants.PROVIDER_NAME_SUN, 
		Constants.JKS_KEYSTORE,
		Constants.JKS_KEYSTORE_EXTENSION, 
		false,
		Constants.RSA, 
		false, 
		true);
	
	private static ProviderAndKeystore objProviderAndKeystoreSUNJCE = new ProviderAndKeystore(
		Constants.PROVIDER_NAME_SUNJCE, 
		Constants.JCEKS_KEYSTORE,
		Constants.JCEKS_KEYSTORE_EXTENSION, 
		false,
		Constants.RSA, 
		false, 
		true);
	
	private static ProviderAndKeystore objProviderAndKeystoreSUNJSSE = new ProviderAndKeystore(
		Constants.PROVIDER_NAME_SUNJSSE, 
		Constants.PKCS12_KEYSTORE,
		Constants.PKCS12_KEYSTORE_EXTENSION, 
		false,
		Constants.RSA, 
		true, 
		true);
	
	private final static boolean bExternal_SunMsCAPI = true;
	private static ProviderAndKeystore objProviderAndKeystoreSUNMSCAPIMY = new ProviderAndKeystore(
		Constants.PROVIDER_NAME_SUNMSCAPI, 
		Constants.WINDOWS_MY_KEYSTORE,
		null, 
		bExternal_SunMsCAPI,
		Constants.RSA, 
		false, 
		true);
	
	private static ProviderAndKeystore objProviderAndKeystoreSUNMSCAPIROOT = new ProviderAndKeystore(
		Constants.PROVIDER_NAME_SUNMSCAPI, 
		Constants.WINDOWS_ROOT_KEYSTORE,
		null, 
		bExternal_SunMsCAPI,
		Constants.RSA, 
		false, 
		true);

	/**
	 * Both PKCS11 entries share one provider name and differ only in keystore type. The lookup
	 * matches on both fields, so each entry is reachable.
	 */
	private static ProviderAndKeystore objProviderAndKeystoreSunPKCS11 = new ProviderAndKeystore(
		Constants.PROVIDER_NAME_FIREFOX_INTERNAL, 
		Constants.PKCS11_KEYSTORE,
		null, 
		true,
		Constants.RSA, 
		true, 
		true);
	
	private static ProviderAndKeystore objProviderAndKeystoreSunPKCS11NSSCrypto = new ProviderAndKeystore(
		Constants.PROVIDER_NAME_FIREFOX_INTERNAL, 
		Constants.PKCS11_NSS_KEYSTORE,
		null, 
		true,
		Constants.RSA, 
		true, 
		true);
	
	private static ArrayList<ProviderAndKeystore> objArrayListProvidersAndKeystores = new ArrayList<ProviderAndKeystore>();

	/**
	 * configure searches this list in this order and stops at the first entry whose provider and
	 * type both match.
	 */
	static
	{
		objArrayListProvidersAndKeystores.add(objProviderAndKeystoreSUNJKS);
		objArrayListProvidersAndKeystores.add(objProviderAndKeystoreSUNJCE);
		objArrayListProvidersAndKeystores.add(objProviderAndKeystoreSUNJSSE);
		objArrayListProvidersAndKeystores.add(objProviderAndKeystoreSUNMSCAPIMY);
		objArrayListProvidersAndKeystores.add(objProviderAndKeystoreSUNMSCAPIROOT);
		objArrayListProvidersAndKeystores.add(objProviderAndKeystoreSunPKCS11);
		objArrayListProvidersAndKeystores.add(objProviderAndKeystoreSunPKCS11NSSCrypto);
	}

	/**
	 * Initialized after the table entries. Those entries are built with the private constructor,
	 * which does not log, so they never touch this field while it is still null.
	 */
	private static Log log = UtilLogs.getLog(ProviderAndKeystore.class);

	/**
	 * Uses RSA as the key generation algorithm and lets configure pick the keystore type from the
	 * provider's registrations.
	 */
	public ProviderAndKeystore(String sProviderNameParam)
	{
		configure(sProviderNameParam, null, Constants.RSA);
	}        

	public ProviderAndKeystore(String sProviderNameParam, String sKeyStoreTypeParam)
	{
		configure(sProviderNameParam, sKeyStoreTypeParam, Constants.RSA);
	}        

	public ProviderAndKeystore(String sProviderNameParam, String sKeyStoreTypeParam, 
		String sKeyGenerationAlgorithmParam)        
	{
		configure(sProviderNameParam, sKeyStoreTypeParam, 
			sKeyGenerationAlgorithmParam);
	}        

	/**
	 * Resolution rules: a null provider, or an empty provider together with an empty type, gives
	 * SunJSSE with PKCS12. A named provider with no type takes the first type the provider lists.
	 * An empty provider with a type takes the first provider that registers that type. Otherwise
	 * both values are used as given. For example, ("", "JKS") resolves to the highest-preference
	 * provider that has a KeyStore.JKS entry.
	 */
	private void configure(String sProviderNameParam, 
		String sKeyStoreTypeParam, String sKeyGenerationAlgorithmParam)
	{
		log.writeTrace(30, "ProviderName de entrada = " + sProviderNameParam);
		log.writeTrace(30, "KeyStoreType de entrada = " + sKeyStoreTypeParam);
		log.writeTrace(30, "KeyGenerationAlgorithm = " + sKeyGenerationAlgorithmParam);

		if (sProviderNameParam == null || 
			(sProviderNameParam.equals("") && 
				(sKeyStoreTypeParam == null || sKeyStoreTypeParam.equals(""))))
		{
			providerName = Constants.PROVIDER_NAME_SUNJSSE;
			sKeyStoreType = Constants.PKCS12_KEYSTORE;
		}
		else
		{
			if (sKeyStoreTypeParam == null || sKeyStoreTypeParam.equals(""))
			{
				// Throws if the provider is not registered, or if it registers no keystore type,
				// because get(0) is called on an empty list.
				ArrayList<String> objArrayListKeyStoreTypesByProvider = 
					getKeyStoreTypesByProvider(sProviderNameParam);
				providerName = sProviderNameParam;
				sKeyStoreType = objArrayListKeyStoreTypesByProvider.get(0);
			}
			else
			{
				// The provider can only be empty here, since a null provider was already handled
				// by the first branch.
				if (sProviderNameParam == null || sProviderNameParam.equals(""))
				{
					ArrayList<String> objArrayListProvidersByKeyStoreType = 
						getProvidersByKeyStoreType(sKeyStoreTypeParam);
					providerName = objArrayListProvidersByKeyStoreType.get(0);
					sKeyStoreType = sKeyStoreTypeParam;
				}
				else
				{
					providerName = sProviderNameParam;
					sKeyStoreType = sKeyStoreTypeParam;
				}
			}
		}

		log.writeTrace(30, "ProviderName establecido = " + providerName + 
			" y KeyStoreType establecido = " + sKeyStoreType);

		// Stored as given in both the known and the unknown paths; the table entry's algorithm is
		// never copied.
		keyGenerationAlgorithm = sKeyGenerationAlgorithmParam;

		boolean bProviderAndKeyStoreFound = false;
		for (int i=0; i<objArrayListProvidersAndKeystores.size() && !bProviderAndKeyStoreFound; i++)
		{
			ProviderAndKeystore objProviderAndKeystore = objArrayListProvidersAndKeystores.get(i);

			if (objProviderAndKeystore.getProviderName().equals(this.providerName) && 
				objProviderAndKeystore.getKeyStoreType().equals(this.sKeyStoreType))
			{
				bProviderAndKeyStoreFound = true;
				// For a known pair only these three values come from the table; the provider name
				// and type were already resolved above.
				this.keyStoreExtension = objProviderAndKeystore.getKeyStoreExtension();
				this.bExternalKeyStore = objProviderAndKeystore.isExternalKeyStore();
				this.bKeyPairGenerate = objProviderAndKeystore.isKeyPairGenerate();
			}
		}

		bProviderKnown = bProviderAndKeyStoreFound;

		if (bProviderKnown)
			log.writeTrace(30, "ProviderName y KeyStoreType conocidos, " + 
				"KeyStoreExtension establecida = " + keyStoreExtension + ", " +
				"ExternalKeyStore establecido = " + bExternalKeyStore + " y " +
				"KeyPairGenerate establecido = " + bKeyPairGenerate);
		else
		{
	        // For example, "SunPKCS11-MyToken" makes the keystore external with a null extension,
	        // while any other unknown name gets ".keystore".
	        if (providerName.startsWith(Constants.PROVIDER_NAME_FIREFOX_EXTERNAL_TOKEN_PREFIX))
	        	bExternalKeyStore = true;
	        else
	        	bExternalKeyStore = false;
			
		    if(bExternalKeyStore)
		    	keyStoreExtension = null;
		    else
		    	keyStoreExtension = ".keystore";			
			
		    // The resolved provider must be registered, because getProperty is called on the
		    // result below without a null check.
		    Provider objProvider = Security.getProvider(this.providerName);
		    
		    // For RSA these are "KeyPairGenerator.RSA" and "Alg.Alias.KeyPairGenerator.RSA". A hit
		    // on either one means the provider can generate key pairs.
		    String sProviderKeyPairGeneratorProperty1 = 
		    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_1 + keyGenerationAlgorithm;
		    String sProviderKeyPairGeneratorProperty2 = 
		    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_2 + keyGenerationAlgorithm;
			boolean bProviderKeyPairGeneratorPropertyFound = false;
		    // When neither the name nor its alias is registered, each of the four known algorithms
		    // falls back to its other spelling, then to the "OID."-prefixed OID. Any other
		    // algorithm leaves the flag false.
		    if
		    (
		    	objProvider.getProperty(sProviderKeyPairGeneratorProperty1) == null &&
		    	objProvider.getProperty(sProviderKeyPairGeneratorProperty2) == null 
		    )
		    {
		    	// For RSA it tries "KeyPairGenerator.1.2.840.113549.1.1" (and its alias), then
		    	// "KeyPairGenerator.OID.1.2.840.113549.1.1".
		    	if (keyGenerationAlgorithm.equals(Constants.RSA))
		    	{
				    sProviderKeyPairGeneratorProperty1 = 
				    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_1 + 
				    	Constants.RSA_OID;
				    sProviderKeyPairGeneratorProperty2 = 
				    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_2 + 
				    	Constants.RSA_OID;
				    
				    if
				    (
				    	objProvider.getProperty(sProviderKeyPairGeneratorProperty1) == null &&
				    	objProvider.getProperty(sProviderKeyPairGeneratorProperty2) == null 
				    )
				    {
					    sProviderKeyPairGeneratorProperty1 = 
					    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_1 + 
					    	"OID" + "." +
					    	Constants.RSA_OID;
					    sProviderKeyPairGeneratorProperty2 = 
					    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_2 + 
					    	"OID" + "." +
					    	Constants.RSA_OID;
					    
					    if
					    (
					    	objProvider.getProperty(sProviderKeyPairGeneratorProperty1) != null ||
					    	objProvider.getProperty(sProviderKeyPairGeneratorProperty2) != null 
					    )
					    {
					    	bProviderKeyPairGeneratorPropertyFound = true;
					    	log.writeTrace(30, "Provider con KeyPairGenerator OID" + "." +
					    		Constants.RSA_OID);
					    }
				    }
				    else
				    {
				    	bProviderKeyPairGeneratorPropertyFound = true;
				    	log.writeTrace(30, "Provider con KeyPairGenerator " + Constants.RSA_OID);
				    }
		    	}
		    	else if (keyGenerationAlgorithm.equals(Constants.RSA_OID))
		    	{
				    sProviderKeyPairGeneratorProperty1 = 
				    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_1 + 
				    	Constants.RSA;
				    sProviderKeyPairGeneratorProperty2 = 
				    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_2 + 
				    	Constants.RSA;
				    
				    if
				    (
				    	objProvider.getProperty(sProviderKeyPairGeneratorProperty1) == null &&
				    	objProvider.getProperty(sProviderKeyPairGeneratorProperty2) == null 
				    )
				    {
					    sProviderKeyPairGeneratorProperty1 = 
					    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_1 + 
					    	"OID" + "." +
					    	Constants.RSA_OID;
					    sProviderKeyPairGeneratorProperty2 = 
					    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_2 + 
					    	"OID" + "." +
					    	Constants.RSA_OID;
					    
					    if
					    (
					    	objProvider.getProperty(sProviderKeyPairGeneratorProperty1) != null ||
					    	objProvider.getProperty(sProviderKeyPairGeneratorProperty2) != null 
					    )
					    {
					    	bProviderKeyPairGeneratorPropertyFound = true;
					    	log.writeTrace(30, "Provider con KeyPairGenerator OID" + "." +
					    		Constants.RSA_OID);
					    }
				    }
				    else
				    {
				    	bProviderKeyPairGeneratorPropertyFound = true;
				    	log.writeTrace(30, "Provider con KeyPairGenerator " + Constants.RSA);
				    }
		    	}
		    	else if (keyGenerationAlgorithm.equals(Constants.DSA))
		    	{
				    sProviderKeyPairGeneratorProperty1 = 
				    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_1 + 
				    	Constants.DSA_OID;
				    sProviderKeyPairGeneratorProperty2 = 
				    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_2 + 
				    	Constants.DSA_OID;
				    
				    if
				    (
				    	objProvider.getProperty(sProviderKeyPairGeneratorProperty1) == null &&
				    	objProvider.getProperty(sProviderKeyPairGeneratorProperty2) == null 
				    )
				    {
					    sProviderKeyPairGeneratorProperty1 = 
					    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_1 + 
					    	"OID" + "." +
					    	Constants.DSA_OID;
					    sProviderKeyPairGeneratorProperty2 = 
					    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_2 + 
					    	"OID" + "." +
					    	Constants.DSA_OID;
					    
					    if
					    (
					    	objProvider.getProperty(sProviderKeyPairGeneratorProperty1) != null ||
					    	objProvider.getProperty(sProviderKeyPairGeneratorProperty2) != null 
					    )
					    {
					    	bProviderKeyPairGeneratorPropertyFound = true;
					    	log.writeTrace(30, "Provider con KeyPairGenerator OID" + "." +
					    		Constants.DSA_OID);
					    }
				    }
				    else
				    {
				    	bProviderKeyPairGeneratorPropertyFound = true;
				    	log.writeTrace(30, "Provider con KeyPairGenerator " + Constants.DSA_OID);
				    }
		    	}
		    	else if (keyGenerationAlgorithm.equals(Constants.DSA_OID))
		    	{
				    sProviderKeyPairGeneratorProperty1 = 
				    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_1 + 
				    	Constants.DSA;
				    sProviderKeyPairGeneratorProperty2 = 
				    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_2 + 
				    	Constants.DSA;
				    
				    if
				    (
				    	objProvider.getProperty(sProviderKeyPairGeneratorProperty1) == null &&
				    	objProvider.getProperty(sProviderKeyPairGeneratorProperty2) == null 
				    )
				    {
					    sProviderKeyPairGeneratorProperty1 = 
					    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_1 + 
					    	"OID" + "." +
					    	Constants.DSA_OID;
					    sProviderKeyPairGeneratorProperty2 = 
					    	Constants.PROVIDER_KEYPAIRGENERATOR_PROPERTY_2 + 
					    	"OID" + "." +
					    	Constants.DSA_OID;
					    
					    if
					    (
					    	objProvider.getProperty(sProviderKeyPairGeneratorProperty1) != null ||
					    	objProvider.getProperty(sProviderKeyPairGeneratorProperty2) != null 
					    )
					    {
					    	bProviderKeyPairGeneratorPropertyFound = true;
					    	log.writeTrace(30, "Provider con KeyPairGenerator OID" + "." +
					    		Constants.DSA_OID);
					    }
				    }
				    else
				    {
				    	bProviderKeyPairGeneratorPropertyFound = true;
				    	log.writeTrace(30, "Provider con KeyPairGenerator " + Constants.DSA);
				    }
		    	}
			}
		    else
		    {
		    	bProviderKeyPairGeneratorPropertyFound = true;
		    	log.writeTrace(30, "Provider con KeyPairGenerator " + keyGenerationAlgorithm);
		    }
			
			// Only for unknown pairs is key-pair support decided by the provider's registrations
			// rather than the table.
			this.bKeyPairGenerate = bProviderKeyPairGeneratorPropertyFound;
			
			log.writeTrace(30, "ProviderName y KeyStoreType no conocidos, " + 
					"KeyStoreExtension establecida = " + keyStoreExtension + ", " +
					"ExternalKeyStore establecido = " + bExternalKeyStore + " y " +
					"KeyPairGenerate establecido = " + bKeyPairGenerate);
		}
	}

	/**
	 * Used only for the static table, so it performs no logging and no provider queries and trusts
	 * every flag it is given.
	 */
	private ProviderAndKeystore(String sProviderNameParam, String sKeyStoreTypeParam, 
		String sKeyStoreExtensionParam, boolean bExternalKeyStoreParam, 
		String sKeyGenerationAlgorithmParam, boolean bKeyPairGenerateParam, 
		boolean bProviderKnownParam)
	{
		providerName = sProviderNameParam;
		sKeyStoreType = sKeyStoreTypeParam;
		keyStoreExtension = sKeyStoreExtensionParam;
		bExternalKeyStore = bExternalKeyStoreParam;
		keyGenerationAlgorithm = sKeyGenerationAlgorithmParam;
		bKeyPairGenerate = bKeyPairGenerateParam;
		bProviderKnown = bProviderKnownParam;
	}

	public String getProviderName()
	{
		return providerName;
	}

	public String getKeyStoreType()
	{
		return sKeyStoreType;
	}

	public String getKeyStoreExtension()
	{
		return keyStoreExtension;
	}

	public boolean isExternalKeyStore()
	{
		return bExternalKeyStore;
	}

	public String getKeyGenerationAlgorithm()
	{
		return keyGenerationAlgorithm;
	}

	public boolean isKeyPairGenerate()
	{
		return bKeyPairGenerate;
	}

	public boolean isProviderKnown()
	{
		return bProviderKnown;
	}

	/**
	 * Collects keystore types from keys such as "KeyStore.PKCS12", giving "PKCS12", and from alias
	 * keys under "Alg.Alias.KeyStore.". The list follows the provider's key enumeration order,
	 * which is not fixed. An unregistered provider name makes getProvider return null, so keys()
	 * throws.
	 */
	public static ArrayList<String> getKeyStoreTypesByProvider(String providerName) 
	{
		ArrayList<String> objArrayListKeyStoreTypesByProvider = 
			new ArrayList<String>();
		Enumeration<Object> objEnumerationKeys = 
			Security.getProvider(providerName).keys();
		while (objEnumerationKeys.hasMoreElements())
		{
			String sKey = (String) objEnumerationKeys.nextElement();
			if (sKey.startsWith(Constants.PROVIDER_KEYSTORE_PROPERTY_1))
				objArrayListKeyStoreTypesByProvider.add(sKey.substring(
						Constants.PROVIDER_KEYSTORE_PROPERTY_1.length()));
			else if (sKey.startsWith(Constants.PROVIDER_KEYSTORE_PROPERTY_2))
				objArrayListKeyStoreTypesByProvider.add(sKey.substring(
						Constants.PROVIDER_KEYSTORE_PROPERTY_2.length()));
		}
		return objArrayListKeyStoreTypesByProvider;
	}

	/**
	 * Returns, in the security preference order of Security.getProviders, the names of every
	 * provider that registers the type either directly or as an alias. The list is empty when none
	 * does.
	 */
	private static ArrayList<String> getProvidersByKeyStoreType(String sKeyStoreType) 
	{
		Provider[] aobjProvider = Security.getProviders();
		ArrayList<String> objArrayListProvidersWithKeyStore = new ArrayList<String>();
		String sProviderKeyStoreProperty1 = Constants.PROVIDER_KEYSTORE_PROPERTY_1 + sKeyStoreType;
		String sProviderKeyStoreProperty2 = Constants.PROVIDER_KEYSTORE_PROPERTY_2 + sKeyStoreType;
		for (int i=0;i<aobjProvider.length;i++)
			if (aobjProvider[i].getProperty(sProviderKeyStoreProperty1) != null || 
				aobjProvider[i].getProperty(sProviderKeyStoreProperty2) != null)
				objArrayListProvidersWithKeyStore.add(aobjProvider[i].getName());
		return objArrayListProvidersWithKeyStore;
	}

	@Override
	public String toString()
	{
		// Puts one field per line using the platform line separator, with null fields printed as
		// "null".
		String sLineSeparator = System.getProperty("line.separator");
		String sProviderAndKeystore = 
			"ProviderName: " + this.providerName + sLineSeparator + 
			"KeyStoreType: " + this.sKeyStoreType + sLineSeparator + 
			"KeyStoreExtension: " + this.keyStoreExtension + sLineSeparator + 
			"ExternalKeyStore: " + this.bExternalKeyStore + sLineSeparator + 
			"KeyGenerationAlgorithm: " + this.keyGenerationAlgorithm + sLineSeparator + 
			"KeyPairGenerate: " + this.bKeyPairGenerate + sLineSeparator + 
			"ProviderKnown: " + this.bProviderKnown;
		return sProviderAndKeystore;
	}
}
