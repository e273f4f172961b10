/*
 * Installs, checks and removes the signer's jar libraries in the lib folder under
 * WEBSIGNER_USER_HOME. It either copies them from classpath resources or downloads them from a
 * base URL. Both install entry points first call checkInstalledVersion, which reads each ws*.jar's
 * Implementation-Version and compares it with the hard-coded 6.4.0.4. Older first or second
 * components go into oldMayorVersionsContentsFound, older third or fourth components set
 * olderMinorVersionFound, and same-or-newer jars within 6.4 bump thisVersionJarsLocated. The
 * predicates only read that state, so they answer meaningfully only after the check has run, and
 * removal always goes through deleteJar.
 */
package com.quarenia.asf.websigner.installer;

import static com.quarenia.asf.websigner64.services.util.Constants.USER_HOME_WITHOUT_VERSION;
import static com.quarenia.asf.websigner64.services.util.Constants.WEBSIGNER_USER_HOME;

import com.quarenia.asf.websigner64.theme.ThemeManager;

import java.awt.HeadlessException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

public class OSBind {
	/**
	 * Progress state: acumulado sums the bytes read by copyFileFromURL across all jars, and
	 * totalDescarga holds the sum of the advertised sizes computed before a graphic download.
	 */
	protected int acumulado = 0;
	protected int totalDescarga;
	protected String codeBase;
	protected String operacionActual;

	/**
	 * Set once per class load by the static block to one of four fixed labels.
	 */
	protected static String OS = null;
	protected Date tiempoInicio;
	private HashMap<String, ArrayList<String>> oldMayorVersionsContentsFound;

	private int thisVersionJarsLocated = 0;

	private boolean olderMinorVersionFound = false;

	static {
		// The tests run in order and the first match wins: "Linux" contains "nux" and becomes
		// Unix, while "SunOS" matches none and becomes Not Supported.
		OS = System.getProperty("os.name");
		if (OS.toLowerCase().indexOf("win") >= 0) {
			OS = "Windows";
		} else if (OS.toLowerCase().indexOf("nix") >= 0 || OS.toLowerCase().indexOf("nux") >= 0) {
			OS = "Unix";
		} else if (OS.toLowerCase().indexOf("mac") >= 0) {
			OS = "Mac OS";
		} else {
			OS = "Not Supported";
		}
	}

	public OSBind() {

	}

