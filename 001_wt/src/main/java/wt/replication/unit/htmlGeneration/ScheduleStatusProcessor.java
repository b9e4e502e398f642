/*
 * Renders an HTML status page for one scheduled replication operation on a unit. handleRequest
 * copies the request's query parameters into instance fields and resolves the context object from
 * the oid parameter if none is set. It may then set an expiry header, and finally processes a
 * fixed HTML template against this object for the caller's preferred languages. showTitle and
 * showStatus write the page heading and the body tables from those same fields, so their output
 * depends on handleRequest having filled them in on this instance. The body shows the unit, the
 * schedule item and, when supplied, the schedule history and send record; send-specific cells
 * appear only when the type parameter is "5".
 */
package wt.replication.unit.htmlGeneration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.intersvrcom.Site;
import wt.queue.MethodArgument;
import wt.replication.sender.UnitSendRecord;
import wt.replication.unit.UnitOperationRecord;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleItemUtil;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTStandardDateFormat;

public class ScheduleStatusProcessor extends BasicTemplateProcessor
{
    private static WTProperties properties = null;
    private static String CODEBASE = null;
    private static boolean VERBOSE = false;
    /**
     * Reads the verbose flag and the server codebase once, at class load. If the local properties
     * cannot be read, it logs a localized message naming this class and fails class
     * initialization, so the class cannot be used at all.
     */
    static 
    {
        try
        {
            properties = WTProperties.getLocalProperties();
            VERBOSE = properties.getProperty("wt.replication.verbose", false);
            CODEBASE = properties.getProperty("wt.server.codebase", "");
        }
        catch (Throwable throwable)
        {
            Object args[] = new Object[1];
            args[0] = wt.replication.unit.htmlGeneration.ScheduleStatusProcessor.class.getName();
            System.err.println(WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource", "2", args));
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    }
    private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
    /**
     * Holds the values of the oid, link, item, type, record and history query parameters, filled
     * in by handleRequest and read by showStatus and showTitle.
     */
    private String pOID = null;
    private String sLink = null;
    private String sItem = null;
    private String sType = null;
    private String sHistory = null;
    private String sRecord = null;
    private String sUtil = "";

    /**
     * Checks that an object can be identified, makes it the context object, then streams the
     * processed template to the response.
     */
    public void handleRequest(HTTPRequest httprequest, HTTPResponse httpresponse)
        throws WTException
    {
        if(VERBOSE)
            System.out.println("Entering ScheduleStatusProcessor.handleRequest()...");
        boolean parametersPresent = true;
        String missingParameters = new String();
        Properties queryProperties = httprequest.splitQueryString();
        // Failures while reading parameters are ignored. Fields assigned before the failure keep
        // their new values, and the rest keep whatever they held before.
        try
        {
            pOID = parameterValue(queryProperties, "oid");
            sLink = parameterValue(queryProperties, "link");
            sItem = parameterValue(queryProperties, "item");
            sType = parameterValue(queryProperties, "type");
            sRecord = parameterValue(queryProperties, "record");
            sHistory = parameterValue(queryProperties, "history");
        }
        catch(Exception e) { }
        if(VERBOSE)
            System.out.println(" OID is: " + pOID);
        // The request is rejected only when there is neither an oid parameter nor an existing
        // context object. With no oid, the message argument becomes " oid:null".
        if(pOID == null && getContextObj() == null)
        {
            parametersPresent = false;
            missingParameters += " oid:" + pOID;
        }
        if(!parametersPresent)
        {
            // Marks the response as a bad request and aborts with the localized message for key 4.
            httpresponse.setStatus(400);
            String message = WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource", "4", new Object[] {
                missingParameters
            });
            System.out.println(message);
            throw new WTException(message);
        }
        Object contextObject = getContextObj();
        // The oid is resolved to a persistent object only when no context object was set earlier.
        // The result is stored, so later calls reuse it.
        if(contextObject == null)
        {
            ReferenceFactory referencefactory = new ReferenceFactory();
            WTReference wtreference = referencefactory.getReference(pOID);
            contextObject = wtreference.getObject();
            if(VERBOSE)
            {
                System.out.println("  WTReference: " + wtreference);
                System.out.println("  contextObject: " + contextObject);
            }
            setContextObj(contextObject);
        }
        try
        {
            // Sets an optional cache expiry. A positive wt.enterprise.objProps value is added to
            // the current time in milliseconds, so 60000 makes the page expire one minute after it
            // is served. Any failure here is ignored and the page is still rendered.
            if(properties == null)
                properties = WTProperties.getLocalProperties();
            int i = 0;
            int j = properties.getProperty("wt.enterprise.objProps", 0);
            if(j > 0)
                httpresponse.setDateHeader("expires", System.currentTimeMillis() + j);
        }
        catch(Exception e) { }
        // Re-reads the verbose flag from the properties on each request, overriding the value set
        // at class load.
        VERBOSE = properties.getProperty("wt.replication.verbose", false);
        try
        {
            // Chooses the template's languages from the browser's Accept-Language preferences. Any
            // failure inside, whether an I/O error getting the stream or an error while
            // processing, is wrapped in a WTException, logged with message key 5 and rethrown
            // wrapped once more.
            Vector vector = LanguagePreference.getAcceptLanguagePreferences(httprequest.getProperty("cgi.http_accept_language"));
            try
            {
                OutputStream outputstream = httpresponse.getOutputStream();
                try
                {
                    getTemplate(vector).process(outputstream, this);
                }
                catch(Exception exception)
                {
                    System.out.println("Exception: " + exception);
                    throw new WTException(exception);
                }
            }
            catch(IOException ioexception)
            {
                System.out.println("Exception: " + ioexception);
                throw new WTException(ioexception);
            }
        }
        catch(WTException wtexception)
        {
            Object args[] = new Object[1];
            args[0] = wtexception.getLocalizedMessage();
            System.out.println(WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource", "5", args));
            throw new WTException(wtexception);
        }
        if(VERBOSE)
            System.out.println("Exiting ScheduleStatusProcessor.handleRequest()...");
    }

    /**
     * Always builds the same ScheduleStatus template. The language preference vector only affects
     * how the template is initialized, not which template is loaded.
     */
    public HTMLTemplate getTemplate(Vector vector)
        throws WTException
    {
        Object obj = null;
        String templateName;
        templateName = "templates/Replication/ScheduleStatus";
        if(VERBOSE)
            System.out.println("TemplateName -> " + templateName);
        HTMLTemplate htmltemplate = new HTMLTemplate(templateName);
        if(VERBOSE)
            System.out.println("template -> " + htmltemplate);
        htmltemplate.init(vector);
        return htmltemplate;
    }

    /**
     * Writes the status body as nested tables: an outer table whose rows each hold an inner table.
     * These cover unit and schedule item details, then a rule, then execution status and times,
     * then a closing rule. Each inner row is kept at four cells of width 25, so wherever a label
     * and value pair is not shown, two &nbsp; cells take its place. Returns early with message key
     * 35 when the request fields, or the resolved unit or schedule item, are missing.
     */
    public void showStatus(Properties properties1, Locale locale, OutputStream outputstream)
        throws WTException
    {
        if(VERBOSE)
            System.out.println("Entering ScheduleStatusProcessor.showStatus()...");
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        WTUnit wtunit = null;
        UnitSendRecord unitsendrecord = null;
        ScheduleHistory schedulehistory = null;
        ScheduleItem scheduleitem = null;
        String s = "";
        // Stops before any lookup if the oid or link parameter was absent.
        if(pOID == null || sLink == null)
        {
            printwriter.println(htmlGenUtil.getMessage("35", locale));
            System.out.println("No object ID or schedule item in query string - cannot continue!");
            printwriter.flush();
            return;
        }
        ReferenceFactory referencefactory = new ReferenceFactory();
        wtunit = (WTUnit)referencefactory.getReference(pOID).getObject();
        // The schedule item comes from the operation record named by the item parameter, not from
        // the unit.
        UnitOperationRecord unitoperationrecord = (UnitOperationRecord)referencefactory.getReference(sItem).getObject();
        scheduleitem = unitoperationrecord.getScheduleItem();
        // The send record and the schedule history are optional; when absent, their cells below
        // are filled with &nbsp;.
        if(sRecord != null)
        {
            unitsendrecord = (UnitSendRecord)referencefactory.getReference(sRecord).getObject();
        }
        if(sHistory != null)
        {
            schedulehistory = (ScheduleHistory)referencefactory.getReference(sHistory).getObject();
        }
        if(wtunit == null || scheduleitem == null)
        {
            printwriter.println(htmlGenUtil.getMessage("35", locale));
            System.out.println("The unit or schedule item is null - cannot continue!");
            printwriter.flush();
            return;
        }
        htmlGenUtil htmlgenutil = new htmlGenUtil(printwriter, locale);
        ScheduleItemUtil scheduleitemutil = new ScheduleItemUtil();
        scheduleitemutil.setScheduleItem(scheduleitem);
        // These are the scheduled method's arguments; for type "5", the second one is shown as the
        // template name.
        MethodArgument scheduleArguments[] = scheduleitemutil.getArgs();
        String s1 = "";
        htmlgenutil.writeStartTable("LEFT", 0, 0, 0, 90);
        htmlgenutil.writeStartRow();
        htmlgenutil.writeStartTableData(null, 0, 0);
        htmlgenutil.writeStartTable("LEFT", 0, 3, 3, 100);
        htmlgenutil.writeStartRow();
        htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("65", locale), true, 25);
        htmlgenutil.writeRowData(wtunit.getName(), 25);
        htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("67", locale), true, 25);
        String version = wtunit.getVersionDisplayIdentifier().getLocalizedMessage(locale);
        htmlgenutil.writeRowData(version, 25);
        htmlgenutil.writeEndRow();
        htmlgenutil.writeStartRow();
        htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("64", locale), true, 25);
        htmlgenutil.writeRowData(wtunit.getNumber(), 25);
        s1 = sUtil;
        // Type "5" adds the target site as a label and name when the send record has a site.
        // Otherwise two blank cells keep the row at four cells.
        if(String.valueOf(5).equals(sType))
        {
            Site site = unitsendrecord == null ? null : unitsendrecord.getSite();
            if(site == null)
            {
                htmlgenutil.writeRowData("&nbsp;", 25);
                htmlgenutil.writeRowData("&nbsp;", 25);
            } else
            {
                htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("13", locale), true, 25);
                htmlgenutil.writeRowData(site.getName(), 25);
            }
        } else
        {
            htmlgenutil.writeRowData("&nbsp;", 25);
            htmlgenutil.writeRowData("&nbsp;", 25);
        }
        htmlgenutil.writeEndRow();
        s1 = sUtil;
        // Only for type "5", an extra row shows the second scheduled argument as a template name,
        // followed by two blank cells.
        if(String.valueOf(5).equals(sType))
        {
            htmlgenutil.writeStartRow();
            htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("14", locale), true, 25);
            String teamTemplateName = null;
            if(scheduleArguments != null)
                teamTemplateName = (String)scheduleArguments[1].getArg();
            if(teamTemplateName == null)
                htmlgenutil.writeRowData("&nbsp;", 25);
            else
                htmlgenutil.writeRowData(teamTemplateName, 25);
            htmlgenutil.writeRowData("&nbsp;", 25);
            htmlgenutil.writeRowData("&nbsp;", 25);
            htmlgenutil.writeEndRow();
        }
        htmlgenutil.writeStartRow();
        htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("11", locale), true, 25);
        if(scheduleitem == null)
        {
            htmlgenutil.writeRowData("&nbsp;", 25);
            htmlgenutil.writeRowData("&nbsp;", 25);
            htmlgenutil.writeRowData("&nbsp;", 25);
        } else
        {
            // The description follows its label in a single data cell built with the argument 3,
            // in place of the three value cells used elsewhere in a row.
            htmlgenutil.writeRowData(0, 0, 3, false, scheduleitem.getItemDescription());
        }
        htmlgenutil.writeEndRow();
        htmlgenutil.writeEndTable();
        htmlgenutil.writeEndTableData();
        htmlgenutil.writeEndRow();
        htmlgenutil.writeStartRow();
        htmlgenutil.writeStartTableData(null, 0, 0);
        htmlgenutil.writeStartTable("LEFT", 0, 3, 3, 100);
        htmlgenutil.writeStartRow();
        htmlgenutil.writeStartTableData(null, 4, 0);
        htmlgenutil.writeHorizontalRule();
        htmlgenutil.writeEndTableData();
        htmlgenutil.writeEndRow();
        htmlgenutil.writeEndTable();
        htmlgenutil.writeEndTableData();
        htmlgenutil.writeEndRow();
        htmlgenutil.writeStartRow();
        htmlgenutil.writeStartTableData(null, 0, 0);
        htmlgenutil.writeStartTable("LEFT", 0, 3, 3, 100);
        htmlgenutil.writeStartRow();
        htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("69", locale), true, 25);
        // Status summary and execution start come from the schedule history. They are blank when
        // no history was requested or the start time is null.
        if(schedulehistory == null)
        {
            htmlgenutil.writeRowData("&nbsp;", 25);
        } else
        {
            htmlgenutil.writeRowData(schedulehistory.getInstanceStatus().getSummaryMessage().toString(), 25);
        }
        htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("85", locale), true, 25);
        if(schedulehistory == null)
        {
            htmlgenutil.writeRowData("&nbsp;", 25);
        } else
        {
            Timestamp timestamp = schedulehistory.getExecutionStartTime();
            if(timestamp == null)
                htmlgenutil.writeRowData("&nbsp;", 25);
            else
                htmlgenutil.writeRowData(WTStandardDateFormat.format(timestamp, 19, locale), 25);
        }
        htmlgenutil.writeEndRow();
        htmlgenutil.writeStartRow();
        htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("84", locale), true, 25);
        // The planned start date comes from the schedule item itself, so it is shown even without
        // a history.
        Timestamp startDate = scheduleitem.getStartDate();
        if(startDate == null)
            htmlgenutil.writeRowData("&nbsp;", 25);
        else
            htmlgenutil.writeRowData(WTStandardDateFormat.format(startDate, 19, locale), 25);
        htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("86", locale), true, 25);
        if(schedulehistory == null)
        {
            htmlgenutil.writeRowData("&nbsp;", 25);
        } else
        {
            Timestamp completionTime = schedulehistory.getCompletionTime();
            if(completionTime == null)
                htmlgenutil.writeRowData("&nbsp;", 25);
            else
                htmlgenutil.writeRowData(WTStandardDateFormat.format(completionTime, 19, locale), 25);
        }
        htmlgenutil.writeEndRow();
        htmlgenutil.writeStartRow();
        htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("87", locale), true, 25);
        String cancelledText;
        // Cancellation is shown with message key 88 when the item is cancelled and key 89
        // otherwise.
        if(scheduleitem.getIsCancelled())
            cancelledText = htmlGenUtil.getMessage("88", locale);
        else
            cancelledText = htmlGenUtil.getMessage("89", locale);
        htmlgenutil.writeRowData(cancelledText, 25);
        s1 = sUtil;
        if(String.valueOf(5).equals(sType))
        {
            htmlgenutil.writeRowLabel(htmlGenUtil.getMessage("62", locale), true, 25);
            // The send status needs a history whose instance status code is "COMPLETED" plus a
            // send record. A history with any other code, or no record, leaves the cell blank.
            if(schedulehistory == null || !schedulehistory.getInstanceStatus().getCode().equals("COMPLETED") || unitsendrecord == null)
                htmlgenutil.writeRowData("&nbsp;", 25);
            else
                htmlgenutil.writeRowData(unitsendrecord.getStatus().toString(), 25);
        } else
        {
            htmlgenutil.writeRowData("&nbsp;", 25);
            htmlgenutil.writeRowData("&nbsp;", 25);
        }
        htmlgenutil.writeEndRow();
        htmlgenutil.writeEndTable();
        htmlgenutil.writeEndTableData();
        htmlgenutil.writeEndRow();
        htmlgenutil.writeStartRow();
        htmlgenutil.writeStartTableData(null, 0, 0);
        htmlgenutil.writeStartTable("LEFT", 0, 3, 3, 100);
        htmlgenutil.writeStartRow();
        htmlgenutil.writeStartTableData(null, 4, 0);
        htmlgenutil.writeHorizontalRule();
        htmlgenutil.writeEndTableData();
        htmlgenutil.writeEndRow();
        htmlgenutil.writeEndTable();
        htmlgenutil.writeEndTableData();
        htmlgenutil.writeEndRow();
        htmlgenutil.writeEndTable();
        printwriter.flush();
        if(VERBOSE)
            System.out.println("Exiting ScheduleStatusProcessor.showStatus()...");
    }

    /**
     * Writes the page heading as a type-specific prefix, a space and the message for key 83. Types
     * "4", "5", "6" and "7" select keys 22, 3, 26 and 24; for example, type "5" gives message 3, a
     * space, then message 83. Any other or missing type leaves the prefix empty, so the line
     * starts with a space.
     */
    public void showTitle(Properties properties1, Locale locale, OutputStream outputstream)
        throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        String titlePrefix = "";
        String s1 = "";
        String scheduleText = htmlGenUtil.getMessage("83", locale);
        if(sType != null)
            if(String.valueOf(4).equals(sType))
                titlePrefix += htmlGenUtil.getMessage("22", locale);
            else
            if(String.valueOf(5).equals(sType))
                titlePrefix += htmlGenUtil.getMessage("3", locale);
            else
            if(String.valueOf(6).equals(sType))
                titlePrefix += htmlGenUtil.getMessage("26", locale);
            else
            if(String.valueOf(7).equals(sType))
                titlePrefix += htmlGenUtil.getMessage("24", locale);
        printwriter.println(titlePrefix + " " + scheduleText);
        printwriter.flush();
    }

}
