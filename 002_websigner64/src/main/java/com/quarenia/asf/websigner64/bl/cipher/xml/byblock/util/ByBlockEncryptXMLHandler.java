package com.quarenia.asf.websigner64.bl.cipher.xml.byblock.util;

import com.quarenia.asf.websigner64.bl.cipher.xml.XMLCipher;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.util.BASE64EncoderStream;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.util.XMLCipherUtils;
import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.RecordingInputStream;

public class ByBlockEncryptXMLHandler extends DefaultHandler {
	static Log log = UtilLogs.getLog(ByBlockEncryptXMLHandler.class);
	/**
	 * Codificador Base64 usado para salida a los datos cifrados
	 */
	private BASE64EncoderStream b64es = null;
	/**
	 * Salida de cifrado
	 */
	public OutputStream output = null;
	/**
	 * Cifrador de datos
	 */
	private Cipher objCipher = null;
	public StructureCertificates[] structureCertificate;
	public AlgorithmID algorithm;
	public SecretKey key;
	public byte[] iv;
	public String[] idsToReplace = null;
	public boolean encryptOnlyContent = false;
	private byte[] lastPartCipherTemplate = null;
	public WSXMLCipherInfo cipherInfo;
	public boolean isBinaryData = false;
	private boolean first = false;
	private boolean idFound = false;
	/**
	 * Profundidad actual dentro del documento
	 */
	private int deepCounter = 0;
	/**
	 * Profundidad del elemento que se está cifrando (-1 si ninguno)
	 */
	private int startTagDeep = -1;
	public String encoding = null;
	private XMLCipher xmlCipher = null;

	/**
	 * Constructor
	 */
	private ByBlockEncryptXMLHandler() {
	}

	/**
	 * 
	 * @param xmlCipher
	 *            Cifrador usado para generar la plantilla de EncryptedData
	 */
	public ByBlockEncryptXMLHandler(XMLCipher xmlCipher) {
		this.xmlCipher = xmlCipher;
	}

