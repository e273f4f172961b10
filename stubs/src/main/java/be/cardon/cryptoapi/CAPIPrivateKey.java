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
 * The private key of a Windows store certificate. No instance exists here.
 */
public class CAPIPrivateKey {

	private CAPIPrivateKey() {
	}

	/** @return the CSP handle (HCRYPTPROV). @throws CryptoAPIException always. */
	public int hCryptProv() throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage());
	}
}
