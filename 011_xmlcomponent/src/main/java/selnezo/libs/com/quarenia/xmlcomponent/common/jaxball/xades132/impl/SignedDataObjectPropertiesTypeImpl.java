/*
 * Maps a XAdES SignedDataObjectPropertiesType to four repeatable groups and an Id attribute.
 * Because of propOrder, JAXB writes every DataObjectFormat first, then every
 * CommitmentTypeIndication, then the AllDataObjectsTimeStamp entries, then the
 * IndividualDataObjectsTimeStamp entries, whatever order the items were added in.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CommitmentTypeIndicationType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.DataObjectFormatType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.SignedDataObjectPropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.XAdESTimeStampType;

/**
 * Implementaci&oacute;n JAXB de {@link SignedDataObjectPropertiesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedDataObjectPropertiesType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"dataObjectFormat",
	"commitmentTypeIndication",
	"allDataObjectsTimeStamp",
	"individualDataObjectsTimeStamp"
})
public class SignedDataObjectPropertiesTypeImpl implements SignedDataObjectPropertiesType {

	// Each entry is created as DataObjectFormatTypeImpl. There is no lazy getter, so the list is
	// null when no such element was read.
	@XmlElement(name = "DataObjectFormat", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = DataObjectFormatTypeImpl.class)
	protected List<DataObjectFormatType> dataObjectFormat;

	// Created as CommitmentTypeIndicationTypeImpl.
	@XmlElement(name = "CommitmentTypeIndication", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = CommitmentTypeIndicationTypeImpl.class)
	protected List<CommitmentTypeIndicationType> commitmentTypeIndication;

	// This list and the next one share XAdESTimeStampTypeImpl, so only the element name, and hence
	// which field holds an item, tells the two kinds of timestamp apart.
	@XmlElement(name = "AllDataObjectsTimeStamp", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = XAdESTimeStampTypeImpl.class)
	protected List<XAdESTimeStampType> allDataObjectsTimeStamp;

	@XmlElement(name = "IndividualDataObjectsTimeStamp", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = XAdESTimeStampTypeImpl.class)
	protected List<XAdESTimeStampType> individualDataObjectsTimeStamp;

	// The Id attribute is held as a plain String.
	@XmlAttribute(name = "Id")
	protected String id;
}
