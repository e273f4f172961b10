package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Referencias a CRLs.
 */
public interface CRLRefsType {
}
