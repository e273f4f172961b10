/*
 * The browser's part, and no more: an AppletStub/AppletContext that carries the page's parameters to an
 * applet, init() and start(), then hands the applet to the page's script (jshell, or the caller). It is also
 * the page's window (the JSObject the applet context stands for): getMember answers from the page's script
 * objects it is given, a map of name to value (a nested map is an object); a missing one is "undefined".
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

import netscape.javascript.JSObject;

public class BrowserHost extends JSObject implements AppletStub, AppletContext {

	private final Map<String, String> page;
	private final URL documentBase;
	private final Map<String, ?> script;
	private Applet applet;

	public BrowserHost(Map<String, String> page, URL documentBase, Map<String, ?> script) {
		this.page = page;
		this.documentBase = documentBase;
		this.script = script;
	}

	/** Loads the applet into a page with these parameters, as a browser would, and returns it running. */
	public static Applet open(Applet applet, Map<String, String> page) throws Exception {
		return open(applet, page, Collections.<String, Object>emptyMap());
	}

	/** The same, in a page whose script holds these objects (e.g. objPdfSignatureAppearance). */
	public static Applet open(Applet applet, Map<String, String> page, Map<String, ?> script) throws Exception {
		BrowserHost host = new BrowserHost(page, new URL("http://localhost/websigner.html"), script);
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

	public Object getMember(String name) {
		Object value = script.containsKey(name) ? script.get(name) : "undefined";
		return value instanceof Map ? new BrowserHost(page, documentBase, (Map<String, ?>) value) : value;
	}
	public Object call(String name, Object... args) { return null; }
	public Object eval(String code) { return null; }
	public void setMember(String name, Object value) { }
	public void removeMember(String name) { }
	public Object getSlot(int index) { return null; }
	public void setSlot(int index, Object value) { }
}
