package com.quarenia.asf.websigner64.bl.core;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.WSKeyStoreManager;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.util.PublicProgressFrame;
import com.quarenia.asf.websigner64.theme.ThemeManager;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import selnezo.libs.com.quarenia.tbsconnection.HttpConnection;
import selnezo.libs.com.quarenia.tbsconnection.handlers.HostnameTypeHandler;
import selnezo.libs.com.quarenia.tbsconnection.handlers.VerifyHandlerNeedAllChainTrustCAsImpl;
import selnezo.libs.com.quarenia.tbsconnection.handlers.VerifyHandlerValidityImpl;
import selnezo.libs.com.quarenia.tbsconnection.sa.HttpURLInfo;
import selnezo.libs.com.quarenia.tbsconnection.sa.MultipartParamData;
import selnezo.libs.com.quarenia.tbsconnection.sa.ResultInfo;
import selnezo.libs.com.quarenia.tbsconnection.ssl.HostnameVerifier;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.signature.SignatureType;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;

/**
 * Fachada del nucleo de firma de WebSigner
 */
public class WebSignerCore implements WebSignerServicesWithInfosIface{
	
	private static String a = null;
	
	/**
	 * Indicamos si se muestra la ventana grafica de progreso
	 */
	private static boolean c = true;
	
	private boolean e = false;
	
	/**
	 * Gestor de almacen	
	 */
	public static WSKeyStoreManager keyStoreManager;	
	
	/**
	 * Instancia singleton
	 */
	private static WebSignerCore g;	
	
	private static Object h;			
	
	private final String i;
	
	/**
	 * Tiempo de inicialización
	 */
	private long p = 0L;
	
	/**
	 * Log
	 */
	private static Log q = UtilLogs.getLog(WebSignerCore.class);
	
	/**
	 * Obtenemos el tiempo de inicialización
	 * @return long
	 */
	public long getInitTime(){
		return p;
	}
	
	/**
	 * Creamos una ventana de progreso
	 * @param title String
	 * @param msg String
	 * @param type int
	 * @return PublicProgressFrame
	 */
	public PublicProgressFrame createProgressFrame(String title, String msg, int type){
		return new PublicProgressFrame(title, msg, type, null);
	}
	
	/**
	 * Creamos una ventana de progreso
	 * @param title String
	 * @param msg String
	 * @param type int
	 * @param connection HttpConnection
	 * @return PublicProgressFrame
	 */
	public PublicProgressFrame createProgressFrame(String title, String msg, int type, HttpConnection connection){
		return new PublicProgressFrame(title, msg, type, connection);
	}
	
	/**
	 * Iniciamos animación de la ventana de progreso
	 * @param progressFrame PublicProgressFrame
	 */
	public void startProgressFrameAnimation(PublicProgressFrame progressFrame){
		progressFrame.startAnimation();
	}
	
	/**
	 * Detenemos la animación de la ventana de progreso
	 * @param progressFrame PublicProgressFrame
	 */
	public void stopProgressFrameAnimation(PublicProgressFrame progressFrame){
		progressFrame.stopAnimation();
	}	
	
	/**
	 * Indicamos si colocar siempre por encima la ventana de progreso
	 * @param progressFrame PublicProgressFrame
	 * @param b boolean
	 */
	public void progressFrameAlwaysOnTop(PublicProgressFrame progressFrame, boolean b){		
		progressFrame.alwaysOnTop(b);
	}
	
	/**
	 * Obtenemos un recurso de una URL
	 * @param url String
	 * @param outputCertPath String
	 * @param showProgressFrame boolean
	 * @return String
	 * @exception Exception
	 */
	public String saveDataFromURL(String url, String outputCertPath, boolean showProgressFrame)
    	throws Exception{
		return saveDataFromURL(url, outputCertPath, showProgressFrame, null, 0, false, null, null);
	}
	
	/**
	 * Obtenemos un recurso de una URL
	 * @param url String
	 * @param outputCertPath String
	 * @param showProgressFrame boolean
	 * @param verifyHostname boolean
	 * @param caStorePath String
	 * @param caStorePassword String
	 * @return String
	 * @exception Exception
	 */
	public String saveDataFromURL(String url, String outputCertPath, boolean showProgressFrame, boolean verifyHostname, String caStorePath, String caStorePassword)
    	throws Exception{
		return saveDataFromURL(url, outputCertPath, showProgressFrame, null, 0, verifyHostname, caStorePath, caStorePassword);
	}
	
