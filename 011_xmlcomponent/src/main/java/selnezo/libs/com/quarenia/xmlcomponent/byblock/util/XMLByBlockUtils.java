package selnezo.libs.com.quarenia.xmlcomponent.byblock.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xml.security.algorithms.JCEMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;

/**
 * Utilidades de la firma XML por bloques: el documento (que puede no caber en memoria) se lee
 * siempre como flujo. Un analizador XML propio, que conoce la posici&oacute;n de cada etiqueta en
 * el fichero, da la forma can&oacute;nica (C14N inclusiva o exclusiva) de lo que firma cada
 * referencia y separa las firmas del documento (el "esqueleto", peque&ntilde;o) de los datos
 * firmados, que se sustituyen por marcas <code>&lt;ByBlockData-...&gt;</code> y se vuelven a poner
 * al componer el resultado.
 */
public class XMLByBlockUtils {

	/** Log */
	private static Log log = UtilLogs.getLog(XMLByBlockUtils.class);

	/** Espacio de nombres de XMLDSig */
	public static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	/** Espacio de nombres del prefijo xml */
	public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	/** Transformada enveloped-signature */
	public static final String TRANSFORM_ENVELOPED = DSIG_NS + "enveloped-signature";

	/** Transformada XPath */
	public static final String TRANSFORM_XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";

	/** Transformada base64 */
	public static final String TRANSFORM_BASE64 = DSIG_NS + "base64";

	/** C14N 1.0 */
	public static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	/** C14N 1.0 con comentarios */
	public static final String C14N_WITH_COMMENTS = C14N + "#WithComments";

	/** C14N 1.1 */
	public static final String C14N11 = "http://www.w3.org/2006/12/xml-c14n11";

	/** C14N 1.1 con comentarios */
	public static final String C14N11_WITH_COMMENTS = C14N11 + "#WithComments";

	/** C14N exclusiva */
	public static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";

	/** C14N exclusiva con comentarios */
	public static final String EXC_C14N_WITH_COMMENTS = EXC_C14N + "WithComments";

	/** Expresi&oacute;n del filtro XPath que deja fuera todas las firmas del documento */
	public static final String XPATH_NO_SIGNATURES = "not(ancestor-or-self::*[local-name()='Signature' and namespace-uri()='" + DSIG_NS + "'])";

	/** Nombre (sin el testigo) de las marcas que sustituyen a los datos en el esqueleto */
	public static final String PLACEHOLDER = "ByBlockData-";

	/** Codificaci&oacute;n por defecto */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/** Tama&ntilde;o de los bloques de lectura */
	private static final int BLOCK = 65536;

	static {
		org.apache.xml.security.Init.init();
	}

	//----------------------------------------------------------------------------------------------------------
	//	O p e r a c i o n e s   d e   l a   f i r m a   p o r   b l o q u e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Normaliza el nombre de una codificaci&oacute;n: vac&iacute;a, no definida o no soportada da UTF-8.
	 *
	 * @param encoding Codificaci&oacute;n
	 * @return Nombre can&oacute;nico de la codificaci&oacute;n
	 */
	public static String checkEncoding(String encoding) {
		if (encoding == null || encoding.trim().length() == 0 || "undefined".equalsIgnoreCase(encoding.trim()))
			return DEFAULT_ENCODING;
		try {
			return Charset.forName(encoding.trim()).name();
		} catch (Exception e) {
			log.writeTrace(20, "Codificacion no soportada (" + encoding + "), se usa " + DEFAULT_ENCODING);
			return DEFAULT_ENCODING;
		}
	}

	/**
	 * Calcula el resumen de un flujo leyendo por bloques. El stream se cierra.
	 *
	 * @param algorithm Algoritmo: nombre (SHA-1, SHA256...), OID o URI de XMLDSig
	 * @param is Datos
	 * @return Resumen
	 * @throws Exception Si el algoritmo no existe o no se pueden leer los datos
	 */
	public static byte[] digest(String algorithm, InputStream is) throws Exception {
		MessageDigest md = MessageDigest.getInstance(getMessageDigestAlgorithm(algorithm));
		try {
			byte[] buffer = new byte[BLOCK];
			int read;
			while ((read = is.read(buffer)) > 0)
				md.update(buffer, 0, read);
		} finally {
			is.close();
		}
		return md.digest();
	}

	/**
	 * Obtiene, en un fichero temporal, los octetos que resume la referencia a los datos de una firma
	 * por bloques:
	 * <ul>
	 * <li>con firma previa (<code>aux</code>, su esqueleto): lo que firma la primera referencia a datos
	 * de su primera firma, con sus transformadas (cofirma de los mismos datos);</li>
	 * <li>detached: los datos tal cual (se devuelve el mismo stream);</li>
	 * <li>con elemento a firmar: la forma can&oacute;nica del elemento con ese Id;</li>
	 * <li>enveloped: la forma can&oacute;nica del documento sin sus firmas;</li>
	 * <li>enveloping: el contenido que ir&aacute; en el ds:Object: la forma can&oacute;nica del
	 * elemento ra&iacute;z si los datos son XML o su base64 si no lo son.</li>
	 * </ul>
	 *
	 * @param encoding Codificaci&oacute;n de los datos si no la declaran
	 * @param tipo Tipo de firma (2 XMLDSig, 5 XAdES 1.2.2, 10 XAdES 1.3.2)
	 * @param detached Firma detached
	 * @param enveloped Firma enveloped
	 * @param elementToSign Id del elemento a firmar (o <code>null</code>)
	 * @param data Datos (se consumen y se cierran salvo en detached)
	 * @param aux Esqueleto del documento firmado previamente (o <code>null</code>)
	 * @return Stream con los datos a firmar
	 * @throws Exception Si los datos no se pueden tratar
	 */
	public static FileInputStream getDataToSign(String encoding, int tipo, boolean detached, boolean enveloped, String elementToSign, FileInputStream data, byte[] aux) throws Exception {
		log.writeTrace(20, "Entrando en getDataToSign (tipo " + tipo + ")");
		if (aux != null && aux.length > 0) {
			List refs = getDataReferences(aux);
			if (refs.isEmpty())
				throw new Exception("La firma previa no tiene referencias a datos");
			ReferenceData ref = (ReferenceData) refs.get(0);
			File temp = createTempFile("sigdata");
			OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
			try {
				if (isSameDocument(ref.uri)) {
					Selection sel = createSelection(ref, out);
					canonicalize(new StreamSource(data, encoding), new Selection[] { sel });
				} else {
					InputStream external = openExternal(ref.uri, null);
					try {
						writeExternalOctets(ref, external, out);
					} finally {
						external.close();
					}
				}
			} finally {
				out.close();
				data.close();
			}
			return new FileInputStream(temp);
		}
		if (detached)
			return data;

		File temp = createTempFile("sigdata");
		OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
		try {
			StreamSource source = new StreamSource(data, encoding);
			if (elementToSign != null && elementToSign.length() > 0) {
				Selection sel = new Selection(Selection.ID, elementToSign, new Canonicalizer(out, false, false, null));
				sel.excludeAll = true;
				canonicalize(source, new Selection[] { sel });
				if (!sel.found)
					throw new Exception("No existe el elemento a firmar: " + elementToSign);
			} else if (enveloped) {
				Selection sel = new Selection(Selection.DOCUMENT, null, new Canonicalizer(out, false, false, null));
				sel.excludeAll = true;
				canonicalize(source, new Selection[] { sel });
			} else if (source.isXml()) {
				canonicalize(source, new Selection[] { new Selection(Selection.ROOT, null, new Canonicalizer(out, false, false, null)) });
			} else {
				writeBase64(source.stream(), out);
			}
		} finally {
			out.close();
			data.close();
		}
		return new FileInputStream(temp);
	}

	/**
	 * Obtiene el esqueleto de un documento firmado para cofirmarlo por bloques: sus firmas y los
	 * elementos que las contienen, con los datos sustituidos por marcas.
	 *
	 * @param signedFile Documento firmado
	 * @param encoding Codificaci&oacute;n del documento si no la declara
	 * @return Esqueleto en la codificaci&oacute;n del documento
	 * @throws Exception Si el documento no es XML o no est&aacute; firmado
	 */
	public static byte[] getSignedDataCosign(File signedFile, String encoding) throws Exception {
		log.writeTrace(20, "Entrando en getSignedDataCosign");
		FileSource source = new FileSource(signedFile, encoding);
		SignedFileInfo info = analyze(source);
		if (info.signatures.isEmpty())
			throw new Exception("El documento no esta firmado");
		String skeleton = getSkeleton(source, info, newToken(), null);
		return skeleton.getBytes(info.encoding);
	}

	/**
	 * Separa un documento firmado para a&ntilde;adirle una firma anidada por bloques: devuelve su
	 * esqueleto (con marcas en lugar de los datos) y deja los datos en <code>original</code>, de donde
	 * se vuelven a tomar al componer el resultado.
	 *
	 * @param isXAdES Indica si la firma es XAdES (contrafirma) o XMLDSig (firma que envuelve a la previa)
	 * @param added Documento firmado
	 * @param original Fichero donde se dejan los datos (UTF-8)
	 * @param encoding Codificaci&oacute;n del documento si no la declara
	 * @return Esqueleto en la codificaci&oacute;n del documento
	 * @throws Exception Si el documento no es XML o no est&aacute; firmado
	 */
	public static byte[] getSignedDataAddNested(boolean isXAdES, File added, File original, String encoding) throws Exception {
		log.writeTrace(20, "Entrando en getSignedDataAddNested (" + (isXAdES ? "XAdES" : "XMLDSig") + ")");
		FileSource source = new FileSource(added, encoding);
		SignedFileInfo info = analyze(source);
		if (info.signatures.isEmpty())
			throw new Exception("El documento no esta firmado");
		OutputStream content = new BufferedOutputStream(new FileOutputStream(original));
		String skeleton;
		try {
			skeleton = getSkeleton(source, info, newToken(), content);
		} finally {
			content.close();
		}
		return skeleton.getBytes(info.encoding);
	}

