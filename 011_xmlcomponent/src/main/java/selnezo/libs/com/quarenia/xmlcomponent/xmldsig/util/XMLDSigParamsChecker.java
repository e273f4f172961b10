/*
 * Validates parameters for XMLDSig signing and verification and reports problems as ResultInfo
 * values instead of throwing. Signing checks the data type, then a pluggable checker, then the
 * signature options, and finally copies the input into a new ParamsSignXMLInfo whose ResultInfo
 * carries the outcome. Verification accepts data types 0 or 2, rewrites the type to 2, then runs
 * the pluggable checker, the generic ParamsChecker and a time-stamp subtype check. Each chain
 * stops at the first error.
 */
package selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.signature.SignatureTypeGetter;
import selnezo.libs.com.quarenia.xmlcomponent.XMLComponent;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.ParamsChecker;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.impl.SAXDigiDocFactory;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xmldsig.XMLDSigServer;
import org.apache.xml.security.signature.XMLSignature;

public class XMLDSigParamsChecker {

    private static Log log = UtilLogs.getLog(XMLDSigParamsChecker.class);


    /**
     * Passes null streams, so the stream-based enveloped check is skipped and only the byte array
     * in signParams is inspected.
     */
    public static ParamsSignXMLInfo checkXMLSignatureParams(ParamsSignXMLInfo signParams,
            XMLComponent xmlComponent) throws Exception{
        return checkXMLSignatureParams(signParams, null, null, xmlComponent);
    }

    /**
     * Callers must test getResultInfo().getError() on the returned object; on error it holds only
     * that ResultInfo, not copied parameters.
     */
    public static ParamsSignXMLInfo checkXMLSignatureParams(
            ParamsSignXMLInfo signParams, InputStream datos,
            InputStream signData, XMLComponent xmlComponent) {
    log.writeTrace(20, "Entrando en checkSignatureParams.");

      ParamsSignXMLInfo params = new ParamsSignXMLInfo();

      params.setResultInfo(new ResultInfo(false, "", ""));

      // Only data type 2 is accepted for signing; anything else fails before any other check runs.
      if (signParams.getDataType().longValue() != 2L) {
        params.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CSP_FMT",
          Util.getMesssage("XMLCOMPONENT_CVP_FMT")));

