package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Firma XMLDSig (<code>ds:Signature</code>).
 */
public interface SignatureType {

	/**
	 * @return Elemento <code>SignedInfo</code>
	 */
	public SignedInfoType getSignedInfo();

	/**
	 * @param value Elemento <code>SignedInfo</code>
	 */
	public void setSignedInfo(SignedInfoType value);

	/**
	 * @return Elemento <code>SignatureValue</code>
	 */
	public SignatureValueType getSignatureValue();

	/**
	 * @param value Elemento <code>SignatureValue</code>
	 */
	public void setSignatureValue(SignatureValueType value);

	/**
	 * @return Elemento <code>KeyInfo</code>
	 */
	public KeyInfoType getKeyInfo();

	/**
	 * @param value Elemento <code>KeyInfo</code>
	 */
	public void setKeyInfo(KeyInfoType value);

	/**
	 * @return Elementos <code>Object</code> (lista viva: se modifica directamente)
	 */
	public List<ObjectType> getObject();

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
