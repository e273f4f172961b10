/*
 * Encrypts a file into a PKCS#7 or CMS enveloped-data file, and decrypts such a file, streaming
 * the content instead of holding it in memory. To encrypt, one symmetric key and IV are made, the
 * core's PKCS#7 or CMS helper builds the envelope header with them, and the header gets the
 * expected ciphertext length before it is written out. The file's content is then encrypted
 * straight after the header. To decrypt, only the header is parsed. The first recipient whose
 * certificate and private key are in the key store yields a cipher, and the content at the tail of
 * the file is streamed through it.
 */
package com.quarenia.asf.websigner64.bl.cipher.binary.byblock;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7CipherInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.OCTET_STRING;

import java.io.File;
import java.security.PrivateKey;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7EnvelopedData;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.recipients.KeyTransRecipientInfo;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.stream.BufferedInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.BufferedOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;

public class BinaryCipherByBlockManager {
    private static Log log = UtilLogs.getLog(BinaryCipherByBlockManager.class);

    /**
     * Writes the envelope header and then the encrypted content into outputFile. The type of
     * p7CipherInfo chooses a PKCS#7 or CMS header. Always returns null.
     */
    public static String cipher_data(WebSignerCore core, File inputFile, File outputFile, StructureCertificates[] certs,
                                     AlgorithmID algorithm, WSCipherInfo p7CipherInfo) throws Throwable {
        log.writeTrace(20, "Entrando en cipher_data file streaming.");
        byte[] pkcs7Data = null;
        AlgorithmID ContentEncryptionAlgorithmID;
        ContentEncryptionAlgorithmID = algorithm;
        String alg = Util.oid2naturalName(algorithm.objectID);
        byte[] iv = Util.generateIV(alg, algorithm.objectID);
        SecretKey secretKey = WebSignerCore.keyStoreManager.generateSymmetricKey(algorithm);
        p7CipherInfo.setData("a");
        if (p7CipherInfo instanceof WSPKCS7CipherInfo) {
            log.writeTrace(20, "Es PKCS7");
            pkcs7Data = core.t_p7CipherHelper.cipher_dataPKCS7((WSPKCS7CipherInfo) p7CipherInfo, certs, ContentEncryptionAlgorithmID, secretKey, iv);
        } else if (p7CipherInfo instanceof WSCMSCipherInfo) {
            log.writeTrace(20, "Es CMS");
            pkcs7Data = core.t_cmsCipherHelper.cipher_dataCMS((WSCMSCipherInfo) p7CipherInfo, certs, ContentEncryptionAlgorithmID, secretKey, iv);
        }
        // Block ciphers pad (PKCS#5) to the next multiple of the block, the IV length (8, AES 16); RC4 output keeps the input length
        long fileLength = inputFile.length();
        long encryptedLength = fileLength;
        if (!ContentEncryptionAlgorithmID.objectID.equals(AlgorithmID.rc4)) {
            // Example with an 8-byte IV: a 20-byte file gives 20 + 8 - 4 = 24, and a 16-byte file
            // gives 16 + 8 - 0 = 24, because an exact multiple still gets a full padding block.
            encryptedLength = fileLength + iv.length - fileLength % iv.length;
        }
        FileInputStream fis = new FileInputStream(inputFile);
        BufferedInputStream in = new BufferedInputStream(fis);
        PKCS7EnvelopedData envelopedData = PKCS7EnvelopedData.getInstance(pkcs7Data);
        // The length is stored in the header so that decryption can find where the content starts
        // by subtracting it from the file length.
        envelopedData.getEncryptedContentInfo().setExplicitEncryptedContentLength(encryptedLength);
        byte[] toWriteout = envelopedData.getEncoded();
        FileOutputStream fos = new FileOutputStream(outputFile);
        BufferedOutputStream cout = new BufferedOutputStream(fos);
        cout.write(toWriteout, 0, toWriteout.length);
        // The header is flushed before encryption starts so the ciphertext follows it directly,
        // which the offset arithmetic in decryption depends on.
        cout.flush();

        // Reads the whole input file and appends its encryption to cout.
        WebSignerCore.encryptSymmetric(in, cout, ContentEncryptionAlgorithmID, secretKey, iv);
        cout.close();
        fos.close();
        in.close();
        fis.close();
        return null;
    }

