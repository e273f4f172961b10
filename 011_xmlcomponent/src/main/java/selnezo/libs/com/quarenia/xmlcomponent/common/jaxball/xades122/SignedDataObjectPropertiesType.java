package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import java.util.List;

/**
 * Propiedades firmadas de los datos (<code>SignedDataObjectProperties</code>).
 */
public interface SignedDataObjectPropertiesType {

	/**
	 * @return Elementos <code>DataObjectFormat</code> (lista viva: se modifica directamente)
	 */
	public List<DataObjectFormatType> getDataObjectFormat();

	/**
	 * @return Elementos <code>CommitmentTypeIndication</code> (lista viva: se modifica directamente)
	 */
	public List<CommitmentTypeIndicationType> getCommitmentTypeIndication();

	/**
	 * @return Elementos <code>AllDataObjectsTimeStamp</code> (lista viva: se modifica directamente)
	 */
	public List<XAdESTimeStampType> getAllDataObjectsTimeStamp();

	/**
	 * @return Elementos <code>IndividualDataObjectsTimeStamp</code> (lista viva: se modifica directamente)
	 */
	public List<XAdESTimeStampType> getIndividualDataObjectsTimeStamp();

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