	/**
	 * Obtenemos un recurso de una URL
	 * @param url String
	 * @param outputCertPath String
	 * @param showProgressFrame boolean
     * @param progressTitle String
     * @param progressType int
     * @param verifyHostname boolean
	 * @param caStorePath String
	 * @param caStorePassword String
	 * @return String
	 * @exception Exception
	 */
	public String saveDataFromURL(String url, String outputCertPath, boolean showProgressFrame, String progressTitle, int progressType, boolean verifyHostname, String caStorePath, String caStorePassword)
    	throws Exception{
		q.writeTrace(20, "Obtenemos recurso de: " + url);
				
		// Si no tenemos acceso local denegamos....		
		if (!isAllowLocalAccessEnabled()){
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
		
		PublicProgressFrame progressFrame = null;
		
		// Comprobacion de parametros requeridos
		if(url == null || url == ""){
			q.writeTrace(10, "URL de origen no válida");
			throw new Exception("INVALID INPUT URL");
		}						
		
		// Creamos path temporal en caso de ser null o vacio		
		if(outputCertPath == null || outputCertPath.equals("")){
			q.writeTrace(20, "Ruta de destino no especificada, guardamos en temporal");
			File temporalFile = File.createTempFile("temporalURL", "txt");
			temporalFile.deleteOnExit();
			outputCertPath = temporalFile.getAbsolutePath();			
		}
		else{
			q.writeTrace(20, "Ruta de destino especificada");
			
			// Creamos los directorios necesarios		
			String outputFolderPath = "";
			if(outputCertPath.lastIndexOf("/") != -1){				
				outputFolderPath = outputCertPath.substring(0, outputCertPath.lastIndexOf("/"));
			}
			else if(outputCertPath.lastIndexOf("\\") != -1){
				outputFolderPath = outputCertPath.substring(0, outputCertPath.lastIndexOf("\\"));
				outputFolderPath = outputFolderPath.replaceAll("\\\\", "/");
			}
			else{
				q.writeTrace(10, "Path de destino no válido");
				throw new Exception("INVALID OUTPUT PATH");
			}
			
			File outputFolder = new File(outputFolderPath);
			if(!outputFolder.exists()){
				q.writeTrace(20, "Creando carpeta de destino");
				outputFolder.mkdirs();
			}
		}
		
		q.writeTrace(20, "Ruta de destino: " + outputCertPath);
		
		try{
			// Conexion
			HttpConnection conn = new HttpConnection();
			
			// Configuracion
			HttpURLInfo httpURLInfo = new HttpURLInfo();
			
			httpURLInfo.setMethodType(Integer.valueOf(1));			 				
			if(url.indexOf("?") == -1){
				httpURLInfo.setUrl(url);
			}
			else{								
				q.writeTrace(20, "Parseando parametros");
				httpURLInfo.setUrl(url.substring(0, url.indexOf("?")));
				httpURLInfo.setParams(g(url.substring(url.indexOf("?") + 1, url.length())));			
			}
			
			// Configuracion SSL
			if(url.startsWith("https://")){				
				q.writeTrace(20, "Configurando conexion segura");
				
				ArrayList handlers = new ArrayList();				
				VerifyHandlerValidityImpl vhv = new VerifyHandlerValidityImpl();
				VerifyHandlerNeedAllChainTrustCAsImpl vhncas = new VerifyHandlerNeedAllChainTrustCAsImpl();
				KeyStore ks = selnezo.libs.com.quarenia.tbsconnection.ssl.Util.getKeyStore("JCEKS");										
				
				if(caStorePath != null && !caStorePath.equals("") && caStorePassword != null && !caStorePassword.equals("")){
					q.writeTrace(20, "Se ha proporcionado jks de ca certificates.");
					FileInputStream fis = new FileInputStream(caStorePath);
					ks.load(fis, caStorePassword.toCharArray());
					fis.close();
					q.writeTrace(20, "jks de ca certificates cargado.");
					
					vhncas.setTrustCAs(ks);
				}
				else{	
					q.writeTrace(20, "No se ha proporcionado jks de ca certificates.");
					q.writeTrace(20, "Utilizamos cas del navegador.");
					
					String[][] caStructs = getCertificates(false, (new String[]{}), (new String[]{}), (new String[]{}), "CAS", false, "", "");
					
					X509Certificate certs[] = new X509Certificate[caStructs.length];
					
					for(int i=0; i< caStructs.length; i++){
						certs[i] = ((StructureCertificates)
								keyStoreManager.getStructure(Integer.parseInt(caStructs[i][0])))
								.getCertificate();
					}
					
					q.writeTrace(20, "Cas encontrada: " + certs.length);					
					
					vhncas.setTrustCAs(certs);
				}
				
				handlers.add(vhv);
				handlers.add(vhncas);
				
				// Sin verificacion de hostname se admite cualquier host
				if(!verifyHostname){
					HostnameTypeHandler htypeh = new HostnameTypeHandler();
					htypeh.setTypeHostname(HostnameVerifier.ALLOW_ALL);
					handlers.add(htypeh);					
				}
				
				conn.setHandlers(handlers);
			}
			
			httpURLInfo.setDestPath(outputCertPath);
			conn.setHttpURLInfo(httpURLInfo);
			
			if(showProgressFrame){
				q.writeTrace(20, "Creando ventana de progreso");
				
				if(progressTitle == null || "".equalsIgnoreCase(progressTitle) || "undefined".equalsIgnoreCase(progressTitle)){
					
					String title = (String)ThemeManager.getInstance().getMessage("SAVE_DATA_FROM_URL_TITLE");
					String message = (String)ThemeManager.getInstance().getMessage("SAVE_DATA_FROM_URL_MESSAGE");
					if(url.indexOf("?") == -1){
						progressFrame = createProgressFrame(title, "   " + message + ": " + url + "   ", 0);
					}
					else{
						progressFrame = createProgressFrame(title, "   " + message + ": " + url.substring(0, url.indexOf("?")) + "   ", 0);
					}
				}
				else{
					progressFrame = createProgressFrame(progressTitle, "   " + progressTitle + "   ", progressType, conn);
				}
				
				startProgressFrameAnimation(progressFrame);		
				progressFrameAlwaysOnTop(progressFrame, true);				
			}
			
			// Ejecucion
			ResultInfo resultInfo = conn.execute();
			
			if(showProgressFrame && progressFrame != null){
				stopProgressFrameAnimation(progressFrame);		
			}
			
			if(!resultInfo.isError()){
				q.writeTrace(20, "Recurso obtenido");
				return outputCertPath;
			}
			else{
				q.writeTrace(10, "Error en la descarga: " + resultInfo.getMessage());
				throw new Exception(resultInfo.getMessage());
			}
		}
		catch(Throwable e){
			if(showProgressFrame && progressFrame != null){
				stopProgressFrameAnimation(progressFrame);		
			}
			q.writeTrace(10, "Error en la descarga: " + e.getMessage());
			throw new Exception(e);
		}
	}
	
	/**
	 * Enviamos un recurso a una URL
	 * @param url String
	 * @param inputCertPath String
	 * @param showProgressFrame boolean
	 * @exception Exception
	 */
	public void sendDataToURL(String url, String inputCertPath, boolean showProgressFrame)
    	throws Exception{
		sendDataToURL(url, inputCertPath, showProgressFrame, null, 0, false, null, null);
	}
	
	/**
	 * Enviamos un recurso a una URL
	 * @param url String
	 * @param inputCertPath String
	 * @param showProgressFrame boolean
	 * @param verifyHostname boolean
	 * @param caStorePath String
	 * @param caStorePassword String
	 * @exception Exception
	 */
	public void sendDataToURL(String url, String inputCertPath, boolean showProgressFrame, boolean verifyHostname, String caStorePath, String caStorePassword)
    	throws Exception{
		sendDataToURL(url, inputCertPath, showProgressFrame, null, 0, verifyHostname, caStorePath, caStorePassword);
	}
	
	/**
	 * Enviamos un recurso a una URL
	 * @param url String
	 * @param inputCertPath String
	 * @param showProgressFrame boolean
     * @param progressTitle String
     * @param progressType int
     * @param verifyHostname boolean
	 * @param caStorePath String
	 * @param caStorePassword String
	 * @exception Exception
	 */
	public void sendDataToURL(String url, String inputCertPath, boolean showProgressFrame, String progressTitle, int progressType, boolean verifyHostname, String caStorePath, String caStorePassword)
    	throws Exception{
		q.writeTrace(20, "Enviamos recurso a: " + url);
				
		// Si no tenemos acceso local denegamos....		
		if (!isAllowLocalAccessEnabled()){
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
		
		PublicProgressFrame progressFrame = null;
		
		// Comprobacion de parametros requeridos
		if(url == null || url == ""){
			q.writeTrace(10, "URL de destino no válida");
			throw new Exception("INVALID OUTPUT URL");
		}						
		
		// Comprobacion del path de origen		
		if(inputCertPath == null || inputCertPath.equals("")){
			q.writeTrace(10, "Path de origen no válido");
			throw new Exception("INVALID INPUT PATH");
		}
		
		inputCertPath = inputCertPath.replaceAll("\\\\", "/");
		
		try{
			// Conexion
			HttpConnection conn = new HttpConnection();
			
			// Configuracion
			HttpURLInfo httpURLInfo = new HttpURLInfo();
			
			httpURLInfo.setMethodType(Integer.valueOf(1));
			HashMap multiParams = new HashMap();
			if(url.indexOf("?") == -1){
				httpURLInfo.setUrl(url);
			}
			else{				
				httpURLInfo.setUrl(url.substring(0, url.indexOf("?")));
				multiParams = h(url.substring(url.indexOf("?") + 1, url.length()));			
			}
			
			// Configuracion SSL
			if(url.startsWith("https://")){				
				q.writeTrace(20, "Configurando conexion segura");
				
				ArrayList handlers = new ArrayList();				
				VerifyHandlerValidityImpl vhv = new VerifyHandlerValidityImpl();
				VerifyHandlerNeedAllChainTrustCAsImpl vhncas = new VerifyHandlerNeedAllChainTrustCAsImpl();
				KeyStore ks = selnezo.libs.com.quarenia.tbsconnection.ssl.Util.getKeyStore("JCEKS");					
				
				if(caStorePath != null && !caStorePath.equals("") && caStorePassword != null && !caStorePassword.equals("")){
					q.writeTrace(20, "Se ha proporcionado jks de ca certificates.");
					FileInputStream fis = new FileInputStream(caStorePath);
					ks.load(fis, caStorePassword.toCharArray());
					fis.close();
					q.writeTrace(20, "jks de ca certificates cargado.");
					
					vhncas.setTrustCAs(ks);
				}
				else{	
					q.writeTrace(20, "No se ha proporcionado jks de ca certificates.");
					q.writeTrace(20, "Utilizamos cas del navegador.");
					
					String[][] caStructs = getCertificates(false, (new String[]{}), (new String[]{}), (new String[]{}), "CAS", false, "", "");
					
					ks.load(null, null);
					
					X509Certificate certs[] = new X509Certificate[caStructs.length];
					
					for(int i=0; i< caStructs.length; i++){
						certs[i] = ((StructureCertificates)
								keyStoreManager.getStructure(Integer.parseInt(caStructs[i][0])))
								.getCertificate();
					}
					
					q.writeTrace(20, "Cas encontrada: " + certs.length);					
					
					vhncas.setTrustCAs(certs);
				}
				
				handlers.add(vhv);
				handlers.add(vhncas);
				
				// Sin verificacion de hostname se admite cualquier host
				if(!verifyHostname){
					HostnameTypeHandler htypeh = new HostnameTypeHandler();
					htypeh.setTypeHostname(HostnameVerifier.ALLOW_ALL);
					handlers.add(htypeh);					
				}
				
				conn.setHandlers(handlers);
			}
			
			multiParams.put((new File(inputCertPath)).getName(),
					new MultipartParamData(MultipartParamData.FILE_TYPE, inputCertPath));
			
			httpURLInfo.setMultipartParams(multiParams);
			conn.setHttpURLInfo(httpURLInfo);
			
			if(showProgressFrame){			
				if(progressTitle == null || "".equalsIgnoreCase(progressTitle) || "undefined".equalsIgnoreCase(progressTitle)){
					String title = (String)ThemeManager.getInstance().getMessage("SEND_DATA_TO_URL_TITLE");
					String message = (String)ThemeManager.getInstance().getMessage("SEND_DATA_TO_URL_MESSAGE");
					if(url.indexOf("?") == -1){
						progressFrame = createProgressFrame(title, "   " + message + ": " + url + "   ", progressType);
					}
					else{
						progressFrame = createProgressFrame(title, "   " + message + ": " + url.substring(0, url.indexOf("?")) + "   ", progressType);
					}
				}
				else{
					progressFrame = createProgressFrame(progressTitle, "   " + progressTitle + "   ", progressType, conn);
				}
				
				startProgressFrameAnimation(progressFrame);			
				progressFrameAlwaysOnTop(progressFrame, true);			
			}
			
			// Ejecucion
			ResultInfo resultInfo = conn.execute();
			
			if(showProgressFrame && progressFrame != null){
				stopProgressFrameAnimation(progressFrame);				
			}
			
			if(!resultInfo.isError()){
				q.writeTrace(20, "Recurso enviado");
			}
			else{
				q.writeTrace(10, "Error en envio de datos: " + resultInfo.getMessage());
				throw new Exception(resultInfo.getMessage());
			}
		}
		catch(Throwable e){
			if(showProgressFrame && progressFrame != null){
				stopProgressFrameAnimation(progressFrame);				
			}
			q.writeTrace(10, "Error en el envio: " + e.getMessage());
			throw new Exception(e);
		}
	}
	
	/**
	 * Obtenemos la cadena de certificación
	 * @param selectedCert StructureCertificates
	 * @param signatureType String
	 * @param signInfo WSSignInfo
	 * @return ArrayList
	 */
    public ArrayList getCertChain(StructureCertificates selectedCert, String signatureType, WSSignInfo signInfo){
        q.writeTrace(20, "Entrando en getCertChain");
        
        ArrayList certChain = new ArrayList();
        
        try{
        	CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate parentCert = null;
            X509Certificate cacert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(selectedCert.getCertificate().getEncoded()));
            
            boolean addCertFirst = false;
            
			if("2".equals(signatureType)){
				addCertFirst = true;
			}
			else if("1".equals(signatureType)){
				addCertFirst = true;
			}
			
			if(signInfo instanceof WSCADESSignInfo){
				addCertFirst = true;
			}
			else if(signInfo instanceof WSXADESSignInfo){
				addCertFirst = true;
			}
			else if(signInfo instanceof WSPDFSignInfo &&
					((WSPDFSignInfo)signInfo).getTipo() == Integer.parseInt("9")){
				addCertFirst = true;
			}				
			
			if(addCertFirst){
				certChain.add(cacert);
			}
						
			if(signatureType != null && signatureType.equals("2")){
	            boolean certsInChain = true;
	            while (certsInChain){
	                boolean issuerFound = false;
	                for (int k = 0; k < keyStoreManager.structCertificate.size(); k++){
	                	parentCert = ((StructureCertificates)keyStoreManager.structCertificate.elementAt(k)).getCertificate();
	                    X509Certificate cactmp = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(parentCert.getEncoded()));
	                    if (cacert.getIssuerDN().getName().equals(cactmp.getSubjectDN().getName())){	                    	
	                        certChain.add(cactmp);
	                        cacert = cactmp;
	                        issuerFound = true;
	                        break;
	                    }
	                }
	                // Fin de la cadena: certificado raiz o emisor no disponible en el almacen
	                if (!issuerFound || cacert.getIssuerDN().getName().equals(cacert.getSubjectDN().getName())){
	                    certsInChain = false;
	                }
	            }
			}            
        }
        catch(CertificateException e){
        	e.printStackTrace();
        }
        
        return certChain;
    }
    
