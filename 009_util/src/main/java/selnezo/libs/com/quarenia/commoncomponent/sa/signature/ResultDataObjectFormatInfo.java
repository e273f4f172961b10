package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

/**
 * Formato de un objeto firmado (XAdES DataObjectFormat).
 */
public class ResultDataObjectFormatInfo {

	/** Referencia firmada a la que se refiere */
	private String objectReference;

	/** Descripci&oacute;n */
	private String description;

	/** Identificador (OID o URI) del formato */
	private String objectIdentifier;

	/** Tipo MIME */
	private String mimeType;

	/** Codificaci&oacute;n */
	private String encoding;

	/**
	 * @return Referencia firmada a la que se refiere
	 */
	public String getObjectReference() {
		return objectReference;
	}

	/**
	 * @param objectReference Referencia firmada a la que se refiere
	 */
	public void setObjectReference(String objectReference) {
		this.objectReference = objectReference;
	}

	/**
	 * @return Descripci&oacute;n
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description Descripci&oacute;n
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return Identificador (OID o URI) del formato
	 */
	public String getObjectIdentifier() {
		return objectIdentifier;
	}

	/**
	 * @param objectIdentifier Identificador (OID o URI) del formato
	 */
	public void setObjectIdentifier(String objectIdentifier) {
		this.objectIdentifier = objectIdentifier;
	}

	/**
	 * @return Tipo MIME
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @param mimeType Tipo MIME
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return Codificaci&oacute;n
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @param encoding Codificaci&oacute;n
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
