package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencia a un dato sellado (<code>Include</code>).
 */
public interface IncludeType {

	/**
	 * @return Atributo <code>URI</code>
	 */
	public String getURI();

	/**
	 * @param value Atributo <code>URI</code>
	 */
	public void setURI(String value);

	/**
	 * @return Atributo <code>referencedData</code>
	 */
	public Boolean isReferencedData();

	/**
	 * @param value Atributo <code>referencedData</code>
	 */
	public void setReferencedData(Boolean value);
}
