/*
 * Drives PKCS#7, CMS and CAdES BES/EPES signing through the core's service interface and
 * cross-checks every produced signature with BouncyCastle. Each test gets a started core from
 * start(), builds a request with signInfo (format chosen by a string, certificate index 0,
 * SHA-256), signs, then feeds the Base64 result back both through verify and through
 * signersVerifiedByBouncyCastle. Core verify results are judged by their first element being "0".
 * JUnit runs forgetTheCore after every test, so each test calls start() itself before using the
 * core.
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Test;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.bean.WSBinaryPolicyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7VerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * PKCS#7, CMS and CAdES through the core as a page script drives it: sign in memory, from a file and file to file,
 * by index and by issuer and serial number, co-sign, nested sign and verify; BouncyCastle checks each result.
 */
public class BinarySignJobsTest {

	/**
	 * Fixed content signed by every test; the attached-tamper check searches for these exact bytes
	 * inside the DER, so they must appear there verbatim.
	 */
	static final byte[] TEXT = "Contrato de prueba firmado con WebSigner 6.4".getBytes();

	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	/**
	 * Builds the core from a PKCS#12 made with password "secreto" and fails at once, with the init
	 * exception as the message, if initialisation reported an error, so later failures point at
	 * signing rather than start-up.
	 */
	static WebSignerServicesWithInfosIface start() throws Exception {
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(Starts.p12("secreto"), "secreto"));
		assertFalse(String.valueOf(webSigner.getExceptionOnInit()), webSigner.isInitWithError());
		return webSigner;
	}

	/** format: PKCS7, CMS, BES or EPES; certificate 0 by index, SHA-256. */
	static WSSignInfo signInfo(String format, boolean detached) {
		// Any format other than PKCS7 or CMS, BES and EPES included, gets a CAdES info; only EPES
		// then receives a policy, which is why the cast below cannot fail.
		WSSignInfo info = "PKCS7".equals(format) ? new WSPKCS7SignInfo() : "CMS".equals(format) ? new WSCMSSignInfo() : new WSCADESSignInfo();
		if ("EPES".equals(format)) {
			WSBinaryPolicyInfo policy = new WSBinaryPolicyInfo();
			policy.setPolicyIdentifier("2.16.724.1.3.1.1.2.1.9");
			// The policy hash is a 32-byte array, the size of a SHA-256 digest; the verify side is
			// given only the identifier.
			policy.setPrecalculatedPolicyHash(new byte[32]);
			((WSCADESSignInfo) info).setPolicy(policy);
		}
		// Index 0 is what signByIndex and addNestedSignByIndex use; the co-sign test overrides it.
		info.setCertSeleccionado(0);
		info.setAlgoritmo(WSSignInfo.SHA256_Algorithm);
		info.setIdCert("1");
		info.setDetached(detached);
		return info;
	}

	static WSVerifyInfo verifyInfo(String format) {
		// Mirrors signInfo: BES and EPES both verify as CAdES, and EPES must name the same policy
		// identifier the signer embedded.
		WSVerifyInfo info = "PKCS7".equals(format) ? new WSPKCS7VerifyInfo() : "CMS".equals(format) ? new WSCMSVerifyInfo() : new WSCADESVerifyInfo();
		if ("EPES".equals(format)) {
			info.setPolicyIdentifier("2.16.724.1.3.1.1.2.1.9");
		}
		return info;
	}

	/**
	 * Detached data is null for attached signatures; the tests treat "0" in element 0 of the
	 * returned array as success.
	 */
	static String[] verify(WebSignerServicesWithInfosIface webSigner, String format, String signatureB64, byte[] detached) throws Throwable {
		WSVerifyInfo info = verifyInfo(format);
		info.setDataB64(signatureB64);
		info.setDetachedDataBytes(detached);
		return webSigner.verify(info);
	}

	/** BouncyCastle's view: the signers (each must verify with the certificate the signature carries). */
	static int signersVerifiedByBouncyCastle(byte[] signature, byte[] detached) throws Exception {
		// With detached content the signed bytes are supplied separately; otherwise the signature
		// carries them. For each signer the first embedded certificate matching its signer
		// identifier is used; no match throws from next(), and a failed check fails the assertion,
		// so a count is returned only when all signers verify.
		CMSSignedData cms = detached == null ? new CMSSignedData(signature) : new CMSSignedData(new CMSProcessableByteArray(detached), signature);
		int n = 0;
		for (Object o : cms.getSignerInfos().getSigners()) {
			SignerInformation signer = (SignerInformation) o;
			X509Certificate cert = (X509Certificate) cms.getCertificatesAndCRLs("Collection", new BouncyCastleProvider())
					.getCertificates(signer.getSID()).iterator().next();
			assertTrue(signer.verify(cert.getPublicKey(), new BouncyCastleProvider()));
			n++;
		}
		return n;
	}

	@Test
	public void signsInMemoryInEachFormatAttachedAndDetachedAndRejectsAChangedContent() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		byte[] changed = TEXT.clone();
		// Flipping the low bit of the first byte turns 'C' (0x43) into 'B' (0x42): same length,
		// different content.
		changed[0] ^= 1;
		// Eight runs: attached and then detached for each of the four formats.
		for (boolean detached : new boolean[] { false, true }) {
			for (String format : new String[] { "PKCS7", "CMS", "BES", "EPES" }) {
				String what = format + (detached ? " detached" : " attached");
				WSSignInfo info = signInfo(format, detached);
				info.setDataBytes(TEXT);
				String signature = webSigner.signByIndex(info);
				// The MIME decoder accepts Base64 whether or not it is split over lines.
				byte[] der = Base64.getMimeDecoder().decode(signature);
				String[] result = verify(webSigner, format, signature, detached ? TEXT : null);
				assertEquals(what + Arrays.toString(result), "0", result[0]);
				assertEquals(what, 1, signersVerifiedByBouncyCastle(der, detached ? TEXT : null));
				// Detached: verify against the altered bytes. Attached: splice the altered bytes
				// into the DER itself.
				if (detached) {
					result = verify(webSigner, format, signature, changed);
				} else {
					// ISO-8859-1 maps each byte to one char and back, so replacing the content as
					// a string and re-encoding changes only those bytes; as the length is
					// unchanged the DER lengths stay valid and only the signature check can fail.
					String text = new String(der, "ISO-8859-1");
					result = verify(webSigner, format, Util.encode64(text.replace(new String(TEXT, "ISO-8859-1"),
							new String(changed, "ISO-8859-1")).getBytes("ISO-8859-1")), null);
				}
				// Either kind of tampering must make verification return something other than "0".
				assertNotEquals(what + Arrays.toString(result), "0", result[0]);
			}
		}
	}

	/** Co-sign by issuer and serial number gives two signers; a nested sign wraps the previous signature. */
	@Test
	public void cosignsByIssuerAndSerialNumberAndNestsASignature() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		for (String format : new String[] { "PKCS7", "CMS", "BES" }) {
			WSSignInfo info = signInfo(format, false);
			info.setData(new String(TEXT, "ISO-8859-1"));
			String first = webSigner.signByIndex(info);

			WSSignInfo cosign = signInfo(format, false);
			// Replaces the index 0 set by signInfo, leaving issuer and serial number to choose the
			// certificate.
			cosign.setCertSeleccionado(-1);
			cosign.setIssuer(Starts.ISSUER);
			// The serial comes from the first signature's signer identifier, as lowercase hex
			// without padding, so the co-sign names the same certificate that signed first.
			cosign.setSerialNumber(((SignerInformation) new CMSSignedData(Base64.getMimeDecoder().decode(first)).getSignerInfos()
					.getSigners().iterator().next()).getSID().getSerialNumber().toString(16));
			// The existing signature is the input; the result must hold two signers that both
			// verify.
			cosign.setDataB64(first);
			String both = webSigner.cosignByIssuerAndSerialNumber(cosign);
			assertEquals(format, 2, signersVerifiedByBouncyCastle(Base64.getMimeDecoder().decode(both), null));
			String[] result = verify(webSigner, format, both, null);
			assertEquals(format + Arrays.toString(result), "0", result[0]);
			assertEquals(format + Arrays.toString(result), 8, result.length); // one level, two signers

			WSSignInfo nested = signInfo(format, false);
			nested.setDataB64(first);
			// The nested signature signs the whole first signature as its content.
			String outer = webSigner.addNestedSignByIndex(nested);
			byte[] outerDer = Base64.getMimeDecoder().decode(outer);
			// Parses the outer structure by hand to check that its encapsulated content type is
			// the CMS signedData identifier, that is, the earlier signature itself.
			SignedData wrapper = SignedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(outerDer)).getContent());
			assertEquals(format, "1.2.840.113549.1.7.2", wrapper.getEncapContentInfo().getContentType().getId());
			if (!"PKCS7".equals(format)) { // BouncyCastle reads no PKCS#7 v1.5 content other than data
				assertEquals(format, 1, signersVerifiedByBouncyCastle(outerDer, null));
			}
			result = verify(webSigner, format, outer, null);
			assertEquals(format + Arrays.toString(result), "0", result[0]);
			assertEquals(format + Arrays.toString(result), 10, result.length); // two levels
		}
	}

	/** From a file and file to file: the signature written where asked, verified from the files. */
	@Test
	public void signsFileToFileAttachedAndDetachedAndVerifiesFromTheFiles() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		// One temporary source document serves all six runs; each run writes to its own output
		// file.
		File document = File.createTempFile("contrato", ".txt");
		document.deleteOnExit();
		Files.write(document.toPath(), TEXT);
		for (boolean detached : new boolean[] { false, true }) {
			for (String format : new String[] { "PKCS7", "CMS", "EPES" }) {
				String what = format + (detached ? " detached" : " attached");
				File signed = File.createTempFile("contrato", ".p7s");
				signed.deleteOnExit();
				WSSignInfo info = signInfo(format, detached);
				info.setPathDocument(document.getPath());
				info.setPathFileToReturn(signed.getPath());
				// The one-step file call returns the path it wrote, which must equal the path
				// asked for.
				assertEquals(what, signed.getPath(), webSigner.signFileToFileByIndexOneStep(info));
				byte[] der = Files.readAllBytes(signed.toPath());
				assertEquals(what, 1, signersVerifiedByBouncyCastle(der, detached ? TEXT : null));
				WSVerifyInfo verifyInfo = verifyInfo(format);
				// Verification reads the signature and, when detached, the original document from
				// disk rather than from memory.
				verifyInfo.setPathOfDataToVerify(signed.getPath());
				verifyInfo.setPathOfDetachedData(detached ? document.getPath() : null);
				String[] result = webSigner.verifyFileOneStep(verifyInfo);
				assertEquals(what + Arrays.toString(result), "0", result[0]);
			}
		}
	}
}
