package com.quarenia.asf.websigner64.bl.core;
import com.quarenia.asf.websigner64.bl.sign.binary.byblock.BinarySignByBlockManager;
import com.quarenia.asf.websigner64.bl.sign.xml.XMLSignServerByBlock;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLSignInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkix.cms.EncapsulatedContentInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.WSKeyStoreManager;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import java.io.File;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;

public class WebSignerCore implements WebSignerServicesWithInfosIface {

  public static int MT_PKCS7 = Integer.parseInt("1");
  public static int MT_CMS = Integer.parseInt("3");

  public static int MT_XMLDSIG = Integer.parseInt("2");
  public static int MT_SMIME = Integer.parseInt("4");
  public static int MT_XADES = Integer.parseInt("5");
  public static int MT_CAdES = Integer.parseInt("7");
  
  public static int MT_PDF = Integer.parseInt("8");
  public static int MT_PADES = Integer.parseInt("9");
	
  public static int MT_XADES_1_3_2 = Integer.parseInt("10");

  private static String a = null;
  private static boolean c = true;

  private boolean e = false;
  public static WSKeyStoreManager keyStoreManager;

  private boolean f;


  private static String o;
  private static Log q = UtilLogs.getLog(WebSignerCore.class);

  public String addNestedSignFileByIssuerAndSerialNumber(WSSignInfo signInfo)  throws  Throwable {
    q.writeTrace(20, "Entering addNestedSignFileByIndex()");
    String returnStr = null;
    if (signInfo.getData() == null || signInfo.getData().equals("")) {
      throw new Exception(Util.NULL_DATA_TO_SIGN);
    }


    returnStr = addNestedSignByIssuerAndSerialNumber(signInfo);

    if (signInfo instanceof WSXADESSignInfo || signInfo instanceof WSXMLSignInfo) {
         String charsetName = a(signInfo, returnStr);
        returnStr = Util.encode64(returnStr.getBytes(charsetName));
    }

    return returnStr;
  }


  public String addNestedSignByIssuerAndSerialNumber(WSSignInfo signInfo)  throws  Throwable {
      q.writeTrace(20, "Entering addNestedSignByIssuerAndSerialNumber()");
      String returnStr = null;
      if (signInfo.getData() == null || signInfo.getData().equals("")) {
        throw new Exception(Util.NULL_DATA_TO_SIGN);
      }

      Object contentSigned = a(signInfo.getDataBytes(), signInfo.getTipo());

      if (!f) {
        return null;
      }

      int tipo = signInfo.getTipo();
      signInfo.getEncoding();

      byte[] newData = null;
      newData = a(contentSigned, tipo);

      if (newData == null) {
        q.writeTrace(10, "data to sign could not be defined");
        return null;
      }

      signInfo.setDataBytes(newData);
      signInfo.setInner(true);
      returnStr = a(contentSigned,signInfo,false);
      return returnStr;

    }

