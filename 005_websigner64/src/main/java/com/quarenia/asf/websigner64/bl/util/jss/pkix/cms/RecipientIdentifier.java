package com.quarenia.asf.websigner64.bl.util.jss.pkix.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.CHOICE;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.pkix.cms.IssuerAndSerialNumber;

/**
 * CMS <i>RecipientIdentifier</i> (RFC 5652, 6.2.1): identifica el certificado
 * del destinatario de un KeyTransRecipientInfo.
 * <pre>
 * RecipientIdentifier ::= CHOICE {
 *      issuerAndSerialNumber IssuerAndSerialNumber,
 *      subjectKeyIdentifier [0] SubjectKeyIdentifier }
 *
 * SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 * El modulo CMS usa etiquetas implicitas: el subjectKeyIdentifier se codifica
 * como [0] primitivo.
 */
public class RecipientIdentifier implements ASN1Value {

	/** Etiqueta (implicita) de la alternativa subjectKeyIdentifier. */
	private static final Tag SUBJECT_KEY_IDENTIFIER_TAG = new Tag(0);

	/** Emisor y numero de serie; null si el destinatario va por identificador de clave. */
	private IssuerAndSerialNumber issuerAndSerialNumber;

	/** Identificador de clave del sujeto; null si va por emisor y numero de serie. */
	private OCTET_STRING subjectKeyIdentifier;

	private RecipientIdentifier(IssuerAndSerialNumber issuerAndSerialNumber, OCTET_STRING subjectKeyIdentifier) {
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.subjectKeyIdentifier = subjectKeyIdentifier;
	}

	/**
	 * Destinatario identificado por el emisor y el numero de serie de su certificado.
	 *
	 * @param issuerAndSerialNumber emisor y numero de serie.
	 * @return el RecipientIdentifier.
	 */
	public static RecipientIdentifier createIssuerAndSerialNumber(IssuerAndSerialNumber issuerAndSerialNumber) {
		if (issuerAndSerialNumber == null) {
			throw new IllegalArgumentException("IssuerAndSerialNumber nulo");
		}
		return new RecipientIdentifier(issuerAndSerialNumber, null);
	}

	/**
	 * Destinatario identificado por la extension subjectKeyIdentifier de su certificado.
	 *
	 * @param subjectKeyIdentifier el identificador de clave.
	 * @return el RecipientIdentifier.
	 */
	public static RecipientIdentifier createSubjectKeyIdentifier(OCTET_STRING subjectKeyIdentifier) {
		if (subjectKeyIdentifier == null) {
			throw new IllegalArgumentException("SubjectKeyIdentifier nulo");
		}
		return new RecipientIdentifier(null, subjectKeyIdentifier);
	}

	/**
	 * @return el emisor y numero de serie, o null si el destinatario va por
	 *         identificador de clave.
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}

	/**
	 * @return el identificador de clave del sujeto, o null si el destinatario va
	 *         por emisor y numero de serie.
	 */
	public OCTET_STRING getSubjectKeyIdentifier() {
		return subjectKeyIdentifier;
	}

	/**
	 * Un CHOICE toma la etiqueta de la alternativa elegida.
	 */
	public Tag getTag() {
		return issuerAndSerialNumber != null ? SEQUENCE.TAG : SUBJECT_KEY_IDENTIFIER_TAG;
	}

	public void encode(OutputStream ostream) throws IOException {
		if (issuerAndSerialNumber != null) {
			issuerAndSerialNumber.encode(ostream);
		} else {
			subjectKeyIdentifier.encode(SUBJECT_KEY_IDENTIFIER_TAG, ostream);
		}
	}

	/**
	 * Un CHOICE no admite etiqueta implicita: solo vale la de la alternativa elegida.
	 */
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		if (!getTag().equals(implicitTag)) {
			throw new IOException("Un CHOICE no admite la etiqueta implicita " + implicitTag);
		}
		encode(ostream);
	}

	/**
	 * @return plantilla para decodificar un RecipientIdentifier.
	 */
	public static Template getTemplate() {
		return new Template();
	}

	/**
	 * Plantilla de decodificacion de un RecipientIdentifier.
	 */
	public static class Template implements ASN1Template {

		private CHOICE.Template choiceTemplate;

		public Template() {
			choiceTemplate = new CHOICE.Template();
			choiceTemplate.addElement(IssuerAndSerialNumber.getTemplate());
			choiceTemplate.addElement(SUBJECT_KEY_IDENTIFIER_TAG, OCTET_STRING.getTemplate());
		}

		public boolean tagMatch(Tag tag) {
			return choiceTemplate.tagMatch(tag);
		}

		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			CHOICE choice = (CHOICE) choiceTemplate.decode(istream);
			if (choice.getValue() instanceof OCTET_STRING) {
				return createSubjectKeyIdentifier((OCTET_STRING) choice.getValue());
			}
			return createIssuerAndSerialNumber((IssuerAndSerialNumber) choice.getValue());
		}

		/**
		 * Un CHOICE no admite etiqueta implicita.
		 */
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			throw new InvalidBERException("Un CHOICE (RecipientIdentifier) no admite la etiqueta implicita " + implicitTag);
		}
	}
}
