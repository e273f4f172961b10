/*
 * Binds a list of certified roles; each CertifiedRole child is read as one encapsulated PKI data
 * item, and items are written back in list order.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CertifiedRolesListType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.EncapsulatedPKIDataType;

/**
 * Implementaci&oacute;n JAXB de {@link CertifiedRolesListType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertifiedRolesListType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"certifiedRole"
})
public class CertifiedRolesListTypeImpl implements CertifiedRolesListType {

	// JAXB creates an EncapsulatedPKIDataTypeImpl for each CertifiedRole element, the class named
	// by type, because the list's element type is an interface.
	@XmlElement(name = "CertifiedRole", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = EncapsulatedPKIDataTypeImpl.class)
	protected List<EncapsulatedPKIDataType> certifiedRole;
}
