/*
 * Builds XML files of up to a few megabytes on disk, signs them through XMLComponent.signByBlock
 * and checks each result two ways: directly with xmlsec's XMLSignature, and with verifyByBlock,
 * where the tests expect code 0 for an intact signature and 1 once a byte of signed data has
 * changed. Static setup writes a properties file naming the two nested test engines and builds one
 * shared component from that file. It also keeps the key pair, the certificate and the temporary
 * directory that every test and tearDown use.
 */
package selnezo.libs.com.quarenia.xmlcomponent.byblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.TestCertificates;
import selnezo.libs.com.quarenia.commoncomponent.TestEngines;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.SignCertsIntermediateInformation;
import selnezo.libs.com.quarenia.xmlcomponent.XMLComponent;
import selnezo.libs.com.quarenia.xmlcomponent.byblock.util.XMLByBlockUtils;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo;

/**
 * Firma XMLDSig por bloques de un XML de unos MB: la verifica xmlsec sola (resolviendo el fichero) y
 * XMLByBlockServer.verify; un byte cambiado la invalida.
 */
public class XMLByBlockServerTest {

	/**
	 * Shared by SignerEngine, which hands the key and certificate to the component, and by the
	 * tests, which check signature values against cert.
	 */
	private static KeyPair kp;
	private static X509Certificate cert;
	/**
	 * Holds the properties file and every data and signed file; tearDown removes it.
	 */
	private static File dir;
	private static XMLComponent component;

	/** Motor de certificados de prueba: un firmante con su clave */
	public static class SignerEngine extends TestEngines.CertInfoEngine {
		/**
		 * Returns the single test certificate and its private key whatever the parameters ask for;
		 * the ResultInfo with error false marks the lookup as successful.
		 */
		public SignCertsIntermediateInformation getSignCertsIntermediateInformation(ParamsSignInfo p) {
			SignCertsIntermediateInformation info = new SignCertsIntermediateInformation();
			info.setObjArrayX509Certificate(new X509Certificate[] { cert });
			info.setObjArrayPrivateKey(new PrivateKey[] { kp.getPrivate() });
			info.setResultInfo(new ResultInfo(false, "", ""));
			return info;
		}

		/**
		 * Fills only the subject, taken from the certificate's X.500 name.
		 */
		public CertInfo getCertInfo(X509Certificate c) {
			CertInfo ci = new CertInfo();
			ci.setSubject(c.getSubjectX500Principal().getName());
			return ci;
		}
	}

	/** Motor de algoritmos de prueba con la descripcion que usa el motor XMLDSig (como el de WebSigner) */
	public static class AlgorithmEngine extends TestEngines.ProviderEngine {
		/**
		 * Copies the algorithm name into the description and passes a null result from the base
		 * engine through untouched.
		 */
		public selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.AlgorithmInfo getAlgorithm(Long algId) {
			selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.AlgorithmInfo info = super.getAlgorithm(algId);
			if (info != null)
				info.setAlgDescription(info.getAlgName());
			return info;
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		kp = TestCertificates.keyPair();
		Date now = new Date();
		// Validity runs from one day before to one day after the current time, so the certificate
		// is valid whenever the tests run.
		cert = TestCertificates.certificate(kp, "Firmante por bloques", new Date(now.getTime() - TestCertificates.DAY),
			new Date(now.getTime() + TestCertificates.DAY), 0, false);
		// createTempFile reserves a unique name; deleting that file and creating a directory at
		// the same path gives a fresh directory on every run.
		dir = File.createTempFile("byblock", "");
		dir.delete();
		dir.mkdirs();
		// The component reads its engine configuration from a file, so the base test properties
		// get the two engine class names and are stored under dir before the constructor receives
		// the path.
		Properties p = TestEngines.properties();
		p.setProperty(CommonComponent.CERT_INFO_ENGINE_KEY, SignerEngine.class.getName());
		p.setProperty(CommonComponent.PROVIDER_ENGINE_KEY, AlgorithmEngine.class.getName());
		File props = new File(dir, "XMLComponent.properties");
		OutputStream os = new FileOutputStream(props);
		p.store(os, null);
		os.close();
		component = new XMLComponent(props.getAbsolutePath());
		component.setXMLDSigSignaturePrefix("<ds:Signature>");
	}

	@AfterClass
	public static void tearDown() {
		// listFiles returns null when dir is missing, which the loop guard covers; the files go
		// first because a directory that still has entries cannot be deleted.
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		dir.delete();
	}

