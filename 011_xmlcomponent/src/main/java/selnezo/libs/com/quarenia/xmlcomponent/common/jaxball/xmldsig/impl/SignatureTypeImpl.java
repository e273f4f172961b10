package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.KeyInfoType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ObjectType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureValueType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignedInfoType;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESTimesInfo;

/**
 * Implementaci&oacute;n JAXB de {@link SignatureType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"signedInfo",
	"signatureValue",
	"keyInfo",
	"object"
})
public class SignatureTypeImpl implements SignatureType {

	@XmlElement(name = "SignedInfo", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true, type = SignedInfoTypeImpl.class)
	protected SignedInfoType signedInfo;

	@XmlElement(name = "SignatureValue", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true, type = SignatureValueTypeImpl.class)
	protected SignatureValueType signatureValue;

	@XmlElement(name = "KeyInfo", namespace = "http://www.w3.org/2000/09/xmldsig#", type = KeyInfoTypeImpl.class)
	protected KeyInfoType keyInfo;

	@XmlElement(name = "Object", namespace = "http://www.w3.org/2000/09/xmldsig#", type = ObjectTypeImpl.class)
	protected List<ObjectType> object;

	@XmlAttribute(name = "Id")
	protected String id;

	/** Prefijo de XMLDSig con el que se escribe la firma ("" sin prefijo) */
	@XmlTransient
	protected String prefixXMLDSig = DEFAULT_PREFIX_XMLDSIG;

	/** Prefijo de XAdES con el que se escriben las propiedades cualificadas ("" sin prefijo) */
	@XmlTransient
	protected String prefixXades = DEFAULT_PREFIX_XADES;

	/** Espacios de nombres en vigor en el nodo de la firma del documento (prefijo -> espacio de nombres) */
	@XmlTransient
	protected Hashtable prefixNamespaceHashtable;

	/** Fechas de la firma (firma, sellos de tiempo) que se re&uacute;nen al verificarla */
	@XmlTransient
	protected XAdESTimesInfo timesInXades;

	/** Nivel de anidamiento de la firma en el documento (0 la de primer nivel) */
	@XmlTransient
	protected int nestedLevel;

	public SignedInfoType getSignedInfo() {
		return signedInfo;
	}

	public SignatureValueType getSignatureValue() {
		return signatureValue;
	}

	public KeyInfoType getKeyInfo() {
		return keyInfo;
	}

	public List<ObjectType> getObject() {
		if (object == null)
			object = new ArrayList<ObjectType>();
		return object;
	}

	public String getId() {
		return id;
	}

	/** Prefijo de XMLDSig si no se indica otro */
	public static final String DEFAULT_PREFIX_XMLDSIG = "ds";

	/** Prefijo de XAdES si no se indica otro */
	public static final String DEFAULT_PREFIX_XADES = "xades";

	/**
	 * @return Prefijo de XMLDSig con el que se escribe la firma ("" sin prefijo)
	 */
	public String getPrefixXMLDSig() {
		return prefixXMLDSig;
	}

	/**
	 * @param prefixXMLDSig Prefijo de XMLDSig ("" sin prefijo, <code>null</code> el de por defecto, "ds")
	 */
	public void setPrefixXMLDSig(String prefixXMLDSig) {
		this.prefixXMLDSig = (prefixXMLDSig == null) ? DEFAULT_PREFIX_XMLDSIG : prefixXMLDSig;
	}

	/**
	 * @return Prefijo de XAdES con el que se escriben las propiedades cualificadas ("" sin prefijo)
	 */
	public String getPrefixXades() {
		return prefixXades;
	}

	/**
	 * @param prefixXades Prefijo de XAdES ("" sin prefijo, <code>null</code> el de por defecto, "xades")
	 */
	public void setPrefixXades(String prefixXades) {
		this.prefixXades = (prefixXades == null) ? DEFAULT_PREFIX_XADES : prefixXades;
	}

	/**
	 * @return Espacios de nombres en vigor en el nodo de la firma (prefijo -> espacio de nombres), o
	 *         <code>null</code> si no se han fijado
	 */
	public Hashtable getPrefixNamespaceHashtable() {
		return prefixNamespaceHashtable;
	}

	/**
	 * @param prefixNamespaceHashtable Espacios de nombres en vigor en el nodo de la firma (prefijo -> espacio de nombres)
	 */
	public void setPrefixNamespaceHashtable(Hashtable prefixNamespaceHashtable) {
		this.prefixNamespaceHashtable = prefixNamespaceHashtable;
	}

	/**
	 * Fechas de la firma que se re&uacute;nen al verificarla (hora de firma, sellos de tiempo, fecha de
	 * validaci&oacute;n pedida). Se crea vac&iacute;o la primera vez.
	 *
	 * @return Fechas de la firma
	 */
	public XAdESTimesInfo getTimesInXades() {
		if (timesInXades == null)
			timesInXades = new XAdESTimesInfo();
		return timesInXades;
	}

	/**
	 * @return Nivel de anidamiento de la firma en el documento (0 la de primer nivel)
	 */
	public int getNestedLevel() {
		return nestedLevel;
	}

	/**
	 * @param nestedLevel Nivel de anidamiento de la firma en el documento (0 la de primer nivel)
	 */
	public void setNestedLevel(int nestedLevel) {
		this.nestedLevel = nestedLevel;
	}
}
