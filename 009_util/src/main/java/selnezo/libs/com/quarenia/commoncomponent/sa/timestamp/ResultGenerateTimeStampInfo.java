package selnezo.libs.com.quarenia.commoncomponent.sa.timestamp;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Resultado de la solicitud de un sello de tiempo.
 */
public class ResultGenerateTimeStampInfo {

	/** Sello (TimeStampToken) en Base64 */
	private String timeStamp;

	/** Verificaci&oacute;n del sello obtenido */
	private ResultVerifyTimeStampInfo resultVerifyTimeStampInfo;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Sello (TimeStampToken) en Base64
	 */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp Sello (TimeStampToken) en Base64
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * @return Verificaci&oacute;n del sello obtenido
	 */
	public ResultVerifyTimeStampInfo getResultVerifyTimeStampInfo() {
		return resultVerifyTimeStampInfo;
	}

	/**
	 * @param resultVerifyTimeStampInfo Verificaci&oacute;n del sello obtenido
	 */
	public void setResultVerifyTimeStampInfo(ResultVerifyTimeStampInfo resultVerifyTimeStampInfo) {
		this.resultVerifyTimeStampInfo = resultVerifyTimeStampInfo;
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
