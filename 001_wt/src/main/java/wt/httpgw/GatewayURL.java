package wt.httpgw;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import wt.util.WTException;

/**
 * Builds the part of a gateway URL that follows the gateway servlet: the class and method to
 * call, and the query string.
 */
public class GatewayURL {

    /** Path of the authenticated gateway servlet, below the code base. */
    private static final String AUTH_GATEWAY = "servlet/AuthGW/";

    private final URLFactory factory;
    private final String gatewayPath;

    protected GatewayURL(URLFactory factory, String gatewayPath) {
        this.factory = factory;
        this.gatewayPath = gatewayPath;
    }

    /** The authenticated gateway of the server the factory builds URLs for (the local server when null). */
    public static GatewayURL getAuthenticatedGateway(URLFactory factory) {
        try {
            // Each call builds a new gateway, and with a null factory a new URLFactory, so the
            // code base is read again per call.
            return new GatewayURL(factory == null ? new URLFactory() : factory, AUTH_GATEWAY);
        }
        catch (WTException e) {
            // Wrapped so callers that don't declare WTException can still ask for the gateway.
            throw new wt.util.WTRuntimeException(e);
        }
    }

    /** The URL that makes the gateway call the method of the class with the parameters. */
    public java.net.URL getURL(String className, String method, String label, Map params) throws WTException {
        // An empty label counts as none, so the path never ends in "/".
        return factory.getURL(gatewayPath + buildPathInfo(className, method, (label == null || label.length() == 0) ? null : label, params));
    }

    /** The URL that makes the gateway take the path info ("class/method?query"). */
    /** The URL of the method of the class, with the query string (without '?'; none when empty). */
    public java.net.URL getURL(String className, String method, String label, String query) throws WTException {
        // The query is appended as given, not encoded, unlike the parameters of a Map.
        String pathInfo = buildPathInfo(className, method, (label == null || label.length() == 0) ? null : label, (Map) null);
        return factory.getURL(gatewayPath + pathInfo + ((query == null || query.length() == 0) ? "" : "?" + query));
    }

    public java.net.URL getURL(String pathInfo) throws WTException {
        return factory.getURL(gatewayPath + pathInfo);
    }

    /** The URL that makes the local server's authenticated gateway call the method of the class. */
    public static java.net.URL buildAuthenticatedURL(String className, String method, Map params) throws WTException {
        return getAuthenticatedGateway(null).getURL(className, method, null, params);
    }

    /**
     * The path info "class/method[/label]?name=value&amp;..." that makes the gateway call the
     * method of the class with the parameters.
     */
    public static String buildPathInfo(String className, String method, String label, Map params) throws WTException {
        // For example ("C", "m", null, {a="x y"}) gives "C/m?a=x+y".
        StringBuilder path = new StringBuilder(className).append('/').append(method);
        if (label != null) {
            path.append('/').append(label);
        }
        if (params != null && !params.isEmpty()) {
            char sep = '?';
            try {
                for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    // Keys and values go through String.valueOf, so a null becomes the text
                    // "null". Pairs follow the map's iteration order.
                    path.append(sep).append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                    sep = '&';
                }
            }
            catch (UnsupportedEncodingException e) {
                throw new WTException(e);
            }
        }
        return path.toString();
    }
}
