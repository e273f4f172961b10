package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencias a los datos de revocaci&oacute;n (<code>CompleteRevocationRefs</code>).
 */
public interface CompleteRevocationRefsType {
}
