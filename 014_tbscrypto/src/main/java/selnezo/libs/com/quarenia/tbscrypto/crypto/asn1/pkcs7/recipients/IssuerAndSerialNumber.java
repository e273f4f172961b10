package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.recipients;

import org.mozilla.jss.asn1.INTEGER;

/**
 * Emisor y numero de serie del certificado de un destinatario, en la forma en
 * que el almacen de certificados los compara (nombre RFC 1485 y INTEGER).
 */
public class IssuerAndSerialNumber {

	/** Nombre del emisor en forma RFC 1485. */
	public final String issuer;

	/** Numero de serie del certificado. */
	public final INTEGER serialNumber;

	IssuerAndSerialNumber(String issuer, INTEGER serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public String toString() {
		return issuer + ";SERIALNUM=" + serialNumber;
	}
}
