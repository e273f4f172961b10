package selnezo.libs.com.quarenia.commoncomponent.sa.x509validator;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Certificados y claves privadas con los que firmar.
 */
public class SignCertsIntermediateInformation {

	/** Certificados de firma */
	private X509Certificate[] objArrayX509Certificate;

	/** Claves privadas de firma */
	private PrivateKey[] objArrayPrivateKey;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Certificados de firma
	 */
	public X509Certificate[] getObjArrayX509Certificate() {
		return objArrayX509Certificate;
	}

	/**
	 * @param objArrayX509Certificate Certificados de firma
	 */
	public void setObjArrayX509Certificate(X509Certificate[] objArrayX509Certificate) {
		this.objArrayX509Certificate = objArrayX509Certificate;
	}

	/**
	 * @return Claves privadas de firma
	 */
	public PrivateKey[] getObjArrayPrivateKey() {
		return objArrayPrivateKey;
	}

	/**
	 * @param objArrayPrivateKey Claves privadas de firma
	 */
	public void setObjArrayPrivateKey(PrivateKey[] objArrayPrivateKey) {
		this.objArrayPrivateKey = objArrayPrivateKey;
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
