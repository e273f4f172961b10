package selnezo.libs.com.quarenia.xmlcomponent.xades.util;

import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.w3c.dom.Element;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.RevocationResponseInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.VerificationCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonCertValidationUtilities;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLVerifyHolder;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xades.XAdESServerVerifier;

/**
 * Comprobaci&oacute;n del estado de los certificados de una firma XAdES-XL con los datos de
 * validaci&oacute;n que lleva la propia firma (CertificateValues y RevocationValues), sin consultar
 * servicios externos.
 * <p>
 * Para cada certificado de la cadena del firmante (completada con los CertificateValues) se comprueba
 * su vigencia y su firma por el siguiente en la fecha de verificaci&oacute;n de la firma (la de su primer
 * sello) y, si se pide, su revocaci&oacute;n: primero con las respuestas OCSP incluidas cuya firma es
 * v&aacute;lida ({@link XAdESServerVerifier#checkOCSPResponse}) y si no con las CRL incluidas firmadas por
 * su emisor. El estado de cada certificado queda en <code>getState()[i][0]</code> (0 v&aacute;lido, 2
 * fuera de vigencia, 3 no es de confianza, 4 revocado, 5 sin datos de revocaci&oacute;n) y los datos usados en
 * <code>getResponses()[i][0]</code>.
 */
public class XAdESXLRevocationChecker {

	/** Estado: certificado revocado */
	private static final int STATE_REVOKED = 4;

	/** Estado: no se ha podido comprobar el estado del certificado */
	private static final int STATE_UNKNOWN = 5;

	/** Log */
	private static Log log = UtilLogs.getLog(XAdESXLRevocationChecker.class);

	/** Par&aacute;metros de la verificaci&oacute;n */
	private final ParamsVerifyXAdESInfo params;

	/** Firma que se verifica */
	private final XMLVerifyHolder holder;

	/** Documento firmado */
	private final SignedDoc sigDoc;

	/**
	 * Constructor.
	 *
	 * @param params Par&aacute;metros de la verificaci&oacute;n
	 * @param holder Firma que se verifica (firma, certificado firmante y su cadena)
	 * @param sigDoc Documento firmado
	 */
	public XAdESXLRevocationChecker(ParamsVerifyXAdESInfo params, XMLVerifyHolder holder, SignedDoc sigDoc) {
		this.params = params;
		this.holder = holder;
		this.sigDoc = sigDoc;
	}

