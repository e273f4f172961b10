/*
 * Binds a XAdES CertIDListType to a list with one certificate identifier per Cert child. JAXB
 * fills the field directly, and getCert hands the list out.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CertIDListType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CertIDType;

/**
 * Implementaci&oacute;n JAXB de {@link CertIDListType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertIDListType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"cert"
})
public class CertIDListTypeImpl implements CertIDListType {

	// The field is typed by an interface, so `type` names CertIDTypeImpl as the class JAXB creates
	// for each Cert element.
	@XmlElement(name = "Cert", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = CertIDTypeImpl.class)
	protected List<CertIDType> cert;

	// Creates an empty list on first call when no Cert was read, then returns the live list
	// itself, so adding or removing entries changes this object.
	public List<CertIDType> getCert() {
		if (cert == null)
			cert = new ArrayList<CertIDType>();
		return cert;
	}
}
