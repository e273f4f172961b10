package com.quarenia.asf.websigner64.bl.util.wskeystore.keystore;

import be.cardon.cryptoapi.CAPICertificate;
import be.cardon.cryptoapi.CAPIStore;
import be.cardon.cryptoapi.provider.CryptoAPIProvider;
import be.cardon.nativecall.cryptoapi.CryptoAPIException;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;

/**
 * Implementación de WSKeyStore para la lectura de Keystore de tipo "Windows-MY"
 */
public class WindowsKeyStore extends AbstractKeyStore {
	private static Log log = UtilLogs.getLog(WindowsKeyStore.class);

	public ArrayList privCerts;

	/**
	 * Constructor del Keytore de Windows
	 *
	 * @param keyStoreInfo Propietadades del Keystore de windows
	 */
	public WindowsKeyStore(KeyStoreInfo keyStoreInfo) {
		super();
		// Windows keys are unlocked by the operating system, so default-password retries are
		// disabled.
		isTryGetKeyWithDefaultPassword = false;
		isTryTokenLoginWithDefaultPassword = false;
		CryptoAPIProvider provider = new CryptoAPIProvider();
		// Security.addProvider returns -1 without adding when a provider of that name is already
		// installed, so creating several instances does not register duplicates.
		Security.addProvider(provider);
	}

