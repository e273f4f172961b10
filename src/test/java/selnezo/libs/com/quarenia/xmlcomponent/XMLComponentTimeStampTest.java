/*
 * Drives XMLComponent's public signing and verification with time stamps against a loopback TSA
 * and a signer certificate issued by a test CA. The engines answer from static fields. setUp
 * builds the keys and certificates and starts the TSA. It then writes the engine classes, TSA URL
 * and allowed subtypes to a temporary properties file and builds the component from it.
 * SignerEngine hands out the signer's certificate and key, reports each certificate as good with
 * the CA's CRL attached, and serves trust; ChainEngine returns the signer with its CA. Tests set
 * revoked or trust before their checks and reset them in finally blocks, because the engines read
 * them on every call.
 */
package selnezo.libs.com.quarenia.xmlcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.TestCertificates;
import selnezo.libs.com.quarenia.commoncomponent.TestEngines;
import selnezo.libs.com.quarenia.commoncomponent.imp.TimeStampEngineImpl;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.AlgorithmInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultFinalDocumentInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultRestampingAdESInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ParamsX509Info;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.SignCertsIntermediateInformation;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.VerificationCertInfo;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp.BasicOCSPResponse;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xades.XAdESServerVerifier;

/**
 * Operaciones p&uacute;blicas de XMLComponent con sello de tiempo (XMLDSig-T, XAdES-T, actualizaci&oacute;n a
 * T y A) y extracci&oacute;n del documento firmado, con la configuraci&oacute;n de WebSigner apuntando a una
 * TSA RFC 3161 en 127.0.0.1.
 */
public class XMLComponentTimeStampTest {

	private static HttpServer tsa;
	private static KeyPair kp;
	private static X509Certificate cert;
	private static KeyPair caKeys;
	private static X509Certificate ca;
	/** CRL de la CA que dan los motores; revoca al firmante si revoked */
	private static boolean revoked;
	/**
	 * Temporary properties file the component is built from; deleted in tearDown.
	 */
	private static File props;
	/** Almacen de confianza que dan los motores (null: ninguno) */
	private static TbscryptoKS trust;
	/**
	 * Built once in setUp and shared by all tests.
	 */
	private static XMLComponent component;

	/** Motor de certificados de prueba: un firmante con su clave */
	public static class SignerEngine extends TestEngines.CertInfoEngine {
		public SignCertsIntermediateInformation getSignCertsIntermediateInformation(ParamsSignInfo p) {
			// Returns the same single certificate and private key whatever the parameters ask for.
			SignCertsIntermediateInformation info = new SignCertsIntermediateInformation();
			info.setObjArrayX509Certificate(new X509Certificate[] { cert });
			info.setObjArrayPrivateKey(new PrivateKey[] { kp.getPrivate() });
			// No error, with empty code and message.
			info.setResultInfo(new ResultInfo(false, "", ""));
			return info;
		}

		public TbscryptoKS getConfidenceKeyStore() {
			return trust;
		}

		public CertInfo getCertInfo(X509Certificate c) {
			// Only the subject is filled in, taken from the certificate's X.500 name.
			CertInfo ci = new CertInfo();
			ci.setSubject(c.getSubjectX500Principal().getName());
			return ci;
		}

