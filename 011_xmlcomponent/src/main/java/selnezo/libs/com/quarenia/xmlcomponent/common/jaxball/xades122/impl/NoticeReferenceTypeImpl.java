/*
 * Binds a XAdES 1.2.2 NoticeReference element: an Organization string followed by a NoticeNumbers
 * list, in the order fixed by propOrder. The list part is delegated to IntegerListTypeImpl.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.IntegerListType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.NoticeReferenceType;

/**
 * Implementaci&oacute;n JAXB de {@link NoticeReferenceType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoticeReferenceType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"organization",
	"noticeNumbers"
})
public class NoticeReferenceTypeImpl implements NoticeReferenceType {

	// Both elements are flagged required. This shapes the schema and the marshalled output, but
	// JAXB does not check it when reading without a schema.
	@XmlElement(name = "Organization", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true)
	protected String organization;

	// The type attribute tells JAXB to build an IntegerListTypeImpl, since it cannot instantiate
	// the IntegerListType interface itself.
	@XmlElement(name = "NoticeNumbers", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true, type = IntegerListTypeImpl.class)
	protected IntegerListType noticeNumbers;
}
