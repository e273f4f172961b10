package com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.xmlcipher.Base64Codec;
import com.quarenia.asf.websigner64.xmlcipher.CharsetUtil;
import com.quarenia.asf.websigner64.xmlcipher.XmlCipherException;
import com.quarenia.asf.websigner64.xmlcipher.XmlUtil;
import org.mozilla.jss.asn1.InvalidBERException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;

/**
 * <p>
 * Title: Encrypted data class.
 * </p>
 * <p>
 * Description: This class encapsulates an EncryptedData structure of an
 * http://www.w3.org/2001/04/xmlenc# document: the symmetric encryption
 * method, the EncryptedKey of each recipient (in its ds:KeyInfo) and the
 * CipherValue of the data, base64(IV + ciphertext).
 * </p>
 */
public class EncryptedData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Data status: the data held are encrypted (IV + ciphertext); 1 is plain
	 * text.
	 */
	public static final int DATA_STATUS_ENCRYPTED = 3;

	/**
	 * [Optional] Id attribute.
	 */
	private String id;

	/**
	 * [Optional] Type attribute (xenc#Element, xenc#Content).
	 */
	private String type;

	/**
	 * [Optional] MimeType attribute.
	 */
	private String mimeType;

	/**
	 * [Required] Namespace of the xenc prefix.
	 */
	private String xmlns;

	/**
	 * [Required] Symmetric encryption method: aes128-cbc, aes192-cbc,
	 * aes256-cbc or tripledes-cbc of http://www.w3.org/2001/04/xmlenc#.
	 */
	private String encryptionMethod;

	/**
	 * Character encoding of the XML produced by toXML.
	 */
	private String encoding;

	/**
	 * The data, plain or encrypted as told by dataStatus.
	 */
	private byte[] data;

	private int dataStatus;

	/**
	 * The EncryptedKey of each recipient.
	 */
	private ArrayList encryptedKeys = new ArrayList();

	/**
	 * Constructor with the attributes of the element.
	 * 
	 * @param id
	 * @param type
	 * @param mimeType
	 * @param xmlns
	 * @param encryptionMethod
	 */
	public EncryptedData(String id, String type, String mimeType, String xmlns, String encryptionMethod) {
		this.id = id;
		this.type = type;
		this.mimeType = mimeType;
		this.xmlns = xmlns;
		this.encryptionMethod = encryptionMethod;
	}

	/**
	 * @param xmlns
	 *            the namespace of the xenc prefix
	 */
	public void setXmlns(String xmlns) {
		this.xmlns = xmlns;
	}

	/**
	 * @return the encryption method URI
	 */
	public String getEncryptionMethod() {
		return encryptionMethod;
	}

	/**
	 * @param encryptionMethod
	 *            the encryption method URI
	 */
	public void setEncryptionMethod(String encryptionMethod) {
		this.encryptionMethod = encryptionMethod;
	}

	/**
	 * @param encoding
	 *            character encoding of the XML produced by toXML (UTF-8 if
	 *            null)
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @return the data, plain or encrypted
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @param data
	 *            the data, plain or encrypted
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * @param dataStatus
	 *            1 (plain text) or DATA_STATUS_ENCRYPTED
	 */
	public void setDataStatus(int dataStatus) {
		this.dataStatus = dataStatus;
	}

	/**
	 * @param encryptedKey
	 *            the EncryptedKey of one more recipient
	 */
	public void addEncryptedKey(EncryptedKey encryptedKey) {
		encryptedKeys.add(encryptedKey);
	}

	/**
	 * @return the number of EncryptedKey
	 */
	public int getNumKeys() {
		return encryptedKeys.size();
	}

	/**
	 * @param index
	 * @return the EncryptedKey at index
	 */
	public EncryptedKey getEncryptedKey(int index) {
		return (EncryptedKey) encryptedKeys.get(index);
	}

	/**
	 * Tells whether the URI names a symmetric encryption method of XML-Enc.
	 * 
	 * @param uri
	 * @return true for aes128/192/256-cbc and tripledes-cbc
	 */
	public static boolean isSymmetricMethod(String uri) {
		String name = XmlUtil.algorithmUriToName(uri);
		return name != null && !name.startsWith("RSA");
	}

	private static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static String attribute(String name, String value) {
		return (value == null) ? "" : " " + name + "=\"" + escapeXml(value) + "\"";
	}

	/**
	 * Produces the XML document of this EncryptedData, with its XML
	 * declaration, in the set encoding: EncryptionMethod, ds:KeyInfo with the
	 * EncryptedKeys and, as last content, CipherData/CipherValue with the
	 * encrypted data in base64 without line breaks.
	 * 
	 * @return the encoded XML
	 * @throws XmlCipherException
	 *             if a required field is missing or the data are not
	 *             encrypted
	 */
	public byte[] toXML() throws XmlCipherException {
		String enc = Util.checkEncodingXML(encoding);
		if (xmlns == null) {
			throw new XmlCipherException(103, "xmlns atribute is required", null);
		}
		if (!isSymmetricMethod(encryptionMethod)) {
			throw new XmlCipherException(104, "EncryptionMethod atribute is required and currently the only supported "
					+ "values are: aes128-cbc, aes192-cbc, aes256-cbc and tripledes-cbc of " + xmlns, null);
		}
		if (dataStatus != DATA_STATUS_ENCRYPTED || data == null) {
			throw new XmlCipherException(110, "Invalid data status for transport!", null);
		}
		ByteArrayOutputStream outb = new ByteArrayOutputStream();
		try {
			outb.write(CharsetUtil.toBytes("<?xml version=\"1.0\" encoding=\"" + enc + "\"?>", enc));
			outb.write(CharsetUtil.toBytes("<xenc:EncryptedData" + attribute("xmlns:xenc", xmlns) + attribute("Id", id)
					+ attribute("Type", type) + attribute("MimeType", mimeType) + ">", enc));
			outb.write(CharsetUtil.toBytes("<xenc:EncryptionMethod" + attribute("Algorithm", encryptionMethod) + "/>", enc));
			if (!encryptedKeys.isEmpty()) {
				outb.write(CharsetUtil.toBytes("<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">", enc));
				for (int i = 0; i < encryptedKeys.size(); i++) {
					outb.write(getEncryptedKey(i).toXML(enc));
				}
				outb.write(CharsetUtil.toBytes("</ds:KeyInfo>", enc));
			}
			outb.write(CharsetUtil.toBytes("<xenc:CipherData><xenc:CipherValue>", enc));
			// without line breaks: DecryptingHandler reads the value in blocks of 4 characters
			outb.write(CharsetUtil.toBytes(Base64Codec.encodeLines(data, 0), enc));
			outb.write(CharsetUtil.toBytes("</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData>", enc));
		} catch (IOException ex) {
			XmlCipherException.wrapAndThrow(ex, 89);
		} catch (InvalidBERException ex) {
			XmlCipherException.wrapAndThrow(ex, 74);
		}
		return outb.toByteArray();
	}
}