	//----------------------------------------------------------------------------------------------------------
	//	A n &aacute; l i s i s   y   e s q u e l e t o
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Analiza un documento: sus firmas (con su posici&oacute;n), su elemento ra&iacute;z y los tramos
	 * que forman su esqueleto.
	 *
	 * @param source Documento
	 * @return Informaci&oacute;n del documento (<code>xml</code> falso si no empieza como XML)
	 * @throws IOException Si no se puede leer o no es XML bien formado
	 */
	public static SignedFileInfo analyze(XmlSource source) throws IOException {
		SignedFileInfo info = new SignedFileInfo();
		info.encoding = source.getEncoding();
		info.xml = source.isXml();
		if (!info.xml)
			return info;
		Reader reader = source.open();
		try {
			XmlScanner scanner = new XmlScanner(reader);
			Analyzer analyzer = new Analyzer(info);
			scanner.parse(analyzer);
			info.length = scanner.offset();
			analyzer.finish();
		} finally {
			reader.close();
		}
		return info;
	}

	/**
	 * Compone el esqueleto de un documento analizado: los tramos que se conservan y, en lugar de cada
	 * hueco, una marca <code>&lt;ByBlockData-testigo offset=".." length=".."/&gt;</code> con la
	 * posici&oacute;n de sus bytes en <code>content</code>.
	 *
	 * @param source Documento
	 * @param info Su an&aacute;lisis
	 * @param token Testigo de las marcas
	 * @param content Donde se escriben los huecos en UTF-8 (o <code>null</code>)
	 * @return Esqueleto (sin BOM)
	 * @throws IOException Si no se puede leer
	 */
	public static String getSkeleton(XmlSource source, SignedFileInfo info, String token, OutputStream content) throws IOException {
		StringBuffer skeleton = new StringBuffer();
		CountingOutputStream counter = (content != null) ? new CountingOutputStream(content) : null;
		Writer contentWriter = (counter != null) ? new OutputStreamWriter(counter, DEFAULT_ENCODING) : null;
		Reader reader = source.open();
		try {
			long pos = 0;
			for (Iterator it = info.kept.iterator(); it.hasNext();) {
				long[] range = (long[]) it.next();
				if (range[0] > pos) {
					long offset = 0;
					long length = 0;
					if (contentWriter != null) {
						contentWriter.flush();
						offset = counter.count;
						copyChars(reader, contentWriter, range[0] - pos);
						contentWriter.flush();
						length = counter.count - offset;
					} else {
						copyChars(reader, null, range[0] - pos);
					}
					skeleton.append('<').append(PLACEHOLDER).append(token).append(" offset=\"").append(offset)
						.append("\" length=\"").append(length).append("\"/>");
				}
				copyChars(reader, skeleton, range[1] - range[0]);
				pos = range[1];
			}
			if (contentWriter != null)
				contentWriter.flush();
		} finally {
			reader.close();
		}
		if (skeleton.length() > 0 && skeleton.charAt(0) == '\uFEFF')
			skeleton.deleteCharAt(0);
		return skeleton.toString();
	}

	/**
	 * Pone de nuevo los datos en un documento compuesto sobre un esqueleto: cada marca se sustituye
	 * por los bytes que indica de <code>content</code> (UTF-8).
	 *
	 * @param xml Documento con marcas
	 * @param content Fichero con los datos
	 * @param out Destino
	 * @return N&uacute;mero de marcas sustituidas
	 * @throws IOException Si no se puede leer o escribir
	 */
	public static int spliceContent(String xml, File content, Writer out) throws IOException {
		Matcher m = Pattern.compile("<" + PLACEHOLDER + "([0-9a-fA-F]+)\\b([^>]*?)(?:/>|>\\s*</" + PLACEHOLDER + "\\1\\s*>)").matcher(xml);
		Pattern offsetAttr = Pattern.compile("\\boffset\\s*=\\s*[\"'](\\d+)[\"']");
		Pattern lengthAttr = Pattern.compile("\\blength\\s*=\\s*[\"'](\\d+)[\"']");
		int last = 0;
		int count = 0;
		while (m.find()) {
			out.write(xml, last, m.start() - last);
			Matcher mo = offsetAttr.matcher(m.group(2));
			Matcher ml = lengthAttr.matcher(m.group(2));
			if (!mo.find() || !ml.find())
				throw new IOException("Marca de datos incorrecta: " + m.group());
			long offset = Long.parseLong(mo.group(1));
			long length = Long.parseLong(ml.group(1));
			InputStream is = new BufferedInputStream(new FileInputStream(content));
			try {
				skipFully(is, offset);
				Reader r = new InputStreamReader(new LimitedInputStream(is, length), DEFAULT_ENCODING);
				copyChars(r, out, Long.MAX_VALUE);
			} finally {
				is.close();
			}
			last = m.end();
			count++;
		}
		out.write(xml, last, xml.length() - last);
		return count;
	}

