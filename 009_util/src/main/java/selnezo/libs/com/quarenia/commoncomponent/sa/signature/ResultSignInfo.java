package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;

/**
 * Resultado de una operaci&oacute;n de firma.
 */
public class ResultSignInfo {

	/** Datos firmados (Base64) */
	private String signedDataInBase64;

	/** Tipo de la firma generada */
	private Long signedDataType;

	/** Sellos de cada firmante */
	private RemoteSignatureStampInfoSet[] signatureStamps;

	/** Verificaci&oacute;n de los certificados de cada firmante */
	private ResultVerifyCertInfo[] serverRevocationResponses;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Datos firmados (Base64)
	 */
	public String getSignedDataInBase64() {
		return signedDataInBase64;
	}

	/**
	 * @param signedDataInBase64 Datos firmados (Base64)
	 */
	public void setSignedDataInBase64(String signedDataInBase64) {
		this.signedDataInBase64 = signedDataInBase64;
	}

	/**
	 * @return Tipo de la firma generada
	 */
	public Long getSignedDataType() {
		return signedDataType;
	}

	/**
	 * @param signedDataType Tipo de la firma generada
	 */
	public void setSignedDataType(Long signedDataType) {
		this.signedDataType = signedDataType;
	}

	/**
	 * @return Sellos de cada firmante
	 */
	public RemoteSignatureStampInfoSet[] getSignatureStamps() {
		return signatureStamps;
	}

	/**
	 * @param signatureStamps Sellos de cada firmante
	 */
	public void setSignatureStamps(RemoteSignatureStampInfoSet[] signatureStamps) {
		this.signatureStamps = signatureStamps;
	}

	/**
	 * @return Verificaci&oacute;n de los certificados de cada firmante
	 */
	public ResultVerifyCertInfo[] getServerRevocationResponses() {
		return serverRevocationResponses;
	}

	/**
	 * @param serverRevocationResponses Verificaci&oacute;n de los certificados de cada firmante
	 */
	public void setServerRevocationResponses(ResultVerifyCertInfo[] serverRevocationResponses) {
		this.serverRevocationResponses = serverRevocationResponses;
	}

	/**
	 * @return Resultado de la operaci&oacute;n
	 */
	public ResultInfo getResultInfo() {
		return resultInfo;
	}

	/**
	 * @param resultInfo Resultado de la operaci&oacute;n
	 */
	public void setResultInfo(ResultInfo resultInfo) {
		this.resultInfo = resultInfo;
	}
}
