package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencias a la documentaci&oacute;n de un objeto.
 */
public interface DocumentationReferencesType {
}
