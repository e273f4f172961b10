package selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.XMLNodeCheckException;

/**
 * Acceso a una firma XMLDSig (un nodo <code>ds:Signature</code> de un documento): datos del
 * firmante que lleva su <code>KeyInfo</code>, fecha de firma, sello de tiempo de XMLDSig-T y
 * comprobaci&oacute;n de la firma.
 * <p>
 * Uso: {@link #obtainContext(Document)} con el documento, {@link #setNode(Node)} con la firma y,
 * despu&eacute;s, las consultas. La implementaci&oacute;n la crea
 * {@link selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.XMLDsigDalFactory}.
 * <p>
 * Estructura de las propiedades de la firma que se leen (las escribe
 * {@link selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util.XMLDSigData}):
 * <ul>
 * <li>Fecha de firma: <code>ds:Object/ds:SignatureProperties/ds:SignatureProperty</code> con
 * <code>Id="TimeStamp"</code> (o <code>"TimeStamp-Id de la firma"</code> si el documento ya ten&iacute;a
 * ese identificador, p.ej. en firmas en paralelo o anidadas) y <code>Target="#Id de la firma"</code>,
 * firmada (referencia <code>#TimeStamp</code>), con un elemento {@link #SIGNING_TIME_ELEMENT} de
 * tipo <code>xsd:dateTime</code>.</li>
 * <li>Sello de tiempo de XMLDSig-T (RFC 3161 sobre la forma can&oacute;nica del
 * <code>ds:SignatureValue</code>): <code>ds:SignatureProperty</code> no firmada con
 * <code>Id="SignatureTimeStamp-Id de la firma"</code> y el mismo <code>Target</code>, con un
 * elemento {@link #ENCAPSULATED_TIME_STAMP_ELEMENT} con el sello en Base64.</li>
 * </ul>
 */
public interface XMLDsigDAL {

	/** Espacio de nombres de los elementos propios de las propiedades de la firma */
	public static final String PROPERTIES_NAMESPACE = "http://www.quarenia.com/xmlcomponent/xmldsig#";

	/** Identificador de la propiedad firmada con la fecha de firma */
	public static final String SIGNING_TIME_PROPERTY_ID = "TimeStamp";

	/** Elemento con la fecha de firma */
	public static final String SIGNING_TIME_ELEMENT = "SigningTime";

	/** Prefijo del identificador de la propiedad con el sello de tiempo de XMLDSig-T */
	public static final String TIME_STAMP_PROPERTY_ID_PREFIX = "SignatureTimeStamp-";

	/** Elemento con el sello de tiempo de XMLDSig-T */
	public static final String ENCAPSULATED_TIME_STAMP_ELEMENT = "EncapsulatedTimeStamp";

	/** Tipo de las referencias a propiedades de la firma */
	public static final String SIGNATURE_PROPERTIES_TYPE = "http://www.w3.org/2000/09/xmldsig#SignatureProperties";

	/**
	 * Establece el documento al que pertenecen las firmas.
	 *
	 * @param document Documento
	 */
	public void obtainContext(Document document);

	/**
	 * Establece la firma (<code>ds:Signature</code>) a la que se accede.
	 *
	 * @param node Firma
	 */
	public void setNode(Node node);

	/**
	 * @return <code>true</code> si la firma tiene <code>KeyInfo</code> con datos del firmante
	 */
	public boolean existKeyInfo();

	/**
	 * @return <code>true</code> si el <code>KeyInfo</code> lleva el certificado del firmante
	 */
	public boolean existCertificate();

	/**
	 * @return Certificado del firmante que lleva el <code>KeyInfo</code> o <code>null</code>
	 */
	public X509Certificate getCertificate();

	/**
	 * @return Emisor del certificado del firmante (de <code>X509IssuerSerial</code> o del certificado) o <code>null</code>
	 */
	public String getIssuer();

	/**
	 * @return N&uacute;mero de serie del certificado del firmante o <code>null</code>
	 */
	public BigInteger getSerialNumber();

	/**
	 * @return Identificador de la clave del firmante (<code>X509SKI</code> o extensi&oacute;n del certificado) o <code>null</code>
	 */
	public byte[] getSubjecKeyIdentifier();

	/**
	 * @return Fecha de firma declarada en la firma o <code>null</code> si no la tiene
	 */
	public Date getSignatureDate();

	/**
	 * @return <code>true</code> si el <code>KeyInfo</code> lleva una CRL
	 */
	public boolean existCRL();

	/**
	 * @return CRL que lleva el <code>KeyInfo</code> o <code>null</code>
	 */
	public X509CRL getCRL();

	/**
	 * @return Sello de tiempo de XMLDSig-T en Base64 o <code>null</code> si la firma no lo tiene
	 */
	public String getTimestampB64();

	/**
	 * @return Forma can&oacute;nica del <code>ds:SignatureValue</code> (los datos que se sellan en XMLDSig-T)
	 * @throws Exception Si no se puede obtener
	 */
	public byte[] getSignatureValueTagCannonicalized() throws Exception;

	/**
	 * Verifica el sello de tiempo de XMLDSig-T contra la forma can&oacute;nica del <code>ds:SignatureValue</code>.
	 *
	 * @return <code>true</code> si el sello es v&aacute;lido
	 */
	public boolean verifyTimeStamp();

	/**
	 * Establece el resumen de los datos externos firmados (firma por resumen): en la comprobaci&oacute;n,
	 * el <code>DigestValue</code> de las referencias externas se compara con &eacute;l.
	 *
	 * @param hash Resumen de los datos
	 */
	public void setHashValue(byte[] hash);

	/**
	 * Establece los datos externos firmados (firma detached): en la comprobaci&oacute;n, las referencias
	 * externas se resuelven con ellos.
	 *
	 * @param data Datos firmados
	 */
	public void setDataDetached(byte[] data);

	/**
	 * Comprueba la firma con la clave del firmante que identifica el <code>KeyInfo</code>.
	 *
	 * @param onlySignatureValue <code>true</code> s&oacute;lo se comprueba el valor de firma de
	 *        <code>SignedInfo</code>; <code>false</code> tambi&eacute;n la integridad de los datos
	 *        (los res&uacute;menes de todas las referencias)
	 * @return <code>true</code> si la firma es correcta
	 */
	public boolean checkSignatureWithKeyInfo(boolean onlySignatureValue);

	/**
	 * Comprueba que una firma del documento ampara unos datos: los datos de alguna de sus
	 * referencias (tras las transformaciones) son los dados.
	 *
	 * @param signature Firma (<code>ds:Signature</code>)
	 * @param signedData Datos
	 * @param documentType Tipo (<code>Type</code>) o identificador (<code>Id</code>) de las referencias
	 *        que se consideran (<code>null</code> o vac&iacute;o todas las de datos)
	 * @return <code>true</code> si la firma ampara los datos
	 * @throws XMLNodeCheckException Si el nodo no es una firma que se pueda procesar
	 */
	public boolean checkNode(Node signature, byte[] signedData, String documentType) throws XMLNodeCheckException;
}
