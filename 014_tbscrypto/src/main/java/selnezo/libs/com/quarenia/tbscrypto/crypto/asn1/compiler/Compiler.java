package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.text.ParseException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralizedTime;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.SubjectPublicKeyInfo;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp.BasicOCSPResponse;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Analizador DER (y BER de longitud indefinida) sobre un InputStream. Cada token es un byte:
 * getNextToken() consume uno y getToken(i) mira i bytes por delante sin consumirlos.
 * Las producciones consumen exactamente los bytes de lo que reconocen, de modo que quien lo usa
 * puede calcular desplazamientos en el flujo (cabecera = 1 + calculaNumeroBytesCodificacion(longitud)).
 * El flujo se lee byte a byte segun se necesita: nunca se lee mas alla de lo analizado y lo mirado por delante.
 */
public class Compiler {

	private static final Log log = Util.getLog(Compiler.class);

	private static final int TAG_OID = 0x06;
	private static final int TAG_GENERALIZED_TIME = 0x18;
	private static final int TAG_SEQUENCE = 0x30;

	private final InputStream input;

	/**
	 * Bytes leidos del flujo por adelantado (getToken) y aun no consumidos
	 */
	private int[] ahead = new int[16];
	private int aheadStart = 0;
	private int aheadCount = 0;

	/**
	 * Ultimo token consumido (-1 si ninguno)
	 */
	private int lastToken = -1;

	/**
	 * Bytes consumidos desde el inicio
	 */
	private long offset = 0;

	/**
	 * @param input Flujo con la codificacion a analizar
	 */
	public Compiler(InputStream input) {
		this.input = input;
	}

	// ---------------------------------------------------------------- tokens

	/**
	 * Consume el siguiente token (byte)
	 *
	 * @return El byte consumido (0..255)
	 * @throws ParseError si el flujo se termina
	 */
	public int getNextToken() throws ParseError {
		int b;
		if (aheadCount > 0) {
			b = ahead[aheadStart];
			aheadStart = (aheadStart + 1) % ahead.length;
			aheadCount--;
		} else {
			b = readStream();
			if (b < 0)
				throw new ParseError("Fin de datos inesperado en la posicion " + offset);
		}
		offset++;
		lastToken = b;
		return b;
	}

	/**
	 * Token a una distancia del actual, sin consumir nada
	 *
	 * @param index 0: el ultimo consumido; i &gt; 0: el i-esimo siguiente
	 * @return El byte (0..255); -1 si index es 0 y aun no se consumio ninguno
	 * @throws ParseError si el flujo se termina antes de ese token
	 */
	public int getToken(int index) throws ParseError {
		if (index <= 0)
			return lastToken;
		while (aheadCount < index) {
			int b = readStream();
			if (b < 0)
				throw new ParseError("Fin de datos inesperado mirando " + index + " bytes por delante de la posicion " + offset);
			if (aheadCount == ahead.length) {
				int[] bigger = new int[ahead.length * 2];
				for (int i = 0; i < aheadCount; i++)
					bigger[i] = ahead[(aheadStart + i) % ahead.length];
				ahead = bigger;
				aheadStart = 0;
			}
			ahead[(aheadStart + aheadCount) % ahead.length] = b;
			aheadCount++;
		}
		return ahead[(aheadStart + index - 1) % ahead.length];
	}

