/*
 * Binds a XAdES 1.2.2 IntegerList element as a sequence of int child elements collected into a
 * list of BigInteger values.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.IntegerListType;

/**
 * Implementaci&oacute;n JAXB de {@link IntegerListType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegerListType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"_int"
})
public class IntegerListTypeImpl implements IntegerListType {

	// BigInteger holds values of any size without overflow. The list is not initialised here, so
	// it stays null unless JAXB sets it while reading int children or a caller sets it.
	@XmlElement(name = "int", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	protected List<BigInteger> _int;
}
