/*
 * Holds the encapsulated OCSP responses of a XAdES OCSPValuesType as a list that JAXB fills
 * through the field.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.EncapsulatedPKIDataType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.OCSPValuesType;

/**
 * Implementaci&oacute;n JAXB de {@link OCSPValuesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OCSPValuesType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"encapsulatedOCSPValue"
})
public class OCSPValuesTypeImpl implements OCSPValuesType {

	// Each EncapsulatedOCSPValue becomes an EncapsulatedPKIDataTypeImpl. With no accessor here,
	// the list is null when none was read.
	@XmlElement(name = "EncapsulatedOCSPValue", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = EncapsulatedPKIDataTypeImpl.class)
	protected List<EncapsulatedPKIDataType> encapsulatedOCSPValue;
}
