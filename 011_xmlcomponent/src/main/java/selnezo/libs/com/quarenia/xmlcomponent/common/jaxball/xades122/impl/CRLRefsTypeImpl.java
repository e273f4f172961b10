/*
 * Binds a list of CRL references, with each CRLRef child becoming one list item in document order.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CRLRefType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CRLRefsType;

/**
 * Implementaci&oacute;n JAXB de {@link CRLRefsType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLRefsType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"crlRef"
})
public class CRLRefsTypeImpl implements CRLRefsType {

	// type names the concrete class JAXB creates for each CRLRef element, because the list's
	// element type is an interface JAXB cannot instantiate.
	@XmlElement(name = "CRLRef", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = CRLRefTypeImpl.class)
	protected List<CRLRefType> crlRef;
}
