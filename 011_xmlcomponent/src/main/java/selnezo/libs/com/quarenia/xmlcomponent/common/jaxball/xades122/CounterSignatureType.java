package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Contrafirma (<code>CounterSignature</code>).
 */
public interface CounterSignatureType {
}
