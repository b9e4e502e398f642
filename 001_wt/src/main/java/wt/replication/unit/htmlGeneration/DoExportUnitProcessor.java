package wt.replication.unit.htmlGeneration;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.replication.export.ExportHelper;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleItemUtil;
import wt.scheduler.SchedulingHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Function: Performs the actual schedule export work unit activity for a user via the WTUnit Admin 
 * browser by generating a ScheduleItem with the appropriate state and data.  This ScheduleItem will 
 * have a trigger which will have the requisite fields for handling the schedule triggering of the 
 * actual export work via the schedule triggering mechanism.  This processor services two 
 * functions: scheduling an export job and cancelling a job which is currently scheduled.
 */
public class DoExportUnitProcessor extends BasicTemplateProcessor  {

    /**
     * These statics are shared by all instances, and handleRequest rewrites VERBOSE for every
     * later request.
     */
    private static WTProperties  properties = null;
    private static String        CODEBASE   = null;
    private static boolean       VERBOSE    = false;
    private static final String  RESOURCE   = "wt.replication.unit.htmlGeneration.htmlGenerationResource";

    // Object variables
    private String               pOID       = null;
    /**
     * The instance fields carry request state from handleRequest through processAction to
     * redirectURL, so one instance must serve only one request at a time.
     */
    private boolean              bSchedule  = false;
    private String               sStartTime = null;
    private String               sStartDate = null;
    private String               sLink      = null;
    private String               sItem      = null;
    private String               sUnit      = null;
    private String               sDescription = null;
    /**
     * iProcessStatus holds 9 for scheduled, 10 when scheduling was started but did not return, 11
     * for already scheduled, 12 for a bad date or time, 13 for no oid, and 20 for already
     * complete; -1 means no outcome was set.
     */
    private int                  iProcessStatus = -1;    // what the final status of things was
    private Locale               locale     = null;

