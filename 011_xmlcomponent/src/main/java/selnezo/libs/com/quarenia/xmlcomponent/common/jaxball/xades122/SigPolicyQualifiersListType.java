package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Calificadores de la pol&iacute;tica (<code>SigPolicyQualifiers</code>).
 */
public interface SigPolicyQualifiersListType {
}
