/*
 * Holds the ClaimedRole children of a XAdES ClaimedRolesListType as a list that JAXB fills through
 * the field.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.AnyType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.ClaimedRolesListType;

/**
 * Implementaci&oacute;n JAXB de {@link ClaimedRolesListType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClaimedRolesListType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"claimedRole"
})
public class ClaimedRolesListTypeImpl implements ClaimedRolesListType {

	// JAXB creates each entry as AnyTypeImpl. With no accessor here, the list stays null when no
	// ClaimedRole was read.
	@XmlElement(name = "ClaimedRole", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = AnyTypeImpl.class)
	protected List<AnyType> claimedRole;
}
