package com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc;

import com.quarenia.asf.websigner64.bl.util.Util;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.pkix.cert.Certificate;
import com.quarenia.asf.websigner64.xmlcipher.XmlCipherException;
import com.quarenia.asf.websigner64.xmlcipher.Base64Codec;
import com.quarenia.asf.websigner64.xmlcipher.CharsetUtil;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;

/**
 * <p>
 * Title: Encrypted key data class.
 * </p>
 * <p>
 * Description: This class encapsulates a EncryptedKey structure of an
 * http://www.w3.org/2001/04/xmlenc# document.
 * </p>
 */
public class EncryptedKey implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * [Optional] In case the structure should be signed separately, this
	 * attribute allows to id.
	 * 
	 */
	private String id;

	/**
	 * [Optional] When the EncryptedKey can be addressed to a specific recipient
	 * that is encouraged to read this attribute explaining the patters that the
	 * recipient shall match to identify its self as target of the key.
	 */
	private String recipient;

	/**
	 * [Required] This attribute holds the classic XENC encryption method. The
	 * only algorithms defined are:
	 * http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p and
	 * http://www.w3.org/2001/04/xmlenc#rsa-1_5.
	 */
	private String encryptionMethod;

	/**
	 * [Optional] Written as the ds:KeyName of the KeyInfo element.
	 */
	private String keyName;

	/**
	 * [Optional] This attribute specify a name for the key carried in the
	 * CipherValue element of this structure.
	 */
	private String carriedKeyName;

	private String issuer;

	private BigInteger serialNumber;

	private byte[] ski;

	/**
	 * [Required] All EncryptedKey structures must hold a certificate data for
	 * peer identification.
	 */
	private Certificate recipientsCertificate;

	/**
	 * encrypted transport key, required by toXML
	 */
	private byte[] transportKeyData;

	/**
	 * providers to use
	 */
	private ProviderInfoSet providers;

	private boolean useSKI;

	/**
	 * asymmetric algorithm id
	 */
	private AlgorithmID asymetricAlgId;

	private boolean addCertificate = false;
	private boolean addIssuerAndSerial = false;
	private boolean addSKI = false;

	/**
	 * A constructor provided to associate a certificate instance to this
	 * structure.
	 * 
	 * @param recipientsCertificate
	 * @throws XmlCipherException
	 */
	public EncryptedKey(Certificate recipientsCertificate) throws XmlCipherException {
		this.setId(null);
		this.setRecipient(null);
		// This constructor defaults the method to rsa-1_5. A null certificate throws code 101.
		this.setEncryptionMethod("http://www.w3.org/2001/04/xmlenc#rsa-1_5");
		this.setKeyName(null);
		this.setCarriedKeyName(null);
		this.setRecipientsCertificate(recipientsCertificate);
		this.transportKeyData = null;
	}

	/**
	 * Empty constructor, pay attention to the obligations when building this
	 * instance reading the docs on may_exist and required fields on the docs of
	 * each field.
	 */
	public EncryptedKey() {
		this.setId(null);
		this.setRecipient(null);
		// The field is assigned directly, bypassing the setter's check, so this instance starts
		// without the required encryption method and certificate. validate() reports both until
		// they are set.
		this.encryptionMethod = null;
		this.setKeyName(null);
		this.setCarriedKeyName(null);
		this.recipientsCertificate = null;
		this.transportKeyData = null;
	}

	/**
	 * Constructor that allows building an instance already with all its fields.
	 * Values to may_exist and required fields can be checked on the docs of
	 * each field.
	 * 
	 * @param id
	 * @param recipient
	 * @param encryptionMethod
	 * @param keyName
	 * @param carriedKeyName
	 * @param recipientsCertificate
	 * @throws XmlCipherException
	 */
	public EncryptedKey(String id, String recipient, String encryptionMethod, String keyName, String carriedKeyName,
			Certificate recipientsCertificate) throws XmlCipherException {
		// Fields are assigned in order, so an invalid encryption method (code 102) throws after id
		// and recipient are set and before the certificate is checked (code 101).
		this.setId(id);
		this.setRecipient(recipient);
		this.setEncryptionMethod(encryptionMethod);
		this.setKeyName(keyName);
		this.setCarriedKeyName(carriedKeyName);
		this.setRecipientsCertificate(recipientsCertificate);
		this.transportKeyData = null;
	}

	/**
	 * @return the transportKeyData
	 */
	public byte[] getTransportKeyData() {
		return transportKeyData;
	}

	/**
	 * @param transportKeyData
	 *            the transportKeyData to set
	 */
	public void setTransportKeyData(byte[] transportKeyData) {
		this.transportKeyData = transportKeyData;
	}

	/**
	 * [Optional] In case the structure should be signed separately, this
	 * attribute allows to id.
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * [Optional] In case the structure should be signed separately, this
	 * attribute allows to id.
	 * 
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * [Optional] When the EncryptedKey can be addressed to a specific recipient
	 * that is encouraged to read this attribute, explaining the patters that
	 * the recipient shall match to identify its self as target of the key.
	 */
	public String getRecipient() {
		return recipient;
	}

	/**
	 * [Optional] When the EncryptedKey can be addressed to a specific recipient
	 * that is encouraged to read this attribute, explaining the patters that
	 * the recipient shall match to identify its self as target of the key.
	 */
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * [Required] This attribute holds the classic XENC encryption method. The
	 * only algorithms defined are:
	 * http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p and
	 * http://www.w3.org/2001/04/xmlenc#rsa-1_5.
	 */
	public String getEncryptionMethod() {
		return encryptionMethod;
	}

	/**
	 * [Required] This attribute holds the classic XENC encryption method. The
	 * only algorithms defined are:
	 * http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p and
	 * http://www.w3.org/2001/04/xmlenc#rsa-1_5.
	 */
	public void setEncryptionMethod(String encryptionMethod) throws XmlCipherException {
		// accept the misspelled rsa-1-5 as rsa-1_5
		String checkThis = encryptionMethod;
		if (encryptionMethod != null) {
			if (checkThis.equals("http://www.w3.org/2001/04/xmlenc#rsa-1-5")) {
				checkThis = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
			}
		}

		XmlCipherException issue;
		// The field keeps its previous value when the check fails, including when null is passed.
		if ((issue = checkEncryptionMethod(checkThis)) != null) {
			throw issue;
		} else {
			this.encryptionMethod = checkThis;
		}
	}

	private static XmlCipherException checkEncryptionMethod(String checkThis) {
		XmlCipherException issue = null;
		// Null is rejected, and the match against the two URIs is exact and case-sensitive. The
		// rsa-1-5 spelling is normalized by the setter before it reaches this check.
		if (checkThis == null || !(checkThis.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5")
				|| checkThis.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"))) {
			issue = new XmlCipherException(102,
					"EncryptionMethod atribute is required "
							+ "and currently the only supported values are: http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p "
							+ "and http://www.w3.org/2001/04/xmlenc#rsa-1_5", null);
		}
		return issue;
	}

	/**
	 * [Optional] Written as the ds:KeyName of the KeyInfo element.
	 */
	public String getKeyName() {
		return keyName;
	}

	/**
	 * [Optional] Written as the ds:KeyName of the KeyInfo element.
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/**
	 * [Optional] This attribute specify a name for the key carried in the
	 * CipherValue element of this structure.
	 */
	public String getCarriedKeyName() {
		return carriedKeyName;
	}

	/**
	 * [Optional] This attribute specify a name for the key carried in the
	 * CipherValue element of this structure.
	 */
	public void setCarriedKeyName(String carriedKeyName) {
		this.carriedKeyName = carriedKeyName;
	}

	/**
	 * @return the issuer
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer
	 *            the issuer to set
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * @return the serialNumber
	 */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber
	 *            the serialNumber to set
	 */
	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @return the ski
	 */
	public byte[] getSki() {
		return ski;
	}

	/**
	 * @param ski
	 *            the ski to set
	 */
	public void setSki(byte[] ski) {
		this.ski = ski;
	}

	/**
	 * [Required] All EncryptedKey structures must hold a certificate data for
	 * peer identification.
	 */
	public Certificate getRecipientsCertificate() {
		return recipientsCertificate;
	}

	/**
	 * [Required] All EncryptedKey structures must hold a certificate data for
	 * peer identification.
	 */
	public void setRecipientsCertificate(Certificate recipientsCertificate) throws XmlCipherException {
		XmlCipherException issue;
		if ((issue = checkRecipientsCertificate(recipientsCertificate)) != null) {
			throw issue;
		} else {
			this.recipientsCertificate = recipientsCertificate;
		}
	}

	/**
	 * @return the providers
	 */
	public ProviderInfoSet getProviders() {
		return providers;
	}

	/**
	 * @param providers
	 *            the providers to set
	 */
	public void setProviders(ProviderInfoSet providers) {
		this.providers = providers;
	}

	/**
	 * @return the useSKI
	 */
	public boolean isUseSKI() {
		return useSKI;
	}

	/**
	 * @param useSKI
	 *            the useSKI to set
	 */
	public void setUseSKI(boolean useSKI) {
		this.useSKI = useSKI;
	}

	private static XmlCipherException checkRecipientsCertificate(Certificate recipientsCertificate) {
		XmlCipherException issue = null;
		if (recipientsCertificate == null) {
			issue = new XmlCipherException(101,
					"RecipientsCertificate atribute is required", null);
		}
		return issue;
	}

	/**
	 * Escapes the XML special characters of a text or attribute value.
	 */
	private static String escapeXml(String value) {
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again. For example, a<b&c becomes a&lt;b&amp;c. A null value is not accepted, so
		// callers test for null before calling.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Produces the XML of this EncryptedKey, with the text encoded in the given
	 * character encoding.
	 * 
	 * @param encoding
	 * @return the encoded XML
	 * @throws XmlCipherException
	 * @throws InvalidBERException
	 */
	public byte[] toXML(String encoding) throws XmlCipherException, InvalidBERException {
		ByteArrayOutputStream outb = new ByteArrayOutputStream();
		try {
			outb.write(CharsetUtil.toBytes("<xenc:EncryptedKey", encoding));

			if (this.id != null) {
				outb.write(CharsetUtil.toBytes(" Id=" + '"' + escapeXml(this.id) + '"', encoding));
			}
			if (this.recipient != null) {
				outb.write(CharsetUtil.toBytes(" Recipient=" + '"' + escapeXml(this.recipient) + '"', encoding));
			}

			outb.write(CharsetUtil.toBytes(">", encoding));

			outb.write(CharsetUtil.toBytes("<xenc:EncryptionMethod Algorithm=" + '"', encoding));
			// Not escaped. The setter admits only two fixed URIs, which contain no XML special
			// characters.
			outb.write(CharsetUtil.toBytes(this.encryptionMethod, encoding));
			outb.write(CharsetUtil.toBytes('"' + "/>", encoding));

			boolean hasX509Data = (addCertificate) || (addIssuerAndSerial) || (addSKI);
			// An empty keyName counts as absent. KeyInfo is written only when there is a key name
			// or at least one of the three X509 flags is set.
			if (hasX509Data || (this.keyName != null && !this.keyName.equals(""))) {
				// The ds namespace is declared on KeyInfo itself. The xenc prefix is never
				// declared here, so the enclosing document has to declare it.
				outb.write(CharsetUtil.toBytes("<ds:KeyInfo"
						+ " xmlns:ds=" + '"' + "http://www.w3.org/2000/09/xmldsig#" + '"' + ">", encoding));
				if (this.keyName != null && !this.keyName.equals("")) {
					outb.write(CharsetUtil.toBytes("<ds:KeyName>", encoding));
					outb.write(CharsetUtil.toBytes(escapeXml(this.keyName), encoding));
					outb.write(CharsetUtil.toBytes("</ds:KeyName>", encoding));
				}

				if (hasX509Data) {
					outb.write(CharsetUtil.toBytes("<ds:X509Data>", encoding));

					// Children are written in a fixed order: IssuerSerial, then SKI, then the
					// encoded certificate.
					if (addIssuerAndSerial) {
						outb.write(CharsetUtil.toBytes("<ds:X509IssuerSerial>", encoding));
						outb.write(CharsetUtil.toBytes("<ds:X509IssuerName>", encoding));
						// The issuer name and serial number written here are read from the
						// recipient certificate, not from the issuer and serialNumber fields.
						X509Certificate x509 = Util.CertificateToX509(recipientsCertificate);
						outb.write(CharsetUtil.toBytes(escapeXml(x509.getIssuerDN().getName()), encoding));
						outb.write(CharsetUtil.toBytes("</ds:X509IssuerName>", encoding));
						outb.write(CharsetUtil.toBytes("<ds:X509SerialNumber>", encoding));
						outb.write(CharsetUtil.toBytes(x509.getSerialNumber().toString(), encoding));
						outb.write(CharsetUtil.toBytes("</ds:X509SerialNumber>", encoding));
						outb.write(CharsetUtil.toBytes("</ds:X509IssuerSerial>", encoding));
					}
					// The flag alone writes nothing. The ski bytes must also have been set,
					// because they are not taken from the certificate.
					if (addSKI && this.ski != null) {
						outb.write(CharsetUtil.toBytes("<ds:X509SKI>", encoding));
						outb.write(CharsetUtil.toBytes(Base64Codec.encodeLines(this.ski, 64), encoding));
						outb.write(CharsetUtil.toBytes("</ds:X509SKI>", encoding));
					}
					if (addCertificate) {
						outb.write(CharsetUtil.toBytes("<ds:X509Certificate>", encoding));
						try {
							outb.write(CharsetUtil.toBytes(
									Base64Codec.encodeLines(Util.CertificateToX509(recipientsCertificate).getEncoded(), 64),
									encoding));
						} catch (CertificateEncodingException ex) {
							// A failure to encode the certificate is reported with code 74, and
							// other I/O failures with code 89.
							XmlCipherException.wrapAndThrow(ex, 74);
						}
						outb.write(CharsetUtil.toBytes("</ds:X509Certificate>", encoding));
					}
					outb.write(CharsetUtil.toBytes("</ds:X509Data>", encoding));
				}

				outb.write(CharsetUtil.toBytes("</ds:KeyInfo>", encoding));
			}

			outb.write(CharsetUtil.toBytes("<xenc:CipherData><xenc:CipherValue>", encoding));

			// The transport key must be set before toXML, or it fails with code 110. Output
			// already buffered is dropped, because the exception leaves the method before the
			// buffer is returned.
			if (this.transportKeyData == null) {
				throw new XmlCipherException(110,
						"Invalid transport key status for transport!", null);
			} else {
				// The encrypted key is written as Base64 in lines of 64 characters, like the SKI
				// and the certificate.
				outb.write(CharsetUtil.toBytes(
						Base64Codec.encodeLines(this.transportKeyData, 64), encoding));
			}

			outb.write(CharsetUtil.toBytes("</xenc:CipherValue></xenc:CipherData>", encoding));

			// Unlike keyName, only null is skipped here, so an empty name still produces an empty
			// CarriedKeyName element.
			if (this.carriedKeyName != null) {
				outb.write(CharsetUtil.toBytes("<xenc:CarriedKeyName>", encoding));
				outb.write(CharsetUtil.toBytes(escapeXml(this.carriedKeyName), encoding));
				outb.write(CharsetUtil.toBytes("</xenc:CarriedKeyName>", encoding));

			}
			outb.write(CharsetUtil.toBytes("</xenc:EncryptedKey>", encoding));

		} catch (IOException ex) {
			XmlCipherException.wrapAndThrow(ex, 89);
		}

		return outb.toByteArray();
	}

	/**
	 * Checks the encryption method and the recipients certificate and returns
	 * the issues found.
	 * 
	 * @return the list of issues, empty when valid
	 */
	public ArrayList validate() {
		// The list holds XmlCipherException objects with codes 102 and 101. The transport key is
		// not checked here, so an instance can pass validation and still fail in toXML.
		ArrayList result = new ArrayList();

		XmlCipherException issues;
		if ((issues = checkEncryptionMethod(this.encryptionMethod)) != null) {
			result.add(issues);
		}
		if ((issues = checkRecipientsCertificate(this.recipientsCertificate)) != null) {
			result.add(issues);
		}

		return result;
	}

	@Override
	public String toString() {
		String ret = null;
		try {
			// Returns null when toXML throws, for example before the transport key is set. The
			// ISO-8859-1 bytes are decoded with the platform default charset.
			ret = new String(this.toXML("ISO-8859-1"));
		} catch (Exception ex) {
		}

		return ret;
	}

	/**
	 * @return the asymetricAlgId
	 */
	public AlgorithmID getAsymetricAlgId() {
		return asymetricAlgId;
	}

	/**
	 * @param asymetricAlgId
	 *            the asymetricAlgId to set
	 */
	public void setAsymetricAlgId(AlgorithmID asymetricAlgId) {
		this.asymetricAlgId = asymetricAlgId;
	}

	public boolean isAddCertifcate() {
		return addCertificate;
	}

	public void setAddCertifcate(boolean addCertificate) {
		this.addCertificate = addCertificate;
	}

	public boolean isAddIssuerAndSerial() {
		return addIssuerAndSerial;
	}

	public void setAddIssuerAndSerial(boolean addIssuerAndSerial) {
		this.addIssuerAndSerial = addIssuerAndSerial;
	}

	public boolean isAddSKI() {
		return addSKI;
	}

	public void setAddSKI(boolean addSKI) {
		this.addSKI = addSKI;
	}

}
