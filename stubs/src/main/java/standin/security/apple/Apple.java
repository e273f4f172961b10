/*
 * STAND-IN for the JDK's macOS-only provider "Apple" (the user's Keychain), which cannot be had on Linux. Its
 * "KeychainStore" key store is a folder named by the system property websigner.stub.keychain.dir: the PKCS#12
 * files in it (password in websigner.stub.keychain.password, empty if unset) and certificate files (see
 * standin.security.FolderKeyStoreSpi). Register it as the JDK does on macOS (a security.provider.N line or
 * Security.addProvider).
 */
package standin.security.apple;

import java.security.Provider;

import standin.security.FolderKeyStoreSpi;

/**
 * Provider "Apple": KeyStore "KeychainStore", as the JDK's one, and nothing else.
 */
public class Apple extends Provider {

	private static final long serialVersionUID = 1L;

	/** Folder of the Keychain. */
	public static final String DIR_PROPERTY = "websigner.stub.keychain.dir";
	/** Password of its PKCS#12 files. */
	public static final String PASSWORD_PROPERTY = "websigner.stub.keychain.password";

	/** The user's Keychain. */
	public static final class KeychainStore extends FolderKeyStoreSpi {
		public KeychainStore() {
			super(DIR_PROPERTY, PASSWORD_PROPERTY);
		}
	}

	public Apple() {
		super("Apple", "17", "Apple Provider (stand-in: folder " + DIR_PROPERTY + ")");
		putService(new Service(this, "KeyStore", "KeychainStore", KeychainStore.class.getName(), null, null));
	}
}
