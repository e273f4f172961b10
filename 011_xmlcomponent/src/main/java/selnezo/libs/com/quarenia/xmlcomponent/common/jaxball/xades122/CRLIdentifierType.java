package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Identificaci&oacute;n de una CRL.
 */
public interface CRLIdentifierType {

	/**
	 * @return Elemento <code>Issuer</code>
	 */
	public String getIssuer();

	/**
	 * @param value Elemento <code>Issuer</code>
	 */
	public void setIssuer(String value);

	/**
	 * @return Elemento <code>IssueTime</code>
	 */
	public XMLGregorianCalendar getIssueTime();

	/**
	 * @param value Elemento <code>IssueTime</code>
	 */
	public void setIssueTime(XMLGregorianCalendar value);

	/**
	 * @return Elemento <code>Number</code>
	 */
	public BigInteger getNumber();

	/**
	 * @param value Elemento <code>Number</code>
	 */
	public void setNumber(BigInteger value);

	/**
	 * @return Atributo <code>URI</code>
	 */
	public String getURI();

	/**
	 * @param value Atributo <code>URI</code>
	 */
	public void setURI(String value);
}
