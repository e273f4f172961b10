/*
 * Builds and opens CMS EnvelopedData. cipher_dataCMS encrypts the payload once with a symmetric
 * key. It then wraps that key with the public key of each suitable RSA recipient, stores each
 * result in a KeyTransRecipientInfo, and encodes the whole envelope as a ContentInfo byte array.
 * decryptDataLevelCMS walks the recipient set, looks up a local certificate and private key for
 * each recipient, and returns the plaintext from the first one that succeeds. Both methods use the
 * shared WebSignerCore singleton and its static keyStoreManager for key generation, certificate
 * lookup and the symmetric and asymmetric operations, and decryption reports its outcome as a
 * Vector of string pairs, a numeric status followed by data.
 */
package com.quarenia.asf.websigner64.bl.cipher.binary;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.binary.CMSCipherIface;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.CertificateInfo;
import org.mozilla.jss.pkix.cms.EncryptedContentInfo;
import org.mozilla.jss.pkix.cms.EnvelopedData;
import org.mozilla.jss.pkix.cms.IssuerAndSerialNumber;
import com.quarenia.asf.websigner64.bl.util.jss.pkix.cms.KeyTransRecipientInfo;
import com.quarenia.asf.websigner64.bl.util.jss.pkix.cms.RecipientIdentifier;
import org.mozilla.jss.pkix.cms.RecipientInfo;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;
import org.mozilla.jss.pkix.primitive.Name;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.crypto.SecretKey;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;

/**
 * Esta clase contiene los algoritmos para construir un CMS
 */
public class CMSCipher implements CMSCipherIface {

    /**
     * Log en el que se guardaran todos los cambios que se realicen con esta
     * instancia.
     */
    private static Log log = UtilLogs.getLog(CMSCipher.class);

    /**
     * Instancia web signer core
     */
    private WebSignerCore webSignerCore = WebSignerCore.getInstance();

