package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Referencia a una respuesta OCSP.
 */
public interface OCSPRefType {

	/**
	 * @return Elemento <code>OCSPIdentifier</code>
	 */
	public OCSPIdentifierType getOCSPIdentifier();

	/**
	 * @param value Elemento <code>OCSPIdentifier</code>
	 */
	public void setOCSPIdentifier(OCSPIdentifierType value);

	/**
	 * @return Elemento <code>DigestAlgAndValue</code>
	 */
	public DigestAlgAndValueType getDigestAlgAndValue();

	/**
	 * @param value Elemento <code>DigestAlgAndValue</code>
	 */
	public void setDigestAlgAndValue(DigestAlgAndValueType value);
}
