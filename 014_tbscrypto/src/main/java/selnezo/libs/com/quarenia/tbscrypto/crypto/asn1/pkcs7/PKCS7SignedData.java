package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.signers.SignerInfos;

/**
 * Firma PKCS#7 v1.5 o CMS (SignedData, 1.2.840.113549.1.7.2).
 * <p>
 * Guarda la version, los algoritmos de resumen, certificados, CRLs y firmantes
 * tal como vienen y el contenido encapsulado como objeto: {@link PKCS7Data} o,
 * en las firmas anidadas, otro PKCS7SignedData. Se vuelve a codificar en DER con
 * longitudes definidas.
 * <p>
 * Para firmar y verificar ficheros mas grandes que la memoria el contenido no se
 * tiene entero: {@link #getInstanceWithoutAttachedData} lo vuelca a un stream y
 * {@link #setExplicitContentSize} hace que {@link #getEncoded} declare un
 * contenido de ese tamano sin escribirlo; tras cada codificacion
 * {@link #contentLength} y {@link #afterContent} dicen donde va el contenido:
 * la codificacion es cabecera + contenido escrito ({@code contentLength} bytes)
 * + {@code afterContent}, y el contenido que se declara y no se escribe va
 * entre el contenido escrito y {@code afterContent}.
 */
public class PKCS7SignedData extends PKCS7 {

	/** OID del tipo signedData. */
	static final String SIGNED_DATA_OID = "1.2.840.113549.1.7.2";

	/**
	 * Bytes del contenido encapsulado que la ultima llamada a {@link #getEncoded}
	 * escribio: los octetos de los datos (0 con tamano explicito o firma
	 * separada) o la firma anidada entera.
	 */
	public long contentLength;

	/**
	 * Bytes de la ultima codificacion que siguen al contenido encapsulado
	 * (certificados, CRLs y firmantes).
	 */
	public byte[] afterContent;

	private byte[] version;
	private byte[] digestAlgorithms;
	private String contentType;
	private PKCS7 content;
	/** La firma anidada va dentro de un OCTET STRING (CMS) y no directamente (PKCS#7 v1.5). */
	private boolean octetWrapped;
	private byte[] certificates;
	private byte[] crls;
	private byte[] signerInfos;
	/** Esta firma va encapsulada en otra: se codifica el SignedData sin ContentInfo. */
	private boolean encapsulated;
	private long explicitContentSize = -1;

	private PKCS7SignedData() {
	}

	/**
	 * Lee una firma (ContentInfo de tipo signedData) con su contenido.
	 *
	 * @param encoded la firma codificada.
	 * @return la firma, o null si los bytes no son una firma valida.
	 */
	public static PKCS7SignedData getInstance(byte[] encoded) {
		if (encoded == null)
			return null;
		return getInstance(new ByteArrayInputStream(encoded));
	}

