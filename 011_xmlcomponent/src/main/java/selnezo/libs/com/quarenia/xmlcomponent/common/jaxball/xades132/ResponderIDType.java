package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Identificaci&oacute;n del servidor OCSP: nombre o resumen de su clave.
 */
public interface ResponderIDType {
}
