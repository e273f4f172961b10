package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

import java.util.ArrayList;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Resultado de la verificaci&oacute;n de todos los firmantes.
 */
public class ResultVerifyInfoSet {

	/** Resultado de cada firmante (ResultVerifyInfo) */
	private ArrayList arrayList = new ArrayList();

	/** Firma actualizada (Base64) */
	private String signatureUpdatedEncodedInBase64;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * Constructor.
	 */
	public ResultVerifyInfoSet() {
		super();
	}

	/**
	 * @param arrayList Resultado de cada firmante (ResultVerifyInfo)
	 */
	public ResultVerifyInfoSet(ArrayList arrayList) {
		this.arrayList = arrayList;
	}

	/**
	 * @return Resultado de cada firmante (ResultVerifyInfo)
	 */
	public ArrayList getArrayList() {
		return arrayList;
	}

	/**
	 * @param arrayList Resultado de cada firmante (ResultVerifyInfo)
	 */
	public void setArrayList(ArrayList arrayList) {
		this.arrayList = arrayList;
	}

	/**
	 * @return Firma actualizada (Base64)
	 */
	public String getSignatureUpdatedEncodedInBase64() {
		return signatureUpdatedEncodedInBase64;
	}

	/**
	 * @param signatureUpdatedEncodedInBase64 Firma actualizada (Base64)
	 */
	public void setSignatureUpdatedEncodedInBase64(String signatureUpdatedEncodedInBase64) {
		this.signatureUpdatedEncodedInBase64 = signatureUpdatedEncodedInBase64;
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
