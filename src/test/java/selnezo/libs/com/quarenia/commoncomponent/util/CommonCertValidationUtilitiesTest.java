/*
 * Tests the certificate checks used before signing and when verifying, with the test engines
 * loaded so no chain is looked up. Certificates are self-signed from one key pair, with validity
 * shifted by whole days. Signing results are read as error subcodes, while verifying results are
 * read as per-certificate state codes that depend on the date given.
 */
package selnezo.libs.com.quarenia.commoncomponent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.TestCertificates;
import selnezo.libs.com.quarenia.commoncomponent.TestEngines;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;

/**
 * Certificate checks for signing and for verifying (no chain: the test engine gives a verification limit of 0).
 */
public class CommonCertValidationUtilitiesTest {

	private static final long DAY = TestCertificates.DAY;

	/**
	 * One key pair serves for every certificate and for the private key passed to the sign check.
	 */
	private static KeyPair kp;

	@BeforeClass
	public static void load() throws Exception {
		new CommonComponent().loadCommonComponentImplementations(TestEngines.properties());
		kp = TestCertificates.keyPair();
	}

	/**
	 * Days are relative to now: cert(-1, 1, u) is valid now, cert(-10, -1, u) ended yesterday, and
	 * cert(1, 10, u) starts tomorrow.
	 */
	private static X509Certificate cert(long fromDays, long toDays, int usage) throws Exception {
		long now = System.currentTimeMillis();
		return TestCertificates.certificate(kp, "Firmante", new Date(now + fromDays * DAY), new Date(now + toDays * DAY), usage, false);
	}

	private static ResultSignInfo signCheck(X509Certificate cert) {
		ResultSignInfo result = new ResultSignInfo();
		// Errors are written into result. The helper asserts that the returned array is null on
		// error, or else that the first certificate has state 0.
		ResultVerifyCertInfo[] r = CommonCertValidationUtilities.verifiCertsForSign(new ParamsSignInfo(), new X509Certificate[] { cert },
				new PrivateKey[] { kp.getPrivate() }, null, result);
		if (result.getResultInfo().getError())
			assertNull(r);
		else
			assertEquals(Integer.valueOf(0), r[0].getState()[0][0]);
		return result;
	}

	@Test
	public void signingCertificateChecks() throws Exception {
		// Digital signature plus non-repudiation, the combination used by the case that must pass.
		int sign = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
		assertFalse(signCheck(cert(-1, 1, sign)).getResultInfo().getError());
		// A certificate that expired yesterday gives subcode CAD, and one that starts tomorrow
		// gives NVIG.
		assertEquals("COMMONCOMPONENT_VCFS_CAD", signCheck(cert(-10, -1, sign)).getResultInfo().getSubCode());
		assertEquals("COMMONCOMPONENT_VCFS_NVIG", signCheck(cert(1, 10, sign)).getResultInfo().getSubCode());
		// Key encipherment alone gives subcode USO.
		ResultSignInfo wrongUsage = signCheck(cert(-1, 1, KeyUsage.keyEncipherment));
		assertEquals("COMMONCOMPONENT_VCFS_USO", wrongUsage.getResultInfo().getSubCode());
		// The message names the certificate's subject.
		assertTrue(wrongUsage.getResultInfo().getMessage().indexOf("CN=Firmante") >= 0);
	}

	@Test
	public void verifyingCertificateStateAtTheValidationDate() throws Exception {
		X509Certificate expired = cert(-10, -1, KeyUsage.digitalSignature);
		ParamsVerifyInfo params = new ParamsVerifyInfo();

		// A null date checks at the current time. The expired certificate shows up in the state,
		// not as an error.
		ResultVerifyCertInfo now = CommonCertValidationUtilities.verifyCertStatusForVerify(params, false, expired, null);
		assertFalse(now.getResultInfo().getError());
		assertEquals(1, now.getState().length);
		// There is one row per certificate, and its first column holds the state code.
		assertEquals(Integer.valueOf(CommonCertValidationUtilities.STATE_OUT_OF_VALIDITY), now.getState()[0][0]);

		// Five days ago falls inside the -10 to -1 window, so the state is 0.
		Date whenValid = new Date(System.currentTimeMillis() - 5 * DAY);
		assertEquals(Integer.valueOf(0), CommonCertValidationUtilities.verifyCertStatusForVerify(params, false, expired, whenValid).getState()[0][0]);

		X509Certificate notYet = cert(1, 10, KeyUsage.digitalSignature);
		// A certificate that starts tomorrow gives state 2 when checked at the current time.
		assertEquals(Integer.valueOf(2), CommonCertValidationUtilities.verifyCertStatusForVerify(params, false, notYet, null).getState()[0][0]);
	}
}
