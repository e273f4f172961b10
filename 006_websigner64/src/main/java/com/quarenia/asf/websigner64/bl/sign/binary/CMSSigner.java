package com.quarenia.asf.websigner64.bl.sign.binary;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.CMSSignerIface;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.crypto.SignatureAlgorithm;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.CertificateInfo;
import org.mozilla.jss.pkix.cms.EncapsulatedContentInfo;
import org.mozilla.jss.pkix.cms.IssuerAndSerialNumber;
import org.mozilla.jss.pkix.cms.SignedData;
import org.mozilla.jss.pkix.cms.SignerIdentifier;
import org.mozilla.jss.pkix.cms.SignerInfo;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;
import org.mozilla.jss.pkix.primitive.Name;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.CertificateStructureInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.ResultVerifyLevelInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.AbstractKeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.SignatureKeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.WindowsKeyStore;

import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;

/**
 * Clase que contiene los metodos necesarios para firmar y verificar datos en formato CMS.
 *
 */
public class CMSSigner implements CMSSignerIface {

    /** Logger para mensajes a fichero de log */
    private static Log log = UtilLogs.getLog(CMSSigner.class);
    private WebSignerCore webSignerCore;
    /**
     * Constructor de la clase
     */    
    public CMSSigner() {
        // All signers share the core singleton, including its anidado flag.
        this.webSignerCore = WebSignerCore.getInstance();
    }
    /**
     * Firma el cms con el WSCMSSignInfo cmsInfo
     * @param cmsInfo - WSCMSSignInfo para definir los parametros de la firma 
     * @param signedDataSignerCMS- Objeto signedDataSignerCMS
     * @param innerSignature - si es true se incluye el certificado firmante en los atributos firmados
     * @return - CMS firmado codificado
     */
    public byte[] sign_dataCMS(WSCMSSignInfo cmsInfo, Object signedDataSignerCMS, boolean innerSignature) throws Throwable {
        // Both digest and signature are null here, so the digest is computed and signing happens
        // inside.
        return sign_dataCMS(cmsInfo, signedDataSignerCMS, null, null, innerSignature);
    }
    
    /**
     * Firma el cms con el WSCMSSignInfo cmsInfo
     * @param cmsInfo - WSCMSSignInfo para definir los parametros de la firma 
     * @param signedDataSignerCMS- Objeto signedDataSignerCMS
     * @param signatureAttrsDigest- Digest de los datos para los atributos; si es null se calcula
     * @param signature - Firma ya calculada; si es null se firma aqui
     * @return - CMS firmado codificado
     */
    public byte[] sign_dataCMS(WSCMSSignInfo cmsInfo, Object signedDataSignerCMS, byte[] signatureAttrsDigest, byte[] signature) throws Throwable {
        // This overload never adds the signer certificate to the attributes.
        return sign_dataCMS(cmsInfo, signedDataSignerCMS, signatureAttrsDigest, signature, false);     
    }
    
