/*
 * Signs a random file of about 3 MiB by block through BinarySignByBlockManager and streams the
 * signature to a temporary file. It then verifies that signature by block and with BouncyCastle,
 * and for attached signatures extracts the embedded content and compares it with the input. A
 * nested PKCS7 signature is built by reading the first signature file back as a SignedData,
 * turning it into the object the manager takes, and signing that file again by block. After each
 * by-block signature the test sets anidado on the core it used.
 */
package com.quarenia.asf.websigner64.bl.sign.binary.byblock;

import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.assertVerifies;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.core;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.jssSignedData;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.signInfo;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.verifyInfo;
import static com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture.verifyWithBouncyCastle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.sign.binary.BinarySignFixture;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;

/**
 * Firma por bloques de un fichero de unos megas (signFileByBlock*OneStep, addNestedSignFileByBlock*OneStep y
 * verifyFileByBlockOneStep del n&uacute;cleo pasan por aqu&iacute;).
 */
public class BinarySignByBlockManagerTest {

	@AfterClass
	public static void release() throws Exception {
		BinarySignFixture.release();
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File data() throws Exception {
		// 3 * 1024 * 1024 + 17 = 3,145,745 bytes, which is not a multiple of 1024; the fixed seed
		// 7 gives the same bytes on every run.
		byte[] bytes = new byte[3 * 1024 * 1024 + 17];
		new Random(7).nextBytes(bytes);
		File file = folder.newFile("datos.bin");
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static byte[] content(File signature) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(signature);
		// Streams the signature file and writes its attached content to out, which the tests
		// compare with the original file.
		PKCS7SignedData.getInstanceWithoutAttachedData(in, out);
		in.close();
		return out.toByteArray();
	}

	/** Como verifyFileByBlockOneStep del n&uacute;cleo. */
	private static String[] verifyByBlock(WSSignInfo signed, File signature, File detachedData) throws Throwable {
		FileInputStream in = new FileInputStream(signature);
		try {
			// The verify info carries neither signature nor data, since the signature comes from
			// the stream and detached data from the file.
			return BinarySignByBlockManager.verify(core(), verifyInfo(signed, null, null), in, detachedData);
		} finally {
			// Closes the stream even when verify throws.
			in.close();
		}
	}

	/** Cada formato con los datos dentro y fuera: la firma verifica por bloques y lleva el fichero entero. */
	@Test
	public void signsAFileByBlockInEachFormat() throws Throwable {
		File data = data();
		byte[] original = Files.readAllBytes(data.toPath());
		for (String format : new String[] { "PKCS7", "CMS", "CAdES" }) {
			for (boolean detached : new boolean[] { false, true }) {
				WSSignInfo info = signInfo(format, 0, detached, null);
				File signature = folder.newFile(format + detached + ".p7s");
				WebSignerCore core = core();
				BinarySignByBlockManager.signByBlock(core, null, data, signature, info, null);
				core.anidado = true;

				assertVerifies(verifyByBlock(info, signature, detached ? data : null), 1);
				byte[] signed = Files.readAllBytes(signature.toPath());
				if (detached) {
					// Detached: BouncyCastle gets the original bytes as external content and must
					// find one valid signer.
					assertEquals(format, 1, verifyWithBouncyCastle(signed, original));
				} else {
					// Attached: the whole file must come back out of the signature byte for byte.
					assertArrayEquals(format, original, content(signature));
					assertEquals(format, 1, verifyWithBouncyCastle(signed, null));
				}
			}
		}
	}

	/** Firma PKCS#7 anidada por bloques: el SignedData previo va entero donde corresponde y verifica en memoria. */
	@Test
	public void nestsAPkcs7SignatureByBlock() throws Throwable {
		File data = data();
		File first = folder.newFile("primera.p7s");
		WebSignerCore core = core();
		BinarySignByBlockManager.signByBlock(core, null, data, first, signInfo("PKCS7", 0, false, null), null);
		core.anidado = true;

		WSSignInfo info = signInfo("PKCS7", 1, false, null);
		info.setInner(true);
		// Reads the first signature file back as a PKCS7SignedData; the fixture turns its encoding
		// into the object that signByBlock receives as both its second and its last argument.
		PKCS7SignedData previous = (PKCS7SignedData) BinarySignByBlockManager.getSignedDataAddNested(info, first);
		Object jss = jssSignedData(info, previous.getEncoded());
		File nested = folder.newFile("anidada.p7s");
		// The input here is the first signature file, not the data file.
		BinarySignByBlockManager.signByBlock(core, jss, first, nested, info, jss);
		core.anidado = true;

		// The nested signature still yields the original data as its content, and both the
		// streamed verify and the in-memory verify are checked with 2.
		assertArrayEquals(Files.readAllBytes(data.toPath()), content(nested));
		assertVerifies(verifyByBlock(info, nested, null), 2);
		assertVerifies(core.verify(verifyInfo(info, Files.readAllBytes(nested.toPath()), null)), 2);
	}
}
