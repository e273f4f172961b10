package com.quarenia.asf.websigner64.bl.util.wskeystore;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.core.WebSignerSecurityManager;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.pkcs7.IssuerAndSerialNumber;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.CertificateInfo;
import org.mozilla.jss.pkix.cert.Extension;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.CertificateStructureInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.manager.AbstractKeyStoreManager;
import com.quarenia.asf.websigner64.bl.util.wskeystore.manager.KeyStoreManagerFactory;
import com.quarenia.asf.websigner64.theme.ThemeManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.Name;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfo;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * <p>
 * Esta clase maneja los almacenes de certifiicados: añadiendolos, leyéndolos,...
 * Sobre todo, se encarga de manejar la "structCertificate",
 * la cual contiene las distintas <code>StructureCertificates</code> que se han
 * cargado desde
 * los almacenes.
 * </p>
 */
public class WSKeyStoreManager {
  /**
   * The oLog object.
   */
  private static Log log = UtilLogs.getLog(WSKeyStoreManager.class);

  /**
   * The structCertificate.
   */
  public Vector structCertificate;
  
  
  /**
   * Los keystores que se tienen configurados
   */
  private KeyStoreInfo[] keyStoreInfos;

  private String dnFormat;
  
  private AbstractKeyStoreManager[] keyStoreManagers;
  
  /**
   * Devuelve el formato para las SDN a usar
   * @return el formato de DN
   */
  public String getSDNFormat() {
	  
	  return dnFormat;
  }
  
  
  /**
   * Constructor de la clase por defecto.
   */
  public WSKeyStoreManager() {
    super();
    // The constructor registers itself globally before its fields are set, so the last instance
    // built is the one WebSignerCore uses.
    WebSignerCore.keyStoreManager = this;
    structCertificate = new Vector();
    if (WebSignerCore.initializationInfo != null){
    	keyStoreInfos = WebSignerCore.initializationInfo.getKeyStoreInfos();
      if (WebSignerCore.initializationInfo.getDNFormat() != null) {
    	  log.writeTrace(20, "DNFormat indicado en InitializationInfo: " + WebSignerCore.initializationInfo.getDNFormat());
    	  dnFormat = WebSignerCore.initializationInfo.getDNFormat();
      } else {
    	  log.writeTrace(20, "DNFormat no indicado en InitializationInfo se usará: Java (valor por defecto).");
    	  // dnFormat is never null after construction and defaults to "Java".
    	  dnFormat = "Java";
      }
    } else {
    	log.writeTrace(20, "DNFormat no indicado en InitializationInfo se usará: Java (valor por defecto).");
    	dnFormat = "Java";
    }
    WebSignerCore.objWebSignerUIServicesImplementation.initProgressFrame(ThemeManager.getInstance().getMessage("INIT_KEYSTORES"), ThemeManager.getInstance().getMessage("INIT_KEYSTORES"), 0);
  }

  /**
   * Método que prepara la instancia de <code>WSKeyStoreManager</code> para
   * operar. Carga los almacenes de certificados configurados en la
   * inicialización o, si no hay ninguno, los que correspondan al navegador.
   * <p> Por cada almacén cargado correctamente se obtienen sus certificados
   * para añadirlos a la estructura 'structCertificate'.</p>
   *
   * @param loadType Tipo de carga que se hara de los módulos.
   * @return <code>true</code> si todos los almacenes se han cargado correctamente,
   * <code>false</code> de otro modo.
   * @throws Exception
   */
  public boolean init(String loadType)
             throws Exception, Throwable
  {
    log.writeTrace(20,"Entrando en init(String tipoCarga)");
    boolean result = true;
    
    // The privilege check runs before the progress frame opens, so a denial leaves no animation
    // running.
    if (!WebSignerSecurityManager.checkCertificateStoreAccessPrivilege()){
    	log.writeTrace(30,"Se denegó el acceso al almacén de certificados");
    	throw new Exception("Se denegó el acceso al almacén de certificados");
    }
    WebSignerCore.objWebSignerUIServicesImplementation.initProgressFrame(ThemeManager.getInstance().getMessage("INIT_KEYSTORES"), ThemeManager.getInstance().getMessage("INIT_KEYSTORES"), 0);
    WebSignerCore.objWebSignerUIServicesImplementation.startProgressFrameAnimation();
    try{
      boolean ok = true;
      // keyStoreInfos stays null when no initialisation info was given, which selects the
      // browser-based choice below.
      if (keyStoreInfos != null) {
    	  // Si hay keystores incicados en la inicialización los usamos.
    	  keyStoreManagers = KeyStoreManagerFactory.getInstance(keyStoreInfos);
      } else {
    	  // En caso de no haber indicado certificados para la inicialización, se usará el navegador que arranca WebSigner
    	  // para decidir que almacenes usar.
    	  log.writeTrace(10, "No hay keyStores configurados en la inicializacion, se determina por el navegador: " + WebSignerCore.navigatorInfo);
    	  keyStoreManagers = KeyStoreManagerFactory.getInstance(WebSignerCore.navigatorInfo, WebSignerCore.loadMacOSExternalPKCS11, WebSignerCore.MacOSExternalPKCS11Names, WebSignerCore.MacOSExternalPKCS11LibPaths);
      }
      // Cargamos los keyStores.
      for (int i=0;i < keyStoreManagers.length;i++) {
    	  // A keystore that fails to init makes the result false, but the remaining keystores
    	  // still load. Only keystores that succeed contribute certificates.
    	  ok = keyStoreManagers[i].init(loadType);
    	  if (!ok) {
    		  result = false;
    	  } else {
    		  if (keyStoreManagers[i].getAllCertificates() != null) {
    			  addCertificates(keyStoreManagers[i].getAllCertificates());
    		  }
    	  }
      }
      
    }finally{
    	// The animation stops even when a keystore throws.
    	WebSignerCore.objWebSignerUIServicesImplementation.stopProgressFrameAnimation();
    }
    log.writeTrace(20,"Saliendo de init(String tipoCarga)");
    return result;
  }


  /**
   * .
   * @param structure StructureCertificates
   * @param algorithmID AlgorithmID
   * @param parameters byte[]
   * @param chiperKey PrivateKey
   * @param initializationVectorDecrytion byte[]
   * @return Cipher
   * @throws Throwable Exception
   */
  public Cipher initDecrypt(StructureCertificates structure,
                            AlgorithmID algorithmID, byte[] parameters,
                            PrivateKey chiperKey,
                            byte[] initializationVectorDecrytion)
             throws Throwable {
    return structure.getKeyStore().initDecrypt(algorithmID, parameters, chiperKey,  initializationVectorDecrytion);
  }

  /**
   * Se obtienen los certificados dado el issuer y el serialNumber.
   *
   * @param issuer Name
   * @param serialNumber BigInteger
   * @return StructureCertificate
   */
  public StructureCertificates getCertificateStructure(final Name issuer,
                                                       final
                                                       BigInteger serialNumber) {
    log.writeTrace(20,
                   "Entrando en getCertificateStructure(final String issuer, final INTEGER serialNumber)");
    log.writeTrace(30,
                   "Buscamos el certificado de navegador por Issuer y Serial number.");
    for (int index = 0; index < structCertificate.size(); index++) {
      final StructureCertificates structCert = (StructureCertificates)
          structCertificate.elementAt(index);
      final X509Certificate certX509 = structCert.getCertificate();
      // The caller's issuer and the certificate's issuer are both rebuilt as X509Name so that they
      // share one string form before the exact comparison.
      final X509Name certIssuer = new X509Name(issuer.getX500Name().getName());
      final X509Name issuerToCompare = new X509Name(certX509.getIssuerDN().
          toString());
      
      if (issuerToCompare.toString().equals(certIssuer.toString()) && 
		serialNumber.equals(certX509.getSerialNumber())) {
        log.writeTrace(20,
                       "Certificado encontrado en el navegador por Issuer y Serial number.");
        log.writeTrace(20,
                       "Saliendo de getCertificateStructurePrivileged(String issuer, INTEGER serialNumber)");
        return structCert;
      }
    }
    log.writeTrace(10, "Certificado no encontrado..");
    log.writeTrace(20,
                   "Saliendo de getCertificateStructure(final String issuer, final INTEGER serialNumber)");
    return null;
  }


