package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.recipients.KeyTransRecipientInfo;

/**
 * Sobre digital PKCS#7 v1.5 o CMS (EnvelopedData, 1.2.840.113549.1.7.3).
 * <p>
 * Guarda la version, originatorInfo, destinatarios y atributos sin proteger tal
 * como vienen y se vuelve a codificar en DER con longitudes definidas. Para
 * ficheros mas grandes que la memoria el contenido cifrado no se tiene:
 * {@link #getInstanceWithoutEncryptionContent} lee solo la cabecera y
 * {@link EncryptedContentInfo#setExplicitEncryptedContentLength} hace que
 * {@link #getEncoded} termine en la cabecera del contenido cifrado, que se
 * escribe despues.
 */
public class PKCS7EnvelopedData extends PKCS7 {

	/** OID del tipo envelopedData. */
	static final String ENVELOPED_DATA_OID = "1.2.840.113549.1.7.3";

	private byte[] version;
	private byte[] originatorInfo;
	private byte[] recipientInfos;
	private EncryptedContentInfo encryptedContentInfo;
	private byte[] unprotectedAttrs;
	private final Vector<KeyTransRecipientInfo> keyTransRecipients = new Vector<KeyTransRecipientInfo>();

	private PKCS7EnvelopedData() {
	}

	/**
	 * Lee un sobre (ContentInfo de tipo envelopedData) con su contenido cifrado.
	 *
	 * @param encoded el sobre codificado.
	 * @return el sobre.
	 * @throws IOException si no es un sobre valido.
	 */
	public static PKCS7EnvelopedData getInstance(byte[] encoded) throws IOException {
		return parse(new ByteArrayInputStream(encoded), false, null);
	}

	/**
	 * Lee un sobre sin quedarse con el contenido cifrado. Sin encryptedContentOut
	 * la lectura se para en la cabecera del contenido cifrado: el stream queda
	 * ante sus {@link EncryptedContentInfo#getExplicitEncryptedContentLength()}
	 * bytes. Con encryptedContentOut se le copian y se lee el resto del sobre.
	 *
	 * @param in stream con el sobre.
	 * @param encryptedContentOut destino del contenido cifrado, o null.
	 * @return el sobre sin el contenido cifrado.
	 * @throws IOException si no es un sobre valido o falla la lectura.
	 */
	public static PKCS7EnvelopedData getInstanceWithoutEncryptionContent(InputStream in,
			OutputStream encryptedContentOut) throws IOException {
		return parse(in, true, encryptedContentOut);
	}

	private static PKCS7EnvelopedData parse(InputStream in, boolean withoutContent, OutputStream contentOut)
			throws IOException {
		PKCS7EnvelopedData ed = new PKCS7EnvelopedData();
		try {
			ASN1Reader r = new ASN1Reader(in);
			ASN1Reader.Header ci = r.expect(ASN1Reader.SEQUENCE, "el ContentInfo");
			String type = r.readOID();
			if (!ENVELOPED_DATA_OID.equals(type))
				throw new IOException("El contenido no es un sobre (envelopedData): " + type);
			ASN1Reader.Header explicit = r.expect(ASN1Reader.CONTEXT_0, "el [0] del ContentInfo");
			ASN1Reader.Header env = r.expect(ASN1Reader.SEQUENCE, "el EnvelopedData");
			ed.version = r.readElement();
			ASN1Reader.Header h = r.readHeader();
			if (h.tag == ASN1Reader.CONTEXT_0) {
				ed.originatorInfo = r.readElement(h);
				h = r.readHeader();
			}
			if (h.tag != ASN1Reader.SET)
				throw new IOException("Se esperaban los recipientInfos y se encontro el tag 0x" + Integer.toHexString(h.tag));
			ed.recipientInfos = r.readElement(h);
			ed.readRecipients();
			ASN1Reader.Header eci = r.expect(ASN1Reader.SEQUENCE, "el EncryptedContentInfo");
			ed.encryptedContentInfo = new EncryptedContentInfo(r.readOID(), r.readElement());
			if (r.hasMore(eci)) {
				ASN1Reader.Header c = r.readHeader();
				if ((c.tag & 0xdf) != 0x80)
					throw new IOException("Se esperaba el contenido cifrado y se encontro el tag 0x" + Integer.toHexString(c.tag));
				if (!withoutContent) {
					ed.encryptedContentInfo.encryptedContent = ASN1Reader.readAll(r.octets(c));
				} else if (contentOut != null) {
					ed.encryptedContentInfo.explicitLength = ASN1Reader.copyAll(r.octets(c), contentOut);
				} else if (c.constructed()) {
					throw new IOException("El contenido cifrado va troceado (BER): no se puede dejar en el stream");
				} else {
					// El stream queda ante el contenido cifrado
					ed.encryptedContentInfo.explicitLength = c.length;
					return ed;
				}
			}
			r.close(eci);
			if (r.hasMore(env)) {
				ed.unprotectedAttrs = r.readElement(r.expect(ASN1Reader.CONTEXT_1, "los unprotectedAttrs"));
			}
			r.close(env);
			r.close(explicit);
			r.close(ci);
			return ed;
		} catch (RuntimeException e) {
			throw new IOException("Sobre PKCS#7/CMS no valido: " + e.getMessage(), e);
		}
	}

