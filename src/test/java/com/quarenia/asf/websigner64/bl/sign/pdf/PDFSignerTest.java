/*
 * Signs a one-page PDF, built with the com.lowagie library, under a self-signed RSA certificate.
 * Signing runs either in memory with type "8" or "9", or from file to file with a visible
 * appearance, and results come from verifyDataPDF. The result is a Vector of levels, each a Vector
 * of ResultVerifyLevelInfo, and code reads a single entry's verify result. Untouched files are
 * expected to give 0 at level 0 entry 0, and changed files -1. Level 1 holds one more entry than
 * there are signatures, and the checks start at index 1.
 */
package com.quarenia.asf.websigner64.bl.sign.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.sign.pdf.SignatureAppearance;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.ResultVerifyLevelInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PDF y PAdES: firma invisible, cofirma visible por bloques y verificaci&oacute;n de las dos, y rechazo de un
 * PDF modificado (un byte de un rango firmado, o una actualizaci&oacute;n anexada sin firmar).
 */
public class PDFSignerTest {

	/**
	 * Created once for the class and shared by every signature in it.
	 */
	private static KeyPair keys;
	private static X509Certificate certificate;

	@BeforeClass
	public static void createKeyAndCertificate() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=Firmante PDF, O=Prueba, C=ES");
		// The serial comes from the clock; issuer and subject are the same name, so keys signs its
		// own certificate.
		cg.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		cg.setIssuerDN(name);
		cg.setSubjectDN(name);
		// Valid from one minute ago (60000 ms) to 24 hours ahead (86400000 ms), so the signer is
		// inside its validity period while the tests run.
		cg.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		cg.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		cg.setPublicKey(keys.getPublic());
		cg.setSignatureAlgorithm("SHA256withRSA");
		// Critical key usage that allows digitalSignature and nonRepudiation.
		cg.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		byte[] encoded = cg.generate(keys.getPrivate()).getEncoded();
		// Re-parsed from the DER through the JDK factory, so the field holds the platform's
		// X509Certificate.
		certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded));
	}

	private static byte[] onePagePdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("Documento de prueba para firmar"));
		document.close();
		return out.toByteArray();
	}

	private static StructureCertificates signer() {
		// Pairs the certificate with its private key, with null as the third part.
		return new StructureCertificates(certificate, keys.getPrivate(), null);
	}

	/** Firma invisible en memoria. */
	private static byte[] sign(byte[] pdf, String type) throws Throwable {
		WSPDFSignInfo info = new WSPDFSignInfo(type);
		info.setAlgoritmo(WSSignInfo.SHA256_Algorithm);
		info.setDataBytes(pdf);
		// In-memory mode: the PDF goes in as data bytes and the signed PDF bytes come back.
		return new PDFSigner().sign_dataPDF(info, null, null, null, signer(), new ArrayList());
	}

	private static Vector verify(byte[] pdf) throws Throwable {
		// Always builds the verify info with type "8", whichever type signed the bytes.
		WSPDFVerifyInfo info = new WSPDFVerifyInfo("8");
		info.setDataBytes(pdf);
		return new PDFSigner().verifyDataPDF(info);
	}

	private static int code(Vector result, int level, int index) {
		// result.get(level) is a Vector of ResultVerifyLevelInfo, and the chosen entry's verify
		// result is unboxed to int.
		return ((ResultVerifyLevelInfo) ((Vector) result.get(level)).get(index)).getVerifyResult().intValue();
	}

	@Test
	public void signInvisibleAndVerify() throws Throwable {
		byte[] signed = sign(onePagePdf(), "8");

		AcroFields fields = new PdfReader(signed).getAcroFields();
		// There is exactly one signed field, and its SubFilter is adbe.pkcs7.detached.
		assertEquals(1, fields.getSignedFieldNames().size());
		String name = fields.getSignedFieldNames().get(0);
		assertEquals(PdfName.ADBE_PKCS7_DETACHED, fields.getSignatureDictionary(name).getAsName(PdfName.SUBFILTER));

		Vector result = verify(signed);
		assertEquals(0, code(result, 0, 0));
		// A single signature gives 2 level-1 entries, and entry 1 must be 0.
		assertEquals(2, ((Vector) result.get(1)).size());
		assertEquals(0, code(result, 1, 1));
	}

	@Test
	public void coSignPAdESVisibleByBlockKeepsBothValid() throws Throwable {
		File input = File.createTempFile("pdfsigner", ".pdf");
		File output = File.createTempFile("pdfsigner-cosigned", ".pdf");
		input.deleteOnExit();
		output.deleteOnExit();
		Files.write(input.toPath(), sign(onePagePdf(), "8"));

		// File mode: reads pathDocument, writes pathFileToReturn, and sign_dataPDF returns null
		// instead of bytes.
		WSPDFSignInfo info = new WSPDFSignInfo("9");
		info.setAlgoritmo(WSSignInfo.SHA256_Algorithm);
		info.setPathDocument(input.getPath());
		info.setPathFileToReturn(output.getPath());
		SignatureAppearance appearance = new SignatureAppearance(50, 650, 300, 720, 1, null,
				SignatureAppearance.TIMES_BOLD, 10f, null, null);
		assertNull(new PDFSigner().sign_dataPDF(info, null, null, appearance, signer(), new ArrayList()));

		WSPDFVerifyInfo verifyInfo = new WSPDFVerifyInfo("9");
		verifyInfo.setPathOfDataToVerify(output.getPath());
		Vector result = new PDFSigner().verifyDataPDF(verifyInfo);
		assertEquals(0, code(result, 0, 0));
		// Two signatures give three level-1 entries; entries 1 and 2 are both 0, so the
		// cosignature left the first signature valid.
		assertEquals(3, ((Vector) result.get(1)).size());
		assertEquals(0, code(result, 1, 1));
		assertEquals(0, code(result, 1, 2));
	}

	@Test
	public void changedByteInSignedRangeFailsVerification() throws Throwable {
		byte[] signed = sign(onePagePdf(), "9");
		// segunda linea de la cabecera: comentario binario, el PDF se sigue pudiendo leer
		assertEquals('%', signed[9]);
		// Flips the lowest bit of a byte in that comment line. The header is part of the signed
		// bytes, so the file still parses but no longer matches: -1 at level 0 and -6 for the
		// signature.
		signed[11] ^= 0x01;

		Vector result = verify(signed);
		assertEquals(-1, code(result, 0, 0));
		assertEquals(-6, code(result, 1, 1));
	}

	@Test
	public void unsignedUpdateAfterLastSignatureIsRejected() throws Throwable {
		byte[] signed = sign(onePagePdf(), "8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Append mode (last argument true) keeps the signed bytes and adds an incremental update,
		// and '\0' keeps the PDF version.
		PdfStamper stamper = new PdfStamper(new PdfReader(signed), out, '\0', true);
		stamper.getOverContent(1).rectangle(10, 10, 50, 50);
		stamper.close();

		Vector result = verify(out.toByteArray());
		// The signature still verifies over its own range (0), yet level 0 gives -1 because the
		// appended update is unsigned.
		assertEquals(0, code(result, 1, 1));
		assertEquals(-1, code(result, 0, 0));
	}
}
