package com.quarenia.asf.websigner64.bl.util.integration;

/**
 * Base settings shared by every key store source. The type field takes one of the constants below,
 * 0 to 5.
 */
public class KeyStoreInfo {

	/** Instancia de tipo Java KeyStore */
	public final static int JAVA_KEYSTORE_TYPE = 0;

	/** Instancia de tipo Mozilla KeyStore */
	public final static int MOZILLA_KEYSTORE_TYPE = 1;

	/** Instancia de tipo PKCS11 KeyStore */
	public final static int PKCS11_KEYSTORE_TYPE = 2;

	/** Instancia de tipo Windows KeyStore */
	public final static int WINDOWS_KEYSTORE_TYPE = 3;

	/** Instancia de tipo Mac OS X KeyStore **/
	public final static int MACOS_KEYSTORE_TYPE = 4;
	
	/** Instancia de tipo P12 KeyStore */
	public final static int P12_KEYSTORE_TYPE = 5;
	
	/** Tipo de KeyStore */
	private int type;

	/** Password del KeyStore */
	private String keyStorePassword;

	/** 
	* ¿Obtener la clave del Certificado del Storage mediante Password por defecto?
	*/
	private boolean tryGetKeyWithDefaultPassword;

	/**
	 * ¿Autenticación contra Módulo Criptográfico mediante Password por defecto?
	 */
	private boolean tryTokenLoginWithDefaultPassword;

	/**
	 * @return el type
	 */
	public int getType() {
		return type;
	}

	/**
	 * No range check is made, so values outside the declared constants are accepted and kept.
	 */
	public void setType(int _type) {
		type = _type;
	}

	/**
	 * Get password para realizar operaciones con el Keystore solicitado
	 * @return el password
	 */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	/**
	 * Set el password para realizar operaciones con el Keystore solicitado
	 * @param password
	 */
	public void setKeyStorePassword(String password) {
		// The password is held as an immutable String. It stays in memory until collected and
		// cannot be wiped.
		this.keyStorePassword = password;
	}

	/**
	 * @return el tryGetKeyWithDefaultPassword
	 */
	public boolean isTryGetKeyWithDefaultPassword() {
		return tryGetKeyWithDefaultPassword;
	}

	/**
	 * @param tryGetKeyWithDefaultPassword el tryGetKeyWithDefaultPassword a
	 *            establecer
	 */
	public void setTryGetKeyWithDefaultPassword(boolean tryGetKeyWithDefaultPassword) {
		this.tryGetKeyWithDefaultPassword = tryGetKeyWithDefaultPassword;
	}

	/**
	 * @return el tryTokenLoginWithDefaultPassword
	 */
	public boolean isTryTokenLoginWithDefaultPassword() {
		return tryTokenLoginWithDefaultPassword;
	}

	/**
	 * @param tryTokenLoginWithDefaultPassword el
	 *            tryTokenLoginWithDefaultPassword a establecer
	 */
	public void setTryTokenLoginWithDefaultPassword(boolean tryTokenLoginWithDefaultPassword) {
		this.tryTokenLoginWithDefaultPassword = tryTokenLoginWithDefaultPassword;
	}
}
