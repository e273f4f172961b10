package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.math.BigInteger;
import java.util.List;

/**
 * Lista de enteros (<code>NoticeNumbers</code>).
 */
public interface IntegerListType {

	/**
	 * @return Elementos <code>int</code> (lista viva: se modifica directamente)
	 */
	public List<BigInteger> getInt();
}
