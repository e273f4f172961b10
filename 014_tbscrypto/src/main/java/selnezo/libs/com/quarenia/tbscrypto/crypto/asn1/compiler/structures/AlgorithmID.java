package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Identificador de algoritmo (AlgorithmIdentifier de X.509) y tabla de algoritmos conocidos:
 * nombre, OID, URI de XML-Enc/XML-DSig y nombres JCA, con las factorias JCA de cada uno.
 * Los algoritmos se buscan por nombre (sin distinguir mayusculas, guiones ni subrayados),
 * por OID o por URI.
 */
public class AlgorithmID {

	private static final Log log = Util.getLog(AlgorithmID.class);

	private static final int DIGEST = 1;
	private static final int SIGNATURE = 2;
	private static final int CIPHER = 3;
	private static final int ASYMMETRIC_CIPHER = 4;
	private static final int KEY = 5;
	private static final int WRAP = 6;

	/**
	 * Entradas de la tabla por clave normalizada (nombre, alias, OID o URI)
	 */
	private static final Map TABLE = new HashMap();

	/**
	 * Entradas de la tabla por OID
	 */
	private static final Map BY_OID = new HashMap();

	static {
		// Compendios
		add(DIGEST, "MD2", "1.2.840.113549.2.2", null, "MD2", null, 0, null, new String[0]);
		add(DIGEST, "MD5", "1.2.840.113549.2.5", "http://www.w3.org/2001/04/xmldsig-more#md5", "MD5", null, 0, null, new String[0]);
		add(DIGEST, "SHA-1", "1.3.14.3.2.26", "http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1", null, 0, null, new String[] { "SHA" });
		add(DIGEST, "SHA-224", "2.16.840.1.101.3.4.2.4", "http://www.w3.org/2001/04/xmldsig-more#sha224", "SHA-224", null, 0, null, new String[0]);
		add(DIGEST, "SHA-256", "2.16.840.1.101.3.4.2.1", "http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256", null, 0, null, new String[0]);
		add(DIGEST, "SHA-384", "2.16.840.1.101.3.4.2.2", "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384", null, 0, null, new String[0]);
		add(DIGEST, "SHA-512", "2.16.840.1.101.3.4.2.3", "http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512", null, 0, null, new String[0]);
		add(DIGEST, "RIPEMD160", "1.3.36.3.2.1", "http://www.w3.org/2001/04/xmlenc#ripemd160", "RIPEMD160", null, 0, null, new String[0]);

		// Firmas
		add(SIGNATURE, "MD2withRSA", "1.2.840.113549.1.1.2", null, "MD2withRSA", "RSA", 0, "MD2", new String[] { "md2WithRSAEncryption" });
		add(SIGNATURE, "MD5withRSA", "1.2.840.113549.1.1.4", "http://www.w3.org/2001/04/xmldsig-more#rsa-md5", "MD5withRSA", "RSA", 0, "MD5", new String[] { "md5WithRSAEncryption" });
		add(SIGNATURE, "SHA1withRSA", "1.2.840.113549.1.1.5", "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA", "RSA", 0, "SHA-1", new String[] { "sha1WithRSAEncryption", "SHA-1/RSA", "SHAwithRSA" });
		add(SIGNATURE, "sha1WithRSASignature", "1.3.14.3.2.29", null, "SHA1withRSA", "RSA", 0, "SHA-1", new String[0]);
		add(SIGNATURE, "SHA224withRSA", "1.2.840.113549.1.1.14", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", "SHA224withRSA", "RSA", 0, "SHA-224", new String[] { "sha224WithRSAEncryption", "SHA-224/RSA" });
		add(SIGNATURE, "SHA256withRSA", "1.2.840.113549.1.1.11", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "SHA256withRSA", "RSA", 0, "SHA-256", new String[] { "sha256WithRSAEncryption", "SHA-256/RSA" });
		add(SIGNATURE, "SHA384withRSA", "1.2.840.113549.1.1.12", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "SHA384withRSA", "RSA", 0, "SHA-384", new String[] { "sha384WithRSAEncryption", "SHA-384/RSA" });
		add(SIGNATURE, "SHA512withRSA", "1.2.840.113549.1.1.13", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "SHA512withRSA", "RSA", 0, "SHA-512", new String[] { "sha512WithRSAEncryption", "SHA-512/RSA" });
		add(SIGNATURE, "RIPEMD160withRSA", "1.3.36.3.3.1.2", "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", "RIPEMD160withRSA", "RSA", 0, "RIPEMD160", new String[0]);
		add(SIGNATURE, "SHA1withDSA", "1.2.840.10040.4.3", "http://www.w3.org/2000/09/xmldsig#dsa-sha1", "SHA1withDSA", "DSA", 0, "SHA-1", new String[] { "DSA/SHA1", "dsaWithSHA1" });
		add(SIGNATURE, "SHA256withDSA", "2.16.840.1.101.3.4.3.2", "http://www.w3.org/2009/xmldsig11#dsa-sha256", "SHA256withDSA", "DSA", 0, "SHA-256", new String[0]);
		add(SIGNATURE, "SHA1withECDSA", "1.2.840.10045.4.1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", "SHA1withECDSA", "EC", 0, "SHA-1", new String[0]);
		add(SIGNATURE, "SHA224withECDSA", "1.2.840.10045.4.3.1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", "SHA224withECDSA", "EC", 0, "SHA-224", new String[0]);
		add(SIGNATURE, "SHA256withECDSA", "1.2.840.10045.4.3.2", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "SHA256withECDSA", "EC", 0, "SHA-256", new String[0]);
		add(SIGNATURE, "SHA384withECDSA", "1.2.840.10045.4.3.3", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "SHA384withECDSA", "EC", 0, "SHA-384", new String[0]);
		add(SIGNATURE, "SHA512withECDSA", "1.2.840.10045.4.3.4", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "SHA512withECDSA", "EC", 0, "SHA-512", new String[0]);

		// Cifrado asimetrico y claves publicas
		add(ASYMMETRIC_CIPHER, "RSA", "1.2.840.113549.1.1.1", "http://www.w3.org/2001/04/xmlenc#rsa-1_5", "RSA/ECB/PKCS1Padding", "RSA", 0, null, new String[] { "rsaEncryption" });
		add(ASYMMETRIC_CIPHER, "rsa(X.509)", "2.5.8.1.1", null, "RSA/ECB/PKCS1Padding", "RSA", 0, null, new String[0]);
		add(ASYMMETRIC_CIPHER, "RSA/OAEP", "1.2.840.113549.1.1.7", "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "RSA", 0, null, new String[] { "RSAOAEP", "RSAES-OAEP" });
		add(KEY, "DSA", "1.2.840.10040.4.1", null, null, "DSA", 0, null, new String[0]);
		add(KEY, "DH", "1.2.840.10046.2.1", null, null, "DH", 0, null, new String[0]);
		add(KEY, "EC", "1.2.840.10045.2.1", null, null, "EC", 0, null, new String[] { "ECDSA" });

		// Cifrado simetrico
		add(CIPHER, "DES", "1.3.14.3.2.7", null, "DES/CBC/PKCS5Padding", "DES", 0, null, new String[] { "DES/CBC", "DES-CBC" });
		add(CIPHER, "3DES", "1.2.840.113549.3.7", "http://www.w3.org/2001/04/xmlenc#tripledes-cbc", "DESede/CBC/PKCS5Padding", "DESede", 0, null,
				new String[] { "3DES/CBC", "3DES/CBC/PKCS5Padding", "DESede", "DES3", "TripleDES", "DES-EDE3-CBC" });
		add(CIPHER, "RC2", "1.2.840.113549.3.2", null, "RC2/CBC/PKCS5Padding", "RC2", 0, null, new String[] { "RC2/CBC", "RC2-CBC" });
		add(CIPHER, "RC4", "1.2.840.113549.3.4", null, "ARCFOUR", "ARCFOUR", 0, null, new String[0]);
		add(CIPHER, "RC5", "1.2.840.113549.3.9", null, "RC5/CBC/PKCS5Padding", "RC5", 0, null, new String[] { "RC5/CBC" });
		add(CIPHER, "AES128", "2.16.840.1.101.3.4.1.2", "http://www.w3.org/2001/04/xmlenc#aes128-cbc", "AES/CBC/PKCS5Padding", "AES", 128, null,
				new String[] { "AES/128", "AES", "AES-128-CBC", "AES128/CBC", "AES128/CBC/PKCS5Padding" });
		add(CIPHER, "AES192", "2.16.840.1.101.3.4.1.22", "http://www.w3.org/2001/04/xmlenc#aes192-cbc", "AES/CBC/PKCS5Padding", "AES", 192, null,
				new String[] { "AES/192", "AES-192-CBC", "AES192/CBC", "AES192/CBC/PKCS5Padding" });
		add(CIPHER, "AES256", "2.16.840.1.101.3.4.1.42", "http://www.w3.org/2001/04/xmlenc#aes256-cbc", "AES/CBC/PKCS5Padding", "AES", 256, null,
				new String[] { "AES/256", "AES-256-CBC", "AES256/CBC", "AES256/CBC/PKCS5Padding" });
		add(CIPHER, "IDEA", "1.3.6.1.4.1.188.7.1.1.2", null, "IDEA/CBC/PKCS5Padding", "IDEA", 0, null, new String[] { "IDEA/CBC" });

		// Envoltura de claves
		add(WRAP, "3DESWrap", "1.2.840.113549.1.9.16.3.6", "http://www.w3.org/2001/04/xmlenc#kw-tripledes", "DESedeWrap", "DESede", 0, null, new String[] { "3DESWrap3DES" });
		add(WRAP, "RC2Wrap", "1.2.840.113549.1.9.16.3.7", null, "RC2Wrap", "RC2", 0, null, new String[] { "RC2WrapRC2" });
		add(WRAP, "AES128Wrap", "2.16.840.1.101.3.4.1.5", "http://www.w3.org/2001/04/xmlenc#kw-aes128", "AESWrap", "AES", 128, null, new String[0]);
		add(WRAP, "AES192Wrap", "2.16.840.1.101.3.4.1.25", "http://www.w3.org/2001/04/xmlenc#kw-aes192", "AESWrap", "AES", 192, null, new String[0]);
		add(WRAP, "AES256Wrap", "2.16.840.1.101.3.4.1.45", "http://www.w3.org/2001/04/xmlenc#kw-aes256", "AESWrap", "AES", 256, null, new String[0]);
		add(KEY, "ESDH", "1.2.840.113549.1.9.16.3.5", null, null, "DH", 0, null, new String[0]);
	}

	/**
	 * rsaEncryption de PKCS#1 (1.2.840.113549.1.1.1)
	 */
	public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1");

	/**
	 * rsa de X.509 (2.5.8.1.1), cifrado RSA PKCS#1 v1.5
	 */
	public static final AlgorithmID rsa = new AlgorithmID("2.5.8.1.1");

	/**
	 * OID de RC4 (1.2.840.113549.3.4)
	 */
	public static final String rc4 = "1.2.840.113549.3.4";

	/**
	 * OID del algoritmo en notacion de puntos
	 */
	public String objectID;

	private Entry entry;

	/**
	 * @param algorithm OID, nombre o URI del algoritmo; un OID fuera de la tabla se admite,
	 *        pero no tiene nombres JCA
	 * @throws IllegalArgumentException si no es un OID ni un algoritmo conocido
	 */
	public AlgorithmID(String algorithm) {
		Entry e = lookup(algorithm);
		if (e != null) {
			this.objectID = e.oid;
			this.entry = e;
		} else if (algorithm != null && algorithm.trim().matches("[0-2](\\.[0-9]+)+")) {
			this.objectID = algorithm.trim();
		} else {
			throw new IllegalArgumentException("Algoritmo desconocido: " + algorithm);
		}
	}

	private AlgorithmID(Entry e) {
		this.objectID = e.oid;
		this.entry = e;
	}

	/**
	 * Busca un algoritmo por nombre, OID o URI de XML-Enc/XML-DSig
	 *
	 * @param name Nombre (p.ej. "SHA-256", "3DES/CBC", "AES/256", "SHA1withRSA"), OID o URI
	 * @return El algoritmo, o null si no es conocido
	 */
	public static AlgorithmID getAlgOIDByName(String name) {
		Entry e = lookup(name);
		if (e == null) {
			log.writeTrace(30, "Algoritmo no encontrado: " + name);
			return null;
		}
		return new AlgorithmID(e);
	}

	private static Entry lookup(String name) {
		if (name == null)
			return null;
		return (Entry) TABLE.get(normalize(name));
	}

	private static String normalize(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		String trimmed = name.trim();
		for (int i = 0; i < trimmed.length(); i++) {
			char c = trimmed.charAt(i);
			if (c != '-' && c != '_' && c != ' ')
				sb.append(c);
		}
		return sb.toString().toUpperCase(Locale.ENGLISH);
	}

	private static void add(int kind, String name, String oid, String uri, String implementationName, String rawName,
			int keyLength, String digest, String[] aliases) {
		Entry e = new Entry(kind, name, oid, uri, implementationName, rawName, keyLength, digest);
		BY_OID.put(oid, e);
		register(oid, e);
		register(name, e);
		if (uri != null)
			register(uri, e);
		for (int i = 0; i < aliases.length; i++)
			register(aliases[i], e);
		if (implementationName != null)
			register(implementationName, e);
	}

	/**
	 * Registra una clave; la primera entrada que la usa se queda con ella
	 */
	private static void register(String key, Entry e) {
		String k = normalize(key);
		if (!TABLE.containsKey(k))
			TABLE.put(k, e);
	}

	/**
	 * @return OID del algoritmo
	 */
	public String getAlgorithm() {
		return objectID;
	}

	/**
	 * @return Nombre JCA completo: la transformacion para cifrados ("DESede/CBC/PKCS5Padding"),
	 *         el algoritmo para firmas y compendios ("SHA256withRSA", "SHA-256"); null si no se conoce
	 */
	public String getImplementationName() {
		if (entry == null)
			return null;
		if (entry.kind == KEY)
			return entry.rawName;
		return entry.implementationName;
	}

	/**
	 * @return Nombre JCA del algoritmo base, el de las claves ("DESede", "AES", "RSA"); para firmas y
	 *         compendios el mismo que getImplementationName; null si no se conoce
	 */
	public String getRawImplementationName() {
		if (entry == null)
			return null;
		if (entry.kind == DIGEST || entry.kind == SIGNATURE)
			return entry.implementationName;
		return entry.rawName;
	}

	/**
	 * @return Codificacion DER de los parametros (p.ej. el OCTET STRING con el IV); los algoritmos de
	 *         la tabla no llevan parametros (null): los leidos de una estructura ASN.1 los dan sus subclases
	 */
	public byte[] getRawParameters() {
		return null;
	}

	// ---------------------------------------------------------------- Cipher

	public Cipher getCipherInstance() throws NoSuchAlgorithmException {
		return getCipherInstance((String) null);
	}

	/**
	 * @param providerName Proveedor JCA (null: cualquiera de los instalados)
	 */
	public Cipher getCipherInstance(String providerName) throws NoSuchAlgorithmException {
		String transformation = jcaName(CIPHER);
		try {
			if (providerName == null)
				return Cipher.getInstance(transformation);
			return Cipher.getInstance(transformation, providerName);
		} catch (NoSuchPaddingException e) {
			throw noSuch(transformation, providerName, e);
		} catch (NoSuchProviderException e) {
			throw noSuch(transformation, providerName, e);
		}
	}

	/**
	 * @param providers Proveedores a probar en orden; si ninguno ofrece el algoritmo, los instalados
	 */
	public Cipher getCipherInstance(ProviderInfoSet providers) throws NoSuchAlgorithmException {
		String transformation = jcaName(CIPHER);
		for (Iterator it = providersOf(providers); it.hasNext();) {
			Provider p = (Provider) it.next();
			try {
				return Cipher.getInstance(transformation, p);
			} catch (Exception e) {
				log.writeTrace(30, "Cipher " + transformation + " no disponible en " + p.getName() + ": " + e.getMessage());
			}
		}
		return getCipherInstance((String) null);
	}

	// ---------------------------------------------------------------- Signature

	public Signature getSignatureInstance() throws NoSuchAlgorithmException {
		return getSignatureInstance((String) null);
	}

	/**
	 * @param providerName Proveedor JCA (null: cualquiera de los instalados)
	 */
	public Signature getSignatureInstance(String providerName) throws NoSuchAlgorithmException {
		String algorithm = jcaName(SIGNATURE);
		try {
			if (providerName == null)
				return Signature.getInstance(algorithm);
			return Signature.getInstance(algorithm, providerName);
		} catch (NoSuchProviderException e) {
			throw noSuch(algorithm, providerName, e);
		}
	}

	/**
	 * @param providers Proveedores a probar en orden; si ninguno ofrece el algoritmo, los instalados
	 */
	public Signature getSignatureInstance(ProviderInfoSet providers) throws NoSuchAlgorithmException {
		String algorithm = jcaName(SIGNATURE);
		for (Iterator it = providersOf(providers); it.hasNext();) {
			Provider p = (Provider) it.next();
			try {
				return Signature.getInstance(algorithm, p);
			} catch (NoSuchAlgorithmException e) {
				log.writeTrace(30, "Signature " + algorithm + " no disponible en " + p.getName());
			}
		}
		return getSignatureInstance((String) null);
	}

	// ---------------------------------------------------------------- MessageDigest

	/**
	 * Compendio del algoritmo (para una firma, el compendio que usa)
	 */
	public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
		return getMessageDigestInstance(null);
	}

	/**
	 * @param providerName Proveedor JCA (null: cualquiera de los instalados)
	 */
	public MessageDigest getMessageDigestInstance(String providerName) throws NoSuchAlgorithmException {
		String algorithm;
		if (entry != null && entry.kind == SIGNATURE)
			algorithm = entry.digest;
		else
			algorithm = jcaName(DIGEST);
		try {
			if (providerName == null)
				return MessageDigest.getInstance(algorithm);
			return MessageDigest.getInstance(algorithm, providerName);
		} catch (NoSuchProviderException e) {
			throw noSuch(algorithm, providerName, e);
		}
	}

	// ---------------------------------------------------------------- KeyGenerator

	/**
	 * Generador de claves del algoritmo. Para los algoritmos de longitud de clave fija (AES128/192/256)
	 * el generador produce siempre esa longitud, aunque se inicialice solo con un SecureRandom.
	 *
	 * @param providerName Proveedor JCA (null: cualquiera de los instalados)
	 */
	public KeyGenerator getKeyGeneratorInstance(String providerName) throws NoSuchAlgorithmException {
		String algorithm = keyAlgorithm();
		KeyGenerator kg;
		try {
			if (providerName == null)
				kg = KeyGenerator.getInstance(algorithm);
			else
				kg = KeyGenerator.getInstance(algorithm, providerName);
		} catch (NoSuchProviderException e) {
			throw noSuch(algorithm, providerName, e);
		}
		return withKeyLength(kg);
	}

	/**
	 * @param providers Proveedores a probar en orden; si ninguno ofrece el algoritmo, los instalados
	 */
	public KeyGenerator getKeyGeneratorInstance(ProviderInfoSet providers) throws NoSuchAlgorithmException {
		String algorithm = keyAlgorithm();
		for (Iterator it = providersOf(providers); it.hasNext();) {
			Provider p = (Provider) it.next();
			try {
				return withKeyLength(KeyGenerator.getInstance(algorithm, p));
			} catch (NoSuchAlgorithmException e) {
				log.writeTrace(30, "KeyGenerator " + algorithm + " no disponible en " + p.getName());
			}
		}
		return getKeyGeneratorInstance((String) null);
	}

	private String keyAlgorithm() throws NoSuchAlgorithmException {
		if (entry == null || entry.rawName == null || (entry.kind != CIPHER && entry.kind != WRAP))
			throw new NoSuchAlgorithmException("No es un algoritmo de cifrado simetrico: " + this);
		return entry.rawName;
	}

	private KeyGenerator withKeyLength(KeyGenerator kg) {
		if (entry.keyLength <= 0)
			return kg;
		kg.init(entry.keyLength);
		return new FixedLengthKeyGenerator(kg, entry.keyLength);
	}

	// ---------------------------------------------------------------- auxiliares

	/**
	 * Nombre JCA para el uso pedido
	 */
	private String jcaName(int use) throws NoSuchAlgorithmException {
		if (entry == null || entry.implementationName == null)
			throw new NoSuchAlgorithmException("Algoritmo sin implementacion JCA conocida: " + this);
		boolean ok;
		if (use == CIPHER)
			ok = entry.kind == CIPHER || entry.kind == ASYMMETRIC_CIPHER || entry.kind == WRAP;
		else
			ok = entry.kind == use;
		if (!ok)
			throw new NoSuchAlgorithmException(this + " no es un algoritmo de " + (use == CIPHER ? "cifrado" : use == SIGNATURE ? "firma" : "compendio"));
		return entry.implementationName;
	}

	private static Iterator providersOf(ProviderInfoSet providers) {
		if (providers == null)
			return new java.util.ArrayList().iterator();
		return providers.getProviders().iterator();
	}

	private static NoSuchAlgorithmException noSuch(String algorithm, String providerName, Exception cause) {
		NoSuchAlgorithmException e = new NoSuchAlgorithmException(algorithm + " no disponible en el proveedor " + providerName + ": " + cause.getMessage());
		e.initCause(cause);
		return e;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof AlgorithmID))
			return false;
		AlgorithmID other = (AlgorithmID) o;
		return objectID != null && objectID.equals(other.objectID) && java.util.Arrays.equals(getRawParameters(), other.getRawParameters());
	}

	public int hashCode() {
		return objectID == null ? 0 : objectID.hashCode();
	}

	public String toString() {
		return entry != null ? entry.name + " (" + objectID + ")" : String.valueOf(objectID);
	}

	/**
	 * Entrada de la tabla de algoritmos
	 */
	private static final class Entry {
		final int kind;
		final String name;
		final String oid;
		final String uri;
		final String implementationName;
		final String rawName;
		final int keyLength;
		final String digest;

		Entry(int kind, String name, String oid, String uri, String implementationName, String rawName, int keyLength, String digest) {
			this.kind = kind;
			this.name = name;
			this.oid = oid;
			this.uri = uri;
			this.implementationName = implementationName;
			this.rawName = rawName;
			this.keyLength = keyLength;
			this.digest = digest;
		}
	}

	/**
	 * Generador de claves de longitud fija: init(SecureRandom) conserva la longitud del algoritmo
	 */
	private static final class FixedLengthKeyGenerator extends KeyGenerator {
		FixedLengthKeyGenerator(final KeyGenerator delegate, final int keyLength) {
			super(new KeyGeneratorSpi() {
				protected void engineInit(SecureRandom random) {
					delegate.init(keyLength, random);
				}

				protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
					delegate.init(params, random);
				}

				protected void engineInit(int keysize, SecureRandom random) {
					delegate.init(keysize, random);
				}

				protected SecretKey engineGenerateKey() {
					return delegate.generateKey();
				}
			}, delegate.getProvider(), delegate.getAlgorithm());
		}
	}
}
