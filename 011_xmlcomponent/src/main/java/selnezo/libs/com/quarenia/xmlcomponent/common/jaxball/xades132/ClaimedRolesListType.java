package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Roles declarados por el firmante (<code>ClaimedRoles</code>).
 */
public interface ClaimedRolesListType {

	/**
	 * @return Elementos <code>ClaimedRole</code> (lista viva: se modifica directamente)
	 */
	public List<AnyType> getClaimedRole();
}
