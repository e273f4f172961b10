/*
 * Declares a reader that parses a SAX InputSource into an EncryptedData object and can be reset,
 * reporting failures as XmlCipherException or SAX or parser-configuration exceptions.
 */
package com.quarenia.asf.websigner64.xmlcipher;

import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedData;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public interface EncryptedDataReader2
{

    public abstract void reset()
        throws XmlCipherException;

    public abstract EncryptedData parseEncryptedData(InputSource inputsource)
        throws XmlCipherException, SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException;
}
