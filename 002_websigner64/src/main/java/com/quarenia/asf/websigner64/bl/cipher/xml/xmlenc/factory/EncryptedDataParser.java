package com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.factory;

import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedData;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.exception.XMLEncException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Reads one EncryptedData element from an InputSource. Parser setup happens in init, apart from
 * reading, and failures of either step are reported as XMLEncException.
 */
public interface EncryptedDataParser {

	/**
	 * Carga parseador de {@link EncryptedData} 
	 * 
	 * @throws XMLEncException
	 */
	public void init() throws XMLEncException;
	
	/**
	 * Función que parsea un {@link InputSource} del que se espera un elemento {@link EncryptedData} y devuelve una instancia con el elemento parseado.
	 * 
	 * @param inputSource {@link InputSource}
	 * @return {@link EncryptedData}
	 * @throws XMLEncException 
	 * @throws ParserConfigurationException 
	 * @throws SAXNotSupportedException 
	 * @throws SAXNotRecognizedException 
	 */
	public EncryptedData readEncryptedData(InputSource inputSource) throws XMLEncException, SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException;

}
