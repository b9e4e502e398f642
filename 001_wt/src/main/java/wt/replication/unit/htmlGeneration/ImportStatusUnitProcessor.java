/*
 * Renders an HTML status page that lists the import records of a replication unit. handleRequest
 * reads the oid query value and resolves it to the context object when none is set. It may set an
 * expires header, then loads the ScheduleStatus template and processes it onto the response stream
 * with this instance as the processor. showStatus queries the UnitImportRecord entries of the unit
 * named by pOID and writes a form table with two rows per record. URL builds each schedule-link
 * address and stores the latest schedule history in the schedHistory field.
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
import wt.replication.imp.UnitImportRecord;
import wt.replication.unit.UnitOperationRecordQuery;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleItemUtil;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class ImportStatusUnitProcessor extends BasicTemplateProcessor {
	/**
	 * Loaded once in the static block below; handleRequest reloads it if it is still null and
	 * rereads VERBOSE on every request.
	 */
	private static WTProperties properties = null;
    private static String CODEBASE = null;
    private static boolean VERBOSE = false;
	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
	/**
	 * Set by handleRequest from the oid query value and read later by showStatus and URL; it stays
	 * null when the request has no oid but a context object was already set.
	 */
	private String pOID = null;
	/**
	 * Written by URL when a non-cancelled schedule item is met (null if it has no history); a
	 * cancelled item leaves the earlier value in place.
	 */
	private ScheduleHistory schedHistory = null;


    static {
		try {
			properties = WTProperties.getLocalProperties();
			VERBOSE  = properties.getProperty("wt.replication.verbose", false);
    		CODEBASE = properties.getProperty("wt.server.codebase", "");
		} catch (Throwable t) {
			Object[] args = new Object[] {
				ListPartsUnitProcessor.class.getName()
			};
	        System.err.println(WTMessage.getLocalizedMessage(RESOURCE, "2", args));
			t.printStackTrace(System.err);
			// If the local properties cannot be read, class loading fails, so the processor cannot
			// be used at all.
			throw new ExceptionInInitializerError(t);
		}

    }

	public void handleRequest(HTTPRequest httpRequest, HTTPResponse httpResponse)throws WTException {
        if ( VERBOSE ) System.out.println("Entering ImportStatusUnitProcessor.handleRequest()...");

		String missingValues = new String();

		boolean allValuesAreSet = true;
		Properties requestProperties = httpRequest.splitQueryString();

		try {
			pOID = parameterValue(requestProperties, "oid");
		} catch (Exception e) { }
		if ( VERBOSE ) System.out.println(" OID is: " + pOID);

		// The request is rejected only when there is neither an oid nor a context object that is
		// already set; either one is enough to go on.
		if (pOID == null && getContextObj() == null) {
			allValuesAreSet = false;
			missingValues = missingValues + " oid:" + pOID;
		}

		if (!allValuesAreSet) {
			httpResponse.setStatus(400);
			String policyMessage = WTMessage.getLocalizedMessage(
					RESOURCE, "4",  new Object[] {missingValues});
			System.out.println( policyMessage );
			throw new WTException (policyMessage);
		}

		// A context object that is already set takes precedence, and the oid string is resolved
		// through ReferenceFactory only when none exists.
		if ( getContextObj() == null) {
			ReferenceFactory rf = new ReferenceFactory();
			WTReference theRef = rf.getReference(pOID);
			Persistable theObject = theRef.getObject();
			if ( VERBOSE ) System.out.println("  WTReference: " + theRef);
			if ( VERBOSE ) System.out.println("  contextObject: " + theObject);
			setContextObj( theObject );
		}

        try
        {
            if(properties == null)
                properties = WTProperties.getLocalProperties();
			// The value is added to the current time in milliseconds, so 60000 makes the page
			// expire one minute after it is sent; zero, a negative value or a failure sets no
			// expires header.
			int expires = properties.getProperty("wt.enterprise.objProps", 0);
            if(expires > 0)
                httpResponse.setDateHeader("expires", System.currentTimeMillis() + expires);
        }
        catch(Exception e) { }

		VERBOSE  = properties.getProperty("wt.replication.verbose", false);

		try {
		// Preferred languages come from the browser's Accept-Language header and choose the
		// localized template in getTemplate.
		Vector preferredLanguages = LanguagePreference.getAcceptLanguagePreferences(
		httpRequest.getProperty("cgi.http_accept_language"));
		try {
			OutputStream os = httpResponse.getOutputStream();
		   	try {
				HTMLTemplate template = getTemplate(preferredLanguages);
			    // The output stream belongs to the response, so it is left open after the template
			    // has written to it.
			    template.process(os, this);
				//do not close !!
			} catch (Exception te) {
				System.out.println( "Exception: " +te);
				throw new WTException(te);
			}
		} catch (IOException ioe) {
			System.out.println( "Exception: " +ioe);
			throw new WTException(ioe);
		}

        }
		catch (WTException wte)
		{
			// Any rendering failure is logged with its localized message and then rethrown,
			// wrapped again.
			Object args[] =  new Object[] {
				wte.getLocalizedMessage()
			};
	    	System.out.println( WTMessage.getLocalizedMessage( RESOURCE, "5", args ));
			throw new WTException(wte);
		}

        if ( VERBOSE ) System.out.println("Exiting ImportStatusUnitProcessor.handleRequest()...");
	}

	/**
	 * Always loads the same ScheduleStatus template, set up for the preferred languages; the
	 * result does not depend on the context object.
	 */
	public HTMLTemplate getTemplate(Vector preferredLanguages)throws WTException {
		Object theObject = null;

		String templateName = new String("templates/Replication/ScheduleStatus");
		if ( VERBOSE ) System.out.println("TemplateName -> " + templateName);

		HTMLTemplate template = new HTMLTemplate(templateName);
		if ( VERBOSE ) System.out.println("template -> " + template);

		if (VERBOSE) System.out.println("ORE");
		template.init( preferredLanguages );

		return template;
	}

	public void showStatus(Properties p, Locale locale, OutputStream os)
		throws QueryException, WTException  {

		PrintWriter pw = getPrintWriter(os, locale);
		String objectImageURLString = "";

		System.out.println("started showStatus...");

		// pOID can be null here when the context object was set by other means; the page then
		// shows message 35 instead of a table.
		if ( pOID == null ) {
			pw.println(htmlGenUtil.getMessage( "35", locale));
			System.out.println( "The object ID is null - cannot continue!" );
			pw.flush();
			return;
		}

		ReferenceFactory factory = new ReferenceFactory();
		WTReference refToObject = factory.getReference(pOID);
		// The oid must name a WTUnit, because any other object type fails this cast.
		WTUnit refObject = (WTUnit)refToObject.getObject();

		QueryResult qr = new UnitOperationRecordQuery().doQuery(refObject,UnitImportRecord.class);
		// With no import records the page shows message 81, and no form or table is opened.
		if (!qr.hasMoreElements()){
			pw.println(htmlGenUtil.getMessage( "81", locale));
			pw.flush();
			return;
		}
		htmlGenUtil gu = new htmlGenUtil(pw, locale);

		try {
			String actionURL = GatewayURL.buildAuthenticatedURL(
			Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", null).toString();
			gu.writeStartForm( actionURL );
		} catch (Exception e) {
			throw new WTException(e);
		}

		gu.writeParagraph(2);
		gu.writeStartTable(null, 0, 1, 1, 0);
		gu.writeStartTableHead("LEFT");
		gu.writeStartRow();
        gu.writeStartTableHeadData("LEFT");
        gu.writeEndTableHeadData();
		gu.writeStandardColumns();

		gu.writeHeaderColumn(htmlGenUtil.getMessage( "75", locale), 0);

		gu.writeEndRow();
		gu.writeEndTableHead();
		gu.writeStartTableBody();
		int rowCount=0;

		while(qr.hasMoreElements()){
			rowCount+=1;
			// Each query element is an array whose first entry is the import record.
			Persistable[] objs = (Persistable[])qr.nextElement();
			UnitImportRecord theUiRecord = (UnitImportRecord)(objs[0]);
			gu.writeStartRow("LEFT", "TOP");
			objectImageURLString = "";

			// rowCount numbers the records from 1 in query order, so the third record gets 3.
			gu.writeReportRowData("rowNumber", 1, 2, 0,String.valueOf(rowCount));  /// row data, row span, col span, 1st col width, text string to display


            try
            {
            	// The icon is that of the context object, so it is the same on every row; if it
            	// cannot be built, the cell is written with null.
            	objectImageURLString = this.getObjectIconImgTag((WTObject)getContextObj());
            }
            catch(Exception exception)
            {
        		objectImageURLString = null;
        	}
        	gu.writeReportRowData("attribute", 1, 2, 0, objectImageURLString);


            Properties props = new Properties();
			props.put("action","ObjProps");

        	// The details link points to the import record itself through the ObjProps action, not
        	// to the unit.
        	refToObject = (WTReference)factory.getReference(theUiRecord);
            String objectOID = factory.getReferenceString(refToObject);
			props.put("oid",objectOID);


			String href = GatewayURL.buildAuthenticatedURL(
			"wt.enterprise.URLProcessor", "URLTemplateAction", props).toString();

			gu.writeStandardData(refObject, theUiRecord, href);

			// A status whose text is blank is written as an empty cell instead of a localized
			// message.
			if (theUiRecord.getStatus().toString().trim().length()==0){
			    gu.writeReportRowData("attribute", 0, 0, 0, null);
			}else{
			    gu.writeReportRowData("attribute", 0, 0, 0, theUiRecord.getStatus().getLocalizedMessage(locale));
			}

	        gu.writeEndRow();
			gu.writeStartRow();
			gu.writeLinkRowData("link", 5);

			// only records not yet processed get a schedule link
            if( theUiRecord.getStatus()!= UnitReplicationStatus.COMPLETE && theUiRecord.getStatus() != UnitReplicationStatus.IN_PROCESS && theUiRecord.getStatus() != UnitReplicationStatus.FAILED && theUiRecord.getStatus() != UnitReplicationStatus.EMPTY){
	            // URL is called with link 3, so it takes its schedule branch and may attach the
	            // latest history of the record's schedule item.
	            String theURL = this.URL(3,theUiRecord);
	            // The last argument tells writeLink whether the built URL is non-empty.
	            if(theURL.length() > 0)
	            	gu.writeLink(theURL, 3, true);
	            else
	            	gu.writeLink(theURL, 3, false);
	        }
            gu.writeEndTableData();
            gu.writeEndRow();
		}
		gu.writeEndTableBody();
		gu.writeEndTable();
		gu.writeEndForm();
		pw.flush();
	}

	public void showTitle(Properties p, Locale locale, OutputStream os)
		throws WTException {
		PrintWriter pw = getPrintWriter(os, locale);
		pw.println(htmlGenUtil.getMessage( "76" ,locale));
		pw.flush();
	}

	/**
	 * Builds an authenticated URLProcessor address that carries the record reference as item, the
	 * page's oid and the link number; link 2 skips the schedule lookup, while any other value
	 * reads the record's schedule item.
	 */
	private String URL(int link, UnitImportRecord theRecord)throws WTException {
		String url = "";
		URL u = null;
		Object[] params = {ExportStatusUnitProcessor.class.getName()};
		Properties props = null;

		try {
			props = new Properties();
			ReferenceFactory factory = new ReferenceFactory();

			if (link == 2)
				props.put("action", "ImportUnit");
			else {
				if (link == 8)
					props.put("action", "ScheduleStatus");
				else
					props.put("action","ScheduleLinks");

				ScheduleItem theItem = (ScheduleItem)theRecord.getScheduleItem();
				// A cancelled schedule item adds no history parameter and leaves schedHistory
				// unchanged.
				if (!theItem.getIsCancelled()){
					schedHistory = ScheduleItemUtil.getLatestSchedHistory(theItem);
					if (schedHistory!=null){
						WTReference theHistRef = factory.getReference(schedHistory);
						String theHistString = factory.getReferenceString(theHistRef);
						props.put("history", theHistString);
					}
				}
			}
			props.put("action","ScheduleLinks");

			WTReference objRef =  factory.getReference(theRecord);
			String refString = factory.getReferenceString(objRef);
			props.put("oid",pOID);
			String theType = "7";
			props.put("item", refString);
			props.put("link", String.valueOf(link));
			props.put("type",String.valueOf(theType));
			u = GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", props);
		} catch (WTException wte) {
			// Both kinds of failure are rethrown as the same localized WTException.
			throw new WTException( wte, RESOURCE, "2", params );
		}catch (ClassNotFoundException cnf) {
			throw new WTException( cnf, RESOURCE, "2", params );
		}

		return u.toString();

	}

	/**
	 * With no delegate named, the actions bar falls back to the import status delegate.
	 * Properties that name one are used as given.
	 */
	public void createActionsBar( Properties p,Locale locale, OutputStream os) throws WTException {
		if( p == null || p.getProperty("delegate") == null )  {
			// new Properties(p) keeps p as its defaults, so the caller's object is not changed and
			// its other keys still resolve through getProperty; a null p just gives an empty set
			// with no defaults.
			p = new Properties(p);
			p.put("delegate", "wt.replication.unit.htmlGeneration.ImportStatusActionDelegate");
		}
		super.createActionsBar( p, locale, os );
	}
}
