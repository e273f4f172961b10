package selnezo.libs.com.quarenia.commoncomponent.sa.x509validator;

/**
 * Informaci&oacute;n de revocaci&oacute;n de un certificado: las CRLs y respuestas OCSP usadas y la
 * respuesta resultante.
 */
public class VerificationCertInfo {

	/** Certificado (Base64) */
	private String cert;

	/** Estado del certificado (c&oacute;digo de resultado; 0 v&aacute;lido) */
	private Integer state;

	/** CRLs usadas (Base64) */
	private String[] crlArray;

	/** Respuestas OCSP usadas (BasicOCSPResponse en Base64) */
	private String[] ocspArray;

	/** Respuesta de revocaci&oacute;n resultante */
	private RevocationResponseInfo response;

	/**
	 * @return Certificado (Base64)
	 */
	public String getCert() {
		return cert;
	}

	/**
	 * @param cert Certificado (Base64)
	 */
	public void setCert(String cert) {
		this.cert = cert;
	}

	/**
	 * @return Estado del certificado
	 */
	public Integer getState() {
		return state;
	}

	/**
	 * @param state Estado del certificado
	 */
	public void setState(Integer state) {
		this.state = state;
	}

	/**
	 * @return CRLs usadas (Base64)
	 */
	public String[] getCRLArray() {
		return crlArray;
	}

	/**
	 * @param crlArray CRLs usadas (Base64)
	 */
	public void setCRLArray(String[] crlArray) {
		this.crlArray = crlArray;
	}

	/**
	 * @return Respuestas OCSP usadas (Base64)
	 */
	public String[] getOCSPArray() {
		return ocspArray;
	}

	/**
	 * @param ocspArray Respuestas OCSP usadas (Base64)
	 */
	public void setOCSPArray(String[] ocspArray) {
		this.ocspArray = ocspArray;
	}

	/**
	 * @return Respuesta de revocaci&oacute;n resultante
	 */
	public RevocationResponseInfo getResponse() {
		return response;
	}

	/**
	 * @param response Respuesta de revocaci&oacute;n resultante
	 */
	public void setResponse(RevocationResponseInfo response) {
		this.response = response;
	}
}
