/*
 * Binds a XAdES 1.2.2 OtherCertStatusRefs element as a list of OtherRef children whose content is
 * handled by AnyTypeImpl.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.AnyType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.OtherCertStatusRefsType;

/**
 * Implementaci&oacute;n JAXB de {@link OtherCertStatusRefsType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtherCertStatusRefsType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"otherRef"
})
public class OtherCertStatusRefsTypeImpl implements OtherCertStatusRefsType {

	// The concrete class is fixed to AnyTypeImpl because the field is typed by the AnyType
	// interface. The list starts null and is filled in element order.
	@XmlElement(name = "OtherRef", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = AnyTypeImpl.class)
	protected List<AnyType> otherRef;
}
