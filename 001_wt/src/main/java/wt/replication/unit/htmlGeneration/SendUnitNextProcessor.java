/*
 * Serves the page for sending or rescheduling a replication unit to another site or to an EMB
 * pipe. handleRequest reads the query string into instance fields, checks that an object and a
 * destination are present, resolves the context object, and then runs the ScheduleUnitNext
 * template with this object as its processor. scheduleUnit, showTitle, createActionsBar,
 * processAction and confirmAction write page fragments from those fields, so handleRequest must
 * run before any of them. scheduleUnit builds an HTML form that posts back with hidden fields
 * carrying the same parameters. processAction stores a status code that confirmAction later turns
 * into a message, so processAction must run first.
 */
package wt.replication.unit.htmlGeneration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Enumeration;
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
import wt.httpgw.WTURLEncoder;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.queue.MethodArgument;
import wt.replication.sender.SenderHelper;
import wt.replication.sender.UnitSendRecord;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleItem;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;

public class SendUnitNextProcessor extends BasicTemplateProcessor {
    /**
     * Local server properties, loaded once in the static initializer; handleRequest reloads them
     * if this is still null.
     */
    private static WTProperties properties;
    private static String CODEBASE;
    /**
     * When true, every method traces its entry, parameters and resolved objects to standard
     * output.
     */
    private static boolean VERBOSE;
    private static final String RESOURCE =
            "wt.replication.unit.htmlGeneration.htmlGenerationResource";
    /**
     * Object reference string from the "oid" parameter; scheduleUnit and processAction resolve it
     * to a WTUnit with a new ReferenceFactory each time.
     */
    private String pOID;
    private String sLink;
    private String sItem;
    /**
     * True whenever the TransportType parameter has any non-null value, so the EMB pipe can stand
     * in for a destination site.
     */
    private boolean bEMBPipe;
    /**
     * Destination site name from the "Sites" parameter; a blank value is stored as null so it
     * counts as missing.
     */
    private String sSite;
    private String sRecord;
    private String sFullTeamTemplateName;
    private String sEMBFolder;
    private boolean bScheduled;
    private String sStartTime;
    private String sStartDate;
    private String sDomain;
    private String sDescription;
    /**
     * Outcome code written by processAction and read by confirmAction: 2 is success, 13 means no
     * oid, 22 means no destination, and -1 means processAction has not run.
     */
    private int iProcessStatus;
    private static final boolean SHOW_LOCAL_SITE;

