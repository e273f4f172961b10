package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.signers;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;

/**
 * Un firmante (SignerInfo) de una firma PKCS#7 v1.5 o CMS.
 */
public class SignerInfo {

	private final org.bouncycastle.asn1.cms.SignerInfo signerInfo;

	/**
	 * @param signerInfo el SignerInfo leido por BouncyCastle.
	 */
	public SignerInfo(org.bouncycastle.asn1.cms.SignerInfo signerInfo) {
		this.signerInfo = signerInfo;
	}

	/**
	 * Algoritmo de resumen del firmante.
	 *
	 * @return el algoritmo; su OID en {@code objectID} y {@code getAlgorithm()}.
	 */
	public AlgorithmID getDigestAlgID() {
		return new AlgorithmID(signerInfo.getDigestAlgorithm().getObjectId().getId());
	}
}
