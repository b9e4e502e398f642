package wt.httpgw;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * A request received by the HTTP gateway: the CGI properties of the request ("cgi.query_string",
 * "cgi.request_method", ...) and its form data.
 */
public class HTTPRequest {

    /** Business data the called method hands back to the gateway. */
    public Object bizData;

    private final Properties properties;
    private final Properties formData;
    private final String encoding;

    public HTTPRequest(Properties properties, Properties formData, String encoding) {
        // Null properties or form data become empty sets, so the getters never see null.
        this.properties = (properties == null) ? new Properties() : properties;
        this.formData = (formData == null) ? new Properties() : formData;
        this.encoding = (encoding == null) ? "UTF-8" : encoding;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public Properties getFormData() {
        return formData;
    }

    public String getEncoding() {
        return encoding;
    }

    /** The path of the request (script name and path info) with its query string, if any. */
    public String getFullURL() {
        // For example "/servlet/AuthGW" + "/C/m" with query "a=1" gives "/servlet/AuthGW/C/m?a=1".
        String url = getProperty("cgi.script_name", "") + getProperty("cgi.path_info", "");
        String query = getProperty("cgi.query_string", "");
        return (query.length() > 0) ? url + "?" + query : url;
    }

    public boolean isGetRequest() {
        // The method name is compared without regard to case; a missing one is neither GET nor
        // POST.
        return "GET".equalsIgnoreCase(getProperty("cgi.request_method"));
    }

    public boolean isPostRequest() {
        return "POST".equalsIgnoreCase(getProperty("cgi.request_method"));
    }

    /** The query string of the request ("a=1&amp;b=2"), empty when none. */
    public String getQueryString() {
        return getProperty("cgi.query_string", "");
    }

    /** Splits a query string into its name/value pairs, decoded as UTF-8. */
    public static Properties splitQueryString(String query) {
        return splitQueryString(query, null);
    }

    /** The name/value pairs of this request's query string. */
    public Properties splitQueryString() {
        // Decoded in this request's encoding, UTF-8 when none was given.
        return splitQueryString(getProperty("cgi.query_string", ""), encoding);
    }

    /** The name/value pairs of this request's query string (the last value of a repeated name). */
    public java.util.Hashtable splitQueryStringMultivalue() {
        // Each name has just one value here, since splitQueryString keeps only the last.
        return new java.util.Hashtable(splitQueryString());
    }

    /** The URL the request was made to, without its query string. */
    public String getBaseURL() {
        return getProperty("cgi.script_name", "") + getProperty("cgi.path_info", "");
    }

    /**
     * Splits a query string ("a=1&amp;b=2") into its decoded name/value pairs.
     */
    public static Properties splitQueryString(String query, String encoding) {
        Properties result = new Properties();
        if (query == null || query.length() == 0) {
            return result;
        }
        // A null encoding means UTF-8.
        String enc = (encoding == null) ? "UTF-8" : encoding;
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            // Empty pairs, as in "a=1&&b=2" or a trailing "&", are skipped.
            if (pairs[i].length() == 0) {
                continue;
            }
            int eq = pairs[i].indexOf('=');
            String name = (eq < 0) ? pairs[i] : pairs[i].substring(0, eq);
            // A name without '=' gets an empty value. For example "a=1&b&a=2" gives a="2", b="".
            String value = (eq < 0) ? "" : pairs[i].substring(eq + 1);
            try {
                // A repeated name keeps its last value. A malformed escape makes URLDecoder throw
                // IllegalArgumentException, which is not caught here.
                result.put(URLDecoder.decode(name, enc), URLDecoder.decode(value, enc));
            }
            catch (UnsupportedEncodingException e) {
                // Thrown only for an encoding name the runtime does not know.
                throw new IllegalArgumentException(e);
            }
        }
        return result;
    }
}
