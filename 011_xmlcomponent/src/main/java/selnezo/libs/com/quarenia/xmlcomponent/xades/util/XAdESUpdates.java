package selnezo.libs.com.quarenia.xmlcomponent.xades.util;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.RemoteSignatureStampInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.SignatureStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ParamsX509Info;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.VerificationCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper.TimeStampWrapper;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;

/**
 * Actualizaci&oacute;n de firmas XAdES a un subtipo superior: genera las propiedades no firmadas que
 * faltan hasta el subtipo pedido, en este orden: sello de la firma (T: SignatureTimeStamp), referencias
 * a los datos de validaci&oacute;n (C: CompleteCertificateRefs y CompleteRevocationRefs), sello de esas
 * referencias (X tipo 1: SigAndRefsTimeStamp; tipo 2: RefsOnlyTimeStamp), datos de validaci&oacute;n (XL:
 * CertificateValues y RevocationValues) y sello de archivo (A: ArchiveTimeStamp). Los sellos se piden
 * con el motor de sellos de tiempo del componente y los datos de validaci&oacute;n (CRL y respuestas OCSP)
 * al motor de informaci&oacute;n de certificados o, si no los da, se toman de la validaci&oacute;n recibida.
 * <p>
 * Los elementos generados quedan pendientes para la firma (el mismo objeto <code>SignatureType</code>)
 * hasta que se obtienen con {@link #getAddedDataFromInputSubTypeToOutputSubType}, como texto XML que se
 * a&ntilde;ade al final de sus UnsignedSignatureProperties. Los sellos que cubren elementos pendientes se
 * calculan con ellos en ese sitio.
 * <p>
 * Subtipos: 1 BES, 2 EPES, 3 T, 4 C, 6 X tipo 1, 7 X tipo 2, 8 XL, 9 XL tipo 1, 10 XL tipo 2, 11 A.
 */
public class XAdESUpdates {

	/** Nivel de los elementos pendientes: sello de la firma */
	private static final int LEVEL_T = 3;

	/** Nivel: referencias a los datos de validaci&oacute;n */
	private static final int LEVEL_C = 4;

	/** Nivel: sello de las referencias */
	private static final int LEVEL_X = 6;

	/** Nivel: datos de validaci&oacute;n */
	private static final int LEVEL_XL = 8;

	/** Nivel: sello de archivo */
	private static final int LEVEL_A = 11;

	/** Log */
	private static Log log = UtilLogs.getLog(XAdESUpdates.class);

	/** Elementos pendientes de cada firma */
	private static final Map pendingBySignature = Collections.synchronizedMap(new WeakHashMap());

