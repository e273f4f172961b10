package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.smimeattributes;

/**
 * PolicyInformation (RFC 5280) de la extension de politicas de certificado y
 * del atributo S/MIME de politica de firma: el identificador de la politica.
 */
public class PolicyInformation {

	private final String policyIdentifier;

	/**
	 * @param policyIdentifier OID de la politica en forma de puntos.
	 */
	public PolicyInformation(String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}

	/**
	 * @return el OID de la politica en forma de puntos.
	 */
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}
}
