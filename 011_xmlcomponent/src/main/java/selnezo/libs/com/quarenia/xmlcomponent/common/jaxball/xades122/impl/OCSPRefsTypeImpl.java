/*
 * Binds a XAdES 1.2.2 OCSPRefs element as a repeated list of OCSPRef children, each read into an
 * OCSPRefTypeImpl.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.OCSPRefType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.OCSPRefsType;

/**
 * Implementaci&oacute;n JAXB de {@link OCSPRefsType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OCSPRefsType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"ocspRef"
})
public class OCSPRefsTypeImpl implements OCSPRefsType {

	// Each OCSPRef element becomes one entry, in document order. The field is never initialised
	// here and stays null unless JAXB or a caller assigns it.
	@XmlElement(name = "OCSPRef", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = OCSPRefTypeImpl.class)
	protected List<OCSPRefType> ocspRef;
}
