package selnezo.libs.com.quarenia.commoncomponent.sa.timestamp;

import java.util.Date;

/**
 * Par&aacute;metros de la verificaci&oacute;n de un sello de tiempo.
 */
public class ParamsVerifyTimeStampInfo {

	/** Sello (TimeStampToken o TimeStampResp) en Base64 */
	private String timeStamp;

	/** Datos sellados (Base64) */
	private String originalDataSentToTimeStampEncodedInBase64;

	/** Indica si se comprueba que el sello corresponde a los datos */
	private boolean checkIntegrity;

	/** Indica si se comprueba la pol&iacute;tica del sello contra la configurada */
	private boolean verifyAgainstTsaClientPolicy;

	/** Fecha en la que se comprueba el certificado de la TSA (<code>null</code> la del sello) */
	private Date dateBaseTimeLine;

	/**
	 * @return Sello (TimeStampToken o TimeStampResp) en Base64
	 */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp Sello (TimeStampToken o TimeStampResp) en Base64
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * @return Datos sellados (Base64)
	 */
	public String getOriginalDataSentToTimeStampEncodedInBase64() {
		return originalDataSentToTimeStampEncodedInBase64;
	}

	/**
	 * @param originalDataSentToTimeStampEncodedInBase64 Datos sellados (Base64)
	 */
	public void setOriginalDataSentToTimeStampEncodedInBase64(String originalDataSentToTimeStampEncodedInBase64) {
		this.originalDataSentToTimeStampEncodedInBase64 = originalDataSentToTimeStampEncodedInBase64;
	}

	/**
	 * @return Indica si se comprueba que el sello corresponde a los datos
	 */
	public boolean getCheckIntegrity() {
		return checkIntegrity;
	}

	/**
	 * @param checkIntegrity Indica si se comprueba que el sello corresponde a los datos
	 */
	public void setCheckIntegrity(boolean checkIntegrity) {
		this.checkIntegrity = checkIntegrity;
	}

	/**
	 * @return Indica si se comprueba la pol&iacute;tica del sello contra la configurada
	 */
	public boolean getVerifyAgainstTsaClientPolicy() {
		return verifyAgainstTsaClientPolicy;
	}

	/**
	 * @param verifyAgainstTsaClientPolicy Indica si se comprueba la pol&iacute;tica del sello contra la configurada
	 */
	public void setVerifyAgainstTsaClientPolicy(boolean verifyAgainstTsaClientPolicy) {
		this.verifyAgainstTsaClientPolicy = verifyAgainstTsaClientPolicy;
	}

	/**
	 * @return Fecha en la que se comprueba el certificado de la TSA (<code>null</code> la del sello)
	 */
	public Date getDateBaseTimeLine() {
		return dateBaseTimeLine;
	}

	/**
	 * @param dateBaseTimeLine Fecha en la que se comprueba el certificado de la TSA (<code>null</code> la del sello)
	 */
	public void setDateBaseTimeLine(Date dateBaseTimeLine) {
		this.dateBaseTimeLine = dateBaseTimeLine;
	}
}
