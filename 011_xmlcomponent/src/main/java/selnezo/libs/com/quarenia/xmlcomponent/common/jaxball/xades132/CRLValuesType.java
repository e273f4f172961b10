package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * CRLs codificadas.
 */
public interface CRLValuesType {
}
