package wt.replication.unit.htmlGeneration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.scheduler.ScheduleItem;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;

/**
 * Template processor for the "ScheduleUnit" page. Keeps request parameters in instance fields set
 * by handleRequest, so scheduleUnit, showTitle and createActionsBar only see them after
 * handleRequest has run on the same instance.
 */
public class ExportUnitProcessor extends BasicTemplateProcessor {
    private static WTProperties properties;
    private static String CODEBASE;
    private static boolean VERBOSE;
    private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";

    private String pOID = null;
    private String sLink = null;
    private String sUnit = null;
    private String sItem = null;

    static {
        properties = null;

        // A failure to load local properties makes the class unusable; the error is logged and
        // rethrown as ExceptionInInitializerError, so every later use of the class fails with
        // NoClassDefFoundError.
        try {
            properties = WTProperties.getLocalProperties();  // reads in wt.properties
            VERBOSE = properties.getProperty("wt.replication.verbose", false);
            CODEBASE = properties.getProperty("wt.server.codebase", "");
        } catch (Throwable ti) {
            Object[] args = new Object[1];
            args[0] = ExportUnitProcessor.class.getName();

            System.err.println(WTMessage.getLocalizedMessage(RESOURCE, "2", args));

            ti.printStackTrace(System.err);

            throw new ExceptionInInitializerError(ti);
        }
    }

    //--------------------------------------------------------------------------
    //------------------  Begin URLTemplate Processing -------------------------
    //--------------------------------------------------------------------------

    /**
     * A sub-method for getting the template.
     */
    public HTMLTemplate getTemplate(Vector languages) throws WTException {
        String TemplateName = null;

        // The template name is fixed, so the languages argument only picks which localized variant
        // of this one template is loaded.
        TemplateName = "templates/Replication/ScheduleUnit";
        if (VERBOSE) System.out.println("TemplateName -> " + TemplateName);

        HTMLTemplate htmlTemplate = new HTMLTemplate(TemplateName);
        if (VERBOSE) System.out.println("template -> " + htmlTemplate);

        htmlTemplate.init(languages);

        return htmlTemplate;
    }

    /**
     * This is the overridden method that reads in the OID of the contextObject.
     *
     */
    public void handleRequest(HTTPRequest req, HTTPResponse resp)
            throws WTException {
        if (VERBOSE) System.out.println("Entering ExportUnitProcessor.handleRequest()...");

        //-----------------------------------------------------------------------
        // first let's read the query string so we can determine the ID of the object being processed
        //-----------------------------------------------------------------------
        boolean bContinue = true;
        String sNullArgs = new String();
        // This local shadows the static properties field; the later expiry and verbose checks
        // reach the static one through the class name or "this".
        Properties properties = req.splitQueryString();

        // extract out all of the various paramaters
        try {
            // Each parameter that is absent is left null. An exception from any lookup is
            // swallowed, so the later fields keep whatever value they held before.
            pOID = parameterValue(properties, "oid");
            sLink = parameterValue(properties, "link");
            sItem = parameterValue(properties, "item");
        } catch (Exception ex) {
        } // nothing to do

        if (VERBOSE) System.out.println(" OID is: " + pOID);

        // let's make sure that all the *required* arguments are non-null
        if (pOID == null && (getContextObj() == null)) {
            bContinue = false;
            sNullArgs += " oid:" + pOID;
        }

        // check to see that all inputs were received
        if (!bContinue) {
            // Status 400 is set before throwing, so the client sees a bad request even though a
            // WTException ends the method.
            resp.setStatus(400);

            String msg = WTMessage.getLocalizedMessage(RESOURCE, "4", new Object[] {sNullArgs});

            System.out.println(msg);

            throw new WTException(msg);
        }

        //-----------------------------------------------------------------------
        // okay, let's fill in the context object from the oid
        //-----------------------------------------------------------------------
        if (getContextObj() == null) {
            ReferenceFactory rf = new ReferenceFactory();
            WTReference ref = rf.getReference(pOID);

            Persistable po = ref.getObject();

            if (VERBOSE) System.out.println("  WTReference: " + ref);
            if (VERBOSE) System.out.println("  contextObject: " + po);

            setContextObj(po);
        }

        // do early expires if the properties ask for it
        try {
            // Reload guard for the static properties, kept inside the try so any failure here only
            // skips the expiry header.
            if (ExportUnitProcessor.properties == null) {
                ExportUnitProcessor.properties = WTProperties.getLocalProperties();
            }

            int def = 0;
            int expire = ExportUnitProcessor.properties.getProperty("wt.enterprise.objProps", def);

            // A zero or negative value means no expires header. A positive value is added to the
            // current time in milliseconds; for example, 60000 gives an expiry one minute ahead.
            if (expire > 0) {
                long expireTime = System.currentTimeMillis() + expire;
                resp.setDateHeader("expires", expireTime);
            }
        } catch (Exception hope) {
            // something went wrong, proceed normally

        }

        // initialize debugging flag properly

        VERBOSE = this.properties.getProperty("wt.replication.verbose", false);

        //-----------------------------------------------------------------------
        // now we process the template in the user's preferred languages
        //-----------------------------------------------------------------------
        try {
            // Languages come from the browser's Accept-Language header, so the template variant
            // follows the client rather than the server locale.
            Vector vec = LanguagePreference
                    .getAcceptLanguagePreferences(req
                            .getProperty("cgi.http_accept_language"));

            try {
                OutputStream os = resp.getOutputStream();

                // Any failure while processing the template, checked or unchecked, is wrapped in a
                // WTException. The outer handler logs message "5" and wraps it a second time.
                try {
                    HTMLTemplate temp = getTemplate(vec);
                    temp.process(os, this);
                } catch (Exception e) {
                    System.out.println("Exception: " + e);
                    throw new WTException(e);
                }
            } catch (java.io.IOException e) {
                System.out.println("Exception: " + e);
                throw new WTException(e);
            }
        } catch (WTException e) {
            Object[] args = new Object[1];
            args[0] = e.getLocalizedMessage();

            String msg = WTMessage.getLocalizedMessage(RESOURCE, "5", args);
            System.out.println(msg);

            throw new WTException(e);
        }

        if (VERBOSE) System.out.println("Exiting ExportUnitProcessor.handleRequest()...");
    }

