/*
 * STAND-IN for the JDK's Windows-only provider "SunMSCAPI" (the Windows certificate stores through CryptoAPI),
 * which cannot be had on Linux. Its "Windows-MY" key store is a folder named by the system property
 * websigner.stub.windows.dir: the PKCS#12 files in it (password in websigner.stub.windows.password, empty if
 * unset) and certificate files (see standin.security.FolderKeyStoreSpi). Its RSA signatures are made by another
 * installed provider. Register it as the JDK does on Windows (a security.provider.N line or Security.addProvider).
 */
package standin.security.mscapi;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import standin.security.DelegatingSignatureSpi;
import standin.security.FolderKeyStoreSpi;

/**
 * Provider "SunMSCAPI": KeyStore "Windows-MY" and the RSA signatures WebSigner asks it for.
 */
public class SunMSCAPI extends Provider {

	private static final long serialVersionUID = 1L;

	/** Folder of the "MY" store. */
	public static final String DIR_PROPERTY = "websigner.stub.windows.dir";
	/** Password of its PKCS#12 files. */
	public static final String PASSWORD_PROPERTY = "websigner.stub.windows.password";

	/** The "Windows-MY" store: the current user's personal certificates. */
	public static final class MY extends FolderKeyStoreSpi {
		public MY() {
			super(DIR_PROPERTY, PASSWORD_PROPERTY);
		}
	}

	public SunMSCAPI() {
		super("SunMSCAPI", "17", "Sun's Microsoft Crypto API provider (stand-in: folder " + DIR_PROPERTY + ")");
		putService(new Service(this, "KeyStore", "Windows-MY", MY.class.getName(), null, null));
		String[] algorithms = { "NONEwithRSA", "SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "MD5withRSA" };
		for (final String algorithm : algorithms) {
			putService(new Service(this, "Signature", algorithm, DelegatingSignatureSpi.class.getName(), null, null) {
				public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
					return new DelegatingSignatureSpi(algorithm, getProvider());
				}
			});
		}
	}
}
