package selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Element;

import selnezo.libs.com.quarenia.commoncomponent.iface.factory.ResourceFetcherFactory;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper.TimeStampWrapper;
import selnezo.libs.com.quarenia.xmlcomponent.util.XMLUtilProperties;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESNodeUtil;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESTimesInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESXLRevocationChecker;

/**
 * Comprobaciones de los niveles de una firma XAdES 1.3.2 (BES, EPES, C, XL y sellos de archivo). Las
 * de XAdES 1.2.2 ({@link selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades122.XAdESServerVerifier122})
 * son las mismas con su espacio de nombres: los m&eacute;todos que reciben el formato
 * (<code>dataType</code>) sirven a las dos versiones.
 * <p>
 * Las comprobaciones se hacen sobre la firma en el documento. Cada nivel s&oacute;lo se comprueba si la
 * firma tiene sus elementos: una firma BES es v&aacute;lida como EPES, C o XL.
 */
public class XAdESServerVerifier132 {

	/** Log */
	private static Log log = UtilLogs.getLog(XAdESServerVerifier132.class);

	/**
	 * Comprueba las propiedades XAdES-BES de una firma: QualifyingProperties de la firma, SignedProperties
	 * firmadas, certificado firmante (SigningCertificate con el resumen, emisor y n&uacute;mero de serie del
	 * certificado, o KeyInfo firmado) y hora de firma (SigningTime dentro de la validez del certificado
	 * y no posterior al sello de la firma, si se ha verificado, o a la fecha de validaci&oacute;n).
	 *
	 * @param sig Firma
	 * @param verifyTimeStamp Si se han verificado los sellos (la hora de firma se compara con el de la firma)
	 * @param signerIndex Posici&oacute;n de la firma en el documento
	 * @param signerCert Certificado del firmante
	 * @param validationDate Fecha de validaci&oacute;n (<code>null</code> la actual)
	 * @param sigDoc Documento firmado
	 * @param disableSigningTimeCheck Si no se comprueba la hora de firma
	 * @return Resultado; con subc&oacute;digo XMLCOMPONENT_VXB_FFNV si la hora de firma no es v&aacute;lida
	 */
	public static ResultInfo verifyXadesBes(SignatureType sig, Boolean verifyTimeStamp, int signerIndex, X509Certificate signerCert,
			Date validationDate, SignedDoc sigDoc, Boolean disableSigningTimeCheck) {
		return verifyXadesBes(10L, sig, verifyTimeStamp, signerIndex, signerCert, validationDate, sigDoc, disableSigningTimeCheck);
	}

