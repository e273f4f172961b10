package selnezo.libs.com.quarenia.commoncomponent.iface;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * Motor de b&uacute;squeda de certificados.
 */
public interface CertSearchEngineDAO {

	/**
	 * Busca un certificado por emisor y n&uacute;mero de serie.
	 *
	 * @param issuer Nombre del emisor
	 * @param serial N&uacute;mero de serie
	 * @return Certificado encontrado
	 */
	public X509Certificate getCertificate(String issuer, BigInteger serial);

	/**
	 * Busca un certificado por su identificador de clave (SubjectKeyIdentifier).
	 *
	 * @param skid Identificador de la clave
	 * @return Certificado encontrado o <code>null</code>
	 */
	public X509Certificate getCertificate(byte[] skid);

	/**
	 * Obtiene la cadena de certificaci&oacute;n de un certificado (sin incluirlo).
	 *
	 * @param cert Certificado
	 * @param limit N&uacute;mero m&aacute;ximo de certificados (-1 toda la cadena)
	 * @return Certificados de la cadena, desde el emisor hacia la ra&iacute;z, o <code>null</code>
	 */
	public X509Certificate[] getCertificateChain(X509Certificate cert, int limit);
}
