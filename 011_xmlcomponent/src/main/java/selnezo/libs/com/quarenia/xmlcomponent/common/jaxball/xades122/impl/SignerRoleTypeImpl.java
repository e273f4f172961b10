/*
 * Binds a XAdES 1.2.2 SignerRole element holding optional ClaimedRoles and CertifiedRoles lists,
 * written with claimed roles first and certified roles second. Each list is delegated to its own
 * Impl class.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CertifiedRolesListType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.ClaimedRolesListType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignerRoleType;

/**
 * Implementaci&oacute;n JAXB de {@link SignerRoleType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerRoleType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"claimedRoles",
	"certifiedRoles"
})
public class SignerRoleTypeImpl implements SignerRoleType {

	// Null when the element has no ClaimedRoles child; otherwise built as
	// ClaimedRolesListTypeImpl.
	@XmlElement(name = "ClaimedRoles", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = ClaimedRolesListTypeImpl.class)
	protected ClaimedRolesListType claimedRoles;

	// Null when absent; otherwise built as CertifiedRolesListTypeImpl. Both role fields can be
	// null at once, since neither is required.
	@XmlElement(name = "CertifiedRoles", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = CertifiedRolesListTypeImpl.class)
	protected CertifiedRolesListType certifiedRoles;
}
