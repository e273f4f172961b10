/*
 * Reads the macOS Keychain through the "Apple" provider's "KeychainStore" keystore and wraps each
 * alias's certificate in a StructureCertificates entry. An entry is marked private when a key is
 * found, and entries accepted by needCertLoad are kept in the inherited structCertificate vector.
 * When PKCS#11 is enabled, each configured library is registered as a SunPKCS11 provider through
 * loadPkcs11Store, and its certificates are read through a PKCS11KeyStore and appended to the same
 * vector. init and reloadKeyStore both rebuild that vector; init also probes keys with passwords,
 * while reload passes "ALL" as filter. The remaining methods build Cipher, KeyGenerator,
 * MessageDigest and Signature objects bound to the inherited provider field.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.keystore;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.PKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.util.SunPKCS11Configurator;
import com.quarenia.asf.websigner64.services.util.Constants;

import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import sun.security.pkcs11.SunPKCS11;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;

/**
 * Identifica el almacen que utiliza el SO MacOS y obtiene sus certificados.
 * <p/>
 * Responsabilidades
 * -----------------
 * 1. Se carga el proveedor y se obtienen todos los certificados del SO utilizando
 * los proveedores correspondientes.
 * 2. Se cargan los modulos PKCS11 indicados y se obtienen sus certificados.
 *
 */
public class MacOSKeyStore extends AbstractKeyStore {
  /**
   * Shared by every instance; this class traces progress at level 20 and failures at level 10.
   */
  private static Log logger = UtilLogs.getLog(MacOSKeyStore.class);
  /**
   * Indica si habra que intentar cargar un driver PKCS11.
   */
  private boolean pkcs11Enabled;
  /**
   * Nombre del driver PKCS11.
   */
  private String pkcs11Name[];
  /**
   * Path del archivo PKCS11.
   */
  private String pkcs11LibPath[];
  /**
   * Permite cargar el Almacen PKCS11
   */
  private PKCS11KeyStore pkcs11KeyStore;

  /**
   * PKCS#11 stays disabled, so init and reloadKeyStore only read the Keychain.
   */
  public MacOSKeyStore() {
    this.pkcs11Enabled = false;
    this.pkcs11Name = null;
    this.pkcs11LibPath = null;
    logger.writeTrace(20, "No se ha especificado modulo pkcs11 en almacen MacOS");
  }

  /**
   * The two arrays are read in parallel by init and reloadKeyStore: index i of each describes one
   * module, and the loops run over pkcs11LibPath's length. A shorter or null pkcs11Name makes that
   * module's load throw inside the per-module catch, so it is only logged as not loaded.
   */
  public MacOSKeyStore(boolean pkcs11Enabled, String[] pkcs11Name, String[] pkcs11LibPath) {
    this.pkcs11Enabled = pkcs11Enabled;
    this.pkcs11Name = pkcs11Name;
    this.pkcs11LibPath = pkcs11LibPath;
    if (this.pkcs11Enabled) {
      logger.writeTrace(20, "Se ha especificado modulo pkcs11 en almacen MacOS");
      logger.writeTrace(20, "pkcs11Name = " + this.pkcs11Name);
      logger.writeTrace(20, "pkcs11LibPath = " + this.pkcs11LibPath);
    } else {
      logger.writeTrace(20, "No se ha especificado modulo pkcs11 en almacen MacOS");
    }
  }

