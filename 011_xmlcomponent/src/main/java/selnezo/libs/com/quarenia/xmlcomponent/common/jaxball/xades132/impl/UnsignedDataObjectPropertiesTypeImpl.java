/*
 * Holds the UnsignedDataObjectProperty children of a XAdES UnsignedDataObjectPropertiesType plus
 * an Id attribute, all filled by JAXB through the fields.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.AnyType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.UnsignedDataObjectPropertiesType;

/**
 * Implementaci&oacute;n JAXB de {@link UnsignedDataObjectPropertiesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnsignedDataObjectPropertiesType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"unsignedDataObjectProperty"
})
public class UnsignedDataObjectPropertiesTypeImpl implements UnsignedDataObjectPropertiesType {

	// Each entry is created as AnyTypeImpl. The list is null rather than empty when nothing was
	// read.
	@XmlElement(name = "UnsignedDataObjectProperty", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = AnyTypeImpl.class)
	protected List<AnyType> unsignedDataObjectProperty;

	@XmlAttribute(name = "Id")
	protected String id;
}
