/*
 * Maps a XAdES CertIDType to a certificate digest, an issuer serial and an optional URI attribute.
 * JAXB reads and writes the fields directly, and propOrder writes CertDigest before IssuerSerial.
 * The two getters are how callers reach a signing certificate's identity once they have walked
 * down from getSigningCertificate and getCert.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CertIDType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.DigestAlgAndValueType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.X509IssuerSerialType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.X509IssuerSerialTypeImpl;

/**
 * Implementaci&oacute;n JAXB de {@link CertIDType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertIDType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"certDigest",
	"issuerSerial"
})
public class CertIDTypeImpl implements CertIDType {

	// `required` is only a mapping flag and nothing here checks it, so getCertDigest returns null
	// if the element was missing.
	@XmlElement(name = "CertDigest", namespace = "http://uri.etsi.org/01903/v1.3.2#", required = true, type = DigestAlgAndValueTypeImpl.class)
	protected DigestAlgAndValueType certDigest;

	// A XAdES-namespace element whose content is the XMLDSig issuer-serial type, created as
	// X509IssuerSerialTypeImpl.
	@XmlElement(name = "IssuerSerial", namespace = "http://uri.etsi.org/01903/v1.3.2#", required = true, type = X509IssuerSerialTypeImpl.class)
	protected X509IssuerSerialType issuerSerial;

	// The URI attribute is kept as an unparsed String and has no getter in this class.
	@XmlAttribute(name = "URI")
	@XmlSchemaType(name = "anyURI")
	protected String uri;

	public DigestAlgAndValueType getCertDigest() {
		return certDigest;
	}

	public X509IssuerSerialType getIssuerSerial() {
		return issuerSerial;
	}
}
