/*
 * Binds XMLDSig Object, a container of arbitrary mixed content with optional Id, MimeType and
 * Encoding attributes; only the content list is exposed.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ObjectType;

/**
 * Implementaci&oacute;n JAXB de {@link ObjectType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"content"
})
public class ObjectTypeImpl implements ObjectType {

	// No element references are declared, so every child element goes through the lax wildcard:
	// classes known to the context are unmarshalled into them, and others stay DOM elements.
	@XmlMixed
	@XmlAnyElement(lax = true)
	protected List<Object> content;

	@XmlAttribute(name = "Id")
	protected String id;

	@XmlAttribute(name = "MimeType")
	protected String mimeType;

	@XmlAttribute(name = "Encoding")
	@XmlSchemaType(name = "anyURI")
	protected String encoding;

	// Created on the first call and returned live, so edits made through it are written on the
	// next marshal.
	public List<Object> getContent() {
		if (content == null)
			content = new ArrayList<Object>();
		return content;
	}
}