	/**
	 * Genera las propiedades no firmadas que llevan una firma de su subtipo al pedido en los
	 * par&aacute;metros (<code>getSubtypeToUpdate()</code>) y las devuelve.
	 *
	 * @param sig Firma
	 * @param signatureType Subtipo actual de la firma
	 * @param params Par&aacute;metros (subtipo pedido)
	 * @param resX509Info Validaci&oacute;n de los certificados de la firma (datos de revocaci&oacute;n si el motor
	 *            de informaci&oacute;n de certificados no los da)
	 * @param infoXadesLevels Donde se registran los sellos generados (puede ser <code>null</code>)
	 * @param index Posici&oacute;n de la firma en el documento
	 * @param resUpdate Resultado, que se marca con error si no se puede actualizar
	 * @param sigDoc Documento firmado
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Elementos a a&ntilde;adir al final de las UnsignedSignatureProperties (XML) o "" si no hay que
	 *         a&ntilde;adir ninguno o hay error
	 */
	public static String composeXADESOutputFormat(SignatureType sig, int signatureType, ParamsVerifyXAdESInfo params, ResultVerifyCertInfo resX509Info,
			ResultAddXAdES infoXadesLevels, int index, ResultInfo resUpdate, SignedDoc sigDoc, Long dataType) {
		log.writeTrace(20, "Entrando en composeXADESOutputFormat");
		long type = (dataType != null) ? dataType.longValue() : 10L;
		int target = (params.getSubtypeToUpdate() == null) ? 0 : params.getSubtypeToUpdate().intValue();
		pendingBySignature.remove(sig);
		if (rank(target) <= rank(signatureType)) {
			log.writeTrace(20, "La firma " + sig.getId() + " (subtipo " + signatureType + ") no se sube al subtipo " + target);
			return "";
		}
		try {
			Pending p = new Pending(sig, sigDoc, type);
			pendingBySignature.put(sig, p);
			Element usp = XAdESNodeUtil.getUnsignedSignatureProperties(p.sigEl, p.ns);
			if (target >= LEVEL_T && XAdESNodeUtil.child(usp, p.ns, "SignatureTimeStamp") == null)
				addSignatureTimeStamp(p, infoXadesLevels, index);
			boolean hasC = XAdESNodeUtil.child(usp, p.ns, "CompleteCertificateRefs") != null && XAdESNodeUtil.child(usp, p.ns, "CompleteRevocationRefs") != null;
			if (target >= LEVEL_C && !hasC)
				addCompleteReferences(p, sig, sigDoc, resX509Info);
			boolean hasX = XAdESNodeUtil.child(usp, p.ns, "SigAndRefsTimeStamp") != null || XAdESNodeUtil.child(usp, p.ns, "RefsOnlyTimeStamp") != null;
			if (target >= LEVEL_X && !hasX)
				addXTimeStamp(p, (target == 7 || target == 10) ? 2 : 1, infoXadesLevels, index);
			boolean hasXL = XAdESNodeUtil.child(usp, p.ns, "CertificateValues") != null && XAdESNodeUtil.child(usp, p.ns, "RevocationValues") != null;
			if (target >= LEVEL_XL && !hasXL)
				addValues(p, sig, sigDoc, resX509Info, usp);
			if (target == LEVEL_A) {
				ResultGenerateTimeStampInfo archive = addArchiveTimeStamp(p, true, infoXadesLevels, index);
				if (archive.getResultInfo().getError())
					throw new UpdateException(archive.getResultInfo().getSubCode(), archive.getResultInfo().getMessage());
			}
			return getAddedDataFromInputSubTypeToOutputSubType(sig, signatureType, target, sigDoc, type);
		} catch (UpdateException e) {
			pendingBySignature.remove(sig);
			fail(resUpdate, e.key, e.getMessage());
			return "";
		} catch (Exception e) {
			pendingBySignature.remove(sig);
			log.writeTrace(10, "Error actualizando la firma " + sig.getId() + ": " + TBSException.getStackTrace(e));
			fail(resUpdate, "XMLCOMPONENT_UPD_ERR", XAdESNodeUtil.message("XMLCOMPONENT_UPD_ERR", "Error actualizando el subtipo de la firma") + ": " + e);
			return "";
		} finally {
			log.writeTrace(20, "Saliendo de composeXADESOutputFormat");
		}
	}

