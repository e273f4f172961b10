package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Identificador (URI u OID con su calificador).
 */
public interface IdentifierType {

	/**
	 * @return Contenido del elemento
	 */
	public String getValue();

	/**
	 * @param value Contenido del elemento
	 */
	public void setValue(String value);

	/**
	 * @return Atributo <code>Qualifier</code>
	 */
	public QualifierType getQualifier();

	/**
	 * @param value Atributo <code>Qualifier</code>
	 */
	public void setQualifier(QualifierType value);
}
