package com.quarenia.asf.websigner64.xmlcipher;

import org.xml.sax.SAXException;

/**
 * Excepción para empaquetar las Throwable-Exception con SaxParsers.
 */
public final class SerializableSaxException extends
		SAXException {

	/**
	 * Fixed serial version so serialized instances keep matching across builds.
	 */
	static final private long serialVersionUID = 0x1L;

	public SerializableSaxException() {
	}
}
