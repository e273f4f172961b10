/*
 * Binds a countersignature: a wrapper around one XML signature element, with an optional Id
 * attribute.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CounterSignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;

/**
 * Implementaci&oacute;n JAXB de {@link CounterSignatureType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CounterSignatureType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"signature"
})
public class CounterSignatureTypeImpl implements CounterSignatureType {

	// The child lies in the XML signature namespace, not in the namespace of this type, and is
	// read into SignatureTypeImpl from the xmldsig package because the field type is an interface.
	@XmlElement(name = "Signature", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true, type = SignatureTypeImpl.class)
	protected SignatureType signature;

	@XmlAttribute(name = "Id")
	protected String id;
}
