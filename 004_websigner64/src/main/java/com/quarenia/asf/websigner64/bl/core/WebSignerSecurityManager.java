package com.quarenia.asf.websigner64.bl.core;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.common.SecurityEventResponse;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Decides per host whether an operation may proceed, asking the user through the UI dialogs.
 * Answers the user asks to remember stay in static collections, keyed by the host WebSignerCore
 * reports.
 */
public class WebSignerSecurityManager
{
	private static Log log = UtilLogs.getLog(WebSignerSecurityManager.class);

	private static Set certificateStoreAllowedHosts = new HashSet();
	private static Set certificateStoreRejectedHosts = new HashSet();

	/**
	 * Verifica si el host esta en la lista blanca para acceso al almacen de certificados
	 */
	public static boolean checkCertificateStoreAccessPrivilege()
	{

		// Outside safe mode every check grants access, shows no dialog and records nothing.
		if (!WebSignerCore.getInstance().isSafeMode()){
			return true;
		}

		boolean returnValue = false;

		log.writeTrace(20, "Entrando");

		// The rejected list is checked before the allowed one, so a remembered denial wins if a
		// host ever appears in both.
		String strHost = WebSignerCore.getInstance().getWebSignerHost();

		//Se verifica que el host no este en la lista rechazada o en la permitida
		if (!certificateStoreRejectedHosts.isEmpty() && certificateStoreRejectedHosts.contains(strHost)){
			return false;

		}else if (!certificateStoreAllowedHosts.isEmpty() && certificateStoreAllowedHosts.contains(strHost)){

			return true;

		}else{

			// Only answers marked to remember are stored. Any other answer shows the dialog again
			// on the next call.
			log.writeTrace(20, "No esta en ninguna lista. Se lanza el dialog");

			//No se encuentra en la lista de confianza

			SecurityEventResponse objSecurityEventResponse = WebSignerCore.objWebSignerUIServicesImplementation.launchCertificateStoreAccessEvent(strHost);

			//Verifica si es permitido
			if (objSecurityEventResponse.acepted()){

				//Si la opción es para recordar, la agrega a la lista de confianza
				if (objSecurityEventResponse.remember())
					certificateStoreAllowedHosts.add(strHost);

			}else{

				//Si no es permitido, lo agrega a la lista de no permitidos si es que se debe recordar la respuesta
				if (objSecurityEventResponse.remember()){

					certificateStoreRejectedHosts.add(strHost);

				}
			}

			returnValue = objSecurityEventResponse.acepted();
		}

		return returnValue;
	}


	/**
	 * Maps each host to a Set of canonical directory strings from getDirectory. Read and write
	 * decisions are kept in separate maps.
	 */
	static public HashMap readFileAllowed = new HashMap();
	static public HashMap readFileRejected = new HashMap();

	/**
	 * Verifica si el host esta en la lista blanca para realizarse lectura de ficheros
	 */
	public static boolean checkReadFilePrivilege(String strReadPath)
	{

		if (!WebSignerCore.getInstance().isSafeMode()){

        	return true;
        }

		boolean returnValue = false;

		log.writeTrace(20, "Entrando");

		//Extrae de la ruta solo el directorio
		strReadPath = getDirectory(strReadPath);

		String strHost = WebSignerCore.getInstance().getWebSignerHost();

    	log.writeTrace(20, "Host: " + strHost + " Path: " + strReadPath);

		// Decisions are remembered per directory. A grant covers every file directly in that
		// directory, but not its subdirectories, because paths are compared as exact strings.
		Set setPaths;

		//Se verifica que el host no este en la lista rechazada o en la permitida
		if (!readFileRejected.isEmpty() && readFileRejected.containsKey(strHost)){

			setPaths =(Set)readFileRejected.get(strHost);

			if (setPaths != null && setPaths.contains(strReadPath)){

				return false;

			}
		}

		if (!readFileAllowed.isEmpty() && readFileAllowed.containsKey(strHost)){

			setPaths =(Set)readFileAllowed.get(strHost);

			if (setPaths != null && setPaths.contains(strReadPath)){

				return true;

			}
		}

		log.writeTrace(20, "No esta en ninguna lista. Se lanza el dialog");

		//No se encuentra en la lista de confianza
		SecurityEventResponse objSecurityEventResponse = WebSignerCore.objWebSignerUIServicesImplementation.launchReadFileEvent(strHost, strReadPath);

		//Verifica si es permitido
		if (objSecurityEventResponse.acepted()){

			//Si la opción es para recordar, la agrega a la lista de confianza
			if (objSecurityEventResponse.remember()){
		
				// The host's set is created with its first remembered path, and later answers for
				// that host are added to it.
				if (readFileAllowed.containsKey(strHost)){

					setPaths = (Set)readFileAllowed.get(strHost);
					setPaths.add(strReadPath);

				}else{

					setPaths = new HashSet();
					setPaths.add(strReadPath);
					readFileAllowed.put(strHost, setPaths);
				}
			}
		}else{

			//Si no es permitido, lo agrega a la lista de no permitidos si es que se debe recordar la respuesta
			if (objSecurityEventResponse.remember()){

				if (readFileRejected.containsKey(strHost)){

					setPaths = (Set)readFileRejected.get(strHost);
					setPaths.add(strReadPath);

				}else{

					setPaths = new HashSet();
					setPaths.add(strReadPath);
					readFileRejected.put(strHost, setPaths);
				}
			}
		}

		return objSecurityEventResponse.acepted();

	}

	static public HashMap writeFileAllowed = new HashMap();
	static public HashMap writeFileRejected = new HashMap();

