/*
 * STAND-IN for the Windows CryptoAPI provider (ws64_CAPIProv.jar, be.cardon.*), which calls
 * crypt32.dll through JNI and cannot run on Linux. Only the members WebSigner calls are here,
 * and they behave as "no Windows certificate store on this machine": opening a store or
 * calling CryptoAPI throws CryptoAPIException; no certificate is ever returned.
 */
package be.cardon.nativecall.cryptoapi;

/**
 * Low level CryptoAPI calls (crypt32/advapi32). None is available here.
 */
public class CryptoAPICalls {

	/** Message of every call: there is no CryptoAPI on this platform. */
	static final String NOT_AVAILABLE = "Windows CryptoAPI is not available on this platform ("
			+ System.getProperty("os.name") + ")";

	/**
	 * CryptGetProvParam (e.g. dwParam 4 = PP_NAME, the CSP name).
	 * @param hProv provider handle.
	 * @param dwParam parameter to read.
	 * @param dwFlags flags.
	 * @return never returns.
	 * @throws CryptoAPIException always: no CryptoAPI here.
	 */
	public byte[] CryptGetProvParam(int hProv, int dwParam, int dwFlags) throws CryptoAPIException {
		throw new CryptoAPIException(NOT_AVAILABLE);
	}

	/**
	 * @return the message of the calls that cannot be made here.
	 */
	public static String notAvailableMessage() {
		return NOT_AVAILABLE;
	}
}
