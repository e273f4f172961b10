/*
 * Checks and normalizes signing, verification, cipher and decryption request beans before those
 * operations use them. Four public entry points choose a per-format handler with an instanceof
 * chain on the bean's runtime class. Most handlers only write an entry and exit trace and call the
 * bean's print. The XML-DSig and XAdES sign handlers also work out a numeric sign type from the
 * bean's flags and write it back. They then throw an Exception when data that parses as a URI
 * conflicts with the enveloped mode or an element id; the by-block entry point skips the data and
 * URI tests.
 */
package com.quarenia.asf.websigner64.bl.util.common;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7CipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7VerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMESignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMEVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLVerifyInfo;

import java.net.URI;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * WebSigner
 * Clase usada para comprobar los parametros.
 * Clase publica
 */

public class ParamsChecker {
    //Generic logger
    private static Log log = UtilLogs.getLog(ParamsChecker.class);

    /**
     * @param wo WSSignInfo
     */
    public static void checkSignParameter(WSSignInfo wo) throws Throwable {
        // The first matching instanceof wins, so if one bean class extends another, the subtype
        // must be tested before its parent or it gets the parent's check. A null argument matches
        // no test and reaches wo.print(), which throws NullPointerException. An unlisted subclass
        // is printed without any format check.
        if (wo instanceof WSPKCS7SignInfo)
            checkSignPKCS7((WSPKCS7SignInfo) wo);
        else if (wo instanceof WSCMSSignInfo)
            checkSignCMS((WSCMSSignInfo) wo);
        else if (wo instanceof WSCADESSignInfo)
            checkSignCADES((WSCADESSignInfo) wo);
        else if (wo instanceof WSXMLSignInfo)
            checkSignXMLDSig((WSXMLSignInfo) wo,false);
        else if (wo instanceof WSXADESSignInfo)
            checkSignXADESSign((WSXADESSignInfo) wo, false);
        else if (wo instanceof WSSMIMESignInfo)
            checkSignSMIME((WSSMIMESignInfo) wo);
        else if (wo instanceof WSPDFSignInfo)
            checkSignPDF((WSPDFSignInfo) wo);
        else
            wo.print();
    }

    /**
     * @param wo WSSignInfo
     */
    public static void checkSignByBlockParameter(WSSignInfo wo) throws Throwable {
        // Same dispatch as checkSignParameter, except that the XML and XAdES checks get
        // inBlock=true. That skips the null-data test and the URI test, so dataIsNotURL stays true
        // and none of the URL conflict exceptions can be raised.
        if (wo instanceof WSPKCS7SignInfo)
            checkSignPKCS7((WSPKCS7SignInfo) wo);
        else if (wo instanceof WSCMSSignInfo)
            checkSignCMS((WSCMSSignInfo) wo);
        else if (wo instanceof WSCADESSignInfo)
            checkSignCADES((WSCADESSignInfo) wo);
        else if (wo instanceof WSXMLSignInfo)
            checkSignXMLDSig((WSXMLSignInfo) wo,true);
        else if (wo instanceof WSXADESSignInfo)
            checkSignXADESSign((WSXADESSignInfo) wo, true);
        else if (wo instanceof WSSMIMESignInfo)
            checkSignSMIME((WSSMIMESignInfo) wo);
        else if (wo instanceof WSPDFSignInfo)
            checkSignPDF((WSPDFSignInfo) wo);
        else
            wo.print();
    }

    /**
     * @param wo WSVerifyInfo
     */
    public static void checkVerifyParameter(WSVerifyInfo wo) throws Throwable {
        // Every verify handler reached here only traces and prints. No verify bean is rejected
        // here unless print itself throws, or wo is null and the final else throws
        // NullPointerException.
        if (wo instanceof WSPKCS7VerifyInfo)
            verifyPKCS7((WSPKCS7VerifyInfo) wo);
        else if (wo instanceof WSCMSVerifyInfo)
            verifyCMS((WSCMSVerifyInfo) wo);
        else if (wo instanceof WSCADESVerifyInfo)
            verifyCADES((WSCADESVerifyInfo) wo);
        else if (wo instanceof WSXMLVerifyInfo)
            verifyXMLDSig((WSXMLVerifyInfo) wo);
        else if (wo instanceof WSXADESVerifyInfo)
            verifyXADES((WSXADESVerifyInfo) wo);
        else if (wo instanceof WSSMIMEVerifyInfo)
            verifySMIME((WSSMIMEVerifyInfo) wo);
        else if (wo instanceof WSPDFVerifyInfo)
            verifyPDF((WSPDFVerifyInfo) wo);
        else
            wo.print();
    }

