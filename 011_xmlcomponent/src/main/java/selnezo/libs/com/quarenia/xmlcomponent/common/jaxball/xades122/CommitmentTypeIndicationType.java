package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Tipo de compromiso del firmante (<code>CommitmentTypeIndication</code>).
 */
public interface CommitmentTypeIndicationType {
}