	/**
	 * Lee un tramo de caracteres de un documento.
	 *
	 * @param source Documento
	 * @param start Primer car&aacute;cter
	 * @param end Fin (excluido)
	 * @return Texto
	 * @throws IOException Si no se puede leer
	 */
	public static String readChars(XmlSource source, long start, long end) throws IOException {
		Reader reader = source.open();
		try {
			copyChars(reader, null, start);
			StringBuffer sb = new StringBuffer();
			copyChars(reader, sb, end - start);
			return sb.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * Copia caracteres de un lector a un destino (<code>Writer</code>, <code>StringBuffer</code> o
	 * <code>null</code> para saltarlos).
	 *
	 * @param in Origen
	 * @param out Destino
	 * @param count N&uacute;mero de caracteres (<code>Long.MAX_VALUE</code> hasta el final)
	 * @throws IOException Si no se puede leer o escribir o faltan caracteres
	 */
	public static void copyChars(Reader in, Object out, long count) throws IOException {
		char[] buffer = new char[BLOCK];
		long left = count;
		while (left > 0) {
			int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
			if (read < 0) {
				if (count == Long.MAX_VALUE)
					return;
				throw new IOException("Fin de datos inesperado");
			}
			if (out instanceof Writer)
				((Writer) out).write(buffer, 0, read);
			else if (out instanceof StringBuffer)
				((StringBuffer) out).append(buffer, 0, read);
			left -= read;
		}
	}

	//----------------------------------------------------------------------------------------------------------
	//	R e f e r e n c i a s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Lee las referencias de una firma (DOM): URI, transformadas, algoritmo y valor del resumen.
	 *
	 * @param signature Elemento ds:Signature
	 * @param ordinal Orden de la firma en el documento
	 * @return Lista de {@link ReferenceData}
	 * @throws Exception Si la firma no tiene la forma esperada
	 */
	public static List getReferences(Element signature, int ordinal) throws Exception {
		List result = new ArrayList();
		Element signedInfo = getChild(signature, DSIG_NS, "SignedInfo");
		if (signedInfo == null)
			throw new Exception("Firma sin SignedInfo");
		for (Node n = signedInfo.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!isElement(n, DSIG_NS, "Reference"))
				continue;
			Element reference = (Element) n;
			ReferenceData ref = new ReferenceData();
			ref.signatureOrdinal = ordinal;
			ref.uri = reference.hasAttribute("URI") ? reference.getAttribute("URI") : null;
			ref.type = reference.getAttribute("Type");
			Element transforms = getChild(reference, DSIG_NS, "Transforms");
			if (transforms != null) {
				for (Node t = transforms.getFirstChild(); t != null; t = t.getNextSibling()) {
					if (!isElement(t, DSIG_NS, "Transform"))
						continue;
					String algorithm = ((Element) t).getAttribute("Algorithm");
					String param = null;
					Element xpath = getChild((Element) t, DSIG_NS, "XPath");
					if (xpath != null)
						param = xpath.getTextContent();
					Element prefixes = getChild((Element) t, EXC_C14N, "InclusiveNamespaces");
					if (prefixes != null)
						param = prefixes.getAttribute("PrefixList");
					ref.transforms.add(new String[] { algorithm, param });
				}
			}
			Element method = getChild(reference, DSIG_NS, "DigestMethod");
			Element value = getChild(reference, DSIG_NS, "DigestValue");
			if (method == null || value == null)
				throw new Exception("Referencia sin DigestMethod o DigestValue");
			ref.digestMethod = method.getAttribute("Algorithm");
			ref.expected = org.apache.xml.security.utils.Base64.decode(value.getTextContent());
			result.add(ref);
		}
		return result;
	}

	/**
	 * Referencias a datos de la primera firma de primer nivel de un esqueleto: las que no son de
	 * propiedades firmadas (XAdES) ni apuntan a elementos de la propia firma.
	 *
	 * @param skeleton Esqueleto del documento firmado
	 * @return Lista de {@link ReferenceData}
	 * @throws Exception Si no se puede analizar
	 */
	public static List getDataReferences(byte[] skeleton) throws Exception {
		Document doc = parseSkeleton(skeleton);
		NodeList sigs = doc.getElementsByTagNameNS(DSIG_NS, "Signature");
		for (int i = 0; i < sigs.getLength(); i++) {
			Element sig = (Element) sigs.item(i);
			if (hasSignatureAncestor(sig))
				continue;
			return getDataReferences(sig, i);
		}
		return new ArrayList();
	}

	/**
	 * Referencias a datos de una firma: las que no son de propiedades firmadas (XAdES) ni apuntan a
	 * elementos de la propia firma distintos de un ds:Object de datos.
	 *
	 * @param sig Firma
	 * @param ordinal Orden de la firma en el documento
	 * @return Lista de {@link ReferenceData}
	 * @throws Exception Si la firma no tiene la forma esperada
	 */
	public static List getDataReferences(Element sig, int ordinal) throws Exception {
		List result = new ArrayList();
		for (Iterator it = getReferences(sig, ordinal).iterator(); it.hasNext();) {
			ReferenceData ref = (ReferenceData) it.next();
			if (ref.type != null && ref.type.indexOf("SignedProperties") >= 0)
				continue;
			if (ref.uri != null && ref.uri.startsWith("#") && ref.uri.length() > 1) {
				Element target = findById(sig, ref.uri.substring(1));
				if (target != null && !(isElement(target, DSIG_NS, "Object") && target.getParentNode() == sig))
					continue;
			}
			result.add(ref);
		}
		return result;
	}

	/**
	 * Indica si una URI de referencia apunta al mismo documento.
	 *
	 * @param uri URI
	 * @return <code>true</code> para "" y las que empiezan por #
	 */
	public static boolean isSameDocument(String uri) {
		return uri != null && (uri.length() == 0 || uri.startsWith("#"));
	}

	/**
	 * Configura la selecci&oacute;n (nodo referenciado y transformadas) de una referencia al mismo
	 * documento. Se admiten enveloped-signature, el filtro XPath que quita las firmas y, al final,
	 * una canonicalizaci&oacute;n (sin ella, C14N 1.0 sin comentarios).
	 *
	 * @param ref Referencia
	 * @param out Destino de los octetos
	 * @return Selecci&oacute;n
	 * @throws IOException Si la referencia usa algo no soportado
	 */
	public static Selection createSelection(ReferenceData ref, OutputStream out) throws IOException {
		String uri = ref.uri;
		int type;
		String id = null;
		boolean commentsAllowed = false;
		if (uri.length() == 0) {
			type = Selection.DOCUMENT;
		} else if (uri.equals("#xpointer(/)")) {
			type = Selection.DOCUMENT;
			commentsAllowed = true;
		} else if (uri.startsWith("#xpointer(id(")) {
			Matcher m = Pattern.compile("#xpointer\\(id\\(['\"]([^'\"]+)['\"]\\)\\)").matcher(uri);
			if (!m.matches())
				throw new IOException("URI no soportada: " + uri);
			type = Selection.ID;
			id = m.group(1);
			commentsAllowed = true;
		} else {
			type = Selection.ID;
			id = uri.substring(1);
		}
		boolean exclusive = false;
		boolean comments = false;
		Set prefixes = null;
		boolean excludeAll = false;
		boolean excludeThis = false;
		boolean canonicalized = false;
		for (Iterator it = ref.transforms.iterator(); it.hasNext();) {
			String[] t = (String[]) it.next();
			if (canonicalized)
				throw new IOException("Transformada tras la canonicalizacion no soportada: " + t[0]);
			if (TRANSFORM_ENVELOPED.equals(t[0])) {
				excludeThis = true;
			} else if (TRANSFORM_XPATH.equals(t[0])) {
				if (!isNoSignaturesXPath(t[1]))
					throw new IOException("Filtro XPath no soportado: " + t[1]);
				excludeAll = true;
			} else if (C14N.equals(t[0]) || C14N11.equals(t[0])) {
				canonicalized = true;
			} else if (C14N_WITH_COMMENTS.equals(t[0]) || C14N11_WITH_COMMENTS.equals(t[0])) {
				canonicalized = true;
				comments = commentsAllowed;
			} else if (EXC_C14N.equals(t[0]) || EXC_C14N_WITH_COMMENTS.equals(t[0])) {
				canonicalized = true;
				exclusive = true;
				comments = commentsAllowed && EXC_C14N_WITH_COMMENTS.equals(t[0]);
				prefixes = parsePrefixList(t[1]);
			} else {
				throw new IOException("Transformada no soportada: " + t[0]);
			}
		}
		Selection sel = new Selection(type, id, new Canonicalizer(out, exclusive, comments, prefixes));
		sel.excludeAll = excludeAll;
		sel.scopeOrdinal = ref.scopeOrdinal;
		if (excludeThis)
			sel.excludeOrdinal = ref.signatureOrdinal;
		return sel;
	}

	/**
	 * Calcula por bloques los res&uacute;menes de las referencias al mismo documento (en una sola
	 * lectura). El resultado queda en <code>computed</code> o, si no se puede, en <code>error</code>.
	 *
	 * @param source Documento
	 * @param refs Lista de {@link ReferenceData}
	 * @throws IOException Si el documento no se puede leer o no es XML bien formado
	 */
	public static void digestReferences(XmlSource source, List refs) throws IOException {
		List selections = new ArrayList();
		List pending = new ArrayList();
		List digests = new ArrayList();
		for (Iterator it = refs.iterator(); it.hasNext();) {
			ReferenceData ref = (ReferenceData) it.next();
			try {
				MessageDigest md = MessageDigest.getInstance(getMessageDigestAlgorithm(ref.digestMethod));
				Selection sel = createSelection(ref, new DigestStream(md));
				selections.add(sel);
				pending.add(ref);
				digests.add(md);
			} catch (Exception e) {
				ref.error = e.getMessage();
			}
		}
		if (selections.isEmpty())
			return;
		Selection[] array = (Selection[]) selections.toArray(new Selection[selections.size()]);
		canonicalize(source, array);
		for (int i = 0; i < array.length; i++) {
			ReferenceData ref = (ReferenceData) pending.get(i);
			array[i].c14n.flush();
			if (array[i].type == Selection.ID && !array[i].found)
				ref.error = "No existe el elemento referenciado " + ref.uri;
			else
				ref.computed = ((MessageDigest) digests.get(i)).digest();
		}
	}

	/**
	 * Calcula por bloques el resumen de una referencia a datos externos (sin transformadas, o con una
	 * canonicalizaci&oacute;n si son XML).
	 *
	 * @param ref Referencia
	 * @param data Datos (no se cierran)
	 * @throws Exception Si no se puede
	 */
	public static void digestExternal(ReferenceData ref, InputStream data) throws Exception {
		MessageDigest md = MessageDigest.getInstance(getMessageDigestAlgorithm(ref.digestMethod));
		DigestStream out = new DigestStream(md);
		writeExternalOctets(ref, data, out);
		out.flush();
		ref.computed = md.digest();
	}

	/**
	 * Abre los datos de una referencia externa: fichero (URI file: o ruta relativa a la firma) o, con
	 * otro esquema, lo que obtenga el obtenedor de recursos del componente.
	 *
	 * @param uri URI de la referencia
	 * @param base Fichero de la firma (para rutas relativas, puede ser <code>null</code>)
	 * @return Datos
	 * @throws Exception Si no se pueden obtener
	 */
	public static InputStream openExternal(String uri, File base) throws Exception {
		File file = null;
		if (uri.regionMatches(true, 0, "file:", 0, 5)) {
			try {
				file = new File(new URI(uri.replaceAll(" ", "%20")));
			} catch (Exception e) {
				String path = uri.substring(5);
				while (path.startsWith("//"))
					path = path.substring(1);
				file = new File(java.net.URLDecoder.decode(path, "UTF-8"));
			}
		} else if (uri.indexOf(':') < 0 || (uri.length() > 1 && uri.charAt(1) == ':')) {
			file = new File(uri);
			if (!file.isAbsolute() && base != null)
				file = new File(base.getAbsoluteFile().getParentFile(), uri);
		}
		if (file != null)
			return new BufferedInputStream(new FileInputStream(file), BLOCK);
		java.util.Properties props = selnezo.libs.com.quarenia.xmlcomponent.util.XMLUtilProperties.getXMLComponentProperties();
		byte[] bytes;
		try {
			bytes = selnezo.libs.com.quarenia.commoncomponent.iface.factory.ResourceFetcherFactory.createResourceFetcher(props).getResource(uri);
		} catch (Exception e) {
			throw e;
		} catch (Throwable t) {
			throw new Exception(t.getMessage(), t);
		}
		return new java.io.ByteArrayInputStream(bytes);
	}

	//----------------------------------------------------------------------------------------------------------
	//	C a n o n i c a l i z a c i &oacute; n
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Recorre un documento por bloques y pasa sus nodos a las selecciones.
	 *
	 * @param source Documento
	 * @param selections Selecciones (cada una escribe su forma can&oacute;nica)
	 * @throws IOException Si no se puede leer o no es XML bien formado
	 */
	public static void canonicalize(XmlSource source, Selection[] selections) throws IOException {
		Reader reader = source.open();
		try {
			new XmlScanner(reader).parse(new Dispatcher(selections));
		} finally {
			reader.close();
		}
		for (int i = 0; i < selections.length; i++)
			selections[i].c14n.flush();
	}

	/**
	 * Calcula el resumen de un ds:Object de firma enveloping con C14N exclusiva: el elemento
	 * <code>&lt;ds:Object xmlns:ds=".." [Encoding=".."] Id=".."&gt;</code> con el contenido de
	 * <code>content</code> (XML can&oacute;nico o texto base64).
	 *
	 * @param content Contenido del objeto (UTF-8)
	 * @param xml Indica si el contenido es XML
	 * @param objectId Id del objeto
	 * @param encodingAttr Atributo Encoding (o <code>null</code>)
	 * @param digestAlgorithm Algoritmo de resumen
	 * @return Resumen
	 * @throws Exception Si no se puede calcular
	 */
	public static byte[] digestObject(File content, boolean xml, String objectId, String encodingAttr, String digestAlgorithm) throws Exception {
		MessageDigest md = MessageDigest.getInstance(getMessageDigestAlgorithm(digestAlgorithm));
		DigestStream out = new DigestStream(md);
		final Canonicalizer c14n = new Canonicalizer(out, true, false, null);
		ElementInfo object = new ElementInfo();
		object.qname = "ds:Object";
		object.prefix = "ds";
		object.local = "Object";
		object.ns = DSIG_NS;
		object.depth = 1;
		object.addDeclaration("ds", DSIG_NS);
		if (encodingAttr != null)
			object.addAttribute("Encoding", "", "Encoding", "", encodingAttr);
		object.addAttribute("Id", "", "Id", "", objectId);
		c14n.startElement(object);
		FileSource source = new FileSource(content, DEFAULT_ENCODING);
		if (xml) {
			Reader reader = source.open();
			try {
				new XmlScanner(reader).parse(new XmlScanner.Handler() {
					public void startElement(ElementInfo e) throws IOException {
						c14n.startElement(e);
					}

					public void endElement(ElementInfo e) throws IOException {
						c14n.endElement(e);
					}

					public void text(char[] c, int off, int len) throws IOException {
						c14n.text(c, off, len);
					}

					public void comment(String text, int where) {
					}

					public void pi(String target, String data, int where) throws IOException {
						if (where == 0)
							c14n.pi(target, data, 0);
					}
				});
			} finally {
				reader.close();
			}
		} else {
			Reader reader = source.open();
			try {
				char[] buffer = new char[BLOCK];
				int read;
				while ((read = reader.read(buffer)) > 0)
					c14n.text(buffer, 0, read);
			} finally {
				reader.close();
			}
		}
		c14n.endElement(object);
		c14n.flush();
		return md.digest();
	}

	/**
	 * Escribe un stream en base64 (l&iacute;neas de 76 caracteres). No cierra ninguno.
	 *
	 * @param in Datos
	 * @param out Destino
	 * @throws IOException Si no se puede leer o escribir
	 */
	public static void writeBase64(InputStream in, OutputStream out) throws IOException {
		OutputStream b64 = java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).wrap(new FilterOutputStream(out) {
			public void close() throws IOException {
				flush();
			}
		});
		byte[] buffer = new byte[BLOCK - BLOCK % 3];
		int read;
		while ((read = in.read(buffer)) > 0)
			b64.write(buffer, 0, read);
		b64.close();
	}

