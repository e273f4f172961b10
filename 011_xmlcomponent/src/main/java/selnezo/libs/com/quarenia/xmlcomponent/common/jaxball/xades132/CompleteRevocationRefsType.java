package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencias a los datos de revocaci&oacute;n (<code>CompleteRevocationRefs</code>).
 */
public interface CompleteRevocationRefsType {

	/**
	 * @return Elemento <code>CRLRefs</code>
	 */
	public CRLRefsType getCRLRefs();

	/**
	 * @param value Elemento <code>CRLRefs</code>
	 */
	public void setCRLRefs(CRLRefsType value);

	/**
	 * @return Elemento <code>OCSPRefs</code>
	 */
	public OCSPRefsType getOCSPRefs();

	/**
	 * @param value Elemento <code>OCSPRefs</code>
	 */
	public void setOCSPRefs(OCSPRefsType value);

	/**
	 * @return Elemento <code>OtherRefs</code>
	 */
	public OtherCertStatusRefsType getOtherRefs();

	/**
	 * @param value Elemento <code>OtherRefs</code>
	 */
	public void setOtherRefs(OtherCertStatusRefsType value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
