/*
 * Defines a message-less SAXException subtype, built only through its no-argument constructor.
 */
package com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.exception;

import org.xml.sax.SAXException;

public class SAXParserBreakException  extends SAXException{
	private static final long serialVersionUID = 1L;

	public SAXParserBreakException(){	
		super();
	}
}
