package selnezo.libs.com.quarenia.commoncomponent.sa.timestamp;

import java.util.ArrayList;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Resultado de la verificaci&oacute;n de varios sellos de tiempo.
 */
public class ResultVerifyTimeStampInfoSet {

	/** Resultado de cada sello (ResultVerifyTimeStampInfo) */
	private ArrayList arrayList = new ArrayList();

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * Constructor.
	 */
	public ResultVerifyTimeStampInfoSet() {
		super();
	}

	/**
	 * @param arrayList Resultado de cada sello (ResultVerifyTimeStampInfo)
	 */
	public ResultVerifyTimeStampInfoSet(ArrayList arrayList) {
		this.arrayList = arrayList;
	}

	/**
	 * @return Resultado de cada sello (ResultVerifyTimeStampInfo)
	 */
	public ArrayList getArrayList() {
		return arrayList;
	}

	/**
	 * @param arrayList Resultado de cada sello (ResultVerifyTimeStampInfo)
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
