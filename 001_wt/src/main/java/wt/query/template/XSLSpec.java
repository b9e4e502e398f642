package wt.query.template;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import wt.httpgw.URLFactory;
import wt.util.WTException;
import wt.util.xml.xslt.Stylesheet;
import wt.util.xml.xslt.XMLSourceFactory;

/**
 * Names the XSL stylesheets, applied in turn, that turn the XML of a report into its output.
 */
public abstract class XSLSpec implements Serializable {

    static final long serialVersionUID = 1;

    /** The stylesheets to apply, in order, for the locale. */
    public abstract Stylesheet[] getStylesheets(Locale locale) throws WTException;

    /**
     * Opens a stylesheet named by an absolute URL, a file path, or a path relative to the code
     * base.
     */
    protected static Stylesheet openStylesheet(String name) throws WTException {
        try {
            URL url;
            // An existing file wins over URL parsing. A name that is neither a file nor a valid
            // URL goes to URLFactory, which resolves it against the code base.
            if (new File(name).isFile()) {
                url = new File(name).toURI().toURL();
            }
            else {
                try {
                    url = new URL(name);
                }
                catch (MalformedURLException e) {
                    url = new URLFactory().getURL(name);
                }
            }
            // The stream is opened here, and a failure to open it is wrapped in a WTException.
            return XMLSourceFactory.getFactory().newStreamSource(url.openStream(), url.toExternalForm());
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }
}
