/*
 * Builds a one-page PDF in memory with the com.lowagie library and signs it through an
 * applet-started service as PDF (type "8") and PAdES (type "9"). Signing runs both in memory,
 * base64 in and out, and by block between files; verification uses the service's verify. PdfReader
 * reads back each signature's sub-filter and field position. The script map given to start is kept
 * by the test and changed between calls, so the invisible first signature and the stamped later
 * ones come from the same service. Each result is also corrupted at one byte to prove verify then
 * fails.
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * PDF and PAdES through the core as the applet drives it; the visible appearance comes from the page's
 * objPdfSignatureAppearance, read from the host's window. Sign invisibly (no object) and visibly,
 * co-sign in memory and by block, verify; a PDF changed after signing fails.
 */
public class PDFJobsTest {

	/**
	 * JUnit creates a fresh folder per test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	/**
	 * The document must be opened before adding and closed before reading the stream, since close
	 * writes out the rest of the PDF.
	 */
	static byte[] onePagePdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("Contrato de prueba firmado con WebSigner 6.4"));
		document.close();
		return out.toByteArray();
	}

	/** The page's objPdfSignatureAppearance: page 1, 250 x 70 at (50, 650), as page script gives it. */
	static Map<String, Object> appearance(String font) {
		Map<String, Object> sa = new HashMap<String, Object>();
		// The corners (50, 650) and (300, 720) give a 250 x 70 box; PdfReader later reports it as
		// [1.0, 50.0, 650.0, 300.0, 720.0], with the page first.
		sa.put("iLeftLowerCornerX", 50);
		sa.put("iLeftLowerCornerY", 650);
		sa.put("iRightUpperCornerX", 300);
		sa.put("iRightUpperCornerY", 720);
		sa.put("iPage", 1);
		sa.put("sSignerName", "Ana Lopez");
		sa.put("sFontName", font);
		sa.put("fFontSize", 10.0);
		sa.put("bDisplaySignatureStatus", Boolean.FALSE);
		return sa;
	}

	static WebSignerServicesWithInfosIface start(Map<String, Object> script) throws Exception {
		WebSignerServicesWithInfosIface webSigner = Starts.applet(Starts.p12Parameters(Starts.p12("secreto"), "secreto"),
				Collections.<String, String>emptyMap(), script).getWebSigner();
		// The init exception is put in the assertion message, so a failed start shows its cause.
		assertFalse(String.valueOf(webSigner.getExceptionOnInit()), webSigner.isInitWithError());
		return webSigner;
	}

	static WSPDFSignInfo signInfo(String type, byte[] pdf) {
		WSPDFSignInfo info = new WSPDFSignInfo(type);
		info.setCertSeleccionado(0);
		info.setIdCert("1");
		info.setAlgoritmo(WSSignInfo.SHA256_Algorithm);
		// A null PDF is for the by-block jobs, where the document comes from a path instead.
		if (pdf != null) {
			info.setDataB64(Base64.getEncoder().encodeToString(pdf));
		}
		return info;
	}

	static String[] verify(WebSignerServicesWithInfosIface webSigner, String type, byte[] pdf) throws Throwable {
		WSPDFVerifyInfo info = new WSPDFVerifyInfo(type);
		info.setDataB64(Base64.getEncoder().encodeToString(pdf));
		return webSigner.verify(info);
	}

	/** Byte 11 lies in the binary comment after the header: the PDF still opens, the first signed range changes. */
	static byte[] changed(byte[] pdf) {
		// Works on a clone so the caller's PDF stays intact; XOR with 1 flips the lowest bit of
		// that byte.
		byte[] copy = pdf.clone();
		copy[11] ^= 1;
		return copy;
	}

	/**
	 * A valid result has "0" first and 4 + 2 entries per signature. For one signature that is 6
	 * entries, with indices 2 and 4 also "0"; for two it is 8, with indices 2, 4 and 6.
	 */
	static void assertValid(String what, String[] result, int signatures) {
		assertEquals(what + Arrays.toString(result), "0", result[0]);
		assertEquals(what + Arrays.toString(result), 4 + 2 * signatures, result.length);
		for (int i = 2; i < result.length; i += 2) {
			assertEquals(what + Arrays.toString(result), "0", result[i]);
		}
	}

	static PdfName subFilter(byte[] pdf, int signature) throws Exception {
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		// The signature is chosen by its index in getSignedFieldNames order.
		return fields.getSignatureDictionary(fields.getSignedFieldNames().get(signature)).getAsName(PdfName.SUBFILTER);
	}

	static String position(byte[] pdf, int signature) throws Exception {
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		// getFieldPositions gives the page and then the lower-left and upper-right corners; an
		// invisible signature shows all zeros.
		return Arrays.toString(fields.getFieldPositions(fields.getSignedFieldNames().get(signature)));
	}

	@Test
	public void signsPdfInvisiblyAndPadesVisiblyThenCosignsAndRejectsAChangedByte() throws Throwable {
		Map<String, Object> script = new HashMap<String, Object>();
		WebSignerServicesWithInfosIface webSigner = start(script);
		byte[] pdf = onePagePdf();

		byte[] signed = Base64.getDecoder().decode(webSigner.signByIndex(signInfo("8", pdf)));
		assertEquals(PdfName.ADBE_PKCS7_DETACHED, subFilter(signed, 0));
		assertEquals("no object, no stamp", "[1.0, 0.0, 0.0, 0.0, 0.0]", position(signed, 0));
		assertValid("PDF", verify(webSigner, "8", signed), 1);
		// Verification of a changed PDF must report a non-zero first element rather than throw.
		assertNotEquals("0", verify(webSigner, "8", changed(signed))[0]);

		// Added only after the first signature, so the plain PDF signature stays invisible and the
		// PAdES one is stamped.
		script.put("objPdfSignatureAppearance", appearance("Helvetica-Bold"));
		byte[] pades = Base64.getDecoder().decode(webSigner.signByIndex(signInfo("9", pdf)));
		assertEquals(new PdfName("ETSI.CAdES.detached"), subFilter(pades, 0));
		assertEquals("page 1, 250 x 70", "[1.0, 50.0, 650.0, 300.0, 720.0]", position(pades, 0));
		assertValid("PAdES", verify(webSigner, "9", pades), 1);
		assertNotEquals("0", verify(webSigner, "9", changed(pades))[0]);

		// Co-signs the earlier invisible PDF signature with PAdES. The sub-filters are compared as
		// sets, so field order does not matter.
		byte[] both = Base64.getDecoder().decode(webSigner.cosignByIndex(signInfo("9", signed)));
		assertEquals(new HashSet<PdfName>(Arrays.asList(PdfName.ADBE_PKCS7_DETACHED, new PdfName("ETSI.CAdES.detached"))),
				new HashSet<PdfName>(Arrays.asList(subFilter(both, 0), subFilter(both, 1))));
		assertValid("co-signed", verify(webSigner, "9", both), 2);
		assertNotEquals("0", verify(webSigner, "9", changed(both))[0]);
	}

	@Test
	public void signsAndCosignsByBlockFromTheAppletAndVerifiesTheFile() throws Throwable {
		Map<String, Object> script = new HashMap<String, Object>();
		WebSignerServicesWithInfosIface webSigner = start(script);
		File pdf = folder.newFile("contrato.pdf");
		Files.write(pdf.toPath(), onePagePdf());

		File signed = new File(folder.getRoot(), "contrato-firmado.pdf");
		WSPDFSignInfo info = signInfo("8", null);
		info.setPathDocument(pdf.getPath());
		info.setPathFileToReturn(signed.getPath());
		// By block, the service returns the path it wrote the signed file to.
		assertEquals(signed.getPath(), webSigner.signFileByBlockByIndexOneStep(info));

		File both = new File(folder.getRoot(), "contrato-cofirmado.pdf");
		// Only the font differs from the in-memory test; the stamp's position is the same.
		script.put("objPdfSignatureAppearance", appearance("Times-Roman"));
		WSPDFSignInfo cosign = signInfo("9", null);
		cosign.setPathDocument(signed.getPath());
		cosign.setPathFileToReturn(both.getPath());
		assertEquals(both.getPath(), webSigner.cosignFileByBlockByIndexOneStep(cosign));
		byte[] cosigned = Files.readAllBytes(both.toPath());
		assertEquals("the first invisible, the co-signature stamped",
				new HashSet<String>(Arrays.asList("[1.0, 0.0, 0.0, 0.0, 0.0]", "[1.0, 50.0, 650.0, 300.0, 720.0]")),
				new HashSet<String>(Arrays.asList(position(cosigned, 0), position(cosigned, 1))));

		WSPDFVerifyInfo verifyInfo = new WSPDFVerifyInfo("9");
		verifyInfo.setPathOfDataToVerify(both.getPath());
		// One type "9" verification checks both signatures, the PDF one and the PAdES one.
		assertValid("by block", webSigner.verifyFileByBlockOneStep(verifyInfo), 2);

		File changed = folder.newFile("contrato-cambiado.pdf");
		Files.write(changed.toPath(), changed(Files.readAllBytes(both.toPath())));
		verifyInfo = new WSPDFVerifyInfo("9");
		verifyInfo.setPathOfDataToVerify(changed.getPath());
		assertNotEquals("0", webSigner.verifyFileByBlockOneStep(verifyInfo)[0]);
	}
}
