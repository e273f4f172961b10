package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.JAXBElement;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import selnezo.libs.com.quarenia.commoncomponent.iface.CertSearchEngineDAO;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.KeyInfoType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ObjectType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.X509DataType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.X509IssuerSerialType;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;

/**
 * Utilidades sobre el modelo JAXB de una firma XMLDSig / XAdES: certificado del firmante,
 * datos X.509 del <code>KeyInfo</code>, propiedades cualificadas y combinaci&oacute;n de
 * <code>SigningCertificate</code> y <code>KeyInfo</code> pedida al firmar.
 */
public class UtilXMLDSig {

	private static Log log = UtilLogs.getLog(UtilXMLDSig.class);

	/** M&aacute;scara: se incluye (y firma) la propiedad <code>SigningCertificate</code> */
	private static final int MASK_SIGNING_CERTIFICATE = 0;

	/** M&aacute;scara: se firma el <code>KeyInfo</code> (una referencia de <code>SignedInfo</code> apunta a &eacute;l) */
	private static final int MASK_SIGN_KEY_INFO = 1;

	/** M&aacute;scara: el <code>KeyInfo</code> lleva <code>X509IssuerSerial</code> */
	private static final int MASK_ISSUER_AND_SERIAL_NUMBER = 2;

	/** M&aacute;scara: el <code>KeyInfo</code> lleva <code>X509SKI</code> (SubjectKeyIdentifier) */
	private static final int MASK_SUBJECT_KEY_IDENTIFIER = 3;

	/** M&aacute;scara: el <code>KeyInfo</code> lleva el certificado (<code>X509Certificate</code>) */
	private static final int MASK_X509_SIGNING_CERTIFICATE = 4;

	/** M&aacute;scara: se incluye <code>KeyInfo</code> */
	private static final int MASK_INCLUDE_KEY_INFO = 5;

	/** OID de la extensi&oacute;n SubjectKeyIdentifier */
	private static final String SKI_OID = "2.5.29.14";

	/**
	 * Interpreta la combinaci&oacute;n de <code>SigningCertificate</code> y <code>KeyInfo</code> pedida, p.ej.
	 * <code>INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE</code>
	 * o <code>INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_NOT_INCLUDE_KEY_INFO</code>.
	 * Sin combinaci&oacute;n (o si no se reconoce) se incluye y firma <code>SigningCertificate</code> y se incluye
	 * sin firmar un <code>KeyInfo</code> con el certificado.
	 *
	 * @param combination Combinaci&oacute;n (<code>null</code> la de por defecto)
	 * @return M&aacute;scara: [0] se incluye y firma <code>SigningCertificate</code>, [1] se firma el
	 *         <code>KeyInfo</code>, [2] el <code>KeyInfo</code> lleva <code>X509IssuerSerial</code>, [3] lleva
	 *         <code>X509SKI</code>, [4] lleva el certificado, [5] se incluye <code>KeyInfo</code>
	 */
	public static boolean[] getSigningCertificateAndKeyInfoCombinationMask(String combination) {
		boolean[] mask = new boolean[6];
		String c = (combination == null) ? "" : combination.trim().toUpperCase();
		if (!c.endsWith("SIGNING_CERTIFICATE") && !c.endsWith("KEY_INFO")) {
			if (c.length() > 0)
				log.writeTrace(10, "Combinacion de SigningCertificate y KeyInfo no reconocida, se usa la de por defecto: " + combination);
			mask[MASK_SIGNING_CERTIFICATE] = true;
			mask[MASK_X509_SIGNING_CERTIFICATE] = true;
			mask[MASK_INCLUDE_KEY_INFO] = true;
			return mask;
		}
		mask[MASK_SIGNING_CERTIFICATE] = c.startsWith("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE");
		mask[MASK_INCLUDE_KEY_INFO] = c.indexOf("NOT_INCLUDE_KEY_INFO") < 0 && c.indexOf("KEY_INFO") >= 0;
		if (mask[MASK_INCLUDE_KEY_INFO]) {
			mask[MASK_SIGN_KEY_INFO] = c.indexOf("SIGN_KEY_INFO") >= 0 && c.indexOf("NOT_SIGN_KEY_INFO") < 0;
			mask[MASK_ISSUER_AND_SERIAL_NUMBER] = isIncluded(c, "ISSUER_AND_SERIAL_NUMBER");
			mask[MASK_SUBJECT_KEY_IDENTIFIER] = isIncluded(c, "SUBJECT_KEY_IDENTIFIER");
			mask[MASK_X509_SIGNING_CERTIFICATE] = isIncluded(c, "X509_SIGNING_CERTIFICATE");
		}
		return mask;
	}

