package com.quarenia.asf.websigner64.bl.util.integration;

/**
 * Settings for a Windows certificate store. windowsKeyStoreType is expected to hold one of the
 * store-name constants below.
 */
public class WindowsKeyStoreInfo extends KeyStoreInfo {

	/** Tipo de Almacen de Claves de Windows */
	public static final String OTHERS_MSKS = "Windows-OTHERS";
	/**
	 * Store names that can be placed in windowsKeyStoreType.
	 */
	public static final String MY_MSKS = "Windows-MY";
	public static final String ROOT_MSKS = "Windows-ROOT";
	public static final String CA_MSKS = "Windows-CA";	

	/** Nombre del Windows KeyStore */
	private String name;

	/** Tipo del Windows KeyStore */
	private String windowsKeyStoreType;
		
	/*
	 * Constructor con los parametros por defecto
	 */
	public WindowsKeyStoreInfo() {
		// Default-password attempts are disabled, as they are in every other store settings class.
		this.setType(KeyStoreInfo.WINDOWS_KEYSTORE_TYPE);
		this.setTryGetKeyWithDefaultPassword(false);
		this.setTryTokenLoginWithDefaultPassword(false);
	}

	/**
	 * Get nombre del Windows KeyStore
	 * @return nombre del Windows KeyStore
	 * @see WindowsKeyStoreInfo#setName
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set nombre del Windows KeyStore
	 * @param name
	 * @see WindowsKeyStoreInfo#getName
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get tipo del Windows KeyStore
	 * @return tipo del Windows KeyStore
	 * @see WindowsKeyStoreInfo#setWindowsKeyStoreType
	 */
	public String getWindowsKeyStoreType() {
		return this.windowsKeyStoreType;
	}

	/**
	 * Set tipo del Windows KeyStore
	 * @param windowsKeyStoreType
	 * @see WindowsKeyStoreInfo#getWindowsKeyStoreType
	 */
	public void setWindowsKeyStoreType(String windowsKeyStoreType) {
		this.windowsKeyStoreType = windowsKeyStoreType;
	}
		
	
}
