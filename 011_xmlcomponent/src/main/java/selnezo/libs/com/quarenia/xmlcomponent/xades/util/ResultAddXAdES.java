package selnezo.libs.com.quarenia.xmlcomponent.xades.util;

import selnezo.libs.com.quarenia.commoncomponent.sa.signature.RemoteSignatureStampInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfoSet;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;

/**
 * Datos que se acumulan al generar o actualizar firmas XAdES: el documento XAdES, los sellos
 * de tiempo y validaciones de cada firmante y los sellos de tiempo generados.
 */
public class ResultAddXAdES {

	/** Documento XAdES */
	private SignedDoc sigDoc;

	/** Sellos de tiempo y validaciones de cada firmante */
	private RemoteSignatureStampInfoSet[] remoteSignatureStampInfoSetArray;

	/** Sellos de tiempo generados */
	private ResultGenerateTimeStampInfoSet resultGenerateTimeStampInfoSet;

	/**
	 * Constructor.
	 *
	 * @param sigDoc Documento XAdES (puede ser <code>null</code>)
	 * @param remoteSignatureStampInfoSetArray Sellos de tiempo y validaciones de cada firmante (puede ser <code>null</code>)
	 * @param resultGenerateTimeStampInfoSet Sellos de tiempo generados (puede ser <code>null</code>)
	 */
	public ResultAddXAdES(SignedDoc sigDoc, RemoteSignatureStampInfoSet[] remoteSignatureStampInfoSetArray,
			ResultGenerateTimeStampInfoSet resultGenerateTimeStampInfoSet) {
		this.sigDoc = sigDoc;
		this.remoteSignatureStampInfoSetArray = remoteSignatureStampInfoSetArray;
		this.resultGenerateTimeStampInfoSet = resultGenerateTimeStampInfoSet;
	}

	/**
	 * @return Documento XAdES
	 */
	public SignedDoc getSigDoc() {
		return sigDoc;
	}

	/**
	 * @param sigDoc Documento XAdES
	 */
	public void setSigDoc(SignedDoc sigDoc) {
		this.sigDoc = sigDoc;
	}

	/**
	 * @return Sellos de tiempo y validaciones de cada firmante
	 */
	public RemoteSignatureStampInfoSet[] getRemoteSignatureStampInfoSetArray() {
		return remoteSignatureStampInfoSetArray;
	}

	/**
	 * @param remoteSignatureStampInfoSetArray Sellos de tiempo y validaciones de cada firmante
	 */
	public void setRemoteSignatureStampInfoSetArray(RemoteSignatureStampInfoSet[] remoteSignatureStampInfoSetArray) {
		this.remoteSignatureStampInfoSetArray = remoteSignatureStampInfoSetArray;
	}

	/**
	 * @return Sellos de tiempo generados
	 */
	public ResultGenerateTimeStampInfoSet getResultGenerateTimeStampInfoSet() {
		return resultGenerateTimeStampInfoSet;
	}

	/**
	 * @param resultGenerateTimeStampInfoSet Sellos de tiempo generados
	 */
	public void setResultGenerateTimeStampInfoSet(ResultGenerateTimeStampInfoSet resultGenerateTimeStampInfoSet) {
		this.resultGenerateTimeStampInfoSet = resultGenerateTimeStampInfoSet;
	}
}
