package selnezo.libs.com.quarenia.xmlcomponent.common.util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;

/**
 * Estado de la verificaci&oacute;n de una firma XAdES mientras se comprueban sus niveles.
 */
public class XMLVerifyHolder {

	/** Firma que se verifica */
	public SignatureType thisSig;

	/** Posici&oacute;n de la firma en el documento */
	public int indexOfSigner;

	/** Certificado del firmante */
	public X509Certificate signersCert;

	/** Cadena de certificaci&oacute;n del firmante (<code>X509Certificate</code>, del firmante a la ra&iacute;z) */
	public Vector completePath;

	/** Errores del an&aacute;lisis de la firma (excepciones) */
	public List errs = new ArrayList();

	/** Errores de la comprobaci&oacute;n del valor de la firma (excepciones) */
	public ArrayList errorsList = new ArrayList();

	/** Resultado de la comprobaci&oacute;n de la revocaci&oacute;n del certificado del firmante */
	public ResultVerifyCertInfo resX509Info;
}
