package selnezo.libs.com.quarenia.commoncomponent.iface;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertTypeInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSubtypeInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ParamsX509Info;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.SignCertsIntermediateInformation;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;

/**
 * Motor de informaci&oacute;n de certificados: certificados y claves de firma, datos y estado de
 * los certificados y pol&iacute;ticas de verificaci&oacute;n.
 */
public interface CertInfoEngineIface {

	/**
	 * Obtiene los certificados y las claves privadas con las que firmar.
	 *
	 * @param paramsSignInfo Par&aacute;metros de la firma
	 * @return Certificados y claves, con el resultado de la operaci&oacute;n
	 * @throws Exception Si se produce un error
	 */
	public SignCertsIntermediateInformation getSignCertsIntermediateInformation(ParamsSignInfo paramsSignInfo) throws Exception;

	/**
	 * Comprueba el estado de los certificados en una fecha.
	 *
	 * @param paramsX509Info Certificados (Base64) a comprobar
	 * @param date Fecha de la comprobaci&oacute;n
	 * @param includeRevocationInfo Indica si se incluyen las respuestas de revocaci&oacute;n
	 * @return Estado de cada certificado
	 */
	public ResultVerifyCertInfo verificaCertsStatus(ParamsX509Info paramsX509Info, Date date, boolean includeRevocationInfo);

	/**
	 * Indica si el certificado es v&aacute;lido para la operaci&oacute;n de firma.
	 *
	 * @param cert Certificado
	 * @return <code>true</code> si se puede usar para firmar
	 */
	public boolean verificaUsoCertSignatureOperation(X509Certificate cert);

	/**
	 * Obtiene los datos de un certificado.
	 *
	 * @param cert Certificado
	 * @return Datos del certificado
	 * @throws Exception Si se produce un error
	 */
	public CertInfo getCertInfo(X509Certificate cert) throws Exception;

	/**
	 * Obtiene el tipo de un certificado.
	 *
	 * @param cert Certificado
	 * @return Tipo del certificado o <code>null</code> si no se conoce
	 * @throws Exception Si se produce un error
	 */
	public CertTypeInfo getCertTypeInfo(X509Certificate cert) throws Exception;

	/**
	 * Obtiene el n&uacute;mero de certificados de la cadena que se verifican (-1 toda la cadena, 0 ninguno).
	 *
	 * @param cert Certificado
	 * @return L&iacute;mite de la verificaci&oacute;n
	 * @throws Exception Si se produce un error
	 */
	public int getLimitVerify(X509Certificate cert) throws Exception;

	/**
	 * Valida los certificados con los datos de revocaci&oacute;n proporcionados.
	 *
	 * @param paramsX509Info Certificados (Base64) a validar
	 * @param refData Datos de referencia (CRLs, respuestas OCSP)
	 * @param refSignDate Fecha de la firma
	 * @param refCurrentDate Fecha actual
	 * @return Estado de cada certificado
	 */
	public ResultVerifyCertInfo validateFromDataS(ParamsX509Info paramsX509Info, ArrayList refData, Date refSignDate, Date refCurrentDate);

	/**
	 * @return Almac&eacute;n de certificados de confianza
	 */
	public TbscryptoKS getConfidenceKeyStore();

	/**
	 * Obtiene el subtipo al que actualizar una firma seg&uacute;n la configuraci&oacute;n.
	 *
	 * @param type Tipo de firma
	 * @param initialSubtype Subtipo inicial
	 * @return Subtipo a actualizar o <code>null</code>
	 */
	public ResultSubtypeInfo getSubtypeToUpdateAfterCheckSettings(int type, String initialSubtype);
}
