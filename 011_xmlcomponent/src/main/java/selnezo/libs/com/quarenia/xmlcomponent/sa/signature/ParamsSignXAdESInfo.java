package selnezo.libs.com.quarenia.xmlcomponent.sa.signature;

import java.util.ArrayList;
import java.util.Hashtable;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;

/**
 * Par&aacute;metros de una firma XAdES.
 * <p>
 * Los valores <code>null</code> en el algoritmo de firma y en la inclusi&oacute;n de la pol&iacute;tica
 * equivalen a 0 y <code>false</code>.
 */
public class ParamsSignXAdESInfo extends ParamsSignInfo {

	/** Formato de la firma: 2 XMLDSig, 5 XAdES 1.2.2, 10 XAdES 1.3.2 */
	private Long dataType;

	/** Codificaci&oacute;n de los datos */
	private String encoding;

	/** Indica si se firman los res&uacute;menes ya calculados de las referencias (<code>referenceToSign</code>) en lugar de los datos */
	private boolean useDigestValue;

	/** Referencias a firmar con su resumen ya calculado */
	private ParamsReferenceInfo[] referenceToSign;

	/** Datos a firmar */
	private byte[] dataInDEREncoding;

	/** Documento ya firmado al que se a&ntilde;aden las firmas */
	private byte[] signedDataInDEREncoding;

	/** Resumen ya calculado de los datos a firmar */
	private byte[] digestValueInDEREncoding;

	/** Indica si la firma es detached (los datos no se incluyen) */
	private boolean detached;

	/** Indica si las cofirmas son secuenciales (cada firma firma la anterior) en lugar de paralelas */
	private boolean sequential;

	/** Indica si se incluye la fecha de la firma */
	private boolean includeSignDate;

	/** Identificadores de los nodos a firmar (<code>null</code> todo el documento) */
	private String[] idsToSign;

	/** Algoritmo de resumen: 1 SHA-1, 2 MD5, 15 SHA-256, 18 SHA-512 */
	private Long digestAlgorithm;

	/** Algoritmo de firma (0 el que corresponde a la clave del certificado) */
	private Long signatureAlgorithm = Long.valueOf(0L);

	/** Indica si se registra la informaci&oacute;n de revocaci&oacute;n obtenida */
	private boolean registerRevocationInf;

	/** Indica si no se usan las cach&eacute;s de verificaci&oacute;n */
	private boolean ignoreVerificationCaches;

	/** Indica si se registra la operaci&oacute;n de firma */
	private boolean registerSign;

	/** Indica si los certificados de firma est&aacute;n en almacenes externos */
	private boolean useExternalKeystores;

	/** PIN de cada alias (alias, PIN) de los almacenes externos */
	private Hashtable aliasesPins;

	/** Indica si se incluye el SubjectKeyIdentifier del certificado en el KeyInfo */
	private boolean includeSubjectKeyIdentifier;

	/** URI que se pone en la referencia a los datos en lugar de la suya (<code>null</code> la suya) */
	private String overrideUri;

	/** Tipo de firma: 0 enveloped, 1 enveloping, 2 detached interna, 3 detached externa */
	private Integer signType = Integer.valueOf(0);

	/** Subtipo XAdES: 1 BES, 2 EPES, 3 T, 4 C, 6 y 7 X, 8 XL, 9 y 10 XL tipo 1 y 2, 11 A (0 seg&uacute;n la pol&iacute;tica) */
	private Integer signSubType = Integer.valueOf(0);

	/** URLs de los datos de las firmas detached externas */
	private ArrayList externalURLData;

	/** Pol&iacute;tica de firma (EPES) */
	private ParamsXAdESPolicyInfo policyInfo;

	/** Indica si se incluye la pol&iacute;tica de firma */
	private Boolean includePolicy = Boolean.FALSE;

	/** Lugar de la firma */
	private ParamsXAdESLocationInfo locationInfo;

	/** Compromisos adquiridos con la firma */
	private ParamsXAdESCommitmentInfo[] commitmentInfo;

	/** Formato de cada objeto firmado */
	private ParamsXAdESDataObjectFormatInfo[] dataObjectFormatInfo;

	/** Combinaci&oacute;n de SigningCertificate y KeyInfo que se incluye (<code>INCLUDE_AND_SIGN_...</code>) */
	private String signingCertificateAndKeyInfoCombination;

	/** XPaths de los nodos dentro de los que se insertan las firmas */
	private String[] xPathsSignatureTargets;

