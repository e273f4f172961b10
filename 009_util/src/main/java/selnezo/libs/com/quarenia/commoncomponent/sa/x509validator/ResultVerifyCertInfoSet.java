package selnezo.libs.com.quarenia.commoncomponent.sa.x509validator;

import java.util.ArrayList;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Resultado de la validaci&oacute;n de los certificados de todos los firmantes.
 */
public class ResultVerifyCertInfoSet {

	/** Resultado de cada firmante (ResultVerifyCertInfo) */
	private ArrayList arrayList = new ArrayList();

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Resultado de cada firmante (ResultVerifyCertInfo)
	 */
	public ArrayList getArrayList() {
		return arrayList;
	}

	/**
	 * @param arrayList Resultado de cada firmante (ResultVerifyCertInfo)
	 */
	public void setArrayList(ArrayList arrayList) {
		this.arrayList = arrayList;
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
