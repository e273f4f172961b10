/*
 * JAXB binding with field access for the XMLDSig TransformsType, which keeps the element's
 * ds:Transform children as one list and declares no accessors of its own.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.TransformType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.TransformsType;

/**
 * Implementaci&oacute;n JAXB de {@link TransformsType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransformsType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"transform"
})
public class TransformsTypeImpl implements TransformsType {

	// Each ds:Transform child is unmarshalled as a TransformTypeImpl, even though the list is
	// typed by the TransformType interface, and the list keeps the document order of the
	// transforms.
	@XmlElement(name = "Transform", namespace = "http://www.w3.org/2000/09/xmldsig#", type = TransformTypeImpl.class)
	protected List<TransformType> transform;
}