	/**
	 * Pide un sello de archivo (ArchiveTimeStamp) para una firma sobre sus datos y propiedades no
	 * firmadas (incluidas las pendientes) y lo deja pendiente para
	 * {@link #getAddedDataFromInputSubTypeToOutputSubType}.
	 *
	 * @param sig Firma
	 * @param register Si el sello se registra en <code>infoXadesLevels</code>
	 * @param infoXadesLevels Donde se registra el sello (sellos de la firma <code>index</code> y sellos generados)
	 * @param index Posici&oacute;n de la firma en el documento
	 * @param sigDoc Documento firmado
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Resultado de la petici&oacute;n del sello (con su verificaci&oacute;n)
	 */
	public static ResultGenerateTimeStampInfo addXAdESA(SignatureType sig, boolean register, ResultAddXAdES infoXadesLevels, int index, SignedDoc sigDoc,
			long dataType) {
		log.writeTrace(20, "Entrando en addXAdESA");
		try {
			Pending p = new Pending(sig, sigDoc, dataType);
			pendingBySignature.put(sig, p);
			return addArchiveTimeStamp(p, register, infoXadesLevels, index);
		} catch (Exception e) {
			log.writeTrace(10, "Error generando el sello de archivo de la firma " + sig.getId() + ": " + TBSException.getStackTrace(e));
			ResultGenerateTimeStampInfo result = new ResultGenerateTimeStampInfo();
			result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_UPD_ATS", XAdESNodeUtil.message("XMLCOMPONENT_UPD_ATS",
					"No se puede generar el sello de archivo de la firma") + ": " + e));
			ResultVerifyTimeStampInfo verify = new ResultVerifyTimeStampInfo();
			verify.setResultInfo(result.getResultInfo());
			result.setResultVerifyTimeStampInfo(verify);
			return result;
		} finally {
			log.writeTrace(20, "Saliendo de addXAdESA");
		}
	}

	/**
	 * Devuelve (y deja de tener pendientes) los elementos generados para una firma que corresponden a
	 * los niveles entre dos subtipos (el de archivo siempre que se pida el subtipo A).
	 *
	 * @param sig Firma
	 * @param inputSubType Subtipo de partida
	 * @param outputSubType Subtipo al que se llega
	 * @param sigDoc Documento firmado
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Elementos (XML) a a&ntilde;adir al final de las UnsignedSignatureProperties, o "" si no hay
	 */
	public static String getAddedDataFromInputSubTypeToOutputSubType(SignatureType sig, int inputSubType, int outputSubType, SignedDoc sigDoc, long dataType) {
		Pending p = (Pending) pendingBySignature.get(sig);
		if (p == null)
			return "";
		int from = rank(inputSubType);
		int to = rank(outputSubType);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < p.elements.size();) {
			int level = ((Integer) p.levels.get(i)).intValue();
			if (level <= to && (level > from || (level == LEVEL_A && to == LEVEL_A))) {
				sb.append(XMLUtil.nodeToStringExactly((Element) p.elements.get(i)));
				p.levels.remove(i);
				p.elements.remove(i);
			} else {
				i++;
			}
		}
		if (p.elements.isEmpty())
			pendingBySignature.remove(sig);
		log.writeTrace(30, "Datos anadidos a la firma " + sig.getId() + ": " + sb);
		return sb.toString();
	}

	//----------------------------------------------------------------------------------------------------------
	//	N i v e l e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Sello de la firma (XAdES-T).
	 */
	private static void addSignatureTimeStamp(Pending p, ResultAddXAdES infoXadesLevels, int index) throws Exception {
		List includes = null;
		byte[] data;
		if (p.dataType == 5L) {
			includes = new ArrayList();
			includes.add(new String[] { "#" + requireId(XAdESNodeUtil.child(p.sigEl, XAdESNodeUtil.XMLDSIG_NS, "SignatureValue")), null });
			data = TimeStampWrapper.getIncludedData(p.sigEl, includes, XAdESNodeUtil.C14N);
		} else {
			data = TimeStampWrapper.getTimeStampedData(TimeStampWrapper.SIGNATURE_TIME_STAMP, p.sigEl, null, p.ns, XAdESNodeUtil.C14N);
		}
		ResultGenerateTimeStampInfo generated = requestTimeStamp(data);
		p.add(LEVEL_T, newTimeStamp(p, "SignatureTimeStamp", includes, generated.getTimeStamp()));
		register(infoXadesLevels, index, generated, "XADES-T");
	}

	/**
	 * Referencias a los certificados de la cadena del firmante y a sus datos de revocaci&oacute;n (XAdES-C).
	 */
	private static void addCompleteReferences(Pending p, SignatureType sig, SignedDoc sigDoc, ResultVerifyCertInfo resX509Info) throws Exception {
		collectValidationData(p, sig, sigDoc, resX509Info);

		Element certRefs = p.newElement("CompleteCertificateRefs");
		Element refs = XAdESNodeUtil.appendElement(certRefs, p.ns, p.prefix, "CertRefs");
		for (Iterator it = p.certs.iterator(); it.hasNext();)
			XAdESNodeUtil.appendCertificateReference(refs, p.ns, p.prefix, p.dsPrefix, (X509Certificate) it.next());

		Element revRefs = p.newElement("CompleteRevocationRefs");
		if (!p.crls.isEmpty()) {
			Element crlRefs = XAdESNodeUtil.appendElement(revRefs, p.ns, p.prefix, "CRLRefs");
			for (Iterator it = p.crls.iterator(); it.hasNext();) {
				byte[] der = (byte[]) it.next();
				X509CRL crl = XAdESNodeUtil.toCRL(der);
				Element crlRef = XAdESNodeUtil.appendElement(crlRefs, p.ns, p.prefix, "CRLRef");
				XAdESNodeUtil.appendDigest(XAdESNodeUtil.appendElement(crlRef, p.ns, p.prefix, "DigestAlgAndValue"), p.dsPrefix, der);
				Element id = XAdESNodeUtil.appendElement(crlRef, p.ns, p.prefix, "CRLIdentifier");
				XAdESNodeUtil.appendText(id, p.ns, p.prefix, "Issuer", crl.getIssuerX500Principal().getName());
				XAdESNodeUtil.appendText(id, p.ns, p.prefix, "IssueTime", XAdESNodeUtil.formatDateTime(crl.getThisUpdate()));
				byte[] number = crl.getExtensionValue("2.5.29.20");
				if (number != null)
					XAdESNodeUtil.appendText(id, p.ns, p.prefix, "Number", DERInteger.getInstance(
							ASN1Object.fromByteArray(ASN1OctetString.getInstance(ASN1Object.fromByteArray(number)).getOctets())).getValue().toString());
			}
		}
		if (!p.ocsps.isEmpty()) {
			Element ocspRefs = XAdESNodeUtil.appendElement(revRefs, p.ns, p.prefix, "OCSPRefs");
			for (Iterator it = p.ocsps.iterator(); it.hasNext();) {
				byte[] der = (byte[]) it.next();
				BasicOCSPResponse basic = XAdESXLRevocationChecker.toBasicOCSPResponse(der);
				Element ocspRef = XAdESNodeUtil.appendElement(ocspRefs, p.ns, p.prefix, "OCSPRef");
				Element id = XAdESNodeUtil.appendElement(ocspRef, p.ns, p.prefix, "OCSPIdentifier");
				ResponderID responder = basic.getTbsResponseData().getResponderID();
				String name = (responder.getName() != null) ? new X500Principal(responder.getName().getEncoded()).getName() : null;
				if (p.dataType == 5L) {
					XAdESNodeUtil.appendText(id, p.ns, p.prefix, "ResponderID", (name != null) ? name : Base64.getEncoder().encodeToString(responder.getKeyHash()));
				} else {
					Element rid = XAdESNodeUtil.appendElement(id, p.ns, p.prefix, "ResponderID");
					if (name != null)
						XAdESNodeUtil.appendText(rid, p.ns, p.prefix, "ByName", name);
					else
						XAdESNodeUtil.appendText(rid, p.ns, p.prefix, "ByKey", Base64.getEncoder().encodeToString(responder.getKeyHash()));
				}
				XAdESNodeUtil.appendText(id, p.ns, p.prefix, "ProducedAt", XAdESNodeUtil.formatDateTime(basic.getTbsResponseData().getProducedAt().getDate()));
				XAdESNodeUtil.appendDigest(XAdESNodeUtil.appendElement(ocspRef, p.ns, p.prefix, "DigestAlgAndValue"), p.dsPrefix, der);
			}
		}
		p.add(LEVEL_C, certRefs);
		p.add(LEVEL_C, revRefs);
	}

	/**
	 * Sello de las referencias (XAdES-X): tipo 1 SigAndRefsTimeStamp, tipo 2 RefsOnlyTimeStamp.
	 */
	private static void addXTimeStamp(Pending p, int xType, ResultAddXAdES infoXadesLevels, int index) throws Exception {
		List includes = null;
		byte[] data;
		Element usp = p.attach();
		try {
			if (p.dataType == 5L) {
				includes = new ArrayList();
				if (xType == 1) {
					includes.add(new String[] { "#" + requireId(XAdESNodeUtil.child(p.sigEl, XAdESNodeUtil.XMLDSIG_NS, "SignatureValue")), null });
					for (Iterator it = XAdESNodeUtil.children(usp, p.ns, "SignatureTimeStamp").iterator(); it.hasNext();)
						includes.add(new String[] { "#" + requireId((Element) it.next()), null });
				}
				includes.add(new String[] { "#" + requireId(XAdESNodeUtil.child(usp, p.ns, "CompleteCertificateRefs")), null });
				includes.add(new String[] { "#" + requireId(XAdESNodeUtil.child(usp, p.ns, "CompleteRevocationRefs")), null });
				data = TimeStampWrapper.getIncludedData(p.sigEl, includes, XAdESNodeUtil.C14N);
			} else {
				data = TimeStampWrapper.getTimeStampedData((xType == 1) ? TimeStampWrapper.SIG_AND_REFS_TIME_STAMP : TimeStampWrapper.REFS_ONLY_TIME_STAMP,
						p.sigEl, null, p.ns, XAdESNodeUtil.C14N);
			}
		} finally {
			p.detach();
		}
		ResultGenerateTimeStampInfo generated = requestTimeStamp(data);
		p.add(LEVEL_X, newTimeStamp(p, (xType == 1) ? "SigAndRefsTimeStamp" : "RefsOnlyTimeStamp", includes, generated.getTimeStamp()));
		register(infoXadesLevels, index, generated, (xType == 1) ? "XADES-X-TYPE-1" : "XADES-X-TYPE-2");
	}

	/**
	 * Datos de validaci&oacute;n (XAdES-XL): los certificados y las CRL y respuestas OCSP referenciados.
	 */
	private static void addValues(Pending p, SignatureType sig, SignedDoc sigDoc, ResultVerifyCertInfo resX509Info, Element usp) throws Exception {
		if (p.certs == null) {
			// Las referencias ya estaban en la firma: los valores han de ser los referenciados
			collectValidationData(p, sig, sigDoc, resX509Info);
			Element certRefs = XAdESNodeUtil.child(usp, p.ns, "CompleteCertificateRefs");
			Element revRefs = XAdESNodeUtil.child(usp, p.ns, "CompleteRevocationRefs");
			p.certs = referenced(XAdESNodeUtil.children(XAdESNodeUtil.child(certRefs, p.ns, "CertRefs"), p.ns, "Cert"), p.certs, p, true);
			p.crls = referenced(XAdESNodeUtil.children(XAdESNodeUtil.child(revRefs, p.ns, "CRLRefs"), p.ns, "CRLRef"), p.crls, p, false);
			p.ocsps = referenced(XAdESNodeUtil.children(XAdESNodeUtil.child(revRefs, p.ns, "OCSPRefs"), p.ns, "OCSPRef"), p.ocsps, p, false);
		}
		Element certValues = p.newElement("CertificateValues");
		for (Iterator it = p.certs.iterator(); it.hasNext();)
			XAdESNodeUtil.appendText(certValues, p.ns, p.prefix, "EncapsulatedX509Certificate", Base64.getEncoder().encodeToString(
					((X509Certificate) it.next()).getEncoded()));
		Element revValues = p.newElement("RevocationValues");
		if (!p.crls.isEmpty()) {
			Element crlValues = XAdESNodeUtil.appendElement(revValues, p.ns, p.prefix, "CRLValues");
			for (Iterator it = p.crls.iterator(); it.hasNext();)
				XAdESNodeUtil.appendText(crlValues, p.ns, p.prefix, "EncapsulatedCRLValue", Base64.getEncoder().encodeToString((byte[]) it.next()));
		}
		if (!p.ocsps.isEmpty()) {
			Element ocspValues = XAdESNodeUtil.appendElement(revValues, p.ns, p.prefix, "OCSPValues");
			for (Iterator it = p.ocsps.iterator(); it.hasNext();)
				XAdESNodeUtil.appendText(ocspValues, p.ns, p.prefix, "EncapsulatedOCSPValue", Base64.getEncoder().encodeToString((byte[]) it.next()));
		}
		p.add(LEVEL_XL, certValues);
		p.add(LEVEL_XL, revValues);
	}

	/**
	 * Valores que corresponden a unas referencias de la firma (Cert, CRLRef u OCSPRef); todas han de
	 * tener el suyo.
	 */
	private static List referenced(List refs, List values, Pending p, boolean certificates) throws Exception {
		List result = new ArrayList();
		for (Iterator it = refs.iterator(); it.hasNext();) {
			Element ref = (Element) it.next();
			Object found = null;
			for (Iterator v = values.iterator(); v.hasNext() && found == null;) {
				Object value = v.next();
				boolean matches = certificates ? XAdESNodeUtil.matchesCertificate(ref, (X509Certificate) value, p.ns)
						: XAdESNodeUtil.digestMatches(XAdESNodeUtil.child(ref, p.ns, "DigestAlgAndValue"), (byte[]) value);
				if (matches)
					found = value;
			}
			if (found == null)
				throw new UpdateException("XMLCOMPONENT_UPD_NRVAL", XAdESNodeUtil.message("XMLCOMPONENT_UPD_NRVAL",
						"No se pueden obtener los datos de validacion que referencia la firma"));
			if (!result.contains(found))
				result.add(found);
		}
		return result;
	}

	/**
	 * Sello de archivo sobre la firma con sus elementos pendientes en su sitio.
	 */
	private static ResultGenerateTimeStampInfo addArchiveTimeStamp(Pending p, boolean register, ResultAddXAdES infoXadesLevels, int index) throws Exception {
		byte[] data;
		p.attach();
		try {
			data = TimeStampWrapper.getTimeStampedData(TimeStampWrapper.ARCHIVE_TIME_STAMP, p.sigEl, null, p.ns, XAdESNodeUtil.C14N);
		} finally {
			p.detach();
		}
		ResultGenerateTimeStampInfo generated = TimeStampWrapper.generateTimeStamp(data);
		if (generated.getResultInfo() == null || generated.getResultInfo().getError()) {
			log.writeTrace(10, "No se ha obtenido el sello de archivo: " + generated.getResultInfo());
			return generated;
		}
		p.add(LEVEL_A, newTimeStamp(p, "ArchiveTimeStamp", null, generated.getTimeStamp()));
		if (register)
			register(infoXadesLevels, index, generated, "XADES-A");
		return generated;
	}

	//----------------------------------------------------------------------------------------------------------
	//	D a t o s   d e   v a l i d a c i &oacute; n
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Re&uacute;ne la cadena del firmante y los datos de revocaci&oacute;n de sus certificados: del motor de
	 * informaci&oacute;n de certificados (actuales) o, si no los da, de la validaci&oacute;n recibida. Cada
	 * certificado que no es ra&iacute;z ha de tener una CRL de su emisor o una respuesta OCSP sobre &eacute;l.
	 */
	private static void collectValidationData(Pending p, SignatureType sig, SignedDoc sigDoc, ResultVerifyCertInfo resX509Info) throws Exception {
		X509Certificate signer = XAdESNodeUtil.findSignerCertificate(sig, sigDoc, p.dataType);
		if (signer == null)
			throw new UpdateException("XMLCOMPONENT_UPD_NCERT", XAdESNodeUtil.message("XMLCOMPONENT_UPD_NCERT", "No se encuentra el certificado firmante"));
		Vector path = sigDoc.getCertificatePath(signer, sig);
		if (path == null || path.isEmpty()) {
			path = new Vector();
			path.add(signer);
		}
		p.crls = new ArrayList();
		p.ocsps = new ArrayList();
		try {
			String[] encoded = new String[path.size()];
			for (int i = 0; i < encoded.length; i++)
				encoded[i] = Base64.getEncoder().encodeToString(((X509Certificate) path.get(i)).getEncoded());
			ParamsX509Info paramsX509Info = new ParamsX509Info();
			paramsX509Info.setCertArray(encoded);
			paramsX509Info.setIncludeRevocationInfo(true);
			addRevocationData(p, CommonComponent.getCertInfoEngineIface().verificaCertsStatus(paramsX509Info, new Date(), true));
		} catch (Throwable e) {
			log.writeTrace(20, "El motor de informacion de certificados no da datos de revocacion: " + e);
		}
		if (p.crls.isEmpty() && p.ocsps.isEmpty())
			addRevocationData(p, resX509Info);

		for (int i = 0; i < path.size(); i++) {
			X509Certificate cert = (X509Certificate) path.get(i);
			if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && !hasRevocationData(p, cert))
				throw new UpdateException("XMLCOMPONENT_UPD_NREV", XAdESNodeUtil.message("XMLCOMPONENT_UPD_NREV",
						"No hay datos de revocacion del certificado") + ": " + cert.getSubjectX500Principal().getName());
		}
		p.certs = new ArrayList(path.subList((path.size() > 1) ? 1 : 0, path.size()));
	}

	/**
	 * A&ntilde;ade las CRL y respuestas OCSP (sin repetir) de una validaci&oacute;n.
	 */
	private static void addRevocationData(Pending p, ResultVerifyCertInfo info) throws Exception {
		if (info == null || info.getResponses() == null)
			return;
		VerificationCertInfo[][] responses = info.getResponses();
		for (int i = 0; i < responses.length; i++) {
			for (int j = 0; responses[i] != null && j < responses[i].length; j++) {
				VerificationCertInfo v = responses[i][j];
				if (v == null)
					continue;
				String[] crls = v.getCRLArray();
				for (int k = 0; crls != null && k < crls.length; k++) {
					byte[] der = Base64.getMimeDecoder().decode(crls[k]);
					XAdESNodeUtil.toCRL(der);
					addUnique(p.crls, der);
				}
				String[] ocsps = v.getOCSPArray();
				for (int k = 0; ocsps != null && k < ocsps.length; k++)
					addUnique(p.ocsps, XAdESXLRevocationChecker.toOCSPResponse(Base64.getMimeDecoder().decode(ocsps[k])));
			}
		}
	}

	/**
	 * A&ntilde;ade unos datos a una lista si no est&aacute;n.
	 */
	private static void addUnique(List list, byte[] data) {
		for (Iterator it = list.iterator(); it.hasNext();) {
			if (Arrays.equals((byte[]) it.next(), data))
				return;
		}
		list.add(data);
	}

	/**
	 * Indica si hay una CRL del emisor de un certificado o una respuesta OCSP sobre &eacute;l.
	 */
	private static boolean hasRevocationData(Pending p, X509Certificate cert) throws Exception {
		for (Iterator it = p.crls.iterator(); it.hasNext();) {
			if (XAdESNodeUtil.toCRL((byte[]) it.next()).getIssuerX500Principal().equals(cert.getIssuerX500Principal()))
				return true;
		}
		for (Iterator it = p.ocsps.iterator(); it.hasNext();) {
			ASN1Sequence responses = XAdESXLRevocationChecker.toBasicOCSPResponse((byte[]) it.next()).getTbsResponseData().getResponses();
			for (int i = 0; i < responses.size(); i++) {
				if (SingleResponse.getInstance(responses.getObjectAt(i)).getCertID().getSerialNumber().getValue().equals(cert.getSerialNumber()))
					return true;
			}
		}
		return false;
	}

	//----------------------------------------------------------------------------------------------------------
	//	U t i l i d a d e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Pide un sello de tiempo; si no se obtiene, la actualizaci&oacute;n falla.
	 */
	private static ResultGenerateTimeStampInfo requestTimeStamp(byte[] data) throws UpdateException {
		ResultGenerateTimeStampInfo generated = TimeStampWrapper.generateTimeStamp(data);
		if (generated.getResultInfo() == null || generated.getResultInfo().getError() || generated.getTimeStamp() == null) {
			String detail = (generated.getResultInfo() != null) ? generated.getResultInfo().getMessage() : null;
			throw new UpdateException("XMLCOMPONENT_UPD_TST", XAdESNodeUtil.message("XMLCOMPONENT_UPD_TST", "No se ha obtenido el sello de tiempo")
					+ ((detail != null) ? ": " + detail : ""));
		}
		return generated;
	}

	/**
	 * Elemento de un sello XAdES: Include (si se dan), CanonicalizationMethod y EncapsulatedTimeStamp.
	 */
	private static Element newTimeStamp(Pending p, String localName, List includes, String token) {
		Element ts = p.newElement(localName);
		for (int i = 0; includes != null && i < includes.size(); i++) {
			String[] include = (String[]) includes.get(i);
			Element el = XAdESNodeUtil.appendElement(ts, p.ns, p.prefix, "Include");
			el.setAttribute("URI", include[0]);
			if (include[1] != null)
				el.setAttribute("referencedData", include[1]);
		}
		XAdESNodeUtil.appendElement(ts, XAdESNodeUtil.XMLDSIG_NS, p.dsPrefix, "CanonicalizationMethod").setAttribute("Algorithm", XAdESNodeUtil.C14N);
		XAdESNodeUtil.appendText(ts, p.ns, p.prefix, "EncapsulatedTimeStamp", token);
		return ts;
	}

	/**
	 * Identificador de un elemento, que ha de tenerlo (sellos XAdES 1.2.2).
	 */
	private static String requireId(Element el) throws UpdateException {
		if (el == null || !el.hasAttribute("Id"))
			throw new UpdateException("XMLCOMPONENT_UPD_NID", XAdESNodeUtil.message("XMLCOMPONENT_UPD_NID",
					"Un elemento que ha de cubrir el sello de tiempo no tiene identificador") + ((el != null) ? ": " + el.getLocalName() : ""));
		return el.getAttribute("Id");
	}

	/**
	 * Registra un sello generado en los sellos de la firma y en los sellos generados.
	 */
	private static void register(ResultAddXAdES infoXadesLevels, int index, ResultGenerateTimeStampInfo generated, String tipo) {
		if (infoXadesLevels == null)
			return;
		RemoteSignatureStampInfoSet[] stamps = infoXadesLevels.getRemoteSignatureStampInfoSetArray();
		if (stamps != null && index >= 0 && index < stamps.length) {
			if (stamps[index] == null)
				stamps[index] = new RemoteSignatureStampInfoSet();
			SignatureStampInfo[] old = stamps[index].getArray();
			SignatureStampInfo[] added = new SignatureStampInfo[(old == null) ? 1 : old.length + 1];
			if (old != null)
				System.arraycopy(old, 0, added, 0, old.length);
			SignatureStampInfo stamp = new SignatureStampInfo(generated.getResultVerifyTimeStampInfo());
			stamp.setOrder(Integer.valueOf(added.length - 1));
			stamp.setTipo(tipo);
			added[added.length - 1] = stamp;
			stamps[index].setArray(added);
		}
		ResultGenerateTimeStampInfoSet set = infoXadesLevels.getResultGenerateTimeStampInfoSet();
		if (set != null) {
			if (set.getArrayList() == null)
				set.setArrayList(new ArrayList());
			set.getArrayList().add(generated);
		}
	}

	/**
	 * Marca el resultado de la actualizaci&oacute;n con un error.
	 */
	private static void fail(ResultInfo resUpdate, String key, String message) {
		log.writeTrace(10, "No se actualiza la firma: " + message);
		if (resUpdate == null)
			return;
		resUpdate.setError(true);
		resUpdate.setSubCode(key);
		resUpdate.setMessage(message);
	}

	/**
	 * Nivel de un subtipo (el de los elementos que lo forman).
	 */
	private static int rank(int subType) {
		switch (subType) {
		case 3:
			return LEVEL_T;
		case 4:
		case 5:
			return LEVEL_C;
		case 6:
		case 7:
			return LEVEL_X;
		case 8:
		case 9:
		case 10:
			return LEVEL_XL;
		case 11:
			return LEVEL_A;
		default:
			return (subType > 11) ? LEVEL_A : 2;
		}
	}

	/**
	 * Error de la actualizaci&oacute;n con su subc&oacute;digo.
	 */
	private static final class UpdateException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Subc&oacute;digo */
		final String key;

		UpdateException(String key, String message) {
			super(message);
			this.key = key;
		}
	}

	/**
	 * Elementos generados para una firma y los datos con los que se generan.
	 */
	private static final class Pending {

		/** Firma en su documento */
		final Element sigEl;

		/** Espacio de nombres de XAdES */
		final String ns;

		/** Prefijo de XAdES (el de las QualifyingProperties) */
		final String prefix;

		/** Prefijo de XMLDSig */
		final String dsPrefix;

		/** 5 XAdES 1.2.2, 10 XAdES 1.3.2 */
		final long dataType;

		/** Nivel de cada elemento */
		final List levels = new ArrayList();

		/** Elementos generados, en el orden en el que van en el documento */
		final List elements = new ArrayList();

		/** Identificadores dados a los elementos */
		final Set ids = new HashSet();

		/** Certificados referenciados (<code>X509Certificate</code>) y CRL y respuestas OCSP (codificadas) */
		List certs;
		List crls;
		List ocsps;

		/** Contenedores creados para situar los elementos en la firma */
		private Element createdUp;
		private Element createdUsp;

		Pending(SignatureType sig, SignedDoc sigDoc, long dataType) throws Exception {
			this.dataType = dataType;
			this.ns = XAdESNodeUtil.getXAdESNamespace(dataType);
			this.sigEl = XAdESNodeUtil.getSignatureElement(sig, sigDoc, dataType);
			Element qp = XAdESNodeUtil.getQualifyingProperties(sigEl, ns);
			if (qp == null)
				throw new UpdateException("XMLCOMPONENT_UPD_NQP", XAdESNodeUtil.message("XMLCOMPONENT_UPD_NQP", "La firma no tiene QualifyingProperties"));
			this.prefix = XAdESNodeUtil.prefixOf(qp);
			String sigPrefix = XAdESNodeUtil.prefixOf(sigEl);
			this.dsPrefix = sigPrefix.equals(prefix) ? "ds" : sigPrefix;
		}

		/**
		 * Nuevo elemento de primer nivel (hijo de UnsignedSignatureProperties) con sus prefijos declarados y
		 * un identificador.
		 */
		Element newElement(String localName) {
			Document doc = sigEl.getOwnerDocument();
			Element el = XAdESNodeUtil.createElement(doc, ns, prefix, localName);
			XAdESNodeUtil.declareNamespace(el, prefix, ns);
			XAdESNodeUtil.declareNamespace(el, dsPrefix, XAdESNodeUtil.XMLDSIG_NS);
			String base = (sigEl.hasAttribute("Id") ? sigEl.getAttribute("Id") + "-" : "") + localName;
			String id = XAdESNodeUtil.newId(doc, base);
			for (int i = 1; ids.contains(id); i++)
				id = XAdESNodeUtil.newId(doc, base + "-" + i);
			ids.add(id);
			el.setAttribute("Id", id);
			return el;
		}

		void add(int level, Element el) {
			levels.add(Integer.valueOf(level));
			elements.add(el);
		}

		/**
		 * Sit&uacute;a los elementos al final de las UnsignedSignatureProperties de la firma (las crea si no
		 * las tiene).
		 *
		 * @return UnsignedSignatureProperties
		 */
		Element attach() {
			Element qp = XAdESNodeUtil.getQualifyingProperties(sigEl, ns);
			Element up = XAdESNodeUtil.child(qp, ns, "UnsignedProperties");
			if (up == null) {
				up = XAdESNodeUtil.appendElement(qp, ns, prefix, "UnsignedProperties");
				createdUp = up;
			}
			Element usp = XAdESNodeUtil.child(up, ns, "UnsignedSignatureProperties");
			if (usp == null) {
				usp = XAdESNodeUtil.createElement(sigEl.getOwnerDocument(), ns, prefix, "UnsignedSignatureProperties");
				up.insertBefore(usp, up.getFirstChild());
				createdUsp = usp;
			}
			for (Iterator it = elements.iterator(); it.hasNext();)
				usp.appendChild((Element) it.next());
			XAdESNodeUtil.markIds(sigEl.getOwnerDocument());
			return usp;
		}

		/**
		 * Quita de la firma los elementos y los contenedores que se crearon para ellos.
		 */
		void detach() {
			for (Iterator it = elements.iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				if (el.getParentNode() != null)
					el.getParentNode().removeChild(el);
			}
			if (createdUsp != null && createdUsp.getParentNode() != null)
				createdUsp.getParentNode().removeChild(createdUsp);
			if (createdUp != null && createdUp.getParentNode() != null)
				createdUp.getParentNode().removeChild(createdUp);
			createdUsp = null;
			createdUp = null;
		}
	}
}