        return params;
      }

      try{
          // Any exception thrown by the pluggable checker becomes an XMLCOMPONENT_CSP_IMPL error
          // instead of propagating.
          ResultInfo implResult = XMLComponent.getCheckParamsImpl().
                  checkXMLDSigSignatureParams(signParams);
          if (implResult.getError()){
              params.setResultInfo(implResult);
              return params;
          }
      }
      catch (Exception ex){
          log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_IMPL"));
          params.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CSP_IMPL",
                                Util.getMesssage("XMLCOMPONENT_CSP_IMPL")));
        return params;
      }

      // This check may rewrite signParams (a single empty or null id becomes null) before the copy
      // below, so the copied parameters see the normalized id list.
      ResultInfo result = checkSignatureOptions(signParams, datos, signData, xmlComponent);
      if (result.getError()){
        log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_ERROR"));
        params.setResultInfo(result);
        return params;
      }

      try {
        ParamsChecker.copiaParams(signParams, params);
      }
      catch (java.io.UnsupportedEncodingException e) {
        log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_CNS"));
        params.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CSP_CNS",
                Util.getMesssage("XMLCOMPONENT_CSP_CNS")));
        return params;
      }

      // These two values are taken from the input after the generic copy.
      params.setEnveloped(signParams.getEnveloped());
      params.setXMLParentElement(signParams.getXMLParentElement());



      log.writeTrace(20, "Saliendo de checkSignatureParams.");
      return params;
    }


    /**
     * Runs the option rules in a fixed order and returns the first failing result, or a no-error
     * ResultInfo when all pass.
     */
    private static ResultInfo checkSignatureOptions(ParamsSignXMLInfo params,
                                                InputStream datos,
                                                InputStream signData,
                                                XMLComponent xmlComponent){
      ResultInfo resultados = new ResultInfo(false, "", "");

      // subtype 3 is the time-stamped XMLDSig variant
      Integer subType = new Integer(0);
      if (params.getTimeStamp()) subType = new Integer(3);
      // With no time stamp the subtype stays 0, which checkTimeStampAllowed always accepts.
      resultados = checkTimeStampAllowed(subType);
      if (resultados.getError())
        return resultados;

      resultados = ParamsChecker.checkSignatureParams(params, datos, signData);
      if (resultados.getError())
        return resultados;

      // For example {""} or {null} becomes null, so it counts as "no ids" and takes the
      // whole-document enveloped path below.
      if (params.getIdsToSign() != null && params.getIdsToSign().length == 1 &&
             ("".equals(params.getIdsToSign()[0]) || params.getIdsToSign()[0] == null)){
          params.setIdsToSign(null);
      }
      // Enveloping the whole document requires that the input, given as bytes or as a stream,
      // contains no signature yet.
      if (params.getEnveloped() && (params.getIdsToSign() == null || params.getIdsToSign().length==0)){
          resultados = checkEnvelopedBytes(params.getDataInDEREncoding(), xmlComponent);
          if ( resultados.getError()) return resultados;
          resultados = checkEnvelopedStream(datos, xmlComponent);
          if (resultados.getError()) return resultados;
      } else if (!params.getEnveloped() && (params.getXMLParentElement()!=null && !params.getXMLParentElement().equals(""))){
          log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CHSP_PI"));
          return new ResultInfo(true, "XMLCOMPONENT_CHSP_PI",
            Util.getMesssage("XMLCOMPONENT_CHSP_PI"));
      }

      if (params.getIdsToSign() != null && params.getIdsToSign().length>0){
          // Ids are used as map keys to find duplicates: {"a","b","a"} gives size 2 against length
          // 3, which is reported as XMLCOMPONENT_CHSP_IDRP.
          HashMap ids = new HashMap();
          for (int i = 0 ; i < params.getIdsToSign().length ; i++){
              ids.put(params.getIdsToSign()[i], null);
          }
          if (ids.size()!=params.getIdsToSign().length){
              log.writeTrace(30, Util.getMesssage("XMLCOMPONENT_CHSP_IDRP"));
              return new ResultInfo(true, "XMLCOMPONENT_CHSP_IDRP",
                Util.getMesssage("XMLCOMPONENT_CHSP_IDRP"));
          }
      }

      // Detached and enveloped at once is contradictory and rejected.
      if (params.getDetached() && params.getEnveloped()){

          resultados = new ResultInfo(true, "XMLCOMPONENT_XSG_PID",
                Util.getMesssage("XMLCOMPONENT_XSG_PID"));
          log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_XSG_PID"));
          return resultados;
      }
      // True when signed data with earlier signatures is supplied, meaning the request adds to an
      // existing signature.
      boolean existeNominasPrevias = (params.getSignedDataInDEREncoding()!=null &&
                                      params.getSignedDataInDEREncoding().length>0);
      boolean detached = params.getDetached();
      boolean enveloped = params.getEnveloped();
      boolean cofirmaSecu = params.getSequential();
      String[] idsToSign = params.getIdsToSign();

      // Tracing the four rules after the detached-and-enveloped rejection, only two combinations
      // survive for several certificates or existing signatures: non-sequential, enveloped and not
      // detached; or sequential, not enveloped, not detached and with no ids.
      if (params.getSignatureCertificates().length>1 || existeNominasPrevias) {

          if (enveloped && cofirmaSecu){
              resultados = new ResultInfo(true, "XMLCOMPONENT_XSG_PIS",
                Util.getMesssage("XMLCOMPONENT_XSG_PIS"));
              log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_XSG_PIS"));
              return resultados;
          }
          if (( detached || !enveloped) && !cofirmaSecu){
              resultados = new ResultInfo(true, "XMLCOMPONENT_XSG_PIP",
                Util.getMesssage("XMLCOMPONENT_XSG_PIP"));
              log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_XSG_PIP"));
              return resultados;
          }

          if (cofirmaSecu && idsToSign!=null && idsToSign.length>0){
              resultados = new ResultInfo(true, "XMLCOMPONENT_XSG_PSD",
                Util.getMesssage("XMLCOMPONENT_XSG_PSD"));
              log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_XSG_PSD"));
              return resultados;
          }

          if (detached && cofirmaSecu){
              resultados = new ResultInfo(true, "XMLCOMPONENT_XSG_PPD",
                Util.getMesssage("XMLCOMPONENT_XSG_PPD"));
              log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_XSG_PPD"));
              return resultados;
          }
      }

      // For a non-sequential addition the requested ids must match the references of the first
      // existing signature. With no ids, its only reference must be "" (whole document); otherwise
      // the counts must match and each id must appear. Example: references "#a" and "#b" accept
      // {"b","a"} but reject {"a"}.
      if (existeNominasPrevias && !cofirmaSecu){

          try {
              XMLDSigData xmldsigData = XMLDSigData.getInstance(params.getSignedDataInDEREncoding(),xmlComponent);
              ArrayList uris = collectReferenceUris(new XMLSignature((Element)xmldsigData.getSignature(0),""));
              String [] idsToCofirm = (params.getIdsToSign()!=null)?params.getIdsToSign():null;
              boolean sonCorrectos = true;
              if (idsToCofirm == null){
                  sonCorrectos = (uris.size()==1 && uris.get(0).equals(""));
              } else if (uris.size()==idsToCofirm.length){
                  for (int i = 0 ; i < idsToCofirm.length ; i++){
                      if (!uris.contains(idsToCofirm[i])){
                          sonCorrectos = false;
                          break;
                      }
                  }
              } else sonCorrectos = false;
              if (!sonCorrectos){
                  log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_IDsDI"));
                  return new ResultInfo(true, "XMLCOMPONENT_CSP_IDsDI",
                      Util.getMesssage("XMLCOMPONENT_CSP_IDsDI"));
              }
          } catch (Exception ex){
              log.writeTrace(10, "No se trata de una firma");
              return new ResultInfo(true, "XMLCOMPONENT_CSP_IDsDI",
                      Util.getMesssage("XMLCOMPONENT_CSP_IDsDI"));

          }
      }
      return (new ResultInfo(false, "", ""));
    }


    /**
     * Returns reference URIs from SignedInfo with the first character dropped, e.g. "#doc1"
     * becomes "doc1". An empty URI is kept as "". The "#TimeStamp" reference is left out. The tag
     * name gets the XMLDSigServer prefix when one is set.
     */
    private static ArrayList collectReferenceUris(XMLSignature firma){
        ArrayList result = new ArrayList();
        String refTag = "Reference";
        if (XMLDSigServer.getPREFIX()!=null && !XMLDSigServer.getPREFIX().equals(""))
                refTag = XMLDSigServer.getPREFIX() + ":" + refTag;
        Vector referencias = XMLUtil.getChildElementsByTagName(firma.getSignedInfo().getElement(), refTag);
        for (Iterator iter = referencias.iterator() ; iter.hasNext() ;){
            Node ref = null;
            String uri = (String)(ref = (Node)iter.next()).getAttributes().getNamedItem("URI").getNodeValue();
            if (!uri.equals("#TimeStamp")){
                if (!uri.equals("")) uri = uri.substring(1);
                result.add(uri);
            }
        }
        return result;
    }


    /**
     * A null stream passes. A parse failure in the first reader is only logged, and the
     * SAXDigiDocFactory reader is also tried when the first finds zero signatures. Signatures
     * found by either reader give XMLCOMPONENT_SENV_SIG.
     */
    private static ResultInfo checkEnvelopedStream(InputStream sigData, XMLComponent xmlComponent){
      ResultInfo result = new ResultInfo(false, "", "");

      if (sigData != null){

        XMLDSigData xmldsigData = null;
        try{
          xmldsigData = XMLDSigData.getInstance(sigData,xmlComponent);
          int nFirmas = xmldsigData.numeroFirmas();
          if (nFirmas > 0){
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SENV_SIG"));
            return new ResultInfo(true, "XMLCOMPONENT_SENV_SIG",
                  Util.getMesssage("XMLCOMPONENT_SENV_SIG"));
          }
        }
        catch (Exception e){
          log.writeTrace(10, "No se trata de una firma");
        }

          try{
              SAXDigiDocFactory factory = new SAXDigiDocFactory();
              SignedDoc signedDoc = factory.readSignedDoc(sigData, 5L);
              int nFirmas = signedDoc.countSignatures();
              if (nFirmas > 0){
                  log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SENV_SIG"));
                  return new ResultInfo(true, "XMLCOMPONENT_SENV_SIG",
                      Util.getMesssage("XMLCOMPONENT_SENV_SIG"));
              }
          }
          catch(Exception ex){
          log.writeTrace(10, "No se trata de una firma");
          }
      }

      return result;
    }


    /**
     * Same two-reader check as checkEnvelopedStream but on bytes. The first reader gets them
     * decoded with the platform default charset.
     */
    private static ResultInfo checkEnvelopedBytes(byte[] sigDataBytes, XMLComponent xmlComponent){
      ResultInfo result = new ResultInfo(false, "", "");

      if (sigDataBytes != null){
        XMLDSigData xmldsigData = null;
        try{
          xmldsigData = XMLDSigData.getInstance(new String(sigDataBytes), xmlComponent);
          int nFirmas = xmldsigData.numeroFirmas();
          if (nFirmas > 0){
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SENV_SIG"));
            return new ResultInfo(true, "XMLCOMPONENT_SENV_SIG",
                  Util.getMesssage("XMLCOMPONENT_SENV_SIG"));
          }
        }
        catch (Exception e){
        log.writeTrace(10, "No se trata de una firma");
        }

          SignedDoc signedDoc = null;
          try{
              SAXDigiDocFactory factory = new SAXDigiDocFactory();
              signedDoc = factory.readSignedDoc(sigDataBytes, 5L, null);
              int nFirmas = signedDoc.countSignatures();
              if (nFirmas > 0){
                  log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SENV_SIG"));
                  return new ResultInfo(true, "XMLCOMPONENT_SENV_SIG",
                      Util.getMesssage("XMLCOMPONENT_SENV_SIG"));
              }
          }catch(Exception ex){
          log.writeTrace(10, "No se trata de una firma");
          }
      }

      return result;
    }


    private static ResultInfo checkTimeStampAllowed(Integer signType){

        ResultInfo resInfo = new ResultInfo(false, "", "");
        // Only subtype 3 depends on XMLComponent.isXMLDSigTAllowed(); any other value, e.g. 0, is
        // always allowed.
        boolean isAllowed = ( signType.intValue() != 3) ? true : XMLComponent.isXMLDSigTAllowed();
        if (!isAllowed){
            resInfo = new ResultInfo(true, "XMLCOMPONENT_CIP_TAG",
                Util.getMesssage("XMLCOMPONENT_CIP_TAG"));
        }
        return resInfo;
    }


    /**
     * The checks run in order and the first error is returned. The caller's object is modified: an
     * accepted data type 0 is overwritten with 2.
     */
    public static ResultInfo checkVerifyParams(ParamsVerifyXmlInfo params) {
      log.writeTrace(20, "Entrando en checkVerifyParams.");

      ResultInfo error = new ResultInfo(false, "", "");

      if (params.getDataType().longValue() != 0L &&
            params.getDataType().longValue() != 2L) {
        return new ResultInfo(true, "XMLCOMPONENT_CVP_FMT",
          Util.getMesssage("XMLCOMPONENT_CVP_FMT"));
      }
      params.setDataType(2L);

      ResultInfo result;
      try{
          // An exception from the pluggable checker becomes an XMLCOMPONENT_CVP_IMPL error.
          result = XMLComponent.getCheckParamsImpl().checkXMLDSigVerifyParams(params);
      } catch (Exception ex){
          log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CVP_IMPL"));
          result = new ResultInfo(true, "XMLCOMPONENT_CVP_IMPL", Util.getMesssage("XMLCOMPONENT_CVP_IMPL"));
      }
      if (result.getError()){
          return result;
      }

      result = ParamsChecker.checkVerifyParams(params);
      if (result.getError()) return result;


      result = checkVerifySubType(params);
      if (result.getError()){
        return  result;
      }


      log.writeTrace(20, "Saliendo de checkVerifyParams.");

      return result;
    }


    private static ResultInfo checkVerifySubType(ParamsVerifyXmlInfo params){

        String docXml = null;
        try {
            // The charset is the one XMLUtil detects in the data, with UTF-8 as its default
            // argument; an unsupported name yields XMLCOMPONENT_CSP_ENC.
            docXml = new String(params.getDataInDEREncoding(),
                                XMLUtil.getEncoding(params.getDataInDEREncoding(), "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_ENC"));
            return new ResultInfo(true, "XMLCOMPONENT_CSP_ENC", Util.getMesssage("XMLCOMPONENT_CSP_ENC"));
        }

        // The highest XMLDSig subtype found in the document is checked, so a single time-stamped
        // signature is enough to need time stamps allowed.
        int maxXmldsigSignType = SignatureTypeGetter.getMaxXMLDSigSubTypeByData(docXml);

          ResultInfo result = checkTimeStampAllowed(new Integer(maxXmldsigSignType));
          if (result.getError()){
              // Reported under XMLCOMPONENT_CIP_TAV rather than the XMLCOMPONENT_CIP_TAG of a
              // plain check.
              result.setMessage(Util.getMesssage("XMLCOMPONENT_CIP_TAV"));
              result.setSubCode("XMLCOMPONENT_CIP_TAV");
          }

        if (result.getError()) return result;

        // Zero means no subtype update was requested. Otherwise the target subtype is checked, and
        // a failure keeps the XMLCOMPONENT_CIP_TAG code.
        if (params.getSubtypeToUpdate().intValue()!=0){
            result = checkTimeStampAllowed(params.getSubtypeToUpdate());
            if (result.getError()) return result;
        }
        return new ResultInfo(false, "", "");
    }


    /**
     * Runs checkTimeStampAllowed for the subtype and reports a failure with the
     * XMLCOMPONENT_CIP_TAV code and message.
     */
    private static ResultInfo checkSubTypeAllowed(int subType){
        ResultInfo result = checkTimeStampAllowed(new Integer(subType));
        if (result.getError()){
            result.setMessage(Util.getMesssage("XMLCOMPONENT_CIP_TAV"));
            result.setSubCode("XMLCOMPONENT_CIP_TAV");
        }
        return result;
    }
}
