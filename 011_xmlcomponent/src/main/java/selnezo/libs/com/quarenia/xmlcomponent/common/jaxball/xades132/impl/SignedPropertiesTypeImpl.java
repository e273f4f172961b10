/*
 * Maps a XAdES SignedPropertiesType to its signature-level and data-object-level parts plus an Id
 * attribute. JAXB fills the fields, and only the signature-level part has a getter, which is the
 * step that leads from getSignedProperties down to the signing certificate.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.SignedDataObjectPropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.SignedPropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.SignedSignaturePropertiesType;

/**
 * Implementaci&oacute;n JAXB de {@link SignedPropertiesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedPropertiesType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"signedSignatureProperties",
	"signedDataObjectProperties"
})
public class SignedPropertiesTypeImpl implements SignedPropertiesType {

	// Created as SignedSignaturePropertiesTypeImpl, and null when the element is absent.
	@XmlElement(name = "SignedSignatureProperties", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = SignedSignaturePropertiesTypeImpl.class)
	protected SignedSignaturePropertiesType signedSignatureProperties;

	// Created as SignedDataObjectPropertiesTypeImpl, but no getter in this class returns it.
	@XmlElement(name = "SignedDataObjectProperties", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = SignedDataObjectPropertiesTypeImpl.class)
	protected SignedDataObjectPropertiesType signedDataObjectProperties;

	@XmlAttribute(name = "Id")
	protected String id;

	// Returns the field as read, so it is null when the XML lacked SignedSignatureProperties.
	public SignedSignaturePropertiesType getSignedSignatureProperties() {
		return signedSignatureProperties;
	}
}
