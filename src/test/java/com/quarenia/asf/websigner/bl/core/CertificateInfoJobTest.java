/*
 * Builds a PKCS#12 at class start whose user certificate carries many subject attributes and
 * extensions, then reads it back through the core's certificate-information calls and their array
 * helpers. makeStore sets the default time zone to Europe/Madrid before the store exists, so
 * formatted validity dates carry fixed offsets, and restoreZone puts the previous zone back after
 * all tests. One test reads every described field path by index and compares each value, then
 * repeats chosen paths by issuer and serial number with per-field options. The other checks the
 * error message for an index or serial the store does not hold.
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * The certificate information jobs from the start: a PKCS#12 made for the run whose certificate has a full
 * subject, SAN e-mail, key usage, extended key usage, policies and subject directory attributes; the page
 * script reads it by index and by issuer + serial, with each of the 32 field paths, through the JS helpers.
 */
public class CertificateInfoJobTest {

	/**
	 * Subject of the user certificate; OU appears twice so that one path returns several values.
	 */
	private static final String SUBJECT = "C=ES,ST=Aragon,L=Zaragoza,O=Empresa SA,OU=Uno,OU=Dos,STREET=Calle Mayor 1,"
			+ "DC=example,SURNAME=Perez,GIVENNAME=Juan,INITIALS=JP,SERIALNUMBER=12345678Z,T=Ingeniero,"
			+ "E=juan@example.es,CN=Juan Perez";

	/**
	 * Used both as the CA's subject and as the user certificate's issuer, which makes the CA
	 * certificate self-signed.
	 */
	private static final String ISSUER = "C=ES,O=Autoridad de Prueba,CN=CA de Prueba";

	/**
	 * Zone in force before makeStore, put back by restoreZone.
	 */
	private static TimeZone defaultZone;

	/**
	 * Built once per class and shared by both tests.
	 */
	private static File p12;

	@BeforeClass
	public static void makeStore() throws Exception {
		defaultZone = TimeZone.getDefault();
		// Must come before any date is formatted: the expected NotBefore and NotAfter strings
		// carry +01:00 and +02:00, the Madrid offsets outside and inside summer time.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		p12 = richP12("secreto");
	}

	@AfterClass
	public static void restoreZone() {
		TimeZone.setDefault(defaultZone);
	}

	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	/** The page reads the certificate by index and by issuer + serial, each of 010's paths, via the JS helpers */
	@Test
	public void thePageReadsTheCertificateFields() throws Throwable {
		// Reached through the applet path with no extra parameters, then the services object
		// behind it.
		WebSignerServicesWithInfosIface ws = Starts.applet(Starts.p12Parameters(p12, "secreto"),
				new HashMap<String, String>()).getWebSigner();
		assertFalse(String.valueOf(ws.getExceptionOnInit()), ws.isInitWithError());

		// Seven entries; the test relies on element 0 (issuer, as the lookup below uses it), 2
		// (serial), 5 (Base64 certificate) and 6.
		String[] info = ws.getInfoByIndex("0", "Default");
		assertEquals(7, info.length);
		// The serial is 0xabcde, five hex digits, yet it comes back as six with a leading zero.
		assertEquals("0abcde", info[2]);
		assertEquals("true", info[6]);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(ws.decode64(info[5])));
		assertEquals(new BigInteger("abcde", 16), cert.getSerialNumber());
		// Looking up by issuer and serial taken from the same entry must return an identical
		// array.
		assertArrayEquals(info, ws.getInfoByIssuerAndSerialNumber(info[0], info[2], "Default"));

