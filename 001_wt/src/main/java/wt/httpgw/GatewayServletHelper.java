package wt.httpgw;

import java.net.URL;
import java.util.Map;

import wt.util.WTException;

/**
 * Builds URLs to the server's authenticated HTTP gateway, which calls a method of a server class.
 */
public class GatewayServletHelper {

    /**
     * The URL that makes the authenticated gateway call the given method of the given class with
     * the given parameters.
     */
    public static URL buildAuthenticatedURL(URLFactory factory, String className, String method, Map params)
            throws WTException {
        // A null factory means the local server's code base (see
        // GatewayURL.getAuthenticatedGateway).
        return GatewayURL.getAuthenticatedGateway(factory).getURL(className, method, null, params);
    }

    /** As buildAuthenticatedURL, with a label in the path, as text. */
    public static String buildAuthenticatedHREF(URLFactory factory, String className, String method, String label, Map params)
            throws WTException {
        return GatewayURL.getAuthenticatedGateway(factory).getURL(className, method, label, params).toExternalForm();
    }

    /**
     * The same URL with no label, as text.
     */
    public static String buildAuthenticatedHREF(URLFactory factory, String className, String method, Map params)
            throws WTException {
        return buildAuthenticatedHREF(factory, className, method, null, params);
    }

    /** The URL of the authenticated gateway itself (its home page), as text. */
    public static String buildAuthenticatedHREF(URLFactory factory) throws WTException {
        // An empty path info leaves just "servlet/AuthGW/" below the code base.
        return GatewayURL.getAuthenticatedGateway(factory).getURL("").toExternalForm();
    }
}
