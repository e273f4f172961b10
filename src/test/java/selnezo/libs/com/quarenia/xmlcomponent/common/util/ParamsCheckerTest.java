/*
 * Exercises ParamsChecker on sign and verify parameter objects: a valid set passes and has its
 * unset fields filled with defaults in place, while each removed or inconsistent field yields its
 * own sub-code.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsReferenceInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo;

public class ParamsCheckerTest {

	/**
	 * Smallest set the checker accepts; signatureAlgorithm and attachedCertPathLength stay null so
	 * the test can see the defaults written back.
	 */
	private static ParamsSignXMLInfo sign() {
		ParamsSignXMLInfo p = new ParamsSignXMLInfo();
		p.setDataType(Long.valueOf(2));
		p.setSignatureCertificates(new String[] { "0" });
		p.setDigestAlgorithm(Long.valueOf(15));
		p.setDataInDEREncoding("<a/>".getBytes());
		p.setSignatureAlgorithm(null);
		p.setAttachedCertPathLength(null);
		return p;
	}

	@Test
	public void signDefaultsAndErrors() {
		ParamsSignXMLInfo p = sign();
		assertFalse(ParamsChecker.checkSignatureParams(p, null, null).getError());
		// Checking changes the parameters themselves: the null chain length becomes 2 and the null
		// signature algorithm becomes 0.
		assertEquals(Integer.valueOf(2), p.getAttachedCertPathLength());
		assertEquals(Long.valueOf(0), p.getSignatureAlgorithm());

		p = sign();
		p.setSignatureCertificates(null);
		assertEquals(ParamsChecker.ERR_NO_CERTIFICATES, ParamsChecker.checkSignatureParams(p, null, null).getSubCode());
		p = sign();
		p.setDataInDEREncoding(null);
		assertEquals(ParamsChecker.ERR_NO_DATA, ParamsChecker.checkSignatureParams(p, null, null).getSubCode());
		// Firma por resumen: cada referencia con su resumen
		p.setUseDigestValue(true);
		// The data is still null from the previous case. In digest mode that passes once each
		// reference carries a digest value, while a reference with only a URI gives
		// ERR_DIGEST_REFERENCES.
		ParamsReferenceInfo ref = new ParamsReferenceInfo();
		ref.setReferenceUri("file:///a");
		p.setReferenceToSign(new ParamsReferenceInfo[] { ref });
		assertEquals(ParamsChecker.ERR_DIGEST_REFERENCES, ParamsChecker.checkSignatureParams(p, null, null).getSubCode());
		ref.setDigestValueInDEREncoding(new byte[32]);
		assertFalse(ParamsChecker.checkSignatureParams(p, null, null).getError());
	}

	@Test
	public void verifyDefaultsAndErrors() {
		// Verify defaults: a null subtype becomes 0 and a null integrity flag becomes true.
		ParamsVerifyXmlInfo p = new ParamsVerifyXmlInfo();
		p.setDataInDEREncoding("<a/>".getBytes());
		p.setSubtypeToUpdate(null);
		p.setCheckIntegrity(null);
		assertFalse(ParamsChecker.checkVerifyParams(p).getError());
		assertEquals(Integer.valueOf(0), p.getSubtypeToUpdate());
		assertTrue(p.getCheckIntegrity().booleanValue());

		// Subtype 4 is rejected while 0 passes. The subtype is restored before digest mode is
		// turned on, so ERR_NO_HASH is the only fault left to report.
		p.setSubtypeToUpdate(Integer.valueOf(4));
		assertEquals(ParamsChecker.ERR_SUBTYPE_TO_UPDATE, ParamsChecker.checkVerifyParams(p).getSubCode());
		p.setSubtypeToUpdate(Integer.valueOf(0));
		p.setUseDigestValue(Boolean.TRUE);
		assertEquals(ParamsChecker.ERR_NO_HASH, ParamsChecker.checkVerifyParams(p).getSubCode());
	}
}
