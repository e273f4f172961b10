/*
 * Binds an element of open content, keeping its interleaved text and child elements in one ordered
 * list and any attributes not otherwise mapped in a map.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.AnyType;

/**
 * Implementaci&oacute;n JAXB de {@link AnyType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnyType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"content"
})
public class AnyTypeImpl implements AnyType {

	// Text nodes arrive as String items and children known to the JAXB context as bound objects,
	// all in document order; lax keeps unknown children as DOM elements.
	@XmlMixed
	@XmlAnyElement(lax = true)
	protected List<Object> content;

	// Keyed by each attribute's qualified name, so attributes with the same local name in
	// different namespaces stay apart.
	@XmlAnyAttribute
	protected Map<QName, String> otherAttributes;
}