		String[][] descriptions = ws.getFieldsDescriptions();
		assertEquals(32, descriptions.length);
		// Reading with all 32 descriptions and no options gives one row per description, in the
		// same order.
		Object[][] byIndex = ws.getInfoCertificateByIndex(0, descriptions, null);
		assertEquals(32, ws.getXFromGetInfoCertificateResult(byIndex));
		Map<String, String[]> byPath = new HashMap<String, String[]>();
		// Each result row keeps the description's name in column 0; column 1 of the description is
		// the field path, which keys the collected values.
		for (int i = 0; i < descriptions.length; i++) {
			assertEquals(descriptions[i][0], ws.getSingleElementFromMatrix(byIndex, i, 0));
			assertEquals(ws.getSingleElementFromMatrix(descriptions, i, 0), ws.getSingleElementFromMatrix(byIndex, i, 0));
			byPath.put(descriptions[i][1], ws.getFieldValueMultiple(byIndex, i));
		}
		// Paths mapped to expected values. Rows with two values, such as OU, expect them in
		// reverse of the order SUBJECT lists them, and the issuer and directory name strings
		// likewise come back reversed.
		String[][] expected = {
				{ "Subject|EmailAddress", "juan@example.es" }, { "Subject|T", "Ingeniero" },
				{ "Subject|STREET", "Calle Mayor 1" }, { "Subject|INITIALS", "JP" }, { "Subject|GIVENNAME", "Juan" },
				{ "Subject|DC", "example" }, { "Subject|SURNAME", "Perez" }, { "Subject|CN", "Juan Perez" },
				{ "Subject|L", "Zaragoza" }, { "Subject|ST", "Aragon" }, { "Subject|OU", "Dos", "Uno" },
				{ "Subject|O", "Empresa SA" }, { "Subject|C", "ES" }, { "Subject|SERIALNUMBER", "12345678Z" },
				{ "Extension|2.5.29.15", "digitalSignature,nonRepudiation,keyEncipherment" },
				{ "Extension|2.5.29.37", "1.3.6.1.5.5.7.3.2,1.3.6.1.5.5.7.3.4" },
				{ "Extension|2.5.29.17|rfc822Name", "juan@example.es" },
				{ "Extension|2.5.29.17|dNSName", "www.example.es" },
				{ "Extension|2.5.29.17|iPAddress", "192.168.1.10" },
				{ "Extension|2.5.29.17|Other-Name", "1.3.6.1.4.1.311.20.2.3: juan@upn" },
				{ "Extension|2.5.29.17|directoryName", "CN=Nombre Dir, O=Directorio, C=ES" },
				{ "Extension|2.5.29.7|rfc822Name", "juan@example.es" },
				{ "Extension|2.5.29.7|dNSName", "www.example.es" },
				{ "Extension|2.5.29.7|iPAddress", "192.168.1.10" },
				{ "Extension|2.5.29.32", "2.16.724.1.3.5.7.2,1.3.6.1.4.1.99999.1.1" },
				{ "Issuer", "CN=CA de Prueba, O=Autoridad de Prueba, C=ES" }, { "Issuer|O", "Autoridad de Prueba" },
				{ "SerialNumber", "0abcde" },
				{ "NotAfter", "2035-06-07 08:09:10+02:00" }, { "NotBefore", "2020-01-02 03:04:05+01:00" },
				{ "Extension|2.5.29.9|1.3.6.1.5.5.7.9.1|UTC", "19800101000000Z" } };
		// Each row's expected values are everything after its path; a path the reading did not
		// produce gives null and fails the comparison.
		for (int i = 0; i < expected.length; i++) {
			String[] values = new String[expected[i].length - 1];
			System.arraycopy(expected[i], 1, values, 0, values.length);
			assertArrayEquals(expected[i][0], values, byPath.get(expected[i][0]));
		}
		// The whole subject string starts with the CN, the last component of SUBJECT, again
		// reversed.
		assertEquals("CN=Juan Perez", byPath.get("Subject")[0].substring(0, 13));

