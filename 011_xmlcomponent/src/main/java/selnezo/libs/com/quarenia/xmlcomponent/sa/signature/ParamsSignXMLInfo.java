package selnezo.libs.com.quarenia.xmlcomponent.sa.signature;

import java.util.Hashtable;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;

/**
 * Par&aacute;metros de una firma XMLDSig.
 * <p>
 * El valor <code>null</code> en el algoritmo de firma equivale a 0 (el que corresponde a la clave
 * del certificado).
 */
public class ParamsSignXMLInfo extends ParamsSignInfo {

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

	/** Indica si la firma va dentro del documento firmado (enveloped); si no y no es detached, es enveloping */
	private boolean enveloped;

	/** Elemento del documento dentro del que se inserta la firma enveloped (<code>null</code> la ra&iacute;z) */
	private String xmlParentElement;

	/** Resultado de la comprobaci&oacute;n de los par&aacute;metros */
	private ResultInfo resultInfo;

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
	 * @return Indica si la firma va dentro del documento firmado (enveloped); si no y no es detached, es enveloping
	 */
	public boolean getEnveloped() {
		return enveloped;
	}

	/**
	 * @param enveloped Indica si la firma va dentro del documento firmado (enveloped); si no y no es detached, es enveloping
	 */
	public void setEnveloped(boolean enveloped) {
		this.enveloped = enveloped;
	}

	/**
	 * @return Elemento del documento dentro del que se inserta la firma enveloped (<code>null</code> la ra&iacute;z)
	 */
	public String getXMLParentElement() {
		return xmlParentElement;
	}

	/**
	 * @param xmlParentElement Elemento del documento dentro del que se inserta la firma enveloped (<code>null</code> la ra&iacute;z)
	 */
	public void setXMLParentElement(String xmlParentElement) {
		this.xmlParentElement = xmlParentElement;
	}

	/**
	 * @return Resultado de la comprobaci&oacute;n de los par&aacute;metros
	 */
	public ResultInfo getResultInfo() {
		return resultInfo;
	}

	/**
	 * @param resultInfo Resultado de la comprobaci&oacute;n de los par&aacute;metros
	 */
	public void setResultInfo(ResultInfo resultInfo) {
		this.resultInfo = resultInfo;
	}
}
