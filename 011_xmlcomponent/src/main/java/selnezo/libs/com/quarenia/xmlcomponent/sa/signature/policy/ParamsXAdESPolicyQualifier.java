package selnezo.libs.com.quarenia.xmlcomponent.sa.signature.policy;

/**
 * Calificador de una pol&iacute;tica de firma (SigPolicyQualifier). Cada tipo de calificador es
 * una subclase.
 */
public abstract class ParamsXAdESPolicyQualifier {
}
