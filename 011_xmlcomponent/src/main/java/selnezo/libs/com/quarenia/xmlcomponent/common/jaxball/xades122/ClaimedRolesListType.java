package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Roles declarados por el firmante (<code>ClaimedRoles</code>).
 */
public interface ClaimedRolesListType {
}
