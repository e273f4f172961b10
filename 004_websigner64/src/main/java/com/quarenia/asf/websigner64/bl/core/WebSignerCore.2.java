package com.quarenia.asf.websigner64.bl.core;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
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
import com.quarenia.asf.websigner64.bl.util.wskeystore.WSKeyStoreManager;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.iface.WebSignerUIServicesIface;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;

public class WebSignerCore implements WebSignerServicesWithInfosIface{
		
	private static String a = null;
	private static boolean c = true;
	private int d;
	private boolean e = false;
	public static boolean providerFilterEnabled;
	public static WSKeyStoreManager keyStoreManager;
	public PDFSignerIface t_pdfSignerHelper;
	public PKCS7SignerIface t_p7SignerHelper;
	public CMSSignerIface t_cmsSignerHelper;
	public CAdESSignerIface t_cadesSignerHelper;
	public SMIMESignerIface t_smimeSignerHelper;
	public XMLDSignIface t_xmlSignerHelper;
	public XAdESSignerIface t_xadesSignerHelper;
	public PKCS7CipherIface t_p7CipherHelper;
	public CMSCipherIface t_cmsCipherHelper;
	public XMLCipherIface t_xmlCipherHelper;
	public EasycertIface t_easycertHelper;
	public static String tipoCarga;
	public static WebSignerUIServicesIface objWebSignerUIServicesImplementation	= null;
	private final String i;
	private Throwable n = null;
	private static Log q = UtilLogs.getLog(WebSignerCore.class);

	public void init(){
		q.writeTrace(20, "-El applet se esta inicializando!");
		try{
			// Imprime informaci\u00f3n de diagn\u00f3stico del entorno
			d();

			// Carga los m\u00f3dulos locales de firma y cifrado
			c();

			q.writeTrace(30, "Tipo de carga inicial especificada: "+tipoCarga);
			keyStoreManager = new WSKeyStoreManager();
			this.e = keyStoreManager.init(tipoCarga);
			
			q.writeTrace(30, "Terminada ejecuci\u00f3n correctamente numero de pasadas: "+1);
							
		}catch(Throwable e){
			q.writeTrace(10, "Error al iniciar el applet: "+TBSException.getStackTrace(e));
			this.n = new Throwable(e);
			q.writeTrace(20, "El core termin\u00f3 de inicializarse");
		}
	}

