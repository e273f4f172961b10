package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.DSAKeyValueType;

/**
 * Implementaci&oacute;n JAXB de {@link DSAKeyValueType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DSAKeyValueType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"p",
	"q",
	"g",
	"y",
	"j",
	"seed",
	"pgenCounter"
})
public class DSAKeyValueTypeImpl implements DSAKeyValueType {

	@XmlElement(name = "P", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] p;

	@XmlElement(name = "Q", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] q;

	@XmlElement(name = "G", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] g;

	@XmlElement(name = "Y", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
	protected byte[] y;

	@XmlElement(name = "J", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] j;

	@XmlElement(name = "Seed", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] seed;

	@XmlElement(name = "PgenCounter", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected byte[] pgenCounter;

	public byte[] getP() {
		return p;
	}

	public void setP(byte[] value) {
		this.p = value;
	}

	public byte[] getQ() {
		return q;
	}

	public void setQ(byte[] value) {
		this.q = value;
	}

	public byte[] getG() {
		return g;
	}

	public void setG(byte[] value) {
		this.g = value;
	}

	public byte[] getY() {
		return y;
	}

	public void setY(byte[] value) {
		this.y = value;
	}

	public byte[] getJ() {
		return j;
	}

	public void setJ(byte[] value) {
		this.j = value;
	}

	public byte[] getSeed() {
		return seed;
	}

	public void setSeed(byte[] value) {
		this.seed = value;
	}

	public byte[] getPgenCounter() {
		return pgenCounter;
	}

	public void setPgenCounter(byte[] value) {
		this.pgenCounter = value;
	}
}
