/*
 * JAXB binding for the XMLDSig X509DataType. It gathers every X509 child of the element into one
 * mixed list, in document order: the five known kinds and any other element. The getter creates
 * that list on first use and hands it out, so callers both read and fill the same list.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.X509DataType;

/**
 * Implementaci&oacute;n JAXB de {@link X509DataType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "X509DataType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"x509IssuerSerialOrX509SKIOrX509SubjectName"
})
public class X509DataTypeImpl implements X509DataType {

	// Known children in the xmldsig namespace arrive wrapped in JAXBElement, so callers check
	// getName() to tell X509SKI from X509Certificate. Under lax any-element, other elements become
	// bound objects if the context knows them, and DOM elements otherwise.
	@XmlElementRefs({
		@XmlElementRef(name = "X509IssuerSerial", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class),
		@XmlElementRef(name = "X509SKI", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class),
		@XmlElementRef(name = "X509SubjectName", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class),
		@XmlElementRef(name = "X509Certificate", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class),
		@XmlElementRef(name = "X509CRL", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class)
	})
	@XmlAnyElement(lax = true)
	protected List<Object> x509IssuerSerialOrX509SKIOrX509SubjectName;

	// Creates the list on the first call, so the getter never returns null, and returns the live
	// list rather than a copy, so additions are what marshalling writes.
	public List<Object> getX509IssuerSerialOrX509SKIOrX509SubjectName() {
		if (x509IssuerSerialOrX509SKIOrX509SubjectName == null)
			x509IssuerSerialOrX509SKIOrX509SubjectName = new ArrayList<Object>();
		return x509IssuerSerialOrX509SKIOrX509SubjectName;
	}
}
