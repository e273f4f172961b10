/*
 * Checks the hand-written ASN.1 Compiler against CMS structures produced by Bouncy Castle. A
 * self-signed 1024-bit RSA certificate is made once, and signedData builds ContentInfo encodings
 * of several content sizes in both BER and DER. skip replays the header arithmetic that callers
 * use to locate the SignedData, and the test compares what lies at that offset with Bouncy
 * Castle's own parse. A second test feeds truncated or mistyped input and expects ParseError, then
 * decodes a real SubjectPublicKeyInfo.
 */
package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

public class CompilerTest {

	private static KeyPair keys;
	private static X509Certificate cert;

	@BeforeClass
	public static void setUp() throws Exception {
		// Registers the BC provider, which the "BC" arguments in certificate and CMS generation
		// need.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		keys = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=Firmante, O=Prueba, C=ES");
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000L));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		cert = gen.generate(keys.getPrivate(), "BC");
	}

	/** ContentInfo de un SignedData con el contenido encapsulado, en DER o en BER (longitudes indefinidas) */
	private static byte[] signedData(int contentSize, boolean der) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(keys.getPrivate(), cert, CMSSignedDataGenerator.DIGEST_SHA1);
		// true encapsulates the content inside the SignedData, so contentSize drives the length
		// fields.
		byte[] encoded = gen.generate(new CMSProcessableByteArray(new byte[contentSize]), true, "BC").getEncoded();
		// Reparsing and DER-encoding turns Bouncy Castle's indefinite-length output into the
		// definite-length form.
		return der ? ASN1Object.fromByteArray(encoded).getDEREncoded() : encoded;
	}

	/** Salto de cabeceras tal como lo calculan 006 BinarySigner/BinarySignByBlockManager y el core */
	private static long skip(Compiler cmp, boolean pkcs7) throws ParseError {
		// Each header counts one tag byte plus the number of length bytes that
		// calculaNumeroBytesCodificacion reports; this first one is the outer ContentInfo
		// SEQUENCE.
		long pos = Compiler.calculaNumeroBytesCodificacion((int) cmp.sequence()) + 1;
		cmp.oid();
		cmp.getNextToken();
		// Reads the length of the explicit context tag after the OID; its header size t is both
		// consumed from the stream and added to pos.
		int t = Compiler.calculaNumeroBytesCodificacion(cmp.longitud()) + 1;
		cmp.getToken(t);
		pos += 11 + t;
		// With pkcs7 the SignedData SEQUENCE header is skipped too, so pos lands on its first
		// field.
		if (pkcs7)
			pos += Compiler.calculaNumeroBytesCodificacion((int) cmp.sequence()) + 1;
		return pos;
	}

	@Test
	public void offsetsOnSignedData() throws Exception {
		// In DER these sizes give the content OCTET STRING a short-form length, a two-byte (0x82)
		// length and a three-byte (0x83) length, exercising each header width.
		int[] sizes = { 10, 300, 70000 };
		for (int s = 0; s < sizes.length; s++) {
			for (int d = 0; d < 2; d++) {
				byte[] ci = signedData(sizes[s], d == 0);
				SignedData expected = SignedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(ci)).getContent());

				final int[] read = { 0 };
				// Counts single-byte reads to bound how far the parser reads. An array holds the
				// count because the anonymous class may only capture effectively final locals.
				ByteArrayInputStream counting = new ByteArrayInputStream(ci) {
					public synchronized int read() {
						read[0]++;
						return super.read();
					}
				};
				int pos = (int) skip(new Compiler(counting), false);
				Object atPos = new ASN1InputStream(Arrays.copyOfRange(ci, pos, ci.length)).readObject();
				assertEquals("size " + sizes[s] + (d == 0 ? " DER" : " BER"), expected, SignedData.getInstance(atPos));
				if (d == 0)
					assertEquals(ci.length - expected.getDEREncoded().length, pos);
				// Allows only a few bytes of lookahead past pos; the Compiler must not consume the
				// SignedData body.
				assertTrue("reads past the headers: " + read[0], read[0] <= pos + 6);

				int inner = (int) skip(new Compiler(new ByteArrayInputStream(ci)), true);
				assertEquals(0x02, ci[inner]); // version del SignedData, primer campo tras su cabecera
			}
		}
	}

	@Test
	public void errorsOnTruncatedOrWrongInput() throws Exception {
		byte[] ci = signedData(70000, true);
		try {
			// With 70000 bytes of content the outer length is 0x83 followed by three bytes, so the
			// first 3 bytes end inside the length.
			new Compiler(new ByteArrayInputStream(Arrays.copyOf(ci, 3))).sequence();
			fail("longitud truncada");
		} catch (ParseError expected) {
		}
		try {
			// The outer header is 5 bytes and the ContentInfo OID takes 11 more (tag, length and 9
			// value bytes), ending at offset 16, so 12 bytes stop inside the OID.
			skip(new Compiler(new ByteArrayInputStream(Arrays.copyOf(ci, 12))), false);
			fail("OID truncado");
		} catch (ParseError expected) {
		}
		try {
			// Offset 0 holds the SEQUENCE tag, not an OID tag.
			new Compiler(new ByteArrayInputStream(ci)).oid();
			fail("etiqueta incorrecta");
		} catch (ParseError expected) {
		}
		try {
			// The outer length promises one byte more than the stream holds.
			new Compiler(new ByteArrayInputStream(Arrays.copyOf(ci, ci.length - 1))).SubjectPublicKeyInfo();
			fail("elemento truncado");
		} catch (ParseError expected) {
		}
		byte[] spki = keys.getPublic().getEncoded();
		// For a 1024-bit RSA key with the usual 65537 exponent, the RSAPublicKey inside the bit
		// string is 140 bytes: a 3-byte header, 132 bytes for the modulus INTEGER and 5 for the
		// exponent.
		assertEquals(140, new Compiler(new ByteArrayInputStream(spki)).SubjectPublicKeyInfo().getSubjectPublicKey().bit.length);
	}
}