	/**
	 * Método sobreescrito que genera el inicio del EncrypteData (o reemplazo de
	 * dato)
	 * 
	 * @param namespaceURI
	 *            Uri del namespaceURI
	 * @param sName
	 *            Nombre corto del namespaceURI
	 * @param qName
	 *            Nombre completo del namespaceURI
	 * @param attrs
	 *            Atributos del namespaceURI
	 * @throws SAXException
	 *             Produce una excepción al no poder generar el inicio
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void startElement(String namespaceURI, String sName, String qName,
			Attributes attrs) throws SAXException {

		deepCounter++;

		String startTag = "<" + qName;
		int count = attrs.getLength();
		for (int i = 0; i < count; i++) {
			String name = attrs.getQName(i);
			String value = attrs.getValue(name);
			// The parser delivers unescaped values, so they are escaped again to keep the output
			// well-formed.
			startTag += " " + attrs.getQName(i) + "=\"" + escapeXML(attrs.getValue(i))
					+ "\"";
			// The attribute name "id" and its value are both compared ignoring case. An element
			// whose id matches any entry starts encryption at its depth.
			if (name.equalsIgnoreCase("id")) {
				if (idsToReplace != null) {
					for (int j = 0; j < idsToReplace.length; j++) {
						if (value.equalsIgnoreCase(idsToReplace[j])) {
							startTagDeep = this.deepCounter;
							this.idFound = true;
							this.first = true;
						}
					}
				}
			}
		}

		startTag += ">";

		// With no ids to replace, the first element reached, which is the root, is encrypted
		// whole.
		if (!this.idFound) {
			if (this.idsToReplace == null || this.idsToReplace.length == 0) {
				startTagDeep = this.deepCounter;
				this.idFound = true;
				this.first = true;
			}
		}

		try {

			if (this.idFound) {
				if (this.b64es == null) {
					this.b64es = new BASE64EncoderStream(this.output);
				}
				if (this.first) {
					if (this.objCipher != null) {
						// On the first encrypted element, the iv field set by the caller is used.
						// From the second element on, a fresh IV is generated, so each
						// EncryptedData gets its own IV.
						this.iv = Util.generateIV(this.algorithm.getImplementationName(),
								this.algorithm.objectID);
					}
					if (this.encryptOnlyContent && !this.isBinaryData) {
						this.output.write(startTag.getBytes(this.encoding));
					}
					// The output order is: the start tag in clear (content-only mode), the head of
					// the template, the IV, the ciphertext, the tail of the template, and finally
					// the end tag in clear.
					this.lastPartCipherTemplate = this.writeFirstPartOfCipherTemplate(
							output,
							this.algorithm,
							this.key,
							this.cipherInfo,
							this.iv,
							this.structureCertificate);
					this.objCipher = WebSignerCore.keyStoreManager
							.initEncrypt(this.algorithm, this.key, this.iv);
					// The IV is written into the Base64 stream ahead of the ciphertext, so the
					// encoded cipher value starts with the IV.
					b64es.write(this.iv);
					if (!this.encryptOnlyContent) {
						byte[] cipherTemp = this.objCipher
								.update(startTag.getBytes(this.encoding));
						if (cipherTemp != null) {
							this.b64es.write(cipherTemp, 0, cipherTemp.length);
						}
					}
					this.first = false;
				} else {
					byte[] cipherTemp = this.objCipher.update(startTag
							.getBytes(this.encoding));
					if (cipherTemp != null) {
						this.b64es.write(cipherTemp, 0, cipherTemp.length);
					}
				}

			} else {
				this.output.write(startTag.getBytes(this.encoding));
			}
		} catch (Throwable t) {
			log.writeTrace(10, TBSException.getStackTrace(t));
			throw new SAXException(new Exception(t));
		}
	}

	/**
	 * Método sobreescrito que genera el final del EncrypteData (o reemplazo de
	 * dato) Genera el template del Cipher Data, Key Info y genera la plantilla
	 * de Encryptada Data. Finaliza con el </EncrypteData>
	 * 
	 * @param namespaceURI
	 *            Uri del namespaceURI
	 * @param localName
	 *            Nombre corto del namespaceURI
	 * @param qName
	 *            Nombre completo del namespaceURI
	 * @throws SAXException
	 *             Produce una excepción al no poder generar el final del
	 *             EncrypteData
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		try {
			String endTag = "</" + qName + ">";
			if (this.idFound) {
				// An end tag at the same depth as the matched start tag closes the encrypted
				// element. Deeper end tags inside it are only fed to the cipher.
				if (this.startTagDeep == this.deepCounter) {
					this.idFound = false;
					this.startTagDeep = -1;
					byte[] cipherTemp = null;
					// In content-only mode the end tag is not encrypted. The cipher is finished
					// with no extra input, and the tag is written in clear after the template
					// tail.
					if (!this.encryptOnlyContent) {
						cipherTemp = this.objCipher.doFinal(endTag
								.getBytes(this.encoding));
					} else {
						cipherTemp = this.objCipher.doFinal();
					}
					if (this.b64es == null) {
						this.b64es = new BASE64EncoderStream(this.output);
					}
					if (cipherTemp != null) {
						this.b64es.write(cipherTemp, 0, cipherTemp.length);
					}
					// The Base64 stream is flushed so the encoded ciphertext reaches the output
					// before the template tail.
					this.b64es.flush();
					this.output.write(this.lastPartCipherTemplate);
					if (this.encryptOnlyContent && !this.isBinaryData) {
						this.output.write(endTag.getBytes(this.encoding));
					}

				} else {
					byte[] cipherTemp = this.objCipher.update(endTag
							.getBytes(this.encoding));
					if (cipherTemp != null) {
						this.b64es.write(cipherTemp, 0, cipherTemp.length);
					}
				}
			} else {
				this.output.write(endTag.getBytes(this.encoding));
			}
			// The depth is decremented only after the comparison, so it matches the depth recorded
			// in startElement.
			this.deepCounter--;
		} catch (Throwable t) {
			log.writeTrace(10, TBSException.getStackTrace(t));
			throw new SAXException(new Exception(t));
		}
	}

	/**
	 * Método que ejecuta el update del objeto Cipher
	 * 
	 * @param buf
	 *            Parte de los datos a ser actualizados
	 * @param offset
	 *            Offset inicial de los datos
	 * @param len
	 *            Longitud de los datos
	 * @throws SAXException
	 *             Produce una excepción al no poder ejecutar el update al
	 *             objeto Cipher
	 */
	@Override
	public void characters(char buf[], int offset, int len)
			throws SAXException {
		try {
			if (this.idFound) {
				// Text is escaped before encryption so that the decrypted plaintext is well-formed
				// XML.
				String toCipher = escapeXML(new String(buf, offset, len));
				byte[] cipherTemp = this.objCipher.update(toCipher
						.getBytes(this.encoding));
				if (cipherTemp != null) {
					this.b64es.write(cipherTemp, 0, cipherTemp.length);
				}
			} else {
				String str = escapeXML(new String(buf, offset, len));
				this.output.write(str.getBytes(this.encoding));
			}
		} catch (Throwable t) {
			log.writeTrace(10, TBSException.getStackTrace(t));
			throw new SAXException(new Exception(t));
		}
	}

