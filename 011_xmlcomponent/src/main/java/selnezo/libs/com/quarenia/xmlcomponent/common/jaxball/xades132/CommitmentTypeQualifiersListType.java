package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Calificadores del compromiso (<code>CommitmentTypeQualifiers</code>).
 */
public interface CommitmentTypeQualifiersListType {

	/**
	 * @return Elementos <code>CommitmentTypeQualifier</code> (lista viva: se modifica directamente)
	 */
	public List<AnyType> getCommitmentTypeQualifier();
}
