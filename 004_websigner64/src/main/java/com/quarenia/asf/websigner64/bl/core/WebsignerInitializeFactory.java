/*
 * Builds and caches two initialization implementations, one for applet integration and one for
 * direct integration, each loaded by reflection from a fixed class name. Each public getter
 * creates its instance only on a call that finds its field null, and returns the cached object
 * afterwards. The two fields are independent, so one can be set while the other stays null.
 */
package com.quarenia.asf.websigner64.bl.core;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.services.iface.WebSignerInitializeIface;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

public class WebsignerInitializeFactory
{

	static Log log=UtilLogs.getLog(WebsignerInitializeFactory.class);

	private static WebSignerInitializeIface objAppletIntegrationWebsignerInitializeImplIface=null;

	private static WebSignerInitializeIface objDirectIntegrationWebSignerInitializeImplIface=null;


	public static WebSignerInitializeIface getAppletIntegrationWebSignerInitializeImplIface()
	{
		try
		{

			if (objAppletIntegrationWebsignerInitializeImplIface==null)
			{

				String strClassPath="com.quarenia.asf.websigner.bl.core.WebSignerApplet";

				// newInstance calls the no-argument constructor. If loading, access or
				// construction fails, the catch blocks below log the stack trace and the method
				// returns null, so callers must check for it.
				objAppletIntegrationWebsignerInitializeImplIface=(WebSignerInitializeIface) (Class.forName(strClassPath)).newInstance();


			}
		}
		catch (InstantiationException exc)
		{
			log.writeTrace(20, TBSException.getStackTrace(exc));

		}
		catch (IllegalAccessException exc)
		{
			log.writeTrace(20, TBSException.getStackTrace(exc));

		}
		catch (ClassNotFoundException exc)
		{
			log.writeTrace(20, TBSException.getStackTrace(exc));
		}
		return objAppletIntegrationWebsignerInitializeImplIface;
	}

	public static WebSignerInitializeIface getDirectIntegrationWebSignerInitializeImplIface()
	{
		try
		{

			if (objDirectIntegrationWebSignerInitializeImplIface==null)
			{
				String strClassPath="com.quarenia.asf.websigner.bl.core.WebsignerServices";

				objDirectIntegrationWebSignerInitializeImplIface=(WebSignerInitializeIface) (Class.forName(strClassPath)).newInstance();

			}

		}
		catch (InstantiationException exc)
		{
			log.writeTrace(20, TBSException.getStackTrace(exc));
		}
		catch (IllegalAccessException exc)
		{
			log.writeTrace(20, TBSException.getStackTrace(exc));
		}
		catch (ClassNotFoundException exc)
		{
			log.writeTrace(20, TBSException.getStackTrace(exc));
		}
		return objDirectIntegrationWebSignerInitializeImplIface;
	}
}