	/**
	 * Carga los m\u00f3dulos de firma y cifrado disponibles localmente.
	 */
	private void c() {
		try{
			t_p7CipherHelper = (PKCS7CipherIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.cipher.binary.PKCS7Cipher");
			q.writeTrace(20, "Modulo de cifrado PKCS7 cargado localmente");
			t_cmsCipherHelper = (CMSCipherIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.cipher.binary.CMSCipher");
			q.writeTrace(20, "Modulo de cifrado CMS cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de cifrado binario no cacheado.");
		}
		try{
			t_easycertHelper = (EasycertIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.easycert.EasycertServices");
			q.writeTrace(20, "Modulo de easycert cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de easycert no cacheado.");
		}
		try{
			t_xmlCipherHelper = (XMLCipherIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.cipher.xml.XMLCipher");
			q.writeTrace(20, "Modulo de cifrado XML cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de cifrado XML no cacheado.");
		}
		try{
			t_p7SignerHelper = (PKCS7SignerIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.sign.binary.PKCS7Signer");
			q.writeTrace(20, "Modulo de firma PKCS7 cargado localmente");
			t_cmsSignerHelper = (CMSSignerIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.sign.binary.CMSSigner");
			q.writeTrace(20, "Modulo de firma CMS cargado localmente");
			t_cadesSignerHelper = (CAdESSignerIface) this.createInstance(this.getClass().getClassLoader(), "com.quarenia.asf.websigner64.bl.sign.binary.CAdESSigner");
			q.writeTrace(20, "Modulo de firma CAdES cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de firma binaria no cacheado.");
		}
		try{
			t_smimeSignerHelper = (SMIMESignerIface) this.createInstance(this.getClass().getClassLoader(), "com.quarenia.asf.websigner64.bl.sign.binary.SMIMESigner");
			q.writeTrace(20, "Modulo de firma SMIME cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de firma SMIME no cacheado.");
		}
		try{
			t_pdfSignerHelper = (PDFSignerIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.sign.pdf.PDFSigner");
			q.writeTrace(20, "Modulo de firma pdf cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de firma pdf no cacheado.");
		}
		try{
			t_xmlSignerHelper = (XMLDSignIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.sign.xml.XMLDSignSigner");
			q.writeTrace(20, "Modulo de firma XML cargado localmente");
			t_xadesSignerHelper = (XAdESSignerIface) this.createInstance(this.getClass().getClassLoader(), "com.quarenia.asf.websigner64.bl.sign.xml.XAdESSigner");
			q.writeTrace(20, "Modulo de firma XAdES cargado localmente");

		}catch(Throwable e){
			q.writeTrace(30, TBSException.getStackTrace(e));
			q.writeTrace(30, "Modulo de firma XML no cacheado.");
		}
	}

	/**
	 * Metodo para determinar si hubo alg\u00fan error al inicio del applet.
	 * @return boolean true si hubo un error y false en caso contrario.
	 * */
	public boolean isInitWithError(){
		q.writeTrace(20, "Entrando en isInitWithError (chequeando si hubo error al iniciar)");
		Throwable res = this.n;
		q.writeTrace(30, ((res==null)?"No hubo ningún error de inicio":"Error: "+res.getMessage()));
		q.writeTrace(20, "Saliendo de isInitWithError");
		if(res!=null){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Metodo para obtener alg\u00fan error al inicio del applet.
	 * @return String el error o vacio si no hubo error.
	 * */
	public String getExceptionOnInit(){
		q.writeTrace(10, 
				"Devolviendo objeto Throwable: "+
				((this.n==null)?"Null":this.n.getMessage()));
		Throwable res = this.n;
		if(res==null){
			return "";
		}
		else if(res.getMessage()!=null && !res.getMessage().equals("")){
			return res.getMessage();
		}
		else{
			return "Null";
		}
		
	}

	
	/**
	 * M\u00e9todo para saber si fue una carga inicial.
	 * @return boolean true si fue una carga inicial.
	 **/
	public boolean isCargaInicial(){
		return e;
	}
	
	/**
	 * M\u00e9todo que imprime informaci\u00f3n de diagn\u00f3stico del entorno de trabajo del applet.
	 * */
	private void d(){
		
		q.writeTrace(20, "Entrando en printEnviromentInfo ");
		UtilLogs.setLineSeparator(System.getProperty("line.separator","\n"));
		Util.writeProviders();
		q.writeTrace(30, "Propiedad: websigner.jar.version\n"+"\tValor: "+getWebSignerVersion());
		Properties p = null;
		Enumeration propertiesNames=null;
		p = System.getProperties();
		propertiesNames = p.propertyNames();
		while(propertiesNames.hasMoreElements()){
			String n = (String)propertiesNames.nextElement();
			String v = p.getProperty(n);
			q.writeTrace(30, "Propiedad: "+n+"\n"+"\tValor: "+v);
		}
	}

	

	/*****
	 * M\u00e9todo para obtener un String[][] con los certificados del almac\u00e9n.
	 * La columna 1 se devuelve con el DN transformado al formato configurado.
	 */
	public String[][] getCertificates(boolean serverMode, String[] filters, String[] certProperties, String[] certPropertiesValues,
			String strCertExpirationDate, boolean onlyValid, String operation, String sessionId) throws Exception,Throwable{
		return this.getCertificates(serverMode, filters, certProperties, certPropertiesValues, strCertExpirationDate, onlyValid, operation, sessionId, null);
	}


	/******
	 * M\u00e9todo para obtener un String[][] con los certificados del almac\u00e9n,
	 * filtrando por proveedores si se indican.
	 * La columna 1 se devuelve con el DN transformado al formato configurado.
	 */
	public String[][] getCertificates(boolean serverMode, String[] filters, String[] certProperties, String[] certPropertiesValues,
			String strCertExpirationDate, boolean onlyValid, String operation, String sessionId, String [] providers) throws Throwable{
		q.writeTrace(20, "Entrando en getCertificates...");
		String res[][] = null;

		String[][] propValues = new String[certProperties.length][2];
		for(int i=0;i<propValues.length;i++){
			propValues[i][0] = certProperties[i];
			propValues[i][1] = certPropertiesValues[i];
		}
		if (providers == null) {
			providerFilterEnabled = false;
			res = keyStoreManager.getCertificates(serverMode, filters, propValues, strCertExpirationDate, onlyValid, operation, sessionId);
		} else {
			providerFilterEnabled = true;
			res = keyStoreManager.getCertificates(serverMode, filters, propValues, strCertExpirationDate, onlyValid, operation, sessionId, providers);
		}
		if(res!=null){
			for(int i=0;i<res.length;i++){
				res[i][1] = Util.transformDN(keyStoreManager.getSDNFormat(),res[i][1]);
			}

		}
		else{
			q.writeTrace(20, "listado de certificados es null... (no hay certificados v\u00e1lidos)");
		}

		q.writeTrace(20, "Saliendo de getCertificates...");
		return res;
	}
	

	/**
	 * M\u00e9todo para crear un archivo binario.	
	 */
	public String setFile(final String binaryFile, String sDocName)
	throws Exception
	{
		if(isAllowLocalAccessEnabled()){
			return setFile(binaryFile,"datos",sDocName);
		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
	}

	/** 
	 * @param fileData Datos en Base64 a guardar.
	 * @param comment Comentario para el di\u00e1logo de guardado.
	 * @param sDocName Nombre del documento.
	 */
	public String setFile(final String fileData, String comment, String sDocName)
	throws Exception
	{
		if(isAllowLocalAccessEnabled()){
			return setFile(null, fileData, comment, sDocName);
		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
	}

	/** 
	 * Method to create a file with the result of a sign, encrypt, or decrypt operation.<br>
	 * @param sPathDocument Suggested path for the saving dialog.
	 * @param fileData Base64 data to be written into the file.
	 * @param sComment Comment for the saving dialog.
	 * @param sDocName Documental context name (DocName) 
	 * 
	 * @return Path selected for file save.
	 */
	public String setFile(String sPathDocument, final String fileData, String sComment,
			String sDocName) throws Exception
			{
		q.writeTrace(20, "Entrando en setFile()!");
		if(isAllowLocalAccessEnabled()){
			String pathFileSaved = null;
			if(fileData!=null && !fileData.equals("")){
				String pathFile = null;
				try{
					pathFile = objWebSignerUIServicesImplementation.getPathFile(sPathDocument, sComment, 1);
				}catch(Exception e){
					q.writeTrace(10, TBSException.getStackTrace(e));
				}
				if(pathFile!=null && !pathFile.equals("")){
					try{
						pathFileSaved = Util.writeFile(pathFile, BASE64Decoder.decode(fileData));

					}
					catch(UnsupportedEncodingException uee){
						q.writeTrace(10, TBSException.getStackTrace(uee));
					}
					catch(Exception e){
						q.writeTrace(10, TBSException.getStackTrace(e));
					}
				}
			}
			else{
				q.writeTrace(10, "No hay datos que guardar.");
			}
			q.writeTrace(20, "Saliendo de setFile()!! con fileSavedAbsolutePath: "+pathFileSaved);
			return pathFileSaved;

		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
	}

	
	/**
	 * @param fileData Datos en Base64 a guardar.
	 * @param folderName Carpeta destino.
	 * @param pathfileName Nombre del fichero dentro de la carpeta.
	 * @param doctype Tipo de documento.
	 * @throws Exception
	 */
	public void setFileByPath(final String fileData, final String folderName, final String pathfileName, final String doctype)
	throws Exception
	{
		q.writeTrace(20, fileData + folderName + pathfileName);
		if(isAllowLocalAccessEnabled()){
			String filePath = folderName+File.separator+pathfileName;
			setFileByPath(fileData, filePath, doctype);
		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
	}

	/**
	 * @param fileData Datos en Base64 a guardar.
	 * @param path Ruta del fichero destino.
	 * @param doctype Tipo de documento.
	 * @throws Exception
	 */
	public void setFileByPath(final String fileData, String path, final String doctype)
	throws Exception{
		q.writeTrace(20, "Entrando en setFileByPath()!");
		if(isAllowLocalAccessEnabled()) {
			if(!WebSignerSecurityManager.checkWriteFilePrivilege(path)){
				q.writeTrace(10, "No se permiti\u00f3 el acceso a "+path);
				return;
			}
			if(fileData!=null && !fileData.equals("")){
				try{
					Util.writeFile(path, BASE64Decoder.decode(fileData));
				}
				catch(UnsupportedEncodingException uee){
					q.writeTrace(10, "Imposible codificar los datos.");
				}
				catch(Exception e){
					q.writeTrace(10, "Imposible escribir el fichero.");
				}
			}
			q.writeTrace(20, "Saliendo de setFileByPath");
		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
	}

	/*****
	 * M\u00e9todo para firmar los datos indicados en la informaci\u00f3n de firma.
	 * @param data0 Informaci\u00f3n de la firma.
	 * @return Los datos firmados; en firmas XML y XAdES, codificados en Base64.
	 */
	public String signFileByIssuerAndSerialNumber(WSSignInfo data0) throws Throwable{

		q.writeTrace(20, "Entrando en signFileByIssuerAndSerialNumber !!!!!!!");

		if (data0.getData() != null && !data0.getData().equals("")) {
			String strRes = null;
			try {
				strRes = signByIssuerAndSerialNumber(data0);
				if(data0 instanceof WSXMLSignInfo || data0 instanceof WSXADESSignInfo) 
				{
					strRes = (Util.encode64(strRes.getBytes(a(data0, strRes))));
				}
				return strRes;
			} catch (UnsupportedEncodingException uee) {
				q.writeTrace(10, "Imposible codificar los datos " + uee.getMessage());
				throw uee;
			}
		} else {
			throw new Exception(Util.NULL_DATA_TO_SIGN);
		}

	}

	/**
	 * M\u00e9todo para firmar en un solo paso: lee el documento, lo firma y retorna la firma.
	 * Si la informaci\u00f3n no trae la ruta del documento, se pide al usuario.
	 * @param data0 Informaci\u00f3n de la firma.
	 * @return Los datos firmados; en firmas XML, codificados en Base64.
	 */
	public String signFileByIssuerAndSerialNumberOneStep(WSSignInfo data0) throws Throwable
			{
		q.writeTrace(20, "Entrando en signFileByIssuerAndSerialNumberOneStep(final String jsIssuer, final String jsSerialNumber, final String jsDetached, final String tipo, final String algoritmo, final String idCert, final String inner, final String enveloped, final String elementToSign, final String parentElement, final String signDate, final String sPathDocument)");
		String strRes = null;

		if(isAllowLocalAccessEnabled()){
			byte[] byteData = null;
			if(data0.getPathDocument() != null && !data0.getPathDocument().equalsIgnoreCase("undefined")
					&& !data0.getPathDocument().trim().equalsIgnoreCase("")){
				byteData = e(data0.getPathDocument());
			}
			else{
				// Pide al usuario el archivo a firmar
				byteData = c("Choose document to sign");
			}

			data0.setDataBytes(byteData);

			strRes = a(strRes, data0);

			q.writeTrace(20, "Saliendo de signFileByIssuerAndSerialNumberOneStep(final String jsIssuer, final String jsSerialNumber, final String jsDetached, final String tipo, final String algoritmo, final String idCert, final String inner, final String enveloped, final String elementToSign, final String parentElement, final String signDate, final String sPathDocument)");
			if(data0 instanceof WSXMLSignInfo){
				try 
				{
					strRes = Util.encode64(strRes.getBytes(a(data0, strRes)) );
				} catch (UnsupportedEncodingException e) 
				{
					q.writeTrace(10, "Imposible codificar los datos " + e.getMessage());
					throw e;
				}
			}
		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
		return strRes;
			}
}