    /**
     * Firma el cms con el WSCMSSignInfo cmsInfo
     * @param cmsInfo - WSCMSSignInfo para definir los parametros de la firma
     * @param signedDataSignerCMS- Objeto signedDataSignerCMS
     * @param signatureAttrsDigest- Digest de los datos para los atributos; si es null se calcula
     * @param signature - Firma ya calculada; si es null se firma aqui
     * @param innerSignature - si es true se incluye el certificado firmante en los atributos firmados
     * @return - CMS firmado codificado
     */
    public byte[] sign_dataCMS(WSCMSSignInfo cmsInfo, Object signedDataSignerCMS, byte[] signatureAttrsDigest, byte[] signature, boolean innerSignature) throws Throwable {
        StructureCertificates structCert= null;    
        
        structCert = webSignerCore.getStructureCertificates( cmsInfo);         
        
        // Runs before chain building and any key operation.
        Util.verificaUsoCert(structCert);
        
        // The attached path length is passed on as a string limit for the chain that goes into the
        // CMS.
        String numMaxCert= cmsInfo.getAttachedCertPathLength();
        ArrayList listaCerts = webSignerCore.getCertChain( structCert,  numMaxCert,cmsInfo);
        
        return sign_dataCMS( cmsInfo, signedDataSignerCMS, 
                             signatureAttrsDigest,  signature,innerSignature,
                             structCert,  listaCerts);
        
    }
    
    
    /**
     * Firma el cms con el WSCMSSignInfo cmsInfo
     * @param cmsInfo - WSCMSSignInfo para definir los parametros de la firma 
     * @param signedDataSignerCMS- Objeto signedDataSignerCMS
     * @param signatureAttrsDigest- Digest de los datos para los atributos; si es null se calcula
     * @param signature - Firma ya calculada; si es null se firma aqui
     * @param innerSignature - si es true se incluye el certificado firmante en los atributos firmados
     * @param structCert - estructura de certificados a usar para firmar el cms con cmsInfo
     * @param listaCerts - lista de certificados a incluir en el cms 
     * @return - CMS firmado codificado
     */
    public byte[] sign_dataCMS(WSCMSSignInfo cmsInfo, Object signedDataSignerCMS, byte[] signatureAttrsDigest, byte[] signature, boolean innerSignature,StructureCertificates structCert,ArrayList listaCerts) throws Throwable {
        log.writeTrace(20,"Entrando en sign_dataCMS !!");
        
        SET signedAttrs=null;
        SignedData signedDataTmp= (SignedData)signedDataSignerCMS;
        
        // Creamos los atributos firmados 
        // Clave RSA de un almacen de Windows
        boolean windowsPss = false;
        // The Windows flag depends on the exact runtime class name of the public key. It matters
        // only together with isByHash, where it forces signed attributes.
        if(structCert.getKeyStore() instanceof WindowsKeyStore
           && structCert.getCertificate().getPublicKey().getClass().getName().equals("sun.security.rsa.RSAPublicKeyImpl"))
                windowsPss = true;
        
        // Co-signing mode: true only when an existing SignedData is passed and its content type is
        // not DIGESTED_DATA. The argument must be a SignedData or null; the casts here and above
        // throw otherwise.
        boolean soloFirmaCMS = signedDataSignerCMS!= null && !((SignedData)signedDataSignerCMS).getContentInfo().getContentType().equals(ContentInfo.DIGESTED_DATA);        
        
        // Signed attributes are built for a signing date, an inner signature, co-signing an
        // existing SignedData, or a hash signed with a Windows RSA key. Once attributes exist, the
        // signature always covers their encoding rather than the raw data or hash.
        boolean crearAtributos = (cmsInfo.isSignDate() || cmsInfo.isInner() 
                                   || soloFirmaCMS //si hay que añadir al SignerInfos de un SignedDataCMS
                                   || ((windowsPss && cmsInfo.isByHash()))
                                   || innerSignature);

        if (crearAtributos) {
            // Content por defecto de encapContentInfo en los atributos firmados            

            OBJECT_IDENTIFIER contentType = ContentInfo.DATA;
            // Content type recorded in the attributes: SIGNED_DATA for inner signatures, the
            // existing content type when co-signing, otherwise DATA.
            if (cmsInfo.isInner()) {
                contentType = ContentInfo.SIGNED_DATA;
            } else if (soloFirmaCMS) {
                contentType = ((SignedData) signedDataSignerCMS).getContentInfo().getContentType();
            }
            
            // With isByHash the data bytes are already the digest, so a supplied
            // signatureAttrsDigest is ignored. Otherwise a supplied digest is used as given and
            // only computed when null.
            byte[] digestAttrsTmp = signatureAttrsDigest;
            if(!cmsInfo.isByHash()){
                if(digestAttrsTmp == null)
                    digestAttrsTmp = WebSignerCore.keyStoreManager.digest(structCert, cmsInfo.getAlgoritmo(), cmsInfo.getDataBytes());
            } else digestAttrsTmp = cmsInfo.getDataBytes();
       
            // innerSignature is the only path that passes the signer certificate into the
            // attributes. The other path passes null.
            if (innerSignature) {
                signedAttrs = UtilBinarySign.createAttributes( digestAttrsTmp, "4", Util.X509CertToMozillaCert(structCert.getCertificate()), contentType, cmsInfo);
            } else {
                signedAttrs = UtilBinarySign.createAttributes(digestAttrsTmp, "3", null, contentType, cmsInfo);
            }
        }
        // Chequeo de los datos a firmar
        byte[] dataToSign = null;   // Los datos que se pasan a firmar
        if(!crearAtributos && cmsInfo.isByHash()) {
            dataToSign = webSignerCore.getInstance().t_p7SignerHelper.createDigestInfo(cmsInfo.getDataBytes(), Util.getSignatureAlgorithm(structCert.getPrivateKey(), cmsInfo.getAlgoritmo()));
        }
        else if (crearAtributos) {
            //Firmar los atributos y luego tratarlos como datos;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            // firmar solo los signedAttrs
            signedAttrs.encode(out);
            dataToSign = out.toByteArray();
            log.writeTrace(30,"Firmamos los atributos");
        } else {
            dataToSign = cmsInfo.getDataBytes();
            log.writeTrace(30,"Firmamos los datos");
        }
        byte[] signerTmp = signature;
        // Without attributes and with isByHash, signHash is always called on the raw data bytes,
        // so any signature passed in is replaced.
        if(!crearAtributos && cmsInfo.isByHash()) {
            signerTmp = WebSignerCore.keyStoreManager.signHash(structCert, cmsInfo.getAlgoritmo(), structCert.getPrivateKey(), cmsInfo.getDataBytes());
        }
        else if (signerTmp == null) {
            signerTmp = WebSignerCore.keyStoreManager.sign(structCert, cmsInfo.getAlgoritmo(), structCert.getPrivateKey(), dataToSign);
        }
        // The algorithm is derived from the private key plus the requested name. It must match the
        // one keyStoreManager used, or the SignerInfo will not verify.
        SignatureAlgorithm algSign = Util.getSignatureAlgorithm(structCert.getPrivateKey(), cmsInfo.getAlgoritmo());

        String algDigest = Util.getDigestAlgOid(cmsInfo.getAlgoritmo()); 
        X509Certificate x509cert= structCert.getCertificate();
        Certificate t_cert = Util.X509CertToMozillaCert(structCert.getCertificate());
        CertificateInfo t_certInfo = t_cert.getInfo();
        SignerIdentifier signerID = null;
        
        //Definición del SignerIdentifier
        if (cmsInfo.getIdCert().equals("1")){ 
            Name name = t_certInfo.getIssuer();
            INTEGER sn = t_certInfo.getSerialNumber();
            IssuerAndSerialNumber issuerAndSN = new IssuerAndSerialNumber(name, sn);
            signerID = SignerIdentifier.createIssuerAndSerialNumber(issuerAndSN);
            log.writeTrace(30,"Definido SI por IssuerAndSerialNumber");
        } else if (cmsInfo.getIdCert().equals("2")) {
                //accedo a t_keyIdentifier
            byte[] t_keyIdentifier = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate.getSubjectKeyIdentifier(x509cert);
            // Identification by key identifier requires the extension in the certificate; signing
            // stops here without it.
            if (t_keyIdentifier==null) {
                log.writeTrace(10,"El certificado no contiene la extension SubjectKeyIdentifier");
                throw new Exception("El certificado no contiene la extension SubjectKeyIdentifier");
            }
            signerID = SignerIdentifier.createSubjectKeyIdentifier(new OCTET_STRING(t_keyIdentifier));
            log.writeTrace(30,"Definido SI por SubjectKeyIdentifier");
        }  

        SignerInfo signerInfo = (SignerInfo) UtilBinarySign.createSignerInfo(signerID,signedAttrs,
                                           signerTmp, algSign);
                
        // Creamos el SignedData
        SignedData signedData = null;
        SET digestAlgorithms = new SET();   // algoritmo de digest de la firma actual
        EncapsulatedContentInfo encapContentInfo=null;

        SET signerInfos = new SET();
        SET certificates = new SET();
        // Si cms o anidado, hay que añadir los signerinfos y certificate al firmante
        if (signedDataTmp != null && !cmsInfo.isInner()) {
            signerInfos = signedDataTmp.getSignerInfos();
            certificates = signedDataTmp.getCertificates();

            // ahora se añaden los SignerInfos y la lista de cert siempre, aunque este repetido
            log.writeTrace(30,"Siempre se a\u00f1aden los firmantes, incluso estando repetidos");
            signerInfos.addElement(signerInfo);
            // añadir todos los certificados de la cadena

            if (listaCerts != null && listaCerts.size() > 1) {   
                for (int i = 0; i < listaCerts.size(); i++) {
                    certificates.addElement(Util.X509CertToMozillaCert((X509Certificate)listaCerts.get(i)));
                }
            } else {
                certificates.addElement(t_cert);
            }
        } else {
            // borrar signers y cert si se pide nuevo com cms o anidado
            signerInfos.removeAllElements();
            certificates.removeAllElements();
            signerInfos.addElement(signerInfo);
            // añadir todos los certificados de la cadena
            if (listaCerts != null && listaCerts.size() > 1) {                
                for (int i = 0; i < listaCerts.size(); i++) {
                    certificates.addElement(Util.X509CertToMozillaCert((X509Certificate)listaCerts.get(i)));
                }
            } else {
                certificates.addElement(t_cert);
            }
        }


        // digestAlgorithms holds only the current signer's digest algorithm, also when earlier
        // signers are kept.
        digestAlgorithms.addElement(new AlgorithmIdentifier(new OBJECT_IDENTIFIER(algDigest), null));
                
        if (!cmsInfo.isDetached()) {  //Si no es detached
            log.writeTrace(30,"Firma con datos adjuntos (no detached)");

            if (!cmsInfo.isInner()) {
                log.writeTrace(30,"Firma !inner");
                // In attached, non-inner mode, an existing SignedData keeps its content whatever
                // anidado says. Only a new CMS wraps the data bytes as DATA.
                if (!webSignerCore.anidado && signedDataTmp != null) {
                    log.writeTrace(30,"Ya he tenido una firma anidada");
                    encapContentInfo = signedDataTmp.getContentInfo();
                } else if (signedDataTmp!=null) {
                    log.writeTrace(30,"SignedDataCMS != null y anidado=true");
                    encapContentInfo = signedDataTmp.getContentInfo();
                } else {
                    log.writeTrace(30,"Todavia no he tenido una firma anidada");
                    encapContentInfo = new EncapsulatedContentInfo(org.mozilla.jss.pkix.cms.ContentInfo.DATA, new OCTET_STRING(cmsInfo.getDataBytes()));                  
                }

            } 
            else {
                // anidado lives on the shared core instance. Inner signing resets it, which
                // changes how later detached calls choose their content.
                webSignerCore.anidado = false;
                log.writeTrace(30,"Firma inner");
                // Inner signatures embed the given SignedData as content, so signedDataSignerCMS
                // must not be null here.
                encapContentInfo = new EncapsulatedContentInfo(org.mozilla.jss.pkix.cms.ContentInfo.SIGNED_DATA, (SignedData)signedDataSignerCMS);
            }


        } else {  //Si es detached      
            if (cmsInfo.isInner()) {
                webSignerCore.anidado = false;
                log.writeTrace(30,"Firma inner");
                encapContentInfo = new EncapsulatedContentInfo(ContentInfo.SIGNED_DATA, signedDataTmp);            
            }
            else {
                // A detached signature gets DATA with no content when anidado is set or no
                // SignedData was given. Otherwise the existing content info is kept.
                if (webSignerCore.anidado || signedDataSignerCMS == null) {
                    log.writeTrace(30,"Firma separada (detached) y todavia no anidado");
                    encapContentInfo = new EncapsulatedContentInfo(ContentInfo.DATA, null);
                }
                else {
                    log.writeTrace(30,"Firma separada (detached) y anidado");                    
                    encapContentInfo = ((SignedData)signedDataSignerCMS).getContentInfo();
                }            
            }
        }
        // No CRLs are ever written.
        signedData = new SignedData(digestAlgorithms, encapContentInfo, certificates, null, signerInfos);

        log.writeTrace(30,"tras definir SignedData");
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The SignedData is wrapped in a ContentInfo so the output is a complete CMS structure.
        org.mozilla.jss.pkix.cms.ContentInfo content_signed_data = new org.mozilla.jss.pkix.cms.ContentInfo(signedData);
        content_signed_data.encode(out);

        // Se devuelve el dataCMS firmado
        byte[] dataCMS = out.toByteArray();       
        log.writeTrace(20,"Saliendo de sign_dataCMS !!");
        return dataCMS;
    }
    

    
    
    
    /**
     * Verifica la firma CMS del objeto signaturesDataCMS
     * @param verifyCMSInfo - WSCMSVerifyInfo para definir los parametros de la verificacion 
     * @param signaturesDataCMS - datos del SignedData a verificar
     * @param t_inCMS - El CMS completo
     * @param archTemp - Si la firma es detached el fichero donde estan los datos firmados
     * @return - Vector de resultados de verificar la firma
     */
    public Vector verifyDataLevelCMS(WSCMSVerifyInfo verifyCMSInfo, SignedData signaturesDataCMS, PKCS7SignedData t_inCMS, File archTemp) throws Exception {             
        Vector v = null;
        boolean detached = false;
        byte[] datos = null;
        ResultVerifyLevelInfo rVL;	

        log.writeTrace(20,"Entrando en verifyDataLevelCMS");
        log.writeTrace(20,"Obtengo el contentInfo del signedData principal");    

        //Preparamos el vector de resultados
        v = new Vector();
        // Index 0 holds the overall result: it starts at 0 and becomes -1 when any signer fails.
        // Per-signer results are inserted at i+1.
        rVL = new ResultVerifyLevelInfo( new Integer(0), "");
        v.insertElementAt(rVL, 0);

        // Identificar si el cms es attached o no 
        //Obtenemos el ContentInfo del SignedData principal              
        EncapsulatedContentInfo contenido = signaturesDataCMS.getContentInfo();         
        // These fields on the shared core are overwritten by every verification call.
        webSignerCore.cont = contenido;
        webSignerCore.contTBSCrypto = (PKCS7)t_inCMS.getData();
        log.writeTrace(30,"He Obtenido el contentInfo del signedData principal");
        //Comprobamos los datos
        if (contenido == null) {
            log.writeTrace(10,"No se puede verificar si el cms es attached o no.! ");
            rVL = new ResultVerifyLevelInfo( new Integer(-1), "");
            v.setElementAt(rVL, 0);
            return v;
        } 
        else if (contenido.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.1"))) { //Firma con datos attached
            // anidado is reset only for the data content type.
            webSignerCore.anidado = false;
            if (contenido.hasContent()) { //Firma con datos attached
                detached = false;
                log.writeTrace(30,"El cms es de tipo Attached, obtengo los datos del SignedData");
                //Obtengo el contenido
                OCTET_STRING t_contenido = contenido.getContent();
                datos = t_contenido.toByteArray();                               
            } else { //Firma detached
                log.writeTrace(30,"El cms es de tipo Detached");
                detached=true;
            }
            
        } else if(!contenido.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.2"))){
            log.writeTrace(30,"CMS con firmante multiple en serie.");
        } 
        
        // Obtenemos la informacion de los firmantes
        SET t_signer = signaturesDataCMS.getSignerInfos();
        SET t_set = signaturesDataCMS.getCertificates();
        // Every certificate known to the key store manager. It serves as the fallback lookup and
        // as trust anchors for the chain check.
        Vector t_cadena = WebSignerCore.keyStoreManager.getCertificateStructure("ALLWITHCAS");
        log.writeTrace(30,"CMS comienzo a comprobar firmantes.");
        // With no signers a new vector is returned holding only -1, so no per-signer entries are
        // produced.
        if (t_signer==null || t_signer.size()<=0) {                
            //Devolvemos un resultado no valido
            log.writeTrace(10,"El cms no tiene firmantes.");
            Vector t_aux2 = new Vector();
            t_aux2.insertElementAt(new ResultVerifyLevelInfo( new Integer(-1), ""), 0);
            return t_aux2;
        }
        //Obtener el certificado (por el elemento signer_info) del firmante
        for (int i = 0; i < t_signer.size(); i++) {
            log.writeTrace(30,"CMS firmante numero: "+i);

            SignerInfo t_inf = (SignerInfo)t_signer.elementAt(i);

            Certificate t_cert = null;
            SignerIdentifier sI = t_inf.getSignerIdentifier();
            // The certificates embedded in the CMS are searched first. Without them, lookup goes
            // straight to the store.
            if(t_set!=null){                    
                if (sI.getType().equals(SignerIdentifier.ISSUER_AND_SERIALNUMBER)) {
                    log.writeTrace(30,"CMS con certificado por IssuerAndSerialNumber!!!!");
                    t_cert = Util.findCertificate(sI.getIssuerAndSerialNumber(), t_set);
                } else if(sI.getType().equals(SignerIdentifier.SUBJECT_KEY_IDENTIFIER)){
                    log.writeTrace(30,"CMS con certificado por SubjectKeyIdentifier!!!!");
                    t_cert = Util.findCertificate(sI.getSubjectKeyIdentifier(), t_set);
                } else {
                    // An unknown identifier type gives -1 for this signer only; the overall result
                    // at index 0 is not changed.
                    rVL = new ResultVerifyLevelInfo( new Integer(-1), "");
                    v.insertElementAt(rVL, i+1);
                    continue;
                } 
            }      
            if (t_cert == null) {
                log.writeTrace(30,"No se ha encontrado certificado para el firmante, buscamos en el navegador! ");

                // A signer whose certificate is found neither in the CMS nor in the store, or when
                // the store is empty, gets -5.
                if(t_cadena!=null && t_cadena.size()>0){
                    if (sI.getType().equals(SignerIdentifier.ISSUER_AND_SERIALNUMBER)) {
                        t_cert = Util.findCertificate(sI.getIssuerAndSerialNumber(), t_cadena);
                    } else if(sI.getType().equals(SignerIdentifier.SUBJECT_KEY_IDENTIFIER)){                            
                        t_cert = Util.findCertificate(sI.getSubjectKeyIdentifier(), t_cadena);
                    } else {
                        rVL = new ResultVerifyLevelInfo( new Integer(-1), "");
                        v.insertElementAt(rVL, i+1);
                        continue;
                    } 
                    if (t_cert == null) {
                       rVL = new ResultVerifyLevelInfo( new Integer(-5), "");
                       v.insertElementAt(rVL, i+1);
                       continue;
                    }
                }else{rVL = new ResultVerifyLevelInfo( new Integer(-5), "");
                    v.insertElementAt(rVL, i+1);
                    continue;
                }
            }
            int t_estado=0;
            X509Certificate x509 = Util.CertificateToX509(t_cert);              
            
            // A non-null archTemp switches the integrity check to file mode.
            if (archTemp != null) {
                t_estado = UtilBinarySign.checkSignAndIntegrity(true, verifyCMSInfo, signaturesDataCMS, t_inCMS, t_inf, archTemp);
            } else {
                t_estado = UtilBinarySign.checkSignAndIntegrity(false, verifyCMSInfo, signaturesDataCMS, t_inCMS, t_inf, archTemp);
            }
            
            // Any nonzero integrity state is reported with the signer subject. 7 marks a
            // certificate not allowed for signing, and 2 an expired one, checked only on request.
            if(t_estado != 0){//La firma no se corresponde con el certificado
                rVL = new ResultVerifyLevelInfo( new Integer(t_estado), "Error de integridad en firmante "+ x509.getSubjectDN().getName());
                v.insertElementAt(rVL, i+1);
                rVL = new ResultVerifyLevelInfo( new Integer(-1), "");
                v.setElementAt(rVL, 0); //Añadimos la informacion al ResultVerifyLevelInfo de cero
                continue;
            }
            // se comprueba el uso de la clave para la verificacion de la firma                
            if(!Util.certificateSignUse(t_cert)){
                log.writeTrace(20,"certificado no permitido para la verficaci\u00f3n de la firma digital");
                rVL = new ResultVerifyLevelInfo( new Integer(7), ""+x509.getSubjectDN().getName());       
                v.insertElementAt(rVL, i+1);
                rVL = new ResultVerifyLevelInfo( new Integer(-1), "");
                v.setElementAt(rVL, 0); //Añadimos la informacion al ResultVerifyLevelInfo de cero
                continue;
            }
            
            // Verificamos validez del certificado del firmante
            if (verifyCMSInfo.isVerifyCertValidity()) {
               log.writeTrace(20,"Verificamos validez del certificado");
               if (!Util.certificateValidity(t_cert)) {
                // La firma no es correcta ya que el certificado firmante esta caducado
                   log.writeTrace(20,"Certificado caducado, firma no verificada");
                   rVL = new ResultVerifyLevelInfo( new Integer(2), ""+x509.getSubjectDN().getName());       
                   v.insertElementAt(rVL, i+1);
                   rVL = new ResultVerifyLevelInfo( new Integer(-1), "");
                   v.setElementAt(rVL, 0); //Añadimos la informacion al ResultVerifyLevelInfo de cero
                   continue;
                }
            }
            // Todavia no se ha verificado la confianza de la cadena
            boolean confianza = false;
            
            // Embedded certificates become structures indexed by their position, used as extra
            // candidates for the chain check.
            Vector<CertificateStructureInfo> vCert = null;
            if(t_set!=null){
                 vCert = new Vector<CertificateStructureInfo>();
               for (int j=0;j< t_set.size();j++){
                    X509Certificate certJ = Util.CertificateToX509((Certificate)t_set.elementAt(j));
                    StructureCertificates strCert=new StructureCertificates(certJ,null,null);
                    CertificateStructureInfo certSI=new CertificateStructureInfo(strCert, Integer.valueOf(j));
                    vCert.add(certSI);
               } 
            }
            
            
            // Si se tiene que verificar la cadena de certificacion comprobamos si x509 esta en la cadena
            if (verifyCMSInfo.isVerifyCertChain()) {     
                // With an empty store, confianza stays false, so the chain check reports -2.
                if (t_cadena != null && t_cadena.size() > 0) {
                    StructureCertificates strCert = Util.findStructure(x509, t_cadena);
                    if(strCert==null && vCert!= null)strCert = Util.findStructure(x509, vCert);
                    if (strCert != null) {
                        confianza = AbstractKeyStore.trustedCertChain(t_cadena, vCert, strCert.getCertificate());
                        log.writeTrace(20,"Resultado de findCertChain: "+confianza);
                    } else {
                        confianza = false;
                    }
                }
                if (!confianza)  {
                    log.writeTrace(10,"No se ha encontrado la cadena de certificaci\u00f3n! ");
                    //La cadena de certificacion es incorrecta
                    rVL = new ResultVerifyLevelInfo( new Integer(-2), ""+x509.getSubjectDN().getName());       
                    v.insertElementAt(rVL, i+1);
                }                
            } else {
                // With the chain check off, confianza is true and the raw verification result is
                // reported.
                confianza = true;
                log.writeTrace(30,"No se verifica la cadena de certificacion! ");                    
            }                                                 

            // Verificamos la firma del SignedData con el keyStoreManager segun el tipo
            IssuerAndSerialNumber isSANumber = t_inf.getSignerIdentifier().getIssuerAndSerialNumber();
            OCTET_STRING subjKeyIdentifier = t_inf.getSignerIdentifier().getSubjectKeyIdentifier();
            StructureCertificates strCert = null;
            if (isSANumber!= null) {
                strCert = WebSignerCore.keyStoreManager.getCertificateStructure(isSANumber);
                if (strCert==null && vCert!=null) {
                    Vector cert = new Vector();
                    for(int j = 0; j< vCert.size(); j++){
                        cert.add(vCert.get(j).getStructureCertificate());
                    }
                    strCert = WebSignerCore.keyStoreManager.getCertificateStructure(isSANumber, cert);
                    strCert.setKeyStore(new SignatureKeyStore());
                }                      
            } else if(subjKeyIdentifier!= null) {
                strCert = WebSignerCore.keyStoreManager.getCertificateStructure(subjKeyIdentifier);
                if (strCert==null && vCert!=null) {
                    Vector cert = new Vector();
                     for(int j = 0; j< vCert.size(); j++){
                        cert.add(vCert.get(j).getStructureCertificate());
                    }
                    strCert = WebSignerCore.keyStoreManager.getCertificateStructure(subjKeyIdentifier, cert);
                    strCert.setKeyStore(new SignatureKeyStore());
                }                    
            } else {
                log.writeTrace(10,"Verificacion de la firma incorrecta, no se ha encontrado SignerIdentifier.");
                rVL = new ResultVerifyLevelInfo( new Integer(-1), ""); 
                v.setElementAt( rVL, 0 );
                continue;
            }
            
            Integer result;
            if (detached) {
                log.writeTrace(20,"Verificacion con datos detached");
                InputStream datosDetached = null;
            
                // Detached data is read from archTemp only when no detached data was supplied.
                // Otherwise the supplied bytes are used whether or not they are a hash.
                if(verifyCMSInfo.getDetachedData() == null) {
                    datosDetached = new FileInputStream(archTemp);
                } else {
                    if (verifyCMSInfo.isByHash()) {
                        datosDetached = new ByteArrayInputStream(verifyCMSInfo.getDetachedDataBytes());
                    } else {
                        datosDetached = new ByteArrayInputStream(verifyCMSInfo.getDetachedDataBytes());
                    }
                }                           
                result = new Integer(verifyCertCMS(strCert, datosDetached, t_inf, detached, verifyCMSInfo.isByHash()));
            } else {
                // Attached verification may receive a null stream when no content was extracted,
                // and byHash is always false for it.
                InputStream newDataStream = null;
                if (datos != null)
                    newDataStream = new ByteArrayInputStream(datos);
                result = new Integer(verifyCertCMS(strCert, newDataStream, t_inf, detached, false));
            }              
            //Si la verificacion falla y la confianza de la cadena es falsa el firmante no es de confianza
            
            if (result.intValue() == -1 && !confianza) {
                rVL = new ResultVerifyLevelInfo( new Integer(-3), x509.getSubjectDN().getName());       
                v.insertElementAt(rVL, i+1);
                rVL = new ResultVerifyLevelInfo( new Integer(-1), "");
                v.setElementAt(rVL, 0); //Añadimos la informacion al ResultVerifyLevelInfo de cero
            }
            else {
                // Only trusted signers get their verification code reported. For an untrusted
                // signer the -2 entry from the chain check stands and the overall result becomes
                // -1.
                if (confianza) {//Si tenemos confianza miramos el resultado.
                    log.writeTrace(30,"El resultado de la firma "+i+" es: "+result.intValue());
                    rVL = new ResultVerifyLevelInfo( result,x509.getSubjectDN().getName());       
                    v.insertElementAt(rVL, i+1);
                } else {
                    //Si no tenemos confianza, significa que no se ha podido verificar la firma
                    rVL = new ResultVerifyLevelInfo( new Integer(-1), "");
                    v.setElementAt(rVL, 0); //Añadimos la informacion al ResultVerifyLevelInfo de cero
                }
            }
        }
        log.writeTrace(20,"Saliendo de verifyDataLevelCMS");
        return v;
    }    
    
    /**
     * Verifica la firma de un firmante con el keyStoreManager
     * @param cs - estructura de certificados del firmante
     * @param datos - datos firmados
     * @param signerInfo - informacion del firmante
     * @param detached - si la firma es detached
     * @param byHash - si los datos son un hash
     * @return - resultado de la verificacion
     * @throws java.lang.Exception
     */
    public int verifyCertCMS(StructureCertificates cs,InputStream datos, SignerInfo signerInfo, boolean detached, boolean byHash) throws Exception {        
        // The outcome depends only on keyStoreManager; this method adds no checks of its own.
        return WebSignerCore.keyStoreManager.verify(cs, datos, signerInfo, detached, byHash);
    }
    
}
