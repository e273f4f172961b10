package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Propiedades no firmadas de los datos (<code>UnsignedDataObjectProperties</code>).
 */
public interface UnsignedDataObjectPropertiesType {
}