  /**
   * Inicializa el KeyStore.
   *
   * @param certFilter OID que usara como filtro (puede ser null o vacio)
   * @return true si ha cargado bien. False en caso contrario.
   * @throws WSKeyStoreException Lanzada si ocurre algun error inicializando.
   */
  @Override
  public boolean init(String certFilter) throws WSKeyStoreException {
    // The outer catch turns every Throwable, including the operating-system check below, into a
    // new WSKeyStoreException carrying the original message and cause.
    try {
      logger.writeTrace(20, "Inicializando almacen de tipo MacOS");
      String soName = Constants.getOS();
      boolean resultado = false;
      // Keychain access is only attempted when Constants.getOS() reports "MAC_OS".
      if (!soName.equals("MAC_OS")) {
        throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
      }
      // openKeychain replaces the inherited store; when it returns false, structCertificate is
      // left as it was and init returns false.
      resultado = openKeychain();
      if (resultado) {
        logger.writeTrace(20, "Cargando estructuras de certificados");
        Enumeration e = store.aliases();
        StructureCertificates estructuraCert = null;
        String aux = "";
        Key privada;

        X509Certificate cert = null;
        // A new vector on each call, so repeated init calls do not duplicate entries; PKCS#11
        // certificates are appended to this same vector further down.
        structCertificate = new Vector<StructureCertificates>();
        while (e.hasMoreElements()) {
          aux = (String) e.nextElement();
          cert = (X509Certificate) store.getCertificate(aux);
          estructuraCert = new StructureCertificates(cert, null, this);
          estructuraCert.setAux(aux);

          // isKeyEntry alone is enough to mark the entry private; the getKey probes below can also
          // mark it.
          if (store.isKeyEntry(aux)) {
            estructuraCert.setPrivate(true);
          }
          logger.writeTrace(20, "Tratamos de encontrar key para " + aux);
          // Passwords are tried in order "-", empty, then null, and the first non-null key marks
          // the entry private. If getKey throws rather than returning null, the exception leaves
          // the loop and init fails through the outer catch.
          if ((privada = store.getKey(aux, "-".toCharArray())) != null) {
            logger.writeTrace(20, "key para " + aux + " != null");
            estructuraCert.setPrivate(true);
          } else if ((privada = store.getKey(aux, "".toCharArray())) != null) {
            logger.writeTrace(20, "key para " + aux + " != null");
            estructuraCert.setPrivate(true);
          } else if ((privada = store.getKey(aux, null)) != null) {
            logger.writeTrace(20, "key para " + aux + " != null");
            estructuraCert.setPrivate(true);
          } else {
            logger.writeTrace(20, "key para " + aux + " == null");
          }
          // needCertLoad, inherited, decides inclusion; rejected entries are dropped, not kept
          // aside.
          if (needCertLoad(estructuraCert)) {
            structCertificate.addElement(estructuraCert);
          }
        }
        logger.writeTrace(20, "Almacen cargado");
        // Each module is loaded in its own try, so one failing library does not stop the rest or
        // change the result.
        if (this.pkcs11Enabled && pkcs11LibPath != null) {
          for (int i = 0; i < pkcs11LibPath.length; i++) {
            try {
              logger.writeTrace(20, "Inicializando almacen de tipo PKCS11: " + pkcs11Name);
              loadPkcs11Store(certFilter, pkcs11Name[i], pkcs11LibPath[i]);
              // loadPkcs11Store always returns false, so its result is ignored and the
              // certificates come from the pkcs11KeyStore field it assigns.
              Vector pkcs11Certs = pkcs11KeyStore.getAllCertificates();
              for (int j = 0; j < pkcs11Certs.size(); j++) {
                estructuraCert = (StructureCertificates) pkcs11Certs.get(j);
                if (needCertLoad(estructuraCert)) {
                  structCertificate.addElement(estructuraCert);
                }
              }
              logger.writeTrace(20, "Almacen PKCS11 cargado");
            } catch (Throwable ex) {
              logger.writeTrace(20, "Almacen PKCS11 no cargado");
            }
          }
        }
      } else {
        logger.writeTrace(10, "Error inicializando almacen");
        resultado = false;
      }

      // True whenever the Keychain loaded, whatever happened with the PKCS#11 modules.
      return resultado;
    } catch (Throwable ex) {
      logger.writeTrace(10, "Excepcion lanzada: " + TBSException.getStackTrace(ex));
      throw new WSKeyStoreException(ex.getMessage(), ex);
    }
  }

