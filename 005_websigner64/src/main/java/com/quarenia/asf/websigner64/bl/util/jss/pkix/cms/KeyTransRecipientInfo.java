package com.quarenia.asf.websigner64.bl.util.jss.pkix.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.pkix.cms.RecipientInfo;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

/**
 * CMS <i>KeyTransRecipientInfo</i> (RFC 5652, 6.2.1): destinatario de un
 * EnvelopedData al que la clave de contenido llega cifrada con su clave publica.
 * <pre>
 * KeyTransRecipientInfo ::= SEQUENCE {
 *      version CMSVersion,  -- 0 (issuerAndSerialNumber) o 2 (subjectKeyIdentifier)
 *      rid RecipientIdentifier,
 *      keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *      encryptedKey EncryptedKey }
 *
 * EncryptedKey ::= OCTET STRING
 * </pre>
 * En el CHOICE RecipientInfo la alternativa ktri va sin etiqueta, de modo que un
 * KeyTransRecipientInfo se codifica tal cual dentro de los recipientInfos.
 */
public class KeyTransRecipientInfo implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private INTEGER version;
	private RecipientIdentifier recipientIdentifier;
	private AlgorithmIdentifier keyEncryptionAlgorithm;
	private OCTET_STRING encryptedKey;

	private SEQUENCE sequence;

	/**
	 * @param version version: 0 si el destinatario va por emisor y numero de
	 *            serie, 2 si va por identificador de clave.
	 * @param recipientIdentifier el certificado del destinatario.
	 * @param keyEncryptionAlgorithm algoritmo con el que se cifro la clave de contenido.
	 * @param encryptedKey clave de contenido cifrada.
	 */
	public KeyTransRecipientInfo(INTEGER version, RecipientIdentifier recipientIdentifier,
			AlgorithmIdentifier keyEncryptionAlgorithm, OCTET_STRING encryptedKey) {
		if (version == null || recipientIdentifier == null || keyEncryptionAlgorithm == null || encryptedKey == null) {
			throw new IllegalArgumentException("Parametro nulo en KeyTransRecipientInfo"
					+ (recipientIdentifier == null ? ": falta el identificador del destinatario" : ""));
		}
		this.version = version;
		this.recipientIdentifier = recipientIdentifier;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.encryptedKey = encryptedKey;

		sequence = new SEQUENCE();
		sequence.addElement(version);
		sequence.addElement(recipientIdentifier);
		sequence.addElement(keyEncryptionAlgorithm);
		sequence.addElement(encryptedKey);
	}

	/**
	 * Destinatario leido por la plantilla RecipientInfo de JSS, que solo
	 * reconoce destinatarios por emisor y numero de serie.
	 *
	 * @param recipientInfo el RecipientInfo de JSS.
	 */
	public KeyTransRecipientInfo(RecipientInfo recipientInfo) {
		this(recipientInfo.getVersion(),
				RecipientIdentifier.createIssuerAndSerialNumber(recipientInfo.getissuerAndSerialNumber()),
				recipientInfo.getKeyEncryptionAlgorithmID(), recipientInfo.getEncryptedKey());
	}

	/**
	 * @return el identificador del certificado del destinatario.
	 */
	public RecipientIdentifier getrecipientIdentifier() {
		return recipientIdentifier;
	}

	/**
	 * @return la clave de contenido cifrada para el destinatario.
	 */
	public OCTET_STRING getEncryptedKey() {
		return encryptedKey;
	}

	public Tag getTag() {
		return TAG;
	}

	public void encode(OutputStream ostream) throws IOException {
		sequence.encode(ostream);
	}

	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		sequence.encode(implicitTag, ostream);
	}

	/**
	 * @return plantilla para decodificar un KeyTransRecipientInfo.
	 */
	public static Template getTemplate() {
		return new Template();
	}

	/**
	 * Plantilla de decodificacion de un KeyTransRecipientInfo.
	 */
	public static class Template implements ASN1Template {

		private SEQUENCE.Template seqTemplate;

		public Template() {
			seqTemplate = new SEQUENCE.Template();
			seqTemplate.addElement(INTEGER.getTemplate());
			seqTemplate.addElement(RecipientIdentifier.getTemplate());
			seqTemplate.addElement(AlgorithmIdentifier.getTemplate());
			seqTemplate.addElement(OCTET_STRING.getTemplate());
		}

		public boolean tagMatch(Tag tag) {
			return TAG.equals(tag);
		}

		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(TAG, istream);
		}

		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SEQUENCE seq = (SEQUENCE) seqTemplate.decode(implicitTag, istream);
			return new KeyTransRecipientInfo((INTEGER) seq.elementAt(0), (RecipientIdentifier) seq.elementAt(1),
					(AlgorithmIdentifier) seq.elementAt(2), (OCTET_STRING) seq.elementAt(3));
		}
	}
}
