/*
 * Binds the certificate values of a signature: X.509 certificate elements and other certificate
 * elements share one ordered list, told apart by the class of each item, with an optional Id
 * attribute. The getter creates that list on first use.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CertificateValuesType;

/**
 * Implementaci&oacute;n JAXB de {@link CertificateValuesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateValuesType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"encapsulatedX509CertificateOrOtherCertificate"
})
public class CertificateValuesTypeImpl implements CertificateValuesType {

	// Each element name is tied to one class. Reading EncapsulatedX509Certificate,
	// OtherCertificate, EncapsulatedX509Certificate gives EncapsulatedPKIDataTypeImpl,
	// AnyTypeImpl, EncapsulatedPKIDataTypeImpl, and on writing, the class of each item picks its
	// element name.
	@XmlElements({
		@XmlElement(name = "EncapsulatedX509Certificate", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = EncapsulatedPKIDataTypeImpl.class),
		@XmlElement(name = "OtherCertificate", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = AnyTypeImpl.class)
	})
	protected List<Object> encapsulatedX509CertificateOrOtherCertificate;

	@XmlAttribute(name = "Id")
	protected String id;

	// Returns the live list and creates an empty one when the field is null, so callers add items
	// to it directly and never get null.
	public List<Object> getEncapsulatedX509CertificateOrOtherCertificate() {
		if (encapsulatedX509CertificateOrOtherCertificate == null)
			encapsulatedX509CertificateOrOtherCertificate = new ArrayList<Object>();
		return encapsulatedX509CertificateOrOtherCertificate;
	}
}