	private int readStream() throws ParseError {
		try {
			return input.read();
		} catch (IOException e) {
			throw new ParseError("Error de lectura en la posicion " + offset + ": " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- producciones basicas

	/**
	 * Cabecera de un SEQUENCE: etiqueta 0x30 y longitud
	 *
	 * @return Longitud del contenido (-1 si es indefinida)
	 * @throws ParseError si no hay un SEQUENCE o la longitud no es valida
	 */
	public int sequence() throws ParseError {
		expectTag(TAG_SEQUENCE, "SEQUENCE");
		return longitud();
	}

	/**
	 * OBJECT IDENTIFIER completo: etiqueta, longitud y contenido
	 *
	 * @return El OID en notacion de puntos
	 * @throws ParseError si no hay un OID valido
	 */
	public String oid() throws ParseError {
		expectTag(TAG_OID, "OBJECT IDENTIFIER");
		int len = longitud();
		if (len <= 0)
			throw new ParseError("Longitud de OID no valida (" + len + ") en la posicion " + offset);
		StringBuilder sb = new StringBuilder();
		long value = 0;
		boolean first = true;
		for (int i = 0; i < len; i++) {
			int b = getNextToken();
			if (value > (Long.MAX_VALUE >> 7))
				throw new ParseError("Componente de OID demasiado grande en la posicion " + offset);
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0) {
				if (first) {
					long top = value < 40 ? 0 : (value < 80 ? 1 : 2);
					sb.append(top).append('.').append(value - top * 40);
					first = false;
				} else {
					sb.append('.').append(value);
				}
				value = 0;
			} else if (i == len - 1) {
				throw new ParseError("OID truncado en la posicion " + offset);
			}
		}
		return sb.toString();
	}

	/**
	 * Octetos de longitud
	 *
	 * @return La longitud; -1 para la forma indefinida (0x80, que ocupa un byte)
	 * @throws ParseError si la longitud no cabe en un int o los datos se terminan
	 */
	public int longitud() throws ParseError {
		int first = getNextToken();
		if (first < 0x80)
			return first;
		if (first == 0x80)
			return -1;
		int n = first & 0x7f;
		if (n > 4)
			throw new ParseError("Longitud de " + n + " bytes no soportada en la posicion " + offset);
		long value = 0;
		for (int i = 0; i < n; i++)
			value = (value << 8) | getNextToken();
		if (value > Integer.MAX_VALUE)
			throw new ParseError("Longitud demasiado grande (" + value + ") en la posicion " + offset);
		return (int) value;
	}

	/**
	 * Numero de bytes que ocupa la codificacion DER de una longitud
	 *
	 * @param longitud Longitud codificada (un valor negativo indica la forma indefinida, de un byte)
	 * @return 1 para longitudes menores de 128; 1 + numero de bytes de la longitud en otro caso
	 */
	public static int calculaNumeroBytesCodificacion(int longitud) {
		if (longitud < 0x80)
			return 1;
		if (longitud <= 0xff)
			return 2;
		if (longitud <= 0xffff)
			return 3;
		if (longitud <= 0xffffff)
			return 4;
		return 5;
	}

	// ---------------------------------------------------------------- producciones de estructuras

	/**
	 * Lista de revocacion X.509 (CertificateList)
	 *
	 * @return La CRL decodificada
	 * @throws ParseError si no hay una CRL valida
	 */
	public X509CRL CRL() throws ParseError {
		byte[] encoded = element(TAG_SEQUENCE, "CertificateList");
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509CRL) cf.generateCRL(new ByteArrayInputStream(encoded));
		} catch (CertificateException e) {
			throw new ParseError("No hay fabrica de CRLs X.509: " + e.getMessage(), e);
		} catch (CRLException e) {
			throw new ParseError("CRL no valida: " + e.getMessage(), e);
		}
	}

	/**
	 * Respuesta OCSP basica. Acepta tanto un BasicOCSPResponse como un OCSPResponse completo
	 * (con estado satisfactorio y respuesta de tipo id-pkix-ocsp-basic).
	 *
	 * @return La respuesta basica
	 * @throws ParseError si no hay una respuesta OCSP basica valida
	 */
	public BasicOCSPResponse BasicOCSPResponse() throws ParseError {
		byte[] encoded = element(TAG_SEQUENCE, "OCSPResponse");
		try {
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(encoded);
			if (seq.size() > 0 && seq.getObjectAt(0) instanceof DEREnumerated) {
				OCSPResponse response = OCSPResponse.getInstance(seq);
				int status = response.getResponseStatus().getValue().intValue();
				if (status != OCSPResponseStatus.SUCCESSFUL)
					throw new ParseError("Respuesta OCSP sin contenido, estado " + status);
				ResponseBytes bytes = response.getResponseBytes();
				if (bytes == null || !OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(bytes.getResponseType()))
					throw new ParseError("La respuesta OCSP no es de tipo basico");
				ASN1OctetString inner = bytes.getResponse();
				encoded = inner.getOctets();
				Compiler innerCompiler = new Compiler(new ByteArrayInputStream(encoded));
				return innerCompiler.BasicOCSPResponse();
			}
			// tbsResponseData tal como viene codificada: es lo firmado
			Compiler tbs = new Compiler(new ByteArrayInputStream(encoded));
			tbs.sequence();
			byte[] tbsResponseData = tbs.element(TAG_SEQUENCE, "ResponseData");
			return new BasicOCSPResponse(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(seq), tbsResponseData);
		} catch (ParseError e) {
			throw e;
		} catch (Exception e) {
			throw new ParseError("Respuesta OCSP no valida: " + e, e);
		}
	}

