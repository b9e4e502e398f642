/*
 * Handles the HTTP request that schedules sending a replication unit to a site, and answers with a
 * redirect to a confirmation page. handleRequest sets the locale from Accept-Language and loads
 * the ScheduleUnitNext template only to learn the encoding used to split the query string. It
 * fills instance fields from the parameters, rejects a request that has neither an oid nor a
 * context object, and then calls processAction and redirectURL in that order. processAction
 * resolves the target site, validates the date and the required inputs, deletes an earlier send
 * record if one is named, and schedules the send through SenderHelper. It leaves an outcome code
 * in iProcessStatus, which confirmAction turns into the redirect message.
 */
package wt.replication.unit.htmlGeneration;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.httpgw.WTURLEncoder;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.replication.sender.SenderHelper;
import wt.replication.sender.UnitSendRecord;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleItemUtil;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class DoSendUnitProcessor extends BasicTemplateProcessor {
  private static WTProperties properties = null;

  static {
    // Any failure while reading local properties is printed and rethrown as
    // ExceptionInInitializerError, so the class cannot be initialized without them.
    try {
      properties = WTProperties.getLocalProperties();
      VERBOSE = properties.getProperty( "wt.replication.verbose", false );
      CODEBASE = properties.getProperty( "wt.server.codebase", "" );
    } catch (Throwable exception) {
      Object[] args = { DoSendUnitProcessor.class.getName() };
      System.err.println(WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource", "2", args));
      exception.printStackTrace(System.err);
      throw new ExceptionInInitializerError( exception );
    }
  }
  /**
   * These fields have no initializers, so the values assigned in the static block above are kept;
   * an initializer here would overwrite them.
   */
  private static String CODEBASE;
  private static boolean VERBOSE;
  private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
  private String pOID = null;
  /**
   * The site name chosen in the form; a blank value becomes null, and processAction then skips the
   * site search.
   */
  private  String selectedSite = null;
  private String sFullTeamTemplateName =null;
  /**
   * Set from the presence of TransportType; when true, processAction skips the team template and
   * site checks.
   */
  private  boolean bEMBPipe = false;
  private String sEMBFolder =null;
  private  boolean bScheduled = false;
  private  String sStartTime = null;
  private  String sStartDate = null;
  private  String sLink = null;
  private  String sItem = null;
  private  String sDomain = null;
  private  String sDescription = null;
  /**
   * Reference string of an earlier UnitSendRecord, which processAction deletes before scheduling.
   */
  private  String sRecord = null;
  /**
   * Outcome code set by processAction and mapped to a message by confirmAction; the initial -1
   * falls to the default case there.
   */
  private int iProcessStatus = -1;
  private  java.util.Locale locale = null;


   public void handleRequest (HTTPRequest request, HTTPResponse response)
     throws WTException {

    if (VERBOSE)
      System.out.println("Entering DoSendUnitProcessor.handleRequest()...");

    Vector acceptLangs = null;
    boolean valid = true;
    String invalidParamNames = new String();
    // Starts empty, so the later parameter lookups still have a map if loading the template or
    // splitting the query string fails.
    Properties queryParams = new Properties();
    String sSchedule = null;
    String sTransport = null;

    //
    //GET LOCALE
    //
    acceptLangs = LanguagePreference.getAcceptLanguagePreferences(request.getProperty("cgi.http_accept_language"));

    // The locale is set before parsing so that processAction and the message lookups in
    // redirectURL can use it.
    locale = LanguagePreference.getLocale(acceptLangs);

    // Parse the query parameters
    try {
      HTMLTemplate ht = getTemplate(acceptLangs);
      // The query string is split using the template's encoding, so parameter values are decoded
      // in that encoding.
      queryParams = HTTPRequest.splitQueryString(request.getProperty("cgi.query_string"), ht.getEncoding());
      pOID = parameterValue(queryParams, "oid");

      // The site name is URL-decoded once more after splitting, and a name made only of spaces is
      // then turned into null.
      selectedSite = WTURLEncoder.decode(parameterValue(queryParams,"Sites"));

      if (selectedSite != null && selectedSite.trim().length() == 0){
        selectedSite = null;
      }
      sFullTeamTemplateName   = parameterValue(queryParams,"DomainTeamTemplate");
    }  catch (Exception ane) {
      // ignore -- required parameters checked in following code
    }

    // Each group of parameters is read in its own try block, so a failure in one group does not
    // stop the others from being read.
    try {
      sTransport = parameterValue( queryParams,"TransportType" );
      sEMBFolder  = parameterValue( queryParams,"EMBFolder" );

    } catch (Exception e1215) {

    }

    try {
      sSchedule = parameterValue(queryParams,"Sending");
      sStartTime=parameterValue(queryParams,"StartTime");
      sStartDate=parameterValue(queryParams,"StartDate");

    } catch(Exception e125) {

    }

    try {
    sDescription=parameterValue(queryParams,"Desc");
    } catch(Exception e1211) {

    }

    try {
    sRecord=parameterValue(queryParams,"record");
    } catch(Exception e1231) {

    }

    try {
    sLink=parameterValue(queryParams,"link");
    sItem=parameterValue(queryParams,"item");
    } catch(Exception e1233) {

    }

    // Convert
    if(sSchedule == null)
      bScheduled = false;
    else  if(sSchedule.equals("OnSchedule"))
      bScheduled = true;
    else
      bScheduled = false;

    // The EMB pipe is used whenever a TransportType parameter is present; its value is not
    // examined.
    if(sTransport == null || sTransport==null)
      bEMBPipe = false;
    else
      bEMBPipe = true;

    // Tests for required parameters.
    if (pOID == null && getContextObj() == null) {
      // Only a request with neither an oid nor a context object is rejected with status 400; a
      // context object alone lets processing go on to status 13.
      valid = false;
      invalidParamNames = invalidParamNames + " oid:" + pOID;
    }

    if (!valid) {
      ((HTTPResponse) response).setStatus( 400 );
      Object[] errArgs = { invalidParamNames };
      String errMsg = WTMessage.getLocalizedMessage(RESOURCE,
                                                   "4",
                                                    errArgs);
      System.out.println(errMsg);
      throw new WTException (errMsg);
    }

    if (getContextObj() == null)
      setContextObj((((wt.fc.ReferenceFactory)(new wt.fc.ReferenceFactory())).getReference(pOID)).getObject());

    try {
      if (properties == null) {
        properties = WTProperties.getLocalProperties();
      }
      long now = System.currentTimeMillis();
      int defaultDelta = 0;
      // The value is taken as milliseconds added to now; for example 30000 sets expires thirty
      // seconds ahead, and 0 or less sets no header.
      int delta = properties.getProperty("wt.enterprise.objProps", defaultDelta);
      if (delta > 0) {
        long expire = now + delta;
        ((HTTPResponse)response).setDateHeader("expires", expire);
      }

    } catch(Exception any) {

    }

    try{

    // processAction must run before redirectURL, whose message comes from the status processAction
    // leaves.
    processAction ();
    redirectURL (response);

    } catch(WTException we) {
     // Failures are rethrown wrapped in WTException without logging, so no redirect is sent.
     Object[] args = { we.getLocalizedMessage() };
     throw new WTException(we);
    } catch(WTPropertyVetoException wtue) {
         Object[] args = { wtue.getLocalizedMessage() };
     throw new WTException (wtue);
     }
  }

  private void processAction () throws WTException, WTPropertyVetoException {
    if (VERBOSE)
      System.out.println("Entering DoSendUnitProcessor.processAction()...");


    Site site = null;
    ReferenceFactory rf = new ReferenceFactory();

    if (pOID == null) {
      System.out.println("The object ID is null - cannot continue!");
      iProcessStatus = 13; // object id missing
      return;
    }
    WTUnit pobj = (WTUnit)rf.getReference(pOID).getObject();
    Enumeration allSitesEnum = InterSvrComHelper.service.getAllSites();

    // The loop scans all sites for an exact, case-sensitive name match and stops at the first one;
    // it is skipped when no site was chosen, and site stays null when no name matches.
    while(selectedSite != null && allSitesEnum.hasMoreElements()) {
        Site currSite = (Site)allSitesEnum.nextElement();
        String tempName = currSite.getName();
        if(tempName.equals(selectedSite)) {
            site = currSite;
            break;
        }
    }

    Timestamp tStartDT = null;
    ScheduleItemUtil siu = new ScheduleItemUtil();
      try {
        // bScheduled is passed through to computeStartDate; a parse error returns status 12 before
        // any record is deleted or any send is scheduled.
        tStartDT = siu.computeStartDate(sStartDate,sStartTime,bScheduled);
      } catch(ParseException pe) {
        iProcessStatus = 12; // cannot parse date/time
        return;  // return confirm notification jsp
      }

      iProcessStatus = 10; // scheduling send

          // emb and emailAddrs are always passed to the service as empty strings.
          String emb = "";
          String emailAddrs = "";

   // Without the EMB pipe a team template and a target site are required
   if(!bEMBPipe) {
       if(sFullTeamTemplateName == null || sFullTeamTemplateName.trim().length() < 1) {
         iProcessStatus = 21; // team template missing
         return;   // return confirm notification jsp
       }
       if(site == null) {
         iProcessStatus = 22; // target site missing
         return; // return confirm notification jsp
       }
   }

      // An earlier send record named in the request is deleted before the new send is scheduled,
      // once the team template and site checks above have passed.
      if(sRecord != null) {
      UnitSendRecord sur =
              (UnitSendRecord)(((wt.fc.ReferenceFactory)(new wt.fc.ReferenceFactory())).getReference(sRecord)).getObject();
              PersistenceHelper.manager.delete(sur);
      }

      // The start timestamp and the bScheduled flag both go to the service; status 9 follows only
      // if this call returns without throwing.
      SenderHelper.service.scheduleSendOperation(
        pobj,
        sFullTeamTemplateName,
        site,
        bEMBPipe,
        sEMBFolder,
        tStartDT,
        bScheduled,
        sDescription,
        emb,
        emailAddrs,
        locale);

      iProcessStatus = 9; // send scheduled
      if (VERBOSE)
      System.out.println("Exiting DoSendUnitProcessor.processAction()...");

    }

    private String confirmAction() throws WTException, WTPropertyVetoException
    {
      if (VERBOSE)
        System.out.println("Entering DoSendUnitProcessor.confirmAction()...");
      String confirmMessage = "";

      // Statuses 9, 21 and 22 use keys of their own, while 10, 12 and 13 share keys with the
      // receive processor's table; statuses 11 and 20 are never set here.
      switch(iProcessStatus) {
        case 9:
          confirmMessage = htmlGenUtil.getMessage("60",locale);
          break;

        case 10:
          confirmMessage = htmlGenUtil.getMessage("93",locale);
          break;

        case 12:
          confirmMessage = htmlGenUtil.getMessage("44",locale);
          break;
        case 13:
          confirmMessage = htmlGenUtil.getMessage("35",locale);
          break;
        case 21:
          confirmMessage = htmlGenUtil.getMessage("104",locale);
          break;
        case 22:
          confirmMessage = htmlGenUtil.getMessage("105",locale);
          break;

        default:
          confirmMessage = htmlGenUtil.getMessage("35",locale);
          System.out.println("The process status flag has not been correctly set!");
      }
      if (VERBOSE)
        System.out.println("Exiting DoSendUnitProcessor.confirmAction()...");

      return confirmMessage;
    }

    private void redirectURL (HTTPResponse response)
          throws WTException {
      try {
            Properties queryParams = new Properties();
            // The title key differs from the receive side; the rest of the redirect is built the
            // same way, with the message from confirmAction, the oid when known, and action
            // DoConfirm.
            queryParams.put("title",htmlGenUtil.getMessage("21",locale));
            queryParams.put("message",confirmAction());
            if (pOID != null)
              queryParams.put("oid",pOID);
            queryParams.put("action","DoConfirm");

            java.net.URL redirect =GatewayURL.buildAuthenticatedURL(
                                    Class.forName("wt.enterprise.URLProcessor").getName(),
                                    "URLTemplateAction", queryParams);
            response.setHeader("Location",redirect.toString());
            response.setStatus (302);
            response.setDateHeader("expires", 0);
        } catch (Exception exp) {
              throw new WTException (exp);
          }
        }

     /**
      * Builds the fixed ScheduleUnitNext template and initializes it for the accepted languages;
      * handleRequest uses it only for its encoding.
      */
     public HTMLTemplate getTemplate(Vector acceptLangs) throws wt.util.WTException {
     String sTemplateName = "templates/Replication/ScheduleUnitNext";
     if (VERBOSE)
       System.out.println("TemplateName -> " + sTemplateName);

     HTMLTemplate template = new HTMLTemplate(sTemplateName);
      if (VERBOSE)
       System.out.println("template -> " + template);
      template.init(acceptLangs);
      return template;
  }
}