	/**
	 * signType chooses the form: 0 sets enveloped, 3 sets detached, and any other value, such as
	 * the 1 used for the nested signature, leaves both flags off. The other settings are the same
	 * in every test: one signing certificate, a chain length of 1, digest code 15, no explicit
	 * signature algorithm and the signing date included.
	 */
	private static ParamsSignXMLInfo params(int signType) {
		ParamsSignXMLInfo p = new ParamsSignXMLInfo();
		p.setDataType(Long.valueOf(2));
		p.setEncoding("UTF-8");
		p.setEnveloped(signType == 0);
		p.setDetached(signType == 3);
		p.setSignatureCertificates(new String[] { "0" });
		p.setAttachedCertPathLength(Integer.valueOf(1));
		p.setDigestAlgorithm(Long.valueOf(15));
		p.setSignatureAlgorithm(null);
		p.setVerifySigningCerts(Integer.valueOf(0));
		p.setIncludeSignDate(true);
		return p;
	}

	/**
	 * Uses plain XMLDSig parameters and data type 2, the same type that params sets for signing.
	 */
	private static ArrayList verify(File signed) throws Throwable {
		return verify(signed, new ParamsVerifyXmlInfo(), 2);
	}

	/**
	 * Fails the test if the overall result reports an error, so callers only get the list with one
	 * ResultVerifyInfo per signature.
	 */
	private static ArrayList verify(File signed, ParamsVerifyInfo v, int dataType) throws Throwable {
		v.setDataType(Long.valueOf(dataType));
		v.setEncoding("UTF-8");
		ResultVerifyInfoSet result = component.verifyByBlock(v, signed.getAbsolutePath());
		assertFalse(String.valueOf(result.getResultInfo()), result.getResultInfo().getError());
		return result.getArrayList();
	}

	private static int code(ArrayList results, int i) {
		return ((ResultVerifyInfo) results.get(i)).getVerifyResult().intValue();
	}

	/**
	 * Parses the whole file and returns the i-th ds:Signature in document order, or null if there
	 * are fewer.
	 */
	private static Element signature(File signed, int i) throws Exception {
		Document doc = XMLUtil.getDOMParser().parse(signed);
		return (Element) doc.getElementsByTagNameNS(XMLByBlockUtils.DSIG_NS, "Signature").item(i);
	}

	/**
	 * Damages signed content without breaking the XML: from pos it reads until three 'a' bytes in
	 * a row, steps back one byte and overwrites the third 'a' with 'b'. Each record has thirty
	 * 'a's in its text, so the change lands in element content rather than markup, and only
	 * digests are affected. For example, starting inside a tag, it moves on to the next record's
	 * text and turns "aaa" into "aab".
	 */
	private static void flipByte(File f, long pos) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.seek(pos);
		int run = 0;
		while (run < 3)
			run = (raf.read() == 'a') ? run + 1 : 0;
		raf.seek(raf.getFilePointer() - 1);
		raf.write('b');
		raf.close();
	}

