package selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLConstants;

/**
 * Escribe y lee con JAXB los objetos del modelo de XMLDSig y XAdES (<code>common.jaxball</code>),
 * con los prefijos de espacio de nombres que se eligen para la firma.
 * <p>
 * Se lee con un contexto de XMLDSig y las dos versiones de XAdES ({@link #getJAXBContext()}) y se
 * escribe con el de XMLDSig y la versi&oacute;n de la firma, para no declarar el espacio de nombres de la otra.
 * <p>
 * El texto que se obtiene no lleva espacios ni saltos de l&iacute;nea entre elementos: es el que se firma.
 */
public class JaxbObjectWrapper {

	private static Log log = UtilLogs.getLog(JaxbObjectWrapper.class);

	/** Propiedad del marshaller de jaxb-runtime que fija los prefijos */
	private static final String PREFIX_MAPPER_PROPERTY = "com.sun.xml.bind.namespacePrefixMapper";

	/** Codificaci&oacute;n si no se indica otra */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/** Contexto de XMLDSig y de las dos versiones de XAdES, para leer */
	private static JAXBContext context;

	/** Contexto de XMLDSig y XAdES 1.3.2, para escribir */
	private static JAXBContext contextXAdES132;

	/** Contexto de XMLDSig y XAdES 1.2.2, para escribir */
	private static JAXBContext contextXAdES122;

