package com.quarenia.asf.websigner64.bl.core;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLSignInfo;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.binary.CMSCipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.binary.PKCS7CipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.xml.XMLCipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.easycert.EasycertIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.CAdESSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.CMSSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.PKCS7SignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.SMIMESignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.pdf.PDFSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.xml.XAdESSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.xml.XMLDSignIface;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;

/**
 * Proporciona la capa de servicios de WebSigner. Esta capa proporciona las
 * principales funcionalidades del sistema WebSigner.
 */
public class WebSignerCore implements WebSignerServicesWithInfosIface {

  private boolean e = false;

  private static String a = null;

  private static boolean c = true;

  private long p = 0L;

  /**
   * Flag para indicar que se quiere usar PKCS#7
   */
  public static int MT_PKCS7 = Integer.parseInt("1");

  /**
   * Flag para indicar que se quiere usar CMS
   */
  public static int MT_CMS = Integer.parseInt("3");

  /**
   * Flag para indicar que se quiere usar XML Signature
   */
  public static int MT_XMLDSIG = Integer.parseInt("2");


  /**
   * Flag para indicar que se quiere usar S/MIME
   */
  public static int MT_SMIME = Integer.parseInt("4");

  /**
   * Flag para indicar que se quiere usar XAdES
   */
  public static int MT_XADES = Integer.parseInt("5");

  /**
   * Flag para indicar que se quiere usar XML Encryption
   */
  public static int MT_XMLENC = Integer.parseInt("6");

    /**
   * Flag para indicar que se quiere usar CAdES
   */
  public static int MT_CAdES = Integer.parseInt("7");

    /**
   * Flag para indicar que se quiere usar PDF
   */
  public static int MT_PDF = Integer.parseInt("8");

  /**
   * Flag para indicar que se quiere usar PAdES
   */
  public static int MT_PADES = Integer.parseInt("9");

  /**
   * Flag para indicar que se quiere usar XAdES 1.3.2
   */
  public static int MT_XADES_1_3_2 = Integer.parseInt("10");

  private static String o;

  // Campos para los modulos

  /**
   * Modulo de firmado para PDF
   */
  public PDFSignerIface t_pdfSignerHelper;

  /**
   * Modulo de firmado PKCS#7
   */
  public PKCS7SignerIface t_p7SignerHelper;

  /**
   * Modulo de firmado CMS
   */
  public CMSSignerIface t_cmsSignerHelper;

    /**
   * Modulo de firmado CAdES
   */
  public CAdESSignerIface t_cadesSignerHelper;

   /**
   * Modulo de firmado S/MIME
   */
  public SMIMESignerIface t_smimeSignerHelper;


  /**
   * Modulo de firmado Xmlsig
   */
  public XMLDSignIface t_xmlSignerHelper;

  /**
   * Modulo de firmado XAdES
   */
  public XAdESSignerIface t_xadesSignerHelper;

  /**
   * Modulo de cifrado y descifrado PKCS#7
   */
  public PKCS7CipherIface t_p7CipherHelper;

  /**
   * Modulo de cifrado CMS
   */
  public CMSCipherIface t_cmsCipherHelper;

  /**
   * Modulo de cifrado XML Encryption
   */
  public XMLCipherIface t_xmlCipherHelper;

  /**
    * Modulo de easycert
    */
  public EasycertIface t_easycertHelper;


  /**
   * Objeto Log para escribir las trazas
   */
  private static Log q = UtilLogs.getLog(WebSignerCore.class);

  private final String i;