	/**
	 * Writes the XML declaration, the root start tag and records numbered from 0, each with an Id,
	 * an escaped ampersand and a non-ASCII letter, then the matching end tag. The end tag is cut
	 * from root, up to the first space if there is one and otherwise without the final '>':
	 * "<datos>" gives "</datos>", and "<doc xmlns=...>" gives "</doc>".
	 */
	private static File xml(String name, String root, int records) throws Exception {
		File f = new File(dir, name);
		Writer w = new java.io.OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + root + "\n");
		for (int i = 0; i < records; i++)
			w.write("  <registro n=\"" + i + "\" Id=\"r" + i + "\">aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa &amp; \u00f1 " + i + "</registro>\n");
		w.write(root.substring(0, root.indexOf(' ') > 0 ? root.indexOf(' ') : root.length() - 1).replace("<", "</") + ">\n");
		w.close();
		return f;
	}

	@Test
	public void detachedOfLargeFile() throws Throwable {
		File data = xml("datos.xml", "<datos>", 40000);
		// Each record is about ninety bytes in UTF-8, so 40000 of them pass 3,000,000.
		assertTrue(data.length() > 3000000);
		File signed = new File(dir, "datos.xsig");
		component.signByBlock(params(3), data, signed, null, false);
		// A detached signature holds only a reference to the data file, so the output stays under
		// 10000 bytes.
		assertTrue(signed.length() < 10000);

		// With the signed file's URI as the base URI, xmlsec resolves the reference to the data
		// file on its own, without the component.
		XMLSignature plain = new XMLSignature(signature(signed, 0), signed.toURI().toString());
		assertTrue(plain.checkSignatureValue(cert));
		assertEquals(0, code(verify(signed), 0));

		// Changing the data file after signing must make the detached signature fail.
		flipByte(data, data.length() / 2);
		assertEquals(1, code(verify(signed), 0));
	}

	@Test
	public void envelopedCosignAndEnveloping() throws Throwable {
		// Raiz con espacios de nombres: la firma cambia de contexto al insertarla
		File data = xml("doc.xml", "<doc xmlns=\"urn:d\" xmlns:p=\"urn:p\" xml:lang=\"es\">", 200);
		File signed = new File(dir, "doc-env.xml");
		component.signByBlock(params(0), data, signed, null, false);
		// The base URI is empty because an enveloped signature references its own document.
		assertTrue(new XMLSignature(signature(signed, 0), "").checkSignatureValue(cert));

		File cosigned = new File(dir, "doc-cos.xml");
		// Cosigning takes the already signed file as input together with the bytes from
		// getSignedDataCosign and the flag true; the output then holds two signatures, and both
		// verify.
		component.signByBlock(params(0), signed, cosigned, XMLByBlockUtils.getSignedDataCosign(signed, "UTF-8"), true);
		ArrayList results = verify(cosigned);
		assertEquals(2, results.size());
		assertEquals(0, code(results, 0));
		assertEquals(0, code(results, 1));
		// The second ds:Signature in document order is the new cosignature.
		assertTrue(new XMLSignature(signature(cosigned, 1), "").checkSignatureValue(cert));

		// Enveloping de la firma anterior (firma anidada XMLDSig): dos niveles
		File nested = new File(dir, "doc-nested.xml");
		ParamsSignXMLInfo p = params(1);
		p.setSequential(true);
		// Type 1 with sequential set signs over the cosigned file, using the bytes from
		// getSignedDataAddNested with false and the file cont in dir.
		component.signByBlock(p, cosigned, nested, XMLByBlockUtils.getSignedDataAddNested(false, cosigned, new File(dir, "cont"), "UTF-8"), true);
		results = verify(nested);
		// Three results come back: the first is at level 1 and the second at level 2.
		assertEquals(3, results.size());
		assertEquals(1, ((ResultVerifyInfo) results.get(0)).getLevel());
		assertEquals(2, ((ResultVerifyInfo) results.get(1)).getLevel());
		assertEquals(0, code(results, 0));
		assertTrue(new XMLSignature(signature(nested, 0), "").checkSignatureValue(cert));

		// Flipping a byte in the records of the cosigned file breaks both signatures that cover
		// it.
		flipByte(cosigned, cosigned.length() / 2);
		results = verify(cosigned);
		assertEquals(1, code(results, 0));
		assertEquals(1, code(results, 1));
	}

	@Test
	public void xadesEnvelopedAndCounterSignature() throws Throwable {
		File data = xml("xades.xml", "<doc xmlns=\"urn:d\" xmlns:p=\"urn:p\">", 200);
		ParamsSignXAdESInfo p = new ParamsSignXAdESInfo();
		p.setDataType(Long.valueOf(10));
		p.setEncoding("UTF-8");
		p.setSignType(Integer.valueOf(0));
		p.setSignSubType(Integer.valueOf(1));
		p.setSignatureCertificates(new String[] { "0" });
		p.setAttachedCertPathLength(Integer.valueOf(1));
		p.setDigestAlgorithm(Long.valueOf(15));
		p.setVerifySigningCerts(Integer.valueOf(0));
		// The first signature gets one empty XPath target; the counter-signature below clears the
		// targets to null.
		p.setXPathsSignatureTargets(new String[] { "" });
		File signed = new File(dir, "xades-env.xml");
		component.signByBlock(p, data, signed, null, false);
		assertEquals(0, code(verify(signed, new ParamsVerifyXAdESInfo(), 10), 0));
		assertTrue(new XMLSignature(signature(signed, 0), "").checkSignatureValue(cert));

		// Contrafirma: el motor XAdES trabaja sobre el esqueleto y los datos se vuelven a poner
		File content = new File(dir, "xades-cont");
		// With true, getSignedDataAddNested returns a skeleton of the signed file under 10000
		// bytes and is given the content file; signByBlock then takes content as input and the
		// skeleton as the signed data.
		byte[] skeleton = XMLByBlockUtils.getSignedDataAddNested(true, signed, content, "UTF-8");
		assertTrue(skeleton.length < 10000);
		p.setSequential(true);
		p.setXPathsSignatureTargets(null);
		File nested = new File(dir, "xades-nested.xml");
		component.signByBlock(p, content, nested, skeleton, true);
		ArrayList results = verify(nested, new ParamsVerifyXAdESInfo(), 10);
		// Two results: the original signature and the counter-signature, each with code 0.
		assertEquals(2, results.size());
		assertEquals(0, code(results, 0));
		assertEquals(0, code(results, 1));

		// A byte flipped in the middle of the nested file makes the first signature fail.
		flipByte(nested, nested.length() / 2);
		assertEquals(1, code(verify(nested, new ParamsVerifyXAdESInfo(), 10), 0));
	}
}
