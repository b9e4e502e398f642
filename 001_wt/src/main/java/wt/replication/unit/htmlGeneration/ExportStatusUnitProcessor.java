/*
 * Serves an HTML page that lists the export records of one replication unit. handleRequest checks
 * the oid parameter and resolves it into the context object when none is set. It then sets an
 * optional expires header and renders the localized ScheduleStatus template with this object as
 * its processor. showStatus, showTitle and createActionsBar each write a page fragment to a given
 * stream. showStatus and URL read the pOID field that handleRequest stores, so handleRequest must
 * run first on the same instance. For each record, showStatus writes a status row and, for
 * statuses outside a fixed set, a second row holding a ScheduleLinks URL built by URL.
 */
package wt.replication.unit.htmlGeneration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.query.QueryException;
import wt.replication.export.UnitExportRecord;
import wt.replication.unit.UnitOperationRecordQuery;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleItemUtil;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class ExportStatusUnitProcessor extends BasicTemplateProcessor
{
	/**
	 * Raw oid query parameter from the last handleRequest. It is kept per instance and reused by
	 * showStatus and URL as the unit's reference string.
	 */
	private String pOID = null;
	/**
	 * Latest schedule history found by the last URL call. Each link overwrites it, and it is left
	 * unchanged for cancelled items.
	 */
	private ScheduleHistory schedHistory = null;

	private static final String  RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
	private static WTProperties properties = null;
	static {
		// Settings are read once, when the class loads. Any failure aborts class initialization
		// with ExceptionInInitializerError.
		try {
			properties = WTProperties.getLocalProperties();
			VERBOSE = properties.getProperty("wt.replication.verbose",false);
			CODEBASE = properties.getProperty("wt.server.codebase", "");
		}
		catch (Throwable thr) {
			Object[] args = {ListPartsUnitProcessor.class.getName()};
			System.err.println(WTMessage.getLocalizedMessage(RESOURCE, "2", args));
			thr.printStackTrace(System.err);
			throw new ExceptionInInitializerError(thr);
		}
	}

	/**
	 * Assigned in the static block above. These declarations have no initializers, so the values
	 * assigned there are kept.
	 */
	private static boolean VERBOSE;
	private static String CODEBASE;

	/**
	 *  Writes the export status page for the unit given by the "oid"
	 *  parameter.  Output is sent over the response stream.
	 *
	 *  @param  request  The HTTPRequest object.
	 *  @param  response  The HTTPResponse object.
	 */

	public void handleRequest(HTTPRequest request, HTTPResponse response)	throws WTException {
		if( VERBOSE )
			System.out.println("Entering ExportStatusUnitProcessor.handleRequest()...");
		boolean isValid = true;
		String missingRequiredParams = new String();

		Properties props = request.splitQueryString();
		// A failure reading the parameter is ignored and leaves pOID with whatever value an
		// earlier request on this instance gave it.
		try {
			pOID = parameterValue(props, "oid");
		} catch (Exception e) {
		}
		if( VERBOSE )
			System.out.println(" OID is: " + pOID);

		// The request is rejected only when there is neither an oid nor a preset context object.
		// With a context object and no oid it goes on, and showStatus later prints message 35.
		if (pOID == null && getContextObj() == null ) {
			isValid = false;
			missingRequiredParams += " oid:" + pOID;
		}
		if ( !isValid ) {
			// Status 400 is set before the throw, so the client gets a bad-request status along
			// with the localized message.
			response.setStatus(400);
			Object[] args = {missingRequiredParams};
			throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "4", args));
		}
		// An existing context object wins, and the oid is resolved only when none was set.
		if (getContextObj() == null) {
			WTReference ref = (new ReferenceFactory()).getReference(pOID);
			Persistable contextObject = ref.getObject();
			if( VERBOSE ){
				System.out.println("  WTReference: " + ref);
				System.out.println("  contextObject: " + contextObject);
			}
			setContextObj(contextObject);
		}
                // Set the expiration date on this response.
                try
                {
                        // Reloads the properties only if the static load left them null.
                        if( properties == null )
                                properties = WTProperties.getLocalProperties();
                        int interval = 0;
                        String name = "wt.enterprise.objProps";
                        // The value is in milliseconds and is added to the current time. For
                        // example, 60000 gives an expires header one minute ahead, while 0 or a
                        // missing property sends no header. Any failure here is swallowed so the
                        // page still renders.
                        interval = properties.getProperty(name, 0);
                        if( interval > 0 )
                                response.setDateHeader("expires", System.currentTimeMillis() + interval );
                }
                catch( Exception ex ) {}

		// Refreshes the verbose flag from the properties on every request.
		VERBOSE = properties.getProperty("wt.replication.verbose",false);

		//  Begin building the template
		// *****************************
                try 
		{
		 	Vector lprefs = LanguagePreference.getAcceptLanguagePreferences( 
				request.getProperty("cgi.http_accept_language"));
	
                	/* Now start the template */
                	try 
                	{
                    	    OutputStream out = response.getOutputStream();
	
                      		try 
				{
                   		    // Processes the template into the response stream with this object as
                   		    // its processor. Any failure, IOException included, is logged and
                   		    // rethrown as WTException, then wrapped once more by the outer handler
                   		    // after message 5 is printed.
                   		    getTemplate(lprefs).process(out, this);
                        	}
                        	catch (Exception e) 
				{
                        	    System.out.println("Exception: " + e);
                        	    throw new WTException (e);
                        	}
		     	} catch(IOException e) {
			    System.out.println("Exception: " + e);
			    throw new WTException(e);
		     	}

		}catch( WTException e ) {
		     Object[] args = {e.getLocalizedMessage() };
		     System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "5", args));
		     throw new WTException(e);
		}
		if( VERBOSE )
			System.out.println("Exiting ExportStatusUnitProcessor.handleRequest()...");
	}

	public HTMLTemplate getTemplate(Vector acceptLanguage) throws WTException 
	{
		HTMLTemplate template = null;
		String tmp = null;

		// The template path is fixed; only the language choice varies.
		String templateName = "templates/Replication/ScheduleStatus";

		if( VERBOSE )
			System.out.println("TemplateName -> " + templateName );

		template = new HTMLTemplate(templateName);
		
		if( VERBOSE ) {
			System.out.println("template -> " + template );
			System.out.println("ORE");
		}
		template.init(acceptLanguage);
		return template;
	}

	public void showStatus(Properties p, Locale browserLanguage, OutputStream out)
	                                                throws QueryException, WTException 
	{
		PrintWriter w = getPrintWriter(out, browserLanguage);
		if( VERBOSE )
			System.out.println("started showStatus...");
		// Without an oid nothing can be queried, so message 35 is written in place of the table.
		if( pOID == null ) {
			w.println(htmlGenUtil.getMessage("35", browserLanguage));
			if( VERBOSE )
				System.out.println("The object ID is null - cannot continue!");
			w.flush();
			return;
		}
		ReferenceFactory factory = new ReferenceFactory();
		// pOID must name a WTUnit; any other type fails this cast.
		WTUnit unit = (WTUnit)(factory.getReference(pOID).getObject());

		UnitOperationRecordQuery query = new UnitOperationRecordQuery();
		// Fetches the unit's UnitExportRecord rows. Each element is a Persistable array whose
		// first entry is the record.
		QueryResult uesults = query.doQuery(unit, UnitExportRecord.class);

		// When there are no export records, message 43 is written and no form or table follows.
		if( !uesults.hasMoreElements() ) {
			w.println(htmlGenUtil.getMessage("43", browserLanguage));
			w.flush();
			return;
		}

		htmlGenUtil genUtil = new htmlGenUtil(w, browserLanguage);

		try
		{
			// The form targets the URLProcessor's URLTemplateAction with no extra parameters. A
			// failure building the URL becomes a WTException.
			genUtil.writeStartForm( GatewayURL.buildAuthenticatedURL(
					Class.forName("wt.enterprise.URLProcessor").getName(), 
					"URLTemplateAction", null).toString());
		} catch(Exception e) 
		{
			throw new WTException(e);
		}

		// header of htmlpage
		genUtil.writeParagraph(2);

		// start table with header
		genUtil.writeStartTable(null, 0, 1, 1, 0);

		String align = "LEFT";

		// The header holds an empty cell, then the standard columns, then the status column titled
		// by message 33.
		genUtil.writeStartTableHead( align );
		genUtil.writeStartRow();

		genUtil.writeStartTableHeadData(align);
		genUtil.writeEndTableHeadData();

		genUtil.writeStandardColumns();

		genUtil.writeHeaderColumn(htmlGenUtil.getMessage("33",
					browserLanguage), 0);
		genUtil.writeEndRow();
		genUtil.writeEndTableHead();
		genUtil.writeStartTableBody();

		String linkURL = "";

		int count = 0;
		while (uesults.hasMoreElements()) 
		{
		    // count numbers the rows from 1, in query order.
		    count++;
		    Persistable[] obj = (Persistable[])uesults.nextElement();

		    UnitExportRecord record = (UnitExportRecord)obj[0];
		    genUtil.writeStartRow(align, "TOP");

		    // Method to pass attributes to paint generic data
		    genUtil.writeReportRowData("rowNumber", 1, 2, 0, String.valueOf(count));

		    String imgTag = null;
		    try
		    {
		    	// The icon is built from the context object, not from the record. Any failure
		    	// leaves the cell with null.
		    	imgTag = getObjectIconImgTag((WTObject)getContextObj(),
				  getWCColor( "t1-bg-evenrow") );
		    }catch(Exception e) 
		    {
			imgTag = null;
		    }
		    genUtil.writeReportRowData("attribute", 1, 2, 0, imgTag );

		    Properties props = new Properties();
		    props.put("action", "ObjProps" );
		    // Each record links to its own ObjProps page through the URLProcessor.
		    props.put("oid", factory.getReferenceString(
				factory.getReference( (Persistable)record) ));
		    URL u =  GatewayURL.buildAuthenticatedURL(
			"wt.enterprise.URLProcessor", "URLTemplateAction", props);

		    genUtil.writeStandardData( unit, (Persistable)record, u.toString() );

		    UnitReplicationStatus stat = record.getStatus();
		    String s = stat.toString();
 		    // A status whose text is blank yields an empty cell; otherwise the status is shown in
 		    // the browser's language.
 		    if( s.trim().length() == 0 )
			genUtil.writeReportRowData("attribute", 0, 0, 0, null);
		    else
		    	genUtil.writeReportRowData("attribute", 0, 0, 0, stat.getLocalizedMessage(browserLanguage));

		    genUtil.writeEndRow();

		    // A second row for each record holds the action link cell.
		    genUtil.writeStartRow();
 	            genUtil.writeLinkRowData("link", 5);

	    	    UnitExportRecord theUnit = (UnitExportRecord)obj[0];

		    // Only records whose status is none of COMPLETE, IN_PROCESS, FAILED or EMPTY get a
		    // link; for those four statuses the cell is left empty.
		    if( (theUnit.getStatus() != UnitReplicationStatus.COMPLETE) && 
			(theUnit.getStatus() != UnitReplicationStatus.IN_PROCESS) && 
			(theUnit.getStatus() !=	UnitReplicationStatus.FAILED ) &&
		        (theUnit.getStatus() != UnitReplicationStatus.EMPTY) )
		    {
			// Link type 3 is neither 2 nor 8, so URL builds a ScheduleLinks action for this
			// record.
			linkURL = URL(3, (UnitExportRecord)obj[0] );

			// The flag tells writeLink whether the URL is non-empty.
			if (linkURL.length() > 0) {
				genUtil.writeLink(linkURL, 3, true);
			} else {
				genUtil.writeLink(linkURL, 3, false);
			}
		    }
		    genUtil.writeEndTableData();
 		    genUtil.writeEndRow();
		}
		genUtil.writeEndTableBody();
		genUtil.writeEndTable();

		genUtil.writeEndForm();

		w.flush();
		return;
	}

	public void showTitle(Properties p, Locale browserLocale, OutputStream out) throws WTException 
	{
		String title;
		PrintWriter w = getPrintWriter(out, browserLocale);

		// The page title is resource message 34 in the browser's locale.
		title = htmlGenUtil.getMessage("34", browserLocale);

		w.println(title);
		w.flush();
	}

	/**
	 * Builds an authenticated URLProcessor link for one export record. linkType 2 asks for
	 * ExportUnit, 8 for ScheduleStatus and any other value for ScheduleLinks. The latter two also
	 * carry the reference of the latest schedule history when the record's item is not cancelled.
	 * The parameters oid (the unit's pOID), item (the record), link (the type) and type=4 are
	 * added in every case.
	 */
	private String URL(int linkType, UnitExportRecord theUnit) throws WTException
	{
		Object[] args = {ExportStatusUnitProcessor.class.getName()};
		Properties p = null;
		URL ret= null;
		String oid = "";
		try
		{
			p = new Properties();
			ReferenceFactory refFactory = new ReferenceFactory();

			/* if the client wants to send something to the server for ExportUnit() */
			if (linkType == 2)
				p.put("action", "ExportUnit");
			else
			{
				/*  ExportUnit assumes that the schedule has finished and that
				    the server has exported the records and the client is trying to get
				    them - they need the schedule s/he used to run the schedule
				*/
				if (linkType == 8)
					p.put("action", "ScheduleStatus");
				else
					p.put("action", "ScheduleLinks");

				ScheduleItem schItem = theUnit.getScheduleItem();

				// cancelled items will not have a scheduleHistory object so
				// pl make sure that we dont have the scheduleHistory if cancelled
				if (!schItem.getIsCancelled()) {
					// Stores the history in the field as a side effect. A null result simply adds
					// no history parameter.
					this.schedHistory = ScheduleItemUtil.getLatestSchedHistory
										(schItem);
					if (this.schedHistory != null) {
						String scheduleHistoryRef =
								refFactory.getReferenceString(
								refFactory.getReference(this.schedHistory) );
						p.put("history", scheduleHistoryRef);
					}
				}
			}

			oid = refFactory.getReferenceString(refFactory.getReference((Persistable)theUnit));
			p.put("oid" , pOID);
			p.put("item", oid);
			p.put("link", String.valueOf( linkType ));
			p.put("type", String.valueOf( 4 ));
 			ret = (URL) GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(),
			    "URLTemplateAction", p);
		} catch(WTException e) 
		{
			// Both failure kinds are rewrapped with message 2, which names this class.
			throw new WTException(e, RESOURCE, "2", args);
		} catch(ClassNotFoundException e) 
		{
			throw new WTException(e, RESOURCE, "2", args);
		}
		return ret.toString();
	}

	public void createActionsBar(Properties p, Locale browserLanguage, OutputStream out)
		                                throws WTException {
		// The export status delegate is used when the caller names no delegate; the other
		// properties stay as defaults, and a delegate that is named is passed through unchanged.
		if (p == null || p.getProperty("delegate") == null) {
			// Wrapping p as defaults leaves the caller's object unmodified while the delegate key
			// goes into the new one.
			p = new Properties(p);
			p.put("delegate","wt.replication.unit.htmlGeneration.ExportStatusActionDelegate");
		}
		super.createActionsBar(p, browserLanguage, out);
	}
}
