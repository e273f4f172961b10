/*
 * Checks how XMLCertValidationUtilities records certificate checks for each signature of an
 * XMLDSigData. A valid, an expired and an encryption-only certificate are each checked against
 * their own signature index, and then a chain result is passed in. Each call returns its verdict,
 * writes a numeric state for that signature and may store a ResultVerifyCertInfo in the shared
 * results list.
 */
package selnezo.libs.com.quarenia.xmlcomponent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

import selnezo.libs.com.quarenia.commoncomponent.TestCertificates;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util.XMLDSigData;

public class XMLCertValidationUtilitiesTest {

	@Test
	public void expiredKeyUsageAndChainState() throws Exception {
		KeyPair kp = TestCertificates.keyPair();
		long now = System.currentTimeMillis();
		// All three certificates share one key pair. The fifth argument carries BouncyCastle
		// KeyUsage bits, with 0 meaning none are set.
		X509Certificate valid = TestCertificates.certificate(kp, "v", new Date(now - TestCertificates.DAY), new Date(now + TestCertificates.DAY), KeyUsage.nonRepudiation, false);
		X509Certificate expired = TestCertificates.certificate(kp, "e", new Date(now - 2 * TestCertificates.DAY), new Date(now - TestCertificates.DAY), 0, false);
		X509Certificate cipherOnly = TestCertificates.certificate(kp, "c", new Date(now - TestCertificates.DAY), new Date(now + TestCertificates.DAY), KeyUsage.keyEncipherment, false);
		// The three Signature elements give signature indexes 0 to 2, one for each certificate.
		XMLDSigData data = XMLDSigData.getInstance("<r><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"/><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"/><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"/></r>", null);
		ArrayList results = new ArrayList();

		// A passing check marks signature 0 valid and adds nothing to results.
		assertTrue(XMLCertValidationUtilities.verifyCertsForVerify(data, valid, null, results, 0));
		assertTrue(data.isValidSignature(0));
		assertTrue(results.isEmpty());
		assertFalse(XMLCertValidationUtilities.verifyCertsForVerify(data, expired, null, results, 1));
		assertEquals(Integer.valueOf(2), data.getStateSignature(1));
		// The stored result for the expired certificate records the same state in its first cell.
		assertEquals(Integer.valueOf(2), ((ResultVerifyCertInfo) results.get(1)).getState()[0][0]);
		assertFalse(XMLCertValidationUtilities.verifyCertsForVerify(data, cipherOnly, null, results, 2));
		assertEquals(Integer.valueOf(7), data.getStateSignature(2));

		// Cadena: firmante valido y CA no valida -> no es de confianza
		ResultVerifyCertInfo chain = new ResultVerifyCertInfo();
		// Rows follow the chain order, signer first and issuer second. A valid signer is not
		// enough when the issuer's state is not 0.
		chain.setState(new Integer[][] { { Integer.valueOf(0) }, { Integer.valueOf(2) } });
		assertFalse(XMLCertValidationUtilities.checkRevocationResultForVerify(chain, data, results, 0));
		assertEquals(Integer.valueOf(3), data.getStateSignature(0));
		// The very same result object is stored at the signature's index.
		assertEquals(chain, results.get(0));
	}
}
