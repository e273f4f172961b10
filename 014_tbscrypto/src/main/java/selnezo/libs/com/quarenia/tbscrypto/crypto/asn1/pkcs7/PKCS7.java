package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7;

import java.io.IOException;

/**
 * Contenido PKCS#7/CMS: un tipo (OID) y su contenido. Es la base de los datos
 * ({@link PKCS7Data}) y de las firmas ({@link PKCS7SignedData}), que pueden ir
 * encapsuladas unas dentro de otras.
 */
public abstract class PKCS7 {

	/** El contenido no va dentro de la estructura que lo encapsula (firma separada). */
	boolean detached;

	/**
	 * Tipo del contenido.
	 *
	 * @return el OID en forma de puntos.
	 */
	public abstract String getObjectID();

	/**
	 * Indica si el contenido esta presente.
	 *
	 * @return true si el contenido va en la estructura.
	 */
	public boolean hasContent() {
		return !detached;
	}

	/**
	 * Contenido: los octetos para los datos, el contenido encapsulado para las firmas.
	 *
	 * @return el contenido.
	 */
	public abstract Object getData();

	/**
	 * Codificacion DER del objeto.
	 *
	 * @return los bytes codificados.
	 * @throws IOException si no se puede codificar.
	 */
	public abstract byte[] getEncoded() throws IOException;
}
