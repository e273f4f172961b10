package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Referencia a una CRL.
 */
public interface CRLRefType {
}
