package com.quarenia.asf.websigner64.xmlcipher;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;

import java.io.File;

import javax.crypto.SecretKey;

import org.xml.sax.SAXException;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.SequenceInputStream;

/**
 * Clase que se encarga de cifrar y descifrar datos de un archivo (objeto
 * File). Para esto usa el helper de cifrado XML del nucleo. Esta clase: - Lee
 * los datos - Cifra los datos - Coloca los datos en un objeto File
 */
public class XmlCipherFiles {
    static private Log log = UtilLogs.getLog(XmlCipherFiles.class);

    /**
     * Cifra el contenido de un archivo en formato xmlenc y escribe el resultado
     * en otro archivo. Si los datos no se pueden parsear como XML se cifran como
     * datos binarios.
     *
     * @param core, nucleo con el helper de cifrado XML.
     * @param dataToCipher, objeto File con los datos a cifrar.
     * @param targetFile, objeto File donde se enviara el resultado.
     * @param certificates, certificados de los destinatarios.
     * @param algorithm, algoritmo de cifrado a usar en la operacion.
     * @param info, informacion de la operacion de cifrado.
     * @return siempre null.
     * @throws Throwable
     */
    private static String cipherDataStreaming(WebSignerCore core,
            File dataToCipher, File targetFile,
            StructureCertificates[] certificates, AlgorithmID algorithm,
            WSCipherInfo info)
            throws Throwable {
        log.writeTrace(20, "Entrando en cipher_data file streaming.");
        SecretKey key = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        AlgorithmID algTransport = algorithm;
        String algorithmStr = Util.oid2naturalName(algorithm.objectID);
        // One key and one IV serve both the XML attempt and the binary fallback.
        byte[] iv = Util.generateIV(algorithmStr, algTransport.objectID);
        key = WebSignerCore.keyStoreManager.generateSymmetricKey(algTransport);

        info.setData("a");

        log.writeTrace(20, "Es XML");
        info.setData("<tag>a</tag>");

        try {

            fis = new FileInputStream(dataToCipher);
            fos = new FileOutputStream(targetFile);

            // info must be a WSXMLCipherInfo; any other WSCipherInfo fails here with a
            // ClassCastException.
            core.t_xmlCipherHelper.cipher_dataXMLEnc(((WSXMLCipherInfo) info), fis,
                    fos, certificates, algorithm, key, iv);
        } catch (SAXException e1) { // Esta excepcion se recibe cuando no se
            // puede parsear los datos
            log.writeTrace(10, TBSException.getStackTrace(e1));
            //
            // En caso de ser operacion de cifrado no se puede parsear el archivo porque
            // no se puede preveer la estructura de los datos, por lo que se lo trata
            // como datos binarios; para esto se le coloca en el inicio y al final un
            // tag conocido que lo contenga
            //
            if (((WSXMLCipherInfo) info).getIdsToReplace() == null) {
                // Only whole-document encryption falls back to binary. With ids to replace, the
                // SAXException is rethrown unchanged.
                log
                        .writeTrace(
                                10,
                                "No se puede parsear el documento como un XML. Se cifra como datos binarios.");
                // The source is read again from its start and wrapped in tagAdded start and end
                // tags, encoded with info's encoding, so the parser sees one element.
                fis = new FileInputStream(dataToCipher);
                ((WSXMLCipherInfo) info).setEncryptOnlyContent(true);
                // Set before the retry, so the second pass asks for content-only encryption.
                ByteArrayInputStream bis = new ByteArrayInputStream(
                        "<tagAdded>".getBytes(info.getEncoding()));
                ByteArrayInputStream bis2 = new ByteArrayInputStream(
                        "</tagAdded>".getBytes(info.getEncoding()));
                SequenceInputStream sis1 = new SequenceInputStream(bis, fis);
                SequenceInputStream sis2 = new SequenceInputStream(sis1, bis2);

                // The target file is opened again for the second pass.
                core.t_xmlCipherHelper.cipher_dataXMLEnc(((WSXMLCipherInfo) info), sis2,
                        new FileOutputStream(targetFile), certificates,
                        algorithm, key, iv, true);
            } else {
                throw e1;
            }
        }

        // Always null; the result goes to targetFile.
        return null;
    }

    /**
     * Descifra el archivo indicado en info con decryptDataLevelXMLEnc y escribe
     * el resultado en el archivo de retorno.
     */
    private static String[] decryptDataFile(WebSignerCore core,
            WSDecryptInfo info) throws Throwable {
        // ret[0] is "-10" on success, with the target path in ret[1]. It is "0" on any failure,
        // with the message in ret[1].
        String[] ret = new String[2];
        File fileToDecrypt = new File(((WSDecryptInfo) info)
                .getPathOfDataToDecrypt());
        File targetFile = new File(((WSDecryptInfo) info).getPathFileToReturn());

        try {

            core.t_xmlCipherHelper.decryptDataLevelXMLEnc(((WSDecryptInfo) info),
                    new FileInputStream(fileToDecrypt), new FileOutputStream(
                            targetFile));
        } catch (Throwable e) {

            // Cancellation yields Util.OPERATION_CANCELED as the message and skips the stack-trace
            // log.
            if (Util.isCanceledOperation(e.getMessage())) {
                String msg = Util.OPERATION_CANCELED;
                log.writeTrace(20, msg);
                ret[0] = "0";
                ret[1] = msg;
                return ret;
            }

            log.writeTrace(10, TBSException.getStackTrace(e));
            ret[0] = "0";
            ret[1] = e.getMessage();

            return ret;
        }

        ret[0] = "-10";
        ret[1] = ((WSDecryptInfo) info).getPathFileToReturn();

        return ret;
    }
}
