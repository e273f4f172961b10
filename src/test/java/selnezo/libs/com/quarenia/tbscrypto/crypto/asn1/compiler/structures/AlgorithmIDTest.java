/*
 * Exercises AlgorithmID lookups by algorithm name, dotted OID and XML signature or encryption URI.
 * It checks that the objects found yield working JCA digests, ciphers, key generators and
 * signatures, with providers optionally given as a ProviderInfoSet built by providers(). The
 * second test covers lookups that must return null, an OID with no implementation, and a name the
 * constructor rejects.
 */
package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.Test;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfo;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;

public class AlgorithmIDTest {

	/**
	 * Builds a ProviderInfoSet in array order, passing a null class name through unchanged.
	 */
	private static ProviderInfoSet providers(String[][] nameAndClass) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < nameAndClass.length; i++) {
			ProviderInfo pi = new ProviderInfo();
			pi.setProviderName(nameAndClass[i][0]);
			pi.setProviderClassName(nameAndClass[i][1]);
			list.add(pi);
		}
		return new ProviderInfoSet(list);
	}

	@Test
	public void lookupsByNameOidAndUri() throws Exception {
		byte[] abc = "abc".getBytes("US-ASCII");
		AlgorithmID sha256 = AlgorithmID.getAlgOIDByName("SHA-256");
		assertEquals("2.16.840.1.101.3.4.2.1", sha256.objectID);
		// The digest from the looked-up algorithm must equal the platform SHA-256 of the same
		// input.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(abc), sha256.getMessageDigestInstance().digest(abc));
		// The lower-case name and the URI both map to the same SHA-1 OID.
		assertEquals("1.3.14.3.2.26", AlgorithmID.getAlgOIDByName("sha1").objectID);
		assertEquals("1.3.14.3.2.26", AlgorithmID.getAlgOIDByName("http://www.w3.org/2000/09/xmldsig#sha1").objectID);

		AlgorithmID des3 = AlgorithmID.getAlgOIDByName("1.2.840.113549.3.7");
		// The implementation name carries mode and padding, while the raw name is the bare
		// algorithm.
		assertEquals("DESede/CBC/PKCS5Padding", des3.getImplementationName());
		assertEquals("DESede", des3.getRawImplementationName());
		assertEquals(des3.objectID, AlgorithmID.getAlgOIDByName("3DES/CBC").objectID);
		assertEquals(des3.objectID, new AlgorithmID("http://www.w3.org/2001/04/xmlenc#tripledes-cbc").objectID);

		// AES/256 por URI y por el nombre de 002: la clave es de 256 bits aunque se inicialice solo con un SecureRandom
		AlgorithmID aes256 = AlgorithmID.getAlgOIDByName("http://www.w3.org/2001/04/xmlenc#aes256-cbc");
		assertEquals("2.16.840.1.101.3.4.1.42", aes256.objectID);
		assertEquals(aes256.objectID, AlgorithmID.getAlgOIDByName("AES/256").objectID);
		// The key generator is obtained through the provider set; 32 encoded bytes equal 256 bits.
		KeyGenerator kg = aes256.getKeyGeneratorInstance(providers(new String[][] { { "SunJCE", "com.sun.crypto.provider.SunJCE" } }));
		kg.init(new SecureRandom());
		assertEquals(32, kg.generateKey().getEncoded().length);

		// rsa-1_5 y firma por OID; en el conjunto de proveedores se salta el que no existe
		Cipher rsa = AlgorithmID.rsaEncryption.getCipherInstance(providers(new String[][] { { "IBMJCE", "com.ibm.crypto.provider.IBMJCE" }, { "SunJCE", null } }));
		assertEquals("SunJCE", rsa.getProvider().getName());
		assertEquals(AlgorithmID.rsaEncryption.objectID, AlgorithmID.getAlgOIDByName("http://www.w3.org/2001/04/xmlenc#rsa-1_5").objectID);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		// The signer is looked up by dotted OID and the verifier by URI, pinned to a named
		// provider. Both must resolve to the same RSA with SHA-256 scheme for verify to succeed.
		Signature signer = AlgorithmID.getAlgOIDByName("1.2.840.113549.1.1.11").getSignatureInstance();
		signer.initSign(kp.getPrivate());
		signer.update(abc);
		byte[] sig = signer.sign();
		Signature verifier = AlgorithmID.getAlgOIDByName("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256").getSignatureInstance("SunRsaSign");
		verifier.initVerify(kp.getPublic());
		verifier.update(abc);
		assertTrue(verifier.verify(sig));
	}

	@Test
	public void unknownAlgorithms() throws Exception {
		// Unknown OIDs, unknown names and null all return null from the static lookup instead of
		// throwing.
		assertNull(AlgorithmID.getAlgOIDByName("1.2.3.4"));
		assertNull(AlgorithmID.getAlgOIDByName("NOPE-512"));
		assertNull(AlgorithmID.getAlgOIDByName(null));
		// The constructor accepts a dotted OID it does not know and keeps it as objectID, but
		// fails later when a JCA object is requested.
		AlgorithmID unknownOid = new AlgorithmID("1.2.3.4");
		assertEquals("1.2.3.4", unknownOid.objectID);
		try {
			unknownOid.getCipherInstance();
			fail("sin implementacion JCA");
		} catch (NoSuchAlgorithmException expected) {
		}
		try {
			// A known digest requested as a cipher fails with the same exception.
			AlgorithmID.getAlgOIDByName("SHA-256").getCipherInstance();
			fail("un compendio no es un cifrado");
		} catch (NoSuchAlgorithmException expected) {
		}
		try {
			// A string that is neither OID syntax nor a known name is refused at construction with
			// IllegalArgumentException.
			new AlgorithmID("NOPE-512");
			fail("ni OID ni nombre conocido");
		} catch (IllegalArgumentException expected) {
		}
	}
}
