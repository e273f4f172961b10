package com.quarenia.asf.websigner64.bl.util.integration;

/**
 * Generic PKCS#11 module settings. The not-present message defaults to "No token present".
 */
public class PKCS11KeyStoreInfo extends KeyStoreInfo {

	/** ID del Proveedor */
	private String provider;

	/** Nombre del modulo */
	private String name;

	/** Mensaje si no hay token presente */
	private String pkcs11NotPresentMessage;

	/*
	 * Constructor con los parametros por defecto
	 */
	public PKCS11KeyStoreInfo() {
		this.setType(KeyStoreInfo.PKCS11_KEYSTORE_TYPE);
		// This default is overwritten by any later call to setPKCS11NotPresentMessage, which also
		// accepts null.
		this.setPKCS11NotPresentMessage("No token present");
		this.setTryGetKeyWithDefaultPassword(false);
		this.setTryTokenLoginWithDefaultPassword(false);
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

	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name el nombre a establecer
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return el pkcs11NotPresentMessage
	 */
	public String getPKCS11NotPresentMessage() {
		return pkcs11NotPresentMessage;
	}

	/**
	 * @param pkcs11NotPresentMessage
	 *            el mensaje para  notPresent a establecer
	 */
	public void setPKCS11NotPresentMessage(String pkcs11NotPresentMessage) {
		this.pkcs11NotPresentMessage = pkcs11NotPresentMessage;
	}

}
