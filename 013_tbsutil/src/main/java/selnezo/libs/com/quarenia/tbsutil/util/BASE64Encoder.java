package selnezo.libs.com.quarenia.tbsutil.util;

import java.util.Base64;

/**
 * Codificacion Base64 (RFC 4648, alfabeto estandar con relleno, en una sola linea)
 */
public class BASE64Encoder {

	/**
	 * Codificar datos en Base64
	 *
	 * @param data Datos a codificar
	 * @return Texto Base64 sin saltos de linea, o null si data es null
	 */
	public static String encode(byte[] data) {
		if (data == null)
			return null;
		return Base64.getEncoder().encodeToString(data);
	}
}
