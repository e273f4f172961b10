package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencias a CRLs.
 */
public interface CRLRefsType {
}
