/*
 * Builds and checks CMS/PKCS#7 signatures in the CAdES-BES and CAdES-EPES forms. Signing runs
 * through three overloads of sign_dataCADES. The shortest passes a null digest, and the middle one
 * resolves the signer's certificate structure and chain through the shared WebSignerCore. The full
 * one hashes the data, encodes and signs the signed attributes, builds a SignerInfo and wraps the
 * result in a new SignedData inside a ContentInfo. verifyDataLevelCADES walks every SignerInfo
 * twice: first for integrity and subtype attributes, then for certificate, chain and signature
 * checks. Signing reads the anidado flag on the WebSignerCore singleton and both paths write it,
 * so one call can steer the next.
 */
package com.quarenia.asf.websigner64.bl.sign.binary;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.CAdESSignerIface;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.crypto.SignatureAlgorithm;
import org.mozilla.jss.pkcs7.ContentInfo;
import com.quarenia.asf.websigner64.bl.util.jss.pkix.cades.IssuerSerial;
import com.quarenia.asf.websigner64.bl.util.jss.pkix.cades.SigningCertificate;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.CertificateInfo;
import org.mozilla.jss.pkix.cms.EncapsulatedContentInfo;
import org.mozilla.jss.pkix.cms.IssuerAndSerialNumber;
import org.mozilla.jss.pkix.cms.SignedData;
import org.mozilla.jss.pkix.cms.SignerIdentifier;
import org.mozilla.jss.pkix.cms.SignerInfo;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;
import org.mozilla.jss.pkix.primitive.Attribute;
import org.mozilla.jss.pkix.primitive.Name;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.CertificateStructureInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.ResultVerifyLevelInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.AbstractKeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.SignatureKeyStore;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;

/**
 * Implementacion de firma tipo CAdES, formatos BES y EPES
 */

public class CAdESSigner implements CAdESSignerIface {

    /**
     * Class-wide logger; in this class level 10 is used for failures, 20 for entry, exit and major
     * steps, and 30 for detail.
     */
    private static Log log = UtilLogs.getLog(CAdESSigner.class);
    
    /**
     * Singleton taken at construction; its anidado, cont and contTBSCrypto fields are written here
     * and are therefore shared with every other user of the core.
     */
    private WebSignerCore webSignerCore = WebSignerCore.getInstance();


	public CAdESSigner() {
	}
	

	/**
	 * Signs with the digest computed inside the full overload, because null is passed as
	 * digestValue.
	 */
	public byte[] sign_dataCADES(
        WSCADESSignInfo cadesSignInfoBean,
        Object oSignedData) throws Throwable{
        return this.sign_dataCADES(
        		cadesSignInfoBean,
        		oSignedData,
        		null);
	}


