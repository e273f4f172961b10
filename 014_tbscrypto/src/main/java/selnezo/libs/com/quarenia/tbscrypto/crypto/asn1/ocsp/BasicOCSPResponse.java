package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.ResponseData;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Respuesta OCSP basica (BasicOCSPResponse de RFC 6960): respuestas por certificado, firmante,
 * firma y certificados incluidos.
 */
public class BasicOCSPResponse {

	private static final Log log = Util.getLog(BasicOCSPResponse.class);

	/**
	 * Codificacion de tbsResponseData tal como se firmo
	 */
	private final byte[] tbsResponseData;

	private final String signatureAlgorithm;

	private final byte[] signature;

	private final ResponderID responderID;

	private final Date producedAt;

	private final SingleResponse[] singleResponses;

	private final X509Certificate[] certificates;

	/**
	 * @param response Respuesta decodificada
	 * @param tbsResponseData Codificacion original de tbsResponseData (lo que cubre la firma)
	 * @throws IOException si la respuesta no es valida
	 */
	public BasicOCSPResponse(org.bouncycastle.asn1.ocsp.BasicOCSPResponse response, byte[] tbsResponseData) throws IOException {
		this.tbsResponseData = (byte[]) tbsResponseData.clone();
		this.signatureAlgorithm = response.getSignatureAlgorithm().getObjectId().getId();
		this.signature = response.getSignature().getBytes();
		ResponseData data = response.getTbsResponseData();
		this.responderID = new ResponderID(data.getResponderID());
		try {
			this.producedAt = data.getProducedAt().getDate();
			ASN1Sequence responses = data.getResponses();
			this.singleResponses = new SingleResponse[responses.size()];
			for (int i = 0; i < singleResponses.length; i++)
				singleResponses[i] = new SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(responses.getObjectAt(i)));
		} catch (ParseException e) {
			throw new IOException("Fecha no valida en la respuesta OCSP: " + e.getMessage(), e);
		}
		List certs = new ArrayList();
		ASN1Sequence encodedCerts = response.getCerts();
		if (encodedCerts != null) {
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				for (int i = 0; i < encodedCerts.size(); i++) {
					byte[] der = encodedCerts.getObjectAt(i).getDERObject().getEncoded("DER");
					certs.add(cf.generateCertificate(new ByteArrayInputStream(der)));
				}
			} catch (CertificateException e) {
				throw new IOException("Certificado no valido en la respuesta OCSP: " + e.getMessage(), e);
			}
		}
		this.certificates = (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
	}

	/**
	 * @return Las respuestas sobre cada certificado
	 */
	public SingleResponse[] getSingleResponses() {
		return (SingleResponse[]) singleResponses.clone();
	}

	/**
	 * @return Los certificados incluidos en la respuesta (vacio si no incluye ninguno)
	 */
	public X509Certificate[] getCertificates() {
		return (X509Certificate[]) certificates.clone();
	}

	/**
	 * @return true si la respuesta incluye certificados
	 */
	public boolean containsCertificates() {
		return certificates.length > 0;
	}

	/**
	 * @return El identificador del firmante de la respuesta
	 */
	public ResponderID getResponderID() {
		return responderID;
	}

	/**
	 * Busca entre los certificados incluidos el que firmo la respuesta (primero los que corresponden
	 * al ResponderID)
	 *
	 * @param providers Proveedores para la verificacion (null: los instalados)
	 * @return El certificado con el que verifica la firma, o null si no verifica con ninguno
	 */
	public X509Certificate verify(ProviderInfoSet providers) {
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < certificates.length; i++) {
				boolean matches = responderID.isResponderIdFor(certificates[i]);
				if ((pass == 0) == matches && verifySignature(certificates[i], providers)) {
					log.writeTrace(30, "Respuesta OCSP firmada por " + certificates[i].getSubjectX500Principal().getName());
					return certificates[i];
				}
			}
		}
		log.writeTrace(20, "La firma de la respuesta OCSP no verifica con ninguno de los certificados incluidos");
		return null;
	}

	/**
	 * Verifica la firma de la respuesta con la clave publica de un certificado
	 *
	 * @param cert Certificado del supuesto firmante
	 * @param providers Proveedores para la verificacion (null: los instalados)
	 * @return true si la firma es correcta
	 */
	public boolean verifySignature(X509Certificate cert, ProviderInfoSet providers) {
		AlgorithmID alg = AlgorithmID.getAlgOIDByName(signatureAlgorithm);
		if (alg == null) {
			log.writeTrace(10, "Algoritmo de firma de la respuesta OCSP desconocido: " + signatureAlgorithm);
			return false;
		}
		try {
			Signature sig = alg.getSignatureInstance(providers);
			sig.initVerify(cert.getPublicKey());
			sig.update(tbsResponseData);
			return sig.verify(signature);
		} catch (Exception e) {
			log.writeTrace(30, "La firma de la respuesta OCSP no verifica con " + cert.getSubjectX500Principal().getName() + ": " + e);
			return false;
		}
	}

	/**
	 * Validacion de la respuesta para una firma AdES: la firma de la respuesta es del certificado
	 * indicado, ese certificado era valido cuando se produjo la respuesta, y la respuesta se produjo
	 * despues del sello de tiempo de la firma y antes del primer sello que la cubre.
	 *
	 * @param signer Certificado del firmante de la respuesta
	 * @param signatureTimeStamp Fecha del sello de la firma (AdES-T); null si no hay
	 * @param firstExpiry Fecha del primer sello posterior (AdES-X o AdES-A); null si no hay
	 * @return true si la respuesta es valida
	 */
	public boolean verifyOCSPResponseSignatureAndCheckValidPeriodForAdES(X509Certificate signer, Date signatureTimeStamp, Date firstExpiry) {
		if (signer == null || !verifySignature(signer, null)) {
			log.writeTrace(20, "La firma de la respuesta OCSP no es correcta");
			return false;
		}
		try {
			signer.checkValidity(producedAt);
		} catch (Exception e) {
			log.writeTrace(20, "El firmante de la respuesta OCSP no era valido cuando se produjo (" + producedAt + "): " + e.getMessage());
			return false;
		}
		if (signatureTimeStamp != null && producedAt.before(signatureTimeStamp)) {
			log.writeTrace(20, "Respuesta OCSP producida (" + producedAt + ") antes del sello de la firma (" + signatureTimeStamp + ")");
			return false;
		}
		if (firstExpiry != null && producedAt.after(firstExpiry)) {
			log.writeTrace(20, "Respuesta OCSP producida (" + producedAt + ") despues del sello que la cubre (" + firstExpiry + ")");
			return false;
		}
		return true;
	}
}
