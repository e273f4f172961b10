/*
 * Signs a plain-text mail through the service as S/MIME in both output forms, co-signs the result,
 * and verifies each step with the service. Every output is also parsed with JavaMail and
 * BouncyCastle's SMIMESigned, which count the signers that verify with the certificate the message
 * carries. A message with one body letter changed must fail verification, and an unsigned message
 * must be refused with INVALID_FORMAT.
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.cms.SignerInformation;
import org.junit.After;
import org.junit.Test;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMESignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMEVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * S/MIME through the core as a page script drives it: sign a message made for the run in both output forms,
 * co-sign it, verify both; BouncyCastle's SMIMESigned checks each result and a changed body fails verify.
 */
public class SMIMEJobTest {

	static final String BODY = "Contrato de prueba firmado con WebSigner 6.4";
	/**
	 * The headers end in a blank line and the text is pure ASCII, so encoding it as US-ASCII loses
	 * nothing.
	 */
	static final String MESSAGE = "Message-ID: <contrato-1@quarenia.example>\nFrom: ana@quarenia.example\n"
			+ "To: luis@quarenia.example\nSubject: Contrato\nMIME-Version: 1.0\n"
			+ "Content-Type: text/plain; charset=us-ascii\nContent-Transfer-Encoding: 7bit\n\n" + BODY + "\n";

	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	static WSSMIMESignInfo signInfo(String outputFormat, byte[] data) {
		WSSMIMESignInfo info = new WSSMIMESignInfo();
		// The output format picks the form: "multipart/signed" keeps the body in clear,
		// "application/pkcs7-mime" wraps it inside the signature.
		info.setOutputFormat(outputFormat);
		info.setCertSeleccionado(0);
		info.setAlgoritmo(WSSignInfo.SHA256_Algorithm);
		info.setIdCert("1");
		info.setDataBytes(data);
		return info;
	}

	static String[] verify(WebSignerServicesWithInfosIface webSigner, byte[] smime) throws Throwable {
		WSSMIMEVerifyInfo info = new WSSMIMEVerifyInfo();
		info.setDataBytes(smime);
		return webSigner.verify(info);
	}

	/** BouncyCastle's view: every signer verifies with the certificate the message carries. */
	static int signersVerifiedByBouncyCastle(byte[] smime) throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()), new ByteArrayInputStream(smime));
		// The detached form is built from the multipart content, and the enveloped form from the
		// whole message.
		SMIMESigned signed = msg.isMimeType("multipart/signed") ? new SMIMESigned((MimeMultipart) msg.getContent()) : new SMIMESigned(msg);
		assertTrue(new String(smime), new String(signed.getContentAsMimeMessage(null).getContent().toString()).indexOf(BODY) >= 0);
		int n = 0;
		for (Object o : signed.getSignerInfos().getSigners()) {
			SignerInformation signer = (SignerInformation) o;
			java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) signed
					.getCertificatesAndCRLs("Collection", new BouncyCastleProvider()).getCertificates(signer.getSID()).iterator().next();
			assertTrue(signer.verify(cert.getPublicKey(), new BouncyCastleProvider()));
			n++;
		}
		return n;
	}

	/** The same message with one letter of the body changed (inside the signature for application/pkcs7-mime). */
	static byte[] changeBody(byte[] smime) throws Exception {
		// ISO-8859-1 maps each byte to one char, so any bytes round-trip through the string.
		String text = new String(smime, "ISO-8859-1");
		if (text.indexOf(BODY) >= 0) {
			// Swapping 'C' for 'K' changes only the first letter of BODY and keeps the length.
			return text.replace(BODY, BODY.replace('C', 'K')).getBytes("ISO-8859-1");
		}
		// In the enveloped form the part after the first CRLF blank line is base64 DER. It is
		// decoded, altered and encoded again, keeping the headers.
		int body = text.indexOf("\r\n\r\n") + 4;
		String der = new String(java.util.Base64.getMimeDecoder().decode(text.substring(body)), "ISO-8859-1");
		assertTrue(der.indexOf(BODY) >= 0);
		byte[] changed = der.replace(BODY, BODY.replace('C', 'K')).getBytes("ISO-8859-1");
		return (text.substring(0, body) + java.util.Base64.getMimeEncoder().encodeToString(changed)).getBytes("ISO-8859-1");
	}

	@Test
	public void signsCosignsAndVerifiesInBothFormsAndRejectsAChangedBody() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(Starts.p12("secreto"), "secreto"));
		assertFalse(String.valueOf(webSigner.getExceptionOnInit()), webSigner.isInitWithError());
		for (String form : new String[] { "multipart/signed", "application/pkcs7-mime" }) {
			// The MIME decoder tolerates the line breaks in the service's base64 output.
			byte[] signed = java.util.Base64.getMimeDecoder().decode(webSigner.signByIndex(signInfo(form, MESSAGE.getBytes("US-ASCII"))));
			assertTrue(form, new String(signed, "US-ASCII").indexOf(form) >= 0);
			assertEquals(form, 1, signersVerifiedByBouncyCastle(signed));
			String[] result = verify(webSigner, signed);
			assertEquals(form + Arrays.toString(result), "0", result[0]);

			byte[] both = java.util.Base64.getMimeDecoder().decode(webSigner.cosignByIndex(signInfo(form, signed)));
			assertEquals(form, 2, signersVerifiedByBouncyCastle(both));
			// The micalg parameter is expected only in the multipart/signed form.
			assertEquals(form, "multipart/signed".equals(form), new String(both, "US-ASCII").indexOf("micalg=sha-256;") >= 0);
			result = verify(webSigner, both);
			assertEquals(form + Arrays.toString(result), "0", result[0]);

			result = verify(webSigner, changeBody(both));
			assertNotEquals(form + Arrays.toString(result), "0", result[0]);
		}
	}

	/** A message that carries no signature is refused as a format error (it ended in a NullPointerException). */
	@Test
	public void anUnsignedMessageIsRefusedAsAFormatError() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(Starts.p12("secreto"), "secreto"));
		try {
			// fail() throws an AssertionError, which the catch below does not take, so only a
			// thrown Exception with the exact message passes.
			verify(webSigner, MESSAGE.getBytes("US-ASCII"));
			fail("verified a message without signature");
		} catch (Exception e) {
			assertEquals(Util.INVALID_FORMAT, e.getMessage());
		}
	}
}
