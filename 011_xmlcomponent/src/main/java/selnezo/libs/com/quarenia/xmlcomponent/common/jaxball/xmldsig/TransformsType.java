package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Lista de transformadas (<code>ds:Transforms</code>).
 */
public interface TransformsType {

	/**
	 * @return Elementos <code>Transform</code> (lista viva: se modifica directamente)
	 */
	public List<TransformType> getTransform();
}