	/**
	 * Indica si la combinaci&oacute;n pide incluir un dato (<code>INCLUDE_dato</code> y no <code>NOT_INCLUDE_dato</code>).
	 */
	private static boolean isIncluded(String combination, String item) {
		return combination.indexOf("INCLUDE_" + item) >= 0 && combination.indexOf("NOT_INCLUDE_" + item) < 0;
	}

	/**
	 * Obtiene el primer <code>X509Data</code> de un <code>KeyInfo</code>.
	 *
	 * @param keyInfo KeyInfo (puede ser <code>null</code>)
	 * @return X509Data o <code>null</code> si no hay
	 */
	public static X509DataType getX509Data(KeyInfoType keyInfo) {
		if (keyInfo == null)
			return null;
		for (Iterator it = keyInfo.getContent().iterator(); it.hasNext();) {
			Object value = valueOf(it.next());
			if (value instanceof X509DataType)
				return (X509DataType) value;
		}
		return null;
	}

	/**
	 * Obtiene el primer <code>X509IssuerSerial</code> de un <code>X509Data</code>.
	 *
	 * @param x509Data X509Data (puede ser <code>null</code>)
	 * @return Emisor y n&uacute;mero de serie o <code>null</code> si no hay
	 */
	public static X509IssuerSerialType getX509IssuerSerial(X509DataType x509Data) {
		if (x509Data == null)
			return null;
		for (Iterator it = x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName().iterator(); it.hasNext();) {
			Object value = valueOf(it.next());
			if (value instanceof X509IssuerSerialType)
				return (X509IssuerSerialType) value;
		}
		return null;
	}

	/**
	 * Obtiene el certificado del firmante de los que lleva un <code>KeyInfo</code>. Si lleva varios, el
	 * que se&ntilde;alan el <code>X509IssuerSerial</code>, <code>X509SKI</code> o <code>X509SubjectName</code>
	 * del <code>KeyInfo</code>, o si no el que no ha emitido ninguno de los otros.
	 *
	 * @param keyInfo KeyInfo (puede ser <code>null</code>)
	 * @return Certificado o <code>null</code> si el KeyInfo no lleva ninguno
	 */
	public static X509Certificate getSignersCertificate(KeyInfoType keyInfo) {
		List certs = new ArrayList();
		List hints = new ArrayList();
		if (keyInfo == null)
			return null;
		for (Iterator it = keyInfo.getContent().iterator(); it.hasNext();) {
			Object value = valueOf(it.next());
			if (value instanceof X509DataType)
				collectX509Data((X509DataType) value, certs, hints);
		}
		if (certs.isEmpty())
			return null;
		if (certs.size() == 1)
			return (X509Certificate) certs.get(0);

		for (Iterator it = certs.iterator(); it.hasNext();) {
			X509Certificate cert = (X509Certificate) it.next();
			for (Iterator h = hints.iterator(); h.hasNext();) {
				if (matches(cert, h.next()))
					return cert;
			}
		}
		X509Certificate leaf = leafOf(certs);
		return (leaf != null) ? leaf : (X509Certificate) certs.get(0);
	}

	/**
	 * Obtiene las propiedades cualificadas (<code>QualifyingProperties</code>) de una firma XAdES, del
	 * <code>ds:Object</code> que las lleva.
	 *
	 * @param signature Firma
	 * @return <code>xades132.QualifyingPropertiesType</code> o <code>xades122.QualifyingPropertiesType</code>
	 *         (seg&uacute;n la versi&oacute;n del documento), o <code>null</code> si la firma no las lleva
	 */
	public static Object getQualifyingProperties(SignatureType signature) {
		if (signature == null)
			return null;
		for (Iterator it = signature.getObject().iterator(); it.hasNext();) {
			ObjectType object = (ObjectType) it.next();
			for (Iterator c = object.getContent().iterator(); c.hasNext();) {
				Object value = valueOf(c.next());
				if (value instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.QualifyingPropertiesType
						|| value instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.QualifyingPropertiesType)
					return value;
			}
		}
		return null;
	}

