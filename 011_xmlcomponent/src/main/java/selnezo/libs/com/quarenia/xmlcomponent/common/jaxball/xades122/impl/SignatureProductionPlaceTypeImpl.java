/*
 * Binds a XAdES 1.2.2 SignatureProductionPlace element to four optional text fields: city, state
 * or province, postal code and country. propOrder fixes the order in which they are written.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignatureProductionPlaceType;

/**
 * Implementaci&oacute;n JAXB de {@link SignatureProductionPlaceType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureProductionPlaceType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"city",
	"stateOrProvince",
	"postalCode",
	"countryName"
})
public class SignatureProductionPlaceTypeImpl implements SignatureProductionPlaceType {

	// Each of the four fields is null when its element is absent, and none is marked required.
	@XmlElement(name = "City", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	protected String city;

	@XmlElement(name = "StateOrProvince", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	protected String stateOrProvince;

	// Kept as a String, so a postal code with letters or leading zeros, such as 01001, is
	// preserved exactly as written.
	@XmlElement(name = "PostalCode", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	protected String postalCode;

	// Last in propOrder, so when set it is marshalled after the other three.
	@XmlElement(name = "CountryName", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	protected String countryName;
}
