package selnezo.libs.com.quarenia.xmlcomponent.sa.signature;

/**
 * Formato de un objeto firmado (DataObjectFormat).
 */
public class ParamsXAdESDataObjectFormatInfo {

	/** Descripci&oacute;n del objeto */
	private String dataObjectFormatDescription;

	/** Identificador (OID o URI) del formato */
	private String dataObjectFormatOID;

	/** Tipo MIME del objeto */
	private String dataObjectFormatMimeType;

	/** Codificaci&oacute;n del objeto */
	private String dataObjectFormatEncoding;

	/**
	 * @return Descripci&oacute;n del objeto
	 */
	public String getDataObjectFormatDescription() {
		return dataObjectFormatDescription;
	}

	/**
	 * @param dataObjectFormatDescription Descripci&oacute;n del objeto
	 */
	public void setDataObjectFormatDescription(String dataObjectFormatDescription) {
		this.dataObjectFormatDescription = dataObjectFormatDescription;
	}

	/**
	 * @return Identificador (OID o URI) del formato
	 */
	public String getDataObjectFormatOID() {
		return dataObjectFormatOID;
	}

	/**
	 * @param dataObjectFormatOID Identificador (OID o URI) del formato
	 */
	public void setDataObjectFormatOID(String dataObjectFormatOID) {
		this.dataObjectFormatOID = dataObjectFormatOID;
	}

	/**
	 * @return Tipo MIME del objeto
	 */
	public String getDataObjectFormatMimeType() {
		return dataObjectFormatMimeType;
	}

	/**
	 * @param dataObjectFormatMimeType Tipo MIME del objeto
	 */
	public void setDataObjectFormatMimeType(String dataObjectFormatMimeType) {
		this.dataObjectFormatMimeType = dataObjectFormatMimeType;
	}

	/**
	 * @return Codificaci&oacute;n del objeto
	 */
	public String getDataObjectFormatEncoding() {
		return dataObjectFormatEncoding;
	}

	/**
	 * @param dataObjectFormatEncoding Codificaci&oacute;n del objeto
	 */
	public void setDataObjectFormatEncoding(String dataObjectFormatEncoding) {
		this.dataObjectFormatEncoding = dataObjectFormatEncoding;
	}
}