	public void installOffline() throws Exception {
		try {
			System.out.println("Entrando en installOffline");
			operacionActual = "Instalando...";
			checkInstalledVersion();
			// Installation is skipped only when every expected jar is present at the current level
			// and no older patch or build was seen. One older jar is enough to reopen the
			// installer even if the count is complete.
			if (isAllInstalled() && !olderMinorVersionDetected()) {
				JOptionPane.showMessageDialog(null, "WebSigner ya instalado (instalación no necesaria)");
				System.out.println("Instalación no necesaria");
			} else {
				// Offline mode passes true to the frame, and codeBase stays unset on this path.
				new InstallationFrame(this, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * In ONLY_TEST mode it returns a status string and installs nothing. In every other mode it
	 * returns null, or never returns at all on the non-graphic path.
	 */
	public String installFromURL(String codeBase, boolean graphicMode, String initMode) throws Exception {
		try {
			System.out.println("Entrando en installFromURL");
			operacionActual = ThemeManager.getInstance().getMessage("STARTING_TEXT");
			checkInstalledVersion();
			String result = null;
			if ("ONLY_TEST".equalsIgnoreCase(initMode)) {
				if (!isAllInstalled()) {
					result = "COMPONENT_NOT_INSTALLED";
				} else if (olderMinorVersionDetected()) {
					result = "OLDER_MIN_VERSION_DETECTED";
				} else {
					result = "SUCCESSFULL_TEST";
				}
			} else {

				// Same skip rule as installOffline. When the rule applies, nothing is downloaded
				// and null is returned.
				if (isAllInstalled() && !olderMinorVersionDetected()) {
					System.out.println("Instalación no necesaria");
				} else {
					this.codeBase = codeBase;
					if (graphicMode) {
						// The total is computed before the frame is built, so a progress ratio of
						// acumulado to totalDescarga has its denominator from the start.
						totalDescarga = calculaTotalDescargaFromURL(codeBase);
						new InstallationFrame(this, false);
					} else {
						try {
							// The non-graphic path removes versioned user-home folders first, then
							// downloads straight into lib.
							deleteOlderVersionUserHome();
							copyJarFilesFromURL(this.codeBase);
							System.out.println("Finalizado proceso de instalación");
							// The JVM exits with status 0 whether or not the copy failed, so
							// callers cannot tell the outcome from the exit code.
							System.exit(0);
						} catch (Throwable t) {
							System.out.println("Finalizado proceso de instalación con error");
							System.exit(0);
						}
					}
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Deletes every entry under USER_HOME_WITHOUT_VERSION whose name has at least two dots. For
	 * example, "6.3.1" splits into three parts and is removed, while "websigner" splits into one
	 * and is kept. Any throwable, such as a null listing when the folder is absent, ends the scan
	 * with the "no earlier version" message.
	 */
	protected void deleteOlderVersionUserHome() {

		try {
			System.out.println("Iniciando proceso de desinstalación de versiones antiguas en la carpeta de Usuario");
			String[] sSubCarpetas;
			String[] sCarpetaWS;
			File objFile = new File(USER_HOME_WITHOUT_VERSION);
			sSubCarpetas = objFile.list();
			for (int i = 0; i < sSubCarpetas.length; i++) {
				sCarpetaWS = sSubCarpetas[i].split("[.]");
				if (sCarpetaWS.length > 2) {
					objFile = new File(USER_HOME_WITHOUT_VERSION + File.separator + sSubCarpetas[i]);
					deleteDirectoryContent(objFile);
					if (objFile.delete()) {
						System.out.println("El directorio " + objFile.getAbsolutePath() + " ha sido "
								+ "borrado correctamente");
					} else {
						System.out.println("El directorio " + objFile.getAbsolutePath() + " no se ha podido borrar");
					}
				}
			}
		} catch (Throwable objThrowable) {
			System.out.println("No existe ninguna versión anterior");
		}

	}

	/**
	 * Depth-first: each subdirectory is emptied before its own delete, because File.delete fails
	 * on a non-empty directory. The directory passed in is left in place, and delete results are
	 * ignored.
	 */
	private void deleteDirectoryContent(File objFile) {
		File[] ficheros = objFile.listFiles();
		for (int x = 0; x < ficheros.length; x++) {
			if (ficheros[x].isDirectory()) {
				deleteDirectoryContent(ficheros[x]);
			}
			ficheros[x].delete();
		}

	}

	/**
	 * Only lib entries named ws64*.jar are targeted; other ws*.jar files that
	 * checkInstalledVersion inspects are left alone.
	 */
	public void deleteOlderMinorVersionJars() {
		String jarsPath = new File(WEBSIGNER_USER_HOME).getAbsolutePath() + File.separator + "lib";
		System.out.println("Se eliminara websigner64 de: " + jarsPath);
		File jarsPathFile = new File(jarsPath);
		if (jarsPathFile.exists()) {
			System.out.println("Iniciando desinstalaci\ufffdn");
			String[] jarNames = jarsPathFile.list();
			for (int x = 0; x < jarNames.length; x++) {
				if (jarNames[x].startsWith("ws64") && jarNames[x].endsWith(".jar")) {
					deleteJar(jarNames[x]);
				}
			}
			System.out.println("Finalizada desinstalaci\ufffdn");
		}
	}

	/**
	 * Does nothing unless checkInstalledVersion has filled the map. Each recorded jar name is
	 * deleted, or emptied, from lib.
	 */
	public void unistallOldMayorVersions() {
		if (oldMayorVersionsContentsFound != null) {
			System.out.println("Iniciando proceso de desinstalación de versiones mayores antiguas");
			Set<String> keys = oldMayorVersionsContentsFound.keySet();
			Iterator<String> keysIterator = keys.iterator();
			while (keysIterator.hasNext()) {
				String key = keysIterator.next();
				System.out.println("Iniciando desinstalación de version " + key);
				ArrayList<String> jarNames = oldMayorVersionsContentsFound.get(key);
				for (int x = 0; x < jarNames.size(); x++) {
					deleteJar(jarNames.get(x));
				}
				System.out.println("Finalizada desinstalación de version " + key);
			}
		}
	}

	/**
	 * Runs only when lib exists. It first handles the ws64 jars through deleteJar, then wipes and
	 * deletes the whole WEBSIGNER_USER_HOME folder, and only then shows the completion dialog.
	 */
	public void unistall() {
		String jarsPath = new File(WEBSIGNER_USER_HOME).getAbsolutePath() + File.separator + "lib";
		System.out.println("Se eliminara websigner de: " + jarsPath);
		File jarsPathFile = new File(jarsPath);
		if (jarsPathFile.exists()) {
			System.out.println("Iniciando desinstalación");
			String[] jarNames = jarsPathFile.list();
			for (int x = 0; x < jarNames.length; x++) {
				if (jarNames[x].startsWith("ws64") && jarNames[x].endsWith(".jar")) {
					deleteJar(jarNames[x]);
				}
			}
			File objFile = new File(WEBSIGNER_USER_HOME);
			deleteDirectoryContent(objFile);

			if (objFile.delete()) {
				System.out.println("El directorio " + objFile.getAbsolutePath() + " ha sido "
						+ "borrado correctamente");
			} else {
				System.out.println("El directorio " + objFile.getAbsolutePath() + " no se ha podido borrar");
			}
			JOptionPane.showMessageDialog(null, "Desinstalacion finalizada");
			System.out.println("Finalizada desinstalación");
		}
	}

	/**
	 * Resolves the name inside lib. If File.delete fails, it truncates the jar to zero bytes by
	 * opening a FileWriter over it, so the file stays but holds no classes.
	 */
	private void deleteJar(String jarName) {
		String jarPath = new File(WEBSIGNER_USER_HOME).getAbsolutePath() + File.separator + "lib" + File.separator
				+ jarName;
		File jar = new File(jarPath);
		if (jar.exists()) {
			if (!jar.delete()) {
				// The jar could not be deleted, so its contents are emptied instead
				System.out.println("Eliminando contenido de " + jarName + " de la ruta " + jarPath);
				BufferedWriter bw;
				try {
					bw = new BufferedWriter(new FileWriter(jar));
					bw.write("");
					bw.close();
					System.out.println("Eliminado contenido de " + jarName + " de la ruta " + jarPath);
				} catch (IOException e) {
					System.out.println(
							"No ha sido posible eliminar contenido de " + jarName + " de la ruta " + jarPath);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Expects each name in Constants.extJarNames to exist as a classpath resource under /jar/.
	 */
	protected void copyJarFiles() throws IOException, HeadlessException, URISyntaxException {
		copyDirectoryJars(new File(new File(WEBSIGNER_USER_HOME).getAbsolutePath() + File.separator + "lib"));
	}

	protected void copyJarFilesFromURL(String codeBase) throws Throwable {
		copyDirectoryJarsFromURL(codeBase, new File(new File(WEBSIGNER_USER_HOME).getAbsolutePath() + File.separator + "lib"));
	}

	/**
	 * Creates the destination folder tree if missing, then copies each listed jar resource over
	 * any existing file of the same name.
	 */
	private void copyDirectoryJars(File destFile) throws IOException {
		if (!destFile.exists()) {
			destFile.mkdirs();
		}
		for (int x = 0; x < Constants.extJarNames.length; x++) {
			String jarDestinationPath = destFile.getAbsolutePath() + File.separator + Constants.extJarNames[x];
			String sourcePath = "/jar/" + Constants.extJarNames[x];
			InputStream is = OSBind.class.getResourceAsStream(sourcePath);
			File f = new File(jarDestinationPath);

			System.out.println("Iniciando copia " + Constants.extJarNames[x]);
			copyFile(is, f);
			System.out.println("Finalizada copia de " + sourcePath);
		}
		System.out.println("Finalizada copia de librerias");
	}

	/**
	 * codeBase is concatenated directly with each jar name, so it must end with a path separator.
	 * tiempoInicio marks when the download loop started.
	 */
	private void copyDirectoryJarsFromURL(String codeBase, File destFile) throws Throwable {
		System.out.println("Iniciando copia de librerias desde " + codeBase);
		if (!destFile.exists()) {
			destFile.mkdirs();
		}
		tiempoInicio = new Date();
		for (int x = 0; x < Constants.extJarNames.length; x++) {
			String jarDestinationPath = destFile.getAbsolutePath() + File.separator + Constants.extJarNames[x];
			String sourcePath = codeBase + Constants.extJarNames[x];
			File outFile = new File(jarDestinationPath);
			System.out.println("Iniciando copia " + Constants.extJarNames[x]);
			copyFileFromURL(sourcePath, outFile, ThemeManager.getInstance().getMessage("PROGRESS_LABEL_TEXT") + " " + sourcePath + "...");
			System.out.println("Finalizada copia de " + sourcePath);
		}
		System.out.println("Finalizada copia de librerias");
	}

	/**
	 * Streams in 4096-byte chunks until read returns -1, then closes both streams.
	 */
	private void copyFile(InputStream is, File destFile) throws IOException {

		FileOutputStream fos = new FileOutputStream(destFile);
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) >= 0) {
			fos.write(buffer, 0, n);
		}
		is.close();
		fos.close();
	}

	/**
	 * On any failure the partial destination file is deleted and the throwable is rethrown. A
	 * failed jar therefore leaves no half-written file, though jars copied earlier remain.
	 */
	private void copyFileFromURL(String sourcePath, File destFile, String operacion) throws Throwable {
		try {
			URL sourceUrl = new URL(sourcePath);
			FileOutputStream out = new FileOutputStream(destFile);
			InputStream in = sourceUrl.openStream();
			byte[] buf = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1) {
				// acumulado grows by each chunk, e.g. three 4096-byte reads add 12288, and
				// operacionActual is refreshed to this jar's label on every chunk.
				acumulado += bytesRead;
				operacionActual = operacion;
				out.write(buf, 0, bytesRead);
			}
			out.close();
		} catch (Throwable e) {
			if (destFile.exists()) {
				destFile.delete();
			}
			System.out.println("Error copiando " + sourcePath);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Only lib files matching ws*.jar are inspected. An IOException while opening one is
	 * swallowed, so that jar is neither counted nor recorded.
	 */
	private void checkInstalledVersion() {
		System.out.println("Iniciando chequeo de librerias");

		System.out.println("Implementation-Version del installer: 6.4.0.4");

		File PluginJREExtDirFile = new File(WEBSIGNER_USER_HOME + File.separator + "lib" + File.separator);

		if (PluginJREExtDirFile.exists() && PluginJREExtDirFile.isDirectory()) {

			String[] PluginJREExtDirFilesList = PluginJREExtDirFile.list();
			if (PluginJREExtDirFilesList != null && PluginJREExtDirFilesList.length > 0) {
				// Recreated whenever lib has entries, which discards any map from an earlier
				// check.
				oldMayorVersionsContentsFound = new HashMap<String, ArrayList<String>>();
				for (int x = 0; x < PluginJREExtDirFilesList.length; x++) {
					if (PluginJREExtDirFilesList[x].endsWith(".jar") && PluginJREExtDirFilesList[x].startsWith("ws")) {
						try {
							JarFile jar = new JarFile(new File(WEBSIGNER_USER_HOME + File.separator + "lib"
									+ File.separator + PluginJREExtDirFilesList[x]));
							Manifest manifest = jar.getManifest();

							if (manifest != null) {
								// Reads the named manifest section "Websigner", not the main
								// attributes. A jar without that section or attribute is skipped.
								Attributes attr = manifest.getEntries().get("Websigner");
								if (attr != null) {
									String jarVersion = attr.getValue("Implementation-Version");
									if (jarVersion != null) {
										evaluateJarVersion(jarVersion, PluginJREExtDirFilesList[x]);
									}
								}
							}
						} catch (IOException e) {
						}
					}
				}
			}
		}
		System.out.println("Finalizado chequeo de librerias");
	}

	private void evaluateJarVersion(String jarVersion, String jarName) {
		String[] versionSplit = "6.4.0.4".split("[.]");
		String[] jarVersionSplit = jarVersion.split("[.]");
		int[] versionSplitInt = { Integer.parseInt(versionSplit[0]), Integer.parseInt(versionSplit[1]),
				Integer.parseInt(versionSplit[2]), Integer.parseInt(versionSplit[3]) };
		int[] jarVersionSplitInt = { Integer.parseInt(jarVersionSplit[0]), Integer.parseInt(jarVersionSplit[1]),
				Integer.parseInt(jarVersionSplit[2]), Integer.parseInt(jarVersionSplit[3]) };

		if (jarVersionSplitInt[0] < versionSplitInt[0]) {
			// Mayor version antigua a la que se va a instalar
			if (!oldMayorVersionsContentsFound.containsKey(jarVersion)) {
				ArrayList<String> jars = new ArrayList<String>();
				jars.add(jarName);
				oldMayorVersionsContentsFound.put(jarVersion, jars);
			} else {
				oldMayorVersionsContentsFound.get(jarVersion).add(jarName);
			}
			System.out.println("Implementation-Version Jar " + jarName + ": " + jarVersion + " (Versión mayor antigua)");
		} else if (jarVersionSplitInt[0] == versionSplitInt[0]) {
			// Versión mayor igual
			if (jarVersionSplitInt[1] < versionSplitInt[1]) {
				// Mayor version antigua a la que se va a instalar
				if (!oldMayorVersionsContentsFound.containsKey(jarVersion)) {
					ArrayList<String> jars = new ArrayList<String>();
					jars.add(jarName);
					oldMayorVersionsContentsFound.put(jarVersion, jars);
				} else {
					oldMayorVersionsContentsFound.get(jarVersion).add(jarName);
				}
				System.out
						.println("Implementation-Version Jar " + jarName + ": " + jarVersion + " (Versión mayor antigua)");
			} else if (jarVersionSplitInt[1] == versionSplitInt[1]) {
				// Versión mayor igual + versión menor igual
				if (jarVersionSplitInt[2] < versionSplitInt[2]) {
					setOlderMinorVersionDetected(true);
					System.out.println(
							"Implementation-Version Jar " + jarName + ": " + jarVersion + " (Versión menor antigua)");
				} else if (jarVersionSplitInt[2] == versionSplitInt[2]) {
					// Versión mayor igual + versión menor igual + build high igual
					if (jarVersionSplitInt[3] < versionSplitInt[3]) {
						setOlderMinorVersionDetected(true);
						System.out.println(
								"Implementation-Version Jar " + jarName + ": " + jarVersion + " (Versión menor antigua)");
					} else if (jarVersionSplitInt[3] > versionSplitInt[3]) {
						System.out
								.println("Implementation-Version Jar " + jarName + ": " + jarVersion + " (Versión menor más reciente)");
						// A newer build on the same 6.4.0 line still counts toward isAllInstalled.
						thisVersionJarsLocated++;
					} else {
						System.out.println("Implementation-Version Jar " + jarName + ": " + jarVersion + " (Versión correcta)");
						thisVersionJarsLocated++;
					}
				} else {
					System.out.println(
							"Implementation-Version Jar " + jarName + ": " + jarVersion + " (Versión menor más reciente)");
					thisVersionJarsLocated++;
				}
			}
		}
	}

	/**
	 * Opens a connection per jar to read its advertised length. getContentLength returns -1 when
	 * unknown, so jars of 1000, 2000 and unknown size sum to 2999. Failures are printed and add
	 * nothing.
	 */
	private int calculaTotalDescargaFromURL(String codeBase) {
		int totalSize = 0;
		for (int x = 0; x < Constants.extJarNames.length; x++) {
			try {
				URL url = new URL(codeBase + Constants.extJarNames[x]);
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

				totalSize += httpConn.getContentLength();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return totalSize;
	}

	/**
	 * With three expected jars, 1 or 2 located gives true here, 0 makes websignerNotFound true,
	 * and 3 or more makes isAllInstalled true.
	 */
	protected boolean isIncompleted() {
		if (!isAllInstalled() && thisVersionJarsLocated > 0) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean websignerNotFound() {
		if (!isAllInstalled() && thisVersionJarsLocated == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares a count of matching jar files with the number of expected names. Extra same-version
	 * ws*.jar files can therefore reach the total even if an expected name is absent.
	 */
	protected boolean isAllInstalled() {
		if (thisVersionJarsLocated < Constants.extJarNames.length) {
			return false;
		} else {
			return true;
		}
	}

	protected boolean olderMinorVersionDetected() {
		return olderMinorVersionFound;
	}

	/**
	 * Needs the map to exist, which holds only after checkInstalledVersion has seen a non-empty
	 * lib folder.
	 */
	protected boolean olderMayorVersionDetected() {
		return !oldMayorVersionsContentsFound.isEmpty();
	}

	private void setOlderMinorVersionDetected(boolean olderMinorVersionFound) {
		this.olderMinorVersionFound = olderMinorVersionFound;
	}

	/**
	 * Returns null when the map is absent or empty. Otherwise it returns the recorded version
	 * strings in HashMap iteration order, which is unspecified.
	 */
	protected String[] getOldMayorVersionFoundArray() {
		String[] result = null;
		if (oldMayorVersionsContentsFound != null && !oldMayorVersionsContentsFound.isEmpty()) {
			Set<String> oldMayorVersionKeySet = oldMayorVersionsContentsFound.keySet();
			Iterator<String> oldMayorVersionIterator = oldMayorVersionKeySet.iterator();
			if (oldMayorVersionIterator != null) {
				result = new String[oldMayorVersionKeySet.size()];
				int i = 0;
				while (oldMayorVersionIterator.hasNext()) {
					result[i] = oldMayorVersionIterator.next();
					i++;
				}
			}
		}
		return result;
	}
}