    /**
     * Función que cifra los datos pasados como parametro con los algoritmos pasados
     * Devuelve los bytes cifrados.
     *
     * @param webSignerCipherInfo WSCMSCipherInfo
     * @param certificate         StructureCertificates[] con el o los certificados destinatarios a los que ir
     * cifrados los datos.
     * @param algoritm            AlgorithmID algoritmo simetrico con el que cifrar los datos
     * @param key                 SecretKey
     * @param iv                  byte[]
     * @throws Throwable
     * @return Los datos cifrados, o null si no hay destinatarios RSA.
     */
    public byte[] cipher_dataCMS(WSCMSCipherInfo webSignerCipherInfo,
                                 StructureCertificates[] certificate,
                                 AlgorithmID algoritm, SecretKey key, byte[] iv)
            throws Throwable {
        // Stays null unless every step succeeds, so a null return covers both an algorithm without
        // an OID and a run with no usable recipient.
        byte[] envelopedData2 = null;

        log.writeTrace(20, "Entrando en cipher_dataCMS");

        // The OID goes into the content encryption AlgorithmIdentifier, while the implementation
        // name drives IV generation and the choice of parameter layout further down.
        String algOID = algoritm.objectID;
        // alg del symmetric key.
        String algorithm = algoritm.getImplementationName();


        // Without an OID no AlgorithmIdentifier can be built, so the whole envelope is skipped and
        // null is returned.
        if (algoritm.objectID != null) {
            // A key passed in by the caller is used as is and only a missing one is generated; the
            // same key is later wrapped for every recipient.
            if (key == null) {
                key = WebSignerCore.keyStoreManager
                        .generateSymmetricKey(algoritm);
            }
            log.writeTrace(30, "After generating key");

            // A missing IV is derived from the algorithm name and OID; it must be the same IV
            // passed to encryptSymmetric, because it is also written into the AlgorithmIdentifier
            // parameters.
            if (iv == null) {
                iv = Util.generateIV(algorithm, algOID);
            }

            // The content is encrypted once, before the recipient loop; recipients differ only in
            // how the key is wrapped.
            byte[] encryptedData = webSignerCore
                    .encryptSymmetric(webSignerCipherInfo
                    .getDataToCipherBytes(), algoritm, key, iv);

            log.writeTrace(30, "After encryptSymmetric, enc data");

            SET recipientInfos = new SET();

            // version is the per-recipient version and is reassigned for each certificate, while
            // envelopedDataVersion is only ever raised to 2 and never reset, so one subject key
            // identifier recipient makes the whole envelope version 2.
            INTEGER version = new INTEGER(0);
            INTEGER envelopedDataVersion = new INTEGER(0);

            RecipientInfo recipientInfo = null;
            // Each certificate yields at most one recipient entry; skipped ones leave nothing in
            // the output, so recipientInfos can end up smaller than the array or empty.
            for (int k = 0; k < certificate.length; k++) {
                log.writeTrace(30, "Certificado numero:  " + k);
                // Obtener el certificado X509V3
                X509Certificate x509Cert = certificate[k].getCertificate();
                // Obtener el certificado MOZILLA.
                Certificate cert = Util.X509CertToMozillaCert(certificate[k]
                        .getCertificate());

                String encryptionAlgorithm = certificate[k]
                        .getCertificate().getPublicKey().getAlgorithm();

                log.writeTrace(30,
                        "Algorithm for Asymmetric encryption: "
                        + encryptionAlgorithm);

                // Only RSA public keys are accepted, matching the key encryption algorithm below,
                // which is fixed to rsaEncryption.
                if (!encryptionAlgorithm.equalsIgnoreCase("RSA")) {
                    log.writeTrace(10,
                            "Algorithm is not RSA, so no encryption is posible for this recipient, trying netx one...");
                    continue;
                }

                // Certificates whose usage does not allow key transport are skipped in the same
                // way as non-RSA ones.
                if (!Util.certificateCipherUse(cert)) {
                    log.writeTrace(10, "Certificate usage not for KeyTransport, trying netx one...");
                    continue;
                }
                log.writeTrace(30, "Certificate Usage Validation not checked");
                
                log.writeTrace(30, "Antes de generar la instancia de BouncyCastle.");

                byte[] encoded_key = null;
                // Wraps the symmetric key with this recipient's public key; the result becomes the
                // encryptedKey octet string of the recipient entry.
                encoded_key = webSignerCore.encryptAsymmetric(
                        certificate[k].getCertificate(), key);

                log.writeTrace(30, "After the secret key enc: " + Util.toString(encoded_key));

                CertificateInfo certificateInfo = cert.getInfo();
                RecipientIdentifier recipientIdentifier = null;

                // Issuer and serial number are used unless idCert is exactly "2" and the
                // certificate carries a subject key identifier; for example, idCert "2" on a
                // certificate without that identifier still falls back to issuer and serial.
                if (webSignerCipherInfo.getIdCert() == null || !webSignerCipherInfo.getIdCert().equals("2")
                        || selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate
                                .getSubjectKeyIdentifier(x509Cert) == null) {
                    // Reset to 0 because an earlier recipient may have set it to 2.
                    version = new INTEGER(0);
                    log.writeTrace(30, "Def CertificateInfo, es nulo: "
                            + (certificateInfo == null ? "si" : "no"));
                    // definir name
                    Name name = certificateInfo.getIssuer();

                    log.writeTrace(30, "Def Name, es nulo: "
                            + (name == null ? "si" : "no"));
                    log.writeTrace(30, "DEBUG: def Name: "
                            + name.getRFC1485());

                    //serial number.

                    INTEGER sn = certificateInfo.getSerialNumber();

                    log.writeTrace(30, "Def sn, es nulo: "
                            + (sn == null ? "si" : "no"));
                    log.writeTrace(30, "Def sn: " + sn.toString());
                    // This issuer and serial pair is what decryptDataLevelCMS later hands to the
                    // key store to find the matching certificate.
                    IssuerAndSerialNumber issuerAndSerialNumber =
                            new IssuerAndSerialNumber(name, sn);

                    recipientIdentifier = RecipientIdentifier
                            .createIssuerAndSerialNumber(issuerAndSerialNumber);
                    log.writeTrace(30, "Defined IssuerAndSerialNumber");
                } else if (webSignerCipherInfo.getIdCert().equals("2")) {
                    byte[] subjectKeyIdentifier =
                            selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate
                                    .getSubjectKeyIdentifier(x509Cert);
                    if (subjectKeyIdentifier != null) {
                        // Both versions become 2 when the recipient is identified by subject key
                        // identifier.
                        version = new INTEGER(2);
                        envelopedDataVersion = new INTEGER(2);
                        recipientIdentifier = RecipientIdentifier
                                .createSubjectKeyIdentifier(new OCTET_STRING(
                                subjectKeyIdentifier));
                    }
                    log.writeTrace(30, "Defined SubjectKeyIdentifier");
                }

                // rsaEncryption
                AlgorithmIdentifier keyEncryptionAlgorithm =
                        new AlgorithmIdentifier(
                        new OBJECT_IDENTIFIER(
                        "1.2.840.113549.1.1.1"), null);

                log.writeTrace(30, "Generating recipientInfo structure ...");
                // Combines the per-recipient version, the identifier, the fixed key algorithm and
                // the wrapped key into one recipient entry.
                KeyTransRecipientInfo kri =
                        new KeyTransRecipientInfo(version,
                        recipientIdentifier,
                        keyEncryptionAlgorithm,
                        new OCTET_STRING(encoded_key));
                // La alternativa ktri del CHOICE RecipientInfo va sin etiqueta: se codifica el KeyTransRecipientInfo
                log.writeTrace(20, "After generating recipientInfo");
                // The KeyTransRecipientInfo itself goes into the SET; decryptDataLevelCMS accepts
                // such elements as well as RecipientInfo ones.
                recipientInfos.addElement(kri);
            } /* end for */

            // With no recipient, nobody could unwrap the key, so null is returned instead of an
            // envelope.
            if (recipientInfos.size() == 0) {
                log.writeTrace(10, "No RSA recipients available, leaving encryption.");
                return null;
            }

            // The parameter layout depends on the algorithm name. A name containing CBC but not
            // RC2 gets the bare IV as an octet string. A name containing both gets a sequence of
            // an integer and the IV. Any other name, or a null IV, gets no parameters.
            EncryptedContentInfo encryptedContent = null;
            if (algorithm.toUpperCase().indexOf("CBC") != -1 && iv != null &&
                    algorithm.toUpperCase().indexOf("RC2") == -1) {

                OCTET_STRING iv2 = new OCTET_STRING(iv);

                encryptedContent = new EncryptedContentInfo(
                        ContentInfo.DATA,
                        new AlgorithmIdentifier(new OBJECT_IDENTIFIER(algOID), iv2),
                        new OCTET_STRING(encryptedData));
            } else if (algorithm.toUpperCase().indexOf("CBC") != -1 && iv != null &&
                    algorithm.toUpperCase().indexOf("RC2") != -1) {
                SEQUENCE s = new SEQUENCE();
                // The integer 58 is written as the first element of the sequence, ahead of the IV.
                s.addElement(new INTEGER(58));
                s.addElement(new OCTET_STRING(iv));

                encryptedContent = new EncryptedContentInfo(
                        ContentInfo.DATA,
                        new AlgorithmIdentifier(new OBJECT_IDENTIFIER(algOID), s),
                        new OCTET_STRING(encryptedData));

            } else {

                // Reached for names without CBC or when no IV exists, so the AlgorithmIdentifier
                // carries the OID alone.
                encryptedContent = new EncryptedContentInfo(
                        ContentInfo.DATA,
                        new AlgorithmIdentifier(new OBJECT_IDENTIFIER(algOID), null),
                        new OCTET_STRING(encryptedData));
            }

            log.writeTrace(30, "Despues del encryptedContent");
            // Construye el contenedor de informacion
            EnvelopedData envelopedData = new EnvelopedData(
                    envelopedDataVersion,
                    recipientInfos,
                    encryptedContent);
            log.writeTrace(30, "tras definir SignedData");

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Wraps the EnvelopedData in a CMS ContentInfo, so the encoded bytes carry the content
            // type together with the envelope.
            org.mozilla.jss.pkix.cms.ContentInfo contentInfo_signedData =
                    new org.mozilla.jss.pkix.cms.ContentInfo(envelopedData);

            // encode writes the DER form into the stream, and those bytes become the method's
            // return value.
            contentInfo_signedData.encode(outputStream);

            envelopedData2 = outputStream.toByteArray();

            log.writeTrace(20, "Saliendo de firmar_datos !!");

        } else {
            // Nothing is built in this case and the method returns null.
            log.writeTrace(10, "Algorithm not supported, leaving encryption. Algorithm OID: " +
                    algOID);
        }

        return envelopedData2;
    }

