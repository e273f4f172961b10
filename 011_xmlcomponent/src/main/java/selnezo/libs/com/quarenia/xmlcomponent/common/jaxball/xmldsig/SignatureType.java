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
	 * @return Elemento <code>SignatureValue</code>
	 */
	public SignatureValueType getSignatureValue();

	/**
	 * @return Elemento <code>KeyInfo</code>
	 */
	public KeyInfoType getKeyInfo();

	/**
	 * @return Elementos <code>Object</code> (lista viva: se modifica directamente)
	 */
	public List<ObjectType> getObject();

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();
}
