/*
 * STAND-IN for the Windows CryptoAPI provider (ws64_CAPIProv.jar, be.cardon.*), which calls
 * crypt32.dll through JNI and cannot run on Linux. Only the members WebSigner calls are here,
 * and they behave as "no Windows certificate store on this machine": opening a store or
 * calling CryptoAPI throws CryptoAPIException; no certificate is ever returned.
 */
package be.cardon.cryptoapi.provider;

import java.security.Provider;

/**
 * The Microsoft CryptoAPI bridge provider. Here it registers no service (no KeyStore
 * "CryptoAPI", no Signature): asking it for one fails as for any absent algorithm.
 */
public class CryptoAPIProvider extends Provider {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the provider "MicrosoftCryptoAPIBridge", without services.
	 */
	public CryptoAPIProvider() {
		super("MicrosoftCryptoAPIBridge", "1.0",
				"Microsoft Crypto API Bridge Provider (stand-in: no CryptoAPI on this platform)");
	}
}
