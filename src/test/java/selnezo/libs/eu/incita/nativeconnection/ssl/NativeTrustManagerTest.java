/*
 * Checks that NativeTrustManager, with certificate checking on and no local keystore set on the
 * request, rejects a lone certificate that does not reach a trusted CA. The test passes only if
 * checkServerTrusted throws CertificateException.
 */
package selnezo.libs.eu.incita.nativeconnection.ssl;

import static org.junit.Assert.fail;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

import selnezo.libs.com.quarenia.commoncomponent.TestCertificates;
import selnezo.libs.eu.incita.nativeconnection.bean.HTTPRequestBean;

public class NativeTrustManagerTest {

	/** Sin repositorio local, una cadena correcta entre si pero hecha por cualquiera no es de confianza */
	@Test
	public void selfMadeChainWithoutLocalKeystoreIsNotTrusted() throws Exception {
		long now = System.currentTimeMillis();
		// The validity runs from one day ago to one day ahead, so the rejection cannot come from
		// the dates.
		X509Certificate server = TestCertificates.certificate(TestCertificates.keyPair(), "servidor", new Date(now - TestCertificates.DAY),
				new Date(now + TestCertificates.DAY), 0, false);
		HTTPRequestBean request = new HTTPRequestBean();
		request.setCheckValiditySSLServerCertificates(true);
		try {
			new NativeTrustManager(request).checkServerTrusted(new X509Certificate[] { server }, "RSA");
			fail("Cadena aceptada sin llegar a una CA de confianza");
		} catch (CertificateException e) {
			// esperado
		}
	}
}
