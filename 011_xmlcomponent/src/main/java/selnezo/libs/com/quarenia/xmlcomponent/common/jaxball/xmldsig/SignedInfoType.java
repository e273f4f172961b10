package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Informaci&oacute;n firmada (<code>ds:SignedInfo</code>).
 */
public interface SignedInfoType {

	/**
	 * @return Elemento <code>CanonicalizationMethod</code>
	 */
	public CanonicalizationMethodType getCanonicalizationMethod();

	/**
	 * @param value Elemento <code>CanonicalizationMethod</code>
	 */
	public void setCanonicalizationMethod(CanonicalizationMethodType value);

	/**
	 * @return Elemento <code>SignatureMethod</code>
	 */
	public SignatureMethodType getSignatureMethod();

	/**
	 * @param value Elemento <code>SignatureMethod</code>
	 */
	public void setSignatureMethod(SignatureMethodType value);

	/**
	 * @return Elementos <code>Reference</code> (lista viva: se modifica directamente)
	 */
	public List<ReferenceType> getReference();

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
