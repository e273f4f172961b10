/*
 * Binds a CRL identifier: the issuer name, the issue time and an optional number, written as child
 * elements in that order, plus a URI attribute. The class has fields only, which JAXB reads and
 * sets directly.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CRLIdentifierType;

/**
 * Implementaci&oacute;n JAXB de {@link CRLIdentifierType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLIdentifierType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"issuer",
	"issueTime",
	"number"
})
public class CRLIdentifierTypeImpl implements CRLIdentifierType {

	// required = true only marks the element as mandatory in a generated schema; without schema
	// validation a missing Issuer element leaves this field null.
	@XmlElement(name = "Issuer", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true)
	protected String issuer;

	@XmlElement(name = "IssueTime", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar issueTime;

	// BigInteger holds a number of any length, so a large CRL number cannot overflow; with no
	// Number element the field stays null.
	@XmlElement(name = "Number", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	protected BigInteger number;

	@XmlAttribute(name = "URI")
	@XmlSchemaType(name = "anyURI")
	protected String uri;
}
