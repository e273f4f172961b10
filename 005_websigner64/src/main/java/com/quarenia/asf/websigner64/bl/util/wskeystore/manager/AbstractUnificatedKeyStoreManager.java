/*
 * Shared base for managers that bundle several store managers behind one browser. Subclasses fill
 * StoreManagers in their constructors, and callers read it through getStoreManagers. Modules keeps
 * a lazily created table of KeyStoreInfo entries by identifier. Static helpers prepare an
 * alternative NSS profile directory by copying the .db files there and repointing
 * WebSignerCore.NSSProfileDir, and load native libraries by full path.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.AbstractKeyStore;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

public abstract class AbstractUnificatedKeyStoreManager
{
	private static Log log = UtilLogs.getLog(AbstractUnificatedKeyStoreManager.class);
	
	// Modulos registrados (KeyStoreInfo por identificador)
	protected Hashtable Modules;
	
	// Managers de los almacenes disponibles
	protected AbstractKeyStoreManager[] StoreManagers;
	
	public AbstractUnificatedKeyStoreManager()
	{
		super();
	}

	/**
	 * Returns the array field itself, not a copy; it is null until a subclass constructor assigns
	 * it.
	 */
	public AbstractKeyStoreManager[] getStoreManagers()
	{
		return StoreManagers;
	}
	
	public Hashtable getModules()
	{
		return Modules;
	}
	
	public void setModules(Hashtable Modules)
	{
		this.Modules = Modules;
	}
	
	/**
	 * Creates the table on first use. A repeated module_id replaces the earlier entry, and a null
	 * id or value makes Hashtable throw NullPointerException.
	 */
	public void addModule(String module_id, KeyStoreInfo ksi)
	{
		if(Modules == null)
		{
			Modules = new Hashtable();
			Modules.put(module_id, ksi);
		}
		else
		{
			Modules.put(module_id, ksi);
		}
	}
	
	public void removeModule(String module_id)
	{
		if(Modules != null)
		{
			Modules.remove(module_id);
		}
	}
	
	public int getModulesSize()
	{
		if(Modules == null)
		{
			return 0;
		}
		else
		{
			return Modules.size();
		}
	}
	
	public abstract void prepareInfo() throws WSKeyStoreException;
	public abstract String loadNSS()  ;
	public abstract String createPKCS11NSSConfigFile();
	public abstract void initExternalToken(String module, String PKCS11CfgFile);
	public abstract void initInternalToken() throws WSKeyStoreException;

	/**
	 * Recurses into subdirectories but deletes only files, so the directory tree, including the
	 * given directory, is left behind empty. Delete results are not checked.
	 */
	static public void deleteDirectoryContent(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectoryContent(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
	}
	
	public void callLoadForLib(String path, String library)
	{
		try
		{
			// Joins with a forward slash: path "/opt/lib" and library "libx.so" give
			// "/opt/lib/libx.so", the absolute name System.load needs.
			String fullPath = path + "/" + library;
			System.load(fullPath);
			
		}
		catch(Throwable e)
		{
			// Any Throwable, including link errors, is only logged, so the caller cannot tell
			// whether the library loaded.
			log.writeTrace(10, "Error cargando libreria (" + library + "): " + e.getMessage());
		}
	}
	
		
	public static void evaluateAndSetConfigDir(){
		log.writeTrace(20,"Entrando en evaluateAndSetConfigDir" );
		
		try
		{
			if(Util.invalidPath(WebSignerCore.NSSProfileDir)) {
				// The alternative folder is prepared only once; later calls reuse it without
				// emptying it.
				if(WebSignerCore.alternativeProfileDir == null){
					WebSignerCore.alternativeProfileDir = new String(WebSignerCore.WEBSIGNER_ALTERNATIVE_USER_HOME + File.separator + "profile");
					File alternativeFolder = new File(WebSignerCore.alternativeProfileDir);
					// An existing folder is emptied first, but it still exists afterwards, so
					// mkdirs runs only when the folder was missing.
					if(alternativeFolder.exists()){
						log.writeTrace(20,"Eliminando perfiles de la carpeta profile alternativa.");
						AbstractUnificatedKeyStoreManager.deleteDirectoryContent(alternativeFolder);
					}
						
					if(!alternativeFolder.exists()){
						log.writeTrace(20,"Creando directorio de perfiles alternativa."  );
						alternativeFolder.mkdirs();
					}
				}
					
				File parentFolder = new File(WebSignerCore.NSSProfileDir);
				String filenames[] = parentFolder.list();
				// Only names ending in ".db" are copied: from a.db, b.db and c.txt, the two .db
				// files go across.
				for (int i = 0; i < filenames.length; i++) {
					if (filenames[i].endsWith(".db")) {
						AbstractKeyStore.copyFile(new File(WebSignerCore.NSSProfileDir + File.separator + filenames[i]),
								new File(WebSignerCore.alternativeProfileDir + File.separator + filenames[i]));
					}
				}
				// Reached only after every copy succeeded; an IOException skips this line and
				// leaves the old directory in place.
				WebSignerCore.NSSProfileDir = WebSignerCore.alternativeProfileDir;
			}
		} catch (IOException e) {
			log.writeTrace(10, "Error copiando perfil a carpeta alternativa: " + TBSException.getStackTrace(e));
			log.writeTrace(10,"Saliendo de evaluateAndSetConfigDir" );
			return;
		}
		log.writeTrace(20,"Saliendo de evaluateAndSetConfigDir" );
		
	}
}
