/*
 * A test that drives PKCS#7 and CMS enveloping and opening through the core's service interface,
 * with the keystore built by Starts or by p12WithKeyId. The helpers build cipher and decrypt
 * beans, and each test encrypts and then decrypts through the same core. Each envelope must open
 * again with the keystore's key when that key's holder is a recipient, and must be refused when it
 * is not. Each test ends with Starts.forgetCore from the @After method.
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quarenia.asf.websigner64.bl.util.bean.WSCMSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7CipherInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * PKCS#7 and CMS envelopes from the start, as a page script or Java caller makes them: in memory by
 * certificate, index and issuer+serial; file to file; by block; each opened again with the PKCS#12 key.
 */
public class BinaryCipherJobsTest {

	/**
	 * Algorithm OIDs passed as they stand to setAlgoritmo; each test loop runs once per constant.
	 */
	private static final String AES256 = "2.16.840.1.101.3.4.1.42";
	private static final String DES3 = "1.2.840.113549.3.7";
	/**
	 * The accented letters and the euro sign make the round trip depend on the charset that both
	 * sides use, so a mismatch would change the decrypted text.
	 */
	private static final String TEXT = "Env\u00edo cifrado: a\u00f1o 2025, \u20ac 15";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit runs this after every test, even a failed one.
	 */
	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	/**
	 * Reads the keystore's first alias only, so it fits keystores that hold a single entry.
	 */
	private static X509Certificate certificate(File p12, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(p12);
		ks.load(in, password.toCharArray());
		in.close();
		// The certificate comes back as an X509Certificate, so its getSerialNumber is available
		// for the issuer and serial calls.
		return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
	}

