package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Calificadores del compromiso (<code>CommitmentTypeQualifiers</code>).
 */
public interface CommitmentTypeQualifiersListType {
}
