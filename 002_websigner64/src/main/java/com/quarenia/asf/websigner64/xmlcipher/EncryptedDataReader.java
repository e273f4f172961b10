/*
 * Reads an xenc:EncryptedData document with SAX and builds an EncryptedData holding the encrypted
 * data and one EncryptedKey for each EncryptedKey element. Each call gets a new Reader handler.
 * The handler keeps a stack of open element local names, so each element knows its parent. It also
 * collects text, which endElement trims and uses. Errors raised inside the handler are wrapped to
 * cross the SAX parser and unwrapped in readEncryptedData. The symmetric-method check runs only
 * after the whole document has been read.
 */
package com.quarenia.asf.websigner64.xmlcipher;

import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedData;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedKey;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.pkix.cert.Certificate;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Lector SAX de un elemento xenc:EncryptedData: algoritmo de cifrado, las
 * EncryptedKey de su ds:KeyInfo (metodo, KeyName, X509IssuerSerial,
 * X509Certificate, clave de transporte) y el CipherValue de los datos, que
 * puede venir vacio (DecryptingHandler solo pasa la cabecera). Los elementos
 * se reconocen por su nombre local, sea cual sea el prefijo.
 */
public class EncryptedDataReader {

	private static Log log = UtilLogs.getLog(EncryptedDataReader.class);

	public EncryptedDataReader() {
	}

	/**
	 * Lee un EncryptedData.
	 * 
	 * @param source el XML, cuyo elemento raiz es el EncryptedData
	 * @return el EncryptedData, con los datos cifrados (estado
	 *         DATA_STATUS_ENCRYPTED) y sus EncryptedKey
	 * @throws XmlCipherException si el XML no es un EncryptedData valido
	 */
	public EncryptedData readEncryptedData(InputSource source) throws XmlCipherException {
		log.writeTrace(20, "Entrando en readEncryptedData");
		Reader reader = new Reader();
		try {
			// An XmlCipherException thrown by the handler arrives wrapped in WrappedSaxException,
			// and toState restores it with its own code. Any other parser failure becomes code 75.
			XmlUtil.createSaxParser().parse(source, reader);
		} catch (WrappedSaxException e) {
			throw e.toState();
		} catch (Exception e) {
			throw new XmlCipherException(75, "Error leyendo el EncryptedData: " + e.getMessage(), e);
		}
		EncryptedData encryptedData = reader.encryptedData;
		// This check has to wait until parsing ends because the Algorithm comes from a child
		// EncryptionMethod element. A method whose name starts with "RSA" is rejected with 104.
		if (!EncryptedData.isSymmetricMethod(encryptedData.getEncryptionMethod())) {
			throw new XmlCipherException(104, "Algoritmo de cifrado no soportado: " + encryptedData.getEncryptionMethod(), null);
		}
		log.writeTrace(20, "Saliendo de readEncryptedData, claves: " + encryptedData.getNumKeys());
		return encryptedData;
	}

	/**
	 * Handler de la lectura; cada lectura usa uno nuevo.
	 */
	private static final class Reader extends DefaultHandler {

		private EncryptedData encryptedData = null;
		// clave en curso
		private EncryptedKey encryptedKey = null;
		// nombres locales de los elementos abiertos
		private Stack elements = new Stack();
		// texto del elemento en curso
		private StringBuilder text = new StringBuilder();

		private static String localName(String qName) {
			// With no colon, indexOf returns -1 and substring(0) keeps the whole name. With a
			// prefix, "xenc:CipherValue" becomes "CipherValue".
			return qName.substring(qName.indexOf(':') + 1);
		}

