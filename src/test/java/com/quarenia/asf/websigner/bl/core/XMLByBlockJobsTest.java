/*
 * Signs and verifies a 3 MB XML file through the core's one-step by-block operations, which read
 * the document from a path set in the info bean and return the path of the file they write.
 * byBlock turns a sign-info bean from XMLDSigJobsTest or XAdESJobsTest into its by-block form,
 * verify points a verify bean at a file, and changeAByte alters a file in place. The single test
 * chains the steps: a detached XMLDSig and an enveloped XAdES of the data, a co-signature and a
 * counter-signature of the XAdES file, then a changed byte in the co-signed file and in the data.
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLVerifyInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * XML signing and verifying by block through the core (the one-step file operations) on a 3 MB XML file: XMLDSig
 * detached of its URL, XAdES enveloped with a co-signature and a counter-signature; a changed byte fails verify.
 */
public class XMLByBlockJobsTest {

	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	/**
	 * Each line is about 78 bytes for five-digit numbers, so 40000 lines give about 3.1 MB; the
	 * assert keeps the file above 3000000 bytes whatever the line text becomes.
	 */
	static File bigXml() throws Exception {
		File file = File.createTempFile("diario", ".xml");
		file.deleteOnExit();
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<diario xmlns=\"urn:diario\">\n");
		for (int i = 0; i < 40000; i++)
			w.write("  <asiento n=\"" + i + "\">Asiento contable numero " + i + " del libro diario</asiento>\n");
		w.write("</diario>\n");
		w.close();
		assertTrue(file.length() > 3000000);
		return file;
	}

	/**
	 * Data is cleared so the core reads the document from the path, which is a file URL for the
	 * detached case and a plain path otherwise.
	 */
	static WSSignInfo byBlock(WSSignInfo info, String path) {
		info.setData(null);
		info.setPathDocument(path);
		info.setByBlockAutoTempGeneration(true);
		return info;
	}

	/**
	 * By block, verify takes the path of the signature file instead of its text.
	 */
	static String[] verify(WebSignerServicesWithInfosIface webSigner, WSVerifyInfo info, String path) throws Throwable {
		info.setEncoding("UTF-8");
		info.setPathOfDataToVerify(path);
		return webSigner.verifyFileByBlockOneStep(info);
	}

	/** Changes one byte of an "Asiento" text in the middle of the file. */
	static void changeAByte(File file) throws Exception {
		// Reads forward from the middle to the next 'A'; read leaves the pointer one past it, so
		// the code steps back one byte and writes 'B' there. Every data line holds "Asiento", so
		// an 'A' follows the middle.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.seek(file.length() / 2);
		while (raf.read() != 'A')
			;
		raf.seek(raf.getFilePointer() - 1);
		raf.write('B');
		raf.close();
	}

	@Test
	public void signsAndVerifiesABigFileByBlockAndRejectsAChangedByte() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = XMLDSigJobsTest.start();
		File data = bigXml();

		// XMLDSig detached of the file's URL: a small signature
		String detached = webSigner.signFileByBlockByIndexOneStep(byBlock(XMLDSigJobsTest.signInfo(false, true, null), XAdESJobsTest.url(data)));
		// The detached signature only references the file by its URL, so its own file stays under
		// 10000 bytes.
		assertTrue(new File(detached).length() < 10000);
		String signature = new String(Files.readAllBytes(new File(detached).toPath()), "UTF-8");
		assertTrue(signature, signature.indexOf("URI=\"" + XAdESJobsTest.url(data) + "\"") > 0);
		assertEquals(1, XMLDSigJobsTest.checkedByXmlsec(signature, "").size());
		String[] result = verify(webSigner, new WSXMLVerifyInfo(), detached);
		assertEquals(Arrays.toString(result), Arrays.asList("0", Starts.SUBJECT), Arrays.asList(result));

		// XAdES enveloped, co-signed and counter-signed by block
		String signed = webSigner.signFileByBlockByIndexOneStep(byBlock(XAdESJobsTest.signInfo("10", true, false, null), data.getAbsolutePath()));
		// Enveloped, the signature file holds the whole document and is larger than it.
		assertTrue(new File(signed).length() > data.length());
		result = verify(webSigner, new WSXADESVerifyInfo("10"), signed);
		assertEquals(Arrays.toString(result), Arrays.asList("0", Starts.SUBJECT), Arrays.asList(result));
		// Co-sign and counter-sign both start from the signed file, not from each other's output,
		// and each result holds two signatures.
		String cosigned = webSigner.cosignFileByBlockByIndexOneStep(byBlock(XAdESJobsTest.signInfo("10", true, false, null), signed));
		result = verify(webSigner, new WSXADESVerifyInfo("10"), cosigned);
		assertEquals(Arrays.toString(result), Arrays.asList("0", Starts.SUBJECT, "0", Starts.SUBJECT), Arrays.asList(result));
		String counterSigned = webSigner.addNestedSignFileByBlockByIndexOneStep(byBlock(XAdESJobsTest.signInfo("10", true, false, null), signed));
		result = verify(webSigner, new WSXADESVerifyInfo("10"), counterSigned);
		assertEquals(Arrays.toString(result), Arrays.asList("0", Starts.SUBJECT, "0", Starts.SUBJECT), Arrays.asList(result));
		String text = new String(Files.readAllBytes(new File(counterSigned).toPath()), "UTF-8");
		assertTrue(text.indexOf("<xades:CounterSignature>") > 0);

		// A byte changed in the co-signed document must fail its verify, and one changed in the
		// data file must fail the detached signature, which reads that file again through its URL.
		changeAByte(new File(cosigned));
		result = verify(webSigner, new WSXADESVerifyInfo("10"), cosigned);
		assertNotEquals(Arrays.toString(result), "0", result[0]);
		changeAByte(data);
		result = verify(webSigner, new WSXMLVerifyInfo(), detached);
		assertNotEquals(Arrays.toString(result), "0", result[0]);
	}
}
