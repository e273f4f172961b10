package com.quarenia.asf.websigner64.bl.util.integration;

/**
 * Settings for a PKCS#12 file store. Apart from the type value it has the same layout as
 * JavaKeyStoreInfo.
 */
public class P12KeyStoreInfo extends KeyStoreInfo {

	/** Ruta origen del P12 KeyStore */
	private String keyStoreSourcePath;

	/** Nombre del P12 KeyStore */
	private String name;

	/** Proveedor del P12 KeyStore */
	private String provider;
	
	/*
	 * Constructor con los parametros por defecto
	 */
	public P12KeyStoreInfo() {
		// P12_KEYSTORE_TYPE (5) is what distinguishes this class from the Java keystore settings.
		this.setType(KeyStoreInfo.P12_KEYSTORE_TYPE);
		this.setTryGetKeyWithDefaultPassword(false);
		this.setTryTokenLoginWithDefaultPassword(false);
	}
	
	/**
	 * Get ruta origen del P12 KeyStore
	 * @return ruta origen del P12 KeyStore
	 */
	public String getKeyStoreSourcePath() {
		return keyStoreSourcePath;
	}

	/**
	 * Set ruta origen del P12 KeyStore
	 * @param keyStoreSourcePath
	 */
	public void setKeyStoreSourcePath(String keyStoreSourcePath) {
		this.keyStoreSourcePath = keyStoreSourcePath;
	}

	/**
	 * Get nombre del P12 KeyStore
	 * @return nombre del P12 KeyStore
	 * @see P12KeyStoreInfo#setName
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set nombre del P12 KeyStore
	 * @param name
	 * @see P12KeyStoreInfo#getName
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return el provider
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * @param provider el provider a establecer
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}


}
