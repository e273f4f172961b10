package com.quarenia.asf.websigner64.bl.util.wskeystore.keystore;

import com.quarenia.asf.websigner64.bl.util.integration.FirefoxPKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.PKCS11KeyStoreInfo;

/**
 * Almacen del token interno de NSS (Firefox): el softoken de NSS cargado con SunPKCS11
 * sobre el perfil del usuario (ver FirefoxUnificatedKeyStoreManager.initInternalToken).
 * Es un token PKCS#11 mas: el login (contrase&ntilde;a maestra), la carga y la lectura de
 * certificados son las de PKCS11KeyStore, con los datos del FirefoxPKCS11KeyStoreInfo.
 */
public class NSS3KeyStore extends PKCS11KeyStore {

	/**
	 * Constructor que inicializa los atributos del almacen a partir de la
	 * informaci&oacute;n del token interno de Firefox.
	 *
	 * @param ksInfo informaci&oacute;n del token interno (proveedor SunPKCS11 ya registrado).
	 */
	public NSS3KeyStore(FirefoxPKCS11KeyStoreInfo ksInfo) {
		super(toPKCS11KeyStoreInfo(ksInfo));
	}

	/**
	 * Traslada los datos del token interno de Firefox a un PKCS11KeyStoreInfo.
	 *
	 * @param ffInfo informaci&oacute;n del token interno.
	 * @return la misma informaci&oacute;n como PKCS11KeyStoreInfo.
	 */
	private static PKCS11KeyStoreInfo toPKCS11KeyStoreInfo(FirefoxPKCS11KeyStoreInfo ffInfo) {
		PKCS11KeyStoreInfo info = new PKCS11KeyStoreInfo();
		info.setType(ffInfo.getType());
		info.setName(ffInfo.getName());
		info.setProvider(ffInfo.getProvider());
		info.setKeyStorePassword(ffInfo.getKeyStorePassword());
		info.setPKCS11NotPresentMessage(ffInfo.getPKCS11NotPresentMessage());
		info.setTryGetKeyWithDefaultPassword(ffInfo.isTryGetKeyWithDefaultPassword());
		info.setTryTokenLoginWithDefaultPassword(ffInfo.isTryTokenLoginWithDefaultPassword());
		return info;
	}
}
