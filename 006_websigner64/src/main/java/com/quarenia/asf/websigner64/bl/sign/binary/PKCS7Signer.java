/*
 * Builds and checks PKCS#7 SignedData structures with the Mozilla JSS ASN.1 classes. Signing
 * resolves the signer's certificate structure and chain through the WebSignerCore instance,
 * optionally builds authenticated attributes, gets a signature or hash signature from its
 * keyStoreManager, and either starts a new SignedData or adds a parallel or enclosing signer to an
 * existing one, returning DER bytes. Verification walks nested signature levels in a loop driven
 * by the core's anidado flag, and each level hands its inner content to the next through the
 * core's cont and contTBSCrypto fields. PKCS7 levels are checked here signer by signer, while CMS,
 * S/MIME and CAdES levels go to helper objects held by the core. Results come back as a Vector
 * whose element 0 is a summary and whose later elements are one Vector of ResultVerifyLevelInfo
 * per level.
 */
package com.quarenia.asf.websigner64.bl.sign.binary;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7VerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMEVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.PKCS7SignerIface;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.crypto.SignatureAlgorithm;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.DigestInfo;
import org.mozilla.jss.pkcs7.IssuerAndSerialNumber;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkcs7.SignerInfo;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.CertificateInfo;
import org.mozilla.jss.pkix.cms.EncapsulatedContentInfo;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;
import org.mozilla.jss.pkix.primitive.Name;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.CertificateStructureInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.ResultVerifyLevelInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.AbstractKeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.SignatureKeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.WindowsKeyStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;

public class PKCS7Signer implements PKCS7SignerIface {

	/** Log para la traza. */
	private static Log log = UtilLogs.getLog(PKCS7Signer.class);

	/** Para recoger el módulo principal de firma. */
	private WebSignerCore t_webSignerCore = WebSignerCore.getInstance();

	/**
	 * Convenience form with no precomputed digest and no precomputed signature, so the full
	 * overload computes both from wsSignInfo.
	 */
	public byte[] sign_dataPKCS7(WSPKCS7SignInfo wsSignInfo,
			Object _signedData) throws Throwable {

		return sign_dataPKCS7(wsSignInfo, _signedData, null, null);
	}

	/**
	 * Resolves the signing certificate structure from the request, checks it with
	 * Util.verificaUsoCert and builds the chain up to getAttachedCertPathLength before delegating;
	 * _signerData is an optional precomputed digest and _dataSignature an optional precomputed
	 * signature.
	 */
	public byte[] sign_dataPKCS7(WSPKCS7SignInfo wsSignInfo,
			Object _signedData, byte[] _signerData, byte[] _dataSignature)
			throws Throwable {

		StructureCertificates certificates = t_webSignerCore
				.getStructureCertificates(wsSignInfo);

		Util.verificaUsoCert(certificates);

		// The list holds X509Certificate objects; the final overload embeds the whole list only
		// when it has more than one entry.
		ArrayList listaCertificadosCadena = t_webSignerCore.getCertChain(
				certificates, wsSignInfo.getAttachedCertPathLength(),
				wsSignInfo);

		return sign_dataPKCS7(wsSignInfo, _signedData, _signerData,
				_dataSignature, certificates, listaCertificadosCadena);
	}

