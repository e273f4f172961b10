/*
 * Supplies minimal engine implementations and a configuration that points three engine keys at
 * them while keeping the product's classes for the rest. The certificate-info engine answers that
 * every certificate may sign and returns null or zero elsewhere. The search engine finds nothing.
 * The provider engine maps two numeric algorithm ids to digest names and uses the default JCA
 * providers. Tests load this configuration through CommonComponent and then exercise the product
 * engines on top of these.
 */
package selnezo.libs.com.quarenia.commoncomponent;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import selnezo.libs.com.quarenia.commoncomponent.iface.CertInfoEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.iface.CertSearchEngineDAO;
import selnezo.libs.com.quarenia.commoncomponent.iface.ProviderEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.AlgorithmInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertTypeInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSubtypeInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ParamsX509Info;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.SignCertsIntermediateInformation;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;

/**
 * Test engines standing in for WebSigner's (008) in the engine properties: every certificate may sign,
 * no chain is looked up, digest algorithms by WebSigner's ids. The other engines are the product's.
 */
public class TestEngines {

	/** WebSigner's properties with the three application engines replaced by these */
	public static Properties properties() throws Exception {
		// Starting from the product file keeps the OCSP, timestamp and resources entries as
		// shipped; only the three keys below are overwritten.
		Properties p = TestCertificates.productProperties();
		p.setProperty(CommonComponent.CERT_INFO_ENGINE_KEY, CertInfoEngine.class.getName());
		p.setProperty(CommonComponent.CERT_SEARCH_ENGINE_KEY, CertSearchEngine.class.getName());
		p.setProperty(CommonComponent.PROVIDER_ENGINE_KEY, ProviderEngine.class.getName());
		return p;
	}

	public static class CertInfoEngine implements CertInfoEngineIface {
		public SignCertsIntermediateInformation getSignCertsIntermediateInformation(ParamsSignInfo p) { return null; }
		public ResultVerifyCertInfo verificaCertsStatus(ParamsX509Info p, Date date, boolean includeRevocationInfo) { return null; }
		/**
		 * Always true, so this engine accepts any certificate for signing.
		 */
		public boolean verificaUsoCertSignatureOperation(X509Certificate cert) { return true; }
		public selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertInfo getCertInfo(X509Certificate cert) { return null; }
		public CertTypeInfo getCertTypeInfo(X509Certificate cert) { return null; }
		/**
		 * A limit of 0, which the certificate validation tests read as no chain to verify.
		 */
		public int getLimitVerify(X509Certificate cert) { return 0; }
		public ResultVerifyCertInfo validateFromDataS(ParamsX509Info p, ArrayList refData, Date signDate, Date currentDate) { return null; }
		public TbscryptoKS getConfidenceKeyStore() { return null; }
		public ResultSubtypeInfo getSubtypeToUpdateAfterCheckSettings(int type, String initialSubtype) { return null; }
	}

	/**
	 * Every lookup returns null, so no issuer, key-identifier match or chain is ever found through
	 * this engine.
	 */
	public static class CertSearchEngine implements CertSearchEngineDAO {
		public X509Certificate getCertificate(String issuer, BigInteger serial) { return null; }
		public X509Certificate getCertificate(byte[] skid) { return null; }
		public X509Certificate[] getCertificateChain(X509Certificate cert, int limit) { return null; }
	}

	public static class ProviderEngine implements ProviderEngineIface {
		/**
		 * An empty provider set; getSignatureInstance below does not consult it.
		 */
		public ProviderInfoSet loadProviders() { return new ProviderInfoSet(); }
		/**
		 * Translates a numeric algorithm id into digest data: id 1 gives SHA-1 and id 15 gives
		 * SHA-256, each with its OID and type 3, and any other id gives null. For example,
		 * getAlgorithm(15L) returns name SHA-256 with type 3.
		 */
		public AlgorithmInfo getAlgorithm(Long algId) {
			AlgorithmInfo info = new AlgorithmInfo();
			info.setAlgId(algId);
			info.setAlgType(3);
			// intValue() unboxes the Long, so a null algId throws NullPointerException here.
			if (algId.intValue() == 1) {
				info.setAlgName("SHA-1");
				info.setOid("1.3.14.3.2.26");
			} else if (algId.intValue() == 15) {
				info.setAlgName("SHA-256");
				info.setOid("2.16.840.1.101.3.4.2.1");
			} else {
				return null;
			}
			return info;
		}
		/**
		 * The response flag is ignored, so response and request lookups share the same table.
		 */
		public AlgorithmInfo getAlgorithmResponse(Long algId, boolean isResponse) { return getAlgorithm(algId); }
		/**
		 * Default JCA lookup by name; the provider set argument is not used.
		 */
		public Signature getSignatureInstance(String alg, ProviderInfoSet providers) throws NoSuchAlgorithmException { return Signature.getInstance(alg); }
		public MessageDigest getMessageDigestInstance(String alg) throws NoSuchAlgorithmException { return MessageDigest.getInstance(alg); }
	}
}
