package selnezo.libs.com.quarenia.commoncomponent.sa.timestamp;

/**
 * Par&aacute;metros de la solicitud de un sello de tiempo.
 */
public class ParamsGenerateTimeStampInfo {

	/** Datos a sellar (Base64) */
	private String dataToStampEncodedInBase64;

	/** Algoritmo de resumen (1 SHA-1, 2 MD5, 15 SHA-256, 18 SHA-512; <code>null</code> el configurado) */
	private Long digestAlgorithm;

	/** URL de la TSA (<code>null</code> la configurada) */
	private String tsaUrl;

	/** OID de la pol&iacute;tica a solicitar (<code>null</code> la configurada) */
	private String tsaPolicy;

	/** Indica si se pide que el sello incluya el certificado de la TSA */
	private boolean certReq = true;

	/**
	 * @return Datos a sellar (Base64)
	 */
	public String getDataToStampEncodedInBase64() {
		return dataToStampEncodedInBase64;
	}

	/**
	 * @param dataToStampEncodedInBase64 Datos a sellar (Base64)
	 */
	public void setDataToStampEncodedInBase64(String dataToStampEncodedInBase64) {
		this.dataToStampEncodedInBase64 = dataToStampEncodedInBase64;
	}

	/**
	 * @return Algoritmo de resumen (1 SHA-1, 2 MD5, 15 SHA-256, 18 SHA-512; <code>null</code> el configurado)
	 */
	public Long getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * @param digestAlgorithm Algoritmo de resumen (1 SHA-1, 2 MD5, 15 SHA-256, 18 SHA-512; <code>null</code> el configurado)
	 */
	public void setDigestAlgorithm(Long digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * @return URL de la TSA (<code>null</code> la configurada)
	 */
	public String getTsaUrl() {
		return tsaUrl;
	}

	/**
	 * @param tsaUrl URL de la TSA (<code>null</code> la configurada)
	 */
	public void setTsaUrl(String tsaUrl) {
		this.tsaUrl = tsaUrl;
	}

	/**
	 * @return OID de la pol&iacute;tica a solicitar (<code>null</code> la configurada)
	 */
	public String getTsaPolicy() {
		return tsaPolicy;
	}

	/**
	 * @param tsaPolicy OID de la pol&iacute;tica a solicitar (<code>null</code> la configurada)
	 */
	public void setTsaPolicy(String tsaPolicy) {
		this.tsaPolicy = tsaPolicy;
	}

	/**
	 * @return Indica si se pide que el sello incluya el certificado de la TSA
	 */
	public boolean getCertReq() {
		return certReq;
	}

	/**
	 * @param certReq Indica si se pide que el sello incluya el certificado de la TSA
	 */
	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}
}
