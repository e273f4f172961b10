/*
 * Binds a XAdES 1.2.2 EncapsulatedPKIData element for JAXB. The element's text becomes the byte
 * array, and the Id and Encoding attributes become strings, all bound directly to fields.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.EncapsulatedPKIDataType;

/**
 * Implementaci&oacute;n JAXB de {@link EncapsulatedPKIDataType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncapsulatedPKIDataType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {})
public class EncapsulatedPKIDataTypeImpl implements EncapsulatedPKIDataType {

	// A byte[] text value uses the default JAXB base64 mapping, so the field holds the decoded
	// bytes rather than the base64 text.
	@XmlValue
	protected byte[] value;

	@XmlAttribute(name = "Id")
	protected String id;

	@XmlAttribute(name = "Encoding")
	@XmlSchemaType(name = "anyURI")
	protected String encoding;

	// Returns the array held by this object itself, so any change the caller makes to it shows up
	// in this instance.
	public byte[] getValue() {
		return value;
	}
}
