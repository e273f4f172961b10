/*
 * Binds XMLDSig Reference: optional Transforms, a required DigestMethod and DigestValue, and Id,
 * URI and Type attributes. The getters expose the digest algorithm, the digest bytes, the URI and
 * the Type, and setDigestValue stores a digest on the object.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.DigestMethodType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ReferenceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.TransformsType;

/**
 * Implementaci&oacute;n JAXB de {@link ReferenceType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"transforms",
	"digestMethod",
	"digestValue"
})
public class ReferenceTypeImpl implements ReferenceType {

	// Interface-typed fields name their Impl class, so unmarshalling creates TransformsTypeImpl
	// and DigestMethodTypeImpl here.
	@XmlElement(name = "Transforms", namespace = "http://www.w3.org/2000/09/xmldsig#", type = TransformsTypeImpl.class)
	protected TransformsType transforms;

	@XmlElement(name = "DigestMethod", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true, type = DigestMethodTypeImpl.class)
	protected DigestMethodType digestMethod;

	// Holds decoded bytes, which JAXB writes as base64 text.
	@XmlElement(name = "DigestValue", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
	protected byte[] digestValue;

	@XmlAttribute(name = "Id")
	protected String id;

	@XmlAttribute(name = "URI")
	@XmlSchemaType(name = "anyURI")
	protected String uri;

	@XmlAttribute(name = "Type")
	@XmlSchemaType(name = "anyURI")
	protected String type;

	public DigestMethodType getDigestMethod() {
		return digestMethod;
	}

	public byte[] getDigestValue() {
		return digestValue;
	}

	// Stores the caller's array itself, so later changes to that array show in this object and in
	// the marshalled output.
	public void setDigestValue(byte[] value) {
		this.digestValue = value;
	}

	// Returns null when the URI attribute is absent.
	public String getURI() {
		return uri;
	}

	public String getType() {
		return type;
	}
}
