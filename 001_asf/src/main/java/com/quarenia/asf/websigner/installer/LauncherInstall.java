/*
 * Starts the install step: main runs doInstall inside AccessController.doPrivileged and then exits
 * the JVM. doInstall picks the mode from the argument count: any arguments mean a download
 * install, none an offline install. Failures are shown in an error dialog, and the process then
 * exits.
 */
package com.quarenia.asf.websigner.installer;

import com.quarenia.asf.websigner64.theme.ThemeManager;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

/**
 * <p>
 * Clase lanzadora de la instalacion.
 * </p>
 * 
 * 
 */
public class LauncherInstall {

	private static final long serialVersionUID = 1L;

	/**
	 * Main method
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				LauncherInstall launcher = new LauncherInstall();
				launcher.doInstall(args);
				return null;
			}
		});

		System.exit(0);
	}

	protected void doInstall(String... args) {
		try {
			System.out.println("Installing jar files ...");
			// Created before anything calls ThemeManager.getInstance, including the installer
			// window and its dialogs.
			ThemeManager.createInstance();
			OSBind Websigner64 = new OSBind();
			// Con argumentos (codeBase, graphicMode, loadType): instalacion desde URL
			if (args.length > 0) {
				// Reads positions 0, 1 and 2 whenever any argument is given. Fewer than three
				// raises ArrayIndexOutOfBoundsException, which the Throwable branch reports as an
				// unknown error. The result is only printed.
				System.out.println(Websigner64.installFromURL(args[0], Boolean.parseBoolean(args[1]), args[2]));
				return;
			}
			Websigner64.installOffline();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,
					"Error: Some incorrect path.",
					"Installation error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			System.exit(0);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(null, "Unknown error: "
					+ e.getMessage(), "Installation error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			System.exit(0);
		}
		System.out.println("Websigner installation was successfull");
	}
}
