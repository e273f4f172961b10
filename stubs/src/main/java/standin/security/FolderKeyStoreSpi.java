/*
 * STAND-IN for an operating system's certificate store (the Windows "MY" store of the JDK's SunMSCAPI provider,
 * the macOS Keychain of the JDK's Apple provider), which cannot be had on Linux. The store is a folder named by a
 * system property: each PKCS#12 file in it (*.p12, *.pfx; password from a second property, empty if unset) gives
 * its key entries, each certificate file (*.cer, *.crt, *.der, *.pem) a certificate entry. Read-only, as WebSigner
 * only reads these stores; keys are given whatever password is asked with, as the system stores do.
 */
package standin.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A read-only key store over the PKCS#12 and certificate files of a folder.
 */
public abstract class FolderKeyStoreSpi extends KeyStoreSpi {

	/** Entradas del almacen: alias -> clave (o null) y cadena. */
	private final Map<String, Object[]> entries = new LinkedHashMap<String, Object[]>();

	private final String dirProperty;
	private final String passwordProperty;

	/**
	 * @param dirProperty      system property naming the folder
	 * @param passwordProperty system property giving the PKCS#12 files' password
	 */
	protected FolderKeyStoreSpi(String dirProperty, String passwordProperty) {
		this.dirProperty = dirProperty;
		this.passwordProperty = passwordProperty;
	}

	/** Reads the folder; the stream and password are ignored, as the system stores take none. */
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		entries.clear();
		String dir = System.getProperty(dirProperty);
		// Loading fails with IOException unless the folder property is set, while the SunMSCAPI
		// and Apple system stores load with no setting.
		if (dir == null || !new File(dir).isDirectory()) {
			throw new IOException("No store folder: set the system property " + dirProperty);
		}
		char[] p12Password = System.getProperty(passwordProperty, "").toCharArray();
		File[] files = new File(dir).listFiles();
		Arrays.sort(files);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (name.endsWith(".p12") || name.endsWith(".pfx")) {
				try {
					KeyStore p12 = KeyStore.getInstance("PKCS12");
					FileInputStream in = new FileInputStream(file);
					try {
						p12.load(in, p12Password);
					} finally {
						in.close();
					}
					for (Enumeration<String> aliases = p12.aliases(); aliases.hasMoreElements();) {
						String alias = aliases.nextElement();
						if (p12.isKeyEntry(alias)) {
							entries.put(alias, new Object[] { p12.getKey(alias, p12Password), p12.getCertificateChain(alias) });
						} else {
							entries.put(alias, new Object[] { null, new Certificate[] { p12.getCertificate(alias) } });
						}
					}
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(file + ": " + e.getMessage(), e);
				}
			} else if (name.endsWith(".cer") || name.endsWith(".crt") || name.endsWith(".der") || name.endsWith(".pem")) {
				FileInputStream in = new FileInputStream(file);
				try {
					for (Certificate cert : factory.generateCertificates(in)) {
						entries.put(file.getName() + (entries.containsKey(file.getName()) ? "-" + entries.size() : ""),
								new Object[] { null, new Certificate[] { cert } });
					}
				} finally {
					in.close();
				}
			}
		}
	}

	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		Object[] entry = entries.get(alias);
		return entry == null ? null : (Key) entry[0];
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		Object[] entry = entries.get(alias);
		return entry == null || entry[0] == null ? null : ((Certificate[]) entry[1]).clone();
	}

	public Certificate engineGetCertificate(String alias) {
		Object[] entry = entries.get(alias);
		return entry == null ? null : ((Certificate[]) entry[1])[0];
	}

	public Date engineGetCreationDate(String alias) {
		return entries.containsKey(alias) ? new Date() : null;
	}

	public Enumeration<String> engineAliases() {
		return Collections.enumeration(entries.keySet());
	}

	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias);
	}

	public int engineSize() {
		return entries.size();
	}

	public boolean engineIsKeyEntry(String alias) {
		Object[] entry = entries.get(alias);
		return entry != null && entry[0] != null;
	}

	public boolean engineIsCertificateEntry(String alias) {
		Object[] entry = entries.get(alias);
		return entry != null && entry[0] == null;
	}

	public String engineGetCertificateAlias(Certificate cert) {
		for (Map.Entry<String, Object[]> entry : entries.entrySet()) {
			if (((Certificate[]) entry.getValue()[1])[0].equals(cert)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Read-only store (stand-in)");
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Read-only store (stand-in)");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("Read-only store (stand-in)");
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("Read-only store (stand-in)");
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("Read-only store (stand-in)");
	}
}
