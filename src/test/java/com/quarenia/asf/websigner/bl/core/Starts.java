package com.quarenia.asf.websigner.bl.core;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.util.CoreParameters;

/**
 * The two starts as the program joins them, for the tests: the applet with its page parameters through the
 * example host, and direct integration through WebsignerServices; both with the no-graphic UI and a PKCS#12
 * made for the run, whose certificate "CN=Ana Lopez, O=Quarenia, C=ES" is issued by "CN=CA Pruebas, O=Quarenia, C=ES".
 */
public class Starts {

	public static final String SUBJECT = "CN=Ana Lopez, O=Quarenia, C=ES";
	public static final String ISSUER = "CN=CA Pruebas, O=Quarenia, C=ES";

	/** The applet, started by a page with these parameters (and the no-graphic UI) over the given CoreParameters. */
	public static WebSignerApplet applet(CoreParameters parameters, Map<String, String> pageParameters) throws Exception {
		return applet(parameters, pageParameters, new HashMap<String, Object>());
	}

	/** The same, through the example host (examples/BrowserHost), whose window holds these page script objects. */
	public static WebSignerApplet applet(CoreParameters parameters, Map<String, String> pageParameters, Map<String, ?> script) throws Exception {
		final Map<String, String> page = new HashMap<String, String>(pageParameters);
		// These values are put after the page parameters, so the page cannot replace the
		// no-graphic UI.
		page.put(CoreParameters.WEBSIGNER_UI_SERVICES_IMPLEMENTATION_CLASS_KEY_VALUE, CoreParameters.NO_GRAPHIC_IMPLEMENTATION_CLASS_NAME);
		page.put(CoreParameters.LOG_TYPE_KEY_VALUE, "1");
		page.put(CoreParameters.LOG_LEVEL_KEY_VALUE, "10");
		WebSignerApplet applet = new WebSignerApplet();
		applet.setImplementationParameters(parameters);
		// BrowserHost is in the unnamed package, which code in a named package cannot import, so
		// it is reached by reflection.
		Class.forName("BrowserHost").getMethod("open", Applet.class, Map.class, Map.class).invoke(null, applet, page, script);
		return applet;
	}

	/** Direct integration with the no-graphic UI: the core a Java caller gets. */
	public static WebSignerServicesWithInfosIface services(CoreParameters parameters) {
		// This sets values on the caller's parameters object itself.
		parameters.setParameter(CoreParameters.WEBSIGNER_UI_SERVICES_IMPLEMENTATION_CLASS_KEY_VALUE, CoreParameters.NO_GRAPHIC_IMPLEMENTATION_CLASS_NAME);
		parameters.setParameter(CoreParameters.LOG_TYPE_KEY_VALUE, "1");
		parameters.setParameter(CoreParameters.LOG_LEVEL_KEY_VALUE, "10");
		return new WebsignerServices(parameters).getWebSigner();
	}

	/** CoreParameters for a PKCS#12 file whose password the no-graphic UI answers. */
	public static CoreParameters p12Parameters(File p12, String password) {
		return CoreParameters.createP12ParamsWithDefaultPassword(new HashMap(), "PKCS12", "SunJSSE", p12.getPath(), password);
	}

	/** A PKCS#12 with one key entry: SUBJECT's key and its chain up to ISSUER. */
	public static File p12(String password) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair ca = kpg.generateKeyPair(), user = kpg.generateKeyPair();
		// The CA certificate is self-signed: its own pair both issues and signs it.
		X509Certificate caCert = certificate(ca, ca, ISSUER, ISSUER, true);
		X509Certificate userCert = certificate(user, ca, SUBJECT, ISSUER, false);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain runs from the user certificate to the CA. helpers() reads the key back under
		// the alias "ana".
		ks.setKeyEntry("ana", user.getPrivate(), password.toCharArray(), new Certificate[] { userCert, caCert });
		File file = File.createTempFile("ana", ".p12");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, password.toCharArray());
		out.close();
		return file;
	}

	private static X509Certificate certificate(KeyPair subject, KeyPair issuer, String dn, String issuerDn, boolean ca) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// The nanoTime serial keeps the two certificates made in one run apart.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal(issuerDn));
		gen.setSubjectDN(new X500Principal(dn));
		// The validity starts a minute back and lasts one day, so a check made right after
		// creation finds the certificate valid.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(subject.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
		// keyEncipherment is set because helpers() encrypts an AES key to this certificate.
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign
				: KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		return gen.generate(issuer.getPrivate());
	}

	/** The core is a singleton: call after each test that started one, so other tests don't find it. */
	public static void forgetCore() throws Exception {
		// Every static field of type WebSignerCore is cleared. Other statics, such as SAFE_MODE,
		// are left as they are, so tests that change them reset them.
		for (Field f : WebSignerCore.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == WebSignerCore.class) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
	}
}
