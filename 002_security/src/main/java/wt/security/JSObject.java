package wt.security;

import java.applet.Applet;
import java.applet.AppletContext;

import netscape.javascript.JSException;

/**
 * The JavaScript object of the page around an applet, as the browser's plug-in gives it. The
 * platform's class keeps the calls on such an object but no longer finds the page's window, so
 * the lookup is here.
 */
abstract class JSObject extends netscape.javascript.JSObject {
	/**
	 * Returns the window of the page that holds the applet. A host that has a page gives the
	 * applet a context which is also the page's window object.
	 *
	 * @throws JSException if the applet's host has no page window
	 */
	static netscape.javascript.JSObject getWindow(Applet applet) throws JSException {
		AppletContext context = applet.getAppletContext();
		// Applet.getAppletContext answers from the stub, so a stub with no page gives null here;
		// null fails instanceof and ends in the exception below, as under the example host.
		if (context instanceof netscape.javascript.JSObject) {
			return (netscape.javascript.JSObject) context;
		}
		throw new JSException("The applet's host has no JavaScript window");
	}
}
