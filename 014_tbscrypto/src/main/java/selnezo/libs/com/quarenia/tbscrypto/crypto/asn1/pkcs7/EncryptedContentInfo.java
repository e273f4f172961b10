package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;

/**
 * EncryptedContentInfo de un sobre digital: tipo del contenido, algoritmo de
 * cifrado con sus parametros y el contenido cifrado. El contenido cifrado puede
 * quedarse fuera del objeto con una longitud explicita, para cifrar y descifrar
 * ficheros mas grandes que la memoria.
 */
public class EncryptedContentInfo {

	final String contentType;
	/** AlgorithmIdentifier codificado. */
	final byte[] algorithm;
	/** Contenido cifrado; null si no se tiene. */
	byte[] encryptedContent;
	long explicitLength = -1;

	EncryptedContentInfo(String contentType, byte[] algorithm) {
		this.contentType = contentType;
		this.algorithm = algorithm;
	}

	/**
	 * Algoritmo de cifrado del contenido con sus parametros:
	 * {@code getRawParameters()} da los parametros codificados (el IV en un OCTET
	 * STRING en los algoritmos CBC) o null si no lleva.
	 *
	 * @return el algoritmo.
	 */
	public AlgorithmID getContentEncryptionAlgorithm() {
		AlgorithmIdentifier id;
		try {
			id = AlgorithmIdentifier.getInstance(ASN1Object.fromByteArray(algorithm));
		} catch (IOException e) {
			throw new IllegalStateException("Algoritmo de cifrado no valido: " + e.getMessage(), e);
		}
		DEREncodable params = id.getParameters();
		byte[] raw = null;
		if (params != null) {
			try {
				raw = params.getDERObject().getEncoded("DER");
			} catch (IOException e) {
				throw new IllegalStateException("Parametros del algoritmo de cifrado no validos: " + e.getMessage(), e);
			}
		}
		final byte[] rawParameters = raw;
		return new AlgorithmID(id.getObjectId().getId()) {
			public byte[] getRawParameters() {
				return rawParameters == null ? null : rawParameters.clone();
			}
		};
	}

	/**
	 * Longitud del contenido cifrado que no esta en el objeto: el que se escribira
	 * tras la codificacion o el que sigue en el stream leido.
	 *
	 * @return la longitud, o -1 si el contenido cifrado esta en el objeto.
	 */
	public long getExplicitEncryptedContentLength() {
		return explicitLength;
	}

	/**
	 * Hace que la codificacion declare un contenido cifrado de length bytes sin
	 * escribirlo: quien la usa los escribe a continuacion.
	 *
	 * @param length bytes del contenido cifrado.
	 */
	public void setExplicitEncryptedContentLength(long length) {
		this.explicitLength = length;
	}

	/** Bytes del contenido cifrado que declara la codificacion. */
	long declaredLength() {
		if (explicitLength >= 0)
			return explicitLength;
		return encryptedContent == null ? 0 : encryptedContent.length;
	}

	/**
	 * Codificacion DER hasta la cabecera del contenido cifrado incluida; el
	 * contenido ({@link #declaredLength()} bytes) va a continuacion.
	 */
	byte[] encodeHead() throws IOException {
		byte[] type = DER.oid(contentType);
		byte[] contentHeader = null;
		if (explicitLength >= 0 || encryptedContent != null)
			contentHeader = DER.header(0x80, declaredLength());
		long length = DER.length(type, algorithm, contentHeader) + declaredLength();
		return DER.concat(DER.header(ASN1Reader.SEQUENCE, length), type, algorithm, contentHeader);
	}
}
