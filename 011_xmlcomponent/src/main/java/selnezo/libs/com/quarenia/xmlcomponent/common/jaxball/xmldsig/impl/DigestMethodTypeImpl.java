/*
 * Binds the XMLDSig DigestMethodType: a required Algorithm URI attribute plus free mixed content,
 * both read through field access, with only the algorithm exposed to callers.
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

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.DigestMethodType;

/**
 * Implementaci&oacute;n JAXB de {@link DigestMethodType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigestMethodType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"content"
})
public class DigestMethodTypeImpl implements DigestMethodType {

	// Text nodes land here as String items, and child elements become bound objects when the
	// context knows their class, otherwise DOM elements.
	@XmlMixed
	@XmlAnyElement(lax = true)
	protected List<Object> content;

	@XmlAttribute(name = "Algorithm", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String algorithm;

	public String getAlgorithm() {
		return algorithm;
	}
}
