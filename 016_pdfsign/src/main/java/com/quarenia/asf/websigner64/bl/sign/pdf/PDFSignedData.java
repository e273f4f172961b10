package com.quarenia.asf.websigner64.bl.sign.pdf;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCommitmentInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSContentHintsInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.CertificateStructureInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.ResultVerifyLevelInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.AbstractKeyStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;

/**
 * El CMS de las firmas PDF (SignedData sin contenido sobre los rangos firmados del documento), construido y
 * verificado con BouncyCastle: atributos firmados de PDF (contentType, messageDigest y, si se pide,
 * signingTime) o de PAdES (con signing-certificate y, si el bean los lleva, pol&iacute;tica de firma, tipo de
 * compromiso, rol y content-hints).
 */
final class PDFSignedData {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(PDFSignedData.class);

	/** OID de SHA-1. */
	private static final String SHA1 = "1.3.14.3.2.26";

	/** OID del atributo role (X.520), reclamado en signer-attributes. */
	private static final String ROLE = "2.5.4.72";

	/** Proveedor con el que se comprueba la firma del CMS. */
	private static final Provider BC = new BouncyCastleProvider();

	/**
	 * Los bytes firmados de un PDF, que pueden leerse m&aacute;s de una vez.
	 */
	interface SignedContent {
		InputStream open() throws IOException;
	}

	private PDFSignedData() {
	}

	/**
	 * Construye el CMS de una firma PDF o PAdES.
	 * @param info par&aacute;metros de la firma (tipo 8 o 9, fecha, pol&iacute;tica, rol...)
	 * @param digest resumen de los rangos firmados del PDF
	 * @param digestOid algoritmo del resumen
	 * @param sc certificado y clave del firmante
	 * @param certificates certificados a incluir, el del firmante el primero
	 * @return ContentInfo con el SignedData, en DER
	 * @throws Exception si falla la firma o la codificaci&oacute;n
	 */
	static byte[] create(WSPDFSignInfo info, byte[] digest, String digestOid, StructureCertificates sc,
			List<X509Certificate> certificates) throws Exception {
		X509Certificate certificate = sc.getCertificate();
		PrivateKey key = sc.getPrivateKey();
		boolean pades = info.getTipo() == PDFSigner.TIPO_PADES;

		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
		if (pades) {
			// PAdES: la fecha va en /M del diccionario, no como signingTime
			attributes.add(signingCertificate(certificate, digestOid));
			if (info.getPolicyIdentifier() != null && !"".equals(info.getPolicyIdentifier())) {
				log.writeTrace(30, "PAdES-EPES, politica " + info.getPolicyIdentifier());
				attributes.add(signaturePolicy(info));
			}
			if (info.getSelectedCommitmentType() != null) {
				attributes.add(commitmentType(info.getSelectedCommitmentType()));
			}
			if (info.getRole() != null && !"".equals(info.getRole())) {
				attributes.add(claimedRole(info.getRole()));
			}
			if (info.getContentHints() != null) {
				attributes.add(contentHints(info.getContentHints()));
			}
		} else if (info.isSignDate()) {
			attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
		}
		// DERSet ordena los atributos: se firma su codificacion DER
		DERSet signedAttributes = new DERSet(attributes);

		String signatureOid = Util.mozillaOID2naturalOID(Util.getSignatureAlgorithm(key, digestOid).toOID().toString());
		byte[] signature = sign(sc, key, digestOid, signatureOid, signedAttributes.getEncoded(ASN1Encodable.DER));

		AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(digestOid),
				DERNull.INSTANCE);
		AlgorithmIdentifier signatureAlgorithm = signatureOid.startsWith("1.2.840.113549.1.1.")
				? new AlgorithmIdentifier(new DERObjectIdentifier(signatureOid), DERNull.INSTANCE)
				: new AlgorithmIdentifier(new DERObjectIdentifier(signatureOid));
		SignerInfo signerInfo = new SignerInfo(signerIdentifier(certificate), digestAlgorithm,
				signedAttributes, signatureAlgorithm, new DEROctetString(signature), null);

