package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Otros datos de revocaci&oacute;n.
 */
public interface OtherCertStatusValuesType {
}
