/*
 * Requests RFC 3161 time stamps from a TSA over HTTP and verifies time-stamp tokens, reporting
 * each outcome as a ResultInfo with a message key rather than throwing. generateTimeStampS hashes
 * the Base64 data, builds a TimeStampReq with a random nonce and sends it through post. It then
 * checks the returned TSTInfo against the request and hands the token to verifyTimeStampS.
 * verifyTimeStampS parses the token with readToken and readTSTInfo and finds the signer
 * certificate with getSignerChain and isSigner. It then runs its checks in a fixed order and stops
 * at the first failure. Settings come from the Properties given to the constructor, and per-call
 * parameters take precedence for URL, digest algorithm and policy.
 */
package selnezo.libs.com.quarenia.commoncomponent.imp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.iface.TimeStampEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.AlgorithmInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.TimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonCertValidationUtilities;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonUtilProperties;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

/**
 * Motor de sellos de tiempo RFC 3161: peticiones a la TSA por HTTP (POST de un
 * <code>TimeStampReq</code>, respuesta <code>TimeStampResp</code>) y verificaci&oacute;n de los sellos
 * (firma CMS del <code>TSTInfo</code>, atributo ESS signingCertificate, uso de clave de la TSA,
 * validez de su certificado y, si el motor de certificados tiene almac&eacute;n de confianza, que su cadena
 * llegue a &eacute;l, integridad de los datos y pol&iacute;tica).
 */
public class TimeStampEngineImpl implements TimeStampEngineIface {

	/** Clave de la URL de la TSA */
	public static final String TSA_URL_KEY = "selnezo.libs.com.quarenia.commoncomponent.timestamp.tsa.url";

	/** Clave del OID de la pol&iacute;tica de la TSA que se solicita y se comprueba */
	public static final String TSA_POLICY_KEY = "selnezo.libs.com.quarenia.commoncomponent.timestamp.tsa.policy";

	/** Clave del usuario de la TSA (autenticaci&oacute;n Basic) */
	public static final String TSA_USER_KEY = "selnezo.libs.com.quarenia.commoncomponent.timestamp.tsa.user";

	/** Clave de la contrase&ntilde;a del usuario de la TSA */
	public static final String TSA_PASSWORD_KEY = "selnezo.libs.com.quarenia.commoncomponent.timestamp.tsa.password";

	/** Clave del identificador del algoritmo de resumen por defecto (15 SHA-256) */
	public static final String DIGEST_ALGORITHM_KEY = "selnezo.libs.com.quarenia.commoncomponent.timestamp.digest.algorithm";

	/** Clave del tiempo m&aacute;ximo de conexi&oacute;n (ms) */
	public static final String CONNECT_TIMEOUT_KEY = "selnezo.libs.com.quarenia.commoncomponent.timestamp.connect.timeout";

	/** Clave del tiempo m&aacute;ximo de lectura (ms) */
	public static final String READ_TIMEOUT_KEY = "selnezo.libs.com.quarenia.commoncomponent.timestamp.read.timeout";

	/** Clave de la lista de protocolos permitidos */
	private static final String SECURE_PROTOCOLS_KEY = "selnezo.libs.com.quarenia.commoncomponent.secure.protocols";

	/** Uso extendido de clave id-kp-timeStamping */
	private static final String ID_KP_TIMESTAMPING = "1.3.6.1.5.5.7.3.8";

	/** Extensi&oacute;n ExtendedKeyUsage */
	private static final String EXTENDED_KEY_USAGE = "2.5.29.37";

	/** OID de SHA-1 */
	private static final String SHA1_OID = "1.3.14.3.2.26";

	/** Algoritmo de resumen por defecto (SHA-256) */
	private static final int DEFAULT_DIGEST_ALGORITHM = 15;

	/** Proveedor con el que se verifican las firmas CMS */
	private static final Provider BC = new BouncyCastleProvider();

	/** Log */
	private static Log log = UtilLogs.getLog(TimeStampEngineImpl.class);

	/** Configuraci&oacute;n */
	private final Properties properties;