	/**
	 * Core signing routine. Without _signedData a new SignedData is started; with it the new
	 * signer is either added beside the existing ones or, when isInner is set, the whole existing
	 * SignedData becomes the content being signed. Returns the DER encoding of an outer signedData
	 * ContentInfo.
	 */
	public byte[] sign_dataPKCS7(WSPKCS7SignInfo wsSignInfo,
			Object _signedData, byte[] _signerData, byte[] _dataSignature,
			StructureCertificates certs, ArrayList listaCertificadosCadena)
			throws Throwable {

		log.writeTrace(20, "Entrando en sign_dataPKCS7");

		if (wsSignInfo.isByHash()) {
			log.writeTrace(20, "Nos suministran un Hash");
		}

		SET authenticatedAttributes = null;
		SignedData signedData = null;

		// The untyped parameter is cast to a JSS pkcs7 SignedData, so any other object type fails
		// here with a ClassCastException.
		if (_signedData != null) {
			signedData = (SignedData) _signedData;
		}

		// anidarTimeStamp is only true for a Windows key store whose public key is the Sun RSA
		// implementation class; it matters only together with isByHash, where it forces
		// authenticated attributes.
		boolean anidarTimeStamp = false;
		if (certs.getKeyStore() instanceof WindowsKeyStore
				&& certs.getCertificate().getPublicKey().getClass().getName()
						.equals("sun.security.rsa.RSAPublicKeyImpl")) {
			anidarTimeStamp = true;
		}

		// distinta marks an existing SignedData whose encapsulated content is not plain data, for
		// example one produced by an inner signature here; that content type is then carried into
		// the new attributes.
		boolean distinta = false;

		if (signedData != null
				&& !signedData.getContentInfo().getContentType()
						.equals(ContentInfo.DATA)) {
			distinta = true;
		}

		// && binds tighter than ||, so the Windows case only counts for hash input. Example:
		// isSignDate false, isInner false, distinta false, anidarTimeStamp true and isByHash false
		// give attributes false, and the raw data is signed directly.
		boolean attributes = wsSignInfo.isSignDate() || wsSignInfo.isInner()
				|| distinta || anidarTimeStamp && wsSignInfo.isByHash();

		if (attributes) {
			// The content type attribute follows the content actually carried: signedData when
			// wrapping an earlier signature, the existing type when co-signing non-data content,
			// otherwise data.
			OBJECT_IDENTIFIER contentType = ContentInfo.DATA;// Por defecto
			if (wsSignInfo.isInner()) {
				contentType = ContentInfo.SIGNED_DATA;
			} else if (distinta) {
				contentType = signedData.getContentInfo().getContentType();
			}

			// Digest precedence: a hash supplied as the request data when isByHash is set, then
			// the caller's _signerData, then a digest computed here with the request algorithm.
			byte[] digest = _signerData;
			if (wsSignInfo.isByHash()) {
				digest = wsSignInfo.getDataBytes();
			} else if (digest == null) {
				// For an inner signature the digest covers the content bytes of a ContentInfo
				// wrapping the existing SignedData, not the original document, matching the
				// signedData content type chosen above.
				if (wsSignInfo.isInner()) {
					ContentInfo wsSignInfo2 = new ContentInfo(
							ContentInfo.SIGNED_DATA, signedData);
					byte[] contenidoCMS = wsSignInfo2.getContent().getContents();
					digest = WebSignerCore.keyStoreManager.digest(certs,
							wsSignInfo.getAlgoritmo(), contenidoCMS);
				} else {
					digest = WebSignerCore.keyStoreManager.digest(certs,
							wsSignInfo.getAlgoritmo(),
							(byte[]) wsSignInfo.getDataBytes());
				}
			}

			// Receives the digest, the string "1", null and the content type; the returned SET is
			// both the signed input and the authenticated attributes of the SignerInfo.
			authenticatedAttributes = UtilBinarySign.createAttributes(digest,
					"1", null, contentType, wsSignInfo);
		}

		// dataToSign stays null only when a hash was supplied and no attributes are needed; that
		// case is signed by signHash below instead.
		byte[] dataToSign = null;
		if (attributes) {
			// With attributes the signature covers their SET encoding, so the document enters only
			// through the digest placed in the attributes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			authenticatedAttributes.encode(baos);
			dataToSign = baos.toByteArray();

			log.writeTrace(30, "Firmamos los atributos");

		} else if (!wsSignInfo.isByHash()) {

			dataToSign = (byte[]) wsSignInfo.getDataBytes();

			log.writeTrace(30, "Firmamos los datos");
		}

		// A caller-supplied _dataSignature is used unchanged unless the request is a bare hash
		// without attributes, in which case signHash replaces it.
		byte[] signature = _dataSignature;
		if (!attributes && wsSignInfo.isByHash()) {
			signature = WebSignerCore.keyStoreManager.signHash(certs,
					wsSignInfo.getAlgoritmo(), certs.getPrivateKey(),
					(byte[]) wsSignInfo.getDataBytes());
		} else if (signature == null) {
			// Signs dataToSign, either the encoded attributes or the raw data, with the
			// structure's private key and the requested algorithm.
			signature = WebSignerCore.keyStoreManager.sign(certs,
					wsSignInfo.getAlgoritmo(), certs.getPrivateKey(),
					dataToSign);
		}

		// The signer is identified by issuer name and serial number from the JSS form of the
		// signing certificate, which is also the certificate embedded when no longer chain is
		// available.
		Certificate cert = Util.X509CertToMozillaCert(certs.getCertificate());

		CertificateInfo ci = cert.getInfo();
		log.writeTrace(
				30,
				new StringBuilder("Def CertificateInfo, es nulo: ").append(
						ci == null ? "si" : "no").toString());

		Name issuer = ci.getIssuer();
		log.writeTrace(
				30,
				new StringBuilder("Def Name, es nulo: ").append(
						issuer == null ? "si" : "no").toString());
		log.writeTrace(30, new StringBuilder("Def Name: ").append(
				issuer.getRFC1485()).toString());

		INTEGER sn = ci.getSerialNumber();
		log.writeTrace(30, new StringBuilder("Def sn, es nulo: ").append(
				sn == null ? "si" : "no").toString());
		log.writeTrace(30, new StringBuilder("Def sn: ").append(sn.toString())
				.toString());

		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
				issuer, sn);
		log.writeTrace(30, "Def IssuerAndSerialNumber");

		// The signature algorithm depends on both the private key and the requested algorithm
		// name, the digest OID on the name alone; only that single digest algorithm is listed in
		// the new SignedData.
		SignatureAlgorithm signatureAlgorithm = Util.getSignatureAlgorithm(
				certs.getPrivateKey(), wsSignInfo.getAlgoritmo());

		String digestAlgOID = Util.getDigestAlgOid(wsSignInfo.getAlgoritmo());

		SignerInfo si = (SignerInfo) UtilBinarySign.createSignerInfo(issuerAndSerialNumber,
				authenticatedAttributes, signature,
				signatureAlgorithm);

		SET signerInfos = new SET();
		SET certificates = new SET();

