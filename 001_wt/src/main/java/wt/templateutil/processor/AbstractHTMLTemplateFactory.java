package wt.templateutil.processor;

import java.io.Serializable;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.HTTPRequest;
import wt.httpgw.LanguagePreference;
import wt.util.WTException;

/**
 * Finds the HTML template that answers a request, in the language the browser prefers.
 */
public abstract class AbstractHTMLTemplateFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: the request state is not serialized, so a deserialized factory has none until
     * setState or copyContextFrom is called.
     */
    private transient HTTPState state;
    /**
     * The whole vector is replaced by setLanguagePreferences, never merged.
     */
    private Vector languagePreferences = new Vector();

    public HTTPState getState() {
        return state;
    }

    public void setState(HTTPState state) {
        this.state = state;
    }

    /** Takes the request state of the template processor. */
    public void copyContextFrom(BasicTemplateProcessor processor) {
        setState(processor.getState());
    }

    /** The languages of the request's Accept-Language header, most preferred first. */
    public void setLanguagePreferences(HTTPRequest request) {
        // A null request passes null as the header value rather than failing here.
        languagePreferences = LanguagePreference.getAcceptLanguagePreferences(
                (request == null) ? null : request.getProperty("cgi.http_accept_language"));
    }

    public Vector getLanguagePreferences() {
        return languagePreferences;
    }

    /** The template of the request, opened in the preferred language that it has. */
    public abstract HTMLTemplate getHTMLTemplate() throws WTException;
}
