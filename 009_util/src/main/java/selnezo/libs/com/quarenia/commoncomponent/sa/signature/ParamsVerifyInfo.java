package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

import java.util.Date;

/**
 * Par&aacute;metros comunes de una operaci&oacute;n de verificaci&oacute;n.
 */
public class ParamsVerifyInfo {

	/** Firma a verificar */
	private byte[] dataInDEREncoding;

	/** Tipo de la firma (0 detectar el formato) */
	private Long dataType = Long.valueOf(0L);

	/** Codificaci&oacute;n de los datos */
	private String encoding;

	/** Datos firmados (firmas detached) */
	private byte[] originallySignedData;

	/** Indica si se verifica sobre el resumen de los datos */
	private Boolean useDigestValue = Boolean.FALSE;

	/** Algoritmo del resumen de los datos */
	private Long digestAlgorithm;

	/** Resumen de los datos */
	private byte[] digestValue;

	/** Indica si se comprueba la integridad de los datos */
	private Boolean checkIntegrity = Boolean.FALSE;

	/** Indica si se comprueba la revocaci&oacute;n del certificado de firma */
	private boolean checkRevocation;

	/** Indica si se comprueba la revocaci&oacute;n de la cadena de certificaci&oacute;n */
	private Boolean verifyCertPathRevocation = Boolean.FALSE;

	/** Fecha de la validaci&oacute;n (<code>null</code> la actual) */
	private Date validationDate;

	/** Indica si no se usan las cach&eacute;s de verificaci&oacute;n */
	private boolean ignoreVerificationCaches;

	/** Indica si se verifican los sellos de tiempo */
	private Boolean verifyTimeStamp = Boolean.FALSE;

	/** Indica si se incluyen los certificados en el resultado */
	private Boolean includeCerts = Boolean.FALSE;

	/** Indica si se devuelve la firma actualizada */
	private boolean returnSignUpdated;

	/** Indica si se registra la operaci&oacute;n para no repudio */
	private boolean registerOperationInNonRepudiation;

	/**
	 * @return Firma a verificar
	 */
	public byte[] getDataInDEREncoding() {
		return dataInDEREncoding;
	}

	/**
	 * @param dataInDEREncoding Firma a verificar
	 */
	public void setDataInDEREncoding(byte[] dataInDEREncoding) {
		this.dataInDEREncoding = dataInDEREncoding;
	}

	/**
	 * @return Tipo de la firma (0 detectar el formato)
	 */
	public Long getDataType() {
		return dataType;
	}

