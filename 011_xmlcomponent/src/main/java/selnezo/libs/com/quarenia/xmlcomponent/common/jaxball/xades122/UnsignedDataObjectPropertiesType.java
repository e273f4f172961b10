package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Propiedades no firmadas de los datos (<code>UnsignedDataObjectProperties</code>).
 */
public interface UnsignedDataObjectPropertiesType {
}