	/**
	 * Lee una firma (ContentInfo de tipo signedData) con su contenido.
	 *
	 * @param in stream con la firma.
	 * @return la firma, o null si no es una firma valida.
	 */
	public static PKCS7SignedData getInstance(InputStream in) {
		try {
			return parse(in, null);
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Lee una firma sin quedarse con los datos firmados: los octetos de los datos
	 * encapsulados (en las firmas anidadas, los del nivel mas interno) se copian a
	 * contentOut segun se leen y el objeto queda con el contenido fuera. Con
	 * {@link #setExplicitContentSize} y el tamano copiado, la cabecera de
	 * {@link #getEncoded}, los datos y {@link #afterContent} rehacen la firma.
	 *
	 * @param in stream con la firma.
	 * @param contentOut destino de los datos firmados.
	 * @return la firma sin los datos.
	 * @throws IOException si no es una firma valida o falla la lectura o escritura.
	 */
	public static PKCS7SignedData getInstanceWithoutAttachedData(InputStream in, OutputStream contentOut)
			throws IOException {
		if (contentOut == null)
			throw new IllegalArgumentException("Falta el stream de salida del contenido");
		try {
			return parse(in, contentOut);
		} catch (RuntimeException e) {
			throw new IOException("Firma PKCS#7/CMS no valida: " + e.getMessage(), e);
		}
	}

	private static PKCS7SignedData parse(InputStream in, OutputStream contentOut) throws IOException {
		ASN1Reader r = new ASN1Reader(in);
		ASN1Reader.Header ci = r.expect(ASN1Reader.SEQUENCE, "el ContentInfo");
		String type = r.readOID();
		if (!SIGNED_DATA_OID.equals(type))
			throw new IOException("El contenido no es una firma (signedData): " + type);
		if (!r.hasMore(ci))
			throw new IOException("ContentInfo de signedData sin contenido");
		ASN1Reader.Header explicit = r.expect(ASN1Reader.CONTEXT_0, "el [0] del ContentInfo");
		PKCS7SignedData sd = parseSignedData(r, r.expect(ASN1Reader.SEQUENCE, "el SignedData"), contentOut);
		r.close(explicit);
		r.close(ci);
		return sd;
	}

	/** Lee el SignedData cuya cabecera ya se ha leido. */
	private static PKCS7SignedData parseSignedData(ASN1Reader r, ASN1Reader.Header sdh, OutputStream contentOut)
			throws IOException {
		PKCS7SignedData sd = new PKCS7SignedData();
		sd.version = r.readElement();
		sd.digestAlgorithms = r.readElement();
		ASN1Reader.Header eci = r.expect(ASN1Reader.SEQUENCE, "el contentInfo del SignedData");
		sd.contentType = r.readOID();
		boolean isSignedData = SIGNED_DATA_OID.equals(sd.contentType);
		if (r.hasMore(eci)) {
			ASN1Reader.Header explicit = r.expect(ASN1Reader.CONTEXT_0, "el [0] del contenido");
			ASN1Reader.Header c = r.readHeader();
			if ((c.tag & 0xdf) == ASN1Reader.OCTET_STRING) {
				InputStream octets = r.octets(c);
				if (isSignedData) {
					// CMS: la firma anidada va dentro del OCTET STRING
					ASN1Reader nr = new ASN1Reader(octets);
					sd.content = parseSignedData(nr, nr.expect(ASN1Reader.SEQUENCE, "el SignedData anidado"), contentOut);
					if (octets.read() != -1)
						throw new IOException("Datos sobrantes tras el SignedData anidado");
					sd.octetWrapped = true;
				} else if (contentOut != null) {
					ASN1Reader.copyAll(octets, contentOut);
					PKCS7Data data = new PKCS7Data(sd.contentType, null, true);
					data.detached = true;
					sd.content = data;
				} else {
					sd.content = new PKCS7Data(sd.contentType, ASN1Reader.readAll(octets), true);
				}
			} else if (isSignedData && c.tag == ASN1Reader.SEQUENCE) {
				// PKCS#7 v1.5: la firma anidada va directamente en el [0]
				sd.content = parseSignedData(r, c, contentOut);
			} else {
				sd.content = new PKCS7Data(sd.contentType, r.readElement(c), false);
			}
			r.close(explicit);
		} else {
			PKCS7Data data = new PKCS7Data(sd.contentType, null, true);
			data.detached = true;
			sd.content = data;
		}
		r.close(eci);
		if (sd.content instanceof PKCS7SignedData)
			((PKCS7SignedData) sd.content).encapsulated = true;
		while (r.hasMore(sdh)) {
			ASN1Reader.Header h = r.readHeader();
			byte[] element = r.readElement(h);
			if (h.tag == ASN1Reader.CONTEXT_0 && sd.certificates == null && sd.crls == null && sd.signerInfos == null)
				sd.certificates = element;
			else if (h.tag == ASN1Reader.CONTEXT_1 && sd.crls == null && sd.signerInfos == null)
				sd.crls = element;
			else if (h.tag == ASN1Reader.SET && sd.signerInfos == null)
				sd.signerInfos = element;
			else
				throw new IOException("Elemento inesperado en el SignedData: tag 0x" + Integer.toHexString(h.tag));
		}
		if (sd.signerInfos == null)
			throw new IOException("SignedData sin signerInfos");
		return sd;
	}

	public String getObjectID() {
		return SIGNED_DATA_OID;
	}

	/**
	 * Contenido encapsulado: {@link PKCS7Data} o la firma anidada.
	 */
	public PKCS7 getData() {
		return content;
	}

	/**
	 * Firmantes de esta firma.
	 *
	 * @return los SignerInfo.
	 */
	public SignerInfos getSignerInfos() {
		try {
			return new SignerInfos((ASN1Set) ASN1Object.fromByteArray(signerInfos));
		} catch (IOException e) {
			throw new IllegalStateException("signerInfos no validos: " + e.getMessage(), e);
		}
	}

	/**
	 * Lleva el contenido encapsulado fuera (true) o dentro (false) de la firma.
	 * El contenido sigue en el objeto.
	 */
	public void setDetached(boolean detached) {
		content.detached = detached;
	}

	/**
	 * Tamano del contenido que se pondra desde fuera: desde ahora
	 * {@link #getEncoded} declara el contenido como si llevara size bytes mas de
	 * los que escribe. Con datos ({@link PKCS7Data}) no escribe ningun octeto y el
	 * OCTET STRING declara size; con una firma anidada la escribe y declara su
	 * longitud mas size.
	 *
	 * @param size bytes del contenido que no se escriben.
	 */
	public void setExplicitContentSize(long size) {
		this.explicitContentSize = size;
	}

	/**
	 * Codificacion DER: el ContentInfo, o el SignedData si esta firma va
	 * encapsulada en otra. Deja en {@link #contentLength} y
	 * {@link #afterContent} donde va el contenido.
	 */
	public byte[] getEncoded() throws IOException {
		byte[][] parts = encode();
		contentLength = parts[1].length;
		afterContent = parts[2];
		return DER.concat(parts);
	}

	/** La firma entera para ir encapsulada en otra. */
	private byte[] encodeWhole() throws IOException {
		if (explicitContentSize >= 0)
			throw new IOException("Una firma anidada no puede llevar tamano de contenido explicito");
		return DER.concat(encode());
	}

	/**
	 * Codificacion partida en cabecera, contenido escrito y lo que sigue al
	 * contenido. Las longitudes cuentan tambien el contenido declarado y no
	 * escrito.
	 */
	private byte[][] encode() throws IOException {
		boolean explicit = explicitContentSize >= 0;
		byte[] written = new byte[0];
		long declared = 0;
		byte[] slotHeader = null;
		if (explicit || !content.detached) {
			byte[] octetHeader = null;
			if (content instanceof PKCS7Data) {
				PKCS7Data d = (PKCS7Data) content;
				if (!d.octets) {
					if (explicit)
						throw new IOException("El contenido de tipo " + d.type + " no admite tamano explicito");
					written = d.data;
					declared = written.length;
				} else {
					if (!explicit && d.data != null)
						written = d.data;
					declared = explicit ? explicitContentSize : written.length;
					octetHeader = DER.header(ASN1Reader.OCTET_STRING, declared);
				}
			} else {
				written = ((PKCS7SignedData) content).encodeWhole();
				declared = written.length + (explicit ? explicitContentSize : 0);
				if (octetWrapped)
					octetHeader = DER.header(ASN1Reader.OCTET_STRING, declared);
			}
			slotHeader = DER.concat(DER.header(ASN1Reader.CONTEXT_0, DER.length(octetHeader) + declared), octetHeader);
		}
		byte[] type = DER.oid(contentType);
		long eciLength = DER.length(type, slotHeader) + declared;
		byte[] eciHeader = DER.header(ASN1Reader.SEQUENCE, eciLength);
		byte[] tail = DER.concat(certificates, crls, signerInfos);
		long sdLength = DER.length(version, digestAlgorithms, eciHeader) + eciLength + tail.length;
		byte[] head = DER.concat(DER.header(ASN1Reader.SEQUENCE, sdLength), version, digestAlgorithms, eciHeader, type,
				slotHeader);
		if (!encapsulated) {
			long sdTotal = DER.header(ASN1Reader.SEQUENCE, sdLength).length + sdLength;
			byte[] sdType = DER.oid(SIGNED_DATA_OID);
			byte[] explicitHeader = DER.header(ASN1Reader.CONTEXT_0, sdTotal);
			long ciLength = sdType.length + explicitHeader.length + sdTotal;
			head = DER.concat(DER.header(ASN1Reader.SEQUENCE, ciLength), sdType, explicitHeader, head);
		}
		return new byte[][] { head, written, tail };
	}
}
