package com.quarenia.asf.websigner64.bl.core;

import com.quarenia.asf.websigner64.bl.cipher.binary.byblock.BinaryCipherByBlockManager;
import com.quarenia.asf.websigner64.bl.cipher.xml.byblock.XMLCipherByBlockManager;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7CipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.common.ParamsChecker;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.binary.CMSCipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.binary.PKCS7CipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.xml.XMLCipherIface;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.EnvelopedData;
import com.quarenia.asf.websigner64.bl.util.wskeystore.WSKeyStoreManager;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.iface.WebSignerUIServicesIface;
import java.io.File;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;

/**
 * Clase <code>WebSignerCore</code> base para todo el resto.
 * <p>
 */
public class WebSignerCore implements WebSignerServicesWithInfosIface {

    private static String a = null;
    private static boolean c = true;
    private int d;
    private boolean e = false;
    /**
     * Gestor de acceso al <code>KeyStore</code>.
     */
    public static WSKeyStoreManager keyStoreManager;
    /**
     * Clase para el trabajo con documentos en PKCS#7.
     */
    public PKCS7CipherIface t_p7CipherHelper;
    /**
     * Clase para el trabajo con documentos en CMS.
     */
    public CMSCipherIface t_cmsCipherHelper;
    /**
     * Clase para el trabajo con documentos en formato XML.
     */
    public XMLCipherIface t_xmlCipherHelper;
    /**
     * Interface para la interacción con la capa de aplicación
     */
    public static WebSignerUIServicesIface objWebSignerUIServicesImplementation;
    private final String i;
    private Thread l;
    /**
     * Variable de tipo <code>Log</code> para el manejo de las trazas.
     */
    private static Log q = UtilLogs.getLog(WebSignerCore.class);

