/*
 * Verifies XML digital signatures on the server and reports, for each signature, its certificate
 * data, verification state and any timestamp found. verifyXMLDSig decodes the input, parses it
 * into an XMLDSigData, and then walks the nesting levels one by one: verifySignaturesInternal
 * checks certificates, status, revocation and signature values, searchSignatureTimeStamps verifies
 * embedded timestamps, buildResultVerifyInfoSet turns the recorded states into results, and
 * parseNestedSignature moves to the signed content when that content is itself a Signature.
 * XMLDSigData is the shared state: the checks write each signature's state, certificate, date and
 * CRL into it by index, and the result builder reads them back. The per-signature certificate
 * results must line up one to one with the signatures, or the level is reported as an error.
 * addTimeStampToSignature is a separate entry point that is gated by XMLComponent.isXAdESTAllowed.
 */
package selnezo.libs.com.quarenia.xmlcomponent.xmldsig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.RemoteSignatureStampInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.SignatureStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultSignatureWithTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonCertValidationUtilities;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.Name;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import selnezo.libs.com.quarenia.xmlcomponent.XMLComponent;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.XMLCheckSignatureException;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.XMLComponentException;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.BasicText;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLCanonicalizer;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.XMLDsigDalFactory;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.XMLDsigDAL;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo;
import selnezo.libs.com.quarenia.xmlcomponent.util.XMLCertValidationUtilities;
import selnezo.libs.com.quarenia.xmlcomponent.util.XMLUtilProperties;
import selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util.ResultAddXMLDSig;
import selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util.XMLDSigData;
import selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util.XMLDSigParamsChecker;

public class XMLDSigServerVerifier {

    /**
     * One static logger is shared by all instances. Trace levels follow the pattern used
     * throughout: 10 for errors, 20 for entry and exit, 30 for detail.
     */
    private static Log log = UtilLogs.getLog(XMLDSigServerVerifier.class);
    /**
     * Set once by the constructor and never null afterwards. It is handed to
     * XMLDSigData.getInstance when the top-level document and each nested level are parsed.
     */
    private XMLComponent xmlComponent = null;

    /**
     * @param xmlComp The XMLComponent instance used by the verifier
     */
    public XMLDSigServerVerifier(XMLComponent xmlComp) {
        // A null component is rejected up front with a level 10 trace and an
        // XMLComponentException, so that the later parsing calls always receive a component.
        if (xmlComp == null) {
            log.writeTrace(10, "El componente XML no se ha inicializado");
            throw new XMLComponentException("XMLDSigServerVerifier: El componente XML no se ha inicializado");
        } else {
            xmlComponent = xmlComp;
        }
    }

