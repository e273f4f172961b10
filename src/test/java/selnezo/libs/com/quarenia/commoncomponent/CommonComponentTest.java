/*
 * Checks how CommonComponent loads its engines from a Properties object. Each engine key names a
 * class, which loadCommonComponentImplementations instantiates and publishes through static
 * getters that the rest of the suite reads. The first test loads the product configuration
 * unchanged and compares each getter's class name with the configured one. The second shows that a
 * failing load reports the offending key or a class that does not implement the interface, and
 * leaves the engines of an earlier good load in place.
 */
package selnezo.libs.com.quarenia.commoncomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

import selnezo.libs.com.quarenia.commoncomponent.iface.TimeStampEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;

public class CommonComponentTest {

	/** WebSigner's XMLComponent.properties names every engine and they all load; the bundle answers. */
	@Test
	public void loadsTheEnginesTheProductPropertiesName() throws Exception {
		Properties p = TestCertificates.productProperties();
		// Loading fills static holders, so the getters below read what this call installed, and
		// later tests in the same JVM see the same state.
		new CommonComponent().loadCommonComponentImplementations(p);

		assertEquals(p.getProperty(CommonComponent.CERT_INFO_ENGINE_KEY), CommonComponent.getCertInfoEngineIface().getClass().getName());
		assertEquals(p.getProperty(CommonComponent.CERT_SEARCH_ENGINE_KEY), CommonComponent.getCertSearchEngineDAO().getClass().getName());
		assertEquals(p.getProperty(CommonComponent.PROVIDER_ENGINE_KEY), CommonComponent.getProviderEngineIface().getClass().getName());
		assertEquals(p.getProperty(CommonComponent.OCSP_ENGINE_KEY), CommonComponent.getOCSPEngineIface().getClass().getName());
		assertEquals(p.getProperty(CommonComponent.TIMESTAMP_ENGINE_KEY), CommonComponent.getTimeStampEngineIface().getClass().getName());
		assertEquals(p.getProperty(CommonComponent.COMMON_RESOURCES_KEY), CommonComponent.getCommonResourcesIface().getClass().getName());

		// The bundle must resolve this key to text that holds the <ALIAS> placeholder.
		assertTrue(Util.getMesssage("XMLCOMPONENT_GCPK_CNK").indexOf("<ALIAS>") >= 0);
		// With the product configuration, the OCSP engine starts with an empty key store.
		assertEquals(0, CommonComponent.getOCSPEngineIface().getOcspKeyStore().size());
	}

	/** A missing or wrong engine fails naming the key, and the engines loaded before stay. */
	@Test
	public void failsClearlyOnAMissingEngine() throws Exception {
		Properties p = TestEngines.properties();
		new CommonComponent().loadCommonComponentImplementations(p);
		// Kept so the end of the test can prove that the failed loads did not replace the engines
		// already installed.
		TimeStampEngineIface before = CommonComponent.getTimeStampEngineIface();

		// A clone, so removing a key here leaves p intact for the second case.
		Properties missing = (Properties) p.clone();
		missing.remove(CommonComponent.PROVIDER_ENGINE_KEY);
		try {
			new CommonComponent().loadCommonComponentImplementations(missing);
			fail("sin motor de proveedores");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf(CommonComponent.PROVIDER_ENGINE_KEY) >= 0);
		}

		Properties wrong = (Properties) p.clone();
		// A class that exists but does not implement the OCSP engine interface; the error text
		// must say so.
		wrong.setProperty(CommonComponent.OCSP_ENGINE_KEY, "java.lang.String");
		try {
			new CommonComponent().loadCommonComponentImplementations(wrong);
			fail("clase que no implementa el interfaz");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("no implementa") >= 0);
		}
		// The same instance, so neither failed load overwrote the timestamp engine from the good
		// load.
		assertSame(before, CommonComponent.getTimeStampEngineIface());
	}
}
