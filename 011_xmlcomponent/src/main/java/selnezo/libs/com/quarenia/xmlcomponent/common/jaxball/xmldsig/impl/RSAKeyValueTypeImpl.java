/*
 * Binds XMLDSig RSAKeyValue as two required byte arrays, written in the order Modulus then
 * Exponent that propOrder fixes.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.RSAKeyValueType;

/**
 * Implementaci&oacute;n JAXB de {@link RSAKeyValueType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RSAKeyValueType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"modulus",
	"exponent"
})
public class RSAKeyValueTypeImpl implements RSAKeyValueType {

	// byte[] maps to base64 text, so this field holds the decoded Modulus bytes.
	@XmlElement(name = "Modulus", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
	protected byte[] modulus;

	@XmlElement(name = "Exponent", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
	protected byte[] exponent;
}
