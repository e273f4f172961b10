package com.quarenia.asf.websigner64.bl.util.jss.pkix.cades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * Valor del atributo firmado signing-certificate de ESS
 * (id-aa-signingCertificate, 1.2.840.113549.1.9.16.2.12; RFC 2634 / RFC 5035):
 * <pre>
 * SigningCertificate ::= SEQUENCE {
 *     certs      SEQUENCE OF ESSCertID,
 *     policies   SEQUENCE OF PolicyInformation OPTIONAL }
 * </pre>
 * El primer ESSCertID identifica el certificado del firmante. Las politicas
 * de una firma decodificada se conservan sin interpretar.
 */
public class SigningCertificate implements ASN1Value {

	/** Etiqueta: SEQUENCE. */
	public static final Tag TAG = SEQUENCE.TAG;

	private SEQUENCE certs;
	private SEQUENCE policies;

	/**
	 * @param signingCert identificador del certificado del firmante
	 */
	public SigningCertificate(ESSCertID signingCert) {
		if (signingCert == null) {
			throw new IllegalArgumentException("SigningCertificate necesita el certificado del firmante");
		}
		certs = new SEQUENCE();
		certs.addElement(signingCert);
	}

	private SigningCertificate(SEQUENCE certs, SEQUENCE policies) {
		this.certs = certs;
		this.policies = policies;
	}

	/**
	 * @return identificador del certificado del firmante (el primero de certs)
	 */
	public ESSCertID getCerts() {
		return (ESSCertID) certs.elementAt(0);
	}

	public Tag getTag() {
		return TAG;
	}

	public void encode(OutputStream ostream) throws IOException {
		encode(TAG, ostream);
	}

	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(certs);
		if (policies != null) {
			seq.addElement(policies);
		}
		seq.encode(implicitTag, ostream);
	}

	private static final Template templateInstance = new Template();

	/**
	 * @return plantilla para decodificar el valor del atributo signing-certificate
	 */
	public static Template getTemplate() {
		return templateInstance;
	}

	/**
	 * Plantilla de decodificacion de SigningCertificate.
	 */
	public static class Template implements ASN1Template {

		private SEQUENCE.Template seqt;

		public Template() {
			seqt = new SEQUENCE.Template();
			seqt.addElement(new SEQUENCE.OF_Template(ESSCertID.getTemplate()));
			seqt.addOptionalElement(new SEQUENCE.OF_Template(ANY.getTemplate()));
		}

		public boolean tagMatch(Tag tag) {
			return TAG.equals(tag);
		}

		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(TAG, istream);
		}

		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SEQUENCE seq = (SEQUENCE) seqt.decode(implicitTag, istream);
			SEQUENCE certs = (SEQUENCE) seq.elementAt(0);
			if (certs.size() == 0) {
				throw new InvalidBERException("SigningCertificate sin ESSCertID");
			}
			return new SigningCertificate(certs, (SEQUENCE) seq.elementAt(1));
		}
	}
}
