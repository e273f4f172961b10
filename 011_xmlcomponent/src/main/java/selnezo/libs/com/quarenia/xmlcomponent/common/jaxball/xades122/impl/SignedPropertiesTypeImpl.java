/*
 * Binds the XAdES 1.2.2 SignedProperties element, which holds signed signature properties, signed
 * data object properties and an Id attribute. Only the signature-properties branch has a getter.
 * That getter gives callers the path from this container down to SignedSignaturePropertiesTypeImpl
 * and its signing certificate.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignedDataObjectPropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignedPropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignedSignaturePropertiesType;

/**
 * Implementaci&oacute;n JAXB de {@link SignedPropertiesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedPropertiesType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"signedSignatureProperties",
	"signedDataObjectProperties"
})
public class SignedPropertiesTypeImpl implements SignedPropertiesType {

	// Required branch, built as SignedSignaturePropertiesTypeImpl.
	@XmlElement(name = "SignedSignatureProperties", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true, type = SignedSignaturePropertiesTypeImpl.class)
	protected SignedSignaturePropertiesType signedSignatureProperties;

	// Optional branch, null when the element is absent.
	@XmlElement(name = "SignedDataObjectProperties", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = SignedDataObjectPropertiesTypeImpl.class)
	protected SignedDataObjectPropertiesType signedDataObjectProperties;

	// Id attribute, null when it is not present on the element.
	@XmlAttribute(name = "Id")
	protected String id;

	// Returns the stored object itself. It is null if the SignedSignatureProperties element was
	// missing, since JAXB does not enforce required without a schema.
	public SignedSignaturePropertiesType getSignedSignatureProperties() {
		return signedSignatureProperties;
	}
}