	/**
	 * Comprueba los certificados de la firma con sus datos de validaci&oacute;n.
	 *
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @param checkCertsStatus Si se comprueba la revocaci&oacute;n (tambi&eacute;n si los par&aacute;metros piden comprobarla)
	 * @return Estado de cada certificado; con error si no se pueden leer los datos de la firma
	 */
	public ResultVerifyCertInfo check(Long dataType, boolean checkCertsStatus) {
		log.writeTrace(20, "Entrando en XAdESXLRevocationChecker.check");
		ResultVerifyCertInfo result = new ResultVerifyCertInfo();
		long type = (dataType != null) ? dataType.longValue() : 10L;
		String ns = XAdESNodeUtil.getXAdESNamespace(type);
		boolean checkRevocation = checkCertsStatus || (params != null && params.getCheckRevocation());
		try {
			Element sigEl = XAdESNodeUtil.getSignatureElement(holder.thisSig, sigDoc, type);
			Element usp = XAdESNodeUtil.getUnsignedSignatureProperties(sigEl, ns);
			Element revValues = XAdESNodeUtil.child(usp, ns, "RevocationValues");
			List crls = new ArrayList();
			List crlEncodings = new ArrayList();
			for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(revValues, ns, "CRLValues"), ns, "EncapsulatedCRLValue").iterator(); it.hasNext();) {
				byte[] der = XAdESNodeUtil.base64((Element) it.next());
				crls.add(XAdESNodeUtil.toCRL(der));
				crlEncodings.add(der);
			}
			List ocsps = new ArrayList();
			for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(revValues, ns, "OCSPValues"), ns, "EncapsulatedOCSPValue").iterator(); it.hasNext();)
				ocsps.add(XAdESNodeUtil.base64((Element) it.next()));
			List candidates = new ArrayList();
			for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(usp, ns, "CertificateValues"), ns, "EncapsulatedX509Certificate").iterator(); it.hasNext();)
				candidates.add(XAdESNodeUtil.toCertificate(XAdESNodeUtil.base64((Element) it.next())));
			candidates.addAll(XAdESNodeUtil.getKeyInfoCertificates(sigEl));

			List path = buildPath(candidates);
			Date date = ((SignatureTypeImpl) holder.thisSig).getTimesInXades().getDateToVerifyWith();
			if (date == null)
				date = (params != null && params.getValidationDate() != null) ? params.getValidationDate() : new Date();
			log.writeTrace(30, "Se comprueban " + path.size() + " certificados con fecha " + date);

			Integer[][] state = new Integer[path.size()][];
			VerificationCertInfo[][] responses = new VerificationCertInfo[path.size()][];
			for (int i = 0; i < path.size(); i++) {
				X509Certificate cert = (X509Certificate) path.get(i);
				X509Certificate issuer = (i + 1 < path.size()) ? (X509Certificate) path.get(i + 1) : null;
				VerificationCertInfo info = new VerificationCertInfo();
				info.setCert(Base64.getEncoder().encodeToString(cert.getEncoded()));
				int code = CommonCertValidationUtilities.STATE_OK;
				try {
					cert.checkValidity(date);
				} catch (Exception e) {
					code = CommonCertValidationUtilities.STATE_OUT_OF_VALIDITY;
				}
				if (code == CommonCertValidationUtilities.STATE_OK && issuer != null) {
					try {
						cert.verify(issuer.getPublicKey());
					} catch (Exception e) {
						code = CommonCertValidationUtilities.STATE_NOT_TRUSTED;
					}
				}
				if (code == CommonCertValidationUtilities.STATE_OK && checkRevocation && !isSelfIssued(cert))
					code = checkRevocation(cert, issuer, date, ocsps, crls, crlEncodings, info);
				info.setState(Integer.valueOf(code));
				state[i] = new Integer[] { Integer.valueOf(code) };
				responses[i] = new VerificationCertInfo[] { info };
				log.writeTrace(30, "Estado del certificado " + cert.getSubjectX500Principal().getName() + ": " + code);
			}
			result.setState(state);
			result.setResponses(responses);
			result.setResultInfo(new ResultInfo(false, "", ""));
		} catch (Exception e) {
			log.writeTrace(10, "Error comprobando los datos de validacion de la firma: " + TBSException.getStackTrace(e));
			result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_XLRC_ERR", XAdESNodeUtil.message("XMLCOMPONENT_XLRC_ERR",
					"Error comprobando el estado de los certificados con los datos de validacion de la firma") + ": " + e.getMessage()));
		}
		log.writeTrace(20, "Saliendo de XAdESXLRevocationChecker.check");
		return result;
	}

	/**
	 * Cadena del firmante: la del documento completada con los certificados de la firma.
	 */
	private List buildPath(List candidates) {
		List path = new ArrayList();
		if (holder.completePath != null)
			path.addAll(holder.completePath);
		if (path.isEmpty() && holder.signersCert != null)
			path.add(holder.signersCert);
		while (!path.isEmpty() && path.size() < 20) {
			X509Certificate last = (X509Certificate) path.get(path.size() - 1);
			if (isSelfIssued(last))
				break;
			X509Certificate issuer = null;
			for (Iterator it = candidates.iterator(); it.hasNext() && issuer == null;) {
				X509Certificate c = (X509Certificate) it.next();
				if (c.getSubjectX500Principal().equals(last.getIssuerX500Principal()) && !path.contains(c)) {
					try {
						last.verify(c.getPublicKey());
						issuer = c;
					} catch (Exception e) {
						// no es el emisor
					}
				}
			}
			if (issuer == null)
				break;
			path.add(issuer);
		}
		return path;
	}

	/**
	 * Estado de revocaci&oacute;n de un certificado en una fecha con las respuestas OCSP y las CRL de la firma.
	 */
	private int checkRevocation(X509Certificate cert, X509Certificate issuer, Date date, List ocsps, List crls, List crlEncodings,
			VerificationCertInfo info) {
		// Respuestas OCSP
		for (int i = 0; i < ocsps.size(); i++) {
			byte[] encoded = (byte[]) ocsps.get(i);
			try {
				BasicOCSPResponse basic = toBasicOCSPResponse(encoded);
				SingleResponse single = findSingleResponse(basic, cert, issuer);
				if (single == null)
					continue;
				selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp.BasicOCSPResponse response = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp.BasicOCSPResponse(
						basic, basic.getTbsResponseData().getDEREncoded());
				if (!XAdESServerVerifier.checkOCSPResponse(response, holder.thisSig, i)) {
					log.writeTrace(20, "Respuesta OCSP " + i + " de la firma no valida, no se usa");
					continue;
				}
				RevocationResponseInfo revocation = new RevocationResponseInfo();
				revocation.setSource("OCSP");
				revocation.setThisUpdate(single.getThisUpdate().getDate());
				if (single.getNextUpdate() != null)
					revocation.setNextUpdate(single.getNextUpdate().getDate());
				info.setOCSPArray(new String[] { Base64.getEncoder().encodeToString(basic.getDEREncoded()) });
				info.setResponse(revocation);
				int tag = single.getCertStatus().getTagNo();
				if (tag == 1) {
					Date revoked = RevokedInfo.getInstance(single.getCertStatus().getStatus()).getRevocationTime().getDate();
					revocation.setRevocationDate(revoked);
					revocation.setStatus(Integer.valueOf(1));
					return revoked.after(date) ? CommonCertValidationUtilities.STATE_OK : STATE_REVOKED;
				}
				revocation.setStatus(Integer.valueOf((tag == 0) ? 0 : 2));
				if (tag == 0)
					return CommonCertValidationUtilities.STATE_OK;
			} catch (Exception e) {
				log.writeTrace(20, "Respuesta OCSP " + i + " de la firma no legible: " + e.getMessage());
			}
		}

		// CRL
		for (int i = 0; i < crls.size(); i++) {
			X509CRL crl = (X509CRL) crls.get(i);
			if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal()))
				continue;
			try {
				X509Certificate signer = issuer;
				if (signer == null)
					signer = CommonCertValidationUtilities.findCRLSignerCertificateInTrustKSBySubjectName(CommonComponent.getCertInfoEngineIface()
							.getConfidenceKeyStore(), crl);
				crl.verify(signer.getPublicKey());
			} catch (Exception e) {
				log.writeTrace(20, "CRL de " + crl.getIssuerX500Principal().getName() + " no firmada por el emisor del certificado, no se usa");
				continue;
			}
			RevocationResponseInfo revocation = new RevocationResponseInfo();
			revocation.setSource("CRL");
			revocation.setThisUpdate(crl.getThisUpdate());
			revocation.setNextUpdate(crl.getNextUpdate());
			info.setCRLArray(new String[] { Base64.getEncoder().encodeToString((byte[]) crlEncodings.get(i)) });
			info.setResponse(revocation);
			X509CRLEntry entry = crl.getRevokedCertificate(cert);
			if (entry != null) {
				revocation.setRevocationDate(entry.getRevocationDate());
				revocation.setStatus(Integer.valueOf(1));
				return entry.getRevocationDate().after(date) ? CommonCertValidationUtilities.STATE_OK : STATE_REVOKED;
			}
			revocation.setStatus(Integer.valueOf(0));
			return CommonCertValidationUtilities.STATE_OK;
		}
		log.writeTrace(20, "Sin datos de revocacion para " + cert.getSubjectX500Principal().getName());
		return STATE_UNKNOWN;
	}

	/**
	 * Respuesta sobre un certificado (por n&uacute;mero de serie y, con el algoritmo del CertID,
	 * res&uacute;menes del nombre y la clave de su emisor).
	 */
	private static SingleResponse findSingleResponse(BasicOCSPResponse basic, X509Certificate cert, X509Certificate issuer) throws Exception {
		ASN1Sequence responses = basic.getTbsResponseData().getResponses();
		for (int i = 0; i < responses.size(); i++) {
			SingleResponse single = SingleResponse.getInstance(responses.getObjectAt(i));
			CertID id = single.getCertID();
			if (!id.getSerialNumber().getValue().equals(cert.getSerialNumber()))
				continue;
			String alg = id.getHashAlgorithm().getObjectId().getId();
			MessageDigest md = MessageDigest.getInstance(X509ObjectIdentifiers.id_SHA1.getId().equals(alg) ? "SHA-1" : alg);
			if (!MessageDigest.isEqual(md.digest(cert.getIssuerX500Principal().getEncoded()), id.getIssuerNameHash().getOctets()))
				continue;
			if (issuer != null) {
				SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(issuer.getPublicKey().getEncoded()));
				if (!MessageDigest.isEqual(md.digest(spki.getPublicKeyData().getBytes()), id.getIssuerKeyHash().getOctets()))
					continue;
			}
			return single;
		}
		return null;
	}

	/**
	 * Indica si un certificado est&aacute; emitido por s&iacute; mismo.
	 */
	private static boolean isSelfIssued(X509Certificate cert) {
		return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
	}

	//----------------------------------------------------------------------------------------------------------
	//	R e s p u e s t a s   O C S P
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Lee una respuesta OCSP codificada como OCSPResponse (la forma de EncapsulatedOCSPValue) o como
	 * BasicOCSPResponse.
	 *
	 * @param encoded Respuesta
	 * @return Respuesta b&aacute;sica
	 * @throws Exception Si no es una respuesta OCSP correcta
	 */
	public static BasicOCSPResponse toBasicOCSPResponse(byte[] encoded) throws Exception {
		ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(encoded));
		if (seq.size() > 0 && seq.getObjectAt(0) instanceof DEREnumerated) {
			OCSPResponse response = OCSPResponse.getInstance(seq);
			if (response.getResponseStatus().getValue().intValue() != OCSPResponseStatus.SUCCESSFUL || response.getResponseBytes() == null)
				throw new Exception("Respuesta OCSP sin respuesta (estado " + response.getResponseStatus().getValue() + ")");
			if (!OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(response.getResponseBytes().getResponseType()))
				throw new Exception("Respuesta OCSP de tipo no soportado: " + response.getResponseBytes().getResponseType());
			return BasicOCSPResponse.getInstance(ASN1Object.fromByteArray(response.getResponseBytes().getResponse().getOctets()));
		}
		return BasicOCSPResponse.getInstance(seq);
	}

	/**
	 * Codifica una respuesta OCSP (OCSPResponse o BasicOCSPResponse) como OCSPResponse, la forma de
	 * EncapsulatedOCSPValue.
	 *
	 * @param encoded Respuesta
	 * @return OCSPResponse
	 * @throws Exception Si no es una respuesta OCSP correcta
	 */
	public static byte[] toOCSPResponse(byte[] encoded) throws Exception {
		ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(encoded));
		if (seq.size() > 0 && seq.getObjectAt(0) instanceof DEREnumerated) {
			toBasicOCSPResponse(encoded);
			return encoded;
		}
		ASN1OctetString basic = new DEROctetString(BasicOCSPResponse.getInstance(seq).getDEREncoded());
		return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL), new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic,
				basic)).getDEREncoded();
	}

	/**
	 * Fecha de producci&oacute;n de una respuesta OCSP.
	 *
	 * @param encoded Respuesta (OCSPResponse o BasicOCSPResponse)
	 * @return Fecha
	 * @throws Exception Si no es una respuesta OCSP correcta
	 */
	public static Date getProducedAt(byte[] encoded) throws Exception {
		return toBasicOCSPResponse(encoded).getTbsResponseData().getProducedAt().getDate();
	}
}
