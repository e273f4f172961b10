/*
 * Binds a XAdES 1.2.2 IdentifierType element. Its text content is kept as a URI string and its
 * Qualifier attribute as a QualifierType value, and JAXB reads and writes the fields directly
 * because there are no accessors.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.IdentifierType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.QualifierType;

/**
 * Implementaci&oacute;n JAXB de {@link IdentifierType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentifierType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {})
public class IdentifierTypeImpl implements IdentifierType {

	// Declared as anyURI, so it is written as that schema type, but it is stored unparsed as a
	// String.
	@XmlValue
	@XmlSchemaType(name = "anyURI")
	protected String value;

	// Null when the Qualifier attribute is absent.
	@XmlAttribute(name = "Qualifier")
	protected QualifierType qualifier;
}