	/**
	 * Comprueba las propiedades XAdES-BES de una firma de un formato XAdES.
	 *
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @see #verifyXadesBes(SignatureType, Boolean, int, X509Certificate, Date, SignedDoc, Boolean)
	 */
	public static ResultInfo verifyXadesBes(long dataType, SignatureType sig, Boolean verifyTimeStamp, int signerIndex, X509Certificate signerCert,
			Date validationDate, SignedDoc sigDoc, Boolean disableSigningTimeCheck) {
		log.writeTrace(20, "Entrando en verifyXadesBes de la firma " + signerIndex);
		String ns = XAdESNodeUtil.getXAdESNamespace(dataType);
		try {
			Element sigEl = XAdESNodeUtil.getSignatureElement(sig, sigDoc, dataType);
			Element qp = XAdESNodeUtil.getQualifyingProperties(sigEl, ns);
			if (qp == null || (sig.getId() != null && qp.hasAttribute("Target") && !("#" + sig.getId()).equals(qp.getAttribute("Target"))))
				return error("XMLCOMPONENT_VXB_NQP", "La firma no tiene QualifyingProperties dirigidas a ella", sig.getId());

			// Las SignedProperties han de estar firmadas
			Element sp = XAdESNodeUtil.child(qp, ns, "SignedProperties");
			if (sp == null || !sp.hasAttribute("Id") || findReference(sigEl, "#" + sp.getAttribute("Id")) == null)
				return error("XMLCOMPONENT_VXB_NSP", "La firma no firma sus SignedProperties", sig.getId());
			Element ssp = XAdESNodeUtil.child(sp, ns, "SignedSignatureProperties");

			// Certificado firmante
			Element signingCertificate = XAdESNodeUtil.child(ssp, ns, "SigningCertificate");
			if (signingCertificate == null) {
				Element keyInfo = XAdESNodeUtil.child(sigEl, XAdESNodeUtil.XMLDSIG_NS, "KeyInfo");
				if (keyInfo == null || !keyInfo.hasAttribute("Id") || findReference(sigEl, "#" + keyInfo.getAttribute("Id")) == null)
					return error("XMLCOMPONENT_VXB_NSC", "La firma no identifica su certificado (ni SigningCertificate ni KeyInfo firmado)", sig.getId());
			} else {
				boolean found = false;
				for (Iterator it = XAdESNodeUtil.children(signingCertificate, ns, "Cert").iterator(); it.hasNext() && !found;)
					found = XAdESNodeUtil.matchesCertificate((Element) it.next(), signerCert, ns);
				if (!found)
					return error("XMLCOMPONENT_VXB_SCNV", "El SigningCertificate no corresponde al certificado firmante", sig.getId());
			}

			// Hora de firma
			Element signingTimeEl = XAdESNodeUtil.child(ssp, ns, "SigningTime");
			if (signingTimeEl != null) {
				Date signingTime = XAdESNodeUtil.parseDateTime(XAdESNodeUtil.text(signingTimeEl));
				XAdESTimesInfo times = ((SignatureTypeImpl) sig).getTimesInXades();
				times.setSigningTime(signingTime);
				if (disableSigningTimeCheck == null || !disableSigningTimeCheck.booleanValue()) {
					long margin = XAdESTimesInfo.SIGNING_TIME_MARGIN_MINUTES * 60000L;
					if (signingTime.getTime() + margin < signerCert.getNotBefore().getTime() || signingTime.after(signerCert.getNotAfter())) {
						log.writeTrace(10, "La hora de firma " + signingTime + " esta fuera de la validez del certificado firmante");
						return error("XMLCOMPONENT_VXB_FFNV", "La fecha de firma no es valida", signingTime.toString());
					}
					Date limit = (verifyTimeStamp != null && verifyTimeStamp.booleanValue() && times.getSignatureTS() != null) ? times.getSignatureTS()
							: validationDate;
					if (!XMLUtil.validateDate(signingTime, limit, XAdESTimesInfo.SIGNING_TIME_MARGIN_MINUTES)) {
						log.writeTrace(10, "La hora de firma " + signingTime + " es posterior a " + ((limit != null) ? limit.toString() : "la fecha actual"));
						return error("XMLCOMPONENT_VXB_FFNV", "La fecha de firma no es valida", signingTime.toString());
					}
				}
			}
			return new ResultInfo(false, "", "");
		} catch (Exception e) {
			log.writeTrace(10, "Error comprobando las propiedades XAdES-BES: " + TBSException.getStackTrace(e));
			return error("XMLCOMPONENT_VXB_ERR", "Error comprobando las propiedades XAdES-BES de la firma", e.toString());
		} finally {
			log.writeTrace(20, "Saliendo de verifyXadesBes");
		}
	}

	/**
	 * Comprueba la pol&iacute;tica de una firma XAdES-EPES: con SignaturePolicyId, el resumen
	 * (SigPolicyHash) ha de ser el del documento de la pol&iacute;tica (el de su SPURI o, si no tiene, el de
	 * su identificador si es una URL), de sus bytes o, si es XML, de su forma can&oacute;nica. Las firmas sin
	 * pol&iacute;tica o con pol&iacute;tica impl&iacute;cita son v&aacute;lidas.
	 *
	 * @param sig Firma
	 * @param encoding Codificaci&oacute;n del documento firmado (la de la pol&iacute;tica XML que no la declara)
	 * @return <code>true</code> si la pol&iacute;tica es v&aacute;lida
	 */
	public static boolean verifyXadesEPES(SignatureType sig, String encoding) {
		return verifyXadesEPES(10L, sig, encoding);
	}

