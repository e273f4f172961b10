/*
 * Lazily creates and caches a single UI services implementation, chosen by a class name passed at
 * call time.
 */
package com.quarenia.asf.websigner64.bl.core;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.services.iface.WebSignerUIServicesIface;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

public class WebSignerUIServicesHolder {
	
	private static Log log = UtilLogs.getLog(WebSignerUIServicesHolder.class);
	
	private static WebSignerUIServicesIface uiServicesImpl = null;
	 
	public static WebSignerUIServicesIface getUIServicesImpl(String className)
	{
		try {
			// The name only matters until creation succeeds: after that, every call returns the
			// cached instance whatever className is passed. A failed attempt leaves null and is
			// retried on the next call.
			if (uiServicesImpl == null) {
				uiServicesImpl = (WebSignerUIServicesIface) (Class.forName(className)).newInstance();
			}
		}
		catch (InstantiationException e){
			log.writeTrace(20, TBSException.getStackTrace(e));
		}
		catch (IllegalAccessException e){
			log.writeTrace(20, TBSException.getStackTrace(e));
		}
		catch (ClassNotFoundException e){
			log.writeTrace(20, TBSException.getStackTrace(e));
		}
		return uiServicesImpl;
	}	
}
