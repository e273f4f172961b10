package com.quarenia.asf.websigner64.bl.easycert;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Clase en la que se almacenan las configuraciones necesarias para
 * cada proveedor de claves soportado.
 * 
 */
class ProviderInfo {

	private String providerName;
	private String keyStoreType;
	private boolean externalKeyStore;
	private String keyStoreExtension;
	private String keyGenerationAlgorithm;
	private boolean keyPairGenerate;
	private boolean providerKnown;

	// Proveedores de claves soportados.
	/** Proveedor de claves SunJKS. */
	private static ProviderInfo SUN_JKS = new ProviderInfo(
			"SUN",
			"JKS", ".jks", false,
			"RSA", false, true);

	/** Proveedor de claves SunJCEKS. */
	private static ProviderInfo SUN_JCEKS = new ProviderInfo(
			"SunJCE",
			"JCEKS", ".jceks",
			false, "RSA", false, true);

	/** Proveedor de claves SunJSSE PKCS12. */
	// SunJSSE ya no genera pares de claves RSA (Java 9+): se generan con BC
	private static ProviderInfo JSSE_PKCS12 = new ProviderInfo(
			"SunJSSE", "PKCS12",
			".p12", false, "RSA", false, true);

	/** Proveedor de claves SunMSCAPI Windows-MY. */
	private static ProviderInfo MSCAPI_MY = new ProviderInfo(
			"SunMSCAPI",
			"Windows-MY", null, true, "RSA", false, true);

	/** Proveedor de claves SunMSCAPI Windows-ROOT. */
	private static ProviderInfo MSCAPI_ROOT = new ProviderInfo(
			"SunMSCAPI",
			"Windows-ROOT", null, true, "RSA", false,
			true);

	/** Proveedor de claves SunPKCS11 PKCS11. */
	private static ProviderInfo NSS_PKCS11 = new ProviderInfo(
			"SunPKCS11-NSSCrypto-TB",
			"PKCS11", null, true, "RSA", true,
			true);

	/** Proveedor de claves SunPKCS11 PKCS11-NSSCrypto-TB. */
	private static ProviderInfo NSS_PKCS11_TB = new ProviderInfo(
			"SunPKCS11-NSSCrypto-TB",
			"PKCS11-NSSCrypto-TB", null,
			true, "RSA", true, true);

	/** Lista de los proveedores soportados. */
	private static ArrayList knownProviders = new ArrayList();
	static {
		// configure() stops at the first entry matching both provider name and key store type. The
		// two NSS entries share a name and differ only by type.
		knownProviders.add(ProviderInfo.SUN_JKS);
		knownProviders.add(ProviderInfo.SUN_JCEKS);
		knownProviders.add(ProviderInfo.JSSE_PKCS12);
		knownProviders.add(ProviderInfo.MSCAPI_MY);
		knownProviders.add(ProviderInfo.MSCAPI_ROOT);
		knownProviders.add(ProviderInfo.NSS_PKCS11);
		knownProviders.add(ProviderInfo.NSS_PKCS11_TB);
	}

	/** Traza. */
	private static Log log = UtilLogs.getLog(ProviderInfo.class);

	/**
	 * 
	 * Constructor.
	 * 
	 * @param providerNameInput
	 *            Nombre del proveedor de claves.
	 */
	public ProviderInfo(final String providerNameInput) {
		// A null key store type is resolved inside configure().
		configure(providerNameInput, null, "RSA");
	}

