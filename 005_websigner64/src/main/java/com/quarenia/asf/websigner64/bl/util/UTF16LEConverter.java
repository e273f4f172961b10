package com.quarenia.asf.websigner64.bl.util;

import java.nio.charset.StandardCharsets;

/**
 * Codifica una cadena en UTF-16LE (little endian, sin BOM). Se usa cuando el
 * encoding pedido para los datos no esta soportado.
 */
public class UTF16LEConverter {

	/** Cadena a codificar */
	private final String data;

	/**
	 * @param data cadena a codificar
	 */
	public UTF16LEConverter(String data) {
		this.data = data;
	}

	/**
	 * @return la cadena en UTF-16LE, o null si la cadena es null
	 */
	public byte[] getBytes() {
		return (data == null) ? null : data.getBytes(StandardCharsets.UTF_16LE);
	}
}
