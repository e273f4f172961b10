package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

import java.math.BigInteger;
import java.util.Date;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;

/**
 * Resultado de la verificaci&oacute;n de un firmante.
 */
public class ResultVerifyInfo {

	/** Datos del certificado del firmante */
	private CertInfo certInfo;

	/** Sujeto del certificado del firmante */
	private String subject;

	/** Emisor del certificado del firmante */
	private String issuer;

	/** N&uacute;mero de serie del certificado del firmante */
	private BigInteger serialNumber;

	/** Certificado del firmante (Base64) */
	private String cert;

	/** C&oacute;digo del resultado (0 firma correcta, -1 no verificada) */
	private Integer verifyResult = Integer.valueOf(-1);

	/** Nivel de anidamiento de la firma */
	private int level;

	/** Fecha de la firma */
	private Date signDate;

	/** Fecha de caducidad de la firma */
	private Date caducity;

	/** Formato de la firma */
	private String signatureFormat;

	/** Subtipo de la firma AdES */
	private String signatureSubtypeFormatForAdESSignatures;

	/** Sellos de la firma */
	private RemoteSignatureStampInfoSet signatureStamps;

	/** Verificaci&oacute;n del certificado del firmante */
	private ResultVerifyCertInfo serverRevocationResponse;

	/** Formatos de los objetos firmados */
	private ResultDataObjectFormatInfo[] dataObjectFormat;

	/** Avisos al usuario de la pol&iacute;tica de firma */
	private String[] userNotices;

	/** Resultado de la operaci&oacute;n */
	private ResultInfo resultInfo;

	/**
	 * Constructor.
	 */
	public ResultVerifyInfo() {
		super();
	}

	/**
	 * Constructor con los datos del certificado del firmante.
	 *
	 * @param certInfo Datos del certificado
	 */
	public ResultVerifyInfo(CertInfo certInfo) {
		this.certInfo = certInfo;
		if (certInfo != null) {
			this.subject = certInfo.getSubject();
			this.issuer = certInfo.getIssuer();
			this.serialNumber = certInfo.getSerialNumber();
		}
	}

	/**
	 * @return Datos del certificado del firmante
	 */
	public CertInfo getCertInfo() {
		return certInfo;
	}

	/**
	 * @param certInfo Datos del certificado del firmante
	 */
	public void setCertInfo(CertInfo certInfo) {
		this.certInfo = certInfo;
	}

	/**
	 * @return Sujeto del certificado del firmante
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject Sujeto del certificado del firmante
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return Emisor del certificado del firmante
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer Emisor del certificado del firmante
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * @return N&uacute;mero de serie del certificado del firmante
	 */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber N&uacute;mero de serie del certificado del firmante
	 */
	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @return Certificado del firmante (Base64)
	 */
	public String getCert() {
		return cert;
	}

	/**
	 * @param cert Certificado del firmante (Base64)
	 */
	public void setCert(String cert) {
		this.cert = cert;
	}

	/**
	 * @return C&oacute;digo del resultado (0 firma correcta, -1 no verificada)
	 */
	public Integer getVerifyResult() {
		return verifyResult;
	}

	/**
	 * @param verifyResult C&oacute;digo del resultado (0 firma correcta, -1 no verificada)
	 */
	public void setVerifyResult(Integer verifyResult) {
		this.verifyResult = verifyResult;
	}

	/**
	 * @return Nivel de anidamiento de la firma
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * @param level Nivel de anidamiento de la firma
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * @return Fecha de la firma
	 */
	public Date getSignDate() {
		return signDate;
	}

	/**
	 * @param signDate Fecha de la firma
	 */
	public void setSignDate(Date signDate) {
		this.signDate = signDate;
	}

	/**
	 * @return Fecha de caducidad de la firma
	 */
	public Date getCaducity() {
		return caducity;
	}

	/**
	 * @param caducity Fecha de caducidad de la firma
	 */
	public void setCaducity(Date caducity) {
		this.caducity = caducity;
	}

	/**
	 * @return Formato de la firma
	 */
	public String getSignatureFormat() {
		return signatureFormat;
	}

	/**
	 * @param signatureFormat Formato de la firma
	 */
	public void setSignatureFormat(String signatureFormat) {
		this.signatureFormat = signatureFormat;
	}

	/**
	 * @return Subtipo de la firma AdES
	 */
	public String getSignatureSubtypeFormatForAdESSignatures() {
		return signatureSubtypeFormatForAdESSignatures;
	}

	/**
	 * @param signatureSubtypeFormatForAdESSignatures Subtipo de la firma AdES
	 */
	public void setSignatureSubtypeFormatForAdESSignatures(String signatureSubtypeFormatForAdESSignatures) {
		this.signatureSubtypeFormatForAdESSignatures = signatureSubtypeFormatForAdESSignatures;
	}

	/**
	 * @return Sellos de la firma
	 */
	public RemoteSignatureStampInfoSet getSignatureStamps() {
		return signatureStamps;
	}

	/**
	 * @param signatureStamps Sellos de la firma
	 */
	public void setSignatureStamps(RemoteSignatureStampInfoSet signatureStamps) {
		this.signatureStamps = signatureStamps;
	}

	/**
	 * @return Verificaci&oacute;n del certificado del firmante
	 */
	public ResultVerifyCertInfo getServerRevocationResponse() {
		return serverRevocationResponse;
	}

	/**
	 * @param serverRevocationResponse Verificaci&oacute;n del certificado del firmante
	 */
	public void setServerRevocationResponse(ResultVerifyCertInfo serverRevocationResponse) {
		this.serverRevocationResponse = serverRevocationResponse;
	}

	/**
	 * @return Formatos de los objetos firmados
	 */
	public ResultDataObjectFormatInfo[] getDataObjectFormat() {
		return dataObjectFormat;
	}

	/**
	 * @param dataObjectFormat Formatos de los objetos firmados
	 */
	public void setDataObjectFormat(ResultDataObjectFormatInfo[] dataObjectFormat) {
		this.dataObjectFormat = dataObjectFormat;
	}

	/**
	 * @return Avisos al usuario de la pol&iacute;tica de firma
	 */
	public String[] getUserNotices() {
		return userNotices;
	}

	/**
	 * @param userNotices Avisos al usuario de la pol&iacute;tica de firma
	 */
	public void setUserNotices(String[] userNotices) {
		this.userNotices = userNotices;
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
