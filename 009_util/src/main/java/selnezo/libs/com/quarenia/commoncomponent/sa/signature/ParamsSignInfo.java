package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

/**
 * Par&aacute;metros comunes de una operaci&oacute;n de firma.
 */
public class ParamsSignInfo {

	/** Certificados con los que firmar (identificadores de la aplicaci&oacute;n) */
	private String[] signatureCertificates;

	/** Indica si se incluye sello de tiempo */
	private boolean timeStamp;

	/** Verificaci&oacute;n de los certificados de firma: 0 ninguna, 1 el certificado, 2 la cadena completa */
	private Integer verifySigningCerts = Integer.valueOf(0);

	/** Certificados que se incluyen en la firma: 1 el de firma, 2 la cadena completa */
	private Integer attachedCertPathLength = Integer.valueOf(1);

	/**
	 * @return Certificados con los que firmar (identificadores de la aplicaci&oacute;n)
	 */
	public String[] getSignatureCertificates() {
		return signatureCertificates;
	}

	/**
	 * @param signatureCertificates Certificados con los que firmar (identificadores de la aplicaci&oacute;n)
	 */
	public void setSignatureCertificates(String[] signatureCertificates) {
		this.signatureCertificates = signatureCertificates;
	}

	/**
	 * @return Indica si se incluye sello de tiempo
	 */
	public boolean getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp Indica si se incluye sello de tiempo
	 */
	public void setTimeStamp(boolean timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * @return Verificaci&oacute;n de los certificados de firma: 0 ninguna, 1 el certificado, 2 la cadena completa
	 */
	public Integer getVerifySigningCerts() {
		return verifySigningCerts;
	}

	/**
	 * @param verifySigningCerts Verificaci&oacute;n de los certificados de firma: 0 ninguna, 1 el certificado, 2 la cadena completa
	 */
	public void setVerifySigningCerts(Integer verifySigningCerts) {
		this.verifySigningCerts = verifySigningCerts;
	}

	/**
	 * @return Certificados que se incluyen en la firma: 1 el de firma, 2 la cadena completa
	 */
	public Integer getAttachedCertPathLength() {
		return attachedCertPathLength;
	}

	/**
	 * @param attachedCertPathLength Certificados que se incluyen en la firma: 1 el de firma, 2 la cadena completa
	 */
	public void setAttachedCertPathLength(Integer attachedCertPathLength) {
		this.attachedCertPathLength = attachedCertPathLength;
	}
}
