package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Otros datos de revocaci&oacute;n.
 */
public interface OtherCertStatusValuesType {
}