		// A fresh signer set is used both for a first signature and for an inner one, because in
		// the inner case the earlier signers stay inside the wrapped content rather than beside
		// the new signer.
		if (signedData == null || wsSignInfo.isInner()) {

			log.writeTrace(30, "Borrando Firmantes");

			signerInfos.removeAllElements();
			certificates.removeAllElements();

			signerInfos.addElement(si);

			// The whole chain is embedded when it has at least two certificates; with zero or one
			// entries only the signing certificate goes in.
			if (listaCertificadosCadena != null
					&& listaCertificadosCadena.size() > 1) {
				for (int c = 0; c < listaCertificadosCadena.size(); c++) {
					certificates.addElement(Util
							.X509CertToMozillaCert((X509Certificate) listaCertificadosCadena
									.get(c)));
				}
			} else {
				certificates.addElement(cert);
			}
		} else {
			// Parallel co-signature: the existing signer and certificate sets are reused and
			// extended, so earlier SignerInfos remain and certificates already present may appear
			// twice.
			signerInfos = signedData.getSignerInfos();
			certificates = signedData.getCertificates();

			log.writeTrace(30, "Siempre añadimos el firmante, aunque este repetido.");
			
			signerInfos.addElement(si);

			if (listaCertificadosCadena != null
					&& listaCertificadosCadena.size() > 1) {

				for (int c = 0; c < listaCertificadosCadena.size(); c++) {
					certificates.addElement(Util
							.X509CertToMozillaCert((X509Certificate) listaCertificadosCadena
									.get(c)));
				}
			} else {
				certificates.addElement(cert);
			}
		}

		// Lists only this signer's digest algorithm, even when earlier signers are kept in
		// signerInfos.
		SET digestAlgorithms = new SET();
		digestAlgorithms.addElement(new AlgorithmIdentifier(
				new OBJECT_IDENTIFIER(digestAlgOID), null));

		// Chooses the encapsulated content: attached signatures carry the data or the earlier
		// SignedData, detached ones carry a data ContentInfo with no content or the earlier
		// content info.
		ContentInfo contentInfo = null;
		if (!wsSignInfo.isDetached()) {

			log.writeTrace(30, "Firma con datos adjuntos (no detached)");
			if (wsSignInfo.isInner()) {

				// Inner signing clears the shared nesting flag before the earlier SignedData is
				// wrapped as content.
				t_webSignerCore.anidado = false;
				log.writeTrace(30, "Firma inner");
				contentInfo = new ContentInfo(ContentInfo.SIGNED_DATA,
						signedData);

			} else {

				log.writeTrace(30, "Firma !inner (Paralela)");
				// With an earlier SignedData both sub-branches reuse its content info whatever the
				// flag says; only a first signature builds a new data ContentInfo from the request
				// bytes.
				if (!t_webSignerCore.anidado && signedData != null) {
					log.writeTrace(30, "Ya he tenido una firma anidada");
					contentInfo = signedData.getContentInfo();

				} else {

					if (signedData != null) {
						log.writeTrace(30,
								"SignedData != null y anidado=true");
						contentInfo = signedData.getContentInfo();
					} else {
						log.writeTrace(30,
								"Todavia no he tenido una firma anidada");
						contentInfo = new ContentInfo(
								(byte[]) wsSignInfo.getDataBytes());

						ByteArrayOutputStream os = new ByteArrayOutputStream();
						contentInfo.encode(os);
					}
				}
			}
		} else {
			if (wsSignInfo.isInner()) {

				t_webSignerCore.anidado = false;
				log.writeTrace(30, "Firma inner");
				contentInfo = new ContentInfo(ContentInfo.SIGNED_DATA,
						signedData);

			} else {
				// Detached parallel signing keeps the earlier content info only when the nesting
				// flag is false and an earlier SignedData exists; otherwise the content is
				// declared as data with no content.
				if (t_webSignerCore.anidado || signedData == null) {
					log.writeTrace(30,
							"Firma separada (detached) y todavia no anidado");
					contentInfo = new ContentInfo(ContentInfo.DATA, null);

				} else {
					log.writeTrace(30, "Firma separada (detached) y anidado");
					contentInfo = signedData.getContentInfo();

				}
			}
		}

		// The new SignedData carries no CRLs; it is wrapped in an outer signedData ContentInfo and
		// DER encoded, and those bytes are returned.
		signedData = new SignedData(digestAlgorithms, contentInfo,
				certificates, null, signerInfos);
		log.writeTrace(30, "Tras definir SignedData");

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		contentInfo = new ContentInfo(signedData);
		contentInfo.encode(os);
		byte[] cms = os.toByteArray();

		log.writeTrace(20, "Saliendo de sign_dataPKCS7");