	/**
	 * Constructor de la clase
	 */
	public WindowsKeyStore() {
		super();
		isTryGetKeyWithDefaultPassword = false;
		isTryTokenLoginWithDefaultPassword = false;
		CryptoAPIProvider provider = new CryptoAPIProvider();
		Security.addProvider(provider);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void renameDuplicateAliases(KeyStore keyStore) {
		try {
			// Reaches into private JDK fields of the SunMSCAPI key store; any failure, such as a
			// missing field or blocked access on newer runtimes, is printed and the store stays
			// usable with its original aliases.
			Field kssField = keyStore.getClass().getDeclaredField("keyStoreSpi");
			kssField.setAccessible(true);
			KeyStoreSpi kss = (KeyStoreSpi) kssField.get(keyStore);
			// Only the "MY" subclass is handled, and its entries collection is declared on the
			// outer class, hence getEnclosingClass().
			if ("sun.security.mscapi.KeyStore$MY".equals(kss.getClass().getName())) {
				Field entriesField = kss.getClass().getEnclosingClass().getDeclaredField("entries");
				entriesField.setAccessible(true);
				Collection entries = (Collection) entriesField.get(kss);
				for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
					Object entry = iterator.next();
					Field certChainField = entry.getClass().getDeclaredField("certChain");
					certChainField.setAccessible(true);
					X509Certificate[] certChain = (X509Certificate[]) certChainField.get(entry);
					// X509Certificate hash codes derive from the encoded certificate, so equal
					// aliases on different certificates normally end up distinct; the value may be
					// negative.
					String cerialNumberAlias = Integer.toString(certChain[0].hashCode());
					Field aliasField = entry.getClass().getDeclaredField("alias");
					aliasField.setAccessible(true);
					String entryAlias = (String) aliasField.get(entry);
					if (!entryAlias.equals(cerialNumberAlias))
						aliasField.set(entry, entryAlias.concat(" - ").concat(cerialNumberAlias));
				}
			}
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
	}

	public boolean init(String libraryPath) throws WSKeyStoreException {
		try {
			boolean result;
			log.writeTrace(20, "Inicializando almacen de tipo Windows");

			result = openWindowsStore();
			if (result) {
				log.writeTrace(20, "Cargando estructuras de certificados");
				String alias;
				X509Certificate cert;
				StructureCertificates structureCert;
				Enumeration certs = store.aliases();
				structCertificate = new Vector();
				while (certs.hasMoreElements()) {
					alias = (String) certs.nextElement();
					cert = (X509Certificate) store.getCertificate(alias);
					structureCert = new StructureCertificates(cert, null, this);
					structureCert.setAux(alias);
					// An entry is private when its alias starts with "My" or it holds a key; every
					// other personal entry is public.
					if (alias.startsWith("My")) {
						structureCert.setPrivate(true);
					} else if (store.isKeyEntry(alias)) {
						structureCert.setPrivate(true);
					}
					if (needCertLoad(structureCert))
						structCertificate.addElement(structureCert);
				}
				log.writeTrace(20, "Almacen cargado");

				// Order is CA, Root, Trust, AddressBook. A CryptoAPIException stops the remaining
				// stores but keeps what was loaded, and the method still returns the
				// personal-store result.
				try {
					CAPIStore CAPIstore = CAPIStore.openCAStore();
					loadCapiStore(CAPIstore, false);
					CAPIstore = CAPIStore.openRootStore();
					loadCapiStoreWithoutParse(CAPIstore, false);
					CAPIstore = CAPIStore.openTrustStore();
					loadCapiStore(CAPIstore, false);
					CAPIstore = CAPIStore.openAddressBookStore();
					loadCapiStore(CAPIstore, false);
				} catch (CryptoAPIException e1) {
				}

			} else {
				log.writeTrace(10, "Error inicializando almacen");
			}
			return result;

		} catch (Throwable e) {
			log.writeTrace(10, "Excepcion lanzada: " + TBSException.getStackTrace(e));
			throw new WSKeyStoreException(e.getMessage(), e);
		}
	}

	public boolean reloadKeyStore() throws WSKeyStoreException {
		boolean result = false;
		// Cleared before opening, so a failed reload leaves an empty list rather than the previous
		// one.
		structCertificate = new Vector();

		try {
			log.writeTrace(20, "Recargando almacen de tipo WindowsKeyStore");

			result = openSunMSCAPIStore();
			if (result) {
				String alias;
				X509Certificate cert;
				StructureCertificates structureCert;
				log.writeTrace(20, "Recargando estructuras de certificados");
				Enumeration certs = store.aliases();
				while (certs.hasMoreElements()) {
					alias = (String) certs.nextElement();
					cert = (X509Certificate) store.getCertificate(alias);
					structureCert = new StructureCertificates(cert, null, this);
					structureCert.setAux(alias);
					if (alias.startsWith("My")) {
						structureCert.setPrivate(true);
					} else if (store.isKeyEntry(alias)) {
						structureCert.setPrivate(true);
					}
					if (needCertLoad(structureCert))
						structCertificate.addElement(structureCert);
				}
				log.writeTrace(20, "Almacen recargado");

				try {
					CAPIStore CAPIstore = CAPIStore.openCAStore();
					loadCapiStore(CAPIstore, false);
					CAPIstore = CAPIStore.openRootStore();
					loadCapiStoreWithoutParse(CAPIstore, false);
					CAPIstore = CAPIStore.openTrustStore();
					loadCapiStore(CAPIstore, false);
					CAPIstore = CAPIStore.openAddressBookStore();
					loadCapiStore(CAPIstore, false);
				} catch (CryptoAPIException e1) {
				}
			} else {
				log.writeTrace(10, "Error recargando el almacen");
			}
			return result;

		} catch (Throwable e) {
			log.writeTrace(10, "Excepcion lanzada: " + TBSException.getStackTrace(e));
			throw new WSKeyStoreException(e.getMessage(), e);
		}
	}

	/**
	 * Carga el Keystore de tipo "Windows-MY"
	 *
	 * @return true si se ha cargado correctamente, false en caso de error
	 */
	private boolean openWindowsStore() {
		log.writeTrace(20, "Entrando en cargaSunMSCAPI");
		boolean flag = true;
		try {
			// Throws, and makes this method return false, when no provider offers "Windows-MY";
			// the instance is then replaced by the one opened with SunMSCAPI.
			store = KeyStore.getInstance("Windows-MY");
			flag = openSunMSCAPIStore();
		} catch (Throwable e) {
			log.writeTrace(10, " " + e.getMessage());
			flag = false;
		}
		log.writeTrace(20, "Saliendo de cargaSunMSCAPI");

		return flag;
	}

	/**
	 * Carga el almacen "Windows-MY" con el proveedor SunMSCAPI
	 *
	 * @return true si se ha cargado correctamente, false en caso de error
	 */
	private boolean openSunMSCAPIStore() {
		log.writeTrace(20, "Entrando en loadSunMSCAPI");

		boolean flag;

		try {
			store = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			// Windows-MY needs no input stream; rename only after load, since entries are filled
			// then.
			store.load(null);
			renameDuplicateAliases(store);
			flag = true;
		} catch (Throwable e) {
			log.writeTrace(10, " " + e.getMessage());
			flag = false;
		}

		log.writeTrace(20, "Saliendo de loadSunMSCAPI");

		return flag;
	}

	/**
	 * Certificates already present, such as personal ones, are skipped via isLoaded. A certificate
	 * that fails to parse is logged and skipped, and the rest still load.
	 */
	private void loadCapiStore(CAPIStore capiStore, boolean onlyParse) throws CertificateException, CryptoAPIException {
		X509Certificate certificate = null;
		// JCA type lookup is case-insensitive, so "x.509" resolves to the standard X.509 factory.
		CertificateFactory factory = CertificateFactory.getInstance("x.509");

		Iterator it = capiStore.iterator();

		while (it.hasNext()) {
			CAPICertificate capiCert = null;
			try {
				capiCert = (CAPICertificate) it.next();
				certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(capiCert.CertEncoded()));

				StructureCertificates structureCert = new StructureCertificates(certificate, null, this);
				structureCert.setPrivate(false);
				if (!isLoaded(structureCert))
					structCertificate.addElement(structureCert);

			} catch (Exception e) {
				log.writeTrace(10, "Error parseando el certificado: " + (capiCert != null ? capiCert.getIssuerRDN() : ""));
				log.writeTrace(10, "Error parseando el certificado: " + e.getMessage());
			}
		}
	}