  /**
   * Permite recargar el KeyStore.
   *
   * @return true si ha cargado bien. False en caso contrario.
   * @throws WSKeyStoreException Lanzada si ocurre algun error inicializando.
   */
  @Override
  public boolean reloadKeyStore() throws WSKeyStoreException {
    String soName = null;
    boolean resultado = false;
    Enumeration e = null;
    StructureCertificates estructuraCert = null;
    String aux = "";

    X509Certificate cert = null;
    // Unlike init, the vector is replaced before the operating-system check, so a failed reload
    // leaves an empty list instead of the previous one.
    structCertificate = new Vector<StructureCertificates>();

    try {
      soName = Constants.getOS();
      if (!soName.equals("MAC_OS")) {
        throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
      }
      resultado = openKeychain();
      if (resultado) {
        logger.writeTrace(20, "Recargando estructuras de certificados");

        e = store.aliases();

        while (e.hasMoreElements()) {
          aux = (String) e.nextElement();
          cert = (X509Certificate) store.getCertificate(aux);
          estructuraCert = new StructureCertificates(cert, null, this);

          estructuraCert.setAux(aux);

          // Only isKeyEntry decides the private flag here; no getKey probing is done on reload.
          if (store.isKeyEntry(aux)) {
            estructuraCert.setPrivate(true);
          }

          if (needCertLoad(estructuraCert)) {
            structCertificate.addElement(estructuraCert);
          }
        }
        logger.writeTrace(20, "Almacen cargado");

        if (this.pkcs11Enabled && pkcs11LibPath != null) {
          // The progress window is taken off always-on-top before modules are loaded; this method
          // does not set it back.
          WebSignerCore.objWebSignerUIServicesImplementation.setProgressFrameAlwaysOnTop(false);
          for (int i = 0; i < pkcs11LibPath.length; i++) {
            try {
              logger.writeTrace(20, "Inicializando almacen de tipo PKCS11: " + pkcs11Name);

              // reloadKeyStore has no filter parameter, so every module is initialised with "ALL".
              loadPkcs11Store("ALL", pkcs11Name[i], pkcs11LibPath[i]);
              Vector pkcs11Certs = pkcs11KeyStore.getAllCertificates();
              for (int j = 0; j < pkcs11Certs.size(); j++) {
                estructuraCert = (StructureCertificates) pkcs11Certs.get(j);
                if (needCertLoad(estructuraCert)) {
                  structCertificate.addElement(estructuraCert);
                }
              }
              logger.writeTrace(20, "Almacen PKCS11 cargado");
            } catch (Throwable ex) {
              logger.writeTrace(20, "Almacen PKCS11 no cargado");
            }
          }
        }

      } else {
        logger.writeTrace(10, "Error recargando el almacen");
        resultado = false;
      }

      return resultado;
    } catch (Throwable ex) {
      logger.writeTrace(10, "Excepcion lanzada: " + TBSException.getStackTrace(ex));
      throw new WSKeyStoreException(ex.getMessage(), ex);
    }
  }

  /**
   * Crea el fichero de configuracion PKCS11.
   *
   * @param name    Nombre del proveedor PKCS11.
   * @param library Path de la libreria.
   * @return Configuracion PKCS11.
   */
  public String createPKCS11ConfigFile(String name, String library) {
    // Builds two CRLF-terminated lines with the values inserted as given, e.g. name "X" and
    // library "/lib/x.dylib" give "name=X\r\nlibrary=/lib/x.dylib\r\n".
    StringBuilder configuracion = new StringBuilder("name=" + name + "\r\n");
    configuracion.append("library=").append(library).append("\r\n");
    return configuracion.toString();
  }

  /**
   * Carga un almacen PKCS11 con el proveedor SunPKCS11.
   *
   * @param certFilter Descripcion filtro de certificados.
   * @param name       Nombre del proveedor PKCS11.
   * @param library    Path de la libreria.
   * @return siempre false.
   */
  private boolean loadPkcs11Store(String certFilter, String name, String library) {
    // Any error from building the configuration, creating or registering the provider, or
    // initialising the PKCS11KeyStore is only logged; the method returns false in every case.
    logger.writeTrace(20, "Entrando en cargaIzenpe");
    try {
      String config = createPKCS11ConfigFile(name, library);
      // getBytes uses the platform default charset to turn the configuration into the stream
      // SunPKCS11Configurator reads.
      ByteArrayInputStream bin = new ByteArrayInputStream(config.getBytes());
      logger.writeTrace(20, "Cargando proveedor: \n" + config);
      //crea el proveedor PKCS11 para la libreria indicada
      AuthProvider provider = SunPKCS11Configurator.configure(bin);

      //registra el proveedor
      Security.addProvider(provider);

      // The new PKCS11KeyStore gets the registered provider's name and the module name. The field
      // is overwritten on each call, so after the loops it holds the keystore of the last module
      // processed.
      PKCS11KeyStoreInfo pkcs11Info = new PKCS11KeyStoreInfo();
      pkcs11Info.setProvider(provider.getName());
      pkcs11Info.setName(name);
      // The field is assigned before init runs, so if init throws the field still holds this new,
      // uninitialised instance.
      pkcs11KeyStore = new PKCS11KeyStore(pkcs11Info);
      pkcs11KeyStore.init(certFilter);
    } catch (Throwable ex) {
      logger.writeTrace(10, " " + ex.getMessage());
    }
    logger.writeTrace(20, "Saliendo de cargaIzenpe");
    return false;
  }

