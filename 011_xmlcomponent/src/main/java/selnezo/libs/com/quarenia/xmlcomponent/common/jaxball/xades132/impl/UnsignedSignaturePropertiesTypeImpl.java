/*
 * Keeps all unsigned signature properties of a XAdES UnsignedSignaturePropertiesType in one mixed
 * list, in document order, plus an Id attribute. Thirteen named XAdES elements arrive as
 * JAXBElement wrappers, and any other element is taken in through the lax wildcard. The lazy
 * getter is the only way in, and callers must test each entry's type to know what it is.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.UnsignedSignaturePropertiesType;

/**
 * Implementaci&oacute;n JAXB de {@link UnsignedSignaturePropertiesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnsignedSignaturePropertiesType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"counterSignatureOrSignatureTimeStampOrCompleteCertificateRefs"
})
public class UnsignedSignaturePropertiesTypeImpl implements UnsignedSignaturePropertiesType {

	// Each listed name comes back as a JAXBElement whose getName says which property it is and
	// whose getValue holds the content. The JAXB context must know a declaration for each name.
	// For example, XML with SignatureTimeStamp then CertificateValues gives index 0 named
	// SignatureTimeStamp and index 1 named CertificateValues.
	@XmlElementRefs({
		@XmlElementRef(name = "CounterSignature", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "SignatureTimeStamp", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "CompleteCertificateRefs", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "CompleteRevocationRefs", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "AttributeCertificateRefs", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "AttributeRevocationRefs", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "SigAndRefsTimeStamp", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "RefsOnlyTimeStamp", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "CertificateValues", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "RevocationValues", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "AttrAuthoritiesCertValues", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "AttributeRevocationValues", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class),
		@XmlElementRef(name = "ArchiveTimeStamp", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = JAXBElement.class)
	})
	@XmlAnyElement(lax = true)
	protected List<Object> counterSignatureOrSignatureTimeStampOrCompleteCertificateRefs;

	// The Id attribute has no getter in this class.
	@XmlAttribute(name = "Id")
	protected String id;

	// Creates an empty list on first call and returns the live list, so items added here are
	// marshalled in list order.
	public List<Object> getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs() {
		if (counterSignatureOrSignatureTimeStampOrCompleteCertificateRefs == null)
			counterSignatureOrSignatureTimeStampOrCompleteCertificateRefs = new ArrayList<Object>();
		return counterSignatureOrSignatureTimeStampOrCompleteCertificateRefs;
	}
}
