/*
 * Builds test fixtures: the product's engine configuration read from the classpath, fresh RSA key
 * pairs, and self-signed X.509 certificates. Each certificate's validity window, key usage and
 * critical time-stamping extended key usage are chosen per call. Other tests combine keyPair and
 * certificate to make signers and a test TSA.
 */
package selnezo.libs.com.quarenia.commoncomponent;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Certificados de prueba (autofirmados, BouncyCastle) y la configuraci&oacute;n de WebSigner.
 */
public class TestCertificates {

	/**
	 * Milliseconds in a day, used to shift validity dates by whole days from now.
	 */
	public static final long DAY = 24L * 3600 * 1000;

	/** XMLComponent.properties de WebSigner */
	public static Properties productProperties() throws Exception {
		Properties properties = new Properties();
		// getResourceAsStream returns null when the resource is absent, so load then fails with a
		// NullPointerException instead of returning an empty configuration.
		InputStream in = TestCertificates.class.getResourceAsStream("/com/quarenia/asf/websigner64/bl/core/XMLComponent.properties");
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/**
	 * @param keyUsage bits de KeyUsage (0 sin la extensi&oacute;n)
	 * @param timeStamping con el uso extendido cr&iacute;tico id-kp-timeStamping
	 */
	public static X509Certificate certificate(KeyPair kp, String cn, Date notBefore, Date notAfter, int keyUsage, boolean timeStamping) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=" + cn + ", O=Pruebas, C=ES");
		// The nanosecond clock is used as the serial, so certificates made one after another get
		// different serials.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		// Issuer equals subject and the certificate is signed with its own private key, which
		// makes it self-signed.
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(notBefore);
		gen.setNotAfter(notAfter);
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		// Zero means no KeyUsage extension at all; any other value is added as a critical
		// extension carrying those bits.
		if (keyUsage != 0)
			gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
		// When requested, the extended key usage holds only the time-stamping purpose and is
		// marked critical.
		if (timeStamping)
			gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return gen.generate(kp.getPrivate());
	}
}
