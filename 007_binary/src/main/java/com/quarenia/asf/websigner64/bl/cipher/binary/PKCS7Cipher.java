/*
 * Builds and opens PKCS#7 EnvelopedData structures. cipher_dataPKCS7 encrypts the data once with a
 * symmetric key, wraps that key under each RSA recipient's public key into RecipientInfo entries,
 * and returns the DER bytes of a ContentInfo around the envelope. decryptDataLevelPKCS7 goes the
 * other way: it walks the recipient infos, looks each one up in the static keyStoreManager, and
 * tries that certificate's private key until one decryption succeeds. Both methods rely on the
 * WebSignerCore singleton held in the instance field for the actual cryptographic operations.
 */
package com.quarenia.asf.websigner64.bl.cipher.binary;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7CipherInfo;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.binary.PKCS7CipherIface;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.EncryptedContentInfo;
import org.mozilla.jss.pkcs7.EnvelopedData;
import org.mozilla.jss.pkcs7.IssuerAndSerialNumber;
import org.mozilla.jss.pkcs7.RecipientInfo;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.CertificateInfo;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;
import org.mozilla.jss.pkix.primitive.Name;

import java.security.PrivateKey;
import java.util.Vector;

import javax.crypto.SecretKey;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;

public class

    PKCS7Cipher     extends
                    Object
                    implements
                    PKCS7CipherIface

