package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.TransformsType;

/**
 * Identificaci&oacute;n expl&iacute;cita de la pol&iacute;tica de firma (<code>SignaturePolicyId</code>).
 */
public interface SignaturePolicyIdType {

	/**
	 * @return Elemento <code>SigPolicyId</code>
	 */
	public ObjectIdentifierType getSigPolicyId();

	/**
	 * @param value Elemento <code>SigPolicyId</code>
	 */
	public void setSigPolicyId(ObjectIdentifierType value);

	/**
	 * @return Elemento <code>ds:Transforms</code>
	 */
	public TransformsType getTransforms();

	/**
	 * @param value Elemento <code>ds:Transforms</code>
	 */
	public void setTransforms(TransformsType value);

	/**
	 * @return Elemento <code>SigPolicyHash</code>
	 */
	public DigestAlgAndValueType getSigPolicyHash();

	/**
	 * @param value Elemento <code>SigPolicyHash</code>
	 */
	public void setSigPolicyHash(DigestAlgAndValueType value);

	/**
	 * @return Elemento <code>SigPolicyQualifiers</code>
	 */
	public SigPolicyQualifiersListType getSigPolicyQualifiers();

	/**
	 * @param value Elemento <code>SigPolicyQualifiers</code>
	 */
	public void setSigPolicyQualifiers(SigPolicyQualifiersListType value);
}
