package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Valor de la firma (<code>ds:SignatureValue</code>).
 */
public interface SignatureValueType {

	/**
	 * @param value Contenido del elemento
	 */
	public void setValue(byte[] value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();
}
