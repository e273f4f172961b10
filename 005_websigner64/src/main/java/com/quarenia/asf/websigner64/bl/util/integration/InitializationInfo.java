/*
 * Holds start-up settings: an array of keystore descriptions and a DN format name.
 */
package com.quarenia.asf.websigner64.bl.util.integration;

public class InitializationInfo {

	private KeyStoreInfo[] keyStoreInfos;
	
	private String dnFormat;

	public KeyStoreInfo[] getKeyStoreInfos() {
		return keyStoreInfos;
	}

	public void setKeyStoreInfos(KeyStoreInfo[] keyStoreInfos) {
		this.keyStoreInfos = keyStoreInfos;
	}

	public String getDNFormat() {
		return dnFormat;
	}

	/**
	 * "Default" is stored as "Java" and any other value is stored as given; a null argument throws
	 * NullPointerException from equals.
	 */
	public void setDNFormat(String _dnFormat) {
		if(_dnFormat.equals("Default"))
			dnFormat = "Java";
		else
			dnFormat = _dnFormat;
	}
}