	/**
	 * Obtiene el nombre JCA de un algoritmo de resumen dado por nombre, OID o URI de XMLDSig.
	 *
	 * @param algorithm Algoritmo
	 * @return Nombre JCA
	 */
	public static String getMessageDigestAlgorithm(String algorithm) {
		if (algorithm == null)
			return "SHA-1";
		String alg = algorithm.trim();
		if (alg.indexOf("://") > 0) {
			String jce = JCEMapper.translateURItoJCEID(alg);
			if (jce != null)
				return jce;
			if (alg.endsWith("#sha1"))
				return "SHA-1";
			if (alg.endsWith("#sha224"))
				return "SHA-224";
			if (alg.endsWith("#sha256"))
				return "SHA-256";
			if (alg.endsWith("#sha384"))
				return "SHA-384";
			if (alg.endsWith("#sha512"))
				return "SHA-512";
			if (alg.endsWith("#md5"))
				return "MD5";
			return alg;
		}
		String upper = alg.toUpperCase();
		if (upper.matches("SHA\\d+"))
			return "SHA-" + upper.substring(3);
		if (upper.equals("SHA"))
			return "SHA-1";
		return alg;
	}

	//----------------------------------------------------------------------------------------------------------
	//	A u x i l i a r e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Analiza un esqueleto con DOM.
	 *
	 * @param skeleton Esqueleto (con su declaraci&oacute;n XML)
	 * @return Documento
	 * @throws Exception Si no es XML bien formado
	 */
	public static Document parseSkeleton(byte[] skeleton) throws Exception {
		DocumentBuilder db = XMLUtil.getDOMParser();
		return XMLUtil.doInputSourceParse(db, new java.io.ByteArrayInputStream(skeleton), null);
	}

	/**
	 * Analiza un esqueleto ya decodificado con DOM.
	 *
	 * @param skeleton Esqueleto
	 * @return Documento
	 * @throws Exception Si no es XML bien formado
	 */
	public static Document parseSkeleton(String skeleton) throws Exception {
		DocumentBuilder db = XMLUtil.getDOMParser();
		return db.parse(new InputSource(new StringReader(skeleton)));
	}

	/**
	 * Indica si una firma est&aacute; dentro de otra.
	 *
	 * @param sig Firma
	 * @return <code>true</code> si alg&uacute;n antecesor es un ds:Signature
	 */
	public static boolean hasSignatureAncestor(Element sig) {
		for (Node n = sig.getParentNode(); n != null; n = n.getParentNode())
			if (isElement(n, DSIG_NS, "Signature"))
				return true;
		return false;
	}

	/**
	 * Busca un elemento por su Id (atributos Id, ID, id o xml:id) bajo un nodo.
	 *
	 * @param root Nodo de partida (incluido)
	 * @param id Id
	 * @return Elemento o <code>null</code>
	 */
	public static Element findById(Node root, String id) {
		if (root instanceof Element) {
			Element e = (Element) root;
			if (id.equals(e.getAttributeNS(null, "Id")) || id.equals(e.getAttributeNS(null, "ID"))
					|| id.equals(e.getAttributeNS(null, "id")) || id.equals(e.getAttributeNS(XML_NS, "id")))
				return e;
		}
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			Element found = findById(n, id);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Primer hijo elemento con un nombre.
	 *
	 * @param parent Padre
	 * @param ns Espacio de nombres
	 * @param local Nombre local
	 * @return Elemento o <code>null</code>
	 */
	public static Element getChild(Element parent, String ns, String local) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (isElement(n, ns, local))
				return (Element) n;
		return null;
	}

