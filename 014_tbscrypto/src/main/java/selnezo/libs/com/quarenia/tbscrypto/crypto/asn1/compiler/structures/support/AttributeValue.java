package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.support;

import java.io.IOException;

import org.bouncycastle.asn1.DEREncodable;

/**
 * Valor de un atributo X.501 (ANY)
 */
public class AttributeValue {

	private final DEREncodable value;

	/**
	 * @param value Valor decodificado
	 */
	public AttributeValue(DEREncodable value) {
		this.value = value;
	}

	/**
	 * @return Codificacion DER del valor (etiqueta, longitud y contenido)
	 * @throws IOException si no se puede codificar
	 */
	public byte[] getEncoded() throws IOException {
		return value.getDERObject().getEncoded("DER");
	}

	public String toString() {
		return String.valueOf(value);
	}
}
