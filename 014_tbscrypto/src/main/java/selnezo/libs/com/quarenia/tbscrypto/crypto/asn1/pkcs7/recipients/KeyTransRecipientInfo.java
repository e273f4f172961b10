package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.recipients;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.pkix.primitive.Name;

/**
 * Destinatario de transporte de clave (KeyTransRecipientInfo de CMS, o
 * RecipientInfo de PKCS#7 v1.5): el certificado, por emisor y numero de serie o
 * por identificador de clave del sujeto, y la clave de contenido cifrada.
 */
public class KeyTransRecipientInfo {

	private final IssuerAndSerialNumber issuerAndSerialNumber;
	private final byte[] keyIdentifier;
	private final byte[] encryptedKey;

	/**
	 * @param info el destinatario leido por BouncyCastle.
	 * @throws IOException si el identificador del certificado no es valido.
	 */
	public KeyTransRecipientInfo(org.bouncycastle.asn1.cms.KeyTransRecipientInfo info) throws IOException {
		RecipientIdentifier rid = info.getRecipientIdentifier();
		if (rid.isTagged()) {
			issuerAndSerialNumber = null;
			keyIdentifier = ASN1OctetString.getInstance(rid.getId()).getOctets();
		} else {
			org.bouncycastle.asn1.cms.IssuerAndSerialNumber iasn = org.bouncycastle.asn1.cms.IssuerAndSerialNumber
					.getInstance(rid.getId());
			try {
				Name issuer = (Name) ASN1Util.decode(Name.getTemplate(), iasn.getName().getEncoded("DER"));
				issuerAndSerialNumber = new IssuerAndSerialNumber(issuer.getRFC1485(),
						new INTEGER(iasn.getSerialNumber().getValue()));
			} catch (InvalidBERException e) {
				throw new IOException("Emisor del destinatario no valido: " + e.getMessage(), e);
			}
			keyIdentifier = null;
		}
		encryptedKey = info.getEncryptedKey().getOctets();
	}

	/**
	 * Emisor y numero de serie del certificado del destinatario.
	 *
	 * @return el emisor y numero de serie, o null si el destinatario va por
	 *         identificador de clave ({@link #getkeyIdentifier()}).
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}

	/**
	 * Identificador de clave del sujeto (subjectKeyIdentifier) del certificado del destinatario.
	 *
	 * @return el identificador, o null si el destinatario va por emisor y numero de serie.
	 */
	public byte[] getkeyIdentifier() {
		return keyIdentifier;
	}

	/**
	 * @return la clave de contenido cifrada con la clave publica del destinatario.
	 */
	public byte[] getEncryptedKey() {
		return encryptedKey;
	}
}
