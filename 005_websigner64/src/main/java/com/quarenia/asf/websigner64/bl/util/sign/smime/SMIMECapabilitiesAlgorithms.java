/*
 * Builds default sets of AlgorithmIdentifier values for S/MIME capabilities: one signature
 * algorithm, three symmetric ciphers with their parameters, and RSA for key encipherment. Each IV
 * comes from Util.generateIV, given the cipher's transformation and OID. The getters return null
 * until initDefaultAlgorithms has run. Each run replaces all three sets with new ones, and the
 * getters hand out the sets themselves.
 */
package com.quarenia.asf.websigner64.bl.util.sign.smime;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

import java.util.HashSet;
import java.util.Set;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class SMIMECapabilitiesAlgorithms
{
    private static Log     log                 = UtilLogs.getLog(SMIMECapabilitiesAlgorithms.class);

    private final static String SIGNATURE_ALGORITHM_OID    = "1.3.14.3.2.29";
    
    private final static String DESEDE_OID                 = "1.2.840.113549.3.7";
    private final static String DESEDE_TRANSFORMATION      = "DESede/CBC/PKCS5Padding";
    private final static String RC2_OID                    = "1.2.840.113549.3.2";
    private final static String RC2_TRANSFORMATION         = "RC2/CBC/PKCS5Padding";
    private final static String DES_OID                    = "1.3.14.3.2.7";
    private final static String DES_TRANSFORMATION         = "DES/CBC/PKCS5Padding";
    
    private final static String RSA_OID                    = "1.2.840.113549.1.1.1";
    
    /**
     * Raw sets of AlgorithmIdentifier objects, assigned only in initDefaultAlgorithms.
     */
    private Set    signatureAlgorithms;
    
    private Set    symmetricAlgorithms;
    
    private Set    keyEnciphermentAlgorithms;

    
    public void initDefaultAlgorithms() {
        
        log.writeTrace(20, "Entrando en initDefaultAlgorithms");
        
        // Algoritmos de firma
        
        Set sAlgs = new HashSet();

        // The signature identifier carries null parameters, unlike the symmetric ciphers below.
        AlgorithmIdentifier dsaSha1 = new AlgorithmIdentifier(new OBJECT_IDENTIFIER(SIGNATURE_ALGORITHM_OID), null);
        
        sAlgs.add(dsaSha1);
        
        signatureAlgorithms = sAlgs;
        
        log.writeTrace(20, "SignatureAlgoritmhs inicializado por defecto");
       
        // Algoritmos simetricos
        
        Set symAlgsSupported = new HashSet();
        
        // tripleDES
        
        Set symAlgs = new HashSet();
                
        byte[] ivDES = Util.generateIV(DESEDE_TRANSFORMATION, DESEDE_OID);
        
        // For triple DES the parameters are the IV alone, wrapped as an OCTET STRING.
        OCTET_STRING ivOS = new OCTET_STRING(ivDES);
            
        AlgorithmIdentifier des3Alg = new AlgorithmIdentifier(new OBJECT_IDENTIFIER(DESEDE_OID), ivOS);
        
        symAlgs.add(des3Alg);
        
        // RC2
        
        byte[] ivRC2 = Util.generateIV(RC2_TRANSFORMATION, RC2_OID);
        
        SEQUENCE params= new SEQUENCE();
        // RC2 parameters are a SEQUENCE of the INTEGER 58 followed by the IV, not a bare OCTET
        // STRING as for the DES ciphers.
        params.addElement(new INTEGER(58L));
        params.addElement(new OCTET_STRING(ivRC2));
        
        AlgorithmIdentifier rc2Alg = new AlgorithmIdentifier(new OBJECT_IDENTIFIER(RC2_OID), params);
        
        symAlgs.add(rc2Alg);
        
        // DES 
        
        byte[] ivSimpleDES = Util.generateIV(DES_TRANSFORMATION, DES_OID);

        // Single DES uses its own IV, obtained with its own transformation and OID, in the same
        // OCTET STRING form as triple DES.
        OCTET_STRING ivOS2 = new OCTET_STRING(ivSimpleDES);
        
        AlgorithmIdentifier desAlg = new AlgorithmIdentifier(new OBJECT_IDENTIFIER(DES_OID), ivOS2);

        symAlgs.add(desAlg);
        
        symmetricAlgorithms = symAlgs;
        
        log.writeTrace(20, "SymmetricAlgoritmhs inicializado por defecto");

        // KeyEncipherment algorithms
        
        keyEnciphermentAlgorithms = new HashSet();

        // RSA key encipherment carries null parameters, like the signature identifier.
        keyEnciphermentAlgorithms.add(new AlgorithmIdentifier(new OBJECT_IDENTIFIER(RSA_OID), null));
        
        log.writeTrace(20, "KeyEnciphermentAlgoritmhs inicializado por defecto");
        
        log.writeTrace(20, "Saliendo de initDefaultAlgorithms");
    }
    
    public Set getSignatureAlgorithms()
    {
        return signatureAlgorithms;
    }

    public Set getSymmetricAlgorithms()
    {
        return symmetricAlgorithms;
    }

    public Set getKeyEnciphermentAlgorithms() {
        return keyEnciphermentAlgorithms;
    }
}