    /**
     * Método que realiza una de las funciones principales de la clase, como es 
     * el cifrado de un documento con uno a varios certificados (dependiendo del tipo), y con 
     * el algoritmo y filtro que le sea especificado.
     * <br>Si el path del documento o el path de salida son omitidos, se procede a pedir 
     * la información correspondiente al usuario.
     * <br>Los datos a cifrar pueden ser en formato binario o en formato xml, dependiendo 
     * del tipo de objeto de información recibido.
     * </p>
     *
     * @param objWSCipherInfo    información necesaria para cifrar un documento, se pueden usar 
     * varios tipos de ojetos derivados: <code>WSPKCS7CipherInfo, WSCMSCipherInfo, WSXMLCipherInfo</code>
     * @return final path del documento cifrado generado.
     * @exception Throwable en caso de error cifrando los datos.
     */
    public String cipherFileByBlockByCertOneStep(final WSCipherInfo objWSCipherInfo) throws Throwable {
        q.writeTrace(20, "Entrando a cipherFileByBlockByCertOneStep");

        if (this.isAllowLocalAccessEnabled()) {
            //Creando un objeto con identificador algoritmico del algoritmo.
            final AlgorithmID objAlgorithmToParsing = new AlgorithmID(objWSCipherInfo.getAlgoritmo());
            StructureCertificates[] structureCertificate = null;

            q.writeTrace(20, "Certificados para cifrar: " + objWSCipherInfo.getArrayCerts().length);
            final Vector vStructureCerts = new Vector();
            //Si al menos hay un certificado en el Arreglo.
            if (objWSCipherInfo.getArrayCerts() != null && objWSCipherInfo.getArrayCerts().length > 0) {
                //Ciclo para tomar cada certificado por separado.
                for (int i = 0; i < objWSCipherInfo.getArrayCerts().length; i++) {
                    q.writeTrace(30, "jsArrayCerts[" + i + "]: " + objWSCipherInfo.getArrayCerts()[i]);
                    //Si el elemento actual del arreglo no es nulo, vacío ni igual al String "null"...
                    if (objWSCipherInfo.getArrayCerts()[i] != null && !objWSCipherInfo.getArrayCerts()[i].equals("") && !objWSCipherInfo.getArrayCerts()[i].equals("null")) {
                        //Decodifica el certificado.
                        final X509Certificate x509Certificate = Util.decodificaCert(objWSCipherInfo.getArrayCerts()[i]);
                        //Se carga en el vector la estructura del certificado.
                        vStructureCerts.addElement(new StructureCertificates(x509Certificate, null, null));
                    }
                }
                structureCertificate = new StructureCertificates[vStructureCerts.size()];
                q.writeTrace(30, "vStructureCerts.size(): " + vStructureCerts.size());
                //Llena un arreglo de array de estructuras de certificados.
                for (int i = 0; i < vStructureCerts.size(); i++) {
                    structureCertificate[i] = (StructureCertificates) vStructureCerts.elementAt(i);
                }
                q.writeTrace(30, "Despues de vStructureCerts.copyInto(oVector);");
            }//if de verificación del array de certificados.            
            q.writeTrace(20, "Después de cargar los certificados en structureCertificate");

            //Obtención de los paths originales y de salida
            if (objWSCipherInfo.getPathOfDataToCipher() == null || objWSCipherInfo.getPathOfDataToCipher().equalsIgnoreCase("undefined")
                    || objWSCipherInfo.getPathOfDataToCipher().trim().equalsIgnoreCase("")) {

                objWSCipherInfo.setPathOfDataToCipher(this.getPathFile("Choose document to cipher"));
            }
            if (objWSCipherInfo.getPathFileToReturn() == null || objWSCipherInfo.getPathFileToReturn().equalsIgnoreCase("undefined")
                    || objWSCipherInfo.getPathFileToReturn().trim().equalsIgnoreCase("")) {

                objWSCipherInfo.setPathFileToReturn(this.getPathFile("Choose document to save ciphered document"));
            }

            //Archivo del documento a cifrar
            final File fileToCipher = new File(objWSCipherInfo.getPathOfDataToCipher());

            //Asegura que existan todos los directorios necesarios para crear la ruta del archivo.
            (new File(objWSCipherInfo.getPathFileToReturn().substring(0, objWSCipherInfo.getPathFileToReturn().replaceAll("/", "\\\\").lastIndexOf("\\")))).mkdirs();

            //Archivo del documento resultado
            final File fileResult = new File(objWSCipherInfo.getPathFileToReturn());

            //Obtiene el OID asociado con el algoritmo
            final AlgorithmID algorithmToCipher = AlgorithmID.getAlgOIDByName(objWSCipherInfo.getAlgoritmo());

            ParamsChecker.checkCipherParameter(objWSCipherInfo);

            if (objWSCipherInfo instanceof WSPKCS7CipherInfo || objWSCipherInfo instanceof WSCMSCipherInfo) {
                BinaryCipherByBlockManager.cipher_data(
                        this,
                        fileToCipher,
                        fileResult,
                        structureCertificate,
                        algorithmToCipher,
                        objWSCipherInfo);
            } else if (objWSCipherInfo instanceof WSXMLCipherInfo) {
                XMLCipherByBlockManager.cipher_data(
                        this,
                        fileToCipher,
                        fileResult,
                        structureCertificate,
                        algorithmToCipher,
                        objWSCipherInfo);
            }
        } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        q.writeTrace(20, "Saliendo de cipherFileByBlockByCertOneStep");

        return objWSCipherInfo.getPathFileToReturn();
    }

    /**
     * Método que deriva el proceso de decifrado de los datos, al lugar apropiado.
     * <br>Si el path del documento o el path de salida son omitidos, se procede a pedir 
     * la información correspondiente al usuario.
     * Se intenta primero el descifrado binario y, si falla, el descifrado XMLEnc.
     * </p>
     *
     * @param objWSDecryptInfo ver {@link com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo WSDecryptInfo}
     * @return ver {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_CODE CurrentParameters.RESULT_CODE} y  {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_MESSAGE CurrentParameters.RESULT_MESSAGE} 
     * @throws Throwable
     */
    public String[] decryptFileByBlockOneStep(final WSDecryptInfo objWSDecryptInfo) throws Throwable {
        q.writeTrace(20, "Entrando en decryptFileByBlockOneStep");

        if (this.isAllowLocalAccessEnabled()) {
            ParamsChecker.checkDecryptParameter(objWSDecryptInfo);

            String result[] = null;

            try {
                //Proceso para el descifrado del nivel binario
                if (objWSDecryptInfo.getPathOfDataToDecrypt() == null || objWSDecryptInfo.getPathOfDataToDecrypt().equalsIgnoreCase("undefined")
                        || objWSDecryptInfo.getPathOfDataToDecrypt().trim().equalsIgnoreCase("")) {
                    objWSDecryptInfo.setPathOfDataToDecrypt(this.getPathFile("Choose document to decrypt"));
                }
                if (objWSDecryptInfo.getPathFileToReturn() == null || objWSDecryptInfo.getPathFileToReturn().equalsIgnoreCase("undefined")
                        || objWSDecryptInfo.getPathFileToReturn().trim().equalsIgnoreCase("")) {
                    objWSDecryptInfo.setPathFileToReturn(this.getPathFile("Choose document to save decrypted document"));
                }
                q.writeTrace(20, "Intentamos hacer el descifrado Binario.");

                result = BinaryCipherByBlockManager.decryptDataLevelBinary(objWSDecryptInfo);

            } catch (final Throwable thr) {
                //Proceso para el descifrado del nivel xmlenc
                q.writeTrace(20, "Intentamos hacer el descifrado XMLEnc.");

                result = XMLCipherByBlockManager.decryptDataLevelXMLEnc(this, objWSDecryptInfo);
            }

            return result;
        } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }//End of decryptFileByBlockOneStep()