		return cms;
	}

	/**
	 * Entry point for verifying PKCS7, CMS, S/MIME and CAdES input. Element 0 of the result is a
	 * one-entry summary Vector and elements 1 onward are per-level Vectors; on non-signedData
	 * input or any thrown error the result is just a summary with code -1. file, when non-null, is
	 * passed down to the level checks.
	 */
	public Vector verifyDataPKCS7_CMS_CADES(WSVerifyInfo wsVerifyInfo,
			File file) {
		log.writeTrace(20, "Entrando en verifyDataPKCS7_CMS_CADES");

		// Variable con el tipo de objeto y si es verificado.
		Vector verificacionFirma = new Vector();

		Vector listaCMSs = new Vector();
		// nivel counts levels from 1; level 1 decodes the request bytes, deeper levels use content
		// saved by the previous level.
		int nivel = 1;

		Vector verificacionFirmaNivel = new Vector();
		// The summary slot starts as -1 with a generic message and is overwritten at the end once
		// all levels are known.
		verificacionFirmaNivel.insertElementAt(new ResultVerifyLevelInfo(
				new Integer(-1), "Error desconocido"), 0);
		verificacionFirma.insertElementAt(verificacionFirmaNivel, 0);

		// Drives the loop: a level handler sets anidado false when no further nested SignedData
		// remains, and the error paths clear it as well.
		t_webSignerCore.anidado = true;

		while (t_webSignerCore.anidado) {
			// Each level starts as code 0 at index 0; handlers return their own Vector with the
			// nesting result at index 0 and signer entries after it.
			verificacionFirmaNivel = new Vector();
			verificacionFirmaNivel.insertElementAt(new ResultVerifyLevelInfo(
					new Integer(0), ""), 0);
			try {
				org.mozilla.jss.pkcs7.ContentInfo ci = null;
				EncapsulatedContentInfo ec = null;

				// En el primer nivel es un PKCS7SignedData, en los siguientes el PKCS7 guardado
				Object contenedorContentCMS = null;

				// The same bytes are parsed twice: by the tbscrypto PKCS7SignedData class, which
				// is passed on to the level checks, and as a JSS ContentInfo for the type test and
				// decoding.
				if (nivel == 1) {
					contenedorContentCMS = PKCS7SignedData.getInstance(wsVerifyInfo
							.getDataBytes());
					ci = (org.mozilla.jss.pkcs7.ContentInfo) ASN1Util
							.decode(org.mozilla.jss.pkcs7.ContentInfo
									.getTemplate(), wsVerifyInfo.getDataBytes());

					log.writeTrace(30, "Nivel es igual a 1");

				} else {
					// Deeper levels read what the previous level stored on the core; cont is
					// treated as a JSS pkcs7 ContentInfo if it is one and as an
					// EncapsulatedContentInfo otherwise.
					contenedorContentCMS = t_webSignerCore.contTBSCrypto;

					log.writeTrace(20, new StringBuilder()
							.append("Antes de ver el tipo :").append(
									t_webSignerCore.cont).toString());

					if (t_webSignerCore.cont instanceof org.mozilla.jss.pkcs7.ContentInfo) {
						log.writeTrace(30, "Tipo ContentInfo");
						ci = (org.mozilla.jss.pkcs7.ContentInfo) t_webSignerCore.cont;
					} else {
						log.writeTrace(30, "Tipo eContent");
						ec = (EncapsulatedContentInfo) t_webSignerCore.cont;
					}
				}

				log.writeTrace(30, "Nivel :" + nivel);
				log.writeTrace(30, "Anidado :" + t_webSignerCore.anidado);

				// Comprobación si es un SignedData
				if (!(ci != null && ci.getContentType().equals(
						new OBJECT_IDENTIFIER("1.2.840.113549.1.7.2")) || ec != null
						&& ec.getContentType().equals(
								new OBJECT_IDENTIFIER("1.2.840.113549.1.7.2")))) {

					// Input that is not signedData ends verification at once with only a -1
					// summary entry naming the type, and clears the flag.
					log.writeTrace(10, "El tipo de objeto a verficar no es un SignedData.");
					log.writeTrace(10, "El tipo de objeto a verficar es: "
							+ ci.getContentType());
					verificacionFirma = new Vector();
					verificacionFirmaNivel = new Vector();
					verificacionFirmaNivel.insertElementAt(
							new ResultVerifyLevelInfo(new Integer(-1),
									"El tipo de objeto a verficar no es un SignedData.\nEl tipo de objeto a verficar es: "
											+ ci.getContentType()), 0);
					verificacionFirma.insertElementAt(verificacionFirmaNivel, 0);

					t_webSignerCore.anidado = false;
					return verificacionFirma;
				}

				// PKCS7 requests use the JSS pkcs7 SignedData and the local level check; CMS,
				// S/MIME and CAdES requests decode a pkix.cms SignedData instead and go to the
				// core's helpers.
				if (wsVerifyInfo instanceof WSPKCS7VerifyInfo) {

					log.writeTrace(20, "Es un documento pkcs7");
					SignedData signedData = (SignedData) ci
							.getInterpretedContent();
					verificacionFirmaNivel = this.verifyPkcs7Level(
							wsVerifyInfo, signedData,
							(PKCS7SignedData) contenedorContentCMS, file);
					for (int l = 0; l < verificacionFirmaNivel.size(); l++) {
						log.writeTrace(
								30,
								"Resultado verificación: "
										+ ((ResultVerifyLevelInfo) verificacionFirmaNivel
												.elementAt(l))
												.getVerifyResult()
										+ ", "
										+ ((ResultVerifyLevelInfo) verificacionFirmaNivel
												.elementAt(l)).getError());
					}

				} else if (wsVerifyInfo instanceof WSCMSVerifyInfo
						| wsVerifyInfo instanceof WSSMIMEVerifyInfo
						| wsVerifyInfo instanceof WSCADESVerifyInfo) {

					if (wsVerifyInfo instanceof WSSMIMEVerifyInfo) {
						log.writeTrace(20, "Es un documento SMIME");
					} else if (wsVerifyInfo instanceof WSCMSVerifyInfo) {
						log.writeTrace(20, "Es un documento CMS");
					} else {
						log.writeTrace(20, "Es un documento CADES");
					}
					try {
						org.mozilla.jss.pkix.cms.SignedData signedData = null;

						// Level 1 decodes the whole request as a cms ContentInfo; later levels
						// decode the saved inner content with a SignedData template, taking raw
						// octets from an EncapsulatedContentInfo or the encoded content of a
						// ContentInfo.
						if (nivel == 1) {
							org.mozilla.jss.pkix.cms.ContentInfo aux1 = (org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util.decode(
									org.mozilla.jss.pkix.cms.ContentInfo
											.getTemplate(), wsVerifyInfo
											.getDataBytes());

							signedData = (org.mozilla.jss.pkix.cms.SignedData) aux1
									.getInterpretedContent();
						} else {

							org.mozilla.jss.pkix.cms.SignedData.Template tmp = new org.mozilla.jss.pkix.cms.SignedData.Template();
							log.writeTrace(30, "After definition tmp");

							ByteArrayInputStream bais = null;

							if (ec != null) {
								bais = new ByteArrayInputStream(ec.getContent()
										.toByteArray());
							} else {
								byte[] aux3 = ci.getContent().getEncoded();
								bais = new ByteArrayInputStream(aux3);
							}
							log.writeTrace(30, "Ater definition stream");

							signedData = (org.mozilla.jss.pkix.cms.SignedData) tmp
									.decode(bais);
							log.writeTrace(30, "Ater signedData");
						}

						// Empezamos a validar
						if (wsVerifyInfo instanceof WSCMSVerifyInfo
								|| wsVerifyInfo instanceof WSSMIMEVerifyInfo) {
							// S/MIME requests take the CMS helper path as well, cast to
							// WSCMSVerifyInfo.
							verificacionFirmaNivel = WebSignerCore.getInstance().t_cmsSignerHelper
									.verifyDataLevelCMS(
											(WSCMSVerifyInfo) wsVerifyInfo,
											signedData,
											(PKCS7SignedData) contenedorContentCMS,
											file);
						} else {
							// The CAdES helper takes an extra second argument, passed as null
							// here.
							verificacionFirmaNivel = WebSignerCore.getInstance().t_cadesSignerHelper
									.verifyDataLevelCADES(
											(WSCADESVerifyInfo) wsVerifyInfo,
											null, signedData,
											(PKCS7SignedData) contenedorContentCMS,
											file);
						}

					} catch (InvalidBERException e) {
						log.writeTrace(
								10,
								new StringBuilder()
										.append(
												"Error formato del documento incorrecto ")
										.append(e.getMessage()).append("\n")
										.toString());
						log.writeTrace(10, TBSException.getStackTrace(e));

						// A malformed nested structure becomes a -1 level result and ends the loop
						// after this level is recorded, unlike other errors, which return at once.
						verificacionFirmaNivel = new Vector();
						verificacionFirmaNivel.insertElementAt(
								new ResultVerifyLevelInfo(new Integer(-1),
										"Formato del documento incorrecto"), 0);
						t_webSignerCore.anidado = false;

					}
				}

			} catch (Throwable e) {
				log.writeTrace(10, "throwable: ");
				log
						.writeTrace(10, TBSException.getStackTrace(e));

				// Any other failure discards all levels already gathered and returns only a -1
				// summary holding the exception message.
				verificacionFirma = new Vector();
				verificacionFirmaNivel = new Vector();
				verificacionFirmaNivel.insertElementAt(
						new ResultVerifyLevelInfo(new Integer(-1),
								"Exception " + e.getMessage()), 0);
				verificacionFirma.insertElementAt(verificacionFirmaNivel, 0);
				t_webSignerCore.anidado = false;

				return verificacionFirma;
			}

			// If the nesting result at index 0 is 0, the first signer entry with a non-zero code
			// replaces it with -1 and that signer's error text. Example: [(0,""),(0,"A"),(2,"B")]
			// becomes [(-1,"B"),(0,"A"),(2,"B")].
			log.writeTrace(30, "Antes de comprobar firmantes");
			// se comprueba que la 0 (anidamiento) y 1 (firmantes) sea correcta
			if (((ResultVerifyLevelInfo) verificacionFirmaNivel.elementAt(0))
					.getVerifyResult().intValue() == 0) {
				log.writeTrace(30, "Primera verificacion OK!!");
				for (int i = 1; i < verificacionFirmaNivel.size(); i++) {
					if (!(((ResultVerifyLevelInfo) verificacionFirmaNivel
							.elementAt(i)).getVerifyResult().intValue() == 0)) {
						verificacionFirmaNivel.setElementAt(
								new ResultVerifyLevelInfo(new Integer(-1),
										((ResultVerifyLevelInfo) verificacionFirmaNivel
												.elementAt(i)).getError()), 0);

						log.writeTrace(10, "verificacion incorrecta!!");
						break;
					} else {
						log.writeTrace(30, "Verificacion OK, nivel " + i);
					}
				}
			}

			// Levels are appended after the summary, so level n ends up at index n.
			verificacionFirma.addElement(verificacionFirmaNivel);

			log.writeTrace(30,
					"After resultadoVerificacion.addElement(resultadoVerificacionNivel)");
			nivel++;
		}

		// Leaves the shared flag true once the loop has ended; the signing code reads this flag
		// when choosing content.
		t_webSignerCore.anidado = true;

		// bucle para comprobar si cada nivel está OK
		boolean verifyError = false;
		// The summary takes the first failing level's message with code -1, or becomes code 0 with
		// an empty message when every level has 0 at index 0.
		for (int j = 1; j < verificacionFirma.size(); j++) {
			verificacionFirmaNivel = (Vector) verificacionFirma.elementAt(j);
			if (((ResultVerifyLevelInfo) verificacionFirmaNivel.elementAt(0))
					.getVerifyResult().intValue() != 0) {
				verifyError = true;
				Vector nivelError = new Vector();
				nivelError
						.addElement(new ResultVerifyLevelInfo(
								new Integer(-1),
								((ResultVerifyLevelInfo) verificacionFirmaNivel
										.elementAt(0)).getError()));
				verificacionFirma.setElementAt(nivelError, 0);
				break;
			}
		}
		if (!verifyError) {
			log.writeTrace(30, "No ha habido errores!!!");
			verificacionFirmaNivel = new Vector();
			verificacionFirmaNivel.addElement(new ResultVerifyLevelInfo(
					new Integer(0), ""));
			verificacionFirma.setElementAt(verificacionFirmaNivel, 0);
		}

		log.writeTrace(20, "Saliendo de verifyDataPKCS7_CMS_CADES");

		return verificacionFirma;
	}

	/**
	 * Checks one PKCS7 SignedData level: saves its content for the next level, decides whether
	 * content is embedded, then checks each SignerInfo for integrity, certificate presence, key
	 * usage, validity, chain and signature. Index 0 of the result is the nesting result and signer
	 * i's code and subject name go in at index i + 1, while each failure also inserts a -1 in
	 * front.
	 */
	private Vector verifyPkcs7Level(WSVerifyInfo wsVerifyInfo,
			SignedData signedData, PKCS7SignedData cmsObj, File file)
			throws Throwable {
		log.writeTrace(20, "Entrando en verifyDataLevelPKCS7");

		// Valor de retorno del proceso
		Vector verificacionFirmaNivel = new Vector();
		verificacionFirmaNivel.insertElementAt(new ResultVerifyLevelInfo(
				new Integer(0), ""), 0);

		// Variables para el proceso de verificación
		boolean attachedFlag = false;
		// attachedFlag is set true when the data content is absent, so the signed bytes must come
		// from detached data or the file; signedData2 holds the embedded bytes otherwise.
		byte[] signedData2 = null;

		SET signerInfos = null;
		SET asn1Certificates = null;

		// ===================================================================
		// Obtenemos el contentInfo del signedData y lo guardamos para el
		// siguiente nivel de anidamiento
		// ===================================================================
		log.writeTrace(20, "Obtengo el contentInfo del signedData principal");

		// Stored before any check so the caller's next iteration can read them; contTBSCrypto
		// holds the data of the tbscrypto object for that next level.
		ContentInfo contentInfo = signedData.getContentInfo();
		t_webSignerCore.cont = contentInfo;
		t_webSignerCore.contTBSCrypto = (PKCS7) cmsObj.getData();
		log.writeTrace(30, "He Obtenido el contentInfo del signedData principal");

		// Without a content info the attachment cannot be decided; the -1 goes in front of the
		// initial 0, giving [(-1),(0)].
		if (contentInfo == null) {
			log.writeTrace(10, "No se puede verificar si el pkcs7 es attached o no.! ");
			verificacionFirmaNivel.insertElementAt(
					new ResultVerifyLevelInfo(new Integer(-1), ""), 0);
			// 0 Anidamiento
			return verificacionFirmaNivel;
		}

		if (contentInfo.getContentType().equals(
				new OBJECT_IDENTIFIER("1.2.840.113549.1.7.1"))) {
			// Plain data content is the innermost level, so clearing the flag makes the caller's
			// loop stop after this level.
			t_webSignerCore.anidado = false;

			// Embedded data is extracted as OCTET STRING bytes for the signature check; a BER
			// error returns a lone -1.
			if (contentInfo.hasContent()) {

				attachedFlag = false;
				log.writeTrace(30, "El pkcs7 es de tipo Attached, obtengo los datos del SignedData");

				try {
					OCTET_STRING ostr = (OCTET_STRING) contentInfo
							.getInterpretedContent();

					signedData2 = ostr.toByteArray();

				} catch (InvalidBERException e) {
					log.writeTrace(10, String.valueOf(e.getMessage()));
					log.writeTrace(10, TBSException.getStackTrace(e));
					verificacionFirmaNivel = new Vector();
					verificacionFirmaNivel.insertElementAt(
							new ResultVerifyLevelInfo(new Integer(-1), ""), 0);
					// 0 Anidamiento
					return verificacionFirmaNivel;
				}
			} else {
				attachedFlag = true;
				log.writeTrace(30, "El pkcs7 es de tipo Detached.");
			}

		} else if (contentInfo.getContentType().equals(
				new OBJECT_IDENTIFIER("1.2.840.113549.1.7.2"))) {

		} else {
			// Nested signedData content and any other type leave the flag as the caller set it, so
			// the loop goes on into the saved content info.
			log.writeTrace(30, "Pkcs7 con firmante multiple en serie.");
		}

		// ===================================================================
		// Obtenemos los firmantes y los certificados:
		// ===================================================================
		signerInfos = signedData.getSignerInfos();
		asn1Certificates = signedData.getCertificates();

		// ===================================================================
		// Ahora se deben recuperar los certificados de los firmantes
		// ===================================================================
		Vector certPublicDB = new Vector();

		// Every known certificate including CAs; this set backs the signer lookup and the chain
		// check below and may be null or empty.
		certPublicDB = WebSignerCore.keyStoreManager
				.getCertificateStructure("ALLWITHCAS");

		if (certPublicDB != null) {
			log.writeTrace(30, "Numero de certificados publicos: "
					+ certPublicDB.size());
		} else {
			log.writeTrace(30, "Numero de certificados publicos: 0");
		}

		// ===================================================================
		// Vamos a comprobar firmantes para ver su integridad
		// ===================================================================
		log.writeTrace(30, "Pkcs7 comienzo a comprobar firmantes.");
		if (signerInfos != null && signerInfos.size() > 0) {
			for (int i = 0; i < signerInfos.size(); i++) {
				log.writeTrace(30, "Pkcs7 firmante numero: " + i);

				SignerInfo signerInfo = (SignerInfo) signerInfos.elementAt(i);
				// ===================================================================
				// Se debe chequear la integridad de la firma (valores de SigBn
				// y de autenticate atributes)
				// ===================================================================

				int res;
				// checkSignAndIntegrity is told whether a file was supplied; a non-zero result is
				// recorded for the signer and no further checks run for it.
				if (file != null) {
					res = UtilBinarySign.checkSignAndIntegrity(true, wsVerifyInfo, signedData,
							cmsObj, signerInfo, file);
				} else {
					res = UtilBinarySign.checkSignAndIntegrity(false, wsVerifyInfo, signedData,
							cmsObj, signerInfo, file);
				}

				// Si se produce error en la validación completa se devuelve el
				// error

				if (res != 0) {
					verificacionFirmaNivel.insertElementAt(
							new ResultVerifyLevelInfo(new Integer(res), ""),
							i + 1);
					// 0 Anidamiento
					verificacionFirmaNivel.insertElementAt(
							new ResultVerifyLevelInfo(new Integer(-1), ""), 0);
				} else {
					// The signer certificate is looked up by issuer and serial first among the
					// certificates embedded in the SignedData, then in the local store; finding it
					// in neither gives code -5.
					Certificate cert = null;
					if (asn1Certificates != null) {
						cert = Util.findCertificate(signerInfo
								.getIssuerAndSerialNumber(), asn1Certificates);
						log.writeTrace(30, "After findCertificate");

					}

					if (cert == null) {
						log.writeTrace(30, "No se ha encontrado certificado para el firmante, buscamos en el navegador! ");

						if (certPublicDB != null && certPublicDB.size() > 0) {
							cert = (Certificate) Util.findCertificate(
									signerInfo.getIssuerAndSerialNumber(),
									certPublicDB);
							if (cert == null) {
								verificacionFirmaNivel
										.insertElementAt(
												new ResultVerifyLevelInfo(
														new Integer(-5), ""),
												i + 1);
								verificacionFirmaNivel.insertElementAt(
										new ResultVerifyLevelInfo(
												new Integer(-1), ""), 0);
								continue;
							}
						} else {
							verificacionFirmaNivel.insertElementAt(
									new ResultVerifyLevelInfo(new Integer(-5),
											""), i + 1);
							verificacionFirmaNivel.insertElementAt(
									new ResultVerifyLevelInfo(new Integer(-1),
											""), 0);
							continue;
						}
					}

					X509Certificate xcert = Util.CertificateToX509(cert);

					// Comprobamos el uso del certificado
					if (!Util.certificateSignUse(cert)) {

						// Si no puede ser usado el certificado también
						// generamos un error
						log.writeTrace(20, "Certificado no permitido para la verficación de la firma digital");
						// Code 7 with the subject DN marks a certificate that
						// Util.certificateSignUse rejects for signing.
						verificacionFirmaNivel
								.insertElementAt(new ResultVerifyLevelInfo(
										new Integer(7),
										xcert.getSubjectDN().getName()), i + 1);
						// 0 Anidamiento
						verificacionFirmaNivel.insertElementAt(
								new ResultVerifyLevelInfo(new Integer(-1), ""),
								0);
						continue;
					}

					// Verificamos la validez del certificado
					// Si quieren lo validamos
					if (wsVerifyInfo.isVerifyCertValidity()) {
						// Expiry is only checked on request; failure gives code 2.
						log.writeTrace(20, "Verificamos validez de certificado");
						if (!Util.certificateValidity(cert)) {
							// Si no es válido generamos el error
							log.writeTrace(20, "El certificado está caducado y no se puede verficar");
							verificacionFirmaNivel.insertElementAt(
									new ResultVerifyLevelInfo(new Integer(2),
											xcert.getSubjectDN().getName()),
									i + 1);
							// 0 Anidamiento
							verificacionFirmaNivel.insertElementAt(
									new ResultVerifyLevelInfo(new Integer(-1),
											""), 0);
							continue;
						}
					}

					log.writeTrace(30, "cert != null");

					boolean cadenaOK = false;

					Vector asn1Certificates2 = null;
					// Embedded certificates are wrapped as CertificateStructureInfo entries
					// indexed by position and with no key or store, so they can be searched with
					// the same helpers as the local store and passed to trustedCertChain beside
					// it.
					if (asn1Certificates != null) {
						asn1Certificates2 = new Vector();

						for (int alias = 0; alias < asn1Certificates.size(); alias++) {
							X509Certificate embedded = Util.CertificateToX509((Certificate) asn1Certificates.elementAt(alias));
							StructureCertificates auxStruct2 = new StructureCertificates(
									embedded, null, null);
							CertificateStructureInfo cs2 = new CertificateStructureInfo(
									auxStruct2, alias);
							asn1Certificates2.add(cs2);
						}

					}

					// Cadena de certificacion
					if (!wsVerifyInfo.isVerifyCertChain()) {
						// Skipping the chain check counts as success; when it is requested but the
						// local store is null or empty, cadenaOK stays false.
						log.writeTrace(30,"No se ha encontrado la cadena de certificación o no se encontró ninguna CA de confianza");
						cadenaOK = true;
					} else {
						// Comprobamos la cadena de certificacion

						if (certPublicDB != null && certPublicDB.size() > 0) {
							// The chain is only evaluated if the signer certificate is found as a
							// structure in the local store or, failing that, among the embedded
							// ones.
							StructureCertificates cstmp = Util.findStructure(
									xcert, certPublicDB);
							if (cstmp == null && asn1Certificates != null) {
								cstmp = Util.findStructure(xcert,
										asn1Certificates2);
							}

							if (cstmp != null) {
								cadenaOK = AbstractKeyStore.trustedCertChain(
										certPublicDB, asn1Certificates2, xcert);
								log.writeTrace(20, "Resultado de trustedCertChain: "
														+ cadenaOK);
							} else {
								cadenaOK = false;
							}

						}
					}
					// Si no hay cadena de confianza devolvemos el error
					if (!cadenaOK) {
						log.writeTrace(10,"No se ha encontrado la cadena de certificación o no se encontró ninguna CA de confianza");
						// A chain failure records -2 for the signer now; the signature check still
						// runs and may turn it into -3 below.
						verificacionFirmaNivel.insertElementAt(
								new ResultVerifyLevelInfo(new Integer(-2),
										xcert.getSubjectDN().getName()), i + 1);

					}

					// The verifying structure comes from the local key store when it knows the
					// issuer and serial; otherwise it is taken from the embedded certificates and
					// given a new SignatureKeyStore.
					StructureCertificates auxStruct = null;
					auxStruct = WebSignerCore.keyStoreManager
							.getCertificateStructure(signerInfo
									.getIssuerAndSerialNumber());

					if (auxStruct == null && asn1Certificates2 != null) {
						Vector auxStructList = new Vector();
						for (int toList = 0; toList < asn1Certificates2.size(); toList++) {
							CertificateStructureInfo cs2 = (CertificateStructureInfo) asn1Certificates2
									.get(toList);
							auxStructList.add(cs2.getStructureCertificate());
						}
						auxStruct = WebSignerCore.keyStoreManager
								.getCertificateStructure(signerInfo
										.getIssuerAndSerialNumber(),
										auxStructList);

						SignatureKeyStore sginatureKeyStore = new SignatureKeyStore();
						auxStruct.setKeyStore(sginatureKeyStore);
					}

					// Comprobamos la firma
					Integer resultadoVerificacionCertNivel = null;
					// With no embedded content the signed bytes come from the file when no
					// detached data was set, otherwise from the detached data bytes, and isByHash
					// is forwarded with them; embedded content is always verified as full data.
					if (attachedFlag) {

						
						InputStream theFile = null;
						if (wsVerifyInfo.getDetachedData() == null) {
							theFile = new FileInputStream(file);
						} else {
							wsVerifyInfo.isByHash();

							byte[] bytesFirmados = wsVerifyInfo
									.getDetachedDataBytes();

							theFile = new ByteArrayInputStream(bytesFirmados);

						}

						resultadoVerificacionCertNivel = new Integer(verifyCert(
								auxStruct, theFile, signerInfo, attachedFlag, wsVerifyInfo.isByHash()));
					} else {
						InputStream theFile = null;

						// theFile stays null when the content was not plain data, as on a nested
						// signedData level.
						if (signedData2 != null) {
							theFile = new ByteArrayInputStream(
									signedData2);
						}
						resultadoVerificacionCertNivel = new Integer(
								verifyCert(auxStruct, theFile, signerInfo,
										attachedFlag, false));
					}
					// A -1 signature result with a bad chain overwrites the -2 entry at i + 1 with
					// -3; a bad chain alone keeps -2; only with a good chain is the verify result
					// itself stored with the subject DN. Both failure cases put -1 in front.
					if (resultadoVerificacionCertNivel.intValue() == -1
							&& !cadenaOK) {

						verificacionFirmaNivel.setElementAt(
								new ResultVerifyLevelInfo(
										new Integer(-3),
										xcert.getSubjectDN().getName()), i + 1);

						// 0 Anidamiento
						verificacionFirmaNivel.insertElementAt(
								new ResultVerifyLevelInfo(new Integer(-1), ""),
								0);
					} else if (!cadenaOK) {
						// 0 Anidamiento
						verificacionFirmaNivel.insertElementAt(
								new ResultVerifyLevelInfo(new Integer(-1), ""),
								0);
					} else {
						log.writeTrace(30, "El resultado de la firma "
										+ i
										+ " es: "
										+ resultadoVerificacionCertNivel
												.intValue());
						verificacionFirmaNivel
								.insertElementAt(
										new ResultVerifyLevelInfo(
												resultadoVerificacionCertNivel,
												xcert.getSubjectDN().getName()),
										i + 1);
					}

				}
			}
		} else { // No hay firmantes
			// A level without signers fails with a lone -1 entry.
			log.writeTrace(10, "El pkcs7 no tiene firmantes.");
			verificacionFirmaNivel = new Vector();
			verificacionFirmaNivel.insertElementAt(new ResultVerifyLevelInfo(
					new Integer(-1), ""), 0);
			return verificacionFirmaNivel;
		}

		log.writeTrace(20, "Saliendo de verifyDataLevelPKCS7");

		return verificacionFirmaNivel;
	}

	/**
	 * Delegates to keyStoreManager.verify and returns its code unchanged; the level check treats
	 * -1 specially when the chain also failed.
	 */
	public int verifyCert(StructureCertificates cs, InputStream is,
			SignerInfo sinfo, boolean attachedFlag, boolean isByHash) throws Exception {
		return WebSignerCore.keyStoreManager.verify(cs, is,
				sinfo, attachedFlag, isByHash);
	}

	/**
	 * Builds the DER DigestInfo for a digest: the digest algorithm OID of signatureAlgorithm with
	 * null parameters, followed by the digest as an OCTET STRING.
	 */
	public byte[] createDigestInfo(byte[] digest, SignatureAlgorithm signatureAlgorithm)
			throws NoSuchAlgorithmException, IOException {

		OCTET_STRING digestOstr = new OCTET_STRING(digest);

		AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(signatureAlgorithm.getDigestAlg().toOID(), null);
		DigestInfo digestInfo = new DigestInfo(digestAlgId, digestOstr);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		digestInfo.encode(baos);

		return baos.toByteArray();
	}
}
