package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Identificaci&oacute;n de una CRL.
 */
public interface CRLIdentifierType {
}
