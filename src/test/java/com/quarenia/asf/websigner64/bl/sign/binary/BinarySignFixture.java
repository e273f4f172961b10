/*
 * Shared setup for the binary signer tests. It builds once, and then hands out, a WebSignerCore
 * with the PKCS#7, CMS and CAdES signers and a key store manager holding three certificates. It
 * also builds the sign and verify beans and signs through the core's helpers. Results are checked
 * with BouncyCastle or from the core's verify result array. core() must run before
 * certificate(index) returns anything, because the array is filled only by create(). sign() calls
 * core() itself and resets anidado afterwards. Test classes call release() when done so the
 * statics do not carry over.
 */
package com.quarenia.asf.websigner64.bl.sign.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7VerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.WSKeyStoreManager;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.SignatureKeyStore;
import com.quarenia.asf.websigner64.nographic.WebSignerNoGraphicServicesImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import selnezo.libs.com.quarenia.tbsutil.logs.ConsoleLogGeneratorImpl;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.mozilla.jss.asn1.ASN1Util;

/**
 * Lo que el n&uacute;cleo prepara para los firmantes binarios: un WebSignerCore con los m&oacute;dulos de firma y un
 * almac&eacute;n con tres certificados (0 firmante, 1 segundo firmante, 2 caducado) cuyas claves se leen de un PKCS#12
 * creado en memoria. El n&uacute;cleo se instancia sin su constructor, que carga la interfaz, los almacenes del
 * navegador y las librer&iacute;as nativas; las clases de prueba lo quitan al terminar con {@link #release()}.
 */
public final class BinarySignFixture {

	/**
	 * The dotted digest identifier that signInfo writes into every bean.
	 */
	public static final String SHA256 = "2.16.840.1.101.3.4.2.1";
	/**
	 * The text is plain ASCII, so its bytes are the same under any common default charset.
	 */
	public static final byte[] TEXT = "Texto firmado con WebSigner: 1234567890".getBytes();
	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms. It is a long, so 365 * DAY is computed in long arithmetic
	 * and cannot overflow int.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * Created once by create() and kept across test classes; release() only unpublishes it, and
	 * core() publishes it again.
	 */
	private static WebSignerCore core;
	private static WSKeyStoreManager keyStoreManager;
	/**
	 * Filled in the order of names in create(): indices 0 and 1 are valid for a year, and index 2
	 * expired a day ago.
	 */
	private static X509Certificate[] certificates;

	private BinarySignFixture() {
	}

	/**
	 * El n&uacute;cleo de las pruebas, puesto como WebSignerCore.getInstance() con su almac&eacute;n y listo para una
	 * operaci&oacute;n (anidado = true, como lo deja el n&uacute;cleo tras cada una).
	 */
	public static synchronized WebSignerCore core() throws Exception {
		// Lazy single creation; the method is synchronized so concurrent callers cannot build two
		// cores.
		if (core == null) {
			create();
		}
		// These statics are reinstalled on every call because release(), or another test class,
		// may have cleared or replaced them.
		WebSignerCore.objWebSignerUIServicesImplementation = new WebSignerNoGraphicServicesImpl();
		WebSignerCore.keyStoreManager = keyStoreManager;
		setCore(core);
		core.anidado = true;
		return core;
	}

	/** Quita el n&uacute;cleo de las pruebas (para las clases de prueba que vengan despu&eacute;s). */
	public static synchronized void release() throws Exception {
		setCore(null);
		WebSignerCore.keyStoreManager = null;
		WebSignerCore.objWebSignerUIServicesImplementation = null;
	}