    //--------------------------------------------------------------------------
    //--------------------  End URLTemplate Processing ------------------------- 
    //--------------------------------------------------------------------------

    public void scheduleUnit(Properties props, Locale locale,
                             java.io.OutputStream os) throws WTException {
        if (VERBOSE) System.out.println("Entering ExportUnitProcessor.scheduleUnit()...");

        PrintWriter out = getPrintWriter(os, locale);

        Object unit = null;
        ScheduleItem item = null;

        Timestamp startdate = null;
        String message = "";

        // pOID is set only by handleRequest. Without it, an error message is written into the page
        // and the form is not rendered.
        if (pOID == null) {
            out.println(htmlGenUtil.getMessage("35", locale));
            System.out.println("The object ID is null - cannot continue!");

            out.flush();
            return;
        }

        ReferenceFactory rf = new ReferenceFactory();
        WTReference ref = rf.getReference(pOID);
        // The cast fails with ClassCastException if the oid refers to something other than a
        // WTUnit.
        unit = (WTUnit) ref.getObject();

        // NOTE: this action should not work on units in a personal cabinet
        if (WTUnitHelper.isUnitInPersonalCabinet((WTUnit) unit)) {
            out.println(htmlGenUtil.getMessage("113", locale));
            out.flush();
            return;
        }

        // if this page is coming from the Scheduler link, then let's grab the schedule item's information
        if (sLink != null) {
            try {
                ref = rf.getReference(sItem);

                item = (ScheduleItem) ref.getObject();
            } catch (WTRuntimeException wtre) {
                Throwable th = wtre.getNestedThrowable();

                // A deleted schedule item produces message "58". Any other nested failure produces
                // the generic message "35" and a stack trace. Both paths stop rendering.
                if (th instanceof wt.fc.ObjectNoLongerExistsException) {
                    out.println(htmlGenUtil.getMessage("58", locale));
                    System.out.println("The scheduled item cannot be edited because the item no longer exists!");
                } else {
                    out.println(htmlGenUtil.getMessage("35", locale));

                    th.printStackTrace(System.out);
                }

                out.flush();
                return;
            }
        }

        // okay, now we need to display a bunch of information on the unit
        htmlGenUtil htmlGen = new htmlGenUtil(out, locale);  // yes, it's a class wrapper that uses the utility

        try {
            String urlpath = null;

            // let's compute the full URL out to the URL processor
            Class urlClass = Class.forName("wt.enterprise.URLProcessor");
            String UserProcessor = urlClass.getName();

            java.net.URL url = GatewayURL.buildAuthenticatedURL(UserProcessor, "URLTemplateAction", null);

            htmlGen.writeStartForm(url.toString());
        } catch (Exception e) {
            throw new WTException(e);
        }
        String s = "";

        htmlGen.writeStartTable("LEFT", 0, 1, 0, 0);
        htmlGen.writeStartRow();

        htmlGen.writeStartTableData(null, 0, 0);

        // display the unit being viewed
        htmlGen.writeStartTable("LEFT", 0, 1, 0, 0);
        htmlGen.writeStartRow();

        htmlGen.writeRowLabel(htmlGenUtil.getMessage("9", locale), true, 0);

        if (unit != null) {
            htmlGen.writeRowData(((WTUnit) unit).getName(), 0);
        } else {
            htmlGen.writeRowData("&nbsp;", 0);
        }

        htmlGen.writeEndRow();

        htmlGen.writeBlankRow(2);

        htmlGen.writeStartRow();
        htmlGen.writeRowLabel(htmlGenUtil.getMessage("11", locale), true, 0);

        if (sLink != null && item != null) {
            htmlGen.writeTextArea("LEFT", 2, 0, "Desc", 3, 25, item.getItemDescription());
        } else {
            htmlGen.writeTextArea("LEFT", 2, 0, "Desc", 3, 25, null);
        }

        htmlGen.writeEndRow();

        htmlGen.writeBlankRow(2);

        // allow user to select On Demand or On Schedule
        htmlGen.writeStartRow();

        htmlGen.writeRowLabel(wt.replication.unit.htmlGeneration.htmlGenUtil.getMessage("36", locale), true, 0);

        htmlGen.writeRadioButton("LEFT", "Exporting", "OnDemand", wt.replication.unit.htmlGeneration.htmlGenUtil.getMessage("37", locale), false);

        // "OnSchedule" is the preselected choice.
        htmlGen.writeRadioButton("LEFT", "Exporting", "OnSchedule", wt.replication.unit.htmlGeneration.htmlGenUtil.getMessage("38", locale), true);

        htmlGen.writeEndRow();

        if (sLink != null && item != null) {
            startdate = item.getStartDate();
        }

        htmlGen.writeStartRow();
        htmlGen.writeRowLabel(htmlGenUtil.getMessage("39", locale), true, 0);
        // The time and date fields are left blank only when there is no link and no start date.
        // With a link, startdate may still be null if the item was not loaded.
        if (sLink == null && startdate == null) {
            htmlGen.writeTextField("LEFT", "StartTime", 15, null);
        } else {
            // Format code 21 is used for the time field and 20 for the date field below; both
            // format the same timestamp.
            htmlGen.writeTextField("LEFT", "StartTime", 15, WTStandardDateFormat.format(startdate, 21, locale));
        }

        htmlGen.writeEndRow();

        htmlGen.writeStartRow();
        htmlGen.writeRowLabel(htmlGenUtil.getMessage("40", locale), true, 0);
        if (sLink == null && startdate == null) {
            htmlGen.writeTextField("LEFT", "StartDate", 15, null);
        } else {
            htmlGen.writeTextField("LEFT", "StartDate", 15, WTStandardDateFormat.format(startdate, 20, locale));
        }

        htmlGen.writeEndRow();

        htmlGen.writeBlankRow(2);

        // create the Submit button at the bottom of the page
        String field = htmlGenUtil.getMessage("41", locale);

        htmlGen.writeStartRow();
        htmlGen.writeStartTableData("CENTER", 3, 0);
        htmlGen.writeSubmitButton("Submit", field);

        // The hidden "action" and "oid" fields carry the request on to the DoExport action when
        // the form is submitted.
        htmlGen.writeHiddenField("action", "DoExport");

        htmlGen.writeHiddenField("oid", pOID);

        // When an existing item is being edited, "link" and "item" are passed on so the submit
        // updates that item. "link" is posted as "2" whatever value came in.
        if (sLink != null && item != null) {
            field = "";
            htmlGen.writeHiddenField("link", String.valueOf(2));
            htmlGen.writeHiddenField("item", sItem);
        }

        htmlGen.writeEndTableData();
        htmlGen.writeEndRow();
        htmlGen.writeEndTable();


        // Closes the outer table cell, row and table opened before the inner table.
        htmlGen.writeEndTableData();
        htmlGen.writeEndRow();
        htmlGen.writeEndTable();

        htmlGen.writeEndForm();

        out.flush();

        if (VERBOSE) System.out.println("Exiting ExportUnitProcessor.scheduleUnit()...");
    }

    /**
     * This is the method that displays the title (page title) of the HTML page that is sent to the user.
     *
     */
    public void showTitle(Properties properties,
                          Locale locale,
                          java.io.OutputStream os) throws WTException {
        PrintWriter out = getPrintWriter(os, locale);
        String message = "";

        if (this.sLink == null) {
            message = htmlGenUtil.getMessage("42", locale);
        } else {
            message = htmlGenUtil.getMessage("97", locale);
        }

        out.println(message);

        out.flush();
    }

    /**
     * Displays the navigation area at the top of the page, using the export
     * action delegate when no delegate was named and no link was given.
     *
     */
    public void createActionsBar(Properties properties, Locale locale,
                                 java.io.OutputStream os) throws WTException {

        // The export action delegate is put in place when the caller names no delegate and no
        // link is present; otherwise the given properties pass through unchanged.
        if ((properties == null || properties.getProperty("delegate") == null) && (this.sLink == null)) {
            properties = new Properties(properties);
            properties.put("delegate", "wt.replication.unit.htmlGeneration.ExportActionDelegate");
        }

        super.createActionsBar(properties, locale, os);
    }
}
