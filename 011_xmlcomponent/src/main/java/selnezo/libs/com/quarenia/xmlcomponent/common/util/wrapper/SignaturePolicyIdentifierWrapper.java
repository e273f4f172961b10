package selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper;

/**
 * Propiedad <code>SignaturePolicyIdentifier</code> de XAdES: valores de los par&aacute;metros de la
 * pol&iacute;tica de firma (<code>ParamsXAdESPolicyInfo</code>) con significado propio.
 */
public class SignaturePolicyIdentifierWrapper {

	/**
	 * Identificador de pol&iacute;tica que pide una pol&iacute;tica impl&iacute;cita: la firma lleva
	 * <code>SignaturePolicyIdentifier/SignaturePolicyImplied</code> en lugar de <code>SignaturePolicyId</code>.
	 */
	public static final String POLICY_IMPLIED = "SignaturePolicyImplied";
}
