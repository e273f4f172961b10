/*
 * JAXB binding for an XMLDSig X509IssuerSerial element. It holds the issuer name as text and the
 * certificate serial number as an integer, exposed read-only through two getters.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.X509IssuerSerialType;

/**
 * Implementaci&oacute;n JAXB de {@link X509IssuerSerialType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "X509IssuerSerialType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"x509IssuerName",
	"x509SerialNumber"
})
public class X509IssuerSerialTypeImpl implements X509IssuerSerialType {

	// The issuer name is kept exactly as its text appears, not parsed as a distinguished name.
	@XmlElement(name = "X509IssuerName", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
	protected String x509IssuerName;

	// BigInteger holds serials longer than a long, such as a 20-byte serial number.
	@XmlElement(name = "X509SerialNumber", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
	protected BigInteger x509SerialNumber;

	// Returns null when the element was absent.
	public String getX509IssuerName() {
		return x509IssuerName;
	}

	public BigInteger getX509SerialNumber() {
		return x509SerialNumber;
	}
}
