package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Objeto incluido en la firma (<code>ds:Object</code>).
 */
public interface ObjectType {

	/**
	 * @return Contenido: texto y elementos (objeto JAXB, <code>JAXBElement</code> u <code>org.w3c.dom.Element</code>)
	 */
	public List<Object> getContent();

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);

	/**
	 * @return Atributo <code>MimeType</code>
	 */
	public String getMimeType();

	/**
	 * @param value Atributo <code>MimeType</code>
	 */
	public void setMimeType(String value);

	/**
	 * @return Atributo <code>Encoding</code>
	 */
	public String getEncoding();

	/**
	 * @param value Atributo <code>Encoding</code>
	 */
	public void setEncoding(String value);
}
