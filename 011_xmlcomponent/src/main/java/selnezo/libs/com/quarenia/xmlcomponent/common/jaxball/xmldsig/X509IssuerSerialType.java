package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.math.BigInteger;

/**
 * Emisor y n&uacute;mero de serie de un certificado (<code>ds:X509IssuerSerial</code>).
 */
public interface X509IssuerSerialType {

	/**
	 * @return Elemento <code>X509IssuerName</code>
	 */
	public String getX509IssuerName();

	/**
	 * @return Elemento <code>X509SerialNumber</code>
	 */
	public BigInteger getX509SerialNumber();
}
