/*
 * Maps a XAdES RevocationValuesType to optional CRL, OCSP and other status value groups plus an Id
 * attribute. JAXB fills them through the fields and writes them in propOrder.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CRLValuesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.OCSPValuesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.OtherCertStatusValuesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.RevocationValuesType;

/**
 * Implementaci&oacute;n JAXB de {@link RevocationValuesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RevocationValuesType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"crlValues",
	"ocspValues",
	"otherValues"
})
public class RevocationValuesTypeImpl implements RevocationValuesType {

	// Created as CRLValuesTypeImpl, and null when absent.
	@XmlElement(name = "CRLValues", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = CRLValuesTypeImpl.class)
	protected CRLValuesType crlValues;

	// Created as OCSPValuesTypeImpl, whose own list holds the encapsulated responses.
	@XmlElement(name = "OCSPValues", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = OCSPValuesTypeImpl.class)
	protected OCSPValuesType ocspValues;

	// OtherValues is created as OtherCertStatusValuesTypeImpl.
	@XmlElement(name = "OtherValues", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = OtherCertStatusValuesTypeImpl.class)
	protected OtherCertStatusValuesType otherValues;

	// None of these fields has an accessor in this class.
	@XmlAttribute(name = "Id")
	protected String id;
}
