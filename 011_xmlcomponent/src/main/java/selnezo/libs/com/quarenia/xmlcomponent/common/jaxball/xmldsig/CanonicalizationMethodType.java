package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Algoritmo de canonicalizaci&oacute;n (<code>ds:CanonicalizationMethod</code>).
 */
public interface CanonicalizationMethodType {

	/**
	 * @return Atributo <code>Algorithm</code>
	 */
	public String getAlgorithm();
}
