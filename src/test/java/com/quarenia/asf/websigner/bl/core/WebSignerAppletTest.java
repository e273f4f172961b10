package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.URL;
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
import org.junit.After;
import org.junit.Test;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.util.CoreParameters;

/**
 * The applet start as a page drives it: page parameters through an AppletStub, a PKCS#12 made for the run,
 * the no-graphic UI; then the page script's first calls.
 */
public class WebSignerAppletTest {

	private static WebSignerApplet start(String p12, String password) throws Exception {
		final Map<String, String> page = new HashMap<String, String>();
		page.put(CoreParameters.WEBSIGNER_UI_SERVICES_IMPLEMENTATION_CLASS_KEY_VALUE, CoreParameters.NO_GRAPHIC_IMPLEMENTATION_CLASS_NAME);
		page.put(CoreParameters.LOG_TYPE_KEY_VALUE, "1");
		page.put(CoreParameters.LOG_LEVEL_KEY_VALUE, "10");
		WebSignerApplet applet = new WebSignerApplet();
		applet.setImplementationParameters(CoreParameters.createP12ParamsWithDefaultPassword(new HashMap(), "PKCS12", "SunJSSE", p12, password));
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { try { return new URL("http://localhost/firma.html"); } catch (Exception e) { return null; } }
			public URL getCodeBase() { return getDocumentBase(); }
			public String getParameter(String name) { return page.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();
		return applet;
	}

	private static File p12(String password) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair ca = kpg.generateKeyPair(), user = kpg.generateKeyPair();
		X509Certificate caCert = certificate(ca, ca, "CN=CA Pruebas, O=Quarenia, C=ES", "CN=CA Pruebas, O=Quarenia, C=ES", true);
		X509Certificate userCert = certificate(user, ca, "CN=Ana Lopez, O=Quarenia, C=ES", "CN=CA Pruebas, O=Quarenia, C=ES", false);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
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
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal(issuerDn));
		gen.setSubjectDN(new X500Principal(dn));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(subject.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		return gen.generate(issuer.getPrivate());
	}

	/** The core is a singleton: other tests must not find this one. */
	@After
	public void forgetTheCore() throws Exception {
		for (Field f : WebSignerCore.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == WebSignerCore.class) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
	}

	@Test
	public void startsWithAPkcs12AndListsItsCertificate() throws Throwable {
		WebSignerApplet applet = start(p12("secreto").getPath(), "secreto");
		WebSignerServicesWithInfosIface webSigner = applet.getWebSigner();
		assertFalse(String.valueOf(webSigner.getExceptionOnInit()), webSigner.isInitWithError());
		assertEquals("6.4.0.4", webSigner.getWebSignerVersion());
		String[][] certificates = webSigner.getCertificates(false, new String[0], new String[0], new String[0], "ALL", false, "", "");
		assertEquals(1, certificates.length);
		assertEquals("CN=Ana Lopez, O=Quarenia, C=ES", certificates[0][1]);
	}

	@Test
	public void aMissingFileEndsTheInitWithItsError() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start("/nonexistent/ana.p12", "secreto").getWebSigner();
		assertTrue(webSigner.isInitWithError());
		assertTrue(String.valueOf(webSigner.getExceptionOnInit()), String.valueOf(webSigner.getExceptionOnInit()).indexOf("ana.p12") >= 0);
	}
}
