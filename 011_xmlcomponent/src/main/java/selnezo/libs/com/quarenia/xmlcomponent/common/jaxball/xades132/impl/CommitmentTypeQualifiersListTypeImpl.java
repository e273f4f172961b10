/*
 * Holds the CommitmentTypeQualifier children of a XAdES CommitmentTypeQualifiersListType as a list
 * that JAXB fills through the field.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.AnyType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CommitmentTypeQualifiersListType;

/**
 * Implementaci&oacute;n JAXB de {@link CommitmentTypeQualifiersListType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentTypeQualifiersListType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"commitmentTypeQualifier"
})
public class CommitmentTypeQualifiersListTypeImpl implements CommitmentTypeQualifiersListType {

	// Each qualifier is created as AnyTypeImpl. There is no lazy getter, so the list is null
	// rather than empty when the XML had no qualifiers.
	@XmlElement(name = "CommitmentTypeQualifier", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = AnyTypeImpl.class)
	protected List<AnyType> commitmentTypeQualifier;
}
