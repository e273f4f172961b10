package com.quarenia.asf.websigner64.xmlcipher;

/**
 * Decodificador Base64 de los bloques del CipherValue de los datos cifrados.
 */
public final class Base64Decoder {

	private Base64Decoder() {
	}

	/**
	 * Decodifica un texto en Base64 (se ignoran los espacios y saltos de linea).
	 * @param data texto en Base64, en bytes
	 * @return los bytes decodificados
	 */
	public static byte[] decodeBytes(byte[] data) {
		return Base64Codec.decodeBytes(data);
	}
}
