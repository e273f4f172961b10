package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Dato PKI codificado en DER (certificado, CRL, respuesta OCSP, sello de tiempo).
 */
public interface EncapsulatedPKIDataType {

	/**
	 * @return Contenido del elemento
	 */
	public byte[] getValue();
}
