package com.quarenia.asf.websigner64.bl.util.integration;

/**
 * Settings for a Java KeyStore that is read from keyStoreSourcePath.
 */
public class JavaKeyStoreInfo extends KeyStoreInfo {

	/** Ruta origen del Java KeyStore */
	private String keyStoreSourcePath;

	/** Nombre del Java KeyStore */
	private String name;

	/** Proveedor del Java KeyStore */
	private String provider;
	
	/*
	 * Constructor con los parametros por defecto
	 */
	public JavaKeyStoreInfo() {
		this.setType(KeyStoreInfo.JAVA_KEYSTORE_TYPE);
		// Default-password attempts are off. A keystore password must therefore be supplied for
		// key access.
		this.setTryGetKeyWithDefaultPassword(false);
		this.setTryTokenLoginWithDefaultPassword(false);
	}
	
	/**
	 * Get ruta origen del Java KeyStore
	 * @return ruta origen del Java KeyStore
	 */
	public String getKeyStoreSourcePath() {
		return keyStoreSourcePath;
	}

	/**
	 * Set ruta origen del Java KeyStore
	 * @param keyStoreSourcePath
	 */
	public void setKeyStoreSourcePath(String keyStoreSourcePath) {
		this.keyStoreSourcePath = keyStoreSourcePath;
	}

	/**
	 * Get nombre del Java KeyStore
	 * @return nombre del Java KeyStore
	 * @see JavaKeyStoreInfo#setName
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set nombre del Java KeyStore
	 * @param name
	 * @see JavaKeyStoreInfo#getName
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
