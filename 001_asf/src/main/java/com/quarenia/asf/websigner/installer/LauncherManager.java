/*
 * Asks the user, in a three-button dialog, whether to install, uninstall or cancel, then runs the
 * matching launcher's work inside doPrivileged and exits.
 */
package com.quarenia.asf.websigner.installer;

import com.quarenia.asf.websigner64.theme.ThemeManager;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

/**
 * <p>Clase lanzadora del gestor de instalacion.
 * </p>
 * 
 * 
 */
public class LauncherManager {


	public static void main(String[] arghs) {		    
		
		ThemeManager.createInstance();
		
		Object[] options = {ThemeManager.getInstance().getMessage("INSTALL_BUTTON_TEXT"), ThemeManager.getInstance().getMessage("UNINSTALL_BUTTON_TEXT"), ThemeManager.getInstance().getMessage("CANCEL_BUTTON_TEXT")};
		// showOptionDialog returns the index of the chosen entry in options, so 0, 1 and 2 line up
		// with YES_OPTION, NO_OPTION and CANCEL_OPTION, with cancel as the default. Closing the
		// dialog returns CLOSED_OPTION, which no case matches, so main simply returns.
		int n = JOptionPane.showOptionDialog(null, 
				ThemeManager.getInstance().getMessage("INSTALLER_OPERATION_QUESTION"),
				ThemeManager.getInstance().getMessage("WINDOW_TITLE"),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, 
				null, 
				options, 
				options[2]);
	    
		// Every case ends in System.exit, so control never falls through into the next case.
		switch(n){
			case JOptionPane.YES_OPTION:
				AccessController.doPrivileged(new PrivilegedAction() {
		        	public Object run() {
		        	    LauncherInstall launcher = new LauncherInstall();
		        	    // With no arguments, doInstall takes the offline install path.
		        	    launcher.doInstall();
		    			return null;
		            }
				});
	    		System.exit(0);
			case JOptionPane.NO_OPTION:
				AccessController.doPrivileged(new PrivilegedAction() {
		        	public Object run() {
		        	    LauncherUninstall launcher = new LauncherUninstall();
		        	    launcher.doUninstall();
		    			return null;
		            }
		        });
		    	System.exit(0);
			case JOptionPane.CANCEL_OPTION:
				System.exit(0);
		}
	}
}
