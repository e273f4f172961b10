/*
 * Binds XMLDSig SignatureMethod: a required Algorithm URI and a mixed-content list that can hold
 * an HMACOutputLength child among text and other elements.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureMethodType;

/**
 * Implementaci&oacute;n JAXB de {@link SignatureMethodType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureMethodType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"content"
})
public class SignatureMethodTypeImpl implements SignatureMethodType {

	// HMACOutputLength resolves through ElementRegistry's declaration scoped to this class, so it
	// arrives as JAXBElement<BigInteger>, and other elements fall to the lax wildcard. Text
	// between children is kept as String items, so the element's index in the list depends on the
	// whitespace in the source.
	@XmlElementRefs({
		@XmlElementRef(name = "HMACOutputLength", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class)
	})
	@XmlMixed
	@XmlAnyElement(lax = true)
	protected List<Object> content;

	@XmlAttribute(name = "Algorithm", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String algorithm;
}
