/*
 * Exercises EasycertServices against the JDK providers. A PKCS#10 request is generated, and its
 * signature, subject and requested extensions are checked, along with the key it leaves in a
 * PKCS#12 file. A chain issued by a throwaway CA is stored back with generateP12. RSA encryption
 * is round-tripped over several blocks, and the provider listings are inspected. generateP12
 * receives the same directory, alias and store name as generateP10, and the reloaded entry holds a
 * key, so that test depends on the file generateP10 wrote first.
 */
package com.quarenia.asf.websigner64.bl.easycert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EasycertServicesTest {

	/**
	 * Given with spaces after the commas; the first test expects it back in RFC 2253 form without
	 * them.
	 */
	private static final String SUBJECT = "CN=Ana Lopez, OU=Pruebas, O=Quarenia, C=ES";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A fresh instance per test, because JUnit creates one test object per test method.
	 */
	private final EasycertServices services = new EasycertServices();

	/**
	 * Keys, data and certificates cross the service boundary as Base64 text.
	 */
	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] unb64(String data) {
		// The MIME decoder ignores line breaks, so it also accepts Base64 output that has been
		// wrapped into lines.
		return Base64.getMimeDecoder().decode(data);
	}

	/** Extensiones pedidas: KeyUsage critica, SAN con correo y SKI (que se recalcula). */
	private static String[] requestedExtensions() throws IOException {
		KeyUsage ku = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		GeneralNames san = new GeneralNames(new GeneralName(GeneralName.rfc822Name, "ana@quarenia.es"));
		// A flat list of triples: OID, criticality as text and the Base64 DER value. The SKI value
		// given here is not what the request ends up carrying.
		return new String[] {
				"2.5.29.15", "true", b64(ku.getDEREncoded()),
				"2.5.29.17", "false", b64(san.getDEREncoded()),
				"2.5.29.14", "false", b64(new DEROctetString(new byte[20]).getDEREncoded()) };
	}

	private String generateP10(File dir, String store) throws Exception {
		// The same password "secreto" is passed for the key and the store, and the tests reload
		// the file and the key with it.
		return services.generateP10(SUBJECT, dir.getAbsolutePath(), "SunJSSE", "1024", "RSA", "SHA256withRSA",
				requestedExtensions(), "clave1", "secreto", store, "secreto", "PKCS12", false);
	}

	/**
	 * Scans the request attributes for the PKCS#9 extensionRequest and returns its first value, or
	 * null when the request carries none.
	 */
	private static X509Extensions requestedExtensions(PKCS10CertificationRequest req) {
		ASN1Set attrs = req.getCertificationRequestInfo().getAttributes();
		for (int i = 0; i < attrs.size(); i++) {
			Attribute attr = Attribute.getInstance(attrs.getObjectAt(i));
			if (attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
				return X509Extensions.getInstance(attr.getAttrValues().getObjectAt(0));
			}
		}
		return null;
	}

	@Test
	public void generateP10GivesVerifiableRequestWithSubjectAndExtensions() throws Exception {
		File dir = tmp.newFolder();
		// The service returns the request as Base64 DER.
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(unb64(generateP10(dir, "almacen")));

		// Checks the request's self-signature against the public key it contains.
		assertTrue(req.verify("SunRsaSign"));
		CertificationRequestInfo info = req.getCertificationRequestInfo();
		assertEquals("CN=Ana Lopez,OU=Pruebas,O=Quarenia,C=ES", new X500Principal(info.getSubject().getEncoded()).getName());

		X509Extensions exts = requestedExtensions(req);
		assertNotNull(exts);
		X509Extension ku = exts.getExtension(X509Extensions.KeyUsage);
		assertTrue(ku.isCritical());
		// Key usage must come back with exactly the two bits requested.
		assertEquals(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation), KeyUsage.getInstance(X509Extension.convertValueToObject(ku)));
		GeneralNames san = GeneralNames.getInstance(X509Extension.convertValueToObject(exts.getExtension(X509Extensions.SubjectAlternativeName)));
		assertEquals("ana@quarenia.es", san.getNames()[0].getName().toString());
		// El SKI pedido se sustituye por el SHA-1 de la clave publica
		byte[] keyBits = info.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		DERObject ski = X509Extension.convertValueToObject(exts.getExtension(X509Extensions.SubjectKeyIdentifier));
		// The SHA-1 of the subject public key bit string, the first key identifier method of RFC
		// 5280, must equal the SKI octets, which proves the requested value was replaced.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(keyBits), DEROctetString.getInstance(ski).getOctets());

		// La clave queda en el almacen fisico path/almacen.p12 con la entrada pedida
		File p12 = new File(dir, "almacen.p12");
		assertTrue(p12.isFile());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, "secreto".toCharArray());
		}
		assertTrue(ks.isKeyEntry("clave1"));
		// The certificate stored with the key has the request's public key, which ties the file
		// entry to this request.
		assertEquals(req.getPublicKey("SunRsaSign"), ks.getCertificate("clave1").getPublicKey());
	}

	@Test
	public void generateP10WithoutPasswordsForFileKeyStoreFails() throws Exception {
		try {
			// A named file store with no alias and no passwords must throw KeyStoreException;
			// returning normally reaches fail().
			services.generateP10(SUBJECT, tmp.newFolder().getAbsolutePath(), "SunJSSE", "1024", "RSA", "SHA256withRSA",
					new String[0], null, null, "almacen", null, "PKCS12", false);
			fail();
		} catch (KeyStoreException expected) {
		}
	}

	@Test
	public void generateP12StoresIssuedChainAndReloadsWithPassword() throws Exception {
		File dir = tmp.newFolder();
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(unb64(generateP10(dir, "almacen")));

		// Una CA de pruebas emite el certificado con las extensiones pedidas
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair ca = kpg.generateKeyPair();
		X509Name caName = new X509Name("CN=CA Pruebas, O=Quarenia, C=ES");
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(1));
		gen.setIssuerDN(caName);
		gen.setSubjectDN(caName);
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(ca.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		X509Certificate caCert = gen.generate(ca.getPrivate());
		// The same generator issues the user certificate, keeping the CA as issuer along with its
		// validity and algorithm, and changing only the serial, subject and key.
		gen.setSerialNumber(BigInteger.valueOf(2));
		gen.setSubjectDN(req.getCertificationRequestInfo().getSubject());
		gen.setPublicKey(req.getPublicKey("SunRsaSign"));
		X509Extensions exts = requestedExtensions(req);
		// Copies the requested key usage and SAN into the issued certificate; the SKI is not
		// copied.
		gen.addExtension(X509Extensions.KeyUsage, true, X509Extension.convertValueToObject(exts.getExtension(X509Extensions.KeyUsage)));
		gen.addExtension(X509Extensions.SubjectAlternativeName, false, X509Extension.convertValueToObject(exts.getExtension(X509Extensions.SubjectAlternativeName)));
		X509Certificate userCert = gen.generate(ca.getPrivate());

		// The chain is passed as Base64 certificates joined by a colon, end entity first. The
		// returned path must be the store file inside dir.
		String path = services.generateP12(b64(userCert.getEncoded()) + ":" + b64(caCert.getEncoded()), dir.getAbsolutePath(),
				"SunJSSE", SUBJECT, "clave1", "secreto", "almacen", "secreto", "PKCS12", false);
		assertEquals(new File(dir, "almacen.p12").getAbsolutePath(), path);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(path)) {
			ks.load(in, "secreto".toCharArray());
		}
		// The stored chain keeps the order given: the user certificate first, then the CA.
		Certificate[] chain = ks.getCertificateChain("clave1");
		assertEquals(2, chain.length);
		assertEquals(userCert, chain[0]);
		assertEquals(caCert, chain[1]);
		X509Certificate stored = (X509Certificate) chain[0];
		// In getKeyUsage, index 0 is digitalSignature and index 1 is nonRepudiation.
		assertTrue(stored.getKeyUsage()[0] && stored.getKeyUsage()[1]);
		assertTrue(stored.getCriticalExtensionOIDs().contains("2.5.29.15"));
		assertNotNull(ks.getKey("clave1", "secreto".toCharArray()));

		// Loading with a wrong password must throw IOException.
		try (FileInputStream in = new FileInputStream(path)) {
			KeyStore.getInstance("PKCS12").load(in, "otra".toCharArray());
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void encryptThenDecryptRSAGivesDataBack() throws Throwable {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		// Varios bloques (117 bytes por bloque) y datos que terminan en ceros
		byte[] data = new byte[300];
		for (int i = 0; i < 290; i++) {
			data[i] = (byte) (i * 7 + 1);
		}
		String enc = services.encryptRSA(b64(data), b64(kp.getPublic().getEncoded()));
		// Each 1024-bit block takes at most 117 bytes (128 minus 11 for PKCS#1 v1.5 padding), so
		// 300 bytes need ceil(300/117) = 3 blocks of 128 bytes each, 384 in all.
		assertEquals(3 * 128, unb64(enc).length);
		String dec = services.decryptRSA(enc, b64(kp.getPrivate().getEncoded()));
		// The last ten input bytes are zero and must come back, so the decrypted blocks cannot
		// have their trailing zeros trimmed.
		assertArrayEquals(data, unb64(dec));
	}

	@Test
	public void providersListJdkGeneratorsAndKeyStores() throws Throwable {
		// Entries here read as the provider name repeated around "$$$"; SUN must not be listed as
		// an RSA generator.
		List<String> generators = Arrays.asList(services.getProviders("RSA"));
		assertTrue(generators.toString(), generators.contains("SunRsaSign$$$SunRsaSign"));
		assertFalse(generators.contains("SUN$$$SUN"));

		// The list comes in groups of four, and a group starts at every index divisible by 4. For
		// SunJSSE the group holds the name, the store type, the file extension and "false".
		List<String> stores = Arrays.asList(services.getProvidersWithPropertiesKeyPairGeneratorAndKeyStore("RSA"));
		assertEquals(0, stores.size() % 4);
		int jsse = stores.indexOf("SunJSSE");
		assertTrue(stores.toString(), jsse >= 0 && jsse % 4 == 0);
		assertEquals(Arrays.asList("SunJSSE", "PKCS12", ".p12", "false"), stores.subList(jsse, jsse + 4));
		assertTrue(stores.contains("JKS"));

		// Neither JDK provider counts as a token.
		assertFalse(services.isToken("SunJSSE"));
		assertFalse(services.isToken("SunRsaSign"));
	}
}
