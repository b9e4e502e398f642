package wt.clients.util;

import java.applet.Applet;

/**
 * Stand-in for the bridge to the JavaScript of the browser page that hosts an applet. The browser
 * (the host program) is not part of this runtime, so a call reports that no page can be reached,
 * naming the function and its arguments.
 */
public class WTJSObject {

	/** Would call the page function with the arguments; here there is no page to call. */
	public static void callWithoutReturnValue(Applet applet, String function, Object[] args) {
		// Always throws, whatever the arguments. Arrays.toString prints "null" for a null array,
		// so the message can still be built.
		throw new UnsupportedOperationException("No browser page hosts " + applet + ": cannot call " + function
				+ java.util.Arrays.toString(args));
	}
}