    /**
     * Returns a ResultVerifyInfoSet whose ResultInfo signals parameter, parsing or level errors.
     * The outcome for each signature is carried in the entries of its list. checkStatus is passed
     * on unchanged to the certificate status check of every level.
     */
    public ResultVerifyInfoSet verifyXMLDSig(ParamsVerifyInfo pvi, boolean checkStatus) throws Exception {
        log.writeTrace(20, "Entrando en verifyXMLDSig");

        ResultInfo ri = null;
        ResultVerifyCertInfoSet rvcis = null;
        ResultAddXMLDSig resultAddXMLDSig = null;
        // Leading processing instructions are taken out before the parameters are wrapped and are
        // kept for later. An empty array means there were none, and the length check further down
        // depends on that.
        byte[] headerProcessingInstruction = XMLUtil.extractHeaderProcessingInstructionsAndRemoveIt(null, pvi);

        // The wrapper is built only after the extraction call, so it is created from the
        // parameters as they stand after that call.
        ParamsVerifyXmlInfo pvxi = new ParamsVerifyXmlInfo(pvi);

        ResultVerifyInfoSet rvis = new ResultVerifyInfoSet();
        // If the parameter check fails, its ResultInfo is returned on an otherwise empty result
        // set and no parsing is done.
        if ((ri = XMLDSigParamsChecker.checkVerifyParams(pvxi)).getError()) {
            rvis.setResultInfo(ri);
            return rvis;
        }
        // The encoding is detected from the input bytes, with UTF-8 as the default. The same value
        // is used again to decode the saved header and to build the default XML declaration at the
        // end.
        String docEncoding = XMLUtil.getEncoding(pvxi.getDataInDEREncoding(), "UTF-8");
        log.writeTrace(30, "Se utiliza encoding: " + docEncoding);
        String strXml;
        try {
            // If the JVM does not support the detected encoding name, the method returns the
            // XMLCOMPONENT_CSP_ENC error instead of throwing.
            strXml = new String(pvxi.getDataInDEREncoding(), docEncoding);
        } catch (UnsupportedEncodingException e) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_ENC"));
            rvis.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CSP_ENC", Util.getMesssage("XMLCOMPONENT_CSP_ENC")));
            return rvis;
        }
        // The decoded text goes through XMLUtil.toWSSecurity before it is parsed.
        // parseNestedSignature applies the same step to each nested level.
        String xmlStr = XMLUtil.toWSSecurity(strXml);
        XMLDSigData xdsXml = null;
        // The originally signed data is passed along so that detached content is available when
        // the top-level signatures are checked.
        xdsXml = XMLDSigData.getInstance(xmlStr, xmlComponent, pvxi.getOriginallySignedData());
        log.writeTrace(30, "Despues de parsear el XML recibido como parametro.");
        // A null instance or one that carries an error ResultInfo is reported as the single error
        // XMLCOMPONENT_VSGS_EPX.
        if ((xdsXml == null) || ((xdsXml.getResultInfo() != null) && (xdsXml.getResultInfo().getError()))) {
            rvis.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_VSGS_EPX", Util.getMesssage("XMLCOMPONENT_VSGS_EPX")));
            return rvis;
        } else {
            // The loop variable starts at the top level and is replaced by the nested level on
            // each pass. xdsXml keeps the top level because the final canonical output is built
            // from it.
            XMLDSigData xdsXmlMultiSign = xdsXml;
            ArrayList arrayLResultVerifyInfo = new ArrayList();
            // Levels are counted from 1. Only level 1 may trigger the subtype update inside
            // verifySignaturesInternal.
            int numberLevel = 1;
            // Holds the first level that reports an error, so a later successful level cannot hide
            // it. For example, if level 1 fails and level 2 passes, the final ResultInfo is the
            // one from level 1.
            ResultInfo levelErrorInfo = null;

            while (xdsXmlMultiSign != null) {

                // This call writes states, certificates and dates into xdsXmlMultiSign, and
                // buildResultVerifyInfoSet reads them back afterwards.
                rvcis = verifySignaturesInternal(pvxi, xdsXmlMultiSign, checkStatus, numberLevel);

                // Aqui el error es un error en los parametros, no en la verificacion;
                // el resultado de la verificacion viene en el ResultVerifyInfoSet.
                if (rvcis.getResultInfo().getError()) {
                    log.writeTrace(10, "Error en la verificacion del XMLDSigServer.");
                    rvis.setResultInfo(rvcis.getResultInfo());
                    return rvis;
                }

                // The level is serialized and parsed into a separate XMLDSigData, and the
                // timestamp search runs on that copy. Its array of stamp sets is therefore sized
                // by the copy's own signature count.
                String documento = XMLUtil.nodeToStringExactly(xdsXmlMultiSign.getDocument().getDocumentElement());
                XMLDSigData xdsXmlMultiSignTsCheck = XMLDSigData.getInstance(documento, xmlComponent);
                resultAddXMLDSig = new ResultAddXMLDSig(xdsXmlMultiSignTsCheck, null);
                // After this call each index has a stamp set. Signatures without a timestamp keep
                // an empty set, which buildResultVerifyInfoSet skips.
                searchSignatureTimeStamps(resultAddXMLDSig);

                // Estados despues de verificar
                rvis = buildResultVerifyInfoSet(xdsXmlMultiSign, pvxi.getDataType().intValue(), 0, rvcis, numberLevel, pvxi.getIncludeCerts().booleanValue(), resultAddXMLDSig.getRemoteSignatureStampInfoSetArray());
                // This level's results are appended to the running list, so the final list holds
                // level 1 entries first, then level 2, and so on. The signature format argument is
                // passed as 0.
                arrayLResultVerifyInfo.addAll(rvis.getArrayList());
                // Only the first error is kept. Later errors still end up in their own entries of
                // the list.
                if (levelErrorInfo == null && rvis.getResultInfo() != null && rvis.getResultInfo().getError()) {
                    levelErrorInfo = rvis.getResultInfo();
                }

                // A null return means there is no further level, and the loop ends.
                xdsXmlMultiSign = parseNestedSignature(xdsXmlMultiSign); // Nos quedamos con la firma a verificar en el siguiente nivel firma, si la hay
                // A nested level that fails to parse aborts the whole call with
                // XMLCOMPONENT_VSGS_EPX, and the results gathered from earlier levels are dropped.
                if (xdsXmlMultiSign != null && xdsXmlMultiSign.getResultInfo() != null && xdsXmlMultiSign.getResultInfo().getError()) {
                    rvis.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_VSGS_EPX", Util.getMesssage("XMLCOMPONENT_VSGS_EPX")));
                    return rvis;
                }
                numberLevel++;
            }
            // When no level reported an error, the ResultInfo of the last level processed is used.
            ri = (levelErrorInfo != null) ? levelErrorInfo : rvis.getResultInfo();
            // A new set is built from the entries of all levels, with the chosen ResultInfo
            // attached to it.
            rvis = new ResultVerifyInfoSet(arrayLResultVerifyInfo);
            rvis.setResultInfo(ri);
            // On error no canonical output is produced, so the returned set carries no updated
            // signature.
            if (rvis.getResultInfo().getError()) {
                return rvis;
            }
            // Canonicalizamos el documento firmado y lo codificamos en base64
            String signatureUpdated = XMLCanonicalizer.canonicalizeXML(
                    xdsXml.getDocument(), xdsXml.getDocument().getXmlEncoding());
            // Empty default-namespace declarations (xmlns="") are removed from the canonical text
            // before it is encoded.
            signatureUpdated = BasicText.replaceAllSubstring(signatureUpdated, "xmlns=\"\"", "", false, 0);
            // The encoding falls back to UTF-8 when there is no document or when it declares no
            // encoding.
            String encodingDocument = (xdsXml.getDocument() != null) ? xdsXml.getDocument().getXmlEncoding() : "UTF-8";
            encodingDocument = (encodingDocument != null) ? encodingDocument : "UTF-8";
            // The text is turned into bytes in the document's own encoding and then Base64
            // encoded.
            String signatureUpdatedB64 = BASE64Encoder.encode(signatureUpdated.getBytes(encodingDocument));
            String signatureUpdatedEncodedInBase64 = signatureUpdatedB64;
            if (signatureUpdatedB64.startsWith("<?")) {
                signatureUpdatedEncodedInBase64 = signatureUpdatedEncodedInBase64.substring(
                        signatureUpdatedEncodedInBase64.indexOf("<", 2), signatureUpdatedEncodedInBase64.length());
            }

            String signatureUpdatedDecodedInBase64 = "";
            // The saved processing instructions are decoded with docEncoding and placed in front.
            // When there are none, a declaration such as encoding="UTF-8" is built instead. The
            // combined text is used only for the trace log below.
            if (headerProcessingInstruction.length > 0) {
                signatureUpdatedDecodedInBase64 = (new String(headerProcessingInstruction, docEncoding)) + signatureUpdatedEncodedInBase64;
            } else {
                signatureUpdatedDecodedInBase64 = "<?xml version=\"1.0\" encoding=\"" + docEncoding + "\"?>" + signatureUpdatedEncodedInBase64;
            }
            log.writeTrace(20, "XMLDSig verificado: \n" + signatureUpdatedDecodedInBase64);

            // The caller receives the Base64 text without any header prefix.
            rvis.setSignatureUpdatedEncodedInBase64(signatureUpdatedEncodedInBase64);
        }
        log.writeTrace(20, "Saliendo de verifyXMLDSig");
        return rvis;
    }

    /**
     * Runs the same steps as the end of verifyXMLDSig: canonicalize, strip xmlns="", encode in the
     * document's encoding or UTF-8, and Base64 encode the result.
     */
    private static String getCanonicalBase64Data(XMLDSigData xdsXml) throws UnsupportedEncodingException {
        String signatureUpdated = XMLCanonicalizer.canonicalizeXML(
                xdsXml.getDocument(), xdsXml.getDocument().getXmlEncoding());
        signatureUpdated = BasicText.replaceAllSubstring(signatureUpdated, "xmlns=\"\"", "", false, 0);
        String encodingDocument = (xdsXml.getDocument() != null) ? xdsXml.getDocument().getXmlEncoding() : "UTF-8";
        encodingDocument = (encodingDocument != null) ? encodingDocument : "UTF-8";
        String signatureUpdatedB64 = BASE64Encoder.encode(signatureUpdated.getBytes(encodingDocument));
        return signatureUpdatedB64;
    }

    /**
     * Builds a DAL on each signature node. When the signature carries a timestamp, it verifies
     * that timestamp through the timestamp engine and stores the outcome as a one-element stamp
     * set at the same index of the array held by resultAddXMLDSig.
     */
    private static void searchSignatureTimeStamps(ResultAddXMLDSig resultAddXMLDSig) throws Exception {
        log.writeTrace(20, "Entrando en searchSignatureTimeStamps");

        Node nodoSignature = null;
        Properties prop = XMLUtilProperties.getXMLComponentProperties();

        RemoteSignatureStampInfoSet[] remoteSignatureStampInfoSetArray = resultAddXMLDSig.getRemoteSignatureStampInfoSetArray();
        //Si el Array no ha sido construido lo construimos con el número de firmas insertadas: 
        if ((remoteSignatureStampInfoSetArray == null) || (remoteSignatureStampInfoSetArray.length == 0)) {
            remoteSignatureStampInfoSetArray = new RemoteSignatureStampInfoSet[resultAddXMLDSig.getXmldSigData().numeroFirmas()];
            int i = 0;
            while (i < remoteSignatureStampInfoSetArray.length) {
                remoteSignatureStampInfoSetArray[i++] = new RemoteSignatureStampInfoSet();
            }
            resultAddXMLDSig.setRemoteSignatureStampInfoSetArray(remoteSignatureStampInfoSetArray);
        }
        // The signature count is read again here. It equals the array length only when the array
        // was built just above.
        int numeroFirmas = resultAddXMLDSig.getXmldSigData().numeroFirmas();
        ArrayList arraySignatureStampInfos;
        for (int i = 0; i < numeroFirmas; i++) {
            arraySignatureStampInfos = new ArrayList();
            RemoteSignatureStampInfoSet remoteSignatureStampInfoSet;
            //Obtenemos el DAL
            XMLDsigDAL xmlDsigDal = XMLDsigDalFactory.createXMLDsigDal(prop);
            log.writeTrace(20, "Antes de getDocument()");
            xmlDsigDal.obtainContext(resultAddXMLDSig.getXmldSigData().getDocument());
            log.writeTrace(20, "Antes de getSignature()");
            nodoSignature = (Node) resultAddXMLDSig.getXmldSigData().getSignature(i);
            // A null node is only logged, and setNode still receives it.
            if (nodoSignature == null) {
                log.writeTrace(20, "Node nulo");
            }
            xmlDsigDal.setNode(nodoSignature);
            ParamsVerifyTimeStampInfo paramsVerifyTimeStampInfo;
            SignatureStampInfo ti;
            if (xmlDsigDal.getTimestampB64() != null) {
                paramsVerifyTimeStampInfo = new ParamsVerifyTimeStampInfo();
                // The data checked against the timestamp is the canonicalized SignatureValue
                // element, Base64 encoded.
                paramsVerifyTimeStampInfo.setOriginalDataSentToTimeStampEncodedInBase64(BASE64Encoder.encode(xmlDsigDal.getSignatureValueTagCannonicalized()));
                paramsVerifyTimeStampInfo.setTimeStamp(xmlDsigDal.getTimestampB64());
                // Both the integrity check and the TSA client policy check are switched off for
                // this verification.
                paramsVerifyTimeStampInfo.setCheckIntegrity(false);
                paramsVerifyTimeStampInfo.setVerifyAgainstTsaClientPolicy(false);

                ResultVerifyTimeStampInfo rvti = XMLComponent.getTimeStampEngineIface().verifyTimeStampS(paramsVerifyTimeStampInfo);

                ti = new SignatureStampInfo(rvti);
                // Each signature gets at most one stamp, with order 0 and the type
                // XMLDSIG_WITH_TIMESTAMP.
                ti.setOrder(0);
                ti.setTipo("XMLDSIG_WITH_TIMESTAMP");

                arraySignatureStampInfos.add(ti);

                remoteSignatureStampInfoSet = new RemoteSignatureStampInfoSet();
                remoteSignatureStampInfoSet.setArray((SignatureStampInfo[]) arraySignatureStampInfos.toArray(
                        new SignatureStampInfo[arraySignatureStampInfos.size()]));
                // The set is written into the array held by resultAddXMLDSig. After the setup
                // above, that is the same array this method filled.
                resultAddXMLDSig.getRemoteSignatureStampInfoSetArray()[i] = remoteSignatureStampInfoSet;
            } else {
                log.writeTrace(30, "No se encuentra el Timestamp en esta firma.");
            }
        }
        log.writeTrace(20, "Saliendo de searchSignatureTimeStamps");
    }

    /**
     * Verifica las firmas de un nivel de un XMLDSig
     *
     * @return ResultVerifyCertInfoSet. El resultado de la verificación de los certificados
     */
    private ResultVerifyCertInfoSet verifySignaturesInternal(ParamsVerifyXmlInfo pvxi, XMLDSigData xdsXml, boolean checkStatus, int numberLevel) {
        // Everything is wrapped in a catch of Throwable, so failures in DAL, validation or parsing
        // calls come back as the XMLCOMPONENT_VXS_ERR result rather than as an exception. The work
        // runs in two passes. The first pass checks each signature's certificate, status and
        // revocation, and the second checks the signature values of those that passed.
        try {
            log.writeTrace(20, "Entrando en verificaFirmasInterno");
            int i = 0;
            ResultVerifyCertInfoSet rvcis = new ResultVerifyCertInfoSet();
            // Resultado de la verificación
            rvcis.setResultInfo(new ResultInfo(false, "", ""));
            ArrayList arrayLResultVerifyCertInfo = new ArrayList();

            ResultVerifyCertInfo rvci = null;
            /**
             * **************************************
             *
             * Comprobamos existencia de entidades definidas en los parámetros
             *
             ****************************************
             */
            log.writeTrace(20, "Comprobando existencia de entidades definidas en los datos enviados como parametro");
            ResultInfo ri = null;

            String strXml = null;
            try {
                // The full original input is decoded again, not this level's document, so the
                // entity check covers the whole input on every level.
                strXml = new String(pvxi.getDataInDEREncoding(), XMLUtil.getEncoding(pvxi.getDataInDEREncoding(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_ENC"));
                rvcis.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CSP_ENC", Util.getMesssage("XMLCOMPONENT_CSP_ENC")));
                return rvcis;
            }

            // An error from the entity check stops the level before any signature is examined.
            ri = XMLUtil.checkEALEntityXML(strXml);
            if (ri.getError()) {
                log.writeTrace(20, "Error en la comprobacion: " + ri.getMessage());
                rvcis.setResultInfo(ri);
                return rvcis;
            }

            // dalsOK and posOK are parallel vectors: the DAL at position k belongs to the
            // signature at index posOK[k]. Only signatures that passed the certificate, status and
            // revocation checks are added.
            Vector dalsOK = new Vector();
            Vector posOK = new Vector();
            int numeroFirmas = xdsXml.numeroFirmas();
            // This local holder has no document and one empty stamp set per signature. Its only
            // use is to be handed to addTimeStampIfRequired.
            ResultAddXMLDSig resultAddXMLDSig = new ResultAddXMLDSig(null, null);
            resultAddXMLDSig.setRemoteSignatureStampInfoSetArray(new RemoteSignatureStampInfoSet[numeroFirmas]);
            RemoteSignatureStampInfoSet remoteSignatureStampInfoSet;
            for (int j = 0; j < resultAddXMLDSig.getRemoteSignatureStampInfoSetArray().length; j++) {
                resultAddXMLDSig.getRemoteSignatureStampInfoSetArray()[j] = remoteSignatureStampInfoSet = new RemoteSignatureStampInfoSet();
            }
            log.writeTrace(20, "Numero de firmas: " + numeroFirmas);
            // ArrayList.add(i, x) needs the list to already hold i entries, so each earlier
            // signature must have added its certificate result. Otherwise the exception that is
            // thrown ends in the XMLCOMPONENT_VXS_ERR result.
            while (i < numeroFirmas) {
                // Signatures already marked invalid get an empty certificate result and are not
                // checked further.
                if (!xdsXml.isValidSignature(i)) {
                    arrayLResultVerifyCertInfo.add(i, new ResultVerifyCertInfo());
                    ri = new ResultInfo(false, "", "");
                } else {

                    /**
                     * **************************************
                     *
                     * Capturamos DAL
                     *
                     ****************************************
                     */
                    XMLDsigDAL xmlDsigDal = XMLDsigDalFactory.createXMLDsigDal(XMLUtilProperties.getXMLComponentProperties());
                    log.writeTrace(20, "Antes de getDocument()");
                    xmlDsigDal.obtainContext((Document) xdsXml.getDocument());
                    log.writeTrace(20, "Antes de getSignature()");
                    Node nodoSignature = (Node) xdsXml.getSignature(i);
                    if (nodoSignature == null) {
                        log.writeTrace(20, "Node nulo");
                    }
                    xmlDsigDal.setNode(nodoSignature);

                    /**
                     * **************************************
                     *
                     * Comprobamos la existencia de KeyInfo
                     *
                     ****************************************
                     */
                    if (!xmlDsigDal.existKeyInfo()) {
                        // A signature without KeyInfo gets state 12 and an empty certificate
                        // result, and the loop moves on to the next one.
                        xdsXml.setInvalidSignature(new Integer(12), i);
                        arrayLResultVerifyCertInfo.add(i, new ResultVerifyCertInfo());
                        log.writeTrace(30, "Firma sin KeyInfo, siguiente ...");
                        ri = new ResultInfo(false, "", "");
                    } else {
                        log.writeTrace(20, "Despues de mirar keyinfo");
                        // The signing date is recorded before the certificate lookup, so it
                        // appears in the results even for signatures that fail later.
                        xdsXml.setSignDate(xmlDsigDal.getSignatureDate(), i);
                        /**
                         * **************************************
                         *
                         * Comprobamos la existencia del Certificado. Si no está,
                         * utilizaremos nuestro buscador de certificados. (NO DE
                         * CRL'S)
                         *
                         ****************************************
                         */
                        X509Certificate cert = findCertificate(xmlDsigDal);
                        // When no certificate is found, state 10 is set both on the signature and
                        // inside its certificate result.
                        if (cert == null) {
                            log.writeTrace(30, "Certificado no encontrado, siguiente");
                            xdsXml.setInvalidSignature(new Integer(10), i);
                            rvci = new ResultVerifyCertInfo();
                            rvci.setState(new Integer[][]{{new Integer(10)}});
                            arrayLResultVerifyCertInfo.add(i, rvci);
                            ri = new ResultInfo(false, "", "");

                        } else {
                            // The stored certificate is read back later by the second pass and by
                            // buildResultVerifyInfoSet.
                            xdsXml.setCert(cert, i);

                            // This call checks the certificates at the validation date and records
                            // its result in the list at index i. A false return keeps the
                            // signature out of dalsOK.
                            boolean verifiedAllCertificates = XMLCertValidationUtilities.verifyCertsForVerify(xdsXml, cert, pvxi.getValidationDate(), arrayLResultVerifyCertInfo, i);
                            if (verifiedAllCertificates) {
                                // Certificado correcto, ahora comprobamos el estado del certificado
                                rvci = CommonCertValidationUtilities.verifyCertStatusForVerify(pvxi, checkStatus, cert, pvxi.getValidationDate());
                                log.writeTrace(30, "Tras verificar en el modulo X509Validator.");
                                // A null or failed status check is fatal for the whole level: ri
                                // becomes an error and the method returns below. Failures of a
                                // single signature instead leave ri without an error.
                                if (rvci == null) {
                                    log.writeTrace(10, "Error desconocido verificando los certificados.");
                                    ri = new ResultInfo(true, "XMLCOMPONENT_VFI_DVC", Util.getMesssage("XMLCOMPONENT_VFI_DVC"));

                                } else if (rvci.getResultInfo().getError()) {
                                    log.writeTrace(10, "Error verificando los certificados.");
                                    ri = rvci.getResultInfo();
                                } else {
                                    arrayLResultVerifyCertInfo.add(i, rvci);
                                    /**
                                     * **************************************
                                     *
                                     * Comprobación de últimas CRL.
                                     *
                                     ****************************************
                                     */
                                    boolean isRevocationOK = XMLCertValidationUtilities.checkRevocationResultForVerify(rvci, xdsXml, arrayLResultVerifyCertInfo, i);

                                    // Only signatures whose revocation check passes are queued for
                                    // the cryptographic check.
                                    if (isRevocationOK) {
                                        log.writeTrace(30, "Estado del certificado despues de validar todas las revocacion: LISTO");
                                        dalsOK.addElement(xmlDsigDal);
                                        posOK.addElement(new Integer(i));
                                    }

                                    // A CRL carried in the signature is stored on the data object
                                    // at the same index.
                                    if (xmlDsigDal.existCRL()) {
                                        xdsXml.setCRL(xmlDsigDal.getCRL(), i);
                                    }
                                    log.writeTrace(30, "TimeStampB64: " + xmlDsigDal.getTimestampB64());
                                    //Verifica los TimeStamps, si corresponde la validacion contra el servicio TSA
                                    if (pvxi.getVerifyTimeStamp()) {
                                        // When timestamp verification is requested, a failing
                                        // timestamp sets state 16 and a missing one sets state 17.
                                        // This happens whether or not the revocation check passed.
                                        if (xmlDsigDal.getTimestampB64() != null) {
                                            if (!xmlDsigDal.verifyTimeStamp()) {
                                                xdsXml.setInvalidSignature((new Integer(16)), i);
                                            }
                                        } else {
                                            log.writeTrace(30, "No se encuentra el Timestamp en esta firma.");
                                            xdsXml.setInvalidSignature(new Integer(17), i);
                                        }
                                    }
                                    ri = new ResultInfo(false, "", "");
                                }
                            } else {
                                // No está correcto. El estado de los certificados se ha
                                // recogido en el vector y pasamos a la siguiente firma
                                ri = new ResultInfo(false, "", "");
                            }
                        }
                    }
                }
                // An error ends the level at once. Otherwise the loop moves to the next index.
                if (ri.getError()) {
                    rvcis.setResultInfo(ri);
                    return rvcis;
                } else {
                    i++;
                }
            }

            log.writeTrace(30, "antes de verificar la firma");
            // Second pass. The DAL's own certificate is preferred, and the one stored at pos in
            // the first pass is the fallback.
            for (i = 0; i < dalsOK.size(); i++) {
                XMLDsigDAL xmlDsigDal = (XMLDsigDAL) dalsOK.elementAt(i);
                int pos = ((Integer) posOK.elementAt(i)).intValue();
                X509Certificate certificate = xmlDsigDal.getCertificate();
                if (certificate == null) {
                    certificate = xdsXml.getCert(pos);
                }
                if (certificate == null) {
                    // No hay certificado para verificar
                    xdsXml.setInvalidSignature(new Integer(10), pos);
                } else {
                    /**
                     * **************************************
                     *
                     * Realizamos la comprobación de la firma
                     *
                     ****************************************
                     */
                    if (pvxi.getUseDigestValue()) {
                        // With useDigestValue set, the originally signed data is handed over as a
                        // hash value. Otherwise, if present, it is handed over as detached
                        // content.
                        xmlDsigDal.setHashValue(pvxi.getOriginallySignedData());
                    } else if (pvxi.getOriginallySignedData() != null) {
                        // El buffer viene de dos (o máses) partes
                        xmlDsigDal.setDataDetached(pvxi.getOriginallySignedData());
                    }
                    // The flag passed to checkSignatureWithKeyInfo is the negation of
                    // checkIntegrity.
                    boolean b = xmlDsigDal.checkSignatureWithKeyInfo(!pvxi.getCheckIntegrity());
                    if (b == false) {
                        log.writeTrace(30, "FIRMA NO VALIDA");
                        xdsXml.setInvalidSignature(new Integer(1), pos);
                    } else {
                        // A null disable flag counts as false, so by default the signing time is
                        // checked against the validation date.
                        Date signingTime = xmlDsigDal.getSignatureDate();
                        boolean disableSigningTimeAttributeCheck = false;
                        if (pvxi.getDisableSigningTimeAttributeCheck() != null && pvxi.getDisableSigningTimeAttributeCheck()) {
                            disableSigningTimeAttributeCheck = true;
                        }
                        // A signing time that fails the date check sets state 24. A signature that
                        // passes has its certificate recorded as valid.
                        if (disableSigningTimeAttributeCheck == true || XMLUtil.validateDate(signingTime, pvxi.getValidationDate(), 2)) {
                            log.writeTrace(30, "FIRMA VALIDA");
                            xdsXml.setValidCertificate(certificate, pos);
                        } else {
                            xdsXml.setInvalidSignature(new Integer(24), pos);
                        }
                    }
                }
            }

            // Se sube la firma al subtipo si esta bien verificada y procede.
            if ((numberLevel == 1) && pvxi.getSubtypeToUpdate().intValue() != 0) {
                log.writeTrace(20, "La verificacion de la firma  ha sido correcta, se procede a subirla al subtipo: " + pvxi.getSubtypeToUpdate());
                addTimeStampIfRequired(xdsXml, dalsOK, pvxi.getSubtypeToUpdate(), resultAddXMLDSig); // Añadimos el timestamp si es necesario
            }

            log.writeTrace(20, "Saliendo de verificaFirmasInterno.");
            // The certificate result list is attached only on this path. Every early return sends
            // back just a ResultInfo.
            rvcis.setArrayList(arrayLResultVerifyCertInfo);
            return rvcis;
        } catch (Throwable th) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_VXS_ERR"));
            ResultVerifyCertInfoSet rvcis = new ResultVerifyCertInfoSet();
            rvcis.setResultInfo(new ResultInfo(true,
                    "XMLCOMPONENT_VXS_ERR",
                    Util.getMesssage("XMLCOMPONENT_VXS_ERR")));
            return rvcis;
        }
    }

    /**
     * Runs the same steps as one iteration of the second pass in verifySignaturesInternal, for
     * entry llave of the parallel vectors, and returns true only when the signature value and the
     * signing-time check both pass.
     */
    private static boolean verifySignatureValue(ParamsVerifyXmlInfo pvxi, XMLDSigData xdsXml, Vector dalsOK, Vector posOK, int llave) throws XMLCheckSignatureException, Throwable {
        boolean b;
        XMLDsigDAL xmlDsigDal = (XMLDsigDAL) dalsOK.elementAt(llave);
        int pos = ((Integer) posOK.elementAt(llave)).intValue();
        X509Certificate certificate = xmlDsigDal.getCertificate();
        if (certificate == null) {
            certificate = xdsXml.getCert(pos);
        }
        if (certificate == null) {
            // No hay certificado para verificar
            xdsXml.setInvalidSignature(new Integer(10), pos);
            return (false);
        } else {
            /**
             * **************************************
             *
             * Realizamos la comprobación de la firma
             *
             ****************************************
             */
            if (pvxi.getUseDigestValue()) {
                xmlDsigDal.setHashValue(pvxi.getOriginallySignedData());
            } else if (pvxi.getOriginallySignedData() != null) {
                // El buffer viene de dos (o máses) partes
                xmlDsigDal.setDataDetached(pvxi.getOriginallySignedData());
            }
            b = xmlDsigDal.checkSignatureWithKeyInfo(!pvxi.getCheckIntegrity());
            if (b == false) {
                log.writeTrace(30, "FIRMA NO VALIDA");
                xdsXml.setInvalidSignature(new Integer(1), pos);
                return false;
            } else {
                Date signingTime = xmlDsigDal.getSignatureDate();
                boolean disableSigningTimeAttributeCheck = false;
                if (pvxi.getDisableSigningTimeAttributeCheck() != null && pvxi.getDisableSigningTimeAttributeCheck()) {
                    disableSigningTimeAttributeCheck = true;
                }
                if (disableSigningTimeAttributeCheck == true || XMLUtil.validateDate(signingTime, pvxi.getValidationDate(), 2)) {
                    log.writeTrace(30, "FIRMA VALIDA");
                    xdsXml.setValidCertificate(certificate, pos);
                    return true;
                } else {
                    xdsXml.setInvalidSignature(new Integer(24), pos);
                    return false;
                }
            }
        }
    }

    /**
     * Runs the first-pass checks of verifySignaturesInternal for signature i, taking
     * ParamsVerifyInfo. Unlike that loop, it adds no certificate result for signatures that are
     * already invalid or that lack KeyInfo.
     */
    private ResultInfo verifySingleSignature(
            ParamsVerifyInfo pvi,
            XMLDSigData xdsXml,
            ArrayList arrayLResultVerifyCertInfo,
            Vector dalsOK,
            Vector posOK,
            int i,
            boolean checkStatus) throws Throwable {

        ResultInfo ri;
        if (!xdsXml.isValidSignature(i)) {
            ri = new ResultInfo(false, "", "");
        } else {

            XMLDsigDAL xmlDsigDal = XMLDsigDalFactory.createXMLDsigDal(XMLUtilProperties.getXMLComponentProperties());
            log.writeTrace(20, "Antes de getDocument()");
            xmlDsigDal.obtainContext((Document) xdsXml.getDocument());
            log.writeTrace(20, "Antes de getSignature()");
            Node nodoSignature = (Node) xdsXml.getSignature(i);
            if (nodoSignature == null) {
                log.writeTrace(20, "Node nulo");
            }
            xmlDsigDal.setNode(nodoSignature);

            /**
             * **************************************
             *
             * Comprobamos la existencia de KeyInfo
             *
             ****************************************
             */
            if (!xmlDsigDal.existKeyInfo()) {
                // Only the state is set here, and no entry is added to arrayLResultVerifyCertInfo.
                xdsXml.setInvalidSignature(new Integer(12), i);
                log.writeTrace(30, "Firma sin KeyInfo, siguiente ...");
                ri = new ResultInfo(false, "", "");
            } else {
                log.writeTrace(20, "Despues de mirar keyinfo");
                xdsXml.setSignDate(xmlDsigDal.getSignatureDate(), i);
                /**
                 * **************************************
                 *
                 * Comprobamos la existencia del Certificado. Si no está,
                 * utilizaremos nuestro buscador de certificados. (NO DE CRL'S)
                 *
                 ****************************************
                 */
                X509Certificate cert = findCertificate(xmlDsigDal);
                if (cert == null) {
                    log.writeTrace(30, "Certificado no encontrado, siguiente");
                    xdsXml.setInvalidSignature(new Integer(10), i);
                    ResultVerifyCertInfo rvci = new ResultVerifyCertInfo();
                    rvci.setState(new Integer[][]{{new Integer(10)}});
                    arrayLResultVerifyCertInfo.add(i, rvci);
                    ri = new ResultInfo(false, "", "");

                } else {
                    xdsXml.setCert(cert, i);
                    boolean verifiedAllCertificates = XMLCertValidationUtilities.verifyCertsForVerify(xdsXml, cert, pvi.getValidationDate(), arrayLResultVerifyCertInfo, i);

                    if (verifiedAllCertificates) {
                        // Certificado correcto, ahora comprobamos el estado del certificado
                        ResultVerifyCertInfo rvci = CommonCertValidationUtilities.verifyCertStatusForVerify(pvi, checkStatus, cert, pvi.getValidationDate());
                        log.writeTrace(30, "Tras verificar en el modulo X509Validator.");
                        // As in verifySignaturesInternal, a null or failed status check is
                        // returned as an error ResultInfo.
                        if (rvci == null) {
                            log.writeTrace(10, "Error desconocido verificando los certificados.");
                            ri = new ResultInfo(true, "XMLCOMPONENT_VFI_DVC", Util.getMesssage("XMLCOMPONENT_VFI_DVC"));

                        } else if (rvci.getResultInfo().getError()) {
                            log.writeTrace(10, "Error verificando los certificados.");
                            ri = rvci.getResultInfo();
                        } else {
                            arrayLResultVerifyCertInfo.add(i, rvci);
                            /**
                             * **************************************
                             *
                             * Comprobación de últimas CRL.
                             *
                             ****************************************
                             */
                            boolean isRevocationOK = XMLCertValidationUtilities.checkRevocationResultForVerify(rvci, xdsXml, arrayLResultVerifyCertInfo, i);

                            // The signature is queued for the value check only when its revocation
                            // check passes.
                            if (isRevocationOK) {
                                log.writeTrace(30, "Estado del certificado despues de validar todas las revocacion: LISTO");
                                dalsOK.addElement(xmlDsigDal);
                                posOK.addElement(new Integer(i));

                            }

                            if (xmlDsigDal.existCRL()) {
                                xdsXml.setCRL(xmlDsigDal.getCRL(), i);
                            }
                            log.writeTrace(30, "TimeStampB64: " + xmlDsigDal.getTimestampB64());
                            //Verifica los TimeStamps, si corresponde la validacion contra el servicio TSA
                            if (pvi.getVerifyTimeStamp()) {
                                if (xmlDsigDal.getTimestampB64() != null) {
                                    if (!xmlDsigDal.verifyTimeStamp()) {
                                        xdsXml.setInvalidSignature((new Integer(16)), i);
                                    }
                                } else {
                                    log.writeTrace(30, "No se encuentra el Timestamp en esta firma.");
                                    xdsXml.setInvalidSignature(new Integer(17), i);
                                }
                            }
                            ri = new ResultInfo(false, "", "");
                        }
                    } else {
                        // No está correcto. El estado de los certificados se ha
                        // recogido en el vector y pasamos a la siguiente firma
                        ri = new ResultInfo(false, "", "");
                    }

                }
            }
        }
        return ri;
    }

    /**
     * Returns the certificate embedded in KeyInfo when there is one. Otherwise it queries the
     * certificate search engine, first by issuer and serial number and then by a non-empty subject
     * key identifier. It returns null when there is no search engine or no usable identifier.
     */
    private static X509Certificate findCertificate(XMLDsigDAL xmlDsigDal) throws IOException {
        X509Certificate cert = null;
        if (!xmlDsigDal.existCertificate()) {
            if ((XMLComponent.getCertSearchEngineDAO() != null) && (xmlDsigDal.getIssuer() != null) && (xmlDsigDal.getSerialNumber() != null)) {
                log.writeTrace(20, "Buscamos el certificado mediante el Issuer y el SerialNumber");
                // The issuer value is converted through Name before the lookup.
                cert = XMLComponent.getCertSearchEngineDAO().getCertificate((new Name(xmlDsigDal.getIssuer())).getName(), xmlDsigDal.getSerialNumber());
            } else if ((XMLComponent.getCertSearchEngineDAO() != null) && (xmlDsigDal.getSubjecKeyIdentifier() != null) && (xmlDsigDal.getSubjecKeyIdentifier().length > 0)) {
                log.writeTrace(20, "Buscamos el certificado mediante el SubjectKeyIdentifier");
                cert = XMLComponent.getCertSearchEngineDAO().getCertificate(xmlDsigDal.getSubjecKeyIdentifier());
            }
        } else {
            log.writeTrace(30, "El KeyInfo portaba el certificado.");
            cert = xmlDsigDal.getCertificate();
        }

        return cert;
    }

    /**
     * Turns the states and certificates recorded on xdsXml into one ResultVerifyInfo per
     * signature, tagged with the level and the format XMLDSIG.
     */
    private static ResultVerifyInfoSet buildResultVerifyInfoSet(XMLDSigData xdsXml, int dataType, int signFormat, ResultVerifyCertInfoSet rvcis, int nivel, boolean includeCerts, RemoteSignatureStampInfoSet[] remoteSignatureStampInfoSetArray) {
        log.writeTrace(20, "Entrando en newResultVerifyInfoSet");
        ResultVerifyInfoSet rvis;
        boolean error = false;
        ResultVerifyInfo rvi = null;
        // Without data, a fresh empty set is returned.
        if (xdsXml == null) {
            return (new ResultVerifyInfoSet());
        }

        ArrayList arrayLResultVerifyInfo = new ArrayList();

        Vector firmas = xdsXml.getSignatures();
        ArrayList arrayLResultVerifyCertInfo = rvcis.getArrayList();

        /*
         * Error en el caso de que la lista de resultados no
         * cuadre con la longitud de la lista de firmantes.
         */
        if (firmas.size() != arrayLResultVerifyCertInfo.size()) {
            // A count mismatch returns an empty list with XMLCOMPONENT_NRV_NCN, with the counts
            // put into the message. For example, 3 signatures and 2 results fill in 3 and 2.
            rvis = new ResultVerifyInfoSet(arrayLResultVerifyInfo);
            log.writeTrace(20, "Numero de firmas y de resultados de infos de verificacion no coinciden");
            rvis.setResultInfo(
                    new ResultInfo(true,
                    "XMLCOMPONENT_NRV_NCN",
                    Util.getMesssage("XMLCOMPONENT_NRV_NCN").replaceAll("<NUM_FIRMAS>", Integer.toString(firmas.size())).replaceAll("<NUM_RESULT_INFOS>", Integer.toString(arrayLResultVerifyCertInfo.size()))));
            return rvis;
        }

        for (int i = 0; i < firmas.size(); i++) {
            X509Certificate cert = xdsXml.getCert(i);

            CertInfo ci = new CertInfo();
            try {
                if (cert == null) {
                    rvi = new ResultVerifyInfo();
                    rvi.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_NRV_CNE", Util.getMesssage("XMLCOMPONENT_NRV_CNE").replaceAll("<NUM_FIRMANTE>", Integer.toString(i))));
                    // A missing certificate sets the overall error flag, and the loop continues
                    // with the next signature.
                    error = true;
                } else {
                    ci = XMLComponent.getCertInfoEngineIface().getCertInfo(cert);
                    rvi = new ResultVerifyInfo(ci);
                }
                rvi.setResultInfo(new ResultInfo());
                // A recorded state is translated into a verify result, and a missing state gives
                // 0.
                if (xdsXml.getStateSignature(i) != null) {
                    rvi.setVerifyResult(Util.translateVerifyResult((Integer) xdsXml.getStateSignature(i)));
                } else {
                    rvi.setVerifyResult(0);
                }
                rvi.setSignDate(xdsXml.getSignDate(i));
                // The certificate result at the same index is attached, which relies on the size
                // check above.
                rvi.setServerRevocationResponse((ResultVerifyCertInfo) arrayLResultVerifyCertInfo.get(i));
                rvi.setLevel(nivel);
                if (cert != null) {
                    rvi.setCaducity(cert.getNotAfter());
                }
                // Stamps are attached only to entries with verify result 0 and a non-empty stamp
                // set. Such entries get a recalculated caducity and the subtype XMLDSig-T.
                if ((rvi.getVerifyResult().intValue() == 0) &&
                    (remoteSignatureStampInfoSetArray != null) &&
                    (remoteSignatureStampInfoSetArray[i] != null) &&
                    ((remoteSignatureStampInfoSetArray[i].getArray() != null) && (remoteSignatureStampInfoSetArray[i].getArray().length > 0))) {
                    rvi.setSignatureStamps(remoteSignatureStampInfoSetArray[i]);
                    rvi.setCaducity(Util.calculateEndOfValidityDateForSignature(rvi, dataType, 0));
                    rvi.setSignatureSubtypeFormatForAdESSignatures("XMLDSig-T");
                }
                // With includeCerts set, the certificate's DER encoding is added in Base64.
                if (includeCerts && cert != null) {
                    rvi.setCert(BASE64Encoder.encode(cert.getEncoded()));
                }
            } catch (Exception e) {
                log.writeTrace(10, "Error validando la firma.");
                log.writeTrace(10, "Error " + TBSException.getStackTrace(e));
                rvi = new ResultVerifyInfo();
                rvi.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_NRV_EVF", Util.getMesssage("XMLCOMPONENT_NRV_EVF") + ": " + e.getMessage()));

                error = true;
            }

            log.writeTrace(20, "Tipo de firma: XMLDSIG");
            // Every entry, error entries included, is marked as XMLDSIG.
            rvi.setSignatureFormat("XMLDSIG");
            arrayLResultVerifyInfo.add(rvi);
        }
        rvis = new ResultVerifyInfoSet(arrayLResultVerifyInfo);

        // Any signature-level error makes the whole set report XMLCOMPONENT_NRV_AFI.
        if (error) {
            rvis.setResultInfo(new ResultInfo(error, "XMLCOMPONENT_NRV_AFI", Util.getMesssage("XMLCOMPONENT_NRV_AFI")));
        } else {
            rvis.setResultInfo(new ResultInfo(error));
        }
        log.writeTrace(20, "Saliendo de newResultVerifyInfoSet");
        return rvis;
    }

    /**
     * Looks at the signed content of a level and returns it as the next level only when it parses
     * as XML whose first child is the prefixed Signature element. It returns null when there is no
     * content, when parsing fails, or when the new level's data equals the input ignoring case.
     */
    private XMLDSigData parseNestedSignature(XMLDSigData xdsXml) throws Exception {
        XMLDSigData xdsXmlMultiSign = null;
        String strXml;
        if ((strXml = (String) xdsXml.getData()) == null) {
            return (null);
        }
        // The encoding is detected on bytes taken with the platform default charset, with UTF-8 as
        // the fallback.
        String docEncoding = XMLUtil.getEncoding(strXml.getBytes(), "UTF-8");
        Document document = null;
        try {
            // Content that is not XML makes the parser throw. The exception is only logged at
            // level 30 and is treated as the end of nesting.
            document = XMLUtil.getDOMParser().parse(new ByteArrayInputStream(strXml.getBytes(docEncoding)));
        } catch (Exception ignore) {

            log.writeTrace(30, "Parseo de firma (No es un error ya que verificamos un binario como XML y da una excepcion: " + TBSException.getStackTrace(ignore));

        }

        // The name compared is the document's first child, using the prefix from XMLDSigServer.
        if ((document != null) && (document.getFirstChild().getNodeName().equals(XMLDSigServer.getPREFIX() + ":Signature"))) {
            String xmlStr = XMLUtil.toWSSecurity(strXml);
            xdsXmlMultiSign = XMLDSigData.getInstance(xmlStr, xmlComponent);
            // If the new data matches the input, null is returned so the caller's loop does not
            // process the same level again.
            if ((xdsXmlMultiSign != null) && strXml.equalsIgnoreCase((String) xdsXmlMultiSign.getData())) {
                xdsXmlMultiSign = null;
            }
        }
        return xdsXmlMultiSign;
    }

    private static void addTimeStampIfRequired(XMLDSigData xdsXmlMultiSign, Vector dalsOK, Integer subtypeToUpdate, ResultAddXMLDSig resultAddXMLDSig) throws Throwable {
        // Only subtype 3 adds timestamps, and it replaces the document with the one returned after
        // stamping the signatures in dalsOK.
        if ((subtypeToUpdate != null) && (subtypeToUpdate.intValue() == 3)) {
            xdsXmlMultiSign.setDocument(xdsXmlMultiSign.addTimeStampToAllSignatures(
                    xdsXmlMultiSign.getDocument(), dalsOK, resultAddXMLDSig));
        }
    }

    /**
     * XAdES-T
     */
    public ResultSignatureWithTimeStampInfo addTimeStampToSignature(ParamsGenerateTimeStampInfo genTsInfo) {
        ResultSignatureWithTimeStampInfo rstsi;
        // When XAdES-T is not allowed, the XMLCOMPONENT_CIP_TAG error is returned without calling
        // anything. Otherwise the work is passed to the static XMLDSigData method.
        if (!XMLComponent.isXAdESTAllowed()) {
            rstsi = new ResultSignatureWithTimeStampInfo();
            rstsi.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CIP_TAG", Util.getMesssage("XMLCOMPONENT_CIP_TAG")));
        } else {
            rstsi = XMLDSigData.addTimeStampToSignature(genTsInfo);
        }
        return rstsi;
    }
}
