/*
 * Signs TEXT through the core in PKCS7, CMS and CAdES, and in a CAdES variant that also carries a
 * policy and a role. Each signature is checked with the core's verify and with BouncyCastle.
 * Tamper checks flip one bit of the signed content, either in the detached data or inside the
 * attached signature, and expect a non-zero first result code. The CAdES test reads the signed
 * attributes back with BouncyCastle, and the cosign test signs over an earlier signature to add a
 * second signer or an expired one.
 */
package com.quarenia.asf.websigner64.bl.sign.binary;

import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.TEXT;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.assertVerifies;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.certificate;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.core;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.sign;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.signInfo;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.verifyInfo;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.verifyWithBouncyCastle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.quarenia.asf.websigner64.bl.util.bean.WSBinaryPolicyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;

import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.RoleSyntax;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * Firma, cofirma y verificaci&oacute;n PKCS#7, CMS y CAdES a trav&eacute;s de los m&oacute;dulos de firma binaria tal
 * como los llama el n&uacute;cleo.
 */
public class BinarySignersTest {

	/**
	 * Runs once after all tests of the class and releases what BinarySignFixture holds across
	 * them.
	 */
	@AfterClass
	public static void release() throws Exception {
		BinarySignFixture.release();
	}

	/**
	 * Builds a CAdES sign info for signer 0 over TEXT and adds a policy (identifier plus a 32-byte
	 * precalculated hash), the role "Director" that the attribute test reads back, and idCert "2".
	 */
	private static WSSignInfo epes(boolean detached) {
		WSCADESSignInfo info = (WSCADESSignInfo) signInfo("CAdES", 0, detached, TEXT);
		WSBinaryPolicyInfo policy = new WSBinaryPolicyInfo();
		policy.setPolicyIdentifier("2.16.724.1.3.1.1.2.1.9");
		policy.setPrecalculatedPolicyHash(new byte[32]);
		info.setPolicy(policy);
		info.setRole("Director");
		info.setIdCert("2");
		return info;
	}

	/** Cada formato, con los datos dentro y fuera: verifica, lo acepta BouncyCastle y falla con los datos cambiados. */
	@Test
	public void signsAttachedAndDetachedInEachFormatAndRejectsAChangedContent() throws Throwable {
		byte[] changed = TEXT.clone();
		// Flips the lowest bit of the fourth byte, so TEXT must hold at least four bytes; changed
		// keeps TEXT's length, which replace relies on to patch the signature in place.
		changed[3] ^= 1;
		for (boolean detached : new boolean[] { false, true }) {
			for (WSSignInfo info : new WSSignInfo[] { signInfo("PKCS7", 0, detached, TEXT), signInfo("CMS", 0, detached, TEXT),
					signInfo("CAdES", 0, detached, TEXT), epes(detached) }) {
				String what = info.getClass().getSimpleName() + (detached ? " detached" : " attached");
				byte[] signature = sign(info, null);
				// Detached signatures need the content passed separately, while attached ones
				// carry it, so null is passed for them.
				byte[] data = detached ? TEXT : null;
				assertVerifies(core().verify(verifyInfo(info, signature, data)), 1);
				assertEquals(what, 1, verifyWithBouncyCastle(signature, data));

				// Detached case: the signature stays as is and the data is swapped. Attached case:
				// the copy of TEXT inside the signature is patched and the signature keeps its
				// length.
				byte[] tampered = signature;
				if (detached) {
					data = changed;
				} else {
					tampered = replace(signature, TEXT, changed);
				}
				assertNotEquals(what, "0", core().verify(verifyInfo(info, tampered, data))[0]);
			}
		}
	}

	/** Los atributos de CAdES: signing-certificate (ESS) que entiende BouncyCastle y la pol&iacute;tica en EPES. */
	@Test
	public void cadesCarriesTheSigningCertificateAndThePolicy() throws Throwable {
		byte[] signature = sign(epes(false), null);
		// The signature has a single signer, so the first one from the iterator is the one
		// checked.
		SignerInformation signer = (SignerInformation) new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next();
		Attribute attribute = signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificate);
		ESSCertID id = SigningCertificate.getInstance(attribute.getAttrValues().getObjectAt(0)).getCerts()[0];
		// The ESS certificate id must hold the SHA-1 of certificate 0's encoding and that
		// certificate's serial.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(certificate(0).getEncoded()), id.getCertHash());
		assertEquals(certificate(0).getSerialNumber(), id.getIssuerSerial().getSerial().getValue());
		// The issuer must be a directoryName whose DER equals the certificate's encoded issuer.
		GeneralName issuer = id.getIssuerSerial().getIssuer().getNames()[0];
		assertEquals(GeneralName.directoryName, issuer.getTagNo());
		assertArrayEquals(certificate(0).getIssuerX500Principal().getEncoded(), issuer.getName().getDERObject().getEncoded());
		attribute = signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
		assertEquals(1, attribute.getAttrValues().size());
		// The attribute under this OID is read as a sequence whose first element is a RoleSyntax
		// carrying the role set in epes.
		attribute = signer.getSignedAttributes().get(new DERObjectIdentifier("2.5.4.72"));
		ASN1Sequence roles = (ASN1Sequence) attribute.getAttrValues().getObjectAt(0);
		assertEquals("Director", RoleSyntax.getInstance(roles.getObjectAt(0)).getRoleNameAsString());

		// sin identificador de politica el verificador no admite un EPES
		assertNotEquals("0", core().verify(verifyInfo(signInfo("CAdES", 0, false, TEXT), signature, null))[0]);
	}

	/** Cofirma: dos firmantes que verifican; un certificado caducado se indica con el c&oacute;digo 2. */
	@Test
	public void cosignAddsASignerAndAnExpiredCertificateIsReported() throws Throwable {
		for (String format : new String[] { "PKCS7", "CMS", "CAdES" }) {
			// Signer 0 signs first with the content attached; signer 1 then cosigns by receiving
			// the first signature as the previous one.
			byte[] first = sign(signInfo(format, 0, false, TEXT), null);
			WSSignInfo second = signInfo(format, 1, false, TEXT);
			byte[] both = sign(second, first);
			String[] result = core().verify(verifyInfo(second, both, null));
			assertVerifies(result, 1);
			// A two-signer result has 8 elements; the expired case below reads its code from the
			// second-to-last element.
			assertEquals(format, 8, result.length);
			assertEquals(format, 2, verifyWithBouncyCastle(both, null));

			// Certificate 2 still produces a cosignature, but verify returns a non-zero first
			// element and "2" in the second-to-last one.
			WSSignInfo expired = signInfo(format, 2, false, TEXT);
			result = core().verify(verifyInfo(expired, sign(expired, first), null));
			assertNotEquals(format, "0", result[0]);
			assertEquals(format + Arrays.toString(result), "2", result[result.length - 2]);
		}
	}

	/**
	 * Returns a copy of in where the first match of what is overwritten by by at the same offset.
	 * For example, TEXT found at offset 40 gets the changed bytes copied from 40 on.
	 */
	private static byte[] replace(byte[] in, byte[] what, byte[] by) {
		for (int i = 0; i + what.length <= in.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(in, i, i + what.length), what)) {
				byte[] out = in.clone();
				System.arraycopy(by, 0, out, i, by.length);
				return out;
			}
		}
		// Reached when the attached signature does not contain TEXT verbatim, so the tampered
		// signature cannot be built.
		throw new AssertionError("contenido no encontrado en la firma");
	}
}
