/*
 * Checks the time-stamp engine against a TSA served in startTsa on a free loopback port. The
 * handler parses each RFC 3161 request and builds a TSTInfo that echoes its imprint and nonce. It
 * signs that as CMS SignedData with a signing-certificate attribute and answers with a granted
 * TimeStampResp. The engines are loaded once with the TSA URL, the policy and TrustEngine, whose
 * trusted store is the static trust field. requestsAndVerifiesATimeStamp then stamps data and
 * verifies the token, changing the data, the verification date and trust to reach each failure
 * sub-code.
 */
package selnezo.libs.com.quarenia.commoncomponent.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.TestCertificates;
import selnezo.libs.com.quarenia.commoncomponent.TestEngines;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;

/**
 * RFC 3161 request and verification against a TSA made in the test (127.0.0.1), which answers with
 * a token signed by BouncyCastle's CMS generator.
 */
public class TimeStampEngineImplTest {

	/**
	 * Written into every token and configured as the client policy, so a check against the client
	 * policy matches.
	 */
	private static final String POLICY = "1.3.6.1.4.1.99999.1";

	private static HttpServer tsa;

	/**
	 * Signs every token and is the only certificate the tokens carry; the test expects it first in
	 * the returned chain.
	 */
	private static X509Certificate tsaCert;

	/** Trusted key store of the certificate engine (null: none) */
	private static TbscryptoKS trust;

	/** Certificate engine of the tests with the trusted key store of the test */
	public static class TrustEngine extends TestEngines.CertInfoEngine {
		/**
		 * Reads the static field on every call, so a test changes the trusted store just by
		 * assigning trust.
		 */
		public TbscryptoKS getConfidenceKeyStore() {
			return trust;
		}
	}

	private static TbscryptoKS trust(X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty store; without it setCertificateEntry throws
		// KeyStoreException.
		ks.load(null, null);
		ks.setCertificateEntry("cert", cert);
		return new TbscryptoKS(ks);
	}

