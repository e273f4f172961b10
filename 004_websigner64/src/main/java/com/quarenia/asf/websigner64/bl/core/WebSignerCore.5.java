package com.quarenia.asf.websigner64.bl.core;

import com.quarenia.asf.websigner64.bl.cipher.binary.byblock.BinaryCipherByBlockManager;
import com.quarenia.asf.websigner64.bl.cipher.xml.byblock.XMLCipherByBlockManager;
import com.quarenia.asf.websigner64.bl.sign.xml.xmldsig.XmlHashExtraData;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7CipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7VerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMEVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.common.ParamsChecker;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.binary.CMSCipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.binary.PKCS7CipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.xml.XMLCipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.PKCS7SignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.SMIMESignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.pdf.PDFSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.xml.XAdESSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.xml.XMLDSignIface;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.WSKeyStoreManager;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.ResultVerifyLevelInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.crypto.Cipher;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

public class WebSignerCore implements WebSignerServicesWithInfosIface {

    private static String a = null;
    private static boolean c = true;

    public boolean anidado = true;
    private boolean e = false;

    public static WSKeyStoreManager keyStoreManager;

    public PDFSignerIface t_pdfSignerHelper;

    public PKCS7SignerIface t_p7SignerHelper;

    public SMIMESignerIface t_smimeSignerHelper;

    public XMLDSignIface t_xmlSignerHelper;

    public XAdESSignerIface t_xadesSignerHelper;

    public PKCS7CipherIface t_p7CipherHelper;

    public CMSCipherIface t_cmsCipherHelper;

    public XMLCipherIface t_xmlCipherHelper;

    private final String i;

    private XmlHashExtraData m;

    private static Log q = UtilLogs.getLog(WebSignerCore.class);

    public String[] getInfoByIssuerAndSerialNumber(final String issuer, final String serialNumberStr, final String tipoPtcl) throws Throwable {
        StructureCertificates objStruct;
        String[] info = null;
        q.writeTrace(20, "Entering getInfoByIssuerAndSerialNumber !!!");
        BigInteger serialNumber = new BigInteger(serialNumberStr, 16);

        try {
            // Obtener un certificado para un emisor y numero de certificado dado
            objStruct = keyStoreManager.getStructure(issuer, serialNumber);
            info = a(objStruct, tipoPtcl);
        } catch (Throwable e) {
            q.writeTrace(10, "Error geting accesing the certificate: " + e.getMessage());
            throw new Exception(Util.CERTIFICATE_NOT_FOUND);
        }

        return info;
    }

    public String signByIndex(final WSSignInfo info) throws Exception, Throwable {
        anidado = true;
        return c(null, info, false);
    }

    private String c(final Object oData, final WSSignInfo info, final boolean isHash) throws Exception, Throwable {
        String result = null;

        //firma por indice
        q.writeTrace(20, "Entering signByIndexPrivate");
        q.writeTrace(20, "Tipo: " + info.getSignType());
        ParamsChecker.checkSignParameter(info);
        if (info.getData() == null || info.getData().equals("")) {
            throw new Exception(Util.NULL_DATA_TO_SIGN);
        }
        try {
            result = null;
            try {
                result = a(info, oData, isHash);
            } catch (Throwable vex) {
                System.out.println("#########################################\n" + TBSException.getStackTrace(vex));
                throw vex;
            }
            e();
        } catch (Exception ex) {
            if (Util.isCanceledOperation(ex.getMessage())) {
                q.writeTrace(20, Util.OPERATION_CANCELED);
            } else {
                q.writeTrace(10, "Error singnig by Index: " + ex.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(ex));
            }
            e();
            throw ex;
        }
        return result;
    }

    private String b(final Object oData,
            final WSSignInfo info){
        q.writeTrace(20, "Entrando en signByIndexOneStep"
                + "(final byte abDataToSign final String jsCertSeleccionado, "
                + "final String jsDetached, final String tipo, final String algoritmo, "
                + "final String idCert, final String inner, final String enveloped, "
                + "final String elementToSign, final String parentElement, "
                + "final String signDate)");

        String result = null;
        try {
            ParamsChecker.checkSignParameter(info);
            result = b(null, info, false);
        } catch (Throwable e) {
            if (Util.isCanceledOperation(e.getMessage())) {
                q.writeTrace(20, Util.OPERATION_CANCELED);
            } else {
                q.writeTrace(10, "Error singnig ByIndex: " + e.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(e));
            }
        }
        e();
        q.writeTrace(20, "Saliendo de signByIndexOneStep"
                + "(final byte abDataToSign, final String jsCertSeleccionado, "
                + "final String jsDetached, final String tipo, final String algoritmo, "
                + "final String idCert, final String inner, final String enveloped, "
                + "final String elementToSign, final String parentElement, "
                + "final String signDate)");
        return result;
    }

