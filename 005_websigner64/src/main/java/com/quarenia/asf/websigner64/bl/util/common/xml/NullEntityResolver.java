/*
 * Gives SAX parsers an entity resolver that swaps each external entity for empty input, so
 * referenced external content is not read.
 */
package com.quarenia.asf.websigner64.bl.util.common.xml;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;

public class NullEntityResolver implements EntityResolver {

	// Resuelve toda entidad externa con un contenido vacio
	public InputSource resolveEntity(String arg0, String arg1)
			throws SAXException {
	    // A new empty stream is made on every call, and both identifiers are ignored.
	    return new InputSource(new ByteArrayInputStream(new byte[0]));
	}

}
