package wt.replication.unit.htmlGeneration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Function: Handles requests from the action queue for further confirmation of a task recently executed against a work unit.
 */
public class DoConfirmUnitProcessor extends BasicTemplateProcessor {

    /**
     * The fields below are static, so every instance shares them, and a request that changes
     * VERBOSE changes it for all later requests.
     */
    private static WTProperties properties = null;
    private static String CODEBASE = null;
    private static boolean VERBOSE = false;
    private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";

    // Object variables
    private String pOID = null;
    private String confirmMessage = null;  // message property
    private String confirmTitle = null;    // title property


    /**
     * <BLOCK>
     * load local properties
     * </BLOCK>
     */
    static {
        try {
            // A failure here is rethrown as ExceptionInInitializerError, so the class cannot be
            // loaded at all without local properties.
            properties = WTProperties.getLocalProperties();
            VERBOSE = properties.getProperty("wt.replication.verbose", false);
            CODEBASE = properties.getProperty("wt.server.codebase", "");
        } catch (Throwable t) {
            Object[] args = {DoConfirmUnitProcessor.class.getName()};
            System.err.println(WTMessage.getLocalizedMessage(RESOURCE, "2", args));
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * <BLOCK>
     * processes the HTTP request
     *
     * @param HTTPRequest a request from the HTTP gateway
     * @param HTTPResponse a response from the HTTP gateway
     * @exception WTException
     * </BLOCK>
     */
    public void handleRequest(HTTPRequest req, HTTPResponse res) throws WTException {
        if (VERBOSE)
            System.out.println("Entering DoConfirmUnitProcessor.handleRequest()...");

        boolean missingInput = false;
        String missingParameters = new String();
        Properties p = req.splitQueryString();

        // get the oid
        try {
            // A missing oid is swallowed on purpose, because a context object that is already set
            // can stand in for it; the check further down rejects the request only when both are
            // absent.
            pOID = parameterValue(p, "oid");  // support case in which no OID can be right now

        } catch (Exception e) { }

        // get message
        try {
            // Message and title are both required, and each missing one appends its name to
            // missingParameters, so a request without either is reported as " message title".
            confirmMessage = parameterValue(p, "message");
        } catch (Exception e) {
            missingInput = true;
            missingParameters += " message";
        }

        // get title
        try {
            confirmTitle = parameterValue(p, "title");
        } catch (Exception e) {
            missingInput = true;
            missingParameters += " title";
        }

        // Display the input parameter
        if (VERBOSE)
            System.out.println(" OID is: " + pOID);

        // check the OID
        if (pOID == null && getContextObj() == null) {
            missingInput = true;
            // pOID is always null at this point, so the error text always reads "oid:null".
            missingParameters += " oid:" + pOID;
        }

        // error processing
        if (missingInput) {
            // The status is set to 400 before the exception is thrown, so the caller gets a client
            // error instead of a default status.
            res.setStatus(400);
            String errMsg = WTMessage.getLocalizedMessage(RESOURCE, "4", new Object[] { missingParameters });
            System.out.println(errMsg);
            throw new WTException(errMsg);
        }

        // If connot find an initial context object, then we need to get the ORM
        // by passing the oid (if there is an explicit oid attribute)
        if (getContextObj() == null) {
            ReferenceFactory rf = new ReferenceFactory();
            // This runs only when no context object was preset; the check above guarantees that
            // pOID is non-null here.
            WTReference r = (WTReference) rf.getReference(pOID);
            Persistable obj = r.getObject();
            if (VERBOSE) {
                System.out.println("  WTReference: " + r);
                System.out.println("  contextObject: " + obj);
            }
            setContextObj(obj);
        }

        // set object properties
        try {
            if (properties == null)
                properties = WTProperties.getLocalProperties();

            int expiresMillis = 0;
            // The property is read as a millisecond offset, and the header is set only for
            // positive values. For example, 60000 gives an expiry one minute after now, and 0 or
            // less leaves the header unset.
            expiresMillis = properties.getProperty("wt.enterprise.objProps", expiresMillis);
            if (expiresMillis > 0)
                res.setDateHeader("expires", System.currentTimeMillis() + expiresMillis);
        } catch (Exception e) { }

        // This overwrites the shared VERBOSE flag with a different property than the static block
        // uses, so logging after the first request follows wt.enterprise.verbose.
        VERBOSE = properties.getProperty("wt.enterprise.verbose", false);

        try {
            Vector preferences = LanguagePreference.getAcceptLanguagePreferences(req
                    .getProperty("cgi.http_accept_language"));
            try {
                OutputStream out = res.getOutputStream();
                try {
                    HTMLTemplate t = getTemplate(preferences);
                    // The template calls back into this object's public methods, such as
                    // confirmAction and showTitle, while it writes to the output stream.
                    t.process(out, this);
                } catch (Exception e) {
                    System.out.println("Exception: " + e);
                    throw new WTException(e);
                }
            } catch (IOException e) {
                System.out.println("Exception: " + e);
                throw new WTException(e);
            }
        } catch (WTException e) {
            // Failures from both the template and the stream arrive here as WTException and are
            // logged once more before being wrapped again.
            Object[] args = {e.getLocalizedMessage()};
            System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "5", args));
            throw new WTException(e);
        }
    }