    /**
     * @param wo WSCipherInfo
     */
    public static void checkCipherParameter(WSCipherInfo wo) throws Throwable {
        // Only three cipher bean types have named handlers, and each just traces and prints. Any
        // other WSCipherInfo falls through to print alone.
        if (wo instanceof WSPKCS7CipherInfo)
            cipherPKCS7((WSPKCS7CipherInfo) wo);
        else if (wo instanceof WSCMSCipherInfo)
            cipherCMS((WSCMSCipherInfo) wo);
        else if (wo instanceof WSXMLCipherInfo)
            cipherXMLEnc((WSXMLCipherInfo) wo);
        else
            wo.print();
    }

    /**
     * @param wo WSDecryptInfo
     */
    public static void checkDecryptParameter(WSDecryptInfo wo) {
        // Decryption has no per-type dispatch and declares no checked exceptions. It logs, prints
        // the bean and logs again, and rejects nothing.
        log.writeTrace(20, "Entrando en checkDecryptParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkDecryptParameter");
    }

    /**
     * @param wo WSPKCS7VerifyInfo
     */
    private static void verifyPKCS7(WSPKCS7VerifyInfo wo) throws Throwable {
        // Entry and exit lines across this class are written at trace level 20. The rejection
        // messages in the XML and XAdES checks use level 10.
        log.writeTrace(20, "Entrando en checkVerifyPKCS7Parameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkVerifyPKCS7Parameter");
    }

    /**
     * @param wo WSCMSVerifyInfo
     */
    private static void verifyCMS(WSCMSVerifyInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkVerifyCMSParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkVerifyCMSParameter");
    }

    /**
     * @param wo WSCADESVerifyInfo
     */
    private static void verifyCADES(WSCADESVerifyInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkVerifyCADESParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkVerifyCADESParameter");
    }

    /**
     * @param wo WSPDFVerifyInfo
     */
    private static void verifyPDF(WSPDFVerifyInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkVerifyPDFParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkVerifyPDFParameter");
    }

    /**
     * @param wo WSSMIMEVerifyInfo
     */
    private static void verifySMIME(WSSMIMEVerifyInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkVerifySMIMEParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkVerifySMIMEParameter");
    }

    /**
     * @param wo WSXMLVerifyInfo
     */
    private static void verifyXMLDSig(WSXMLVerifyInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkVerifyXMLDSigParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkVerifyXMLDSigParameter");

    }

    /**
     * @param wo WSXADESVerifyInfo
     */
    private static void verifyXADES(WSXADESVerifyInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkVerifyXADESParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkVerifyXADESParameter");
    }

    /**
     * @param wo WSPKCS7CipherInfo
     */
    private static void cipherPKCS7(WSPKCS7CipherInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkCipherPKCS7Parameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkCipherPKCS7Parameter");
    }

    /**
     * @param wo WSCMSCipherInfo
     */
    private static void cipherCMS(WSCMSCipherInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkCipherCMSParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkCipherCMSParameter");
    }

    /**
     * @param wo WSXMLCipherInfo
     */
    private static void cipherXMLEnc(WSXMLCipherInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkCipherXMLEncParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkCipherXMLEncParameter");
    }

    /**
     * @param wo WSPKCS7SignInfo
     */
    private static void signPKCS7Direct(WSPKCS7SignInfo wo) throws Throwable {
        // Pure delegation with no extra logic, so every PKCS7 sign path ends in the same
        // trace-and-print check.
        checkSignPKCS7(wo);
    }

