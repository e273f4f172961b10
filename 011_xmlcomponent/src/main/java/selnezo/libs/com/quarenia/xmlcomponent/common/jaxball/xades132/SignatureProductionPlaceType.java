package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Lugar de la firma (<code>SignatureProductionPlace</code>).
 */
public interface SignatureProductionPlaceType {

	/**
	 * @return Elemento <code>City</code>
	 */
	public String getCity();

	/**
	 * @param value Elemento <code>City</code>
	 */
	public void setCity(String value);

	/**
	 * @return Elemento <code>StateOrProvince</code>
	 */
	public String getStateOrProvince();

	/**
	 * @param value Elemento <code>StateOrProvince</code>
	 */
	public void setStateOrProvince(String value);

	/**
	 * @return Elemento <code>PostalCode</code>
	 */
	public String getPostalCode();

	/**
	 * @param value Elemento <code>PostalCode</code>
	 */
	public void setPostalCode(String value);

	/**
	 * @return Elemento <code>CountryName</code>
	 */
	public String getCountryName();

	/**
	 * @param value Elemento <code>CountryName</code>
	 */
	public void setCountryName(String value);
}
