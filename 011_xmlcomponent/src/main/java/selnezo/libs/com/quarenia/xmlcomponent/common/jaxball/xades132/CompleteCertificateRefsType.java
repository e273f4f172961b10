package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencias a los certificados de la cadena (<code>CompleteCertificateRefs</code>).
 */
public interface CompleteCertificateRefsType {

	/**
	 * @return Elemento <code>CertRefs</code>
	 */
	public CertIDListType getCertRefs();

	/**
	 * @param value Elemento <code>CertRefs</code>
	 */
	public void setCertRefs(CertIDListType value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