    /**
     * @param wo WSPKCS7SignInfo
     */
    private static void signPKCS7Alt(WSPKCS7SignInfo wo) throws Throwable {
        // Identical to signPKCS7Direct: both forward the bean unchanged to checkSignPKCS7.
        checkSignPKCS7(wo);
    }

    /**
     * @param wo WSPKCS7SignInfo
     */
    private static void checkSignPKCS7(WSPKCS7SignInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkSignPKCS7Parameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkSignPKCS7Parameter");
    }

    /**
     * @param wo WSCMSSignInfo
     */
    private static void signCMSDirect(WSCMSSignInfo wo) throws Throwable {
        // Forwards unchanged to checkSignCMS.
        checkSignCMS(wo);
    }

    /**
     * @param wo WSCMSSignInfo
     */
    private static void signCMSAlt(WSCMSSignInfo wo) throws Throwable {
        checkSignCMS(wo);
    }

    /**
     * @param wo WSCMSSignInfo
     */
    private static void checkSignCMS(WSCMSSignInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkSignCMSParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkSignCMSParameter");
    }

    /**
     * @param wo WSCADESSignInfo
     */
    private static void signCADESDirect(WSCADESSignInfo wo) throws Throwable {
        // Forwards unchanged to checkSignCADES.
        checkSignCADES(wo);
    }

    /**
     * @param wo WSCADESSignInfo
     */
    private static void signCADESAlt(WSCADESSignInfo wo) throws Throwable {
        checkSignCADES(wo);
    }

    /**
     * @param wo WSCADESSignInfo
     */
    private static void checkSignCADES(WSCADESSignInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkSignCADESParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkSignCADESParameter");
    }

    /**
     * @param wo WSPDFSignInfo
     */
    private static void signPDFDirect(WSPDFSignInfo wo) throws Throwable {
        // Forwards unchanged to checkSignPDF.
        checkSignPDF(wo);
    }

    /**
     * @param wo WSPDFSignInfo
     */
    private static void signPDFAlt(WSPDFSignInfo wo) throws Throwable {
        checkSignPDF(wo);
    }

    /**
     * @param wo WSPDFSignInfo
     */
    private static void checkSignPDF(WSPDFSignInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkSignPDFParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkSignPDFParameter");
    }

    /**
     * @param wo WSSMIMESignInfo
     */
    private static void signSMIMEDirect(WSSMIMESignInfo wo) throws Throwable {
        // Forwards unchanged to checkSignSMIME.
        checkSignSMIME(wo);
    }

    /**
     * @param wo WSSMIMESignInfo
     */
    private static void signSMIMEAlt(WSSMIMESignInfo wo) throws Throwable {
        checkSignSMIME(wo);
    }

    /**
     * @param wo WSSMIMESignInfo
     */
    private static void checkSignSMIME(WSSMIMESignInfo wo) throws Throwable {
        log.writeTrace(20, "Entrando en checkSignSMIMEParameter");
        wo.print();
        log.writeTrace(20, "Saliendo de checkSignSMIMEParameter");
    }

    /**
     * @param wo WSXMLSignInfo
     */
    private static void checkSignXMLByBlock(WSXMLSignInfo wo) throws Throwable {
        // Fixes inBlock to true, so the data is neither required nor tested as a URI.
        checkSignXMLDSig(wo,true);
    }

    /**
     * @param wo WSXMLSignInfo
     */
    private static void checkSignXML(WSXMLSignInfo wo) throws Throwable {
        // Fixes inBlock to false, so null data throws and URI-shaped data triggers the conflict
        // checks.
        checkSignXMLDSig(wo,false);
    }

