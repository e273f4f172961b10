/*
 * Declares the user-facing services an implementation provides: prompting for a file path,
 * choosing a profile, building callback handlers or reading a password, showing messages, raising
 * security events that return a SecurityEventResponse, and controlling a progress frame.
 */
package com.quarenia.asf.websigner64.services.iface;

import com.quarenia.asf.websigner64.bl.util.common.SecurityEventResponse;

import javax.security.auth.callback.CallbackHandler;

public interface WebSignerUIServicesIface {
	String getPathFile(String title, String filter, int mode) throws Exception;
	void selectProfile(String[] names, String[] values) throws Exception;
	CallbackHandler getCallBCallbackHandler(String title, String message);
	/**
	 * Overload of the two-argument form that adds an int type, whose accepted values this
	 * interface leaves undefined.
	 */
	CallbackHandler getCallBCallbackHandler(String title, String message, int type);
	char[] getPasswordFromCallbackHandler(String title, String message);
	void showMessage(String title, String message, int type);
	SecurityEventResponse launchCertificateStoreAccessEvent(String store);
	SecurityEventResponse launchReadFileEvent(String path, String origin);
	SecurityEventResponse launchWriteFileEvent(String path, String origin);
	SecurityEventResponse launchCertificateOperationEvent(String operation, String origin);
	void initProgressFrame(String title, String message, int value);
	void startProgressFrameAnimation();
	void stopProgressFrameAnimation();
	void setProgressFrameAlwaysOnTop(boolean alwaysOnTop);
}
