package wt.replication.unit.htmlGeneration;

import java.beans.PropertyVetoException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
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
import wt.replication.imp.ImportHelper;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleItemUtil;
import wt.scheduler.SchedulingHelper;
import wt.util.MPInputStream;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Function: Performs the actual schedule import work unit activity for a user via the WTUnit Admin 
 * browser by generating a ScheduleItem with the appropriate state and data.  This ScheduleItem will 
 * have a trigger which will have the requisite fields for handling the schedule triggering of the 
 * actual import work mechanism.  This processor services two functions: scheduling an import job 
 * and cancelling a job which is currently scheduled.
 */
public class DoImportUnitProcessor extends BasicTemplateProcessor {

    /**
     * These statics are shared across instances, and VERBOSE governs logging for the static upload
     * methods as well.
     */
    private static WTProperties  properties = null;
    private static String        CODEBASE   = null;
    private static boolean       VERBOSE    = false;
    private static final String  RESOURCE   = "wt.replication.unit.htmlGeneration.htmlGenerationResource";

    // Object variables
    private String               pOID       = null;
    private boolean              bSchedule  = false;
    private String               sStartTime = null;
    private String               sStartDate = null;
    private String               sLink      = null;
    private String               sItem      = null;
    private String               sUnit      = null;
    private String               sDescription = null;
    /**
     * The raw bytes of the uploaded rules field are passed on unchanged to
     * scheduleImportOperation.
     */
    private byte[]               bRules     = null;
    private String               sAction    = null;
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
            Object[] args = { DoImportUnitProcessor.class.getName() };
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
    public void handleRequest(HTTPRequest req, HTTPResponse res) throws WTException  {

        // NOTE: this method should not be called
    }
    