    /**
     * Método que compone la llave simétrica cifrada y el IV en un solo arreglo.
     */
    public byte[] composeIvAndCipherData(final byte[] byteCipheredSymetricKey, final byte[] IvSymetricKey) {
        final byte[] combined = new byte[byteCipheredSymetricKey.length
                + IvSymetricKey.length];
        System.arraycopy(byteCipheredSymetricKey, 0, combined, 0, byteCipheredSymetricKey.length);
        System.arraycopy(IvSymetricKey, 0, combined, byteCipheredSymetricKey.length, IvSymetricKey.length);
        return combined;
    }

    /**
     * Método que cifra un objeto Key con la llave pública del certificado
     * proporcionado.
     *
     * @param cert certificado X509 con la pública a utilizar
     * @param objKey objeto <code>Key</code> conteniendo la llave
     * @return los datos cifrados
     * @exception Throwable en caso de error al encriptar la información.
     */
    public byte[] encryptAsymmetric(final X509Certificate cert, final Key objKey) throws Throwable {
        return keyStoreManager.wrapKey(cert, objKey);
    }//End of encryptAsymmetric()

    /**
     * Método para encriptar los datos con el algoritmo, llaves y vector 
     * propocionados.
     *
     * @param data              datos a encriptar
     * @param algOID             ovjeto AleorithmID conteniendo el algoritmo
     * @param encryptPublicKey  llave a usar en el cifrado
     * @param ivEncryptPublicKey el vector de inicializacion
     * @return          los datos encriptados
     * @exception Exception en caso de error al encriptar la información.
     */
    public byte[] encryptSymmetric(final byte[] data,
            final AlgorithmID algOID,
            final Key encryptPublicKey,
            final byte[] ivEncryptPublicKey) throws Exception {
        q.writeTrace(20, "Entering in encryptSymmetric, OID: " + algOID.objectID);

        return keyStoreManager.encrypt(data, algOID, encryptPublicKey, ivEncryptPublicKey);
    }

    /**
     * metodo decryptForm
     * Descifra un texto de un formatrio y lo retorna como un arreglo.
     *
     * @param objWSDecryptInfo ver {@link com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo WSDecryptInfo}
     * @return a {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_CODE CurrentParameters.RESULT_CODE} y  {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_MESSAGE CurrentParameters.RESULT_MESSAGE} 
     * @throws Throwable
     */
    public String[] decryptForm(final WSDecryptInfo objWSDecryptInfo) throws Exception, Throwable {

        q.writeTrace(20, "Entering decryptForm()");

        if (objWSDecryptInfo.getData() == null || objWSDecryptInfo.getData().equals("")) {
            throw new Exception(Util.NULL_DATA_TO_DECRYPT);
        }

        final String[] resultVector = new String[2];

        Vector oResVec = this.a(objWSDecryptInfo);

        //Solo se conservan los dos últimos elementos
        if (oResVec.size() > 2) {
            for (int i = 0, j = oResVec.size() - 2; i < j; i++) {
                oResVec.removeElementAt(0);
            }
        }

        oResVec.copyInto(resultVector);

        return resultVector;
    }//End of decryptForm()

