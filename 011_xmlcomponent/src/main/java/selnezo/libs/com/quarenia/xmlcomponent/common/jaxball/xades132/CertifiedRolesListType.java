package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Roles certificados del firmante (<code>CertifiedRoles</code>).
 */
public interface CertifiedRolesListType {
}