	/**
	 * Busca el certificado del firmante de una firma: entre los certificados del <code>KeyInfo</code> y de
	 * <code>CertificateValues</code> el que tiene el resumen de la primera referencia de
	 * <code>SigningCertificate</code>; si no, el del <code>KeyInfo</code>; si no, en el motor de b&uacute;squeda
	 * de certificados por el emisor y n&uacute;mero de serie o el SubjectKeyIdentifier del <code>KeyInfo</code>
	 * o por el emisor y n&uacute;mero de serie de <code>SigningCertificate</code>.
	 *
	 * @param signature Firma
	 * @param certSearchEngine Motor de b&uacute;squeda de certificados (puede ser <code>null</code>)
	 * @param signedDoc Documento al que pertenece la firma (los certificados se toman de la propia firma)
	 * @param dataType Formato: 5 XAdES 1.2.2, 10 XAdES 1.3.2 (las propiedades son las de la versi&oacute;n le&iacute;da)
	 * @return Certificado o <code>null</code> si no se encuentra
	 */
	public static X509Certificate findSignersCertificate(SignatureType signature, CertSearchEngineDAO certSearchEngine,
			SignedDoc signedDoc, Long dataType) {
		if (signature == null)
			return null;
		List certs = new ArrayList();
		List hints = new ArrayList();
		X509DataType x509Data = null;
		if (signature.getKeyInfo() != null) {
			for (Iterator it = signature.getKeyInfo().getContent().iterator(); it.hasNext();) {
				Object value = valueOf(it.next());
				if (value instanceof X509DataType)
					collectX509Data((X509DataType) value, certs, hints);
			}
		}
		Object qualifyingProperties = getQualifyingProperties(signature);
		List refs = new ArrayList();
		collectXAdESCertificates(qualifyingProperties, refs, certs);

		// 1. El certificado de la primera referencia de SigningCertificate
		if (!refs.isEmpty()) {
			CertRef ref = (CertRef) refs.get(0);
			for (Iterator it = certs.iterator(); it.hasNext();) {
				X509Certificate cert = (X509Certificate) it.next();
				if (ref.matchesDigest(cert)) {
					log.writeTrace(30, "Certificado del firmante (SigningCertificate): " + cert.getSubjectX500Principal());
					return cert;
				}
			}
		}

		// 2. El certificado del KeyInfo
		X509Certificate cert = getSignersCertificate(signature.getKeyInfo());
		if (cert != null)
			return cert;

		// 3. El motor de busqueda
		if (certSearchEngine == null) {
			log.writeTrace(30, "La firma " + signature.getId() + " no lleva el certificado del firmante");
			return null;
		}
		for (Iterator it = hints.iterator(); it.hasNext() && cert == null;) {
			Object hint = it.next();
			if (hint instanceof X509IssuerSerialType) {
				X509IssuerSerialType is = (X509IssuerSerialType) hint;
				cert = search(certSearchEngine, is.getX509IssuerName(), is.getX509SerialNumber());
			} else if (hint instanceof byte[]) {
				try {
					cert = certSearchEngine.getCertificate((byte[]) hint);
				} catch (Throwable e) {
					log.writeTrace(30, "Certificado no encontrado por SubjectKeyIdentifier: " + e);
				}
			}
		}
		if (cert == null && !refs.isEmpty()) {
			CertRef ref = (CertRef) refs.get(0);
			cert = search(certSearchEngine, ref.issuer, ref.serial);
		}
		if (cert == null)
			log.writeTrace(30, "Certificado del firmante de la firma " + signature.getId() + " no encontrado");
		return cert;
	}

	/**
	 * Busca un certificado por emisor y n&uacute;mero de serie (el motor puede fallar si no lo tiene).
	 */
	private static X509Certificate search(CertSearchEngineDAO certSearchEngine, String issuer, BigInteger serial) {
		if (issuer == null || serial == null)
			return null;
		try {
			return certSearchEngine.getCertificate(issuer, serial);
		} catch (Throwable e) {
			log.writeTrace(30, "Certificado no encontrado por emisor y numero de serie (" + issuer + ", " + serial + "): " + e);
			return null;
		}
	}

	/**
	 * Re&uacute;ne los certificados de un <code>X509Data</code> y los datos que identifican el del firmante
	 * (<code>X509IssuerSerialType</code>, SKI como <code>byte[]</code>, nombre como <code>String</code>).
	 */
	private static void collectX509Data(X509DataType x509Data, List certs, List hints) {
		for (Iterator it = x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName().iterator(); it.hasNext();) {
			Object item = it.next();
			if (!(item instanceof JAXBElement))
				continue;
			JAXBElement element = (JAXBElement) item;
			String name = element.getName().getLocalPart();
			if ("X509Certificate".equals(name)) {
				X509Certificate cert = toCertificate((byte[]) element.getValue());
				if (cert != null)
					certs.add(cert);
			} else if ("X509IssuerSerial".equals(name) || "X509SKI".equals(name) || "X509SubjectName".equals(name)) {
				hints.add(element.getValue());
			}
		}
	}

