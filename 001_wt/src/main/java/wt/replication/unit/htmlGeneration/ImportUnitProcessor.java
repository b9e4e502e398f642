/*
 * Serves the page for importing data into a replication unit, either as a new scheduled import or
 * as an edit of an existing schedule item. handleRequest reads oid, link and item from the query
 * string into instance fields, resolves the context object if none is set, may set an expires
 * header, and then processes the Replication/ScheduleUnit template with this object as its
 * handler. scheduleUnit, showTitle and createActionsBar read the fields that handleRequest stores,
 * so handleRequest must run first on the same instance. scheduleUnit writes a multipart POST form
 * aimed at DoImportUnitProcessor's uploadImportData. When a link is given and its item resolves,
 * the form is prefilled from that item and marked as an edit.
 */
package wt.replication.unit.htmlGeneration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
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
import wt.replication.imp.UnitImportRecord;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.scheduler.ScheduleItem;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;

/** 
 * This class processes a request to show the Import props page.  This page displays the
 * Import properties options form.
 */
public class ImportUnitProcessor extends BasicTemplateProcessor
{

  /**
   * Loaded once in the static block; handleRequest reloads it only if it is still null.
   */
  private static WTProperties properties = null;

    private static String CODEBASE;
   /**
    * Gates all console tracing; handleRequest re-reads it from the cached properties on each
    * request.
    */
   private static boolean VERBOSE;

    /** WT-internal resource properties for error localization **/    
    private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";

   static {
      // Any failure while reading properties prints localized message 2 and throws
      // ExceptionInInitializerError, which leaves the class unusable in this JVM.
      try {
          properties = WTProperties.getLocalProperties();
          VERBOSE = properties.getProperty("wt.replication.verbose", false);
          CODEBASE = properties.getProperty("wt.server.codebase", "");
      } catch (Throwable exc) {
          Object[] args = {ImportUnitProcessor.class.getName()};
          System.err.println(WTMessage.getLocalizedMessage(RESOURCE, "2", args));
          exc.printStackTrace(System.err);
          throw new ExceptionInInitializerError(exc);
      }
   }

    /**
     * Per-request state set by handleRequest; each field stays null when its query parameter is
     * absent.
     */
    private String pOID = null;
    /**
     * When non-null, the page is in edit mode for the schedule item whose reference string is in
     * sItem.
     */
    private String sLink = null;  
    private String sItem = null;  

    public static UnitImportRecord uir = null;


    /**
     * Default constructor.
     */
    public ImportUnitProcessor() 
    {
        super();
    }
    
