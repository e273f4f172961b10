package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Set;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.support.AttributeValue;

/**
 * Atributo X.501: tipo (OID) y conjunto de valores
 */
public class Attribute {

	private final String type;

	private final List<AttributeValue> values;

	/**
	 * @param attribute Atributo decodificado
	 */
	public Attribute(org.bouncycastle.asn1.x509.Attribute attribute) {
		this.type = attribute.getAttrType().getId();
		this.values = new ArrayList<AttributeValue>();
		ASN1Set set = attribute.getAttrValues();
		for (int i = 0; i < set.size(); i++)
			values.add(new AttributeValue(set.getObjectAt(i)));
	}

	/**
	 * @return OID del tipo de atributo
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return Los valores del atributo, en el orden codificado
	 */
	public List<AttributeValue> getValues() {
		return values;
	}

	public String toString() {
		return type + values;
	}
}
