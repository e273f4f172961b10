/*
 * Static helpers that convert between strings, byte arrays in a named charset, and BigInteger
 * values. Each method catches any exception and passes it to XMLEncException.handleException with
 * a numeric code: 77 for the number parse and 73 for charset conversions. It then returns its
 * local result, which stays null if handleException returns without throwing.
 */
package com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.util;

import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.exception.XMLEncException;

import java.math.BigInteger;

public class ConvertUtils {
	
	public static BigInteger string2bigint(String str) throws XMLEncException {
		BigInteger b = null;
		
		try {
			b = new BigInteger(str);
		} catch (Exception ex) {
			XMLEncException.handleException(ex, 77);
		}
		
		return b;
	}

	public static byte[] data2utf8(byte[] data, String codepage) throws XMLEncException {
		byte[] bdata = null;
		try {
			String str = new String(data, codepage);
			bdata = str.getBytes("UTF-8");
		} catch (Exception ex) {
			XMLEncException.handleException(ex, 73);
		}
		return bdata;
	}

	public static byte[] str2data(String str) throws XMLEncException {
		return str2data(str, "UTF-8");
	}
	
	public static byte[] str2data(String str, String codepage) throws XMLEncException {
		byte[] bdata = null;
		try {
			bdata = str.getBytes(codepage);
		} catch (Exception ex) {
			XMLEncException.handleException(ex, 73);
		}
		return bdata;
	}

	public static String data2str(byte[] data, String codepage) throws XMLEncException {
		String str = null;
		try {
			str = new String(data, codepage);
		} catch (Exception ex) {
			XMLEncException.handleException(ex, 73);
		}
		return str;
	}

	public static String utf82str(String data) throws XMLEncException {
		String str = null;
		try {
			// Encodes with the platform default charset, then decodes as UTF-8, so non-ASCII text
			// comes back altered unless that default is UTF-8.
			byte[] bdata = data.getBytes();
			str = new String(bdata, "UTF-8");
		} catch (Exception ex) {
			XMLEncException.handleException(ex, 73);
		}
		return str;
	}
}
