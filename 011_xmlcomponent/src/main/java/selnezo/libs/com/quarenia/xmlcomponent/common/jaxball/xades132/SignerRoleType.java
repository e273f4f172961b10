package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Rol del firmante (<code>SignerRole</code>).
 */
public interface SignerRoleType {
}
