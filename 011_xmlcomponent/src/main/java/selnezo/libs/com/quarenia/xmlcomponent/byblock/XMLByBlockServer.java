package selnezo.libs.com.quarenia.xmlcomponent.byblock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.SignCertsIntermediateInformation;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonCertValidationUtilities;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import selnezo.libs.com.quarenia.xmlcomponent.XMLComponent;
import selnezo.libs.com.quarenia.xmlcomponent.byblock.util.XMLByBlockUtils;
import selnezo.libs.com.quarenia.xmlcomponent.byblock.util.XMLByBlockUtils.FileSource;
import selnezo.libs.com.quarenia.xmlcomponent.byblock.util.XMLByBlockUtils.ReferenceData;
import selnezo.libs.com.quarenia.xmlcomponent.byblock.util.XMLByBlockUtils.SignatureInfo;
import selnezo.libs.com.quarenia.xmlcomponent.byblock.util.XMLByBlockUtils.SignedFileInfo;
import selnezo.libs.com.quarenia.xmlcomponent.byblock.util.XMLByBlockUtils.StringSource;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.XMLComponentException;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsReferenceInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo;

/**
 * Firma y verificaci&oacute;n XMLDSig y XAdES de ficheros que no caben en memoria.
 * <p>
 * Firma: los datos se resumen leyendo el fichero por bloques (los octetos del fichero en las
 * firmas detached; la forma can&oacute;nica del documento sin firmas, del elemento pedido o del
 * ds:Object en las dem&aacute;s) y la firma se genera con el motor del componente (XMLDSig o XAdES)
 * sobre esos res&uacute;menes, sin datos: es peque&ntilde;a. Luego se compone el resultado copiando el
 * fichero alrededor de ella (enveloped: antes del cierre del elemento ra&iacute;z; enveloping: el
 * contenido dentro de un ds:Object de la firma). Si en su sitio la firma cambia de contexto de
 * espacios de nombres, se vuelve a sellar (res&uacute;menes de sus referencias internas y valor de
 * firma) con la clave del firmante.
 * <p>
 * Verificaci&oacute;n: se separan por bloques las firmas del documento (esqueleto), se recalculan por
 * bloques los res&uacute;menes de todas sus referencias y se comprueba con xmlsec el valor de firma de
 * cada SignedInfo en su contexto, y el certificado del firmante con el motor de certificados.
 */
public class XMLByBlockServer {

	/** Log */
	private static Log log = UtilLogs.getLog(XMLByBlockServer.class);

	/** Firma detached: referencia a los octetos del fichero */
	private static final int DETACHED = 0;

	/** Firma enveloping: los datos dentro de un ds:Object */
	private static final int ENVELOPING = 1;

	/** Firma enveloped: firma del documento entero dentro de &eacute;l */
	private static final int ENVELOPED = 2;

	/** Firma de elementos por Id, dentro del documento */
	private static final int INTERNAL = 3;

	/** Componente */
	private XMLComponent component;

	/**
	 * Constructor.
	 *
	 * @param component Componente XML
	 */
	public XMLByBlockServer(XMLComponent component) {
		if (component == null) {
			log.writeTrace(10, "El componente XML no se ha inicializado");
			throw new XMLComponentException("XMLByBlockServer: El componente XML no se ha inicializado");
		}
		this.component = component;
	}

	//----------------------------------------------------------------------------------------------------------
	//	F i r m a
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Firma por bloques un fichero.
	 *
	 * @param params Par&aacute;metros de la firma (<code>ParamsSignXMLInfo</code> o <code>ParamsSignXAdESInfo</code>)
	 * @param dataToSign Fichero con los datos a firmar (en las cofirmas, el documento firmado; en las
	 *        contrafirmas XAdES, los datos que separ&oacute; <code>XMLByBlockUtils.getSignedDataAddNested</code>)
	 * @param signedTemp Fichero donde se escribe el documento firmado
	 * @param detachedSignature Esqueleto del documento firmado previamente (cofirma o firma anidada), o <code>null</code>
	 * @param xmlDSigTCheckPKCS7 Indica que los datos pueden estar ya firmados (cofirma o firma anidada)
	 * @throws Throwable Si no se puede firmar
	 */
	public void sign(ParamsSignInfo params, File dataToSign, File signedTemp, byte[] detachedSignature, boolean xmlDSigTCheckPKCS7) throws Throwable {
		log.writeTrace(20, "Entrando en sign (por bloques)");
		try {
			// xmlsec must be initialised before XMLSignature and SignatureAlgorithm are used while
			// placing or checking signatures.
			org.apache.xml.security.Init.init();
			SignParams p = new SignParams(params);

			// Firma de un resumen ya calculado: no hay fichero que leer
			if (p.getUseDigestValue()) {
				// With useDigestValue, the caller's own references are signed unchanged.
				// engineSign with null refs does not switch the parameters to by-digest mode.
				writeBytes(engineSign(p, null).getBytes(), signedTemp);
				return;
			}

			byte[] previous = detachedSignature;
			File content = dataToSign;
			// The file is probed for signatures only when the caller gave no skeleton and allowed
			// signed data. An existing signature turns the request into a cosignature or a nested
			// signature.
			if ((previous == null || previous.length == 0) && xmlDSigTCheckPKCS7) {
				FileSource source = new FileSource(dataToSign, p.getEncoding());
				if (source.isXml() && !XMLByBlockUtils.analyze(source).signatures.isEmpty()) {
					// For a nested XAdES signature, the file is split into a skeleton (previous)
					// and its data (content). content is a temporary file that is removed after
					// use.
					if (p.xades && p.getSequential()) {
						content = File.createTempFile("detachedcont", ".byblock");
						content.deleteOnExit();
						previous = XMLByBlockUtils.getSignedDataAddNested(true, dataToSign, content, p.getEncoding());
					} else {
						previous = XMLByBlockUtils.getSignedDataCosign(dataToSign, p.getEncoding());
					}
				}
			}

			// When there is a previous signature, the requested mode (detached, enveloping and so
			// on) is ignored.
			if (previous != null && previous.length > 0) {
				if (p.getSequential()) {
					if (p.xades) {
						try {
							counterSignXAdES(p, previous, content, signedTemp);
						} finally {
							if (content != dataToSign)
								content.delete();
						}
					} else {
						log.writeTrace(20, "Firma anidada XMLDSig: firma enveloping del documento firmado");
						// A nested XMLDSig signature wraps the whole signed file, not the
						// skeleton, in a new enveloping signature.
						signEnveloping(p, dataToSign, signedTemp);
					}
				} else {
					coSign(p, dataToSign, signedTemp);
				}
				return;
			}

			switch (p.getMode()) {
			case DETACHED:
				signDetached(p, dataToSign, signedTemp);
				break;
			case ENVELOPING:
				signEnveloping(p, dataToSign, signedTemp);
				break;
			default:
				// INTERNAL also lands here; signEnveloped builds its per-Id references from
				// getMode.
				signEnveloped(p, dataToSign, signedTemp);
				break;
			}
		} finally {
			log.writeTrace(20, "Saliendo de sign (por bloques)");
		}
	}

	/**
	 * Firma detached: referencia a los octetos del fichero (su URL).
	 */
	private void signDetached(SignParams p, File data, File out) throws Exception {
		// URI precedence: the override URI, then the first external URL (XAdES only), then the
		// file's absolute file: URL.
		String uri = p.getOverrideUri();
		if (uri == null && p.xades && p.getExternalURLData() != null && !p.getExternalURLData().isEmpty())
			uri = toUri(String.valueOf(p.getExternalURLData().get(0)));
		if (uri == null)
			uri = data.getAbsoluteFile().toURI().toString();
		log.writeTrace(30, "Firma detached por bloques de " + uri);
		// The detached digest is taken over the raw file bytes, and the reference carries no
		// transforms.
		byte[] digest = XMLByBlockUtils.digest(p.getDigestJCA(), new FileInputStream(data));
		List refs = new ArrayList();
		refs.add(p.reference(uri, null, null, digest));
		writeBytes(engineSign(p, refs).getBytes(), out);
	}