	/**
	 * Entries are built from raw encoded bytes with no parsing and no isLoaded check, so a
	 * malformed root certificate cannot abort the loop here.
	 */
	private void loadCapiStoreWithoutParse(CAPIStore capiStore, boolean onlyParse) throws CertificateException, CryptoAPIException {
		int numCerts = 0;

		log.writeTrace(20, "Entrando en loadCAPIStoreWithoutParse.");

		CAPICertificate capiCert;
		Iterator it = capiStore.iterator();

		while (it.hasNext()) {
			capiCert = (CAPICertificate) it.next();
			StructureCertificates structureCert = new StructureCertificates(capiCert.CertEncoded(), this);
			structCertificate.addElement(structureCert);
			numCerts++;
		}
		log.writeTrace(20, "Encontrados " + numCerts + "certificados.");
		log.writeTrace(20, "Saliendo de loadCAPIStoreWithoutParse.");
	}

	/**
	 * Returns the live vector, not a copy; it is replaced on every init or reload.
	 */
	public Vector getAllCertificates() {
		return structCertificate;
	}

	/**
	 * Permite obtener un cipher para realizar el cifrado y/o descifrado según el algoritmo seleccionado.
	 *
	 * @param algID Algoritmo (AlgorithmID) utilizado para el cifrado.
	 * @return Instancia de un Cipher para realizar el cifrado o descifrado.
	 * @throws NoSuchAlgorithmException Excepcion lanzda en caso de no encontrar el algoritmo
	 */
	public Cipher getCipher(AlgorithmID algID) throws NoSuchAlgorithmException {
		// Bound to SunMSCAPI regardless of which provider opened the store.
		return algID.getCipherInstance("SunMSCAPI");
	}

