package selnezo.libs.com.quarenia.xmlcomponent.common.util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsReferenceInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESParsedInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo;

/**
 * Comprobaciones b&aacute;sicas de los par&aacute;metros de firma y de verificaci&oacute;n comunes a XMLDSig
 * y XAdES (las espec&iacute;ficas de cada formato las hacen <code>XMLDSigParamsChecker</code> y
 * <code>XAdESParamsChecker</code>), y copia de los par&aacute;metros de firma.
 * <p>
 * Las comprobaciones completan los valores opcionales que no se han dado con sus valores por
 * defecto: longitud del camino de certificados a incluir en XMLDSig 2 (toda la cadena), algoritmo de firma 0
 * (seg&uacute;n la clave), sin verificaci&oacute;n de los certificados de firma; en la verificaci&oacute;n, con
 * comprobaci&oacute;n de la integridad de los datos, sin actualizar la firma, sin verificar los sellos de
 * tiempo ni la revocaci&oacute;n de la cadena y sin devolver los certificados.
 */
public class ParamsChecker {

	/** Log */
	private static Log log = UtilLogs.getLog(ParamsChecker.class);

	/** Faltan los certificados de firma */
	public static final String ERR_NO_CERTIFICATES = "XMLCOMPONENT_PC_NCF";

	/** Falta el algoritmo de resumen */
	public static final String ERR_NO_DIGEST_ALGORITHM = "XMLCOMPONENT_PC_NDA";

	/** Faltan los datos a firmar */
	public static final String ERR_NO_DATA = "XMLCOMPONENT_PC_NDAT";

	/** Firma por resumen sin referencias con resumen */
	public static final String ERR_DIGEST_REFERENCES = "XMLCOMPONENT_PC_UDV";

	/** Codificaci&oacute;n no soportada */
	public static final String ERR_ENCODING = "XMLCOMPONENT_CSP_ENC";

	/** Identificadores de nodos a firmar vac&iacute;os */
	public static final String ERR_EMPTY_ID = "XMLCOMPONENT_CSP_NEFN";

	/** Falta la firma a verificar */
	public static final String ERR_NO_SIGNATURE = "XMLCOMPONENT_PC_NDATV";

	/** Verificaci&oacute;n por resumen sin el resumen de los datos */
	public static final String ERR_NO_HASH = "XMLCOMPONENT_PC_NHASH";

	/** Subtipo al que actualizar la firma no v&aacute;lido */
	public static final String ERR_SUBTYPE_TO_UPDATE = "XMLCOMPONENT_PC_STU";

	/** Longitud del camino de certificados a incluir: toda la cadena */
	private static final int ALL_THE_CHAIN = 2;

	/** Subtipo XMLDSig-T */
	private static final int XMLDSIG_T_SUBTYPE = 3;