	/**
	 * Re&uacute;ne las referencias de <code>SigningCertificate</code> y los certificados de
	 * <code>CertificateValues</code> de unas propiedades cualificadas de cualquiera de las dos versiones.
	 */
	private static void collectXAdESCertificates(Object qualifyingProperties, List refs, List certs) {
		if (qualifyingProperties instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.QualifyingPropertiesType) {
			selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.QualifyingPropertiesType qp =
					(selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.QualifyingPropertiesType) qualifyingProperties;
			if (qp.getSignedProperties() != null && qp.getSignedProperties().getSignedSignatureProperties() != null
					&& qp.getSignedProperties().getSignedSignatureProperties().getSigningCertificate() != null) {
				for (Iterator it = qp.getSignedProperties().getSignedSignatureProperties().getSigningCertificate().getCert().iterator(); it.hasNext();) {
					selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CertIDType id =
							(selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CertIDType) it.next();
					if (id.getCertDigest() != null)
						refs.add(new CertRef(id.getCertDigest().getDigestMethod() != null ? id.getCertDigest().getDigestMethod().getAlgorithm() : null,
								id.getCertDigest().getDigestValue(), id.getIssuerSerial()));
				}
			}
			if (qp.getUnsignedProperties() != null && qp.getUnsignedProperties().getUnsignedSignatureProperties() != null)
				collectCertificateValues(qp.getUnsignedProperties().getUnsignedSignatureProperties()
						.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs(), certs);
		} else if (qualifyingProperties instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.QualifyingPropertiesType) {
			selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.QualifyingPropertiesType qp =
					(selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.QualifyingPropertiesType) qualifyingProperties;
			if (qp.getSignedProperties() != null && qp.getSignedProperties().getSignedSignatureProperties() != null
					&& qp.getSignedProperties().getSignedSignatureProperties().getSigningCertificate() != null) {
				for (Iterator it = qp.getSignedProperties().getSignedSignatureProperties().getSigningCertificate().getCert().iterator(); it.hasNext();) {
					selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CertIDType id =
							(selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CertIDType) it.next();
					if (id.getCertDigest() != null)
						refs.add(new CertRef(id.getCertDigest().getDigestMethod() != null ? id.getCertDigest().getDigestMethod().getAlgorithm() : null,
								id.getCertDigest().getDigestValue(), id.getIssuerSerial()));
				}
			}
			if (qp.getUnsignedProperties() != null && qp.getUnsignedProperties().getUnsignedSignatureProperties() != null)
				collectCertificateValues(qp.getUnsignedProperties().getUnsignedSignatureProperties()
						.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs(), certs);
		}
	}

	/**
	 * A&ntilde;ade los certificados de los <code>CertificateValues</code> de una lista de propiedades no firmadas.
	 */
	private static void collectCertificateValues(List unsignedSignatureProperties, List certs) {
		for (Iterator it = unsignedSignatureProperties.iterator(); it.hasNext();) {
			Object value = valueOf(it.next());
			List values = null;
			if (value instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CertificateValuesType)
				values = ((selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CertificateValuesType) value)
						.getEncapsulatedX509CertificateOrOtherCertificate();
			else if (value instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CertificateValuesType)
				values = ((selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CertificateValuesType) value)
						.getEncapsulatedX509CertificateOrOtherCertificate();
			if (values == null)
				continue;
			for (Iterator v = values.iterator(); v.hasNext();) {
				Object encapsulated = v.next();
				byte[] der = null;
				if (encapsulated instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.EncapsulatedPKIDataType)
					der = ((selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.EncapsulatedPKIDataType) encapsulated).getValue();
				else if (encapsulated instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.EncapsulatedPKIDataType)
					der = ((selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.EncapsulatedPKIDataType) encapsulated).getValue();
				X509Certificate cert = toCertificate(der);
				if (cert != null)
					certs.add(cert);
			}
		}
	}

	/**
	 * Valor de un elemento de una lista JAXB (el propio objeto si no es un <code>JAXBElement</code>).
	 */
	private static Object valueOf(Object item) {
		return (item instanceof JAXBElement) ? ((JAXBElement) item).getValue() : item;
	}

