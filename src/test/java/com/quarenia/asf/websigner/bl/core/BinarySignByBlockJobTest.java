/*
 * A test that signs, co-signs, nests and verifies by block through the core, using start,
 * signInfo, verifyInfo and signersVerifiedByBouncyCastle from BinarySignJobsTest. Each signature
 * is checked twice, by Bouncy Castle on the raw bytes and by the core's by-block verify. Tampered
 * copies, made by flipping one bit, must then fail. The last check splices the signed data of
 * another file into a nested signature to show that the outer level covers the inner bytes.
 */
package com.quarenia.asf.websigner.bl.core;

import static com.quarenia.asf.websigner.bl.core.BinarySignJobsTest.signInfo;
import static com.quarenia.asf.websigner.bl.core.BinarySignJobsTest.signersVerifiedByBouncyCastle;
import static com.quarenia.asf.websigner.bl.core.BinarySignJobsTest.start;
import static com.quarenia.asf.websigner.bl.core.BinarySignJobsTest.verifyInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * Signing and verifying by block a file of a few megabytes through the core, as a page script drives it:
 * PKCS#7, CMS and CAdES attached and detached, co-sign and nested sign by block; a file with one byte changed fails.
 */
public class BinarySignByBlockJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	/**
	 * Attached signatures pass null as the detached path; detached ones pass the original data
	 * file.
	 */
	private String[] verifyByBlock(WebSignerServicesWithInfosIface webSigner, String format, File signature, File detached) throws Throwable {
		WSVerifyInfo info = verifyInfo(format);
		info.setPathOfDataToVerify(signature.getPath());
		info.setPathOfDetachedData(detached == null ? null : detached.getPath());
		return webSigner.verifyFileByBlockOneStep(info);
	}

	/** A copy of the file with the byte at position changed. */
	private File changed(File file, long position) throws Exception {
		File copy = folder.newFile();
		Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		RandomAccessFile raf = new RandomAccessFile(copy, "rw");
		raf.seek(position);
		int b = raf.read();
		raf.seek(position);
		raf.write(b ^ 1);
		raf.close();
		return copy;
	}

	/** Length of the DER tag and length octets at off. */
	private static int headerLength(byte[] der, int off) {
		// Short form gives 2. In long form the low seven bits count the length octets that follow,
		// so 0x82 gives 2 + 2 = 4.
		return 2 + ((der[off + 1] & 0x80) != 0 ? der[off + 1] & 0x7f : 0);
	}

	/**
	 * A naive scan that throws AssertionError, so a missing pattern fails the test and never
	 * yields -1.
	 */
	private static int indexOf(byte[] in, byte[] what) {
		for (int i = 0; i + what.length <= in.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(in, i, i + what.length), what))
				return i;
		throw new AssertionError("not found");
	}

	@Test
	public void signsAFileByBlockInEachFormatAndRejectsAChangedByte() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		// 3 MiB plus 5 bytes, so the offset 1,000,000 used below falls inside the data.
		byte[] bytes = new byte[3 * 1024 * 1024 + 5];
		new Random(12).nextBytes(bytes);
		File data = folder.newFile("datos.bin");
		Files.write(data.toPath(), bytes);
		for (boolean detached : new boolean[] { false, true }) {
			for (String format : new String[] { "PKCS7", "CMS", "BES" }) {
				String what = format + (detached ? " detached" : " attached");
				File signature = new File(folder.getRoot(), format + detached + ".p7s");
				WSSignInfo info = signInfo(format, detached);
				info.setPathDocument(data.getPath());
				info.setPathFileToReturn(signature.getPath());
				// The one-step call returns the path it wrote.
				assertEquals(what, signature.getPath(), webSigner.signFileByBlockByIndexOneStep(info));

				// Bouncy Castle checks the signature independently of the core. Detached
				// signatures need the original bytes; attached ones carry them.
				assertEquals(what, 1, signersVerifiedByBouncyCastle(Files.readAllBytes(signature.toPath()), detached ? bytes : null));
				String[] result = verifyByBlock(webSigner, format, signature, detached ? data : null);
				assertEquals(what + Arrays.toString(result), "0", result[0]);
				result = detached ? verifyByBlock(webSigner, format, signature, changed(data, 1000000))
						: verifyByBlock(webSigner, format, changed(signature, signature.length() / 2), null);
				// Any code other than "0" counts as a failure.
				assertNotEquals(what + Arrays.toString(result), "0", result[0]);
			}
		}
	}

	@Test
	public void cosignsAndNestsByBlock() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		byte[] bytes = new byte[2 * 1024 * 1024];
		new Random(14).nextBytes(bytes);
		File data = folder.newFile("datos.bin");
		Files.write(data.toPath(), bytes);
		for (String format : new String[] { "PKCS7", "CMS", "BES" }) {
			File first = new File(folder.getRoot(), format + ".p7s");
			WSSignInfo info = signInfo(format, false);
			info.setPathDocument(data.getPath());
			info.setPathFileToReturn(first.getPath());
			webSigner.signFileByBlockByIndexOneStep(info);

			File both = new File(folder.getRoot(), format + "-cofirma.p7s");
			WSSignInfo cosign = signInfo(format, false);
			cosign.setPathDocument(first.getPath());
			cosign.setPathFileToReturn(both.getPath());
			// The existing signature file is the input, and the result must hold two signers.
			webSigner.cosignFileByBlockByIndexOneStep(cosign);
			assertEquals(format, 2, signersVerifiedByBouncyCastle(Files.readAllBytes(both.toPath()), null));
			String[] result = verifyByBlock(webSigner, format, both, null);
			assertEquals(format + Arrays.toString(result), "0", result[0]);

			File detached = new File(folder.getRoot(), format + "-detached.p7s");
			info = signInfo(format, true);
			info.setPathDocument(data.getPath());
			info.setPathFileToReturn(detached.getPath());
			webSigner.signFileByBlockByIndexOneStep(info);
			File bothDetached = new File(folder.getRoot(), format + "-cofirma-detached.p7s");
			cosign = signInfo(format, true);
			cosign.setPathDocument(detached.getPath());
			// A detached co-sign needs the original data, since the signature file does not
			// contain it.
			cosign.setPathDataDetached(data.getPath());
			cosign.setPathFileToReturn(bothDetached.getPath());
			webSigner.cosignFileByBlockByIndexOneStep(cosign);
			assertEquals(format, 2, signersVerifiedByBouncyCastle(Files.readAllBytes(bothDetached.toPath()), bytes));
			// Confirms that co-signing did not embed the data.
			assertNull(format, new CMSSignedData(Files.readAllBytes(bothDetached.toPath())).getSignedContent());
			result = verifyByBlock(webSigner, format, bothDetached, data);
			assertEquals(format + Arrays.toString(result), "0", result[0]);

			File nested = new File(folder.getRoot(), format + "-anidada.p7s");
			WSSignInfo inner = signInfo(format, false);
			inner.setPathDocument(first.getPath());
			inner.setPathFileToReturn(nested.getPath());
			webSigner.addNestedSignFileByBlockByIndexOneStep(inner);
			result = verifyByBlock(webSigner, format, nested, null);
			assertEquals(format + Arrays.toString(result), "0", result[0]);
			// The nested verify result must hold 10 elements.
			assertEquals(format + Arrays.toString(result), 10, result.length);
			result = verifyByBlock(webSigner, format, changed(nested, nested.length() / 2), null);
			assertNotEquals(format + Arrays.toString(result), "0", result[0]);

			// the outer level signs the inner SignedData as it stands in the file: an intact inner signature of other data fails it
			File otherData = changed(data, 1000);
			File other = new File(folder.getRoot(), format + "-otra.p7s");
			info = signInfo(format, false);
			info.setPathDocument(otherData.getPath());
			info.setPathFileToReturn(other.getPath());
			webSigner.signFileByBlockByIndexOneStep(info);
			assertEquals(format, "0", verifyByBlock(webSigner, format, other, null)[0]);
			byte[] firstBytes = Files.readAllBytes(first.toPath());
			byte[] otherBytes = Files.readAllBytes(other.toPath());
			byte[] nestedBytes = Files.readAllBytes(nested.toPath());
			// Both signatures come from the same key over data of equal size, so their lengths
			// match. Equal lengths let the splice below keep every DER length in the nested file
			// correct.
			assertEquals(format, firstBytes.length, otherBytes.length);
			// The OID takes 11 bytes: tag, length and 9 content octets. After this line and the
			// next, skip points at the inner SignedData, past the [0] header.
			int skip = headerLength(firstBytes, 0) + 11; // ContentInfo, OID signedData
			skip += headerLength(firstBytes, skip); // [0]
			// The first 64 bytes of the inner SignedData locate where the first signature sits
			// inside the nested file.
			int at = indexOf(nestedBytes, Arrays.copyOfRange(firstBytes, skip, skip + 64));
			// Overwrites that region with the other file's SignedData, which is valid on its own.
			// The outer signature must then fail.
			System.arraycopy(otherBytes, skip, nestedBytes, at, otherBytes.length - skip);
			File outerChanged = new File(folder.getRoot(), format + "-anidada-otra.p7s");
			Files.write(outerChanged.toPath(), nestedBytes);
			result = verifyByBlock(webSigner, format, outerChanged, null);
			assertNotEquals(format + Arrays.toString(result), "0", result[0]);
		}
	}
}
