/*
 * STAND-IN for the Windows CryptoAPI provider (ws64_CAPIProv.jar, be.cardon.*), which calls
 * crypt32.dll through JNI and cannot run on Linux. Only the members WebSigner calls are here,
 * and they behave as "no Windows certificate store on this machine": opening a store or
 * calling CryptoAPI throws CryptoAPIException; no certificate is ever returned.
 */
package be.cardon.cryptoapi;

import be.cardon.nativecall.cryptoapi.CryptoAPICalls;
import be.cardon.nativecall.cryptoapi.CryptoAPIException;

/**
 * A certificate of a Windows store (CERT_CONTEXT). No instance exists here: stores cannot be opened.
 */
public class CAPICertificate {

	private CAPICertificate() {
	}

	/** @return the DER encoded certificate. @throws CryptoAPIException always. */
	public byte[] CertEncoded() throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage());
	}

	/** @return the issuer in X.500 form. @throws CryptoAPIException always. */
	public String getIssuerRDN() throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage());
	}

	/**
	 * @param password PIN, or null to let the CSP ask.
	 * @return the private key handle. @throws CryptoAPIException always.
	 */
	public CAPIPrivateKey getPrivateKey(char[] password) throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage());
	}
}
