package selnezo.libs.com.quarenia.xmlcomponent.sa.signature;

import java.util.ArrayList;
import java.util.List;

/**
 * Pol&iacute;tica de firma (SignaturePolicyIdentifier) de una firma XAdES-EPES.
 */
public class ParamsXAdESPolicyInfo {

	/** Identificador (OID o URI) de la pol&iacute;tica, o <code>SignaturePolicyIdentifierWrapper.POLICY_IMPLIED</code> */
	private String policyIdentifier;

	/** Descripci&oacute;n de la pol&iacute;tica */
	private String policyDescription;

	/** URI del documento de la pol&iacute;tica */
	private String policyURI;

	/** Resumen del documento de la pol&iacute;tica */
	private byte[] precalculatedPolicyHash;

	/** URI del algoritmo del resumen del documento de la pol&iacute;tica */
	private String precalculatedPolicyHashAlgorithm;

	/** Indica si el resumen se calcula sobre el documento XML de la pol&iacute;tica */
	private boolean isHashFromXml;

	/** Calificadores de la pol&iacute;tica (<code>ParamsXAdESPolicyQualifier</code>) */
	private List sigPolicyQualifiers = new ArrayList();

	/**
	 * @return Identificador (OID o URI) de la pol&iacute;tica, o <code>SignaturePolicyIdentifierWrapper.POLICY_IMPLIED</code>
	 */
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}

	/**
	 * @param policyIdentifier Identificador (OID o URI) de la pol&iacute;tica, o <code>SignaturePolicyIdentifierWrapper.POLICY_IMPLIED</code>
	 */
	public void setPolicyIdentifier(String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}

	/**
	 * @return Descripci&oacute;n de la pol&iacute;tica
	 */
	public String getPolicyDescription() {
		return policyDescription;
	}

	/**
	 * @param policyDescription Descripci&oacute;n de la pol&iacute;tica
	 */
	public void setPolicyDescription(String policyDescription) {
		this.policyDescription = policyDescription;
	}

	/**
	 * @return URI del documento de la pol&iacute;tica
	 */
	public String getPolicyURI() {
		return policyURI;
	}

	/**
	 * @param policyURI URI del documento de la pol&iacute;tica
	 */
	public void setPolicyURI(String policyURI) {
		this.policyURI = policyURI;
	}

	/**
	 * @return Resumen del documento de la pol&iacute;tica
	 */
	public byte[] getPrecalculatedPolicyHash() {
		return precalculatedPolicyHash;
	}

	/**
	 * @param precalculatedPolicyHash Resumen del documento de la pol&iacute;tica
	 */
	public void setPrecalculatedPolicyHash(byte[] precalculatedPolicyHash) {
		this.precalculatedPolicyHash = precalculatedPolicyHash;
	}

	/**
	 * @return URI del algoritmo del resumen del documento de la pol&iacute;tica
	 */
	public String getPrecalculatedPolicyHashAlgorithm() {
		return precalculatedPolicyHashAlgorithm;
	}

	/**
	 * @param precalculatedPolicyHashAlgorithm URI del algoritmo del resumen del documento de la pol&iacute;tica
	 */
	public void setPrecalculatedPolicyHashAlgorithm(String precalculatedPolicyHashAlgorithm) {
		this.precalculatedPolicyHashAlgorithm = precalculatedPolicyHashAlgorithm;
	}

	/**
	 * @return Indica si el resumen se calcula sobre el documento XML de la pol&iacute;tica
	 */
	public boolean getIsHashFromXml() {
		return isHashFromXml;
	}

	/**
	 * @param isHashFromXml Indica si el resumen se calcula sobre el documento XML de la pol&iacute;tica
	 */
	public void setIsHashFromXml(boolean isHashFromXml) {
		this.isHashFromXml = isHashFromXml;
	}

	/**
	 * @return Calificadores de la pol&iacute;tica (<code>ParamsXAdESPolicyQualifier</code>)
	 */
	public List getSigPolicyQualifiers() {
		return sigPolicyQualifiers;
	}

	/**
	 * @param sigPolicyQualifiers Calificadores de la pol&iacute;tica (<code>ParamsXAdESPolicyQualifier</code>)
	 */
	public void setSigPolicyQualifiers(List sigPolicyQualifiers) {
		this.sigPolicyQualifiers = sigPolicyQualifiers;
	}
}
