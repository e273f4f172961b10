package com.quarenia.asf.websigner64.bl.core;
import com.quarenia.asf.websigner64.bl.sign.binary.byblock.BinarySignByBlockManager;
import com.quarenia.asf.websigner64.bl.sign.xml.XMLSignServerByBlock;
import com.quarenia.asf.websigner64.bl.sign.xml.xmldsig.XmlHashExtraData;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7VerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.WSKeyStoreManager;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import java.io.File;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.CertificateInfoExtractor;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;

public class WebSignerCore implements WebSignerServicesWithInfosIface {

    private static String a = null;
    private int d;
    private boolean e = false;
    /**
     * Interfaz con el KeyStore
     */
    public static WSKeyStoreManager keyStoreManager;

    private boolean f;
    private final String i;
    private XmlHashExtraData m;
    private static String o;
    private static Log q = UtilLogs.getLog(WebSignerCore.class);

    private byte[] d(final String path) throws Exception {

        q.writeTrace(20, "Entrando en getFilePrivilegedCommon()");

        if (isAllowLocalAccessEnabled()) {

            final String sRetValue = path;

            byte[] arrRetValue = null;

            try {

                final String pathFile = getPathFile(sRetValue);

                arrRetValue = Util.readFile(pathFile);

            } catch (final Throwable t2) {

                q.writeTrace(10, "Error cargando archivo: " + t2.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(t2));
            }

            q.writeTrace(20, "Saliendo de getFilePrivilegedCommon()");
            return arrRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Devuelve el archivo indicado por ruta en <code>sPath</code> en base 64.
     *
     * @param sPath Ruta de acceso al archivo.
     * @return Contenido del archivo codificado en base 64, o null si no se pudo leer.
     * @throws Exception
     */
    @Override
    public String getFileByPath(final String sPath) throws Exception {

        q.writeTrace(20, "Entrando en getFileByPath(final String sPath)");

        if (isAllowLocalAccessEnabled()) {

            String sRetValue = null;

            final byte[] bResult = f(sPath);

            if (bResult != null) {
                sRetValue = Util.encode64(bResult);
            }

            q.writeTrace(20, "Saliendo de getFileByPath(final String sPath)");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    private byte[] e(final String sPath) throws Exception {

        q.writeTrace(20, "Entrando en getFileByPathRaw(final String sPath)");

        if (isAllowLocalAccessEnabled()) {

            final byte[] arrRetValue = f(sPath);

            q.writeTrace(20, "Saliendo de getFileByPathRaw(final String sPath)");
            return arrRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    private byte[] f(final String path) throws Exception {

        if (isAllowLocalAccessEnabled()) {

            final boolean isAccessGranted = WebSignerSecurityManager.checkReadFilePrivilege(path);

            if (!isAccessGranted) {

                q.writeTrace(10, "No se permitió el acceso a " + path);
                return null;
            }

            byte[] arrRetValue = null;

            try {

                if (path != null && !path.equals("")) {

                    final File file = new File(path);
                    final String pathFile = file.getAbsolutePath();
                    arrRetValue = Util.readFile(pathFile);
                }

            } catch (final Throwable t2) {

                q.writeTrace(10, "Error cargando archivo: " + t2.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(t2));
            }

            return arrRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Permite pasar al WebSigner datos relacionados con el hash XML
     *
     * @param refUri Indica el URI al que se debe hacer referencia
     * @param refType Indica el tipo al que se debe hacer referencia
     * @param refId Indica el identificador al que se debe hacer referencia
     * @param transforms Indica las transformaciones a las que se debe someter
     * el documento XML
     * @param transformParams Indica los parámetros de las transformaciones del
     * XML del parámetro anterior, ambos deben coincidir en cantidad
     */
    @Override
    public void prepareForXmlHash(final String refUri, final String refType, final String refId,
            final String[] transforms, final String[] transformParams) {

        q.writeTrace(20, "Preparando para hash XML");
        q.writeTrace(30, "sRefUri: " + refUri);
        q.writeTrace(30, "sRefType: " + refType);
        q.writeTrace(30, "sRefId: " + refId);

        m = new XmlHashExtraData();

        if (refUri != null && !"".equals(refUri) && !"undefined".equals(refUri)) {
            m.setSRefUri(refUri);
        } else {
            m.setSRefUri("");
        }

        if (refType != null && !"".equals(refType) && !"undefined".equals(refType)) {
            m.setSRefType(refType);
        }

        if (refId != null && !"".equals(refId) && !"undefined".equals(refId)) {
            m.setSRefId(refId);
        }

        if (transforms != null && transforms.length != 0) {
            m.setATransforms(transforms);
        }

        if (transformParams != null && transforms == null || transformParams != null
                && transformParams.length != 0 && transformParams.length != transforms.length) {
            throw new RuntimeException("No coinciden las transformaciones con sus parametros");
        }

        if (transformParams != null && transformParams.length != 0) {
            m.setATransformsParams(transformParams);
        }
    }

    /**
     * Reflection instantiation.
     *
     * @param classloader ClassLoader que se utiliza para instanciar la clase
     * indicada.
     * @param className Nombre de la clase a instanciar por reflection.
     *
     * @return Objeto instanciado
     *
     */
    public Object createInstance(final ClassLoader classloader, final String className) throws Throwable {

        final Class clazz = classloader.loadClass(className);
        Object retValue = null;
        final Constructor c = clazz.getConstructor();
        retValue = c.newInstance();
        return retValue;
    }

    /**
     * Retorna una matriz con los datos indicados por aCampos para el
     * certificado indicado.
     *
     * @param aCertificate Certificado del cual se leen los datos
     * @param aCampos Indica los campos que se van a leer
     * @param aPropiedades Indica las propiedades que se van a leer
     *
     * @return Matriz de Objetos con los resultados
     */
    @Override
    public Object[][] getInfoCertificate(final X509Certificate aCertificate, final String[][] aCampos,
            final String[] aPropiedades) throws Throwable {

        final CertificateInfoExtractor amesCertInfo = new CertificateInfoExtractor();
        final Object[][] arrRetValue = amesCertInfo.getField(aCertificate, aCampos, aPropiedades);

        return arrRetValue;
    }

    /**
     * Retorna una matriz con los datos indicados por aCampos para el
     * certificado ubicado en el indice indicado del KeyStore.
     *
     * @param indice Indice del certificado dentro del Keystore
     * @param aCampos Indica los campos que se van a leer
     * @param aPropiedades Indica las propiedades que se van a leer
     *
     * @return Matriz de Objetos con los resultados
     */
    @Override
    public Object[][] getInfoCertificateByIndex(final int indice, final String[][] aCampos,
            final String[] aPropiedades) throws Throwable {

        return getInfoCertificate(keyStoreManager.getStructure(indice).getCertificate(), aCampos, aPropiedades);
    }

    /**
     * Retorna una matriz con los datos indicados por aCampos para el
     * certificado identificado por el par emisor / numero de serie.
     *
     * @param EmisorCertificado Emisor del certificado a leer
     * @param nroSerie Numero de serie del certificado a leer, en hexadecimal
     * @param aCampos Indica los campos que se van a leer
     * @param aPropiedades Indica las propiedades que se van a leer
     *
     * @return Matriz de Objetos con los resultados
     */
    @Override
    public Object[][] getInfoCertificateByIssuerAndSerialNumber(final String EmisorCertificado, final String nroSerie,
            final String[][] aCampos, final String[] aPropiedades) throws Throwable {

        return getInfoCertificate(keyStoreManager
                .getStructure(EmisorCertificado, new BigInteger(nroSerie, 16)).getCertificate(), aCampos, aPropiedades);
    }

    /**
     * Retorna la/s descripcion/es de los campos que se pueden leer
     *
     * @return matriz con las descripciones correspondientes
     */
    @Override
    public String[][] getFieldsDescriptions() throws Throwable {

        return CertificateInfoExtractor.getFieldsDescriptions();
    }

    /**
     * Obtiene un solo elemento de la matriz, se utiliza especialmente en las
     * invocaciones por Javascript
     *
     * @param aValues Matriz a la cual se le quiere extraer el elemento
     * @param iIndex1 Primera coordenada para obtener el elemento
     * @param iIndex2 Segunda coordenada para obtener el elemento
     * @return Elemento extraido de la matriz en la posicion indicada
     */
    @Override
    public String getSingleElementFromMatrix(final String[][] aValues, final int iIndex1, final int iIndex2) {

        String sRetValue = null;

        if (aValues != null && aValues.length > iIndex1 && aValues[iIndex1] != null
                && aValues[iIndex1].length > iIndex2) {

            sRetValue = aValues[iIndex1][iIndex2];
        }

        return sRetValue;
    }

    /**
     * Obtiene un solo elemento de la matriz (Object[][] que contiene String),
     * se utiliza especialmente en las invocaciones por Javascript cuando desde
     * la api devolvemos elementos convertidos en objetos
     *
     * @param aValues Matriz a la cual se le quiere extraer el elemento
     * @param iIndex1 Primera coordenada para obtener el elemento
     * @param iIndex2 Segunda coordenada para obtener el elemento
     * @return Elemento extraido de la matriz en la posicion indicada
     */
    @Override
    public String getSingleElementFromMatrix(final Object[][] aValues, final int iIndex1, final int iIndex2) {

        String sRetValue = null;

        if (aValues != null && aValues.length > iIndex1 && aValues[iIndex1] != null
                && aValues[iIndex1].length > iIndex2) {

            sRetValue = (String) aValues[iIndex1][iIndex2];
        }

        return sRetValue;
    }

    /**
     * Indica la cantidad de campos para determinado certificado
     *
     * @param aValues Retorno de la funcion getInfoCertificate
     * @return Cantidad de valores del retorno
     */
    @Override
    public int getXFromGetInfoCertificateResult(final Object[][] aValues) {

        final int iRetValue = aValues.length;

        return iRetValue;
    }

    /**
     * Obtiene un solo elemento del array, se utiliza especialmente en las
     * invocaciones por Javascript
     *
     * @param aValues Array al cual se le quiere extraer el elemento
     * @param iIndex2 Posicion del elemento
     * @return Elemento extraido del array en la posicion indicada
     */
    @Override
    public String getSingleElementFromArray(final String[] aValues, final int iIndex2) {

        String sRetValue = null;

        if (aValues != null && aValues.length > iIndex2) {
            sRetValue = aValues[iIndex2];
        }

        return sRetValue;
    }

    /**
     * Obtiene un solo elemento del array (Object[] con String), se utiliza
     * especialmente en las invocaciones por Javascript cuando desde la api
     * devolvemos elementos convertidos en objetos
     *
     * @param aValues Array al cual se le quiere extraer el elemento
     * @param iIndex2 Posicion del elemento
     * @return Elemento extraido del array en la posicion indicada
     */
    @Override
    public String getSingleElementFromArray(final Object[] aValues, final int iIndex2) {

        String sRetValue = null;

        if (aValues != null && aValues.length > iIndex2) {
            sRetValue = (String) aValues[iIndex2];
        }

        return sRetValue;
    }

    /**
     * Devuelve los valores (segunda columna) de la fila cuyo indice corresponda
     * al parámetro iIndex2. Ejemplo:
     *
     * getFieldValueMultiple( xx, 0 );<br><br>
     *
     * Devuelve un array de string:<br><br>
     *
     * { "2", "VALOR1", "VALOR2" }
     *
     * @return Array de valores
     */
    @Override
    public String[] getFieldValueMultiple(final Object[][] aValues, final int iIndex2) {

        final String[] sValues = (String[]) aValues[iIndex2][1];

        return sValues;
    }

    /**
     *
     * @return Version del websigner
     */
    @Override
    public String getWebSignerVersion() {

        return "6.4.0.4";
    }

    /**
     * Borra recursivamente los archivos contenidos en el directorio indicado
     *
     * @param f Directorio a vaciar
     */
    private static void a(final File f) {

        if (f.exists()) {

            final File[] files = f.listFiles();

            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory()) {

                    a(files[i]);

                } else {

                    files[i].delete();
                }
            }
        }
    }

    /**
     * Vuelve a cargar el Keystore
     *
     * @return Respuesta de la operacion
     */
    @Override
    public boolean reloadKeyStore() throws Throwable {

        q.writeTrace(20, "Entrando en reloadKeyStore");

        final boolean bRetValue = keyStoreManager.reloadKeyStore();

        q.writeTrace(20, "Saliendo de reloadKeyStore");

        return bRetValue;
    }

    /**
     * Firma un archivo a otro archivo indicando el certificado por el par
     * issuer/serial number
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     */
    @Override
    public String signFileToFileByIssuerAndSerialNumberOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en signFileToFileByIssuerAndSerialNumberOneStep");

        if (isAllowLocalAccessEnabled()) {

            final String sRetValue = a(signFileByIssuerAndSerialNumberOneStep(info),
                    info.getPathFileToReturn(), info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de signFileToFileByIssuerAndSerialNumberOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Firma un archivo a otro archivo indicando el certificado por el indice en
     * el Keystore
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     */
    @Override
    public String signFileToFileByIndexOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en signFileToFileByIndexOneStep");

        if (isAllowLocalAccessEnabled()) {

            final String sRetValue = a(signFileByIndexOneStep(info), info.getPathFileToReturn(),
                    info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de signFileToFileByIndexOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Permite cofirmar un archivo que contiene una firma indicando el
     * certificado por el indice en el KeyStore.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     * @throws Throwable
     */
    @Override
    public String cosignFileToFileByIndexOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en cosignFileToFileByIndexOneStep");

        if (isAllowLocalAccessEnabled()) {

            final byte[] data = b(info.getPathDocument(), "Choose document with sign");
            info.setDataBytes(data);

            byte[] dataDetached = null;
            if (info.isDetached()) {
                dataDetached = b(info.getPathDataDetached(), "Choose document with detached data");
            }

            info.setDataDetachedBytes(dataDetached);

            final String sRetValue = a(cosignFileByIndex(info), info.getPathFileToReturn(),
                    info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de cosignFileToFileByIndexOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Permite cofirmar un archivo que contiene una firma indicando el
     * certificado por el par issuer / serial number.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     * @throws Throwable
     */
    @Override
    public String cosignFileToFileByIssuerAndSerialNumberOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en cosignFileToFileByIssuerAndSerialNumberOneStep");

        if (isAllowLocalAccessEnabled()) {

            final byte[] data = b(info.getPathDocument(), "Choose document with sign");
            info.setDataBytes(data);

            byte[] dataDetached = null;
            if (info.isDetached()) {
                dataDetached = b(info.getPathDataDetached(), "Choose document with detached data");
            }

            info.setDataDetachedBytes(dataDetached);

            final String sRetValue = a(cosignFileByIssuerAndSerialNumber(info), info.getPathFileToReturn(),
                    info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de cosignFileToFileByIssuerAndSerialNumberOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Genera una firma anidada indicando el indice del certificado en el
     * KeyStore.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     * @throws Throwable
     */
    @Override
    public String addNestedSignFileToFileByIndexOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en addNestedSignFileToFileByIndexOneStep");

        if (isAllowLocalAccessEnabled()) {

            final byte[] data = b(info.getPathDocument(), "Choose document with sign");
            info.setDataBytes(data);

            final String sRetValue = a(addNestedSignFileByIndex(info), info.getPathFileToReturn(),
                    info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de addNestedSignFileToFileByIndexOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Genera una firma anidada indicando el par issuer / serial number.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     */
    @Override
    public String addNestedSignFileToFileByIssuerAndSerialNumberOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en addNestedSignFileToFileByIssuerAndSerialNumberOneStep");

        if (isAllowLocalAccessEnabled()) {

            final byte[] data = b(info.getPathDocument(), "Choose document with sign");
            info.setDataBytes(data);

            final String sRetValue = a(addNestedSignFileByIssuerAndSerialNumber(info),
                    info.getPathFileToReturn(), info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de addNestedSignFileToFileByIssuerAndSerialNumberOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Genera una firma anidada por bloques; delega en
     * addNestedSignFileByBlockByIndexOneStep.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Ruta del archivo firmado
     */
    @Override
    public String addNestedSignFileByBlockByIssuerAndSerialNumberOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando");

        if (isAllowLocalAccessEnabled()) {

            final String sRetValue;

            sRetValue = addNestedSignFileByBlockByIndexOneStep(info);

            q.writeTrace(20, "Saliendo");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Genera una firma anidada por bloques indicando el indice del certificado
     * en el KeyStore.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Ruta del archivo firmado
     */
    @Override
    public String addNestedSignFileByBlockByIndexOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando");

        if (isAllowLocalAccessEnabled()) {

            if (info.getPathDocument() == null || info.getPathDocument().equalsIgnoreCase("undefined")
                    || info.getPathDocument().trim().equalsIgnoreCase("")) {
                info.setPathDocument(getPathFile("Choose document to sign"));
            }

            if (info.getPathFileToReturn() == null || info.getPathFileToReturn().equalsIgnoreCase("undefined")
                    || info.getPathFileToReturn().trim().equalsIgnoreCase("")) {
                if (info.isByBlockAutoTempGeneration()) {
                    q.writeTrace(20, "QUEREMOS QUE SE GUARDE EN UN TEMPORAL SIN PREGUNTARNOS");
                } else {
                    info.setPathFileToReturn(getPathFile("Choose document to save signed document"));
                }
            }

            File inputFile = new File(info.getPathDocument());
            File outPutFile = null;

            if (info.isByBlockAutoTempGeneration()) {
                outPutFile = File.createTempFile("Firmado", "sign");
                outPutFile.deleteOnExit();
                info.setPathFileToReturn(outPutFile.getAbsolutePath());
            } else {
                // Crea el directorio padre del archivo de salida
                final String sPath = info.getPathFileToReturn()
                        .substring(0, info.getPathFileToReturn().replaceAll("/", "\\\\").lastIndexOf("\\"));
                final File pathDirDirectory = new File(sPath);
                pathDirDirectory.mkdirs();
                outPutFile = new File(info.getPathFileToReturn());
            }

            info.setInner(true);

            try {

                Object signedData = null;
                if (info instanceof WSPKCS7SignInfo || info instanceof WSCMSSignInfo || info instanceof WSCADESSignInfo) {
                    signedData = BinarySignByBlockManager.getSignedDataAddNested(info, inputFile);
                } else if (info instanceof WSXMLSignInfo || info instanceof WSXADESSignInfo) {
                    final File dstContentFile = File.createTempFile("detachedcont", "xml");
                    dstContentFile.deleteOnExit();
                    signedData = XMLSignServerByBlock.getSignedDataAddNested(info, inputFile, dstContentFile);

                    if (info instanceof WSXADESSignInfo) {
                        inputFile = dstContentFile;
                    }
                }

                a(inputFile, outPutFile, signedData, info, false);

            } catch (final Throwable t) {

                if (Util.isCanceledOperation(t.getMessage())) {

                    q.writeTrace(20, Util.OPERATION_CANCELED);

                } else {

                    q.writeTrace(10, "Error singnig ByIndex: " + t.getMessage());
                    q.writeTrace(10, TBSException.getStackTrace(t));
                }
            }

            e();

            q.writeTrace(20, "Saliendo de addNestedSignFileByBlockByIndexOneStep");

            return info.getPathFileToReturn();

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Verifica una Firma.
     *
     * @param info Objeto que contiene toda la información para verificar
     * @return Respuesta de la operación
     *
     */
    @Override
    public String[] verifyFileOneStep(final WSVerifyInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en verifyFileOneStep");

        if (isAllowLocalAccessEnabled()) {

            final byte[] data = b(info.getPathOfDataToVerify(), "Choose document with sign");
            byte[] dataDetached = null;
            if (info.getPathOfDetachedData() != null) {
                dataDetached = b(info.getPathOfDetachedData(), "Choose document with detached data");
            }
            info.setDataBytes(data);
            if (dataDetached != null) {
                info.setDetachedDataBytes(dataDetached);
            }

            final String[] sRetValue = verifyFile(info);

            q.writeTrace(20, "Saliendo de verifyFileOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Verifica una Firma por bloques.
     *
     * @param info Objeto que contiene toda la información para verificar
     * @return Respuesta de la operación
     *
     */
    @Override
    public String[] verifyFileByBlockOneStep(final WSVerifyInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en verifyFileByBlockOneStep");

        if (isAllowLocalAccessEnabled()) {

            String[] sRetValue = null;

            if (info.getPathOfDataToVerify() == null || info.getPathOfDataToVerify().equalsIgnoreCase("undefined")
                    || info.getPathOfDataToVerify().trim().equalsIgnoreCase("")) {
                info.setPathOfDataToVerify(getPathFile("Choose document with sign"));
            }

            final File inputFile = new File(info.getPathOfDataToVerify());
            File detachedFile = null;

            if (info.getPathOfDetachedData() != null && !info.getPathOfDetachedData().equalsIgnoreCase("undefined")
                    && !info.getPathOfDetachedData().equals("")) {
                detachedFile = new File(info.getPathOfDetachedData());
            }

            final FileInputStream iStream = new FileInputStream(inputFile);

            final boolean isPkcs7 = (info instanceof WSPKCS7VerifyInfo || info instanceof WSCMSVerifyInfo
                    || info instanceof WSCADESVerifyInfo) ? true : false;
            final boolean isXml = (info instanceof WSXMLVerifyInfo || info instanceof WSXADESVerifyInfo) ? true : false;
            final boolean isPdf = (info instanceof WSPDFVerifyInfo) ? true : false;

            if (isPkcs7) {

                sRetValue = BinarySignByBlockManager.verify(this, info, iStream, detachedFile);

            } else if (isXml) {

                sRetValue = XMLSignServerByBlock.verify(info, info.getPathOfDataToVerify());

            } else if (isPdf) {

                q.writeTrace(20, "Se va a verificar la firma");
                sRetValue = verify(info);
            }

            q.writeTrace(20, "Saliendo de verifyFileByBlockOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Ciphers a file.
     *
     * @param info Objeto que contiene toda la información para cifrar
     * @return Respuesta de la operación
     *
     */
    @Override
    public String cipher_FileToFileOneStep(final WSCipherInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en cipher_FileToFileOneStep");

        if (isAllowLocalAccessEnabled()) {

            info.setDataToCipherBytes(b(info.getPathOfDataToCipher(), "Choose document to cipher"));

            final String sRetValue = a(cipher_File(info), info.getPathFileToReturn(), info.getEncoding(),
                    "Choose document to save ciphered document");

            q.writeTrace(20, "Saliendo de cipher_FileToFileOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

}
