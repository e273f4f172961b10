package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Propiedades firmadas de los datos (<code>SignedDataObjectProperties</code>).
 */
public interface SignedDataObjectPropertiesType {
}
