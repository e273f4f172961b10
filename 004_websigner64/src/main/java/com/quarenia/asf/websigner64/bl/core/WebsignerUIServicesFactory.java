/*
 * Supplies one shared UI services implementation, created by reflection from the class name given
 * on the first successful call.
 */
package com.quarenia.asf.websigner64.bl.core;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.services.iface.WebSignerUIServicesIface;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

public class WebsignerUIServicesFactory {

	static Log log=UtilLogs.getLog(WebsignerUIServicesFactory.class);

	private static WebSignerUIServicesIface objWebSignerImplIface=null;

	public static WebSignerUIServicesIface getWebSignerImplIface(String className)
	{
		try {
			// Once the field is set, the className argument is ignored. If creation fails, the
			// exception is logged, null is returned, and the next call tries again with its own
			// name.
			if (objWebSignerImplIface == null) {
				objWebSignerImplIface=(WebSignerUIServicesIface) (Class.forName(className)).newInstance();
			}
		}
		catch (InstantiationException exc){	
			log.writeTrace(20, TBSException.getStackTrace(exc));
		}
		catch (IllegalAccessException exc){
			log.writeTrace(20, TBSException.getStackTrace(exc));
		}
		catch (ClassNotFoundException exc){
			log.writeTrace(20, TBSException.getStackTrace(exc));
		}
		return objWebSignerImplIface;
	}	
}