  // Encoded signed structure (or raw bytes) used as data for a nested signature
  private static byte[] a(Object content, int tipo) {
    byte[] res = null;
    if (tipo == MT_PKCS7) {
      try {
        q.writeTrace(30, "He Obtenido el contentInfo del signedData principal");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ((SignedData)content).encode(bos);

        byte[] signedData2 = bos.toByteArray();
        q.writeTrace(30 , "After geting the interpreted content of the content (encoded)");
        // Parses the outer SEQUENCE header; an invalid encoding throws here
        selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler compiler = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(new ByteArrayInputStream(signedData2));
        
        q.writeTrace(30, "Ready to analyze the seq");
        int tagByte = compiler.sequence();
        int longitudTag = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler.calculaNumeroBytesCodificacion(tagByte);
        byte[] raw_signedData = new byte[signedData2.length - longitudTag - 1];
        System.arraycopy(signedData2, longitudTag + 1, raw_signedData, 0, raw_signedData.length);

        res = signedData2;

        q.writeTrace(30, "Valid PKCS7 document found.");

      }
      catch (Throwable ex) {
        q.writeTrace(10, "P7 SignedData could not be interpreted, exception: " + ex.getMessage());
        q.writeTrace(10, TBSException.getStackTrace(ex));
        return null;
      }
    }
    else if (tipo == MT_CMS) {
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ((org.mozilla.jss.pkix.cms.SignedData)content).encode(bos);

        byte[] signedData2 = bos.toByteArray();
        q.writeTrace(30 , "After geting the interpreted content of the content (encoded)");

        res = signedData2;

      }
      catch (Throwable ex) {
        q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + ex.getMessage());
        q.writeTrace(10, TBSException.getStackTrace(ex));
        return null;
      }
    }
    else if (tipo == MT_XMLDSIG || tipo == MT_XADES || tipo == MT_XADES_1_3_2) {
      res = (byte[])content;
    }
    else if (tipo==MT_CAdES) {
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ((org.mozilla.jss.pkix.cms.SignedData)content).encode(bos);

        byte[] signedData2 = bos.toByteArray();
        q.writeTrace(30 , "After geting the interpreted content of the content (encoded)");

        res = signedData2;

      }
      catch (Throwable ex) {
        q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + ex.getMessage());
        q.writeTrace(10, TBSException.getStackTrace(ex));
        return null;
      }
    }
    else if (tipo == MT_PDF || tipo == MT_PADES) {
      res = (byte[])content;
    }else if(tipo==MT_SMIME){
    	res=(byte[])content;
    }
    return res;
  }


  private static byte[] a(Object content, int tipo, byte[] dataToSign) {
    byte[] res = null;
    if (tipo == MT_PKCS7) {
      try {
        ContentInfo contentInfo = ((SignedData)content).getContentInfo();

        q.writeTrace(30, "He Obtenido el contentInfo del signedData principal");

        ASN1Value dataDer = null;
        if (contentInfo != null && contentInfo.hasContent()) {
          if (contentInfo.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.1"))) {
            q.writeTrace(30, "Adding signature in paralel to a raw p7");
            OCTET_STRING oct = (OCTET_STRING)contentInfo.getInterpretedContent();

            q.writeTrace(30, "Obtained the OCTECT_STRING from the contentInfo of the signedData");
            res = oct.toByteArray();
          }
          else {
            q.writeTrace(30, "Adding signature in paralel to a nested p7");

            dataDer = contentInfo.getInterpretedContent();

            q.writeTrace(30, "After geting the interpreted content of the content");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dataDer.encode(bos);

            byte[] signedData2 = bos.toByteArray();
            q.writeTrace(30, "After geting the interpreted content of the content (encoded)");

            // Parses the outer SEQUENCE header; an invalid encoding throws here
            selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler compiler = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(new ByteArrayInputStream(signedData2));
            q.writeTrace(30, "Ready to analyze the seq");
            int tagByte = compiler.sequence();
            int longitudTag = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler.calculaNumeroBytesCodificacion(tagByte);
            byte[] raw_signedData = new byte[signedData2.length - longitudTag - 1];
            System.arraycopy(signedData2, longitudTag + 1, raw_signedData, 0, raw_signedData.length);

            res = signedData2;

            q.writeTrace(30, "Valid PKCS7 document found.");
          }
        }
        else {
          q.writeTrace(10, "Pkcs7 is detached, totamos los datos a firmar de los parametros");
          OCTET_STRING oct = new OCTET_STRING(dataToSign);
         byte[] encoded = oct.toByteArray();
         res=encoded;
        }

      }
      catch (Throwable ex) {
        q.writeTrace(10, "P7 SignedData could not be interpreted, exception: " + ex.getMessage());
        return null;
      }
    }
    else if (tipo == MT_CMS) {

      try {
        EncapsulatedContentInfo contentInfo = ((org.mozilla.jss.pkix.cms.SignedData)content).getContentInfo();

        q.writeTrace(30, "He Obtenido el contentInfo del signedData principal");
        if (contentInfo != null && contentInfo.hasContent()) {
          OCTET_STRING oct = contentInfo.getContent();
          res = oct.toByteArray();
        }
        else {
          q.writeTrace(10, "CMS is detached, totamos los datos a firmar de los parametros");
          OCTET_STRING oct = new OCTET_STRING(dataToSign);
          res = oct.toByteArray();
        }
      }catch (Throwable ex) {
        q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + ex.getMessage());
        return null;
      }
    }
    else if (tipo == MT_XMLDSIG || tipo == MT_XADES || tipo == MT_XADES_1_3_2) {
      res = (byte[])content;
    }
    else if (tipo == MT_CAdES) {
      try {
        EncapsulatedContentInfo contentInfo = ((org.mozilla.jss.pkix.cms.SignedData)content).getContentInfo();

        q.writeTrace(30, "He Obtenido el contentInfo del signedData principal");
        if (contentInfo != null && contentInfo.hasContent()) {
          OCTET_STRING oct = contentInfo.getContent();
          res = oct.toByteArray();
        }
        else {
          q.writeTrace(10, "cades is detached, totamos los datos a firmar de los parametros");
          OCTET_STRING oct = new OCTET_STRING(dataToSign);
          res = oct.toByteArray();
        }
      }catch (Throwable ex) {
        q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + ex.getMessage());
        return null;
      }
    }else if(tipo==MT_SMIME){
    	res=(byte[])content;
    }
    return res;
  }

  public String cosignByIndex(WSSignInfo signInfo)  throws  Exception, Throwable {
    q.writeTrace(20, "Entering cosignByIndex()");
    String returnStr = null;
    byte[] newData = null;
    Object contentSigned = a(signInfo.getDataBytes(), signInfo.getTipo());

    if (!f) {
      e();
      return null;
    }

    int tipo = signInfo.getTipo();
    signInfo.getEncoding();
    newData = a(contentSigned, tipo, signInfo.getDataDetachedBytes());
    if (newData == null) {
      q.writeTrace(10, "Data to sign could not be defined");
      e();
      return null;
    }

    signInfo.setDataBytes(newData);
    signInfo.setInner(false);
    returnStr=c(contentSigned,signInfo,true);
    return returnStr;
  }

  public String cosignByIssuerAndSerialNumber(WSSignInfo signInfo)  throws  Throwable {
      q.writeTrace(20, "Entering cosignByIssuerAndSerialNumber()");

      String returnStr = null;
      byte[] newData = null;

      Object contentSigned = a(signInfo.getDataBytes(), signInfo.getTipo());

      if (!f) {
        e();
        return null;
      }

      int tipo = signInfo.getTipo();
      signInfo.getEncoding();
      newData = a(contentSigned, tipo, signInfo.getDataDetachedBytes());
      if (newData == null) {
        q.writeTrace(10, "data to sign could not be defined");
        e();
        return null;
      }

      signInfo.setDataBytes(newData);
      signInfo.setInner(false);

      returnStr=a(contentSigned,signInfo,true);

      return returnStr;
    }

  public String cosignFileByBlockByIssuerAndSerialNumberOneStep(WSSignInfo signInfo)  throws  Exception, Throwable {
    if(isAllowLocalAccessEnabled()){
      return cosignFileByBlockByIndexOneStep(signInfo);
    }else{
      q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
      throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }
  
  public String cosignFileByBlockByIndexOneStep(WSSignInfo signInfo)  throws  Exception, Throwable {
    q.writeTrace(20, "Entrando");
    if(isAllowLocalAccessEnabled()){
      //Si no tenemos el documento a firmar  lo pedimos
      if ((signInfo.getPathDocument() == null)||(signInfo.getPathDocument().equalsIgnoreCase("undefined"))||(signInfo.getPathDocument().trim().equalsIgnoreCase(""))) {
    	signInfo.setPathDocument(getPathFile("Choose document to sign"));
      }
      if(signInfo.isDetached()){
        //si no hemos pedido poner nada en pathDataDetached
        if ((signInfo.getPathDataDetached() == null)||(signInfo.getPathDataDetached().equalsIgnoreCase("undefined"))||(signInfo.getPathDataDetached().trim().equalsIgnoreCase(""))) {
          throw new Exception(Util.NULL_DETACHED_DATA_PATH);
        }else{
          signInfo.setPathDocument(getPathFile("Choose document with detached data"));
        }
      }
      //si no tenemos el fichero de retorno  (el firmado) y no se quiere que se genere en un temporal 
      //lo pedimos
      if ((signInfo.getPathFileToReturn()==null)||(signInfo.getPathFileToReturn().equalsIgnoreCase("undefined"))||(signInfo.getPathFileToReturn().trim().equalsIgnoreCase(""))) {
    	if (signInfo.isByBlockAutoTempGeneration()){
    		q.writeTrace(20, "QUEREMOS QUE SE GUARDE EN UN TEMPORAL SIN PREGUNTARNOS");
    	}else{
    		signInfo.setPathFileToReturn(getPathFile("Choose document to save signed document"));
    	}
        
      }
      File fileToSign = new File(signInfo.getPathDocument());
      
      //CREAMOS FICHERO TEMPORAL PARA QUE SI QUIERE DE TEMPORAL PODAMOS GENERARLO
      File fileToReturn = null;
      if(signInfo.isByBlockAutoTempGeneration()==true){
    	fileToReturn = File.createTempFile("Firmado", "sign");
  	    fileToReturn.deleteOnExit();
  	    signInfo.setPathFileToReturn(fileToReturn.getAbsolutePath());
      }else{
    	//pudimos recibir la ruta inventada  hasta el ultimo directorio, tenemos que crearlo
    	String directory= signInfo.getPathFileToReturn().substring(0, signInfo.getPathFileToReturn().replaceAll("/", "\\\\").lastIndexOf("\\"));
        (new File(directory)).mkdirs();
        //ya esta el directorio creado, podemos crear el fichero
        fileToReturn = new File(signInfo.getPathFileToReturn());
      }
      

      try {
    	  File fileBinData = null;
    	  
          Object signedData=null;
          if((signInfo instanceof WSPKCS7SignInfo)||(signInfo instanceof WSCMSSignInfo)||(signInfo instanceof WSCADESSignInfo)){
        	  //pudira ser el que sea, cades, pkcs7 o cms,  programaticamente trabajo tipo cms
        	  fileBinData = File.createTempFile("cont", "bin");
  	    	  fileBinData.deleteOnExit();
  	    	  signedData= BinarySignByBlockManager.getSignedDataCosign(fileToSign, fileBinData);
          }else{
		      if((signInfo instanceof WSXMLSignInfo)||(signInfo instanceof WSXADESSignInfo)){
		    	  fileBinData=fileToSign;
		    	  signedData = XMLSignServerByBlock.getSignedDataCosign(fileToSign, Util.checkEncodingXML(signInfo.getEncoding()));
		      }
          }
          
          a(fileBinData, fileToReturn, signedData, signInfo, true);


      }catch(Throwable t){
    	  if(Util.isCanceledOperation(t.getMessage())==true){
	        	q.writeTrace(20, Util.OPERATION_CANCELED);
	        }else{
	        		q.writeTrace(10, "Error cosingnig ByIndex: " + t.getMessage());
	                q.writeTrace(10, TBSException.getStackTrace(t));
        	}
      }
      e();
      q.writeTrace(20, "Saliendo de cosignFileByBlockIndexOneStep");
      return signInfo.getPathFileToReturn();
    }else{
      q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
      throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }

  }




  
  public String cosignFileByIndex(WSSignInfo signInfo)  throws  Exception, Throwable {
    q.writeTrace(20, "Entering cosignFileByIndex()");
    if (signInfo.getData() == null || signInfo.getData().equals("")) {
      throw new Exception(Util.NULL_DATA_TO_SIGN);
    }
    if (signInfo.isDetached()) {
      if (signInfo.getDataDetached() == null) {
        throw new Exception(Util.NULL_DETACHED_DATA);
      }
    }
    String returnStr = null;
    returnStr = cosignByIndex(signInfo);

    if (signInfo instanceof WSXADESSignInfo || signInfo instanceof WSXMLSignInfo) {
        String charsetName = a(signInfo, returnStr);
      returnStr = Util.encode64(returnStr.getBytes(charsetName));
    }


    return returnStr;
  }

  public String cosignFileByIssuerAndSerialNumber(WSSignInfo signInfo)  throws  Throwable {
      q.writeTrace(20, "Entering cosignFileByIssuerAndSerialNumber()");
      if (signInfo.getData() == null || signInfo.getData().equals("")) {
        throw new Exception(Util.NULL_DATA_TO_SIGN);
      }
      if (signInfo.isDetached()) {
        if (signInfo.getDataDetached() == null) {
          throw new Exception(Util.NULL_DETACHED_DATA);
        }
      }
      String returnStr = null;
      returnStr = cosignByIssuerAndSerialNumber(signInfo);

      if(signInfo  instanceof WSXADESSignInfo || signInfo instanceof WSXMLSignInfo){
         String charsetName = a(signInfo, returnStr);
         returnStr = Util.encode64(returnStr.getBytes(charsetName));
      }

      return returnStr;
    }

  private static String[] a(StructureCertificates sc, String strFormat) throws Throwable{
	    q.writeTrace(20, "Entering getInfoFromStructureCertificate !!!");
	    String[] info = new String[7];
	    X509Certificate x509 = sc.getCertificate();
	    // Si es de usuario o no   
	    boolean isPrivate= sc.isPrivate();   
	    Date fechaInicio= x509.getNotBefore();
	    Date fechaFin= x509.getNotAfter();
	    // Emisor y sujeto.   
	    if ("Default".equals(strFormat)) {
	      info[0] = Util.transformDN(keyStoreManager.getSDNFormat(), x509.getIssuerDN().toString());
	      info[1] = Util.transformDN(keyStoreManager.getSDNFormat(), x509.getSubjectDN().toString());
	    }
	    else {
	      info[0] = Util.transformDN(strFormat, x509.getIssuerDN().toString());
	      info[1] = Util.transformDN(strFormat, x509.getSubjectDN().toString());
	    }
	    String serialNumber = x509.getSerialNumber().toString(16);
	    // Si el SerialNumber tiene longitud impar antepongo un 0
	    if (serialNumber.length() % 2 != 0) {
	      serialNumber = "0" + serialNumber;
	    } // Si el primer byte es >= 0x80 hay que anadir el byte 0
	    else if (serialNumber.startsWith("8") || serialNumber.startsWith("9") ||
	             serialNumber.startsWith("A") || serialNumber.startsWith("a") ||
	             serialNumber.startsWith("B") || serialNumber.startsWith("b") ||
	             serialNumber.startsWith("C") || serialNumber.startsWith("c") ||
	             serialNumber.startsWith("D") || serialNumber.startsWith("d") ||
	             serialNumber.startsWith("E") || serialNumber.startsWith("e") ||
	             serialNumber.startsWith("F") || serialNumber.startsWith("f")) {
	      serialNumber = "00" + serialNumber;
	    }
	    info[2] = serialNumber;
	    info[3] = a(fechaInicio); //fecha inicio
	    info[4] = a(fechaFin); //fecha fin
	    info[5]= Util.encode64(x509.getEncoded());
	    info[6]=""+isPrivate;
	    return info;
	}
  private static String a(String serialNumber){
	  // Si el SerialNumber tiene longitud impar antepongo un 0
	   String normalizeHex=null;
	   if (serialNumber.length() % 2 != 0) {
		   normalizeHex= "0" + serialNumber;
	    }
	    else if (serialNumber.startsWith("8") || serialNumber.startsWith("9") ||
	             serialNumber.startsWith("A") || serialNumber.startsWith("a") ||
	             serialNumber.startsWith("B") || serialNumber.startsWith("b") ||
	             serialNumber.startsWith("C") || serialNumber.startsWith("c") ||
	             serialNumber.startsWith("D") || serialNumber.startsWith("d") ||
	             serialNumber.startsWith("E") || serialNumber.startsWith("e") ||
	             serialNumber.startsWith("F") || serialNumber.startsWith("f")) {
	    	normalizeHex = "00" + serialNumber;
	    }else{
	    	normalizeHex= serialNumber;
	    }
	   return normalizeHex;
  }
  
  private static String a(Date fecha) {
    SimpleDateFormat parseoZ = new SimpleDateFormat("Z");
    SimpleDateFormat parseo0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    parseo0.setTimeZone(TimeZone.getTimeZone("Zulu"));
    String fecha0 = parseo0.format(fecha);
    String fechaZ = parseoZ.format(fecha);
    fechaZ = fechaZ.subSequence(0,3) + ":" + fechaZ.subSequence(3, fechaZ.length());
    return fecha0 + fechaZ;
  }

  public String[] getInfoByIndex(String serialNumber, String strFormat)  throws  Throwable {
    q.writeTrace(20, "Entering getInfoByIndex !!!");
    Integer index = new Integer(serialNumber);
    StructureCertificates sc;
    try {
      sc = keyStoreManager.getStructure(index.intValue());
      return a(sc,strFormat);
    } catch (Exception e) {
      q.writeTrace(10, "Error geting accesing the certificate: " + e.getMessage());
      throw e;
    }
  }

}
