/*
 * Binds a commitment type indication: the commitment identifier, then zero or more object
 * references, an AllSignedDataObjects element and optional qualifiers, written in that order.
 * Interface-typed fields name, through type, the Impl class JAXB creates for them on reading.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CommitmentTypeIndicationType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CommitmentTypeQualifiersListType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.ObjectIdentifierType;

/**
 * Implementaci&oacute;n JAXB de {@link CommitmentTypeIndicationType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentTypeIndicationType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"commitmentTypeId",
	"objectReference",
	"allSignedDataObjects",
	"commitmentTypeQualifiers"
})
public class CommitmentTypeIndicationTypeImpl implements CommitmentTypeIndicationType {

	// Left null when the document lacks CommitmentTypeId, since required is only enforced under
	// schema validation; JAXB fills it with an ObjectIdentifierTypeImpl.
	@XmlElement(name = "CommitmentTypeId", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true, type = ObjectIdentifierTypeImpl.class)
	protected ObjectIdentifierType commitmentTypeId;

	// Each URI is a separate ObjectReference element, kept as a plain string without URI checks,
	// in document order.
	@XmlElement(name = "ObjectReference", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	@XmlSchemaType(name = "anyURI")
	protected List<String> objectReference;

	// Typed Object, so its presence is what counts: a non-null value writes an
	// AllSignedDataObjects element and null leaves the element out.
	@XmlElement(name = "AllSignedDataObjects", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	protected Object allSignedDataObjects;

	// Optional; JAXB builds a CommitmentTypeQualifiersListTypeImpl here when the element is
	// present and leaves null otherwise.
	@XmlElement(name = "CommitmentTypeQualifiers", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = CommitmentTypeQualifiersListTypeImpl.class)
	protected CommitmentTypeQualifiersListType commitmentTypeQualifiers;
}