	/**
	 * Obtiene el contexto JAXB del modelo: XMLDSig, XAdES 1.3.2 y XAdES 1.2.2. Su <code>Unmarshaller</code>
	 * lee un <code>ds:Signature</code> como <code>JAXBElement</code> cuyo valor es un {@link SignatureTypeImpl},
	 * con las propiedades cualificadas de cualquiera de las dos versiones como objetos JAXB.
	 *
	 * @return Contexto JAXB
	 * @throws JAXBException Si no se puede crear el contexto
	 */
	public static synchronized JAXBContext getJAXBContext() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(
					selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.ElementRegistry.class,
					selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl.ElementRegistry.class,
					selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.ElementRegistry.class);
		}
		return context;
	}

	/**
	 * Obtiene el contexto con que se escribe una versi&oacute;n de XAdES: JAXB declara en el elemento
	 * ra&iacute;z todos los espacios de nombres de su contexto, y as&iacute; s&oacute;lo declara XMLDSig y esa versi&oacute;n.
	 *
	 * @param dataType Formato: 5 XAdES 1.2.2; cualquier otro XAdES 1.3.2 (10)
	 */
	private static synchronized JAXBContext getMarshalContext(long dataType) throws JAXBException {
		if (dataType == 5L) {
			if (contextXAdES122 == null) {
				contextXAdES122 = JAXBContext.newInstance(
						selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.ElementRegistry.class,
						selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.ElementRegistry.class);
			}
			return contextXAdES122;
		}
		if (contextXAdES132 == null) {
			contextXAdES132 = JAXBContext.newInstance(
					selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.ElementRegistry.class,
					selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl.ElementRegistry.class);
		}
		return contextXAdES132;
	}

	/**
	 * Escribe un elemento del modelo como XML, con declaraci&oacute;n XML.
	 *
	 * @param element Elemento (p.ej. <code>ObjectFactory.createSignature(firma)</code>)
	 * @param prefixXMLDSig Prefijo de XMLDSig ("" sin prefijo, <code>null</code> "ds")
	 * @param prefixXades Prefijo de XAdES ("" sin prefijo, <code>null</code> "xades")
	 * @param encoding Codificaci&oacute;n (<code>null</code> UTF-8)
	 * @param dataType Formato: 5 XAdES 1.2.2, 10 XAdES 1.3.2 (el espacio de nombres de XAdES que lleva el prefijo)
	 * @return XML en la codificaci&oacute;n pedida
	 * @throws IOException Si la codificaci&oacute;n no est&aacute; soportada o el elemento no se puede escribir
	 */
	public static byte[] getBytes(JAXBElement element, String prefixXMLDSig, String prefixXades, String encoding, long dataType)
			throws IOException {
		String enc = checkEncoding(encoding);
		String xml = "<?xml version=\"1.0\" encoding=\"" + enc + "\"?>"
				+ marshal(element, prefixXMLDSig, prefixXades, enc, dataType);
		return xml.getBytes(enc);
	}

	/**
	 * Escribe un elemento del modelo como texto XML, sin declaraci&oacute;n XML (para insertarlo en un
	 * documento). Los caracteres que no admite la codificaci&oacute;n se escriben como referencias.
	 *
	 * @param element Elemento (p.ej. <code>ObjectFactory.createSignature(firma)</code>)
	 * @param prefixXMLDSig Prefijo de XMLDSig ("" sin prefijo, <code>null</code> "ds")
	 * @param prefixXades Prefijo de XAdES ("" sin prefijo, <code>null</code> "xades")
	 * @param encoding Codificaci&oacute;n del documento en que se insertar&aacute; (<code>null</code> UTF-8)
	 * @param dataType Formato: 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Texto XML
	 * @throws IOException Si la codificaci&oacute;n no est&aacute; soportada o el elemento no se puede escribir
	 */
	public static String toString(JAXBElement element, String prefixXMLDSig, String prefixXades, String encoding, long dataType)
			throws IOException {
		return marshal(element, prefixXMLDSig, prefixXades, checkEncoding(encoding), dataType);
	}

	/**
	 * Escribe el elemento con los prefijos pedidos.
	 */
	private static String marshal(JAXBElement element, String prefixXMLDSig, String prefixXades, String encoding, long dataType)
			throws IOException {
		String xadesNamespace = (dataType == 5L) ? XMLConstants.XADES_1_2_2_NAMESPACE : XMLConstants.XADES_1_3_2_NAMESPACE;
		String dsPrefix = (prefixXMLDSig == null) ? SignatureTypeImpl.DEFAULT_PREFIX_XMLDSIG : prefixXMLDSig;
		String xadesPrefix = (prefixXades == null) ? SignatureTypeImpl.DEFAULT_PREFIX_XADES : prefixXades;
		if (dsPrefix.equals(xadesPrefix)) {
			log.writeTrace(10, "XMLDSig y XAdES no pueden usar el mismo prefijo (\"" + dsPrefix + "\"): XAdES usa \""
					+ SignatureTypeImpl.DEFAULT_PREFIX_XADES + "\"");
			xadesPrefix = dsPrefix.equals(SignatureTypeImpl.DEFAULT_PREFIX_XADES) ? "xades1" : SignatureTypeImpl.DEFAULT_PREFIX_XADES;
		}
		try {
			Marshaller marshaller = getMarshalContext(dataType).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
			marshaller.setProperty(PREFIX_MAPPER_PROPERTY, new PrefixMapper(dsPrefix, xadesNamespace, xadesPrefix));
			StringWriter writer = new StringWriter();
			marshaller.marshal(element, writer);
			return writer.toString();
		} catch (JAXBException e) {
			log.writeTrace(10, "No se puede escribir el elemento " + element.getName() + ": " + e);
			IOException ioe = new IOException("No se puede escribir el elemento " + element.getName() + ": " + e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Comprueba que la codificaci&oacute;n est&aacute; soportada.
	 */
	private static String checkEncoding(String encoding) throws UnsupportedEncodingException {
		String enc = (encoding == null || encoding.length() == 0) ? DEFAULT_ENCODING : encoding;
		try {
			if (Charset.isSupported(enc))
				return enc;
		} catch (IllegalArgumentException e) {
			// nombre no valido
		}
		throw new UnsupportedEncodingException(enc);
	}

	/**
	 * Prefijos de XMLDSig y de la versi&oacute;n de XAdES (JAXB los declara en el elemento ra&iacute;z).
	 */
	private static class PrefixMapper extends NamespacePrefixMapper {

		private final String dsPrefix;
		private final String xadesNamespace;
		private final String xadesPrefix;

		PrefixMapper(String dsPrefix, String xadesNamespace, String xadesPrefix) {
			this.dsPrefix = dsPrefix;
			this.xadesNamespace = xadesNamespace;
			this.xadesPrefix = xadesPrefix;
		}

		public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
			String prefix = suggestion;
			if (XMLConstants.XMLDSIG_NAMESPACE.equals(namespaceUri))
				prefix = dsPrefix;
			else if (xadesNamespace.equals(namespaceUri))
				prefix = xadesPrefix;
			if (requirePrefix && (prefix == null || prefix.length() == 0))
				return suggestion;
			return prefix;
		}
	}
}
