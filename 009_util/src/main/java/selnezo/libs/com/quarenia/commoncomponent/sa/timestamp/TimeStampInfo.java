package selnezo.libs.com.quarenia.commoncomponent.sa.timestamp;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

/**
 * Datos de un sello de tiempo (TSTInfo) y de la TSA que lo emiti&oacute;.
 */
public class TimeStampInfo {

	/** Fecha de generaci&oacute;n del sello */
	private Date timeStampGenerationDate;

	/** N&uacute;mero de serie del sello */
	private BigInteger serialNumber;

	/** OID de la pol&iacute;tica de la TSA */
	private String policy;

	/** Nombre de la TSA */
	private String tsaName;

	/** OID del algoritmo de resumen de los datos sellados */
	private String digestAlgorithm;

	/** Resumen de los datos sellados */
	private byte[] digestValue;

	/** Valor aleatorio de la petici&oacute;n */
	private BigInteger nonce;

	/** Certificado de la TSA y su cadena, el primero el de firma del sello */
	private X509Certificate[] tsaX509CertificateChain;

	/**
	 * @return Fecha de generaci&oacute;n del sello
	 */
	public Date getTimeStampGenerationDate() {
		return timeStampGenerationDate;
	}

	/**
	 * @param timeStampGenerationDate Fecha de generaci&oacute;n del sello
	 */
	public void setTimeStampGenerationDate(Date timeStampGenerationDate) {
		this.timeStampGenerationDate = timeStampGenerationDate;
	}

	/**
	 * @return N&uacute;mero de serie del sello
	 */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber N&uacute;mero de serie del sello
	 */
	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @return OID de la pol&iacute;tica de la TSA
	 */
	public String getPolicy() {
		return policy;
	}

	/**
	 * @param policy OID de la pol&iacute;tica de la TSA
	 */
	public void setPolicy(String policy) {
		this.policy = policy;
	}

	/**
	 * @return Nombre de la TSA
	 */
	public String getTsaName() {
		return tsaName;
	}

	/**
	 * @param tsaName Nombre de la TSA
	 */
	public void setTsaName(String tsaName) {
		this.tsaName = tsaName;
	}

	/**
	 * @return OID del algoritmo de resumen de los datos sellados
	 */
	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * @param digestAlgorithm OID del algoritmo de resumen de los datos sellados
	 */
	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * @return Resumen de los datos sellados
	 */
	public byte[] getDigestValue() {
		return digestValue;
	}

	/**
	 * @param digestValue Resumen de los datos sellados
	 */
	public void setDigestValue(byte[] digestValue) {
		this.digestValue = digestValue;
	}

	/**
	 * @return Valor aleatorio de la petici&oacute;n
	 */
	public BigInteger getNonce() {
		return nonce;
	}

	/**
	 * @param nonce Valor aleatorio de la petici&oacute;n
	 */
	public void setNonce(BigInteger nonce) {
		this.nonce = nonce;
	}

	/**
	 * @return Certificado de la TSA y su cadena
	 */
	public X509Certificate[] getTsaX509CertificateChain() {
		return tsaX509CertificateChain;
	}

	/**
	 * @param tsaX509CertificateChain Certificado de la TSA y su cadena
	 */
	public void setTsaX509CertificateChain(X509Certificate[] tsaX509CertificateChain) {
		this.tsaX509CertificateChain = tsaX509CertificateChain;
	}

	/**
	 * @return Certificado de la TSA y su cadena, en Base64
	 */
	public String[] getTsaX509CertificateChainObject() {
		if (tsaX509CertificateChain == null)
			return null;
		String[] certs = new String[tsaX509CertificateChain.length];
		try {
			for (int i = 0; i < certs.length; i++)
				certs[i] = Base64.getEncoder().encodeToString(tsaX509CertificateChain[i].getEncoded());
		} catch (CertificateEncodingException e) {
			throw new IllegalStateException("Certificado de la TSA no codificable: " + e.getMessage(), e);
		}
		return certs;
	}

	/**
	 * @param certs Certificado de la TSA y su cadena, en Base64
	 * @throws CertificateException Si alguno no es un certificado
	 */
	public void setTsaX509CertificateChainObject(String[] certs) throws CertificateException {
		if (certs == null) {
			tsaX509CertificateChain = null;
			return;
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate[] chain = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++)
			chain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certs[i])));
		tsaX509CertificateChain = chain;
	}
}
