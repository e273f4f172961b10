package selnezo.libs.com.quarenia.xmlcomponent.sa.signature;

/**
 * Referencia a firmar cuyo resumen se ha calculado fuera del componente (firma por hash).
 */
public class ParamsReferenceInfo {

	/** Identificador (atributo Id) de la referencia */
	private String referenceID;

	/** URI de los datos referenciados */
	private String referenceUri;

	/** Tipo (atributo Type) de la referencia */
	private String referenceType;

	/** Algoritmos de las transformaciones aplicadas a los datos */
	private String[] transforms;

	/** Par&aacute;metros de cada transformaci&oacute;n (p.ej. la expresi&oacute;n XPath) */
	private String[] transformsParams;

	/** Algoritmo del resumen: 1 SHA-1, 2 MD5, 15 SHA-256, 18 SHA-512 */
	private Long digestAlgorithm;

	/** Resumen de los datos transformados */
	private byte[] digestValueInDEREncoding;

	/**
	 * @return Identificador (atributo Id) de la referencia
	 */
	public String getReferenceID() {
		return referenceID;
	}

	/**
	 * @param referenceID Identificador (atributo Id) de la referencia
	 */
	public void setReferenceID(String referenceID) {
		this.referenceID = referenceID;
	}

	/**
	 * @return URI de los datos referenciados
	 */
	public String getReferenceUri() {
		return referenceUri;
	}

	/**
	 * @param referenceUri URI de los datos referenciados
	 */
	public void setReferenceUri(String referenceUri) {
		this.referenceUri = referenceUri;
	}

	/**
	 * @return Tipo (atributo Type) de la referencia
	 */
	public String getReferenceType() {
		return referenceType;
	}

	/**
	 * @param referenceType Tipo (atributo Type) de la referencia
	 */
	public void setReferenceType(String referenceType) {
		this.referenceType = referenceType;
	}

	/**
	 * @return Algoritmos de las transformaciones aplicadas a los datos
	 */
	public String[] getTransforms() {
		return transforms;
	}

	/**
	 * @param transforms Algoritmos de las transformaciones aplicadas a los datos
	 */
	public void setTransforms(String[] transforms) {
		this.transforms = transforms;
	}

	/**
	 * @return Par&aacute;metros de cada transformaci&oacute;n (p.ej. la expresi&oacute;n XPath)
	 */
	public String[] getTransformsParams() {
		return transformsParams;
	}

	/**
	 * @param transformsParams Par&aacute;metros de cada transformaci&oacute;n (p.ej. la expresi&oacute;n XPath)
	 */
	public void setTransformsParams(String[] transformsParams) {
		this.transformsParams = transformsParams;
	}

	/**
	 * @return Algoritmo del resumen: 1 SHA-1, 2 MD5, 15 SHA-256, 18 SHA-512
	 */
	public Long getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * @param digestAlgorithm Algoritmo del resumen: 1 SHA-1, 2 MD5, 15 SHA-256, 18 SHA-512
	 */
	public void setDigestAlgorithm(Long digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * @return Resumen de los datos transformados
	 */
	public byte[] getDigestValueInDEREncoding() {
		return digestValueInDEREncoding;
	}

	/**
	 * @param digestValueInDEREncoding Resumen de los datos transformados
	 */
	public void setDigestValueInDEREncoding(byte[] digestValueInDEREncoding) {
		this.digestValueInDEREncoding = digestValueInDEREncoding;
	}
}