	/** Los destinatarios de transporte de clave; los de otros tipos (CMS) no se usan. */
	private void readRecipients() throws IOException {
		ASN1Set set = (ASN1Set) ASN1Object.fromByteArray(recipientInfos);
		for (int i = 0; i < set.size(); i++) {
			Object ri = set.getObjectAt(i);
			if (ri instanceof ASN1Sequence)
				keyTransRecipients.addElement(new KeyTransRecipientInfo(
						org.bouncycastle.asn1.cms.KeyTransRecipientInfo.getInstance(ri)));
		}
	}

	public String getObjectID() {
		return ENVELOPED_DATA_OID;
	}

	/** El EncryptedContentInfo. */
	public Object getData() {
		return encryptedContentInfo;
	}

	/**
	 * @return el EncryptedContentInfo: algoritmo de cifrado y contenido cifrado.
	 */
	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}

	/**
	 * @return el numero de destinatarios de transporte de clave.
	 */
	public int countRecipientInfos() {
		return keyTransRecipients.size();
	}

	/**
	 * Recorre los destinatarios de transporte de clave.
	 *
	 * @return Enumeration de {@link KeyTransRecipientInfo}.
	 */
	public Enumeration listRecipientInfos() {
		return keyTransRecipients.elements();
	}

	/**
	 * Codificacion DER del ContentInfo. Con longitud explicita del contenido
	 * cifrado termina en su cabecera: el contenido cifrado se escribe despues.
	 */
	public byte[] getEncoded() throws IOException {
		boolean explicit = encryptedContentInfo.explicitLength >= 0;
		if (explicit && unprotectedAttrs != null)
			throw new IOException("Con unprotectedAttrs el contenido cifrado no puede ir al final del sobre");
		byte[] eciHead = encryptedContentInfo.encodeHead();
		long eciLength = eciHead.length + encryptedContentInfo.declaredLength();
		long envLength = DER.length(version, originatorInfo, recipientInfos, unprotectedAttrs) + eciLength;
		byte[] envHeader = DER.header(ASN1Reader.SEQUENCE, envLength);
		byte[] explicitHeader = DER.header(ASN1Reader.CONTEXT_0, envHeader.length + envLength);
		byte[] type = DER.oid(ENVELOPED_DATA_OID);
		long ciLength = DER.length(type, explicitHeader, envHeader) + envLength;
		return DER.concat(DER.header(ASN1Reader.SEQUENCE, ciLength), type, explicitHeader, envHeader, version,
				originatorInfo, recipientInfos, eciHead, explicit ? null : encryptedContentInfo.encryptedContent,
				unprotectedAttrs);
	}
}
