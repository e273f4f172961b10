/*
 * Maps a XAdES XAdESTimeStampType to Include references, an XMLDSig canonicalization method and a
 * mixed list of encoded or XML timestamps, plus an Id attribute. JAXB fills the fields, and the
 * getters hand them out, the two lists being created empty on first use.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.IncludeType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.XAdESTimeStampType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.CanonicalizationMethodType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.CanonicalizationMethodTypeImpl;

/**
 * Implementaci&oacute;n JAXB de {@link XAdESTimeStampType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XAdESTimeStampType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"include",
	"canonicalizationMethod",
	"encapsulatedTimeStampOrXMLTimeStamp"
})
public class XAdESTimeStampTypeImpl implements XAdESTimeStampType {

	// Each Include is created as IncludeTypeImpl.
	@XmlElement(name = "Include", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = IncludeTypeImpl.class)
	protected List<IncludeType> include;

	// This element is in the XMLDSig namespace, not the XAdES one, so renaming the namespace here
	// would change the element JAXB matches.
	@XmlElement(name = "CanonicalizationMethod", namespace = "http://www.w3.org/2000/09/xmldsig#", type = CanonicalizationMethodTypeImpl.class)
	protected CanonicalizationMethodType canonicalizationMethod;

	// On reading, the element name decides the class. On writing, the runtime class decides the
	// name: an EncapsulatedPKIDataTypeImpl entry becomes EncapsulatedTimeStamp and an AnyTypeImpl
	// entry becomes XMLTimeStamp, while other classes match neither mapping.
	@XmlElements({
		@XmlElement(name = "EncapsulatedTimeStamp", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = EncapsulatedPKIDataTypeImpl.class),
		@XmlElement(name = "XMLTimeStamp", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = AnyTypeImpl.class)
	})
	protected List<Object> encapsulatedTimeStampOrXMLTimeStamp;

	@XmlAttribute(name = "Id")
	protected String id;

	// Returns the live list, creating it empty if nothing was read, so callers can append Include
	// entries directly.
	public List<IncludeType> getInclude() {
		if (include == null)
			include = new ArrayList<IncludeType>();
		return include;
	}

	// Null when the XML had no CanonicalizationMethod.
	public CanonicalizationMethodType getCanonicalizationMethod() {
		return canonicalizationMethod;
	}

	// Same lazy creation, and entries keep document order, so callers must check each item's class
	// to tell the two timestamp forms apart.
	public List<Object> getEncapsulatedTimeStampOrXMLTimeStamp() {
		if (encapsulatedTimeStampOrXMLTimeStamp == null)
			encapsulatedTimeStampOrXMLTimeStamp = new ArrayList<Object>();
		return encapsulatedTimeStampOrXMLTimeStamp;
	}

	// Null when the Id attribute is absent.
	public String getId() {
		return id;
	}
}