    /**
     * Parseamos los parametros de una url
     * @param query String
     * @return HashMap
     */
    private static HashMap g(String query){
    	q.writeTrace(20, "Entrando en parseParams.");
    	
		HashMap params = new HashMap();
		
		String[] pairs = query.split("&");
		for (int i=0; i < pairs.length; i++){
			String[] pair = pairs[i].split("=");					
			params.put(pair[0], pair[1]);
			
			q.writeTrace(20, "Añadido parametro " + pair[0]);
		}
		
		q.writeTrace(20, "Saliendo de parseParams.");
		
		return params;
	}
    
    /**
     * Parseamos los parametros de una url como parametros multipart
     * @param query String
     * @return HashMap
     */
    private static HashMap h(String query){
    	q.writeTrace(20, "Entrando en parseMultiParams.");
    	
    	HashMap params = new HashMap();
			
		String[] pairs = query.split("&");
		for (int i=0; i < pairs.length; i++){
			String[] pair = pairs[i].split("=");					
			params.put(pair[0], new MultipartParamData(MultipartParamData.STRING_TYPE, pair[1]));
			
			q.writeTrace(20, "Añadido parametro " + pair[0]);
		}
		
		q.writeTrace(20, "Saliendo de parseMultiParams.");
		
		return params;
	}

