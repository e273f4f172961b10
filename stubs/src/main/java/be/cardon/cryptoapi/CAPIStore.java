/*
 * STAND-IN for the Windows CryptoAPI provider (ws64_CAPIProv.jar, be.cardon.*), which calls
 * crypt32.dll through JNI and cannot run on Linux. Only the members WebSigner calls are here,
 * and they behave as "no Windows certificate store on this machine": opening a store or
 * calling CryptoAPI throws CryptoAPIException; no certificate is ever returned.
 */
package be.cardon.cryptoapi;

import java.util.Iterator;

import be.cardon.nativecall.cryptoapi.CryptoAPICalls;
import be.cardon.nativecall.cryptoapi.CryptoAPIException;

/**
 * A Windows system certificate store (MY, CA, ROOT, Trust, AddressBook). None can be opened here.
 */
public class CAPIStore {

	private CAPIStore() {
	}

	/** @return never returns. @throws CryptoAPIException always: no Windows "MY" store here. */
	public static CAPIStore openMyStore() throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage() + ": store MY");
	}

	/** @return never returns. @throws CryptoAPIException always: no Windows "CA" store here. */
	public static CAPIStore openCAStore() throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage() + ": store CA");
	}

	/** @return never returns. @throws CryptoAPIException always: no Windows "ROOT" store here. */
	public static CAPIStore openRootStore() throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage() + ": store ROOT");
	}

	/** @return never returns. @throws CryptoAPIException always: no Windows "Trust" store here. */
	public static CAPIStore openTrustStore() throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage() + ": store Trust");
	}

	/** @return never returns. @throws CryptoAPIException always: no Windows "AddressBook" store here. */
	public static CAPIStore openAddressBookStore() throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage() + ": store AddressBook");
	}

	/**
	 * @return the certificates (CAPICertificate) of the store; no store exists here.
	 * @throws CryptoAPIException always.
	 */
	public Iterator iterator() throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage());
	}

	/**
	 * @return the certificates (CAPICertificate) with a private key; no store exists here.
	 * @throws CryptoAPIException always.
	 */
	public Iterator iteratorWithPrivateKey() throws CryptoAPIException {
		throw new CryptoAPIException(CryptoAPICalls.notAvailableMessage());
	}
}
