package selnezo.libs.com.quarenia.commoncomponent.sa.policymanager;

/**
 * Datos de un algoritmo criptogr&aacute;fico.
 */
public class AlgorithmInfo {

	/** Identificador del algoritmo */
	private Long algId;

	/** Nombre del algoritmo (JCA) */
	private String algName;

	/** Descripci&oacute;n (nombre corto) del algoritmo */
	private String algDescription;

	/** Tipo: 1 clave p&uacute;blica, 2 sim&eacute;trico, 3 resumen, 4 envoltura de clave, 5 acuerdo de claves */
	private int algType;

	/** OID del algoritmo */
	private String oid;

	/**
	 * @return Identificador del algoritmo
	 */
	public Long getAlgId() {
		return algId;
	}

	/**
	 * @param algId Identificador del algoritmo
	 */
	public void setAlgId(Long algId) {
		this.algId = algId;
	}

	/**
	 * @return Nombre del algoritmo (JCA)
	 */
	public String getAlgName() {
		return algName;
	}

	/**
	 * @param algName Nombre del algoritmo (JCA)
	 */
	public void setAlgName(String algName) {
		this.algName = algName;
	}

	/**
	 * @return Descripci&oacute;n (nombre corto) del algoritmo
	 */
	public String getAlgDescription() {
		return algDescription;
	}

	/**
	 * @param algDescription Descripci&oacute;n (nombre corto) del algoritmo
	 */
	public void setAlgDescription(String algDescription) {
		this.algDescription = algDescription;
	}

	/**
	 * @return Tipo: 1 clave p&uacute;blica, 2 sim&eacute;trico, 3 resumen, 4 envoltura de clave, 5 acuerdo de claves
	 */
	public int getAlgType() {
		return algType;
	}

	/**
	 * @param algType Tipo: 1 clave p&uacute;blica, 2 sim&eacute;trico, 3 resumen, 4 envoltura de clave, 5 acuerdo de claves
	 */
	public void setAlgType(int algType) {
		this.algType = algType;
	}

	/**
	 * @return OID del algoritmo
	 */
	public String getOid() {
		return oid;
	}

	/**
	 * @param oid OID del algoritmo
	 */
	public void setOid(String oid) {
		this.oid = oid;
	}
}
