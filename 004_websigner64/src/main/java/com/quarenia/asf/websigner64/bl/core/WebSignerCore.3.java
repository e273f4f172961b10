package com.quarenia.asf.websigner64.bl.core;
import com.quarenia.asf.websigner64.bl.sign.binary.byblock.BinarySignByBlockManager;
import com.quarenia.asf.websigner64.bl.sign.xml.XMLSignServerByBlock;
import com.quarenia.asf.websigner64.bl.sign.xml.xmldsig.XmlHashExtraData;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMESignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLSignInfo;
import com.quarenia.asf.websigner64.bl.util.common.ParamsChecker;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.CAdESSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.CMSSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.PKCS7SignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.SMIMESignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.pdf.PDFSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.xml.XAdESSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.xml.XMLDSignIface;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import com.quarenia.asf.websigner64.bl.util.sign.pdf.SignatureAppearance;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import java.io.File;
import java.io.UnsupportedEncodingException;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

/**
 * WebSigner core. Signing operations.
 */
public class WebSignerCore implements WebSignerServicesWithInfosIface {

    private static Log q = UtilLogs.getLog(WebSignerCore.class);
    
    /**
     * Defined message type for the digital signing operations.
     */
    public static int MT_PKCS7 = Integer.parseInt("1");
   
    /**
     * Defined message type for the digital signing operations.
     */
    public static int MT_CMS = Integer.parseInt("3");
    
    /**
     *  Defined message type for the digital signing operations.
     */
    public static int MT_XMLDSIG = Integer.parseInt("2");

    /**
     * Defined message type for the digital signing operations.
     */
    public static int MT_SMIME = Integer.parseInt("4");
    
    /**
     * Defined message type for the digital signing operations.
     */
    public static int MT_XADES = Integer.parseInt("5");
    
    /**
     * Defined message type for the digital signing operations.
     */
    public static int MT_CAdES = Integer.parseInt("7");
    
    /**
     * Defined message type for the digital signing operations.
     */
    public static int MT_PDF = Integer.parseInt("8");
    
    /**
     * Defined message type for the digital signing operations.
     */
    public static int MT_PADES = Integer.parseInt("9");

    /**
     * Defined message type for the digital signing operations.
     */
    public static int MT_XADES_1_3_2 = Integer.parseInt("10");
    
    
    private static String a = null;

    private static boolean c = true;
    
    //if is a nested signature
    public boolean anidado = true;

    private boolean e = false;

    //indicates whether the last signed structure could be defined
    private boolean f;

    
    private XmlHashExtraData m;
    
    private static String o;

    //object to work with diferent kind of signing
    public PDFSignerIface t_pdfSignerHelper;
    public PKCS7SignerIface t_p7SignerHelper;
    public CMSSignerIface t_cmsSignerHelper;
    public CAdESSignerIface t_cadesSignerHelper;
    public SMIMESignerIface t_smimeSignerHelper;
    public XMLDSignIface t_xmlSignerHelper;
    public XAdESSignerIface t_xadesSignerHelper;

    //context used to build the appearance of PDF signatures
    private static Object h;

    
    private final String i;
    
