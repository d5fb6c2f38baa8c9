package browser;

import com.garvovia.control.Controller;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the web browser and its page, the applet's host. It loads the
 * Controller applet as the browser does (an AppletStub whose code base is the
 * folder of sip_call_signed.jar, then init() and start()); the page window is
 * netscape.javascript.JSObject, which prints every callback as one line.
 * The page's calls are read from standard input, one a line: the name of a
 * public Controller method and its arguments (quoted strings, numbers,
 * true/false, null), e.g. makeCall("bob@127.0.0.1", false, false). What a
 * method returns is printed as "-> value". At the end of the input the
 * browser leaves the page: stop() and destroy().
 * Usage: Browser [code base folder]
 */
public class Browser implements AppletStub {

	private final URL codeBase;

	Browser(URL codeBase) {
		this.codeBase = codeBase;
	}

	public static void main(String[] args) throws Exception {
		File folder = args.length > 0 ? new File(args[0])
				: new File(Controller.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		Controller applet = new Controller();
		applet.setStub(new Browser(folder.getAbsoluteFile().toURI().toURL()));
		applet.init();
		applet.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				call(applet, line);
			}
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	/** Calls the public method of the applet that the line names. */
	static void call(Controller applet, String line) {
		int end = 0;
		while (end < line.length() && Character.isJavaIdentifierPart(line.charAt(end))) {
			end++;
		}
		String name = line.substring(0, end);
		List<String> args = parseArguments(line.substring(end));
		for (Method method : Controller.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.size() && isCallable(method)) {
				try {
					Object[] values = new Object[args.size()];
					for (int i = 0; i < values.length; i++) {
						values[i] = convert(args.get(i), method.getParameterTypes()[i]);
					}
					Object result = method.invoke(applet, values);
					if (method.getReturnType() != void.class) {
						print("-> " + result);
					}
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
					print("!! " + name + " threw " + e.getCause());
				} catch (Exception e) {
					print("!! " + line + ": " + e);
				}
				return;
			}
		}
		print("!! no method " + name + " with " + args.size() + " arguments");
	}

	private static boolean isCallable(Method method) {
		for (Class<?> type : method.getParameterTypes()) {
			if (type != String.class && type != int.class && type != boolean.class) {
				return false;
			}
		}
		return true;
	}

	/** A quoted argument keeps its quote as first character; null stays null. */
	private static Object convert(String arg, Class<?> type) {
		if (arg.equals("null")) {
			return null;
		}
		String text = arg.startsWith("\"") ? arg.substring(1) : arg;
		if (type == int.class) {
			return Integer.valueOf(text);
		}
		if (type == boolean.class) {
			return Boolean.valueOf(text);
		}
		return text;
	}

	/** Splits "(a, 'b c', 3)" or "a 'b c' 3" into its arguments. */
	private static List<String> parseArguments(String text) {
		text = text.trim();
		if (text.startsWith("(") && text.endsWith(")")) {
			text = text.substring(1, text.length() - 1);
		}
		List<String> args = new ArrayList<String>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == ',' || Character.isWhitespace(c)) {
				i++;
			} else if (c == '"' || c == '\'') {
				StringBuilder arg = new StringBuilder("\"");
				for (i++; i < text.length() && text.charAt(i) != c; i++) {
					if (text.charAt(i) == '\\' && i + 1 < text.length()) {
						i++;
					}
					arg.append(text.charAt(i));
				}
				args.add(arg.toString());
				i++;
			} else {
				int start = i;
				while (i < text.length() && text.charAt(i) != ',' && !Character.isWhitespace(text.charAt(i))) {
					i++;
				}
				args.add(text.substring(start, i));
			}
		}
		return args;
	}

	private static void print(String text) {
		synchronized (System.out) {
			System.out.println(text);
			System.out.flush();
		}
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
