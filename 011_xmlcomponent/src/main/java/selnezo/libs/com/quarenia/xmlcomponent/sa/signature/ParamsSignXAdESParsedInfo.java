package selnezo.libs.com.quarenia.xmlcomponent.sa.signature;

import org.w3c.dom.Node;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;

/**
 * Par&aacute;metros de una firma XAdES ya comprobados, con el documento analizado.
 */
public class ParamsSignXAdESParsedInfo extends ParamsSignXAdESInfo {

	/** Documento XAdES analizado en el que se generan las firmas */
	private SignedDoc signedDoc;

	/** Nodos dentro de los que se insertan las firmas (uno por firmante o uno para todos) */
	private Node[] parentNodeToInsert;

	/** Resultado de la comprobaci&oacute;n de los par&aacute;metros */
	private ResultInfo resultInfo;

	/**
	 * @return Documento XAdES analizado en el que se generan las firmas
	 */
	public SignedDoc getSignedDoc() {
		return signedDoc;
	}

	/**
	 * @param signedDoc Documento XAdES analizado en el que se generan las firmas
	 */
	public void setSignedDoc(SignedDoc signedDoc) {
		this.signedDoc = signedDoc;
	}

	/**
	 * @return Nodos dentro de los que se insertan las firmas (uno por firmante o uno para todos)
	 */
	public Node[] getParentNodeToInsert() {
		return parentNodeToInsert;
	}

	/**
	 * @param parentNodeToInsert Nodos dentro de los que se insertan las firmas (uno por firmante o uno para todos)
	 */
	public void setParentNodeToInsert(Node[] parentNodeToInsert) {
		this.parentNodeToInsert = parentNodeToInsert;
	}

	/**
	 * @return Resultado de la comprobaci&oacute;n de los par&aacute;metros
	 */
	public ResultInfo getResultInfo() {
		return resultInfo;
	}

	/**
	 * @param resultInfo Resultado de la comprobaci&oacute;n de los par&aacute;metros
	 */
	public void setResultInfo(ResultInfo resultInfo) {
		this.resultInfo = resultInfo;
	}
}
