/*
 * Maps an XMLDSig DSAKeyValueType to seven binary key parameters that JAXB reads and writes
 * directly through the fields, in the P, Q, G, Y, J, Seed, PgenCounter order set by propOrder.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.DSAKeyValueType;

/**
 * Implementaci&oacute;n JAXB de {@link DSAKeyValueType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DSAKeyValueType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"p",
	"q",
	"g",
	"y",
	"j",
	"seed",
	"pgenCounter"
})
public class DSAKeyValueTypeImpl implements DSAKeyValueType {

	// Every byte[] field maps to xs:base64Binary, so the element text is decoded into raw bytes on
	// reading and encoded back on writing.
	@XmlElement(name = "P", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] p;

	@XmlElement(name = "Q", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] q;

	@XmlElement(name = "G", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] g;

	// Y is the only element flagged required, but nothing in this class checks that it is present.
	@XmlElement(name = "Y", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
	protected byte[] y;

	@XmlElement(name = "J", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] j;

	@XmlElement(name = "Seed", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] seed;

	// Optional like the others except Y. An absent element leaves the field null.
	@XmlElement(name = "PgenCounter", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] pgenCounter;
}