	/** Roles del firmante */
	private String[] claimedRoles;

	/** Indica si se incluyen los roles del firmante */
	private boolean includeSignerRole;

	/**
	 * @return Formato de la firma: 2 XMLDSig, 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 */
	public Long getDataType() {
		return dataType;
	}

	/**
	 * @param dataType Formato de la firma: 2 XMLDSig, 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 */
	public void setDataType(Long dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return Codificaci&oacute;n de los datos
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @param encoding Codificaci&oacute;n de los datos
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @return Indica si se firman los res&uacute;menes ya calculados de las referencias (<code>referenceToSign</code>) en lugar de los datos
	 */
	public boolean getUseDigestValue() {
		return useDigestValue;
	}

	/**
	 * @param useDigestValue Indica si se firman los res&uacute;menes ya calculados de las referencias (<code>referenceToSign</code>) en lugar de los datos
	 */
	public void setUseDigestValue(boolean useDigestValue) {
		this.useDigestValue = useDigestValue;
	}

	/**
	 * @return Referencias a firmar con su resumen ya calculado
	 */
	public ParamsReferenceInfo[] getReferenceToSign() {
		return referenceToSign;
	}

	/**
	 * @param referenceToSign Referencias a firmar con su resumen ya calculado
	 */
	public void setReferenceToSign(ParamsReferenceInfo[] referenceToSign) {
		this.referenceToSign = referenceToSign;
	}

	/**
	 * @return Datos a firmar
	 */
	public byte[] getDataInDEREncoding() {
		return dataInDEREncoding;
	}

	/**
	 * @param dataInDEREncoding Datos a firmar
	 */
	public void setDataInDEREncoding(byte[] dataInDEREncoding) {
		this.dataInDEREncoding = dataInDEREncoding;
	}

	/**
	 * @return Documento ya firmado al que se a&ntilde;aden las firmas
	 */
	public byte[] getSignedDataInDEREncoding() {
		return signedDataInDEREncoding;
	}

	/**
	 * @param signedDataInDEREncoding Documento ya firmado al que se a&ntilde;aden las firmas
	 */
	public void setSignedDataInDEREncoding(byte[] signedDataInDEREncoding) {
		this.signedDataInDEREncoding = signedDataInDEREncoding;
	}

	/**
	 * @return Resumen ya calculado de los datos a firmar
	 */
	public byte[] getDigestValueInDEREncoding() {
		return digestValueInDEREncoding;
	}

	/**
	 * @param digestValueInDEREncoding Resumen ya calculado de los datos a firmar
	 */
	public void setDigestValueInDEREncoding(byte[] digestValueInDEREncoding) {
		this.digestValueInDEREncoding = digestValueInDEREncoding;
	}

	/**
	 * @return Indica si la firma es detached (los datos no se incluyen)
	 */
	public boolean getDetached() {
		return detached;
	}

	/**
	 * @param detached Indica si la firma es detached (los datos no se incluyen)
	 */
	public void setDetached(boolean detached) {
		this.detached = detached;
	}

	/**
	 * @return Indica si las cofirmas son secuenciales (cada firma firma la anterior) en lugar de paralelas
	 */
	public boolean getSequential() {
		return sequential;
	}

	/**
	 * @param sequential Indica si las cofirmas son secuenciales (cada firma firma la anterior) en lugar de paralelas
	 */
	public void setSequential(boolean sequential) {
		this.sequential = sequential;
	}

	/**
	 * @return Indica si se incluye la fecha de la firma
	 */
	public boolean getIncludeSignDate() {
		return includeSignDate;
	}

	/**
	 * @param includeSignDate Indica si se incluye la fecha de la firma
	 */
	public void setIncludeSignDate(boolean includeSignDate) {
		this.includeSignDate = includeSignDate;
	}

	/**
	 * @return Identificadores de los nodos a firmar (<code>null</code> todo el documento)
	 */
	public String[] getIdsToSign() {
		return idsToSign;
	}

	/**
	 * @param idsToSign Identificadores de los nodos a firmar (<code>null</code> todo el documento)
	 */
	public void setIdsToSign(String[] idsToSign) {
		this.idsToSign = idsToSign;
	}

	/**
	 * @return Algoritmo de resumen: 1 SHA-1, 2 MD5, 15 SHA-256, 18 SHA-512
	 */
	public Long getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * @param digestAlgorithm Algoritmo de resumen: 1 SHA-1, 2 MD5, 15 SHA-256, 18 SHA-512
	 */
	public void setDigestAlgorithm(Long digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * @return Algoritmo de firma (0 el que corresponde a la clave del certificado)
	 */
	public Long getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	/**
	 * @param signatureAlgorithm Algoritmo de firma (0 el que corresponde a la clave del certificado)
	 */
	public void setSignatureAlgorithm(Long signatureAlgorithm) {
		this.signatureAlgorithm = (signatureAlgorithm == null) ? Long.valueOf(0L) : signatureAlgorithm;
	}

	/**
	 * @return Indica si se registra la informaci&oacute;n de revocaci&oacute;n obtenida
	 */
	public boolean getRegisterRevocationInf() {
		return registerRevocationInf;
	}

	/**
	 * @param registerRevocationInf Indica si se registra la informaci&oacute;n de revocaci&oacute;n obtenida
	 */
	public void setRegisterRevocationInf(boolean registerRevocationInf) {
		this.registerRevocationInf = registerRevocationInf;
	}

	/**
	 * @return Indica si no se usan las cach&eacute;s de verificaci&oacute;n
	 */
	public boolean getIgnoreVerificationCaches() {
		return ignoreVerificationCaches;
	}

	/**
	 * @param ignoreVerificationCaches Indica si no se usan las cach&eacute;s de verificaci&oacute;n
	 */
	public void setIgnoreVerificationCaches(boolean ignoreVerificationCaches) {
		this.ignoreVerificationCaches = ignoreVerificationCaches;
	}

	/**
	 * @return Indica si se registra la operaci&oacute;n de firma
	 */
	public boolean getRegisterSign() {
		return registerSign;
	}

	/**
	 * @param registerSign Indica si se registra la operaci&oacute;n de firma
	 */
	public void setRegisterSign(boolean registerSign) {
		this.registerSign = registerSign;
	}

	/**
	 * @return Indica si los certificados de firma est&aacute;n en almacenes externos
	 */
	public boolean getUseExternalKeystores() {
		return useExternalKeystores;
	}

	/**
	 * @param useExternalKeystores Indica si los certificados de firma est&aacute;n en almacenes externos
	 */
	public void setUseExternalKeystores(boolean useExternalKeystores) {
		this.useExternalKeystores = useExternalKeystores;
	}

	/**
	 * @return PIN de cada alias (alias, PIN) de los almacenes externos
	 */
	public Hashtable getAliasesPins() {
		return aliasesPins;
	}

	/**
	 * @param aliasesPins PIN de cada alias (alias, PIN) de los almacenes externos
	 */
	public void setAliasesPins(Hashtable aliasesPins) {
		this.aliasesPins = aliasesPins;
	}

	/**
	 * @return Indica si se incluye el SubjectKeyIdentifier del certificado en el KeyInfo
	 */
	public boolean getIncludeSubjectKeyIdentifier() {
		return includeSubjectKeyIdentifier;
	}

	/**
	 * @param includeSubjectKeyIdentifier Indica si se incluye el SubjectKeyIdentifier del certificado en el KeyInfo
	 */
	public void setIncludeSubjectKeyIdentifier(boolean includeSubjectKeyIdentifier) {
		this.includeSubjectKeyIdentifier = includeSubjectKeyIdentifier;
	}

	/**
	 * @return URI que se pone en la referencia a los datos en lugar de la suya (<code>null</code> la suya)
	 */
	public String getOverrideUri() {
		return overrideUri;
	}

	/**
	 * @param overrideUri URI que se pone en la referencia a los datos en lugar de la suya (<code>null</code> la suya)
	 */
	public void setOverrideUri(String overrideUri) {
		this.overrideUri = overrideUri;
	}

	/**
	 * @return Tipo de firma: 0 enveloped, 1 enveloping, 2 detached interna, 3 detached externa
	 */
	public Integer getSignType() {
		return signType;
	}

	/**
	 * @param signType Tipo de firma: 0 enveloped, 1 enveloping, 2 detached interna, 3 detached externa
	 */
	public void setSignType(Integer signType) {
		this.signType = signType;
	}

	/**
	 * @return Subtipo XAdES: 1 BES, 2 EPES, 3 T, 4 C, 6 y 7 X, 8 XL, 9 y 10 XL tipo 1 y 2, 11 A (0 seg&uacute;n la pol&iacute;tica)
	 */
	public Integer getSignSubType() {
		return signSubType;
	}

	/**
	 * @param signSubType Subtipo XAdES: 1 BES, 2 EPES, 3 T, 4 C, 6 y 7 X, 8 XL, 9 y 10 XL tipo 1 y 2, 11 A (0 seg&uacute;n la pol&iacute;tica)
	 */
	public void setSignSubType(Integer signSubType) {
		this.signSubType = signSubType;
	}

	/**
	 * @return URLs de los datos de las firmas detached externas
	 */
	public ArrayList getExternalURLData() {
		return externalURLData;
	}

	/**
	 * @param externalURLData URLs de los datos de las firmas detached externas
	 */
	public void setExternalURLData(ArrayList externalURLData) {
		this.externalURLData = externalURLData;
	}

	/**
	 * @return Pol&iacute;tica de firma (EPES)
	 */
	public ParamsXAdESPolicyInfo getPolicyInfo() {
		return policyInfo;
	}

	/**
	 * @param policyInfo Pol&iacute;tica de firma (EPES)
	 */
	public void setPolicyInfo(ParamsXAdESPolicyInfo policyInfo) {
		this.policyInfo = policyInfo;
	}

	/**
	 * @return Indica si se incluye la pol&iacute;tica de firma
	 */
	public Boolean getIncludePolicy() {
		return includePolicy;
	}

	/**
	 * @param includePolicy Indica si se incluye la pol&iacute;tica de firma
	 */
	public void setIncludePolicy(Boolean includePolicy) {
		this.includePolicy = (includePolicy == null) ? Boolean.FALSE : includePolicy;
	}

	/**
	 * @return Lugar de la firma
	 */
	public ParamsXAdESLocationInfo getLocationInfo() {
		return locationInfo;
	}

	/**
	 * @param locationInfo Lugar de la firma
	 */
	public void setLocationInfo(ParamsXAdESLocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	/**
	 * @return Compromisos adquiridos con la firma
	 */
	public ParamsXAdESCommitmentInfo[] getCommitmentInfo() {
		return commitmentInfo;
	}

	/**
	 * @param commitmentInfo Compromisos adquiridos con la firma
	 */
	public void setCommitmentInfo(ParamsXAdESCommitmentInfo[] commitmentInfo) {
		this.commitmentInfo = commitmentInfo;
	}

	/**
	 * @return Formato de cada objeto firmado
	 */
	public ParamsXAdESDataObjectFormatInfo[] getDataObjectFormatInfo() {
		return dataObjectFormatInfo;
	}

	/**
	 * @param dataObjectFormatInfo Formato de cada objeto firmado
	 */
	public void setDataObjectFormatInfo(ParamsXAdESDataObjectFormatInfo[] dataObjectFormatInfo) {
		this.dataObjectFormatInfo = dataObjectFormatInfo;
	}

	/**
	 * @return Combinaci&oacute;n de SigningCertificate y KeyInfo que se incluye (<code>INCLUDE_AND_SIGN_...</code>)
	 */
	public String getSigningCertificateAndKeyInfoCombination() {
		return signingCertificateAndKeyInfoCombination;
	}

	/**
	 * @param signingCertificateAndKeyInfoCombination Combinaci&oacute;n de SigningCertificate y KeyInfo que se incluye (<code>INCLUDE_AND_SIGN_...</code>)
	 */
	public void setSigningCertificateAndKeyInfoCombination(String signingCertificateAndKeyInfoCombination) {
		this.signingCertificateAndKeyInfoCombination = signingCertificateAndKeyInfoCombination;
	}

	/**
	 * @return XPaths de los nodos dentro de los que se insertan las firmas
	 */
	public String[] getXPathsSignatureTargets() {
		return xPathsSignatureTargets;
	}

	/**
	 * @param xPathsSignatureTargets XPaths de los nodos dentro de los que se insertan las firmas
	 */
	public void setXPathsSignatureTargets(String[] xPathsSignatureTargets) {
		this.xPathsSignatureTargets = xPathsSignatureTargets;
	}

	/**
	 * @return Roles del firmante
	 */
	public String[] getClaimedRoles() {
		return claimedRoles;
	}

	/**
	 * @param claimedRoles Roles del firmante
	 */
	public void setClaimedRoles(String[] claimedRoles) {
		this.claimedRoles = claimedRoles;
	}

	/**
	 * @return Indica si se incluyen los roles del firmante
	 */
	public boolean getIncludeSignerRole() {
		return includeSignerRole;
	}

	/**
	 * @param includeSignerRole Indica si se incluyen los roles del firmante
	 */
	public void setIncludeSignerRole(boolean includeSignerRole) {
		this.includeSignerRole = includeSignerRole;
	}
}
