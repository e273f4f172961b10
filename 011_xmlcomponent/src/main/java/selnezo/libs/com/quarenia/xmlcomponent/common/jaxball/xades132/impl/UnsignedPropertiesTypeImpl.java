/*
 * Maps a XAdES UnsignedPropertiesType to its signature-level and data-object-level parts plus an
 * Id attribute. The getter exposes only the signature-level part, which is where timestamps and
 * validation data are reached.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.UnsignedDataObjectPropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.UnsignedPropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.UnsignedSignaturePropertiesType;

/**
 * Implementaci&oacute;n JAXB de {@link UnsignedPropertiesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnsignedPropertiesType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"unsignedSignatureProperties",
	"unsignedDataObjectProperties"
})
public class UnsignedPropertiesTypeImpl implements UnsignedPropertiesType {

	// Created as UnsignedSignaturePropertiesTypeImpl, and null when absent.
	@XmlElement(name = "UnsignedSignatureProperties", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = UnsignedSignaturePropertiesTypeImpl.class)
	protected UnsignedSignaturePropertiesType unsignedSignatureProperties;

	// Created as UnsignedDataObjectPropertiesTypeImpl, with no getter here.
	@XmlElement(name = "UnsignedDataObjectProperties", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = UnsignedDataObjectPropertiesTypeImpl.class)
	protected UnsignedDataObjectPropertiesType unsignedDataObjectProperties;

	@XmlAttribute(name = "Id")
	protected String id;

	// Returns the field as read, so callers must check for null before asking for its property
	// list.
	public UnsignedSignaturePropertiesType getUnsignedSignatureProperties() {
		return unsignedSignatureProperties;
	}
}