	/**
	 * Permite obtener un keyGenerator
	 *
	 * @param algorithmName por el que generarlo
	 * @return KeyGenerator generado
	 * @throws NoSuchAlgorithmException Excepcion lanzda en caso de no encontrar el algoritmo
	 */
	public KeyGenerator getKeyGeneratorInstance(String algorithmName) throws NoSuchAlgorithmException {
		AlgorithmID algorithmID = AlgorithmID.getAlgOIDByName(algorithmName);
		return algorithmID.getKeyGeneratorInstance("SunMSCAPI");
	}

	/**
	 * Permite obtener un cipher para realizar el cifrado y/o descifrado RSA.
	 *
	 * @return Instancia de un Cipher RSA para realizar el cifrado o descifrado.
	 * @throws NoSuchAlgorithmException Excepcion lanzda en caso de no encontrar el algoritmo
	 * @throws NoSuchProviderException  Excepcion lanzda en caso de no encontrar el proveedor
	 * @throws NoSuchPaddingException   Excepcion lanzda en caso de no encontrar el PMADING
	 */
	public Cipher getRSACipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		return Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunMSCAPI");
	}

	/**
	 * @param algId al algoritmo al obtener el MessageDigest
	 * @return MessageDigest correspondiente al
	 * @throws NoSuchAlgorithmException Excepcion lanzda en caso de no encontrar el algoritmo
	 */
	public MessageDigest getMessageDigest(String algId) throws NoSuchAlgorithmException {
		// Requires a successful init or reloadKeyStore, since the provider name is taken from
		// store.
		return AlgorithmID.getAlgOIDByName(algId).getMessageDigestInstance(store.getProvider().getName());
	}

	/**
	 * Obiene la instancia de la firma correspondiente al algoritmo indicado
	 *
	 * @param algId Algoritmo de la firma
	 * @return Firma utilizada para firmar
	 * @throws NoSuchAlgorithmException Excepcion lanzda en caso de no encontrar el algoritmo
	 * @throws NoSuchProviderException  Excepcion lanzda en caso de no encontrar el proveedor
	 */
	public Signature getSignature(String algId) throws NoSuchAlgorithmException, NoSuchProviderException {
		return Signature.getInstance(Util.signatureAlgorithmNameFromOID(algId), store.getProvider().getName());
	}

	/**
	 * Obiene la instancia de la firma correspondiente al algoritmo indicado
	 *
	 * @param algId Algoritmo de la firma
	 * @return Firma utilizada para firmar
	 * @throws NoSuchAlgorithmException Excepcion lanzda en caso de no encontrar el algoritmo
	 */
	public Signature getSignatureInstance(String algId) throws NoSuchAlgorithmException {
		return getSignatureInstance(algId, false);
	}

	/**
	 * Obiene la instancia de la firma correspondiente al algoritmo indicado
	 *
	 * @param algId          Algoritmo de la firma
	 * @param isCanonicalXML por el que firmar la firma
	 * @return Firma utilizada para firmar
	 * @throws NoSuchAlgorithmException Excepcion lanzda en caso de no encontrar el algoritmo
	 */
	public Signature getSignatureInstance(String algId, boolean isCanonicalXML) throws NoSuchAlgorithmException {
		// Non-canonical signatures first try the store's provider. Canonical XML signatures take
		// the default provider selection. On an exception or a null result, any provider is tried,
		// and a failure there propagates to the caller.
		Signature sig = null;
		try {
			if (!isCanonicalXML) {
				sig = AlgorithmID.getAlgOIDByName(algId).getSignatureInstance(store.getProvider().getName());
			} else {
				// para firmas en XML canonicas
				sig = AlgorithmID.getAlgOIDByName(algId).getSignatureInstance();
			}
		} catch (Exception ne) {
			log.writeTrace(10, "No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
			// si no se puede crear la instancia con el proveedor, se intenta con cualquier otro.
			sig = AlgorithmID.getAlgOIDByName(algId).getSignatureInstance();
		}

		if (sig == null) {
			log.writeTrace(10, "No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
			sig = AlgorithmID.getAlgOIDByName(algId).getSignatureInstance();
		}

		return sig;
	}

}
