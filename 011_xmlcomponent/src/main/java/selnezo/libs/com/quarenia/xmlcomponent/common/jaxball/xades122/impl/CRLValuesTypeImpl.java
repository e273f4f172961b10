/*
 * Binds a sequence of encapsulated CRL values, one list item per EncapsulatedCRLValue child, kept
 * in document order and written back in list order.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CRLValuesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.EncapsulatedPKIDataType;

/**
 * Implementaci&oacute;n JAXB de {@link CRLValuesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLValuesType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"encapsulatedCRLValue"
})
public class CRLValuesTypeImpl implements CRLValuesType {

	// Each child is read into EncapsulatedPKIDataTypeImpl, the class named by type, because the
	// list's element type is an interface JAXB cannot instantiate.
	@XmlElement(name = "EncapsulatedCRLValue", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = EncapsulatedPKIDataTypeImpl.class)
	protected List<EncapsulatedPKIDataType> encapsulatedCRLValue;
}
