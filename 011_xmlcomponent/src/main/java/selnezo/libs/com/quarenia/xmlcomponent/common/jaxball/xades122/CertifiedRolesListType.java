package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Roles certificados del firmante (<code>CertifiedRoles</code>).
 */
public interface CertifiedRolesListType {
}