    /**
     * Sign data specified by the info, can be a file path or a byte array
     * sign by index (Issuer and SerialNumber)
     * @param info the parameters and data to sign
     * @return the data signed in the format according to the info
     * @throws java.lang.Throwable generic exception to throw
     */
    @Override
    public String signFileByIndex(final WSSignInfo info) throws Exception , Throwable{
        
        String formatoSalida = "";
        
        q.writeTrace(20, "Entrando en signFileByIndex ...");

        //check for null data
        if (info.getData() != null && !info.getData().equals("")) {

            try {
                String firma = signByIndex(info);

                if (info instanceof WSXMLSignInfo || info instanceof WSXADESSignInfo) {
                    //si el formato de salida es xml se codifica en B64
                    formatoSalida = a(info, firma);
                    return Util.encode64(firma.getBytes(formatoSalida));
                } else {
                    return firma;
                }
            } catch (UnsupportedEncodingException e) {
                //se produjo un error al codificar los datos
                q.writeTrace(10, "Imposible codificar los datos " + e.getMessage());
                //se lanza la excepcion para se notificada a nivel superior
                throw e;
            }
        } else {
            throw new Exception(Util.NULL_DATA_TO_SIGN);
        }
    }
    
    
    /**
     * Signs the received file by a full preconfigured type one step.
     * @param info The info to sign the file
     * @return The signed file in Base64.
     * @throws Exception If any exception occurs.
     */
    @Override
    public String signFileByIndexOneStep(final WSSignInfo info) throws Exception {

        byte[] archivo = null;
        String retorno = "";

        q.writeTrace(20, "Entrando en signFileByIndexOneStep(final String jsCertSeleccionado, final String jsDetached, "
                + "final String tipo, final String algoritmo, final String idCert, final String inner, "
                + "final String enveloped, final String elementToSign, final String parentElement, final String signDate, "
                + "final String sPathDocument)");
        

        //check allow local access
        if (this.isAllowLocalAccessEnabled()) {

            if (info.getPathDocument() == null || info.getPathDocument().equalsIgnoreCase("undefined") || info.getPathDocument().trim().equalsIgnoreCase("")) {
                //no se especificó un path para el documento se lanza el dialogo respectivo para su escogencia
                archivo = c("Choose document to sign");
                
            } else {
                //se extrae directamente el contenido del archivo desde el path especificado
                archivo = e(info.getPathDocument());
            }

            info.setDataBytes(archivo);

            retorno = b(null, info);

            q.writeTrace(20, "Saliendo de signFileByIndexOneStep(final String jsCertSeleccionado, final String jsDetached, "
                    + "final String tipo, final String algoritmo, final String idCert, final String inner, "
                    + "final String enveloped, final String elementToSign, final String parentElement, final String signDate, "
                    + "final String sPathDocument)");

            if (info instanceof WSXMLSignInfo) {

                String formatoSalida = "";
                try {
                    formatoSalida = a(info, retorno);

                    //si el formato de salida es xml se codifica en B64
                    return Util.encode64(retorno.getBytes(formatoSalida));
                } catch (UnsupportedEncodingException e) {
                    //se produjo un error al codificar los datos
                    q.writeTrace(10, "Imposible codificar los datos " + e.getMessage());
                    //se lanza la excepcion para se notificada a nivel superior
                    throw e;
                }
            } else {
                return retorno;
            }
        } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }
    
    /**
     * sign by an index (Issuer-SerialNumber), it can be sign data or file
     * @param info the parameters and data to sign
     * @return the data signed in the format according to the info
     * @throws java.lang.Throwable generic exception to throw
     */
    @Override
    public String signByIssuerAndSerialNumber(final WSSignInfo info) throws Exception, Throwable {
        anidado = true;
        String firma = a((Object) null, info, false);
        return firma;
    }

    /**
     * firma un documento usando un emisor y un serialnumber del certificado
     * @param documento datos firmados previamente o null
     * @param info parametros y datos a firmar
     * @param tipoAdd indica si es firma adicional
     * @return la firma resultante
     * @throws java.lang.Throwable si falla la firma
     */
    private String a(final Object documento, final WSSignInfo info, boolean tipoAdd) throws Exception, Throwable {

        //variable donde se guardará la firma una vez realizado el proceso
        String firmaEnviar = null;

        q.writeTrace(20, "Entrando en signByIssuerAndSerialNumber...");

        //chequear los parametros de entrada
        ParamsChecker.checkSignParameter(info);

        //check for null data
        if (info.getData() != null && !info.getData().equals("")) {

            try {

                firmaEnviar = a(info, documento, tipoAdd);

                e();

                return firmaEnviar;

            } catch (Exception e) {

                if (Util.isCanceledOperation(e.getMessage())) {
                    q.writeTrace(20, Util.OPERATION_CANCELED);
                } else {
                    q.writeTrace(10, "Error firmando por IssuerAndSerialNumber: " + e.getMessage());
                }

                e();

                throw e;

            }

        } else {
            throw new Exception(Util.NULL_DATA_TO_SIGN);
        }
    }


