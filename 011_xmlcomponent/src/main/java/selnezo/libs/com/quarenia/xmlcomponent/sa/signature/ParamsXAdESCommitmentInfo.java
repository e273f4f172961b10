package selnezo.libs.com.quarenia.xmlcomponent.sa.signature;

/**
 * Compromiso adquirido con la firma (CommitmentTypeIndication).
 */
public class ParamsXAdESCommitmentInfo {

	/** Identificador (OID o URI) del tipo de compromiso */
	private String selectedCommitmentTypeId;

	/** Descripci&oacute;n del tipo de compromiso */
	private String selectedCommitmentTypeDescription;

	/** Indica si el compromiso afecta a todos los objetos firmados */
	private boolean allSignedDataObjects;

	/** Para cada referencia firmada, si el compromiso la afecta (si no afecta a todos) */
	private boolean[] includeObjectReference;

	/**
	 * @return Identificador (OID o URI) del tipo de compromiso
	 */
	public String getSelectedCommitmentTypeId() {
		return selectedCommitmentTypeId;
	}

	/**
	 * @param selectedCommitmentTypeId Identificador (OID o URI) del tipo de compromiso
	 */
	public void setSelectedCommitmentTypeId(String selectedCommitmentTypeId) {
		this.selectedCommitmentTypeId = selectedCommitmentTypeId;
	}

	/**
	 * @return Descripci&oacute;n del tipo de compromiso
	 */
	public String getSelectedCommitmentTypeDescription() {
		return selectedCommitmentTypeDescription;
	}

	/**
	 * @param selectedCommitmentTypeDescription Descripci&oacute;n del tipo de compromiso
	 */
	public void setSelectedCommitmentTypeDescription(String selectedCommitmentTypeDescription) {
		this.selectedCommitmentTypeDescription = selectedCommitmentTypeDescription;
	}

	/**
	 * @return Indica si el compromiso afecta a todos los objetos firmados
	 */
	public boolean getAllSignedDataObjects() {
		return allSignedDataObjects;
	}

	/**
	 * @param allSignedDataObjects Indica si el compromiso afecta a todos los objetos firmados
	 */
	public void setAllSignedDataObjects(boolean allSignedDataObjects) {
		this.allSignedDataObjects = allSignedDataObjects;
	}

	/**
	 * @return Para cada referencia firmada, si el compromiso la afecta (si no afecta a todos)
	 */
	public boolean[] getIncludeObjectReference() {
		return includeObjectReference;
	}

	/**
	 * @param includeObjectReference Para cada referencia firmada, si el compromiso la afecta (si no afecta a todos)
	 */
	public void setIncludeObjectReference(boolean[] includeObjectReference) {
		this.includeObjectReference = includeObjectReference;
	}
}
