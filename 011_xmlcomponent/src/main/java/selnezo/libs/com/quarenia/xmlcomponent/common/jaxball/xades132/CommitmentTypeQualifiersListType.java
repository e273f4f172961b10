package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Calificadores del compromiso (<code>CommitmentTypeQualifiers</code>).
 */
public interface CommitmentTypeQualifiersListType {
}
