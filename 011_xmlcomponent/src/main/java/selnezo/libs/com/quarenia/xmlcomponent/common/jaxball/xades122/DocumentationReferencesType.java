package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import java.util.List;

/**
 * Referencias a la documentaci&oacute;n de un objeto.
 */
public interface DocumentationReferencesType {

	/**
	 * @return Elementos <code>DocumentationReference</code> (lista viva: se modifica directamente)
	 */
	public List<String> getDocumentationReference();
}
