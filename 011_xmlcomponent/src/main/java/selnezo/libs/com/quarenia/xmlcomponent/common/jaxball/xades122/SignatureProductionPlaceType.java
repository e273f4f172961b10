package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Lugar de la firma (<code>SignatureProductionPlace</code>).
 */
public interface SignatureProductionPlaceType {
}
