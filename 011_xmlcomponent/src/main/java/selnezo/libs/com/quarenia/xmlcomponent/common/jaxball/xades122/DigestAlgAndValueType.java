package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.DigestMethodType;

/**
 * Algoritmo y valor de un resumen.
 */
public interface DigestAlgAndValueType {

	/**
	 * @return Elemento <code>ds:DigestMethod</code>
	 */
	public DigestMethodType getDigestMethod();

	/**
	 * @return Elemento <code>ds:DigestValue</code>
	 */
	public byte[] getDigestValue();
}
