package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Pol&iacute;tica de firma (<code>SignaturePolicyIdentifier</code>): identificada o impl&iacute;cita.
 */
public interface SignaturePolicyIdentifierType {

	/**
	 * @return Elemento <code>SignaturePolicyId</code>
	 */
	public SignaturePolicyIdType getSignaturePolicyId();

	/**
	 * @param value Elemento <code>SignaturePolicyId</code>
	 */
	public void setSignaturePolicyId(SignaturePolicyIdType value);

	/**
	 * @return Elemento <code>SignaturePolicyImplied</code>
	 */
	public Object getSignaturePolicyImplied();

	/**
	 * @param value Elemento <code>SignaturePolicyImplied</code>
	 */
	public void setSignaturePolicyImplied(Object value);
}