	/**
	 * Comprueba la pol&iacute;tica de una firma de un formato XAdES.
	 *
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @see #verifyXadesEPES(SignatureType, String)
	 */
	public static boolean verifyXadesEPES(long dataType, SignatureType sig, String encoding) {
		String ns = XAdESNodeUtil.getXAdESNamespace(dataType);
		try {
			Element ssp = XAdESNodeUtil.getSignedSignatureProperties(XAdESNodeUtil.getSignatureElement(sig, null, dataType), ns);
			Element spi = XAdESNodeUtil.child(ssp, ns, "SignaturePolicyIdentifier");
			if (spi == null || XAdESNodeUtil.child(spi, ns, "SignaturePolicyImplied") != null)
				return true;
			Element policyId = XAdESNodeUtil.child(spi, ns, "SignaturePolicyId");
			Element hash = XAdESNodeUtil.child(policyId, ns, "SigPolicyHash");
			if (hash == null) {
				log.writeTrace(10, "La politica de la firma " + sig.getId() + " no tiene SigPolicyHash");
				return false;
			}
			String uri = null;
			Element qualifiers = XAdESNodeUtil.child(policyId, ns, "SigPolicyQualifiers");
			for (Iterator it = XAdESNodeUtil.children(qualifiers, ns, "SigPolicyQualifier").iterator(); it.hasNext() && uri == null;)
				uri = XAdESNodeUtil.text(XAdESNodeUtil.child((Element) it.next(), ns, "SPURI"));
			if (uri == null) {
				String identifier = XAdESNodeUtil.text(XAdESNodeUtil.child(XAdESNodeUtil.child(policyId, ns, "SigPolicyId"), ns, "Identifier"));
				if (identifier != null && (identifier.startsWith("http:") || identifier.startsWith("https:") || identifier.startsWith("file:")))
					uri = identifier;
			}
			if (uri == null) {
				log.writeTrace(10, "No se puede obtener el documento de la politica de la firma " + sig.getId() + ": no tiene SPURI ni identificador URL");
				return false;
			}
			byte[] policy = ResourceFetcherFactory.createResourceFetcher(XMLUtilProperties.getXMLComponentProperties()).getResource(uri);
			if (XAdESNodeUtil.digestMatches(hash, policy) || XAdESNodeUtil.digestMatches(hash, canonicalPolicy(policy, encoding)))
				return true;
			log.writeTrace(10, "El resumen de la politica " + uri + " no coincide con el SigPolicyHash de la firma " + sig.getId());
			return false;
		} catch (Throwable e) {
			log.writeTrace(10, "Error comprobando la politica de la firma " + sig.getId() + ": " + TBSException.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Forma can&oacute;nica de una pol&iacute;tica XML (los mismos datos si no es XML).
	 */
	private static byte[] canonicalPolicy(byte[] policy, String encoding) {
		try {
			String enc = XMLUtil.getEncoding(policy, (encoding != null) ? encoding : "UTF-8");
			Element root = XMLUtil.doInputSourceParse(XMLUtil.getDOMParser(), new ByteArrayInputStream(policy), enc).getDocumentElement();
			XAdESNodeUtil.initXMLSecurity();
			return Canonicalizer.getInstance(XAdESNodeUtil.C14N).canonicalizeSubtree(root.getOwnerDocument());
		} catch (Exception e) {
			log.writeTrace(30, "La politica no es XML: " + e.getMessage());
			return policy;
		}
	}

	/**
	 * Comprueba las referencias a los datos de validaci&oacute;n (XAdES-C): que la firma tenga las dos
	 * (CompleteCertificateRefs y CompleteRevocationRefs) o ninguna, que cada certificado referenciado sea
	 * uno de la cadena del firmante o de los CertificateValues y que cada referencia a una CRL o respuesta
	 * OCSP est&eacute; completa.
	 *
	 * @param sig Firma
	 * @param completePath Cadena de certificaci&oacute;n del firmante (<code>X509Certificate</code>)
	 * @param sigDoc Documento firmado
	 * @return <code>true</code> si las referencias son v&aacute;lidas
	 */
	public static boolean verifyXadesC(SignatureType sig, List completePath, SignedDoc sigDoc) {
		return verifyXadesC(10L, sig, completePath, sigDoc);
	}

	/**
	 * Comprueba las referencias XAdES-C de una firma de un formato XAdES.
	 *
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @see #verifyXadesC(SignatureType, List, SignedDoc)
	 */
	public static boolean verifyXadesC(long dataType, SignatureType sig, List completePath, SignedDoc sigDoc) {
		String ns = XAdESNodeUtil.getXAdESNamespace(dataType);
		try {
			Element usp = XAdESNodeUtil.getUnsignedSignatureProperties(XAdESNodeUtil.getSignatureElement(sig, sigDoc, dataType), ns);
			Element certRefs = XAdESNodeUtil.child(usp, ns, "CompleteCertificateRefs");
			Element revRefs = XAdESNodeUtil.child(usp, ns, "CompleteRevocationRefs");
			if (certRefs == null && revRefs == null)
				return true;
			if (certRefs == null || revRefs == null) {
				log.writeTrace(10, "La firma " + sig.getId() + " tiene solo una de CompleteCertificateRefs y CompleteRevocationRefs");
				return false;
			}
			List known = new ArrayList();
			if (completePath != null)
				known.addAll(completePath);
			known.addAll(decodeCertificates(XAdESNodeUtil.child(usp, ns, "CertificateValues"), ns));
			for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(certRefs, ns, "CertRefs"), ns, "Cert").iterator(); it.hasNext();) {
				Element certRef = (Element) it.next();
				if (findCertificate(certRef, known, ns) == null) {
					log.writeTrace(10, "Referencia a un certificado que no es de la cadena del firmante en la firma " + sig.getId());
					return false;
				}
			}
			for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(revRefs, ns, "CRLRefs"), ns, "CRLRef").iterator(); it.hasNext();) {
				if (!isCompleteDigest(XAdESNodeUtil.child((Element) it.next(), ns, "DigestAlgAndValue"))) {
					log.writeTrace(10, "Referencia a una CRL sin resumen en la firma " + sig.getId());
					return false;
				}
			}
			for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(revRefs, ns, "OCSPRefs"), ns, "OCSPRef").iterator(); it.hasNext();) {
				Element ocspRef = (Element) it.next();
				Element producedAt = XAdESNodeUtil.child(XAdESNodeUtil.child(ocspRef, ns, "OCSPIdentifier"), ns, "ProducedAt");
				Element digest = XAdESNodeUtil.child(ocspRef, ns, "DigestAlgAndValue");
				if (producedAt == null || (digest != null && !isCompleteDigest(digest))) {
					log.writeTrace(10, "Referencia a una respuesta OCSP incompleta en la firma " + sig.getId());
					return false;
				}
				XAdESNodeUtil.parseDateTime(XAdESNodeUtil.text(producedAt));
			}
			return true;
		} catch (Exception e) {
			log.writeTrace(10, "Error comprobando las referencias XAdES-C de la firma " + sig.getId() + ": " + TBSException.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Comprueba los datos de validaci&oacute;n (XAdES-XL): que la firma tenga CertificateValues y
	 * RevocationValues o ninguno, que se puedan leer, y que cada referencia de XAdES-C tenga su valor:
	 * cada certificado referenciado est&aacute; en los CertificateValues o en el KeyInfo, y cada CRL y
	 * respuesta OCSP referenciada en los RevocationValues (por su resumen).
	 *
	 * @param sig Firma
	 * @param sigDoc Documento firmado
	 * @return Resultado
	 */
	public static ResultInfo verifyXadesXL(SignatureType sig, SignedDoc sigDoc) {
		return verifyXadesXL(10L, sig, sigDoc);
	}

	/**
	 * Comprueba los datos XAdES-XL de una firma de un formato XAdES.
	 *
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @see #verifyXadesXL(SignatureType, SignedDoc)
	 */
	public static ResultInfo verifyXadesXL(long dataType, SignatureType sig, SignedDoc sigDoc) {
		String ns = XAdESNodeUtil.getXAdESNamespace(dataType);
		try {
			Element sigEl = XAdESNodeUtil.getSignatureElement(sig, sigDoc, dataType);
			Element usp = XAdESNodeUtil.getUnsignedSignatureProperties(sigEl, ns);
			Element certValues = XAdESNodeUtil.child(usp, ns, "CertificateValues");
			Element revValues = XAdESNodeUtil.child(usp, ns, "RevocationValues");
			if (certValues == null && revValues == null)
				return new ResultInfo(false, "", "");
			if (certValues == null || revValues == null)
				return error("XMLCOMPONENT_VXL_INC", "La firma tiene solo uno de CertificateValues y RevocationValues", sig.getId());
			Element certRefs = XAdESNodeUtil.child(usp, ns, "CompleteCertificateRefs");
			Element revRefs = XAdESNodeUtil.child(usp, ns, "CompleteRevocationRefs");
			if (certRefs == null || revRefs == null)
				return error("XMLCOMPONENT_VXL_NREF", "La firma tiene datos de validacion sin sus referencias (XAdES-C)", sig.getId());

			List certs;
			List crls = new ArrayList();
			List ocsps = new ArrayList();
			try {
				certs = decodeCertificates(certValues, ns);
				if (certs.size() != XAdESNodeUtil.children(certValues, ns, "EncapsulatedX509Certificate").size())
					throw new Exception("certificado no legible");
				for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(revValues, ns, "CRLValues"), ns, "EncapsulatedCRLValue").iterator(); it.hasNext();) {
					byte[] der = XAdESNodeUtil.base64((Element) it.next());
					XAdESNodeUtil.toCRL(der);
					crls.add(der);
				}
				for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(revValues, ns, "OCSPValues"), ns, "EncapsulatedOCSPValue").iterator(); it.hasNext();) {
					byte[] der = XAdESNodeUtil.base64((Element) it.next());
					XAdESXLRevocationChecker.toBasicOCSPResponse(der);
					ocsps.add(der);
				}
			} catch (Exception e) {
				return error("XMLCOMPONENT_VXL_VAL", "Los datos de validacion de la firma no son legibles", sig.getId() + ": " + e.getMessage());
			}

			List known = new ArrayList(certs);
			known.addAll(XAdESNodeUtil.getKeyInfoCertificates(sigEl));
			for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(certRefs, ns, "CertRefs"), ns, "Cert").iterator(); it.hasNext();) {
				if (findCertificate((Element) it.next(), known, ns) == null)
					return error("XMLCOMPONENT_VXL_CREF", "Un certificado referenciado no esta en los datos de validacion", sig.getId());
			}
			for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(revRefs, ns, "CRLRefs"), ns, "CRLRef").iterator(); it.hasNext();) {
				if (!anyDigestMatches(XAdESNodeUtil.child((Element) it.next(), ns, "DigestAlgAndValue"), crls))
					return error("XMLCOMPONENT_VXL_RREF", "Una CRL referenciada no esta en los datos de validacion", sig.getId());
			}
			for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.child(revRefs, ns, "OCSPRefs"), ns, "OCSPRef").iterator(); it.hasNext();) {
				Element ocspRef = (Element) it.next();
				Element digest = XAdESNodeUtil.child(ocspRef, ns, "DigestAlgAndValue");
				boolean found;
				if (digest != null) {
					found = anyDigestMatches(digest, ocsps);
				} else {
					Date producedAt = XAdESNodeUtil.parseDateTime(XAdESNodeUtil.text(XAdESNodeUtil.child(XAdESNodeUtil.child(ocspRef, ns, "OCSPIdentifier"), ns,
							"ProducedAt")));
					found = false;
					for (int i = 0; i < ocsps.size() && !found; i++)
						found = producedAt.equals(XAdESXLRevocationChecker.getProducedAt((byte[]) ocsps.get(i)));
				}
				if (!found)
					return error("XMLCOMPONENT_VXL_RREF", "Una respuesta OCSP referenciada no esta en los datos de validacion", sig.getId());
			}
			return new ResultInfo(false, "", "");
		} catch (Exception e) {
			log.writeTrace(10, "Error comprobando los datos XAdES-XL de la firma " + sig.getId() + ": " + TBSException.getStackTrace(e));
			return error("XMLCOMPONENT_VXL_ERR", "Error comprobando los datos de validacion de la firma", e.toString());
		}
	}

	/**
	 * Verifica un sello de archivo (ArchiveTimeStamp) de una firma: sobre los datos de la firma y las
	 * propiedades no firmadas anteriores a &eacute;l.
	 *
	 * @param signerIndex Posici&oacute;n de la firma en el documento
	 * @param timeStamp Sello (elemento DOM, <code>JAXBElement</code> o XAdESTimeStampType)
	 * @param sigDoc Documento firmado
	 * @param checkTimeStamp <code>false</code> s&oacute;lo se leen los datos del sello
	 * @return Resultado con los datos del sello
	 */
	public static ResultVerifyTimeStampInfo verifyArchiveTimeStamp(int signerIndex, Object timeStamp, SignedDoc sigDoc, boolean checkTimeStamp) {
		return TimeStampWrapper.verifyTimeStamp(TimeStampWrapper.ARCHIVE_TIME_STAMP, timeStamp, sigDoc, signerIndex, 10L, checkTimeStamp);
	}

	//----------------------------------------------------------------------------------------------------------
	//	U t i l i d a d e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Busca la <code>ds:Reference</code> del SignedInfo de una firma con una URI.
	 */
	private static Element findReference(Element sigEl, String uri) {
		Element si = XAdESNodeUtil.child(sigEl, XAdESNodeUtil.XMLDSIG_NS, "SignedInfo");
		for (Iterator it = XAdESNodeUtil.children(si, XAdESNodeUtil.XMLDSIG_NS, "Reference").iterator(); it.hasNext();) {
			Element ref = (Element) it.next();
			if (uri.equals(ref.getAttribute("URI")))
				return ref;
		}
		return null;
	}

	/**
	 * Certificados de unos CertificateValues que se pueden decodificar.
	 */
	private static List decodeCertificates(Element certValues, String ns) {
		List certs = new ArrayList();
		for (Iterator it = XAdESNodeUtil.children(certValues, ns, "EncapsulatedX509Certificate").iterator(); it.hasNext();) {
			try {
				certs.add(XAdESNodeUtil.toCertificate(XAdESNodeUtil.base64((Element) it.next())));
			} catch (Exception e) {
				log.writeTrace(20, "Certificado de los CertificateValues no valido: " + e.getMessage());
			}
		}
		return certs;
	}

	/**
	 * Certificado de una lista al que corresponde una referencia (Cert).
	 */
	private static X509Certificate findCertificate(Element certRef, List certs, String ns) {
		for (Iterator it = certs.iterator(); it.hasNext();) {
			X509Certificate cert = (X509Certificate) it.next();
			if (XAdESNodeUtil.matchesCertificate(certRef, cert, ns))
				return cert;
		}
		return null;
	}

	/**
	 * Indica si un resumen tiene algoritmo soportado y valor.
	 */
	private static boolean isCompleteDigest(Element digest) {
		Element method = XAdESNodeUtil.child(digest, XAdESNodeUtil.XMLDSIG_NS, "DigestMethod");
		return method != null && XAdESNodeUtil.getDigestName(method.getAttribute("Algorithm")) != null
				&& XAdESNodeUtil.child(digest, XAdESNodeUtil.XMLDSIG_NS, "DigestValue") != null;
	}

	/**
	 * Indica si un resumen es el de alguno de unos datos.
	 */
	private static boolean anyDigestMatches(Element digest, List values) {
		for (Iterator it = values.iterator(); it.hasNext();) {
			if (XAdESNodeUtil.digestMatches(digest, (byte[]) it.next()))
				return true;
		}
		return false;
	}

	/**
	 * Resultado con error.
	 */
	private static ResultInfo error(String key, String fallback, String detail) {
		String message = XAdESNodeUtil.message(key, fallback);
		if (detail != null)
			message += ": " + detail;
		log.writeTrace(10, message);
		return new ResultInfo(true, key, message);
	}
}
