package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Contenido libre (texto y elementos).
 */
public interface AnyType {
}
