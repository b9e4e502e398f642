/*
 * Handles worklist action requests from the HTTP gateway and renders the matching HTML template
 * page. handleRequest picks an action from query flags, collects the names of parameters whose
 * value is selectedWorkitem, and processes the chosen template with this object as its processor.
 * The public methods taking (Properties, Locale, OutputStream) each write one HTML fragment: the
 * title, a table of the selected items, forms aimed at the URL processor, a submit button and a
 * date field. selectedWorkItems is filled by handleRequest, so it must run before
 * selectedWorkItems() is called. Entries accumulate for the life of the instance.
 */
package wt.workflow.worklist;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.ReferenceFactory;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.log4j.LogR;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTStandardDateFormat;
import wt.workflow.work.WfHtmlFormat;
import wt.workflow.work.WorkItem;

public class WfWlActionProcessor extends BasicTemplateProcessor
{
    private static boolean VERBOSE = false;
    /**
     * Written out by messageText(); it starts empty.
     */
    String messageText;
    boolean failed;
    /**
     * Reference strings of the checked work items, gathered by handleRequest and rendered by
     * selectedWorkItems().
     */
    Vector selectedWorkItems;
    protected static final String PRINCIPAL_SELECTOR = "principalSelector";
    protected static final String SUBMIT_ACTION = "submit";
    protected static final String DATE_SELECTOR = "dateSelector";
    private static final Logger logger = LogR.getLogger(WfWlActionProcessor.class.getName());
    private static final String RESOURCE = "wt.workflow.worklist.worklistResource";
    private static final ResourceBundle rb;
    private static final ResourceBundle dateFormatRB;
    /**
     * The "day" patterns from the date helper resource for the context locale; dateField uses the
     * first one.
     */
    private static String dateFormats[];

    public WfWlActionProcessor()
    {
        messageText = "";
        failed = false;
        selectedWorkItems = new Vector();
    }

    /**
     * Same initial state as the no-argument constructor, plus the context object.
     */
    public WfWlActionProcessor(Object obj)
    {
        messageText = "";
        failed = false;
        selectedWorkItems = new Vector();
        setContextObj(obj);
    }

    public HTMLTemplate getTemplate(Vector vector)
            throws WTException
    {
        return null;
    }

    /**
     * Each known action name maps to one template path, and init receives the language
     * preferences.
     */
    public HTMLTemplate getTemplate(Vector vector, String action)
            throws WTException
    {
        HTMLTemplate htmltemplate = null;
        if(action.equals("WfAccept"))
            htmltemplate = new HTMLTemplate(TemplateName.getWindchill("workflow/WfMessage"));
        if(action.equals("WfUpdDueDate"))
            htmltemplate = new HTMLTemplate(TemplateName.getWindchill("workflow/WfUpdDueDate"));
        if(action.equals("WfReassign"))
            htmltemplate = new HTMLTemplate(TemplateName.getWindchill("workflow/WfReassign"));
        htmltemplate.init(vector);
        return htmltemplate;
    }