		// By issuer + serial with options per field, and the certificate itself; the array helpers on a row
		Object[][] byIssuer = ws.getInfoCertificateByIssuerAndSerialNumber(info[0], info[2],
				new String[][] { { "CN", "Subject|CN" }, { "Fin", "NotAfter" }, { "Nada", "Foo|Bar" } }, new String[] { "", "UTC", null });
		assertEquals("Juan Perez", ws.getSingleElementFromArray(ws.getFieldValueMultiple(byIssuer, 0), 0));
		assertEquals("20350607080910Z", ws.getSingleElementFromArray((Object[]) byIssuer[1][1], 0));
		// An unknown path still yields a row carrying its name, but no values.
		assertEquals("Nada", ws.getSingleElementFromArray(byIssuer[2], 0));
		assertNull("an unknown path has no values", ws.getFieldValueMultiple(byIssuer, 2));
		// Out-of-range indexes give null rather than throwing: row 3 of a three-row result,
		// element 1 of a one-element array.
		assertNull(ws.getSingleElementFromMatrix(byIssuer, 3, 0));
		assertNull(ws.getSingleElementFromArray(new String[] { "a" }, 1));
		// getInfoCertificate takes a certificate object directly; row 0, column 1 holds the value
		// array.
		assertArrayEquals(new String[] { "Juan Perez" },
				(String[]) ws.getInfoCertificate(cert, new String[][] { { "Subject|CN" } }, null)[0][1]);
	}

	/** What the page gets for a certificate the store does not hold */
	@Test
	public void unknownIndexOrIssuerAndSerial() throws Throwable {
		WebSignerServicesWithInfosIface ws = Starts.services(Starts.p12Parameters(p12, "secreto"));
		// A real issuer from index 0, so in the last case only the serial is wrong.
		String issuer = ws.getInfoByIndex("0", "Default")[0];
		try {
			// Each lookup of a missing certificate must throw with Util.CERTIFICATE_NOT_FOUND as
			// its message.
			ws.getInfoByIndex("7", "Default");
			fail("index 7 of a one-certificate store");
		} catch (Exception expected) {
			assertEquals(Util.CERTIFICATE_NOT_FOUND, expected.getMessage());
		}
		try {
			ws.getInfoCertificateByIndex(7, new String[][] { { "Subject|CN" } }, null);
			fail("index 7 of a one-certificate store");
		} catch (Exception expected) {
			assertEquals(Util.CERTIFICATE_NOT_FOUND, expected.getMessage());
		}
		try {
			// 0abcdf is one more than the stored serial.
			ws.getInfoByIssuerAndSerialNumber(issuer, "0abcdf", "Default");
			fail("serial not in the store");
		} catch (Exception expected) {
			assertEquals(Util.CERTIFICATE_NOT_FOUND, expected.getMessage());
		}
	}

	/** A PKCS#12 whose key entry's certificate carries every field 010's paths read */
	static File richP12(String password) throws Exception {
		// Two 1024-bit RSA key pairs: the CA's and the user's.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair ca = kpg.generateKeyPair(), user = kpg.generateKeyPair();

		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// CA certificate: issuer and subject are both ISSUER, it is signed with its own private
		// key, and its key usage allows certificate signing only.
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(new X509Name(ISSUER));
		gen.setSubjectDN(new X509Name(ISSUER));
		gen.setNotBefore(new Date(1577934245000L));
		gen.setNotAfter(new Date(2064816550000L));
		gen.setPublicKey(ca.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign));
		X509Certificate caCert = gen.generate(ca.getPrivate(), "SunRsaSign");

		gen = new X509V3CertificateGenerator();
		// User certificate, signed with the CA key so that the user-then-CA chain stored below
		// matches.
		gen.setSerialNumber(new BigInteger("abcde", 16));
		gen.setIssuerDN(new X509Name(ISSUER));
		gen.setSubjectDN(new X509Name(SUBJECT));
		gen.setNotBefore(new Date(1577934245000L)); // 2020-01-02 03:04:05 UTC
		gen.setNotAfter(new Date(2064816550000L)); // 2035-06-07 08:09:10 UTC
		gen.setPublicKey(user.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		gen.addExtension(X509Extensions.KeyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		// Client authentication and e-mail protection, which the expected value lists by OID in
		// this order.
		Vector purposes = new Vector();
		purposes.add(KeyPurposeId.id_kp_clientAuth);
		purposes.add(KeyPurposeId.id_kp_emailProtection);
		gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(purposes));
		// Other-name entry: a type OID with an explicitly tagged UTF-8 value, expected as "OID:
		// value".
		ASN1EncodableVector other = new ASN1EncodableVector();
		other.add(new DERObjectIdentifier("1.3.6.1.4.1.311.20.2.3"));
		other.add(new DERTaggedObject(true, 0, new DERUTF8String("juan@upn")));
		GeneralName[] names = { new GeneralName(GeneralName.rfc822Name, "juan@example.es"),
				new GeneralName(GeneralName.dNSName, "www.example.es"),
				new GeneralName(GeneralName.iPAddress, new DEROctetString(new byte[] { (byte) 192, (byte) 168, 1, 10 })),
				new GeneralName(GeneralName.otherName, new DERSequence(other)),
				new GeneralName(new X509Name("C=ES,O=Directorio,CN=Nombre Dir")) };
		gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence(names)));
		// Two policy OIDs, expected as one comma-joined value in this order.
		ASN1EncodableVector policies = new ASN1EncodableVector();
		policies.add(new PolicyInformation(new DERObjectIdentifier("2.16.724.1.3.5.7.2")));
		policies.add(new PolicyInformation(new DERObjectIdentifier("1.3.6.1.4.1.99999.1.1")));
		gen.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(policies));
		// One subject directory attribute holding a GeneralizedTime, read by a path ending in UTC.
		Vector attributes = new Vector();
		attributes.add(new Attribute(new DERObjectIdentifier("1.3.6.1.5.5.7.9.1"),
				new DERSet(new DERGeneralizedTime("19800101000000Z"))));
		gen.addExtension(X509Extensions.SubjectDirectoryAttributes, false, new SubjectDirectoryAttributes(attributes));
		X509Certificate userCert = gen.generate(ca.getPrivate(), "SunRsaSign");

		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty store to fill.
		ks.load(null, null);
		// The key entry's chain is user certificate first, then the CA, under the same password
		// that protects the file.
		ks.setKeyEntry("juan", user.getPrivate(), password.toCharArray(), new Certificate[] { userCert, caCert });
		File file = File.createTempFile("juan", ".p12");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, password.toCharArray());
		out.close();
		return file;
	}
}
