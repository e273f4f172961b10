package selnezo.libs.com.quarenia.tbscertificateinfoextraction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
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
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters.GetDN;

/**
 * Campos de util.Constants y ramas de los getters sobre un certificado hecho para la prueba.
 */
public class CertificateInfoExtractorTest {

	/**
	 * A subject with a repeated OU and many attribute types. The expected Subject value shows it
	 * reported in reverse order, CN first.
	 */
	private static final String SUBJECT = "C=ES,ST=Aragon,L=Zaragoza,O=Empresa SA,OU=Uno,OU=Dos,STREET=Calle Mayor 1,"
			+ "DC=example,SURNAME=Perez,GIVENNAME=Juan,INITIALS=JP,SERIALNUMBER=12345678Z,T=Ingeniero,"
			+ "E=juan@example.es,CN=Juan Perez";

	/**
	 * Saved so restoreZone can put back the zone that this class changes globally.
	 */
	private static TimeZone defaultZone;

	private static X509Certificate cert;

	@BeforeClass
	public static void makeCertificate() throws Exception {
		defaultZone = TimeZone.getDefault();
		// Zona con desfase: la fecha UTC no debe depender de la zona local
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();

		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// Serial 0xabcde, which is 703710 in decimal and appears as 0abcde in hex output.
		gen.setSerialNumber(new BigInteger("abcde", 16));
		gen.setIssuerDN(new X509Name("C=ES,O=Autoridad de Prueba,CN=CA de Prueba"));
		gen.setSubjectDN(new X509Name(SUBJECT));
		gen.setNotBefore(new Date(1577934245000L)); // 2020-01-02 03:04:05 UTC
		gen.setNotAfter(new Date(2064816550000L)); // 2035-06-07 08:09:10 UTC
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");

		// Critical key usage with three bits, expected back as their names.
		gen.addExtension(X509Extensions.KeyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		Vector purposes = new Vector();
		purposes.add(KeyPurposeId.id_kp_clientAuth);
		purposes.add(KeyPurposeId.id_kp_emailProtection);
		// Two purposes, expected back as their OIDs joined by a comma.
		gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(purposes));

		ASN1EncodableVector other = new ASN1EncodableVector();
		// The otherName is an OID followed by an explicitly tagged [0] UTF8String. The extractor
		// renders it as the OID, a colon, then the value.
		other.add(new DERObjectIdentifier("1.3.6.1.4.1.311.20.2.3"));
		other.add(new DERTaggedObject(true, 0, new DERUTF8String("juan@upn")));
		// One entry of each kind the tests read, including a directory name whose DN the extractor
		// can follow further.
		GeneralName[] names = { new GeneralName(GeneralName.rfc822Name, "juan@example.es"),
				new GeneralName(GeneralName.dNSName, "www.example.es"),
				new GeneralName(GeneralName.iPAddress, new DEROctetString(new byte[] { (byte) 192, (byte) 168, 1, 10 })),
				new GeneralName(GeneralName.otherName, new DERSequence(other)),
				new GeneralName(new X509Name("C=ES,O=Directorio,CN=Nombre Dir")) };
		gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence(names)));

		ASN1EncodableVector policies = new ASN1EncodableVector();
		policies.add(new PolicyInformation(new DERObjectIdentifier("2.16.724.1.3.5.7.2")));
		policies.add(new PolicyInformation(new DERObjectIdentifier("1.3.6.1.4.1.99999.1.1")));
		// Two policy OIDs, expected back in this order joined by a comma.
		gen.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(policies));

		Vector attributes = new Vector();
		// Attribute values are sets. This one holds a generalized time, read back raw under the
		// UTC option or with the local offset by default.
		attributes.add(new Attribute(new DERObjectIdentifier("1.3.6.1.5.5.7.9.1"),
				new DERSet(new DERGeneralizedTime("19800101000000Z"))));
		attributes.add(new Attribute(new DERObjectIdentifier("1.3.6.1.5.5.7.9.4"),
				new DERSet(new org.bouncycastle.asn1.DERPrintableString("ES"))));
		gen.addExtension(X509Extensions.SubjectDirectoryAttributes, false, new SubjectDirectoryAttributes(attributes));

		// Signed through the SunRsaSign provider; the encoding is then parsed again so the tests
		// work on the JDK's certificate class.
		X509Certificate bcCert = gen.generate(kp.getPrivate(), "SunRsaSign");
		// El certificado tal como lo da un almacen (implementacion del JDK)
		cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(bcCert.getEncoded()));
	}

	@AfterClass
	public static void restoreZone() {
		TimeZone.setDefault(defaultZone);
	}

	/**
	 * Runs a single expression with no options and returns its value array from column 1 of the
	 * only row.
	 */
	private static String[] value(String expression) {
		return (String[]) new CertificateInfoExtractor().getField(cert, new String[][] { { expression } }, null)[0][1];
	}

	/**
	 * Same, with one option string passed as the third argument to getField.
	 */
	private static String[] value(String expression, String option) {
		return (String[]) new CertificateInfoExtractor().getField(cert, new String[][] { { expression } },
				new String[] { option })[0][1];
	}

	/** Las 32 expresiones de util.Constants, pasando la matriz de descripciones tal cual */
	@Test
	public void allConstantsFields() throws Throwable {
		// The extractor's own description rows, passed back unchanged. Each row's first element is
		// the name returned in column 0, and its second is the path.
		String[][] descriptions = CertificateInfoExtractor.getFieldsDescriptions();
		assertEquals(32, descriptions.length);
		Object[][] rows = new CertificateInfoExtractor().getField(cert, descriptions, null);
		assertEquals(32, rows.length);
		Map<String, String[]> byPath = new HashMap<String, String[]>();
		for (int i = 0; i < rows.length; i++) {
			// Each result row's first column echoes the description's name.
			assertEquals(descriptions[i][0], rows[i][0]);
			// Indexed by path, so the expectations need not follow the description order.
			byPath.put(descriptions[i][1], (String[]) rows[i][1]);
		}
		Object[][] expected = {
				{ "Subject", "CN=Juan Perez, EMAILADDRESS=juan@example.es, T=Ingeniero, SERIALNUMBER=12345678Z, "
						+ "INITIALS=JP, GIVENNAME=Juan, SURNAME=Perez, DC=example, STREET=Calle Mayor 1, OU=Dos, OU=Uno, "
						+ "O=Empresa SA, L=Zaragoza, ST=Aragon, C=ES" },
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
				// Sin extension 2.5.29.7, se responde con la 2.5.29.17
				{ "Extension|2.5.29.7|rfc822Name", "juan@example.es" },
				{ "Extension|2.5.29.7|dNSName", "www.example.es" },
				{ "Extension|2.5.29.7|iPAddress", "192.168.1.10" },
				{ "Extension|2.5.29.32", "2.16.724.1.3.5.7.2,1.3.6.1.4.1.99999.1.1" },
				{ "Issuer", "CN=CA de Prueba, O=Autoridad de Prueba, C=ES" }, { "Issuer|O", "Autoridad de Prueba" },
				{ "SerialNumber", "0abcde" },
				// Hora UTC seguida del desfase local (Madrid)
				{ "NotAfter", "2035-06-07 08:09:10+02:00" }, { "NotBefore", "2020-01-02 03:04:05+01:00" },
				{ "Extension|2.5.29.9|1.3.6.1.5.5.7.9.1|UTC", "19800101000000Z" } };
		assertEquals(32, expected.length);
		for (int i = 0; i < expected.length; i++) {
			String path = (String) expected[i][0];
			// Everything after the path in an expected row is a value; Subject|OU expects two
			// values, Dos and then Uno.
			String[] values = new String[expected[i].length - 1];
			System.arraycopy(expected[i], 1, values, 0, values.length);
			assertArrayEquals(path, values, byPath.get(path));
		}
	}

	/** Expresiones desconocidas: sin valor; atributo de DN que no esta: ningun valor */
	@Test
	public void unknownFields() {
		// An unknown first segment, an extension the certificate lacks, and an extension path with
		// no OID each give a null value, while the name in column 0 is kept.
		Object[][] rows = new CertificateInfoExtractor().getField(cert,
				new String[][] { { "Desconocido", "Foo|Bar" }, { "Extension|1.2.3.4" }, { "Extension" } }, null);
		assertEquals("Desconocido", rows[0][0]);
		assertNull(rows[0][1]);
		assertNull(rows[1][1]);
		assertNull(rows[2][1]);
		// An absent DN attribute gives an empty array, not null, while an absent alternative-name
		// kind gives null.
		assertArrayEquals(new String[0], value("Subject|XX"));
		assertNull(value("Extension|2.5.29.17|uniformResourceIdentifier"));
	}

	/** Indice de aparicion en el DN (en la expresion o como opcion del campo) */
	@Test
	public void dnIndex() {
		// Index 1 is the first occurrence in reported order, which is Dos. Index 2, given as an
		// option, gives Uno. Index 3 is past the end and gives an empty array.
		assertArrayEquals(new String[] { "Dos" }, value("Subject|OU|1"));
		assertArrayEquals(new String[] { "Uno" }, value("Subject|OU", "2"));
		assertArrayEquals(new String[0], value("Subject|OU|3"));
		// A non-numeric index selects nothing in particular, so all values are returned.
		assertArrayEquals(new String[] { "Dos", "Uno" }, value("Subject|OU|x"));
		// un valor que empieza por el texto de otro posterior del mismo campo
		Principal dn = () -> "CN=Ana, OU=Unos, OU=Uno, O=Empresa SA";
		// OU=Unos comes before OU=Uno, and both must be returned whole, even though one value
		// starts with the text of the other.
		assertArrayEquals(new String[] { "Unos", "Uno" }, (String[]) new GetDN().next(dn, "OU", new StringTokenizer("")));
		// directoryName de SubjectAltName, seguido como DN
		assertArrayEquals(new String[] { "Nombre Dir" }, value("Extension|2.5.29.17|directoryName|CN"));
	}

	/** Formatos de fecha, base del entero y separador MAP del uso de clave */
	@Test
	public void formats() {
		// The UTC option gives the raw generalized-time form.
		assertArrayEquals(new String[] { "20350607080910Z" }, value("NotAfter", "UTC"));
		// A date pattern in the path formats in local time: the hour is two ahead of the UTC hour
		// under the Madrid zone.
		assertArrayEquals(new String[] { "07/06/2035 10:09" }, value("NotAfter|dd/MM/yyyy HH:mm"));
		// Without a format, the directory-attribute date uses the default pattern with the local
		// offset, +01:00 here.
		assertArrayEquals(new String[] { "1980-01-01 00:00:00+01:00" }, value("Extension|2.5.29.9|1.3.6.1.5.5.7.9.1"));
		// Without a sub-OID, the path lists the OIDs of the attributes present, in order.
		assertArrayEquals(new String[] { "1.3.6.1.5.5.7.9.1,1.3.6.1.5.5.7.9.4" }, value("Extension|2.5.29.9"));
		// A trailing 10 selects radix 10, so 0xabcde prints as 703710.
		assertArrayEquals(new String[] { "703710" }, value("SerialNumber|10"));
		// The MAP option joins usage names with " | " instead of a comma.
		assertArrayEquals(new String[] { "digitalSignature | nonRepudiation | keyEncipherment" },
				value("Extension|2.5.29.15", "MAP"));
	}
}
