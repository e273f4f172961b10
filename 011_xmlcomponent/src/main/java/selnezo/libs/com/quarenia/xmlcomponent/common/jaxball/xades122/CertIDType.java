package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.X509IssuerSerialType;

/**
 * Referencia a un certificado: resumen, emisor y n&uacute;mero de serie (<code>Cert</code>).
 */
public interface CertIDType {

	/**
	 * @return Elemento <code>CertDigest</code>
	 */
	public DigestAlgAndValueType getCertDigest();

	/**
	 * @return Elemento <code>IssuerSerial</code>
	 */
	public X509IssuerSerialType getIssuerSerial();
}
