package selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

/**
 * Resolvedor de las referencias a datos externos (detached) con unos datos que ya se tienen:
 * resuelve con ellos las referencias sin URI y las que no son del propio documento (no empiezan
 * por <code>#</code> ni son vac&iacute;as), sin acceder a la URI.
 */
public class DetachedDataResolver extends ResourceResolverSpi {

	/** Datos */
	private final byte[] data;

	/**
	 * Constructor.
	 *
	 * @param data Datos de las referencias externas
	 */
	public DetachedDataResolver(byte[] data) {
		this.data = data;
	}

	/*
	 * @see org.apache.xml.security.utils.resolver.ResourceResolverSpi#engineCanResolve(org.w3c.dom.Attr, java.lang.String)
	 */
	public boolean engineCanResolve(Attr uri, String baseUri) {
		return isExternal(uri);
	}

	/*
	 * @see org.apache.xml.security.utils.resolver.ResourceResolverSpi#engineResolve(org.w3c.dom.Attr, java.lang.String)
	 */
	public XMLSignatureInput engineResolve(Attr uri, String baseUri) throws ResourceResolverException {
		XMLSignatureInput result = new XMLSignatureInput(data);
		if (uri != null)
			result.setSourceURI(uri.getNodeValue());
		return result;
	}

	/**
	 * Indica si una referencia es a datos externos: no tiene URI o no es del propio documento.
	 *
	 * @param uri Atributo <code>URI</code> de la referencia (<code>null</code> no tiene)
	 * @return <code>true</code> si es externa
	 */
	public static boolean isExternal(Attr uri) {
		if (uri == null || uri.getNodeValue() == null)
			return true;
		String value = uri.getNodeValue();
		return value.length() > 0 && !value.startsWith("#");
	}
}
