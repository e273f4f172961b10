package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Identificador de un objeto (pol&iacute;tica, compromiso, formato).
 */
public interface ObjectIdentifierType {
}
