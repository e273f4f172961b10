/*
 * Binds XMLDSig SignatureValue: the element text is the signature bytes, and Id is its only
 * attribute.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureValueType;

/**
 * Implementaci&oacute;n JAXB de {@link SignatureValueType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureValueType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {})
public class SignatureValueTypeImpl implements SignatureValueType {

	// @XmlValue with byte[] maps the element text as base64, so this field holds decoded bytes,
	// and propOrder stays empty because there are no child elements.
	@XmlValue
	protected byte[] value;

	@XmlAttribute(name = "Id")
	protected String id;

	// Stores the array itself, without copying it.
	public void setValue(byte[] value) {
		this.value = value;
	}

	public String getId() {
		return id;
	}
}