	/**
	 * Indicamos si se muestra la ventana grafica de progreso
	 * @return boolean
	 */
	public static boolean isGraphicProgressFrameEnabled() {
		return c;
	}

	/**
	 * Configuramos si se muestra la ventana grafica de progreso
	 * @param graphicProgressFrameEnabled boolean
	 */
	public static void setGraphicProgressFrameEnabled(
			boolean graphicProgressFrameEnabled) {
		WebSignerCore.c = graphicProgressFrameEnabled;
	}

    /**
	 * Obtenemos la estructura StructureCertificates para ser utilizada en la firma
	 * @param wssi WSSignInfo
	 * @return StructureCertificates
	 * @exception Exception
	 */
	public StructureCertificates getStructureCertificates(WSSignInfo wssi)
    	throws Exception{
		StructureCertificates sc = null;
		
		// Certificado seleccionado...
		if(wssi.getIssuer() != null && !"".equals(wssi.getIssuer())
				&& wssi.getSerialNumber() != null && !"".equals(wssi.getSerialNumber())){
			String issuerTokenizer = wssi.getIssuer();
			BigInteger serialNumber = null;
			
			serialNumber = new BigInteger(wssi.getSerialNumber(), 16);
			
			sc = keyStoreManager.getStructure(issuerTokenizer, serialNumber);
		}
		else{
			int certSeleccionado = wssi.getCertSeleccionado();
			
			sc = keyStoreManager.getStructure(certSeleccionado);
		}
		
		return sc;
	}
	
