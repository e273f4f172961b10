package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfoSet;

/**
 * Resultado del resellado (sello de archivo) de una firma AdES.
 */
public class ResultRestampingAdESInfo {

	/** Firma resellada (Base64) */
	private String restampedSignatureEncodedInBase64;

	/** Sellos generados */
	private ResultGenerateTimeStampInfoSet resultGenerateTimeStampInfoSet;

	/** Verificaci&oacute;n de la firma resellada */
	private ResultVerifyInfoSet resultVerifyInfoSet;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Firma resellada (Base64)
	 */
	public String getRestampedSignatureEncodedInBase64() {
		return restampedSignatureEncodedInBase64;
	}

	/**
	 * @param restampedSignatureEncodedInBase64 Firma resellada (Base64)
	 */
	public void setRestampedSignatureEncodedInBase64(String restampedSignatureEncodedInBase64) {
		this.restampedSignatureEncodedInBase64 = restampedSignatureEncodedInBase64;
	}

	/**
	 * @return Sellos generados
	 */
	public ResultGenerateTimeStampInfoSet getResultGenerateTimeStampInfoSet() {
		return resultGenerateTimeStampInfoSet;
	}

	/**
	 * @param resultGenerateTimeStampInfoSet Sellos generados
	 */
	public void setResultGenerateTimeStampInfoSet(ResultGenerateTimeStampInfoSet resultGenerateTimeStampInfoSet) {
		this.resultGenerateTimeStampInfoSet = resultGenerateTimeStampInfoSet;
	}

	/**
	 * @return Verificaci&oacute;n de la firma resellada
	 */
	public ResultVerifyInfoSet getResultVerifyInfoSet() {
		return resultVerifyInfoSet;
	}

	/**
	 * @param resultVerifyInfoSet Verificaci&oacute;n de la firma resellada
	 */
	public void setResultVerifyInfoSet(ResultVerifyInfoSet resultVerifyInfoSet) {
		this.resultVerifyInfoSet = resultVerifyInfoSet;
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
