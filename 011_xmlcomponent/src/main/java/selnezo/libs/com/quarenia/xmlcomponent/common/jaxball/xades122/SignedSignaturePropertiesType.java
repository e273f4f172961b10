package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Propiedades firmadas de la firma (<code>SignedSignatureProperties</code>).
 */
public interface SignedSignaturePropertiesType {

	/**
	 * @return Elemento <code>SigningCertificate</code>
	 */
	public CertIDListType getSigningCertificate();
}