    /**
     * <BLOCK> load local properties </BLOCK>
     */
    static {
        try {
            properties = WTProperties.getLocalProperties();
            VERBOSE = properties.getProperty("wt.replication.verbose", false);
            CODEBASE = properties.getProperty("wt.server.codebase", "");
        } catch (Throwable t) {
            Object[] args = { DoExportUnitProcessor.class.getName() };
            System.err.println(WTMessage.getLocalizedMessage(RESOURCE, "2", args));
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * <BLOCK> processes the HTTP request </BLOCK>
     * 
     * @param HTTPRequest
     *            a request from the HTTP gateway
     * @param HTTPResponse
     *            a response from the HTTP gateway
     * @exception WTException
     */
    public void handleRequest(HTTPRequest req, HTTPResponse res) throws WTException {

        if (VERBOSE)
            System.out.println("Entering DoExportUnitProcessor.handleRequest()...");

        // process the CGI parameters
        boolean missingInput = false;
        String missingParameters = new String();
        Properties p = req.splitQueryString();
        String sExporting = null;

        try {
            // All of these parameters share one try block, so the first missing one skips all the
            // reads after it, leaving those fields at their earlier values.
            pOID  = parameterValue(p, "oid");  // innocuous not to have
            
            // Only the exact value OnSchedule, after trimming, selects a scheduled run; any other
            // value or a missing value means run now.
            sExporting = parameterValue(p, "Exporting");
            sStartTime = parameterValue(p, "StartTime");
            sStartDate = parameterValue(p, "StartDate");
            sDescription = parameterValue(p, "Desc");
            
            sLink = parameterValue(p, "link");
            sItem = parameterValue(p, "item");
        } catch (Exception e) { }

        // Determine whether the export is to run on schedule
        if (sExporting != null && sExporting.trim().equals("OnSchedule"))
            bSchedule = true;
        else
            bSchedule = false;

        // Display the input parameter
        if (VERBOSE) {
            System.out.println(" OID is: " + pOID);
            System.out.println(" bSchedule is: " + bSchedule);
        }

        // sUnit is never assigned in this class, so this fallback has no effect.
        if (pOID == null && sUnit != null)
            pOID = sUnit;          // set this as the object OID to be processed 
        
        // check the OID
        if (pOID == null && getContextObj() == null) {
            missingInput = true;
            missingParameters += " oid:" + pOID;
        }

        // error processing
        if (missingInput) {
            res.setStatus(400);
            String errMsg = WTMessage.getLocalizedMessage(RESOURCE, "4", new Object[] { missingParameters });
            System.out.println(errMsg);
            throw new WTException(errMsg);
        }

        // If cannot find an initial context object, then we need to get the ContextObj
        // by passing the oid (if there is an explicit oid attribute)
        //
        if (getContextObj() == null) {
            ReferenceFactory rf = new ReferenceFactory();
            // pOID is known to be non-null here, because the missing-input check has already
            // passed.
            WTReference r = (WTReference) rf.getReference(pOID);
            Persistable obj =  r.getObject();
            if (VERBOSE) {
                System.out.println("  WTReference: " + r);
                System.out.println("  contextObject: " + obj);
            }
            setContextObj(obj);
        }

        // set object properties of response
        try {
            if (properties == null)
                properties = WTProperties.getLocalProperties();

            int expiresMillis = 0;
            // A positive value is a millisecond offset for the expires header; the redirect later
            // resets expires to 0 in any case.
            expiresMillis = properties.getProperty("wt.enterprise.objProps", expiresMillis);
            if (expiresMillis > 0)
                res.setDateHeader("expires", System.currentTimeMillis() + expiresMillis);
        } catch (Exception e) {
        }

        // Set Verbosity
        VERBOSE = properties.getProperty("wt.replication.verbose", false);

        // Process General Input and take action
        try {
            Vector preferences = LanguagePreference.getAcceptLanguagePreferences(req.getProperty("cgi.http_accept_language"));           
            // The locale is stored in a field because confirmAction and redirectURL both use it to
            // localize their text.
            locale = LanguagePreference.getLocale(preferences);           

            // Now process any proposed action
            processAction();
            
            // Redirect with templated processor response
            redirectURL(res);

        } catch (WTException e) {
            Object[] args = { e.getLocalizedMessage() };
            System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "5", args));
            throw new WTException(e);
        } catch (WTPropertyVetoException e) {
            Object[] args = { e.getLocalizedMessage() };
            System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "5", args));
            throw new WTException(e);
        }

        if (VERBOSE)
            System.out.println("Exiting DoExportUnitProcessor.handleRequest()...");

    }

    /**
     * <BLOCK> Process the requested action </BLOCK>
     * 
     * @param none
     * @exception WTException
     * @exception WTPropertyVetoException
     */
    private void processAction() throws WTException, WTPropertyVetoException {

        // DEBUG
        if (VERBOSE)
            System.out.println("Entering DoExportUnitProcessor.processAction()...");

        // Setup some local variables
        WTUnit work = null;
        ReferenceFactory rf        = null;
        ScheduleItem rescheduleItem= null;
        ScheduleItem sichItem      = null;
        Timestamp startDate        = null;
        String desc       = "";
        String sUnitValue = null;         // OID value of the work unit to be processed

        // Get the work unit
        rf = new ReferenceFactory();
        // A null oid is recorded as status 13 rather than thrown, so the user still gets a
        // confirmation page.
        if (pOID == null) {
            System.out.println("The object ID is null - cannot continue!");
            iProcessStatus = 13;
            return;
        } else {
            ReferenceFactory f = new ReferenceFactory();
            WTReference r = (WTReference) f.getReference(pOID);
            work = (WTUnit) r.getObject();
        }

        // First determine what our current status is.
        String statFlag = work.getExportStatus().toString();
        // A unit that has already exported completely is never rescheduled; the outcome is only
        // status 20.
        if ( statFlag.equals(UnitReplicationStatus.COMPLETE.toString() ) ) {
            iProcessStatus = 20;
            
        } else {
            
            // Check whether we are re-scheduling a currently scheduled work unit
            if (sLink != null && sItem != null) {
    
                try {
                    startDate = new ScheduleItemUtil().computeStartDate(sStartDate, sStartTime, bSchedule);
                } catch (ParseException e) {
                    iProcessStatus = 12;
                    return;
                }

                WTReference rSic = rf.getReference(sItem);
                rescheduleItem = (ScheduleItem) rSic.getObject();
                
                // Refresh it from persistent
                ScheduleItem newSic = (ScheduleItem) PersistenceHelper.manager.refresh(rescheduleItem);
                
                // Cancel it
                SchedulingHelper.service.cancelItem(newSic);  // ignore status egress
                
                // Refresh it from persistent
                ScheduleItem newSicItem = (ScheduleItem) PersistenceHelper.manager.refresh(newSic);
                
                PersistenceHelper.manager.delete(newSicItem);
                     
                // For now we just fall through this branch
                
            // Handle the possibility that a duplicate request has been made
            } else if ( statFlag.equals(UnitReplicationStatus.SCHEDULED.toString() ) ) {   
                    
                iProcessStatus = 11;
                return;
                
            }
            
            ScheduleItemUtil siu = new ScheduleItemUtil();
            try {
                // A date or time that cannot be parsed gives status 12, and nothing is cancelled
                // after this point; a reschedule has already checked the date before deleting the old item.
                startDate = siu.computeStartDate(sStartDate,sStartTime, bSchedule);	
    
            } catch (ParseException e) {
                iProcessStatus = 12;
                return;
            }
            
            // Status 10 stays in place if scheduleExportOperation throws, but the exception still
            // propagates, so the redirect is not reached.
            iProcessStatus = 10;
            ExportHelper.service.scheduleExportOperation(work, startDate, sDescription, locale);	
    
            iProcessStatus = 9;
        }
        
        // DEBUG
        if (VERBOSE)
            System.out.println("Exiting DoExportUnitProcessor.processAction()...");

    }
    /**
     * <BLOCK> Confirm the processAction step is complete </BLOCK>
     * 
     * @exception WTException
     * @exception WTPropertyVetoException
     */
    private String confirmAction() throws WTException, WTPropertyVetoException {
        
        // DEBUG
        if (VERBOSE)
            System.out.println("Entering DoExportUnitProcessor.confirmAction()...");
        
        String statusMessage = "";

        // identify the appropriate status message
        switch (iProcessStatus) {
            case  9: // success
                statusMessage = htmlGenUtil.getMessage("45", locale);
                break;
            case 10:
                statusMessage = htmlGenUtil.getMessage("93", locale);
                break;
            case 11:
                statusMessage = htmlGenUtil.getMessage("46", locale);
                break;
            case 12:
                statusMessage = htmlGenUtil.getMessage("44", locale);
                break;
            case 13:
                statusMessage = htmlGenUtil.getMessage("35", locale);
                break;
            case 20:
                statusMessage = htmlGenUtil.getMessage("95", locale);
                break;
            // Any status not listed above, including the initial -1, falls back to the generic
            // message and is logged.
            default:
                statusMessage = htmlGenUtil.getMessage("35", locale);
                System.out.println("The process status flag has not been correctly set!");
        }

        // DEBUG
        if (VERBOSE)
            System.out.println("Exiting DoExportUnitProcessor.confirmAction()...");

        return statusMessage;
    }
    /**
     *  Redirection Handler
     */
    private void redirectURL(HTTPResponse res) throws WTException {
        try  {
            Properties props = new Properties();
            props.put("title", htmlGenUtil.getMessage("23", locale));  // replace the completion title 
            props.put("message", confirmAction());     // output the resulting message
            if (pOID != null)
                props.put("oid", pOID);
            props.put("action", "DoConfirm");
            String cls = "wt.enterprise.URLProcessor";
            java.net.URL url = GatewayURL.buildAuthenticatedURL(Class.forName(cls).getName(), "URLTemplateAction", props);
            res.setHeader("Location",url.toString());
            // The 302 with a Location header sends the browser to the confirmation processor,
            // which shows the title and message passed as parameters. Expires 0 keeps the redirect
            // from being cached.
            res.setStatus(302);
            res.setDateHeader("expires", 0);
        } catch (Exception e) {
            throw new WTException(e);
        }
    }

}
