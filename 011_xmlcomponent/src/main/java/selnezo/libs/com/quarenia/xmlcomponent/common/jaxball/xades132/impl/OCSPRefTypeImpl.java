/*
 * Pairs the identifier of an OCSP response with an optional digest of it, as a XAdES OCSPRefType,
 * with OCSPIdentifier written before DigestAlgAndValue.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.DigestAlgAndValueType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.OCSPIdentifierType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.OCSPRefType;

/**
 * Implementaci&oacute;n JAXB de {@link OCSPRefType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OCSPRefType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"ocspIdentifier",
	"digestAlgAndValue"
})
public class OCSPRefTypeImpl implements OCSPRefType {

	// Created as OCSPIdentifierTypeImpl. The required flag is a mapping hint only, so the field
	// can still be null.
	@XmlElement(name = "OCSPIdentifier", namespace = "http://uri.etsi.org/01903/v1.3.2#", required = true, type = OCSPIdentifierTypeImpl.class)
	protected OCSPIdentifierType ocspIdentifier;

	// Optional. The field stays null when the XML carries no DigestAlgAndValue.
	@XmlElement(name = "DigestAlgAndValue", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = DigestAlgAndValueTypeImpl.class)
	protected DigestAlgAndValueType digestAlgAndValue;
}
