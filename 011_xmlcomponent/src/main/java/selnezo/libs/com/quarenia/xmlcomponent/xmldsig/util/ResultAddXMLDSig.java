package selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util;

import selnezo.libs.com.quarenia.commoncomponent.sa.signature.RemoteSignatureStampInfoSet;

/**
 * Datos que se acumulan al generar o actualizar firmas XMLDSig: el documento de firmas y los
 * sellos de tiempo y validaciones de cada firmante.
 */
public class ResultAddXMLDSig {

	/** Documento de firmas */
	private XMLDSigData xmldSigData;

	/** Sellos de tiempo y validaciones de cada firmante */
	private RemoteSignatureStampInfoSet[] remoteSignatureStampInfoSetArray;

	/**
	 * Constructor.
	 *
	 * @param xmldSigData Documento de firmas (puede ser <code>null</code>)
	 * @param remoteSignatureStampInfoSetArray Sellos de tiempo y validaciones de cada firmante (puede ser <code>null</code>)
	 */
	public ResultAddXMLDSig(XMLDSigData xmldSigData, RemoteSignatureStampInfoSet[] remoteSignatureStampInfoSetArray) {
		this.xmldSigData = xmldSigData;
		this.remoteSignatureStampInfoSetArray = remoteSignatureStampInfoSetArray;
	}

	/**
	 * @return Documento de firmas
	 */
	public XMLDSigData getXmldSigData() {
		return xmldSigData;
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
}
