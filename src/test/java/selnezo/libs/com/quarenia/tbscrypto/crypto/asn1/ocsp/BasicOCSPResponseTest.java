/*
 * Builds a real OCSP response with Bouncy Castle and checks the project's BasicOCSPResponse that
 * the Compiler parses from it. A CA and an OCSP responder certificate are issued, and the
 * responder signs a GOOD status for one serial with the CA and its own certificate embedded. The
 * same bytes are parsed both as a full OCSPResponse and as the inner BasicOCSPResponse. The
 * assertions cover responder identification, chain ordering, signature verification, the
 * produced-at window for AdES, lookup of the signer in a trust store, and rejection of a tampered
 * signature.
 */
package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util;

public class BasicOCSPResponseTest {

	private static final long HOUR = 3600000L;

	/**
	 * Issues a certificate signed with issuerKeys, valid one day on either side of now, then
	 * reparses it through the default X.509 CertificateFactory so the tests compare certificates
	 * of the platform type.
	 */
	private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setSubjectDN(new X500Principal(subject));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 24 * HOUR));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 24 * HOUR));
		gen.setPublicKey(subjectKeys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		byte[] der = gen.generate(issuerKeys.getPrivate(), "BC").getEncoded();
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * Wraps a one-entry PKCS12 store as the TbscryptoKS trust store that the lookup under test
	 * takes.
	 */
	private static TbscryptoKS trust(X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("cert", cert);
		return new TbscryptoKS(ks);
	}

	@Test
	public void parseAndVerifyOcspResponse() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair caKeys = kpg.generateKeyPair();
		KeyPair responderKeys = kpg.generateKeyPair();
		X509Certificate ca = cert("CN=CA, C=ES", caKeys, "CN=CA, C=ES", caKeys);
		X509Certificate responder = cert("CN=OCSP, C=ES", responderKeys, "CN=CA, C=ES", caKeys);

		// Truncated to whole seconds so the dates survive encoding, which keeps no milliseconds,
		// and compare equal in the assertions below.
		long now = System.currentTimeMillis() / 1000 * 1000;
		Date producedAt = new Date(now);
		Date nextUpdate = new Date(now + 12 * HOUR);
		BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(responder.getPublicKey());
		// GOOD status for serial 5 under ca, with thisUpdate one hour before producedAt and
		// nextUpdate twelve hours after it.
		gen.addResponse(new CertificateID(CertificateID.HASH_SHA1, ca, BigInteger.valueOf(5), "BC"), CertificateStatus.GOOD,
				new Date(now - HOUR), nextUpdate, null);
		// Embeds ca before responder, so arrangeCertificateChain must reorder them leaf first.
		BasicOCSPResp basic = gen.generate("SHA256WITHRSA", responderKeys.getPrivate(), new X509Certificate[] { ca, responder }, producedAt, "BC");
		byte[] full = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, basic).getEncoded();

		// tanto la OCSPResponse completa como la BasicOCSPResponse
		BasicOCSPResponse response = new Compiler(new ByteArrayInputStream(full)).BasicOCSPResponse();
		assertEquals(nextUpdate, new Compiler(new ByteArrayInputStream(basic.getEncoded())).BasicOCSPResponse().getSingleResponses()[0].getNextUpdate());
		assertEquals(nextUpdate, response.getSingleResponses()[0].getNextUpdate());
		assertTrue(response.containsCertificates());
		// The responder ID identifies responder and not ca.
		assertTrue(response.getResponderID().isResponderIdFor(responder));
		assertFalse(response.getResponderID().isResponderIdFor(ca));

		X509Certificate[] chain = Util.arrangeCertificateChain(response.getCertificates(), false);
		assertEquals(responder, chain[0]);
		assertEquals(ca, chain[1]);
		// With a null argument, verify checks the signature against the embedded certificates and
		// returns the one that signed.
		assertEquals(responder, response.verify(null));

		// producedAt is now, which lies inside the bounds now-1h and now+1h, so this passes; a
		// null bound is left unchecked, which the next two cases rely on.
		assertTrue(response.verifyOCSPResponseSignatureAndCheckValidPeriodForAdES(responder, new Date(now - HOUR), new Date(now + HOUR)));
		assertFalse("producida antes del sello de la firma",
				response.verifyOCSPResponseSignatureAndCheckValidPeriodForAdES(responder, new Date(now + HOUR), null));
		assertFalse("producida despues del sello que la cubre",
				response.verifyOCSPResponseSignatureAndCheckValidPeriodForAdES(responder, null, new Date(now - HOUR)));
		assertFalse("firmante equivocado", response.verifyOCSPResponseSignatureAndCheckValidPeriodForAdES(ca, null, null));

		// The signer is found only when the store holds the responder's own certificate; the CA
		// alone gives null.
		assertEquals(responder, Util.findOCSPResponderSignerCertificateInTrustKSForOCSPResponse(trust(responder), response, null));
		assertNull(Util.findOCSPResponderSignerCertificateInTrustKSForOCSPResponse(trust(ca), response, null));

		// una firma alterada no verifica con ningun certificado
		byte[] tampered = basic.getEncoded();
		byte[] sig = basic.getSignature();
		for (int i = 0; i + sig.length <= tampered.length; i++) {
			// ISO-8859-1 maps each byte to one char, so the string comparison is a byte-for-byte
			// comparison.
			if (tampered[i] == sig[0] && new String(tampered, i, sig.length, "ISO-8859-1").equals(new String(sig, "ISO-8859-1"))) {
				tampered[i + 10] ^= 1;
				break;
			}
		}
		// verify returns null when no embedded certificate validates the signature.
		assertNull(new Compiler(new ByteArrayInputStream(tampered)).BasicOCSPResponse().verify(null));
	}
}
