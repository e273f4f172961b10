/*
 * Builds a throwaway RSA CA and a CRL with BouncyCastle, parses the CRL with the project's ASN.1
 * Compiler and checks the X509CRL helpers. It reads back the issuing distribution point flags,
 * then runs chequeaValidezYverifica at dates inside and outside the CRL's window and against a
 * trust store whose only certificate has the right name but another key. selfSigned needs the BC
 * provider registered, which the test does first. A truncated CRL must fail with ParseError.
 */
package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.ParseError;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;

public class X509CRLTest {

	private static final long HOUR = 3600000L;

	static X509Certificate selfSigned(String dn, KeyPair keys) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal(dn));
		gen.setSubjectDN(new X500Principal(dn));
		gen.setNotBefore(new Date(System.currentTimeMillis() - HOUR));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 48 * HOUR));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		byte[] der = gen.generate(keys.getPrivate(), "BC").getEncoded();
		// The generated bytes are re-read through CertificateFactory, so the result is the default
		// X.509 implementation rather than BouncyCastle's object.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * Creates an in-memory PKCS12 store holding one trusted certificate under the alias ca;
	 * load(null, null) must run before entries can be set.
	 */
	static TbscryptoKS trust(X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("ca", cert);
		return new TbscryptoKS(ks);
	}

	@Test
	public void parseAndVerifyCrl() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair caKeys = kpg.generateKeyPair();
		X509Certificate ca = selfSigned("CN=CA de prueba, O=Prueba, C=ES", caKeys);

		// Rounded down to whole seconds because CRL times hold seconds only; for example, 5999 ms
		// becomes 5000, so the nextUpdate read back equals the Date built here.
		long now = System.currentTimeMillis() / 1000 * 1000;
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(ca.getSubjectX500Principal());
		gen.setThisUpdate(new Date(now - HOUR));
		gen.setNextUpdate(new Date(now + 24 * HOUR));
		// Adds one revoked serial, 7, with reason keyCompromise, two hours back.
		gen.addCRLEntry(BigInteger.valueOf(7), new Date(now - 2 * HOUR), CRLReason.keyCompromise);
		// The extension is critical; the only true argument is the one read back as indirectCRL.
		gen.addExtension(X509Extensions.IssuingDistributionPoint, true,
				new org.bouncycastle.asn1.x509.IssuingDistributionPoint(null, false, false, null, true, false));
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		byte[] encoded = gen.generate(caKeys.getPrivate(), "BC").getEncoded();

		java.security.cert.X509CRL crl = new Compiler(new ByteArrayInputStream(encoded)).CRL();
		assertEquals(new Date(now + 24 * HOUR), crl.getNextUpdate());
		assertTrue(X509CRL.getIssuingDistributionPoints(crl).indirectCRL);

		Date date = new Date(now);
		assertTrue(X509CRL.chequeaValidezYverifica(crl, trust(ca), date, true));
		// now + 25 h is past nextUpdate (now + 24 h), and now - 2 h is before thisUpdate (now - 1
		// h).
		assertFalse("caducada", X509CRL.chequeaValidezYverifica(crl, trust(ca), new Date(now + 25 * HOUR), false));
		assertFalse("aun no vigente", X509CRL.chequeaValidezYverifica(crl, trust(ca), new Date(now - 2 * HOUR), false));
		// Same distinguished name with a fresh key pair, so only the signature check can reject
		// it.
		X509Certificate impostor = selfSigned("CN=CA de prueba, O=Prueba, C=ES", kpg.generateKeyPair());
		assertFalse("mismo nombre, otra clave", X509CRL.chequeaValidezYverifica(crl, trust(impostor), date, false));

		try {
			// The CRL is ten bytes short.
			new Compiler(new ByteArrayInputStream(Arrays.copyOf(encoded, encoded.length - 10))).CRL();
			fail("CRL truncada");
		} catch (ParseError expected) {
		}
	}
}
