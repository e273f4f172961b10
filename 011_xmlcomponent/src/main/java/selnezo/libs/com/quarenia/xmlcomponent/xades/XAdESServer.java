/*
 * Builds XAdES signatures over XML or binary input, and adds archive (XAdES-A) time stamps to
 * XAdES documents that are already signed. Both public operations report failure through result
 * objects carrying a code and message instead of throwing. Signing runs in stages: parameter
 * checking, encoding detection, certificate and key lookup, algorithm lookup and certificate
 * validation, then one of three generation loops that add signatures to a shared SignedDoc, and
 * finally serialization, subtype checking and Base64 encoding. Archive stamping parses the
 * document, requires subtype 8 or higher, verifies it, stamps each signature, serializes the
 * result and verifies it again. Data type 10 sends each format-specific step to the XAdESServer132
 * helpers and any other data type to XAdESServer122; the SignedDoc and its original DOM document
 * are changed in place by every helper.
 */
package selnezo.libs.com.quarenia.xmlcomponent.xades;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.AlgorithmInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.RemoteSignatureStampInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultRestampingAdESInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.SignatureStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.SignCertsIntermediateInformation;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonCertValidationUtilities;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogConstants;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import selnezo.libs.com.quarenia.xmlcomponent.XMLComponent;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.DigiDocException;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.XMLComponentException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ObjectFactory;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ReferenceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.DataFile;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.impl.SAXDigiDocFactory;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper.JaxbObjectWrapper;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESParsedInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESDataObjectFormatInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.ResultAddXAdES;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESParamsChecker;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESUpdates;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades122.XAdESServer122;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132.XAdESServer132;
import javax.xml.bind.JAXBException;

/**
 * Generates XAdES signatures and adds archive time stamps to XAdES documents.
 */
public class XAdESServer {

    /**
     * Logger shared by all instances and by the static helpers. Level 10 is used on failure paths;
     * levels 20 and 30 carry progress and detail, including whole signed documents and Base64
     * certificates.
     */
    private static Log log = UtilLogs.getLog(XAdESServer.class);
    /**
     * Set once by the constructor and not null afterwards. It is passed to the parameter checker
     * during signing and to each XAdESServerVerifier created during verification; the certificate
     * and provider engines are reached through static XMLComponent accessors instead.
     */
    private XMLComponent xmlComponent;

    /**
     * Construye el server Xades con el componente XML inicializado.
     *
     * @param oXmlComponent componente XML inicializado.
     */
    public XAdESServer(XMLComponent oXmlComponent) {
        // Unlike the other public methods, construction fails by throwing, so every later use of
        // xmlComponent can assume a value is present.
        if (oXmlComponent == null) {
            log.writeTrace(10, "El componente XML no se ha inicializado");
            throw new XMLComponentException("XADESServer: El componente XML no se ha inicializado");
        }
        xmlComponent = oXmlComponent;
    }

    /**
     * Sign the document.
     *
     * @param paramsSignXAdESInfo parámetros de la firma XAdES.
     * @param docXMLToSign documento en formato XML a firmar.
     * @param inSignedDoc documento XAdES firmado al cual se le va añadir una
     * firma.
     * @param boolVerify indicador que se pasa a la generación de cada firma.
     * @return objeto ResultSignInfo con el resultado de la firma.
     */
    public ResultSignInfo sign(ParamsSignXAdESInfo paramsSignXAdESInfo, InputStream docXMLToSign,
            InputStream inSignedDoc, boolean boolVerify) {
        // Same as the five-argument overload with no target node id; idNode is only forwarded to
        // the signature generation calls.
        return sign(paramsSignXAdESInfo, docXMLToSign, inSignedDoc, boolVerify, null);
    }