    /**
     * Validates the request, fixes the context object, and renders the template; failures are
     * logged and rethrown as WTException.
     */
    public void handleRequest(HTTPRequest request,HTTPResponse response) throws WTException 
    { 
    	if(VERBOSE)
		   System.out.println( "Entering ImportUnitProcessor.handleRequest()..." );

        boolean answer = true;
        // Collects the names of missing parameters for error message 4.
        String params = new String();
        
        ReferenceFactory rf;
        Properties urlParams;

        /**************************************************************
        * Assign and check values of request
        **************************************************************/
        urlParams = request.splitQueryString();
        // A failure inside this block is swallowed, so any field not yet assigned keeps its
        // earlier value (null on a fresh instance); a throw on oid also skips link and item.
        try 
        {
            /* Get oid */
            
            pOID = parameterValue( urlParams, "oid" );
            sLink = parameterValue( urlParams, "link" );
            sItem = parameterValue( urlParams, "item" );
         }
        catch (Exception ex)
        {
            // If we get an exception here, it is because of a lack of 
            // parameter information. 
        }

        if( VERBOSE )
        { 
           System.out.println( " OID is: "+pOID );
        }

        /* Check that all required parameters exist */
        if( (pOID == null) && (getContextObj() == null) )
        {
            if (pOID == null)
                answer = false;
                // This line runs whenever the outer test passes, and pOID is always null there, so
                // params becomes " oid:null".
                params += " oid:" + pOID;

            // Without an oid or context object there is nothing to display.
            response.setStatus(400);
            // Message 4 is built from the missing-parameter text, and the 400 status has already
            // been set before the exception.
            String errMsg = WTMessage.getLocalizedMessage( RESOURCE, "4", new Object[] {params} );
            System.out.println(errMsg);
            throw new WTException(errMsg);
        }

        /**************************************************************
         * Get Context Object
         **************************************************************/
       if ( getContextObj() == null )
       {
           rf = new ReferenceFactory();

           // Turns the oid reference string into a reference; getObject then loads the persisted
           // object that becomes the page's context.
           WTReference wtRef = rf.getReference( pOID );
           Persistable obj = wtRef.getObject();

           if(VERBOSE)
           { 
              System.out.println( "  WTReference: "+wtRef );
              System.out.println( "  contextObject: "+obj );
           }

           setContextObj( obj );
       }

       /**************************************************************
        * Check properties for expires
        **************************************************************/      
       try
       {
	       // Guards against the static block never having set properties.
	       if (properties == null)
	        {
	            properties = WTProperties.getLocalProperties();
	        }

	        int expires = 0;
	        // The value is added as milliseconds, so 60000 makes the page expire one minute after
	        // the request; zero or a negative value sets no header.
	        expires = properties.getProperty("wt.enterprise.objProps", 0);

	        if ( expires > 0 )
	        {
	            // Any exception from this block is swallowed, so the page still renders, only
	            // without the header.
	            response.setDateHeader("expires", System.currentTimeMillis() + expires);
	        }
        } catch (Exception e) {}

       
       /**************************************************************
        * Render the template
        **************************************************************/
       VERBOSE = properties.getProperty("wt.replication.verbose", false);
 
       try 
      {
          // The browser's Accept-Language value picks the localized variant of the template.
          String langStr = request.getProperty("cgi.http_accept_language");

          Vector langPrefs = LanguagePreference.getAcceptLanguagePreferences(langStr);

          try 
          {
              OutputStream stream = response.getOutputStream();

              try
              {
                  HTMLTemplate hTemplate = getTemplate(langPrefs);

                  // The template writes straight to the response stream and is given this
                  // processor as its handler.
                  hTemplate.process(stream, this);
               }

               catch (Exception ex)
               {
                   // Errors from loading or processing the template are wrapped here, caught again
                   // by the outermost catch, and logged a second time as message 5.
                   System.out.println( "Exception: "+ex );
                   throw new WTException( ex );
               }
          }
          catch (IOException ex)
          {
              System.out.println( "Exception: "+ex );
              throw new WTException( ex );
          }
      }
      catch( WTException wte ) 
      {
          Object[] args={wte.getLocalizedMessage()};
          String errMsg = WTMessage.getLocalizedMessage( RESOURCE, "5", args );
          System.out.println( errMsg );
          throw new WTException( wte );
      }
   }

    /**
     * The template name is fixed and does not depend on the request; only the language preferences
     * change which localized file init picks.
     */
    public HTMLTemplate getTemplate(Vector langPrefs) throws WTException
    {
       HTMLTemplate hTemplate = null;
        
        String templateName = "templates/" + "Replication/ScheduleUnit";

        if(VERBOSE)
	  System.out.println( "TemplateName -> "+templateName);
       
       hTemplate = new HTMLTemplate( templateName );

       if(VERBOSE)
         System.out.println( "template -> "+hTemplate);

       hTemplate.init(langPrefs);

       return hTemplate;
   }