	/**
	 * @param dataType Tipo de la firma (0 detectar el formato)
	 */
	public void setDataType(Long dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return Codificaci&oacute;n de los datos
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @param encoding Codificaci&oacute;n de los datos
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @return Datos firmados (firmas detached)
	 */
	public byte[] getOriginallySignedData() {
		return originallySignedData;
	}

	/**
	 * @param originallySignedData Datos firmados (firmas detached)
	 */
	public void setOriginallySignedData(byte[] originallySignedData) {
		this.originallySignedData = originallySignedData;
	}

	/**
	 * @return Indica si se verifica sobre el resumen de los datos
	 */
	public Boolean getUseDigestValue() {
		return useDigestValue;
	}

	/**
	 * @param useDigestValue Indica si se verifica sobre el resumen de los datos
	 */
	public void setUseDigestValue(Boolean useDigestValue) {
		this.useDigestValue = useDigestValue;
	}

	/**
	 * @return Algoritmo del resumen de los datos
	 */
	public Long getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * @param digestAlgorithm Algoritmo del resumen de los datos
	 */
	public void setDigestAlgorithm(Long digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * @return Resumen de los datos
	 */
	public byte[] getDigestValue() {
		return digestValue;
	}

	/**
	 * @param digestValue Resumen de los datos
	 */
	public void setDigestValue(byte[] digestValue) {
		this.digestValue = digestValue;
	}

	/**
	 * @return Indica si se comprueba la integridad de los datos
	 */
	public Boolean getCheckIntegrity() {
		return checkIntegrity;
	}

	/**
	 * @param checkIntegrity Indica si se comprueba la integridad de los datos
	 */
	public void setCheckIntegrity(Boolean checkIntegrity) {
		this.checkIntegrity = checkIntegrity;
	}

	/**
	 * @return Indica si se comprueba la revocaci&oacute;n del certificado de firma
	 */
	public boolean getCheckRevocation() {
		return checkRevocation;
	}

	/**
	 * @param checkRevocation Indica si se comprueba la revocaci&oacute;n del certificado de firma
	 */
	public void setCheckRevocation(boolean checkRevocation) {
		this.checkRevocation = checkRevocation;
	}

	/**
	 * @return Indica si se comprueba la revocaci&oacute;n de la cadena de certificaci&oacute;n
	 */
	public Boolean getVerifyCertPathRevocation() {
		return verifyCertPathRevocation;
	}

	/**
	 * @param verifyCertPathRevocation Indica si se comprueba la revocaci&oacute;n de la cadena de certificaci&oacute;n
	 */
	public void setVerifyCertPathRevocation(Boolean verifyCertPathRevocation) {
		this.verifyCertPathRevocation = verifyCertPathRevocation;
	}

	/**
	 * @return Fecha de la validaci&oacute;n (<code>null</code> la actual)
	 */
	public Date getValidationDate() {
		return validationDate;
	}

	/**
	 * @param validationDate Fecha de la validaci&oacute;n (<code>null</code> la actual)
	 */
	public void setValidationDate(Date validationDate) {
		this.validationDate = validationDate;
	}

	/**
	 * @return Indica si no se usan las cach&eacute;s de verificaci&oacute;n
	 */
	public boolean getIgnoreVerificationCaches() {
		return ignoreVerificationCaches;
	}

	/**
	 * @param ignoreVerificationCaches Indica si no se usan las cach&eacute;s de verificaci&oacute;n
	 */
	public void setIgnoreVerificationCaches(boolean ignoreVerificationCaches) {
		this.ignoreVerificationCaches = ignoreVerificationCaches;
	}

	/**
	 * @return Indica si se verifican los sellos de tiempo
	 */
	public Boolean getVerifyTimeStamp() {
		return verifyTimeStamp;
	}

	/**
	 * @param verifyTimeStamp Indica si se verifican los sellos de tiempo
	 */
	public void setVerifyTimeStamp(Boolean verifyTimeStamp) {
		this.verifyTimeStamp = verifyTimeStamp;
	}

	/**
	 * @return Indica si se incluyen los certificados en el resultado
	 */
	public Boolean getIncludeCerts() {
		return includeCerts;
	}

	/**
	 * @param includeCerts Indica si se incluyen los certificados en el resultado
	 */
	public void setIncludeCerts(Boolean includeCerts) {
		this.includeCerts = includeCerts;
	}

	/**
	 * @return Indica si se devuelve la firma actualizada
	 */
	public boolean getReturnSignUpdated() {
		return returnSignUpdated;
	}

	/**
	 * @param returnSignUpdated Indica si se devuelve la firma actualizada
	 */
	public void setReturnSignUpdated(boolean returnSignUpdated) {
		this.returnSignUpdated = returnSignUpdated;
	}

	/**
	 * @return Indica si se registra la operaci&oacute;n para no repudio
	 */
	public boolean getRegisterOperationInNonRepudiation() {
		return registerOperationInNonRepudiation;
	}

	/**
	 * @param registerOperationInNonRepudiation Indica si se registra la operaci&oacute;n para no repudio
	 */
	public void setRegisterOperationInNonRepudiation(boolean registerOperationInNonRepudiation) {
		this.registerOperationInNonRepudiation = registerOperationInNonRepudiation;
	}
}
