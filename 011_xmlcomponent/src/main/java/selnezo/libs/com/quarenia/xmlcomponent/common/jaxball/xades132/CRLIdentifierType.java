package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Identificaci&oacute;n de una CRL.
 */
public interface CRLIdentifierType {
}
