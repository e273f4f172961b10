package selnezo.libs.com.quarenia.commoncomponent.sa.timestamp;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Resultado de la verificaci&oacute;n de un sello de tiempo.
 */
public class ResultVerifyTimeStampInfo {

	/** Datos del sello */
	private TimeStampInfo timeStampInfo;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Datos del sello
	 */
	public TimeStampInfo getTimeStampInfo() {
		return timeStampInfo;
	}

	/**
	 * @param timeStampInfo Datos del sello
	 */
	public void setTimeStampInfo(TimeStampInfo timeStampInfo) {
		this.timeStampInfo = timeStampInfo;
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

	/**
	 * Datos del sello en la forma que se transmite (los certificados en Base64).
	 *
	 * @return Datos del sello
	 */
	public TimeStampInfo getTimeStampInfoObject() {
		return timeStampInfo;
	}

	/**
	 * @param timeStampInfo Datos del sello
	 */
	public void setTimeStampInfoObject(TimeStampInfo timeStampInfo) {
		this.timeStampInfo = timeStampInfo;
	}
}