    /**
     * Decrypts the file at getPathOfDataToDecrypt into getPathFileToReturn. Returns {"-10", output
     * path} on success, or {"-11", ""} when no recipient can be opened with the key store.
     */
    public static String[] decryptDataLevelBinary(WSDecryptInfo decryptInfo) throws Throwable {
        int recipientsCount;
        File inputFile = new File(decryptInfo.getPathOfDataToDecrypt());
        FileInputStream pkcs7InputStreamBinary = new FileInputStream(inputFile);
        BufferedInputStream cmsInputStream = new BufferedInputStream(pkcs7InputStreamBinary);
        AlgorithmID encryptionAlgorithm = null;
        PrivateKey privateKey;

        File file2 = new File(decryptInfo.getPathFileToReturn()).getAbsoluteFile().getParentFile();
        // Creates the output file's parent directories so opening the output stream does not fail
        // on a new path.
        file2.mkdirs();
        FileOutputStream fosDecrypted = new FileOutputStream(decryptInfo.getPathFileToReturn());
        BufferedOutputStream outputStreamDecrypted = new BufferedOutputStream(fosDecrypted);
        int n;
        int bufsize = 4096;
        byte[] buf = new byte[bufsize];
        // Parses only the envelope header from the stream. The content is read later through a
        // separate stream.
        PKCS7EnvelopedData p7Data = PKCS7EnvelopedData.getInstanceWithoutEncryptionContent(cmsInputStream, null);
        StructureCertificates structCert;
        // The encrypted content sits at the end of the file, after the envelope header
        long dataOffset = inputFile.length() - p7Data.getEncryptedContentInfo().getExplicitEncryptedContentLength();
        encryptionAlgorithm = p7Data.getEncryptedContentInfo().getContentEncryptionAlgorithm();
        // Parameters without their tag and length: the IV, or for RC2 {version, IV} (the key store reads the IV at offset 5); RC4 has none (or NULL)
        byte[] IV = encryptionAlgorithm.getRawParameters() == null || encryptionAlgorithm.getRawParameters().length <= 2 ? null : new byte[encryptionAlgorithm.getRawParameters().length - 2];
        if (IV != null) System.arraycopy(encryptionAlgorithm.getRawParameters(), 2, IV, 0, IV.length);
        recipientsCount = p7Data.countRecipientInfos();
        // The enumeration is walked in step with recipientsCount, one element per loop pass.
        Enumeration recipientEnum = p7Data.listRecipientInfos();

        for (int i = 0; i < recipientsCount; i++) {
            log.writeTrace(30, "Pkcs7 comienzo a comprobar destinatarios.");
            // obtain recipient
            KeyTransRecipientInfo recipient = (KeyTransRecipientInfo) recipientEnum.nextElement();
            // obtain cert for recipient
            if (recipient.getIssuerAndSerialNumber() != null) {
                // Looks up the recipient by issuer and serial number, or by subject key identifier
                // when those are absent.
                structCert = WebSignerCore.keyStoreManager.getCertificateStructure(recipient.getIssuerAndSerialNumber().issuer, recipient.getIssuerAndSerialNumber().serialNumber);
            } else {
                OCTET_STRING keyId = new OCTET_STRING(recipient.getkeyIdentifier());
                structCert = WebSignerCore.keyStoreManager.getCertificateStructure(keyId);
            }
            if (structCert != null) {
                log.writeTrace(30, "Tengo el destinatario intento obtener la clave privada.");
                privateKey = structCert.getPrivateKey();
                // A recipient whose certificate lacks a private key is skipped, and the loop tries
                // the next one.
                if (privateKey != null) {
                    log.writeTrace(30, "Recipient key found");
                    // The key store unwraps the recipient's encrypted content key with the private
                    // key and returns a cipher set up for the content algorithm and IV.
                    Cipher keyCipher = WebSignerCore.keyStoreManager.initDecrypt(structCert, encryptionAlgorithm, recipient.getEncryptedKey(), privateKey, IV);
                    // A new stream on the same file is skipped to dataOffset so reading begins at
                    // the first ciphertext byte.
                    FileInputStream bais = new FileInputStream(decryptInfo.getPathOfDataToDecrypt());
                    BufferedInputStream bis2 = new BufferedInputStream(bais);
                    bis2.skip(dataOffset);
                    BufferedInputStream isDecrypt = new BufferedInputStream(bis2);
                    byte[] pcs = null;
                    // Works in 4096-byte chunks. update may return more or fewer bytes than it was
                    // given, so the returned array's own length is written.
                    while ((n = isDecrypt.read(buf)) != -1) {
                        byte[] bytes = keyCipher.update(buf, 0, n);
                        outputStreamDecrypted.write(bytes, 0, bytes.length);
                        outputStreamDecrypted.flush();
                    }
                    // doFinal releases the bytes the cipher still holds, such as the last block.
                    pcs = keyCipher.doFinal();
                    outputStreamDecrypted.write(pcs, 0, pcs.length);
                    outputStreamDecrypted.flush();
                    outputStreamDecrypted.close();
                    fosDecrypted.close();
                    cmsInputStream.close();
                    pkcs7InputStreamBinary.close();
                    isDecrypt.close();
                    bis2.close();
                    bais.close();
                    // The first recipient that can be opened ends the method, so any later
                    // recipients are never tried.
                    return new String[] {"-10", decryptInfo.getPathFileToReturn()};
                }
            }
        }
        // No recipient of the envelope is in the key store
        outputStreamDecrypted.close();
        cmsInputStream.close();
        // The output file opened at the start is deleted so that a failed decryption leaves no
        // empty file.
        new File(decryptInfo.getPathFileToReturn()).delete();
        return new String[] {"-11", ""};
    }
}
