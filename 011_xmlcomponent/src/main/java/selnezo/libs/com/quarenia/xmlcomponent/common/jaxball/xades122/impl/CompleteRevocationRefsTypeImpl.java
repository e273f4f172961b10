/*
 * Binds the complete revocation references: up to three groups, namely CRL references, OCSP
 * references and other references, written in that order, plus an optional Id attribute.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CRLRefsType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CompleteRevocationRefsType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.OCSPRefsType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.OtherCertStatusRefsType;

/**
 * Implementaci&oacute;n JAXB de {@link CompleteRevocationRefsType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompleteRevocationRefsType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"crlRefs",
	"ocspRefs",
	"otherRefs"
})
public class CompleteRevocationRefsTypeImpl implements CompleteRevocationRefsType {

	// Each of the three fields is typed with an interface and names its Impl class through type,
	// which JAXB creates on reading; a null field leaves its element out of the output.
	@XmlElement(name = "CRLRefs", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = CRLRefsTypeImpl.class)
	protected CRLRefsType crlRefs;

	// propOrder places this element between CRLRefs and OtherRefs whenever it is present.
	@XmlElement(name = "OCSPRefs", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = OCSPRefsTypeImpl.class)
	protected OCSPRefsType ocspRefs;

	@XmlElement(name = "OtherRefs", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = OtherCertStatusRefsTypeImpl.class)
	protected OtherCertStatusRefsType otherRefs;

	@XmlAttribute(name = "Id")
	protected String id;
}
