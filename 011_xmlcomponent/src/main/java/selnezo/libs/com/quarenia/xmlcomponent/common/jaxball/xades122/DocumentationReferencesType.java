package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Referencias a la documentaci&oacute;n de un objeto.
 */
public interface DocumentationReferencesType {
}