	/**
	 * Firma enveloped (documento entero o elementos por Id) insertada antes del cierre del
	 * elemento ra&iacute;z.
	 */
	private void signEnveloped(SignParams p, File data, File out) throws Exception {
		FileSource source = new FileSource(data, p.getEncoding());
		if (!source.isXml())
			throw new Exception("Los datos no son XML: no admiten firma enveloped");
		SignedFileInfo info = XMLByBlockUtils.analyze(source);
		String target = p.getTarget();
		if (target != null && target.trim().length() > 0 && !target.trim().equals("/") && !target.trim().equals("/*")
				&& !target.trim().equals("/" + info.rootQName))
			throw new Exception("En la firma por bloques la firma solo se puede situar en el elemento raiz (" + target + ")");

		String[] ids = p.getIdsToSign();
		List refData = new ArrayList();
		if (p.getMode() == INTERNAL && ids != null && ids.length > 0) {
			for (int i = 0; i < ids.length; i++)
				refData.add(newReferenceData("#" + ids[i], envelopedTransforms(), p.getDigestURI()));
		} else {
			// There is one reference to the whole document (""), with transforms that drop every
			// signature, so later cosignatures do not break it.
			refData.add(newReferenceData("", envelopedTransforms(), p.getDigestURI()));
		}
		XMLByBlockUtils.digestReferences(source, refData);
		List refs = new ArrayList();
		for (Iterator it = refData.iterator(); it.hasNext();) {
			ReferenceData r = (ReferenceData) it.next();
			// computed is null when the Id was not found or the digest failed; signing stops
			// before the engine is called.
			if (r.computed == null)
				throw new Exception("No se puede calcular el resumen de " + r.uri + ": " + r.error);
			refs.add(p.reference(r.uri, r.transforms, null, r.computed));
		}
		Signature sig = engineSign(p, refs);

		List ancestors = new ArrayList();
		ancestors.add(new long[] { info.rootTagStart, info.rootTagEnd });
		List names = new ArrayList();
		names.add(info.rootQName);
		String text = placeInContext(p, source, sig, ancestors, names, info.rootDefaultNamespace, false, info.signatureIds);
		// Equal offsets mean the root has no end tag (<raiz/>). The empty tag is then replaced by
		// a start tag, the signature and a new end tag. Otherwise the signature is inserted as a
		// zero-length replacement just before the root end tag.
		if (info.rootEndTagStart == info.rootTagEnd) {
			// <raiz/>: se escribe con etiquetas de inicio y de fin
			String tag = toStartTag(XMLByBlockUtils.readChars(source, info.rootTagStart, info.rootTagEnd));
			write(source, info.rootTagStart, info.rootTagEnd, tag + text + "</" + info.rootQName + ">", out);
		} else {
			write(source, info.rootEndTagStart, info.rootEndTagStart, text, out);
		}
	}

	/**
	 * Firma enveloping: el contenido (forma can&oacute;nica del elemento ra&iacute;z o base64) dentro
	 * de un ds:Object de la firma, referenciado con C14N exclusiva.
	 */
	private void signEnveloping(SignParams p, File data, File out) throws Exception {
		// The content is copied to a temporary file because it is read several times: to detect
		// XML, to digest it, to collect Ids and to write the Object. Every later read treats it as
		// UTF-8.
		FileInputStream content = XMLByBlockUtils.getDataToSign(p.getEncoding(), p.getDataType(), false, false, null, new FileInputStream(data), null);
		File contentFile = File.createTempFile("object", ".byblock");
		contentFile.deleteOnExit();
		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(contentFile));
			try {
				byte[] buffer = new byte[65536];
				int read;
				while ((read = content.read(buffer)) > 0)
					os.write(buffer, 0, read);
			} finally {
				os.close();
				content.close();
			}
			boolean xml = new FileSource(contentFile, "UTF-8").isXml();
			String objectId = "Object-" + XMLByBlockUtils.newToken();
			// Non-XML content is written with a base64 Encoding attribute; XML content is copied
			// as is.
			String encodingAttr = xml ? null : XMLByBlockUtils.TRANSFORM_BASE64;

			List refs = new ArrayList();
			List exc = new ArrayList();
			exc.add(new String[] { XMLByBlockUtils.EXC_C14N, null });
			String[] ids = p.getIdsToSign();
			// Ids are honoured only for XML content. Otherwise a single reference of type Object
			// covers the whole ds:Object through its Id.
			if (ids != null && ids.length > 0 && xml) {
				List refData = new ArrayList();
				for (int i = 0; i < ids.length; i++)
					refData.add(newReferenceData("#" + ids[i], exc, p.getDigestURI()));
				XMLByBlockUtils.digestReferences(new FileSource(contentFile, "UTF-8"), refData);
				for (Iterator it = refData.iterator(); it.hasNext();) {
					ReferenceData r = (ReferenceData) it.next();
					if (r.computed == null)
						throw new Exception("No se puede calcular el resumen de " + r.uri + ": " + r.error);
					refs.add(p.reference(r.uri, exc, null, r.computed));
				}
			} else {
				// digestObject gets the same objectId and encodingAttr that are written into the
				// ds:Object tag below. If either changes in one place only, the reference digest
				// no longer matches the Object that is written.
				byte[] digest = XMLByBlockUtils.digestObject(contentFile, xml, objectId, encodingAttr, p.getDigestJCA());
				refs.add(p.reference("#" + objectId, exc, XMLByBlockUtils.DSIG_NS + "Object", digest));
			}
			Signature sig = engineSign(p, refs);
			// These are the Ids already used in the content; any signature Ids that collide with
			// them are renamed.
			java.util.Set contentIds = xml ? XMLByBlockUtils.analyze(new FileSource(contentFile, "UTF-8")).signatureIds : new java.util.HashSet();
			String element = placeInContext(p, null, sig, new ArrayList(), new ArrayList(), "", false, contentIds);
			// This is the offset of the signature's own closing tag. The ds:Object is written just
			// before it, so it becomes the last child of the signature. It is added after the
			// engine has signed and is covered only through its reference digest.
			int end = element.lastIndexOf("</");

			StringBuffer objectTag = new StringBuffer("<ds:Object");
			// The content must not inherit the signature's default namespace. The ds prefix is
			// declared because the signature itself may not use it.
			if (sig.declaresDefaultNamespace())
				objectTag.append(" xmlns=\"\"");
			objectTag.append(" xmlns:ds=\"").append(XMLByBlockUtils.DSIG_NS).append('"');
			if (encodingAttr != null)
				objectTag.append(" Encoding=\"").append(encodingAttr).append('"');
			objectTag.append(" Id=\"").append(objectId).append("\">");

