package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Referencias a otros datos de revocaci&oacute;n.
 */
public interface OtherCertStatusRefsType {
}