    public void handleRequest(HTTPRequest httprequest, HTTPResponse httpresponse)
            throws WTException
    {
        PrintWriter printwriter = null;
        HTMLTemplate htmltemplate = null;
        logger.debug("Entering WfWlActionProcessor.handleRequest()...");
        Properties properties = HTTPRequest.splitQueryString(httprequest.getQueryString());
        String s = properties.getProperty("oid");
        try
        {
            // Language preferences come from the Accept-Language header and are passed to the
            // template's init.
            Vector vector = LanguagePreference.getAcceptLanguagePreferences(httprequest.getProperty("cgi.http_accept_language"));
            Locale locale = WTContext.getContext().getLocale();
            String action = null;
            properties = HTTPRequest.splitQueryString(httprequest.getQueryString());
            // The flags are tested in order, so the last one present wins: a query with both
            // accept and reassign gives WfReassign.
            if(properties.getProperty("accept") != null)
                action = "WfAccept";
            if(properties.getProperty("updDueDate") != null)
                action = "WfUpdDueDate";
            if(properties.getProperty("reassign") != null)
                action = "WfReassign";
            boolean debugEnabled = logger.isDebugEnabled();
            if(debugEnabled)
                logger.debug("WorkList action is: " + action);
            for(Enumeration enumeration = properties.propertyNames(); enumeration.hasMoreElements();)
            {
                String propertyName = (String)enumeration.nextElement();
                String value = properties.getProperty(propertyName);
                if(debugEnabled)
                    logger.debug("PropertyName " + propertyName + " Value = " + value);
                // A selected item arrives as a parameter named by its work item reference, with
                // the marker selectedWorkitem as its value.
                if(properties.getProperty(propertyName).equals("selectedWorkitem"))
                {
                    selectedWorkItems.addElement(propertyName);
                    if(debugEnabled)
                        logger.debug("Adding Selected WorkItem: " + propertyName);
                }
            }

            OutputStream outputstream = httpresponse.getOutputStream();
            printwriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputstream)));
            htmltemplate = getTemplate(vector, action);
            // The template writes straight to the response stream, with this object as its
            // processor.
            htmltemplate.process(outputstream, this);
        }
        catch(IOException ioexception)
        {
            // I/O failures reach the caller as a WTException.
            throw new WTException(ioexception);
        }
    }

    public void messageText(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        // Each fragment method wraps the stream in its own buffered writer and flushes before
        // returning; without the flush, its text could stay in the buffer and never reach the
        // stream.
        PrintWriter printwriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputstream)));
        printwriter.println(messageText);
        printwriter.flush();
    }

    public void pageTitle(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputstream)));
        // The title text is the worklist resource entry keyed 75.
        printwriter.println("<TITLE>" + rb.getString("75") + "</TITLE>");
        printwriter.flush();
    }

    private WorkItem materializeWorkItem(String s)
            throws WTException
    {
        // Resolves the reference string through ReferenceFactory; a reference to anything other
        // than a WorkItem fails the cast.
        return (WorkItem)(new ReferenceFactory()).getReference(s).getObject();
    }

    public void selectedWorkItems(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputstream)));
        // A header row comes first, then one row per selected item.
        printwriter.println("<tr><td>" + WfHtmlFormat.columnLabel(rb.getString("65")) + "</tr>");
        for(Enumeration enumeration = selectedWorkItems.elements(); enumeration.hasMoreElements();)
        {
            String s = (String)enumeration.nextElement();
            WorkItem workitem = materializeWorkItem(s);
            // Re-emits each item as a checked box with the same name and marker value, so
            // submitting this page sends the selection back in the form handleRequest reads. The
            // name is escaped for the attribute.
            printwriter.println("<tr>" + WfHtmlFormat.tableCell("<input type=\"checkbox\" name=\"" + encodeAttribute(s) + "\" value=\"" + "selectedWorkitem" + "\"checked>"));
            printwriter.println(WfHtmlFormat.tableCell(workitem.getDisplayIdentifier()) + "</tr>");
        }

        printwriter.flush();
    }

    /**
     * Escapes &, <, >, the double quote and the apostrophe for use inside an attribute value, and
     * turns null into an empty string. For example, a"b becomes a&quot;b.
     */
    private static String encodeAttribute(String s)
    {
        if(s == null)
            return "";
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void reassignForm(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputstream)));
        // Opens a GET form aimed at the authenticated URLTemplateAction of URLProcessor; a hidden
        // field sends the action WfReassign.
        URL url = GatewayURL.buildAuthenticatedURL("wt.enterprise.URLProcessor", "URLTemplateAction", new Properties());
        printwriter.println("<FORM method = \"GET\" action = \"" + url.toExternalForm() + "\">\n");
        printwriter.println("<INPUT type=\"HIDDEN\" name=\"action\" value=\"WfReassign\">\n");
        printwriter.flush();
    }

    public void updateDueDateForm(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputstream)));
        // Same form as reassignForm, but the hidden action is WfUpdDueDate.
        URL url = GatewayURL.buildAuthenticatedURL("wt.enterprise.URLProcessor", "URLTemplateAction", new Properties());
        printwriter.println("<FORM method = \"GET\" action = \"" + url.toExternalForm() + "\">\n");
        printwriter.println("<INPUT type=\"HIDDEN\" name=\"action\" value=\"WfUpdDueDate\">\n");
        printwriter.flush();
    }

    public void submitButton(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputstream)));
        // The button is named submit, matching SUBMIT_ACTION; its label is resource entry 29.
        printwriter.print(WfHtmlFormat.createActionButton("submit", rb.getString("29")));
        printwriter.flush();
    }

    public void dateField(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputstream)));
        Date date = new Date();
        // The field is named dateSelector, matching DATE_SELECTOR, and holds today's date
        // formatted with the first day pattern; an empty pattern array throws
        // ArrayIndexOutOfBoundsException here.
        printwriter.print("<INPUT type=TEXT name=dateSelector value=\"" + WTStandardDateFormat.format(date, dateFormats[0]) + "\">");
        printwriter.flush();
    }

    /**
     * Resources are bound to the context locale once, at class load, not per request; any failure
     * here stops class initialization.
     */
    static 
    {
        try
        {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.verbose", false);
            rb = ResourceBundle.getBundle("wt.workflow.worklist.worklistResource", WTContext.getContext().getLocale());
            dateFormatRB = ResourceBundle.getBundle("wt.query.dateHelperResource", WTContext.getContext().getLocale());
            dateFormats = dateFormatRB.getStringArray("day");
            if(VERBOSE && !logger.isDebugEnabled())
                logger.setLevel(Level.DEBUG);
        }
        catch(Throwable throwable)
        {
            throw new ExceptionInInitializerError(throwable);
        }
    }
}