    /**
     * <BLOCK> Process the requested action </BLOCK>
     * 
     * @param none
     * @exception WTException
     * @exception PropertyVetoException
     * @exception FileNotFoundException
     * @exception IOException
     */
    private void processAction() throws WTException, PropertyVetoException,
    FileNotFoundException, IOException {

        // DEBUG
        if (VERBOSE)
            System.out.println("Entering DoImportUnitProcessor.processAction()...");

        // Setup some local variables
        WTUnit work = null;
        ReferenceFactory rf        = null;
        ScheduleItem rescheduleItem= null;
        ScheduleItem sichItem      = null;
        Timestamp startDate        = null;
        String desc       = "";
        String sUnitValue = null;          // OID value of the work unit to be processed

        // Get the work unit
        rf = new ReferenceFactory();
        if (pOID == null) {
            iProcessStatus = 13;
            System.out.println("The object ID is null - cannot continue!");
            return;
        } else {
            ReferenceFactory f = new ReferenceFactory();
            WTReference r = (WTReference) f.getReference(pOID);
            work = (WTUnit) r.getObject();
        }

        // First determine what our current status is.
        String statFlag = work.getImportStatus().toString();
        // A unit whose import is already complete is left alone, with status 20.
        if ( statFlag.equals(UnitReplicationStatus.COMPLETE.toString() ) ) {
            iProcessStatus = 20;
            
        } else {
            
             // Check whether we are re-scheduling a currently scheduled work unit
            if (sLink != null && sItem != null) {
    
                try {
                    startDate = new ScheduleItemUtil().computeStartDate(sStartDate,sStartTime, bSchedule);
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
                // A parse failure gives status 12; a reschedule request has already been
                // parsed above, before its item was deleted.
                startDate = siu.computeStartDate(sStartDate,sStartTime, bSchedule);	
    
            } catch (ParseException e) {
                iProcessStatus = 12;
                return;
            }
            
            // Status 10 marks an attempt that threw inside scheduleImportOperation; the exception
            // propagates regardless.
            iProcessStatus = 10;
            ImportHelper.service.scheduleImportOperation(work, startDate, sDescription, bRules, locale);	
    
            iProcessStatus = 9;
        }
        
        // DEBUG
        if (VERBOSE)
            System.out.println("Exiting DoImportUnitProcessor.processAction()...");

    }

    /**
     * <BLOCK> Confirm the processAction step is complete </BLOCK>
     */
    private String confirmAction() {
        
        // DEBUG
        if (VERBOSE)
            System.out.println("Entering DoImportUnitProcessor.confirmAction()...");
        
        String statusMessage = "";

        // identify the appropriate status message
        switch (iProcessStatus) {
            case  9: // success
                statusMessage = htmlGenUtil.getMessage("80", locale);
                break;
            case 10:
                statusMessage = htmlGenUtil.getMessage("93", locale);
                break;
            case 11:
                statusMessage = htmlGenUtil.getMessage("79", locale);
                break;
            case 12:
                statusMessage = htmlGenUtil.getMessage("44", locale);
                break;
            case 13:
                statusMessage = htmlGenUtil.getMessage("35", locale);
                break;
            case 20:
                statusMessage = htmlGenUtil.getMessage("96", locale);
                break;
            // An unset status of -1 ends up here.
            default:
                statusMessage = htmlGenUtil.getMessage("35", locale);
                System.out.println("The process status flag has not been correctly set!");
        }

        // DEBUG
        if (VERBOSE)
            System.out.println("Exiting DoImportUnitProcessor.confirmAction()...");

        return statusMessage;
    }
    /**
     *  Import data upload handler
     */
    public static void uploadImportData(HTTPRequest req, HTTPResponse res) throws WTException {

        // DEBUG
        if (VERBOSE)
           System.out.println("Entering DoImportUnitProcessor.uploadImportData(...)");
        
        // bizData is set only by the three-argument uploadImportData, which must run earlier on
        // the same request.
        if (req.bizData == null) {
            throw new WTException("The HTML Processor is not known.");
        }
        ((DoImportUnitProcessor)req.bizData).doUploadImportData(req, res);
    }

    /**
     *  Import data upload processor
     */
    public void doUploadImportData(HTTPRequest req, HTTPResponse res) throws WTException {

        // If cannot find an initial context object, then we need to get the ContextObj
        // by passing the oid (if there is an explicit oid attribute)
        if(getContextObj() == null) {
            ReferenceFactory rf = new ReferenceFactory();
            // pOID is not checked for null here; it is non-null only if the multipart form had an
            // oid field.
            WTReference r = (WTReference) rf.getReference(pOID);
            Persistable obj =  r.getObject();
            if(VERBOSE) {
                 System.out.println("  WTReference: " + r);
                 System.out.println("  contextObject: " + obj);
            }
            setContextObj(obj);
        }

        /**
         *  Find appropriate templates and message to output
         */
        String acceptLanguage = req.getProperty("cgi.http_accept_language");
        Vector preferences = LanguagePreference.getAcceptLanguagePreferences(acceptLanguage);

        locale = LanguagePreference.getLocale(preferences);

        if(VERBOSE) {
            System.out.println("acceptLanguage -> " + acceptLanguage);
            System.out.println("preferences -> " + preferences);
            for(int i = 0; i < preferences.size(); i++) {
               System.out.println("preferences[i] -> " + preferences.elementAt(i) + preferences.elementAt(i).getClass());
            }
        }

        try  {

            // process the upload request
            processAction();
            
            // redirect browser with outcome of operation
            redirectURL(res);

            // write empty page
            writeEmptyPage(res);

        } catch (IOException e) {
                System.out.println("Exception: " + e);
                throw new WTException(e);

        } catch (PropertyVetoException e) {
                System.out.println("Exception: " + e);
                throw new WTException(e);
        }
    }
    /**
     *  Import data upload handler
     */
    public static void uploadImportData(HTTPRequest req, HTTPResponse res,
    final InputStream input) throws WTException, WTPropertyVetoException, IOException {
    
        // DEBUG
        if (VERBOSE)
            System.out.println("Entering DoImportUnitProcessor.uploadImportData(..., InputStream)");
        
        // A new processor is created for each upload; storing it on the request lets the later
        // handler call reuse the fields parsed from the form.
        DoImportUnitProcessor bizData = new DoImportUnitProcessor();
        bizData.doUploadImportData(req, res, input);
        req.bizData = bizData;
    }

    /**
     *  Import data upload processor: reads the multipart form fields
     */
    public void doUploadImportData(HTTPRequest req, HTTPResponse res,
    final InputStream input) throws WTException, WTPropertyVetoException, IOException {
        
        // Handle a valid upload stream
        if ( input != null ) {
        
            InputStream in = input;
            // The part boundary comes from the request's multipart header, and the parts are read
            // in stream order.
            MPInputStream	mpStream = new MPInputStream(in, req.getProperty("cgi.multipart_boundary"));
            while (mpStream.hasMoreObjectBodies()) {		  		
                // Each part is matched by its form field name. A part without a name header would
                // fail on equals here, and a field that appears twice keeps its last value.
                String name = mpStream.getBodyHeader("name");          

                if (name.equals("Desc")) {
                    sDescription = mpStream.readString();
                }
                if (name.equals("Importing")) {
                    String sImporting = mpStream.readString();
                    if (sImporting != null && sImporting.trim().equals("OnSchedule"))
                         bSchedule = true;
                    else
                         bSchedule = false; 
                }
                if (name.equals("StartTime")) {
                    sStartTime = mpStream.readString(); 
                }
                if (name.equals("StartDate")) {
                    sStartDate = mpStream.readString();
                }
                // getBytes uses the platform default charset, so the rule bytes depend on the
                // server's encoding.
                if (name.equals("replication_import_rules.properties")) {
                    String sRules = mpStream.readString();
                    bRules = sRules.getBytes();
                }
                if (name.equals("Submit")) {
                    // The submit button's value is read and discarded, which moves the stream past
                    // that part.
                    mpStream.readString();
                }
                if (name.equals("action")) {
                    sAction = mpStream.readString();
                }
                if (name.equals("oid")) {
                    pOID = mpStream.readString();
                }
             }                
        } else {
             // we don't have an upload Stream - so we have a problem
             throw new WTException("No rules to upload.");         
        }

        // Rescheduling parameters come from the query string
        Properties p = req.splitQueryString();
        // These two parameters are read from the query string, not the form, and both must be
        // present for a reschedule.
        sLink = p.getProperty("link");
        sItem = p.getProperty("item");
    }
   /**
     *  Redirection Handler
     */
    private void redirectURL(HTTPResponse res) throws WTException {

        try  {
            Properties props = new Properties();
            props.put("title", htmlGenUtil.getMessage("25", locale));  // replace the completion title 
            props.put("message", confirmAction());     // output the resulting message
            if (pOID != null)
                props.put("oid", pOID);        // maintain current OID 
            props.put("action", "DoConfirm");
            String cls = "wt.enterprise.URLProcessor";
            URL url = GatewayURL.buildAuthenticatedURL(Class.forName(cls).getName(), "URLTemplateAction", props);
            // A Refresh header with delay 0 is used instead of a 302, so the empty page written
            // next loads and the browser then moves on. Only the URL's file part is used, which
            // keeps the browser on the same host.
            res.setHeader("Refresh", "0; URL=" + url.getFile());	
            res.setDateHeader("expires", 0);

        } catch (Exception e) {
            throw new WTException(e);
        }
    }
    /**
     *   Writes an empty page back to the user.
     */
    private void writeEmptyPage(HTTPResponse res) throws IOException {
        // The body holds only the page skeleton; the Refresh header does the actual navigation.
        PrintWriter w = getPrintWriter(res.getOutputStream(), locale);
        w.println("<HTML>\n" + "<HEAD><TITLE>Title</TITLE></HEAD>\n" + "<BODY></BODY></HTML>");
        w.flush();
    }
}
