package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

/**
 * Sellos de una firma.
 */
public class RemoteSignatureStampInfoSet {

	/** Sellos de la firma */
	private SignatureStampInfo[] array = new SignatureStampInfo[0];

	/**
	 * @return Sellos de la firma
	 */
	public SignatureStampInfo[] getArray() {
		return array;
	}

	/**
	 * @param array Sellos de la firma
	 */
	public void setArray(SignatureStampInfo[] array) {
		this.array = array;
	}
}
