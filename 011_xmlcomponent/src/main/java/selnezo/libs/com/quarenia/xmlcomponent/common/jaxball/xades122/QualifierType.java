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
	OID_AS_URI("OIDAsURI"),

	/** OID como URN */
	@XmlEnumValue("OIDAsURN")
	OID_AS_URN("OIDAsURN");

	private final String value;

	QualifierType(String v) {
		value = v;
	}

	/**
	 * @return Valor en el XML
	 */
	public String value() {
		return value;
	}

	/**
	 * @param v Valor en el XML
	 * @return Calificador
	 */
	public static QualifierType fromValue(String v) {
		for (QualifierType c : QualifierType.values()) {
			if (c.value.equals(v))
				return c;
		}
		throw new IllegalArgumentException(v);
	}
}