	/**
	 * GeneralizedTime
	 *
	 * @return Objeto con la fecha
	 * @throws ParseError si no hay un GeneralizedTime valido
	 */
	public GeneralizedTime GeneralizedTime() throws ParseError {
		byte[] encoded = element(TAG_GENERALIZED_TIME, "GeneralizedTime");
		try {
			DERGeneralizedTime time = DERGeneralizedTime.getInstance(ASN1Object.fromByteArray(encoded));
			return new GeneralizedTime(time.getDate());
		} catch (ParseException e) {
			throw new ParseError("GeneralizedTime no valido: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new ParseError("GeneralizedTime no valido: " + e, e);
		}
	}

	/**
	 * SubjectPublicKeyInfo (clave publica codificada X.509)
	 *
	 * @return La estructura decodificada
	 * @throws ParseError si no hay un SubjectPublicKeyInfo valido
	 */
	public SubjectPublicKeyInfo SubjectPublicKeyInfo() throws ParseError {
		byte[] encoded = element(TAG_SEQUENCE, "SubjectPublicKeyInfo");
		try {
			return new SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(encoded)));
		} catch (Exception e) {
			throw new ParseError("SubjectPublicKeyInfo no valido: " + e, e);
		}
	}

	// ---------------------------------------------------------------- auxiliares

	private void expectTag(int tag, String what) throws ParseError {
		int found = getNextToken();
		if (found != tag) {
			String msg = "Se esperaba " + what + " (0x" + Integer.toHexString(tag) + ") y se encontro 0x"
					+ Integer.toHexString(found) + " en la posicion " + (offset - 1);
			log.writeTrace(30, msg);
			throw new ParseError(msg);
		}
	}

	/**
	 * Consume un elemento completo (etiqueta, longitud y contenido) que debe empezar por la etiqueta dada
	 *
	 * @return Los bytes del elemento
	 */
	private byte[] element(int tag, String what) throws ParseError {
		if (getToken(1) != tag) {
			String msg = "Se esperaba " + what + " (0x" + Integer.toHexString(tag) + ") y se encontro 0x"
					+ Integer.toHexString(getToken(1)) + " en la posicion " + offset;
			log.writeTrace(30, msg);
			throw new ParseError(msg);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		element(out, 0);
		return out.toByteArray();
	}

	private void element(ByteArrayOutputStream out, int depth) throws ParseError {
		if (depth > 64)
			throw new ParseError("Anidamiento excesivo en la posicion " + offset);
		int tag = getNextToken();
		out.write(tag);
		if ((tag & 0x1f) == 0x1f) {
			int b;
			do {
				b = getNextToken();
				out.write(b);
			} while ((b & 0x80) != 0);
		}
		int first = getToken(1);
		int len = longitud();
		out.write(first);
		if (first > 0x80) {
			int n = first & 0x7f;
			for (int i = n - 1; i >= 0; i--)
				out.write((len >>> (8 * i)) & 0xff);
		}
		if (len < 0) {
			if ((tag & 0x20) == 0)
				throw new ParseError("Longitud indefinida en un tipo primitivo en la posicion " + offset);
			while (!(getToken(1) == 0 && getToken(2) == 0))
				element(out, depth + 1);
			out.write(getNextToken());
			out.write(getNextToken());
			return;
		}
		byte[] buf = new byte[Math.min(len, 8192)];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			int i = 0;
			while (i < n && aheadCount > 0)
				buf[i++] = (byte) getNextToken();
			while (i < n) {
				int read;
				try {
					read = input.read(buf, i, n - i);
				} catch (IOException e) {
					throw new ParseError("Error de lectura en la posicion " + offset + ": " + e.getMessage(), e);
				}
				if (read < 0)
					throw new ParseError("Fin de datos inesperado en la posicion " + offset + " (faltan " + (remaining - i) + " bytes)");
				i += read;
				offset += read;
			}
			if (n > 0)
				lastToken = buf[n - 1] & 0xff;
			out.write(buf, 0, n);
			remaining -= n;
		}
	}
}
