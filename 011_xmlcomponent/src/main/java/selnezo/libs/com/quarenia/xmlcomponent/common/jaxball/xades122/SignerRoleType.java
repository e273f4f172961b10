package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Rol del firmante (<code>SignerRole</code>).
 */
public interface SignerRoleType {
}