		/** Cada certificado valido, con la CRL de la CA como dato de revocacion */
		public ResultVerifyCertInfo verificaCertsStatus(ParamsX509Info p, Date date, boolean includeRevocationInfo) {
			try {
				// One state and one response per certificate asked about, at the same index. Each
				// response carries a freshly built CRL, so it reflects revoked at the moment of
				// the call.
				ResultVerifyCertInfo r = new ResultVerifyCertInfo();
				String[] certs = p.getCertArray();
				Integer[][] state = new Integer[certs.length][];
				VerificationCertInfo[][] responses = new VerificationCertInfo[certs.length][];
				for (int i = 0; i < certs.length; i++) {
					state[i] = new Integer[] { Integer.valueOf(0) };
					VerificationCertInfo v = new VerificationCertInfo();
					v.setCert(certs[i]);
					v.setState(Integer.valueOf(0));
					v.setCRLArray(new String[] { Base64.getEncoder().encodeToString(crl()) });
					responses[i] = new VerificationCertInfo[] { v };
				}
				r.setState(state);
				r.setResponses(responses);
				r.setResultInfo(new ResultInfo(false, "", ""));
				return r;
			} catch (Exception e) {
				// crl() throws checked exceptions this method cannot declare, so they are wrapped.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Cadena del firmante: el firmante y la CA */
	public static class ChainEngine extends TestEngines.CertSearchEngine {
		public X509Certificate[] getCertificateChain(X509Certificate c, int limit) {
			// Only the signer's certificate gets the two-element chain of signer then CA. Any
			// other certificate, such as the TSA's, comes back alone.
			return c.equals(cert) ? new X509Certificate[] { cert, ca } : new X509Certificate[] { c };
		}
	}

	private static byte[] crl() throws Exception {
		// Builds a new CRL signed by the CA key on every call. thisUpdate is one minute back and
		// nextUpdate one day ahead.
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(ca.getSubjectX500Principal());
		gen.setThisUpdate(new Date(System.currentTimeMillis() - 60000L));
		gen.setNextUpdate(new Date(System.currentTimeMillis() + TestCertificates.DAY));
		gen.setSignatureAlgorithm("SHA256withRSA");
		if (revoked)
			gen.addCRLEntry(cert.getSerialNumber(), new Date(System.currentTimeMillis() - 30000L), 1);
		return gen.generate(caKeys.getPrivate()).getEncoded();
	}

	/** Algoritmos con la descripci&oacute;n que usa el motor XMLDSig (como el de WebSigner) */
	public static class AlgorithmEngine extends TestEngines.ProviderEngine {
		public AlgorithmInfo getAlgorithm(Long algId) {
			// A null result is passed through unchanged; otherwise the description is overwritten
			// with the algorithm name.
			AlgorithmInfo info = super.getAlgorithm(algId);
			if (info != null)
				info.setAlgDescription(info.getAlgName());
			return info;
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		long now = System.currentTimeMillis();
		caKeys = TestCertificates.keyPair();
		ca = TestCertificates.certificate(caKeys, "CA", new Date(now - TestCertificates.DAY), new Date(now + TestCertificates.DAY), 0, false);
		kp = TestCertificates.keyPair();
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// Serial is the current time in milliseconds. The issuer DN and the CA private key make
		// the signer-to-CA chain verify.
		g.setSerialNumber(BigInteger.valueOf(now));
		g.setIssuerDN(ca.getSubjectX500Principal());
		g.setSubjectDN(new X500Principal("CN=Firmante, O=Pruebas, C=ES"));
		g.setNotBefore(new Date(now - TestCertificates.DAY));
		g.setNotAfter(new Date(now + TestCertificates.DAY));
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		cert = g.generate(caKeys.getPrivate());
		// The TSA has its own key pair, so its tokens do not depend on the signer's or the CA's
		// keys.
		final KeyPair tsaKeys = TestCertificates.keyPair();
		final X509Certificate tsaCert = TestCertificates.certificate(tsaKeys, "TSA", new Date(now - TestCertificates.DAY),
				new Date(now + TestCertificates.DAY), 0, true);
		tsa = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tsa.createContext("/tsa", exchange -> {
			try {
				TimeStampReq req = TimeStampReq.getInstance(ASN1Object.fromByteArray(readAll(exchange.getRequestBody())));
				// The nanoTime serial gives each token its own serial. The request's imprint and
				// nonce are echoed back.
				TSTInfo tst = new TSTInfo(new DERObjectIdentifier("1.3.6.1.4.1.99999.1"), req.getMessageImprint(),
						new DERInteger(BigInteger.valueOf(System.nanoTime())), new DERGeneralizedTime(new Date()), null, null, req.getNonce(), null, null);
				Hashtable attrs = new Hashtable();
				attrs.put(PKCSObjectIdentifiers.id_aa_signingCertificate, new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
						new DERSet(new SigningCertificate(new ESSCertID(MessageDigest.getInstance("SHA-1").digest(tsaCert.getEncoded()))))));
				CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
				gen.addSigner(tsaKeys.getPrivate(), tsaCert, CMSSignedDataGenerator.DIGEST_SHA256, new AttributeTable(attrs), null);
				gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(tsaCert))));
				byte[] token = gen.generate(PKCSObjectIdentifiers.id_ct_TSTInfo.getId(), new CMSProcessableByteArray(tst.getDEREncoded()), true,
						new BouncyCastleProvider()).getEncoded();
				// Status 0 is "granted"; the CMS token is wrapped as the response's ContentInfo.
				byte[] resp = new TimeStampResp(new PKIStatusInfo(0), ContentInfo.getInstance(ASN1Object.fromByteArray(token))).getDEREncoded();
				exchange.sendResponseHeaders(200, resp.length);
				OutputStream out = exchange.getResponseBody();
				out.write(resp);
				out.close();
			} catch (Exception e) {
				// Any failure answers 500 with no body.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		tsa.start();

		// Copia de la configuracion de WebSigner: la TSA de la prueba y los subtipos con sello permitidos
		Properties p = TestEngines.properties();
		p.setProperty(CommonComponent.CERT_INFO_ENGINE_KEY, SignerEngine.class.getName());
		p.setProperty(CommonComponent.PROVIDER_ENGINE_KEY, AlgorithmEngine.class.getName());
		p.setProperty(CommonComponent.CERT_SEARCH_ENGINE_KEY, ChainEngine.class.getName());
		p.setProperty(TimeStampEngineImpl.TSA_URL_KEY, "http://127.0.0.1:" + tsa.getAddress().getPort() + "/tsa");
		for (String k : new String[] { "xmldsig.XMLDSig_T", "xades.XAdES_T", "xades.XAdES_C", "xades.XADES_X", "xades.XAdES_XL", "xades.XAdES_A" })
			p.setProperty("selnezo.libs.com.quarenia.xmlcomponent." + k, "true");
		// XMLComponent is built from a file path, so the properties are written to a temporary
		// file first.
		props = File.createTempFile("XMLComponent", ".properties");
		OutputStream os = new FileOutputStream(props);
		p.store(os, null);
		os.close();
		component = new XMLComponent(props.getAbsolutePath());
		component.setXMLDSigSignaturePrefix("<ds:Signature>");
	}

	@AfterClass
	public static void tearDown() {
		tsa.stop(0);
		// Removes the temporary properties file; the TSA was stopped with no delay.
		props.delete();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * Namespaced element with an Id attribute. The extraction test looks for this exact element
	 * text in its output.
	 */
	private static final byte[] DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc xmlns:p=\"urn:p\"><p:a Id=\"a1\">hola</p:a></doc>".getBytes();

	/**
	 * enveloped true places the signature inside DOC; false gives the enveloping form used by the
	 * extraction test. timeStamp asks for a signature time stamp.
	 */
	private static ParamsSignXMLInfo xmldsig(boolean enveloped, boolean timeStamp) {
		ParamsSignXMLInfo p = new ParamsSignXMLInfo();
		p.setDataType(Long.valueOf(2));
		p.setEncoding("UTF-8");
		p.setEnveloped(enveloped);
		p.setSignatureCertificates(new String[] { "0" });
		p.setAttachedCertPathLength(Integer.valueOf(1));
		p.setDigestAlgorithm(Long.valueOf(15));
		p.setVerifySigningCerts(Integer.valueOf(0));
		p.setIncludeSignDate(true);
		p.setTimeStamp(timeStamp);
		p.setDataInDEREncoding(DOC);
		return p;
	}

	private static ParamsSignXAdESInfo xades(int subType) {
		ParamsSignXAdESInfo p = new ParamsSignXAdESInfo();
		p.setDataType(Long.valueOf(10));
		p.setEncoding("UTF-8");
		p.setSignType(Integer.valueOf(0));
		p.setSignSubType(Integer.valueOf(subType));
		// A stamp is asked for only from subtype 3 up: xades(1) gives false and xades(3) gives
		// true.
		p.setTimeStamp(subType >= 3);
		p.setSignatureCertificates(new String[] { "0" });
		p.setAttachedCertPathLength(Integer.valueOf(1));
		p.setDigestAlgorithm(Long.valueOf(15));
		p.setVerifySigningCerts(Integer.valueOf(0));
		// One empty XPath as the only signature target.
		p.setXPathsSignatureTargets(new String[] { "" });
		p.setDataInDEREncoding(DOC);
		return p;
	}

	private static byte[] signed(ResultSignInfo r) {
		// Fails the test with the result text before decoding, so an error never reaches the MIME
		// decoder.
		assertFalse(String.valueOf(r.getResultInfo()), r.getResultInfo().getError());
		return Base64.getMimeDecoder().decode(r.getSignedDataInBase64());
	}

	/** stamped: exige y verifica el sello de la firma */
	private static ResultVerifyInfoSet verify(ParamsVerifyInfo v, byte[] data, long dataType, boolean stamped) throws Throwable {
		// stamped both asks for the stamp to be checked and expects one. Only a call-level error
		// fails the test here; callers check each signature's result through getVerifyResult.
		v.setVerifyTimeStamp(Boolean.valueOf(stamped));
		v.setDataType(Long.valueOf(dataType));
		v.setEncoding("UTF-8");
		v.setDataInDEREncoding(data);
		ResultVerifyInfoSet r = component.verifySign(v, false);
		assertFalse(String.valueOf(r.getResultInfo()), r.getResultInfo().getError());
		return r;
	}

	private static ResultVerifyInfo first(ResultVerifyInfoSet r) {
		// Cast needed because the result list is untyped; the tests sign one signature per
		// document.
		return (ResultVerifyInfo) r.getArrayList().get(0);
	}

	/** XMLDSig-T: el sello cubre el SignatureValue; con otro SignatureValue la verificacion falla */
	@Test
	public void xmldsigTSignsAndVerifies() throws Throwable {
		String signed = new String(signed(component.signXMLDSig(xmldsig(true, true), false)), "UTF-8");
		// The encapsulated token must appear in the signed output.
		assertTrue(signed, signed.indexOf("EncapsulatedTimeStamp") > 0);
		ResultVerifyInfo ok = first(verify(new ParamsVerifyXmlInfo(), signed.getBytes("UTF-8"), 2, true));
		assertEquals(String.valueOf(ok.getResultInfo()), 0, ok.getVerifyResult().intValue());
		assertNotNull(ok.getSignatureStamps());
		// Exactly one stamp is reported for the signature.
		assertEquals(1, ok.getSignatureStamps().getArray().length);

		// Otro SignatureValue: ni la firma ni su sello verifican
		ResultVerifyInfo bad = first(verify(new ParamsVerifyXmlInfo(), replace(signed, "SignatureValue", Base64.getEncoder().encodeToString(new byte[128]))
				.getBytes("UTF-8"), 2, true));
		assertTrue(bad.getVerifyResult().intValue() != 0);

		// El sello de otra firma: la firma es valida pero su sello no cubre este SignatureValue
		String other = new String(signed(component.signXMLDSig(xmldsig(true, true), false)), "UTF-8");
		// Takes the text between the end of the opening tag and the closing tag, which here is
		// expected to carry the xc prefix.
		String otherStamp = other.substring(other.indexOf('>', other.indexOf("EncapsulatedTimeStamp")) + 1, other.indexOf("</xc:EncapsulatedTimeStamp"));
		bad = first(verify(new ParamsVerifyXmlInfo(), replace(signed, "EncapsulatedTimeStamp", otherStamp).getBytes("UTF-8"), 2, true));
		assertEquals(16, bad.getVerifyResult().intValue());
	}

	/** Cambia el texto del primer elemento de ese nombre local */
	private static String replace(String xml, String localName, String text) {
		// Only finds prefixed elements, since it searches for ":" plus the local name. Text runs
		// from just after the start tag's '>' to the next "</", so the element must hold text
		// only.
		int start = xml.indexOf('>', xml.indexOf(":" + localName)) + 1;
		return xml.substring(0, start) + text + xml.substring(xml.indexOf("</", start));
	}

	/** XAdES-T firmada con el sello de la TSA y verificada */
	@Test
	public void xadesTSignsAndVerifies() throws Throwable {
		byte[] signed = signed(component.signXAdES(xades(3), false));
		// The stamp added at signing shows up as a SignatureTimeStamp element.
		assertTrue(new String(signed, "UTF-8").indexOf("SignatureTimeStamp") > 0);
		ResultVerifyInfo ok = first(verify(new ParamsVerifyXAdESInfo(), signed, 10, true));
		assertEquals(String.valueOf(ok.getResultInfo()), 0, ok.getVerifyResult().intValue());
		assertEquals("XADES-T", ok.getSignatureSubtypeFormatForAdESSignatures());
	}

	/** XAdES-BES actualizada a T y luego a A al verificarla; cada resultado verifica */
	@Test
	public void upgradesBesToTAndA() throws Throwable {
		// Signed without a stamp, so the first verification passes stamped false.
		byte[] bes = signed(component.signXAdES(xades(1), false));
		ParamsVerifyXAdESInfo toT = new ParamsVerifyXAdESInfo();
		// Asks the verification to upgrade the signature to subtype 3 and return the upgraded
		// document.
		toT.setSubtypeToUpdate(Integer.valueOf(3));
		toT.setReturnSignUpdated(true);
		byte[] t = Base64.getMimeDecoder().decode(verify(toT, bes, 10, false).getSignatureUpdatedEncodedInBase64());
		ResultVerifyInfo okT = first(verify(new ParamsVerifyXAdESInfo(), t, 10, true));
		assertEquals(String.valueOf(okT.getResultInfo()), 0, okT.getVerifyResult().intValue());
		assertEquals("XADES-T", okT.getSignatureSubtypeFormatForAdESSignatures());

		ParamsVerifyXAdESInfo toA = new ParamsVerifyXAdESInfo();
		toA.setSubtypeToUpdate(Integer.valueOf(11));
		// Revocation checking of the certificate path makes the upgrade embed the CA's CRL, which
		// the assertion below looks for.
		toA.setVerifyCertPathRevocation(Boolean.TRUE);
		toA.setCheckRevocation(true);
		toA.setReturnSignUpdated(true);
		// The T signature now has a stamp, so this verification requires it.
		byte[] a = Base64.getMimeDecoder().decode(verify(toA, t, 10, true).getSignatureUpdatedEncodedInBase64());
		assertTrue(new String(a, "UTF-8").indexOf("ArchiveTimeStamp") > 0);
		assertTrue(new String(a, "UTF-8").indexOf("EncapsulatedCRLValue") > 0);
		ParamsVerifyXAdESInfo checkA = new ParamsVerifyXAdESInfo();
		checkA.setCheckRevocation(true);
		ResultVerifyInfo okA = first(verify(checkA, a, 10, true));
		assertEquals(String.valueOf(okA.getResultInfo()), 0, okA.getVerifyResult().intValue());
		assertEquals("XADES-A", okA.getSignatureSubtypeFormatForAdESSignatures());

		// Nuevo sello de archivo sobre la firma A
		ResultRestampingAdESInfo restamped = component.addXAdESArchiveTimeStamp(a, 10L);
		assertFalse(String.valueOf(restamped.getResultInfo()), restamped.getResultInfo().getError());
		String a2 = new String(Base64.getMimeDecoder().decode(restamped.getRestampedSignatureEncodedInBase64()), "UTF-8");
		// The pattern matches only opening tags, which are followed by a space or '>'. Two matches
		// give three pieces, so the count is 2.
		assertEquals(2, a2.split("<xades:ArchiveTimeStamp[ >]").length - 1);
		ResultVerifyInfo okA2 = first(verify(new ParamsVerifyXAdESInfo(), a2.getBytes("UTF-8"), 10, true));
		assertEquals(String.valueOf(okA2.getResultInfo()), 0, okA2.getVerifyResult().intValue());
	}

	/** XAdES-XL con la CRL que revoca al firmante: la verificacion con los datos de la firma lo detecta */
	@Test
	public void xlWithARevokingCrlFails() throws Throwable {
		ParamsVerifyXAdESInfo toXL = new ParamsVerifyXAdESInfo();
		// Upgrade target 8; the resulting format is asserted below.
		toXL.setSubtypeToUpdate(Integer.valueOf(8));
		toXL.setReturnSignUpdated(true);
		toXL.setVerifyCertPathRevocation(Boolean.TRUE);
		toXL.setCheckRevocation(true);
		// Set before signing, so every CRL built during the upgrade and the final check lists the
		// signer as revoked.
		revoked = true;
		try {
			// Signs with a stamp and upgrades it in one step, within 30 seconds, so the revocation
			// date precedes the signature's stamp.
			byte[] xl = Base64.getMimeDecoder().decode(verify(toXL, signed(component.signXAdES(xades(3), false)), 10, true).getSignatureUpdatedEncodedInBase64());
			ParamsVerifyXAdESInfo check = new ParamsVerifyXAdESInfo();
			check.setCheckRevocation(true);
			ResultVerifyInfo r = first(verify(check, xl, 10, true));
			assertEquals("XADES-X-LONG-TYPE-1", r.getSignatureSubtypeFormatForAdESSignatures());
			assertEquals(4, r.getVerifyResult().intValue()); // revocado antes del sello de la firma
		} finally {
			revoked = false;
		}
	}

	/** Respuesta OCSP con el certificado de su respondedor: solo vale si la cadena de este llega al almacen de confianza */
	@Test
	public void ocspResponderCertificateHasToReachTheTrustedKeyStore() throws Exception {
		// The OCSP classes below name the "BC" provider, so it must be registered globally.
		Security.addProvider(new BouncyCastleProvider());
		long now = System.currentTimeMillis();
		KeyPair ocspCaKeys = TestCertificates.keyPair();
		// A second CA, separate from the signer's, issues the OCSP responder certificate.
		X509Certificate ocspCa = TestCertificates.certificate(ocspCaKeys, "CA OCSP", new Date(now - TestCertificates.DAY), new Date(now + TestCertificates.DAY), 0, false);
		KeyPair responderKeys = TestCertificates.keyPair();
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(now));
		g.setIssuerDN(ocspCa.getSubjectX500Principal());
		g.setSubjectDN(new X500Principal("CN=OCSP, O=Pruebas, C=ES"));
		g.setNotBefore(new Date(now - TestCertificates.DAY));
		g.setNotAfter(new Date(now + TestCertificates.DAY));
		g.setPublicKey(responderKeys.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		X509Certificate responder = g.generate(ocspCaKeys.getPrivate());
		BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(responder.getPublicKey());
		// A GOOD status for the signer, identified by the SHA-1 certificate ID built from the CA
		// certificate and the signer's serial.
		gen.addResponse(new CertificateID(CertificateID.HASH_SHA1, ca, cert.getSerialNumber(), "BC"), CertificateStatus.GOOD, new Date(now - 60000L), null, null);
		// The response carries the responder and its CA. The produced-at time is rounded down to
		// whole seconds, e.g. 12345 ms becomes 12000 ms.
		BasicOCSPResp basic = gen.generate("SHA256WITHRSA", responderKeys.getPrivate(), new X509Certificate[] { responder, ocspCa }, new Date(now / 1000 * 1000), "BC");
		// The response is re-parsed with the project's own ASN.1 compiler into the type the
		// verifier takes.
		BasicOCSPResponse response = new Compiler(new ByteArrayInputStream(basic.getEncoded())).BasicOCSPResponse();

		// No trusted store is set yet, so the check fails even though the response carries its own
		// chain.
		assertFalse(XAdESServerVerifier.checkOCSPResponse(response, new SignatureTypeImpl(), 0));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// Trusting the responder's CA lets the responder's chain reach the store.
		ks.setCertificateEntry("ca", ocspCa);
		trust = new TbscryptoKS(ks);
		try {
			assertTrue(XAdESServerVerifier.checkOCSPResponse(response, new SignatureTypeImpl(), 0));
		} finally {
			// Cleared even on failure, so other tests run without a trusted store.
			trust = null;
		}
	}

	/** Documento firmado extraido de una firma XMLDSig enveloping */
	@Test
	public void extractsTheSignedDataOfAnEnvelopingSignature() throws Throwable {
		// Enveloping signature with no stamp: the document sits inside the signature.
		byte[] signed = signed(component.signXMLDSig(xmldsig(false, false), false));
		ResultFinalDocumentInfo r = component.getXMLDSigFinalDocument(signed, null, 2);
		assertFalse(String.valueOf(r.getResultInfo()), r.getResultInfo().getError());
		String data = new String(r.getData(), "UTF-8");
		// The extracted data must contain the original element unchanged.
		assertTrue(data, data.indexOf("<p:a Id=\"a1\">hola</p:a>") >= 0);
	}
}