    /**
     * Signs by Issuer-Serial Number One Step.
     * @param abDataToSign The data to sign
     * @param info The parameters and data to sign.
     * @return Base64 encoded string with the resulting signature.
     */
    private String a(final Object abDataToSign, final WSSignInfo info) {

        //variable donde se guardará la firma una vez realizado el proceso
        String firmaEnviar = null;

        q.writeTrace(20, "Entrando en signByIssuerAndSerialNumberOneStep(final byte[] abDataToSign, final String "
                + "jsIssuer, final String jsSerialNumber, final String jsDetached, final String tipo, final String algoritmo, final String idCert, "
                + "final String inner, final String enveloped, final String elementToSign, final String parentElement, final String signDate)");

        try {

            //chequear los parametros de entrada
            ParamsChecker.checkSignParameter(info);

            firmaEnviar = b(null, info, false);

        } catch (Throwable e) {

            if (Util.isCanceledOperation(e.getMessage())) {
                q.writeTrace(20, Util.OPERATION_CANCELED);
            } else {
                q.writeTrace(10, "Error firmando por IssuerAndSerialNumber: " + e.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(e));
            }
        }

        e();


        q.writeTrace(20, "Saliendo de signByIssuerAndSerialNumberOneStep(final byte[] abDataToSign, final String "
                + "jsIssuer, final String jsSerialNumber, final String jsDetached, final String tipo, final String algoritmo, final String idCert, "
                + "final String inner, final String enveloped, final String elementToSign, final String parentElement, final String signDate)");

        return firmaEnviar;
    }
    
    
    