{



    //  Atributes
    private static Log                          log = UtilLogs.getLog(PKCS7Cipher.class);
    /**
     * Shared engine for symmetric encryption, key wrapping and decryption; set once by the
     * constructor and used by both methods.
     */
    private WebSignerCore                       webSignerCore = null;


    //  Constructors

    //  Constructor por defecto
    public PKCS7Cipher()
    {
        webSignerCore = WebSignerCore.getInstance();
    }



    //  Methods

    /**
     * Cifra los datos y construye un ENVELOPE PKCS7 para los destinatarios RSA indicados.
     * @param cipherInfo El objeto que tiene la informacion necesaria para realizar el cifrado.
     * @param arrCertificateItems Array de items con certificados, claves y demas para saber a quien van dirigidos los datos cifrados.
     * @return El ENVELOPE codificado, o null si el algoritmo no esta soportado o no hay destinatarios RSA
     */
    public byte[]   cipher_dataPKCS7(
                    WSPKCS7CipherInfo                   cipherInfo,
                    StructureCertificates[]             arrCertificateItems,
                    AlgorithmID                         algorithmID,
                    SecretKey                           pSecretKey,
                    byte[]                              pIV
                    ) throws Throwable
    {
        byte[]          bstr = null;
        Certificate     certificate = null;
        // The OID string is also written as the content-encryption algorithm identifier of the
        // envelope, and the implementation name later selects how the IV is encoded.
        String          naturalOidName = algorithmID.objectID;
        String          implemetationName = algorithmID.getImplementationName();
        log.writeTrace(20, "Entering cipher_dataPKCS7, algorithm: " + naturalOidName);
       
        // Leaves before any key or IV is generated, so an unsupported algorithm costs no work and
        // yields null instead of an envelope.
        if(algorithmID.objectID == null){
        	log.writeTrace(10, "Algorithm not supported, leaving encryption. Algorithm OID: " + naturalOidName);
        	return null;
        }

        SecretKey   key = pSecretKey;
        byte[]      iv = pIV;
    
        // A caller-supplied key or IV is used as given; only a missing one is generated, so
        // callers can reproduce an envelope by passing both.
        if (key == null){
        	key = WebSignerCore.keyStoreManager.generateSymmetricKey(algorithmID);
        }
        
        if(iv == null){
        	iv = Util.generateIV(implemetationName, naturalOidName);
        }
    
        // The data is encrypted once, before the recipient loop, so every recipient shares the
        // same ciphertext and the same content key.
        byte[] enc_dataPKCS7 = webSignerCore.encryptSymmetric(cipherInfo.getDataToCipherBytes(), algorithmID, key, iv);
        log.writeTrace(30, "After encryptSymmetric, enc data");
        
        SET recipientInfos = new SET();
        for (int i = 0; i < arrCertificateItems.length; i++)
        {
            log.writeTrace(30, "Certificate number  " + i);
            certificate = Util.X509CertToMozillaCert(
                        arrCertificateItems[i].getCertificate()
                        );

            // Two checks must both say RSA: the algorithm in the parsed certificate's
            // SubjectPublicKeyInfo and the algorithm of the Java public key. Any non-RSA key, not
            // only DSA, skips the recipient with just a log entry.
            String publicKeyAlg = certificate.getInfo().getSubjectPublicKeyInfo()
            .getAlgorithm();
            if (!publicKeyAlg.equalsIgnoreCase("RSA")){
                log.writeTrace(10, "El certificado es de tipo DSA, no se dispone de proveedor para cifrar ");
                continue;
            }
            
            String     algorithm = arrCertificateItems[i].getCertificate().getPublicKey().getAlgorithm();
            log.writeTrace(30, "Algorithm for Asymmetric encryption: " + algorithm);

            if (!algorithm.equalsIgnoreCase("RSA"))
            {
                log.writeTrace( 10,
                                "Algorithm is not RSA, so no encryption is posible for this recipient, trying nexT one..."
                       );
                continue;
            }
            log.writeTrace(30, "Certificate Usage Validation not checked");

            // Wraps the same symmetric key for this recipient; the result becomes the encryptedKey
            // OCTET STRING of its RecipientInfo.
            byte[] encryptedSimetricKey = webSignerCore.encryptAsymmetric(
            		arrCertificateItems[i].getCertificate(), key
            		);

            log.writeTrace(30, "After the secret key enc: " + Util.toString(encryptedSimetricKey));

            // Version 0 goes with identifying the recipient by issuer name and serial number,
            // which is how the decrypt method later finds the matching certificate.
            INTEGER version = new INTEGER(0);
            CertificateInfo infoCert = certificate.getInfo();
            log.writeTrace(30, "Def CertificateInfo, es nulo: " + ((infoCert==null)?"si":"no"));

            Name dnName = infoCert.getIssuer();
            log.writeTrace(30, "Def Name, es nulo: " + ((dnName==null)?"si":"no"));
            log.writeTrace(30, "Def Name: " + dnName.getRFC1485());

            INTEGER sigNumber = infoCert.getSerialNumber();
            log.writeTrace(30, "Def sn, es nulo: " + ((sigNumber==null)?"si":"no"));
            log.writeTrace(30, "Def sn: " + sigNumber.toString());

            IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
                        dnName,
                        sigNumber
                        );


            // rsaEncryption
            AlgorithmIdentifier pOidAlgorithmIdentifier = new AlgorithmIdentifier(
                        new OBJECT_IDENTIFIER("1.2.840.113549.1.1.1"),
                        null
                        );

            log.writeTrace(20, "Antes de generar el recipientInfo");
            RecipientInfo recipientInfo = new RecipientInfo(
                        version,
                        issuerAndSerialNumber,
                        pOidAlgorithmIdentifier,
                        new OCTET_STRING(encryptedSimetricKey)
                        );
            log.writeTrace(20, "Despues de generar el recipientInfo");

            // Only recipients that passed both RSA checks get here, so the SET can end up smaller
            // than the input array.
            recipientInfos.addElement(recipientInfo);
        }

        // With no usable recipient nobody could unwrap the key, so the ciphertext is discarded and
        // null is returned.
        if (recipientInfos.size() == 0){
        	log.writeTrace(10, "No RSA recipients available, leaving encryption.");
        	return null;
        }


        EncryptedContentInfo encryptedContent;

        // The parameters depend on the implementation name: a name containing CBC but not RC2 gets
        // the IV as a bare OCTET STRING, while a CBC name containing RC2 gets a SEQUENCE of an
        // INTEGER and the IV. For example, an 8-byte IV under a non-RC2 CBC name is encoded as an
        // OCTET STRING of those 8 bytes.
        if (implemetationName.toUpperCase().indexOf("CBC") != -1 &&
    		iv != null &&
    		implemetationName.toUpperCase().indexOf("RC2") == -1){
        	
            OCTET_STRING octet_string = new OCTET_STRING(iv);
            encryptedContent = new EncryptedContentInfo(
                        		ContentInfo.DATA,
                        		new AlgorithmIdentifier(new OBJECT_IDENTIFIER(naturalOidName), octet_string),
                        		new OCTET_STRING(enc_dataPKCS7)
                        		);
        }
        else if (implemetationName.toUpperCase().indexOf("CBC") != -1 &&
       		iv != null &&
       		implemetationName.toUpperCase().indexOf("RC2") != -1
           ){
        		
            // RC2 CBC parameters: version and IV
            SEQUENCE seq_params = new SEQUENCE();
            // The INTEGER goes first and the IV second in the SEQUENCE; decoders read the RC2
            // parameters in that order.
            INTEGER version_seq = new INTEGER(0x3a);
            seq_params.addElement(version_seq);
            OCTET_STRING octet_string = new OCTET_STRING(iv);
            seq_params.addElement(octet_string);
            
            encryptedContent = new EncryptedContentInfo(
                        		ContentInfo.DATA,
                        		new AlgorithmIdentifier(new OBJECT_IDENTIFIER(naturalOidName), seq_params),
                        		new OCTET_STRING(enc_dataPKCS7)
                        		);
        }        
        else{
	        // Reached for names without CBC, and for CBC names when the IV is null; the identifier
	        // then carries no parameters.
	        encryptedContent = new EncryptedContentInfo(
	                    		ContentInfo.DATA,
	                    		new AlgorithmIdentifier(new OBJECT_IDENTIFIER(naturalOidName), null),
	                    		new OCTET_STRING(enc_dataPKCS7)
	                    		);
        }
        
        log.writeTrace(30, "Despues del encryptedContent");

        // Despite the variable name, this is an EnvelopedData with version 0.
        EnvelopedData signedData = new EnvelopedData(
        		            new INTEGER(0),
        		            recipientInfos,
        		            encryptedContent
		                    );
        
		            
        log.writeTrace(30, "Tras definir SignedData");
        
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // Wrapping in ContentInfo adds the content-type OID, so the returned bytes are a full
        // PKCS#7 ContentInfo and not a bare EnvelopedData.
        ContentInfo c = new ContentInfo(signedData);

        c.encode(bOut);
        bstr = bOut.toByteArray();

        log.writeTrace(20, "Leaving cipher_dataPriviledgedPKCS7()");

        return bstr;
    }



    /**
     * Descifra el contenido de un EnvelopedData PKCS7 con la clave privada del primer destinatario disponible.
     *
     * @param wsDecryptInfo Informacion de descifrado (codificacion de los datos).
     * @param pkcs7Structure pkcs7.
     *
     * @return Vector con pares de codigo de resultado y cadena obtenida.
     */
    public Vector   decryptDataLevelPKCS7(
                    WSDecryptInfo       wsDecryptInfo,
                    EnvelopedData       pkcs7Structure
                    )
    {
        // The Vector holds flat pairs of a result code as a string followed by text. One pair is
        // added per recipient tried, so earlier failure pairs stay in place. For example, with
        // three recipients where the first is unknown and the second decrypts, the result is
        // "-11", "", "-10", plaintext.
        Vector                      result = new Vector();
        log.writeTrace(20, "Entrando en decryptDataLevelPKCS7");
        log.writeTrace(20, "Obtengo el contentInfo del signedData principal");
        byte[]                      decryptedContent = null;
        EncryptedContentInfo        encryptedContentInfo = pkcs7Structure.getEncryptedContentInfo();

        log.writeTrace(30, "He Obtenido el encryptedContent del EnvelopedData");
        // Without encrypted content info there is nothing to decrypt, so a single "-1" pair is
        // returned.
        if(encryptedContentInfo == null){
            log.writeTrace(10, "No se puede verificar si el pkcs7 es attached o no.! " );
            result.addElement(new Integer(-1).toString());
            result.addElement("");
            return result;
        }

     // Obtengo los datos encriptados
        OCTET_STRING cipher_data_octet_string = encryptedContentInfo.getEncryptedContent();
        byte[] cipher_data = cipher_data_octet_string.toByteArray();
        log.writeTrace(20, "After obtainig the encrypted data");
        
        //Obtengo los recipientInfo
        SET  recipientInfos = pkcs7Structure.getRecipientInfos();
        // A missing or empty recipient set gives a single "-11" pair, the same code later used for
        // a recipient that is not in the key store.
        if(recipientInfos == null || recipientInfos.size() == 0){
        	log.writeTrace(10, "No recipient infos" );
        	result.addElement(new Integer(-11).toString());
        	result.addElement("");
        	return result;
        }
        else{
        	log.writeTrace(20, "After obtainig the recipient infos: " + recipientInfos.size());
        }
        // Obtengo los parametros del algoritmo de cifrado
        int offset = 0;
        byte[] param = null;
        
        AlgorithmIdentifier contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
        // Parameters are extracted only when they are present and are not an ASN.1 NULL; otherwise
        // param stays null and the decryption is given no IV.
        if (contentEncryptionAlgorithm.getParameters() != null && !org.mozilla.jss.asn1.NULL.TAG.equals(contentEncryptionAlgorithm.getParameters().getTag()))
        {
        	log.writeTrace(30, "ContentEncryptionAlgorithm with parameters.");
        	try{
        		// getContents returns the value bytes without the tag and length, such as the raw
        		// IV of an OCTET STRING.
        		param = ((ANY) contentEncryptionAlgorithm.getParameters()).getContents();
            }catch(InvalidBERException ex){
            	
            	// Salta la cabecera (tag y longitud) de la codificacion
            	byte [] param2 = ((ANY) contentEncryptionAlgorithm.getParameters()).getEncoded();
            	// The fallback drops exactly two bytes, which matches a one-byte tag and a
            	// short-form length. For example, an OCTET STRING holding an 8-byte IV is encoded
            	// as 10 bytes, and removing the first 2 leaves the 8 IV bytes.
            	offset = 2;
                byte [] data = new byte[param2.length - offset];
                System.arraycopy(param2, offset, data, 0, param2.length - offset);
                param = data;
            }
        }

        //	Comprobar recipient infos.
    	for(int x = 0; x < recipientInfos.size(); x++){
    		log.writeTrace(30, "Pkcs7 comienzo a comprobar destinatarios.");
	    	RecipientInfo   recipientInfo = (RecipientInfo) recipientInfos.elementAt(x);
	    	// Recipients are matched by issuer and serial number, the same pair written by
	    	// cipher_dataPKCS7.
	    	IssuerAndSerialNumber issuerAndSerialNumber = recipientInfo.getissuerAndSerialNumber();
	    	StructureCertificates cert = WebSignerCore.keyStoreManager.getCertificateStructure(issuerAndSerialNumber);
	    	if(cert!=null){
	    		log.writeTrace(30, "Tengo el destinatario intento obtener la clave privada.");
				try{
			    	// Getting the private key sits inside the try, so any failure here, including
			    	// a cancelled operation, is recorded as "-13" for this recipient and the loop
			    	// goes on to the next one.
			    	PrivateKey privateKey = cert.getPrivateKey();
			    	if (privateKey != null){
						log.writeTrace(30, "Recipient key found");
						// The envelope's OID is turned from its Mozilla form into the dotted form
						// and then mapped to the AlgorithmID that decryption needs.
						AlgorithmID algorithmENC = AlgorithmID.getAlgOIDByName(Util.mozillaOID2naturalOID(contentEncryptionAlgorithm.getOID().toString()));            
						// Receives the wrapped key, the shared ciphertext, the private key and the
						// parameters extracted above, so param must already hold the IV bytes
						// without any header.
						decryptedContent = webSignerCore.decrytpData(
	                		cert,
	                		algorithmENC,
	                		recipientInfo.getEncryptedKey().toByteArray(),
	                		cipher_data,
	                		privateKey,
	                		param
						);
						if (decryptedContent != null){
							log.writeTrace(30, "Encrypted content obtained successfully.");
							result.addElement(new Integer(-10).toString());
							// The plaintext bytes are turned into a String using the encoding
							// requested in wsDecryptInfo, after it has gone through
							// Util.checkEncoding.
							result.addElement(new String(decryptedContent, Util.checkEncoding(wsDecryptInfo.getEncoding())));
			    			// Stops at the first recipient that decrypts, so a success pair is
			    			// always the last pair in the Vector.
			    			break;
						}
						else{
							log.writeTrace(30, "Encrypted content is null" );
							result.addElement(new Integer(-13).toString());
							result.addElement("");
						}
			      }else{
	    			log.writeTrace(30, "Recipient key not found");
	    			result.addElement(new Integer(-13).toString());
	    			result.addElement("");
			      }
				}catch(Throwable ex){
					// A cancelled operation is logged at a more detailed trace level without a
					// stack trace; both cases still add the "-13" failure pair.
					if(Util.isCanceledOperation(ex.getMessage())){
						log.writeTrace(30, " " + Util.OPERATION_CANCELED);
					}else{
						log.writeTrace(10, "Decrypting error, " + ex.getMessage() );
						log.writeTrace(10, TBSException.getStackTrace(ex));
					}
					result.addElement(new Integer(-13).toString());
	    			result.addElement("");
				}
	        }
		else{
			// A recipient with no matching certificate in the key store adds "-11" and the search
			// continues.
			log.writeTrace(30, "Recipient certificate not found 1");
            result.addElement(new Integer(-11).toString());
            result.addElement("");
			}
		}
        // If no recipient succeeded, the Vector holds only failure pairs, one for each recipient
        // tried.
        log.writeTrace(20, "Saliendo de decryptDataLevelPKCS7");
        return result;
    }

    


}
