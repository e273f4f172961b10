package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Contenido libre (texto y elementos).
 */
public interface AnyType {
}