    /**
     * Creamos un archivo temporal que borraremos al terminar al ejecucion.
	 * @param data String
	 * @return String
	 * @throws Exception
	 */
	public String createTemFile(String data)
	    	throws Exception{
		
		// Si no tenemos acceso local denegamos....		
		if (!isAllowLocalAccessEnabled()){
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
		
		File localFile = File.createTempFile("tempData", "tmp");
		localFile.deleteOnExit();
		
		return localFile.getAbsolutePath();
	}
	
	/**
	 * Obtenemos la codificación
	 * @param wssi WSSignInfo
	 * @param inputData String
	 * @return String
	 */
	private static String a(WSSignInfo wssi, String inputData){
		String encoding = "";
		
		if(wssi.getEncoding() != null && !"".equals(wssi.getEncoding())){
			encoding = Util.getEncoding(inputData, wssi.getEncoding());
		}
		else{
			encoding = Util.getEncoding(inputData, "UTF-8");
		}
		
		return encoding;
	}
	
	/**
	 * Obtenemos el tipo de firma a partir de la firma
	 * @param sSignatureInBase64
	 * @return String
	 */
	public String getSignatureType(String sSignatureInBase64){
		q.writeTrace(20, "Entrando en " + "getSignatureType (String sSignatureInBase64)");
		q.writeTrace(20, "SignatureInBase64(length): " + ((sSignatureInBase64 == null || sSignatureInBase64.equals(""))? sSignatureInBase64 : sSignatureInBase64.length()));
		
		String sSignatureType = SignatureType.getSignatureType(sSignatureInBase64);		
		
		q.writeTrace(20, "SignatureType: " + sSignatureType);
		q.writeTrace(20, "Saliendo de " + "getSignatureType (String sSignatureInBase64)");
		
		return sSignatureType;
	}

}