    /**
     * Obtener el encrypted data, desencriptarlo.
     *
     * @param webSignerCipherInfo Parámetros de entrada.
     * @param envelopedData EnvelopedData El envelopeddata en ASN.1
     * @return Vector el error + elementos datos.
     */
    public Vector decryptDataLevelCMS(
            WSDecryptInfo webSignerCipherInfo,
            EnvelopedData envelopedData) {
        log.writeTrace(20, "Entrando en decryptDataLevelCMS");
        byte[] data = null;
        log.writeTrace(20, "Obtengo el contentInfo del signedData principal");
        // Filled with pairs of strings, a status code followed by data; each return path adds at
        // least one pair.
        Vector result = new Vector();
        EncryptedContentInfo pkcs7 = envelopedData.getEncryptedContentInfo();
        log.writeTrace(30, "He Obtenido el encryptedContent del EnvelopedData");
        // Without encrypted content info there is nothing to decrypt, so the pair -1 and an empty
        // string is returned at once.
        if (pkcs7 == null) {
            log.writeTrace(10,
                    "No se puede verificar si el pkcs7 es attached o no.! ");
            // no se pudo verificar si el pkcs es attached o no
            result.addElement(new Integer(-1).toString());
            result.addElement("");
            return result;
        }
        OCTET_STRING encryptedData = pkcs7.getEncryptedContent();
        data = encryptedData.toByteArray();
        log.writeTrace(10, "After obtainig the encrypted data");

        SET envelopedInfos = envelopedData.getRecipientInfos();
        // A null or empty recipient set returns -11 with empty data, the same code used later when
        // no certificate matches a recipient.
        if (envelopedInfos == null || envelopedInfos.size() == 0) {
            log.writeTrace(10, "No recipient infos");
            result.addElement(new Integer(-11).toString());
            result.addElement("");
            return result;
        }
        log.writeTrace(10, "After obtainig the recipient infos: " +
                envelopedInfos.size());
        KeyTransRecipientInfo ktri = null;
        RecipientInfo receptorInfo = null;
        int i;
        byte[] parameters = null;
        AlgorithmIdentifier encryptedContentInfo = pkcs7
                .getContentEncryptionAlgorithm();

        // Parameters are read only when present and not an ASN.1 NULL; otherwise parameters stays
        // null and is passed as null to the decryption call.
        if (encryptedContentInfo.getParameters() != null && !org.mozilla.jss.asn1.NULL.TAG.equals(encryptedContentInfo.getParameters().getTag())) {
            log.writeTrace(30, "ContentEncryptionAlgorithm with parameters.");
            try {
                // getContents yields the parameter bytes without tag and length, for example the
                // bare IV in the CBC layout written by cipher_dataCMS.
                parameters = ((ANY) encryptedContentInfo.getParameters()).
                        getContents();
            } catch (InvalidBERException e) {
                // Se usa la codificacion sin las dos primeras posiciones (etiqueta y longitud).
                byte[] enc = ((ANY) encryptedContentInfo.getParameters()).
                        getEncoded();
                // Fallback when the contents cannot be parsed: the first two encoded bytes are
                // dropped, so a 10 byte encoding gives an 8 byte parameters array copied from
                // index 2.
                parameters = new byte[enc.length - 2];
                System.arraycopy(enc, 2, parameters, 0, enc.length - 2);
            }
        }

        // Recipients are tried in order. Each failure appends its own status pair and the loop
        // continues, so a later success comes after those pairs and the Vector may hold several
        // pairs.
        for (i = 0; i < envelopedInfos.size(); i++) {
            log.writeTrace(30, "Pkcs7 comienzo a comprobar destinatarios.");
            // RecipientInfo elements are converted to KeyTransRecipientInfo, while any other
            // element is cast directly, such as the KeyTransRecipientInfo entries cipher_dataCMS
            // adds.
            receptorInfo = envelopedInfos.elementAt(i) instanceof RecipientInfo ? (RecipientInfo) envelopedInfos.elementAt(i) : null;
            ktri = receptorInfo != null ? new KeyTransRecipientInfo(receptorInfo) : (KeyTransRecipientInfo) envelopedInfos.elementAt(i);
            RecipientIdentifier ri = ktri.getrecipientIdentifier();
            StructureCertificates certificate = null;
            // A recipient carries either an issuer and serial or a subject key identifier, and the
            // key store is searched by whichever one is set.
            IssuerAndSerialNumber iasn = ri.getIssuerAndSerialNumber();
            if (iasn != null) {
                certificate = WebSignerCore.keyStoreManager
                        .getCertificateStructure(iasn);
            } else {
                OCTET_STRING skid = ri.getSubjectKeyIdentifier();
                certificate = WebSignerCore.keyStoreManager
                        .getCertificateStructure(skid);
            }
            if (certificate != null) {
                log.writeTrace(30,
                        "Tengo el destinatario intento obtener la clave privada.");
                PrivateKey privateKey;
                try {
                    // Everything from here to the catch is guarded, so any Throwable becomes a -13
                    // pair and one bad recipient does not stop the loop.
                    privateKey = certificate.getPrivateKey();

                    if (privateKey != null) { // obtengo la clave privada.
                        log.writeTrace(30, "Recipient key not found");

                        // The content algorithm OID is converted from its Mozilla string form and
                        // mapped to an AlgorithmID for the symmetric step.
                        String algOID = encryptedContentInfo.getOID()
                        .toString();
                        algOID = Util.mozillaOID2naturalOID(algOID);

                        AlgorithmID symmetricAlgoritm = AlgorithmID.getAlgOIDByName(algOID);

                        // Unwraps the content key with the private key and decrypts the data with
                        // it, using the parameters read above.
                        byte[] decryptedData = webSignerCore.decrytpData(certificate,
                                symmetricAlgoritm, ktri.getEncryptedKey().toByteArray(),
                                data, privateKey, parameters);

                        if (decryptedData != null) {
                            log.writeTrace(30,
                                    "Encrypted content obtained successfully.");
                            // -10 marks success. The plaintext is decoded to a String with the
                            // charset from checkEncoding, and the break ends the loop at the first
                            // recipient that succeeds.
                            result.addElement(new Integer(-10).toString());
                            result.addElement(new String(decryptedData,
                                    Util.checkEncoding(webSignerCipherInfo.
                                               getEncoding())));
                            break;
                        }
                        log.writeTrace(30, "Encrypted content is null");
                        // A null result counts as a failure for this recipient, and the loop moves
                        // on to the next one.
                        result.addElement(new Integer(-13).toString());
                        result.addElement("");
                    } else {
                        log.writeTrace(30, "Recipient key not found");
                        // A certificate without a private key gets the same -13 status as a
                        // decryption error.
                        result.addElement(new Integer(-13).toString());
                        result.addElement(new String(""));
                    }
                } catch (Throwable e) {
                    log.writeTrace(10, "Decrypting error, "
                            + e.getMessage());
                    log.writeTrace(10, TBSException.getStackTrace(e));
                    result.addElement(new Integer(-13).toString());
                    result.addElement("");
                }
            } else {
                log.writeTrace(10, "Recipient certificate not found");
                // -11 marks a recipient with no matching local certificate.
                result.addElement(new Integer(-11).toString());
                result.addElement("");
            }
        }
        log.writeTrace(20, "Saliendo de decryptDataLevelCMS");
        // Holds only failure pairs if no recipient could decrypt the content.
        return result;
    }

}
