package selnezo.libs.com.quarenia.xmlcomponent.sa.signature.policy;

import java.util.ArrayList;
import java.util.List;

/**
 * Calificador de pol&iacute;tica con el aviso al usuario (SPUserNotice): referencia a los avisos
 * de una organizaci&oacute;n y texto expl&iacute;cito.
 */
public class ParamsXAdESUserNoticeInfo extends ParamsXAdESPolicyQualifier {

	/** Organizaci&oacute;n que publica los avisos */
	private String organization;

	/** N&uacute;meros de los avisos (<code>Integer</code>) */
	private List noticeNumbers = new ArrayList();

	/** Texto del aviso */
	private String explicitText;

	/**
	 * @return Organizaci&oacute;n que publica los avisos
	 */
	public String getOrganization() {
		return organization;
	}

	/**
	 * @param organization Organizaci&oacute;n que publica los avisos
	 */
	public void setOrganization(String organization) {
		this.organization = organization;
	}

	/**
	 * @return N&uacute;meros de los avisos (<code>Integer</code>)
	 */
	public List getNoticeNumbers() {
		return noticeNumbers;
	}

	/**
	 * @param noticeNumbers N&uacute;meros de los avisos (<code>Integer</code>)
	 */
	public void setNoticeNumbers(List noticeNumbers) {
		this.noticeNumbers = noticeNumbers;
	}

	/**
	 * @return Texto del aviso
	 */
	public String getExplicitText() {
		return explicitText;
	}

	/**
	 * @param explicitText Texto del aviso
	 */
	public void setExplicitText(String explicitText) {
		this.explicitText = explicitText;
	}
}