   /**
    * scheduleUnit - generate html representation of Import properties
    */
   public void scheduleUnit( Properties urlProps, Locale locale, OutputStream op )
                          throws WTException
   {
      if(VERBOSE)
         System.out.println( "Entering ImportUnitProcessor.scheduleUnit()..." );

      // Writes the whole import form, or a single localized message when the unit cannot be shown.
      PrintWriter pwriter=getPrintWriter( op, locale );
      htmlGenUtil htmlUtil=null;
      ScheduleItem scheduleItem = null;
      WTUnit unit = null;

      /* no object id, inform user */
      if( pOID == null )
      {
         // Without an oid there is no unit to name or post back, so only message 35 is written.
         pwriter.println( htmlGenUtil.getMessage( "35", locale ) );
	 System.out.println( "The object ID is null - cannot continue!" );
         pwriter.flush();
         return;
      }

      // Get context object
      ReferenceFactory rf = new ReferenceFactory();
      WTReference ref = rf.getReference( pOID );
      // The oid must refer to a WTUnit; any other persisted type fails this cast with
      // ClassCastException.
      unit = (WTUnit) ref.getObject();

      // A unit in a personal cabinet gets message 113 and no form.
      if(WTUnitHelper.isUnitInPersonalCabinet( unit ))
      {
         pwriter.println( htmlGenUtil.getMessage( "113", locale ) );
         pwriter.flush();
         return;
      }

      if ( sLink != null )
      {
         try
         {
            // In edit mode, the item reference must resolve before any form output is written.
            ref = rf.getReference( sItem );
            scheduleItem = (ScheduleItem) ref.getObject();
         }
         catch (WTRuntimeException exc)
         {
            Throwable cause = exc.getNestedThrowable();

            // A deleted item gets message 58, and any other nested cause gets message 35; in both
            // cases no form is written.
            if (cause instanceof ObjectNoLongerExistsException)
            {
                pwriter.println( htmlGenUtil.getMessage( "58", locale ) );
                System.out.println( "The scheduled item cannot be edited because the item no longer exists!" );

               pwriter.flush();
               return;
            }

            pwriter.println( htmlGenUtil.getMessage( "35", locale ) );
            cause.printStackTrace( System.out );
            pwriter.flush();
            return;
         }
      }

      htmlUtil = new htmlGenUtil( pwriter, locale );

      try
      {
         // Only used for verbose logging
         Class urlclass = Class.forName("wt.enterprise.URLProcessor");
         String actionName = urlclass.getName();
         // testURL is used only for the verbose trace below.
         URL testURL = GatewayURL.buildAuthenticatedURL( actionName, "URLTemplateAction", null );
         if(VERBOSE)
            System.out.println( "The previous URL was supposed to be " + testURL.toString() );

         // The POST URL carries no query parameters, so oid, action and item travel as hidden form
         // fields.
         Properties p = new Properties();

         // Calculate URL
         URL postURL = GatewayURL.buildAuthenticatedURL(
                "wt.replication.unit.htmlGeneration.DoImportUnitProcessor",
                "uploadImportData", p
         );
         if(VERBOSE)
            System.out.println( "Current POST URL: " + postURL );
        
         // Multipart encoding is required by the rules-file upload field written further down.
         htmlUtil.writeStartForm( "IMPORT_DATA_FORM", "multipart/form-data", postURL.toString(), "POST" );
      }
      catch(Exception wte)
      {
         throw new WTException(wte);
      }

      // ******************************************************************
      // DISPLAY HEADER/FORM BACKGROUND TABLE

      String defaultTimeBase = "";
      // An outer one-cell table wraps the inner table that lines up labels and inputs.
      htmlUtil.writeStartTable( "LEFT", 0, 1, 0, 0 );   //header table
         htmlUtil.writeStartRow();
            htmlUtil.writeStartTableData(null,0,0);

            //align instructions and input fields for import data
	    htmlUtil.writeStartTable( "LEFT", 0, 1, 0, 0 );

	      htmlUtil.writeStartRow();
                 htmlUtil.writeRowLabel( htmlGenUtil.getMessage( "9", locale ), true, 0 );

		 // The unit name goes in the first row, or a non-breaking space when no unit was loaded.
		 if( unit != null )
                 {
                    htmlUtil.writeRowData( unit.getName(), 0);
                 }
                 else
                 {
                   htmlUtil.writeRowData( "&nbsp;", 0);
                 }

                 htmlUtil.writeEndRow();

                 htmlUtil.writeBlankRow( 2 );

	         // Item description
                 htmlUtil.writeStartRow();
                 htmlUtil.writeRowLabel( htmlGenUtil.getMessage( "11", locale ), true, 0 );

                 if ( (sLink != null) && (scheduleItem != null) )
                 {
                     // In edit mode the Desc area (3 rows, 40 columns) is prefilled with the
                     // item's description; otherwise it starts empty.
                     htmlUtil.writeTextArea( "LEFT", 2, 0, "Desc", 3, 40, scheduleItem.getItemDescription() );
                 }
                 else
                 {
                    htmlUtil.writeTextArea( "LEFT", 2, 0, "Desc", 3, 40, null );
                 }

                 htmlUtil.writeEndRow();
                 htmlUtil.writeBlankRow( 2 );

                 // importCore
                 htmlUtil.writeStartRow();
                    htmlUtil.writeRowLabel( htmlGenUtil.getMessage( "78", locale), true, 0 );

                    // Both options go in one row; the second, OnSchedule, is preselected through
                    // the checked array.
                    htmlUtil.writeRadioButtons( "left",
                                               new String[]{"importing", "Importing" },
                                               new String[]{"OnDemand", "OnSchedule" },
                                               new String[]{ htmlGenUtil.getMessage( "37", locale), htmlGenUtil.getMessage( "38", locale) },
                                               new boolean[]{false, true},
                                               3 );

                 htmlUtil.writeEndRow();

		 // Start time
		 String text = "";
                 // Holds the existing item's start timestamp; it is filled only in edit mode.
                 Timestamp rts = null;

                 if ((sLink != null) && (scheduleItem != null)) // true if modifying a scheduled item
                     rts = scheduleItem.getStartDate();

		 htmlUtil.writeStartRow();
		 htmlUtil.writeRowLabel( htmlGenUtil.getMessage( "39", locale), true, 0 );

                 if ( (sLink == null) && (rts == null) )   // true if creating a scheduled item
                 {
                    // In create mode the time field starts empty.
                    htmlUtil.writeTextField( "LEFT", "StartTime", 15, null );
                 }
                 else
                 {
			// The same start timestamp fills both fields, formatted once as a time here and once
			// as a date below.
			text = WTStandardDateFormat.format( rts, 21, locale );
                        htmlUtil.writeTextField( "LEFT", "StartTime", 15, text );
                 }

                 htmlUtil.writeEndRow();

		 // Start Date 
		 htmlUtil.writeStartRow();    
		 htmlUtil.writeRowLabel( htmlGenUtil.getMessage( "40", locale), true, 0 );

      		 if ( (sLink == null) && (rts == null) )   // true if creating a scheduled item
      		 {
                    htmlUtil.writeTextField( "LEFT", "StartDate", 15, null );
      		 }
		 else
		 {
		    text = WTStandardDateFormat.format( rts, 20, locale );
		    htmlUtil.writeTextField( "LEFT", "StartDate", 15, text );
		 }

		 htmlUtil.writeEndRow();

                 htmlUtil.writeBlankRow( 2 );

      		 // properties file for importing
      		 htmlUtil.writeStartRow();

                 //full label is: <b>properties file for importing<br>Uses replication_import_rules.properties
                 htmlUtil.writeRowLabel( htmlGenUtil.getMessage( "112", locale ), true, 15 );

		 // This upload field carries the import rules file; its label names
		 // replication_import_rules.properties as the one used.
		 htmlUtil.writeFileField( null, "replication_import_rules.properties" , new Integer(40) );

                 htmlUtil.writeEndRow();

                 // Buttons
                 String buttonLabel = null;

                 buttonLabel = htmlGenUtil.getMessage( "41", locale);

                 htmlUtil.writeStartRow();
                 htmlUtil.writeStartTableData( "CENTER", 3, 0 );

		 htmlUtil.writeSubmitButton( "Submit", buttonLabel);
                 // These hidden fields tell the POST handler what to do and which unit to act on.
                 htmlUtil.writeHiddenField( "action", "DoImport" );
		 htmlUtil.writeHiddenField( "oid", pOID );

                 if ( (sLink != null) && (scheduleItem != null) )
                 {
                     String lStr = "";

                     // In edit mode, link is always posted as 2, whatever value arrived, and the
                     // item reference is echoed back unchanged.
                     htmlUtil.writeHiddenField( "link", String.valueOf(2) );
                     htmlUtil.writeHiddenField( "item", sItem );
                 }

                 htmlUtil.writeEndTableData();
               htmlUtil.writeEndRow();
             htmlUtil.writeEndTable();   //End of page header table (upload import data)

           htmlUtil.writeEndTableData();
         htmlUtil.writeEndRow();

      // Closing the outer table and then the form mirrors the order in which they were opened.
      htmlUtil.writeEndTable();  
      htmlUtil.writeEndForm();

      pwriter.flush();

      if(VERBOSE)
         System.out.println( "Exiting ImportUnitProcessor.scheduleUnit()..." );
   }

