package selnezo.libs.com.quarenia.xmlcomponent.sa.signature;

/**
 * Lugar de la firma (SignatureProductionPlace).
 */
public class ParamsXAdESLocationInfo {

	/** Ciudad */
	private String city;

	/** Provincia o estado */
	private String stateOrProvince;

	/** C&oacute;digo postal */
	private String postalCode;

	/** Pa&iacute;s */
	private String countryName;

	/**
	 * @return Ciudad
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @param city Ciudad
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return Provincia o estado
	 */
	public String getStateOrProvince() {
		return stateOrProvince;
	}

	/**
	 * @param stateOrProvince Provincia o estado
	 */
	public void setStateOrProvince(String stateOrProvince) {
		this.stateOrProvince = stateOrProvince;
	}

	/**
	 * @return C&oacute;digo postal
	 */
	public String getPostalCode() {
		return postalCode;
	}

	/**
	 * @param postalCode C&oacute;digo postal
	 */
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	/**
	 * @return Pa&iacute;s
	 */
	public String getCountryName() {
		return countryName;
	}

	/**
	 * @param countryName Pa&iacute;s
	 */
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
}
