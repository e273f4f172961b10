package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Roles certificados del firmante (<code>CertifiedRoles</code>).
 */
public interface CertifiedRolesListType {

	/**
	 * @return Elementos <code>CertifiedRole</code> (lista viva: se modifica directamente)
	 */
	public List<EncapsulatedPKIDataType> getCertifiedRole();
}
