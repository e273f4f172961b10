/*
 * Binds a XAdES 1.3.2 CRLValues element as a list of EncapsulatedCRLValue children. Each is built
 * as the EncapsulatedPKIDataTypeImpl in this package, not the 1.2.2 class of the same name.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CRLValuesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.EncapsulatedPKIDataType;

/**
 * Implementaci&oacute;n JAXB de {@link CRLValuesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLValuesType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"encapsulatedCRLValue"
})
public class CRLValuesTypeImpl implements CRLValuesType {

	// Holds one entry per EncapsulatedCRLValue element, in order. The list is null until JAXB or a
	// caller assigns it.
	@XmlElement(name = "EncapsulatedCRLValue", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = EncapsulatedPKIDataTypeImpl.class)
	protected List<EncapsulatedPKIDataType> encapsulatedCRLValue;
}