		@Override
		public void startElement(String namespaceURI, String sName, String qName, Attributes attributes)
				throws SAXException {
			String name = localName(qName);
			// The stack is empty only at the root, so a null parent means this element must be
			// EncryptedData.
			String parent = elements.isEmpty() ? null : (String) elements.peek();
			// Clearing the text here drops any text that came before a child element. Only the
			// text after the most recent tag boundary reaches endElement.
			text.setLength(0);
			try {
				if (parent == null) {
					if (!name.equals("EncryptedData")) {
						throw new XmlCipherException(75, "El elemento raiz no es un EncryptedData: " + qName, null);
					}
					int colon = qName.indexOf(':');
					// The namespace is looked up from the attribute that matches the prefix. For
					// "xenc:EncryptedData" that is "xmlns:xenc"; an unprefixed root uses "xmlns".
					String xmlns = attributes.getValue(colon < 0 ? "xmlns" : "xmlns:" + qName.substring(0, colon));
					encryptedData = new EncryptedData(attributes.getValue("Id"), attributes.getValue("Type"),
							attributes.getValue("MimeType"), xmlns, null);
				} else if (name.equals("EncryptedKey") && encryptedKey == null) {
					encryptedKey = new EncryptedKey();
					encryptedKey.setId(attributes.getValue("Id"));
					encryptedKey.setRecipient(attributes.getValue("Recipient"));
				} else if (name.equals("EncryptionMethod")) {
					// An EncryptionMethod under any other parent is ignored.
					if (parent.equals("EncryptedData")) {
						encryptedData.setEncryptionMethod(attributes.getValue("Algorithm"));
					} else if (parent.equals("EncryptedKey")) {
						encryptedKey.setEncryptionMethod(attributes.getValue("Algorithm"));
					}
				}
			} catch (XmlCipherException e) {
				WrappedSaxException.rethrow(e);
			}
			// The name is pushed even for ignored elements so that endElement's pop always matches
			// this start.
			elements.push(name);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
			String name = (String) elements.pop();
			String value = text.toString().trim();
			text.setLength(0);
			try {
				// While a key is open, its CipherValue becomes transport key data. Only a
				// CipherValue outside every key is stored as the document's data.
				if (encryptedKey != null) {
					if (name.equals("EncryptedKey")) {
						// The key is added only when its end tag is reached, so keys appear in
						// document order.
						encryptedData.addEncryptedKey(encryptedKey);
						encryptedKey = null;
					} else if (name.equals("KeyName")) {
						encryptedKey.setKeyName(value);
					} else if (name.equals("X509IssuerName")) {
						encryptedKey.setIssuer(value);
					} else if (name.equals("X509SerialNumber")) {
						encryptedKey.setSerialNumber(parseSerial(value));
					} else if (name.equals("X509Certificate")) {
						encryptedKey.setRecipientsCertificate(decodeCertificate(value));
					} else if (name.equals("CipherValue")) {
						encryptedKey.setTransportKeyData(decode(value));
					} else if (name.equals("CarriedKeyName")) {
						encryptedKey.setCarriedKeyName(value);
					}
				} else if (name.equals("CipherValue")) {
					encryptedData.setData(decode(value));
					encryptedData.setDataStatus(EncryptedData.DATA_STATUS_ENCRYPTED);
				}
			} catch (XmlCipherException e) {
				WrappedSaxException.rethrow(e);
			}
		}

		/**
		 * Las entidades externas no se resuelven.
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
			return new EmptyEntityResolver().resolveEntity(publicId, systemId);
		}

		private static BigInteger parseSerial(String value) throws XmlCipherException {
			try {
				// Only decimal is accepted, so a hex serial such as "1A" fails with code 77.
				return new BigInteger(value);
			} catch (NumberFormatException e) {
				throw new XmlCipherException(77, "X509SerialNumber no valido: " + value, e);
			}
		}

		private static byte[] decode(String value) throws XmlCipherException {
			try {
				return Base64Decoder.decodeBytes(value.getBytes(StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				throw new XmlCipherException(89, "Valor Base64 no valido", e);
			}
		}

		private static Certificate decodeCertificate(String value) throws XmlCipherException {
			try {
				return (Certificate) ASN1Util.decode(Certificate.getTemplate(), decode(value));
			} catch (XmlCipherException e) {
				// Rethrown as is so that a Base64 error keeps code 89 and is not relabelled as 74
				// by the general catch below.
				throw e;
			} catch (Exception e) {
				throw new XmlCipherException(74, "X509Certificate no valido", e);
			}
		}
	}
}