    /**
     * Resolves the signer from the bean before signing. It looks up the certificate structure and
     * runs Util.verificaUsoCert, whose result is not read here, so that check can only stop
     * signing by throwing. It then asks for a chain whose length comes from
     * getAttachedCertPathLength.
     */
    public byte[] sign_dataCADES(
        WSCADESSignInfo cadesSignInfoBean,
        Object oSignedData,
        byte[] digestValue) throws Throwable{
        
        StructureCertificates structureCertificate;
        ArrayList certChain;

        //Obtenemos la estructura a traves de AbstractKeyStore
        structureCertificate = this.webSignerCore.getStructureCertificates(cadesSignInfoBean);

        //Verificamos que el uso del certificado permita realizar la operacion de firma
        Util.verificaUsoCert(structureCertificate);

        //Obtenemos la cadena de certificacion
        certChain = this.webSignerCore.getCertChain(structureCertificate, cadesSignInfoBean.getAttachedCertPathLength(), cadesSignInfoBean);
      
        // The chain is passed in the order returned, which is the order its certificates are later
        // added to the SignedData.
        return this.sign_dataCADES(
            	cadesSignInfoBean,
            	oSignedData,
            	digestValue,
            	structureCertificate,
                certChain);
    }
      
/**
 *	Firma en formato CAdES con subtipo BES o subtipo EPES
 *	
 *	@param cadesSignInfoBean
 *      Tipo WSCADESSignInfo con la informacion necesaria para realizar la
 *		firma electronica. En particular, los datos a firmar.
 *	@param oSignedData
 *      Tipo Object que pude ser: nulo, en el caso de que se este creando
 *      la primera firma, o el objeto SignedData con todas las firmas 
 *      previas.
 *  @param digestValue
 *		El hash de los bytes a firmar. Si null se calcula
 *	@param structureCertificate
 *		StructureCertificates resultante de buscar el certificado a traves
 *		de AbstractKeyStore y de verificar su aptitud para subfirmar
 *	@param certChain
 *		lista con la cadena de certificación del certificado:
 *		del usuario, de los AutoridadCertificadora... y de la intermedia
 *
 *	@return	ContentInfo codificado con el SignedData en formato CAdES-BES o CAdES-EPES
 */
    public byte[] sign_dataCADES(
        WSCADESSignInfo cadesSignInfoBean,
        Object oSignedData,
        byte[] digestValue,
        StructureCertificates structureCertificate,
        ArrayList certChain) throws Throwable{


        //Son unicamente los datos que se pasan a la funcion de firma 
        //attached (no los almacenados en el signed)
        byte[] inData = cadesSignInfoBean.getDataBytes(); 
        // oSignedData is either null for a first signature or an earlier SignedData to co-sign or
        // wrap; any other type fails this cast with a ClassCastException.
        SignedData signedData = null;
        if((Object)oSignedData == null)
            signedData = null;
        else
            signedData = (SignedData)oSignedData;
        AlgorithmIdentifier digestAlgorithm;
        SignatureAlgorithm signatureAlgorithm;
        SignerIdentifier signerIdentifier;
        EncapsulatedContentInfo encapContentInfo = null;
        OBJECT_IDENTIFIER contentType = null;
        SET signedAttributes;
        byte[] signedAttrBytes;
        byte[] signatureValue;
        SignerInfo signerInfo;
        SET setSignerInfo;
        SET setCertificate;
        SET setDigestAlgorithm;
        SignedData signedDataResult;
        org.mozilla.jss.pkix.cms.ContentInfo contentInfo;
        byte[] result;
        String digestAlgorithmOID;
            
        log.writeTrace(20,"Entrando en sign_dataCADES");
        // The subtype is decided only by whether a policy identifier is set, and an empty string
        // counts as none and gives BES; the attributes themselves are built later by
        // UtilBinarySign.createAttributes from the same bean.
        if(cadesSignInfoBean.getPolicyIdentifier()!=null &&
                !"".equals(cadesSignInfoBean.getPolicyIdentifier()))
            log.writeTrace(30,"Se va a generar un CAdES-EPES, se firmaran los " +
                    "datos con los atributos Content-type, Message-digest " +
                    "Signing-certificate y " +
                    "Signature-policy-identifier (" + cadesSignInfoBean.getPolicyIdentifier() + ")");
        else
            log.writeTrace(30,"Se va a generar un CAdES-BES, se firmaran los " +
                    "datos con los atributos Content-type, Message-digest " +
                    "y Signing-certificate");

        if(cadesSignInfoBean.isSignDate())
            log.writeTrace(30,"Se incluira en la firma el Signing-time");
        else
            log.writeTrace(30,"No se incluira en la firma el Signing-time");

        //En el caso de que los datos y los firmantes sean anidados, o sea firma multiple secuencial
        if(cadesSignInfoBean.isInner()){
            // contentType feeds the Content-type attribute. Nested signing declares signed-data
            // content, a co-signature copies the earlier content type, and a first signature
            // leaves it null for createAttributes to handle.
            contentType = ContentInfo.SIGNED_DATA;
        }else{
            //SignData existe si hay firmas previas
            if(signedData!=null)
                contentType = signedData.getContentInfo().getContentType();
        }
                
        byte[] dataHash;
        // The Message-digest value is chosen here. With isByHash the bean's bytes already are the
        // hash. Otherwise a digest from the caller is preferred, and only when it is absent is the
        // data hashed through the key store manager. A caller digest is not compared with the
        // data.
        if(cadesSignInfoBean.isByHash()){
        	dataHash = cadesSignInfoBean.getDataBytes();
        }else{
        	if (digestValue == null)
                dataHash = WebSignerCore.keyStoreManager.digest(
                	structureCertificate,
                    cadesSignInfoBean.getAlgoritmo(),
                    cadesSignInfoBean.getDataBytes());
            else
                dataHash = digestValue;
        }
        // Logs the digest in Base64 at detail level.
        log.writeTrace(30, BASE64Encoder.encode(dataHash));
        
        // The literal "7" and the Mozilla form of the signer certificate go to createAttributes,
        // which returns the SET that is signed. The same SET object is later placed in the
        // SignerInfo, so the signed bytes and the stored attributes match.
        signedAttributes = UtilBinarySign.createAttributes(
                dataHash, 
                "7",
                Util.X509CertToMozillaCert(structureCertificate.getCertificate()),
                contentType,
                cadesSignInfoBean);
        
        //Codificamos los atributos autenticados que luego se firmaran
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // The DER encoding of the attribute SET is what gets signed, as CMS requires when signed
        // attributes are present, not the raw data.
        signedAttributes.encode(bOut);
        signedAttrBytes = bOut.toByteArray();
        
        bOut.close();

        // Signs the encoded attributes with the structure's private key. The algorithm name comes
        // from getAlgoritmo, the same source used for the digest above, so both steps agree.
        signatureValue = WebSignerCore.keyStoreManager.sign(
            structureCertificate,
            cadesSignInfoBean.getAlgoritmo(),
            structureCertificate.getPrivateKey(),
            signedAttrBytes);

        /**
         * El parametro idCert indica el tipo de identificación del certificado
         * 1->IssuerAndSerialNumber
         * 2->SubjectKeyIdentifier
         */
        signerIdentifier = null;
        // The same certificate is held in Mozilla and JDK form: issuer and serial are read from
        // the former, the key identifier extension from the latter.
        Certificate mozCert = Util.X509CertToMozillaCert(structureCertificate.getCertificate());
        X509Certificate certificadoX509 = structureCertificate.getCertificate();
        CertificateInfo certInfo = mozCert.getInfo();
        // A getIdCert value of "1" identifies the signer by issuer name and serial number; "2"
        // identifies it by subject key identifier.
        if(cadesSignInfoBean.getIdCert().equals("1")){
            Name issuer = certInfo.getIssuer();
            INTEGER serialNumber = certInfo.getSerialNumber();
            IssuerAndSerialNumber issuerSerialNumber = new IssuerAndSerialNumber(issuer, serialNumber);
            signerIdentifier = SignerIdentifier.createIssuerAndSerialNumber(issuerSerialNumber);
            log.writeTrace(30, "Identificador de usuario: IssuerAndSerialNumber");
        }else if(cadesSignInfoBean.getIdCert().equals("2")){
            // When the certificate lacks the SubjectKeyIdentifier extension, signing aborts with
            // an exception instead of falling back to issuer and serial.
            byte[] aki = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate.getSubjectKeyIdentifier(certificadoX509);
            if(aki==null){
                log.writeTrace(10, "El certificado no contiene la extension SubjectKeyIdentifier");
                throw new Exception ("El certificado no contiene la extension SubjectKeyIdentifier");
            }
            OCTET_STRING omg = new OCTET_STRING(aki);
            signerIdentifier = SignerIdentifier.createSubjectKeyIdentifier(omg);
            log.writeTrace(30, "Identificador de usuario: SubjectKeyIdentifier");
        }
        // The signature algorithm depends on both the private key and the bean's algorithm name;
        // the digest OID for the DigestAlgorithms set is derived from the same name.
        signatureAlgorithm = Util.getSignatureAlgorithm(structureCertificate.getPrivateKey(), cadesSignInfoBean.getAlgoritmo());
        digestAlgorithmOID = Util.getDigestAlgOid(cadesSignInfoBean.getAlgoritmo());

        signerInfo = (SignerInfo) UtilBinarySign.createSignerInfo(
            signerIdentifier,
            signedAttributes,
            signatureValue,
            signatureAlgorithm);

        setSignerInfo = null;
        setCertificate = null;
        
        // A first signature or a nested one starts fresh SETs that hold only this signer and its
        // chain. A parallel co-signature appends to the SETs taken from the earlier SignedData, so
        // earlier signers are kept.
        if(signedData == null || cadesSignInfoBean.isInner()){
            //El SET de SignerInfo es nuevo y unicamente
            //contendra el nuevo SignerInfo asi como los nuevos certificados
            setSignerInfo = new SET();
            setCertificate = new SET();
            
            setSignerInfo.addElement(signerInfo);

            //incluye los certificados de la cadena en el SET del SignedData
            for (int i=0;i<certChain.size();i++) {
            	// Each chain entry must be an X509Certificate, as the cast requires.
            	setCertificate.addElement(Util.X509CertToMozillaCert((X509Certificate)certChain.get(i)));
            }
        }else{
                
            // Chain certificates are appended as they are, without being compared with
            // certificates already in the set.
            setSignerInfo = signedData.getSignerInfos();
            setCertificate = signedData.getCertificates();

            setSignerInfo.addElement(signerInfo);

            //incluye los certificados de la cadena en el SET del SignedData
            for (int i=0;i<certChain.size();i++) {
            	setCertificate.addElement(Util.X509CertToMozillaCert((X509Certificate)certChain.get(i)));
            }
        }

	/**
	 * DigestAlgorithms
	 */
        digestAlgorithm = new AlgorithmIdentifier(
                new OBJECT_IDENTIFIER(digestAlgorithmOID),
                        null);
        // The DigestAlgorithms SET holds only this signer's algorithm, even when earlier signers
        // are carried over.
        setDigestAlgorithm = new SET();
        setDigestAlgorithm.addElement(digestAlgorithm);
	
	
	/**
	 * Construccion del ContentInfo
	 */
	//Si es firma multiple secuencial anidada, dos SignedData
		
        if(cadesSignInfoBean.isInner()){ //Firma multiple secuencial
            // Wrapping clears anidado, so a later non-nested call that passes a SignedData takes
            // the branch that reuses its encapsulated content.
            log.writeTrace(30,"Firma multiple secuencial");
            webSignerCore.anidado = false;
            
            // The whole earlier SignedData becomes the encapsulated content, so each nested signer
            // signs over the previous structure.
            encapContentInfo = new EncapsulatedContentInfo(
                org.mozilla.jss.pkix.cms.ContentInfo.SIGNED_DATA, signedData);

        }else{
            log.writeTrace(30,"No es firma multiple secuencial");
            // The branch is chosen by the shared anidado flag. Example: a first signature with
            // signedData null and isDetached false gives the attached case holding inData; the
            // same call with isDetached true gives data type with no content.
            if(webSignerCore.anidado || signedData == null){
                log.writeTrace(30,"Todavia no ha habido una firma anidada");
                // A co-signature on an existing SignedData keeps that SignedData's encapsulated
                // content unchanged.
                if(signedData!=null && !cadesSignInfoBean.isDetached()){
                    log.writeTrace(30,"Paralelo sobre secuencial anidado");
                    encapContentInfo = signedData.getContentInfo();
                }else if(cadesSignInfoBean.isDetached()){
                    log.writeTrace(30,"Firma detached");
                    // Detached signatures carry the data type but no content, so verification
                    // needs the data supplied separately.
                    encapContentInfo = new EncapsulatedContentInfo(ContentInfo.DATA, null);
                }else{
                    log.writeTrace(30,"Firma attached");
                    // inData is the raw bean bytes; with isByHash those bytes are the hash, and
                    // that hash is what gets embedded.
                    encapContentInfo = new EncapsulatedContentInfo(
                        org.mozilla.jss.pkix.cms.ContentInfo.DATA, 
                        new OCTET_STRING(inData));
                }
            }else{
                log.writeTrace(30,"Ya ha habido una firma anidada");
                // After a nested signature, later co-signers keep the existing encapsulated
                // content whatever isDetached says.
                encapContentInfo = signedData.getContentInfo();
            }
        }
            
        // CRLs are never included; certificates and signers come from the SETs prepared above.
        signedDataResult = new SignedData(
            setDigestAlgorithm,
            encapContentInfo,
            setCertificate,
            null, //setCRL -> no incluidas
            setSignerInfo);
        
        log.writeTrace(30, "Despues de definir SignedData");
        bOut = new ByteArrayOutputStream();
        // The returned bytes are the DER encoding of a ContentInfo of type signed-data wrapping
        // the new SignedData.
        contentInfo = new org.mozilla.jss.pkix.cms.ContentInfo(signedDataResult);
        contentInfo.encode(bOut);
        result = bOut.toByteArray();
         
        bOut.close();

        log.writeTrace(20,"Saliendo de sign_dataPriviledgedCADES");
        
        return result;

    }

