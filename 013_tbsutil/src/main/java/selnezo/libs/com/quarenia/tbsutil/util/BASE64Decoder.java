package selnezo.libs.com.quarenia.tbsutil.util;

import java.util.Base64;

/**
 * Decodificacion Base64 (RFC 4648, alfabeto estandar). Se admiten los saltos de
 * linea y espacios de los textos Base64 en varias lineas (PEM, MIME).
 */
public class BASE64Decoder {

	/**
	 * Decodificar un texto Base64
	 *
	 * @param data Texto Base64 (puede ir partido en lineas)
	 * @return Datos decodificados, o null si data es null
	 * @throws IllegalArgumentException si el texto no es Base64 valido
	 */
	public static byte[] decode(String data) {
		if (data == null)
			return null;
		StringBuilder sb = new StringBuilder(data.length());
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
				sb.append(c);
		}
		return Base64.getDecoder().decode(sb.toString());
	}
}
