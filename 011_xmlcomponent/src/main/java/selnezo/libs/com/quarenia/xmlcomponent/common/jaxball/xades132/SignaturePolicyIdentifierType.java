package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Pol&iacute;tica de firma (<code>SignaturePolicyIdentifier</code>): identificada o impl&iacute;cita.
 */
public interface SignaturePolicyIdentifierType {
}
