package selnezo.libs.com.quarenia.commoncomponent.sa.timestamp;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Resultado de a&ntilde;adir un sello de tiempo a una firma.
 */
public class ResultSignatureWithTimeStampInfo {

	/** Firma con el sello (Base64) */
	private String signatureWithTimeStampEncodedInBase64;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Firma con el sello (Base64)
	 */
	public String getSignatureWithTimeStampEncodedInBase64() {
		return signatureWithTimeStampEncodedInBase64;
	}

	/**
	 * @param signatureWithTimeStampEncodedInBase64 Firma con el sello (Base64)
	 */
	public void setSignatureWithTimeStampEncodedInBase64(String signatureWithTimeStampEncodedInBase64) {
		this.signatureWithTimeStampEncodedInBase64 = signatureWithTimeStampEncodedInBase64;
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
