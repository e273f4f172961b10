package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Identificaci&oacute;n expl&iacute;cita de la pol&iacute;tica de firma (<code>SignaturePolicyId</code>).
 */
public interface SignaturePolicyIdType {
}