    /**
     * Runs the whole signing pipeline and does not let exceptions escape: any Throwable is caught
     * below and turned into an error result. Stages run in a fixed order because each one reads
     * what the earlier ones stored, chiefly the SignedDoc inside the parsed parameters. idNode is
     * handed unchanged to every generateSignature call.
     */
    public ResultSignInfo sign(ParamsSignXAdESInfo paramsSignXAdESInfo, InputStream docXMLToSign,
            InputStream inSignedDoc, boolean boolVerify, String idNode) {

        log.writeTrace(20, "Entrando en sign");
        // The result starts with the requested data type and a non-error ResultInfo, so the early
        // returns below carry the data type together with their error code.
        ResultSignInfo result = new ResultSignInfo();
        result.setSignedDataType(paramsSignXAdESInfo.getDataType());
        result.setResultInfo(new ResultInfo(Boolean.FALSE, "", ""));
        // First the leading header (XML declaration and processing instructions) is pulled from
        // whichever input is present. Its bytes are placed back in front of the signed output at
        // the end; if none were found, a new declaration is written there instead.
        try {
            //Extraer header del XML si existe.
            byte[] header = XMLUtil.extractHeaderProcessingInstructionsAndRemoveIt(docXMLToSign, inSignedDoc, paramsSignXAdESInfo);

            //Comprobar los parámetros recibidos para la firma XAdES.
            ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo =
                    XAdESParamsChecker.checkXADESSignatureParams(paramsSignXAdESInfo, docXMLToSign, inSignedDoc,
                    xmlComponent);
            // Errors from the parameter checker, such as missing or contradictory parameters, are
            // returned as they are, with no certificate or key work done.
            if (paramsSignXAdESParsedInfo.getResultInfo().getError()) {
                result.setResultInfo(paramsSignXAdESParsedInfo.getResultInfo());
                return result;
            }
            // The SignedDoc built by the checker is the shared state: every generation loop adds
            // signatures to it and the serialization steps read from it.
            SignedDoc sDoc = paramsSignXAdESParsedInfo.getSignedDoc();
            // resolveEncoding fills in the SignedDoc encoding when it is missing. The same string
            // is later used to decode the header and to turn the output text into bytes.
            String encoding = resolveEncoding(docXMLToSign, inSignedDoc, paramsSignXAdESParsedInfo, sDoc);
            log.writeTrace(30, "Se utiliza encoding: " + encoding);

            log.writeTrace(20, "Procedemos a localizar los certificados antes de generar las firmas");

            // Looks up signer certificates and private keys through the static certificate engine,
            // based on the parsed parameters.
            SignCertsIntermediateInformation signCertsIntermediateInformation =
                    XMLComponent.getCertInfoEngineIface().getSignCertsIntermediateInformation(paramsSignXAdESParsedInfo);
            // A null lookup result, a missing ResultInfo and an error ResultInfo all end signing.
            // When the engine supplied its own subcode and message, those are copied into the
            // result; otherwise the generic XMLCOMPONENT_SIG_NRCF code is used.
            if (signCertsIntermediateInformation == null || signCertsIntermediateInformation.getResultInfo() == null
                    || signCertsIntermediateInformation.getResultInfo().getError()) {
                log.writeTrace(10,
                        "No se han podido recuperar los certificados para firmar");
                if (!result.getResultInfo().getError()) {
                    if (signCertsIntermediateInformation != null
                            && signCertsIntermediateInformation.getResultInfo() != null) {
                        result.setResultInfo(new ResultInfo(Boolean.TRUE,
                                signCertsIntermediateInformation.getResultInfo().getSubCode(),
                                signCertsIntermediateInformation.getResultInfo().getMessage()));
                    } else {
                        result.setResultInfo(new ResultInfo(Boolean.TRUE,
                                "XMLCOMPONENT_SIG_NRCF",
                                Util.getMesssage("XMLCOMPONENT_SIG_NRCF")));
                    }
                }
                return result;
            }

            // Certificates and keys are parallel arrays. Every generation loop takes signer i as
            // signCerts[i] with privateKeys[i] and the matching verification response, so
            // privateKeys must be at least as long as signCerts; the number of signers equals
            // signCerts.length.
            X509Certificate[] signCerts = signCertsIntermediateInformation.getObjArrayX509Certificate();
            PrivateKey[] privateKeys = signCertsIntermediateInformation.getObjArrayPrivateKey();

            // Only the first certificate and first key are tested for null here; an empty or null
            // array on either side gives XMLCOMPONENT_SIG_CPN.
            if (signCerts == null || signCerts.length <= 0 || privateKeys == null || privateKeys.length <= 0 || signCerts[0] == null
                    || privateKeys[0] == null) {
                log.writeTrace(10,
                        "Certificado de firma o la clave privada no encontrada en el keyStore.");
                result.setResultInfo(new ResultInfo(Boolean.TRUE,
                        "XMLCOMPONENT_SIG_CPN",
                        Util.getMesssage("XMLCOMPONENT_SIG_CPN")));
                return result;
            }

            //Algoritmo de firma.
            AlgorithmInfo algorithm = null;
            // An algorithm value of 0 means none was requested. algorithm then stays null and is
            // passed as null to the certificate checks; any other value must resolve through the
            // provider engine, or XMLCOMPONENT_SIG_ANV is returned.
            if (paramsSignXAdESParsedInfo.getSignatureAlgorithm().intValue() != 0) {
                algorithm = XMLComponent.getProviderEngineIface().getAlgorithm(paramsSignXAdESParsedInfo.getSignatureAlgorithm());
                if (algorithm == null) {
                    log.writeTrace(10, "El algoritmo de firma especificado no es valido.");
                    result.setResultInfo(new ResultInfo(Boolean.TRUE,
                            "XMLCOMPONENT_SIG_ANV",
                            Util.getMesssage("XMLCOMPONENT_SIG_ANV")));
                    return result;
                }
            }

            //Procedemos a verificar los certificados...
            ResultVerifyCertInfo[] resultVerifyCertInfo =
                    CommonCertValidationUtilities.verifiCertsForSign(paramsSignXAdESParsedInfo, signCerts, privateKeys, algorithm,
                    result);
            // verifiCertsForSign reports failure by writing into the result it receives as its
            // last argument, so that object is checked after the call. Its return value holds one
            // revocation response per signer, used by the generation loops and attached to the
            // final result.
            if (result.getResultInfo().isError()) {
                return result;
            }

            // Each signer gets its own empty RemoteSignatureStampInfoSet at the same index as its
            // certificate. Generation code fills these sets with the stamps it adds, and on
            // success the array is returned as the signature stamps.
            ResultAddXAdES resultAddXAdES = new ResultAddXAdES(null, null, null);
            if (resultAddXAdES.getRemoteSignatureStampInfoSetArray() == null
                    || resultAddXAdES.getRemoteSignatureStampInfoSetArray().length == 0) {
                //Inicializamos el array de sellos u validaciones.
                resultAddXAdES.setRemoteSignatureStampInfoSetArray(new RemoteSignatureStampInfoSet[signCerts.length]);
                for (int i = 0; i < resultAddXAdES.getRemoteSignatureStampInfoSetArray().length; i++) {
                    resultAddXAdES.getRemoteSignatureStampInfoSetArray()[i] = new RemoteSignatureStampInfoSet();
                }
            }

            ResultSignInfo resultSignInfo;
            // Picks the generation loop. A sequential request with no new data (no XML stream, and
            // DER data null or empty) goes to generateSequentialSignatures, unless signType is 3
            // and no signed DER data exists. Other sequential requests go to generateSignatures.
            // For example, sequential with docXMLToSign null, empty DER data and signType 0 takes
            // the sequential loop; the same request with an XML stream takes generateSignatures.
            // Non-sequential requests always use the parallel loop.
            if (paramsSignXAdESParsedInfo.getSequential()) {
                log.writeTrace(30, "Generando XADES secuencial.");
                if ((docXMLToSign == null && (paramsSignXAdESParsedInfo.getDataInDEREncoding() == null
                        || paramsSignXAdESParsedInfo.getDataInDEREncoding().length <= 0)) && (!(paramsSignXAdESParsedInfo.
                        getSignType().intValue() == 3)
                        || paramsSignXAdESParsedInfo.getSignedDataInDEREncoding() != null)) {
                    resultSignInfo =
                            generateSequentialSignatures(paramsSignXAdESParsedInfo, sDoc, resultAddXAdES, signCerts, privateKeys,
                            resultVerifyCertInfo, boolVerify, idNode);
                } else {
                    log.writeTrace(20, "Cantidad de certs que tenemos: " + signCerts.length);
                    resultSignInfo =
                            generateSignatures(paramsSignXAdESParsedInfo, sDoc, resultAddXAdES, signCerts, privateKeys,
                            resultVerifyCertInfo, boolVerify, idNode);
                }
            } else {
                log.writeTrace(30, "Generando XADES en paralelo");
                resultSignInfo =
                        generateParallelSignatures(paramsSignXAdESParsedInfo, sDoc, resultAddXAdES, signCerts, privateKeys,
                        resultVerifyCertInfo, boolVerify, idNode);
            }

            log.writeTrace(30, "result: " + resultSignInfo.getResultInfo());
            // Each generation loop stops at the first signer that fails and returns that signer's
            // result, so nothing is serialized when an error occurs.
            if (resultSignInfo.getResultInfo().isError()) {
                return resultSignInfo;
            }

            // Index of the first signature added in this call, assuming the new signatures are the
            // last signCerts.length entries of the SignedDoc. Example: 3 signatures after
            // generation with 2 signers gives 3 - 1 - 1 = 1.
            int indexSign = sDoc.countSignatures() - 1 - (signCerts.length - 1);
            SignatureType canonicalSignature = sDoc.getSignature(indexSign);
            // createDocumentBuilder records a parser configuration failure in resultSignInfo and
            // returns null instead of throwing, so the result is checked straight after.
            DocumentBuilder db = createDocumentBuilder(resultSignInfo);
            if (resultSignInfo.getResultInfo().isError()) {
                return resultSignInfo;
            }

            log.writeTrace(30, "Construimos la firma definitiva");

            String strSigned = "";

            // With exactly one signature in the document, the final form comes from that signature
            // and signType. Types 1 and 3 take the enveloping / detached external route; types 0
            // and 2 take the enveloped / detached internal route. With more signatures, the new
            // ones are merged into the original document, either sequentially or in parallel.
            if (sDoc.countSignatures() == 1) {
                if (paramsSignXAdESParsedInfo.getSignType().intValue() == 1
                        || paramsSignXAdESParsedInfo.getSignType().intValue() == 3) {
                    log.writeTrace(30, "ATACHED ENVELOPING o DETACHED EXTERNA");
                    // Without an original XML document the signed data is binary.
                    // findSignatureObject then only checks that the signature references its data
                    // object and has no countersignatures; on a failed check it writes an error
                    // into resultSignInfo.
                    if (sDoc.getOriginalDocument() == null) {
                        log.writeTrace(30, "Documento a firmar de tipo binario");
                        findSignatureObject(canonicalSignature, paramsSignXAdESInfo, sDoc, db, indexSign, encoding,
                                resultSignInfo);
                    } else {
                        log.writeTrace(30, "Documento a firmar de tipo xml");
                        // Data type 10 uses the XAdESServer132 helpers and any other data type
                        // uses XAdESServer122. The same switch appears at each format-specific
                        // step in this class.
                        if (10L == paramsSignXAdESInfo.getDataType().longValue()) {
                            XAdESServer132.generateATACHEDENVELOPING_OR_DETACHEDEXTERNALSignatureType(
                                    canonicalSignature, paramsSignXAdESInfo, paramsSignXAdESParsedInfo, resultAddXAdES,
                                    sDoc, db, signCerts, indexSign, encoding,  resultSignInfo);
                        } else {
                            XAdESServer122.generateATACHEDENVELOPING_OR_DETACHEDEXTERNALSignatureType(
                                    canonicalSignature, paramsSignXAdESInfo,
                                    paramsSignXAdESParsedInfo, resultAddXAdES, sDoc, db, signCerts, indexSign,
                                    encoding, resultSignInfo);
                        }
                    }
                    // The enveloping helpers report failure only through resultSignInfo, so it is
                    // checked before building the output.
                    if (resultSignInfo.getResultInfo().isError()) {
                        return resultSignInfo;
                    }
                } else if (paramsSignXAdESParsedInfo.getSignType().intValue() == 0
                        || paramsSignXAdESParsedInfo.getSignType().intValue() == 2) {
                    log.writeTrace(20, "ATACHEDENVELOPED o DETACHEDINTERNA");
                    SignatureType elemenRootDoc;
                    if (10L == paramsSignXAdESInfo.getDataType().longValue()) {
                        elemenRootDoc = XAdESServer132.generateATACHEDENVELOPED_OR_DETACHEDINTERNALSignatureType(
                                canonicalSignature, paramsSignXAdESInfo, paramsSignXAdESParsedInfo, resultAddXAdES,
                                sDoc, db, signCerts, indexSign, encoding, resultSignInfo);
                    } else {
                        elemenRootDoc = XAdESServer122.generateATACHEDENVELOPED_OR_DETACHEDINTERNALSignatureType(
                                canonicalSignature, paramsSignXAdESInfo, paramsSignXAdESParsedInfo, resultAddXAdES,
                                sDoc, db, signCerts, indexSign, encoding, resultSignInfo);
                    }
                    // A signature returned by the enveloped helper replaces canonicalSignature,
                    // which is what updateSignatureWithCS serializes and what the subtype check
                    // inspects. A null return with no error keeps the signature taken from the
                    // SignedDoc.
                    if (elemenRootDoc != null) {
                        canonicalSignature = elemenRootDoc;
                    } else if (resultSignInfo.getResultInfo().isError()) {
                        return resultSignInfo;
                    }
                }

                // The DataFile only carries the codepage for updateSignatureWithCS. If that call
                // returns null, strSigned stays empty and only the header is emitted.
                DataFile df = new DataFile();
                df.setCodepage(encoding);

                String strAux;
                if (10L == paramsSignXAdESInfo.getDataType().longValue()) {
                    strAux = XAdESServer132.updateSignatureWithCS(paramsSignXAdESParsedInfo, paramsSignXAdESInfo, df, sDoc,
                            canonicalSignature, encoding);
                } else {
                    strAux = XAdESServer122.updateSignatureWithCS(paramsSignXAdESParsedInfo, paramsSignXAdESInfo, df, sDoc,
                            canonicalSignature, encoding);
                }
                if (strAux != null) {
                    strSigned = strAux;
                }
            } else if (paramsSignXAdESParsedInfo.getSequential()) {
                log.writeTrace(30, "Añadiendo firmante XAdES en secuencial");
                strSigned = appendSignatureToDocument(paramsSignXAdESParsedInfo, paramsSignXAdESInfo, sDoc, signCerts);
            } else {//Paralelo
                log.writeTrace(30, "Añadiendo firmante XAdES en paralelo");
                // Parallel case: each new signature replaces an existing element with the same id,
                // or is appended under the chosen parent node.
                strSigned = appendParallelSignatures(paramsSignXAdESParsedInfo, paramsSignXAdESInfo, sDoc, signCerts);
            }

            //Comprobar que las firmas generan el subtipo requerido.
            resultSignInfo = checkSignatureSubTypes(paramsSignXAdESParsedInfo, paramsSignXAdESInfo, sDoc, canonicalSignature,
                    signCerts, indexSign, resultSignInfo);

            // Header bytes, when present, are decoded with the resolved encoding. Otherwise a
            // declaration is built from that encoding; for "UTF-8" this gives <?xml version="1.0"
            // encoding="UTF-8"?>.
            String cabeceras = null;
            if (header.length > 0) {
                cabeceras = new String(header, encoding);
            } else {
                cabeceras = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>";
            }

            //Cabeceras y firma generada.
            strSigned = cabeceras + strSigned;
            log.writeTrace(20, "XAdES generado: \n" + strSigned);

            // Revocation responses are attached whether or not the subtype check failed.
            resultSignInfo.setServerRevocationResponses(resultVerifyCertInfo);
            // A subtype mismatch keeps the error info but drops the signed data. On success the
            // stamp sets are attached and the text is encoded in the document encoding before
            // Base64.
            if (resultSignInfo.getResultInfo().getError()) {
                resultSignInfo.setSignedDataInBase64(null);
            } else {
                resultSignInfo.setSignatureStamps(resultAddXAdES.getRemoteSignatureStampInfoSetArray());
                resultSignInfo.setSignedDataInBase64(BASE64Encoder.encode(strSigned.getBytes(encoding)));
            }

            return resultSignInfo;
        } catch (Throwable e) {
            // The catch covers Errors as well as exceptions. It builds a new result carrying
            // XMLCOMPONENT_SIG_EDF plus the exception message, so stamps and revocation responses
            // gathered earlier are not returned.
            log.writeTrace(10, "Error durante la firma: "
                    + e.getMessage() + LogConstants.LS + TBSException.getStackTrace(e));
            ResultSignInfo resultSignInfo = new ResultSignInfo();
            resultSignInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_SIG_EDF",
                    Util.getMesssage("XMLCOMPONENT_SIG_EDF") + ": "
                    + e.getMessage()));
            // These messages match the parser's wording for an unescaped '&'. They only add a
            // diagnostic log line and leave the result code unchanged.
            if((e.getMessage() != null) && (
                    (e.getMessage().equals("The entity name must immediately follow the '&' in the entity reference.")) || 
                    (e.getMessage().startsWith("The reference to entity") &&
                    (e.getMessage().endsWith("must end with the ';' delimiter."))))){
                    log.writeTrace(10, "Existen nodos con el caracter '&' y dicho caracter no es parseable por la libreria Xerces ya que es un caracter reservado para las variables xml. Si existe en el IssuerName del KeyInfo se recomienda el uso del SubjectKeyIdentifier.");
            }
            // When the exception message equals the localized XMLCOMPONENT_SPW_GCE text, that code
            // replaces the generic signing error.
            if( (e.getMessage() != null) &&( 
                    e.getMessage().equals(Util.getMesssage("XMLCOMPONENT_SPW_GCE")))){
                resultSignInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                        "XMLCOMPONENT_SPW_GCE",
                        Util.getMesssage("XMLCOMPONENT_SPW_GCE") + ": "
                        + e.getMessage()));
            }
            // The data type is set again because the catch block starts from a new result object.
            resultSignInfo.setSignedDataType(paramsSignXAdESInfo.getDataType());
            return resultSignInfo;
        } finally {
            // Exit is logged on every path, including the early returns and the catch block.
            log.writeTrace(20, "Saliendo de sign");
        }
    }

    /**
     * Añade la última <CounterSignature> generada al documento original.
     */
    private static void appendCounterSignature(SignedDoc sDoc, X509Certificate[] certs, long dataType)
            throws SAXException, IOException, ParserConfigurationException {

        // Signature 0 is serialized and parsed into a separate DOM. The newest CounterSignature is
        // then the first one the original document lacks: if the original holds 2 CounterSignature
        // elements and the serialized signature holds 3, item(2), the third, is imported.
        SignatureType sig = sDoc.getSignature(0);
        Document docSig = XMLUtil.doInputSourceParse(XMLUtil.getDOMParser(),
                new ByteArrayInputStream(JaxbObjectWrapper.getBytes(new ObjectFactory().createSignature(sig),
                ((SignatureTypeImpl) sig).getPrefixXMLDSig(),
                ((SignatureTypeImpl) sig).getPrefixXades(), sDoc.getEncoding(), dataType)), sDoc.getEncoding());

        // The prefix gets a colon only when it is non-empty, so lookups use either
        // "prefix:CounterSignature" or the bare local name.
        String prefixXades = ((SignatureTypeImpl) sig).getPrefixXades();
        if ((prefixXades != null) && (!prefixXades.equals(""))) {
            prefixXades += ":";
        }

        NodeList nl = docSig.getElementsByTagName(prefixXades + "CounterSignature");
        NodeList nl2 = sDoc.getOriginalDocument().getElementsByTagName(prefixXades + "CounterSignature");


        //Preparamos la posición (Index) del array de unsignedSignatureProperties que le
        //corresponde a la firma secuencial recién generada.
        int pos = sDoc.countSignatures() - certs.length - 1;
        // Position of the UnsignedSignatureProperties block, in document order, that belongs to
        // the signature just countersigned: count minus signer count minus one. Example: 4
        // signatures and 1 signer gives position 2.
        Node node = sDoc.getOriginalDocument().getElementsByTagName(prefixXades + "UnsignedSignatureProperties").item(pos);

        //Si ya existen USP's se hace un append, en caso contrario hay que añadir todo el bloque USP.
        if (node != null) {
            // Existing unsigned signature properties: the new countersignature is imported into
            // the original document and appended to them.
            Node npc = nl.item(nl2.getLength());
            node.appendChild(sDoc.getOriginalDocument().importNode(npc, true));

        } else {
            // No block at that position: when the original has UnsignedProperties there, the
            // serialized UnsignedProperties takes its place through replaceNodeByNode; otherwise
            // the serialized block is imported under the QualifyingProperties at the same
            // position.
            Node npc = sDoc.getOriginalDocument().getElementsByTagName(prefixXades + "UnsignedProperties").item(pos);
            Node npc2 = docSig.getElementsByTagName(prefixXades + "UnsignedProperties").item(pos);
            if (npc != null) {
                XMLUtil.replaceNodeByNode(sDoc.getOriginalDocument(), npc2, npc);
            } else {
                node = sDoc.getOriginalDocument().getElementsByTagName(prefixXades + "QualifyingProperties").item(pos);
                node.appendChild(sDoc.getOriginalDocument().importNode(npc2, true));
            }
        }

    }
    /**
     * Build a list of certificates to include in the signature.
     * <ul>
     * <li>1: only the signer cert</li>
     * <li>2: signer cert and its cert path</li>
     * <li>otherwise: no certs</li>
     * </ul>
     */
    private static ArrayList getCertificatesToInsert(X509Certificate signCert, int attachedCertPathLength) throws Exception {

        log.writeTrace(20,
                "Entrando en getCertificatesToInsertInX509Data");
        ArrayList arrayCertsToInsert = new ArrayList();
        // Example: attachedCertPathLength 2 gives the signer followed by the path from
        // Util.getCertificatePathByAppOp, while 0 or 3 gives an empty list. The list goes into
        // each signature's key information.
        switch (attachedCertPathLength) {
            case 1:
                log.writeTrace(30, "Anadiendo ceritificados");
                arrayCertsToInsert.add(signCert);
                break;
            case 2:
                log.writeTrace(30, "Anadiendo todos los certificados de la cadena de ceritificados");
                arrayCertsToInsert.add(signCert);
                arrayCertsToInsert.addAll(Util.getCertificatePathByAppOp(signCert));
                log.writeTrace(30, "Certificado firmante "
                        + signCert.getSerialNumber());
                // At trace level 30 each certificate's subject, serial number and Base64 DER
                // encoding are logged.
                if (arrayCertsToInsert.size() > 0) {
                    log.writeTrace(30, "Array de certificados: ");
                    for (int r = 0; r < arrayCertsToInsert.size(); r++) {
                        log.writeTrace(30, ((X509Certificate) arrayCertsToInsert.get(r)).getSubjectDN() + ", " + ((X509Certificate) arrayCertsToInsert.get(r)).
                                getSerialNumber());
                        log.writeTrace(30, BASE64Encoder.encode(((X509Certificate) arrayCertsToInsert.get(r)).getEncoded()));

                    }
                }
                break;
            default:
                log.writeTrace(30, "No se anaden certificados");
        }
        // The size is logged so the chosen case can be checked in traces.
        log.writeTrace(20, "Saliendo de getCertificatesToInsertInX509Data " + arrayCertsToInsert.size());
        log.writeTrace(20, "Saliendo de getCertificatesToInsertInX509Data");

        return arrayCertsToInsert;

    }

    /**
     * Inserta la firma secuencial generada como CounterSignature de la firma a la que referencia.
     *
     * @param xmlSignatureType firma secuencial generada.
     * @param signParams parámetros de la firma.
     * @param resultAddXAdES resultado de los sellos añadidos.
     * @param signCounter índice de la firma.
     * @param sDoc documento firmado.
     * @throws Exception
     */
    public static ResultInfo composeAndStoreCounterSignature(SignatureType xmlSignatureType,
            ParamsSignXAdESInfo signParams, ResultAddXAdES resultAddXAdES, int signCounter, SignedDoc sDoc)
            throws Exception {

        //Obtenemos ahora los reference de la firma generada
        ReferenceType xmlReferenceType = null;
        // The loop stops at the first CountersignedSignature reference. If none exists it leaves
        // the last reference in place, so the type is tested again after the loop before the URI
        // is used.
        for (int i = 0; i < xmlSignatureType.getSignedInfo().getReference().size(); i++) {

            xmlReferenceType = (ReferenceType) (xmlSignatureType.getSignedInfo().getReference().get(i));

            if (xmlReferenceType.getType().equals("http://uri.etsi.org/01903#CountersignedSignature")) {
                break;
            }
        }

        //Buscamos el reference de tipo CounterSignature (firma anidada)
        if (!xmlReferenceType.getType().equals("http://uri.etsi.org/01903#CountersignedSignature")) {
            log.writeTrace(10,
                    "La Firma Secuencial Anidada No tenia ningun reference de tipo CounterSignature");
            // A sequential signature without a CountersignedSignature reference cannot be nested
            // and gives XMLCOMPONENT_SIG_FSANCS.
            return new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_SIG_FSANCS",
                    Util.getMesssage("XMLCOMPONENT_SIG_FSANCS"));
        }

        //Obtenemos el id de la firma anidada.
        String idNode = xmlReferenceType.getURI().substring(xmlReferenceType.getURI().indexOf('#') + 1);

        //Mostramos el id del nodo...
        log.writeTrace(30, "idNode: " + idNode);

        //localizar firma asociada al CounterSignature
        SignatureType sigCanonical = sDoc.getSignatureBySigValId(idNode);
        // The id is the text after the first '#' of the reference URI. For "#abc" it is "abc"; a
        // URI without '#' is used whole, because indexOf gives -1 and the substring starts at 0.
        // getSignatureBySigValId resolves it to the countersigned (parent) signature.
        if (sigCanonical == null) {
            log.writeTrace(10,
                    "Firma Referenciada por la Firma enveloped CounterSig No Encontrada");
            return new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_SIG_FRFCSNE",
                    Util.getMesssage("XMLCOMPONENT_SIG_FRFCSNE"));
        }

        //Si es de tipo XAdES-A añadimos los campos.
        if (signParams.getSignSubType().intValue() == 11) {
            // Subtype 11 (XAdES-A) adds archive fields to the parent signature before the new
            // signature is nested inside it.
            XAdESUpdates.addXAdESA(sigCanonical, false, resultAddXAdES, signCounter, sDoc, signParams.getDataType());
        }

        //###########CREAMOS UN NODO CON LA ESTRUCTURA CORRECTA PARA INSERTAR EN LA FIRMA PADRE###########
        List resultInserted = null;
        // The version-specific helper nests the new signature into the parent's CounterSignature
        // structure. It returns a list whose last element, as text, is the fragment inserted into
        // the DOM below.
        if(10L == signParams.getDataType().longValue()){
            resultInserted = XAdESServer132.addSignatureToCounterSignature(sigCanonical, xmlSignatureType);
        }else {
            resultInserted = XAdESServer122.addSignatureToCounterSignature(sigCanonical, xmlSignatureType);
        }
        //##################################################################################################

        Document document = sDoc.getOriginalDocument();

        //Obtener el node por id de la firma asociada al CounterSignature
        Node sigNode = XMLUtil.getNodeById(document, sigCanonical.getId());
        // The parent must also exist as a DOM node in the original document, because the fragment
        // is inserted there rather than into the JAXB model.
        if (sigNode == null) {
            log.writeTrace(10,
                    "Firma Referenciada por la Firma enveloped CounterSig No Encontrada como Nodo en el documento original");
            return new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_SIG_FRFCSNEN",
                    Util.getMesssage("XMLCOMPONENT_SIG_FRFCSNEN"));
        }

        //insertar el node del CounterSignature en la firma
        //localizando los qualifyingProperties dentro de esta firma, localizando sus UnsignedProperties, y estos ultimos su UnsignedSignatureProperties.
        String prefixXades = sDoc.getPrefixXades() + (sDoc.getPrefixXades().equals("") ? "" : ":");
        // These lists cover the whole document, not just this signature, so each search below
        // keeps only the element contained in the parent's node.
        NodeList nlQualifyingProperties = document.getElementsByTagName(prefixXades + "QualifyingProperties");
        NodeList nlUnsignedProperties = document.getElementsByTagName(prefixXades + "UnsignedProperties");
        NodeList nlUnsignedSignatureProperties = document.getElementsByTagName(prefixXades + "UnsignedSignatureProperties");
        boolean encontrado = false;

        //Remarcar el qualifyingProperties asociado a la signature Node.
        Node qualifyingProperties = null;
        // When no item lies inside the signature node, the loop ends on the last item, which is
        // why the guard also checks encontrado.
        for (int i = 0; i < nlQualifyingProperties.getLength(); i++) {

            //Comprobar que el qualifyingProperties cuelgue de la firma a la que pertenece.
            qualifyingProperties = nlQualifyingProperties.item(i);
            if (XMLUtil.isNodeContained(qualifyingProperties, sigNode)) {
                log.writeTrace(30,
                        "Encontrado las qualifyingProperties de la firma a sustituir");
                encontrado = true;
                break;
            }
        }

        if (qualifyingProperties == null || !encontrado || !XMLUtil.isNodeContained(qualifyingProperties, sigNode)) {
            log.writeTrace(10,
                    "Firma Referenciada por la Firma enveloped CounterSig Sin QualifyingProps");
            return new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_SIG_FRFCSSQ",
                    Util.getMesssage("XMLCOMPONENT_SIG_FRFCSSQ"));
        }



        // Namespace declaration for the XAdES prefix. For prefix "xades" and namespace N it is
        // xmlns:xades="N"; an empty prefix gives xmlns="N".
        String nsPrefixU = "xmlns" + (sDoc.getPrefixXades().equals("") ? "" : ":") + sDoc.getPrefixXades() + "=\"" + sDoc.getNsPrefixXades() + "\"";

        //Remarcar el UnsignedProperties asociado a la firma correspondiente del qualifyingProperties remarcado.
        Node unsignedProperties = null;
        encontrado = false;
        // This loop runs up to the QualifyingProperties count but reads the UnsignedProperties
        // list. A DOM NodeList returns null for indexes past its end.
        for (int i = 0; i < nlQualifyingProperties.getLength(); i++) {

            //Comprobar que el UnsignedProperties cuelga del qualifyingProperties.
            unsignedProperties = nlUnsignedProperties.item(i);
            if (XMLUtil.isNodeContained(unsignedProperties, qualifyingProperties)) {
                log.writeTrace(30,
                        "Encontrado las UnsignedProperties de la firma a sustituir");
                encontrado = true;
                break;
            }
        }

        //En caso de que no venga los UnsignedProperties hay que añadir el Node.
        if (unsignedProperties == null || !encontrado || !XMLUtil.isNodeContained(unsignedProperties, qualifyingProperties)) {
            //Necesario añadir los UnsignedProperties
            String unsignedSignature = "<" + prefixXades + "UnsignedProperties " + nsPrefixU + "/>";

            // An empty UnsignedProperties element carrying the namespace declaration is appended.
            // The list is then fetched again and searched the same way, so the new element becomes
            // the insertion target.
            XMLUtil.appendFragmentToNode(document, qualifyingProperties, unsignedSignature);

            nlUnsignedProperties = document.getElementsByTagName(prefixXades + "UnsignedProperties");
            for (int i = 0; i < nlQualifyingProperties.getLength(); i++) {

                //Comprobar que el UnsignedProperties cuelga del qualifyingProperties.
                unsignedProperties = nlUnsignedProperties.item(i);
                if (XMLUtil.isNodeContained(unsignedProperties, qualifyingProperties)) {
                    log.writeTrace(30,
                            "Encontrado las UnsignedProperties de la firma a sustituir");
                    break;
                }
            }

        }

        //Remarcar el UnsignedSignatureProperties dentro del UnsignedProperties
        Node unsignedSignatureProperties = null;
        encontrado = false;
        // Same containment search one level deeper: the UnsignedSignatureProperties under the
        // chosen UnsignedProperties.
        for (int i = 0; i < nlQualifyingProperties.getLength(); i++) {

            //Comprobar que el UnsignedSignatureProperties cuelga del UnsignedProperties.
            unsignedSignatureProperties = nlUnsignedSignatureProperties.item(i);
            if (XMLUtil.isNodeContained(unsignedSignatureProperties, unsignedProperties)) {
                log.writeTrace(30,
                        "Encontrado las UnsignedSignatureProperties de la firma a sustituir");
                encontrado = true;
                break;
            }
        }

        //En caso de que no venga los UnsignedSignatureProperties hay que añadir el Node.
        if (unsignedSignatureProperties == null || encontrado == false || !XMLUtil.isNodeContained(unsignedSignatureProperties, unsignedProperties)) {
            //Necesario añadir los UnsignedSignatureProperties
            String unsignedSignature = "<" + prefixXades + "UnsignedSignatureProperties " + nsPrefixU + "/>";

            // If missing, an empty UnsignedSignatureProperties element is added the same way and
            // searched for again.
            XMLUtil.appendFragmentToNode(document, unsignedProperties, unsignedSignature);

            nlUnsignedSignatureProperties = document.getElementsByTagName(prefixXades + "UnsignedSignatureProperties");
            for (int i = 0; i < nlQualifyingProperties.getLength(); i++) {

                //Comprobar que el UnsignedSignatureProperties cuelga del UnsignedProperties.
                unsignedSignatureProperties = nlUnsignedSignatureProperties.item(i);
                if (XMLUtil.isNodeContained(unsignedSignatureProperties, unsignedProperties)) {
                    log.writeTrace(30,
                            "Encontrado las UnsignedSignatureProperties de la firma a sustituir");
                    break;
                }
            }
        }

        //Obtenemos el valor a insertar
        String dataInserted = resultInserted.get(resultInserted.size() - 1).toString();
        // The start tag of the fragment is the text up to the first '>'. If it lacks the namespace
        // declaration, the declaration is placed before that '>'. Example:
        // "<xades:CounterSignature>…" becomes "<xades:CounterSignature xmlns:xades="N">…".
        String filterDataInserted = dataInserted.substring(0, dataInserted.indexOf(">"));

        //Si la firma no tiene declarado el namespace se le agrega.
        if (filterDataInserted.indexOf(nsPrefixU) < 0) {
            dataInserted = dataInserted.replaceFirst(">", " " + nsPrefixU + ">");
        }


        log.writeTrace(30,"Tras generar data a insertar (CS) para la ultima firma, dataInserted: " + dataInserted);
        
        //Insertamos el valor en el documento

        document = XMLUtil.insertFragmentToNode((Document) document, unsignedSignatureProperties, dataInserted);
        // insertFragmentToNode returns the document, which is stored back so later serialization
        // of the SignedDoc includes the countersignature.
        sDoc.setOriginalDocument(document);

        // Returned on success. Each failure above returns a ResultInfo with its own code instead
        // of throwing, although exceptions from the helpers do propagate.
        return new ResultInfo();
    }

    /**
     * Añadir archivetimestamp a la firma. Devuelve el xml procesado.
     *
     * @param signedData - xml a procesar.
     * @return objeto ResultRestampingAdESInfo con el resultado del proceso.
     */
    public ResultRestampingAdESInfo addArchiveTimeStamp(byte[] signedData, long dataType) {
        // Runs in a fixed order: input checks, parsing, a subtype of at least 8, a full
        // verification, stamping of every signature, serialization, and a second verification of
        // the output. Each failure returns at once with a code.
        log.writeTrace(30, "Entrando en addArchiveTimeStamp");
        ResultRestampingAdESInfo resultArchiveTimeStamp = new ResultRestampingAdESInfo();
        resultArchiveTimeStamp.setResultInfo(new ResultInfo(false, "", ""));

        // Null input is rejected with XMLCOMPONENT_RAA_SDN before any parsing.
        if (signedData == null) {
            log.writeTrace(10,
                    "Error en datos firmados, SignedData Nulo");
            resultArchiveTimeStamp.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_RAA_SDN",
                    Util.getMesssage("XMLCOMPONENT_RAA_SDN")));
            return (resultArchiveTimeStamp);
        }

        // Only data types 5 and 10 are accepted for archive stamping; for example data type 3
        // gives XMLCOMPONENT_ATS_FNV.
        if (dataType != 5L
                && dataType != 10L) {
            log.writeTrace(10,
                    "El formato de firma no es el adecuado para añadir un Sello de tiempo de Archivo");
            resultArchiveTimeStamp.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_ATS_FNV",
                    Util.getMesssage("XMLCOMPONENT_ATS_FNV")));
            return (resultArchiveTimeStamp);
        }

        SignedDoc oSignedDoc = null;

        try {
            // Parses the bytes into a SignedDoc for the given data type. Both parse exception
            // types map to the same XMLCOMPONENT_RAA_ECSD code, with the exception message
            // appended.
            SAXDigiDocFactory xadesFactory = new SAXDigiDocFactory(true);
            oSignedDoc = xadesFactory.readSignedDoc(signedData, dataType, null);
        } catch (DigiDocException e) {
            log.writeTrace(10,
                    "Error construyendo SignedDoc " + e.getMessage());
            log.writeTrace(10, TBSException.getStackTrace(e));
            resultArchiveTimeStamp.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_RAA_ECSD",
                    Util.getMesssage("XMLCOMPONENT_RAA_ECSD")
                    + ": " + e.getMessage()));
            return (resultArchiveTimeStamp);
        } catch (JAXBException e) {
            log.writeTrace(10,
                    "Error construyendo SignedDoc " + e.getMessage());
            log.writeTrace(10, TBSException.getStackTrace(e));
            resultArchiveTimeStamp.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_RAA_ECSD",
                    Util.getMesssage("XMLCOMPONENT_RAA_ECSD")
                    + ": " + e.getMessage()));
            return (resultArchiveTimeStamp);
        }

        // A parse that returns no document is treated the same as null input.
        if (oSignedDoc == null) {
            log.writeTrace(10,
                    "Error en datos firmados, SignedData Nulo");
            resultArchiveTimeStamp.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_RAA_SDN",
                    Util.getMesssage("XMLCOMPONENT_RAA_SDN")));
            return (resultArchiveTimeStamp);
        }

        //Obtenemos el XAdES Subtype.
        int nXAdESSubType = oSignedDoc.getXadesSubType();
        //El subtipo tiene que venir igual o superior a XAdES-X (XLONG).
        if (nXAdESSubType < 8) {
            // Documents below subtype 8 are rejected. The number replaces <SUB_TYPE> in the
            // message, so subtype 5 produces "5" there.
            log.writeTrace(10,
                    "El subtipo de la firma (" + nXAdESSubType + ") no es suficiente");
            resultArchiveTimeStamp.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_CATS_STI",
                    Util.getMesssage("XMLCOMPONENT_CATS_STI").replaceAll("<SUB_TYPE>", Integer.toString(nXAdESSubType))));
            return (resultArchiveTimeStamp);
        }

        //Antes de proceder a añadir el timestamp verificamos que la firma es correcta.
        ResultVerifyInfoSet resultVerifyInfo = verifySignedData(signedData, dataType);
        // The verification set is attached before its error check, so a failed check still gives
        // the caller the detailed results.
        resultArchiveTimeStamp.setResultVerifyInfoSet(resultVerifyInfo);

        if (resultVerifyInfo.getResultInfo().getError()) {
            log.writeTrace(10,
                    "La verificación realizada antes de proceder a realizar el resellado no es correcta");

            resultArchiveTimeStamp.setResultInfo(resultVerifyInfo.getResultInfo());
            return (resultArchiveTimeStamp);
        }

        //Se procede a resellar aplicando las rutinas para sello tipo "ARCHIVE".
        ResultGenerateTimeStampInfoSet stampSet = addArchiveTimeStamps(oSignedDoc, dataType);
        // A stamping failure returns that error; stamps already written for earlier signatures
        // stay in the DOM but are not serialized.
        if (stampSet.getResultInfo().getError()) {
            resultArchiveTimeStamp.setResultInfo(stampSet.getResultInfo());
            return (resultArchiveTimeStamp);
        }

        //Obtenemos los datos en bruto.
        byte[] outputData = null;
        try {
            // Serialization starts at the root element of the changed original document and uses
            // the document encoding.
            outputData = XMLUtil.nodeToBytesExactly(
                    oSignedDoc.getOriginalDocument().getDocumentElement(), oSignedDoc.getEncoding());
        } catch (IOException e) {
            log.writeTrace(10,
                    "Error generando Datos " + e.getMessage());
            log.writeTrace(30, TBSException.getStackTrace(e));
            resultArchiveTimeStamp.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_AATS_ECSD",
                    Util.getMesssage("XMLCOMPONENT_AATS_ECSD")
                    + ": " + e.getMessage()));
            return (resultArchiveTimeStamp);
        }

        //Una vez resellada se vuelve a verificar la firma.
        resultVerifyInfo = verifySignedData(outputData, dataType);
        // The second verification runs on the stamped bytes and replaces the earlier verification
        // set in the result.
        resultArchiveTimeStamp.setResultVerifyInfoSet(resultVerifyInfo);

        if (resultVerifyInfo.getResultInfo().getError()) {
            log.writeTrace(10,
                    "La verificación realizada después de añadir el sello AdES-A no es correcta. Revise los resultados de la verificación");

            resultArchiveTimeStamp.setResultInfo(resultVerifyInfo.getResultInfo());
            return (resultArchiveTimeStamp);
        }

        //Se devuelve el array de resultados con los sellos aplicados y que corresponden (si es el caso) a cada firma.
        ResultRestampingAdESInfo resultRTS = new ResultRestampingAdESInfo();
        // Success is returned in a new result object holding the stamp set, the Base64 of the
        // stamped bytes and a non-error ResultInfo.
        resultRTS.setResultGenerateTimeStampInfoSet(stampSet);
        resultRTS.setRestampedSignatureEncodedInBase64(BASE64Encoder.encode(outputData));
        resultRTS.setResultInfo(new ResultInfo(false, "", ""));

        log.writeTrace(30, "Saliendo de addArchiveTimeStamp");

        return (resultRTS);
    }

    /**
     * Verifies with revocation checking of the signer and its path, time stamp verification and
     * caches ignored. Integrity checking is off and no non-repudiation record is made. A new
     * verifier is created on each call.
     */
    private ResultVerifyInfoSet verifySignedData(byte[] signedData, long dataType) {

        //Parámetros de verificación de la firma.
        ParamsVerifyXAdESInfo paramsVerifyXAdESInfo = new ParamsVerifyXAdESInfo();
        paramsVerifyXAdESInfo.setDataInDEREncoding(signedData);
        paramsVerifyXAdESInfo.setDataType(dataType);
        paramsVerifyXAdESInfo.setRegisterOperationInNonRepudiation(false);
        paramsVerifyXAdESInfo.setIgnoreVerificationCaches(true);
        paramsVerifyXAdESInfo.setCheckRevocation(true);
        paramsVerifyXAdESInfo.setCheckIntegrity(false);
        paramsVerifyXAdESInfo.setVerifyCertPathRevocation(true);
        paramsVerifyXAdESInfo.setVerifyTimeStamp(true);

        //Verificamos la firma.
        ResultVerifyInfoSet resultVerifyInfo = null;
        XAdESServerVerifier xadesServerVerifier = null;
        try {
            xadesServerVerifier = new XAdESServerVerifier(xmlComponent);
            resultVerifyInfo = xadesServerVerifier.verifyXAdES(paramsVerifyXAdESInfo, false);
        } catch (Exception e) {
            log.writeTrace(10, "La verificación ha generado un error");
            resultVerifyInfo = new ResultVerifyInfoSet();
            resultVerifyInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_RAA_VNC3",
                    Util.getMesssage("XMLCOMPONENT_RAA_VNC3")));
            return (resultVerifyInfo);
        }

        if (resultVerifyInfo == null) {
            resultVerifyInfo = new ResultVerifyInfoSet();
            resultVerifyInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_RAA_VNC3",
                    Util.getMesssage("XMLCOMPONENT_RAA_VNC3")));
            return (resultVerifyInfo);
        }
        // An error in the overall result is returned as it is, without the per-signature check.
        if (resultVerifyInfo.getResultInfo().getError()) {
            return (resultVerifyInfo);
        }

        // Even when the overall result has no error, the per-signature check can report one; its
        // ResultInfo then replaces the set's.
        ResultInfo verifyTimeStamp = Util.isAllSignaturesOKInResultVerifyInfoSet(resultVerifyInfo);
        if (verifyTimeStamp.getError()) {
            resultVerifyInfo.setResultInfo(verifyTimeStamp);
        }

        return (resultVerifyInfo);
    }


    /**
     * Genera un sello de archivo (XAdES-A) por cada una de las firmas del documento, inserta los datos añadidos
     * en el documento original y registra el sello en el conjunto de sellos de cada firma.
     * @param sigDoc documento de firmas.
     */
    private static ResultGenerateTimeStampInfoSet addArchiveTimeStamps(SignedDoc sigDoc, long dataType) {

        // Adds one archive stamp to each signature in document order and records it both in the
        // DOM and in that signature's stamp set.
        log.writeTrace(30,
                "Entrando en addArchiveTimeStamp");

        ResultGenerateTimeStampInfoSet resultGenerateTimeStampInfoSet = new ResultGenerateTimeStampInfoSet();

        // One stamp set per signature, index i matching signature i, each starting empty.
        int nSigAdded = sigDoc.countSignatures();
        ResultAddXAdES resultAddXAdes = new ResultAddXAdES(sigDoc, null, null);
        resultAddXAdes.setRemoteSignatureStampInfoSetArray(new RemoteSignatureStampInfoSet[nSigAdded]);

        for (int i = 0; i < resultAddXAdes.getRemoteSignatureStampInfoSetArray().length; i++) {
            resultAddXAdes.getRemoteSignatureStampInfoSetArray()[i] = new RemoteSignatureStampInfoSet();
        }

        ArrayList resultGenerateTimeStampInfos = new ArrayList();
        // The subtype is read before addXAdESA changes the signature. That earlier value is the
        // starting point for getAddedDataFromInputSubTypeToOutputSubType, which returns the data
        // needed to move the signature to subtype 11.
        for (int i = 0; i < nSigAdded; i++) {
            SignatureType sig = (SignatureType) sigDoc.getSignature(i);
            int nSigArcSubType = -1;
            if(10L == dataType){
                nSigArcSubType = sigDoc.getSignatureSubType132(sig);
            }else{
                nSigArcSubType = sigDoc.getSignatureSubType122(sig);
            }

            // addXAdESA gets index i so it works with the stamp set of this signature.
            ResultGenerateTimeStampInfo ahora = XAdESUpdates.addXAdESA(sig, false, resultAddXAdes, i, sigDoc, dataType);
            String s = XAdESUpdates.getAddedDataFromInputSubTypeToOutputSubType(sig, nSigArcSubType, 11, sigDoc, dataType);

            try {
                // The added data is written into the original DOM. The first failure returns an
                // error at once, and insertions made for earlier signatures stay in the DOM.
                sigDoc.insertDataToOriginalDoc(sigDoc, sigDoc.getOriginalDocument(), s, sig);
            } catch (Exception e) {
                log.writeTrace(10,
                        "Error Añadiendo sellos de archivo " + e.getMessage());
                log.writeTrace(30, TBSException.getStackTrace(e));
                resultGenerateTimeStampInfoSet.setResultInfo(new ResultInfo(Boolean.TRUE,
                        "XMLCOMPONENT_AATS_XEX",
                        Util.getMesssage("XMLCOMPONENT_AATS_XEX")
                        + ": " + e.getMessage()));
                return (resultGenerateTimeStampInfoSet);
            }

            //Agregamos al array para posteriormente añadirlo.
            resultGenerateTimeStampInfos.add(ahora);
        }

        //Añadimos los sellos de tiempo a la firma.
        for (int h= 0; h < resultAddXAdes.getRemoteSignatureStampInfoSetArray().length; h++){
            // Each signature's set grows by one XADES-A entry. Its order equals the set's previous
            // length: a set holding 2 stamps gets a new one with order 2 at index 2. Entry h is
            // read from the list built in the loop above, in the same signature order.
            SignatureStampInfo signatureStampInfo = new SignatureStampInfo(((ResultGenerateTimeStampInfo)
                    resultGenerateTimeStampInfos.get(h)).getResultVerifyTimeStampInfo());
            signatureStampInfo.setOrder(resultAddXAdes.getRemoteSignatureStampInfoSetArray()[h].getArray().length);
            signatureStampInfo.setTipo("XADES-A");
            //Debe pertenecer a RemoteSignatureStampInfoSet.
            SignatureStampInfo[] signatureStampInfoAux = resultAddXAdes.getRemoteSignatureStampInfoSetArray()[h].getArray();
            SignatureStampInfo[] signatureStampInfoAuxToAdd = new SignatureStampInfo[    signatureStampInfoAux.length + 1];
            System.arraycopy(signatureStampInfoAux, 0, signatureStampInfoAuxToAdd, 0, signatureStampInfoAux.length);
            signatureStampInfoAuxToAdd[signatureStampInfoAux.length] = signatureStampInfo;
            resultAddXAdes.getRemoteSignatureStampInfoSetArray()[h].setArray(signatureStampInfoAuxToAdd);
        }
        
        // The returned set is rebuilt from the collected results and marked as having no error.
        resultGenerateTimeStampInfoSet = new ResultGenerateTimeStampInfoSet(resultGenerateTimeStampInfos);
        resultGenerateTimeStampInfoSet.setResultInfo(new ResultInfo(false));
        resultAddXAdes.setResultGenerateTimeStampInfoSet(resultGenerateTimeStampInfoSet);
        resultAddXAdes.setSigDoc(sigDoc);
        log.writeTrace(30,
                "Saliendo de addArchiveTimeStamp");

        return (resultAddXAdes.getResultGenerateTimeStampInfoSet());
    }

    /**
     * Keeps a non-empty SignedDoc encoding. Otherwise it reads the encoding from the first
     * available source in this order: the XML to sign, the signed document stream, signed DER
     * data, then the DER data, each with "UTF-8" as fallback. The value is stored in the
     * SignedDoc, so later calls return it directly.
     */
    private static String resolveEncoding(InputStream docXMLToSign, InputStream inSignedDoc,
            ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo, SignedDoc sDoc) {
        if (sDoc.getEncoding() == null || sDoc.getEncoding().equals("")) {

            String encoding = "";

            if (docXMLToSign != null) {
                encoding = XMLUtil.getEncoding(docXMLToSign, "UTF-8");
            } else if (inSignedDoc != null) {
                log.writeTrace(20, "DIMES ya firmado");
                encoding = XMLUtil.getEncoding(inSignedDoc, "UTF-8");
            } else if (paramsSignXAdESParsedInfo.getSignedDataInDEREncoding() != null
                    && paramsSignXAdESParsedInfo.getSignedDataInDEREncoding().length > 0) {
                if (paramsSignXAdESParsedInfo.getSignedDataInDEREncoding() != null) {
                    encoding = XMLUtil.getEncoding(paramsSignXAdESParsedInfo.getSignedDataInDEREncoding(), "UTF-8");
                }
            } else {
                encoding = XMLUtil.getEncoding(paramsSignXAdESParsedInfo.getDataInDEREncoding(), "UTF-8");
            }

            sDoc.setEncoding(encoding);
        }
        return sDoc.getEncoding();
    }

    /**
     * Passes the enveloped / detached internal build to the helper for the data type and returns
     * the signature it produces, which may be null.
     */
    private static SignatureType generateEnvelopedSignature(SignatureType xmlSignatureType, ParamsSignXAdESInfo paramsSignXAdESInfo,
            ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo, ResultAddXAdES resultAddXAdES, SignedDoc sDoc, DocumentBuilder db,
            X509Certificate[] signCerts, int indexSign, String encoding,
            ResultSignInfo resultSignInfo) throws Exception {
        SignatureType elementDoc = null;

        if (10L == paramsSignXAdESInfo.getDataType().longValue()) {
                elementDoc = XAdESServer132.generateATACHEDENVELOPED_OR_DETACHEDINTERNALSignatureType(
                        xmlSignatureType, paramsSignXAdESInfo,
                        paramsSignXAdESParsedInfo, resultAddXAdES, sDoc, db, signCerts, indexSign,
                        encoding, resultSignInfo);
        } else {
              elementDoc = XAdESServer122.generateATACHEDENVELOPED_OR_DETACHEDINTERNALSignatureType(
                    xmlSignatureType, paramsSignXAdESInfo,
                    paramsSignXAdESParsedInfo, resultAddXAdES, sDoc, db, signCerts, indexSign,
                    encoding, resultSignInfo);
        }

        return (elementDoc);
    }

    /**
     * Passes the enveloping / detached external build to the helper for the data type and returns
     * the resulting DOM document.
     */
    private static Document generateEnvelopingSignature(SignatureType xmlSignatureType, ParamsSignXAdESInfo paramsSignXAdESInfo,
            ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo, ResultAddXAdES resultAddXAdES, SignedDoc sDoc, DocumentBuilder db,
            X509Certificate[] signCerts, int indexSign, String encoding, ResultSignInfo resultSignInfo) throws Exception {

        Document document = null;
        if (10L == paramsSignXAdESInfo.getDataType().longValue()) {
                document = XAdESServer132.generateATACHEDENVELOPING_OR_DETACHEDEXTERNALSignatureType(
                        xmlSignatureType, paramsSignXAdESInfo, paramsSignXAdESParsedInfo, resultAddXAdES, sDoc, db ,signCerts, indexSign,
                        encoding,  resultSignInfo);
        } else {
             document = XAdESServer122.generateATACHEDENVELOPING_OR_DETACHEDEXTERNALSignatureType(
                    xmlSignatureType, paramsSignXAdESInfo, paramsSignXAdESParsedInfo, resultAddXAdES, sDoc, db ,signCerts, indexSign,
                    encoding, resultSignInfo);
        }

        return document;
    }  

    /**
     * Checks a signature over binary data. It must have no countersignatures and must have a
     * reference that is neither a CountersignedSignature nor a SignedProperties reference.
     * Failures are written to resultSignInfo; the parsed signature document is returned, or null
     * when countersignatures exist.
     */
    private static Document findSignatureObject(SignatureType xmlSignatureType, ParamsSignXAdESInfo paramsSignXAdESInfo, SignedDoc sDoc, DocumentBuilder db,
            int indexSign, String encoding, ResultSignInfo resultSignInfo) throws Exception {
        Document doc = null;
        String prefixXMLSig = "";
        // The XMLDSig prefix gets a colon only when non-empty, so the Object search uses
        // "prefix:Object" or the bare name.
        if (sDoc.getPrefixXMLSig() != null && !sDoc.getPrefixXMLSig().equals("")) {
            prefixXMLSig = sDoc.getPrefixXMLSig() + ":";
        } else {
            prefixXMLSig = new String("");
        }
        List allCounterSignatures = null;
        if(10L == paramsSignXAdESInfo.getDataType().longValue()){
            allCounterSignatures = XAdESServer132.getArrayCounterSignature(xmlSignatureType);
        }else {
            allCounterSignatures = XAdESServer122.getArrayCounterSignature(xmlSignatureType);
        }
        // An empty or missing countersignature list marks this as the first signature; only then
        // is it serialized and searched.
        if (allCounterSignatures == null || allCounterSignatures.isEmpty()) { //Si es vacio es que es la primera firma en paralelo o secuencial.
            // de ENVELOPING se trata
            doc = XMLUtil.doInputSourceParse(db,
                    new ByteArrayInputStream(JaxbObjectWrapper.getBytes(new ObjectFactory().createSignature(xmlSignatureType),
                    ((SignatureTypeImpl) xmlSignatureType).getPrefixXMLDSig(),
                    ((SignatureTypeImpl) xmlSignatureType).getPrefixXades(), encoding, paramsSignXAdESInfo.getDataType())), encoding);
            NodeList node = doc.getElementsByTagName(prefixXMLSig + "Object");
            node.item(0);

            //***Encontrada referencia al object
            ReferenceType xmlReferenceType = null;
            // The loop ends on the first reference with no type, or with a type other than
            // CountersignedSignature and the SignedProperties namespace for this data type. If
            // there is none, the last reference is left in place and the test after the loop
            // records XMLCOMPONENT_SIG_INERO.
            for (int i = 0; i < sDoc.getSignature(indexSign).getSignedInfo().getReference().size(); i++) {
                xmlReferenceType = (ReferenceType) sDoc.getSignature(indexSign).getSignedInfo().getReference().get(i);
                if (xmlReferenceType.getType() == null
                        || (xmlReferenceType.getType() != null
                        && (!xmlReferenceType.getType().equals("http://uri.etsi.org/01903#CountersignedSignature")
                        && (!xmlReferenceType.getType().equals(XMLUtil.getXAdESSPEtsiNamespace(paramsSignXAdESInfo.getDataType())))))) {
                    //Se ignoran las referencias CounterSignature y SignedProperties.
                    log.writeTrace(30, "Encontrada referencia al object");
                    break;
                }
            }

            if (!(xmlReferenceType != null && (xmlReferenceType.getType() == null
                    || (!xmlReferenceType.getType().equals("http://uri.etsi.org/01903#CountersignedSignature")
                    && !xmlReferenceType.getType().equals(XMLUtil.getXAdESSPEtsiNamespace(paramsSignXAdESInfo.getDataType())))))) {
                log.writeTrace(10,
                        "Incompatibilidad: No Encontrada Referencia al Object. (1)");
                resultSignInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                        "XMLCOMPONENT_SIG_INERO",
                        Util.getMesssage("XMLCOMPONENT_SIG_INERO")));
            }
        } else {
            // A signature that already has countersignatures cannot be the enveloping first
            // signature, so XMLCOMPONENT_SIG_PFNE is recorded.
            log.writeTrace(10,
                    "La primera firma generada en Secuencial o la única en paralelo (ENVELOPING) debe ser no Enveloped");
            resultSignInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_SIG_PFNE",
                    Util.getMesssage("XMLCOMPONENT_SIG_PFNE")));
        }
        return doc;
    }

    /**
     * Builds the output text for a sequential request. index is the number of signatures present
     * before this call: for 3 signatures and 1 signer it is 2. A positive index means the new
     * countersignature is merged into the original DOM and serialized from its first child.
     * Otherwise the first signature is written out directly (non-enveloped) or imported into the
     * document (enveloped).
     */
    private String appendSignatureToDocument(ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo, ParamsSignXAdESInfo paramsSignXAdESInfo, SignedDoc sDoc, X509Certificate[] signCerts) throws SAXException, IOException, ParserConfigurationException {
        //sDoc añadimos signatureType
        String strSigned;
        SignatureType sig = sDoc.getSignature(0);
        int index = sDoc.countSignatures() - signCerts.length;
        if (index > 0) {                         
            appendCounterSignature(sDoc, signCerts, paramsSignXAdESInfo.getDataType());

            strSigned = XMLUtil.nodeToStringExactly(sDoc.getOriginalDocument().getFirstChild());
        } else {
            // Sign types other than 0 and 2 are written as the signature element alone, using its
            // own prefixes and the document encoding.
            if (paramsSignXAdESParsedInfo.getSignType().intValue() != 0
                    && paramsSignXAdESParsedInfo.getSignType().intValue() != 2) {
                //Firmas no enveloped...
                strSigned = JaxbObjectWrapper.toString(new ObjectFactory().createSignature(sig), ((SignatureTypeImpl) sig).getPrefixXMLDSig(),
                        ((SignatureTypeImpl) sig).getPrefixXades(), sDoc.getEncoding(), paramsSignXAdESInfo.getDataType());
            } else {
                //Firmas enveloped...
                Document docSig = XMLUtil.getDOMParser().parse(
                        new ByteArrayInputStream(
                        JaxbObjectWrapper.getBytes(new ObjectFactory().createSignature(sig),
                        ((SignatureTypeImpl) sig).getPrefixXMLDSig(), ((SignatureTypeImpl) sig).getPrefixXades(),
                        sDoc.getEncoding(), paramsSignXAdESInfo.getDataType())));

                // Enveloped signatures are imported into the original document and appended to the
                // first requested parent node, or to the document's first child when no parent was
                // given; the whole document is then serialized.
                Node node = sDoc.getOriginalDocument().importNode(docSig.getFirstChild(), true);
                if (paramsSignXAdESParsedInfo.getParentNodeToInsert() != null
                        && paramsSignXAdESParsedInfo.getParentNodeToInsert().length > 0) {
                    paramsSignXAdESParsedInfo.getParentNodeToInsert()[0].appendChild(node);
                } else {
                    sDoc.getOriginalDocument().getFirstChild().appendChild(node);
                }
                strSigned = XMLUtil.nodeToStringExactly(sDoc.getOriginalDocument());

            }
        }
        return strSigned;
    }

    /**
     * Places each signature added in this call into the original DOM, then serializes the whole
     * document. Signature i sits at index count - signers + i; with 5 signatures and 2 signers
     * these are 3 and 4.
     */
    private static String appendParallelSignatures(ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo, ParamsSignXAdESInfo paramsSignXAdESInfo,
            SignedDoc sDoc, X509Certificate[] signCerts) throws SAXException, IOException, ParserConfigurationException,
            TransformerException {
        String strSigned;
        for (int i = 0; i < signCerts.length; i++) {
            int index = sDoc.countSignatures() - signCerts.length + i;
            SignatureType sig = sDoc.getSignature(index);
            Document docSig = XMLUtil.getDOMParser().parse(new ByteArrayInputStream(JaxbObjectWrapper.getBytes(
                    new ObjectFactory().createSignature(sig), ((SignatureTypeImpl) sig).getPrefixXMLDSig(), ((SignatureTypeImpl) sig).getPrefixXades(),
                    sDoc.getEncoding(), paramsSignXAdESInfo.getDataType())));
            // An element already carrying the signature's id is replaced in place, so the document
            // does not end up with two elements of the same id.
            if (XMLUtil.getElementById(sDoc.getOriginalDocument(), sig.getId()) != null) {  //Existe la firma
                XMLUtil.replaceNodeById(sDoc.getOriginalDocument(), docSig.getFirstChild(), sig.getId());
            } else {
                Node node = sDoc.getOriginalDocument().importNode(docSig.getFirstChild(), true);
                if (paramsSignXAdESParsedInfo.getParentNodeToInsert() != null
                        && paramsSignXAdESParsedInfo.getParentNodeToInsert().length > 0) {
                    // Parent nodes match signers one to one only when both counts are equal;
                    // otherwise every new signature goes under the first parent node.
                    if (paramsSignXAdESParsedInfo.getParentNodeToInsert().length == signCerts.length) {
                        paramsSignXAdESParsedInfo.getParentNodeToInsert()[i].appendChild(node);
                    } else {
                        paramsSignXAdESParsedInfo.getParentNodeToInsert()[0].appendChild(node);
                    }
                } else {
                    sDoc.getOriginalDocument().getFirstChild().appendChild(node);
                }
            }
        }
        strSigned = XMLUtil.nodeToStringExactly(sDoc.getOriginalDocument());
        return strSigned;
    }

    /**
     * Checks the subtype of the signatures just added against the requested subtype; a requested
     * value of 0 or less skips the check. Each mismatch overwrites resultSignInfo's info, so after
     * several mismatches only the last one remains.
     */
    private static ResultSignInfo checkSignatureSubTypes(ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo, ParamsSignXAdESInfo paramsSignXAdESInfo,
            SignedDoc sDoc, SignatureType sig, X509Certificate[] signCerts,
            int index, ResultSignInfo resultSignInfo) {
        //Comprobar que las firmas añadidas tienen el subtipo requerido.
        if (paramsSignXAdESParsedInfo.getSignSubType().intValue() > 0) {
            int nSigSubType = 0;
            // For XAdES-A (11) the canonical signature must reach exactly 11. The remaining new
            // signatures, from index + 1 on, need 9 or more. Example: 2 signers starting at index
            // 3 check the canonical signature and then signature 4.
            if (paramsSignXAdESParsedInfo.getSignSubType().intValue() == 11) {
                //La primera debe dar XADES-A
                if (10L == paramsSignXAdESInfo.getDataType().longValue()) {
                    nSigSubType = sDoc.getSignatureSubType132(sig);
                } else {
                    nSigSubType = sDoc.getSignatureSubType122(sig);
                }
                if (nSigSubType != paramsSignXAdESParsedInfo.getSignSubType().intValue()) {
                    resultSignInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                            "XMLCOMPONENT_SIG_SUBT1",
                            Util.getMesssage("XMLCOMPONENT_SIG_SUBT1") + " " + nSigSubType));
                    log.writeTrace(10,
                            "1 El subtipo requerido XADES_A no coincide con el de la primera firma devuelta " + nSigSubType);
                } else {
                    //Las demás...
                    for (int i = 1; i < signCerts.length; i++) {
                        //Obtenemos el valor de la firma para cada firma.
                        if (10L == paramsSignXAdESInfo.getDataType().longValue()) {
                            nSigSubType = sDoc.getSignatureSubType132(sDoc.getSignature(i + index));
                        } else {
                            nSigSubType = sDoc.getSignatureSubType122(sDoc.getSignature(i + index));
                        }
                        //A cada firma que se ha hecho
                        if (nSigSubType < 9) {
                            resultSignInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                                    "XMLCOMPONENT_SIG_SUBT2",
                                    Util.getMesssage("XMLCOMPONENT_SIG_SUBT2") + " "
                                    + Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(sDoc.getXadesSubType())));
                            log.writeTrace(10,
                                    "El subtipo requerido XADES_XLONGTYPE1 no coincide con el devuelto "
                                    + Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(sDoc.getXadesSubType()));
                        }
                    }
                }
            } else {
                //Todas las firmas tienen que ser del subtipo requerido.
                for (int i = 0; i < signCerts.length; i++) {
                    //Obtenemos el valor de la firma para cada firma.
                    if (10L == paramsSignXAdESInfo.getDataType().longValue()) {
                        nSigSubType = sDoc.getSignatureSubType132(sDoc.getSignature(i + index));
                    } else {
                        nSigSubType = sDoc.getSignatureSubType122(sDoc.getSignature(i + index));
                    }
                    log.writeTrace(30,
                            "subtipo Requerido: " + paramsSignXAdESParsedInfo.getSignSubType());
                    log.writeTrace(30,
                            "subtipo Conseguido: " + nSigSubType);
                    //SI EL SOLICITADO ES EL XADES_XLONGTYPE
                    if (paramsSignXAdESParsedInfo.getSignSubType().intValue() == 8
                            && nSigSubType != 9
                            && nSigSubType != 10) {
                        //Si pidió el genérico y da uno concreto, no hay problema.
                        log.writeTrace(10, "XADES XLONG que no es ni tipo 1 ni tipo 2");
                        resultSignInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                                "XMLCOMPONENT_SIG_SUBT3",
                                Util.getMesssage("XMLCOMPONENT_SIG_SUBT3").
                                replaceAll("<REQ_SUB_TYPE>",
                                Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(paramsSignXAdESParsedInfo.getSignSubType().
                                intValue())).replaceAll("<RESULT_SUB_TYPE>",
                                Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(sDoc.getXadesSubType()))));
                        log.writeTrace(10,
                                "3 El subtipo requerido "
                                + Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(paramsSignXAdESParsedInfo.getSignSubType().intValue())
                                + " no coincide con el devuelto " + Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(sDoc.getXadesSubType()));
                    } else if (paramsSignXAdESParsedInfo.getSignSubType().intValue() != 8
                            && nSigSubType != paramsSignXAdESParsedInfo.getSignSubType().intValue()) {
                        //SI ES DISTINTO DE GENÉRICO...
                        log.writeTrace(10, "Tipos distintos: ");
                        log.writeTrace(10,
                                "subtipo Requerido: " + paramsSignXAdESParsedInfo.getSignSubType());
                        log.writeTrace(10,
                                "subtipo Conseguido: " + nSigSubType);
                        resultSignInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                                "XMLCOMPONENT_SIG_SUBT3",
                                Util.getMesssage("XMLCOMPONENT_SIG_SUBT3").
                                replaceAll("<REQ_SUB_TYPE>",
                                Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(paramsSignXAdESParsedInfo.getSignSubType().
                                intValue())).replaceAll("<RESULT_SUB_TYPE>",
                                Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(sDoc.getXadesSubType()))));
                        log.writeTrace(10,
                                "3 El subtipo requerido "
                                + Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(paramsSignXAdESParsedInfo.getSignSubType().intValue())
                                + " no coincide con el devuelto " + Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(sDoc.getXadesSubType()));
                    }
                }
            }
        }
        return resultSignInfo;
    }

    /**
     * Serializes a signature with its countersignatures through the helper for the data type. The
     * DataFile only supplies the codepage.
     */
    private static String updateSignatureWithCounterSignature(ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo, ParamsSignXAdESInfo paramsSignXAdESInfo,
            SignedDoc sDoc, SignatureType sig, String encoding) throws JAXBException, IOException, DigiDocException {
        DataFile df = new DataFile();
        df.setCodepage(encoding);
        String strAux;
        if(10L == paramsSignXAdESInfo.getDataType().longValue()){
            strAux = XAdESServer132.updateSignatureWithCS(paramsSignXAdESParsedInfo, paramsSignXAdESInfo, df, sDoc,
                            sig, encoding);
        }else{
            strAux = XAdESServer122.updateSignatureWithCS(paramsSignXAdESParsedInfo, paramsSignXAdESInfo, df, sDoc,
                            sig, encoding);
        }
        return strAux;
    }
   
    /**
     * Returns a parser or null. On failure it writes XMLCOMPONENT_SIG_NGD into the given result,
     * which callers check instead of catching an exception.
     */
    private static DocumentBuilder createDocumentBuilder(ResultSignInfo resultSignInfo) {
        DocumentBuilder db = null;
        try {
            db = XMLUtil.getDOMParser();
        } catch (ParserConfigurationException e) {
            resultSignInfo.setResultInfo(new ResultInfo(Boolean.TRUE,
                    "XMLCOMPONENT_SIG_NGD",
                    Util.getMesssage("XMLCOMPONENT_SIG_NGD")));
            log.writeTrace(10,
                    "No se ha podido generar el DocumentBuilder xml: " + TBSException.getStackTrace(e));
        }
        return db;
    }

    /**
     * Creates a new first signature and then countersigns it once for each further signer. Each
     * signer uses its own certificate list, key and revocation response at the same index.
     */
    private ResultSignInfo generateSignatures(ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo, SignedDoc sDoc, ResultAddXAdES resultAddXAdES, X509Certificate[] signCerts, PrivateKey[] privateKeys, ResultVerifyCertInfo[] serverRevocationResponses, boolean boolVerify, String idNode) throws Exception {
        ResultSignInfo resultSignInfo = null;
        ParamsXAdESDataObjectFormatInfo[] paramsDataObjectFormatInfo = paramsSignXAdESParsedInfo.getDataObjectFormatInfo();
        for (int i = 0; i < signCerts.length; i++) {
            ArrayList arrayCertsToInsert = getCertificatesToInsert(signCerts[i],
                    paramsSignXAdESParsedInfo.getAttachedCertPathLength().intValue());
            if (i == 0) {
                //***Primera Firma: podemos enveloped o no enveloped***
                //La clave es obtener los namespaces que se quieren definir.
                Hashtable hierarchyNamespaces = null;
                // Namespaces in scope at the chosen parent node are gathered only when XPath
                // targets were given, so the new signature can declare the same prefixes as its
                // position in the document.
                if(paramsSignXAdESParsedInfo.getXPathsSignatureTargets() != null && paramsSignXAdESParsedInfo.getXPathsSignatureTargets().length >0){
                    hierarchyNamespaces = XMLUtil.getHierachyNamespaces(sDoc.getOriginalDocument(),
                                                                    paramsSignXAdESParsedInfo.getParentNodeToInsert()[i]);
                }
                resultSignInfo = sDoc.generateSignature(paramsSignXAdESParsedInfo,
                        arrayCertsToInsert, signCerts[i], privateKeys[i], serverRevocationResponses[i],
                        false, null, hierarchyNamespaces, resultAddXAdES, i, boolVerify, idNode);

                if (resultSignInfo.getResultInfo().getError()) {
                    break;
                }
            } else {

                //***Siguiente(s) firma(s): añadir COUNTERSIGNATURES***
                //Los DataObjectFormat solo se incluyen en la primera firma.
                paramsSignXAdESParsedInfo.setDataObjectFormatInfo(null);
                // Later signers are made as countersignatures (flag true) and reuse the prefix
                // table of the last signature. The data object formats are cleared first, so only
                // the first signature carries them.
                resultSignInfo = sDoc.generateSignature(paramsSignXAdESParsedInfo,
                        arrayCertsToInsert, signCerts[i], privateKeys[i], serverRevocationResponses[i],
                        true, null, ((SignatureTypeImpl) sDoc.getLastSignature()).getPrefixNamespaceHashtable(),
                        resultAddXAdES, i, boolVerify, idNode);

                if (resultSignInfo.getResultInfo().getError()) {
                    break;
                }
            }
        }
        // The caller's data object formats are restored after the loop ends or breaks, since the
        // parsed parameters are reused later in sign.
        paramsSignXAdESParsedInfo.setDataObjectFormatInfo(paramsDataObjectFormatInfo);
        return resultSignInfo;
    }

    /**
     * Every signature here is made as a countersignature (flag true). The first targets the
     * document's top-level signatures; each later one targets the signature made just before it.
     */
    private ResultSignInfo generateSequentialSignatures(ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo, SignedDoc sDoc, ResultAddXAdES resultAddXAdES, X509Certificate[] signCerts, PrivateKey[] privateKeys, ResultVerifyCertInfo[] serverRevocationResponses, boolean boolVerify, String idNode) throws Exception {
        ResultSignInfo resultSignInfo = null;
        for (int i = 0; i < signCerts.length; i++) {
            ArrayList arrayCertsToInsert = getCertificatesToInsert(signCerts[i],
                    paramsSignXAdESParsedInfo.getAttachedCertPathLength().intValue());
            if (i == 0) {
                //***Primera Firma: podemos enveloped o no enveloped***
                ArrayList topSignature = sDoc.getTopSignatures();
                Hashtable hierarchyNamespaces = null;
                // A missing top-signature list is treated as empty; in that case no namespace
                // table is collected for the first signer.
                if (topSignature != null) {
                    log.writeTrace(30, "HierarchyNamespace: TopSignatures: " + topSignature.size());
                } else {
                    topSignature = new ArrayList();
                    log.writeTrace(30,
                            "HierarchyNamespace: TopSignatures: 0");
                }
                // With several top signatures, namespaces come from the first requested parent
                // node. With exactly one, they come from that signature's own node, looked up by
                // id.
                if (topSignature.size() > 1 && paramsSignXAdESParsedInfo.getParentNodeToInsert() != null) {
                    log.writeTrace(30, "HierarchyNamespace: a");
                    hierarchyNamespaces = XMLUtil.getHierachyNamespaces(sDoc.getOriginalDocument(),
                            paramsSignXAdESParsedInfo.getParentNodeToInsert()[0]);
                } else if (topSignature.size() == 1) {
                    log.writeTrace(30,
                            "HierarchyNamespace: b");
                    Node nodeFirmaPadre = XMLUtil.getNodeById(sDoc.getOriginalDocument(), ((SignatureType) topSignature.get(0)).getId());
                    hierarchyNamespaces = XMLUtil.getHierachyNamespaces(sDoc.getOriginalDocument(), nodeFirmaPadre);
                }
                log.writeTrace(30, "HierarchyNamespace: c");
                resultSignInfo = sDoc.generateSignature(paramsSignXAdESParsedInfo,
                        arrayCertsToInsert, signCerts[i], privateKeys[i], serverRevocationResponses[i],
                        true, topSignature, hierarchyNamespaces, resultAddXAdES, i, boolVerify, idNode);
                if (resultSignInfo.getResultInfo().getError()) {
                    break;
                }

            } else {
                //***Siguiente(s) firma(s): añadir COUNTERSIGNATURES***
                Node nodeFirmaPadre = sDoc.getOriginalDocument().getElementById(
                        ((SignatureTypeImpl) sDoc.getLastSignature()).getId());
                Hashtable hierarchyNamespaces = null;
                if (nodeFirmaPadre != null) {
                    hierarchyNamespaces = XMLUtil.getHierachyNamespaces(sDoc.getOriginalDocument(),
                            nodeFirmaPadre.getParentNode());
                }
                resultSignInfo = sDoc.generateSignature(paramsSignXAdESParsedInfo,
                        arrayCertsToInsert, signCerts[i], privateKeys[i], serverRevocationResponses[i],
                        true, null, hierarchyNamespaces, resultAddXAdES, i, boolVerify, idNode);

                if (resultSignInfo.getResultInfo().getError()) {
                    break;
                }
            }
        }
        return resultSignInfo;
    }

    /**
     * Creates independent signatures, one per signer, none of them a countersignature. Each may
     * use its own parent node for namespace context.
     */
    private ResultSignInfo generateParallelSignatures(ParamsSignXAdESParsedInfo paramsSignXAdESParsedInfo, SignedDoc sDoc, ResultAddXAdES resultAddXAdES, X509Certificate[] signCerts, PrivateKey[] privateKeys, ResultVerifyCertInfo[] serverRevocationResponses, boolean boolVerify, String idNode) throws Exception {
        ResultSignInfo resultSignInfo = null;
        for (int i = 0; i < signCerts.length; i++) {
            ArrayList arrayCertsToInsert = getCertificatesToInsert(signCerts[i],
                    paramsSignXAdESParsedInfo.getAttachedCertPathLength().intValue());
            //***Todas las firmas enveloped o no (según se pida, mezclando incluso tipos de firma (NonEnveloped, Enveloped)***
            //La clave es obtener los namespaces que se quieren definir.
            Hashtable hierarchyNamespaces = null;
            // With XPath targets, signer i uses parent node i when the counts of parents and
            // signers are equal, and parent node 0 otherwise. Example: 3 signers and 1 parent all
            // use parent 0.
            if(paramsSignXAdESParsedInfo.getXPathsSignatureTargets() != null && paramsSignXAdESParsedInfo.getXPathsSignatureTargets().length >0){
                hierarchyNamespaces = XMLUtil.getHierachyNamespaces(sDoc.getOriginalDocument(),
                        paramsSignXAdESParsedInfo.getParentNodeToInsert()[
                        paramsSignXAdESParsedInfo.getParentNodeToInsert().length == signCerts.length ? i : 0]);
            }
            resultSignInfo = sDoc.generateSignature(paramsSignXAdESParsedInfo,
                    arrayCertsToInsert, signCerts[i], privateKeys[i], serverRevocationResponses[i],
                    false, null, hierarchyNamespaces, resultAddXAdES, i, boolVerify, idNode);

            if (resultSignInfo.getResultInfo().getError()) {
                break;
            }
        }
        return resultSignInfo;
    }
}