	@BeforeClass
	public static void startTsa() throws Exception {
		final KeyPair kp = TestCertificates.keyPair();
		long now = System.currentTimeMillis();
		// The TSA certificate is valid from one day before start to one day after it, which the
		// expiry check below depends on.
		tsaCert = TestCertificates.certificate(kp, "TSA de pruebas", new Date(now - TestCertificates.DAY), new Date(now + TestCertificates.DAY), 0, true);

		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		tsa = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tsa.createContext("/tsa", exchange -> {
			try {
				TimeStampReq req = TimeStampReq.getInstance(ASN1Object.fromByteArray(readAll(exchange.getRequestBody())));
				// Echoing the request's imprint and nonce is what lets the client match the token
				// to its request. The serial is fixed at 7.
				TSTInfo tst = new TSTInfo(new DERObjectIdentifier(POLICY), req.getMessageImprint(), new DERInteger(BigInteger.valueOf(7)),
						new DERGeneralizedTime(new Date()), null, null, req.getNonce(), null, null);
				// The SHA-1 hash of the TSA certificate goes into the ESSCertID, which ties the
				// signature to that certificate.
				byte[] certHash = MessageDigest.getInstance("SHA-1").digest(tsaCert.getEncoded());
				Hashtable attrs = new Hashtable();
				attrs.put(PKCSObjectIdentifiers.id_aa_signingCertificate,
						new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, new DERSet(new SigningCertificate(new ESSCertID(certHash)))));
				CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
				gen.addSigner(kp.getPrivate(), tsaCert, CMSSignedDataGenerator.DIGEST_SHA256, new AttributeTable(attrs), null);
				// Embeds the TSA certificate so the client finds the signer without another
				// lookup.
				gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(tsaCert))));
				// true keeps the TSTInfo encapsulated inside the SignedData, under the
				// id-ct-TSTInfo content type.
				byte[] token = gen.generate(PKCSObjectIdentifiers.id_ct_TSTInfo.getId(), new CMSProcessableByteArray(tst.getDEREncoded()), true,
						new BouncyCastleProvider()).getEncoded();
				// Status 0 is "granted" in RFC 3161.
				byte[] resp = new TimeStampResp(new PKIStatusInfo(0), ContentInfo.getInstance(ASN1Object.fromByteArray(token))).getDEREncoded();
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				exchange.sendResponseHeaders(200, resp.length);
				OutputStream out = exchange.getResponseBody();
				out.write(resp);
				out.close();
			} catch (Exception e) {
				// Any failure answers 500 with no body (length -1).
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		tsa.start();

		Properties p = TestEngines.properties();
		p.setProperty(CommonComponent.CERT_INFO_ENGINE_KEY, TrustEngine.class.getName());
		p.setProperty(TimeStampEngineImpl.TSA_URL_KEY, "http://127.0.0.1:" + tsa.getAddress().getPort() + "/tsa");
		p.setProperty(TimeStampEngineImpl.TSA_POLICY_KEY, POLICY);
		// Loads the engines once for the whole class; later changes reach TrustEngine only through
		// the trust field.
		new CommonComponent().loadCommonComponentImplementations(p);
	}

	@AfterClass
	public static void stopTsa() {
		// A delay of 0 stops the server without waiting for exchanges in progress.
		tsa.stop(0);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reads until end of stream, 4096 bytes at a time.
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Test
	public void requestsAndVerifiesATimeStamp() throws Exception {
		String data = Base64.getEncoder().encodeToString("<ds:SignatureValue>abc</ds:SignatureValue>".getBytes("UTF-8"));
		ParamsGenerateTimeStampInfo params = new ParamsGenerateTimeStampInfo();
		params.setDataToStampEncodedInBase64(data);

		ResultGenerateTimeStampInfo generated = CommonComponent.getTimeStampEngineIface().generateTimeStampS(params);
		// The result text goes into the message, so a failure shows the engine's reason.
		assertFalse(generated.getResultInfo().toString(), generated.getResultInfo().getError());
		assertEquals(POLICY, generated.getResultVerifyTimeStampInfo().getTimeStampInfo().getPolicy());
		assertEquals(tsaCert, generated.getResultVerifyTimeStampInfo().getTimeStampInfo().getTsaX509CertificateChain()[0]);

		// The token verifies against the stamped data, and against the policy configured
		ParamsVerifyTimeStampInfo verify = new ParamsVerifyTimeStampInfo();
		verify.setTimeStamp(generated.getTimeStamp());
		verify.setOriginalDataSentToTimeStampEncodedInBase64(data);
		verify.setCheckIntegrity(true);
		verify.setVerifyAgainstTsaClientPolicy(true);
		ResultVerifyTimeStampInfo ok = CommonComponent.getTimeStampEngineIface().verifyTimeStampS(verify);
		assertFalse(ok.getResultInfo().toString(), ok.getResultInfo().getError());
		// The generation time must fall within 60 seconds of now.
		assertTrue(Math.abs(ok.getTimeStampInfo().getTimeStampGenerationDate().getTime() - System.currentTimeMillis()) < 60000);

		// Other data: integrity fails
		verify.setOriginalDataSentToTimeStampEncodedInBase64(Base64.getEncoder().encodeToString("otros datos".getBytes("UTF-8")));
		// The same token over other bytes fails the integrity check.
		assertEquals("COMMONCOMPONENT_VTS_INT", CommonComponent.getTimeStampEngineIface().verifyTimeStampS(verify).getResultInfo().getSubCode());

		// After the TSA certificate expired: the date of the verification matters
		verify.setCheckIntegrity(false);
		// Two days ahead is past the TSA certificate's end (one day after start), so the token
		// counts as expired.
		verify.setDateBaseTimeLine(new Date(System.currentTimeMillis() + 2 * TestCertificates.DAY));
		assertEquals("COMMONCOMPONENT_VTS_CAD", CommonComponent.getTimeStampEngineIface().verifyTimeStampS(verify).getResultInfo().getSubCode());

		// With a trusted key store, the TSA's chain has to reach it
		verify.setDateBaseTimeLine(null);
		long now = System.currentTimeMillis();
		// A store holding an unrelated certificate: the TSA's chain cannot reach it.
		trust = trust(TestCertificates.certificate(TestCertificates.keyPair(), "Otra CA", new Date(now - TestCertificates.DAY), new Date(now + TestCertificates.DAY), 0, false));
		try {
			assertEquals("COMMONCOMPONENT_VTS_CONF", CommonComponent.getTimeStampEngineIface().verifyTimeStampS(verify).getResultInfo().getSubCode());
			// With the TSA certificate itself trusted, its chain reaches the store and
			// verification passes.
			trust = trust(tsaCert);
			assertFalse(CommonComponent.getTimeStampEngineIface().verifyTimeStampS(verify).getResultInfo().getError());
		} finally {
			// Cleared even on failure, so later verifications run without a trusted store.
			trust = null;
		}
	}
}
