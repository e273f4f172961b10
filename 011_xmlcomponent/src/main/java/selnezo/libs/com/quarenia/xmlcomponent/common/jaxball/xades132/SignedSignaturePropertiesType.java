package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Propiedades firmadas de la firma (<code>SignedSignatureProperties</code>).
 */
public interface SignedSignaturePropertiesType {

	/**
	 * @return Elemento <code>SigningTime</code>
	 */
	public XMLGregorianCalendar getSigningTime();

	/**
	 * @param value Elemento <code>SigningTime</code>
	 */
	public void setSigningTime(XMLGregorianCalendar value);

	/**
	 * @return Elemento <code>SigningCertificate</code>
	 */
	public CertIDListType getSigningCertificate();

	/**
	 * @param value Elemento <code>SigningCertificate</code>
	 */
	public void setSigningCertificate(CertIDListType value);

	/**
	 * @return Elemento <code>SignaturePolicyIdentifier</code>
	 */
	public SignaturePolicyIdentifierType getSignaturePolicyIdentifier();

	/**
	 * @param value Elemento <code>SignaturePolicyIdentifier</code>
	 */
	public void setSignaturePolicyIdentifier(SignaturePolicyIdentifierType value);

	/**
	 * @return Elemento <code>SignatureProductionPlace</code>
	 */
	public SignatureProductionPlaceType getSignatureProductionPlace();

	/**
	 * @param value Elemento <code>SignatureProductionPlace</code>
	 */
	public void setSignatureProductionPlace(SignatureProductionPlaceType value);

	/**
	 * @return Elemento <code>SignerRole</code>
	 */
	public SignerRoleType getSignerRole();

	/**
	 * @param value Elemento <code>SignerRole</code>
	 */
	public void setSignerRole(SignerRoleType value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