	/**
	 * Indica si un nodo es un elemento con un nombre.
	 */
	private static boolean isElement(Node n, String ns, String local) {
		return n != null && n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI()) && local.equals(n.getLocalName());
	}

	/**
	 * Octetos de una referencia externa: tal cual o canonicalizados.
	 */
	private static void writeExternalOctets(ReferenceData ref, InputStream data, OutputStream out) throws IOException {
		if (ref.transforms.isEmpty()) {
			byte[] buffer = new byte[BLOCK];
			int read;
			while ((read = data.read(buffer)) > 0)
				out.write(buffer, 0, read);
			return;
		}
		if (ref.transforms.size() != 1)
			throw new IOException("Transformadas no soportadas en la referencia " + ref.uri);
		String[] t = (String[]) ref.transforms.get(0);
		boolean exclusive = EXC_C14N.equals(t[0]) || EXC_C14N_WITH_COMMENTS.equals(t[0]);
		boolean comments = C14N_WITH_COMMENTS.equals(t[0]) || C14N11_WITH_COMMENTS.equals(t[0]) || EXC_C14N_WITH_COMMENTS.equals(t[0]);
		if (!exclusive && !comments && !C14N.equals(t[0]) && !C14N11.equals(t[0]))
			throw new IOException("Transformada no soportada: " + t[0]);
		Selection sel = new Selection(Selection.DOCUMENT, null, new Canonicalizer(out, exclusive, comments, exclusive ? parsePrefixList(t[1]) : null));
		canonicalize(new StreamSource(data, DEFAULT_ENCODING), new Selection[] { sel });
	}

	/**
	 * Reconoce el filtro XPath que deja fuera las firmas.
	 */
	private static boolean isNoSignaturesXPath(String xpath) {
		if (xpath == null)
			return false;
		String x = xpath.replaceAll("\\s+", "").replace('"', '\'');
		return x.equals(XPATH_NO_SIGNATURES.replaceAll("\\s+", "")) || x.matches("not\\(ancestor-or-self::([A-Za-z_][\\w.-]*:)?Signature\\)");
	}

	/**
	 * Prefijos de una lista InclusiveNamespaces (#default es el espacio por defecto).
	 */
	private static Set parsePrefixList(String list) {
		if (list == null || list.trim().length() == 0)
			return null;
		Set set = new HashSet();
		String[] items = list.trim().split("\\s+");
		for (int i = 0; i < items.length; i++)
			set.add("#default".equals(items[i]) ? "" : items[i]);
		return set;
	}

	/**
	 * Crea un fichero temporal que se borra al salir.
	 */
	private static File createTempFile(String prefix) throws IOException {
		File temp = File.createTempFile(prefix, ".byblock");
		temp.deleteOnExit();
		return temp;
	}

	/**
	 * Testigo aleatorio para las marcas del esqueleto.
	 *
	 * @return Testigo hexadecimal
	 */
	public static String newToken() {
		byte[] random = new byte[8];
		new java.security.SecureRandom().nextBytes(random);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < random.length; i++)
			sb.append(Integer.toHexString((random[i] & 0xff) | 0x100).substring(1));
		return sb.toString();
	}

	/**
	 * Salta bytes de un stream.
	 */
	private static void skipFully(InputStream is, long count) throws IOException {
		long left = count;
		while (left > 0) {
			long skipped = is.skip(left);
			if (skipped <= 0) {
				if (is.read() < 0)
					throw new IOException("Fin de datos inesperado");
				skipped = 1;
			}
			left -= skipped;
		}
	}

	/**
	 * Crea un escritor en una codificaci&oacute;n que escribe como referencias de car&aacute;cter los
	 * caracteres que ella no tiene (para texto y valores de atributos XML).
	 *
	 * @param out Destino
	 * @param encoding Codificaci&oacute;n
	 * @return Escritor
	 * @throws IOException Si la codificaci&oacute;n no est&aacute; soportada
	 */
	public static Writer createXmlWriter(OutputStream out, String encoding) throws IOException {
		final Charset cs = Charset.forName(encoding);
		final Writer inner = new BufferedWriter(new OutputStreamWriter(out, cs), BLOCK);
		if (cs.name().startsWith("UTF-"))
			return inner;
		final CharsetEncoder encoder = cs.newEncoder();
		final java.util.BitSet checked = new java.util.BitSet(65536);
		final java.util.BitSet encodable = new java.util.BitSet(65536);
		return new Writer() {
			public void write(char[] c, int off, int len) throws IOException {
				for (int i = off; i < off + len; i++) {
					char ch = c[i];
					if (ch < 0x80) {
						inner.write(ch);
						continue;
					}
					if (!checked.get(ch)) {
						checked.set(ch);
						if (!Character.isSurrogate(ch) && encoder.canEncode(ch))
							encodable.set(ch);
					}
					if (encodable.get(ch)) {
						inner.write(ch);
					} else if (Character.isHighSurrogate(ch) && i + 1 < off + len && Character.isLowSurrogate(c[i + 1])) {
						inner.write("&#x" + Integer.toHexString(Character.toCodePoint(ch, c[i + 1])) + ";");
						i++;
					} else {
						inner.write("&#x" + Integer.toHexString(ch) + ";");
					}
				}
			}

			public void flush() throws IOException {
				inner.flush();
			}

			public void close() throws IOException {
				inner.close();
			}
		};
	}

	//----------------------------------------------------------------------------------------------------------
	//	C l a s e s   a u x i l i a r e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Origen de un documento XML que se puede leer varias veces como caracteres.
	 */
	public static abstract class XmlSource {

		/** Codificaci&oacute;n */
		protected String encoding;

		/** Primer car&aacute;cter significativo (o -1) */
		protected int first = -2;

		/**
		 * Abre el documento.
		 *
		 * @return Lector de caracteres
		 * @throws IOException Si no se puede abrir
		 */
		public abstract Reader open() throws IOException;

		/**
		 * Codificaci&oacute;n del documento.
		 *
		 * @return Codificaci&oacute;n
		 */
		public String getEncoding() {
			return encoding;
		}

		/**
		 * Indica si el documento empieza como XML (su primer car&aacute;cter no blanco es &lt;).
		 *
		 * @return <code>true</code> si parece XML
		 * @throws IOException Si no se puede leer
		 */
		public boolean isXml() throws IOException {
			if (first == -2) {
				Reader r = open();
				try {
					int c;
					do {
						c = r.read();
					} while (c == 0xFEFF || (c >= 0 && isWhitespace(c)));
					first = c;
				} finally {
					r.close();
				}
			}
			return first == '<';
		}
	}

	/**
	 * Documento en un fichero.
	 */
	public static class FileSource extends XmlSource {

		/** Fichero */
		private File file;

		/**
		 * Crea el origen; la codificaci&oacute;n es la que declara el documento (o su BOM).
		 *
		 * @param file Fichero
		 * @param defaultEncoding Codificaci&oacute;n si no la declara
		 * @throws IOException Si no se puede leer
		 */
		public FileSource(File file, String defaultEncoding) throws IOException {
			this.file = file;
			InputStream is = new java.io.FileInputStream(file);
			try {
				byte[] head = new byte[1024];
				int total = 0;
				int read;
				while (total < head.length && (read = is.read(head, total, head.length - total)) > 0)
					total += read;
				this.encoding = checkEncoding(XMLUtil.getEncoding(Arrays.copyOf(head, total), checkEncoding(defaultEncoding)));
			} finally {
				is.close();
			}
		}

		/*
		 * @see XmlSource#open()
		 */
		public Reader open() throws IOException {
			return new InputStreamReader(new BufferedInputStream(new java.io.FileInputStream(file), BLOCK), encoding);
		}

		/**
		 * Fichero del documento.
		 *
		 * @return Fichero
		 */
		public File getFile() {
			return file;
		}
	}

	/**
	 * Documento en memoria (peque&ntilde;o: esqueletos y firmas).
	 */
	public static class StringSource extends XmlSource {

		/** Texto */
		private String text;

		/**
		 * Crea el origen.
		 *
		 * @param text Documento
		 */
		public StringSource(String text) {
			this.text = text;
			this.encoding = DEFAULT_ENCODING;
		}

		/*
		 * @see XmlSource#open()
		 */
		public Reader open() {
			return new StringReader(text);
		}
	}

	/**
	 * Documento en un stream que se lee una sola vez.
	 */
	private static class StreamSource extends XmlSource {

		/** Stream */
		private BufferedInputStream stream;

		/** Abierto */
		private boolean opened;

		StreamSource(InputStream is, String defaultEncoding) throws IOException {
			stream = new BufferedInputStream(is, BLOCK);
			stream.mark(2048);
			byte[] head = new byte[1024];
			int total = 0;
			int read;
			while (total < head.length && (read = stream.read(head, total, head.length - total)) > 0)
				total += read;
			stream.reset();
			encoding = checkEncoding(XMLUtil.getEncoding(Arrays.copyOf(head, total), checkEncoding(defaultEncoding)));
			String start = new String(head, 0, total, encoding);
			int i = 0;
			while (i < start.length() && (start.charAt(i) == '\uFEFF' || isWhitespace(start.charAt(i))))
				i++;
			first = (i < start.length()) ? start.charAt(i) : -1;
		}

		InputStream stream() {
			return stream;
		}

		public Reader open() throws IOException {
			if (opened)
				throw new IOException("El stream ya se ha leido");
			opened = true;
			return new InputStreamReader(stream, encoding);
		}
	}

	/**
	 * Resultado del an&aacute;lisis de un documento.
	 */
	public static class SignedFileInfo {

		/** Codificaci&oacute;n */
		public String encoding;

		/** Indica si es XML */
		public boolean xml;

		/** Longitud en caracteres */
		public long length;

		/** Nombre del elemento ra&iacute;z */
		public String rootQName;

		/** Posiciones de la etiqueta de inicio del ra&iacute;z */
		public long rootTagStart, rootTagEnd;

		/** Posiciones de la etiqueta de fin del ra&iacute;z */
		public long rootEndTagStart, rootEndTagEnd;

		/** Espacio de nombres por defecto en el contenido del ra&iacute;z ("" si no hay) */
		public String rootDefaultNamespace = "";

		/** Firmas ({@link SignatureInfo}) en orden del documento */
		public List signatures = new ArrayList();

		/** Tramos (long[2]) que forman el esqueleto, ordenados */
		public List kept = new ArrayList();

		/** Ids de los elementos de las firmas */
		public Set signatureIds = new HashSet();
	}

	/**
	 * Posici&oacute;n y contexto de una firma en un documento.
	 */
	public static class SignatureInfo {

		/** Orden entre las firmas del documento */
		public int ordinal;

		/** Nivel de anidamiento (1 las que no est&aacute;n dentro de otra) */
		public int level;

		/** Nombre cualificado */
		public String qname;

		/** Posiciones de las etiquetas */
		public long tagStart, tagEnd, endTagStart, endTagEnd;

		/** Posiciones (long[2]) de las etiquetas de inicio de sus antecesores, del ra&iacute;z hacia abajo */
		public List ancestorTags = new ArrayList();

		/** Nombres cualificados de sus antecesores, del ra&iacute;z hacia abajo */
		public List ancestorNames = new ArrayList();

		/** Espacio de nombres por defecto de su padre ("" si no hay o no tiene padre) */
		public String parentDefaultNamespace = "";
	}

	/**
	 * Datos de una referencia de una firma y el resumen calculado.
	 */
	public static class ReferenceData {

		/** URI (<code>null</code> si no tiene) */
		public String uri;

		/** Type */
		public String type;

		/** Transformadas: {algoritmo, par&aacute;metro (XPath o PrefixList)} */
		public List transforms = new ArrayList();

		/** Algoritmo de resumen (URI) */
		public String digestMethod;

		/** Resumen de la firma */
		public byte[] expected;

		/** Resumen calculado */
		public byte[] computed;

		/** Error al calcularlo */
		public String error;

		/** Orden de la firma en el documento */
		public int signatureOrdinal = -1;

		/** Orden de la firma dentro de la que se busca el Id (-1 en todo el documento) */
		public int scopeOrdinal = -1;
	}

	/**
	 * Elemento le&iacute;do por el analizador, con sus espacios de nombres resueltos.
	 */
	public static class ElementInfo {

		/** Nombres */
		public String qname, prefix, local, ns;

		/** Atributos: {qname, prefix, local, ns, valor} */
		public List attributes = new ArrayList(4);

		/** Declaraciones de espacios de nombres: {prefijo ("" el por defecto), URI} */
		public List declarations;

		/** Padre */
		public ElementInfo parent;

		/** Profundidad (1 el ra&iacute;z) */
		public int depth;

		/** Posiciones de las etiquetas */
		public long tagStart, tagEnd, endTagStart = -1, endTagEnd = -1;

		/** Elemento vac&iacute;o (&lt;a/&gt;) */
		public boolean empty;

		/** Es un ds:Signature */
		public boolean signature;

		/** Orden entre las firmas del documento (-1 si no lo es) */
		public int signatureOrdinal = -1;

		/** Valor del atributo Id (o ID, id, xml:id) */
		public String id;

		void addDeclaration(String prefix, String uri) {
			if (declarations == null)
				declarations = new ArrayList(2);
			declarations.add(new String[] { prefix, uri });
		}

		void addAttribute(String qname, String prefix, String local, String ns, String value) {
			attributes.add(new String[] { qname, prefix, local, ns, value });
		}

		/**
		 * Resuelve un prefijo ("" el espacio por defecto) en el contexto del elemento.
		 *
		 * @param p Prefijo
		 * @return URI o <code>null</code> si no est&aacute; declarado
		 */
		public String lookup(String p) {
			if ("xml".equals(p))
				return XML_NS;
			for (ElementInfo e = this; e != null; e = e.parent) {
				if (e.declarations == null)
					continue;
				for (int i = e.declarations.size() - 1; i >= 0; i--) {
					String[] d = (String[]) e.declarations.get(i);
					if (d[0].equals(p))
						return d[1];
				}
			}
			return null;
		}

		/**
		 * Espacios de nombres en el &aacute;mbito del elemento (sin el prefijo xml).
		 *
		 * @return Prefijo -&gt; URI
		 */
		public Map inScope() {
			List chain = new ArrayList();
			for (ElementInfo e = this; e != null; e = e.parent)
				chain.add(0, e);
			Map map = new TreeMap();
			for (Iterator it = chain.iterator(); it.hasNext();) {
				ElementInfo e = (ElementInfo) it.next();
				if (e.declarations == null)
					continue;
				for (Iterator d = e.declarations.iterator(); d.hasNext();) {
					String[] decl = (String[]) d.next();
					map.put(decl[0], decl[1]);
				}
			}
			return map;
		}
	}

	/**
	 * Analizador XML por bloques, sin validaci&oacute;n, que da la posici&oacute;n (en caracteres) de
	 * cada etiqueta. Normaliza fines de l&iacute;nea y valores de atributos como XML 1.0; s&oacute;lo
	 * admite las entidades predefinidas y referencias de car&aacute;cter.
	 */
	public static final class XmlScanner {

		/**
		 * Receptor de los nodos.
		 */
		public interface Handler {

			/** Inicio de elemento */
			void startElement(ElementInfo e) throws IOException;

			/** Fin de elemento */
			void endElement(ElementInfo e) throws IOException;

			/** Texto (en trozos) dentro del elemento ra&iacute;z */
			void text(char[] c, int off, int len) throws IOException;

			/** Comentario: where -1 antes del ra&iacute;z, 0 dentro, 1 despu&eacute;s */
			void comment(String text, int where) throws IOException;

			/** Instrucci&oacute;n de procesamiento: where como en los comentarios */
			void pi(String target, String data, int where) throws IOException;
		}

		/** Lector */
		private final Reader in;

		/** Buffer de lectura */
		private final char[] buf = new char[BLOCK];

		/** Posici&oacute;n y l&iacute;mite en el buffer */
		private int pos, lim;

		/** Posici&oacute;n en el documento de buf[0] */
		private long base;

		/** Fin de los datos */
		private boolean eof;

		/** Texto pendiente */
		private final char[] text = new char[8192];

		/** Longitud del texto pendiente */
		private int textLen;

		/** Elemento abierto */
		private ElementInfo current;

		/** Se ha le&iacute;do el ra&iacute;z */
		private boolean rootSeen;

		/** N&uacute;mero de firmas le&iacute;das */
		private int signatures;

		/** Receptor */
		private Handler handler;

		/** Auxiliar */
		private final StringBuffer sb = new StringBuffer();

		/**
		 * Crea el analizador.
		 *
		 * @param in Documento
		 */
		public XmlScanner(Reader in) {
			this.in = in;
		}

		/**
		 * Posici&oacute;n actual en el documento.
		 *
		 * @return Caracteres le&iacute;dos
		 */
		public long offset() {
			return base + pos;
		}

		private boolean fill(int n) throws IOException {
			if (lim - pos >= n)
				return true;
			if (eof)
				return false;
			if (pos > 0) {
				System.arraycopy(buf, pos, buf, 0, lim - pos);
				base += pos;
				lim -= pos;
				pos = 0;
			}
			while (lim - pos < n) {
				int r = in.read(buf, lim, buf.length - lim);
				if (r < 0) {
					eof = true;
					break;
				}
				lim += r;
			}
			return lim - pos >= n;
		}

		private int peek() throws IOException {
			return (pos < lim || fill(1)) ? buf[pos] : -1;
		}

		private int next() throws IOException {
			return (pos < lim || fill(1)) ? buf[pos++] : -1;
		}

		private boolean at(String s) throws IOException {
			if (!fill(s.length()))
				return false;
			for (int i = 0; i < s.length(); i++)
				if (buf[pos + i] != s.charAt(i))
					return false;
			return true;
		}

		private IOException error(String msg) {
			return new IOException("XML mal formado (caracter " + offset() + "): " + msg);
		}

		/**
		 * Analiza el documento.
		 *
		 * @param h Receptor
		 * @throws IOException Si no se puede leer o no es XML bien formado
		 */
		public void parse(Handler h) throws IOException {
			handler = h;
			if (peek() == 0xFEFF)
				pos++;
			while (true) {
				int c = peek();
				if (c < 0)
					break;
				if (c == '<') {
					flushText();
					markup();
				} else if (current == null) {
					if (!isWhitespace(c))
						throw error("contenido fuera del elemento raiz");
					pos++;
				} else if (c == '&') {
					pos++;
					reference(null);
				} else {
					pos++;
					if (c == '\r') {
						if (peek() == '\n')
							pos++;
						c = '\n';
					}
					appendText((char) c);
				}
			}
			flushText();
			if (current != null || !rootSeen)
				throw error("documento incompleto");
		}

		private void appendText(char c) throws IOException {
			text[textLen++] = c;
			if (textLen == text.length)
				flushText();
		}

		private void flushText() throws IOException {
			if (textLen > 0 && current != null)
				handler.text(text, 0, textLen);
			textLen = 0;
		}

		private int where() {
			return (current != null) ? 0 : (rootSeen ? 1 : -1);
		}

		private void markup() throws IOException {
			long start = offset();
			if (at("<?")) {
				pos += 2;
				String target = name();
				readUntil("?>", true);
				String data = sb.toString();
				int i = 0;
				while (i < data.length() && isWhitespace(data.charAt(i)))
					i++;
				if (!target.equalsIgnoreCase("xml"))
					handler.pi(target, data.substring(i), where());
			} else if (at("<!--")) {
				pos += 4;
				readUntil("-->", true);
				handler.comment(sb.toString(), where());
			} else if (at("<![CDATA[")) {
				if (current == null)
					throw error("CDATA fuera del elemento raiz");
				pos += 9;
				while (!at("]]>")) {
					int c = next();
					if (c < 0)
						throw error("CDATA sin terminar");
					if (c == '\r') {
						if (peek() == '\n')
							pos++;
						c = '\n';
					}
					appendText((char) c);
				}
				pos += 3;
			} else if (at("<!DOCTYPE")) {
				if (rootSeen)
					throw error("DOCTYPE tras el elemento raiz");
				pos += 9;
				skipDoctype();
			} else if (at("</")) {
				pos += 2;
				String name = name();
				skipWhitespace();
				if (next() != '>')
					throw error("etiqueta de fin incorrecta");
				if (current == null || !name.equals(current.qname))
					throw error("etiqueta de fin </" + name + "> no esperada");
				current.endTagStart = start;
				current.endTagEnd = offset();
				ElementInfo e = current;
				handler.endElement(e);
				current = e.parent;
			} else {
				startTag(start);
			}
		}

		private void readUntil(String end, boolean normalize) throws IOException {
			sb.setLength(0);
			while (!at(end)) {
				int c = next();
				if (c < 0)
					throw error("falta " + end);
				if (normalize && c == '\r') {
					if (peek() == '\n')
						pos++;
					c = '\n';
				}
				sb.append((char) c);
			}
			pos += end.length();
		}

		private void skipDoctype() throws IOException {
			int brackets = 0;
			int quote = 0;
			while (true) {
				int c = next();
				if (c < 0)
					throw error("DOCTYPE sin terminar");
				if (quote != 0) {
					if (c == quote)
						quote = 0;
				} else if (c == '"' || c == '\'') {
					quote = c;
				} else if (c == '[') {
					brackets++;
				} else if (c == ']') {
					brackets--;
				} else if (c == '>' && brackets <= 0) {
					return;
				}
			}
		}

		private String name() throws IOException {
			StringBuffer n = new StringBuffer();
			while (true) {
				int c = peek();
				if (c < 0 || isWhitespace(c) || c == '/' || c == '>' || c == '=' || c == '?' || c == '<' || c == '"' || c == '\'')
					break;
				n.append((char) c);
				pos++;
			}
			if (n.length() == 0)
				throw error("falta un nombre");
			return n.toString();
		}

		private void skipWhitespace() throws IOException {
			int c;
			while ((c = peek()) >= 0 && isWhitespace(c))
				pos++;
		}

		private void reference(StringBuffer target) throws IOException {
			StringBuffer ref = new StringBuffer();
			int c;
			while ((c = next()) != ';') {
				if (c < 0 || ref.length() > 12)
					throw error("referencia sin terminar");
				ref.append((char) c);
			}
			String r = ref.toString();
			int code;
			if (r.equals("lt"))
				code = '<';
			else if (r.equals("gt"))
				code = '>';
			else if (r.equals("amp"))
				code = '&';
			else if (r.equals("apos"))
				code = '\'';
			else if (r.equals("quot"))
				code = '"';
			else if (r.startsWith("#x"))
				code = Integer.parseInt(r.substring(2), 16);
			else if (r.startsWith("#"))
				code = Integer.parseInt(r.substring(1));
			else
				throw error("entidad no soportada &" + r + ";");
			char[] chars = Character.toChars(code);
			for (int i = 0; i < chars.length; i++) {
				if (target != null)
					target.append(chars[i]);
				else
					appendText(chars[i]);
			}
		}

		private void startTag(long start) throws IOException {
			if (current == null && rootSeen)
				throw error("mas de un elemento raiz");
			pos++;
			ElementInfo e = new ElementInfo();
			e.qname = name();
			e.parent = current;
			e.depth = (current == null) ? 1 : current.depth + 1;
			e.tagStart = start;
			List raw = new ArrayList(4);
			while (true) {
				skipWhitespace();
				int c = peek();
				if (c == '/') {
					pos++;
					if (next() != '>')
						throw error("etiqueta vacia incorrecta");
					e.empty = true;
					break;
				}
				if (c == '>') {
					pos++;
					break;
				}
				if (c < 0)
					throw error("etiqueta sin terminar");
				String an = name();
				skipWhitespace();
				if (next() != '=')
					throw error("falta = en el atributo " + an);
				skipWhitespace();
				int q = next();
				if (q != '"' && q != '\'')
					throw error("valor de atributo sin comillas");
				StringBuffer value = new StringBuffer();
				while ((c = next()) != q) {
					if (c < 0 || c == '<')
						throw error("valor de atributo incorrecto");
					if (c == '&') {
						reference(value);
					} else if (c == '\r') {
						if (peek() == '\n')
							pos++;
						value.append(' ');
					} else if (c == '\n' || c == '\t') {
						value.append(' ');
					} else {
						value.append((char) c);
					}
				}
				if (an.equals("xmlns"))
					e.addDeclaration("", value.toString());
				else if (an.startsWith("xmlns:"))
					e.addDeclaration(an.substring(6), value.toString());
				else
					raw.add(new String[] { an, value.toString() });
			}
			e.tagEnd = offset();

			int colon = e.qname.indexOf(':');
			e.prefix = (colon > 0) ? e.qname.substring(0, colon) : "";
			e.local = e.qname.substring(colon + 1);
			e.ns = e.lookup(e.prefix);
			if (e.ns == null) {
				if (e.prefix.length() > 0)
					throw error("prefijo no declarado " + e.prefix);
				e.ns = "";
			}
			String idId = null, idID = null, idid = null, xmlId = null;
			for (Iterator it = raw.iterator(); it.hasNext();) {
				String[] a = (String[]) it.next();
				int ac = a[0].indexOf(':');
				String ap = (ac > 0) ? a[0].substring(0, ac) : "";
				String al = a[0].substring(ac + 1);
				String ans = "";
				if (ap.length() > 0) {
					ans = e.lookup(ap);
					if (ans == null)
						throw error("prefijo no declarado " + ap);
				}
				e.addAttribute(a[0], ap, al, ans, a[1]);
				if (ans.length() == 0) {
					if (al.equals("Id"))
						idId = a[1];
					else if (al.equals("ID"))
						idID = a[1];
					else if (al.equals("id"))
						idid = a[1];
				} else if (ans.equals(XML_NS) && al.equals("id")) {
					xmlId = a[1];
				}
			}
			e.id = (idId != null) ? idId : (idID != null) ? idID : (idid != null) ? idid : xmlId;
			if (DSIG_NS.equals(e.ns) && "Signature".equals(e.local)) {
				e.signature = true;
				e.signatureOrdinal = signatures++;
			}
			rootSeen = true;
			current = e;
			handler.startElement(e);
			if (e.empty) {
				e.endTagStart = e.tagEnd;
				e.endTagEnd = e.tagEnd;
				handler.endElement(e);
				current = e.parent;
			}
		}
	}

	/**
	 * Espacio en blanco XML.
	 */
	private static boolean isWhitespace(int c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	/**
	 * Escribe la forma can&oacute;nica (C14N 1.0 inclusiva o exclusiva) de los nodos que recibe, en
	 * UTF-8. El primer elemento que recibe es el &aacute;pice: con C14N inclusiva lleva todos los
	 * espacios de nombres de su &aacute;mbito y los atributos xml:* heredados.
	 */
	public static final class Canonicalizer {

		/** Destino */
		private final Writer out;

		/** C14N exclusiva */
		private final boolean exclusive;

		/** Con comentarios */
		private final boolean comments;

		/** Prefijos InclusiveNamespaces (exclusiva) */
		private final Set inclusivePrefixes;

		/** Contexto de espacios de nombres representados de cada elemento escrito */
		private final ArrayList context = new ArrayList();

		/**
		 * Crea el canonicalizador.
		 *
		 * @param os Destino
		 * @param exclusive C14N exclusiva
		 * @param comments Con comentarios
		 * @param inclusivePrefixes Prefijos InclusiveNamespaces (o <code>null</code>)
		 * @throws IOException No se produce
		 */
		public Canonicalizer(OutputStream os, boolean exclusive, boolean comments, Set inclusivePrefixes) throws IOException {
			this.out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"), 8192);
			this.exclusive = exclusive;
			this.comments = comments;
			this.inclusivePrefixes = (inclusivePrefixes != null) ? inclusivePrefixes : Collections.EMPTY_SET;
		}

		/**
		 * Vac&iacute;a el buffer.
		 *
		 * @throws IOException Si no se puede escribir
		 */
		public void flush() throws IOException {
			out.flush();
		}

		/**
		 * Indica si hay alg&uacute;n elemento abierto.
		 *
		 * @return <code>true</code> dentro de un elemento
		 */
		public boolean inElement() {
			return !context.isEmpty();
		}

		/**
		 * Inicio de elemento.
		 *
		 * @param e Elemento
		 * @throws IOException Si no se puede escribir
		 */
		public void startElement(ElementInfo e) throws IOException {
			Map parent = context.isEmpty() ? null : (Map) context.get(context.size() - 1);
			Map rendered = new TreeMap();
			Map ctx;
			if (!exclusive) {
				if (parent == null) {
					Map scope = e.inScope();
					for (Iterator it = scope.entrySet().iterator(); it.hasNext();) {
						Map.Entry en = (Map.Entry) it.next();
						if (!(((String) en.getKey()).length() == 0 && ((String) en.getValue()).length() == 0))
							rendered.put(en.getKey(), en.getValue());
					}
					ctx = new LinkedHashMap(rendered);
				} else {
					ctx = parent;
					if (e.declarations != null) {
						for (Iterator it = e.declarations.iterator(); it.hasNext();) {
							String[] d = (String[]) it.next();
							String old = (String) ctx.get(d[0]);
							if (d[0].length() == 0 && d[1].length() == 0) {
								if (old != null && old.length() > 0)
									rendered.put("", "");
							} else if (!d[1].equals(old)) {
								rendered.put(d[0], d[1]);
							}
						}
						if (!rendered.isEmpty()) {
							ctx = new LinkedHashMap(parent);
							ctx.putAll(rendered);
						}
					}
				}
			} else {
				Set used = new HashSet();
				used.add(e.prefix);
				for (Iterator it = e.attributes.iterator(); it.hasNext();) {
					String[] a = (String[]) it.next();
					if (a[1].length() > 0 && !"xml".equals(a[1]))
						used.add(a[1]);
				}
				for (Iterator it = inclusivePrefixes.iterator(); it.hasNext();) {
					String p = (String) it.next();
					if (e.lookup(p) != null)
						used.add(p);
				}
				ctx = (parent != null) ? parent : Collections.EMPTY_MAP;
				for (Iterator it = used.iterator(); it.hasNext();) {
					String p = (String) it.next();
					if ("xml".equals(p))
						continue;
					String uri = e.lookup(p);
					String old = (String) ctx.get(p);
					if (p.length() == 0) {
						if (uri == null || uri.length() == 0) {
							if (old != null && old.length() > 0)
								rendered.put("", "");
						} else if (!uri.equals(old)) {
							rendered.put("", uri);
						}
					} else if (uri != null && !uri.equals(old)) {
						rendered.put(p, uri);
					}
				}
				if (!rendered.isEmpty()) {
					ctx = new LinkedHashMap(ctx);
					ctx.putAll(rendered);
				}
			}
			context.add(ctx);

			out.write('<');
			out.write(e.qname);
			for (Iterator it = rendered.entrySet().iterator(); it.hasNext();) {
				Map.Entry en = (Map.Entry) it.next();
				String p = (String) en.getKey();
				out.write(p.length() == 0 ? " xmlns=\"" : " xmlns:" + p + "=\"");
				writeAttributeValue((String) en.getValue());
				out.write('"');
			}
			List attrs = new ArrayList(e.attributes);
			if (!exclusive && parent == null) {
				Set own = new HashSet();
				for (Iterator it = attrs.iterator(); it.hasNext();) {
					String[] a = (String[]) it.next();
					if (XML_NS.equals(a[3]))
						own.add(a[2]);
				}
				for (ElementInfo anc = e.parent; anc != null; anc = anc.parent) {
					for (Iterator it = anc.attributes.iterator(); it.hasNext();) {
						String[] a = (String[]) it.next();
						if (XML_NS.equals(a[3]) && own.add(a[2]))
							attrs.add(new String[] { "xml:" + a[2], "xml", a[2], XML_NS, a[4] });
					}
				}
			}
			Collections.sort(attrs, new Comparator() {
				public int compare(Object o1, Object o2) {
					String[] a = (String[]) o1;
					String[] b = (String[]) o2;
					int c = a[3].compareTo(b[3]);
					return (c != 0) ? c : a[2].compareTo(b[2]);
				}
			});
			for (Iterator it = attrs.iterator(); it.hasNext();) {
				String[] a = (String[]) it.next();
				out.write(' ');
				out.write(a[0]);
				out.write("=\"");
				writeAttributeValue(a[4]);
				out.write('"');
			}
			out.write('>');
		}

		/**
		 * Fin de elemento.
		 *
		 * @param e Elemento
		 * @throws IOException Si no se puede escribir
		 */
		public void endElement(ElementInfo e) throws IOException {
			context.remove(context.size() - 1);
			out.write("</");
			out.write(e.qname);
			out.write('>');
		}

		/**
		 * Texto.
		 *
		 * @param c Caracteres
		 * @param off Inicio
		 * @param len Longitud
		 * @throws IOException Si no se puede escribir
		 */
		public void text(char[] c, int off, int len) throws IOException {
			int start = off;
			int end = off + len;
			for (int i = off; i < end; i++) {
				String rep;
				switch (c[i]) {
				case '&':
					rep = "&amp;";
					break;
				case '<':
					rep = "&lt;";
					break;
				case '>':
					rep = "&gt;";
					break;
				case '\r':
					rep = "&#xD;";
					break;
				default:
					continue;
				}
				out.write(c, start, i - start);
				out.write(rep);
				start = i + 1;
			}
			out.write(c, start, end - start);
		}

		/**
		 * Comentario (s&oacute;lo si la canonicalizaci&oacute;n los incluye).
		 *
		 * @param text Texto
		 * @param where -1 antes del ra&iacute;z, 0 dentro, 1 despu&eacute;s
		 * @throws IOException Si no se puede escribir
		 */
		public void comment(String text, int where) throws IOException {
			if (!comments)
				return;
			if (where > 0)
				out.write('\n');
			out.write("<!--");
			out.write(text);
			out.write("-->");
			if (where < 0)
				out.write('\n');
		}

		/**
		 * Instrucci&oacute;n de procesamiento.
		 *
		 * @param target Destino
		 * @param data Datos
		 * @param where -1 antes del ra&iacute;z, 0 dentro, 1 despu&eacute;s
		 * @throws IOException Si no se puede escribir
		 */
		public void pi(String target, String data, int where) throws IOException {
			if (where > 0)
				out.write('\n');
			out.write("<?");
			out.write(target);
			if (data.length() > 0) {
				out.write(' ');
				out.write(data);
			}
			out.write("?>");
			if (where < 0)
				out.write('\n');
		}

		private void writeAttributeValue(String v) throws IOException {
			for (int i = 0; i < v.length(); i++) {
				char ch = v.charAt(i);
				switch (ch) {
				case '&':
					out.write("&amp;");
					break;
				case '<':
					out.write("&lt;");
					break;
				case '"':
					out.write("&quot;");
					break;
				case '\t':
					out.write("&#x9;");
					break;
				case '\n':
					out.write("&#xA;");
					break;
				case '\r':
					out.write("&#xD;");
					break;
				default:
					out.write(ch);
				}
			}
		}
	}

	/**
	 * Nodos que entran en la forma can&oacute;nica de una referencia: todo el documento, su
	 * elemento ra&iacute;z o el elemento con un Id, quitando la propia firma (enveloped-signature) o
	 * todas (filtro XPath).
	 */
	public static final class Selection {

		/** Todo el documento */
		public static final int DOCUMENT = 0;

		/** El elemento ra&iacute;z */
		public static final int ROOT = 1;

		/** El elemento con un Id */
		public static final int ID = 2;

		/** Tipo */
		final int type;

		/** Id */
		final String id;

		/** Canonicalizador */
		final Canonicalizer c14n;

		/** Orden de la firma que se quita (-1 ninguna) */
		public int excludeOrdinal = -1;

		/** Quitar todas las firmas */
		public boolean excludeAll;

		/** Se ha encontrado el elemento */
		public boolean found;

		/** Orden de la firma dentro de la que se busca el Id (-1 en todo el documento) */
		public int scopeOrdinal = -1;

		/** Profundidad de la firma dentro de la que se busca (-1 fuera de ella) */
		private int scopeDepth = -1;

		/** Profundidad del elemento seleccionado (-1 fuera) */
		private int selectedDepth = -1;

		/** Profundidad del elemento quitado (-1 ninguno) */
		private int excludedDepth = -1;

		/**
		 * Crea la selecci&oacute;n.
		 *
		 * @param type Tipo
		 * @param id Id (tipo ID)
		 * @param c14n Canonicalizador
		 */
		public Selection(int type, String id, Canonicalizer c14n) {
			this.type = type;
			this.id = id;
			this.c14n = c14n;
		}

		private boolean inside() {
			return excludedDepth < 0 && (type == DOCUMENT || selectedDepth >= 0);
		}

		void startElement(ElementInfo e) throws IOException {
			if (scopeOrdinal >= 0 && e.signature && e.signatureOrdinal == scopeOrdinal)
				scopeDepth = e.depth;
			if (excludedDepth >= 0)
				return;
			if (type != DOCUMENT && selectedDepth < 0) {
				boolean inScope = scopeOrdinal < 0 || scopeDepth >= 0;
				if (found || !((type == ROOT && e.depth == 1) || (type == ID && inScope && id.equals(e.id))))
					return;
				selectedDepth = e.depth;
				found = true;
			}
			if (e.signature && (excludeAll || e.signatureOrdinal == excludeOrdinal)) {
				excludedDepth = e.depth;
				return;
			}
			c14n.startElement(e);
		}

		void endElement(ElementInfo e) throws IOException {
			end(e);
			if (e.signature && e.depth == scopeDepth)
				scopeDepth = -1;
		}

		private void end(ElementInfo e) throws IOException {
			if (excludedDepth >= 0) {
				if (e.depth == excludedDepth)
					excludedDepth = -1;
				if (e.depth == selectedDepth)
					selectedDepth = -1;
				return;
			}
			if (!inside())
				return;
			c14n.endElement(e);
			if (e.depth == selectedDepth)
				selectedDepth = -1;
		}

		void text(char[] c, int off, int len) throws IOException {
			if (inside() && c14n.inElement())
				c14n.text(c, off, len);
		}

		void comment(String text, int where) throws IOException {
			if (where != 0 && type != DOCUMENT)
				return;
			if (where == 0 && !(inside() && c14n.inElement()))
				return;
			c14n.comment(text, where);
		}

		void pi(String target, String data, int where) throws IOException {
			if (where != 0 && type != DOCUMENT)
				return;
			if (where == 0 && !(inside() && c14n.inElement()))
				return;
			c14n.pi(target, data, where);
		}
	}

	/**
	 * Reparte los nodos del analizador entre varias selecciones.
	 */
	private static final class Dispatcher implements XmlScanner.Handler {

		private final Selection[] selections;

		Dispatcher(Selection[] selections) {
			this.selections = selections;
		}

		public void startElement(ElementInfo e) throws IOException {
			for (int i = 0; i < selections.length; i++)
				selections[i].startElement(e);
		}

		public void endElement(ElementInfo e) throws IOException {
			for (int i = 0; i < selections.length; i++)
				selections[i].endElement(e);
		}

		public void text(char[] c, int off, int len) throws IOException {
			for (int i = 0; i < selections.length; i++)
				selections[i].text(c, off, len);
		}

		public void comment(String text, int where) throws IOException {
			for (int i = 0; i < selections.length; i++)
				selections[i].comment(text, where);
		}

		public void pi(String target, String data, int where) throws IOException {
			for (int i = 0; i < selections.length; i++)
				selections[i].pi(target, data, where);
		}
	}

	/**
	 * Separa las firmas de un documento (y los elementos que las contienen) de los datos. Dentro de
	 * una firma se conserva todo salvo el contenido de los ds:Object de datos (los que no empiezan
	 * por propiedades XAdES, ds:Manifest, ds:SignatureProperties o ds:Signature), que se trata como
	 * el resto del documento: s&oacute;lo se conservan las firmas que contenga.
	 */
	private static final class Analyzer implements XmlScanner.Handler {

		private static final int REGION = 0;

		private static final int SIG = 1;

		private final SignedFileInfo info;

		private final ArrayList stack = new ArrayList();

		private long runStart = -1;

		Analyzer(SignedFileInfo info) {
			this.info = info;
		}

		private final class Frame {
			ElementInfo e;
			int ctx;
			int childCtx;
			boolean hasSignature;
			boolean pendingObject;
			boolean dataObject;
			SignatureInfo sig;
		}

		private Frame top() {
			return stack.isEmpty() ? null : (Frame) stack.get(stack.size() - 1);
		}

		private void closeRun(long end) {
			if (runStart >= 0 && end > runStart)
				info.kept.add(new long[] { runStart, end });
			runStart = -1;
		}

		public void startElement(ElementInfo e) {
			Frame parent = top();
			int ctx = (parent == null) ? REGION : parent.childCtx;
			if (ctx == SIG && parent.pendingObject) {
				parent.pendingObject = false;
				if (!isStructural(e)) {
					parent.dataObject = true;
					parent.childCtx = REGION;
					closeRun(parent.e.tagEnd);
					ctx = REGION;
				}
			}
			Frame f = new Frame();
			f.e = e;
			f.ctx = ctx;
			if (e.id != null && (ctx == SIG || e.signature))
				info.signatureIds.add(e.id);
			if (ctx == REGION) {
				if (e.signature) {
					for (Iterator it = stack.iterator(); it.hasNext();)
						((Frame) it.next()).hasSignature = true;
					f.ctx = SIG;
					f.childCtx = SIG;
					runStart = e.tagStart;
				} else {
					f.childCtx = REGION;
				}
			} else {
				f.childCtx = SIG;
				if (parent != null && parent.e.signature && DSIG_NS.equals(e.ns) && "Object".equals(e.local))
					f.pendingObject = true;
			}
			if (e.depth == 1) {
				info.rootQName = e.qname;
				info.rootTagStart = e.tagStart;
				info.rootTagEnd = e.tagEnd;
				String def = e.lookup("");
				info.rootDefaultNamespace = (def != null) ? def : "";
			}
			if (e.signature) {
				SignatureInfo s = new SignatureInfo();
				s.ordinal = e.signatureOrdinal;
				s.qname = e.qname;
				s.tagStart = e.tagStart;
				s.tagEnd = e.tagEnd;
				s.level = 1;
				for (Iterator it = stack.iterator(); it.hasNext();) {
					Frame a = (Frame) it.next();
					if (a.e.signature)
						s.level++;
					s.ancestorTags.add(new long[] { a.e.tagStart, a.e.tagEnd });
					s.ancestorNames.add(a.e.qname);
				}
				if (e.parent != null) {
					String def = e.parent.lookup("");
					s.parentDefaultNamespace = (def != null) ? def : "";
				}
				info.signatures.add(s);
				f.sig = s;
			}
			stack.add(f);
		}

		public void endElement(ElementInfo e) {
			Frame f = (Frame) stack.remove(stack.size() - 1);
			if (f.pendingObject) {
				if (e.endTagStart > e.tagEnd) {
					closeRun(e.tagEnd);
					runStart = e.endTagStart;
				}
			} else if (f.dataObject) {
				runStart = e.endTagStart;
			}
			Frame parent = top();
			if (f.ctx == SIG && (parent == null || parent.childCtx == REGION))
				closeRun(e.endTagEnd);
			if (f.ctx == REGION && (f.hasSignature || e.depth == 1)) {
				info.kept.add(new long[] { e.tagStart, e.tagEnd });
				if (!e.empty)
					info.kept.add(new long[] { e.endTagStart, e.endTagEnd });
			}
			if (f.sig != null) {
				f.sig.endTagStart = e.endTagStart;
				f.sig.endTagEnd = e.endTagEnd;
			}
			if (e.depth == 1) {
				info.rootEndTagStart = e.endTagStart;
				info.rootEndTagEnd = e.endTagEnd;
			}
		}

		public void text(char[] c, int off, int len) {
		}

		public void comment(String text, int where) {
		}

		public void pi(String target, String data, int where) {
		}

		void finish() {
			if (info.rootTagStart > 0)
				info.kept.add(new long[] { 0, info.rootTagStart });
			if (info.length > info.rootEndTagEnd)
				info.kept.add(new long[] { info.rootEndTagEnd, info.length });
			Collections.sort(info.kept, new Comparator() {
				public int compare(Object o1, Object o2) {
					long a = ((long[]) o1)[0];
					long b = ((long[]) o2)[0];
					return (a < b) ? -1 : (a > b) ? 1 : 0;
				}
			});
			List merged = new ArrayList();
			long[] last = null;
			for (Iterator it = info.kept.iterator(); it.hasNext();) {
				long[] r = (long[]) it.next();
				if (last != null && r[0] <= last[1]) {
					last[1] = Math.max(last[1], r[1]);
				} else {
					last = new long[] { r[0], r[1] };
					merged.add(last);
				}
			}
			info.kept = merged;
		}

		private boolean isStructural(ElementInfo e) {
			if (e.ns.startsWith("http://uri.etsi.org/01903"))
				return true;
			return DSIG_NS.equals(e.ns) && ("Signature".equals(e.local) || "Manifest".equals(e.local) || "SignatureProperties".equals(e.local));
		}
	}

	/**
	 * Stream que actualiza un resumen.
	 */
	private static final class DigestStream extends OutputStream {

		private final MessageDigest md;

		DigestStream(MessageDigest md) {
			this.md = md;
		}

		public void write(int b) {
			md.update((byte) b);
		}

		public void write(byte[] b, int off, int len) {
			md.update(b, off, len);
		}
	}

	/**
	 * Stream que cuenta los bytes escritos.
	 */
	private static final class CountingOutputStream extends FilterOutputStream {

		long count;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count += len;
		}
	}

	/**
	 * Stream limitado a un n&uacute;mero de bytes.
	 */
	private static final class LimitedInputStream extends InputStream {

		private final InputStream in;

		private long left;

		LimitedInputStream(InputStream in, long left) {
			this.in = in;
			this.left = left;
		}

		public int read() throws IOException {
			if (left <= 0)
				return -1;
			int b = in.read();
			if (b >= 0)
				left--;
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0)
				return -1;
			int read = in.read(b, off, (int) Math.min(len, left));
			if (read > 0)
				left -= read;
			return read;
		}
	}
}
