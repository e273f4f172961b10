package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencias a otros datos de revocaci&oacute;n.
 */
public interface OtherCertStatusRefsType {
}
