package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.support;

/**
 * Extension IssuingDistributionPoint de una CRL (RFC 5280, 5.2.5)
 */
public class IssuingDistributionPoint {

	/**
	 * La CRL es indirecta: la firma una entidad distinta del emisor de los certificados
	 */
	public boolean indirectCRL;

	/**
	 * @param idp Extension decodificada
	 */
	public IssuingDistributionPoint(org.bouncycastle.asn1.x509.IssuingDistributionPoint idp) {
		this.indirectCRL = idp.isIndirectCRL();
	}
}
