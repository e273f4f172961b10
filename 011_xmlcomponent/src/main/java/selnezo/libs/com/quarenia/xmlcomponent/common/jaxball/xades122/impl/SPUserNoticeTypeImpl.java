/*
 * Binds a XAdES 1.2.2 SPUserNotice element made of an optional NoticeRef followed by an optional
 * ExplicitText, written in that order. The reference part is delegated to NoticeReferenceTypeImpl.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.NoticeReferenceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SPUserNoticeType;

/**
 * Implementaci&oacute;n JAXB de {@link SPUserNoticeType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SPUserNoticeType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"noticeRef",
	"explicitText"
})
public class SPUserNoticeTypeImpl implements SPUserNoticeType {

	// Null when the element has no NoticeRef; otherwise JAXB instantiates NoticeReferenceTypeImpl,
	// because the field type is an interface.
	@XmlElement(name = "NoticeRef", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = NoticeReferenceTypeImpl.class)
	protected NoticeReferenceType noticeRef;

	// Plain text of the notice, also null when absent.
	@XmlElement(name = "ExplicitText", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	protected String explicitText;
}
