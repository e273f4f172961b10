package selnezo.libs.com.quarenia.xmlcomponent.sa.signature;

import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;

/**
 * Par&aacute;metros de la verificaci&oacute;n de firmas XAdES.
 * <p>
 * El subtipo a actualizar <code>null</code> equivale a 0 (no se actualiza).
 */
public class ParamsVerifyXAdESInfo extends ParamsVerifyInfo {

	/** Subtipo al que se actualiza la firma tras verificarla (0 no se actualiza) */
	private Integer subtypeToUpdate = Integer.valueOf(0);

	/** Indica si no se comprueba que el instante de firma declarado no sea posterior al de la validaci&oacute;n */
	private Boolean disableSigningTimeAttributeCheck = Boolean.FALSE;

	/**
	 * Constructor.
	 */
	public ParamsVerifyXAdESInfo() {
		super();
	}

	/**
	 * Constructor que copia los par&aacute;metros comunes de la verificaci&oacute;n y, si los tiene,
	 * el subtipo al que actualizar la firma y la comprobaci&oacute;n del instante de firma.
	 *
	 * @param params Par&aacute;metros de la verificaci&oacute;n
	 */
	public ParamsVerifyXAdESInfo(ParamsVerifyInfo params) {
		super();
		setDataInDEREncoding(params.getDataInDEREncoding());
		setDataType(params.getDataType());
		setEncoding(params.getEncoding());
		setOriginallySignedData(params.getOriginallySignedData());
		setUseDigestValue(params.getUseDigestValue());
		setDigestAlgorithm(params.getDigestAlgorithm());
		setDigestValue(params.getDigestValue());
		setCheckIntegrity(params.getCheckIntegrity());
		setCheckRevocation(params.getCheckRevocation());
		setVerifyCertPathRevocation(params.getVerifyCertPathRevocation());
		setValidationDate(params.getValidationDate());
		setIgnoreVerificationCaches(params.getIgnoreVerificationCaches());
		setVerifyTimeStamp(params.getVerifyTimeStamp());
		setIncludeCerts(params.getIncludeCerts());
		setReturnSignUpdated(params.getReturnSignUpdated());
		setRegisterOperationInNonRepudiation(params.getRegisterOperationInNonRepudiation());
		if (params instanceof ParamsVerifyXmlInfo) {
			setSubtypeToUpdate(((ParamsVerifyXmlInfo) params).getSubtypeToUpdate());
			setDisableSigningTimeAttributeCheck(((ParamsVerifyXmlInfo) params).getDisableSigningTimeAttributeCheck());
		} else if (params instanceof ParamsVerifyXAdESInfo) {
			setSubtypeToUpdate(((ParamsVerifyXAdESInfo) params).getSubtypeToUpdate());
			setDisableSigningTimeAttributeCheck(((ParamsVerifyXAdESInfo) params).getDisableSigningTimeAttributeCheck());
		}
	}

	/**
	 * @return Subtipo al que se actualiza la firma tras verificarla (0 no se actualiza)
	 */
	public Integer getSubtypeToUpdate() {
		return subtypeToUpdate;
	}

	/**
	 * @param subtypeToUpdate Subtipo al que se actualiza la firma tras verificarla (0 no se actualiza)
	 */
	public void setSubtypeToUpdate(Integer subtypeToUpdate) {
		this.subtypeToUpdate = (subtypeToUpdate == null) ? Integer.valueOf(0) : subtypeToUpdate;
	}

	/**
	 * @return Indica si no se comprueba que el instante de firma declarado no sea posterior al de la validaci&oacute;n
	 */
	public Boolean getDisableSigningTimeAttributeCheck() {
		return disableSigningTimeAttributeCheck;
	}

	/**
	 * @param disableSigningTimeAttributeCheck Indica si no se comprueba que el instante de firma declarado no sea posterior al de la validaci&oacute;n
	 */
	public void setDisableSigningTimeAttributeCheck(Boolean disableSigningTimeAttributeCheck) {
		this.disableSigningTimeAttributeCheck = disableSigningTimeAttributeCheck;
	}
}
