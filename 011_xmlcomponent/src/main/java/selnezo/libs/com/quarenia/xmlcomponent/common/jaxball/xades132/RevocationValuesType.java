package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Datos de revocaci&oacute;n (<code>RevocationValues</code>).
 */
public interface RevocationValuesType {

	/**
	 * @return Elemento <code>CRLValues</code>
	 */
	public CRLValuesType getCRLValues();

	/**
	 * @param value Elemento <code>CRLValues</code>
	 */
	public void setCRLValues(CRLValuesType value);

	/**
	 * @return Elemento <code>OCSPValues</code>
	 */
	public OCSPValuesType getOCSPValues();

	/**
	 * @param value Elemento <code>OCSPValues</code>
	 */
	public void setOCSPValues(OCSPValuesType value);

	/**
	 * @return Elemento <code>OtherValues</code>
	 */
	public OtherCertStatusValuesType getOtherValues();

	/**
	 * @param value Elemento <code>OtherValues</code>
	 */
	public void setOtherValues(OtherCertStatusValuesType value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
