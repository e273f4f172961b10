package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * The two starts: the applet as a page drives it and WebsignerServices as a Java caller does, each with a
 * PKCS#12 made for the run; then the first calls a page script or caller makes.
 */
public class WebSignerAppletTest {

	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	@Test
	public void theAppletStartsWithAPkcs12AndListsItsCertificate() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = Starts.applet(Starts.p12Parameters(Starts.p12("secreto"), "secreto"),
				Collections.<String, String>emptyMap()).getWebSigner();
		assertFalse(String.valueOf(webSigner.getExceptionOnInit()), webSigner.isInitWithError());
		// The exact version string is part of the contract with page scripts.
		assertEquals("6.4.0.4", webSigner.getWebSignerVersion());
		// There is one row per certificate; column 1 holds the subject.
		String[][] certificates = webSigner.getCertificates(false, new String[0], new String[0], new String[0], "ALL", false, "", "");
		assertEquals(1, certificates.length);
		assertEquals(Starts.SUBJECT, certificates[0][1]);
	}

	@Test
	public void aMissingFileEndsTheInitWithItsError() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = Starts.applet(Starts.p12Parameters(new File("/nonexistent/ana.p12"), "secreto"),
				Collections.<String, String>emptyMap()).getWebSigner();
		assertTrue(webSigner.isInitWithError());
		// The init error must name the file that could not be read.
		assertTrue(String.valueOf(webSigner.getExceptionOnInit()), String.valueOf(webSigner.getExceptionOnInit()).indexOf("ana.p12") >= 0);
	}

	/** A wrong password leaves the store unloaded: the init ends without error but without its initial load. */
	@Test
	public void aWrongPasswordLeavesTheStoreUnloaded() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(Starts.p12("secreto"), "otra"));
		assertFalse(webSigner.isInitWithError());
		assertFalse(webSigner.isCargaInicial());
	}

	@Test
	public void aJavaCallerStartsThroughWebsignerServices() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(Starts.p12("secreto"), "secreto"));
		assertFalse(String.valueOf(webSigner.getExceptionOnInit()), webSigner.isInitWithError());
		assertEquals(1, webSigner.getCertificates(false, new String[0], new String[0], new String[0], "ALL", false, "", "").length);
	}
}
