/*
 * Binds a XAdES 1.2.2 SigPolicyQualifiers element as a list of SigPolicyQualifier children, each
 * built as AnyTypeImpl because the entries are typed by the AnyType interface.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.AnyType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SigPolicyQualifiersListType;

/**
 * Implementaci&oacute;n JAXB de {@link SigPolicyQualifiersListType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SigPolicyQualifiersListType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"sigPolicyQualifier"
})
public class SigPolicyQualifiersListTypeImpl implements SigPolicyQualifiersListType {

	// Holds one entry per SigPolicyQualifier element, in order. The list is not created here, so
	// code that reads it must expect null when nothing was assigned.
	@XmlElement(name = "SigPolicyQualifier", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = AnyTypeImpl.class)
	protected List<AnyType> sigPolicyQualifier;
}
