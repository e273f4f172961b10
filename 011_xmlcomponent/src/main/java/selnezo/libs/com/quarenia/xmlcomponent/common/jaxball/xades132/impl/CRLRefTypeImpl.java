/*
 * Binds a XAdES 1.3.2 CRLRef element, which uses the 1.3.2 namespace rather than the one used by
 * the 1.2.2 classes. It holds a required digest followed by an optional CRL identifier.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CRLIdentifierType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CRLRefType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.DigestAlgAndValueType;

/**
 * Implementaci&oacute;n JAXB de {@link CRLRefType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLRefType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"digestAlgAndValue",
	"crlIdentifier"
})
public class CRLRefTypeImpl implements CRLRefType {

	// Required digest, built as the xades132 DigestAlgAndValueTypeImpl from this package, not the
	// 1.2.2 class of the same name.
	@XmlElement(name = "DigestAlgAndValue", namespace = "http://uri.etsi.org/01903/v1.3.2#", required = true, type = DigestAlgAndValueTypeImpl.class)
	protected DigestAlgAndValueType digestAlgAndValue;

	// Optional, and null when no CRLIdentifier element is present.
	@XmlElement(name = "CRLIdentifier", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = CRLIdentifierTypeImpl.class)
	protected CRLIdentifierType crlIdentifier;
}