	/**
	 * Constructor.
	 * 
	 * @param providerNameInput
	 *            Nombre del proveedor de claves.
	 * @param keyStoreTypeInput
	 *            Tipo de almac&eacute;n de claves.
	 * 
	 */
	public ProviderInfo(final String providerNameInput,
			final String keyStoreTypeInput) {
		configure(providerNameInput, keyStoreTypeInput,
				"RSA");
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * @param providerNameInput
	 *            Nombre del proveedor de claves.
	 * @param keyStoreTypeInput
	 *            Tipo de almac&eacute;n de claves.
     * @param keyGenAlgorithm
     *          Algoritmo de generaci&oacute;n de claves.
	 */
	public ProviderInfo(final String providerNameInput,
			final String keyStoreTypeInput, final String keyGenAlgorithm) {
		configure(providerNameInput, keyStoreTypeInput, keyGenAlgorithm);
	}

	private void configure(final String providerNameInput,
			final String keyStoreTypeInput, final String keyGenAlgorithm) {
		log.writeTrace(30, "ProviderName de entrada = " + providerNameInput);
		log.writeTrace(30, "KeyStoreType de entrada = " + keyStoreTypeInput);
		log.writeTrace(30, "KeyGenerationAlgorithm = " + keyGenAlgorithm);
		// This defaults to SunJSSE/PKCS12 when the name is null, or when both name and type are
		// empty. An empty name with a type falls through to a lookup by type.
		if (providerNameInput == null ||
				("".equals(providerNameInput) && (keyStoreTypeInput == null ||
				"".equals(keyStoreTypeInput)))) {
			this.providerName = "SunJSSE";
			this.keyStoreType = "PKCS12";
		} else {
			if (keyStoreTypeInput == null ||
					"".equals(keyStoreTypeInput)) {
				// This takes the first type the provider lists, in its key enumeration order, or
				// null when it lists none.
				ArrayList listKsTypes =
					ProviderInfo.getKeyStoreTypes(providerNameInput);
				this.providerName = providerNameInput;
				this.keyStoreType = listKsTypes.isEmpty() ? null : (String) listKsTypes.get(0);
			} else if (providerNameInput == null ||
					"".equals(providerNameInput)) {
				ArrayList listPrNames =
					ProviderInfo.findProviderNames(keyStoreTypeInput);
				// Providers are listed in Security preference order, so the highest-ranked
				// provider for the type wins.
				this.providerName = (String) listPrNames.get(0);
				this.keyStoreType = keyStoreTypeInput;
			} else {
				this.providerName = providerNameInput;
				this.keyStoreType = keyStoreTypeInput;
			}
		}
		log.writeTrace(30, "ProviderName establecido = " + this.providerName + " y KeyStoreType establecido = " + this.keyStoreType);
		this.keyGenerationAlgorithm = keyGenAlgorithm;
		this.providerKnown = false;
		// A match copies the extension, the external flag and keyPairGenerate from the table. The
		// algorithm stays as passed in.
		for (int i = 0; i < ProviderInfo.knownProviders.size() &&
		!this.providerKnown; i++) {
			ProviderInfo p = (ProviderInfo) ProviderInfo.knownProviders.get(i);
			if (p.providerName.equals(this.providerName) &&
					p.keyStoreType.equals(this.keyStoreType)) {
				this.providerKnown = true;
				this.keyStoreExtension = p.keyStoreExtension;
				this.externalKeyStore = p.externalKeyStore;
				this.keyPairGenerate = p.keyPairGenerate;
			}
		}
		if (this.providerKnown) {
			log.writeTrace(30, "ProviderName y KeyStoreType conocidos, KeyStoreExtension establecida = " + this.keyStoreExtension + ", ExternalKeyStore establecido = " + this.externalKeyStore + " y KeyPairGenerate establecido = " + this.keyPairGenerate);
			// Known providers skip the Provider property probing below.
			return;
		}

		// Valores por defecto
		this.externalKeyStore = (this.providerName.startsWith("SunPKCS11-"));
		this.keyStoreExtension = null;
		if (!this.externalKeyStore) {
			keyStoreExtension = ".keystore";
		}
		// Calculamos el algoritmo.
		Provider provider = Security.getProvider(this.providerName);
		// No hay KeyPairGenerator
		if(provider.getProperty("KeyPairGenerator." +
				keyGenAlgorithm) == null
				&& provider.getProperty("Alg.Alias.KeyPairGenerator." + keyGenAlgorithm) == null
						) {
			// keyPairGenerate is still false here. The fallback looks for the same algorithm under
			// its other spelling: a name becomes its OID from SecurityConstants, an OID becomes
			// its name, and then the "OID."-prefixed form. Any other algorithm stays false.
			if (keyGenAlgorithm.equals("RSA")) {
				if (provider.getProperty("KeyPairGenerator.1.2.840.113549.1.1") != null ||
						provider.getProperty("Alg.Alias.KeyPairGenerator.1.2.840.113549.1.1") != null)  {
					this.keyPairGenerate = true;
					log.writeTrace(30, "Provider con KeyPairGenerator 1.2.840.113549.1.1");
				} else {
					if (provider.getProperty("KeyPairGenerator.OID.1.2.840.113549.1.1") != null ||
							provider.getProperty("Alg.Alias.KeyPairGenerator.OID.1.2.840.113549.1.1") != null)  {
						this.keyPairGenerate = true;
						log.writeTrace(30, "Provider con KeyPairGenerator OID.1.2.840.113549.1.1");
					}
				}
			} else if (keyGenAlgorithm.equals("1.2.840.113549.1.1")) {
				if (provider.getProperty("KeyPairGenerator.RSA") != null ||
						provider.getProperty("Alg.Alias.KeyPairGenerator.RSA") != null)  {
					this.keyPairGenerate = true;
					log.writeTrace(30, "Provider con KeyPairGenerator RSA");
				} else {
					if (provider.getProperty("KeyPairGenerator.OID.1.2.840.113549.1.1") != null ||
							provider.getProperty("Alg.Alias.KeyPairGenerator.OID.1.2.840.113549.1.1") != null)  {
						this.keyPairGenerate = true;
						log.writeTrace(30, "Provider con KeyPairGenerator OID.1.2.840.113549.1.1");
					}
				}
			} else if (keyGenAlgorithm.equals("DSA")) {
				if (provider.getProperty("KeyPairGenerator.1.2.840.10040.4.1") != null ||
						provider.getProperty("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1") != null)  {
					this.keyPairGenerate = true;
					log.writeTrace(30, "Provider con KeyPairGenerator 1.2.840.10040.4.1");
				} else {
					if (provider.getProperty("KeyPairGenerator.OID.1.2.840.10040.4.1") != null ||
							provider.getProperty("Alg.Alias.KeyPairGenerator.OID.1.2.840.10040.4.1") != null)  {
						this.keyPairGenerate = true;
						log.writeTrace(30, "Provider con KeyPairGenerator OID.1.2.840.10040.4.1");
					}
				}
			} else if (keyGenAlgorithm.equals("1.2.840.10040.4.1")) {
				if (provider.getProperty("KeyPairGenerator.DSA") != null ||
						provider.getProperty("Alg.Alias.KeyPairGenerator.DSA") != null)  {
					this.keyPairGenerate = true;
					log.writeTrace(30, "Provider con KeyPairGenerator DSA");
				} else {
					if (provider.getProperty("KeyPairGenerator.OID.1.2.840.10040.4.1") != null ||
							provider.getProperty("Alg.Alias.KeyPairGenerator.OID.1.2.840.10040.4.1") != null)  {
						this.keyPairGenerate = true;
						log.writeTrace(30, "Provider con KeyPairGenerator OID.1.2.840.10040.4.1");
					}
				}
			}
		} else {
			// Either a direct KeyPairGenerator entry or an alias was found for the exact algorithm
			// string.
			this.keyPairGenerate = true;
			log.writeTrace(30, "Provider con KeyPairGenerator " + (keyGenAlgorithm));
		}
		log.writeTrace(30, "ProviderName y KeyStoreType no conocidos, KeyStoreExtension establecida = " + this.keyStoreExtension + ", ExternalKeyStore establecido = " + this.externalKeyStore + " y KeyPairGenerate establecido = " + this.keyPairGenerate);
	}

	/**
	 * This builds the static table entries. It must not use log, because those entries are created
	 * before the log field is assigned. providerKnownInput is ignored and the flag is always true.
	 */
	private ProviderInfo(final String providerNameInput,
			final String keyStoreTypeInput,
			final String keyStoreExtensionInput,
			final boolean externalKeyStoreInput,
			final String keyGenAlgorithm,
			final boolean keyPairGenerateInput, final boolean providerKnownInput) {
		this.providerName = providerNameInput;
		this.keyStoreType = keyStoreTypeInput;
		this.keyStoreExtension = keyStoreExtensionInput;
		this.externalKeyStore = externalKeyStoreInput;;
		this.keyGenerationAlgorithm = keyGenAlgorithm;
		this.keyPairGenerate = keyPairGenerateInput;
		this.providerKnown = true;
	}

	// Metodos obtenedores

	/**
	 * Obtiene el nombre del proveedor.
	 * 
	 * @return El nombre del proveedor.
	 */
	public final String getProviderName() {
		return this.providerName;
	}

	/**
	 * Obtiene el tipo de almac&eacute;n de claves.
	 * 
	 * @return El tipo de almac&eacute;n de claves.
	 */
	public final String getKeyStoreType() {
		return this.keyStoreType;
	}

	/**
	 * Obtiene la extension del almac&eacute;n de claves.
	 * 
	 * @return La extension del almac&eacute;n de claves.
	 */
	public final String getKeyStoreExtension() {
		return this.keyStoreExtension;
	}

	/**
	 * Obtiene el indicador de que el keystore es externo.
	 * 
	 * @return El indicador de que el keystore es externo.
	 */
	public final boolean isExternalKeyStore() {
		return this.externalKeyStore;
	}

	/**
	 * Indica si el proveedor es un m&oacute;dulo PKCS#11 cargado con SunPKCS11
	 * (su nombre es "SunPKCS11-" seguido del nombre del m&oacute;dulo).
	 * 
	 * @return true si es un proveedor PKCS#11.
	 */
	public final boolean isPkcs11Provider() {
		// This goes by the name alone, whereas isExternalKeyStore() comes from the table for known
		// providers.
		return this.providerName.startsWith("SunPKCS11-");
	}

	/**
	 * Obtiene el algoritmo de generacion claves.
	 * 
	 * @return El algoritmo de generacion claves.
	 */
	private String getKeyGenerationAlgorithm() {
		return this.keyGenerationAlgorithm;
	}

	/**
	 * Obtiene el indicador de que es posible generar las claves.
	 * 
	 * @return El indicador de que es posible generar las claves.
	 */
	public final boolean isKeyPairGenerate() {
		return this.keyPairGenerate;
	}

	/**
	 * Obtiene el indicador de que es proveedor es conocido.
	 * 
	 * @return El indicador de que es proveedor es conocido.
	 */
	public final boolean isProviderKnown() {
		return this.providerKnown;
	}

	/**
	 * Obtiene los tipos de <i>KeyStore</i> soportados por el proveedor con el
	 * nombre especificado.
	 * 
	 * @param providerName
	 *            Nombre del proveedor.
	 * @return Lista de tipos de keystores soportados por el proveedor.
	 */
	public static ArrayList getKeyStoreTypes(final String providerName) {
		// Both real type names and alias names are returned, in the provider's key enumeration
		// order.
		ArrayList result = new ArrayList();
		Provider thisProvider = Security.getProvider(providerName);
		Enumeration keysProvider = thisProvider.keys();
		while (keysProvider.hasMoreElements()) {
			String key = (String) keysProvider.nextElement();
			// "Alg.Alias.KeyStore." does not start with "KeyStore.", so the two branches never
			// overlap.
			if (key.startsWith("KeyStore.")) {
				result.add(key.substring("KeyStore.".length()));
			} else if (key.startsWith("Alg.Alias.KeyStore.")) {
				result.add(key.substring("Alg.Alias.KeyStore.".length()));
			}
		}
		return result;
	}

	/**
	 * Obtiene los nombres de los proveedores soportados por el sistema para el
	 * tipo de <i>keyStore</i> especificado.
	 * 
	 * @param keyStoreType
	 *            Tipo de keyStore.
	 * @return Lista de proveedores soportados por el sistema para el tipo de
	 *         keyStore especificado.
	 */
	private static ArrayList findProviderNames(final String keyStoreType) {
		Provider[] allProviders = Security.getProviders();
		ArrayList result = new ArrayList();
		// getProperty needs the exact key, so this matches the type as written, for example
		// "KeyStore.PKCS12".
		String keyStorePrefix = "KeyStore." +
				keyStoreType;
		String keyStoreAliasPrefix =
			"Alg.Alias.KeyStore." + keyStoreType;
		for (int i = 0; i < allProviders.length; i++) {
			if (allProviders[i].getProperty(keyStorePrefix) != null ||
					allProviders[i].getProperty(keyStoreAliasPrefix) != null) {
				result.add(allProviders[i].getName());
			}
		}
		return result;
	}

	// Miembros de Object

	@Override
	public String toString() {
		// This uses the platform line separator, so the text differs between Windows and Unix.
		String saltoLinea = System.getProperty("line.separator");
		return new StringBuilder("ProviderName: ").append(this.providerName)
		.append(saltoLinea).append("KeyStoreType: ").append(this.keyStoreType)
		.append(saltoLinea).append("KeyStoreExtension: ")
		.append(this.keyStoreExtension)
		.append(saltoLinea).append("ExternalKeyStore: ")
		.append(this.externalKeyStore)
		.append(saltoLinea).append("KeyGenerationAlgorithm: ")
		.append(this.getKeyGenerationAlgorithm())
		.append(saltoLinea).append("KeyPairGenerate: ")
		.append(this.keyPairGenerate)
		.append(saltoLinea).append("ProviderKnown: ")
		.append(this.providerKnown).toString();
	}

}
