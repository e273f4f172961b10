package selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.DigiDocException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.DataFile;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESParsedInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.ResultAddXAdES;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESServerCommon;

/**
 * Composici&oacute;n de las firmas XAdES 1.3.2 (espacio de nombres http://uri.etsi.org/01903/v1.3.2#) generadas por
 * {@link SignedDoc}: documento firmado seg&uacute;n el tipo de firma y contrafirmas.
 */
public class XAdESServer132 {

	/** Log */
	private static Log log = UtilLogs.getLog(XAdESServer132.class);

	/** Versi&oacute;n de XAdES (tipo de datos) */
	private static final long DATA_TYPE = 10L;

	/**
	 * Comprueba la firma enveloped o detached interna generada: sus referencias son a nodos del
	 * documento original. La firma se pone en el documento con
	 * {@link #updateSignatureWithCS(ParamsSignXAdESParsedInfo, ParamsSignXAdESInfo, DataFile, SignedDoc, SignatureType, String)}.
	 *
	 * @param xmlSignatureType Firma generada
	 * @param params Par&aacute;metros de la firma
	 * @param parsedParams Par&aacute;metros comprobados
	 * @param resultAddXAdES Sellos y validaciones de los firmantes
	 * @param sDoc Documento XAdES
	 * @param db Analizador XML
	 * @param signCerts Certificados de los firmantes
	 * @param indexSign &Iacute;ndice de la firma en el documento
	 * @param encoding Codificaci&oacute;n
	 * @param resultSignInfo Resultado (se le pone el error)
	 * @return La firma o <code>null</code> si hay error
	 */
	public static SignatureType generateATACHEDENVELOPED_OR_DETACHEDINTERNALSignatureType(SignatureType xmlSignatureType,
			ParamsSignXAdESInfo params, ParamsSignXAdESParsedInfo parsedParams, ResultAddXAdES resultAddXAdES, SignedDoc sDoc, DocumentBuilder db,
			X509Certificate[] signCerts, int indexSign, String encoding, ResultSignInfo resultSignInfo) {
		log.writeTrace(30, "Firma XAdES 1.3.2 enveloped o detached interna " + indexSign);
		return XAdESServerCommon.checkEnvelopedOrDetachedInternal(xmlSignatureType, sDoc, resultSignInfo, DATA_TYPE);
	}

	/**
	 * Construye el documento de una firma enveloping o detached externa (la firma es la ra&iacute;z) y
	 * comprueba que firma sus datos.
	 *
	 * @param xmlSignatureType Firma generada
	 * @param params Par&aacute;metros de la firma
	 * @param parsedParams Par&aacute;metros comprobados
	 * @param resultAddXAdES Sellos y validaciones de los firmantes
	 * @param sDoc Documento XAdES
	 * @param db Analizador XML
	 * @param signCerts Certificados de los firmantes
	 * @param indexSign &Iacute;ndice de la firma en el documento
	 * @param encoding Codificaci&oacute;n
	 * @param resultSignInfo Resultado (se le pone el error)
	 * @return Documento con la firma o <code>null</code> si hay error
	 * @throws DigiDocException Si la firma no se puede escribir
	 */
	public static Document generateATACHEDENVELOPING_OR_DETACHEDEXTERNALSignatureType(SignatureType xmlSignatureType, ParamsSignXAdESInfo params,
			ParamsSignXAdESParsedInfo parsedParams, ResultAddXAdES resultAddXAdES, SignedDoc sDoc, DocumentBuilder db, X509Certificate[] signCerts,
			int indexSign, String encoding, ResultSignInfo resultSignInfo) throws DigiDocException {
		log.writeTrace(30, "Firma XAdES 1.3.2 enveloping o detached externa " + indexSign);
		int signType = (parsedParams.getSignType() == null) ? 1 : parsedParams.getSignType().intValue();
		return XAdESServerCommon.buildEnvelopingOrDetachedExternal(xmlSignatureType, db, signType, encoding, resultSignInfo, DATA_TYPE);
	}

	/**
	 * Escribe el documento firmado con la firma y sus contrafirmas.
	 *
	 * @param parsedParams Par&aacute;metros comprobados
	 * @param params Par&aacute;metros de la firma
	 * @param df Datos del documento (codificaci&oacute;n)
	 * @param sDoc Documento XAdES
	 * @param sig Firma
	 * @param encoding Codificaci&oacute;n
	 * @return Documento firmado, sin declaraci&oacute;n XML
	 * @throws JAXBException Si la firma no se puede escribir
	 * @throws IOException Si no se puede escribir
	 * @throws DigiDocException Si la firma no se puede escribir
	 */
	public static String updateSignatureWithCS(ParamsSignXAdESParsedInfo parsedParams, ParamsSignXAdESInfo params, DataFile df, SignedDoc sDoc,
			SignatureType sig, String encoding) throws JAXBException, IOException, DigiDocException {
		return XAdESServerCommon.writeSignedDocument(parsedParams, df, sDoc, sig, encoding, DATA_TYPE);
	}

	/**
	 * Obtiene las contrafirmas directas de una firma.
	 *
	 * @param sig Firma
	 * @return Contrafirmas (SignatureType), vac&iacute;a si no tiene
	 * @throws DigiDocException Si no se puede leer la firma
	 */
	public static List getArrayCounterSignature(SignatureType sig) throws DigiDocException {
		return SignedDoc.getCounterSignatures(sig, DATA_TYPE);
	}

	/**
	 * A&ntilde;ade una contrafirma (xades:CounterSignature) a las propiedades no firmadas de una firma.
	 *
	 * @param sig Firma refrendada (se actualiza)
	 * @param counterSignature Contrafirma
	 * @return Contrafirmas de la firma como texto XML; la &uacute;ltima es la a&ntilde;adida
	 * @throws DigiDocException Si no se puede a&ntilde;adir
	 */
	public static List addSignatureToCounterSignature(SignatureType sig, SignatureType counterSignature) throws DigiDocException {
		return SignedDoc.addCounterSignature(sig, sig.getId(), counterSignature, DATA_TYPE);
	}
}
