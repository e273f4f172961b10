/*
 * Binds a XAdES 1.3.2 CRLRefs element as a list of CRLRef children, each built as CRLRefTypeImpl.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CRLRefType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CRLRefsType;

/**
 * Implementaci&oacute;n JAXB de {@link CRLRefsType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLRefsType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"crlRef"
})
public class CRLRefsTypeImpl implements CRLRefsType {

	// Holds one entry per CRLRef, in document order. The list is not initialised here, so it is
	// null until JAXB or a caller assigns it.
	@XmlElement(name = "CRLRef", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = CRLRefTypeImpl.class)
	protected List<CRLRefType> crlRef;
}
