package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lista ordenada de proveedores JCA (ProviderInfo) a probar, por orden, al crear motores criptograficos.
 */
public class ProviderInfoSet {

	private ArrayList arrayList;

	public ProviderInfoSet() {
		this.arrayList = new ArrayList();
	}

	/**
	 * @param arrayList Lista de ProviderInfo, en orden de preferencia
	 */
	public ProviderInfoSet(ArrayList arrayList) {
		this.arrayList = arrayList != null ? arrayList : new ArrayList();
	}

	/**
	 * @return La lista de ProviderInfo (modificable)
	 */
	public ArrayList getArrayList() {
		return arrayList;
	}

	public void setArrayList(ArrayList arrayList) {
		this.arrayList = arrayList != null ? arrayList : new ArrayList();
	}

	/**
	 * Proveedores disponibles del conjunto, en su orden; se omiten los que no estan instalados
	 * ni se pueden crear y los repetidos.
	 *
	 * @return Lista de java.security.Provider
	 */
	public List getProviders() {
		List result = new ArrayList();
		for (Iterator it = arrayList.iterator(); it.hasNext();) {
			Object item = it.next();
			Provider p = null;
			if (item instanceof ProviderInfo)
				p = ((ProviderInfo) item).getProvider();
			else if (item instanceof Provider)
				p = (Provider) item;
			if (p != null && !result.contains(p))
				result.add(p);
		}
		return result;
	}

	public String toString() {
		return arrayList.toString();
	}
}
