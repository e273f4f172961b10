package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;

/**
 * Crea el elemento <code>JAXBElement</code> de una firma del modelo JAXB de XMLDSig (http://www.w3.org/2000/09/xmldsig#),
 * que es lo que se escribe (los objetos del modelo salen de leer el XML, ver <code>impl/ElementRegistry</code>).
 */
public class ObjectFactory {

	private final static QName _Signature_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Signature");

	/**
	 * Constructor.
	 */
	public ObjectFactory() {
	}

	/**
	 * Crea el elemento <code>Signature</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignatureType> createSignature(SignatureType value) {
		return new JAXBElement<SignatureType>(_Signature_QNAME, ((Class) SignatureTypeImpl.class), null, ((SignatureTypeImpl) value));
	}
}
