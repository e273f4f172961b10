package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencia a una CRL.
 */
public interface CRLRefType {

	/**
	 * @return Elemento <code>DigestAlgAndValue</code>
	 */
	public DigestAlgAndValueType getDigestAlgAndValue();

	/**
	 * @param value Elemento <code>DigestAlgAndValue</code>
	 */
	public void setDigestAlgAndValue(DigestAlgAndValueType value);

	/**
	 * @return Elemento <code>CRLIdentifier</code>
	 */
	public CRLIdentifierType getCRLIdentifier();

	/**
	 * @param value Elemento <code>CRLIdentifier</code>
	 */
	public void setCRLIdentifier(CRLIdentifierType value);
}
