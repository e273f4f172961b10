package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Documento firmado extra&iacute;do de una firma.
 */
public class ResultFinalDocumentInfo {

	/** Documento */
	private byte[] data;

	/** Formato de la firma */
	private String signatureFormat;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Documento
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @param data Documento
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * @return Formato de la firma
	 */
	public String getSignatureFormat() {
		return signatureFormat;
	}

	/**
	 * @param signatureFormat Formato de la firma
	 */
	public void setSignatureFormat(String signatureFormat) {
		this.signatureFormat = signatureFormat;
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
