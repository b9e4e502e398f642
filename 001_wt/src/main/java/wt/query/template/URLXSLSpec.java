package wt.query.template;

import java.util.Locale;
import java.util.Vector;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.Stylesheet;

/**
 * An XSL spec given as a list of stylesheet URLs (absolute, file paths, or relative to the code
 * base), applied in the list's order.
 */
public class URLXSLSpec extends XSLSpec {

    static final long serialVersionUID = 1;

    private Vector URL;

    public URLXSLSpec(Vector urls) throws WTPropertyVetoException {
        setURL(urls);
    }

    public Vector getURL() {
        return URL;
    }

    public void setURL(Vector urls) throws WTPropertyVetoException {
        // A null or empty list is vetoed, so getStylesheets always returns at least one
        // stylesheet.
        if (urls == null || urls.isEmpty()) {
            throw new WTPropertyVetoException("URL list is empty", new java.beans.PropertyChangeEvent(this, "URL", URL, urls));
        }
        // Copied, so later changes to the caller's Vector do not reach this spec.
        URL = new Vector(urls);
    }

    public Stylesheet[] getStylesheets(Locale locale) throws WTException {
        Stylesheet[] stylesheets = new Stylesheet[URL.size()];
        for (int i = 0; i < stylesheets.length; i++) {
            // Elements must be Strings; any other type fails here with a ClassCastException.
            stylesheets[i] = openStylesheet((String)URL.elementAt(i));
        }
        return stylesheets;
    }

    public String toString() {
        return "URL" + URL;
    }
}
