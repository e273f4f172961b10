/*
 * Binds the complete certificate references: one CertRefs element holding a certificate identifier
 * list, plus an optional Id attribute.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CertIDListType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CompleteCertificateRefsType;

/**
 * Implementaci&oacute;n JAXB de {@link CompleteCertificateRefsType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompleteCertificateRefsType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"certRefs"
})
public class CompleteCertificateRefsTypeImpl implements CompleteCertificateRefsType {

	// JAXB builds a CertIDListTypeImpl here, the class named by type, because the field is typed
	// with an interface; without schema validation a missing element leaves null.
	@XmlElement(name = "CertRefs", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true, type = CertIDListTypeImpl.class)
	protected CertIDListType certRefs;

	@XmlAttribute(name = "Id")
	protected String id;
}