			Writer w = XMLByBlockUtils.createXmlWriter(new FileOutputStream(out), sig.encoding);
			try {
				// Output order: the engine's prolog, the signature without its end tag, the
				// Object, the end tag, then anything after the engine's root.
				w.write(sig.text, 0, (int) sig.info.rootTagStart);
				w.write(element, 0, end);
				w.write(objectTag.toString());
				Reader r = new InputStreamReader(new BufferedInputStream(new FileInputStream(contentFile), 65536), "UTF-8");
				try {
					XMLByBlockUtils.copyChars(r, w, Long.MAX_VALUE);
				} finally {
					r.close();
				}
				w.write("</ds:Object>");
				w.write(element, end, element.length() - end);
				w.write(sig.text, (int) sig.info.rootEndTagEnd, sig.text.length() - (int) sig.info.rootEndTagEnd);
			} finally {
				w.close();
			}
		} finally {
			contentFile.delete();
		}
	}

	/**
	 * Cofirma (paralela) de un documento firmado: una firma nueva de los mismos datos que su primera
	 * firma, junto a ella (o, si la firma es el elemento ra&iacute;z, en un ds:Object dentro de ella).
	 */
	private void coSign(SignParams p, File signed, File out) throws Exception {
		FileSource source = new FileSource(signed, p.getEncoding());
		SignedFileInfo info = XMLByBlockUtils.analyze(source);
		SignatureInfo first = null;
		// Only top-level (level 1) signatures qualify, and the first one's data references are
		// signed again.
		for (Iterator it = info.signatures.iterator(); it.hasNext() && first == null;) {
			SignatureInfo s = (SignatureInfo) it.next();
			if (s.level == 1)
				first = s;
		}
		if (first == null)
			throw new Exception("El documento no esta firmado");
		Document skeleton = XMLByBlockUtils.parseSkeleton(XMLByBlockUtils.getSkeleton(source, info, XMLByBlockUtils.newToken(), null));
		// first.ordinal counts signatures in document order, which is the order
		// getElementsByTagNameNS returns.
		Element sigEl = (Element) skeleton.getElementsByTagNameNS(XMLByBlockUtils.DSIG_NS, "Signature").item(first.ordinal);
		List previous = XMLByBlockUtils.getDataReferences(sigEl, first.ordinal);
		if (previous.isEmpty())
			throw new Exception("La firma previa no tiene referencias a datos");

		List sameDoc = new ArrayList();
		List all = new ArrayList();
		for (Iterator it = previous.iterator(); it.hasNext();) {
			ReferenceData old = (ReferenceData) it.next();
			if (old.uri == null)
				throw new Exception("La firma previa tiene una referencia sin URI");
			// The new reference keeps the previous URI, transforms and type, but is digested with
			// this signature's algorithm.
			ReferenceData r = newReferenceData(old.uri, old.transforms, p.getDigestURI());
			r.type = old.type;
			if (XMLByBlockUtils.isSameDocument(old.uri)) {
				Element target = old.uri.length() == 0 ? skeleton.getDocumentElement() : XMLByBlockUtils.findById(skeleton, old.uri.substring(1));
				// This reference covers the element that holds the first signature and has no
				// XPath transform. Its data would then include the new sibling signature, and the
				// previous signature would stop verifying, so the cosignature is refused.
				if (target != null && isAncestorOrSelf(target, sigEl) && !excludesAllSignatures(old)) {
					throw new Exception("La firma previa firma el elemento que la contiene sin excluir las demas firmas: "
						+ "una cofirma la invalidaria");
				}
				sameDoc.add(r);
			} else {
				// External URIs are resolved relative to the signed file.
				InputStream is = XMLByBlockUtils.openExternal(old.uri, signed);
				try {
					XMLByBlockUtils.digestExternal(r, is);
				} finally {
					is.close();
				}
			}
			all.add(r);
		}
		if (!sameDoc.isEmpty())
			XMLByBlockUtils.digestReferences(source, sameDoc);
		List refs = new ArrayList();
		for (Iterator it = all.iterator(); it.hasNext();) {
			ReferenceData r = (ReferenceData) it.next();
			if (r.computed == null)
				throw new Exception("No se puede calcular el resumen de " + r.uri + ": " + r.error);
			refs.add(p.reference(r.uri, r.transforms, (r.type != null && r.type.length() > 0) ? r.type : null, r.computed));
		}
		Signature sig = engineSign(p, refs);

		// When the first signature has ancestors, the new one goes right after its end tag, as a
		// sibling under the same ancestors. When the first signature is itself the root, the new
		// one is wrapped in a ds:Object and inserted before the root's end tag, because a document
		// cannot have a second root.
		if (!first.ancestorTags.isEmpty()) {
			String text = placeInContext(p, source, sig, first.ancestorTags, first.ancestorNames, first.parentDefaultNamespace, false, info.signatureIds);
			write(source, first.endTagEnd, first.endTagEnd, text, out);
		} else {
			List ancestors = new ArrayList();
			ancestors.add(new long[] { first.tagStart, first.tagEnd });
			List names = new ArrayList();
			names.add(first.qname);
			String text = placeInContext(p, source, sig, ancestors, names, "", true, info.signatureIds);
			write(source, first.endTagStart, first.endTagStart, text, out);
		}
	}

	/**
	 * Contrafirma XAdES de un documento separado en esqueleto y datos: el motor XAdES trabaja sobre
	 * el esqueleto y los datos se vuelven a poner en el resultado.
	 */
	private void counterSignXAdES(SignParams p, byte[] skeleton, File content, File out) throws Exception {
		ParamsSignXAdESInfo xp = (ParamsSignXAdESInfo) p.params;
		// This counts the data placeholders in the skeleton. After splicing, the same number must
		// be filled, or the nested signature has lost data.
		int expected = countPlaceholders(new String(skeleton, XMLUtil.getEncoding(skeleton, "UTF-8")));
		Object[] saved = p.save();
		Signature sig;
		try {
			// The engine signs the skeleton. The parameters are restored in the finally block even
			// if signing fails.
			xp.setSignedDataInDEREncoding(skeleton);
			xp.setDataInDEREncoding(null);
			xp.setUseDigestValue(false);
			xp.setReferenceToSign(null);
			xp.setSequential(true);
			sig = new Signature(checkResult(component.signXAdES(xp, false)));
		} finally {
			p.restore(saved);
		}
		Writer w = XMLByBlockUtils.createXmlWriter(new FileOutputStream(out), sig.encoding);
		int count;
		try {
			count = XMLByBlockUtils.spliceContent(sig.text, content, w);
		} finally {
			w.close();
		}
		if (count != expected)
			throw new Exception("La firma anidada no conserva los datos del documento (" + count + " de " + expected + ")");
	}

	//----------------------------------------------------------------------------------------------------------
	//	C o m p o s i c i &oacute; n
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Prepara el texto de una firma para insertarla en un documento bajo unos elementos: si su
	 * SignedInfo no se verifica en ese contexto, la vuelve a sellar.
	 *
	 * @param ancestors Posiciones de las etiquetas de inicio de los elementos que la contendr&aacute;n
	 * @param names Sus nombres
	 * @param parentDefaultNs Espacio por defecto del padre
	 * @param inObject Indica si la firma va dentro de un ds:Object nuevo
	 * @param existingIds Ids de las firmas del documento: los de la nueva que coincidan se cambian
	 * @return Texto a insertar
	 */
	private String placeInContext(SignParams p, XMLByBlockUtils.XmlSource source, Signature sig, List ancestors, List names,
			String parentDefaultNs, boolean inObject, java.util.Set existingIds) throws Exception {
		String text = sig.element();
		// When the parent has a non-empty default namespace and the signature declares none,
		// xmlns="" stops the unprefixed signature elements from inheriting it. This is not needed
		// inside a ds:Object, whose tag already resets xmlns.
		if (!inObject && parentDefaultNs.length() > 0 && !sig.declaresDefaultNamespace())
			text = addAttribute(text, " xmlns=\"\"");
		StringBuffer open = new StringBuffer();
		StringBuffer close = new StringBuffer();
		for (int i = 0; i < ancestors.size(); i++) {
			long[] tag = (long[]) ancestors.get(i);
			// Ancestor start tags are copied from the document so that their namespace
			// declarations apply to the canonical forms. Empty tags are opened, and the closing
			// tags are built in reverse order.
			open.append(toStartTag(XMLByBlockUtils.readChars(source, tag[0], tag[1])));
			close.insert(0, "</" + names.get(i) + ">");
		}
		String objectOpen = "";
		String objectClose = "";
		if (inObject) {
			objectOpen = "<ds:Object xmlns=\"\" xmlns:ds=\"" + XMLByBlockUtils.DSIG_NS + "\">";
			objectClose = "</ds:Object>";
		}
		// This is the number of levels below the context root where the signature sits. For
		// example, two ancestors without a ds:Object give depth 2; no ancestors give 0, and the
		// signature is the root.
		int depth = ancestors.size() + (inObject ? 1 : 0);
		String context = open + objectOpen + text + objectClose + close;
		Document doc = XMLByBlockUtils.parseSkeleton(context);
		Element sigEl = elementAt(doc, depth);

		X509Certificate[] certs = getKeyInfoCertificates(sigEl);
		if (certs.length == 0)
			certs = getSigner(p).getObjArrayX509Certificate();
		boolean renamed = renameCollidingIds(sigEl, existingIds);
		// Renaming changes Ids that references point to, so a renamed signature is always resealed
		// and the other checks are skipped.
		boolean valid = !renamed && internalReferencesValid(context, sigEl) && findSigner(sigEl, certs) != null;
		if (!valid) {
			log.writeTrace(20, "La firma cambia de contexto o de Ids al insertarla: se vuelve a sellar");
			if (renamed) {
				// renameCollidingIds edited sigEl in place. The context is rebuilt from it so that
				// reseal digests the renamed elements.
				context = open + objectOpen + XMLUtil.nodeToStringExactly(sigEl) + objectClose + close;
				doc = XMLByBlockUtils.parseSkeleton(context);
				sigEl = elementAt(doc, depth);
			}
			reseal(p, context, sigEl);
			text = XMLUtil.nodeToStringExactly(sigEl);
			// After resealing, the result is checked again in a freshly parsed context. A failure
			// here means the signature cannot be made valid in place.
			String check = open + objectOpen + text + objectClose + close;
			Element checkSig = elementAt(XMLByBlockUtils.parseSkeleton(check), depth);
			if (!internalReferencesValid(check, checkSig) || findSigner(checkSig, certs) == null)
				throw new Exception("No se ha podido sellar la firma en el documento");
		}
		// Only the signature, with its ds:Object wrapper if any, is returned; the ancestor tags
		// served only as context for the checks.
		return objectOpen + text + objectClose;
	}

	/**
	 * Vuelve a calcular los res&uacute;menes de las referencias a elementos de la propia firma y el
	 * valor de firma en su contexto, con la clave del firmante.
	 */
	private void reseal(SignParams p, String context, Element sigEl) throws Exception {
		// refs lines up one to one with the ds:Reference children of SignedInfo. Null entries
		// point outside the signature and keep their DigestValue.
		List refs = digestInternalReferences(context, sigEl);
		Element signedInfo = XMLByBlockUtils.getChild(sigEl, XMLByBlockUtils.DSIG_NS, "SignedInfo");
		int i = 0;
		for (Node n = signedInfo.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || !XMLByBlockUtils.DSIG_NS.equals(n.getNamespaceURI()) || !"Reference".equals(n.getLocalName()))
				continue;
			ReferenceData r = (ReferenceData) refs.get(i++);
			if (r == null)
				continue;
			if (r.computed == null)
				throw new Exception("No se puede calcular el resumen de " + r.uri + ": " + r.error);
			// DigestValues sit inside SignedInfo, so they must be updated before SignedInfo is
			// canonicalised and signed below.
			setText(XMLByBlockUtils.getChild((Element) n, XMLByBlockUtils.DSIG_NS, "DigestValue"), Base64.encode(r.computed));
		}
		// Only the first key is used; SignParams rejects more than one signing certificate.
		PrivateKey key = getSigner(p).getObjArrayPrivateKey()[0];
		XMLSignature xs = new XMLSignature(sigEl, "");
		SignedInfo si = xs.getSignedInfo();
		SignatureAlgorithm sa = new SignatureAlgorithm(si.getSignatureMethodElement(), "");
		sa.initSign(key);
		// SignedInfo is canonicalised within the parsed context, so namespaces inherited from the
		// ancestor tags are part of what is signed.
		sa.update(si.getCanonicalizedOctetStream());
		setText(XMLByBlockUtils.getChild(sigEl, XMLByBlockUtils.DSIG_NS, "SignatureValue"), Base64.encode(sa.sign()));
	}

	/**
	 * Certificado y clave del firmante (del motor de certificados del componente).
	 */
	private static SignCertsIntermediateInformation getSigner(SignParams p) throws Exception {
		SignCertsIntermediateInformation signer = XMLComponent.getCertInfoEngineIface().getSignCertsIntermediateInformation(p.params);
		// An error result, or a missing key or certificate, fails with the GCE message; reseal
		// needs key [0] and placeInContext needs the certificates.
		if (signer == null || (signer.getResultInfo() != null && signer.getResultInfo().getError()) || signer.getObjArrayPrivateKey() == null
				|| signer.getObjArrayPrivateKey().length == 0 || signer.getObjArrayPrivateKey()[0] == null
				|| signer.getObjArrayX509Certificate() == null || signer.getObjArrayX509Certificate().length == 0)
			throw new Exception(Util.getMesssage("XMLCOMPONENT_SPW_GCE"));
		return signer;
	}

	/**
	 * Escribe el documento sustituyendo un tramo (en caracteres, puede ser vac&iacute;o) por un texto.
	 */
	private static void write(FileSource source, long start, long end, String text, File out) throws Exception {
		// Positions are in characters, not bytes, and the output keeps the source encoding.
		// Characters [0,start) are copied, then text is written, [start,end) is skipped and the
		// rest is copied; start equal to end is a pure insertion.
		Writer w = XMLByBlockUtils.createXmlWriter(new FileOutputStream(out), source.getEncoding());
		try {
			Reader r = source.open();
			try {
				XMLByBlockUtils.copyChars(r, w, start);
				w.write(text);
				XMLByBlockUtils.copyChars(r, null, end - start);
				XMLByBlockUtils.copyChars(r, w, Long.MAX_VALUE);
			} finally {
				r.close();
			}
		} finally {
			w.close();
		}
	}

	/**
	 * Firma con el motor del componente, sin datos, sobre referencias con el resumen calculado.
	 */
	private Signature engineSign(SignParams p, List refs) throws Exception {
		// The caller's params object is switched to by-digest mode only for this call and is
		// restored afterwards, even on failure.
		Object[] saved = p.save();
		try {
			if (refs != null)
				p.setByDigest((ParamsReferenceInfo[]) refs.toArray(new ParamsReferenceInfo[refs.size()]));
			ResultSignInfo result = p.xades ? component.signXAdES((ParamsSignXAdESInfo) p.params, false)
				: component.signXMLDSig((ParamsSignXMLInfo) p.params, false);
			return new Signature(checkResult(result));
		} finally {
			p.restore(saved);
		}
	}

	/**
	 * Documento firmado de un resultado del motor (o excepci&oacute;n con su error).
	 */
	private static byte[] checkResult(ResultSignInfo result) throws Exception {
		if (result == null || result.getResultInfo() == null)
			throw new Exception(Util.getMesssage("XMLCOMPONENT_SIG_EMF"));
		if (result.getResultInfo().getError())
			throw new Exception(result.getResultInfo().getSubCode() + ": " + result.getResultInfo().getMessage());
		if (result.getSignedDataInBase64() == null)
			throw new Exception(Util.getMesssage("XMLCOMPONENT_SIG_EMF"));
		return BASE64Decoder.decode(result.getSignedDataInBase64());
	}

	//----------------------------------------------------------------------------------------------------------
	//	V e r i f i c a c i &oacute; n
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Verifica por bloques las firmas de un documento.
	 *
	 * @param params Par&aacute;metros de la verificaci&oacute;n
	 * @param infoFile Ruta del documento firmado
	 * @return Resultado de cada firma
	 * @throws Throwable Si se produce un error no previsto
	 */
	public ResultVerifyInfoSet verify(ParamsVerifyInfo params, String infoFile) throws Throwable {
		log.writeTrace(20, "Entrando en verify (por bloques)");
		org.apache.xml.security.Init.init();
		ResultVerifyInfoSet result = new ResultVerifyInfoSet();
		try {
			File file = new File(infoFile);
			FileSource source = new FileSource(file, XMLByBlockUtils.checkEncoding(params.getEncoding()));
			SignedFileInfo info = source.isXml() ? XMLByBlockUtils.analyze(source) : null;
			if (info == null || info.signatures.isEmpty()) {
				log.writeTrace(10, "El documento no esta firmado.");
				result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_VSGS_NSUP2", Util.getMesssage("XMLCOMPONENT_VSGS_NSUP2")));
				return result;
			}
			String skeletonText = XMLByBlockUtils.getSkeleton(source, info, XMLByBlockUtils.newToken(), null);
			Document skeleton = XMLByBlockUtils.parseSkeleton(skeletonText);
			NodeList sigs = skeleton.getElementsByTagNameNS(XMLByBlockUtils.DSIG_NS, "Signature");
			// Index i is used both for the skeleton signatures and for info.signatures, so both
			// must list the same signatures in the same order.
			if (sigs.getLength() != info.signatures.size())
				throw new Exception("Las firmas del esqueleto no coinciden con las del documento");

			// Referencias de todas las firmas: las del documento en una lectura, las externas aparte
			List[] refs = new List[sigs.getLength()];
			List sameDoc = new ArrayList();
			for (int i = 0; i < refs.length; i++) {
				try {
					refs[i] = XMLByBlockUtils.getReferences((Element) sigs.item(i), i);
				} catch (Exception e) {
					log.writeTrace(10, "Firma " + i + " mal formada: " + e.getMessage());
					// A malformed signature keeps null references. verifySignature then reports it
					// as invalid instead of the whole verification failing.
					refs[i] = null;
					continue;
				}
				for (Iterator it = refs[i].iterator(); it.hasNext();) {
					ReferenceData r = (ReferenceData) it.next();
					if (r.uri == null) {
						r.error = "Referencia sin URI";
					} else if (XMLByBlockUtils.isSameDocument(r.uri)) {
						// This reference targets an element inside signature i, such as its signed
						// properties. scopeOrdinal makes its digest be computed within that
						// signature.
						if (r.uri.startsWith("#") && XMLByBlockUtils.findById(sigs.item(i), r.uri.substring(1)) != null)
							r.scopeOrdinal = i;
						sameDoc.add(r);
					} else {
						try {
							InputStream is = XMLByBlockUtils.openExternal(r.uri, file);
							try {
								XMLByBlockUtils.digestExternal(r, is);
							} finally {
								is.close();
							}
						} catch (Throwable t) {
							r.error = t.getMessage();
						}
					}
				}
			}
			// All same-document references of all signatures are digested in a single read of the
			// file.
			XMLByBlockUtils.digestReferences(source, sameDoc);

			ArrayList list = new ArrayList();
			for (int i = 0; i < refs.length; i++)
				list.add(verifySignature(params, (Element) sigs.item(i), refs[i], (SignatureInfo) info.signatures.get(i)));
			result = new ResultVerifyInfoSet(list);
			// The overall result has no error even if some signatures are invalid; each
			// ResultVerifyInfo carries its own outcome.
			result.setResultInfo(new ResultInfo(false, "", ""));
			return result;
		} catch (Throwable t) {
			// Any unexpected failure returns the set with an EPX error and no per-signature
			// results.
			log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_VXS_ERR") + ": " + TBSException.getStackTrace(t));
			result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_VSGS_EPX", Util.getMesssage("XMLCOMPONENT_VSGS_EPX") + ": " + t.getMessage()));
			return result;
		} finally {
			log.writeTrace(20, "Saliendo de verify (por bloques)");
		}
	}

	/**
	 * Resultado de una firma: res&uacute;menes de sus referencias, valor de firma y certificado.
	 */
	private ResultVerifyInfo verifySignature(ParamsVerifyInfo params, Element sigEl, List refs, SignatureInfo info) {
		ResultVerifyInfo rvi = new ResultVerifyInfo();
		rvi.setLevel(info.level);
		rvi.setResultInfo(new ResultInfo(false, "", ""));
		try {
			X509Certificate[] certs = getKeyInfoCertificates(sigEl);
			// A signature with no references, or whose references could not be read, is never
			// valid.
			boolean refsOk = refs != null && !refs.isEmpty();
			for (Iterator it = (refs != null) ? refs.iterator() : new ArrayList().iterator(); it.hasNext();) {
				ReferenceData r = (ReferenceData) it.next();
				if (r.computed == null || !java.security.MessageDigest.isEqual(r.computed, r.expected)) {
					log.writeTrace(20, "Firma " + info.ordinal + ": la referencia '" + r.uri + "' no es valida"
						+ ((r.error != null) ? " (" + r.error + ")" : ""));
					refsOk = false;
				}
			}
			X509Certificate signer = findSigner(sigEl, certs);
			// When no certificate verifies the SignatureValue, the first KeyInfo certificate is
			// still used to report signer data, and the result is then 1.
			X509Certificate cert = (signer != null) ? signer : (certs.length > 0 ? certs[0] : null);
			if (cert != null) {
				CertInfo ci = null;
				try {
					ci = XMLComponent.getCertInfoEngineIface().getCertInfo(cert);
				} catch (Exception e) {
					log.writeTrace(20, "No se obtiene la informacion del certificado: " + e.getMessage());
				}
				if (ci != null) {
					rvi = copyResult(new ResultVerifyInfo(ci), rvi);
				} else {
					rvi.setSubject(cert.getSubjectX500Principal().getName());
					rvi.setIssuer(cert.getIssuerX500Principal().getName());
					rvi.setSerialNumber(cert.getSerialNumber());
				}
				rvi.setCaducity(cert.getNotAfter());
				if (Boolean.TRUE.equals(params.getIncludeCerts()))
					rvi.setCert(BASE64Encoder.encode(cert.getEncoded()));
			}
			Date signingTime = getSigningTime(sigEl);
			rvi.setSignDate(signingTime);
			rvi.setSignatureFormat(getSignatureFormat(sigEl));

			// Codes in order of precedence: 10 means no certificate; 1 means a reference or the
			// SignatureValue fails; 24 means the signing time is rejected. Otherwise the
			// translated certificate status is used, with 5 when the status lookup failed.
			// Certificate status is queried only for signatures that passed the earlier checks.
			if (cert == null) {
				rvi.setVerifyResult(Integer.valueOf(10));
			} else if (!refsOk || signer == null) {
				rvi.setVerifyResult(Integer.valueOf(1));
			} else if (!isSigningTimeCheckDisabled(params) && !XMLUtil.validateDate(signingTime, params.getValidationDate(), 2)) {
				rvi.setVerifyResult(Integer.valueOf(24));
			} else {
				ResultVerifyCertInfo status = CommonCertValidationUtilities.verifyCertStatusForVerify(params, params.getCheckRevocation(), cert,
					params.getValidationDate());
				rvi.setServerRevocationResponse(status);
				int code = 0;
				if (status == null || status.getResultInfo() == null || status.getResultInfo().getError())
					code = 5;
				else if (status.getState() != null && status.getState().length > 0 && status.getState()[0] != null
						&& status.getState()[0].length > 0 && status.getState()[0][0] != null)
					code = status.getState()[0][0].intValue();
				rvi.setVerifyResult(Integer.valueOf(Util.translateVerifyResult(code)));
			}
		} catch (Throwable t) {
			log.writeTrace(10, "Error verificando la firma " + info.ordinal + ": " + TBSException.getStackTrace(t));
			// -1 marks an unexpected error while verifying this signature; the other signatures
			// still get their results.
			rvi.setVerifyResult(Integer.valueOf(-1));
			rvi.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_NRV_EVF", Util.getMesssage("XMLCOMPONENT_NRV_EVF") + ": " + t.getMessage()));
		}
		log.writeTrace(20, "Firma " + info.ordinal + " (nivel " + info.level + "): resultado " + rvi.getVerifyResult());
		return rvi;
	}

	//----------------------------------------------------------------------------------------------------------
	//	A u x i l i a r e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Certificados de la KeyInfo de una firma.
	 */
	private static X509Certificate[] getKeyInfoCertificates(Element sigEl) throws Exception {
		List certs = new ArrayList();
		Element keyInfo = XMLByBlockUtils.getChild(sigEl, XMLByBlockUtils.DSIG_NS, "KeyInfo");
		if (keyInfo != null) {
			NodeList list = keyInfo.getElementsByTagNameNS(XMLByBlockUtils.DSIG_NS, "X509Certificate");
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (int i = 0; i < list.getLength(); i++) {
				byte[] der = Base64.decode(list.item(i).getTextContent());
				certs.add(cf.generateCertificate(new ByteArrayInputStream(der)));
			}
		}
		return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
	}

	/**
	 * Certificado cuya clave verifica el valor de firma sobre el SignedInfo (en su contexto).
	 */
	private static X509Certificate findSigner(Element sigEl, X509Certificate[] certs) {
		// A new XMLSignature is built for each certificate. A certificate that throws is logged
		// and skipped, and null is returned if none verifies.
		for (int i = 0; i < certs.length; i++) {
			try {
				XMLSignature xs = new XMLSignature(sigEl, "");
				SignedInfo si = xs.getSignedInfo();
				SignatureAlgorithm sa = new SignatureAlgorithm(si.getSignatureMethodElement(), "");
				sa.initVerify(certs[i].getPublicKey());
				sa.update(si.getCanonicalizedOctetStream());
				if (sa.verify(xs.getSignatureValue()))
					return certs[i];
			} catch (Exception e) {
				log.writeTrace(30, "El certificado " + i + " no verifica la firma: " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Elemento de un documento de contexto (cada nivel, primer hijo elemento del anterior).
	 *
	 * @param depth Niveles bajo el elemento ra&iacute;z
	 */
	private static Element elementAt(Document doc, int depth) {
		// Each level takes the first element child, since the context documents hold a single
		// chain of elements down to the signature. The result is null if the chain is shorter than
		// depth.
		Element e = doc.getDocumentElement();
		for (int i = 0; i < depth && e != null; i++) {
			Node n = e.getFirstChild();
			while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
				n = n.getNextSibling();
			e = (Element) n;
		}
		return e;
	}

	/**
	 * Orden de una firma entre las de su documento.
	 */
	private static int ordinalOf(Element sigEl) {
		NodeList sigs = sigEl.getOwnerDocument().getElementsByTagNameNS(XMLByBlockUtils.DSIG_NS, "Signature");
		for (int i = 0; i < sigs.getLength(); i++)
			if (sigs.item(i) == sigEl)
				return i;
		return -1;
	}

	/**
	 * Referencias de una firma, en su orden, con <code>null</code> en las que no apuntan a elementos
	 * de ella misma (propiedades firmadas, KeyInfo...); el documento de contexto tiene esa firma.
	 */
	private static List internalReferences(Element sigEl) throws Exception {
		List result = new ArrayList();
		List refs = XMLByBlockUtils.getReferences(sigEl, 0);
		for (int i = 0; i < refs.size(); i++) {
			ReferenceData r = (ReferenceData) refs.get(i);
			// A reference is internal when its "#" URI resolves to an Id inside this signature.
			// All others become null so that the indexes still match SignedInfo.
			boolean internal = r.uri != null && r.uri.startsWith("#") && XMLByBlockUtils.findById(sigEl, r.uri.substring(1)) != null;
			result.add(internal ? r : null);
		}
		return result;
	}

	/**
	 * Calcula en un documento de contexto los res&uacute;menes de las referencias internas de su firma.
	 *
	 * @return Referencias como {@link #internalReferences(Element)}
	 */
	private static List digestInternalReferences(String context, Element sigEl) throws Exception {
		List refs = internalReferences(sigEl);
		List internal = new ArrayList();
		for (Iterator it = refs.iterator(); it.hasNext();) {
			Object r = it.next();
			if (r != null)
				internal.add(r);
		}
		int ordinal = ordinalOf(sigEl);
		for (Iterator it = internal.iterator(); it.hasNext();) {
			ReferenceData r = (ReferenceData) it.next();
			// The digests are computed on the context string, within this signature.
			r.scopeOrdinal = ordinal;
			r.signatureOrdinal = ordinal;
		}
		XMLByBlockUtils.digestReferences(new StringSource(context), internal);
		return refs;
	}

	/**
	 * Comprueba los res&uacute;menes de las referencias internas de la firma en su contexto.
	 */
	private static boolean internalReferencesValid(String context, Element sigEl) throws Exception {
		for (Iterator it = digestInternalReferences(context, sigEl).iterator(); it.hasNext();) {
			ReferenceData r = (ReferenceData) it.next();
			if (r != null && (r.computed == null || !java.security.MessageDigest.isEqual(r.computed, r.expected)))
				return false;
		}
		return true;
	}

	/**
	 * Fecha de firma declarada (SigningTime de XAdES), o <code>null</code>.
	 */
	private static Date getSigningTime(Element sigEl) {
		NodeList list = sigEl.getElementsByTagNameNS("*", "SigningTime");
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			// Any ETSI 01903 namespace is accepted, which covers every XAdES version; the first
			// value that parses wins.
			if (n.getNamespaceURI() == null || !n.getNamespaceURI().startsWith("http://uri.etsi.org/01903"))
				continue;
			try {
				return DatatypeFactory.newInstance().newXMLGregorianCalendar(n.getTextContent().trim()).toGregorianCalendar().getTime();
			} catch (Exception e) {
				log.writeTrace(20, "SigningTime no valido: " + n.getTextContent());
			}
		}
		return null;
	}

	/**
	 * Formato de una firma: XAdES (con su versi&oacute;n) si tiene propiedades cualificadas, XMLDSig si no.
	 */
	private static String getSignatureFormat(Element sigEl) {
		NodeList list = sigEl.getElementsByTagNameNS("*", "QualifyingProperties");
		for (int i = 0; i < list.getLength(); i++) {
			String ns = list.item(i).getNamespaceURI();
			if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
				return "XADES_1_3_2";
			if ("http://uri.etsi.org/01903/v1.2.2#".equals(ns))
				return "XADES_1_2_2";
		}
		return "XMLDSIG";
	}

	/**
	 * Indica si se ha pedido no comprobar la fecha de firma.
	 */
	private static boolean isSigningTimeCheckDisabled(ParamsVerifyInfo params) {
		Boolean disabled = null;
		if (params instanceof ParamsVerifyXmlInfo)
			disabled = ((ParamsVerifyXmlInfo) params).getDisableSigningTimeAttributeCheck();
		else if (params instanceof ParamsVerifyXAdESInfo)
			disabled = ((ParamsVerifyXAdESInfo) params).getDisableSigningTimeAttributeCheck();
		return Boolean.TRUE.equals(disabled);
	}

	/**
	 * Pasa el estado ya rellenado de un resultado a otro creado con la informaci&oacute;n del certificado.
	 */
	private static ResultVerifyInfo copyResult(ResultVerifyInfo target, ResultVerifyInfo source) {
		// Only the level and ResultInfo are carried over; subject, issuer and the other signer
		// data come from CertInfo.
		target.setLevel(source.getLevel());
		target.setResultInfo(source.getResultInfo());
		return target;
	}

	/**
	 * Indica si un elemento es antecesor (o el mismo) de otro.
	 */
	private static boolean isAncestorOrSelf(Node ancestor, Node node) {
		for (Node n = node; n != null; n = n.getParentNode())
			if (n == ancestor)
				return true;
		return false;
	}

	/**
	 * Indica si una referencia deja fuera todas las firmas (filtro XPath).
	 */
	private static boolean excludesAllSignatures(ReferenceData ref) {
		// Any XPath transform counts here; its expression is not inspected.
		for (Iterator it = ref.transforms.iterator(); it.hasNext();)
			if (XMLByBlockUtils.TRANSFORM_XPATH.equals(((String[]) it.next())[0]))
				return true;
		return false;
	}

	/**
	 * Transformadas de las referencias al documento que contiene la firma: enveloped-signature, el
	 * filtro XPath que quita todas las firmas (para admitir cofirmas) y C14N.
	 */
	private static List envelopedTransforms() {
		List t = new ArrayList();
		t.add(new String[] { XMLByBlockUtils.TRANSFORM_ENVELOPED, null });
		t.add(new String[] { XMLByBlockUtils.TRANSFORM_XPATH, XMLByBlockUtils.XPATH_NO_SIGNATURES });
		t.add(new String[] { XMLByBlockUtils.C14N, null });
		return t;
	}

	/**
	 * Referencia cuyo resumen se va a calcular (de una firma que a&uacute;n no est&aacute; en el documento).
	 */
	private static ReferenceData newReferenceData(String uri, List transforms, String digestURI) {
		ReferenceData r = new ReferenceData();
		r.uri = uri;
		r.transforms = transforms;
		r.digestMethod = digestURI;
		// -1 means the reference belongs to a signature that is not yet in the document.
		r.signatureOrdinal = -1;
		return r;
	}

	/**
	 * Etiqueta de inicio le&iacute;da de un documento, como etiqueta de inicio (no vac&iacute;a).
	 */
	private static String toStartTag(String tag) {
		String t = tag.trim();
		// For example, "<a x="1"/>" becomes "<a x="1">".
		if (t.endsWith("/>"))
			return t.substring(0, t.length() - 2) + ">";
		return t;
	}

	/**
	 * A&ntilde;ade un atributo a la etiqueta de inicio de un elemento.
	 */
	private static String addAttribute(String element, String attribute) {
		// The scan starts after '<' and stops at the end of the element name, so the attribute
		// goes right after the name: "<ds:Signature Id=..." becomes "<ds:Signature xmlns=""
		// Id=...".
		int i = 1;
		while (i < element.length() && !Character.isWhitespace(element.charAt(i)) && element.charAt(i) != '>' && element.charAt(i) != '/')
			i++;
		return element.substring(0, i) + attribute + element.substring(i);
	}

	/**
	 * Sustituye el texto de un elemento.
	 */
	private static void setText(Element e, String text) {
		while (e.getFirstChild() != null)
			e.removeChild(e.getFirstChild());
		e.appendChild(e.getOwnerDocument().createTextNode(text));
	}

	/**
	 * Cambia los Ids de la firma que ya est&aacute;n en el documento (y las referencias a ellos dentro
	 * de la firma), para que no haya Ids repetidos.
	 *
	 * @return <code>true</code> si se ha cambiado alguno
	 */
	private static boolean renameCollidingIds(Element sigEl, java.util.Set existing) {
		if (existing == null || existing.isEmpty())
			return false;
		java.util.Map renamed = new java.util.HashMap();
		// One 8-character suffix is used per call. For example, Id "S1" becomes "S1-" plus the
		// suffix, and every attribute in the signature whose whole value is "#S1" is updated to
		// match.
		String suffix = XMLByBlockUtils.newToken().substring(0, 8);
		List elements = new ArrayList();
		elements.add(sigEl);
		NodeList all = sigEl.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++)
			elements.add(all.item(i));
		String[] names = { "Id", "ID", "id" };
		for (Iterator it = elements.iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			for (int j = 0; j < names.length; j++) {
				// Id, ID and id attributes without a namespace are checked, on the signature and
				// on all its descendants.
				String id = e.getAttributeNS(null, names[j]);
				if (id.length() > 0 && existing.contains(id)) {
					String newId = id + "-" + suffix;
					e.setAttributeNS(null, names[j], newId);
					renamed.put("#" + id, "#" + newId);
				}
			}
		}
		if (renamed.isEmpty())
			return false;
		for (Iterator it = elements.iterator(); it.hasNext();) {
			org.w3c.dom.NamedNodeMap attrs = ((Element) it.next()).getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				String value = (String) renamed.get(attrs.item(j).getNodeValue());
				if (value != null)
					attrs.item(j).setNodeValue(value);
			}
		}
		log.writeTrace(30, "Ids cambiados en la firma: " + renamed);
		return true;
	}

	/**
	 * Cuenta las marcas de datos de un esqueleto.
	 */
	private static int countPlaceholders(String skeleton) {
		int count = 0;
		int i = -1;
		while ((i = skeleton.indexOf("<" + XMLByBlockUtils.PLACEHOLDER, i + 1)) >= 0)
			count++;
		return count;
	}

	/**
	 * URL de un dato detached: la ruta de un fichero se convierte en URL file:.
	 */
	private static String toUri(String location) {
		String l = location.trim();
		// http, https and file URLs (in any case) are kept as they are. Anything else is taken as
		// a path; "data.bin", for example, becomes the file: URL of its absolute path.
		if (l.regionMatches(true, 0, "http:", 0, 5) || l.regionMatches(true, 0, "https:", 0, 6) || l.regionMatches(true, 0, "file:", 0, 5))
			return l;
		return new File(l).getAbsoluteFile().toURI().toString();
	}

	/**
	 * Escribe bytes en un fichero.
	 */
	private static void writeBytes(byte[] data, File out) throws Exception {
		OutputStream os = new FileOutputStream(out);
		try {
			os.write(data);
		} finally {
			os.close();
		}
	}

	/**
	 * Firma generada por el motor: texto, codificaci&oacute;n y an&aacute;lisis.
	 */
	private static final class Signature {

		/** Bytes */
		final byte[] bytes;

		/** Texto */
		final String text;

		/** Codificaci&oacute;n */
		final String encoding;

		/** An&aacute;lisis */
		final SignedFileInfo info;

		Signature(byte[] bytes) throws Exception {
			this.bytes = bytes;
			this.encoding = XMLByBlockUtils.checkEncoding(XMLUtil.getEncoding(bytes, "UTF-8"));
			String t = new String(bytes, encoding);
			// A leading BOM is dropped so that the offsets from analyze index the same text that
			// element() slices.
			this.text = (t.length() > 0 && t.charAt(0) == '\uFEFF') ? t.substring(1) : t;
			this.info = XMLByBlockUtils.analyze(new StringSource(text));
			if (info.signatures.isEmpty())
				throw new Exception("El motor no ha devuelto una firma");
		}

		byte[] getBytes() {
			return bytes;
		}

		/** El elemento ra&iacute;z (la firma) sin el pr&oacute;logo */
		String element() {
			return text.substring((int) info.rootTagStart, (int) info.rootEndTagEnd);
		}

		/** Indica si la firma declara un espacio de nombres por defecto no vac&iacute;o */
		boolean declaresDefaultNamespace() {
			return info.rootDefaultNamespace.length() > 0;
		}
	}

	/**
	 * Acceso com&uacute;n a los par&aacute;metros de firma XMLDSig y XAdES.
	 */
	private static final class SignParams {

		/** Par&aacute;metros */
		final ParamsSignInfo params;

		/** XAdES */
		final boolean xades;

		SignParams(ParamsSignInfo params) throws Exception {
			this.params = params;
			if (params instanceof ParamsSignXAdESInfo)
				xades = true;
			else if (params instanceof ParamsSignXMLInfo)
				xades = false;
			else
				throw new Exception("Parametros de firma XML no validos: " + ((params == null) ? null : params.getClass().getName()));
			// reseal and getSigner use a single key and certificate, so more than one signing
			// certificate is rejected.
			if (params.getSignatureCertificates() != null && params.getSignatureCertificates().length > 1)
				throw new Exception("La firma por bloques admite un solo firmante");
		}

		private ParamsSignXAdESInfo x() {
			return (ParamsSignXAdESInfo) params;
		}

		private ParamsSignXMLInfo d() {
			return (ParamsSignXMLInfo) params;
		}

		String getEncoding() {
			return XMLByBlockUtils.checkEncoding(xades ? x().getEncoding() : d().getEncoding());
		}

		boolean getUseDigestValue() {
			return xades ? x().getUseDigestValue() : d().getUseDigestValue();
		}

		boolean getSequential() {
			return xades ? x().getSequential() : d().getSequential();
		}

		String[] getIdsToSign() {
			String[] ids = xades ? x().getIdsToSign() : d().getIdsToSign();
			// A single null or empty Id means no Ids.
			if (ids != null && ids.length == 1 && (ids[0] == null || ids[0].length() == 0))
				return null;
			return ids;
		}

		String getOverrideUri() {
			String uri = xades ? x().getOverrideUri() : d().getOverrideUri();
			return (uri != null && uri.length() > 0) ? uri : null;
		}

		java.util.ArrayList getExternalURLData() {
			return xades ? x().getExternalURLData() : null;
		}

		int getDataType() {
			Long type = xades ? x().getDataType() : d().getDataType();
			return (type != null) ? type.intValue() : 0;
		}

		String getTarget() {
			if (xades) {
				String[] targets = x().getXPathsSignatureTargets();
				return (targets != null && targets.length > 0) ? targets[0] : null;
			}
			return d().getXMLParentElement();
		}

		int getMode() {
			if (xades) {
				// XAdES signType: 1 is enveloping, 2 is by Id, 3 is detached, and anything else,
				// null included, is enveloped. setByDigest relies on 3 meaning detached.
				int type = (x().getSignType() != null) ? x().getSignType().intValue() : 0;
				switch (type) {
				case 1:
					return ENVELOPING;
				case 2:
					return INTERNAL;
				case 3:
					return DETACHED;
				default:
					return ENVELOPED;
				}
			}
			// For XMLDSig, detached takes precedence over enveloped; enveloped with Ids is
			// INTERNAL; neither gives enveloping.
			if (d().getDetached())
				return DETACHED;
			if (d().getEnveloped())
				return (getIdsToSign() != null) ? INTERNAL : ENVELOPED;
			return ENVELOPING;
		}

		/** URI del algoritmo de resumen */
		String getDigestURI() throws Exception {
			Long id = xades ? x().getDigestAlgorithm() : d().getDigestAlgorithm();
			// No digest algorithm means id 1, the same default that reference() uses.
			String uri = XMLUtil.getDigestAlgorithmNameSpaceByAsfConstantId((id != null) ? id : Long.valueOf(1L));
			if (uri == null)
				throw new Exception("Algoritmo de resumen no soportado: " + id);
			return uri;
		}

		/** Nombre JCA del algoritmo de resumen */
		String getDigestJCA() throws Exception {
			return XMLByBlockUtils.getMessageDigestAlgorithm(getDigestURI());
		}

		/** Referencia para el motor */
		ParamsReferenceInfo reference(String uri, List transforms, String type, byte[] digest) {
			ParamsReferenceInfo ref = new ParamsReferenceInfo();
			ref.setReferenceUri(uri);
			ref.setReferenceType(type);
			Long id = xades ? x().getDigestAlgorithm() : d().getDigestAlgorithm();
			ref.setDigestAlgorithm((id != null) ? id : Long.valueOf(1L));
			ref.setDigestValueInDEREncoding(digest);
			if (transforms != null && !transforms.isEmpty()) {
				String[] algs = new String[transforms.size()];
				String[] prms = new String[transforms.size()];
				for (int i = 0; i < algs.length; i++) {
					String[] t = (String[]) transforms.get(i);
					algs[i] = t[0];
					prms[i] = t[1];
				}
				ref.setTransforms(algs);
				ref.setTransformsParams(prms);
			}
			return ref;
		}

		/** Copia de los par&aacute;metros que cambia la firma por bloques */
		Object[] save() {
			// Slot layout is shared with restore: 0 useDigestValue, 1 references, 2 signType
			// (XAdES) or enveloped (XMLDSig), 3 detached, 4 external URLs or parent element, 5
			// XPath targets (always null for XMLDSig), 6 ids, 7 sequential, 8 data, 9 signed data.
			// Every field that setByDigest or counterSignXAdES changes needs a slot here, or the
			// caller's parameters come back altered.
			if (xades)
				return new Object[] { Boolean.valueOf(x().getUseDigestValue()), x().getReferenceToSign(), x().getSignType(), Boolean.valueOf(x().getDetached()),
					x().getExternalURLData(), x().getXPathsSignatureTargets(), x().getIdsToSign(), Boolean.valueOf(x().getSequential()),
					x().getDataInDEREncoding(), x().getSignedDataInDEREncoding() };
			return new Object[] { Boolean.valueOf(d().getUseDigestValue()), d().getReferenceToSign(), Boolean.valueOf(d().getEnveloped()),
				Boolean.valueOf(d().getDetached()), d().getXMLParentElement(), null, d().getIdsToSign(), Boolean.valueOf(d().getSequential()),
				d().getDataInDEREncoding(), d().getSignedDataInDEREncoding() };
		}

		/** Deja los par&aacute;metros como estaban */
		void restore(Object[] v) {
			if (xades) {
				x().setUseDigestValue(((Boolean) v[0]).booleanValue());
				x().setReferenceToSign((ParamsReferenceInfo[]) v[1]);
				x().setSignType((Integer) v[2]);
				x().setDetached(((Boolean) v[3]).booleanValue());
				x().setExternalURLData((java.util.ArrayList) v[4]);
				x().setXPathsSignatureTargets((String[]) v[5]);
				x().setIdsToSign((String[]) v[6]);
				x().setSequential(((Boolean) v[7]).booleanValue());
				x().setDataInDEREncoding((byte[]) v[8]);
				x().setSignedDataInDEREncoding((byte[]) v[9]);
			} else {
				d().setUseDigestValue(((Boolean) v[0]).booleanValue());
				d().setReferenceToSign((ParamsReferenceInfo[]) v[1]);
				d().setEnveloped(((Boolean) v[2]).booleanValue());
				d().setDetached(((Boolean) v[3]).booleanValue());
				d().setXMLParentElement((String) v[4]);
				d().setIdsToSign((String[]) v[6]);
				d().setSequential(((Boolean) v[7]).booleanValue());
				d().setDataInDEREncoding((byte[]) v[8]);
				d().setSignedDataInDEREncoding((byte[]) v[9]);
			}
		}

		/** Firma sin datos de las referencias dadas (detached, por resumen) */
		void setByDigest(ParamsReferenceInfo[] refs) {
			if (xades) {
				x().setUseDigestValue(true);
				x().setReferenceToSign(refs);
				x().setSignType(Integer.valueOf(3));
				x().setDetached(true);
				// Una URL por referencia, como la firma detached externa (el motor usa las referencias con su resumen)
				java.util.ArrayList urls = new java.util.ArrayList();
				for (int i = 0; i < refs.length; i++)
					urls.add(refs[i].getReferenceUri());
				x().setExternalURLData(urls);
				x().setXPathsSignatureTargets(null);
				x().setIdsToSign(null);
				x().setSequential(false);
				x().setDataInDEREncoding(null);
				x().setSignedDataInDEREncoding(null);
			} else {
				d().setUseDigestValue(true);
				d().setReferenceToSign(refs);
				d().setDetached(true);
				d().setEnveloped(false);
				d().setXMLParentElement(null);
				d().setIdsToSign(null);
				d().setSequential(false);
				d().setDataInDEREncoding(null);
				d().setSignedDataInDEREncoding(null);
			}
		}
	}
}
