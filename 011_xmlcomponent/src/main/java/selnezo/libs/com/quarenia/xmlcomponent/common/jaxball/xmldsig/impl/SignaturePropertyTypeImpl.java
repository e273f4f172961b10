/*
 * Binds XMLDSig SignatureProperty as free mixed content plus a required Target URI and an optional
 * Id attribute.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignaturePropertyType;

/**
 * Implementaci&oacute;n JAXB de {@link SignaturePropertyType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignaturePropertyType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"content"
})
public class SignaturePropertyTypeImpl implements SignaturePropertyType {

	// Text is kept as String items and child elements go through the lax wildcard, becoming bound
	// objects when the context knows their class and DOM elements otherwise.
	@XmlMixed
	@XmlAnyElement(lax = true)
	protected List<Object> content;

	@XmlAttribute(name = "Target", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String target;

	@XmlAttribute(name = "Id")
	protected String id;
}