	/** A PKCS#12 whose certificate (self-signed, key transport) carries a subject key identifier. */
	private static File p12WithKeyId(String password) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// Both keystores in cmsRecipientsNamedByKeyIdentifier share one issuer DN, so the nanoTime
		// serial is what keeps their issuer and serial pairs apart.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal("CN=Bea Ruiz, O=Quarenia, C=ES"));
		gen.setSubjectDN(new X500Principal("CN=Bea Ruiz, O=Quarenia, C=ES"));
		// Valid from one minute in the past to one day ahead, so the certificate is already in
		// force when the test uses it.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		// A critical key usage that allows key encipherment only, which fits a recipient of key
		// transport.
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyEncipherment));
		// The identifier comes from the public key, and it is what idCert "2" uses to name the
		// recipient.
		gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(kp.getPublic()));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("bea", kp.getPrivate(), password.toCharArray(), new Certificate[] { gen.generate(kp.getPrivate()) });
		// A temp file marked deleteOnExit, kept outside the TemporaryFolder rule.
		File file = File.createTempFile("bea", ".p12");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, password.toCharArray());
		out.close();
		return file;
	}

	/**
	 * true maps to idCert "1", so the boolean form never builds key identifier recipients.
	 */
	private static WSCipherInfo info(boolean cms, String algorithm, String encoding) {
		return info(cms ? "1" : null, algorithm, encoding);
	}

	/** PKCS#7 if idCert is null, else CMS naming the recipients by issuer and serial ("1") or key identifier ("2"). */
	private static WSCipherInfo info(String idCert, String algorithm, String encoding) {
		// A non-null idCert alone selects the CMS bean; only that bean receives setIdCert.
		WSCipherInfo info = idCert != null ? new WSCMSCipherInfo() : new WSPKCS7CipherInfo();
		if (idCert != null) {
			((WSCMSCipherInfo) info).setIdCert(idCert);
		}
		info.setAlgoritmo(algorithm);
		info.setEncoding(encoding);
		return info;
	}

	/**
	 * A null envelope leaves the data bytes unset, for file decryption where a path is set
	 * afterwards.
	 */
	private static WSDecryptInfo decryptInfo(String envelopeB64, String encoding) {
		WSDecryptInfo info = new WSDecryptInfo();
		info.setEncoding(encoding);
		if (envelopeB64 != null) {
			info.setDataBytes(Base64.getDecoder().decode(envelopeB64));
		}
		return info;
	}

	@Test
	public void pkcs7AndCmsCipherAndDecryptFromTheStart() throws Throwable {
		File p12 = Starts.p12("secreto");
		X509Certificate ana = certificate(p12, "secreto");
		String anaB64 = Base64.getEncoder().encodeToString(ana.getEncoded());
		String otherB64 = Base64.getEncoder().encodeToString(certificate(Starts.p12("otra"), "otra").getEncoded());
		WebSignerServicesWithInfosIface webSigner = Starts.applet(Starts.p12Parameters(p12, "secreto"),
				Collections.<String, String>emptyMap()).getWebSigner();
		// 2,097,155 bytes, which leaves a remainder of 3 after any multiple of 8 or 16, so the
		// binary does not end on a cipher block boundary. Seed 15 makes the content repeatable.
		byte[] binary = new byte[2 * 1024 * 1024 + 3];
		new Random(15).nextBytes(binary);
		File in = tmp.newFile("documento.bin");
		Files.write(in.toPath(), binary);
		// Four runs: PKCS#7 and CMS, each with both algorithms.
		for (boolean cms : new boolean[] { false, true }) {
			for (String alg : new String[] { AES256, DES3 }) {
				String what = (cms ? "CMS " : "PKCS7 ") + alg;
				// in memory, for two recipients, the key holder second
				WSCipherInfo c = info(cms, alg, "UTF-8");
				c.setData(TEXT);
				// Putting the key holder second means decryption must look past the first
				// recipient.
				c.setArrayCerts(new String[] { otherB64, anaB64 });
				String env = webSigner.cipherFormByCert(c);
				String[] res = webSigner.decryptForm(decryptInfo(env, "UTF-8"));
				// The return code and the text are joined so that one assertion checks both; the
				// code must be -10.
				assertEquals(what, "-10 " + TEXT, res[0] + " " + res[1]);
				res = webSigner.decryptFile(decryptInfo(env, "UTF-8"));
				// decryptFile returns the content Base64 encoded in res[1].
				assertEquals(what, TEXT, new String(Base64.getDecoder().decode(res[1]), StandardCharsets.UTF_8));
				// by index and by issuer and serial number, one recipient
				c.setCertSeleccionado(new String[] { "0" });
				// The envelope made by cipher_Form for index "0" must still open with the
				// keystore's key.
				assertEquals(what, TEXT, webSigner.decryptForm(decryptInfo(webSigner.cipher_Form(c), "UTF-8"))[1]);
				c.setIssuer("CN=CA Pruebas");
				// The serial is passed as lowercase hex with no leading zeros, as
				// BigInteger.toString(16) gives it; for example, 255 becomes "ff".
				c.setSerialNumber(ana.getSerialNumber().toString(16));
				assertEquals(what, TEXT, webSigner.decryptForm(decryptInfo(webSigner.cipherFormByIssuerAndSerialNumber(c), "UTF-8"))[1]);
				// file to file, a binary file
				File enc = new File(tmp.getRoot(), "cifrado.p7m"), out = new File(tmp.getRoot(), "salida/documento.bin");
				// A fresh bean with a single-byte charset for the binary file; this time the key
				// holder comes first.
				c = info(cms, alg, "ISO-8859-1");
				c.setArrayCerts(new String[] { anaB64, otherB64 });
				c.setPathOfDataToCipher(in.getPath());
				c.setPathFileToReturn(enc.getPath());
				webSigner.cipherFileToFileByCertOneStep(c);
				WSDecryptInfo d = decryptInfo(null, "ISO-8859-1");
				d.setPathOfDataToDecrypt(enc.getPath());
				d.setPathFileToReturn(out.getPath());
				assertEquals(what, "-10", webSigner.decryptFileToFileOneStep(d)[0]);
				assertArrayEquals(what, binary, Files.readAllBytes(out.toPath()));
				// Deleting the output means the by-block run must write it again, so the next
				// assertion cannot pass on stale bytes.
				out.delete();
				// by block
				c.setIssuer("CN=CA Pruebas");
				c.setSerialNumber(ana.getSerialNumber().toString(16));
				webSigner.cipherFileByBlockByIssuerAndSerialNumberOneStep(c);
				assertEquals(what, "-10", webSigner.decryptFileByBlockOneStep(d)[0]);
				assertArrayEquals(what, binary, Files.readAllBytes(out.toPath()));
				out.delete();
			}
		}
	}

	@Test
	public void cmsRecipientsNamedByKeyIdentifier() throws Throwable {
		// Both keystores come from p12WithKeyId, so each certificate has a subject key identifier
		// for idCert "2".
		File p12 = p12WithKeyId("secreto");
		String beaB64 = Base64.getEncoder().encodeToString(certificate(p12, "secreto").getEncoded());
		String otherB64 = Base64.getEncoder().encodeToString(certificate(p12WithKeyId("otra"), "otra").getEncoded());
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(p12, "secreto"));
		WSCipherInfo c = info("2", AES256, "UTF-8");
		c.setData(TEXT);
		c.setArrayCerts(new String[] { otherB64, beaB64 });
		String env = webSigner.cipherFormByCert(c);
		String[] res = webSigner.decryptForm(decryptInfo(env, "UTF-8"));
		assertEquals("-10 " + TEXT, res[0] + " " + res[1]);
		res = webSigner.decryptFile(decryptInfo(env, "UTF-8"));
		assertEquals(TEXT, new String(Base64.getDecoder().decode(res[1]), StandardCharsets.UTF_8));
		// An envelope with only the other certificate as recipient must give -11 instead of -10.
		c.setArrayCerts(new String[] { otherB64 });
		assertEquals("-11", webSigner.decryptForm(decryptInfo(webSigner.cipherFormByCert(c), "UTF-8"))[0]);
	}

	/**
	 * Runs for both PKCS#7 and CMS, and for both decryptForm and decryptFile.
	 */
	@Test
	public void anEnvelopeForSomeoneElseIsNotFound() throws Throwable {
		String otherB64 = Base64.getEncoder().encodeToString(certificate(Starts.p12("otra"), "otra").getEncoded());
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(Starts.p12("secreto"), "secreto"));
		for (boolean cms : new boolean[] { false, true }) {
			WSCipherInfo c = info(cms, AES256, "UTF-8");
			c.setData(TEXT);
			c.setArrayCerts(new String[] { otherB64 });
			String env = webSigner.cipherFormByCert(c);
			assertEquals("-11", webSigner.decryptForm(decryptInfo(env, "UTF-8"))[0]);
			assertEquals("-11", webSigner.decryptFile(decryptInfo(env, "UTF-8"))[0]);
		}
	}
}
