package wt.httpgw;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Builds the URLs of the server's web pages, relative to the server's code base
 * ("wt.server.codebase").
 */
public class URLFactory {

    /**
     * Read from the server properties on first use and kept for the life of this factory.
     */
    private URL base;
    private String requestURI;
    private String encoding;

    public URLFactory() throws WTException {
    }

    /** The server's code base URL, ending in '/'. */
    public URL getBaseURL() throws WTException {
        if (base == null) {
            try {
                String codebase = WTProperties.getServerProperties().getProperty("wt.server.codebase");
                if (codebase == null) {
                    throw new WTException("wt.server.codebase is not set");
                }
                base = new URL(codebase.endsWith("/") ? codebase : codebase + '/');
            }
            catch (IOException e) {
                throw new WTException(e);
            }
        }
        return base;
    }

    /** The URL of a resource relative to the code base. */
    public URL getURL(String resource) throws WTException {
        try {
            // A resource starting with '/' or a scheme is resolved from the host or taken whole,
            // not placed below the code base.
            return new URL(getBaseURL(), resource);
        }
        catch (MalformedURLException e) {
            throw new WTException(e);
        }
    }

    /** The server's code base URL, ending in '/', as text. */
    public String getBaseHREF() throws WTException {
        return getBaseURL().toExternalForm();
    }

    /** The URI of the request being answered, as given (it may be relative to the code base). */
    public String getRequestURI() {
        return requestURI;
    }

    /** The character encoding of the page the URLs are written into. */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    /** The request URI made absolute against the code base; as given when that cannot be done. */
    public String getFullyQualifiedRequestURI() {
        // A request URI that was never set stays null rather than becoming the code base.
        if (requestURI == null) {
            return null;
        }
        try {
            return new URL(getBaseURL(), requestURI).toExternalForm();
        }
        catch (MalformedURLException | WTException e) {
            // Falls back even when the code base is not configured, so this never throws.
            return requestURI;
        }
    }

    /** The URL of a resource relative to the code base, as text. */
    public String getHREF(String resource) throws WTException {
        return getURL(resource).toExternalForm();
    }

    /**
     * The URL of a resource relative to the code base, as text: absolute when fullyQualified,
     * else its path on the server.
     */
    public String getHREF(String resource, boolean fullyQualified) throws WTException {
        URL url = getURL(resource);
        // getFile keeps the query, for example "/app/servlet/x?a=1".
        return fullyQualified ? url.toExternalForm() : url.getFile();
    }

    /** The URL of a resource relative to the code base, with the parameters as its query. */
    public String getHREF(String resource, java.util.Map params) {
        try {
            // Empty class and method give "/?a=1&b=2", so only the part from '?' is kept. With no
            // parameters there is no '?' and nothing is added.
            String query = GatewayURL.buildPathInfo("", "", null, params);
            int q = query.indexOf('?');
            return getHREF(resource) + ((q < 0) ? "" : query.substring(q));
        }
        catch (WTException e) {
            // Wrapped because this form declares no WTException.
            throw new wt.util.WTRuntimeException(e);
        }
    }

    /** The URL of a resource relative to the code base, with the parameters as its query. */
    public URL getURL(String resource, java.util.Map params) throws WTException {
        try {
            // Fails when the code base does not make an absolute URL.
            return new URL(getHREF(resource, params));
        }
        catch (MalformedURLException e) {
            throw new WTException(e);
        }
    }
}
