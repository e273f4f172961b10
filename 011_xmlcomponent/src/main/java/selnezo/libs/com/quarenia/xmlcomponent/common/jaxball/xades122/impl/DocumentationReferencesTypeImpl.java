/*
 * Binds a list of documentation references, each DocumentationReference element carrying one URI
 * as its text.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.DocumentationReferencesType;

/**
 * Implementaci&oacute;n JAXB de {@link DocumentationReferencesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentationReferencesType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"documentationReference"
})
public class DocumentationReferencesTypeImpl implements DocumentationReferencesType {

	// Strings are kept as written, since anyURI only sets the schema type; list order follows
	// element order, which is also the output order.
	@XmlElement(name = "DocumentationReference", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	@XmlSchemaType(name = "anyURI")
	protected List<String> documentationReference;
}