	/**
	 * Escribe en la salida la primera parte de la plantilla de EncryptedData
	 * y devuelve la parte final para escribirla tras los datos cifrados.
	 * 
	 * @param output
	 * @param algorithm
	 * @param key
	 * @param cipherInfo
	 * @param generatedIV
	 * @param structureCertificate
	 * @return parte final de la plantilla
	 * @throws Throwable
	 */
	private byte[] writeFirstPartOfCipherTemplate(OutputStream output,
			AlgorithmID algorithm, SecretKey key, WSXMLCipherInfo cipherInfo,
			byte[] generatedIV, StructureCertificates[] structureCertificate)
			throws Throwable {

		log.writeTrace(20, "Entrando en writeFirstPartOfCipherTemplate");
		byte[] iv = generatedIV;
		// A null IV is replaced by a generated one, so the template can still be built.
		if (iv == null) {
			iv = Util.generateIV(algorithm.getImplementationName(),
					algorithm.objectID);
		}
		byte[] resultCipherTemplate = this.xmlCipher.cipher_dataXMLEnc(
				cipherInfo, structureCertificate, algorithm, key, iv);

		DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();

		Document templateDocument = XMLCipherUtils.doInputSourceParse(
				documentBuilder, new ByteArrayInputStream(resultCipherTemplate),
				Util.checkEncoding(cipherInfo.getEncoding()));

		// Serializing only the document element drops the XML declaration, so the template can be
		// embedded in the middle of the output document.
		String documentWithoutHeader = XMLCipherUtils
				.nodeToString(templateDocument.getDocumentElement());
		RecordingInputStream midInput = new RecordingInputStream(new ByteArrayInputStream(
				documentWithoutHeader.getBytes(Util.checkEncoding(cipherInfo
						.getEncoding()))), output);
		SAXParser saxParser = XMLCipherUtils.getSAXParser();
		ByBlockCipherTemplateXMLHandler xmlHandler = new ByBlockCipherTemplateXMLHandler();
		xmlHandler.inputReference = midInput;
		xmlHandler.encoding = Util.checkEncoding(cipherInfo.getEncoding());
		// This parse writes the head of the template to the output and keeps the rest, which is
		// returned for endElement.
		XMLCipherUtils.doSAXInputSourceParseWithHandler(saxParser,
				midInput, xmlHandler.encoding, xmlHandler);
		log.writeTrace(20, "Saliendo de writeFirstPartOfCipherTemplate");

		return xmlHandler.lastPart.toByteArray();
	}

	/**
	 * Escapa los caracteres especiales de XML
	 */
	private static String escapeXML(String s) {
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// again. For example, "<" becomes "&lt;"; escaping "&" later would turn it into
		// "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

}
