package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Java plug-in's LiveConnect JSObject, which the browser
 * hands to an applet. Here the page is the console of browser.Browser: a
 * member of the window is the JavaScript object at that path (any path), and
 * a method called on it prints the call as one line, e.g.
 * phone.onEvent(RegistrationEvent, 127.0.0.1, online).
 */
public class JSObject {

	private static final Map<Applet, JSObject> windows = new WeakHashMap<Applet, JSObject>();

	/** Path of the object from the window, empty for the window itself */
	private final String path;

	protected JSObject(String path) {
		this.path = path;
	}

	/** @return the window of the page that holds the applet */
	public static synchronized JSObject getWindow(Applet applet) {
		JSObject window = windows.get(applet);
		if (window == null) {
			window = new JSObject("");
			windows.put(applet, window);
		}
		return window;
	}

	public Object getMember(String name) {
		return new JSObject(path.isEmpty() ? name : path + "." + name);
	}

	/** Calls a method of the page's object: the call is printed on the console. */
	public Object call(String methodName, Object[] args) {
		StringBuilder line = new StringBuilder(path).append('.').append(methodName).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			line.append(i == 0 ? "" : ", ").append(args[i]);
		}
		synchronized (System.out) {
			System.out.println(line.append(')'));
			System.out.flush();
		}
		return null;
	}

	public String toString() {
		return "[JSObject " + path + "]";
	}
}
