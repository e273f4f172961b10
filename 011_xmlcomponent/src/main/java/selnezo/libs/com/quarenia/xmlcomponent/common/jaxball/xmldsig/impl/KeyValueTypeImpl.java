/*
 * Binds XMLDSig KeyValue as a single mixed-content list in which known key children, text and
 * unknown elements keep their order.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.KeyValueType;

/**
 * Implementaci&oacute;n JAXB de {@link KeyValueType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyValueType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"content"
})
public class KeyValueTypeImpl implements KeyValueType {

	// DSAKeyValue and RSAKeyValue resolve through ElementRegistry and arrive as JAXBElement items
	// wrapping DSAKeyValueTypeImpl or RSAKeyValueTypeImpl; any other element is kept by the lax
	// wildcard, and text is kept as String items.
	@XmlElementRefs({
		@XmlElementRef(name = "DSAKeyValue", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class),
		@XmlElementRef(name = "RSAKeyValue", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class)
	})
	@XmlMixed
	@XmlAnyElement(lax = true)
	protected List<Object> content;
}
