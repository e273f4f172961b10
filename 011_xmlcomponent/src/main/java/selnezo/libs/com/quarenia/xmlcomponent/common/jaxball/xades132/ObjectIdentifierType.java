package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Identificador de un objeto (pol&iacute;tica, compromiso, formato).
 */
public interface ObjectIdentifierType {
}
