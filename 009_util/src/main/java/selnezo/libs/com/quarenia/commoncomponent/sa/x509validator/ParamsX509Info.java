package selnezo.libs.com.quarenia.commoncomponent.sa.x509validator;

/**
 * Certificados a validar.
 */
public class ParamsX509Info {

	/** Certificados (Base64), el primero el del firmante */
	private String[] certArray;

	/** Indica si se incluyen las respuestas de revocaci&oacute;n */
	private boolean includeRevocationInfo;

	/** Indica si no se registra la validaci&oacute;n para no repudio */
	private boolean notUseRepudation;

	/**
	 * @return Certificados (Base64), el primero el del firmante
	 */
	public String[] getCertArray() {
		return certArray;
	}

	/**
	 * @param certArray Certificados (Base64), el primero el del firmante
	 */
	public void setCertArray(String[] certArray) {
		this.certArray = certArray;
	}

	/**
	 * @return Indica si se incluyen las respuestas de revocaci&oacute;n
	 */
	public boolean getIncludeRevocationInfo() {
		return includeRevocationInfo;
	}

	/**
	 * @param includeRevocationInfo Indica si se incluyen las respuestas de revocaci&oacute;n
	 */
	public void setIncludeRevocationInfo(boolean includeRevocationInfo) {
		this.includeRevocationInfo = includeRevocationInfo;
	}

	/**
	 * @return Indica si no se registra la validaci&oacute;n para no repudio
	 */
	public boolean getNotUseRepudation() {
		return notUseRepudation;
	}

	/**
	 * @param notUseRepudation Indica si no se registra la validaci&oacute;n para no repudio
	 */
	public void setNotUseRepudation(boolean notUseRepudation) {
		this.notUseRepudation = notUseRepudation;
	}
}
