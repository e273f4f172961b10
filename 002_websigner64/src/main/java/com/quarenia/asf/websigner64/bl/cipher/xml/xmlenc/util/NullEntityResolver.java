/*
 * Resolves every external entity to an empty input stream, so the parser reads no outside content
 * for DTDs or entity references.
 */
package com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.util;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;

public class NullEntityResolver implements EntityResolver {

	public InputSource resolveEntity(String publicID, String systemID)
			throws SAXException {
		// returns an empty stream
		return new InputSource(new ByteArrayInputStream(new byte[0]));
	}

}
