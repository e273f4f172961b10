package selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLConstants;

/**
 * Resolvedor de las referencias <code>#Id</code> a elementos de la propia firma
 * (<code>ds:Object</code>, <code>ds:SignatureProperty</code>...): busca el elemento dentro del
 * <code>ds:Signature</code> que contiene la referencia antes que en el resto del documento, de
 * modo que cada firma de un documento con firmas en paralelo resuelve sus propias propiedades
 * aunque tengan el mismo identificador (p.ej. <code>#TimeStamp</code>).
 * <p>
 * Las referencias a elementos que no est&aacute;n dentro de la firma las resuelven los resolvedores de
 * xmlsec.
 */
public class SignatureFragmentResolver extends ResourceResolverSpi {

	/*
	 * @see org.apache.xml.security.utils.resolver.ResourceResolverSpi#engineCanResolve(org.w3c.dom.Attr, java.lang.String)
	 */
	public boolean engineCanResolve(Attr uri, String baseUri) {
		return findInSignature(uri) != null;
	}

	/*
	 * @see org.apache.xml.security.utils.resolver.ResourceResolverSpi#engineResolve(org.w3c.dom.Attr, java.lang.String)
	 */
	public XMLSignatureInput engineResolve(Attr uri, String baseUri) throws ResourceResolverException {
		Element selected = findInSignature(uri);
		if (selected == null)
			throw new ResourceResolverException("generic.EmptyMessage", new Object[] { "No se encuentra el elemento " + uri.getNodeValue() }, uri, baseUri);
		XMLSignatureInput result = new XMLSignatureInput(selected);
		result.setExcludeComments(true);
		result.setMIMEType("text/xml");
		result.setSourceURI((baseUri != null) ? baseUri.concat(uri.getNodeValue()) : uri.getNodeValue());
		return result;
	}

	/**
	 * Busca el elemento de una referencia <code>#Id</code> dentro de la firma que la contiene.
	 */
	private static Element findInSignature(Attr uri) {
		if (uri == null || uri.getNodeValue() == null)
			return null;
		String value = uri.getNodeValue();
		if (!value.startsWith("#") || value.length() < 2 || value.startsWith("#xpointer("))
			return null;
		Element signature = null;
		for (Node n = uri.getOwnerElement(); n != null; n = n.getParentNode()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && XMLConstants.XMLDSIG_NAMESPACE.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName())) {
				signature = (Element) n;
				break;
			}
		}
		if (signature == null)
			return null;
		return findById(signature, value.substring(1));
	}

	/**
	 * Busca en un elemento y sus descendientes el elemento con atributo <code>Id</code>,
	 * <code>ID</code> o <code>id</code> igual a un identificador, sin entrar en otras firmas.
	 *
	 * @param root Elemento
	 * @param id Identificador
	 * @return Elemento o <code>null</code>
	 */
	public static Element findById(Element root, String id) {
		if (hasId(root, id))
			return root;
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (XMLConstants.XMLDSIG_NAMESPACE.equals(child.getNamespaceURI()) && "Signature".equals(child.getLocalName()))
				continue;
			Element found = findById((Element) child, id);
			if (found != null)
				return found;
		}
		return null;
	}

	private static boolean hasId(Element element, String id) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			String name = (attr.getLocalName() != null) ? attr.getLocalName() : attr.getNodeName();
			if (("Id".equals(name) || "ID".equals(name) || "id".equals(name)) && id.equals(attr.getValue()))
				return true;
		}
		return false;
	}
}