    /**
     * Método que deriva el proceso de decifrado de los datos, al lugar 
     * apropiado, y devuelve el contenido descifrado codificado en Base64.
     * </p>
     *
     * @param objWSDecryptInfo ver {@link com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo WSDecryptInfo}
     * @return ver {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_CODE CurrentParameters.RESULT_CODE} y  {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_MESSAGE CurrentParameters.RESULT_MESSAGE} 
     * @throws Throwable
     */
    public String[] decryptFile(final WSDecryptInfo objWSDecryptInfo) throws Exception, Throwable {
        q.writeTrace(20, "Entering decryptFile()");

        if (objWSDecryptInfo.getData() == null || objWSDecryptInfo.getData().equals("")) {
            throw new Exception(Util.NULL_DATA_TO_DECRYPT);
        }

        final String[] resultVector = new String[2];

        this.a(objWSDecryptInfo).copyInto(resultVector);

        resultVector[1] = Util.encode64(resultVector[1].getBytes(Util.checkEncoding(objWSDecryptInfo.getEncoding())));

        return resultVector;
    }//End of decryptFile()

    /**
     * Método que descifra los datos segun la información establecida.
     * Intenta PKCS7, luego CMS y, si el contenido no es ASN.1, XMLEnc.
     * En caso de formato incorrecto retorna el código -12 y un texto vacío.
     *
     * @param objWSDecryptInfo ver {@link com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo WSDecryptInfo}
     * @return ver {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_CODE CurrentParameters.RESULT_CODE} y  {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_MESSAGE CurrentParameters.RESULT_MESSAGE} 
     * @throws Throwable
     */
    private Vector a(final WSDecryptInfo objWSDecryptInfo) throws Throwable {
        q.writeTrace(20, "Entrando en decryptData");

        ParamsChecker.checkDecryptParameter(objWSDecryptInfo);

        Vector resultVector = new Vector();

        //Constante para el almacenamiento del objeto a decifrar. PKCS7.
        ContentInfo content = null;

        //try del primer nivel del descifrado
        try {
            //obtención del objeto y establecimiento del tipo de descifrado
            if ((content = (ContentInfo) ASN1Util.decode(
                    ContentInfo.getTemplate(),
                    objWSDecryptInfo.getDataBytes())) != null
                    && content.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.3"))) {
                ////cifrado en el formato PKCS7
                try {
                    //Se obtiene el Envdata ciphered
                    final EnvelopedData objEnvData = (EnvelopedData) content.getInterpretedContent();

                    //Se procede con el descifrado en el nivel PKCS7
                    q.writeTrace(30, "Es un documento pkcs7");
                    resultVector = t_p7CipherHelper.decryptDataLevelPKCS7(objWSDecryptInfo, objEnvData);
                } catch (final Throwable thr) {
                    //Proceso para tratar de validar el paquete envuelto como CMS
                    try {
                        org.mozilla.jss.pkix.cms.ContentInfo contentInfoCMS = null;
                        if ((contentInfoCMS = (org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util.decode(
                                org.mozilla.jss.pkix.cms.ContentInfo.getTemplate(),
                                objWSDecryptInfo.getDataBytes())) != null
                                && contentInfoCMS.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.3"))) {
                            //Se obtiene el Envdata
                            final org.mozilla.jss.pkix.cms.EnvelopedData objEnvData =
                                    (org.mozilla.jss.pkix.cms.EnvelopedData) contentInfoCMS.getInterpretedContent();
                            resultVector = t_cmsCipherHelper.decryptDataLevelCMS(objWSDecryptInfo, objEnvData);
                            q.writeTrace(30, "Es un documento CMS");
                        } else {
                            //error: el tipo de objeto no es el esperado.
                            q.writeTrace(10, "El tipo de objeto a verficar no es un EnvelopedData.");
                            q.writeTrace(10, "Formato del documento incorrecto");

                            resultVector = new Vector();
                            resultVector.addElement(new Integer(-12).toString());
                            resultVector.addElement(new String(""));
                        }
                    } catch (final InvalidBERException ibex) {
                        //error: el formato no correponde con lo esperado
                        q.writeTrace(10, "Formato del documento incorrecto");

                        resultVector = new Vector();
                        resultVector.addElement(new Integer(-12).toString());
                        resultVector.addElement(new String(""));
                    }
                }
            } else {
                //error: el tipo de objeto no es el esperado.
                q.writeTrace(20, "El tipo de objeto a verficar no es un EnvelopedData.");

                resultVector = new Vector();
                resultVector.addElement(new Integer(-12).toString());
                resultVector.addElement(new String(""));
            }
        } catch (final Throwable thr) {
            //Proceso para el descifrado del nivel xmlenc
            q.writeTrace(10, "Intentamos hacer el descifrado XMLEnc.");

            try {
                resultVector = t_xmlCipherHelper.decryptDataLevelXMLEnc(objWSDecryptInfo, objWSDecryptInfo.getDataBytes());
            } catch (final Throwable e2) {
                q.writeTrace(10, "Excepcion");
                q.writeTrace(10, TBSException.getStackTrace(e2));

                resultVector.addElement(new Integer(-12).toString());
                resultVector.addElement(new String(""));
            }
        }

        return resultVector;
    }//End of decryptData()

    /**
     * Método que descifra la llave con la llave proporcionada 
     *
     * @param keyStoreData <code>StructureCertificates</code> conteniendo la 
     * estructura de los certificados.
     * @param algOID <code>AlgorithmID</code> conteniendo el objeto algoritmo.
     * @param keyEnc <code>byte[]</code> conteniendo los datos de la key a 
     * descifrar.
     * @param SDESiv <code> byte[] </code> conteniendo el initialization vector.
     * @param certPrivateKey <code>PrivateKey</code> conteniendo la llave 
     * privada del certificado.
     * @param includedCertDER <code>byte[]</code> conteniendo el certificado 
     * codificado con <code>DER</code>.
     * @return el arreglo de <code>Bytes</code> de la llave descifrada. 
     * @exception Throwable en caso de error al descifrar la información.
     */
    public byte[] decrytpData(
            final StructureCertificates keyStoreData,
            final AlgorithmID algOID,
            final byte[] keyEnc,
            final byte[] SDESiv,
            final PrivateKey certPrivateKey,
            final byte[] includedCertDER)
            throws Throwable {
        return keyStoreManager.decrypt(
                keyStoreData,
                algOID,
                keyEnc,
                SDESiv,
                certPrivateKey,
                includedCertDER);
    }//End of decrytpData()

    /**
     * Método público que genera un resúmen del <code>JSString</code> conteniendo 
     * los datos con el algoritmo que se especifique.
     *
     * @param sData             <code>JSString</code> conteniendo los datos a resumir.
     * @param sHashAlgorithm    <code>JSString</code> conteniendo el algoritmo con el 
     * que se aplicará el resumen.
     * @param sEncoding         <code>JSString</code> conteniendo el encoding 
     * del <sData> No es obligatorio
     * @param outputFormat      <code>JSString</code> conteniendo
     * (1) <code>'B64'</code>, el resultado estará en Base64.
     * (2) Cualquier otro valor, el resultado estará en formato HEX.
     * @return <code>JSString</code> conteniendo el resumen de los resultados, o <code>null</code> en caso de error.
     */
    public String hashText(final String sData,
            final String sHashAlgorithm,
            final String sEncoding,
            final String outputFormat
    ) {
        q.writeTrace(20, "Entrando en hashText(final String sData, final String sHashAlgorithm, final String sEncoding)");
        q.writeTrace(20, "sData = " + sData);
        q.writeTrace(20, "sHashAlgorithm = " + sHashAlgorithm);
        if (sEncoding == null) {
            q.writeTrace(20, "sEncoding = null");
        } else {
            q.writeTrace(20, "sEncoding = " + sEncoding);
        }

        String sReturn = null;

        try {
            //Obteniendo los bytes del JSString argumento 0.
            final byte[] bytSource = sData.getBytes(Util.checkEncoding(sEncoding));

            //Calculando el resumen por medio del digest.
            final AlgorithmID objAlgorithmID = AlgorithmID.getAlgOIDByName(sHashAlgorithm);
            final MessageDigest objMessageDigest = objAlgorithmID.getMessageDigestInstance();
            final byte bytDigest[] = objMessageDigest.digest(bytSource);


            if (outputFormat.equalsIgnoreCase("B64")) {
                //Codifica a Base64.
                sReturn = Util.encode64(bytDigest);
            } else {
                //Codifica a hexadecimal.
                sReturn = Util.toHexadecimal(bytDigest);
            }
        } catch (final Throwable e) {
            q.writeTrace(10, "Error durante el resumen de los datos: " + e.getMessage());
            q.writeTrace(10, TBSException.getStackTrace(e));
        }

        q.writeTrace(20, "Saliendo de hashText(final String sData, final String sHashAlgorithm, final String sEncoding)");

        return sReturn;
    }

    /**
     * Método público que genera un resúmen de un documento con el algoritmo 
     * que se especifique.
     *
     * @param sHashAlgorithm <code>JSString</code> conteniendo el algoritmo a aplicar
     * @param sFilePath <code>JSString</code> conteniendo el path del documento origen
     * @param sEncoding         <code>JSString</code> conteniendo
     * (1) <code>'B64'</code>, el resultado estará en Base64.
     * (2) Cualquier otro valor, el resultado estará en formato HEX.
     * @return resúmen del documento
     * @exception Throwable en caso de error al generar el hash del documento.
     */
    public String hashDocument(final String sHashAlgorithm, final String sFilePath, final String sEncoding) throws Throwable {
        q.writeTrace(20, "Entrando en hashDocument(final String sHashAlgorithm, final String sPathDocument)");
        q.writeTrace(20, "sHashAlgorithm = " + sHashAlgorithm);
        if (this.isAllowLocalAccessEnabled()) {
            if (sFilePath == null) {
                q.writeTrace(20, "sPathDocument = null");
            } else {
                q.writeTrace(20, "sPathDocument = " + sFilePath);
            }

            String sReturn = null;

            try {
                //Obteniendo los bytes del archivo.
                byte[] bytSource;
                if (sFilePath != null && !sFilePath.equalsIgnoreCase("undefined") && !sFilePath.trim().equalsIgnoreCase("")) {
                    bytSource = this.e(sFilePath);
                } else {
                    bytSource = this.c(null);
                }

                //Calculando el resumen por medio del digest.
                final AlgorithmID objAlgorithmID = AlgorithmID.getAlgOIDByName(sHashAlgorithm);
                final MessageDigest objMessageDigest = objAlgorithmID.getMessageDigestInstance();
                final byte bytDigest[] = objMessageDigest.digest(bytSource);

                if (sEncoding.equalsIgnoreCase("B64")) {
                    //Codifica a Base64.
                    sReturn = Util.encode64(bytDigest);
                } else {
                    //Codifica a hexadecimal.
                    sReturn = Util.toHexadecimal(bytDigest);
                }
            } catch (final Throwable e) {
                q.writeTrace(10, "Error durante el resumen de los datos: " + e.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(e));
                throw e;
            }
            q.writeTrace(20, "Saliendo de hashDocument(final String sHashAlgorithm, final String sPathDocument)");

            return sReturn;
        } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Método público que genera un resúmen de un documento con el algoritmo 
     * que se especifique, leyendo el archivo por bloques.
     *
     * @param sHashAlgorithm <code>JSString</code> conteniendo el algoritmo a aplicar
     * @param sFilePath <code>JSString</code> conteniendo el path del documento origen
     * @param sEncoding         <code>JSString</code> conteniendo
     * (1) <code>'B64'</code>, el resultado estará en Base64.
     * (2) Cualquier otro valor, el resultado estará en formato HEX.
     * @return resúmen del documento, o <code>null</code> en caso de error.
     * @exception Throwable en caso de no tener acceso a ficheros locales.
     */
    public String hashDocumentIS(final String sHashAlgorithm, final String sFilePath, final String sEncoding) throws Throwable {
        q.writeTrace(20, "Entrando en hashDocumentIS(final String sHashAlgorithm, final String sPathDocument)");

        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        q.writeTrace(20, "sHashAlgorithm = " + sHashAlgorithm);
        if (sFilePath == null) {
            q.writeTrace(20, "sPathDocument = null");
        } else {
            q.writeTrace(20, "sPathDocument = " + sFilePath);
        }

        String sReturn = null;
        byte[] digest;
        //Solicita el archivo al usuario si no se indicó la ruta.
        String path = sFilePath;
        if (sFilePath == null || sFilePath.equalsIgnoreCase("undefined")) {
            path = this.getPathFile(null);
        }

        try {
            //Calculando el resumen por medio del digest.
            final AlgorithmID objAlgorithmID = AlgorithmID.getAlgOIDByName(sHashAlgorithm);
            final MessageDigest objMessageDigest = objAlgorithmID.getMessageDigestInstance();
            final DigestInputStream dis = new DigestInputStream(new FileInputStream(path), objMessageDigest);
            final byte[] buffer = new byte[8192];
            try {
                while (dis.read(buffer) != -1) {
                    ; // Fuerza la lectura de todo el archivo a traves del digest con el while y el read.
                }
            } finally {
                dis.close();
            }
            digest = objMessageDigest.digest();
            if (sEncoding.equalsIgnoreCase("B64")) {
                //Codifica a Base64.
                sReturn = Util.encode64(digest);
            } else {
                //Codifica a hexadecimal.
                sReturn = Util.toHexadecimal(digest);
            }
        } catch (final Throwable e) {
            q.writeTrace(10, "Error cargando o realizando hash del archivo: " + e.getMessage());
            q.writeTrace(10, TBSException.getStackTrace(e));
        }

        q.writeTrace(20, "Saliendo de hashDocumentIS(final String sHashAlgorithm, final String sPathDocument)");

        return sReturn;
    }

    /**
     * Método público que obtiene los bytes de un archivo seleccionado por el usuario.
     *
     * @return retorna un string en Base64 con los datos del archivo seleccionado por el usuario.
     * @exception Exception en caso de error alaccediendo al documento.
     */
    public String getFile() throws Exception {
        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        return b(null);

    }//End of getFile()

    private String b(final String unused) throws Exception {

        q.writeTrace(20, "Entrando en getFilePrivate()");

        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        final byte[] bytDocument = this.d(null);

        String sB64Document = null;
        //Verifica el que exista el archivo.
        if (bytDocument != null) //Codifica el documento a Base64.
        {
            sB64Document = Util.encode64(bytDocument);
        }

        q.writeTrace(20, "Saliendo de getFilePrivate()");

        return sB64Document;
    }

    /**
     * Privado. Obtiene los bytes del archivo indicado, sin codificar.
     */
    private byte[] c(final String filePath) throws Exception {

        q.writeTrace(20, "Entrando en getFileRaw()");

        if (!this.isAllowLocalAccessEnabled()) {
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        final byte[] bytDocument = this.d(filePath);
        q.writeTrace(20, "Saliendo de getFileRaw()");
        return bytDocument;
    }

    /**
     * Método encargado de la obtención del tamaño de un archivo identificado 
     * por el path.
     *
     * @param sPath <code>JSString</code> conteniendo el path.
     * @return <code>String</code> conteniendo el tamaño del archivo.
     */
    public String getFileSizeByPath(final String sPath) throws Exception {
        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        long lngFileLength = 0;
        try {
            if (sPath != null && !sPath.equals("")) {
                final File inputFile = new File(sPath);
                lngFileLength = inputFile.length();
            }
        } catch (final Throwable e) {
            q.writeTrace(10, "Error cargando archivo: " + e.getMessage());
            q.writeTrace(10, TBSException.getStackTrace(e));
        }
        return Long.toString(lngFileLength);
    }

    /**
     * Método para la obtención del path a través de cuadro de di\u00e1logo.
     *
     * @return retorna el path del archivo seleccionado.
     * @exception Exception en caso de error obteniendo el path del documento 
     * a través del explorador.
     */
    public String getFilePath() throws Exception {
        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        return this.getPathFile("Choose a file ...");

    }//End of getFilePath()

    /**
     * Método que obtiene el path a través de un cuadro de dialogo.
     *
     * @param sTitle <code>JSString</code> conteniendo el título del cuadro de 
     * di\u00e1logo.
     * @return el path seleccionado o un <code>null</code> en caso de error.
     * @exception Exception en caso de error obteniendo el path del documento a 
     * través del explorador.
     */
    public String getPathFile(final String sTitle) throws Exception {
        q.writeTrace(20, "Entrando en getPathFile()");

        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        String sPath = null;
        try {
            sPath = objWebSignerUIServicesImplementation.getPathFile(sTitle, null, 0);
        } catch (final Exception e) {
            q.writeTrace(10, TBSException.getStackTrace(e));
        }

        q.writeTrace(20, "Saliendo de getPathFile()");

        return sPath;
    }//End of getPathFile()
}
