package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Contrafirma (<code>CounterSignature</code>).
 */
public interface CounterSignatureType {
}
