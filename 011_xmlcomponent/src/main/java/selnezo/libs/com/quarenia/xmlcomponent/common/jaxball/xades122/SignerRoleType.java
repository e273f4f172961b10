package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Rol del firmante (<code>SignerRole</code>).
 */
public interface SignerRoleType {

	/**
	 * @return Elemento <code>ClaimedRoles</code>
	 */
	public ClaimedRolesListType getClaimedRoles();

	/**
	 * @param value Elemento <code>ClaimedRoles</code>
	 */
	public void setClaimedRoles(ClaimedRolesListType value);

	/**
	 * @return Elemento <code>CertifiedRoles</code>
	 */
	public CertifiedRolesListType getCertifiedRoles();

	/**
	 * @param value Elemento <code>CertifiedRoles</code>
	 */
	public void setCertifiedRoles(CertifiedRolesListType value);
}