	/**
	 *	Funcion de verificacion de firma digital en formato PKCS#7 CAdES-BES o CAdES-EPES
	 *	@param verifyInfo
	 *		Tipo WSCADESVerifyInfo con los parametros necesarios para realizar la operacion 
	 *	@param besSubtype
	 *		Tipo de formato del CAdES (BES o EPES, el mismo para todos los firmantes)
	 *	@param signedData 
	 *		Parametro con el contenido del PKCS#7
	 *	@param pkcs7signedatai
	 *		El mismo PKCS#7 como PKCS7SignedData
	 *	@param contenido
	 *		Fichero con los datos detached, si se recibe
	 *
	 *	@return Vector con el resultado de la verificacion de cada firmante 
	 */
    public Vector verifyDataLevelCADES(
    		WSCADESVerifyInfo verifyInfo,
    		Boolean besSubtype,
    		SignedData signedData,
            PKCS7SignedData pkcs7signedatai,
    		File contenido) throws Exception {
    	
        // Result layout: element 0 is the overall status, which starts at 0 and is set to -1
        // whenever any signer fails. Element i+1 holds signer i's code and, on many paths, its
        // subject DN.
        log.writeTrace(20,"Entrando en verifyDataLevelCADES");
        // Stays true unless the content type is plain data with no content, so nested or other
        // content types are treated as attached with bcontenido left null.
        boolean attached = true;
        Vector resultadoVerificaciones = new Vector();
        
        byte[] bcontenido = null; // solo se ocupará si la firma es attached      
        resultadoVerificaciones.insertElementAt(new ResultVerifyLevelInfo(new Integer(0),""), 0);
        
        EncapsulatedContentInfo encapsulatedContentInfo = signedData.getContentInfo();
        // Publishes the encapsulated content and the PKCS7 view on the shared core before any
        // check is made; they remain there after the call.
        this.webSignerCore.cont = encapsulatedContentInfo;
        this.webSignerCore.contTBSCrypto = (PKCS7)pkcs7signedatai.getData();

        // Without encapsulated content no signer is checked and only the overall status -1 is
        // returned.
        if(encapsulatedContentInfo == null){ //debe contener contenido
        	log.writeTrace(10,"ContentInfo del SignedData principal nulo, no se puede verificar si el CAdES es attached o no");
            resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),"No se puede verificar si el CAdES es attached o no"), 0);
        }else{
        	log.writeTrace(30,"ContentInfo del SignedData principal no nulo");
            
            // PKCS#7 data content type: present content means attached and absent content means
            // detached. Clearing anidado here affects later signing through the shared core.
            if(encapsulatedContentInfo.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.1"))){ //Attached simple
                webSignerCore.anidado = false;
                if(encapsulatedContentInfo.hasContent()){ //CAdES attached simple
                	log.writeTrace(30,"CAdES de tipo Attached");
                	attached = true;
                    bcontenido = encapsulatedContentInfo.getContent().toByteArray();
                }else{
                	log.writeTrace(30,"CAdES de tipo Detached");
                    attached = false;
                }
            }else if(!encapsulatedContentInfo.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.2"))){
                //CAdES con firmante multiple en serie
            	log.writeTrace(30,"CAdES con firmante multiple en serie");
            }
            
  		/**
		 * Verificación de la firma y atributo de cada firmante
		 */
            SET firmantesset = signedData.getSignerInfos();
            // First pass: checks each signer's integrity and subtype attributes. Every branch
            // inserts exactly one entry at i+1, in signer order, so the vector indexes line up for
            // the second pass.
            if(firmantesset != null && firmantesset.size() > 0){
            	log.writeTrace(30,"Existen "+firmantesset.size()+" firmantes");
	            for (int i=0; i<firmantesset.size();i++){
	                SignerInfo signedDataSignerInfo = (SignerInfo)firmantesset.elementAt(i);
	                // checkSignAndIntegrity receives true and the file only when detached data
	                // came as a file; any nonzero return is kept as the signer's code.
	                int errorInteg = 0;
	                SET authenticatedAttsSet = signedDataSignerInfo.getSignedAttributes();
	                //para verificar la integridad de los datos
	                if(contenido!=null)
	                	errorInteg = UtilBinarySign.checkSignAndIntegrity(true,verifyInfo, signedData,pkcs7signedatai, signedDataSignerInfo,contenido);
	                else
	                	errorInteg = UtilBinarySign.checkSignAndIntegrity(false,verifyInfo, signedData,pkcs7signedatai, signedDataSignerInfo,null);
	                
	                // A nonzero code stops the attribute checks for this signer; the second pass
	                // skips the signer only if the code is -1 or -6.
	                if(errorInteg!=0){
	            		log.writeTrace(10, "El firmante "+(i+1)+" no ha superado la verificacion de integridad.");
		            	resultadoVerificaciones.insertElementAt(new ResultVerifyLevelInfo(new Integer(errorInteg),"Error de integridad"), (i+1));
		            	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
	            	}else{

						// Se verifica que tenga los atributos autenticados necesarios para ser BES
						// (Signing-certificate) o para ser EPES (Signature-policy-identifier)
	                	
		                if(authenticatedAttsSet==null || authenticatedAttsSet.size()==0){ 
		                	// Without signed attributes there is no Content-type or Message-digest
		                	// either, so the signer is rejected outright.
		                	log.writeTrace(10, "El firmante "+(i+1)+" carece de atributos autenticados, al menos Content-type, Message-digest y Signing-certificate son necesarios en un CAdES-BES y al menos Content-type, Message-digest y Signature-policy-identifier son necesarios en un CAdES-EPES");
		                	resultadoVerificaciones.insertElementAt(new ResultVerifyLevelInfo(new Integer(-1),"CADES mal formado, carece de atributos autenticados"), (i+1));
		                	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
		                }else if(authenticatedAttsSet.size()<=2){
		                	// At least three signed attributes are needed; a signer carrying only
		                	// Content-type and Message-digest (size 2) is rejected here.
		                	log.writeTrace(10, "El firmante "+(i+1)+" solo posee "+authenticatedAttsSet.size()+" atributos autenticados, al menos Content-type, Message-digest y Signing-certificate son necesarios en un CAdES-BES y al menos Content-type, Message-digest y Signature-policy-identifier son necesarios en un CAdES-EPES");
		                    resultadoVerificaciones.insertElementAt(new ResultVerifyLevelInfo(new Integer(-1),"CADES mal formado, insuficientes atributos autenticados"), (i+1));
		                    resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
		                }else{
			                
			                log.writeTrace(30, "Existen "+authenticatedAttsSet.size()+" atributos autenticados");
			                boolean esCAdESEPES = false;
			                boolean esCAdESBES = false;
			                boolean tieneSigningCert=false;
			                ASN1Value authatt;
			                // Scans every attribute for Signing-certificate and
			                // Signature-policy-identifier, ignoring values that are not Attribute.
			                // The first signer that shows a subtype fixes besSubtype (false for
			                // EPES, true for BES) unless the caller already passed one.
			                for(int aux1 = 0; aux1 < authenticatedAttsSet.size(); aux1++){
			                    authatt = (ASN1Value)authenticatedAttsSet.elementAt(aux1);
								if (authatt instanceof Attribute) {
                                    Attribute attAux = (Attribute)authatt;
                                    OBJECT_IDENTIFIER oid = attAux.getType();
                                    log.writeTrace(30, "OID del atributo autenticado "+aux1+" = "+oid.toString());
                                    if (oid.equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.12"))){ //Signing-certificate
    									tieneSigningCert=true;
    			                    }else if(oid.equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.15"))){ //Signature-policy-identifier
                                        esCAdESEPES=true;
                                        if(besSubtype==null){
                                        	log.writeTrace(30,"Estamos ante un CAdES-EPES");
                                        	besSubtype = new Boolean(false); //EPES
                                        }
                                    }
	                           }
	                        }
	                    
	                        // A signer with both attributes counts only as EPES, because
	                        // esCAdESBES requires the absence of the policy attribute.
	                        if(!esCAdESEPES && tieneSigningCert){
	                        	esCAdESBES = true;
		                        if(besSubtype==null){
		                        	log.writeTrace(30,"Estamos ante un CAdES-BES");
		                        	besSubtype = new Boolean(true); //BES							
		                       }
	                        }
	                        if(!esCAdESEPES && !tieneSigningCert){
		                    	log.writeTrace(10, "El firmante "+(i+1)+" carece del atributo autenticado Signing-certificate luego no es CAdES-BES y también carece del atributo autenticado Signature-policy-identifier luego no es CAdES-EPES");
	                        	resultadoVerificaciones.insertElementAt(new ResultVerifyLevelInfo(new Integer(-1),"No es un CAdES-BES ni un CAdES-EPES"), (i+1));
	                        	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);                            
	                        }else if(esCAdESBES && !esCAdESEPES && besSubtype!=null && !besSubtype.booleanValue()){
		                    	log.writeTrace(10, "El firmante "+(i+1)+" es un CAdES-BES pero al menos un firmante anterior a el es un CAdES-EPES, todos los firmantes deben ser del mismo subtipo");
	                        	resultadoVerificaciones.insertElementAt(new ResultVerifyLevelInfo(new Integer(-1),"Todos los firmantes deben ser del mismo subtipo"), (i+1));
	                        	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);                            
	                        }else if(!esCAdESBES && esCAdESEPES && besSubtype!=null && besSubtype.booleanValue()){
		                    	log.writeTrace(10, "El firmante "+(i+1)+" es un CAdES-EPES pero al menos un firmante anterior a el es un CAdES-BES, todos los firmantes deben ser del mismo subtipo");
	                        	resultadoVerificaciones.insertElementAt(new ResultVerifyLevelInfo(new Integer(-1),"Todos los firmantes deben ser del mismo subtipo"), (i+1));
	                        	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);                            
	                        }else if(!esCAdESBES && !esCAdESEPES){
		                    	log.writeTrace(10, "El firmante "+(i+1)+" carece del atributo autenticado Signing-certificate luego no es CAdES-BES y también carece del atributo autenticado Signature-policy-identifier luego no es CAdES-EPES");
	                        	resultadoVerificaciones.insertElementAt(new ResultVerifyLevelInfo(new Integer(-1),"No es un CAdES-BES ni un CAdES-EPES"), (i+1));
	                        	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);                            
	                        }else if(besSubtype!=null && !besSubtype.booleanValue() && (verifyInfo.getPolicyIdentifier()==null || "".equals(verifyInfo.getPolicyIdentifier()))){
	                        	log.writeTrace(10,"Estamos ante un CAdES-EPES y no se ha especificado identificador de politica, no es posible la verificacion");
	                        	resultadoVerificaciones.insertElementAt(new ResultVerifyLevelInfo(new Integer(-1),"No se puede verificar un CAdES-EPES sin especificar el identificador de la politica"), (i+1));
	                        	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);                            
	                        }                            
	                        else{
	                        	log.writeTrace(30,"El firmante "+(i+1)+" esta en un subtipo de CAdES adecuado");
	                        	// Code 0 marks the signer as fit for the second pass.
	                        	resultadoVerificaciones.insertElementAt(new ResultVerifyLevelInfo(new Integer(0),""),(i+1));
	                        }
		                }
	                } 
	            }

	
				// SEGUNDO RECORRIDO: se comprueban ahora las validaciones
				// con la verificacion de los firmantes
	            SET certificateSet = signedData.getCertificates();    	 
	            // Key store certificates, including CAs, serve as the fallback source of signer
	            // certificates and as the base for chain checks.
	            Vector keyStore = WebSignerCore.keyStoreManager.getCertificateStructure("ALLWITHCAS");
				
				// Second pass: for signers not marked -1 or -6, finds the certificate and checks
				// the subtype attribute against it. It then checks usage, validity, chain and the
				// signature itself, overwriting entry i+1.
				for (int i=0; i<firmantesset.size();i++) {
					// verificamos que el firmante ha pasado la verificación de integridad
					if(((ResultVerifyLevelInfo)resultadoVerificaciones.elementAt((i+1))).getVerifyResult().intValue()!=-1 && 
									((ResultVerifyLevelInfo)resultadoVerificaciones.elementAt((i+1))).getVerifyResult().intValue()!=-6)  {                   		

						log.writeTrace(30,"Seguimos verificando al firmante "+(i+1));
	
						// Leemos el identificador del firmante
						SignerInfo signedDataSignerInfo = (SignerInfo)firmantesset.elementAt(i);
						SignerIdentifier signerIdentifier = signedDataSignerInfo.getSignerIdentifier();
						
						// Buscamos si esta el certificado asociado a este firmante.
						Certificate mozCert = null;
						INTEGER serialNumber = null;
						// O esta en el signedData
						if(certificateSet!=null && certificateSet.size()>0){
							log.writeTrace(30,"El PKCS#7 contiene certificados, buscaremos el certificado correspondiente al firmante");
							if(((Object)signerIdentifier.getType()).equals(SignerIdentifier.ISSUER_AND_SERIALNUMBER)){
								log.writeTrace(30,"Identificador del firmante por IssuerAndSerialNumber");
								mozCert = Util.findCertificate(signerIdentifier.getIssuerAndSerialNumber(),certificateSet);
								serialNumber = signerIdentifier.getIssuerAndSerialNumber().getSerialNumber();
								
							}else if(((Object)signerIdentifier.getType()).equals(SignerIdentifier.SUBJECT_KEY_IDENTIFIER)){
								log.writeTrace(30,"Identificador del firmante por SubjectKeyIdentifier");
								mozCert = Util.findCertificate(signerIdentifier.getSubjectKeyIdentifier(),certificateSet);
							}
							else{
		                    	// An identifier of neither type fails the signer and moves on to
		                    	// the next one.
		                    	log.writeTrace(10,"No consta identificador del firmante");
		                    	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),"No consta identificador del firmante"), (i+1));
		                    	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
								continue;
							}
						}else{
							log.writeTrace(30,"El PKCS#7 no contiene certificados");
						}
						// o esta en el navegador
						if(mozCert==null){
							log.writeTrace(30,"No se ha encontrado el certificado correspondiente al firmante en el PKCS#7, buscamos en el navegador");
							if(keyStore!=null && keyStore.size()>0){
								if(((Object)signerIdentifier.getType()).equals(SignerIdentifier.ISSUER_AND_SERIALNUMBER)){
									log.writeTrace(30,"Identificador del firmante por IssuerAndSerialNumber");
									mozCert = Util.findCertificate(signerIdentifier.getIssuerAndSerialNumber(),keyStore);
									serialNumber = signerIdentifier.getIssuerAndSerialNumber().getSerialNumber();
								}else if(((Object)signerIdentifier.getType()).equals(SignerIdentifier.SUBJECT_KEY_IDENTIFIER)){
									log.writeTrace(30,"Identificador del firmante por SubjectKeyIdentifier");
									mozCert = Util.findCertificate(signerIdentifier.getSubjectKeyIdentifier(),keyStore);
								}
								else{
			                    	log.writeTrace(10,"No consta identificador del firmante");
			                    	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),"No consta identificador del firmante"), (i+1));
			                    	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
									continue;
								}
							}else{
								log.writeTrace(30,"El navegador no contiene certificados");
							}
						}            
						// Si no se ha encontrado el certificado asociado al identificador indicamos que la firma es incorrecta
						if(mozCert==null){                
							log.writeTrace(10,"No se ha encontrado el certificado correspondiente al firmante ni en el PKCS#7 ni en el navegador");
							// Code -5 means no certificate was found in either source.
							resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-5),"No se ha encontrado el certificado correspondiente al firmante"), (i+1));
							resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
						}else{
							// verificamos el atributo autenticado
							X509Certificate certificadoX509 = Util.CertificateToX509(mozCert);
							// leemos los atributos autenticados
							SET attSet = signedDataSignerInfo.getSignedAttributes();
							// besSubtype is the value set in the first pass or given by the
							// caller, and it picks which attribute is checked for every signer.
							if(besSubtype.booleanValue()){
								// leemos el atributo autenticado de certificado
								for (int aux1 = 0; aux1 < attSet.size(); aux1++) {
								ASN1Value authatt = (ASN1Value)attSet.elementAt(aux1);
									if (authatt instanceof Attribute) {
										Attribute attAux = (Attribute)authatt;
					                    OBJECT_IDENTIFIER oid = attAux.getType();
				                        // Only the first Signing-certificate attribute is checked,
				                        // since every path through it ends in break.
				                        if (oid.equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.12"))) { //Signing-certificate
				                            SET values = attAux.getValues();
				                            
				                            if(values==null || values.size()==0){
			        							log.writeTrace(10,"El atributo autenticado Signing-certificate correspondiente al firmante "+(i+1)+" no tiene valor");
				        						resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),"Certificado incorrecto (nulo)"),(i+1));
				        						resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""),0);
				        						break;
				                            }
				                            ASN1Value signCertAttValue = values.elementAt(0);
				                            log.writeTrace(30,"Previo a decodeWith SigningCertificate");       
				                            // Decodes the first value with the SigningCertificate
				                            // template; any other result type marks the CAdES as
				                            // malformed.
				                            ASN1Value signCert = ((ANY)signCertAttValue).decodeWith(SigningCertificate.getTemplate());
				                            if(signCert instanceof SigningCertificate){
				                                // comprobamos si coincide el certificado que se usó a la hora de firmar con el indicado.                    
				                                byte[] derCert = certificadoX509.getEncoded();
				                                // The stored hash is compared with a SHA-1 of the
				                                // certificate's DER encoding.
				                                MessageDigest md = MessageDigest.getInstance("SHA-1");
				                                byte[] certHash = md.digest(derCert);
				                                byte[] certHashSigned = ((SigningCertificate)signCert).getCerts().getCertHash().toByteArray();
				    
				                                if(Arrays.equals(certHash,certHashSigned)){
				                                    log.writeTrace(30,"El certificado correspondiente al firmante "+(i+1)+" coincide con el especificado en el atributo autenticado Signing-certificate");
				                                }else{
				                                    log.writeTrace(10,"El certificado correspondiente al firmante "+(i+1)+" no coincide con el especificado en el atributo autenticado Signing-certificate");
				                                    resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),"Certificado incorrecto (no es el debido)"), (i+1));
				                                    resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
				                                }
				                                
				                                // Issuer-serial is optional; when it is missing, the
				                                // hash comparison alone decides.
				                                IssuerSerial issuerSerial = ((SigningCertificate)signCert).getCerts().getIssuerSerial();
				                                if(issuerSerial==null){
				                                    log.writeTrace(30,"El atributo autenticado Signing-certificate correspondiente al firmante "+(i+1)+" no incluye IssuerAndSerialNumber");
				                                    break;
				                                }
				                                // For key-identifier signers serialNumber is still
				                                // null at this point, so it is taken from the found
				                                // certificate itself.
				                                if(serialNumber==null){
				                                	serialNumber = new INTEGER(certificadoX509.getSerialNumber());
				                                	log.writeTrace(30,"El SerialNumber correspondiente al firmante "+(i+1)+" lo extraemos de su certificado");
				                                }
				                                // A mismatched serial overwrites the entry even when
				                                // the hash check already failed, so the later
				                                // message wins.
				                                if(serialNumber.equals(issuerSerial.getSerialNumber())){
				                                    log.writeTrace(30,"El SerialNumber correspondiente al firmante "+(i+1)+" coincide con el especificado en el atributo autenticado Signing-certificate");
				                                }else{
				                                    log.writeTrace(10,"El SerialNumber correspondiente al firmante "+(i+1)+" no coincide con el especificado en el atributo autenticado Signing-certificate");
				                                    resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),"SerialNumber incorrecto"), (i+1));
				                                    resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
				                                }
				                            }else{
				                                log.writeTrace(10,"Firmante "+(i+1)+". Atributo autenticado Signing-certificate construido incorrectamente, no existe SigningCertificate");
				                                resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),"CADES mal formado, no existe identificador del certificado del firmante"), (i+1));
				                                resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
				                            }
				                            break;
				                        }
									}
								}
							}else{
								// leemos el atributo autenticado de policy
								for (int aux1 = 0; aux1 < attSet.size(); aux1++) {
								ASN1Value authatt = (ASN1Value)attSet.elementAt(aux1);
									if (authatt instanceof Attribute) {
										Attribute attAux = (Attribute)authatt;
					                    OBJECT_IDENTIFIER oid = attAux.getType();
				                        // Only the presence of a value in the policy attribute is
				                        // checked in this loop.
				                        if (oid.equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.15"))) { //Signature-policy-identifier
					                        SET values = attAux.getValues();
					                        if(values==null || values.size()==0){
			                        			log.writeTrace(10,"El atributo autenticado Signature-PolicyI-dentifier correspondiente al firmante "+(i+1)+" no tiene valor");
				        						resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),"Identificador de politica incorrecto (nulo)"), (i+1));
				        						resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
				        						break;
					                        }else{
				                       			log.writeTrace(30,"El atributo autenticado Signature-PolicyI-dentifier correspondiente al firmante "+(i+1)+" tiene valor");
					                        }
				                            break;
					                    }
									}
				                }
							}
                            // Vemos si es un certificado de firma y no está caducado.
                            if(((ResultVerifyLevelInfo)resultadoVerificaciones.elementAt((i+1))).getVerifyResult().intValue()==0){                            	
								// Runs only while entry i+1 is still 0, so any failure from the
								// attribute checks ends this signer. A certificate without signing
								// usage gets code 7 with its subject DN.
								if(!Util.certificateSignUse(mozCert)){
									log.writeTrace(10,"Certificado no permitido para la verficación de la firma digital");
	                                resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(7),certificadoX509.getSubjectDN().getName()), (i+1));
	                                resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);																											
								}else{
									log.writeTrace(30,"Certificado permitido para la verficación de la firma digital");
	                                // Comprueba validez del certificado (caducidad)
	                                if(verifyInfo.isVerifyCertValidity()){
	                                	log.writeTrace(20,"Verificamos validez del certificado");
			                            // Validity is checked only on request; a certificate
			                            // failing certificateValidity gets code 2 and skips the
			                            // chain and signature checks.
			                            if (!Util.certificateValidity(mozCert)) {
			                                log.writeTrace(10,"Certificado caducado");
			                                resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(2),certificadoX509.getSubjectDN().getName()), (i+1));
			                                resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
			                                continue;
			                            }
	                                }
		                            log.writeTrace(30,"Certificado no caducado");
		                            
									Vector<CertificateStructureInfo> signatureVector=null;
								
									// una estructura por cada certificado incluido en la firma
									if(certificateSet!=null){
										signatureVector = new Vector<CertificateStructureInfo>();
										StructureCertificates scSignature;
										for (int i1 = 0; i1 < certificateSet.size(); i1++) {
											X509Certificate certI1 = Util.CertificateToX509((Certificate)certificateSet.elementAt(i1));
											scSignature = new StructureCertificates(certI1,null,null); 
											signatureVector.add(
													new CertificateStructureInfo(scSignature,i1));
										}
									}
									
                                
 						           // Comprueba validez de la cadena de certificación
 						           boolean resultadoCadenaCertificacion=false;
	 						       // The chain result stays false unless a key store exists and
	 						       // the signer's certificate is found in it or among the
	 						       // signature's certificates; a check that is not requested
	 						       // counts as passed.
	 						       if(verifyInfo.isVerifyCertChain()){
	 						              log.writeTrace(20,"Se verifica la cadena de certificacion");
   	 					    		  	  StructureCertificates aux = null;		                                  
	 						              if(keyStore!=null && keyStore.size()>0){

		                                      //Buscamos primero en el navegador
		                                      aux = Util.findStructure(certificadoX509, keyStore);
		                                      if((aux==null) && (certificateSet != null)){
		                                      		//Segundo lugar lo buscamos entre los certificados de la firma
		                                            aux = Util.findStructure(certificadoX509,signatureVector);
		                                      }
		                                      if(aux!=null) {
		                                    	  // trustedCertChain receives both the key store and
		                                    	  // the signature certificates for building the path
		                                    	  // from certificadoX509.
		                                    	  resultadoCadenaCertificacion = AbstractKeyStore.trustedCertChain(keyStore, signatureVector, certificadoX509);
		                                          log.writeTrace(20,"Resultado de findCertChain: "+resultadoCadenaCertificacion);
		                                      }
	 						              }
	 						          }else{
		                                  log.writeTrace(30,"No se verifica la cadena de certificacion");
		                                  resultadoCadenaCertificacion=true;
	 						          }
	 						          
	 						          // Buscamos la estructura para verificar la firma a partir del identificador del firmante
	                                  IssuerAndSerialNumber issuerSerialNumber = signerIdentifier.getIssuerAndSerialNumber();
	                                  OCTET_STRING aki = signerIdentifier.getSubjectKeyIdentifier();
	                                  StructureCertificates struc = null;
                                      if(issuerSerialNumber!=null){

                                          log.writeTrace(30,"Estructura por iss. Se busca: "+issuerSerialNumber.getIssuer().toString());
                                          log.writeTrace(30,"Estructura por iss. Se busca: "+issuerSerialNumber.getIssuer().getRFC1485());
										  // The key store manager is asked first; the signature's
										  // certificates are the fallback, and a structure found
										  // there is marked with a SignatureKeyStore.
										  struc = WebSignerCore.keyStoreManager.getCertificateStructure(issuerSerialNumber);
										  if(struc!=null && struc.getCertificate()!=null){
										  log.writeTrace(30,"0Estructura encontrada para la verificación de la firma0: "+
	                     				  		struc.getCertificate().getSubjectDN());
										  }

										  // Si no ha sido posible encontrarlo en el navegador del usuario, miramos 
										  // si podemos encontrarlo en la firma
                                          if(struc==null && signatureVector!=null){
                                              log.writeTrace(30,"No se encontró la estructura en el navegador. Se busca en la firma");
                                              Vector vectorStructure = new Vector();
                                              for (int a=0;a<signatureVector.size();a++){
                                                  CertificateStructureInfo csi = (CertificateStructureInfo)
                                                          signatureVector.get(a);
                                                  vectorStructure.add(csi.getStructureCertificate());
                                              }
                                              struc = WebSignerCore.keyStoreManager
                                                      .getCertificateStructure(issuerSerialNumber, vectorStructure);
						  			  		  struc.setKeyStore(new SignatureKeyStore());

									  }
										
                                      }else if(aki!=null){
                                          log.writeTrace(30,"Estructura por ski");
                                          struc = WebSignerCore.keyStoreManager.getCertificateStructure(aki);
                                          if(struc==null && signatureVector!=null){
                                              log.writeTrace(30,"No se encontró la estructura en el navegador. Se busca en la firma");
                                              Vector vectorStructure = new Vector();
                                              for (int a=0;a<signatureVector.size();a++){
                                                  CertificateStructureInfo csi = (CertificateStructureInfo)
                                                          signatureVector.get(a);
                                                  vectorStructure.add(csi.getStructureCertificate());
                                              }
                                              struc = WebSignerCore.keyStoreManager
                                                      .getCertificateStructure(aki, vectorStructure);
						  			  		  struc.setKeyStore(new SignatureKeyStore());

                                          }

                                      }else{
                                          // Reached only if the identifier has neither form; the
                                          // overall status fails but entry i+1 keeps its current
                                          // value.
                                          log.writeTrace(10,"Verificacion de la firma incorrecta, no se ha encontrado SignerIdentifier.");
                                          resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
                                          continue;
                                      }
                                      
                                      if(struc!=null && struc.getCertificate()!=null){
										  log.writeTrace(30,"Estructura encontrada para la verificación de la firma: "+
	                     				  		struc.getCertificate().getSubjectDN());
									  }
									  
									  // el ultimo booleano de verifyCertCMS indica si la firma es detached
									  Integer resultadoVerificacion;
									  // The detached flag passed to verifyCertCMS is !attached.
									  // Attached signatures pass the embedded bytes, or null when
									  // the content was not plain data.
									  if (attached) {
											ByteArrayInputStream sbi = null;
											if (bcontenido != null) sbi = new ByteArrayInputStream(bcontenido);
											
											resultadoVerificacion = new Integer(WebSignerCore.getInstance().t_cmsSignerHelper
													.verifyCertCMS(	struc,
			                       									sbi,
			                       									signedDataSignerInfo,
			                       									!attached,false));
									
									}
									else {
										  InputStream is;
			                       		  // Detached data is read from the file when verifyInfo
			                       		  // holds no bytes, otherwise from getDetachedDataBytes.
			                       		  if(verifyInfo.getDetachedData()==null){
			                       		  	 is = new FileInputStream(contenido);
			                       		  }else{
					                           verifyInfo.isByHash();
			                    			   is = new ByteArrayInputStream(verifyInfo.getDetachedDataBytes());
			                    		  }
                                          
										  resultadoVerificacion = new Integer(WebSignerCore.getInstance().t_cmsSignerHelper
			                       			.verifyCertCMS(	struc,
			                       							is, 
			                       							signedDataSignerInfo,
			                       							!attached,false));
									  }
									
									  // Combines the signature and chain results. -1 with a good
									  // chain stays -1 and becomes -3 with a bad chain; any other
									  // signature result is kept with a good chain and becomes -2
									  // with a bad one.
									  if(resultadoVerificacion.intValue()==-1){
			                                  // Hay que especificar cual es el error que se ha producido
										  if(resultadoCadenaCertificacion){
												log.writeTrace(10,"Verificacion de la firma incorrecta");
												resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),certificadoX509.getSubjectDN().getName()), (i+1));
											}else{
												log.writeTrace(10,"Verificacion de la firma y de la cadena de certificacion incorrecta");
												resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-3),certificadoX509.getSubjectDN().getName()), (i+1));
											}
											resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);
									  }else{
										  if(resultadoCadenaCertificacion){
												log.writeTrace(30,"El resultado de la firma "+(i+1)+" es: "+resultadoVerificacion.intValue());
                                                resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(resultadoVerificacion,certificadoX509.getSubjectDN().getName()), (i+1));
                                            }else{
											  	log.writeTrace(10,"Verificacion de la cadena de certificacion incorrecta");
                                                resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-2),certificadoX509.getSubjectDN().getName()), (i+1));
												resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);	  		 	
                                            }                            
									  }
	                              }
						  }
						}
					  }else{
	                    	// Signers marked -1 or -6 in earlier steps keep their entry unchanged.
	                    	log.writeTrace(30,"No seguimos verificando al firmante "+(i+1));
					  }
		            } //Fin del for
		        }else{
		        	// No existen firmantes
		        	log.writeTrace(10,"No existen firmantes");
		        	// An empty or missing SignerInfos set fails only the overall status.
		        	resultadoVerificaciones.setElementAt(new ResultVerifyLevelInfo(new Integer(-1),""), 0);	  		 	
		        }
        }				

        log.writeTrace(20,"Saliendo de verifyDataLevelCADES");
        // Callers read element 0 for the overall outcome and elements 1 to n for each signer.
        return resultadoVerificaciones;

    }

}