    /**
     * <BLOCK>
     * determines the HTML template and language
     *
     * @param Vector
     *            the preferred languages
     * @exception WTException
     * @return HTMLTemplate
     * </BLOCK>
     */
    public HTMLTemplate getTemplate(Vector languagePreferences) throws WTException {
        HTMLTemplate template = null;
        // The template path is fixed; the language preferences only choose a localized variant of
        // it in init.
        String templateName = "templates/Replication/Confirmation";
        if (VERBOSE)
            System.out.println("TemplateName -> " + templateName);
        template = new HTMLTemplate(templateName);

        if (VERBOSE)
            System.out.println("template -> " + template);

        // initialize the template
        template.init(languagePreferences);
        return template;
    }

    /**
     * <BLOCK>
     * override in subclass to implement page specific processing
     *
     * @exception WTException
     * @exception WTPropertyVetoException
     * </BLOCK>
     */
    public void processAction(Properties q, Locale loc, java.io.OutputStream out) throws WTException,
            WTPropertyVetoException {
        // Do Nothing
    }

    /**
     * <BLOCK>
     * override in subclass to implement page specific processing
     *
     * @exception WTException
     * @exception WTPropertyVetoException
     * </BLOCK>
     */
    public void confirmAction(Properties q, Locale loc, java.io.OutputStream out) throws WTException,
            WTPropertyVetoException {
        if (VERBOSE)
            System.out.println("Entering DoConfirmUnitProcessor.confirmAction()...");
        PrintWriter w = getPrintWriter(out, loc);
        String message = confirmMessage;
        // A missing message falls back to a generic localized text. No such fallback exists for
        // the title.
        if (message == null)
            message = htmlGenUtil.getMessage("35", loc);
        // The message comes from the query string, so it is HTML-escaped before being written into
        // the page.
        w.println(encodeText(message));
        w.flush();
        if (VERBOSE) {
            System.out.println("Exiting DoConfirmUnitProcessor.confirmAction()...");
        }
    }

    /** used by the HTML Doc for the Title
     *
     * @param q properties.
     * @param loc local.
     * @param out output stream.
     * @exception WTException
     */
    public void showTitle(Properties q, java.util.Locale loc, OutputStream out) throws WTException {
        PrintWriter w = getPrintWriter(out, loc);
        // The title is escaped the same way; when confirmTitle is null, encodeText returns null
        // and println writes "null".
        w.println(encodeText(confirmTitle));
        w.flush();
    }

    /**
     * This escapes the five characters that are significant in HTML text and attributes. For
     * example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input returns null.
     */
    private static String encodeText(String s) {
        if (s == null)
            return null;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
