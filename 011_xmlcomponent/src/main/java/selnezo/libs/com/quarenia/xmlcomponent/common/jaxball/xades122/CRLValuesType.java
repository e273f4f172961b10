package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * CRLs codificadas.
 */
public interface CRLValuesType {
}
