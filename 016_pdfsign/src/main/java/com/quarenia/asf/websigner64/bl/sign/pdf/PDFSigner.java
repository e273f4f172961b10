package com.quarenia.asf.websigner64.bl.sign.pdf;

import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSBinaryLocationInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.iface.sign.pdf.PDFSignerIface;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.sign.pdf.SignatureAppearance;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.ResultVerifyLevelInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;

/**
 * Firma y verificaci&oacute;n de documentos PDF: tipo 8 (PDF, SubFilter <code>adbe.pkcs7.detached</code>) y
 * tipo 9 (PAdES, SubFilter <code>ETSI.CAdES.detached</code>, BES, o EPES si el bean lleva pol&iacute;tica).
 * <p>
 * Cada firma se a&ntilde;ade al documento como actualizaci&oacute;n incremental (el PDF original se copia tal
 * cual y se le anexa el nuevo campo de firma), de modo que las firmas anteriores siguen siendo v&aacute;lidas:
 * firma, cofirma y firma anidada son la misma operaci&oacute;n. El CMS se construye con BouncyCastle sobre el
 * resumen de los rangos firmados (<code>/ByteRange</code>) y el valor de firma lo calcula el almac&eacute;n del
 * certificado.
 * <p>
 * Cargado por reflexi&oacute;n desde <code>WebSignerCore</code> (m&oacute;dulo <code>ws64_PDFSign</code>).
 */
public class PDFSigner implements PDFSignerIface {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(PDFSigner.class);

	/** Tipo de firma PAdES. */
	static final int TIPO_PADES = 9;

	/** SubFilter de las firmas PAdES. */
	static final PdfName ETSI_CADES_DETACHED = new PdfName("ETSI.CAdES.detached");

	/** Espacio reservado para el CMS, sin contar los certificados, cuando el bean no lo indica. */
	private static final int DEFAULT_CMS_SIZE = 8192;

	/** Formato de la fecha del texto de la firma visible. */
	private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss z";

	/**
	 * Constructor p&uacute;blico sin argumentos (el n&uacute;cleo crea la instancia por reflexi&oacute;n).
	 */
	public PDFSigner() {
	}

	/**
	 * Firma en memoria un PDF. El certificado es el seleccionado en el bean (&iacute;ndice o emisor y n&uacute;mero
	 * de serie).
	 * @param wsSigningInfo par&aacute;metros de la firma; el PDF en <code>getDataBytes()</code>
	 * @param obj el PDF ya firmado (<code>byte[]</code>) en cofirma y firma anidada, o null
	 * @param signatureAppearance apariencia de la firma visible, o null para una firma invisible
	 * @return el PDF completo con la nueva firma
	 * @throws Throwable si no se puede firmar
	 */
	public byte[] sign_dataPDF(WSPDFSignInfo wsSigningInfo, Object obj, SignatureAppearance signatureAppearance)
			throws Throwable {
		log.writeTrace(20, "Entrando en sign_dataPDF");
		byte[] pdf = getPdfBytes(wsSigningInfo, obj);
		if (pdf == null) {
			log.writeTrace(10, Util.NULL_DATA_TO_SIGN);
			throw new Exception(Util.NULL_DATA_TO_SIGN);
		}
		WebSignerCore core = WebSignerCore.getInstance();
		StructureCertificates structureCertificate = core.getStructureCertificates(wsSigningInfo);
		Util.verificaUsoCert(structureCertificate);
		ArrayList certChain = core.getCertChain(structureCertificate, wsSigningInfo.getAttachedCertPathLength(),
				wsSigningInfo);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		signPdf(wsSigningInfo, new PdfReader(pdf), out, null, signatureAppearance, structureCertificate, certChain);
		log.writeTrace(20, "Saliendo de sign_dataPDF");
		return out.toByteArray();
	}