  /**
   * Carga el keychain de MacOS
   *
   * @return true en caso de haber cargado todo correctamente, false en caso de haberse
   * producido algun error.
   */
  private boolean openKeychain() {
    logger.writeTrace(20, "Entrando en cargaMacOS");
    boolean resultado = true;
    try {
      // getInstance throws when the "Apple" provider or its KeychainStore type is missing; the
      // catch turns that into a false result.
      store = KeyStore.getInstance("KeychainStore", "Apple");
      resultado = loadKeychain();
    } catch (Throwable ex) {
      logger.writeTrace(10, " " + ex.getMessage());
      resultado = false;
    }

    logger.writeTrace(20, "Saliendo de cargaMacOS");
    return resultado;
  }

  /**
   * Carga keychain
   */
  private boolean loadKeychain() {
    logger.writeTrace(20, "Entrando en loadMacOS");
    boolean resultado = false;
    try {
      // No stream or password is supplied; the keystore provider reads its contents on its own.
      store.load(null, null);
      resultado = true;
    } catch (Throwable ex) {
      logger.writeTrace(10, " " + ex.getMessage());
      resultado = false;
    }

    logger.writeTrace(20, "Saliendo de loadMacOS");
    return resultado;
  }

  @Override
  public Cipher getCipher(AlgorithmID algorithmID) throws NoSuchAlgorithmException {
    // Every factory here uses the inherited provider field, which this class never assigns.
    Cipher cipher = algorithmID.getCipherInstance(this.provider);
    return cipher;
  }

  @Override
  public KeyGenerator getKeyGeneratorInstance(String keyAlg) throws NoSuchAlgorithmException {
    KeyGenerator keyGen = null;
    keyGen = AlgorithmID.getAlgOIDByName(keyAlg).getKeyGeneratorInstance(this.provider);
    return keyGen;
  }

  @Override
  public Cipher getRSACipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    // The transformation is fixed to RSA with ECB mode and PKCS#1 v1.5 padding, whatever key or
    // algorithm the caller uses.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", this.provider);
    return cipher;
  }

  @Override
  public MessageDigest getMessageDigest(String digestAlgorithmIdName) throws NoSuchAlgorithmException {
    AlgorithmID digestAlgorithmID = AlgorithmID.getAlgOIDByName(digestAlgorithmIdName);
    return digestAlgorithmID.getMessageDigestInstance(this.provider);
  }

  @Override
  public Signature getSignature(String signatureAlgorithmIdName) throws NoSuchAlgorithmException, NoSuchProviderException {
    // The OID-style name is first mapped to a JCA algorithm name through Util before the provider
    // lookup.
    String signatureAlgorithmName = Util.signatureAlgorithmNameFromOID(signatureAlgorithmIdName);
    Signature signature = Signature.getInstance(signatureAlgorithmName, this.provider);
    return signature;
  }

  @Override
  public Signature getSignatureInstance(String keyAlg) throws NoSuchAlgorithmException {
    // Same as calling the two-argument form with isPSS false.
    return getSignatureInstance(keyAlg, false);
  }

  @Override
  public Signature getSignatureInstance(String keyAlg, boolean isPSS) throws NoSuchAlgorithmException {
    Signature signature = null;
    try {
      // PSS signatures always use the AlgorithmID overload without a provider; other algorithms
      // try the bound provider first.
      if (isPSS) {
        signature = AlgorithmID.getAlgOIDByName(keyAlg).getSignatureInstance();
      } else {
        signature = AlgorithmID.getAlgOIDByName(keyAlg).getSignatureInstance(this.provider);
      }
    } catch (Exception e) {
      logger.writeTrace(10, "No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
      signature = AlgorithmID.getAlgOIDByName(keyAlg).getSignatureInstance();
    }
    if (signature == null) {
      logger.writeTrace(10, "No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
      signature = AlgorithmID.getAlgOIDByName(keyAlg).getSignatureInstance();
    }
    return signature;
  }
}