    public String[] verifyFile(final WSVerifyInfo info) throws Exception, Throwable {
        q.writeTrace(20, "Entering verifyFile()....");
        info.setByHash(false);
        if (info.getData() == null || info.getData().equals("")) {
            throw new Exception(Util.NULL_DATA_TO_VERIFY);
        }

        return verify(info);
    }

    public String[] verify(final WSVerifyInfo info) throws Exception, Throwable {
        return verify(info, null);
    }

    public String[] verify(final WSVerifyInfo info, final File file) throws Exception, Throwable {

        q.writeTrace(20, "Entro en verificarDatos");

        Vector vFinalResp = null;
        Vector vResVerify = null;
        Vector subVecResVerify = null;
        ResultVerifyLevelInfo objResultVerifyLevelInfo = null;
        int i = 0;
        String strDNReformado = null;

        if ((info.getData() == null || info.getData().equals(""))
                && (info.getPathOfDataToVerify() == null || info.getPathOfDataToVerify().equals(""))) {
            this.e();
            throw new Exception(Util.NULL_DATA_TO_VERIFY);
        }

        try {
            if (!(info instanceof WSXMLVerifyInfo) && !(info instanceof WSXADESVerifyInfo)) {
                //Si los datos devuelven nulo, significa que la variable con los datos estaba vacia
                if (info.getData() == null) {
                    q.writeTrace(10, "No se han obtenido datos de la variable");
                    //Si los datos son null, los datos se extraen de fichero
                    if (info.getPathOfDataToVerify() == null) {
                        q.writeTrace(10, "No se han obtenido datos del fichero");
                    }
                }

            }
            vFinalResp = new Vector();
            ParamsChecker.checkVerifyParameter(info);

            if (info instanceof WSPDFVerifyInfo) {
                vResVerify = t_pdfSignerHelper.verifyDataPDF((WSPDFVerifyInfo) info);
                q.writeTrace(30, "Después de verifyDataPDF()");
            } else if (info instanceof WSSMIMEVerifyInfo) {
                vResVerify = t_smimeSignerHelper.verifyDataSMIME(info);
                q.writeTrace(30, "Después de verifyDataSMIME()");
            } else if (info instanceof WSPKCS7VerifyInfo || info instanceof WSCMSVerifyInfo || info instanceof WSCADESVerifyInfo) {
                vResVerify = t_p7SignerHelper.verifyDataPKCS7_CMS_CADES(info, file);
                q.writeTrace(30, "Después de verifyDataPKCS7_CMS_CADES()");
            } else if (info instanceof WSXMLVerifyInfo) {
                vResVerify = t_xmlSignerHelper.verifyDataXML((WSXMLVerifyInfo) info);
                q.writeTrace(30, "Después de verifyDataXML()");
            } else if (info instanceof WSXADESVerifyInfo) {
                vResVerify = t_xadesSignerHelper.verifyDataXADES((WSXADESVerifyInfo) info);
                q.writeTrace(30, "Después de verifyDataXADES()");
            } else {
                throw new Exception(Util.INVALID_FORMAT);
            }

            for (i = 0; i < vResVerify.size(); i++) {
                subVecResVerify = (Vector) vResVerify.get(i);
                for (int j = 0; j < subVecResVerify.size(); j++) {
                    objResultVerifyLevelInfo = (ResultVerifyLevelInfo) subVecResVerify.get(j);
                    q.writeTrace(30, "Después de subVecResVerify.elementAt(" + j + ")");
                    q.writeTrace(30, "objResultVerifyLevelInfo.getVerifyResult(): " + objResultVerifyLevelInfo.getVerifyResult());
                    q.writeTrace(30, "objResultVerifyLevelInfo.getMessage(): " + objResultVerifyLevelInfo.getError());
                    strDNReformado = Util.transformDN(
                            keyStoreManager.getSDNFormat(),
                            objResultVerifyLevelInfo.getError());
                    q.writeTrace(30, "objResultVerifyLevelInfo.getMessage() (transformado): " + strDNReformado);
                    vFinalResp.addElement(objResultVerifyLevelInfo.getVerifyResult().toString());
                    vFinalResp.addElement(strDNReformado);
                }
            }

            String strMiColeccionResultVerifyLevelInfo[] = new String[vFinalResp.size()];
            vFinalResp.copyInto(strMiColeccionResultVerifyLevelInfo);

            return strMiColeccionResultVerifyLevelInfo;
        } catch (Exception e) {
            q.writeTrace(10, "Excepcion al leer el fichero " + e.getMessage());
            q.writeTrace(10, TBSException.getStackTrace(e));
            throw e;
        } finally {
            e();
        }
    }

