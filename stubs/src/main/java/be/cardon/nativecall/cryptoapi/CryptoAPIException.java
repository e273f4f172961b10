/*
 * STAND-IN for the Windows CryptoAPI provider (ws64_CAPIProv.jar, be.cardon.*), which calls
 * crypt32.dll through JNI and cannot run on Linux. Only the members WebSigner calls are here,
 * and they behave as "no Windows certificate store on this machine": opening a store or
 * calling CryptoAPI throws CryptoAPIException; no certificate is ever returned.
 */
package be.cardon.nativecall.cryptoapi;

/**
 * Error of a CryptoAPI call (here: CryptoAPI is not available).
 */
public class CryptoAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message description of the error.
	 */
	public CryptoAPIException(String message) {
		super(message);
	}
}
