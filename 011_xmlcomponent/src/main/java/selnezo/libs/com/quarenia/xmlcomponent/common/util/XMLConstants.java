package selnezo.libs.com.quarenia.xmlcomponent.common.util;

/**
 * Espacios de nombres y tipos de referencia de XMLDSig y XAdES.
 */
public class XMLConstants {

	/** Espacio de nombres de XMLDSig */
	public static final String XMLDSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

	/** Espacio de nombres de XAdES 1.2.2 */
	public static final String XADES_1_2_2_NAMESPACE = "http://uri.etsi.org/01903/v1.2.2#";

	/** Espacio de nombres de XAdES 1.3.2 */
	public static final String XADES_1_3_2_NAMESPACE = "http://uri.etsi.org/01903/v1.3.2#";

	/** Tipo de la referencia a las SignedProperties en XAdES 1.2.2 */
	public static final String XADES_1_2_2_SIGNED_PROPERTIES_TYPE = XADES_1_2_2_NAMESPACE + "SignedProperties";

	/** Tipo de la referencia a las SignedProperties desde XAdES 1.3.2 (independiente de la versi&oacute;n) */
	public static final String XADES_SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";
}
