/*
 * The browser's part, and no more: an AppletStub/AppletContext that carries the page's parameters to an
 * applet, init() and start(), then hands the applet to the page's script (jshell, or the caller).
 *
 *   java $FLAGS -cp "target/classes:target/lib/*" examples/BrowserHost.java NAVIGATORINFO=FIREFOX LogType=1
 *
 * With no applet given, it opens WebSigner's (com.quarenia.asf.websigner.bl.core.WebSignerApplet).
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BrowserHost implements AppletStub, AppletContext {

	private final Map<String, String> page;
	private final URL documentBase;
	private Applet applet;

	public BrowserHost(Map<String, String> page, URL documentBase) {
		this.page = page;
		this.documentBase = documentBase;
	}

	/** Loads the applet into a page with these parameters, as a browser would, and returns it running. */
	public static Applet open(Applet applet, Map<String, String> page) throws Exception {
		BrowserHost host = new BrowserHost(page, new URL("http://localhost/websigner.html"));
		host.applet = applet;
		applet.setStub(host);
		applet.init();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> page = new HashMap<String, String>();
		for (String arg : args) {
			int i = arg.indexOf('=');
			page.put(arg.substring(0, i), arg.substring(i + 1));
		}
		Applet applet = open((Applet) Class.forName("com.quarenia.asf.websigner.bl.core.WebSignerApplet")
				.getDeclaredConstructor().newInstance(), page);
		Object webSigner = applet.getClass().getMethod("getWebSigner").invoke(applet);
		for (String call : new String[] { "getWebSignerVersion", "isInitWithError", "getExceptionOnInit" })
			System.out.println(call + ": " + webSigner.getClass().getMethod(call).invoke(webSigner));
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() { return documentBase; }
	public String getParameter(String name) { return page.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return applet; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void showStatus(String status) { System.out.println(status); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
