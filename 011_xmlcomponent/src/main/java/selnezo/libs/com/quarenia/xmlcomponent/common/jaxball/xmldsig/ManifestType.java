package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Manifiesto (<code>ds:Manifest</code>).
 */
public interface ManifestType {

	/**
	 * @return Elementos <code>Reference</code> (lista viva: se modifica directamente)
	 */
	public List<ReferenceType> getReference();

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
