/*
 * Loads a key store file, of the type given by name and through the provider given by provider,
 * and turns its entries into a Vector of StructureCertificates. init must run first: openStore
 * creates the KeyStore, then loadStoreFile opens the file and loadStore chooses a password and
 * loads it. reloadKeyStore later reloads into that same KeyStore object. A password that worked is
 * kept in KSPassword as cifraclave returns it, so later loads skip the prompt. The factory methods
 * hand out ciphers, digests, key generators and signatures bound to the same provider.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.keystore;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.P12KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.util.PasswordCallback;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;

public class P12KeyStore extends AbstractKeyStore
{
    private static Log log = UtilLogs.getLog(P12KeyStore.class);    
    
    /**
     * Opened anew on sourcePath by every loadStoreFile call and passed to KeyStore.load. A reload
     * replaces it rather than reusing it.
     */
    private FileInputStream ksInputStream;//archivo donde se lee el p12 
    /**
     * Path of the store file. It also supplies the prompt title when name is empty, which needs a
     * '.' after the last '/'.
     */
    private String sourcePath;

    private P12KeyStore()
    {
        
    }
    
    /**
     * Only copies settings: no file is opened and no KeyStore is created until init.
     * TokenNotPresentMessage is not set here. A null data throws NullPointerException.
     */
    public P12KeyStore(P12KeyStoreInfo data)
    {
        this.name = data.getName();
        this.provider = data.getProvider();
        this.sourcePath = data.getKeyStoreSourcePath();
        this.KSPassword = data.getKeyStorePassword();
        this.isTryGetKeyWithDefaultPassword = data.isTryGetKeyWithDefaultPassword();
        this.isTryTokenLoginWithDefaultPassword = data.isTryTokenLoginWithDefaultPassword();
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * Realiza la inicializacion del handler creando la estructura de certificados y carga la lista (Vector) con los datos.
     * @return
     *      true: si se puede cargar el Store
     *      false: cualquier otro caso
     */
    @Override
    public boolean init(String pin)
        throws WSKeyStoreException
    {
        try
        {
            log.writeTrace(20, "Inicializando almacén de tipo P12");
            //Carga el almacen
            boolean cargo = false;
            // openStore both creates and loads the store. On false, structCertificate is not
            // replaced, so any list from an earlier load stays.
            cargo = this.openStore();

            if( cargo )
            { 
                //Carga estructuras de certificados                
                log.writeTrace(20, "Cargando estructuras de certificados");
                Enumeration<String> e = this.store.aliases(); //devuelve todos los alias del almacen
                X509Certificate cert;
                StructureCertificates auxStruct;
                this.structCertificate = new Vector<StructureCertificates>();
                while(e.hasMoreElements())
                {
                    String alias = e.nextElement(); //alias que identifica el certificado
                    // getCertificate gives null for an entry without a certificate, and that null
                    // is wrapped as is. An entry with another kind of certificate fails the cast,
                    // and the ClassCastException ends up wrapped in WSKeyStoreException below.
                    cert = (X509Certificate)this.store.getCertificate(alias);// carga el certificado correspondiente al alias
                    
                    auxStruct = new StructureCertificates(cert, null, this);
                    auxStruct.setAux(alias); //le agrega un alias para poder sacarlo sin buscarlo en el p12
                    // Only entries that hold a private key are marked private.
                    if( this.store.isKeyEntry(alias) )
                    {
                        auxStruct.setPrivate(true);
                    }
                    // The inherited needCertLoad decides which entries end up in the list.
                    if( this.needCertLoad(auxStruct) )
                    {
                        this.structCertificate.addElement(auxStruct);
                    }
                }
            }
            else
            {
                log.writeTrace(10, "Error inicializando almacen");
            }
            return cargo;
        }
        catch(Throwable e)
        {
            log.writeTrace(10, "Excepcion lanzada: " + TBSException.getStackTrace(e));
            // Every failure, including a ProviderException passed on by loadStore, reaches the
            // caller as WSKeyStoreException with the original cause. A plain false means only that
            // the load was refused.
            throw new WSKeyStoreException(e.getMessage(), e);
        }
    }  
    
    /**
     * Recarga el almacen de certificados y la lista (Vector) de objetos creados con los datos.
     */
    @Override
    public boolean reloadKeyStore()
        throws WSKeyStoreException
    {
        // The list is emptied before loading, so a reload that returns false or throws leaves no
        // certificates. init, by contrast, keeps the old list when it fails.
        this.structCertificate = new Vector<StructureCertificates>();
        try
        {
            log.writeTrace(20, "Recargando almacen de tipo P12");
            //Carga el almacen
            boolean cargo = this.loadStoreFile();

            // No new KeyStore is created here: loadStoreFile loads into the object made by
            // openStore, so init must have run first.
            if( cargo )
            { 
                //Carga estructuras de certificados                
                log.writeTrace(20, "Recargando estructuras de certificados");
                Enumeration<String> e = this.store.aliases(); //devuelve todos los alias del almacen
                X509Certificate cert;
                StructureCertificates auxStruct;
                while(e.hasMoreElements())
                {
                    String alias = e.nextElement(); //alias que identifica el certificado
                    cert = (X509Certificate)this.store.getCertificate(alias);// carga el certificado correspondiente al alias
                    
                    auxStruct = new StructureCertificates(cert, null, this);
                    auxStruct.setAux(alias); //le agrega un alias para poder sacarlo sin buscarlo en el p12
                    if( this.store.isKeyEntry(alias) )
                    {
                        auxStruct.setPrivate(true);
                    }

                    if( this.needCertLoad(auxStruct) )
                    {
                        this.structCertificate.addElement(auxStruct);
                    }
                }
            }
            else
            {
                log.writeTrace(10, "Error recargando el almacen");
            }
            return cargo;
        }
        catch(Throwable e)
        {
            log.writeTrace(10, "Excepcion lanzada: " + TBSException.getStackTrace(e));
            throw new WSKeyStoreException(e.getMessage(), e);
        } 
    }
    
    /**
     * getInstance runs before the file is touched, so an unknown type or provider throws before
     * anything is opened.
     */
    private boolean openStore() throws NoSuchProviderException,KeyStoreException,FileNotFoundException
    {
        log.writeTrace(20, "Entrando en cargaP12");
        this.store = KeyStore.getInstance(this.name, this.provider);
        boolean cargo = this.loadStoreFile();
        log.writeTrace(20, "slaiendo de cargaP12");
        return cargo;
    }
    
    
    /**
     * Abre el archivo del almacen y lo carga, usando como titulo el nombre del almacen
     * o, si no lo tiene, el nombre del archivo sin extension.
     */
    private boolean loadStoreFile()
        throws FileNotFoundException
    {
        String title;
        String msj = "almacen";
        
        P12KeyStore.log.writeTrace(20, "Entrando en loadP12");
        // The file is opened before the title is worked out. A missing file therefore throws
        // FileNotFoundException even when a password is already stored.
        this.ksInputStream = new FileInputStream(this.sourcePath);
        if(this.name != null && !this.name.equals("")){
            title = this.name;
        }else{
            // Takes the text between the last '/' and the last '.', so "/data/certs/firma.p12"
            // gives "firma". A path with no '.' makes substring throw
            // StringIndexOutOfBoundsException.
            title = this.sourcePath.substring(this.sourcePath.lastIndexOf("/")+1,this.sourcePath.lastIndexOf("."));
        }
        // msj is passed to the password prompt as its message, and is used only when no password
        // is stored.
        boolean cargo = loadStore(title,msj);
        P12KeyStore.log.writeTrace(20, "Saliendo de loadP12");
        return cargo;
    }
    
    private boolean loadStore(String title,String msg)
        throws ProviderException
    {
        try
        {
            log.writeTrace(20, "Entrando en carga");
            char[] clave = null;
            
            // A stored password always wins. The prompt runs only while KSPassword is still null.
            if ( this.KSPassword != null )
            {
                log.writeTrace(20, "Password ya adquirido");
                try
                {
                    // If descifraclave throws, the stored string itself is used as the password.
                    // KSPassword may therefore hold either a plain value or one produced by
                    // cifraclave.
                    clave = descifraclave( this.KSPassword );
                }
                catch(Exception e)
                {
                    clave = this.KSPassword.toCharArray();
                }
            }
            else
            {
                // Asks the UI services for a password, using title and msg. A GiveUpException from
                // here is caught below and reported as false.
                clave = WebSignerCore.objWebSignerUIServicesImplementation.getPasswordFromCallbackHandler(title,msg);
            } 

            try
            {
                this.store.load(this.ksInputStream, clave);
                // A prompted password is saved, in cifraclave form, only after it has opened the
                // store. A wrong password is never kept, and later loads and reloadKeyStore reuse
                // the saved one without asking.
                if( this.KSPassword == null )
                {
                    this.KSPassword = this.cifraclave(clave);
                }
                return true;
            }
            catch (IOException ioe)
            {
                log.writeTrace(10, "Capturada IOException: " + ioe.getMessage());
                // KeyStore.load reports a wrong password or an unreadable file as IOException.
                // This and the next two checked failures return false instead of throwing.
                return false;
            }
            catch (CertificateException ce)
            {
                log.writeTrace(10, "Capturada CertificateException: " + ce.getMessage());
                return false;
            }
            catch (NoSuchAlgorithmException nsae)
            {
                log.writeTrace(10, "Capturada NoSuchAlgorithmException: " + nsae.getMessage());
                return false;
            }
        }
        catch(ProviderException pe)
        {
            log.writeTrace(10, "Capturada ProviderException: " + pe.getMessage());
            // ProviderException is the only failure passed on. It reaches init or reloadKeyStore,
            // which wrap it in WSKeyStoreException.
            throw pe;
        }
        catch(PasswordCallback.GiveUpException ex)
        {
            log.writeTrace(10, "Capturada GiveUpException: " + ex.getMessage());
            return false;
        }
        catch(Throwable e)
        {
            // Any other Throwable, a NullPointerException for example, is logged with its stack
            // trace and treated as a failed load.
            log.writeTrace(10, "Capturada Throwable: " + e.getMessage());
            log.writeTrace(10, TBSException.getStackTrace(e));
            return false;
        }
    }
        
    @Override
    public Cipher getCipher(AlgorithmID algID)
        throws NoSuchAlgorithmException
    {   
        // Bound to this.provider. Unlike getSignatureInstance, there is no retry with another
        // provider.
        return algID.getCipherInstance( this.provider );
    }
    
    @Override
    public KeyGenerator getKeyGeneratorInstance(String algName)
        throws NoSuchAlgorithmException
    {
        // algName is resolved by name through AlgorithmID, and the generator comes from
        // this.provider.
        return AlgorithmID.getAlgOIDByName(algName).getKeyGeneratorInstance( this.provider );
    }
    
    @Override
    public Cipher getRSACipher()
        throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        // RSA in ECB mode with PKCS#1 v1.5 padding from the configured provider. An unknown
        // provider name throws NoSuchProviderException.
        return Cipher.getInstance("RSA/ECB/PKCS1Padding", this.provider);
    }
    
    @Override
    public MessageDigest getMessageDigest(String algOID)
        throws NoSuchAlgorithmException
    {
        // The argument is resolved with getAlgOIDByName, the same lookup getKeyGeneratorInstance
        // uses.
        return AlgorithmID.getAlgOIDByName(algOID).getMessageDigestInstance( this.provider );
    }
    
    @Override
    public Signature getSignature(String baseSignatureAlgOID)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // Util.signatureAlgorithmNameFromOID turns the OID string into an algorithm name before
        // this.provider is asked for it.
        return Signature.getInstance( Util.signatureAlgorithmNameFromOID(baseSignatureAlgOID), this.provider );
    }
    
    @Override
    public Signature getSignatureInstance(String algName)
        throws NoSuchAlgorithmException
    {
        // Defaults to the provider-bound attempt, keeping the fallbacks of the two-argument form.
        return this.getSignatureInstance(algName, false);
    }
    
    @Override
    public Signature getSignatureInstance(String algName, boolean obtainLastSignatureProvider)
        throws NoSuchAlgorithmException
    {
        Signature signature;
        try
        {
            // true skips this.provider, and AlgorithmID chooses without being given a provider.
            if(obtainLastSignatureProvider) //se solicito explicitamente no indicar el proveedor
            {
                signature = AlgorithmID.getAlgOIDByName(algName).getSignatureInstance();
            }
            else
            {
                signature = AlgorithmID.getAlgOIDByName(algName).getSignatureInstance( this.provider );
            }            
        }
        catch(Exception ex)
        {
            // Si se produce un error al crear la instancia se intenta sin indicar proveedor
            P12KeyStore.log.writeTrace(10,"No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
            // This retry sits outside the try, so if it fails, its exception goes straight to the
            // caller.
            signature = AlgorithmID.getAlgOIDByName(algName).getSignatureInstance();
        }    
        // A null from either branch gets one more attempt without a provider. When
        // obtainLastSignatureProvider is true, that repeats the same call.
        if(signature == null)
        {
            // Si no se obtuvo la instancia se intenta sin indicar proveedor
            P12KeyStore.log.writeTrace(10,"No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
            signature = AlgorithmID.getAlgOIDByName(algName).getSignatureInstance();

        }    
        // Can still be null if every attempt returned null, so callers should check.
        return signature;
    } 
}