	/**
	 * Decodifica un certificado DER (<code>null</code> si no lo es).
	 */
	private static X509Certificate toCertificate(byte[] der) {
		if (der == null)
			return null;
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			log.writeTrace(10, "Certificado X.509 no valido en la firma: " + e);
			return null;
		}
	}

	/**
	 * Indica si un certificado es el que identifica un dato del <code>X509Data</code>.
	 */
	private static boolean matches(X509Certificate cert, Object hint) {
		if (hint instanceof X509IssuerSerialType) {
			X509IssuerSerialType is = (X509IssuerSerialType) hint;
			return cert.getSerialNumber().equals(is.getX509SerialNumber()) && sameName(cert.getIssuerX500Principal(), is.getX509IssuerName());
		}
		if (hint instanceof byte[])
			return Arrays.equals((byte[]) hint, getSubjectKeyIdentifier(cert));
		if (hint instanceof String)
			return sameName(cert.getSubjectX500Principal(), (String) hint);
		return false;
	}

	/**
	 * Compara un nombre X.500 con su forma de texto (RFC 2253).
	 */
	private static boolean sameName(X500Principal principal, String name) {
		if (name == null)
			return false;
		try {
			return principal.equals(new X500Principal(name));
		} catch (IllegalArgumentException e) {
			return principal.getName().equalsIgnoreCase(name.trim());
		}
	}

	/**
	 * Identificador de clave (SubjectKeyIdentifier) de un certificado, o <code>null</code>.
	 */
	private static byte[] getSubjectKeyIdentifier(X509Certificate cert) {
		byte[] ext = cert.getExtensionValue(SKI_OID);
		if (ext == null)
			return null;
		try {
			return ASN1OctetString.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getOctets();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * El certificado que no es emisor de ninguno de los otros (el de entidad final), o <code>null</code>.
	 */
	private static X509Certificate leafOf(List certs) {
		for (Iterator it = certs.iterator(); it.hasNext();) {
			X509Certificate cert = (X509Certificate) it.next();
			boolean issuer = false;
			for (Iterator o = certs.iterator(); o.hasNext() && !issuer;) {
				X509Certificate other = (X509Certificate) o.next();
				issuer = other != cert && !other.getSubjectX500Principal().equals(other.getIssuerX500Principal())
						&& other.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
			}
			if (!issuer)
				return cert;
		}
		return null;
	}

	/**
	 * Nombre JCA de un algoritmo de resumen de XMLDSig (p.ej. <code>SHA-1</code>), o <code>null</code> si no se conoce.
	 */
	private static String getDigestAlgorithmName(String uri) {
		if (uri == null)
			return null;
		if (uri.equals("http://www.w3.org/2000/09/xmldsig#sha1"))
			return "SHA-1";
		if (uri.equals("http://www.w3.org/2001/04/xmlenc#sha256"))
			return "SHA-256";
		if (uri.equals("http://www.w3.org/2001/04/xmlenc#sha512"))
			return "SHA-512";
		if (uri.equals("http://www.w3.org/2001/04/xmldsig-more#sha384"))
			return "SHA-384";
		if (uri.equals("http://www.w3.org/2001/04/xmldsig-more#sha224"))
			return "SHA-224";
		if (uri.equals("http://www.w3.org/2001/04/xmldsig-more#md5"))
			return "MD5";
		if (uri.equals("http://www.w3.org/2001/04/xmlenc#ripemd160"))
			return "RIPEMD160";
		return null;
	}

	/**
	 * Referencia a un certificado de <code>SigningCertificate</code>.
	 */
	private static class CertRef {
		final String digestAlgorithm;
		final byte[] digest;
		final String issuer;
		final BigInteger serial;

		CertRef(String digestAlgorithm, byte[] digest, X509IssuerSerialType issuerSerial) {
			this.digestAlgorithm = digestAlgorithm;
			this.digest = digest;
			this.issuer = (issuerSerial != null) ? issuerSerial.getX509IssuerName() : null;
			this.serial = (issuerSerial != null) ? issuerSerial.getX509SerialNumber() : null;
		}

		/**
		 * Indica si el resumen del certificado es el de la referencia.
		 */
		boolean matchesDigest(X509Certificate cert) {
			String name = getDigestAlgorithmName(digestAlgorithm);
			if (name == null || digest == null)
				return false;
			try {
				return MessageDigest.isEqual(digest, MessageDigest.getInstance(name).digest(cert.getEncoded()));
			} catch (Exception e) {
				log.writeTrace(10, "No se puede calcular el resumen " + digestAlgorithm + " del certificado: " + e);
				return false;
			}
		}
	}
}
