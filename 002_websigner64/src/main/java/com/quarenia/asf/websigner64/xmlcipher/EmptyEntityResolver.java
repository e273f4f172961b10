/*
 * Answers every external entity or DTD request with empty input, so a parser using it reads
 * nothing outside the document.
 */
package com.quarenia.asf.websigner64.xmlcipher;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;

public final class EmptyEntityResolver implements EntityResolver {
	public final InputSource resolveEntity(String publicId, String systemId) throws SAXException {
		return new InputSource(new ByteArrayInputStream(new byte[0]));
	}

}
