package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;

/**
 * Contrafirma (<code>CounterSignature</code>).
 */
public interface CounterSignatureType {

	/**
	 * @return Elemento <code>ds:Signature</code>
	 */
	public SignatureType getSignature();

	/**
	 * @param value Elemento <code>ds:Signature</code>
	 */
	public void setSignature(SignatureType value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
