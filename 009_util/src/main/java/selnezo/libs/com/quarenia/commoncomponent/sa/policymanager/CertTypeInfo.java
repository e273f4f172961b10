package selnezo.libs.com.quarenia.commoncomponent.sa.policymanager;

/**
 * Tipo de un certificado seg&uacute;n la pol&iacute;tica de certificados.
 */
public class CertTypeInfo {

	/** Identificador del tipo */
	private Long typeId;

	/** Descripci&oacute;n del tipo */
	private String description;

	/**
	 * @return Identificador del tipo
	 */
	public Long getTypeId() {
		return typeId;
	}

	/**
	 * @param typeId Identificador del tipo
	 */
	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	/**
	 * @return Descripci&oacute;n del tipo
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description Descripci&oacute;n del tipo
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
