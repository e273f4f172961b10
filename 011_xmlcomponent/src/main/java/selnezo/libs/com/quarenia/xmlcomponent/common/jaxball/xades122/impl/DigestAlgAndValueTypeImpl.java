/*
 * Binds a digest: the algorithm element followed by the digest bytes, both in the XML signature
 * namespace, with getters that return the stored values.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.DigestAlgAndValueType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.DigestMethodType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.DigestMethodTypeImpl;

/**
 * Implementaci&oacute;n JAXB de {@link DigestAlgAndValueType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigestAlgAndValueType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"digestMethod",
	"digestValue"
})
public class DigestAlgAndValueTypeImpl implements DigestAlgAndValueType {

	@XmlElement(name = "DigestMethod", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true, type = DigestMethodTypeImpl.class)
	protected DigestMethodType digestMethod;

	// byte[] maps to base64Binary, so JAXB decodes the element text into bytes on reading and
	// encodes them again on writing.
	@XmlElement(name = "DigestValue", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
	protected byte[] digestValue;

	public DigestMethodType getDigestMethod() {
		return digestMethod;
	}

	// Returns the held array itself, so changes the caller makes to it change this object's
	// digest.
	public byte[] getDigestValue() {
		return digestValue;
	}
}
