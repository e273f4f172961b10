package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Calificador de un identificador de objeto: el OID se da como URI o como URN (<code>urn:oid:...</code>).
 */
@XmlType(name = "QualifierType", namespace = "http://uri.etsi.org/01903/v1.2.2#")
@XmlEnum
public enum QualifierType {

	/** OID como URI */
	@XmlEnumValue("OIDAsURI")
	OID_AS_URI,

	/** OID como URN */
	@XmlEnumValue("OIDAsURN")
	OID_AS_URN
}