	//----------------------------------------------------------------------------------------------------------
	//	C o p i a   d e   p a r &aacute; m e t r o s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Copia los par&aacute;metros de firma XMLDSig comunes a los formatos (no los propios de XMLDSig,
	 * <code>enveloped</code> y el elemento padre, ni el resultado de la comprobaci&oacute;n).
	 *
	 * @param source Par&aacute;metros
	 * @param target Copia
	 * @throws UnsupportedEncodingException Si la codificaci&oacute;n indicada no est&aacute; soportada
	 */
	public static void copiaParams(ParamsSignXMLInfo source, ParamsSignXMLInfo target) throws UnsupportedEncodingException {
		checkEncoding(source.getEncoding());
		copySignInfo(source, target);
		target.setDataType(source.getDataType());
		target.setEncoding(source.getEncoding());
		target.setUseDigestValue(source.getUseDigestValue());
		target.setReferenceToSign(source.getReferenceToSign());
		target.setDataInDEREncoding(source.getDataInDEREncoding());
		target.setSignedDataInDEREncoding(source.getSignedDataInDEREncoding());
		target.setDigestValueInDEREncoding(source.getDigestValueInDEREncoding());
		target.setDetached(source.getDetached());
		target.setSequential(source.getSequential());
		target.setIncludeSignDate(source.getIncludeSignDate());
		target.setIdsToSign(source.getIdsToSign());
		target.setDigestAlgorithm(source.getDigestAlgorithm());
		target.setSignatureAlgorithm(source.getSignatureAlgorithm());
		target.setRegisterRevocationInf(source.getRegisterRevocationInf());
		target.setIgnoreVerificationCaches(source.getIgnoreVerificationCaches());
		target.setRegisterSign(source.getRegisterSign());
		target.setUseExternalKeystores(source.getUseExternalKeystores());
		target.setAliasesPins(source.getAliasesPins());
		target.setIncludeSubjectKeyIdentifier(source.getIncludeSubjectKeyIdentifier());
		target.setOverrideUri(source.getOverrideUri());
	}

	/**
	 * Copia los par&aacute;metros de firma XAdES comunes a los formatos (los propios de XAdES los
	 * copia <code>XAdESParamsChecker</code>).
	 *
	 * @param source Par&aacute;metros
	 * @param target Copia
	 * @throws UnsupportedEncodingException Si la codificaci&oacute;n indicada no est&aacute; soportada
	 */
	public static void copiaParams(ParamsSignXAdESInfo source, ParamsSignXAdESParsedInfo target) throws UnsupportedEncodingException {
		checkEncoding(source.getEncoding());
		copySignInfo(source, target);
		target.setDataType(source.getDataType());
		target.setEncoding(source.getEncoding());
		target.setUseDigestValue(source.getUseDigestValue());
		target.setReferenceToSign(source.getReferenceToSign());
		target.setDataInDEREncoding(source.getDataInDEREncoding());
		target.setSignedDataInDEREncoding(source.getSignedDataInDEREncoding());
		target.setDigestValueInDEREncoding(source.getDigestValueInDEREncoding());
		target.setDetached(source.getDetached());
		target.setSequential(source.getSequential());
		target.setIncludeSignDate(source.getIncludeSignDate());
		target.setIdsToSign(source.getIdsToSign());
		target.setDigestAlgorithm(source.getDigestAlgorithm());
		target.setSignatureAlgorithm(source.getSignatureAlgorithm());
		target.setRegisterRevocationInf(source.getRegisterRevocationInf());
		target.setIgnoreVerificationCaches(source.getIgnoreVerificationCaches());
		target.setRegisterSign(source.getRegisterSign());
		target.setUseExternalKeystores(source.getUseExternalKeystores());
		target.setAliasesPins(source.getAliasesPins());
		target.setIncludeSubjectKeyIdentifier(source.getIncludeSubjectKeyIdentifier());
		target.setOverrideUri(source.getOverrideUri());
		target.setSigningCertificateAndKeyInfoCombination(source.getSigningCertificateAndKeyInfoCombination());
	}

	/**
	 * Par&aacute;metros de <code>ParamsSignInfo</code>.
	 */
	private static void copySignInfo(ParamsSignInfo source, ParamsSignInfo target) {
		target.setSignatureCertificates(source.getSignatureCertificates());
		target.setTimeStamp(source.getTimeStamp());
		target.setVerifySigningCerts(source.getVerifySigningCerts());
		target.setAttachedCertPathLength(source.getAttachedCertPathLength());
	}

	private static void checkEncoding(String encoding) throws UnsupportedEncodingException {
		if (encoding == null || encoding.length() == 0)
			return;
		try {
			if (Charset.isSupported(encoding))
				return;
		} catch (IllegalArgumentException e) {
			// Nombre no valido
		}
		log.writeTrace(10, "Codificacion no soportada: " + encoding);
		throw new UnsupportedEncodingException(encoding);
	}

	//----------------------------------------------------------------------------------------------------------
	//	F i r m a
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Comprueba los par&aacute;metros comunes de una firma XMLDSig: certificados de firma, algoritmo de
	 * resumen, datos a firmar (en los streams, en los par&aacute;metros o en las referencias),
	 * referencias de la firma por resumen, codificaci&oacute;n e identificadores de nodos.
	 *
	 * @param params Par&aacute;metros (se completan los valores por defecto)
	 * @param data Stream con los datos a firmar (puede ser <code>null</code>)
	 * @param signedData Stream con el documento firmado al que se a&ntilde;ade la firma (puede ser <code>null</code>)
	 * @return Resultado
	 */
	public static ResultInfo checkSignatureParams(ParamsSignXMLInfo params, InputStream data, InputStream signedData) {
		log.writeTrace(20, "Entrando en checkSignatureParams (XMLDSig)");
		boolean hasData = data != null || signedData != null || notEmpty(params.getDataInDEREncoding()) || notEmpty(params.getSignedDataInDEREncoding())
				|| hasReferences(params.getReferenceToSign());
		return checkCommon(params, params.getDigestAlgorithm(), params.getEncoding(), hasData, params.getUseDigestValue(), params.getReferenceToSign(),
				params.getIdsToSign());
	}

	/**
	 * Comprueba los par&aacute;metros comunes de una firma XAdES (como los de XMLDSig; los datos
	 * tambi&eacute;n pueden estar en las URLs de los datos externos).
	 *
	 * @param params Par&aacute;metros (se completan los valores por defecto)
	 * @param data Stream con los datos a firmar (puede ser <code>null</code>)
	 * @param signedData Stream con el documento firmado al que se a&ntilde;ade la firma (puede ser <code>null</code>)
	 * @return Resultado
	 * @see #checkSignatureParams(ParamsSignXMLInfo, InputStream, InputStream)
	 */
	public static ResultInfo checkSignatureParams(ParamsSignXAdESInfo params, InputStream data, InputStream signedData) {
		log.writeTrace(20, "Entrando en checkSignatureParams (XAdES)");
		ArrayList external = params.getExternalURLData();
		boolean hasData = data != null || signedData != null || notEmpty(params.getDataInDEREncoding()) || notEmpty(params.getSignedDataInDEREncoding())
				|| hasReferences(params.getReferenceToSign()) || (external != null && !external.isEmpty());
		return checkCommon(params, params.getDigestAlgorithm(), params.getEncoding(), hasData, params.getUseDigestValue(), params.getReferenceToSign(),
				params.getIdsToSign());
	}

	/**
	 * Comprobaciones comunes de la firma.
	 */
	private static ResultInfo checkCommon(ParamsSignInfo params, Long digestAlgorithm, String encoding, boolean hasData, boolean useDigestValue,
			ParamsReferenceInfo[] references, String[] idsToSign) {
		String[] certs = params.getSignatureCertificates();
		if (certs == null || certs.length == 0)
			return error(ERR_NO_CERTIFICATES);
		for (int i = 0; i < certs.length; i++) {
			if (certs[i] == null || certs[i].length() == 0)
				return error(ERR_NO_CERTIFICATES);
		}
		if (digestAlgorithm == null)
			return error(ERR_NO_DIGEST_ALGORITHM);
		if (encoding != null && encoding.length() > 0) {
			try {
				checkEncoding(encoding);
			} catch (UnsupportedEncodingException e) {
				return error(ERR_ENCODING);
			}
		}
		if (!hasData)
			return error(ERR_NO_DATA);
		if (useDigestValue) {
			if (references == null || references.length == 0)
				return error(ERR_DIGEST_REFERENCES);
			for (int i = 0; i < references.length; i++) {
				if (references[i] == null || !notEmpty(references[i].getDigestValueInDEREncoding()))
					return error(ERR_DIGEST_REFERENCES);
			}
		}
		if (idsToSign != null) {
			for (int i = 0; i < idsToSign.length; i++) {
				// Un unico identificador vacio equivale a no indicar ninguno
				if ((idsToSign[i] == null || idsToSign[i].length() == 0) && idsToSign.length > 1)
					return error(ERR_EMPTY_ID);
			}
		}

		// Valores por defecto (en XAdES la longitud del camino sin indicar es toda la cadena y se deja sin valor)
		if (params instanceof ParamsSignXMLInfo && params.getAttachedCertPathLength() == null)
			params.setAttachedCertPathLength(Integer.valueOf(ALL_THE_CHAIN));
		if (params.getVerifySigningCerts() == null)
			params.setVerifySigningCerts(Integer.valueOf(0));
		if (params instanceof ParamsSignXMLInfo && ((ParamsSignXMLInfo) params).getSignatureAlgorithm() == null)
			((ParamsSignXMLInfo) params).setSignatureAlgorithm(Long.valueOf(0L));
		if (params instanceof ParamsSignXAdESInfo && ((ParamsSignXAdESInfo) params).getSignatureAlgorithm() == null)
			((ParamsSignXAdESInfo) params).setSignatureAlgorithm(Long.valueOf(0L));

		log.writeTrace(20, "Saliendo de checkSignatureParams");
		return new ResultInfo(false, "", "");
	}

	private static boolean hasReferences(ParamsReferenceInfo[] references) {
		if (references == null)
			return false;
		for (int i = 0; i < references.length; i++) {
			if (references[i] != null && (notEmpty(references[i].getDigestValueInDEREncoding()) || notEmpty(references[i].getReferenceUri())))
				return true;
		}
		return false;
	}

	//----------------------------------------------------------------------------------------------------------
	//	V e r i f i c a c i &oacute; n
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Comprueba los par&aacute;metros de la verificaci&oacute;n de una firma XMLDSig: la firma, el resumen
	 * de los datos en la verificaci&oacute;n por resumen y el subtipo al que actualizarla (0 ninguno, 3
	 * XMLDSig-T).
	 *
	 * @param params Par&aacute;metros (se completan los valores por defecto)
	 * @return Resultado
	 */
	public static ResultInfo checkVerifyParams(ParamsVerifyXmlInfo params) {
		ResultInfo result = checkVerifyCommon(params);
		if (result.getError())
			return result;
		if (params.getSubtypeToUpdate() == null)
			params.setSubtypeToUpdate(Integer.valueOf(0));
		if (params.getDisableSigningTimeAttributeCheck() == null)
			params.setDisableSigningTimeAttributeCheck(Boolean.FALSE);
		int subtype = params.getSubtypeToUpdate().intValue();
		if (subtype != 0 && subtype != XMLDSIG_T_SUBTYPE)
			return error(ERR_SUBTYPE_TO_UPDATE);
		return result;
	}

	/**
	 * Comprueba los par&aacute;metros de la verificaci&oacute;n de una firma XAdES (como los de XMLDSig;
	 * el subtipo al que actualizarla lo comprueba <code>XAdESParamsChecker</code>).
	 *
	 * @param params Par&aacute;metros (se completan los valores por defecto)
	 * @return Resultado
	 */
	public static ResultInfo checkVerifyParams(ParamsVerifyXAdESInfo params) {
		ResultInfo result = checkVerifyCommon(params);
		if (result.getError())
			return result;
		if (params.getSubtypeToUpdate() == null)
			params.setSubtypeToUpdate(Integer.valueOf(0));
		if (params.getDisableSigningTimeAttributeCheck() == null)
			params.setDisableSigningTimeAttributeCheck(Boolean.FALSE);
		if (params.getSubtypeToUpdate().intValue() < 0)
			return error(ERR_SUBTYPE_TO_UPDATE);
		return result;
	}

	/**
	 * Comprobaciones comunes de la verificaci&oacute;n.
	 */
	private static ResultInfo checkVerifyCommon(ParamsVerifyInfo params) {
		if (!notEmpty(params.getDataInDEREncoding()))
			return error(ERR_NO_SIGNATURE);
		if (Boolean.TRUE.equals(params.getUseDigestValue()) && !notEmpty(params.getOriginallySignedData()))
			return error(ERR_NO_HASH);
		if (params.getEncoding() != null && params.getEncoding().length() > 0) {
			try {
				checkEncoding(params.getEncoding());
			} catch (UnsupportedEncodingException e) {
				return error(ERR_ENCODING);
			}
		}
		if (params.getUseDigestValue() == null)
			params.setUseDigestValue(Boolean.FALSE);
		if (params.getCheckIntegrity() == null)
			params.setCheckIntegrity(Boolean.TRUE);
		if (params.getVerifyCertPathRevocation() == null)
			params.setVerifyCertPathRevocation(Boolean.FALSE);
		if (params.getVerifyTimeStamp() == null)
			params.setVerifyTimeStamp(Boolean.FALSE);
		if (params.getIncludeCerts() == null)
			params.setIncludeCerts(Boolean.FALSE);
		return new ResultInfo(false, "", "");
	}

	//----------------------------------------------------------------------------------------------------------
	//	U t i l i d a d e s
	//----------------------------------------------------------------------------------------------------------
	private static boolean notEmpty(byte[] value) {
		return value != null && value.length > 0;
	}

	private static boolean notEmpty(String value) {
		return value != null && value.length() > 0;
	}

	/**
	 * Resultado con error con el mensaje de la clave (la propia clave si el fichero de mensajes no la tiene).
	 */
	private static ResultInfo error(String key) {
		String message;
		try {
			message = Util.getMesssage(key);
		} catch (RuntimeException e) {
			// Sin el mensaje (o sin fichero de mensajes) se usa la clave
			message = key;
		}
		log.writeTrace(10, message);
		return new ResultInfo(true, key, message);
	}
}