		ASN1EncodableVector certs = new ASN1EncodableVector();
		for (int i = 0; i < certificates.size(); i++) {
			certs.add(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(certificates.get(i).getEncoded())));
		}
		SignedData signedData = new SignedData(new DERSet(digestAlgorithm),
				new ContentInfo(CMSObjectIdentifiers.data, null), new DERSet(certs), null, new DERSet(signerInfo));
		return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encodable.DER);
	}

	/**
	 * Verifica el CMS de una firma PDF frente a los bytes firmados.
	 * @param info opciones de verificaci&oacute;n (integridad, validez, cadena, pol&iacute;tica)
	 * @param signedData contenido de <code>/Contents</code> (con el relleno de ceros)
	 * @param content los rangos firmados del documento
	 * @param pades true si la firma es <code>ETSI.CAdES.detached</code>
	 * @return c&oacute;digo y texto del firmante: 0 correcto, -6 integridad, -5 certificado no encontrado, 7 uso
	 * de clave, 2 caducado, -1 firma incorrecta, -2 cadena no confiable, -3 firma y cadena incorrectas
	 */
	static ResultVerifyLevelInfo verify(WSPDFVerifyInfo info, byte[] signedData, SignedContent content,
			boolean pades) {
		try {
			CMSSignedData cms = new CMSSignedData(signedData);
			Collection signers = cms.getSignerInfos().getSigners();
			if (signers.size() != 1) {
				log.writeTrace(10, "El CMS de la firma PDF tiene " + signers.size() + " firmantes");
				return new ResultVerifyLevelInfo(new Integer(-1), "Firma PDF mal formada: " + signers.size()
						+ " firmantes");
			}
			SignerInformation signer = (SignerInformation) signers.iterator().next();
			List<X509Certificate> certificates = certificates(cms);
			X509Certificate certificate = findCertificate(signer, certificates);
			if (certificate == null) {
				log.writeTrace(10, "No se ha encontrado el certificado del firmante");
				return new ResultVerifyLevelInfo(new Integer(-5), Util.CERTIFICATE_NOT_FOUND);
			}
			String subject = certificate.getSubjectDN().getName();
			log.writeTrace(30, "Firmante: " + subject);

			// Integridad: resumen de los rangos firmados frente al atributo messageDigest
			AttributeTable attributes = signer.getSignedAttributes();
			Attribute messageDigest = attributes == null ? null : attributes.get(CMSAttributes.messageDigest);
			if (messageDigest == null) {
				log.writeTrace(10, "La firma no tiene el atributo firmado messageDigest");
				return new ResultVerifyLevelInfo(new Integer(-1), "Firma PDF mal formada, carece de atributos firmados");
			}
			byte[] signedDigest = ASN1OctetString.getInstance(messageDigest.getAttrValues().getObjectAt(0)).getOctets();
			byte[] digest = signedDigest;
			if (info.isCheckIntegrity()) {
				digest = digest(signer.getDigestAlgOID(), content);
				if (!MessageDigest.isEqual(digest, signedDigest)) {
					log.writeTrace(10, "El resumen de los rangos firmados no coincide con el atributo messageDigest");
					return new ResultVerifyLevelInfo(new Integer(-6), "Error de integridad");
				}
			} else {
				log.writeTrace(30, "No se comprueba la integridad de los datos");
			}

			if (pades) {
				String error = checkPAdESAttributes(info, attributes, certificate);
				if (error != null) {
					log.writeTrace(10, error);
					return new ResultVerifyLevelInfo(new Integer(-1), error);
				}
			}

			if (!signUse(certificate)) {
				log.writeTrace(10, "Certificado no permitido para la firma digital");
				return new ResultVerifyLevelInfo(new Integer(7), subject);
			}
			if (info.isVerifyCertValidity()) {
				try {
					certificate.checkValidity();
				} catch (Exception e) {
					log.writeTrace(10, "Certificado fuera de su periodo de validez: " + e.getMessage());
					return new ResultVerifyLevelInfo(new Integer(2), subject);
				}
			}
			boolean chain = true;
			if (info.isVerifyCertChain()) {
				chain = trustedChain(certificate, certificates);
				log.writeTrace(20, "Resultado de la cadena de certificacion: " + chain);
			}

			// Firma sobre los atributos firmados, con el resumen ya calculado
			boolean valid;
			try {
				CMSSignedData withDigest = new CMSSignedData(
						Collections.singletonMap(signer.getDigestAlgOID(), digest), signedData);
				SignerInformation digested = (SignerInformation) withDigest.getSignerInfos().getSigners().iterator()
						.next();
				valid = digested.verify(certificate.getPublicKey(), BC);
			} catch (Exception e) {
				log.writeTrace(10, "Error comprobando la firma: " + e.getMessage());
				valid = false;
			}
			log.writeTrace(30, "Firma correcta: " + valid);
			if (valid) {
				return new ResultVerifyLevelInfo(new Integer(chain ? 0 : -2), subject);
			}
			return new ResultVerifyLevelInfo(new Integer(chain ? -1 : -3), subject);
		} catch (Exception e) {
			log.writeTrace(10, "Error verificando el CMS de la firma PDF: " + e.getMessage());
			log.writeTrace(10, TBSException.getStackTrace(e));
			return new ResultVerifyLevelInfo(new Integer(-1), "Firma PDF mal formada: " + e.getMessage());
		}
	}

	/**
	 * El CN del certificado, o su DN completo si no tiene.
	 * @param certificate certificado
	 * @return nombre del titular
	 */
	static String getCommonName(X509Certificate certificate) {
		X500Name name = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
		RDN[] cn = name.getRDNs(BCStyle.CN);
		if (cn.length > 0) {
			return IETFUtils.valueToString(cn[0].getFirst().getValue());
		}
		return certificate.getSubjectX500Principal().getName();
	}

	/**
	 * Firma con el almac&eacute;n del certificado; un certificado sin almac&eacute;n (pasado directamente por un
	 * llamante Java) firma con su clave por JCA.
	 */
	private static byte[] sign(StructureCertificates sc, PrivateKey key, String digestOid, String signatureOid,
			byte[] data) throws Exception {
		if (WebSignerCore.keyStoreManager != null && sc.getKeyStore() != null) {
			return WebSignerCore.keyStoreManager.sign(sc, digestOid, key, data);
		}
		Signature signature = Signature.getInstance(Util.signatureAlgorithmNameFromOID(signatureOid));
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * Identificador del firmante: emisor y n&uacute;mero de serie. En PDF no se usa el SubjectKeyIdentifier
	 * (idCert "2" de las firmas CMS): los visores basados en NSS (poppler, Firefox) s&oacute;lo localizan as&iacute;
	 * el certificado del firmante entre los de la firma.
	 */
	private static SignerIdentifier signerIdentifier(X509Certificate certificate) {
		return new SignerIdentifier(new IssuerAndSerialNumber(
				X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()), certificate.getSerialNumber()));
	}

	/**
	 * Atributo ESS signing-certificate (SHA-1) o signing-certificate-v2 (otros res&uacute;menes).
	 */
	private static Attribute signingCertificate(X509Certificate certificate, String digestOid) throws Exception {
		IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(
				X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()))),
				new DERInteger(certificate.getSerialNumber()));
		byte[] hash = MessageDigest.getInstance(digestOid).digest(certificate.getEncoded());
		if (SHA1.equals(digestOid)) {
			return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
					new DERSet(new SigningCertificate(new ESSCertID(hash, issuerSerial))));
		}
		ESSCertIDv2 certId = new ESSCertIDv2(new AlgorithmIdentifier(new DERObjectIdentifier(digestOid)), hash,
				issuerSerial);
		return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2[] { certId })));
	}

	/**
	 * Atributo signature-policy-identifier (EPES): OID, resumen de la pol&iacute;tica (precalculado o del documento
	 * de la URI) y la URI como calificador.
	 */
	private static Attribute signaturePolicy(WSPDFSignInfo info) throws Exception {
		byte[] hash = info.getPrecalculatedPolicyHash();
		String hashOid = info.getPrecalculatedPolicyHashAlgorithm();
		String uri = info.getPolicyURI();
		if (hashOid == null || "".equals(hashOid)) {
			hashOid = hash != null ? hashAlgorithmOid(hash) : SHA1;
		}
		if (hash == null || hash.length == 0) {
			if (uri == null || "".equals(uri)) {
				log.writeTrace(10, "La politica no tiene resumen precalculado ni URI");
				throw new Exception("La politica de firma necesita su resumen precalculado o su URI");
			}
			log.writeTrace(20, "Calculando el resumen de la politica desde " + uri);
			InputStream in = new URL(uri).openStream();
			try {
				hash = digest(hashOid, in);
			} finally {
				in.close();
			}
		}
		SigPolicyQualifiers qualifiers = null;
		if (uri != null && !"".equals(uri)) {
			qualifiers = new SigPolicyQualifiers(new SigPolicyQualifierInfo[] {
					new SigPolicyQualifierInfo(PKCSObjectIdentifiers.id_spq_ets_uri, new DERIA5String(uri)) });
		}
		SignaturePolicyId policyId = new SignaturePolicyId(new DERObjectIdentifier(info.getPolicyIdentifier()),
				new OtherHashAlgAndValue(new AlgorithmIdentifier(new DERObjectIdentifier(hashOid)),
						new DEROctetString(hash)), qualifiers);
		return new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId,
				new DERSet(new SignaturePolicyIdentifier(policyId)));
	}

	/**
	 * OID del resumen de una pol&iacute;tica seg&uacute;n su tama&ntilde;o.
	 */
	private static String hashAlgorithmOid(byte[] hash) throws Exception {
		switch (hash.length) {
		case 16:
			return "1.2.840.113549.2.5";
		case 20:
			return SHA1;
		case 32:
			return "2.16.840.1.101.3.4.2.1";
		case 48:
			return "2.16.840.1.101.3.4.2.2";
		case 64:
			return "2.16.840.1.101.3.4.2.3";
		default:
			throw new Exception("Tamano de resumen de politica no reconocido: " + hash.length);
		}
	}

	/**
	 * Atributo commitment-type-indication con el tipo de compromiso elegido.
	 */
	private static Attribute commitmentType(WSCommitmentInfo commitment) {
		log.writeTrace(30, "Tipo de compromiso: " + commitment.getSelectedCommitmentTypeOID());
		return new Attribute(PKCSObjectIdentifiers.id_aa_ets_commitmentType, new DERSet(
				new CommitmentTypeIndication(new DERObjectIdentifier(commitment.getSelectedCommitmentTypeOID()))));
	}

	/**
	 * Atributo signer-attributes con el rol reclamado por el firmante.
	 */
	private static Attribute claimedRole(String role) {
		org.bouncycastle.asn1.x509.Attribute roleAttribute = new org.bouncycastle.asn1.x509.Attribute(
				new DERObjectIdentifier(ROLE), new DERSet(new DERUTF8String(role)));
		DERSequence claimed = new DERSequence(new DERTaggedObject(0, new DERSequence(roleAttribute)));
		return new Attribute(PKCSObjectIdentifiers.id_aa_ets_signerAttr, new DERSet(claimed));
	}

	/**
	 * Atributo content-hints.
	 */
	private static Attribute contentHints(WSContentHintsInfo hints) {
		DERObjectIdentifier type = new DERObjectIdentifier(hints.getContentHintsContentTypeOID());
		String description = hints.getContentHintsContentDescription();
		ContentHints value = description == null || "".equals(description) ? new ContentHints(type)
				: new ContentHints(type, new DERUTF8String(description));
		return new Attribute(PKCSObjectIdentifiers.id_aa_contentHint, new DERSet(value));
	}

	/**
	 * Comprueba los atributos de PAdES: signing-certificate (v1 o v2) del certificado firmante y, si se indica
	 * una pol&iacute;tica al verificar, que sea la de la firma.
	 * @return el error, o null si son correctos
	 */
	private static String checkPAdESAttributes(WSPDFVerifyInfo info, AttributeTable attributes,
			X509Certificate certificate) throws Exception {
		byte[] encoded = certificate.getEncoded();
		Attribute v2 = attributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
		Attribute v1 = attributes.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
		boolean match;
		if (v2 != null) {
			ESSCertIDv2 certId = SigningCertificateV2.getInstance(v2.getAttrValues().getObjectAt(0)).getCerts()[0];
			String hashOid = certId.getHashAlgorithm().getAlgorithm().getId();
			match = MessageDigest.isEqual(certId.getCertHash(), MessageDigest.getInstance(hashOid).digest(encoded));
		} else if (v1 != null) {
			ESSCertID certId = SigningCertificate.getInstance(v1.getAttrValues().getObjectAt(0)).getCerts()[0];
			match = MessageDigest.isEqual(certId.getCertHash(), MessageDigest.getInstance(SHA1).digest(encoded));
		} else {
			return "PAdES mal formado, carece del atributo signing-certificate";
		}
		if (!match) {
			return "El atributo signing-certificate no corresponde al certificado del firmante";
		}
		Attribute policy = attributes.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
		if (policy != null) {
			SignaturePolicyIdentifier identifier = SignaturePolicyIdentifier.getInstance(
					policy.getAttrValues().getObjectAt(0));
			String signedPolicy = identifier.getSignaturePolicyId() == null ? null
					: identifier.getSignaturePolicyId().getSigPolicyId().getId();
			log.writeTrace(30, "PAdES-EPES, politica " + signedPolicy);
			if (info.getPolicyIdentifier() != null && !"".equals(info.getPolicyIdentifier())
					&& !info.getPolicyIdentifier().equals(signedPolicy)) {
				return "Identificador de politica incorrecto";
			}
		}
		return null;
	}

	/**
	 * Resume los bytes firmados con el algoritmo del firmante.
	 */
	private static byte[] digest(String digestOid, SignedContent content) throws Exception {
		InputStream in = content.open();
		try {
			return digest(digestOid, in);
		} finally {
			in.close();
		}
	}

	private static byte[] digest(String digestOid, InputStream in) throws Exception {
		MessageDigest md = MessageDigest.getInstance(digestOid);
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			md.update(buffer, 0, read);
		}
		return md.digest();
	}

	/**
	 * Certificados incluidos en el CMS.
	 */
	private static List<X509Certificate> certificates(CMSSignedData cms) throws Exception {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		ASN1Set set = SignedData.getInstance(cms.getContentInfo().getContent()).getCertificates();
		if (set == null) {
			return certificates;
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (int i = 0; i < set.size(); i++) {
			byte[] encoded = set.getObjectAt(i).getDERObject().getEncoded(ASN1Encodable.DER);
			certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded)));
		}
		return certificates;
	}

	/**
	 * El certificado del firmante: entre los del CMS o, si no est&aacute;, en los almacenes del navegador.
	 */
	private static X509Certificate findCertificate(SignerInformation signer, List<X509Certificate> certificates) {
		X509CertSelector selector = signer.getSID();
		for (int i = 0; i < certificates.size(); i++) {
			if (selector.match(certificates.get(i))) {
				return certificates.get(i);
			}
		}
		if (WebSignerCore.keyStoreManager != null) {
			log.writeTrace(30, "El certificado del firmante no esta en la firma, se busca en el navegador");
			Vector store = WebSignerCore.keyStoreManager.getCertificateStructure("ALLWITHCAS");
			for (int i = 0; store != null && i < store.size(); i++) {
				X509Certificate c = ((CertificateStructureInfo) store.elementAt(i)).getStructureCertificate()
						.getCertificate();
				if (c != null && selector.match(c)) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Cadena de confianza del certificado con los certificados del navegador y los de la firma.
	 */
	private static boolean trustedChain(X509Certificate certificate, List<X509Certificate> certificates) {
		if (WebSignerCore.keyStoreManager == null) {
			log.writeTrace(20, "Sin almacenes cargados no se puede comprobar la cadena de certificacion");
			return false;
		}
		Vector store = WebSignerCore.keyStoreManager.getCertificateStructure("ALLWITHCAS");
		if (store == null || store.isEmpty()) {
			return false;
		}
		Vector signatureVector = new Vector();
		for (int i = 0; i < certificates.size(); i++) {
			signatureVector.addElement(new CertificateStructureInfo(
					new StructureCertificates(certificates.get(i), null, null), new Integer(i)));
		}
		return AbstractKeyStore.trustedCertChain(store, signatureVector, certificate);
	}

	/**
	 * Uso de clave que permite firmar (digitalSignature o nonRepudiation); sin la extensi&oacute;n no hay
	 * restricci&oacute;n.
	 */
	private static boolean signUse(X509Certificate certificate) {
		boolean[] keyUsage = certificate.getKeyUsage();
		return keyUsage == null || (keyUsage.length > 0 && keyUsage[0]) || (keyUsage.length > 1 && keyUsage[1]);
	}
}
