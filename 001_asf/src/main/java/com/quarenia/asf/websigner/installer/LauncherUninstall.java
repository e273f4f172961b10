/*
 * Runs the uninstall from main: doUninstall creates an OSBind and calls its unistall method inside
 * doPrivileged, and the JVM then exits.
 */
package com.quarenia.asf.websigner.installer;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

/**
 * <p>
 * Clase lanzadora de la operacion de desinstalacion.
 * </p>
 * 
 * 
 */
public class LauncherUninstall {

	private static final long serialVersionUID = 1L;

	/**
	 * Main method
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				LauncherUninstall launcher = new LauncherUninstall();
				launcher.doUninstall();
				return null;
			}
		});
		
		System.exit(0);
	}

	protected void doUninstall()
	{
		try {
			System.out.println("Uninstalling jar files ...");
			OSBind Websigner64 = new OSBind();
			Websigner64.unistall();
		} catch (Throwable e) {
			// Any Throwable is shown in a dialog and ends the process before the success message
			// is printed.
			JOptionPane.showMessageDialog(null, "Unknown error: "
					+ e.getMessage(), "Uninstallation error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			System.exit(0);
		}
		System.out.println("Websigner uninstallation was successfull");
	}
}