    private void e() {
        q.writeTrace(20, "Entrando en resetSign() !!");
        anidado = true;
        m = null;
        q.writeTrace(20, "Saliendo del resetSign() !!");
    }

    public String cipher_Form(final WSCipherInfo info) throws Exception, Throwable {

        q.writeTrace(20, "Entrando en cipher_Form !!!");
        StructureCertificates[] strStructureCertificate;

        AlgorithmID algorithmID = AlgorithmID.getAlgOIDByName(info.getAlgoritmo());

        if (algorithmID == null) {
            throw new Exception(Util.NO_SUCH_ALGORITHM_EXCEPTION);
        }

        q.writeTrace(20, "Certificados a cifrar: " + info.getCertSeleccionado().length);
        strStructureCertificate = new StructureCertificates[info.getCertSeleccionado().length];
        for (int i = 0; i < info.getCertSeleccionado().length; i++) {
            Integer indice = new Integer(info.getCertSeleccionado()[i]);
            strStructureCertificate[i] = keyStoreManager.getStructure(indice.intValue());
            q.writeTrace(20, "Certificado seleccionado");
        }

        return a(strStructureCertificate, algorithmID, info);

    }

    public String cipher_File(final WSCipherInfo info) throws Exception, Throwable {

        q.writeTrace(20, "Entering cipher_File !!!");

        return cipher_Form(info);
    }

    public String cipherFileByIssuerAndSerialNumber(final WSCipherInfo info) throws Exception, Throwable {

        q.writeTrace(20, "Entering cipher_File !!!");

        return cipherFormByIssuerAndSerialNumber(info);
    }

    public String cipherFileByCert(final WSCipherInfo info) throws Exception, Throwable {

        q.writeTrace(20, "Entering cipherFileByCert !!!");

        return cipherFormByCert(info);
    }

    public String cipherFormByCert(final WSCipherInfo info) throws Throwable {
        q.writeTrace(20, "Entering cipherFormByCert !!!");

        try {
            AlgorithmID algorithmID = new AlgorithmID(info.getAlgoritmo());
            q.writeTrace(20, "Certificados para cifrar: " + info.getArrayCerts().length);
            X509Certificate x509Certificate;
            StructureCertificates[] arrayStructureCertificate = null;
            Vector<StructureCertificates> vStructureCerts = new Vector<StructureCertificates>();
            if (info.getArrayCerts() != null && info.getArrayCerts().length > 0) {
                for (int i = 0; i < info.getArrayCerts().length; i++) {
                    q.writeTrace(30, "jsArrayCerts[" + i + "]: " + info.getArrayCerts()[i]);
                    // decodificar y generar el certificado
                    if (info.getArrayCerts()[i] != null && !info.getArrayCerts()[i].equals("") && !info.getArrayCerts()[i].equals("null")) {
                        x509Certificate = Util.decodificaCert(info.getArrayCerts()[i]);
                        vStructureCerts.addElement(new StructureCertificates(x509Certificate, null, null));
                    }
                }

                arrayStructureCertificate = new StructureCertificates[vStructureCerts.size()];
                q.writeTrace(30, "vStructureCerts.size(): " + vStructureCerts.size());
                for (int i = 0; i < vStructureCerts.size(); i++) {
                    arrayStructureCertificate[i] = (StructureCertificates) vStructureCerts.elementAt(i);
                }
                q.writeTrace(30, "Despues de vStructureCerts.copyInto(oVector);");
            }

            q.writeTrace(20, "Después de cargar los certificados en structureCertificate");

            return a(arrayStructureCertificate, algorithmID, info);
        } catch (Throwable th) {
            q.writeTrace(10, "El login al almacen no se ha realizado correctamente: " + th.getMessage());
            throw th;
        }
    }

    public String cipherFormByIssuerAndSerialNumber(final WSCipherInfo info
    ) throws Exception, Throwable {
        StructureCertificates[] arrayStructureCertificate;
        AlgorithmID algorithmID;

        q.writeTrace(20, "Entrando en firmar_formulario_PorPosicion !!!");
        String serialNumber = info.getSerialNumber();
        BigInteger serial = new BigInteger(serialNumber, 16);

        algorithmID = new AlgorithmID(info.getAlgoritmo());

        arrayStructureCertificate = new StructureCertificates[1];
        arrayStructureCertificate[0] = keyStoreManager.getStructure(info.getIssuer(), serial);

        return a(arrayStructureCertificate, algorithmID, info);
    }