   /**
    * This function shows the title for the import properties page. 
    *
    * @param urlProps Properties -- Property list passed by the URL
    * @param locale Locale -- The locale of the request
    * @param op java.io.OutputStream -- The output stream on which to display the title
    *
    * @see wt.enterprise.BasicTemplateProcessor#showTitle
    */
    public void showTitle( Properties urlProps, Locale locale, OutputStream op )
                          throws WTException
    {
       // The title uses message 24 when creating a schedule and message 100 when editing one (link
       // present).
       PrintWriter pwriter = getPrintWriter( op, locale );
       String msg = "";

       if ( sLink == null )
       {
           msg = htmlGenUtil.getMessage( "24", locale );
       }
       else
       {
           msg = htmlGenUtil.getMessage( "100", locale );
       }

       pwriter.println( msg );
       pwriter.flush();
    }

    public void createActionsBar(Properties urlProps, Locale locale, OutputStream op )
                           throws WTException
    {
        // ImportActionDelegate is used when the caller names no delegate and no existing item is
        // being edited; otherwise the caller's properties go through unchanged.
        if ( (urlProps == null || urlProps.getProperty("delegate") == null) && (sLink == null) )
        {
                 // Wrapping the caller's properties as defaults leaves the caller's object
                 // unchanged while adding the delegate; a null argument gives empty defaults.
                 urlProps = new Properties(urlProps);
                 urlProps.put("delegate", "wt.replication.unit.htmlGeneration.ImportActionDelegate" );
        }

        // The base class builds the actions bar from the properties, with the default delegate
        // added when one applies.
        super.createActionsBar(urlProps, locale, op);
    }
}
