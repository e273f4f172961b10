/*
 * Binds XMLDSig KeyInfo as one ordered mixed-content list plus an optional Id attribute, so
 * KeyName, KeyValue, X509Data, MgmtData and any other children keep their document order.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.KeyInfoType;

/**
 * Implementaci&oacute;n JAXB de {@link KeyInfoType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyInfoType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"content"
})
public class KeyInfoTypeImpl implements KeyInfoType {

	// The four references resolve through ElementRegistry's declarations, so those children arrive
	// as JAXBElement items (String for KeyName and MgmtData); other elements fall to the lax
	// wildcard and text becomes String items.
	@XmlElementRefs({
		@XmlElementRef(name = "KeyName", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class),
		@XmlElementRef(name = "KeyValue", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class),
		@XmlElementRef(name = "X509Data", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class),
		@XmlElementRef(name = "MgmtData", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class)
	})
	@XmlMixed
	@XmlAnyElement(lax = true)
	protected List<Object> content;

	@XmlAttribute(name = "Id")
	protected String id;

	// Creates the list on the first call so callers can add to it; the same live list is returned
	// each time, and its edits are marshalled.
	public List<Object> getContent() {
		if (content == null)
			content = new ArrayList<Object>();
		return content;
	}

	public String getId() {
		return id;
	}
}
