package selnezo.libs.com.quarenia.commoncomponent.sa.policymanager;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;

/**
 * Datos de un certificado.
 */
public class CertInfo {

	/** Sujeto */
	private String subject;

	/** Emisor */
	private String issuer;

	/** N&uacute;mero de serie */
	private BigInteger serialNumber;

	/** N&uacute;mero de serie en hexadecimal */
	private String serialNumberInString;

	/** Identificador de la clave del sujeto */
	private byte[] subjectKeyIdentifier;

	/** Inicio de la validez */
	private Date notBefore;

	/** Fin de la validez */
	private Date notAfter;

	/** Tipo del certificado */
	private CertTypeInfo certTypeInfo;

	/** Campos adicionales del certificado (nombre, valor) */
	private HashMap certItems;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * @return Sujeto
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject Sujeto
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return Emisor
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer Emisor
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * @return N&uacute;mero de serie
	 */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber N&uacute;mero de serie
	 */
	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @return N&uacute;mero de serie en hexadecimal
	 */
	public String getSerialNumberInString() {
		return serialNumberInString;
	}

	/**
	 * @param serialNumberInString N&uacute;mero de serie en hexadecimal
	 */
	public void setSerialNumberInString(String serialNumberInString) {
		this.serialNumberInString = serialNumberInString;
	}

	/**
	 * @return Identificador de la clave del sujeto
	 */
	public byte[] getSubjectKeyIdentifier() {
		return subjectKeyIdentifier;
	}

	/**
	 * @param subjectKeyIdentifier Identificador de la clave del sujeto
	 */
	public void setSubjectKeyIdentifier(byte[] subjectKeyIdentifier) {
		this.subjectKeyIdentifier = subjectKeyIdentifier;
	}

	/**
	 * @return Inicio de la validez
	 */
	public Date getNotBefore() {
		return notBefore;
	}

	/**
	 * @param notBefore Inicio de la validez
	 */
	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	/**
	 * @return Fin de la validez
	 */
	public Date getNotAfter() {
		return notAfter;
	}

	/**
	 * @param notAfter Fin de la validez
	 */
	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	/**
	 * @return Tipo del certificado
	 */
	public CertTypeInfo getCertTypeInfo() {
		return certTypeInfo;
	}

	/**
	 * @param certTypeInfo Tipo del certificado
	 */
	public void setCertTypeInfo(CertTypeInfo certTypeInfo) {
		this.certTypeInfo = certTypeInfo;
	}

	/**
	 * @return Campos adicionales del certificado (nombre, valor)
	 */
	public HashMap getCertItems() {
		return certItems;
	}

	/**
	 * @param certItems Campos adicionales del certificado (nombre, valor)
	 */
	public void setCertItems(HashMap certItems) {
		this.certItems = certItems;
	}

	/**
	 * @return Resultado de la operaci&oacute;n
	 */
	public ResultInfo getResultInfo() {
		return resultInfo;
	}

	/**
	 * @param resultInfo Resultado de la operaci&oacute;n
	 */
	public void setResultInfo(ResultInfo resultInfo) {
		this.resultInfo = resultInfo;
	}
}