  /**
   * .
   * @param algorithmID AlgorithmID
   * @param signKey Key
   * @param initializationVectorEncryption byte[]
   * @return Cipher
   * @throws Throwable Exception
   */
  public Cipher initEncrypt(AlgorithmID algorithmID, Key signKey,
                            byte[] initializationVectorEncryption) throws
      Throwable {
	  // The same provider list is built in generateSymmetricKey. The two lists must be kept in
	  // step.
	  ProviderInfoSet providerInfoSet = new ProviderInfoSet();
	    providerInfoSet.setArrayList(new ArrayList());

	    ProviderInfo pInfo = new ProviderInfo();
	    pInfo.setProviderName("SunJCE");
	    pInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");
	    addProviderInfo(providerInfoSet, pInfo);
	    
	    pInfo = new ProviderInfo();
        pInfo.setProviderName("IBMJCE");
        pInfo.setProviderClassName("com.ibm.crypto.provider.IBMJCE");
        addProviderInfo(providerInfoSet, pInfo);
        
    log.writeTrace(20, "Creando SecretKeySpec");
    // The key must expose an encoded form, because its raw bytes are reused under the cipher's
    // algorithm name.
    SecretKeySpec keySpec = new SecretKeySpec(signKey.getEncoded(),
                                              algorithmID.getRawImplementationName());
    log.writeTrace(20, "Creando Cipher");
    Cipher cipher = algorithmID.getCipherInstance(providerInfoSet);
    if (initializationVectorEncryption != null){
    	String algorithm = algorithmID.getRawImplementationName();
    	// The RC2 test is a case-insensitive substring match on the algorithm name.
    	if (algorithm.toUpperCase().indexOf("RC2")>=0) { //RC2 necesita indicar los bits efectivos de clave (128) junto al IV.
     		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new RC2ParameterSpec(128,initializationVectorEncryption));
    	} else {
    		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(initializationVectorEncryption));
    	}
     }else
      cipher.init(Cipher.ENCRYPT_MODE,keySpec);
    return cipher;
  }

 
  /**
   * Recarga los certificados de los keystores activos.
   *
   * @return <code>true</code> siempre; los errores de cada keystore se registran
   *   y se continua con los demás.
   * @throws Exception
   */
  public boolean reloadKeyStore() throws Exception {

    log.writeTrace(20, "Entrando en reloadKeyStore()");
    // The list is emptied first, so a keystore that fails to reload ends up with none of its
    // certificates listed.
    structCertificate.clear();
    WebSignerCore.objWebSignerUIServicesImplementation.initProgressFrame(ThemeManager.getInstance().getMessage("INIT_KEYSTORES"), ThemeManager.getInstance().getMessage("INIT_KEYSTORES"), 0);
    WebSignerCore.objWebSignerUIServicesImplementation.startProgressFrameAnimation();

     try{
       // Recargamos cada modulo activo.
       for (int i=keyStoreManagers.length-1;i >= 0;i-- ) {
    	try {
    	  keyStoreManagers[i].reloadKeyStore();	 
          if (keyStoreManagers[i].getAllCertificates() != null) {
    		  addCertificates(keyStoreManagers[i].getAllCertificates());
    	  }
    	} catch (Throwable e) {
    		// Si hubo algún problema recargando este keystore se continua con los otros.
    		
    		log.writeTrace(30,
                              "Hubo alguna excepción (message: "+e.getMessage()+" cause: "+ (e.getCause()==null?e.getCause():e.getCause().getMessage())+")");

    	}
      }
      
    }catch(Exception e)
    {
    	throw e;
    }
      finally{
        WebSignerCore.objWebSignerUIServicesImplementation.stopProgressFrameAnimation();
      }

      log.writeTrace(20, "Saliendo de reloadKeyStore()");
      // The result is always true, because failures in individual keystores are only logged.
      return (true);
    }



  /**
   * @param structure StructureCertificates
   * @param algorithmID AlgorithmID
   * @param parameters byte[]
   * @param data byte[]
   * @param signKey PrivateKey
   * @param initializationVectorDecryption byte[]
   * @throws Exception
   * @return byte[]
   */
  public byte[] decrypt(StructureCertificates structure,AlgorithmID algorithmID,
                        byte[] parameters, byte[] data,
                        PrivateKey signKey, byte[] initializationVectorDecryption)
      throws Exception {
    return structure.getKeyStore().decrypt(algorithmID, parameters, data , signKey , 
		    									initializationVectorDecryption);
  }
 
  /**
   * Returns the digest of the information passed. |data| is the information to
   * hash and |digestAlgorithm| the algorithm to use.
   * @param structure the structure of the certificate.
   * @param digestAlgorithm Algoritmo con el que se hace el digest.
   * @param data the data to hash.
   * @return a byte[] with the digest of the information.
   * @throws Exception GeneralSecurityException
   */
  public byte[] digest(StructureCertificates structure, String digestAlgorithm,
                       byte[] data) throws Exception {
	  return structure.getKeyStore().digest(structure, digestAlgorithm, data);
  }

  public byte[] digest(StructureCertificates structure, String digestAlgorithm,
          			InputStream data) throws Exception {
	  return structure.getKeyStore().digest(structure,digestAlgorithm, data); 
  }

  /**
   * Calculates the signature key with the algorithm passed and signs the data
   * passed.
   *
   * @param signAlgorithm
   *            java.lang.String
   * @param signKey
   *            PrivateKey
   * @param data
   *            byte[]
   * @param structure structure this cert. Used for signing with hardware.
   * @return byte[]
   * @throws Exception GeneralSecurityException
   */
  public byte[] sign(StructureCertificates structure, String signAlgorithm,
                     PrivateKey signKey, byte[] data) throws Exception {
	  // The keystore method takes the key before the algorithm, the reverse of this method's
	  // parameter order. The same swap applies to the other sign and signHash delegations.
	  return structure.getKeyStore().sign(structure, signKey, signAlgorithm, data);
  }

  /**
   *
   * @param structure
   *            StructureCertificates
   * @param signAlgorithm
   *            java.lang.String
   * @param signKey
   *            PrivateKey
   * @param data
   *            InputStream
   * @return byte[]
   * @throws Exception GeneralSecurityException
   */
  public byte[] sign(StructureCertificates structure, String signAlgorithm,
          PrivateKey signKey, InputStream data) throws Exception {
	  return structure.getKeyStore().sign(structure, signKey, signAlgorithm, data);
  }

  /**
   * Sign the hash of message.
   *
   * @param signAlgorithm String
   * @param signKey PrivateKey
   * @param data byte[]
   * @return byte[]
   */
  public byte[] signHash(StructureCertificates structure,
		  				String signAlgorithm, PrivateKey signKey, byte[] data)
                  throws Exception
  {
	  return structure.getKeyStore().signHash(structure, signKey, signAlgorithm, data);
  }

  public int verify(StructureCertificates structure, InputStream dataToCheckIntegrity,
	        Object baseDocument, boolean verifyPath, boolean checkValidity)
	        throws Exception {
	  return structure.getKeyStore().verify(structure, dataToCheckIntegrity, baseDocument, 
		  									verifyPath, checkValidity);
  }

  /**
   * Gets the structure from the issuer and serial number.
   * @param issuer String
   * @param serialNumber INTEGER
   * @return StructureCertificates
   */
  public StructureCertificates getCertificateStructure(String issuer,
      INTEGER serialNumber) {
    return getCertificateStructure(issuer, serialNumber, null);
  }
  
  /**
   * Gets the structure from the issuerName and serial number.
   * @param issuer String
   * @param serialNumber INTEGER
   * @param certificates Vector donde buscar; si es null se usa structCertificate
   * @return StructureCertificates
   */
  public StructureCertificates getCertificateStructure(String issuer,
      INTEGER serialNumber, Vector certificates) {
    log.writeTrace(20,
                   "Entrando en getCertificateStructure(final String issuer, final INTEGER serialNumber)");
    log.writeTrace(20, "Entrando en getCertificateStructurePrivileged(String issuer, INTEGER serialNumber)");
    log.writeTrace(30,
		      "Buscamos el certificado de navegador por Issuer y Serial number.");
    int pos=0;
    Vector certs =certificates;

    if (certificates==null) certs =     structCertificate;
    for (pos=0; pos< certs.size(); pos++) {
    	
      final StructureCertificates structCert = (StructureCertificates)certs.elementAt(pos);
      final Certificate certX509 = Util.X509CertToMozillaCert(structCert.getCertificate());

      if (certX509 == null) {
        continue;
      }
      else {
        final CertificateInfo certInfo = certX509.getInfo();
        try {
     
			// The issuer string must equal the RFC 1485 rendering exactly. Any other spacing or
			// attribute order fails to match.
			if (issuer.equals(certInfo.getIssuer().
			                  getRFC1485())
			    && serialNumber.equals(certInfo.getSerialNumber())) { 
			
			
				log.writeTrace(20,
				               "Certificado encontrado en el navegador por Issuer y Serial number.");
				log.writeTrace(20,
				               "Saliendo de getCertificateStructurePrivileged(String issuer, INTEGER serialNumber)");
				
				return structCert;
            }
	    } catch (InvalidBERException ex) {
	        // A certificate whose issuer cannot be decoded is logged and skipped.
	        log.writeTrace(10, " "+TBSException.getStackTrace(ex));
	    }
      }
    }
    log.writeTrace(20,
   			   "Certificado no encontrado.");
    log.writeTrace(20,
                   "Saliendo de getCertificateStructure(final String issuer, final INTEGER serialNumber)");
    return null;
  }
  
  /**
   * Gets the struct cert from the issuerAndSerialNumber.
   * @param iss IssuerAndSerialNumber
   * @return StructureCertificates
   */
  public StructureCertificates getCertificateStructure(IssuerAndSerialNumber
      iss) {
    return getCertificateStructure(iss, null);
  }
  
  /**
   * 
   * @param iss IssuerAndSerialNumber
   * @param certificates Vector
   * @return StructureCertificates
   */
  public StructureCertificates getCertificateStructure(IssuerAndSerialNumber
          iss, Vector certificates) {
    log.writeTrace(20,
                   "Entrando en getCertificateStructure(final IssuerAndSerialNumber iss)");

    StructureCertificates result = null;
    try{
		// The issuer is turned into RFC 1485 form so that it uses the same rendering as the string
		// overload. A decoding error gives null.
		result=getCertificateStructure(iss.getIssuer().getRFC1485(), iss.getSerialNumber(), certificates);
    }catch (InvalidBERException iber){
        log.writeTrace(10, " "+TBSException.getStackTrace(iber));
    }
    log.writeTrace(20,
                   "Saliendo de getCertificateStructure(final IssuerAndSerialNumber iss)");
    return result;
  }

  /**
   * Gets the struct cert from the subject key identifier.
   * @param iss OCTET_STRING identificador de clave del sujeto
   * @return StructureCertificates
   */
  public StructureCertificates getCertificateStructure(OCTET_STRING iss) {
	  return getCertificateStructure(iss, null);
  }
  
  /**
   * Gets the struct cert from the subject key identifier.
   * @param iss OCTET_STRING identificador de clave del sujeto
   * @param certificates Vector donde buscar; si es null se usa structCertificate
   * @return StructureCertificates
   */
  public StructureCertificates getCertificateStructure(OCTET_STRING iss, Vector certificates) {
    log.writeTrace(20,
                   "Entrando en getCertificateStructure(final OCTET_STRING iss)");
	Vector certs = certificates;
    if (certificates == null) {
    	certs = structCertificate;
    }	
    log.writeTrace(20,
                   "Entrando en getCertificateStructurePrivileged(OCTET_STRING iss)");
    
    log.writeTrace(20,
    "Buscamos el certificado del navegador por el iss");
    
    for (int i = 0; i < certs.size(); i++) {
      final StructureCertificates structCert = (StructureCertificates)
          certs.elementAt(i);
      final Certificate certificate = Util.X509CertToMozillaCert(structCert.
          getCertificate());
      if (certificate != null) {
        try {
			Extension e = certificate.getInfo().getExtension(new OBJECT_IDENTIFIER("2.5.29.14"));
			if (e==null){
				continue;
			}
			
			final byte[] keyIdentifier = e.getExtnValue().toByteArray();
			// Retiramos las dos primeras posiciones que corresponden con el
			// identificador y la longuitud (los que identifican que es un array de octetos).
			final ByteArrayInputStream bais = new ByteArrayInputStream(keyIdentifier);
			// The two bytes skipped are the tag and a one-byte length. This holds only while the
			// identifier is shorter than 128 bytes. For example, a 20-byte identifier arrives as
			// 22 bytes and leaves 20 in kn.
			bais.read();
			bais.read();
			final int length = bais.available();
			final byte[] kn = new byte[length];
			for (int j2 = 0; j2 < length; j2++) {
				kn[j2] = (byte)bais.read();
			}


			// The caller's identifier is compared against the content bytes only, with no tag or
			// length on either side.
			if (Util.equalsBlock(iss.toByteArray(), kn) == true) {
			
				log.writeTrace(20,
				               "Certificado encontrado en el navegador por iss");
				log.writeTrace(20,
				               "Saliendo de getCertificateStructurePrivileged(OCTET_STRING iss)");
				return structCert;
			}
		} catch (Exception ex) {
            // An error parsing one certificate is logged and the search moves on to the next one.
            log.writeTrace(20, " "+TBSException.getStackTrace(ex));
        }	      
      }
    }
    log.writeTrace(20,
                   "Saliendo de getCertificateStructure(final OCTET_STRING iss)");
    return null;
  }
  
  /**
   * Gets the struct cert from the IssuerAndSerialNumber.
   * @param iss jss.pkix.cms.IssuerAndSerialNumber
   * @return StructureCertificates
   */
  public StructureCertificates getCertificateStructure(final
      org.mozilla.jss.pkix.cms.IssuerAndSerialNumber iss) {
	  return getCertificateStructure(iss, null);
  }
  
  /**
   * Gets the struct cert from the IssuerAndSerialNumber.
   * @param iss jss.pkix.cms.IssuerAndSerialNumber
   * @param certificates Vector donde buscar; si es null se usa structCertificate
   * @return StructureCertificates
   */
  public StructureCertificates getCertificateStructure(final
      org.mozilla.jss.pkix.cms.IssuerAndSerialNumber iss, Vector certificates) {
    log.writeTrace(20,
                   "Entrando en getCertificateStructure(jss.pkix.cms.IssuerAndSerialNumber iss)");
    
	Vector certs = certificates;
    if (certificates == null) {
    	 certs = structCertificate;
    }

    log.writeTrace(20,
                   "Entrando en getCertificateStructurePrivileged(jss.pkix.cms.IssuerAndSerialNumber iss)");

    for (int i = 0; i < certs.size(); i++) {
      final StructureCertificates structCert = (StructureCertificates)
          certs.elementAt(i);
      final Certificate certificate = Util.X509CertToMozillaCert(structCert.
          getCertificate());

      if (certificate == null) {
        continue;
      }
      else {
        final CertificateInfo info = certificate.getInfo();
        try {
			// Both issuers are rendered with getRFC1485, so the string comparison uses one
			// formatting.
			if (iss.getIssuer().getRFC1485().equals(info.getIssuer().getRFC1485())
			    && iss.getSerialNumber().equals(info.getSerialNumber())) {

				log.writeTrace(20,
				               "Certificado encontrado en el navegador por Issuer y Serial number.");
				log.writeTrace(20,
				               "Saliendo de getCertificateStructurePrivileged(jss.pkix.cms.IssuerAndSerialNumber iss)");
				return structCert;
			}
		} catch (InvalidBERException ex) {
            log.writeTrace(10, " "+TBSException.getStackTrace(ex));
        }
      }
    }
    log.writeTrace(20,
                   "Saliendo de getCertificateStructure(jss.pkix.cms.IssuerAndSerialNumber iss)");
    return null;
  }
  
  /**
   *
   * @param cert X509Certificate cuya clave pública cifra la clave
   * @param key Key clave a envolver
   * @throws Exception
   * @return byte[]
   */
  public byte[] wrapKey(final X509Certificate cert, final Key key) throws
      Exception {
    log.writeTrace(20,
                   "Entrando en wrapKey");
    byte[] encWrapped = null;
    try {
      log.writeTrace(20, "Creando Cipher");
      Cipher objCipher = Cipher.getInstance(
          "RSA/ECB/PKCS1Padding");
      // This is RSA with PKCS#1 v1.5 padding under the certificate's public key. The encoded key
      // must fit the modulus minus 11 bytes. For example, a 2048-bit key allows at most 245 bytes.
      objCipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
      encWrapped = objCipher.doFinal(key.getEncoded());
    }
    catch (InvalidKeyException ex1) {
        log.writeTrace(10, " "+ex1.getMessage());
      Exception ex2 = new Exception(Util.INVALID_KEY_EXCEPTION, ex1);
      // The wrapper keeps the original stack trace and its message is the Util constant. The same
      // pattern repeats in each catch below.
      ex2.setStackTrace(ex1.getStackTrace());
      throw ex2;

    }
    catch (NoSuchAlgorithmException ex1) {
        log.writeTrace(10, " "+ex1.getMessage());
      Exception ex2 = new Exception(Util.NO_SUCH_ALGORITHM_EXCEPTION,
                                          ex1);
      ex2.setStackTrace(ex1.getStackTrace());
      throw ex2;
    }
    catch (IllegalStateException ex1) {
        log.writeTrace(10, " "+ex1.getMessage());
      Exception ex2 = new Exception(Util.ILLEGAL_STATE_EXCEPTION, ex1);
      ex2.setStackTrace(ex1.getStackTrace());
      throw ex2;
    }
    catch (IllegalBlockSizeException ex1) {
        log.writeTrace(10, " "+ex1.getMessage());
      Exception ex2 = new Exception(Util.ILLEGAL_BLOCK_SIZE_EXCEPTION, ex1);
      ex2.setStackTrace(ex1.getStackTrace());
      throw ex2;

    }
    catch (BadPaddingException ex1) {
        log.writeTrace(10, " "+ex1.getMessage());
      Exception ex2 = new Exception(Util.BAD_PADDING_EXCEPTION, ex1);
      ex2.setStackTrace(ex1.getStackTrace());
      throw ex2;

    }
    catch (Throwable ex) {
      log.writeTrace(10, " "+ex.getMessage());
      throw new Exception(ex.getMessage(), ex);
    }
    return encWrapped;
  }



  /**
   * Method used to encrypt the data with the symetric key.
   *
   * @param data byte[]
   * @throws Exception
   * @return byte[]
   * @param algorithmID AlgorithmID
   * @param key Key
   * @param initializationVectorEncryption byte[]
   */
  public byte[] encrypt(final byte[] data, final AlgorithmID algorithmID,
                        final Key key, final byte[] initializationVectorEncryption) throws
	        Exception {
	      final WSKeyStoreManager _this = this;
	      log.writeTrace(20, "Entrando en encrypt");
	      try{
	        final Cipher cipher = _this.initEncrypt(algorithmID, key,
	                                        initializationVectorEncryption);
	        return cipher.doFinal(data);
	      }catch(NoSuchAlgorithmException nsae){
	          log.writeTrace(10, " "+nsae.getMessage());
	          Exception e = new Exception(Util.NO_SUCH_ALGORITHM_EXCEPTION, nsae);
	          e.setStackTrace(nsae.getStackTrace());
	          throw e;
	        }catch(InvalidKeyException ike){
	          log.writeTrace(10, " "+ike.getMessage());
	          Exception e = new Exception(Util.INVALID_KEY_EXCEPTION, ike);
	          e.setStackTrace(ike.getStackTrace());
	          throw e;
	        }catch(IllegalBlockSizeException ibse){
	          log.writeTrace(10, " "+ibse.getMessage());
	          Exception e = new Exception(Util.ILLEGAL_BLOCK_SIZE_EXCEPTION, ibse);
	          e.setStackTrace(ibse.getStackTrace());
	          throw e;
	        }catch(BadPaddingException bpe){
	          log.writeTrace(10, " "+bpe.getMessage());
	          Exception e = new Exception(Util.BAD_PADDING_EXCEPTION, bpe);
	          e.setStackTrace(bpe.getStackTrace());
	          throw e;
	        }catch(Throwable t){
	          log.writeTrace(10, " "+t.getMessage());
	          throw new Exception(t.getMessage(), t);
	        }
  }


  /**
   * Method generates a symetric key with the algorithm indicated.
   * @param algorithmID AlgorithmID
   * @throws Exception
   * @return SecretKey
   */
  public SecretKey generateSymmetricKey(final AlgorithmID algorithmID) throws
          Exception {
        log.writeTrace(20, "Entrando en generateSymetricKey");
        try {
        	ProviderInfoSet providerInfoSet = new ProviderInfoSet();
          	providerInfoSet.setArrayList(new ArrayList());

          	ProviderInfo pInfo = new ProviderInfo();
          	pInfo.setProviderName("SunJCE");
          	pInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");
          	addProviderInfo(providerInfoSet, pInfo);
          	
          	pInfo = new ProviderInfo();
            pInfo.setProviderName("IBMJCE");
            pInfo.setProviderClassName("com.ibm.crypto.provider.IBMJCE");
            addProviderInfo(providerInfoSet, pInfo);
                  	
          final SecureRandom sr = new SecureRandom();
          log.writeTrace(20, "Creando KeyGenerator");
          final KeyGenerator kg = algorithmID.getKeyGeneratorInstance(providerInfoSet);
          // Only a random source is passed, so the key size is the generator's default for the
          // algorithm.
          kg.init(sr);
          final SecretKey key = kg.generateKey();
          return key;
        }catch(NoSuchAlgorithmException ex)
        {
            log.writeTrace(10, " "+ex.getMessage());
            final Exception ex1 = new Exception(Util.NO_SUCH_ALGORITHM_EXCEPTION, ex);
            ex1.setStackTrace(ex.getStackTrace());
            throw ex1;
            }

          catch (Throwable ex) {
                   log.writeTrace(10, " "+ex.getMessage());
                   throw new Exception(ex.getMessage(), ex);
                 }
          
        }


  /**
   * Returns certificate structure of certificates specified by "tipo" type.
   *
   *
   * @return java.util.Vector
   * @param tipo String
   */
  public Vector getCertificateStructure(String tipo)
  {
    log.writeTrace(20,
                   "Entrando en getCertificateStructure(final String tipo)");

    Vector certificatesToRet;
    try {
      certificatesToRet = new Vector();

      log.writeTrace(30, "Numero de certificados del navegador: " + structCertificate.size());

      for (int i = 0; i < structCertificate.size(); i++) {
        StructureCertificates structureCertificate = (
            StructureCertificates)structCertificate.elementAt(i);

        if (structureCertificate.getCertificate() != null)
        {
          boolean matches = false;
          // An unrecognised tipo matches nothing and gives an empty Vector. PRI takes non-CA
          // entries flagged private or holding a private key. PUB takes non-CA entries not flagged
          // private.
          if (tipo.equalsIgnoreCase("PRI")) { //PRI
            matches = (structureCertificate.isPrivate() ||
                  structureCertificate.getPrivateKey() !=
                  null) &&
                !structureCertificate.isCA();
          }
          else if (tipo.equalsIgnoreCase("PUB")) { //PUB
            matches = !structureCertificate.isPrivate() &&
                !structureCertificate.isCA();
          }
          else if (tipo.equalsIgnoreCase("ALL")) { //ALL
            matches = !structureCertificate.isCA();
          }
          else if (tipo.equalsIgnoreCase("ALLWITHCAS")) { //ALLWITHCAS
            matches = true;
          }
          else if (tipo.equalsIgnoreCase("CAS")) { //CAS
            matches = structureCertificate.isCA();
          }

          // Entries count as duplicates when the issuer name (ignoring case), the serial number
          // and the private flag all agree. A public and a private copy of the same certificate
          // are both kept.
          if (matches) {
              boolean add=true;
              String subjectToAdd = structureCertificate.getCertificate().getIssuerDN().getName();
              BigInteger serialNumberToAdd = structureCertificate.getCertificate().getSerialNumber();

              for(int j=0; j<certificatesToRet.size()-1; j=j+2)
              {
            	CertificateStructureInfo aux = (CertificateStructureInfo)certificatesToRet.elementAt(j);
            	
                StructureCertificates sc = aux.getStructureCertificate();
                X509Certificate x509Cert = sc.getCertificate();
                BigInteger serialNumber = x509Cert.getSerialNumber();
                String subject = x509Cert.getIssuerDN().getName();
                boolean compare= structureCertificate.isPrivate() == sc.isPrivate();

                if(subjectToAdd.equalsIgnoreCase(subject) &&
                   serialNumberToAdd.compareTo(serialNumber) == 0 &&
                   compare) {
                  add=false;
                  log.writeTrace(30, "El certificado (" + structureCertificate.getCertificate().getSubjectDN().getName() + ") ya esta en la lista, no se incluye");
                  break;

                 }
              }
              if (add) {
                // The stored index is the position in structCertificate, valid for
                // getStructure(int) until the vector next changes.
                certificatesToRet.addElement(new CertificateStructureInfo(structureCertificate, new Integer(i)));
              }
          }
        }
      }

      log.writeTrace(20,
                     "Saliendo de getCertificateStructure(final String tipo)");
      return certificatesToRet;

  } catch (Throwable ex) {
        log.writeTrace(10, " "+TBSException.getStackTrace(ex));
    // Any failure while filtering gives null instead of a partial list.
    return null;
  }

}
  
  /**
   *
   * Dada la información de issuer y serial se obtiene la estructura
   * del certificado cargado.
   *
   * @param issuer
   *            String
   * @param serialNumber
   *            BigInteger
   * @return StructureCertificates, o null si no se encuentra
   */
  public StructureCertificates getStructure(String issuer, BigInteger serialNumber)  
  {
    log.writeTrace(20,
                   "Entrando en getStructure(final String issuer, final BigInteger serialNumber)");
    StructureCertificates objCert=null;
    if (this.structCertificate == null){
    	log.writeTrace(10, "structCertificate == null!!");    	
    }else{

    	for (int i = 0; i < this.structCertificate.size(); i++) {
    		try{

    			Certificate objCertificate = Util.X509CertToMozillaCert(((StructureCertificates)
    					this.structCertificate.elementAt(i)).getCertificate());
    			if(objCertificate == null) {
    				continue;
    			}

    			log.writeTrace(30, "Subject:" + objCertificate.getInfo().getSubject().getRFC1485());
    			if (objCertificate.getInfo().getSerialNumber().equals(serialNumber)) {
    				
    				String issuerString = objCertificate.getInfo().getIssuer().getRFC1485();
    				// The serial must already match. The first test accepts any issuer string
    				// contained in the RFC 1485 issuer. Only when that fails are both DNs
    				// normalised through X509Name and compared exactly.
    				if(issuerString.indexOf(issuer) >= 0){
    					objCert = (StructureCertificates) this.structCertificate.elementAt(i);
    					break;
    				}else{
    					X509Certificate objCertificatex =Util.CertificateToX509(objCertificate);
    	    		    	log.writeTrace(20,
    	    		                                      "X509 issuer:"+
    	    		                                      objCertificatex.getIssuerDN().toString());
    	    		    	X509Name subject = new X509Name(issuer);
    	    		    	log.writeTrace(20, "issuer :" + issuer);
    	    		    	log.writeTrace(20,"X509Cert.getIssuerX500Principal().toString():" + objCertificatex.getIssuerX500Principal().toString());
    	    		    	X509Name x509 = new X509Name(objCertificatex.getIssuerDN().toString());
    	    		    	
    	    		    	if (x509.toString().equals(subject.toString()))
    	    				{
    	    					log.writeTrace(20,
    	    	    		            "Certificado encontrado por issuer and serialNumber.");
    	    		    		log.writeTrace(20,
    	    		            "Saliendo de getStructure(final String issuer, final BigInteger serialNumber).");
    	    		    		objCert = (StructureCertificates) this.structCertificate.elementAt(i);
    	    		    		break;
    	    			}
    				}
    			}
    		}
    		catch (Throwable e){
    			 // An error on one certificate is logged and the loop goes on with the next one.
    			 log.writeTrace(10, " "+TBSException.getStackTrace(e));
    		}
    	}
    }
    	log.writeTrace(10, "Saliendo de getStructure(final String issuer, final BigInteger serialNumber).");
    	return objCert;
  }
  
  
  /**
   *
   * Dada la información de issuer y serial se obtiene la posición del
   * certificado en la estructura de certificados.
   *
   * @param issuer
   *            String
   * @param serialNumber
   *            BigInteger
   * @return posición del certificado, o -1 si no se encuentra
   */
  public int getIndexFromIssuerAndSerialNumber(String issuer, BigInteger serialNumber)  
  {
    log.writeTrace(20,
                   "Entrando en getStructure(final String issuer, final BigInteger serialNumber)");
    boolean encontrado = false;
    int idx = 0;
    if (this.structCertificate == null){
    	log.writeTrace(10, "structCertificate == null!!");    	
    }else{

    	// idx advances together with i, including over entries skipped by continue, so at a break
    	// it equals the position in structCertificate.
    	for (int i = 0; i < this.structCertificate.size(); i++,idx++) {
    		try{

    			
    			Certificate objCertificate = Util.X509CertToMozillaCert(((StructureCertificates)
    					this.structCertificate.elementAt(i)).getCertificate());
    			if(objCertificate == null) {
    				continue;
    			}

    			log.writeTrace(30, "Subject:" + objCertificate.getInfo().getSubject().getRFC1485());
    			if (objCertificate.getInfo().getSerialNumber().equals(serialNumber)) {
    				
    				String issuerString = objCertificate.getInfo().getIssuer().getRFC1485();
    				if(issuerString.indexOf(issuer) >= 0){
    					encontrado = true;
    					break;
    				}else{
    					X509Certificate objCertificatex =Util.CertificateToX509(objCertificate);
    	    		    	log.writeTrace(20,
    	    		                                      "X509 issuer:"+
    	    		                                      objCertificatex.getIssuerDN().toString());
    	    		    	X509Name subject = new X509Name(issuer);
    	    		    	log.writeTrace(20, "issuer :" + issuer);
    	    		    	log.writeTrace(20,"X509Cert.getIssuerX500Principal().toString():" + objCertificatex.getIssuerX500Principal().toString());
    	    		    	X509Name x509 = new X509Name(objCertificatex.getIssuerDN().toString());
    	    		    	
    	    		    	if (x509.toString().equals(subject.toString()))
    	    				{
    	    					log.writeTrace(20,
    	    	    		            "Certificado encontrado por issuer and serialNumber.");
    	    		    		log.writeTrace(20,
    	    		            "Saliendo de getStructure(final String issuer, final BigInteger serialNumber).");
    	    		    		encontrado = true;
    	    		    		break;
    	    			}
    				}
    			}
    		}
    		catch (Throwable e){
    			 log.writeTrace(10, " "+TBSException.getStackTrace(e));
    		}
    	}
    }
    if (!encontrado){
    	log.writeTrace(10, "No se encontró el certificado");
    	// -1 is the not-found value, whatever idx reached during the loop.
    	idx = -1;
    }
    log.writeTrace(10, "Saliendo de getStructure(final String issuer, final BigInteger serialNumber).");
    return idx;
  }
  
  
  /**
   * Obtiene la posición del certificado con el identificador de clave del sujeto dado.
   * @param block identificador de clave del sujeto
   * @return posición del certificado, o -1 si no se encuentra
   */
  public int getIndexFromSubjectKeyIdentifier(byte[] block)  
  {
	    log.writeTrace(20,
	                   "Entrando en getIndexFromSubjectKeyIdentifier");
	    boolean encontrado = false;
	    int idx = -1;
	    if (this.structCertificate == null){
	    	log.writeTrace(10, "structCertificate == null!!");    	
	    }else{

	    	// The !encontrado condition stops the loop at the first match, so the lowest matching
	    	// position is returned.
	    	for (int i = 0; i < this.structCertificate.size() && !encontrado; i++) {
	    		try{
	    			X509Certificate cert = ((StructureCertificates)this.structCertificate.elementAt(i)).getCertificate();
	    			if(cert == null) {
	    				continue;
	    			}

	    			log.writeTrace(30, "Subject:" + cert.getSubjectDN().getName());
	    			byte[] subjectKI = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate.getSubjectKeyIdentifier(cert);
	    			// Certificates without a subject key identifier are never matched.
	    			if (subjectKI != null && selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util.equalsBlock(block, subjectKI)){
		    			idx = i;
		    			encontrado = true;
	    		    	log.writeTrace(30,
	    	                "Encontrado certificado con identificador de clave: "+ selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util.toString(block, ""));
	    			}
	    		}
	    		catch (Throwable e){
	    			 log.writeTrace(10, " "+TBSException.getStackTrace(e));
	    		}
	    	}
	    }
	    if (!encontrado){
	    	log.writeTrace(10, "No se encontró el certificado");
	    	idx = -1;
	    }
	    log.writeTrace(20, "Saliendo de getIndexFromSubjectKeyIdentifier.");
	    return idx;
	  
  }
  
  /**
   * Retorna la estructura de certificados del sistema que se encuentra
   * en la posición indicada.
   *
   * @param posFichero
   *            int
   * @return <code>StructureCertificates</code>structcert
   * @throws Exception
   *             si la posición está fuera de rango
   */
  public StructureCertificates getStructure(final int posFichero) throws Exception
    {
      log.writeTrace(20,
                     "Entrando en getFileByPath(final int pos)");
      StructureCertificates scert = null;
      if (this.structCertificate == null) {
        log.writeTrace(20, "structCertificate == null!!");
      }
      else {
        // An out-of-range position throws CERTIFICATE_NOT_FOUND. null is returned only when
        // structCertificate itself is null.
        if(posFichero < 0 || posFichero >= this.structCertificate.size()) {
          log.writeTrace(10, "Indice " +
                         posFichero + "fuera de rango: [0-" +
                         (this.structCertificate.size() - 1) + "]");
          final Exception ex = new Exception(Util.CERTIFICATE_NOT_FOUND);

          throw ex;
        }
        else {
          scert = (StructureCertificates)
              this.structCertificate.elementAt(posFichero);
        }
      }

      log.writeTrace(20,
                     "Saliendo de getStructure(final int pos)");

      return scert;
    }

  


  /**
   * Retorna los certificados del sistema sin filtro de módulos.
   *
   * @param enableCAFilter
   *            Indica si se filtran los certificados por CA.
   * @param CAs emisores de las CAs aceptadas
   * @param CAsRols restricciones por cada CA
   * @param type tipo de certificados (PUB, PRI, ALL, ALLWITHCAS, CAS)
   * @param filterValidity indica si se descartan los certificados caducados o aún no válidos
   * @param ID campo a devolver
   * @param fieldPart parte del campo a devolver
   * @return valores de los campos de los certificados, o null si no hay ninguno
   * @throws Throwable
   */
  public String[][] getCertificates(boolean enableCAFilter,
		  					String[] CAs,
		  					String[][] CAsRols,
		  					String type,
		  					boolean filterValidity,
		  					String ID,
		  					String fieldPart) throws Throwable {
	  return getCertificates(enableCAFilter, CAs, CAsRols, type, filterValidity, ID, fieldPart, null);
  }
  
  /**
   * This flag is shared by all instances.
   */
  private static boolean reloadNeeded = true;
  
  
  
  /**
   * Retorna los certificados del sistema, cumpliendo una serie de requisitos:
   * - Pertenecer a uno de los módulos indicados
   * - Haber sido emitidos por una de las CAs indicadas y cumplir sus restricciones
   * - Fecha de validez de caducidad / No válido todavía
   *
   * @param filterCAs
   *            Indica si se filtran los certificados por CA.
   * @param CAs emisores de las CAs aceptadas
   * @param caRestrictions restricciones por cada CA
   * @param type tipo de certificados (PUB, PRI, ALL, ALLWITHCAS, CAS)
   * @param filterValidity indica si se descartan los certificados caducados o aún no válidos
   * @param fieldName campo a devolver
   * @param fieldPart parte del campo a devolver
   * @param modulesAccepted módulos aceptados; si es null no se filtra por módulos
   * @return valores de los campos de los certificados, o null si no hay ninguno
   * @throws Throwable
   */
  public String[][] getCertificates(boolean filterCAs,
		  					String[] CAs,
		  					String[][] caRestrictions,
		  					String type,
		  					boolean filterValidity,
		  					String fieldName,
		  					String fieldPart,
		  					String[] modulesAccepted) throws Throwable {
	  
    String[][] certificcados;
    
    try{
      log.writeTrace(20,
                     "Entrando en getCertificate");
      
      
      // reloadNeeded is static, so the reload happens only once for all instances. It runs on the
      // first call that passes modulesAccepted, and later calls with other modules reuse whatever
      // that reload loaded.
      if (modulesAccepted != null && reloadNeeded){
    	// Si hemos especificado que se cargen solo ciertos modulos. Debemos cargarlos para poder obtener los certificados.  
    	reloadKeyStore();
    	reloadNeeded = false;
      }
      // Despite its name, newCAsRols holds the accepted modules. null means no module filtering.
      final String[] newCAsRols = modulesAccepted;
      
      if (CAs != null && CAs.length>0){
    	  // parseArrayCAs rewrites the caller's array in place, so the caller sees the OID
    	  // spelling afterwards.
    	  CAs = parseArrayCAs(CAs);
       }
      
      Vector certificadosInicial = new Vector();
      certificadosInicial = getStructuresByType(type);
      
      if (certificadosInicial == null || certificadosInicial.size() <= 0) {
    	  log.writeTrace(30,"certificadosInicial esta siendo null ");
    	  return null;
      }
      
      log.writeTrace(20,"Antes de empezar.... ");
      
      // The loop walks backwards so that removeElementAt(i) only shifts elements already visited.
      for (int i = certificadosInicial.size() - 1; i >= 0; i--) {
    	  
    	StructureCertificates aux = ((CertificateStructureInfo)certificadosInicial.elementAt(i)).getStructureCertificate();
        final X509Certificate x509cert = aux.getCertificate();
        log.writeTrace(30,"Tengo el certificado: "+ x509cert.getSubjectDN().getName());
        
        // Si tenemos especificado que filtremos por modulos.
        if (newCAsRols==null) {
        	log.writeTrace(30,"Filtrado por modulos/proveedores no activo.");
        } else {
        		if (!filterModulo(newCAsRols, aux)) {
        			certificadosInicial.removeElementAt(i);
        			continue;
        		}
        }
            
       // The filters run in the order module, CA, validity. A certificate removed by one filter is
       // not checked by the later ones.
       if (!filterCAs) {
    	   log.writeTrace(30,"Filtrado por CAs no activo.");
       } else if (!filterCertificatedByCA(CAs, caRestrictions, x509cert)) { 
    	  	certificadosInicial.removeElementAt(i);
    	  	continue;
      }
       
      if (!filterValidity) {
    	  log.writeTrace(30,"Filtrado por caducided/valided no activo.");
      } else if (checkCertificateExpires(x509cert)) {
        certificadosInicial.removeElementAt(i);
      }
      }
      // No matches gives null, not an empty array, just as an unknown type or an empty store does.
      if (certificadosInicial==null || certificadosInicial.size() <= 0){
    	  log.writeTrace(30,"No hay certificados validos, return null.");
    	  return null;
      }
      
      // Certificados cargados correctamente
      certificcados = parseFields(certificadosInicial,fieldName,fieldPart);
      
    }catch (Throwable e){
        log.writeTrace(10," "+e.getMessage());
        throw e;
    }
   return certificcados;
  }
  
  /**
   * Este método cogerá solo los campos de los certificados que se quieran (según lo especificado en el 
   * atributo ID) y, si se especifica, la parte del campo indicada en fieldPart.
   * @param certs
   * @param ID
   * @param fieldPart
   * @return
   */
  private static String[][] parseFields(Vector certs, String ID, String fieldPart){
	  final String methodName = "parseFields. ";
	  log.writeTrace(30, "Entrando en "+methodName);
	  
	  String[][] result = null;

	  if (ID != null && !ID.equalsIgnoreCase("")){
		  result = Util.getFieldName(certs, ID);
		  if (fieldPart != null && !fieldPart.equalsIgnoreCase("")){
			  // result[i][1] is the column rewritten. The fieldPart value ALL keeps the whole
			  // field.
			  for (int i=0; i<result.length;i++){
				  log.writeTrace(30, "valoresRetorno["+i+"][1]: "+result[i][1]);
				  if (!fieldPart.equalsIgnoreCase("ALL")){
					  result[i][1] = Util.getSubjectFieldPart(fieldPart, result[i][1]); 
				  }    
			  }
		  }
	  }else{// Si no se especifica el campo se devuelve el Subject del certificado 
		  // If no field is named, the subject is returned.
		  result = Util.getFieldName(certs, Util.CERTIFICATE_SUBJECT);
	  } 
	  return result;
  }
  
  /**
   * Obtiene los certificados del tipo especificado.
   * @param type Tipo de certificados a obtener (PRI: Privados, CAS...).
   * @return Structura de certificados.
   */
  private Vector getStructuresByType(String type) {
	  Vector certificadosInicial;
	  // An empty store gives null, so getCertificates returns null before applying any filter.
	  if (structCertificate == null || structCertificate.size() <=0) {
		  log.writeTrace(10,"structCertificate esta siendo null o no contiene certificados, asegurese de que WebSigner se ha inicializado correctamente.");
		  return null;  
	  }
	  // Type names are case-insensitive. An unknown type gives null, and a null type throws.
	  if (type.toUpperCase().equalsIgnoreCase("PUB")) {
		  log.writeTrace(30,"getCertificateStructure con PUB");
		  certificadosInicial = getCertificateStructure("PUB");
		  return certificadosInicial;
	  } else if (type.toUpperCase().equalsIgnoreCase("PRI")) {
		  log.writeTrace(30,"getCertificateStructure con PRI");
		  certificadosInicial = getCertificateStructure("PRI");
		  return certificadosInicial;
	  } else if (type.toUpperCase().equalsIgnoreCase("ALL")) {
		  log.writeTrace(30,"getCertificateStructure con ALL");
		  certificadosInicial = getCertificateStructure("ALL");
		  return certificadosInicial;
	  } else if (type.toUpperCase().equalsIgnoreCase("ALLWITHCAS")) {
		  log.writeTrace(30,"getCertificateStructure con ALL_WITH_CAS");
		  certificadosInicial = getCertificateStructure("ALLWITHCAS");
		  return certificadosInicial;
	  } else if (type.toUpperCase().equalsIgnoreCase("CAS")) {
		  log.writeTrace(30,"getCertificateStructure con CAS");
		  certificadosInicial = getCertificateStructure("CAS");
		  return certificadosInicial;
	  }  
	  return null;
  }
  
  /**
   * Decide si el certificdo especificado en "certstruct" es 
   * de alguno de los módulos especificados en "filterModules".
   * 
   * @param filterModules Módulos aceptados.
   * @param certstruct Estructura del certificado.
   * @return <code>true</code> si el certificado pertenece a alguno de los módulos.
   */
  private static boolean filterModulo(final String[] filterModules, final StructureCertificates certstruct) {
	  log.writeTrace(30,"Evaluando filtro de modulos para el certificado: " + certstruct.getCertificate().getSubjectDN().getName());
	  for (int j = 0; j < filterModules.length; j++) {
		  log.writeTrace(30, "Probando el certificado para el módulo "+filterModules[j]);
		  log.writeTrace(30, "El certificado pertenece al módulo "+certstruct.getModule());
      	  // Module names are compared case-sensitively.
      	  if (certstruct.getModule().equals(filterModules[j])) {
      		  log.writeTrace(30, "El certificafo pertenece al módulo "+filterModules[j]+", salimos del método");
      		  return true;
      	  } else {
      		log.writeTrace(30, "El certificafo no pertenece al módulo "+filterModules[j]+", probamos con el siguiente");
      	  }
      }
	  log.writeTrace(30, "El certificafo no pertenece a un modulo de los especificados en el filtro (se eliminará).");
	  return false;
  }
  
  /**
   * Este método se usa para traducir en las sdn dadas por el desarrollador, los valores "postalcode" por el OID 2.5.4.17.
   * El array se modifica en su sitio.
   * 
   * @param CAs
   * @return
   */
  private static String[] parseArrayCAs(String[] CAs){
	  final String methodName = "parseArrayCAs()";
	  log.writeTrace(30, "Entrando en "+methodName);
	  
	  String[] result = CAs;	  
	  for (int i=0;i< result.length; i++){
		  if (result[i] == null){
			  continue;
		  }else if (result[i].toLowerCase().indexOf("postalcode") != -1){
				log.writeTrace(30,"Encontrado elemento POSTALCODE, traducimos por su OID (2.5.4.17)");
				// Matching in replaceAll is case-sensitive, so only these three spellings are
				// rewritten. The patterns contain no regex metacharacters, so they match
				// literally.
				result[i] = result[i].replaceAll("postalcode=", "2.5.4.17=");
				result[i] = result[i].replaceAll("PostalCode=", "2.5.4.17=");
				result[i] = result[i].replaceAll("POSTALCODE=", "2.5.4.17=");
		  }
	  }
	  log.writeTrace(30, "Saliendo de "+methodName);
	  return result;
  }
  
  /**
   * Filtrado de certificados por su CA y sus posibles restricciones.
   */
  private boolean filterCertificatedByCA(
		  	final String[] CAs,
		  	final String[][] roles,
		  	final X509Certificate x509cert
		  	) {
	  
	  log.writeTrace(30,"Evaluando valided de la CA del certificado: " + x509cert.getSubjectDN().getName());
	  for (int j = 0; j < CAs.length; j++) {
		  // Both DNs go through X509Name so that their toString forms share one rendering before
		  // the exact comparison. The first CA in the array that matches decides the outcome, even
		  // if a later entry with the same DN has other restrictions.
		  X509Name subject = new X509Name(CAs[j]);
		  X509Name x509 = new X509Name(x509cert.getIssuerDN().toString());
		 
		  if (x509.toString().equals(subject.toString())) {
			  log.writeTrace(30, "Encontrada CA para el certificado."); // Y chequeamos el certificado ahora
			  return checkCARestrictions(CAs[j], roles[j], x509cert);
		  }
	  }
	  log.writeTrace(30, "No encontrada CA para el certificado (se eliminará).");
	  return false;
  }
  
  /**
   * Evaluamos las restricciones asignadas a la CA para el certificado.
   * @param CA String, emisor de la CA.
   * @param roles String[] restricciones. EL primer item contiene el campo y el segundo el valor asignado.
   * @param x509cert X509Certificate.
   * @return <code> true </code> si el certificado ha superado las restricciones, <code> false </code> en
   * otro caso.
   */
  private static boolean checkCARestrictions(String CA, String[] roles, X509Certificate x509cert) {
	  
	  log.writeTrace(30, "Evaluando restricciones para el certificado: " + x509cert.getSubjectDN().getName());
	  // An odd length is only logged. The loop below reads complete pairs, so with 5 items the
	  // pairs (0,1) and (2,3) are checked and item 4 is ignored.
	  if (roles.length % 2 != 0) { // Debe ser multiplo de dos (para leer campo : valor)
		  log.writeTrace(30, "El array de restricciones de la CA ( "+CA+" ) no es multiplo de 2.");
	  }
	  for (int i = 0; i < roles.length-1;i=i+2) {
		 
		  String field = roles[i];
		  String value = roles[i+1];
		  
		  // counter is the number of parts of the field separated by "$$$". For example, "a$$$b"
		  // gives 2. Util.getField must return exactly that many values for the restriction to
		  // pass. String.split drops trailing empty parts, so "a$$$" gives 1.
		  int counter = field.split("[$][$][$]").length;
		  // An empty field or value skips the pair. A null field throws at the split above, before
		  // this check is reached.
		  if (field.equals("") || value.equals("")){// Si el campo o el valor estan vacios lo saltamos.
			  continue;
		  }
		  
		  log.writeTrace(30, "Evaluando restriccion: "+field+" : "+value);
		       	  
		  final String[] restrictions = Util.getField(x509cert, field, value);
		  
		  // The first failed restriction rejects the certificate, and a CA with no usable pairs
		  // accepts every certificate it issued.
		  if (restrictions == null || restrictions.length != counter) {
			  log.writeTrace(30, "El certificado no cumple la restricción (se eliminará).");
			  return false;
		  }
	  }
	  log.writeTrace(30, "El certificado cumple las restricciones.");
	  return true;
  }
  
  /**
   * Sobre un certificado dado comprueba que esté o no caducado o aún no vigente en la fecha actual.
   * 
   * @param x509cert Certificado a comprobar.
   * @return <code> true </code> si el certificado está caducado o no esta aun en vigencio; <code> false </code> en otro caso.
   */
  private static boolean checkCertificateExpires(X509Certificate x509cert) {
	 
	  log.writeTrace(30, "Evaluando caducidad del certificado: " + x509cert.getSubjectDN().getName());
	  try {
		  // Validity is checked against the current clock. true means remove.
		  x509cert.checkValidity();
		  log.writeTrace(30, "Certificado con caducidad válida.");
		  return false;
	  }
	  catch (CertificateExpiredException e ) {
		  log.writeTrace(30, "Certificado expirado (Se eliminará).");
		  return true;
	  } catch (CertificateNotYetValidException e) {
		  log.writeTrace(30, "Certificado aún no valido (Se eliminará).");
		  return true;
	}
  }

  
  private static void addProviderInfo(ProviderInfoSet providerInfoSet, ProviderInfo pInfo){
	  providerInfoSet.getArrayList().add(pInfo);    
  }
       
  /**
   * Both init and reloadKeyStore feed certificates through here, so the duplicate rule in
   * canAddCertificate decides which copy of a certificate survives across keystores.
   */
  private void addCertificates(Vector newCerts) {
	    
	  String methodName = "addCertificates";
	  log.writeTrace(20,"Entrando en "+methodName);

	  for (int i=0;i<newCerts.size();i++){
		  StructureCertificates scert = (StructureCertificates) newCerts.get(i);
		  if (canAddCertificate(scert)) {
			  this.structCertificate.add(scert);
		  }
	  }

	  log.writeTrace(20,"Saliendo de "+methodName);

	  return;
  }
 

  /**
   * Evaluates if a certificate with the same issuer and serial number is already loaded.
   * If so, the one with private key is kept.
   * @param scert StructureCertificates
   * @return <code>true</code> if the certificate can be added, <code>false</code> otherwise. 
   */
  private boolean canAddCertificate(StructureCertificates scert){
	  boolean add = true;
      X509Certificate x509cert = scert.getCertificate();
      try{
    	  
    	  // Both the new and each stored certificate are re-parsed from their DER encoding by the
    	  // standard X.509 factory, so the issuer names below are compared as objects from the
    	  // same factory.
    	  CertificateFactory cf = CertificateFactory.getInstance("X509");
    	  x509cert=(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(x509cert.getEncoded()));
    	  
	      // On an issuer and serial match, an existing entry with a private key beats a new one
	      // without. In every other case the new entry replaces the old one, so the later-added
	      // copy wins ties. init walks the keystores first to last and reloadKeyStore walks them
	      // last to first, so on a tie init keeps the last keystore's copy and a reload keeps the
	      // first keystore's.
	      for (int j=0;j<this.structCertificate.size();j++){
	    	  StructureCertificates aux = (StructureCertificates)this.structCertificate.get(j);
	    	  X509Certificate alt = aux.getCertificate();
	    	  alt=(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(alt.getEncoded())); 
	    	  
	    	  // The comparison is exact string equality of the issuer name plus equality of the
	    	  // serial number.
	    	  if (alt.getIssuerDN().getName().equals(x509cert.getIssuerDN().getName())
	    			  && alt.getSerialNumber().equals(x509cert.getSerialNumber())){
	    		  // Si encontramos que este certificado ya esta cargado, preferimos quedarnos 
	    		  // con el certificado con clave privada.
	    		  if (aux.isPrivate() && !scert.isPrivate()){
	    			  // No añadimos el que no tiene clave privada.
	    			  add = false;
	    		  } else {
	    			  // Elimino el anterior y grabo el nuevo.
	    			  this.structCertificate.remove(j);
	    			  // The scan continues after a match, so add ends up holding the outcome of
	    			  // the last match found.
	    			  add = true;
	    		  }
	    		  
	    	  }
	    	  
	      }
      } catch (CertificateException ce){
    	  // Ante un error de codificación no se comprueban duplicados.
    	  
      }
      // If a CertificateException occurs, add keeps the value reached so far. A failure on the
      // first parse means the certificate is added without any duplicate check.
      return add;
  }
}
