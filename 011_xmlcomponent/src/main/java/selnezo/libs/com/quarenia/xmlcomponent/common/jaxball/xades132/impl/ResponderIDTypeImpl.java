/*
 * Holds the two ways a XAdES ResponderIDType names a responder, by name or by key. Both fields are
 * optional, and JAXB writes whichever are set, ByName first.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.ResponderIDType;

/**
 * Implementaci&oacute;n JAXB de {@link ResponderIDType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponderIDType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"byName",
	"byKey"
})
public class ResponderIDTypeImpl implements ResponderIDType {

	@XmlElement(name = "ByName", namespace = "http://uri.etsi.org/01903/v1.3.2#")
	protected String byName;

	// A byte[] maps to xs:base64Binary, so JAXB decodes the element text into raw bytes and
	// encodes them back on writing.
	@XmlElement(name = "ByKey", namespace = "http://uri.etsi.org/01903/v1.3.2#")
	protected byte[] byKey;
}