	/** Generador de los valores aleatorios (nonce) */
	private final SecureRandom random = new SecureRandom();

	/**
	 * Constructor.
	 *
	 * @param properties Configuraci&oacute;n del componente
	 */
	public TimeStampEngineImpl(Properties properties) {
		// A null configuration is replaced by an empty one, so every later property lookup falls
		// back to its default or to null instead of failing.
		this.properties = (properties != null) ? properties : new Properties();
	}

	/**
	 * Every failure path returns a result whose ResultInfo carries an error key built by error().
	 * Exceptions are caught at the end, so callers never see them thrown. On success the token is
	 * returned in Base64 together with the verification result.
	 */
	public ResultGenerateTimeStampInfo generateTimeStampS(ParamsGenerateTimeStampInfo params) {
		log.writeTrace(20, "Entrando en generateTimeStampS");
		ResultGenerateTimeStampInfo result = new ResultGenerateTimeStampInfo();
		try {
			if (params == null || params.getDataToStampEncodedInBase64() == null) {
				result.setResultInfo(error("COMMONCOMPONENT_GTS_NDAT", null));
				return result;
			}
			// The MIME decoder accepts line breaks and ignores characters outside the Base64
			// alphabet. Bad padding makes it throw, which ends in the generic
			// COMMONCOMPONENT_GTS_ERR.
			byte[] data = Base64.getMimeDecoder().decode(params.getDataToStampEncodedInBase64());

			// A URL in the parameters wins over the configured one. An empty parameter string is
			// not replaced by the property and is rejected just below.
			String url = (params.getTsaUrl() != null) ? params.getTsaUrl() : CommonUtilProperties.getPropertyAsString(properties, TSA_URL_KEY);
			if (url == null || url.length() == 0) {
				result.setResultInfo(error("COMMONCOMPONENT_GTS_URL", null));
				return result;
			}
			// The protocol check through Util.checkUrlVulnerability runs only when the
			// secure-protocols property is configured; without it the URL is used as given.
			if (CommonUtilProperties.getPropertyAsString(properties, SECURE_PROTOCOLS_KEY) != null && !Util.checkUrlVulnerability(properties, url)) {
				result.setResultInfo(error("COMMONCOMPONENT_GTS_PROT", url));
				return result;
			}

			// The digest is chosen from the explicit parameter, then the configured id, then 15.
			// For example, with neither set, id 15 is looked up in the provider engine and must
			// come back with algorithm type 3, or the request is refused with
			// COMMONCOMPONENT_GTS_ALG.
			int algId = (params.getDigestAlgorithm() != null) ? params.getDigestAlgorithm().intValue()
					: CommonUtilProperties.getPropertyAsInt(properties, DIGEST_ALGORITHM_KEY, DEFAULT_DIGEST_ALGORITHM);
			AlgorithmInfo algorithm = CommonComponent.getProviderEngineIface().getAlgorithm(Long.valueOf(algId));
			if (algorithm == null || algorithm.getAlgType() != 3) {
				result.setResultInfo(error("COMMONCOMPONENT_GTS_ALG", Integer.toString(algId)));
				return result;
			}
			// The hash is computed by algorithm name through the installed providers, and the same
			// bytes are later compared with the imprint the TSA returns.
			byte[] digest = MessageDigest.getInstance(algorithm.getAlgName()).digest(data);

			// An empty or absent policy means no reqPolicy is sent and no policy check is made on
			// the answer.
			String policy = (params.getTsaPolicy() != null) ? params.getTsaPolicy() : CommonUtilProperties.getPropertyAsString(properties, TSA_POLICY_KEY);
			// A 63-bit nonce is always non-negative and below 2^63, so its DER INTEGER needs at
			// most 8 bytes. It ties the response to this request and is compared after the reply
			// arrives.
			BigInteger nonce = new BigInteger(63, random);
			// The hash algorithm identifier carries explicit NULL parameters. When certReq is
			// false the TSA may leave out its certificate, and the verification run below then
			// fails with COMMONCOMPONENT_VTS_NCERT because getSignerChain finds none.
			TimeStampReq request = new TimeStampReq(
					new MessageImprint(new AlgorithmIdentifier(new DERObjectIdentifier(algorithm.getOid()), DERNull.INSTANCE), digest),
					(policy == null || policy.length() == 0) ? null : new DERObjectIdentifier(policy),
					new DERInteger(nonce),
					params.getCertReq() ? DERBoolean.TRUE : DERBoolean.FALSE,
					null);

			log.writeTrace(30, "Solicitando sello de tiempo a " + url);
			// Network failures and any non-200 HTTP status surface as IOException and are reported
			// as COMMONCOMPONENT_GTS_CON.
			byte[] responseBytes = post(url, request.getDEREncoded());

			TimeStampResp response = TimeStampResp.getInstance(ASN1Object.fromByteArray(responseBytes));
			int status = response.getStatus().getStatus().intValue();
			// RFC 3161 statuses 0 (granted) and 1 (granted with modifications) carry a token.
			// Anything else is a rejection, reported with the status number and the first
			// free-text string if the TSA sent one.
			if (status != 0 && status != 1) {
				String text = (response.getStatus().getStatusString() != null) ? response.getStatus().getStatusString().getStringAt(0).getString() : "";
				result.setResultInfo(error("COMMONCOMPONENT_GTS_REJ", status + " " + text));
				return result;
			}
			ContentInfo token = response.getTimeStampToken();
			// A granted status without a token is still treated as a bad response.
			if (token == null) {
				result.setResultInfo(error("COMMONCOMPONENT_GTS_RESP", null));
				return result;
			}
			TSTInfo tstInfo = readTSTInfo(new CMSSignedData(token));
			// The nonce must come back unchanged, and a missing nonce is rejected too, so a token
			// answering some other request is not accepted.
			if (tstInfo.getNonce() == null || !nonce.equals(tstInfo.getNonce().getValue())) {
				result.setResultInfo(error("COMMONCOMPONENT_GTS_NONCE", null));
				return result;
			}
			MessageImprint imprint = tstInfo.getMessageImprint();
			// The imprint must match both the algorithm OID and the digest bytes sent. A TSA that
			// hashed with another algorithm fails here even if its hash is correct.
			if (!algorithm.getOid().equals(imprint.getHashAlgorithm().getObjectId().getId()) || !Arrays.equals(digest, imprint.getHashedMessage())) {
				result.setResultInfo(error("COMMONCOMPONENT_GTS_IMPR", null));
				return result;
			}
			// The policy is compared only when one was requested; an empty or absent requested
			// policy accepts whatever the TSA used.
			if (policy != null && policy.length() > 0 && !policy.equals(tstInfo.getPolicy().getId())) {
				result.setResultInfo(error("COMMONCOMPONENT_GTS_POL", tstInfo.getPolicy().getId()));
				return result;
			}

			// The DER token, not the whole response, is what gets returned and verified.
			String tokenB64 = Base64.getEncoder().encodeToString(token.getDEREncoded());
			ParamsVerifyTimeStampInfo verifyParams = new ParamsVerifyTimeStampInfo();
			verifyParams.setTimeStamp(tokenB64);
			verifyParams.setOriginalDataSentToTimeStampEncodedInBase64(params.getDataToStampEncodedInBase64());
			// Integrity is checked again against the original data. The client-policy check is off
			// because the requested policy was already compared above. This run adds the
			// signature, certificate and trust checks that the local nonce and imprint tests do
			// not cover.
			verifyParams.setCheckIntegrity(true);
			verifyParams.setVerifyAgainstTsaClientPolicy(false);
			ResultVerifyTimeStampInfo verifyResult = verifyTimeStampS(verifyParams);

			// The token and verification result are set before the error decision, so a caller
			// receives the token even when verification fails with COMMONCOMPONENT_GTS_VER.
			result.setTimeStamp(tokenB64);
			result.setResultVerifyTimeStampInfo(verifyResult);
			if (verifyResult.getResultInfo().getError())
				result.setResultInfo(error("COMMONCOMPONENT_GTS_VER", verifyResult.getResultInfo().getMessage()));
			else
				result.setResultInfo(new ResultInfo(false, "", ""));
		} catch (IOException e) {
			log.writeTrace(10, "Error de comunicacion con la TSA: " + TBSException.getStackTrace(e));
			result.setResultInfo(error("COMMONCOMPONENT_GTS_CON", e.getMessage()));
		} catch (Exception e) {
			log.writeTrace(10, "Error solicitando el sello de tiempo: " + TBSException.getStackTrace(e));
			result.setResultInfo(error("COMMONCOMPONENT_GTS_ERR", e.toString()));
		}
		log.writeTrace(20, "Saliendo de generateTimeStampS: " + result.getResultInfo());
		return result;
	}

