/*
 * Creates, on first request, one of two initialization implementations by loading a fixed class
 * name through reflection and caching each in its own static field. Each getter checks its field,
 * builds the instance only while the field is null, and returns the field. A load or construction
 * failure is logged and leaves the field null, so the caller receives null and the next call tries
 * again.
 */
package com.quarenia.asf.websigner64.bl.core;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.services.iface.WebSignerInitializeIface;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

public class WebSignerInitializeHolder {

    private static Log log = UtilLogs.getLog(WebSignerInitializeHolder.class);

    // Implementaciones cacheadas
    private static WebSignerInitializeIface appletInitializeImpl = null;
    private static WebSignerInitializeIface directInitializeImpl = null;

    private static WebSignerInitializeIface getAppletInitializeImpl() {
        try {
            if (appletInitializeImpl == null) {
                String className = "com.quarenia.asf.websigner.bl.core.WebSignerApplet";
                // Class.forName loads the class and newInstance runs its no-argument constructor.
                // The cast requires the class to implement WebSignerInitializeIface, and a failed
                // cast is not among the caught exceptions.
                appletInitializeImpl = (WebSignerInitializeIface)
                        Class.forName(className).newInstance();
            }
        } catch (InstantiationException e) {
            log.writeTrace(20, TBSException.getStackTrace(e));
        } catch (IllegalAccessException e) {
            log.writeTrace(20, TBSException.getStackTrace(e));
        } catch (ClassNotFoundException e) {
            log.writeTrace(20, TBSException.getStackTrace(e));
        }
        return appletInitializeImpl;
    }

    private static WebSignerInitializeIface getDirectInitializeImpl() {
        try {
            if (directInitializeImpl == null) {
                String className = "com.quarenia.asf.websigner.bl.core.WebsignerServices";
                directInitializeImpl = (WebSignerInitializeIface)
                        Class.forName(className).newInstance();
            }
        } catch (InstantiationException e) {
            log.writeTrace(20, TBSException.getStackTrace(e));
        } catch (IllegalAccessException e) {
            log.writeTrace(20, TBSException.getStackTrace(e));
        } catch (ClassNotFoundException e) {
            log.writeTrace(20, TBSException.getStackTrace(e));
        }
        return directInitializeImpl;
    }
}
