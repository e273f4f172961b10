package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Subtipo al que actualizar una firma.
 */
public class ResultSubtypeInfo {

	/** Subtipo */
	private Integer subtype;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Subtipo
	 */
	public Integer getSubtype() {
		return subtype;
	}

	/**
	 * @param subtype Subtipo
	 */
	public void setSubtype(Integer subtype) {
		this.subtype = subtype;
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