    /**
     * Signs the specified digital signature specification with the provided data, certificates specifications and other parameters.
     * @param data The data to sign. If it is null, it is expected that in the signer object the data is specified to perform a cosign or similar operation.
     * @param info The digital signature specification.
     * @param isCosign Cosign flag; the signer helpers are always called with false here.
     * @return The resulting signed data Base64 encoded or, in case of xml signatures, in the encoding specified.
     * @throws Exception If a general exception occurs.
     * @throws Throwable If any other exception occurs.
     */
    private String b(final Object data, final WSSignInfo info, final boolean isCosign) throws Exception, Throwable {
        
        byte[] signature = null;
        String retorno = null;
        String formato = null;

        if(info instanceof WSPKCS7SignInfo){
            signature = t_p7SignerHelper.sign_dataPKCS7((WSPKCS7SignInfo)info, data);
            
        }else if(info instanceof WSCMSSignInfo){
            signature = t_cmsSignerHelper.sign_dataCMS((WSCMSSignInfo)info, data, false);
            
        }else if(info instanceof WSCADESSignInfo){
            signature = t_cadesSignerHelper.sign_dataCADES((WSCADESSignInfo)info, data);
            
        }else if(info instanceof WSPDFSignInfo){
            SignatureAppearance sa = SignatureAppearance.getSignatureAppearance(h);
            signature = t_pdfSignerHelper.sign_dataPDF((WSPDFSignInfo)info, data, sa);
            
        }else if((info instanceof WSXMLSignInfo) || (info instanceof WSXADESSignInfo)){
            try {
                if(info instanceof WSXMLSignInfo){
                    retorno = t_xmlSignerHelper.sign_dataXML((WSXMLSignInfo)info, this.m, false);       
                }else if(info instanceof WSXADESSignInfo){
                    q.writeTrace(10, "XadesHelper: " + t_xadesSignerHelper);
                    q.writeTrace(10, "Enc: " + info.getEncoding());
                    q.writeTrace(10, "CheckEnc: " + Util.checkEncodingXML(info.getEncoding()));
                    retorno = t_xadesSignerHelper.sign_dataXades((WSXADESSignInfo)info, this.m, false);
                }
                //se obtienen los bytes de la firma XML con la codificacion de salida
                formato = a(info, retorno);
                signature = retorno.getBytes(formato);
            }catch (UnsupportedEncodingException e) {
                signature = retorno.getBytes();
            } catch (InterruptedException ex){
                q.writeTrace(10, "Error en la carga del modulo XML");
            }
        }
        
        if(!(info instanceof WSXMLSignInfo)){
            //encode in BASE64
            retorno = Util.encode64(signature);
        }
        
        return retorno;
    }

    
    /**
     * Signs by block the specified file and writes it in the specified output file.
     * @param inputFile The file to sign.
     * @param outputFile The file where write the signed content.
     * @param data Previously signed data, or null.
     * @param info The sign information.
     * @param isCosign Indicates if the operation is a cosign.
     * @throws Exception If a general exception occurs.
     * @throws Throwable If any other exception occurs.
     */
    private void a(final File inputFile, final File outputFile, final Object data, final WSSignInfo info, final boolean isCosign) throws Exception, Throwable {

        Object dataBytes = null;
        
        q.writeTrace(20, "Entrando en signDataByBlockOneStep");
        //chequear los parametros de entrada
        ParamsChecker.checkSignByBlockParameter(info);

        //check local access mode
        if (this.isAllowLocalAccessEnabled()) {

            //Validar que el archivo de entrada y el de salida son diferentes
            if (inputFile.equals(outputFile)) {
                //el archivo de salida es igual al de entrada
                q.writeTrace(20, "El archivo de salida no puede ser el mismo que el archivo a firmar");
                throw new Exception("El archivo de salida no puede ser el mismo que el archivo a firmar");
            }

            if(data != null){
                if (data instanceof PKCS7SignedData) {
                    dataBytes = a(((PKCS7SignedData) data).getEncoded(), info.getTipo());
                } else {
                    dataBytes = (byte[]) data;
                }

            }

            //Validar el tipo de firma; soportados XML, PKCS7, CMS, CAdES y PDF
            if (info instanceof WSXMLSignInfo || info instanceof WSXADESSignInfo) {
                //firma por bloques XML
                XMLSignServerByBlock.signByBlock(m, inputFile, outputFile, info, isCosign, (byte[]) dataBytes);
            } else if (info instanceof WSPKCS7SignInfo || info instanceof WSCMSSignInfo || info instanceof WSCADESSignInfo || info instanceof WSPDFSignInfo) {
                //es un archivo PKCS7, CMS, CAdES o PDF
                BinarySignByBlockManager.signByBlock(this, dataBytes, inputFile, outputFile, info, dataBytes);
            }

        } else {
            //se produjo una excepcion el acceso local esta deshabilitado
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Selector de servicio
     *
     * @param info arg
     * @param documento info para validar y para muestra en el caso de los XML
     * @param tipoAdd indica que si es firma adicional
     * @return String firmado
     */
    private String a(final WSSignInfo info, final Object documento, final boolean tipoAdd) throws Exception, Throwable {
        //firmado
        String fData = null;            //signed data in string format whe the tipo selected its XML
        byte[] fDataB = null;           //B signed data in bytes tipo

        q.writeTrace(20, "Entering sign_data()");

        //verify that the digest passed its correct
        try {
            if (info.isByHash()) {

                byte[] salida = info.getDataBytes();
                byte[] digesBytes = salida;

                String algoritmo = info.getAlgoritmo();

                if (!a(digesBytes, algoritmo)) {
                    q.writeTrace(10, "El digest pasado es incorrecto para la firma byHash ");
                    throw new Exception("El digest pasado es incorrecto para la firma byHash");
                }
            }
            
        } catch (Exception e) {

            q.writeTrace(10, "Codificación ISO-8859-1 no soportada, intentamos aplicar la decodificación por defecto...");

            if (info.getDataBytes() == null) {
                q.writeTrace(10, "No se pudo extraer los bytes del string con ISO-8859-1 ni "
                        + "con la establecida por defecto");
                return null;
            } else {
                q.writeTrace(20, "Datos extraidos con la codificación por defecto");
            }
        }

        if (info instanceof WSPKCS7SignInfo) {
            //firma PKCS7
            fDataB = t_p7SignerHelper.sign_dataPKCS7((WSPKCS7SignInfo) info, documento);

            //firma SMIME
        } else if (info instanceof WSSMIMESignInfo) {

            fDataB = t_smimeSignerHelper.sign_dataSMIME((WSSMIMESignInfo) info, documento);

            //firma CMS
        } else if (info instanceof WSCMSSignInfo) {

            fDataB = t_cmsSignerHelper.sign_dataCMS((WSCMSSignInfo) info, documento, false);

            //firma CAdES
        } else if (info instanceof WSCADESSignInfo) {

            fDataB = t_cadesSignerHelper.sign_dataCADES((WSCADESSignInfo) info, documento);

            //firma PDF
        } else if (info instanceof WSPDFSignInfo) {

            // this method is needed to stamp the appearance of the signature in the PDF file
            SignatureAppearance sa = SignatureAppearance.getSignatureAppearance(h);
            fDataB = t_pdfSignerHelper.sign_dataPDF((WSPDFSignInfo) info, documento, sa);

            //firma XML
        } else if (info instanceof WSXMLSignInfo || info instanceof WSXADESSignInfo) {

            if (info.isByHash()) {
                this.m.setDigest(info.getDataBytes());
            }

            if (info instanceof WSXMLSignInfo) {
                fData = t_xmlSignerHelper.sign_dataXML((WSXMLSignInfo) info, this.m, tipoAdd);
            } else {
                fData = t_xadesSignerHelper.sign_dataXades((WSXADESSignInfo) info, this.m, tipoAdd);
            }
        }

        if (!(info instanceof WSXMLSignInfo || info instanceof WSXADESSignInfo)) {

            fData = Util.encode64(fDataB);

            return fData;
        }

        return fData;
    }

    
    /**
     * Returns true if the length of the digest is correct. False if it is not correct.
     */
    private static boolean a(final byte[] digesBytes, final String algoritmo) {

        if (digesBytes == null || digesBytes.length == 0) {
            return false;
        }

        q.writeTrace(20, "Probando tamaño para " + algoritmo + ": " + digesBytes.length);

        //Validación de los tamaños del array de almohadillado
        if ("1.3.14.3.2.26".equals(algoritmo) && digesBytes.length == 20) {
            return true;   //20 bytes
        } else if ("2.16.840.1.101.3.4.2.1".equals(algoritmo) && digesBytes.length == 32) {
            return true;   //32 bytes
        } else if ("2.16.840.1.101.3.4.2.3".equals(algoritmo) && digesBytes.length == 64) {
            return true;   //64 bytes
        } else if ("1.2.840.113549.2.5".equals(algoritmo) && digesBytes.length == 16) {
            return true;   //16 bytes
        } else if ("1.2.840.113549.2.2".equals(algoritmo) && digesBytes.length == 16) {
            return true;   //16 bytes
        }

        return false;
    }
    
    
    /**
     * Returns a valid object from a byte array, containing a signed data structure.
     * @param b_sdata The byte array, input data.
     * @param type	The message type.
     * @return The Object, output. Null if object is not recognized or valid.
     * You may down-type the returned object using the following reference:
     * SMIME -> byte[]
     * PKCS#7 -> PKCS#7 SignedData: org.mozilla.jss.pkcs7.SignedData
     * CMS, CAdES -> CMS SignedData: org.mozilla.jss.pkix.cms.SignedData
     * PDF, PAdES -> byte[]
     * Any XML (XMLDSIG, XADES) -> byte[]
     */
    private Object a(final byte[] b_sdata, final int type) {
        
        Object signedObj = null;

        q.writeTrace(20, "Entrando en defineSignedDataObjects");

        //Se comienza inicializando el indicador de validez
        this.f = true;

        if (b_sdata == null) {
            q.writeTrace(10, "Null or void signed structure provided.");
            this.f = false;
            q.writeTrace(20, "Saliendo de defineSignedDataObjects");
            return null;
        }

        int localType = type;
        byte[] fb_msgData = null;
        boolean isB64Decoded = false;

        if ((localType != MT_XADES) && (localType != MT_XADES_1_3_2) && (localType != MT_XMLDSIG)) {
            //Es cualquiera que no sea XML, los datos se usan tal cual
            fb_msgData = b_sdata;
            isB64Decoded = true;
        }

        if (isB64Decoded && fb_msgData == null) {
            q.writeTrace(30, "Signed structure could not be B64 decoded.");
            this.f = false;
            q.writeTrace(20, "Saliendo de defineSignedDataObjects");
            return null;
        }

        //Un tipo explicitamente definido
        if (localType == MT_PKCS7) {
            //Manejar un objeto PKCS7
            try {
                org.mozilla.jss.pkcs7.ContentInfo cinfoPrep =
                        (org.mozilla.jss.pkcs7.ContentInfo) ASN1Util.decode(
                        org.mozilla.jss.pkcs7.ContentInfo.getTemplate(), fb_msgData);
                if ((cinfoPrep != null) && (cinfoPrep.getContentType().equals(new OBJECT_IDENTIFIER(
                        "1.2.840.113549.1.7.2")))) { //PKCS#7 signedData OID
                    signedObj = cinfoPrep.getInterpretedContent();
                    signedObj = (org.mozilla.jss.pkcs7.SignedData) signedObj;
                    q.writeTrace(30, "Valid PKCS7 document found.");
                } else {
                    q.writeTrace(10, "P7 ContentInfo could not be decoded.");
                    this.f = false;
                }
            } catch (Throwable e) {
                q.writeTrace(10, "P7 SignedData could not be interpreted, exception: " + e.getMessage());
                this.f = false;
            }

        } else if (localType == MT_CMS) {
            //Manejar un objeto CMS
            try {
                org.mozilla.jss.pkix.cms.ContentInfo cinfoPrep =
                        (org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util.decode(
                        org.mozilla.jss.pkix.cms.ContentInfo.getTemplate(), fb_msgData);
                if ((cinfoPrep != null) && (cinfoPrep.getContentType().equals(new OBJECT_IDENTIFIER(
                        "1.2.840.113549.1.7.2")))) { //PKCS#7 signedData OID
                    signedObj = cinfoPrep.getInterpretedContent();
                    signedObj = (org.mozilla.jss.pkix.cms.SignedData) signedObj;
                    q.writeTrace(30, "Valid CMS document found.");
                } else {
                    q.writeTrace(10, "CMS ContentInfo could not be decoded.");
                    this.f = false;
                }
            } catch (Throwable e) {
                q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + e.getMessage());
                this.f = false;
            }

        } else if (localType == MT_XMLDSIG || localType == MT_XADES
                | localType == MT_XADES_1_3_2) {
            //Manejar un objeto XMLDSIG (cualquier formato xml)
            signedObj = b_sdata;
        } else if (localType == MT_CAdES) {
            try {
                org.mozilla.jss.pkix.cms.ContentInfo cinfoPrep =
                        (org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util.decode(
                        org.mozilla.jss.pkix.cms.ContentInfo.getTemplate(), fb_msgData);
                if ((cinfoPrep != null) && (cinfoPrep.getContentType().equals(new OBJECT_IDENTIFIER(
                        "1.2.840.113549.1.7.2")))) { //PKCS#7 signedData OID
                    signedObj = cinfoPrep.getInterpretedContent();
                    signedObj = (org.mozilla.jss.pkix.cms.SignedData) signedObj;
                    q.writeTrace(30, "Valid CMS document found.");
                } else {
                    q.writeTrace(10, "CMS ContentInfo could not be decoded.");
                    this.f = false;
                }
            } catch (Throwable e) {
                q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + e.getMessage());
                this.f = false;
            }

        } else if (localType == MT_PDF || localType == MT_PADES) {
            signedObj = b_sdata;

        }else if (localType == MT_SMIME) {
            signedObj = b_sdata;
        } 

        q.writeTrace(20, "Saliendo de defineSignedDataObjects");
        return signedObj;
    }

   
     /**Adds an inner or a counter signature to the specified signed structure.
     * @param info The sign information.
     * @return The resulting signed data encoded in Base64.
     * @throws Exception 
     * @throws Throwable 
     */
    @Override
    public String addNestedSignByIndex(final WSSignInfo info) throws Exception, Throwable{
        //extract the added signture to nest the principal

        q.writeTrace(20, "Entering addNestedSignByIndex()");

        //check for null data
        if (info.getData() != null && !info.getData().equals("")) {

            Object pkcsObj = null;

            byte[] nestedSignInfo = null;
            byte[] signData = info.getDataBytes();

            //Necesito definir la firma del nodo padre, el tipo y el tipo de anidacion
            pkcsObj = a(signData, info.getTipo());

            if (!f) {
                //There was a problem defining the received signature
                return null;
            }

            int tipo = info.getTipo();
            info.getEncoding();

            nestedSignInfo = a(pkcsObj, tipo);
            if (nestedSignInfo == null) {
                q.writeTrace(10, "Data to sign could not be defined");
                return null;
            }

            info.setDataBytes(nestedSignInfo);
            info.setInner(true);

            return c(pkcsObj, info, false);

        } else {
            throw new Exception(Util.NULL_DATA_TO_SIGN);
        }
    }
    
      /**Adds an inner or a counter signature to the specified signed structure.
     * @param info The sign information.
     * @return The resulting signed data encoded in Base64.
     * @throws Exception 
     * @throws Throwable 
     */
    @Override
    public String addNestedSignFileByIndex(final WSSignInfo info) throws Exception, Throwable{
        //extract the added signture to nest the principal
        q.writeTrace(20, "Entering addNestedSignFileByIndex()");

        //check for null data
        if (info.getData() != null && !info.getData().equals("")) {
        
            String firma; //signed data
            String formato; //old data format

            firma = addNestedSignByIndex(info);

            //encode the output if the tipo its xml or xades
            if (info instanceof WSXADESSignInfo || info instanceof WSXMLSignInfo) {
                formato = a(info, firma);
                return Util.encode64(firma.getBytes(formato));
            }

            return firma;

        }else{
            throw new Exception(Util.NULL_DATA_TO_SIGN);
        }
    }
}
