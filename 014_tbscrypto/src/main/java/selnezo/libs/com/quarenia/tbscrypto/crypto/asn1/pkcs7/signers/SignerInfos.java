package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.signers;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Set;

/**
 * Los firmantes (signerInfos) de una firma PKCS#7/CMS.
 */
public class SignerInfos {

	private final Vector<SignerInfo> signerInfos = new Vector<SignerInfo>();

	/**
	 * @param set el SET signerInfos de la firma.
	 */
	public SignerInfos(ASN1Set set) {
		for (int i = 0; i < set.size(); i++)
			signerInfos.addElement(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(set.getObjectAt(i))));
	}

	/**
	 * Recorre los firmantes.
	 *
	 * @return Enumeration de {@link SignerInfo}.
	 */
	public Enumeration listSignerInfos() {
		return signerInfos.elements();
	}
}
