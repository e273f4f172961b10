package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Lugar de la firma (<code>SignatureProductionPlace</code>).
 */
public interface SignatureProductionPlaceType {
}
