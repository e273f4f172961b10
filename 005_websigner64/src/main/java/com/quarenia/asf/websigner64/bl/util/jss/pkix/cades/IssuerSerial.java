package com.quarenia.asf.websigner64.bl.util.jss.pkix.cades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.EXPLICIT;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.pkix.primitive.Name;

/**
 * Emisor y numero de serie de un certificado tal como lo identifica ESS
 * (RFC 2634 / RFC 5035):
 * <pre>
 * IssuerSerial ::= SEQUENCE {
 *     issuer         GeneralNames,
 *     serialNumber   CertificateSerialNumber }
 * </pre>
 * El emisor se escribe como un GeneralNames con un unico directoryName
 * ([4] EXPLICIT Name). Al decodificar se conservan los GeneralNames tal como
 * vienen.
 */
public class IssuerSerial implements ASN1Value {

	/** Etiqueta: SEQUENCE. */
	public static final Tag TAG = SEQUENCE.TAG;

	/** Etiqueta del directoryName dentro de GeneralName. */
	private static final Tag DIRECTORY_NAME = new Tag(4);

	private SEQUENCE issuer;
	private INTEGER serialNumber;

	/**
	 * @param issuer nombre del emisor del certificado
	 * @param serialNumber numero de serie del certificado
	 */
	public IssuerSerial(Name issuer, INTEGER serialNumber) {
		if (issuer == null || serialNumber == null) {
			throw new IllegalArgumentException("IssuerSerial necesita emisor y numero de serie");
		}
		this.issuer = new SEQUENCE();
		this.issuer.addElement(new EXPLICIT(DIRECTORY_NAME, issuer));
		this.serialNumber = serialNumber;
	}

	private IssuerSerial(SEQUENCE generalNames, INTEGER serialNumber) {
		this.issuer = generalNames;
		this.serialNumber = serialNumber;
	}

	/**
	 * @return numero de serie del certificado
	 */
	public INTEGER getSerialNumber() {
		return serialNumber;
	}

	public Tag getTag() {
		return TAG;
	}

	public void encode(OutputStream ostream) throws IOException {
		encode(TAG, ostream);
	}

	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(issuer);
		seq.addElement(serialNumber);
		seq.encode(implicitTag, ostream);
	}

	private static final Template templateInstance = new Template();

	/**
	 * @return plantilla para decodificar un IssuerSerial
	 */
	public static Template getTemplate() {
		return templateInstance;
	}

	/**
	 * Plantilla de decodificacion de IssuerSerial.
	 */
	public static class Template implements ASN1Template {

		private SEQUENCE.Template seqt;

		public Template() {
			seqt = new SEQUENCE.Template();
			seqt.addElement(new SEQUENCE.OF_Template(ANY.getTemplate()));
			seqt.addElement(INTEGER.getTemplate());
		}

		public boolean tagMatch(Tag tag) {
			return TAG.equals(tag);
		}

		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(TAG, istream);
		}

		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SEQUENCE seq = (SEQUENCE) seqt.decode(implicitTag, istream);
			return new IssuerSerial((SEQUENCE) seq.elementAt(0), (INTEGER) seq.elementAt(1));
		}
	}
}