    private String a(final StructureCertificates[] arrayStructureCertificate,
            final AlgorithmID algorithmID,
            final WSCipherInfo info) throws Exception, Throwable {
        byte[] cipheredData = null;

        q.writeTrace(30, "Entrando en cipher_data.");

        ParamsChecker.checkCipherParameter(info);

        if (info instanceof WSPKCS7CipherInfo) {
            cipheredData = t_p7CipherHelper.cipher_dataPKCS7((WSPKCS7CipherInfo) info, arrayStructureCertificate, algorithmID, null, null);
        } else if (info instanceof WSCMSCipherInfo) {
            cipheredData = t_cmsCipherHelper.cipher_dataCMS((WSCMSCipherInfo) info, arrayStructureCertificate, algorithmID, null, null);
        } else if (info instanceof WSXMLCipherInfo) {
            cipheredData = t_xmlCipherHelper.cipher_dataXMLEnc((WSXMLCipherInfo) info, arrayStructureCertificate, algorithmID);
        }

        return Util.encode64(cipheredData);
    }

    public static void encryptSymmetric(final InputStream is, final OutputStream os,
            final AlgorithmID algorithmID, final Key symmetricKey, final byte[] ivData) {

        byte[] buf = new byte[4096];
        Cipher rc2;
        byte[] encryptedData;

        try {
            rc2 = keyStoreManager.initEncrypt(algorithmID, symmetricKey, ivData);

            int read = 0;

            do {
                read = is.read(buf, 0, buf.length);
                if (read == -1) {
                    encryptedData = rc2.doFinal();
                } else {
                    encryptedData = rc2.update(buf, 0, read);
                }

                os.write(encryptedData, 0, encryptedData.length);
            } while (read != -1);

            os.flush();
        } catch (Throwable thr) {
            q.writeTrace(10, "Excepcion en cipherFileByBlockOneStep(): " + thr.toString());
            q.writeTrace(10, TBSException.getStackTrace(thr));
        }
    }


    public String cipherFileByBlockByIndexOneStep(final WSCipherInfo info
    ) throws Throwable {

        q.writeTrace(20, "Entrando en cipherFileByBlockOneStep");

        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
        StructureCertificates[] arrayStructureCertificate;

        arrayStructureCertificate = new StructureCertificates[info.getCertSeleccionado().length];
        for (int i = 0; i < info.getCertSeleccionado().length; i++) {
            Integer indice = new Integer(info.getCertSeleccionado()[i]);
            arrayStructureCertificate[i] = keyStoreManager.getStructure(indice.intValue());
            q.writeTrace(10, "Certificado seleccionado");
        }

        if (info.getPathOfDataToCipher() == null || info.getPathOfDataToCipher().equalsIgnoreCase("undefined") || info.getPathOfDataToCipher().trim().equalsIgnoreCase("")) {
            info.setPathOfDataToCipher(getPathFile("Choose document to cipher"));
        }
        if (info.getPathFileToReturn() == null || info.getPathFileToReturn().equalsIgnoreCase("undefined") || info.getPathFileToReturn().trim().equalsIgnoreCase("")) {
            info.setPathFileToReturn(getPathFile("Choose document to save ciphered document"));
        }

        File iFile = new File(info.getPathOfDataToCipher());
        File directory = new File(info.getPathFileToReturn().substring(0, info.getPathFileToReturn().replaceAll("/", "\\\\").lastIndexOf("\\")));
        directory.mkdirs();
        File oFile = new File(info.getPathFileToReturn());

        AlgorithmID algorithmID = AlgorithmID.getAlgOIDByName(info.getAlgoritmo());

        ParamsChecker.checkCipherParameter(info);

        if (info instanceof WSPKCS7CipherInfo || info instanceof WSCMSCipherInfo) {
            BinaryCipherByBlockManager.cipher_data(this, iFile, oFile, arrayStructureCertificate, algorithmID, info);
        } else if (info instanceof WSXMLCipherInfo) {
            XMLCipherByBlockManager.cipher_data(this, iFile, oFile, arrayStructureCertificate, algorithmID, info);
        }

        q.writeTrace(20, "Saliendo de cipherFileByBlockOneStep");

        return info.getPathFileToReturn();
    }

    public String cipherFileByBlockByIssuerAndSerialNumberOneStep(final WSCipherInfo info
    ) throws Throwable {
        String result;

        q.writeTrace(20, "Entrando a cipherFileByBlockByIssuerAndSerialNumberOneStep");

        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        // Obtener el indice del certificado para un emisor y numero de certificado dado
        int index = keyStoreManager.getIndexFromIssuerAndSerialNumber(info.getIssuer(),
                new BigInteger(info.getSerialNumber(), 16));


        info.setCertSeleccionado(new String[]{String.valueOf(index)});

        result = cipherFileByBlockByIndexOneStep(info);

        q.writeTrace(20, "Saliendo de cipherFileByBlockByIssuerAndSerialNumberOneStep");

        return result;
    }

}