	/**
	 * Firma un PDF con el certificado y la cadena ya resueltos. Es la variante de la firma por bloques: sin datos
	 * en memoria lee el documento de <code>getPathDocument()</code> y escribe el firmado en
	 * <code>getPathFileToReturn()</code> sin cargarlo entero en memoria. Con datos en memoria (<code>obj</code> o
	 * <code>getDataBytes()</code>) firma en memoria.
	 * @param wsSigningInfo par&aacute;metros de la firma
	 * @param obj el PDF ya firmado (<code>byte[]</code>), o null
	 * @param data resumen precalculado por el gestor por bloques; no sirve en PDF (lo firmado son los rangos del
	 * propio documento firmado) y no se usa
	 * @param signatureAppearance apariencia de la firma visible, o null para una firma invisible
	 * @param signatureCertificate certificado (y clave) del firmante
	 * @param certificateChain cadena de certificaci&oacute;n a incluir
	 * @return el PDF firmado si se firm&oacute; en memoria; null si se escribi&oacute; en
	 * <code>getPathFileToReturn()</code>
	 * @throws Throwable si no se puede firmar
	 */
	public byte[] sign_dataPDF(WSPDFSignInfo wsSigningInfo, Object obj, byte[] data,
			SignatureAppearance signatureAppearance, StructureCertificates signatureCertificate,
			ArrayList certificateChain) throws Throwable {
		log.writeTrace(20, "Entrando en sign_dataPDF (certificado resuelto)");
		Util.verificaUsoCert(signatureCertificate);

		byte[] pdf = getPdfBytes(wsSigningInfo, obj);
		if (pdf != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			signPdf(wsSigningInfo, new PdfReader(pdf), out, null, signatureAppearance, signatureCertificate,
					certificateChain);
			return out.toByteArray();
		}

		String inputPath = wsSigningInfo.getPathDocument();
		String outputPath = wsSigningInfo.getPathFileToReturn();
		if (inputPath == null || "".equals(inputPath.trim())) {
			log.writeTrace(10, Util.NULL_DATA_TO_SIGN);
			throw new Exception(Util.NULL_DATA_TO_SIGN);
		}
		if (outputPath == null || "".equals(outputPath.trim())) {
			log.writeTrace(10, "No se ha indicado el fichero donde guardar el PDF firmado");
			throw new Exception("No se ha indicado el fichero donde guardar el PDF firmado");
		}
		File input = new File(inputPath);
		File output = new File(outputPath);
		if (input.getCanonicalFile().equals(output.getCanonicalFile())) {
			log.writeTrace(10, "El archivo de salida no puede ser el mismo que el archivo a firmar");
			throw new Exception("El archivo de salida no puede ser el mismo que el archivo a firmar");
		}
		log.writeTrace(30, "Firma por bloques: " + input + " -> " + output);

		// Lectura parcial del original; el resultado se compone en un temporal y se vuelca al fichero de salida
		File temp = File.createTempFile("pdfsign", ".tmp");
		temp.deleteOnExit();
		PdfReader reader = new PdfReader(new RandomAccessFileOrArray(input.getPath(), false, true), null);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(output));
		try {
			signPdf(wsSigningInfo, reader, out, temp, signatureAppearance, signatureCertificate, certificateChain);
		} finally {
			out.close();
			reader.close();
			temp.delete();
		}
		log.writeTrace(20, "Saliendo de sign_dataPDF (certificado resuelto)");
		return null;
	}

	/**
	 * Verifica todas las firmas de un PDF: para cada una, que los rangos firmados sean coherentes con el
	 * documento, su integridad (resumen de los rangos frente al atributo messageDigest), la firma, y el
	 * certificado del firmante (uso, validez y, si se pide, cadena de confianza).
	 * @param pdfVerifyingInfo el PDF en <code>getDataBytes()</code> o en <code>getPathOfDataToVerify()</code>
	 * @return Vector de Vectores de {@link ResultVerifyLevelInfo}: el 0 con el resultado global y el 1 con el
	 * resultado del documento seguido del de cada firma, en el orden en que se a&ntilde;adieron
	 * @throws Throwable no se lanza: los errores se devuelven en el resultado
	 */
	public Vector verifyDataPDF(WSPDFVerifyInfo pdfVerifyingInfo) throws Throwable {
		log.writeTrace(20, "Entrando en verifyDataPDF");
		Vector result = new Vector();
		Vector level;
		PdfReader reader = null;
		try {
			byte[] pdf = pdfVerifyingInfo.getDataBytes();
			File file = null;
			if (pdf == null) {
				String path = pdfVerifyingInfo.getPathOfDataToVerify();
				if (path == null || "".equals(path.trim())) {
					throw new Exception(Util.NULL_DATA_TO_VERIFY);
				}
				file = new File(path);
				reader = new PdfReader(new RandomAccessFileOrArray(file.getPath(), false, true), null);
			} else {
				reader = new PdfReader(pdf);
			}
			level = verifyDocument(pdfVerifyingInfo, reader, pdf, file);
		} catch (Throwable e) {
			log.writeTrace(10, "Error verificando el PDF: " + e.getMessage());
			log.writeTrace(10, TBSException.getStackTrace(e));
			level = new Vector();
			level.addElement(new ResultVerifyLevelInfo(new Integer(-1), "Exception " + e.getMessage()));
			result.addElement(level);
			return result;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		ResultVerifyLevelInfo documentResult = (ResultVerifyLevelInfo) level.elementAt(0);
		Vector global = new Vector();
		if (documentResult.getVerifyResult().intValue() == 0) {
			global.addElement(new ResultVerifyLevelInfo(new Integer(0), ""));
		} else {
			global.addElement(new ResultVerifyLevelInfo(new Integer(-1), documentResult.getError()));
		}
		result.addElement(global);
		result.addElement(level);
		log.writeTrace(20, "Saliendo de verifyDataPDF");
		return result;
	}

	/**
	 * El PDF a firmar: el ya firmado que pasa el n&uacute;cleo en cofirma, o los datos del bean.
	 */
	private static byte[] getPdfBytes(WSPDFSignInfo info, Object obj) {
		if (obj instanceof byte[]) {
			return (byte[]) obj;
		}
		return info.getDataBytes();
	}

	/**
	 * A&ntilde;ade una firma al PDF en modo incremental: reserva el hueco de <code>/Contents</code>, resume los
	 * rangos firmados, construye el CMS y lo inserta.
	 */
	private static void signPdf(WSPDFSignInfo info, PdfReader reader, OutputStream out, File tempFile,
			SignatureAppearance sa, StructureCertificates sc, ArrayList chain) throws Exception {
		X509Certificate certificate = sc.getCertificate();
		boolean pades = info.getTipo() == TIPO_PADES;
		String digestOid = Util.getDigestAlgOid(info.getAlgoritmo() != null ? info.getAlgoritmo()
				: WSSignInfo.SHA1_Algorithm);
		List<X509Certificate> certificates = certificatesToInclude(certificate, chain);
		int size = reservedSize(info, certificates);
		log.writeTrace(30, (pades ? "Firma PAdES" : "Firma PDF") + ", resumen " + digestOid + ", " + certificates.size()
				+ " certificados, espacio reservado " + size + " bytes");

		Calendar signDate = Calendar.getInstance();
		PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', tempFile, true);
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
		appearance.setSignDate(signDate);
		setAppearance(appearance, sa, reader, certificate, signDate);

		PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE,
				pades ? ETSI_CADES_DETACHED : PdfName.ADBE_PKCS7_DETACHED);
		dictionary.setDate(new PdfDate(signDate));
		dictionary.setName(PDFSignedData.getCommonName(certificate));
		String location = location(info.getLocation());
		if (location != null) {
			dictionary.setLocation(location);
		}
		appearance.setCryptoDictionary(dictionary);

		HashMap<PdfName, Integer> exclusions = new HashMap<PdfName, Integer>();
		exclusions.put(PdfName.CONTENTS, new Integer(size * 2 + 2));
		appearance.preClose(exclusions);

		MessageDigest md = MessageDigest.getInstance(digestOid);
		InputStream range = appearance.getRangeStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = range.read(buffer)) != -1) {
			md.update(buffer, 0, read);
		}
		byte[] signedData = PDFSignedData.create(info, md.digest(), digestOid, sc, certificates);
		if (signedData.length > size) {
			log.writeTrace(10, "La firma (" + signedData.length + " bytes) no cabe en el espacio reservado (" + size
					+ " bytes)");
			throw new Exception("La firma (" + signedData.length + " bytes) no cabe en el espacio reservado (" + size
					+ " bytes)");
		}
		byte[] contents = new byte[size];
		System.arraycopy(signedData, 0, contents, 0, signedData.length);
		PdfDictionary update = new PdfDictionary();
		update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
		appearance.close(update);
		log.writeTrace(30, "Firma insertada en el campo " + appearance.getFieldName());
	}

	/**
	 * Configura la firma visible a partir de la apariencia pedida; sin apariencia, o sin los cuatro v&eacute;rtices
	 * del rect&aacute;ngulo, la firma es invisible.
	 */
	private static void setAppearance(PdfSignatureAppearance appearance, SignatureAppearance sa, PdfReader reader,
			X509Certificate certificate, Calendar signDate) throws Exception {
		if (sa == null || sa.getLeftLowerCornerX() == null || sa.getLeftLowerCornerY() == null
				|| sa.getRightUpperCornerX() == null || sa.getRightUpperCornerY() == null) {
			log.writeTrace(30, "Firma invisible");
			return;
		}
		int page = sa.getPage() == null ? 1 : sa.getPage().intValue();
		if (page < 1 || page > reader.getNumberOfPages()) {
			log.writeTrace(10, "La pagina " + page + " no existe en el documento (" + reader.getNumberOfPages()
					+ " paginas)");
			throw new Exception("La pagina " + page + " no existe en el documento (" + reader.getNumberOfPages()
					+ " paginas)");
		}
		Rectangle rectangle = new Rectangle(sa.getLeftLowerCornerX().floatValue(),
				sa.getLeftLowerCornerY().floatValue(), sa.getRightUpperCornerX().floatValue(),
				sa.getRightUpperCornerY().floatValue());
		rectangle.normalize();
		log.writeTrace(30, "Firma visible en la pagina " + page + ": " + sa);
		appearance.setVisibleSignature(rectangle, page, null);

		float fontSize = sa.getFontSize() == null ? SignatureAppearance.DEFAULTSIZE : sa.getFontSize().floatValue();
		appearance.setLayer2Font(new Font(baseFont(sa.getFontName()), fontSize));
		String signer = sa.getSignerName() != null && !"".equals(sa.getSignerName()) ? sa.getSignerName()
				: PDFSignedData.getCommonName(certificate);
		appearance.setLayer2Text("Firmado digitalmente por " + signer + "\nFecha: "
				+ new SimpleDateFormat(DATE_FORMAT).format(signDate.getTime()));
		if (sa.getImageBackground() != null && !"".equals(sa.getImageBackground())) {
			// ruta local o URL
			appearance.setImage(Image.getInstance(sa.getImageBackground()));
		}
		// Con estado visible se incluyen las capas de validez (n1, n3) que muestra el visor
		appearance.setAcro6Layers(!"true".equalsIgnoreCase(sa.getDisplaySignatureStatus()));
	}

	/**
	 * Una de las 14 fuentes est&aacute;ndar de PDF (sin incrustar); Helvetica si no se indica o no se reconoce.
	 */
	private static BaseFont baseFont(String fontName) throws Exception {
		if (fontName != null && !"".equals(fontName)) {
			try {
				return BaseFont.createFont(fontName, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
			} catch (Exception e) {
				log.writeTrace(20, "Fuente no reconocida (" + fontName + "), se usa Helvetica: " + e.getMessage());
			}
		}
		return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
	}

	/**
	 * Texto de <code>/Location</code>: direcci&oacute;n, localidad y pa&iacute;s del bean (PAdES lo lleva en el
	 * diccionario de firma y no como atributo signer-location).
	 */
	private static String location(WSBinaryLocationInfo location) {
		if (location == null) {
			return null;
		}
		String[] parts = { location.getPostalAddress1(), location.getPostalAddress2(), location.getPostalAddress3(),
				location.getPostalAddress4(), location.getPostalAddress5(), location.getPostalAddress6(),
				location.getLocalityName(), location.getCountryName() };
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null && !"".equals(parts[i].trim())) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(parts[i].trim());
			}
		}
		return text.length() == 0 ? null : text.toString();
	}

	/**
	 * Certificados del CMS: el del firmante primero (PDF exige que est&eacute; siempre, aunque la longitud de
	 * cadena pedida no lo incluya) y despu&eacute;s los de la cadena, sin repetir.
	 */
	private static List<X509Certificate> certificatesToInclude(X509Certificate certificate, ArrayList chain) {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		certificates.add(certificate);
		if (chain != null) {
			for (int i = 0; i < chain.size(); i++) {
				X509Certificate c = (X509Certificate) chain.get(i);
				if (!certificates.contains(c)) {
					certificates.add(c);
				}
			}
		}
		return certificates;
	}

	/**
	 * Bytes reservados para el CMS en <code>/Contents</code>: los del bean o una estimaci&oacute;n con los
	 * certificados a incluir.
	 */
	private static int reservedSize(WSPDFSignInfo info, List<X509Certificate> certificates) throws Exception {
		if (info.getInternalPKCS7Size() != null && info.getInternalPKCS7Size().intValue() > 0) {
			return info.getInternalPKCS7Size().intValue();
		}
		int size = DEFAULT_CMS_SIZE;
		for (int i = 0; i < certificates.size(); i++) {
			size += certificates.get(i).getEncoded().length;
		}
		return size;
	}

	/**
	 * Verifica las firmas del documento en el orden en que se a&ntilde;adieron.
	 * @return el nivel: elemento 0 el resultado del documento, elemento i el de la firma i
	 */
	private static Vector verifyDocument(WSPDFVerifyInfo info, final PdfReader reader, byte[] pdf, File file)
			throws Exception {
		final AcroFields fields = reader.getAcroFields();
		List<String> names = new ArrayList<String>(fields.getSignedFieldNames());
		Collections.sort(names, new Comparator<String>() {
			public int compare(String a, String b) {
				return fields.getRevision(a) - fields.getRevision(b);
			}
		});
		Vector level = new Vector();
		level.addElement(new ResultVerifyLevelInfo(new Integer(0), ""));
		if (names.isEmpty()) {
			log.writeTrace(10, "El documento PDF no contiene firmas");
			level.setElementAt(new ResultVerifyLevelInfo(new Integer(-1), "El documento PDF no contiene firmas"), 0);
			return level;
		}
		long length = pdf != null ? pdf.length : file.length();
		long signedEnd = 0;
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			log.writeTrace(30, "Verificando la firma " + (i + 1) + " (campo " + name + ")");
			PdfDictionary signature = fields.getSignatureDictionary(name);
			long[] range = byteRange(signature);
			if (range != null) {
				signedEnd = Math.max(signedEnd, range[2] + range[3]);
			}
			ResultVerifyLevelInfo signerResult = verifySignature(info, signature, range, pdf, file, length);
			log.writeTrace(30, "Resultado de la firma " + (i + 1) + ": " + signerResult.getVerifyResult() + ", "
					+ signerResult.getError());
			level.addElement(signerResult);
		}
		for (int i = 1; i < level.size(); i++) {
			ResultVerifyLevelInfo signerResult = (ResultVerifyLevelInfo) level.elementAt(i);
			if (signerResult.getVerifyResult().intValue() != 0) {
				level.setElementAt(new ResultVerifyLevelInfo(new Integer(-1), signerResult.getError()), 0);
				return level;
			}
		}
		if (signedEnd != length) {
			// Cambios anexados sin firmar despues de la ultima firma
			log.writeTrace(10, "El documento se ha modificado despues de la ultima firma (firmado hasta " + signedEnd
					+ " de " + length + " bytes)");
			level.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),
					"El documento se ha modificado despues de la ultima firma"), 0);
		}
		return level;
	}

	/**
	 * Verifica una firma: SubFilter admitido, <code>/ByteRange</code> que cubre todo salvo exactamente el hueco
	 * de <code>/Contents</code>, y el CMS frente a los rangos.
	 */
	private static ResultVerifyLevelInfo verifySignature(WSPDFVerifyInfo info, PdfDictionary signature,
			final long[] range, final byte[] pdf, final File file, long length) throws Exception {
		PdfName subFilter = signature.getAsName(PdfName.SUBFILTER);
		if (!PdfName.ADBE_PKCS7_DETACHED.equals(subFilter) && !ETSI_CADES_DETACHED.equals(subFilter)) {
			log.writeTrace(10, "Tipo de firma PDF no soportado: " + subFilter);
			return new ResultVerifyLevelInfo(new Integer(-1), "Tipo de firma PDF no soportado: " + subFilter);
		}
		PdfString contents = signature.getAsString(PdfName.CONTENTS);
		if (range == null || contents == null) {
			log.writeTrace(10, "Diccionario de firma sin /ByteRange o /Contents validos");
			return new ResultVerifyLevelInfo(new Integer(-1), "Diccionario de firma incompleto");
		}
		byte[] signedData = contents.getOriginalBytes();
		if (!rangeCoversDocument(range, signedData.length, pdf, file, length)) {
			return new ResultVerifyLevelInfo(new Integer(-6), "Error de integridad");
		}
		PDFSignedData.SignedContent content = new PDFSignedData.SignedContent() {
			public InputStream open() throws IOException {
				InputStream in = pdf != null ? (InputStream) new ByteArrayInputStream(pdf) : new FileInputStream(file);
				return new RangeInputStream(in, range);
			}
		};
		return PDFSignedData.verify(info, signedData, content, ETSI_CADES_DETACHED.equals(subFilter));
	}

	/**
	 * El <code>/ByteRange</code> de la firma, o null si no tiene la forma [0 a b c].
	 */
	private static long[] byteRange(PdfDictionary signature) {
		PdfArray array = signature == null ? null : signature.getAsArray(PdfName.BYTERANGE);
		if (array == null || array.size() != 4) {
			return null;
		}
		long[] range = new long[4];
		for (int i = 0; i < 4; i++) {
			if (array.getAsNumber(i) == null) {
				return null;
			}
			range[i] = (long) array.getAsNumber(i).doubleValue();
		}
		return range;
	}

	/**
	 * Comprueba que los rangos empiezan en 0, est&aacute;n dentro del documento y dejan fuera s&oacute;lo la cadena
	 * hexadecimal de <code>/Contents</code> (&lt;...&gt; con el tama&ntilde;o del CMS reservado).
	 */
	private static boolean rangeCoversDocument(long[] range, int contentsLength, byte[] pdf, File file, long length)
			throws IOException {
		if (range[0] != 0 || range[1] < 1 || range[2] <= range[1] || range[3] < 0 || range[2] + range[3] > length) {
			log.writeTrace(10, "ByteRange incorrecto: [" + range[0] + " " + range[1] + " " + range[2] + " "
					+ range[3] + "] para " + length + " bytes");
			return false;
		}
		if (range[2] - range[1] != 2L * contentsLength + 2) {
			log.writeTrace(10, "El hueco del ByteRange no corresponde a /Contents");
			return false;
		}
		int open;
		int close;
		if (pdf != null) {
			open = pdf[(int) range[1]];
			close = pdf[(int) range[2] - 1];
		} else {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				raf.seek(range[1]);
				open = raf.read();
				raf.seek(range[2] - 1);
				close = raf.read();
			} finally {
				raf.close();
			}
		}
		if (open != '<' || close != '>') {
			log.writeTrace(10, "El hueco del ByteRange no es la cadena hexadecimal de /Contents");
			return false;
		}
		return true;
	}

	/**
	 * Flujo con los bytes firmados de un PDF: los dos rangos de <code>/ByteRange</code>, saltando el hueco.
	 */
	private static class RangeInputStream extends InputStream {

		private final InputStream in;
		private final long[] range;
		private long position = 0;

		RangeInputStream(InputStream in, long[] range) {
			this.in = in;
			this.range = range;
		}

		/** Bytes que quedan en el rango actual, tras saltar el hueco si se ha llegado a &eacute;l; -1 al acabar. */
		private long remaining() throws IOException {
			long end1 = range[0] + range[1];
			if (position < end1) {
				return end1 - position;
			}
			while (position < range[2]) {
				long skipped = in.skip(range[2] - position);
				if (skipped <= 0) {
					if (in.read() == -1) {
						throw new IOException("Fin de fichero dentro del ByteRange");
					}
					skipped = 1;
				}
				position += skipped;
			}
			long end2 = range[2] + range[3];
			return position < end2 ? end2 - position : -1;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return n == -1 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			long left = remaining();
			if (left <= 0) {
				return -1;
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n == -1) {
				throw new IOException("Fin de fichero dentro del ByteRange");
			}
			position += n;
			return n;
		}

		public void close() throws IOException {
			in.close();
		}
	}
}
