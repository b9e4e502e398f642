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

    private URL base;
    private String requestURI;

    public URLFactory() {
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

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    /** The request URI made absolute against the code base; as given when that cannot be done. */
    public String getFullyQualifiedRequestURI() {
        if (requestURI == null) {
            return null;
        }
        try {
            return new URL(getBaseURL(), requestURI).toExternalForm();
        }
        catch (MalformedURLException | WTException e) {
            return requestURI;
        }
    }
}