	/**
	 * Checks run in a fixed order, and the first failure sets the error and returns. Once the
	 * TSTInfo is parsed the result already holds its TimeStampInfo, so later failures still expose
	 * the stamp's data and, after getSignerChain, its certificate chain.
	 */
	public ResultVerifyTimeStampInfo verifyTimeStampS(ParamsVerifyTimeStampInfo params) {
		log.writeTrace(20, "Entrando en verifyTimeStampS");
		ResultVerifyTimeStampInfo result = new ResultVerifyTimeStampInfo();
		try {
			if (params == null || params.getTimeStamp() == null || params.getTimeStamp().trim().length() == 0) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_NTS", null));
				return result;
			}
			// The input may be a bare token or a full TimeStampResp, and readToken tells them
			// apart. A response that carries no token yields null here.
			ContentInfo token = readToken(Base64.getMimeDecoder().decode(params.getTimeStamp().trim()));
			if (token == null || !PKCSObjectIdentifiers.signedData.equals(token.getContentType())) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_FMT", null));
				return result;
			}
			CMSSignedData signedData = new CMSSignedData(token);
			TSTInfo tstInfo = readTSTInfo(signedData);
			if (tstInfo == null) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_FMT", null));
				return result;
			}
			TimeStampInfo info = toTimeStampInfo(tstInfo);
			result.setTimeStampInfo(info);

			// Exactly one SignerInfo is accepted; zero or several are a format error.
			Collection signers = signedData.getSignerInfos().getSigners();
			if (signers.size() != 1) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_FMT", null));
				return result;
			}
			SignerInformation signer = (SignerInformation) signers.iterator().next();

			// The chain is rebuilt from the raw SignedData certificate set with the signer's
			// certificate first, so chain[0] is the TSA certificate.
			X509Certificate[] chain = getSignerChain(SignedData.getInstance(token.getContent()), signer);
			if (chain == null) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_NCERT", null));
				return result;
			}
			X509Certificate tsaCert = chain[0];
			info.setTsaX509CertificateChain(chain);

			// The CMS signature, covering its signed attributes, is verified with the TSA key
			// through the BouncyCastle provider before any certificate-level check runs.
			if (!signer.verify(tsaCert.getPublicKey(), BC)) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_FIRMA", null));
				return result;
			}
			// The ESS attribute binds the signature to this exact certificate by its hash, so
			// another certificate with the same key does not pass.
			if (!isSigningCertificate(signer, tsaCert)) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_SCERT", null));
				return result;
			}
			// The TSA certificate must list id-kp-timeStamping in an extended key usage extension
			// that is marked critical. A non-critical extension with the right purpose is
			// rejected.
			List eku = tsaCert.getExtendedKeyUsage();
			if (eku == null || !eku.contains(ID_KP_TIMESTAMPING) || tsaCert.getCriticalExtensionOIDs() == null
					|| !tsaCert.getCriticalExtensionOIDs().contains(EXTENDED_KEY_USAGE)) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_USO", tsaCert.getSubjectX500Principal().getName()));
				return result;
			}
			// Validity is checked at the caller's base date when given, otherwise at the stamp's
			// own generation time, so an old stamp whose TSA certificate has since expired still
			// passes. Expiry and not-yet-valid both map to COMMONCOMPONENT_VTS_CAD.
			Date checkDate = (params.getDateBaseTimeLine() != null) ? params.getDateBaseTimeLine() : info.getTimeStampGenerationDate();
			try {
				tsaCert.checkValidity(checkDate);
			} catch (CertificateExpiredException e) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_CAD", tsaCert.getSubjectX500Principal().getName()));
				return result;
			} catch (CertificateNotYetValidException e) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_CAD", tsaCert.getSubjectX500Principal().getName()));
				return result;
			}
			// Con almacen de confianza en el motor de certificados, la cadena de la TSA tiene que llegar a el
			TbscryptoKS trustKS = CommonComponent.getCertInfoEngineIface().getConfidenceKeyStore();
			// Without a trust store this step is skipped. With one, chainsToTrustKS walks from the
			// TSA certificate through the other certificates in any order until one is in the
			// store or signed by a stored certificate.
			if (trustKS != null && !CommonCertValidationUtilities.chainsToTrustKS(trustKS, tsaCert, chain)) {
				result.setResultInfo(error("COMMONCOMPONENT_VTS_CONF", tsaCert.getSubjectX500Principal().getName()));
				return result;
			}

			// The integrity check hashes the original data with the algorithm named in the token,
			// through getMessageDigest so OIDs unknown to the default providers still resolve. A
			// missing data value when checking is requested is its own error.
			if (params.getCheckIntegrity()) {
				if (params.getOriginalDataSentToTimeStampEncodedInBase64() == null) {
					result.setResultInfo(error("COMMONCOMPONENT_VTS_NDAT", null));
					return result;
				}
				byte[] data = Base64.getMimeDecoder().decode(params.getOriginalDataSentToTimeStampEncodedInBase64());
				byte[] digest = getMessageDigest(info.getDigestAlgorithm()).digest(data);
				if (!Arrays.equals(digest, info.getDigestValue())) {
					result.setResultInfo(error("COMMONCOMPONENT_VTS_INT", null));
					return result;
				}
			}

			if (params.getVerifyAgainstTsaClientPolicy()) {
				// Only the configured policy is used here, not a per-call one; an empty or unset
				// property accepts any policy.
				String policy = CommonUtilProperties.getPropertyAsString(properties, TSA_POLICY_KEY);
				if (policy != null && policy.length() > 0 && !policy.equals(info.getPolicy())) {
					result.setResultInfo(error("COMMONCOMPONENT_VTS_POL", info.getPolicy()));
					return result;
				}
			}
			result.setResultInfo(new ResultInfo(false, "", ""));
		} catch (Exception e) {
			log.writeTrace(10, "Error verificando el sello de tiempo: " + TBSException.getStackTrace(e));
			result.setResultInfo(error("COMMONCOMPONENT_VTS_ERR", e.toString()));
		}
		log.writeTrace(20, "Saliendo de verifyTimeStampS: " + result.getResultInfo());
		return result;
	}

	/**
	 * Resultado con error: el mensaje de la clave, con el detalle si lo hay.
	 */
	private static ResultInfo error(String key, String detail) {
		// For example, a detail of "2 text" turns the looked-up text into that text followed by ":
		// 2 text". The key is kept in the result so callers can branch on it rather than on the
		// message.
		String message = Util.getMesssage(key);
		if (detail != null)
			message += ": " + detail;
		log.writeTrace(10, message);
		return new ResultInfo(true, key, message);
	}

	/**
	 * Lee un TimeStampToken (ContentInfo) o el que contiene una TimeStampResp.
	 */
	private static ContentInfo readToken(byte[] encoded) throws IOException {
		// A TimeStampToken is a ContentInfo whose first element is an OID, while a TimeStampResp
		// starts with a status sequence. That first element decides which parser is used.
		ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(encoded));
		if (seq.size() > 0 && seq.getObjectAt(0) instanceof DERObjectIdentifier)
			return ContentInfo.getInstance(seq);
		return TimeStampResp.getInstance(seq).getTimeStampToken();
	}

	/**
	 * Lee el TSTInfo firmado (<code>null</code> si el contenido no es id-ct-TSTInfo).
	 */
	private static TSTInfo readTSTInfo(CMSSignedData signedData) throws IOException {
		// Both the eContentType and the presence of encapsulated content are required; a detached
		// signature has no TSTInfo to read.
		if (!PKCSObjectIdentifiers.id_ct_TSTInfo.getId().equals(signedData.getSignedContentTypeOID()) || signedData.getSignedContent() == null)
			return null;
		// The signed content holds the DER TSTInfo bytes, which are parsed back into an ASN.1
		// structure.
		byte[] content = (byte[]) signedData.getSignedContent().getContent();
		return TSTInfo.getInstance(ASN1Object.fromByteArray(content));
	}

	/**
	 * Datos del sello.
	 */
	private static TimeStampInfo toTimeStampInfo(TSTInfo tstInfo) throws Exception {
		// Optional fields absent from the token, the TSA name and the nonce, are left unset in the
		// info.
		TimeStampInfo info = new TimeStampInfo();
		info.setTimeStampGenerationDate(tstInfo.getGenTime().getDate());
		info.setSerialNumber(tstInfo.getSerialNumber().getValue());
		info.setPolicy(tstInfo.getPolicy().getId());
		if (tstInfo.getTsa() != null)
			info.setTsaName(tstInfo.getTsa().getName().toString());
		info.setDigestAlgorithm(tstInfo.getMessageImprint().getHashAlgorithm().getObjectId().getId());
		info.setDigestValue(tstInfo.getMessageImprint().getHashedMessage());
		if (tstInfo.getNonce() != null)
			info.setNonce(tstInfo.getNonce().getValue());
		return info;
	}

	/**
	 * Certificados del sello empezando por el del firmante (<code>null</code> si no est&aacute; incluido).
	 */
	private static X509Certificate[] getSignerChain(SignedData signedData, SignerInformation signer) throws Exception {
		// A token without a certificates field gives null, which the caller reports as a missing
		// certificate.
		ASN1Set certSet = signedData.getCertificates();
		if (certSet == null)
			return null;
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		SignerIdentifier sid = signer.toSignerInfo().getSID();
		X509Certificate signerCert = null;
		List others = new ArrayList();
		// Only the first matching certificate becomes the signer; every other certificate keeps
		// its original order after it. For example, a set [CA, TSA, sub-CA] yields [TSA, CA,
		// sub-CA], so only index 0 has a fixed meaning.
		for (int i = 0; i < certSet.size(); i++) {
			byte[] encoded = certSet.getObjectAt(i).getDERObject().getEncoded();
			X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded));
			if (signerCert == null && isSigner(sid, cert))
				signerCert = cert;
			else
				others.add(cert);
		}
		if (signerCert == null)
			return null;
		others.add(0, signerCert);
		return (X509Certificate[]) others.toArray(new X509Certificate[others.size()]);
	}

	/**
	 * Indica si el certificado es el del firmante (por emisor y n&uacute;mero de serie o por SKI).
	 */
	private static boolean isSigner(SignerIdentifier sid, X509Certificate cert) throws IOException {
		// A tagged SignerIdentifier carries a subjectKeyIdentifier, compared with the
		// certificate's subject key identifier extension. A certificate without that extension
		// never matches.
		if (sid.isTagged()) {
			byte[] keyId = ASN1OctetString.getInstance(sid.getId()).getOctets();
			byte[] ext = cert.getExtensionValue("2.5.29.14");
			return ext != null && Arrays.equals(keyId, SubjectKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getKeyIdentifier());
		}
		// Otherwise the identifier is issuerAndSerialNumber, and both the serial and the issuer
		// must match. The issuer is compared as X500Principal values built from the DER name
		// rather than as strings.
		IssuerAndSerialNumber iAndS = IssuerAndSerialNumber.getInstance(sid.getId());
		return cert.getSerialNumber().equals(iAndS.getSerialNumber().getValue())
				&& cert.getIssuerX500Principal().equals(new X500Principal(iAndS.getName().getEncoded()));
	}

	/**
	 * Comprueba el atributo ESS signingCertificate (o signingCertificateV2) del firmante contra su certificado.
	 */
	private static boolean isSigningCertificate(SignerInformation signer, X509Certificate cert) throws Exception {
		// Signed attributes are required, since the ESS attribute has to be among them.
		AttributeTable signed = signer.getSignedAttributes();
		if (signed == null)
			return false;
		// A version 1 attribute is checked first and, when present, decides the result even if a
		// version 2 one also exists. It always uses a SHA-1 hash of the whole DER certificate.
		Attribute attribute = signed.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
		if (attribute != null) {
			ESSCertID[] ids = SigningCertificate.getInstance(attribute.getAttrValues().getObjectAt(0)).getCerts();
			// Only the first ESSCertID is compared. When it carries issuerSerial the serial number
			// must match, while the issuer names inside it are not compared.
			return ids.length > 0 && Arrays.equals(getMessageDigest(SHA1_OID).digest(cert.getEncoded()), ids[0].getCertHash())
					&& (ids[0].getIssuerSerial() == null || cert.getSerialNumber().equals(ids[0].getIssuerSerial().getSerial().getValue()));
		}
		attribute = signed.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
		if (attribute != null) {
			ESSCertIDv2[] ids = SigningCertificateV2.getInstance(attribute.getAttrValues().getObjectAt(0)).getCerts();
			if (ids.length == 0)
				return false;
			// Version 2 names its own hash algorithm by OID, which is resolved through
			// getMessageDigest.
			String hashOid = ids[0].getHashAlgorithm().getObjectId().getId();
			return Arrays.equals(getMessageDigest(hashOid).digest(cert.getEncoded()), ids[0].getCertHash())
					&& (ids[0].getIssuerSerial() == null || cert.getSerialNumber().equals(ids[0].getIssuerSerial().getSerial().getValue()));
		}
		return false;
	}

	/**
	 * Resumen por OID: el de los proveedores instalados o, si no lo tienen, el de BouncyCastle.
	 */
	private static MessageDigest getMessageDigest(String oid) throws NoSuchAlgorithmException {
		try {
			// The OID string is tried first as an algorithm name in the installed providers. If
			// none maps it, the BouncyCastle instance in BC is asked, and a
			// NoSuchAlgorithmException from it propagates.
			return MessageDigest.getInstance(oid);
		} catch (NoSuchAlgorithmException e) {
			return MessageDigest.getInstance(oid, BC);
		}
	}

	/**
	 * Env&iacute;a la petici&oacute;n a la TSA y devuelve el cuerpo de la respuesta.
	 */
	private byte[] post(String url, byte[] request) throws IOException {
		// Each call opens and finally disconnects its own connection, and caching is turned off,
		// so nothing carries over between stamps.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Both timeouts default to 30000 ms when their properties are unset.
			connection.setConnectTimeout(CommonUtilProperties.getPropertyAsInt(properties, CONNECT_TIMEOUT_KEY, 30000));
			connection.setReadTimeout(CommonUtilProperties.getPropertyAsInt(properties, READ_TIMEOUT_KEY, 30000));
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/timestamp-query");
			connection.setRequestProperty("Accept", "application/timestamp-reply");
			String user = CommonUtilProperties.getPropertyAsString(properties, TSA_USER_KEY);
			// Basic authentication is sent only for a non-empty user, and a missing password is
			// sent as empty. For example, user u gives the credential string "u:" before Base64
			// encoding.
			if (user != null && user.length() > 0) {
				String password = CommonUtilProperties.getPropertyAsString(properties, TSA_PASSWORD_KEY);
				String credentials = user + ":" + (password == null ? "" : password);
				connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
			}
			// Fixed-length streaming declares the exact DER length up front instead of buffering
			// the request to measure it.
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(request);
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			// Any status other than 200 becomes an IOException carrying the code and reason,
			// without reading the body.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				// The body is read in 4096-byte blocks until end of stream, so a response of any
				// size is returned in full.
				while ((read = in.read(buffer)) != -1)
					body.write(buffer, 0, read);
				return body.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