	private static void create() throws Exception {
		// Log output goes to the console.
		UtilLogs.setLogGenerator(new ConsoleLogGeneratorImpl(10));
		long now = System.currentTimeMillis();
		String[] names = { "Firmante Uno", "Firmante Dos", "Firmante Caducado" };
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// Loading with a null stream creates an empty in-memory PKCS#12.
		p12.load(null, null);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		for (int i = 0; i < names.length; i++) {
			KeyPair kp = kpg.generateKeyPair();
			// All three certificates start 30 days back. Index 2 ends one day before now, so it
			// was once valid and is now expired.
			Date notAfter = new Date(i == 2 ? now - DAY : now + 365 * DAY);
			X509Certificate cert = certificate(kp, names[i], new Date(now - 30 * DAY), notAfter);
			// Aliases k0 to k2, each protected with "pw".
			p12.setKeyEntry("k" + i, kp.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
		}
		ByteArrayOutputStream p12Bytes = new ByteArrayOutputStream();
		p12.store(p12Bytes, "pw".toCharArray());
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Stored to bytes and loaded again, so the keys and certificates used are the ones read
		// back from the PKCS#12 encoding.
		store.load(new ByteArrayInputStream(p12Bytes.toByteArray()), "pw".toCharArray());

		WebSignerCore.objWebSignerUIServicesImplementation = new WebSignerNoGraphicServicesImpl();
		keyStoreManager = new WSKeyStoreManager();
		certificates = new X509Certificate[names.length];
		for (int i = 0; i < names.length; i++) {
			certificates[i] = (X509Certificate) store.getCertificate("k" + i);
			PrivateKey key = (PrivateKey) store.getKey("k" + i, "pw".toCharArray());
			// Added in index order, so position i of structCertificate holds certificates[i] and
			// its key.
			keyStoreManager.structCertificate.add(new StructureCertificates(certificates[i], key, new SignatureKeyStore()));
		}

		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		core = (WebSignerCore) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, WebSignerCore.class);
		// los modulos de firma leen WebSignerCore.getInstance() al crearse
		setCore(core);
		// The signer modules are created only after setCore; created earlier, they would see the
		// previous instance or none.
		core.t_p7SignerHelper = new PKCS7Signer();
		core.t_cmsSignerHelper = new CMSSigner();
		core.t_cadesSignerHelper = new CAdESSigner();
	}

	/** Pone la instancia que devuelve WebSignerCore.getInstance(). */
	private static void setCore(WebSignerCore instance) throws Exception {
		// Fields are matched by type rather than by name; null clears every one of them.
		for (Field s : WebSignerCore.class.getDeclaredFields()) {
			if (Modifier.isStatic(s.getModifiers()) && s.getType() == WebSignerCore.class) {
				s.setAccessible(true);
				s.set(null, instance);
			}
		}
	}

	public static X509Certificate certificate(int index) {
		return certificates[index];
	}

