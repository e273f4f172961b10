package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Tipo de compromiso del firmante (<code>CommitmentTypeIndication</code>).
 */
public interface CommitmentTypeIndicationType {

	/**
	 * @return Elemento <code>CommitmentTypeId</code>
	 */
	public ObjectIdentifierType getCommitmentTypeId();

	/**
	 * @param value Elemento <code>CommitmentTypeId</code>
	 */
	public void setCommitmentTypeId(ObjectIdentifierType value);

	/**
	 * @return Elementos <code>ObjectReference</code> (lista viva: se modifica directamente)
	 */
	public List<String> getObjectReference();

	/**
	 * @return Elemento <code>AllSignedDataObjects</code>
	 */
	public Object getAllSignedDataObjects();

	/**
	 * @param value Elemento <code>AllSignedDataObjects</code>
	 */
	public void setAllSignedDataObjects(Object value);

	/**
	 * @return Elemento <code>CommitmentTypeQualifiers</code>
	 */
	public CommitmentTypeQualifiersListType getCommitmentTypeQualifiers();

	/**
	 * @param value Elemento <code>CommitmentTypeQualifiers</code>
	 */
	public void setCommitmentTypeQualifiers(CommitmentTypeQualifiersListType value);
}