    /**
     * @param wo WSXMLSignInfo
     */
    private static void checkSignXMLDSig(WSXMLSignInfo wo,boolean inBlock) throws Throwable {
        log.writeTrace(20, "Entrando en checkSignXMLDSigParameter");
        wo.print();
        // These locals are assigned from the bean below before any use; signType is held as a
        // decimal string until it is parsed back at the end.
        String signType;
        String elementToSign;
        String parentElement;

        //Si se ha indicado como a firmar una url, el tipo de firma solo puede ser detached externa
        //ya que al no tener datos XML a los que referenciar ninguna firma enveloped o detached interna
        boolean dataIsNotURL=true;
        if (!inBlock){//solo se comprueba la URL si no estamos en bloque
            // This explicit null test is what makes missing data an error. Without it, new
            // URI(null) would throw NullPointerException, the catch would swallow it, and null
            // data would simply count as not a URL.
            if(wo.getData()==null)
                throw new Exception (Util.NULL_DATA_TO_SIGN);

            // java.net.URI only checks syntax, so any string that parses counts as a URL,
            // including relative ones. For example "abc" or "doc.xml" parse and set
            // dataIsNotURL=false, while XML text such as "<root/>" throws URISyntaxException and
            // leaves it true.
            try{
                new URI(wo.getData());
                dataIsNotURL=false;
            }
            catch(Exception e){
                dataIsNotURL=true;
            }
        }
        // The incoming sign type is the starting value. It survives unchanged when no branch below
        // assigns one, such as an outer Enveloped request with an element but no parent.
        signType = Integer.toString(wo.getSignType());
        boolean inner = wo.isInner();
        // envelopeMode comes only from isEnveloped, so it is always one of the two strings. The
        // Enveloping branches therefore run whenever isEnveloped is false.
        String envelopeMode = wo.isEnveloped() ? "Enveloped" : "Enveloping";
        elementToSign = wo.getElementToSign();
        parentElement = wo.getParentElement();
        // By Hash
        if (wo.isByHash()) {
            // Hash signing forces type 3 and overrides the inner, enveloped and detached flags
            // entirely.
            signType = Integer.toString(3);
            log.writeTrace(20, "signType: DETACHEDEXTERNA");
        } else {
            // For inner signatures, isDetached is never consulted. Enveloped gives 2 only when
            // both element and parent are non-empty, otherwise 0; Enveloping always gives 1.
            if (inner) {
                if (envelopeMode.equalsIgnoreCase("Enveloped")) {
                    if (elementToSign != null && !elementToSign.equals("") &&
                            parentElement != null && !parentElement.equalsIgnoreCase("")) {
                        signType = Integer.toString(2);
                        log.writeTrace(20, "signType: DETACHEDINTERNA");
                    } else {
                        signType = Integer.toString(0);
                        log.writeTrace(20, "signType: ATACHEDENVELOPED");
                    }
                } else if (envelopeMode.equalsIgnoreCase("Enveloping")) {
                    signType = Integer.toString(1);
                    log.writeTrace(20, "signType: ATACHEDENVELOPING");
                }
            } else {
                // For outer Enveloped with an element, type 2 needs a non-empty parent. With no
                // parent, nothing is assigned and the incoming type stays. For example, element
                // "n1", parent null and incoming 0 keeps 0, which the final check then rejects.
                if (envelopeMode.equalsIgnoreCase("Enveloped") && elementToSign != null &&
                        !elementToSign.equalsIgnoreCase("")) {
                    if (parentElement != null && !parentElement.equalsIgnoreCase("")) {
                        signType = Integer.toString(2);
                        log.writeTrace(20, "signType: DETACHEDINTERNA");
                    }
                } else if (envelopeMode.equalsIgnoreCase("Enveloped")) {
                    signType = Integer.toString(0);
                    log.writeTrace(20, "signType: ATACHEDENVELOPED");
                } else if (envelopeMode.equalsIgnoreCase("Enveloping") && wo.isDetached()) {
                    signType = Integer.toString(3);
                    log.writeTrace(20, "signType: DETACHEDEXTERNA");
                } else if (envelopeMode.equalsIgnoreCase("Enveloping")) {
                    signType = Integer.toString(1);
                    log.writeTrace(20, "signType: ATACHEDENVELOPING");
                }
            }
        }
        // The derived type is written back to the bean for the signing code to use. The string
        // always holds decimal digits produced by Integer.toString, so the parse cannot fail.
        wo.setSignType(new Integer(signType));

        // This runs before the broader enveloped-URL test so that a request naming an element gets
        // the element-specific message. With the next two checks, URI-shaped data is accepted only
        // when the signature is not enveloped and no element id is given.
        if(wo.isEnveloped() && (wo.getElementToSign()!=null) && (!wo.getElementToSign().equals("")) && (!dataIsNotURL)) {
            String msg="Se ha especificado realizar una firma del elemento con Id: "+wo.getElementToSign()+
                    ", esto no es compatible con haber especificado una URL a firmar: "+wo.getData()+", la firma no ha sido realizada";
            log.writeTrace(10, msg);
            throw new Exception(msg);
        }

        // Rejects any remaining enveloped request whose data parsed as a URI, whether or not an
        // element was named.
        if(wo.isEnveloped() && !dataIsNotURL){         
           String msg="Se ha especificado realizar una firma de la URL: "+wo.getData()+
                       ", esto no es compatible con haber especificado que dicha firma" +
                       " sea enveloped, una firma detached externa no puede ser nunca " +
                       "enveloped (no puedes incrustar la firma en los datos xml porque" +
                       " no tienes datos xml, solo tienes una URL), la firma no ha sido realizada";
           log.writeTrace(10, msg);
           throw new Exception(msg);
        }

         // The non-enveloped counterpart of the first check: an element id cannot be combined with
         // URI-shaped data.
         if(!wo.isEnveloped() && (wo.getElementToSign()!=null) && (!wo.getElementToSign().equals("")) && (!dataIsNotURL)) {
             String msg="Se ha especificado realizar una firma del elemento con Id: "+wo.getElementToSign()+
                    ", esto no es compatible con haber especificado una URL a firmar: "+wo.getData()+", la firma no ha sido realizada";
            log.writeTrace(10, msg);
            throw new Exception(msg);
        }

        // This tests the rewritten type, not the caller's value. For example, inner Enveloped with
        // element "n1" but an empty parent is set to 0 above and is then rejected here.
        if(signType.equalsIgnoreCase(Integer.toString(0)) && (wo.getElementToSign()!=null) && (!"".equals(wo.getElementToSign())) ) {
            String msg="Parametros incorrectos, se ha especificado realizar una firma atached enveloped especificando un elemento a firmar, la firma no ha sido realizada.";
            log.writeTrace(10,msg);
            throw new Exception(msg);
        }

        log.writeTrace(20, "Saliendo de checkSignXMLDSigParameter");
    }