	/**
	 * Self-signed: issuer and subject share the same name, and the certificate is signed with the
	 * subject's own private key.
	 */
	private static X509Certificate certificate(KeyPair kp, String cn, Date notBefore, Date notAfter) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=" + cn + ", O=Pruebas, C=ES");
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(notBefore);
		gen.setNotAfter(notAfter);
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		// Critical key usage for signature and non-repudiation, plus a subject key identifier
		// derived from the public key.
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(kp.getPublic()));
		return gen.generate(kp.getPrivate());
	}

	/** Datos de firma como los deja el n&uacute;cleo: certificado por &iacute;ndice, SHA-256, IssuerAndSerialNumber. */
	public static WSSignInfo signInfo(String format, int cert, boolean detached, byte[] data) {
		// "PKCS7" and "CMS" select their beans; any other format string gives a CAdES bean.
		WSSignInfo info = "PKCS7".equals(format) ? new WSPKCS7SignInfo()
				: "CMS".equals(format) ? new WSCMSSignInfo() : new WSCADESSignInfo();
		info.setCertSeleccionado(cert);
		info.setAlgoritmo(SHA256);
		info.setIdCert("1");
		info.setDetached(detached);
		info.setDataBytes(data);
		return info;
	}

	public static WSVerifyInfo verifyInfo(WSSignInfo signed, byte[] signature, byte[] detachedData) {
		// The verify bean's type follows the sign bean's. CAdES also copies the policy identifier,
		// so verification checks the policy the signature was made with.
		WSVerifyInfo info = signed instanceof WSPKCS7SignInfo ? new WSPKCS7VerifyInfo()
				: signed instanceof WSCMSSignInfo ? new WSCMSVerifyInfo() : new WSCADESVerifyInfo();
		if (signed instanceof WSCADESSignInfo) {
			info.setPolicyIdentifier(((WSCADESSignInfo) signed).getPolicyIdentifier());
		}
		info.setDataBytes(signature);
		// Null for attached signatures.
		info.setDetachedDataBytes(detachedData);
		return info;
	}

	/**
	 * Firma como el n&uacute;cleo (signByIndex, cosignByIndex): previous es la firma a la que se a&ntilde;ade un
	 * firmante, que el n&uacute;cleo entrega decodificada con JSS.
	 */
	public static byte[] sign(WSSignInfo info, byte[] previous) throws Throwable {
		WebSignerCore c = core();
		// Only when co-signing: the earlier signature is decoded with JSS into the SignedData
		// object the signers take. A first signature passes null.
		Object signedData = previous == null ? null : jssSignedData(info, previous);
		try {
			if (info instanceof WSPKCS7SignInfo) {
				return c.t_p7SignerHelper.sign_dataPKCS7((WSPKCS7SignInfo) info, signedData);
			} else if (info instanceof WSCMSSignInfo) {
				// The CMS signer takes an extra flag, passed here as false.
				return c.t_cmsSignerHelper.sign_dataCMS((WSCMSSignInfo) info, signedData, false);
			}
			return c.t_cadesSignerHelper.sign_dataCADES((WSCADESSignInfo) info, signedData);
		} finally {
			// Reset in finally, so even a failed sign leaves the core ready for the next call.
			c.anidado = true;
		}
	}

	/** El SignedData de JSS que el n&uacute;cleo pasa a los firmantes para a&ntilde;adir firmantes o anidar. */
	public static Object jssSignedData(WSSignInfo info, byte[] signature) throws Exception {
		// PKCS#7 and CMS ContentInfo come from different JSS packages; every bean that is not
		// PKCS#7 uses the CMS one.
		if (info instanceof WSPKCS7SignInfo) {
			return ((org.mozilla.jss.pkcs7.ContentInfo) ASN1Util.decode(org.mozilla.jss.pkcs7.ContentInfo.getTemplate(), signature))
					.getInterpretedContent();
		}
		return ((org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util.decode(org.mozilla.jss.pkix.cms.ContentInfo.getTemplate(), signature))
				.getInterpretedContent();
	}

	/** Verifica con BouncyCastle (independiente de WebSigner) y devuelve el n&uacute;mero de firmantes. */
	public static int verifyWithBouncyCastle(byte[] signature, byte[] detachedData) throws Exception {
		// A detached signature needs its content passed separately to be verified.
		CMSSignedData cms = detachedData == null ? new CMSSignedData(signature)
				: new CMSSignedData(new CMSProcessableByteArray(detachedData), signature);
		int signers = 0;
		for (Object o : cms.getSignerInfos().getSigners()) {
			SignerInformation signer = (SignerInformation) o;
			X509Certificate cert = null;
			// Finds the signer's certificate among the fixture's three by its signer identifier;
			// if several match, the last one wins.
			for (X509Certificate c : certificates) {
				if (signer.getSID().match(c)) {
					cert = c;
				}
			}
			// A signer that matches no fixture certificate, or whose signature does not verify
			// with that certificate's key, fails the test.
			assertTrue("firmante sin certificado", cert != null);
			assertTrue("firma no valida para BouncyCastle", signer.verify(cert.getPublicKey(), new BouncyCastleProvider()));
			signers++;
		}
		return signers;
	}

	/**
	 * result[0] is the overall code, and from index 2 on the array holds pairs of code and
	 * message. Every pair's code must be "0", and levels must equal the number of pairs with an
	 * empty message. For example, {"0", x, "0", "", "0", ""} passes with levels 2.
	 */
	public static void assertVerifies(String[] result, int levels) {
		assertEquals("resultado global: " + String.join("|", result), "0", result[0]);
		int found = 0;
		for (int i = 2; i < result.length; i += 2) {
			assertEquals(String.join("|", result), "0", result[i]);
			if ("".equals(result[i + 1])) {
				found++;
			}
		}
		assertEquals(String.join("|", result), levels, found);
	}
}
