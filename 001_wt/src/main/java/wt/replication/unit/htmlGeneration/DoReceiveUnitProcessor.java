/*
 * Handles the HTTP request that schedules or reschedules receipt of a replication unit, and
 * answers with a redirect to a confirmation page. handleRequest reads the query parameters into
 * instance fields and rejects a request that has neither an oid nor a context object. It then sets
 * an optional expires header and the locale, and calls processAction and then redirectURL.
 * processAction records its outcome in iProcessStatus, and confirmAction later turns that code
 * into a localized message for the redirect, so the status must be set before redirectURL runs.
 */
package wt.replication.unit.htmlGeneration;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.replication.receiver.StandardReplicationRecvService;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleItemUtil;
import wt.scheduler.SchedulingHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class DoReceiveUnitProcessor extends BasicTemplateProcessor {

  /**
   * Local properties are loaded once in the static block and reused by every request for the
   * expires delay and the verbose flag.
   */
  private static WTProperties properties = null;

  static {
    // Any failure while reading local properties is printed and rethrown as
    // ExceptionInInitializerError, so the class cannot be initialized without them.
    try {
      properties = WTProperties.getLocalProperties();
      VERBOSE = properties.getProperty( "wt.replication.verbose", false );
      CODEBASE = properties.getProperty( "wt.server.codebase", "" );
    } catch (Throwable exception) {
      Object[] args = { DoReceiveUnitProcessor.class.getName() };
      System.err.println(WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource", "2", args));
      exception.printStackTrace(System.err);
      throw new ExceptionInInitializerError( exception );
    }
  }
  /**
   * CODEBASE and VERBOSE are assigned in the static block above and have no initializers here; an
   * initializer on these later declarations would run after the block and overwrite the values
   * read from properties.
   */
  private static String CODEBASE;
  private static boolean VERBOSE;
  private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
  /**
   * Per-request state: handleRequest fills these fields, and processAction and redirectURL read
   * them; pOID is the reference string of the WTUnit.
   */
  private String pOID = null;
  private  boolean bSchedule = false;
  private  String sStartTime = null;
  private  String sStartDate = null;
  /**
   * When both link and item are present, processAction treats sItem as the reference string of an
   * existing ScheduleItem and cancels and deletes it before scheduling again.
   */
  private  String sLink = null;
  private  String sItem = null;
  private  String sDescription = null;
  /**
   * Outcome code set by processAction and mapped to a message by confirmAction; the initial -1 is
   * not a listed case there and falls to the default.
   */
  private int iProcessStatus = -1;
  private  java.util.Locale locale = null;

  public void handleRequest (HTTPRequest request, HTTPResponse response)throws WTException {
    if (VERBOSE)
      System.out.println("Entering DoReceiveUnitProcessor.handleRequest()...");

    boolean valid = true;
    String invalidParamNames = new String();
    Properties queryParams = request.splitQueryString();
    String sSchedule = null;

    // Parse the query parameters
    try {
      // All parameters are read in one try block, so an exception on one leaves the fields after
      // it unread; only the oid is checked afterwards.
      pOID = parameterValue( queryParams, "oid" );
      sSchedule = parameterValue( queryParams, "Receiving" );
      sStartTime  =parameterValue( queryParams,"StartTime" );
      sStartDate  = parameterValue( queryParams,"StartDate" );
      sDescription  = parameterValue( queryParams,"Desc" );
      sLink  = parameterValue( queryParams,"link" );
      sItem  = parameterValue( queryParams,"item" );
    } catch( Exception any ) {
      // ignore - required parameters checked in following code
    }
    // Only the value OnSchedule, after trimming, selects scheduled mode; a missing value or any
    // other value gives false.
    if(sSchedule != null && sSchedule.trim().equals("OnSchedule"))
      bSchedule = true;
    else
      bSchedule = false;

    if (VERBOSE) {
      System.out.println(" OID is: " + pOID );
      System.out.println(" bSchedule is: " + bSchedule );
    }

    // Tests for required parameters.
    if (pOID == null && getContextObj() == null) {
      // A request is rejected only when it has neither an oid parameter nor a context object; with
      // a context object alone it goes on, and processAction then records status 13.
      valid = false;
      invalidParamNames = invalidParamNames + " oid:" + pOID;
    }

    // If one or more required parameters are missing, return a bad request.
    if (!valid) {
      ((HTTPResponse) response).setStatus( 400 );
      Object[] errArgs = { invalidParamNames };
      String errMsg = WTMessage.getLocalizedMessage(RESOURCE,
                                                    "4",
                                                    errArgs);
      System.out.println(errMsg);
      throw new WTException (errMsg);
    }

    // This line is reached only when pOID is non-null or a context object already exists, so the
    // reference lookup always has an oid to resolve.
    if (getContextObj() == null)
      setContextObj((((wt.fc.ReferenceFactory)(new wt.fc.ReferenceFactory())).getReference(pOID)).getObject());

    try {
      if (properties == null) {
        properties = WTProperties.getLocalProperties();
      }
      // The integer property is taken as milliseconds added to the current time; for example 60000
      // gives an expires header one minute ahead, while 0 or a negative value sets no header.
      long now = System.currentTimeMillis();
      int defaultDelta = 0;
      int delta = properties.getProperty("wt.enterprise.objProps", defaultDelta);
      if (delta > 0) {
        long expire = now + delta;
        ((HTTPResponse)response).setDateHeader("expires", expire);
      }
    } catch(Exception any) {
      // Don't do anything. We can try again later.
    }
    // VERBOSE is reassigned from properties on each request, after the entry message was already
    // printed using the previous value.
    VERBOSE = properties.getProperty( "wt.replication.verbose", false );
    //
    //Get Locale
    //
    try {

      // The locale comes from the browser's Accept-Language header; it must be set before
      // processAction and redirectURL, which pass it to scheduling and message lookup.
      locale = LanguagePreference.getLocale(LanguagePreference.getAcceptLanguagePreferences(request.getProperty("cgi.http_accept_language")));

      // processAction must run first, because redirectURL asks confirmAction for the message that
      // matches the status processAction left.
      processAction ();
      redirectURL (response);

    } catch(WTException we) {
      // Failures are logged with a localized message and rethrown wrapped in WTException, so no
      // redirect is sent when processing fails.
      Object[] args = { we.getLocalizedMessage() };     //create a Localized message
       String str = WTMessage.getLocalizedMessage( RESOURCE,
                            "5",
                            args );
      System.out.println(str);
      throw new WTException(we);
     }catch(WTPropertyVetoException wtue) {
          Object[] args = { wtue.getLocalizedMessage() };     //create a Localized message
          System.out.println(WTMessage.getLocalizedMessage(RESOURCE,
                                      "5", args));
          throw new WTException (wtue);
     }
      if (VERBOSE)
        System.out.println("Exiting DoReceiveUnitProcessor.handleRequest()...");
    }

    public void processAction() throws WTException, WTPropertyVetoException {
      if (VERBOSE)
        System.out.println("Entering DoReceiveUnitProcessor.processAction()...");

    ReferenceFactory rf = new ReferenceFactory();
    // Here the request passed validation through its context object alone; status 13 is recorded
    // and the redirect still reports it.
    if (pOID == null) {
      System.out.println("The object ID is null - cannot continue!");
      iProcessStatus = 13; // object id missing
      return;
    }
    WTUnit pobj = (WTUnit)rf.getReference(pOID).getObject();

    // The receiver status is compared with the UnitReplicationStatus constants through their
    // string forms.
    String sState = pobj.getReceiverStatus().toString();
    if(sState.equals(UnitReplicationStatus.COMPLETE.toString())) {
      iProcessStatus = 20; // already received
      if (VERBOSE)
        System.out.println("Exiting DoReceiveUnitProcessor.processAction()...");
      return;
    }
      // Without both link and item there is no schedule item to replace, so a unit that is already
      // scheduled is left as it is with status 11; any other unfinished state goes on to a new
      // schedule below.
      if(sLink == null || sItem == null) {

       if(sState.equals(UnitReplicationStatus.SCHEDULED.toString())) {
         iProcessStatus = 11; // already scheduled, cannot reschedule
         return;
        }
       }
      else {
        // Replace the existing schedule item
        try {
          // The date and time are parsed here only to validate them; a parse error returns status
          // 12 before the existing schedule item is touched, and the parsed value is discarded.
          new ScheduleItemUtil().computeStartDate(sStartDate, sStartTime, bSchedule);
        } catch(ParseException pe) {
          iProcessStatus = 12; // cannot parse date/time
          return ;
        }
        ReferenceFactory factory = new ReferenceFactory();
        ScheduleItem iii = (ScheduleItem)factory.getReference(sItem).getObject();
        // The item is refreshed before cancelItem and again before delete, so each call acts on
        // the copy as it is persisted at that point.
        iii=(ScheduleItem)PersistenceHelper.manager.refresh(iii);
        SchedulingHelper.service.cancelItem(iii);
        iii=(ScheduleItem)PersistenceHelper.manager.refresh(iii);
        PersistenceHelper.manager.delete(iii);
      }

      // Both branches compute the start timestamp and schedule the receive the same way; they
      // differ only in the flag passed to computeStartDate, which is false here and bSchedule,
      // which is true, in the else branch.
      if(!bSchedule) {
        ScheduleItemUtil siu = new ScheduleItemUtil();
      Timestamp tStartDT = null;
        try {
          tStartDT = siu.computeStartDate(sStartDate, sStartTime, false);
        } catch(ParseException pe) {
          iProcessStatus = 12; // cannot parse date/time
          return ;
        }

            // Status 10 marks the step before the service call; it becomes 9 only if
            // scheduleReceiveOperation returns without throwing.
            iProcessStatus = 10; // scheduling receive

            StandardReplicationRecvService.scheduleReceiveOperation(
               pobj,
               tStartDT,
               sDescription,
               null, // audit obj
               null, // schedule item
               locale); // locale

            iProcessStatus = 9; // receive scheduled
        } // end !schedule
        else {
       // Collect Information for schedule receive (See ScheduleUnitNext template for schedule receive)
       // Prepare for Schedule Receive

      ScheduleItemUtil siu = new ScheduleItemUtil();
      Timestamp tStartDT = null;
        try {
          tStartDT = siu.computeStartDate(sStartDate, sStartTime, bSchedule);
        } catch(ParseException pe) {
          iProcessStatus = 12; // cannot parse date/time
          return ;   // return confirm notification jsp
        }

          iProcessStatus = 10; // scheduling receive
      StandardReplicationRecvService.scheduleReceiveOperation(
          pobj,
        tStartDT,
          sDescription,
          null, // audit obj
          null, // schedule item
          locale); // locale

          iProcessStatus = 9; // receive scheduled
       } // end schedule
        if (VERBOSE)
        System.out.println("Exiting DoReceiveUnitProcessor.processAction()...");
    }
    private String confirmAction() throws WTException, WTPropertyVetoException
    {

      if (VERBOSE)
        System.out.println("Entering DoReceiveUnitProcessor.confirmAction()...");
      String confirmMessage = "";

      // Each status maps to one message key; 13 and unrecognized values share a key, and
      // unrecognized values are also logged.
      switch(iProcessStatus) {
        case 9:
          confirmMessage = htmlGenUtil.getMessage("73",locale);
          break;
        case 10:
          confirmMessage = htmlGenUtil.getMessage("93",locale);
          break;
        case 11:
          confirmMessage = htmlGenUtil.getMessage("72",locale);
          break;
        case 20:
          confirmMessage = htmlGenUtil.getMessage("94",locale);
          break;
        case 12:
          confirmMessage = htmlGenUtil.getMessage("44",locale);
          break;
        case 13:
          confirmMessage = htmlGenUtil.getMessage("35",locale);
          break;
        default:
          confirmMessage = htmlGenUtil.getMessage("35",locale);
          System.out.println("The process status flag has not been correctly set!");
      }
      if (VERBOSE)
        System.out.println("Exiting DoReceiveUnitProcessor.confirmAction()...");

    return confirmMessage;
  }

  /**
   * Writes the localized title, the same message key used as the redirect title, and flushes it at
   * once.
   */
  public void showTitle(Properties params, Locale l, OutputStream out)
      throws WTException {
    PrintWriter pw = getPrintWriter(out, l);
    String trigger = htmlGenUtil.getMessage("27",l);
    pw.println(trigger);
    pw.flush();
  }

    private void redirectURL (HTTPResponse response)
          throws WTException {
          try {
            // The redirect carries title, message and action DoConfirm, plus the oid when known,
            // to the URLTemplateAction of wt.enterprise.URLProcessor.
            Properties queryParams = new Properties();
            queryParams.put("title",htmlGenUtil.getMessage("27",locale));
            queryParams.put("message",confirmAction());
            if (pOID != null)
              queryParams.put("oid",pOID);
            queryParams.put("action","DoConfirm");

            // Class.forName resolves the processor class by name, so a missing class surfaces as
            // an exception that is wrapped in WTException below.
            java.net.URL redirect =GatewayURL.buildAuthenticatedURL(
                           Class.forName("wt.enterprise.URLProcessor").getName(),
                           "URLTemplateAction", queryParams);
            // A 302 status with a Location header sends the browser to the confirmation page; an
            // expires value of 0 marks the response as already stale.
            response.setHeader("Location",redirect.toString());
            response.setStatus (302);
            response.setDateHeader("expires", 0);
        } catch (Exception exp) {
              throw new WTException (exp);
          }
        }

}
