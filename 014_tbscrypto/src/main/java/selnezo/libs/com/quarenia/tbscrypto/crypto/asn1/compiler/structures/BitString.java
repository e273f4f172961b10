package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures;

/**
 * Valor BIT STRING: los bytes del contenido sin el octeto de bits no usados
 */
public class BitString {

	/**
	 * Bytes de la cadena de bits
	 */
	public byte[] bit;

	/**
	 * @param bit Bytes de la cadena de bits
	 */
	public BitString(byte[] bit) {
		this.bit = bit;
	}
}
