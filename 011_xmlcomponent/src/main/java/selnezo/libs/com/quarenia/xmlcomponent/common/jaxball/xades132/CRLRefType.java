package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencia a una CRL.
 */
public interface CRLRefType {
}