    /**
     * @param wo WSXADESSignInfo
     */
    private static void checkSignXADESByBlock(WSXADESSignInfo wo) throws Throwable {
        // Fixes inBlock to true, skipping the data requirement and the URI test for XAdES.
        checkSignXADESSign(wo,true);
    }

     /**
     * @param wo WSXADESSignInfo
     */
    private static void checkSignXADES(WSXADESSignInfo wo) throws Throwable {
        // Fixes inBlock to false, so XAdES data must be non-null and is tested as a URI.
        checkSignXADESSign(wo,false);
    }

    /**
     * @param wo WSXADESSignInfo
     */
    private static void checkSignXADESSign(WSXADESSignInfo wo, boolean inBlock) throws Throwable {
        log.writeTrace(20, "Entrando en checkSignXADESParameter");
        wo.print();
        
         //Si se ha indicado como a firmar una url, el tipo de firma solo puede ser detached externa
        //ya que al no tener datos XML a los que referenciar ninguna firma enveloped o detached interna
        boolean dataIsNotURL=true;
        // Same URI classification as the XML-DSig check: a null data value throws, and any string
        // that new URI accepts counts as a URL.
        if (!inBlock){//solo se comprueba la URL si no estamos en bloque
            if(wo.getData()==null)
                throw new Exception (Util.NULL_DATA_TO_SIGN);

            try{
                new URI(wo.getData());
                dataIsNotURL=false;
            }
            catch(Exception e){
                dataIsNotURL=true;
            }
        }
        
        // Unlike the XML-DSig check, no parent element is read here, so a XAdES type 2 never
        // depends on a parent value.
        String signType = Integer.toString(wo.getSignType());
        boolean inner = wo.isInner();
        String envelopeMode = wo.isEnveloped() ? "Enveloped" : "Enveloping";
        String elementToSign = wo.getElementToSign();
        // By Hash
        if (wo.getSignType()==0){
           if (wo.isByHash()) {
            signType = Integer.toString(3);
            log.writeTrace(20, "signType: DETACHEDEXTERNA");
            } else {
                if (inner) {

                    // Inner Enveloped gives 2 whenever an element id is present, otherwise 0.
                    // Inner Enveloping gives 1, and isDetached is ignored on this path.
                    if (envelopeMode.equalsIgnoreCase("Enveloped")) {
                        if (elementToSign!=null && !elementToSign.equals("")) {
                            signType = Integer.toString(2);
                            log.writeTrace(20, "signType: DETACHEDINTERNA");
                        } else {
                            signType = Integer.toString(0);
                            log.writeTrace(20, "signType: ATACHEDENVELOPED");
                        }
                    } else if (envelopeMode.equalsIgnoreCase("Enveloping")) {
                        signType = Integer.toString(1);
                        log.writeTrace(20, "signType: ATACHEDENVELOPING");
                    }

                } else {
                    // Outer Enveloped with an element gives 2 with no parent requirement. Without
                    // an element it gives 0; Enveloping gives 3 when detached, else 1.
                    if (envelopeMode.equalsIgnoreCase("Enveloped") && elementToSign!=null && !elementToSign.equalsIgnoreCase("")) {
                        signType = Integer.toString(2);
                        log.writeTrace(20, "signType: DETACHEDINTERNA");
                    } else if (envelopeMode.equalsIgnoreCase("Enveloped")) {
                        signType = Integer.toString(0);
                        log.writeTrace(20, "signType: ATACHEDENVELOPED");
                    } else if (envelopeMode.equalsIgnoreCase("Enveloping") && wo.isDetached()) {
                        signType = Integer.toString(3);
                        log.writeTrace(20, "signType: DETACHEDEXTERNA");
                    } else if (envelopeMode.equalsIgnoreCase("Enveloping")) {
                        signType = Integer.toString(1);
                        log.writeTrace(20, "signType: ATACHEDENVELOPING");
                    }
                }
            }
        }
        
        // Writes the possibly unchanged type back. There is no later check against type 0 with an
        // element here, so a value from this method is not rejected on that ground.
        wo.setSignType(new Integer(signType));

        // The three URL conflict checks repeat the XML-DSig rules in the same order, which gives
        // the element-specific message first. They have effect only outside block mode, where
        // dataIsNotURL can be false.
        if(wo.isEnveloped() && (wo.getElementToSign()!=null) && (!wo.getElementToSign().equals("")) && (!dataIsNotURL)) {
            String msg="Se ha especificado realizar una firma del elemento con Id: "+wo.getElementToSign()+
                    ", esto no es compatible con haber especificado una URL a firmar: "+wo.getData()+", la firma no ha sido realizada";
            log.writeTrace(10, msg);
            throw new Exception(msg);
        }

        if(wo.isEnveloped() && !dataIsNotURL){         
           String msg="Se ha especificado realizar una firma de la URL: "+wo.getData()+
                       ", esto no es compatible con haber especificado que dicha firma" +
                       " sea enveloped, una firma detached externa no puede ser nunca " +
                       "enveloped (no puedes incrustar la firma en los datos xml porque" +
                       " no tienes datos xml, solo tienes una URL), la firma no ha sido realizada";
           log.writeTrace(10, msg);
           throw new Exception(msg);
        }

         if(!wo.isEnveloped() && (wo.getElementToSign()!=null) && (!wo.getElementToSign().equals("")) && (!dataIsNotURL)) {
             String msg="Se ha especificado realizar una firma del elemento con Id: "+wo.getElementToSign()+
                    ", esto no es compatible con haber especificado una URL a firmar: "+wo.getData()+", la firma no ha sido realizada";
            log.writeTrace(10, msg);
            throw new Exception(msg);
        }

        log.writeTrace(20, "Saliendo de checkSignXADESParameter");
    }
}