  public String cipherFileToFileByIssuerAndSerialNumberOneStep(WSCipherInfo info) throws Throwable {
	  q.writeTrace(20, "Entrando en cipherFileToFileByIssuerAndSerialNumberOneStep");
	  if (this.isAllowLocalAccessEnabled()) {
      info.setDataToCipherBytes(b(info.getPathOfDataToCipher(),"Choose document to cipher"));
      String result = a(cipherFileByIssuerAndSerialNumber(info),info.getPathFileToReturn(),info.getEncoding(),"Choose document to save ciphered document");
      q.writeTrace(20, "Saliendo de cipherFileToFileByIssuerAndSerialNumberOneStep");
      return result;
      } else {
          q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
          throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  public String cipherFileToFileByCertOneStep(WSCipherInfo info) throws Throwable {
	  q.writeTrace(20, "Entrando en cipherFileToFileByCertOneStep");
    if (this.isAllowLocalAccessEnabled()) {
      info.setDataToCipherBytes(b(info.getPathOfDataToCipher(),"Choose document to cipher"));
      String result = a(cipherFileByCert(info),info.getPathFileToReturn(),info.getEncoding(),"Choose document to save ciphered document");
      q.writeTrace(20, "Saliendo de cipherFileToFileByCertOneStep");
      return result;
    } else {
          q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
          throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  public String[] decryptFileToFileOneStep(WSDecryptInfo info) throws Throwable {
         q.writeTrace(20, "Entrando en decryptFileToFileOneStep");
	  if (this.isAllowLocalAccessEnabled()) {
      info.setDataBytes(b(info.getPathOfDataToDecrypt(),"Choose document to decrypt"));
      String[] result = decryptFile(info);
      String rslt[] = null;
      if (result != null) {
        rslt = result;
        if (result[0].equals("-10")) {
          rslt[1] = a(result[1],info.getPathFileToReturn(),info.getEncoding(),"Choose document to save ciphered document");
        }
       }
      q.writeTrace(20, "Saliendo de decryptFileToFileOneStep");
      return rslt;
    } else {
          q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
          throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  /*
   * Metodo privado para centralizar el almacenamiento de un fichero a partir de
   * los datos en base 64.
   */
  private String a(String dataBase64,String pathFile) throws Exception {
        q.writeTrace(20, "Entrando en setFileByPathWithReturn()!");
        if (this.isAllowLocalAccessEnabled()) {
          if (!WebSignerSecurityManager.checkWriteFilePrivilege(pathFile)) {
              q.writeTrace(10,"No se permiti\u00f3 el acceso a " + pathFile);
              return null;
            }
            if (dataBase64 == null || dataBase64.equals("")) return null;

            try {
              String result = Util.writeFile(pathFile,BASE64Decoder.decode(dataBase64));
              q.writeTrace(20, "Saliendo de setFileByPathWithReturn");
              return result;
            }
            catch (UnsupportedEncodingException ex) {
              q.writeTrace(10,"Imposible codificar los datos.");
            } catch (Exception ex) {
              q.writeTrace(10,"Imposible escribir el fichero.");
            }
            return null;
      } else {
        q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
        throw new Exception(Util.LOCAL_ACCESS_DENIED);
      }
  }


  /*
   * Metodo privado para centralizar el guardado de datos en base 64 en un fichero;
   * si no se puede escribir en la ruta dada se pide al usuario
   * @param dataBase64 Data en Base 64 a escribir
   * @param pathFile Ruta del fichero a escribir
   * @param encoding codificacion del fichero si no es null
   * @param message mensaje a mostrar al eleguir guadar fichero manualmente
   */
  private String a(String dataBase64,String pathFile,String encoding,String message) throws Exception {
    q.writeTrace(20, "Entrando en setFile4FileToFile");
	  if (this.isAllowLocalAccessEnabled()) {
      String result = null;
      try {
        result = a(dataBase64,pathFile);
      } catch (Exception ex) {}

      if (result == null) result = setFile(message,dataBase64,pathFile,encoding);
      q.writeTrace(20, "Saliendo de setFile4FileToFile");
      return result;
    } else {
      q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
      throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  private byte[] b(String pathFile,String message) throws Exception {
     q.writeTrace(20, "Entrando en getFile4FileToFile");
  	 if (this.isAllowLocalAccessEnabled()) {

         byte[] resul = null;

         if (pathFile == null || pathFile.equalsIgnoreCase("undefined") || pathFile.trim().equalsIgnoreCase("")) {
           resul = c(message);
         } else resul = e(pathFile);
         if(resul == null){
           resul = c(message);
         }
         q.writeTrace(20, "Saliendo de getFile4FileToFile");
         return resul;
     } else {
       q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
       throw new Exception(Util.LOCAL_ACCESS_DENIED);
     }
   }


  public void createInstances(ClassLoader cl, String jar, URL jarUrl) throws Throwable {
	  q.writeTrace(20, "Cargando modulos desde: " + jarUrl.toString());
    if (jar.equals("ws64_BinaryCipher.jar")) {
      t_p7CipherHelper = (PKCS7CipherIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.cipher.binary.PKCS7Cipher");
      t_cmsCipherHelper = (CMSCipherIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.cipher.binary.CMSCipher");
    } else if (jar.equals("ws64_XMLCipher.jar")) {
      t_xmlCipherHelper = (XMLCipherIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.cipher.xml.XMLCipher");
    } else if (jar.equals("ws64_Easycert.jar")) {
      t_easycertHelper = (EasycertIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.easycert.EasycertServices");
    } else if (jar.equals("ws64_activation.jar") || jar.equals("ws64_mail.jar")) {
         try {
			t_smimeSignerHelper = (SMIMESignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.binary.SMIMESigner");
         } catch (Throwable e) {
        	 q.writeTrace(20, "Tratando de inicializar el modulo SMIME " +
        			 "(librer\u00edas necesarias activation.jar y mail.jar). Cargando "+
        			 jarUrl.toString() + ". Se ha producido un error al tratar de inicializar el modulo " +
        			 "SMIME: " + TBSException.getStackTrace(e));
         }
    } else if (jar.equals("ws64_BinarySign.jar")) {
      t_p7SignerHelper = (PKCS7SignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.binary.PKCS7Signer");
      t_cmsSignerHelper = (CMSSignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.binary.CMSSigner");
      t_cadesSignerHelper = (CAdESSignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.binary.CAdESSigner");
     } else if (jar.equals("ws64_XMLSign.jar")) {
      t_xmlSignerHelper = (XMLDSignIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.xml.XMLDSignSigner");
      t_xadesSignerHelper = (XAdESSignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.xml.XAdESSigner");
     } else if (jar.equals("ws64_PDFSign.jar")) {
      t_pdfSignerHelper = (PDFSignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.pdf.PDFSigner");
     }



   q.writeTrace(20, "Cargados");
  }

  public int getDocType(String docType) {
	  if (docType.equals("1")) {
	      q.writeTrace(30,"Tipo de documento PKCS7");
	      return MT_PKCS7;
	    } if (docType.equals("3")) {
	      q.writeTrace(30,"Tipo de documento CMS");
	      return MT_CMS;
	    } else if (docType.equals("2")) {
	      q.writeTrace(30,"Tipo de documento XMLDSIGN");
	      return MT_XMLDSIG;
		} else if (docType.equals("4")) {
		  q.writeTrace(30,"Tipo de documento XMLDSIGN");
	      return MT_SMIME;
	    } else if (docType.equals("5")) {
	      q.writeTrace(30,"Tipo de documento XADES");
	      return MT_XADES;
	    } else if (docType.equals("10")) {
	      q.writeTrace(30,"Tipo de documento XADES 1.3.2");
	      return MT_XADES_1_3_2;
	    } else if (docType.equals("6")) {
	      q.writeTrace(30,"Tipo de documento XMLENC");
	      return MT_XMLENC;
	    } else if (docType.equals("7")) {
	    	  q.writeTrace(30,"Tipo de documento CADES");
		      return MT_CAdES;
	    } else if (docType.equals("8")) {
	    	  q.writeTrace(30,"Tipo de documento PDF");
		      return MT_PDF;
	    }else if (docType.equals("9")) {
	    	  q.writeTrace(30,"Tipo de documento PDF");
		      return MT_PADES;
	    }
	    return 0;
  }

  public byte[] decode64(String data64) {
      return BASE64Decoder.decode(data64);
  }

  public String encode64(String data, String encoding) throws UnsupportedEncodingException {
     return Util.encode64(data.getBytes(encoding));
  }



  public static String getVersionEtsi() {
    if (o != null) {
         return o;
     }
     return "http://uri.etsi.org/01903/v1.2.2#";
  }

  public void setVersionEtsi(String version) {
    WebSignerCore.o = version;
  }

  /**
   * Genera una PKCS#10 mediante el modulo de easycert.
   *
   * @param 	commonName  Nombre CommonName del sujeto
   *			organization  Nombre Organization del sujeto
   *			orgUnit  Nombre OrganizationUnit del sujeto
   *			locality Nombre Locality del sujeto
   *			state Nombre State del sujeto
   *			country Nombre Country del sujeto
   *			subjectAlternativeNames Nombres alternativos del sujeto
   *			password	Password de la clave
   *			alias	Alias de la clave
   *			keySize	Tamanho de clave a usar
   *			provider Nombre del proveedor
   *			store	Almacen
   *			isSigningKey		Tipo de clave
   *
   * @return 	La PKCS#10 generada
   */
  public String generateP10(String commonName, String organization,
                            String orgUnit, String locality, String state,
                            String country,String[] subjectAlternativeNames, String password,
                            String alias, String keySize, String provider, String store,
                            boolean isSigningKey) throws Throwable {
         q.writeTrace(20, "Entrando en generateP10()");
         String result = null;
          if (isAllowLocalAccessEnabled()) {
            result = t_easycertHelper.generateP10(commonName, organization, orgUnit, locality, state, country,
                                                  subjectAlternativeNames, password, alias, keySize, provider, store, isSigningKey);
            q.writeTrace(20, "Saliendo de generateP10()");
          } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
        return result;
  }


  /**
   * Genera una PKCS#10 mediante el modulo de easycert.
   * @param 	commonName  Nombre CommonName del sujeto
   *			organization  Nombre Organization del sujeto
   *			orgUnit  Nombre OrganizationUnit del sujeto
   *			locality Nombre Locality del sujeto
   *			state Nombre State del sujeto
   *			country Nombre Country del sujeto
   *			subjectAlternativeNames Nombres alternativos del sujeto
   *			password	Password de la clave
   *
   * @return 	La PKCS#10 generada
   */
  public String generateP10(String commonName, String organization,
                            String orgUnit, String locality, String state,
                            String country,String[] subjectAlternativeNames, String password) throws Throwable {
         q.writeTrace(20, "Entrando en generateP10()");
         String result = null;
         if (isAllowLocalAccessEnabled()) {
        	result = t_easycertHelper.generateP10(commonName, organization, orgUnit, locality, state, country,
                                             	  subjectAlternativeNames, password);
        	q.writeTrace(20, "Saliendo de generateP10()");
         } else {
             q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
             throw new Exception(Util.LOCAL_ACCESS_DENIED);
         }
         return result;
  }


  /**
   * Genera una PKCS#12 mediante el modulo de easycert.
   *
   * @param 	commonName  Nombre CommonName del sujeto
   *			organization  Nombre Organization del sujeto
   *			orgUnit  Nombre OrganizationUnit del sujeto
   *			locality Nombre Locality del sujeto
   *			state Nombre State del sujeto
   *			country Nombre Country del sujeto
   *			password	Password de la clave
   *			alias	Alias de la clave
   *			keySize	Tamanho de clave a usar
   *			isSigningKey		Tipo de clave
   *
   * @return La PKCS#12 generada
   */
  public String generateP12(String commonName,String organization,String orgUnit, String locality,
                            String state,String country, String password,String alias,
                            String keySize,boolean isSigningKey) throws Throwable {
         q.writeTrace(20, "Entrando en generateP12()");
         String result = null;
          if (isAllowLocalAccessEnabled()) {
            result = t_easycertHelper.generateP12(commonName, organization, orgUnit, locality, state, country,
                                                  password, alias, keySize,isSigningKey);
            q.writeTrace(20, "Saliendo de generateP12()");
          } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
        return result;
  }

  /**
   * Genera una PKCS#12 mediante el modulo de easycert.
   *
   * @param 	commonName  Nombre CommonName del sujeto
   *			organization  Nombre Organization del sujeto
   *			orgUnit  Nombre OrganizationUnit del sujeto
   *			locality Nombre Locality del sujeto
   *			state Nombre State del sujeto
   *			country Nombre Country del sujeto
   *			password	Password de la clave
   *			alias	Alias de la clave
   *			keySize	Tamanho de clave a usar
   *			provider Nombre del proveedor
   *			store	Almacen
   *			path	Ruta
   *			isSigningKey		Tipo de clave
   *
   * @return La PKCS#12 generada
   */
  public String generateP12(String commonName,String organization,String orgUnit, String locality,
                            String state,String country, String password,String alias,
                            String keySize,String provider,String store,String path,boolean isSigningKey) throws Throwable {
         q.writeTrace(20, "Entrando en generateP12()");
         String result = null;
          if (isAllowLocalAccessEnabled()) {
            result = t_easycertHelper.generateP12(commonName, organization, orgUnit, locality, state, country,
                                                  password, alias, keySize,provider,store,path,isSigningKey);
            q.writeTrace(20, "Saliendo de generateP12()");
          } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
        return result;
  }
  /**
   * Genera una PKCS#12 mediante el modulo de easycert.
   *
   * @return La PKCS#12 generada
   */
  public String generateP12(String commonName,String organization,String orgUnit, String locality,
                            String state) throws Throwable {
         q.writeTrace(20, "Entrando en generateP12()");
         String result = null;
          if (isAllowLocalAccessEnabled()) {
            result = t_easycertHelper.generateP12(commonName, organization, orgUnit, locality, state);
            q.writeTrace(20, "Saliendo de generateP12()");
          } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
        return result;
  }

  public String getPasswords(String requestId) throws Exception,Throwable {
          return t_easycertHelper.getPasswords(requestId);
  }

  /**
   * Devuelve la lista de proveedores del modulo de easycert
   */
  public String[] getProviders(String selected) throws Exception,Throwable{
    return t_easycertHelper.getProviders(selected);
  }

  public String[] getProvidersWithPropertiesKeyPairGeneratorAndKeyStore(String selected) throws Exception,Throwable  {
    return t_easycertHelper.getProvidersWithPropertiesKeyPairGeneratorAndKeyStore(selected);
  }

  public boolean isToken(String requestId) throws Exception,Throwable {
         return t_easycertHelper.isToken(requestId);
   }

  public String decryptRSA(String dataToDecryptBase64, String requestId) throws Exception,Throwable {
          return t_easycertHelper.decryptRSA(dataToDecryptBase64,requestId);
  }

  public String encryptRSA(String dataToEncryptBase64, String requestId) throws Exception,Throwable {
          return t_easycertHelper.encryptRSA(dataToEncryptBase64,requestId);
  }


    public String signFileByBlockByIndexOneStep(WSSignInfo info) throws Throwable {
	q.writeTrace(20, "Entrando");
      if (this.isAllowLocalAccessEnabled()) {
          if (info.getPathDocument() == null || info.getPathDocument().equalsIgnoreCase("undefined") || info.getPathDocument().trim().equalsIgnoreCase("")) {
              info.setPathDocument(getPathFile("Choose document to sign"));
          }
          if (info.getPathFileToReturn() == null || info.getPathFileToReturn().equalsIgnoreCase("undefined") || info.getPathFileToReturn().trim().equalsIgnoreCase("")) {
              if (info.isByBlockAutoTempGeneration()) {
                  q.writeTrace(20, "QUEREMOS QUE SE GUARDE EN UN TEMPORAL SIN PREGUNTARNOS");
              } else {
                  info.setPathFileToReturn(getPathFile("Choose document to save signed document"));
              }
          }
          InputStream is = null;
           File inputFile = null;
          File detachedInputFileTemp = null;
          File outputFile = null;
          // En firmas XML detached el documento se copia antes a un fichero temporal
          if ((info.isDetached()) && ((info instanceof WSXMLSignInfo) || (info instanceof WSXADESSignInfo))) {
            q.writeTrace(20, "Es detached y XML");
             detachedInputFileTemp = File.createTempFile("detached", "xml");
             detachedInputFileTemp.deleteOnExit();
             q.writeTrace(30, "URI original que se va a obtener: " + info.getPathDocument());
             if (info.getPathDocument().toString().indexOf("file:///") != -1) {
               String strPath = info.getPathDocument().substring(8,info.getPathDocument().length());
               q.writeTrace(30, "Cargando recurso desde protocolo file: " + strPath);
               is = new FileInputStream(new File(strPath));
             } else {
               URL uri = new URL(info.getPathDocument());
               q.writeTrace(30, "URL real que se va a obtener: " + uri);
               is = uri.openStream();
             }
             FileOutputStream fos = new FileOutputStream(detachedInputFileTemp);
             byte b[] = new byte[80];
             int read = 0;
             while ((is.available() != -1) && read != -1) {
               if ((read = is.read(b)) > 0) {
                 fos.write(b,0,read);
               }
             }
             fos.close();
           }
          if ( detachedInputFileTemp != null) {
              q.writeTrace(30, "Input file es detached");
              inputFile = detachedInputFileTemp;
          } else {
              q.writeTrace(30, "Input file es attached");
              inputFile = new File(info.getPathDocument());
          }

          if (info.isByBlockAutoTempGeneration()) {
              outputFile = File.createTempFile("Firmado", "sign");
              outputFile.deleteOnExit();
              info.setPathFileToReturn(outputFile.getAbsolutePath());
          } else {
              (new File(info.getPathFileToReturn().substring(0, info.getPathFileToReturn().replaceAll("/", "\\\\").lastIndexOf("\\")))).mkdirs();
              outputFile = new File(info.getPathFileToReturn());
          }
          try {
              q.writeTrace(20, "Se va a generar la firma");
              a(inputFile, outputFile, null, info, false);
              
          } catch (Throwable e) {
              if (Util.isCanceledOperation(e.getMessage())) {
                  q.writeTrace(20, Util.OPERATION_CANCELED);
              } else {
                  q.writeTrace(10, "Error: " + e.getMessage());
                  q.writeTrace(10, TBSException.getStackTrace(e));
              }
              e();
              throw e;
          }
          e();
          q.writeTrace(20, "Saliendo de signFileByBlockByIndexOneStep");
          if (detachedInputFileTemp != null) {
            detachedInputFileTemp.delete();
          }
          return info.getPathFileToReturn();
      } else {
          q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
          throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  public String signFileByBlockByIssuerAndSerialNumberOneStep(WSSignInfo info) throws Throwable {
    q.writeTrace(20, "Entrando");
    if (this.isAllowLocalAccessEnabled()) {
        String result = signFileByBlockByIndexOneStep(info);
        q.writeTrace(20, "Saliendo");
        return result;
      } else {
          q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
          throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  /**
   * Crea un fichero temporal con los datos dados y devuelve su ruta
   * @param prefix prefix fo temp file
   * @param sufix extension for temp file
   * @param data data to write in temp file
   * @param encoding encoding to use for data writing in temp file
   * @return temp file path
   * @throws Exception in case of any error
   */
  public String createTempAndGetTempFilePath4Test(String prefix, String sufix, String data, String encoding) throws Exception {
    if (this.isAllowLocalAccessEnabled()) {
      return Util.createTempAndGetTempFilePath4Test(prefix, sufix, data, encoding);
    } else {
      q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
      throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  /**
   * Establece la marca de tiempo
   * @param timestamp.
   */
  private void a(long timestamp) {
    this.p = timestamp;
  }


}