	/**
	 * Verifica si el host esta en la lista blanca para realizarse escritura de ficheros
	 */
	public static boolean checkWriteFilePrivilege(String strWritePath)
	{
		if (!WebSignerCore.getInstance().isSafeMode()){

        	return true;
        }

		log.writeTrace(20, "Entrando");

		String strHost = WebSignerCore.getInstance().getWebSignerHost();

    	// Unlike the read check, this trace shows the path before it is reduced to its directory.
    	log.writeTrace(20, "Host: " + strHost + " Path: " + strWritePath);

		//Extrae de la ruta solo el directorio
		strWritePath = getDirectory(strWritePath);

		Set setPaths;

		//Se verifica que el host no este en la lista rechazada o en la permitida
		if (!writeFileRejected.isEmpty() && writeFileRejected.containsKey(strHost)){

			setPaths =(Set)writeFileRejected.get(strHost);

			if (setPaths != null && setPaths.contains(strWritePath)){

				return false;

			}

		}

		if (!writeFileAllowed.isEmpty() && writeFileAllowed.containsKey(strHost)){

			setPaths =(Set)writeFileAllowed.get(strHost);

			if (setPaths != null && setPaths.contains(strWritePath)){

				return true;
			}
		}

		//No se encuentra en la lista de confianza
		SecurityEventResponse objSecurityEventResponse = WebSignerCore.objWebSignerUIServicesImplementation.launchWriteFileEvent(strHost, strWritePath);

		//Verifica si es permitido
		if (objSecurityEventResponse.acepted()){

			//Si la opción es para recordar, la agrega a la lista de confianza
			if (objSecurityEventResponse.remember()){

				if (writeFileAllowed.containsKey(strHost)){

					setPaths = (Set)writeFileAllowed.get(strHost);
					setPaths.add(strWritePath);

				}else{

					setPaths = new HashSet();
					setPaths.add(strWritePath);
					writeFileAllowed.put(strHost, setPaths);
				}
			}
		}else{

			//Si no es permitido, lo agrega a la lista de no permitidos si es que se debe recordar la respuesta
			if (objSecurityEventResponse.remember()){

				if (writeFileRejected.containsKey(strHost)){

					setPaths = (Set)writeFileRejected.get(strHost);
					setPaths.add(strWritePath);

				}else{

					setPaths = new HashSet();
					setPaths.add(strWritePath);
					writeFileRejected.put(strHost, setPaths);
				}
			}
		}

		return objSecurityEventResponse.acepted();
	}

	/**
	 * Obtiene el directorio canonico que contiene la ruta indicada
	 */
	private static String getDirectory(String strPath)
	{
		try {
			File objFile = new File(strPath).getCanonicalFile();
			String strParent = objFile.getParent();
			return (strParent != null) ? strParent : objFile.getPath();
		} catch (IOException exc) {
			return new File(strPath).getAbsolutePath();
		}
	}

	/**
	 * Maps each host to a Set of operation names. The certificate is not part of the key.
	 */
	static public HashMap certificateOperationAllowed = new HashMap();
	static public HashMap certificateOperationRejected = new HashMap();

	/**
	 * Verifica si el host esta en la lista blanca para realizarse operaciones con certificados
	 * @param strOperation Tipo de operacion
	 * @param strCertificate Certificado asociado a la operación
	 */
	public static boolean checkCertificateOperationPrivilege(String strOperation, String strCertificate)
	{

		if (!WebSignerCore.getInstance().isSafeMode()){

        	return true;
        }

		boolean returnValue = false;

		log.writeTrace(20, "Entrando");

		String strHost = WebSignerCore.getInstance().getWebSignerHost();

		Set setPaths;

		//Se verifica que el host no este en la lista rechazada o en la permitida
		if (!certificateOperationRejected.isEmpty() && certificateOperationRejected.containsKey(strHost)){

			setPaths =(Set)certificateOperationRejected.get(strHost);

			if (setPaths != null && setPaths.contains(strOperation)){

				return false;

			}

		}

		if (!certificateOperationAllowed.isEmpty() && certificateOperationAllowed.containsKey(strHost)){

			setPaths =(Set)certificateOperationAllowed.get(strHost);

			if (setPaths != null && setPaths.contains(strOperation)){

				return true;
			}
		}

		// The dialog is shown for one certificate, but the remembered answer is stored by
		// operation only. It then applies to that operation with any certificate for this host.
		log.writeTrace(20, "No esta en ninguna lista. Se lanza el dialog");

		//No se encuentra en la lista de confianza
		SecurityEventResponse objSecurityEventResponse = WebSignerCore.objWebSignerUIServicesImplementation.launchCertificateOperationEvent(strHost, strCertificate);

		//Verifica si es permitido
		if (objSecurityEventResponse.acepted()){

			//Si la opción es para recordar, la agrega a la lista de confianza
			if (objSecurityEventResponse.remember()){

				if (certificateOperationAllowed.containsKey(strHost)){

					setPaths = (Set)certificateOperationAllowed.get(strHost);
					setPaths.add(strOperation);

				}else{

					setPaths = new HashSet();
					setPaths.add(strOperation);
					certificateOperationAllowed.put(strHost, setPaths);
				}
			}
		}else{

			//Si no es permitido, lo agrega a la lista de no permitidos si es que se debe recordar la respuesta
			if (objSecurityEventResponse.remember()){

				if (certificateOperationRejected.containsKey(strHost)){

					setPaths = (Set)certificateOperationRejected.get(strHost);
					setPaths.add(strOperation);

				}else{

					setPaths = new HashSet();
					setPaths.add(strOperation);
					certificateOperationRejected.put(strHost, setPaths);
				}
			}
		}

		returnValue = objSecurityEventResponse.acepted();

		return returnValue;

	}
}
