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
	 * @return Atributo <code>referencedData</code>
	 */
	public Boolean isReferencedData();
}
