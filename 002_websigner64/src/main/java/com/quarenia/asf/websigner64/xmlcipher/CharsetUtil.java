/*
 * Wraps charset conversions and BigInteger parsing so that any exception is passed to
 * XmlCipherException.fail with a numeric code: 73 for charset work, 77 for number parsing.
 * reencodeBytes decodes bytes in the given charset and re-encodes them as UTF-8, so the ISO-8859-1
 * byte 0xE9 becomes 0xC3 0xA9.
 */
package com.quarenia.asf.websigner64.xmlcipher;

import java.math.BigInteger;

public final class CharsetUtil {
	private static BigInteger parseBigInteger(String str) throws XmlCipherException {
		BigInteger result = null;
		try {
			result = new BigInteger(str);
		} catch (Exception ex) {
			XmlCipherException.fail(ex, 77);
		}
		return result;
	}

	private static byte[] reencodeBytes(byte rawBytes[], String charset) throws XmlCipherException {
		byte newBytes[] = null;
		try {
			String str = new String(rawBytes, charset);
			newBytes = str.getBytes("UTF-8");
		} catch (Exception ex) {
			XmlCipherException.fail(ex, 73);
		}
		return newBytes;
	}

	public static byte[] getUtf8Bytes(String str) throws XmlCipherException {
		return toBytes(str, "UTF-8");
	}

	public static byte[] toBytes(String modulusBase64, String charset) throws XmlCipherException {
		byte converted[] = null;
		try {
			converted = modulusBase64.getBytes(charset);
		} catch (Exception ex) {
			XmlCipherException.fail(ex, 73);
		}
		return converted;
	}

	private static String bytesToString(byte rawBytes[], String charset) throws XmlCipherException {
		String converted = null;
		try {
			converted = new String(rawBytes, charset);
		} catch (Exception ex) {
			XmlCipherException.fail(ex, 73);
		}
		return converted;
	}

	/**
	 * Encodes with the platform default charset and decodes as UTF-8, so the text comes back
	 * unchanged when that default is UTF-8 or the text is pure ASCII.
	 */
	private static String normalizeUtf8(String utf8) throws XmlCipherException {
		String normalized = null;
		try {
			byte rawStrBytes[] = utf8.getBytes();
			normalized = new String(rawStrBytes, "UTF-8");
		} catch (Exception ex) {
			XmlCipherException.fail(ex, 73);
		}
		return normalized;
	}
}
