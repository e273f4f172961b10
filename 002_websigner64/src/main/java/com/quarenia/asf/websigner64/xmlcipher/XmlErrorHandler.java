package com.quarenia.asf.websigner64.xmlcipher;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Manejador de errores del parser DOM: registra los avisos en la traza y lanza
 * los errores, en lugar de escribirlos en la salida de error.
 */
public final class XmlErrorHandler implements ErrorHandler {

	private static Log log = UtilLogs.getLog(XmlErrorHandler.class);

	/**
	 * Un aviso solo se registra.
	 */
	public void warning(SAXParseException e) {
		log.writeTrace(30, "Aviso del parser XML: " + describe(e));
	}

	/**
	 * Un error se registra y se lanza.
	 */
	public void error(SAXParseException e) throws SAXException {
		log.writeTrace(20, "Error del parser XML: " + describe(e));
		throw e;
	}

	/**
	 * Un error fatal se registra y se lanza.
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		log.writeTrace(20, "Error fatal del parser XML: " + describe(e));
		throw e;
	}

	private static String describe(SAXParseException e) {
		return "linea " + e.getLineNumber() + ", columna " + e.getColumnNumber() + ": " + e.getMessage();
	}
}
