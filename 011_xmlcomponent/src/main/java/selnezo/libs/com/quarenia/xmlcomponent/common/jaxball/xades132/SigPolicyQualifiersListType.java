package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Calificadores de la pol&iacute;tica (<code>SigPolicyQualifiers</code>).
 */
public interface SigPolicyQualifiersListType {
}
