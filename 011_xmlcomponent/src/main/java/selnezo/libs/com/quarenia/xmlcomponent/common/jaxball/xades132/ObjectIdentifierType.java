package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Identificador de un objeto (pol&iacute;tica, compromiso, formato).
 */
public interface ObjectIdentifierType {

	/**
	 * @return Elemento <code>Identifier</code>
	 */
	public IdentifierType getIdentifier();

	/**
	 * @param value Elemento <code>Identifier</code>
	 */
	public void setIdentifier(IdentifierType value);

	/**
	 * @return Elemento <code>Description</code>
	 */
	public String getDescription();

	/**
	 * @param value Elemento <code>Description</code>
	 */
	public void setDescription(String value);

	/**
	 * @return Elemento <code>DocumentationReferences</code>
	 */
	public DocumentationReferencesType getDocumentationReferences();

	/**
	 * @param value Elemento <code>DocumentationReferences</code>
	 */
	public void setDocumentationReferences(DocumentationReferencesType value);
}
