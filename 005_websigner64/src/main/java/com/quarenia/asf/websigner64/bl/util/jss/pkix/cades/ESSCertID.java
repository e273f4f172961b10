package com.quarenia.asf.websigner64.bl.util.jss.pkix.cades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * Identificador de un certificado en el atributo signing-certificate de ESS
 * (RFC 2634 / RFC 5035):
 * <pre>
 * ESSCertID ::= SEQUENCE {
 *     certHash       Hash,                  -- SHA-1 del certificado DER
 *     issuerSerial   IssuerSerial OPTIONAL }
 * </pre>
 */
public class ESSCertID implements ASN1Value {

	/** Etiqueta: SEQUENCE. */
	public static final Tag TAG = SEQUENCE.TAG;

	private OCTET_STRING certHash;
	private IssuerSerial issuerSerial;

	/**
	 * @param certHash resumen SHA-1 del certificado
	 * @param issuerSerial emisor y numero de serie del certificado, o null
	 */
	public ESSCertID(OCTET_STRING certHash, IssuerSerial issuerSerial) {
		if (certHash == null) {
			throw new IllegalArgumentException("ESSCertID necesita el hash del certificado");
		}
		this.certHash = certHash;
		this.issuerSerial = issuerSerial;
	}

	/**
	 * @return resumen SHA-1 del certificado
	 */
	public OCTET_STRING getCertHash() {
		return certHash;
	}

	/**
	 * @return emisor y numero de serie, o null si no vienen
	 */
	public IssuerSerial getIssuerSerial() {
		return issuerSerial;
	}

	public Tag getTag() {
		return TAG;
	}

	public void encode(OutputStream ostream) throws IOException {
		encode(TAG, ostream);
	}

	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(certHash);
		if (issuerSerial != null) {
			seq.addElement(issuerSerial);
		}
		seq.encode(implicitTag, ostream);
	}

	private static final Template templateInstance = new Template();

	/**
	 * @return plantilla para decodificar un ESSCertID
	 */
	public static Template getTemplate() {
		return templateInstance;
	}

	/**
	 * Plantilla de decodificacion de ESSCertID.
	 */
	public static class Template implements ASN1Template {

		private SEQUENCE.Template seqt;

		public Template() {
			seqt = new SEQUENCE.Template();
			seqt.addElement(OCTET_STRING.getTemplate());
			seqt.addOptionalElement(IssuerSerial.getTemplate());
		}

		public boolean tagMatch(Tag tag) {
			return TAG.equals(tag);
		}

		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(TAG, istream);
		}

		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SEQUENCE seq = (SEQUENCE) seqt.decode(implicitTag, istream);
			return new ESSCertID((OCTET_STRING) seq.elementAt(0), (IssuerSerial) seq.elementAt(1));
		}
	}
}
