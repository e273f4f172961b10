package selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers;

import org.w3c.dom.Element;

/**
 * Datos de la referencia que se resuelve con un {@link XmlResolverDao}.
 */
public class XmlResolverInfo {

	/** Elemento <code>ds:Reference</code> de la referencia */
	private Element dsReference;

	/**
	 * @return Elemento <code>ds:Reference</code> de la referencia (su <code>Type</code>, <code>Id</code>, transformaciones...)
	 */
	public Element getDsReference() {
		return dsReference;
	}

	/**
	 * @param dsReference Elemento <code>ds:Reference</code> de la referencia
	 */
	public void setDsReference(Element dsReference) {
		this.dsReference = dsReference;
	}
}
