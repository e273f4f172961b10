package selnezo.libs.com.quarenia.commoncomponent.iface;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.AlgorithmInfo;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;

/**
 * Motor de proveedores criptogr&aacute;ficos y algoritmos.
 */
public interface ProviderEngineIface {

	/**
	 * @return Proveedores a utilizar, por orden de preferencia
	 */
	public ProviderInfoSet loadProviders();

	/**
	 * Obtiene un algoritmo por su identificador.
	 *
	 * @param algId Identificador del algoritmo
	 * @return Datos del algoritmo o <code>null</code> si no se conoce
	 * @throws Exception Si se produce un error
	 */
	public AlgorithmInfo getAlgorithm(Long algId) throws Exception;

	/**
	 * Obtiene un algoritmo para la firma de respuestas.
	 *
	 * @param algId Identificador del algoritmo
	 * @param isResponse Indica si se trata de una respuesta
	 * @return Datos del algoritmo o <code>null</code> si no se conoce
	 * @throws Exception Si se produce un error
	 */
	public AlgorithmInfo getAlgorithmResponse(Long algId, boolean isResponse) throws Exception;

	/**
	 * Obtiene un objeto de firma.
	 *
	 * @param signAlg Nombre del algoritmo de firma
	 * @param providerInfoSet Proveedores a utilizar
	 * @return Objeto de firma
	 * @throws NoSuchAlgorithmException Si no se dispone del algoritmo
	 */
	public Signature getSignatureInstance(String signAlg, ProviderInfoSet providerInfoSet) throws NoSuchAlgorithmException;

	/**
	 * Obtiene un objeto de resumen.
	 *
	 * @param messageDigest Nombre del algoritmo de resumen
	 * @return Objeto de resumen
	 * @throws NoSuchAlgorithmException Si no se dispone del algoritmo
	 */
	public MessageDigest getMessageDigestInstance(String messageDigest) throws NoSuchAlgorithmException;
}