    static {
        properties = null;
        // Any failure here, including a missing property service, is logged with a localized
        // message and rethrown as ExceptionInInitializerError, so the class fails to load rather
        // than run with unset flags; VERBOSE and SHOW_LOCAL_SITE default to false and CODEBASE to
        // "".
        try {
            properties = WTProperties.getLocalProperties();
            VERBOSE = properties.getProperty("wt.replication.verbose", false);
            CODEBASE = properties.getProperty("wt.server.codebase", "");
            SHOW_LOCAL_SITE = properties.getProperty("wt.replication.showLocalSite", false);
        } catch (Throwable e) {
            final Object[] os = new Object[]{SendUnitNextProcessor.class.getName()};
            System.err.println(WTMessage.getLocalizedMessage(RESOURCE,
                    "2", os));
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Starts each request field empty; iProcessStatus starts at -1 so that confirmAction takes its
     * default branch if processAction was never called.
     */
    public SendUnitNextProcessor() {
        pOID = null;
        sLink = null;
        sItem = null;
        bEMBPipe = false;
        sSite = null;
        sRecord = null;
        sFullTeamTemplateName = null;
        sEMBFolder = null;
        bScheduled = false;
        sStartTime = null;
        sStartDate = null;
        sDomain = null;
        sDescription = null;
        iProcessStatus = -1;
    }

    /**
     * Validates and stores the request parameters, sets an optional expiry header, then streams
     * the processed template to the response; a missing object or destination sets status 400 and
     * throws a WTException.
     */
    public void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException {
        if (VERBOSE) {
            System.out.println("Entering SendUnitNextProcessor.handleRequest()...");
        }
        OutputStream outStream = null;
        // The browser's Accept-Language header selects the localized template.
        Vector acceptLanguagePreferences = LanguagePreference.getAcceptLanguagePreferences(request
                .getProperty("cgi.http_accept_language"));
        boolean valid = true;
        String errorString = new String();
        Properties prop = new Properties();
        String embvalue = null;
        try {
            // The template is built here only to learn its character encoding, which the query
            // string is decoded with.
            HTMLTemplate template = getTemplate(acceptLanguagePreferences);
            prop = HTTPRequest.splitQueryString(request.getProperty("cgi.query_string"), template
                    .getEncoding());
            pOID = parameterValue(prop, "oid");
            sSite = parameterValue(prop, "Sites");
            if (sSite != null && sSite.trim().length() == 0) {
                sSite = null;
            }
            embvalue = parameterValue(prop, "TransportType");
            sLink = parameterValue(prop, "link");
            sItem = parameterValue(prop, "item");
            sRecord = parameterValue(prop, "record");
        } catch (Exception e) {
        }
        if (embvalue == null) {
            bEMBPipe = false;
        } else {
            bEMBPipe = true;
        }
        if (VERBOSE) {
            System.out.println(" OID is: " + pOID + "; sSite: " + sSite + "; eEMBPipe: " + embvalue);
        }
        // A request without oid is still valid if a context object was set beforehand; only when
        // both are missing does the check fail.
        if (pOID == null && getContextObj() == null) {
            valid = false;
            errorString += " oid:" + pOID;
        }
        // A destination is needed only for site transport: for example
        // "oid=X&TransportType=EMBPipe" with no Sites passes, while "oid=X" alone fails with the
        // destination message.
        if (sSite == null && !bEMBPipe) {
            valid = false;
            errorString += "Destination is null or invalid.";
        }
        if (!valid) {
            response.setStatus(400);
            String errorText = WTMessage.getLocalizedMessage(RESOURCE,
                    "4", new Object[]{errorString});
            System.out.println(errorText);
            throw new WTException(errorText);
        }
        // The context object is resolved from oid only when none is set, so an existing context
        // object takes precedence over the parameter.
        if (getContextObj() == null) {
            WTReference wtref = new ReferenceFactory().getReference(pOID);
            Persistable obj = wtref.getObject();
            if (VERBOSE) {
                System.out.println("  WTReference: " + wtref);
                System.out.println("  contextObject: " + obj);
            }
            setContextObj(obj);
        }
        try {
            if (properties == null) {
                properties = WTProperties.getLocalProperties();
            }
            int defaultExpires = 0;
            // wt.enterprise.objProps is an offset in milliseconds added to the current time: 60000
            // makes the page expire one minute from now, and 0 or a negative value sends no
            // header.
            int objectPropsExpiration = properties.getProperty("wt.enterprise.objProps",
                    defaultExpires);
            if (objectPropsExpiration > 0) {
                response.setDateHeader("expires", System.currentTimeMillis() + objectPropsExpiration);
            }
        } catch (Exception e) {
        }
        try {
            outStream = response.getOutputStream();
            // A fresh template instance is built for output, and this processor is passed to it so
            // that it can call back into the methods below.
            getTemplate(acceptLanguagePreferences).process(outStream, this);
            return;
        } catch (IOException e) {
            final Object[] os = new Object[]{e.getLocalizedMessage()};
            throw new WTException(e, RESOURCE, "5", os);
        }
    }

    /**
     * Every call returns a new ScheduleUnitNext template, initialized with the given language
     * preferences; the template name does not depend on the request.
     */
    public HTMLTemplate getTemplate(Vector acceptLanguagePreferences) throws WTException {
        HTMLTemplate template = null;
        String TemplateName = "templates/Replication/ScheduleUnitNext";
        if (VERBOSE) {
            System.out.println("TemplateName -> " + TemplateName);
        }
        template = new HTMLTemplate(TemplateName);
        if (VERBOSE) {
            System.out.println("template -> " + template);
        }
        template.init(acceptLanguagePreferences);
        return template;
    }

    /**
     * Writes the scheduling form: unit name, version and team template, the destination and its
     * remote team templates, an EMB folder field in pipe mode, description, send mode, start time
     * and date, and the hidden fields for the next step.
     */
    public void scheduleUnit(Properties prop, Locale locale, OutputStream outStream)
            throws WTException {
        if (VERBOSE) {
            System.out.println("Entering SendUnitNextProcessor.scheduleUnit()...");
        }
        PrintWriter outWriter = getPrintWriter(outStream, locale);
        String teamTemplateIdentity = null;
        boolean bTeamTemplateFound = false;
        String sVal = "";
        MethodArgument[] methodArgs = null;
        // A message is printed instead of the form when oid or the destination is missing,
        // mirroring the checks in handleRequest.
        if (pOID == null) {
            outWriter.println(htmlGenUtil.getMessage("35",
                    locale));
            System.out.println("The object ID is null - cannot continue!");
            outWriter.flush();
            return;
        }
        if (!bEMBPipe && sSite == null) {
            outWriter.println(htmlGenUtil.getMessage("105", locale));
            outWriter.flush();
            return;
        }
        ReferenceFactory refFactory = new ReferenceFactory();
        WTReference wtref = refFactory.getReference(pOID);
        WTUnit unit = (WTUnit) wtref.getObject();
        ScheduleItem queItem = null;
        UnitSendRecord sr = null;
        // With both a link and a record, the page edits an existing schedule: the schedule item
        // from "item" and the send record from "record" are loaded, and their values prefill the
        // form.
        if (sLink != null && sRecord != null) {
            try {
                queItem = (ScheduleItem) refFactory.getReference(sItem).getObject();
                sr = (UnitSendRecord) refFactory.getReference(sRecord).getObject();
            } catch (WTRuntimeException wre) {
                Throwable w = wre.getNestedThrowable();
                // A deleted schedule item or record gives message 58; any other nested error gives
                // the generic message 35 and a stack trace.
                if (w instanceof ObjectNoLongerExistsException) {
                    outWriter.println(htmlGenUtil.getMessage(
                            "58", locale));
                    System.out
                            .println("The scheduled item cannot be edited because the item no longer exists!");
                } else {
                    outWriter.println(htmlGenUtil.getMessage("35", locale));
                    w.printStackTrace(System.out);
                }
                outWriter.flush();
                return;
            }
        }
        htmlGenUtil hgu = new htmlGenUtil(outWriter, locale);
        try {
            // The form posts to an authenticated gateway URL for the URLTemplateAction method of
            // wt.enterprise.URLProcessor; any failure building it becomes a WTException.
            String strURL = GatewayURL.buildAuthenticatedURL(
                    Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction",
                    null).toString();
            hgu.writeStartForm(strURL);
        } catch (Exception e) {
            throw new WTException(e);
        }
        String sTmpUnit = "";
        // The form sits in an outer table whose first cell holds an inner table of labelled rows,
        // and whose next row holds the submit button and hidden fields.
        hgu.writeStartTable("LEFT", 0, 1, 0, 0);
        hgu.writeStartRow();
        hgu.writeStartTableData(null, 0, 0);
        hgu.writeStartTable("LEFT", 0, 1, 0, 0);
        hgu.writeStartRow();
        String sValue1 = htmlGenUtil.getMessage("9", locale);
        hgu.writeRowLabel(sValue1, true, 0);
        if (unit != null) {
            hgu.writeRowData(unit.getName(), 0);
        } else {
            hgu.writeRowData("&nbsp;", 0);
        }
        hgu.writeEndRow();
        sValue1 = htmlGenUtil.getMessage("10", locale);
        hgu.writeStartRow();
        hgu.writeRowLabel(sValue1, true, 0);
        if (unit != null) {
            hgu.writeRowData(
                    unit.getVersionDisplayIdentifier().getLocalizedMessage(locale), 0);
        } else {
            hgu.writeRowData("&nbsp;", 0);
        }
        hgu.writeEndRow();
        sValue1 = htmlGenUtil.getMessage("107", locale);
        hgu.writeStartRow();
        hgu.writeRowLabel(sValue1, true, 0);
        // The team template identity is shown only when the unit names a team template; it is also
        // used below to preselect the matching remote template.
        if (unit != null && unit.getTeamTemplateName() != null) {
            teamTemplateIdentity = unit.getTeamTemplateId().getIdentity();
            hgu.writeRowData(teamTemplateIdentity, 0);
        } else {
            hgu.writeRowData("&nbsp;", 0);
        }
        hgu.writeEndRow();
        hgu.writeBlankRow(2);
        hgu.writeStartRow();
        sValue1 = htmlGenUtil.getMessage("13", locale);
        hgu.writeRowLabel(sValue1, true, 0);
        Site tSite = null;
        if (sSite != null) {
            // The site is found by comparing the trimmed parameter with each known site name
            // exactly; the first match wins.
            Enumeration e = InterSvrComHelper.service.getAllSites();
            Site tSiteTmp = null;
            while (e.hasMoreElements()) {
                tSiteTmp = (Site) e.nextElement();
                if (sSite.trim().equals(tSiteTmp.getName())) {
                    tSite = tSiteTmp;
                    break;
                }
            }
        }
        if (tSite != null) {
            hgu.writeRowData(sSite, 0);
        } else if (!bEMBPipe) {
            outWriter.println(htmlGenUtil.getMessage("105", locale));
            outWriter.flush();
            return;
        }
        Enumeration enum2 = null;
        if (tSite == null) {
            enum2 = null;
        } else {
            // Remote team templates are fetched only for a resolved site; in pipe-only mode the
            // select list stays empty.
            enum2 = SenderHelper.service.getRemoteTeamTemplates(tSite);
        }
        String nextTemplate = null;
        sValue1 = htmlGenUtil.getMessage("14", locale);
        hgu.writeStartRow();
        hgu.writeRowLabel(sValue1, true, 0);
        hgu.writeStartTableData("LEFT", 0, 0);
        hgu.writeStartSelect("DomainTeamTemplate");
        bTeamTemplateFound = false;
        // A first pass checks whether the unit's own template exists on the remote site, then
        // reset rewinds the enumeration so the loop below can list every entry.
        if (teamTemplateIdentity != null && enum2 != null) {
            while (enum2.hasMoreElements()) {
                nextTemplate = (String) enum2.nextElement();
                if (nextTemplate.equals(teamTemplateIdentity)) {
                    bTeamTemplateFound = true;
                    break;
                }
            }
            ((EnumeratorVector) enum2).reset();
        }
        // A blank option is preselected when there is no match: for a unit template "T1" and
        // remote templates "A" and "B", the list shows a selected blank, then "A" and "B"
        // unselected.
        if (!bTeamTemplateFound) {
            hgu.writeOption(" ", true);
        }
        for (; enum2 != null && enum2.hasMoreElements();) {
            nextTemplate = (String) enum2.nextElement();
            if (nextTemplate.equals(teamTemplateIdentity)) {
                hgu.writeOption(nextTemplate, true);
            } else {
                hgu.writeOption(nextTemplate, false);
            }
        }
        hgu.writeEndSelect();
        hgu.writeEndTableData();
        hgu.writeEndRow();
        // Pipe transport adds a fixed transport label and a text field for the EMB folder.
        if (bEMBPipe) {
            hgu.writeStartRow();
            sValue1 = htmlGenUtil.getMessage("101", locale);
            hgu.writeRowLabel(sValue1, true, 0);
            sValue1 = htmlGenUtil.getMessage("103", locale);
            hgu.writeRowData(sValue1, 0);
            hgu.writeEndRow();
            hgu.writeStartRow();
            sValue1 = htmlGenUtil.getMessage("102", locale);
            hgu.writeRowLabel(sValue1, true, 0);
            if (sLink != null && queItem != null && methodArgs != null) {
                String sFolderTmp = (String) methodArgs[4].getArg();
                hgu.writeTextField("LEFT", "EMBFolder", (sFolderTmp.length() + 3), sFolderTmp);
            } else {
                hgu.writeTextField("LEFT", "EMBFolder", 26, null);
            }
            hgu.writeEndRow();
        }
        hgu.writeBlankRow(2);
        hgu.writeStartRow();
        sValue1 = htmlGenUtil.getMessage("11", locale);
        hgu.writeRowLabel(sValue1, true, 0);
        // When editing, the description area is prefilled with the existing schedule item's
        // description.
        if (sLink != null && queItem != null) {
            hgu.writeTextArea("LEFT", 2, 0, "Desc", 3, 25, queItem
                    .getItemDescription());
        } else {
            hgu.writeTextArea("LEFT", 2, 0, "Desc", 3, 25, null);
        }
        hgu.writeEndRow();
        hgu.writeBlankRow(2);
        hgu.writeStartRow();
        sValue1 = htmlGenUtil.getMessage("17", locale);
        hgu.writeRowLabel(sValue1, true, 0);
        sValue1 = htmlGenUtil.getMessage("37", locale);
        hgu.writeRadioButton("LEFT", "Sending", "OnDemand", sValue1, false);
        sValue1 = htmlGenUtil.getMessage("38", locale);
        // The scheduled option is preselected over on-demand sending.
        hgu.writeRadioButton("LEFT", "Sending", "OnSchedule", sValue1, true);
        hgu.writeEndRow();
        Timestamp scheduleTime = null;
        // Only an edited schedule has a start time to prefill; a new send leaves both time fields
        // empty.
        if (sLink != null && queItem != null) {
            scheduleTime = queItem.getStartDate();
        }
        hgu.writeStartRow();
        sValue1 = htmlGenUtil.getMessage("39", locale);
        hgu.writeRowLabel(sValue1, true, 0);
        if (scheduleTime == null) {
            hgu.writeTextField("LEFT", "StartTime", 15, null);
        } else {
            // The same timestamp is formatted twice with different style constants, once into
            // StartTime and once into StartDate.
            String sStartTimeTmp = WTStandardDateFormat.format(scheduleTime,
                    21, locale);
            hgu.writeTextField("LEFT", "StartTime", 15, sStartTimeTmp);
        }
        hgu.writeEndRow();
        hgu.writeStartRow();
        sValue1 = htmlGenUtil.getMessage("40", locale);
        hgu.writeRowLabel(sValue1, true, 0);
        if (scheduleTime == null) {
            hgu.writeTextField("LEFT", "StartDate", 15, null);
        } else {
            String sStartDateTmp = WTStandardDateFormat.format(scheduleTime,
                    20, locale);
            hgu.writeTextField("LEFT", "StartDate", 15, sStartDateTmp);
        }
        hgu.writeEndRow();
        hgu.writeBlankRow(2);
        hgu.writeEndTable();
        hgu.writeStartRow();
        hgu.writeStartTableData(null, 0, 0);
        String label = htmlGenUtil.getMessage("41", locale);
        hgu.writeStartRow();
        hgu.writeStartTableData("CENTER", 3, 0);
        hgu.writeSubmitButton("Submit", label);
        // The hidden fields name the next action and carry oid, Sites and TransportType forward,
        // so the next request rebuilds the same state from the query string.
        hgu.writeHiddenField("action", "DoSendUnit");
        hgu.writeHiddenField("oid", pOID);
        if (sLink != null && queItem != null) {
            // A link value of 2 and the item reference mark the next request as an edit of the
            // existing schedule.
            hgu.writeHiddenField("link", String.valueOf(2));
            hgu.writeHiddenField("item", sItem);
        }
        if (sRecord != null) {
            hgu.writeHiddenField("record", sRecord);
        }
        if (sSite != null) {
            // The site name is URL-encoded so that spaces or reserved characters survive in the
            // hidden field.
            hgu.writeHiddenField("Sites", WTURLEncoder.encode(sSite));
        }
        if (bEMBPipe) {
            hgu.writeHiddenField("TransportType", "EMBPipe");
        }
        hgu.writeEndTableData();
        hgu.writeEndRow();
        hgu.writeEndTable();
        hgu.writeEndTableData();
        hgu.writeEndRow();
        hgu.writeEndTable();
        hgu.writeEndForm();
        outWriter.flush();
        if (VERBOSE) {
            System.out.println("Exiting SendUnitNextProcessor.scheduleUnit()...");
        }
    }

    /**
     * Writes one localized title: message 59 for a new send, or message 98 when a link parameter
     * marks an edit.
     */
    public void showTitle(Properties prop, Locale locale, OutputStream outStream)
            throws WTException {
        PrintWriter outWriter = getPrintWriter(outStream, locale);
        String title = "";
        if (sLink == null) {
            title = htmlGenUtil.getMessage("59", locale);
        } else {
            title = htmlGenUtil.getMessage("98", locale);
        }
        outWriter.println(title);
        outWriter.flush();
    }

    @Override
    public void createActionsBar(Properties prop, Locale locale, OutputStream outStream)
            throws WTException {
        // The send action delegate is used for a new send whose caller names no delegate.
        // Edits, or callers naming a delegate, get the default actions bar.
        if ((prop == null || prop.getProperty("delegate") == null) && sLink == null) {
            // The new Properties object uses the caller's as defaults, so the delegate is added
            // without changing the caller's object; a null prop just gives empty defaults.
            prop = new Properties(prop);
            prop.put("delegate", "wt.replication.unit.htmlGeneration.SendActionDelegate");
        }
        super.createActionsBar(prop, locale, outStream);
    }

    /**
     * Sets iProcessStatus for confirmAction: 13 when oid is missing, 2 when a site or the EMB pipe
     * is given, otherwise 22.
     */
    public void processAction(Properties prop, Locale locale, OutputStream outStream)
            throws WTException, WTPropertyVetoException {
        if (VERBOSE) {
            System.out.println("Entering ScheduleUnitNext.processAction()...");
        }
        PrintWriter outWriter = getPrintWriter(outStream, locale);
        String sVal = "";
        ReferenceFactory refFactory = new ReferenceFactory();
        new htmlGenUtil(outWriter, locale);
        if (pOID == null) {
            System.out.println("The object ID is null - cannot continue!");
            iProcessStatus = 13;
            return;
        }
        WTReference wtref = refFactory.getReference(pOID);
        WTUnit unit = (WTUnit) wtref.getObject();
        // Either a named site or the EMB pipe counts as a destination, matching the checks in
        // handleRequest and scheduleUnit.
        if (sSite != null || bEMBPipe) {
            outWriter.flush();
            iProcessStatus = 2;
            if (VERBOSE) {
                System.out.println("Exiting ScheduleUnitNextProcessor.processAction()...");
            }
            return;
        }
        iProcessStatus = 22;
    }

    /**
     * Prints the message for iProcessStatus; status 2 prints an empty line.
     */
    public void confirmAction(Properties prop, Locale locale, OutputStream outStream)
            throws WTException, WTPropertyVetoException {
        if (VERBOSE) {
            System.out.println("Entering SendUnitNextProcessor.confirmAction()...");
        }
        PrintWriter outWriter = getPrintWriter(outStream, locale);
        String message = "";
        switch (iProcessStatus) {
            case 2:
                break;
            case 13:
                message =
                        htmlGenUtil.getMessage("35",
                                locale);
                break;
            case 22:
                message =
                        htmlGenUtil.getMessage("105",
                                locale);
                break;
            // Any other status, including the initial -1 when processAction never ran, shows the
            // generic message 35 and logs a warning to the console.
            default:
                message =
                        htmlGenUtil.getMessage("35",
                                locale);
                System.out.println("The process status flag has not been correctly set!");
                break;
        }
        outWriter.println(message);
        outWriter.flush();
        if (VERBOSE) {
            System.out.println("Exiting SendUnitNextProcessor.confirmAction()...");
        }
    }
}
