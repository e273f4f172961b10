package selnezo.libs.com.quarenia.commoncomponent.sa.x509validator;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Resultado de la validaci&oacute;n de los certificados de un firmante.
 */
public class ResultVerifyCertInfo {

	/** Estado de cada certificado (c&oacute;digos de resultado de la verificaci&oacute;n; 0 v&aacute;lido) */
	private Integer[][] state;

	/** Respuestas de revocaci&oacute;n de cada certificado */
	private VerificationCertInfo[][] responses;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Estado de cada certificado (c&oacute;digos de resultado de la verificaci&oacute;n; 0 v&aacute;lido)
	 */
	public Integer[][] getState() {
		return state;
	}

	/**
	 * @param state Estado de cada certificado (c&oacute;digos de resultado de la verificaci&oacute;n; 0 v&aacute;lido)
	 */
	public void setState(Integer[][] state) {
		this.state = state;
	}

	/**
	 * @return Respuestas de revocaci&oacute;n de cada certificado
	 */
	public VerificationCertInfo[][] getResponses() {
		return responses;
	}

	/**
	 * @param responses Respuestas de revocaci&oacute;n de cada certificado
	 */
	public void setResponses(VerificationCertInfo[][] responses) {
		this.responses = responses;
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
