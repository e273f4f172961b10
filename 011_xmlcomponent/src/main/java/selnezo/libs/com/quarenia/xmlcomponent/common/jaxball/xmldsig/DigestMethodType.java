package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Algoritmo de resumen (<code>ds:DigestMethod</code>).
 */
public interface DigestMethodType {

	/**
	 * @return Atributo <code>Algorithm</code>
	 */
	public String getAlgorithm();
}
