package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Identificador (URI u OID con su calificador).
 */
public interface IdentifierType {
}
