/*
 * Serves an HTML page listing the receive records of a replication unit with their status.
 * handleRequest validates the oid parameter, stores it in pOID, resolves the context object, sets
 * an optional expires header and processes the ScheduleStatus template against this instance.
 * showStatus reads pOID to load the unit, queries its UnitReceiveRecord entries and writes one
 * table row per record with a link to the record's properties. For records not complete, in
 * process, failed or empty it adds a schedule link built by URL, which also stores the latest
 * schedule history it finds in schedHistory.
 */
package wt.replication.unit.htmlGeneration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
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
import wt.replication.receiver.UnitReceiveRecord;
import wt.replication.unit.UnitOperationRecordQuery;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleItemUtil;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class ReceiveStatusUnitProcessor extends BasicTemplateProcessor
{
	/**
	 * Loaded once by the static initializer; handleRequest reloads it only if it is still null.
	 */
	private static WTProperties properties = null;
	private static String CODEBASE;
	/**
	 * Shared by every instance and reset from wt.replication.verbose on each request.
	 */
	private static boolean VERBOSE;

	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";

	/**
	 * Unit object id set by handleRequest from the oid parameter, read by showStatus and sent by
	 * URL as the oid of each schedule link.
	 */
	private String pOID = null;
	/**
	 * Latest schedule history found by the most recent URL call; it keeps its previous value when
	 * an item is cancelled or has no history.
	 */
	private ScheduleHistory schedHistory = null;


	static{
		// Reads the verbose flag and server codebase once per class load; any failure is logged
		// with message 2 and rethrown as ExceptionInInitializerError.
		try{
			properties = WTProperties.getLocalProperties();
			VERBOSE = properties.getProperty("wt.replication.verbose",false);
			CODEBASE = properties.getProperty("wt.server.codebase", "");

		} catch(Throwable t) {
			Object[] args = { ListPartsUnitProcessor.class.getName() };
			System.err.println(WTMessage.getLocalizedMessage(RESOURCE, "2", args));
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Requires an oid or an existing context object, resolves the context object, then renders the
	 * template; rendering failures are logged with message 5 and surface as a WTException.
	 */
	public void handleRequest( HTTPRequest request, HTTPResponse response )
	throws WTException {
		
		if (VERBOSE) System.out.println("Entering ReceiveStatusUnitProcessor.handleRequest()...");

		//first check to ensure necessary parameters set
		boolean valid = true;

		String missing = new String();
		Properties params = request.splitQueryString();

		try {
			// Failures from parameterValue are swallowed, so a bad parameter is handled like an
			// absent one.
			pOID = parameterValue(params,"oid");
		}
		catch (Exception e) {
		}

		if (VERBOSE) System.out.println(" OID is: " + pOID);

		// Rejected only when both sources are missing; with just a context object the page
		// renders, but showStatus then prints message 35.
		if(pOID == null && getContextObj() == null) {
			valid = false;
			missing += " oid:" + pOID;
		}

		if (!valid) {
			// Sets 400 before throwing so the client sees a bad-request status.
			response.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			Object[] args = {missing};
			String msg = WTMessage.getLocalizedMessage( RESOURCE, "4", args );
            System.out.println(msg);
			throw new WTException(msg);
		}

		// Set the context object from the oid if none is set yet
		if (getContextObj() == null) {
			ReferenceFactory rf = new ReferenceFactory();
			WTReference oRef = rf.getReference(pOID);
			Persistable obj = (Persistable) oRef.getObject();
			if (VERBOSE) System.out.println("  WTReference: " + oRef);
			if (VERBOSE) System.out.println("  contextObject: " + obj);
			setContextObj(obj);
		}


		// Set the expires header...
		try {
			if (properties == null) properties = WTProperties.getLocalProperties();
			int props = 0;
			// wt.enterprise.objProps is milliseconds added to the current time, e.g. 60000 sets
			// expires one minute ahead; 0 or less sends no header, and errors here are ignored.
			props = properties.getProperty("wt.enterprise.objProps",0);
			if (props > 0) {
				response.setDateHeader("expires", (System.currentTimeMillis() + props) );
			}
		}
		catch (Exception e) {
		}

		VERBOSE = properties.getProperty("wt.replication.verbose",false);

		// This should be the user's locale
		Vector locales = null;
		try {
			String strLocales = request.getProperty("cgi.http_accept_language");
			locales = LanguagePreference.getAcceptLanguagePreferences(strLocales);

			// Get the output stream from the response object...
			OutputStream outputStream = null;
			try {
				outputStream = response.getOutputStream();

				// Get the template and process it
				try {
					// Any template failure is logged and wrapped, then the outer handler logs
					// message 5 and wraps it once more.
					HTMLTemplate template = getTemplate(locales);
					template.process(outputStream, this);
				}
				catch (Exception e) {
					System.out.println("Exception: " + e);
					throw new WTException(e);
				}

			} catch (IOException ioException) {
				System.out.println("Exception: " + ioException);
				throw new WTException(ioException);
			}

		} catch (WTException wte) {
			Object[] args = { wte.getLocalizedMessage() };
			System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"5",args));

			throw new WTException(wte);
		}

		if (VERBOSE) System.out.println("Exiting ReceiveStatusUnitProcessor.handleRequest()...");
	}

	// Find/Load the end-user template file
	public HTMLTemplate getTemplate(Vector locales)
	throws WTException {
		// The template path is fixed; only the locale list passed to init changes between
		// requests.
		String templateName = "templates/Replication/ScheduleStatus";

		if (VERBOSE) System.out.println("TemplateName -> " + templateName);

		HTMLTemplate template = new HTMLTemplate(templateName);
		if (VERBOSE) System.out.println("template -> " + template);

		if (VERBOSE) System.out.println("ORE");

		template.init(locales);

		return template;
	}

	/**
	 * Writes the receive-record table for the unit in pOID; the normal return paths flush the
	 * writer wrapping the template's stream.
	 */
	public void showStatus(Properties p, Locale locale, OutputStream out)
	    throws QueryException, WTException
	{
		PrintWriter pw = getPrintWriter(out,locale);

		if (VERBOSE) System.out.println("started showStatus...");

		// pOID is null when the page was reached with only a context object; message 35 replaces
		// the table.
		if (pOID == null) {
			pw.println(htmlGenUtil.getMessage("35",locale));
			if (VERBOSE) System.out.println("The object ID is null - cannot continue!");

			pw.flush();
			return;
		}


		ReferenceFactory rf = new ReferenceFactory();
		WTReference baseRef = rf.getReference(pOID);
		// The oid must name a WTUnit; any other object fails this cast.
		WTUnit wtUnit = (WTUnit) baseRef.getObject();

		// Query rows come back as Persistable arrays whose first element is the UnitReceiveRecord;
		// an empty result prints message 82 and no table.
		QueryResult qrs = new UnitOperationRecordQuery().doQuery(wtUnit, UnitReceiveRecord.class);

		// If there are no objects, let the user know...
		if (!qrs.hasMoreElements()) {
			// Append the text...
			String msg = htmlGenUtil.getMessage("82",locale);

			pw.println(msg);
			pw.flush();
			return;
		}

		// We'll be creating the table ourself...
		htmlGenUtil util = new htmlGenUtil(pw, locale);
		try {
			// The form targets URLProcessor's URLTemplateAction; any failure building its URL
			// aborts with a WTException.
			String url = GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", null).toString();
			util.writeStartForm(url);
		}
		catch (Exception e) {
			throw new WTException(e);

		}
		// Start the table and write the table header
		util.writeParagraph(2);

		util.writeStartTable(null, 0, 1, 1, 0);

		util.writeStartTableHead("LEFT");

		// Start the header row
		util.writeStartRow();

		// Allow for the for empty cell (for the checkbox...)
		util.writeStartTableHeadData("LEFT");
		util.writeEndTableHeadData();

		// Standard columns plus a status column labelled by message 74; writeStandardData and the
		// status cell below must stay in step with them.
		util.writeStandardColumns();
		util.writeHeaderColumn(htmlGenUtil.getMessage("74", locale),0);

		util.writeEndRow();
		util.writeEndTableHead();

		util.writeStartTableBody();

		int rowNumber = 0;

		while (qrs.hasMoreElements()) {

			// Increment the row number...
			rowNumber++;

			Persistable[] oThis = (Persistable[]) qrs.nextElement();
			UnitReceiveRecord record = (UnitReceiveRecord) oThis[0];

			// Start the Line
			util.writeStartRow("LEFT", "TOP");
			String tmpIconTag = "";
			// Add the rowNumber...
			util.writeReportRowData("rowNumber",1,2,0,String.valueOf(rowNumber));


			String icon = null;
			try{
				 // The icon comes from the context object for every row, not from the record; a
				 // failed lookup leaves the cell empty.
				 icon = getObjectIconImgTag( (WTObject) getContextObj() );
			 }
			catch(Exception e)
			{
			  icon = null;

			}

			util.writeReportRowData("attribute",1,2,0,icon);


			// Each row's standard data links to the ObjProps page of the receive record itself.
			Properties props = new Properties();
			props.put("action", "ObjProps" );
			props.put("oid", rf.getReferenceString(rf.getReference(record)));

			String sb = GatewayURL.buildAuthenticatedURL("wt.enterprise.URLProcessor", "URLTemplateAction", props).toString();

			util.writeStandardData(wtUnit, record, sb);

			// Add in the status...
			if (record.getStatus().toString().trim().length() == 0) {
			    util.writeReportRowData("attribute",0,0,0, null);
			}
			else {
				String statusLocal = record.getStatus().getLocalizedMessage(locale);
			    util.writeReportRowData("attribute",0,0,0, statusLocal);
			}


			// End of the (first) line for this record
			util.writeEndRow();

			// Start the URL Line
			util.writeStartRow();

			util.writeLinkRowData("link",5);

			// Only records that are not finished get a link
			if (record.getStatus() != UnitReplicationStatus.COMPLETE &&
			    record.getStatus() != UnitReplicationStatus.IN_PROCESS &&
			    record.getStatus() != UnitReplicationStatus.FAILED &&
			    record.getStatus() != UnitReplicationStatus.EMPTY) {
                	// Passing 3 selects the ScheduleLinks action in URL, so the link carries the
                	// unit oid, the record and, when one exists, the latest schedule history.
                	String href = URL(3, record);
					if (href.length() > 0) {
					    util.writeLink(href, 3, true);
		            }
		            else {
					    util.writeLink(href, 3, false);
		           	}

            }



			// The link cell and row are closed for every record, with or without a link, so each
			// record takes two rows.
			util.writeEndTableData();
			util.writeEndRow();

		}
		// Finish writing the table...
		util.writeEndTableBody();
		util.writeEndTable();
		util.writeEndForm();

		pw.flush();
	}

	public void showTitle(Properties p, Locale locale, OutputStream out)
		throws WTException {
		String msg = null;

		PrintWriter pw = getPrintWriter(out,locale);

		// The title is message 77 of the generation resource.
		msg = htmlGenUtil.getMessage("77",locale);
		pw.println(msg);

		pw.flush();
	}

	/**
	 * Builds the URLProcessor link for a receive record. which picks the action: 2 gives
	 * ReceiveUnit without schedule data, 8 gives ScheduleStatus and any other value ScheduleLinks.
	 * For example which 3 yields action ScheduleLinks, link "3" and type "6", with oid set to the
	 * unit id from pOID and item to the record's reference.
	 */
	private String URL(int which, UnitReceiveRecord record) throws WTException {
		Object[] args = { ExportStatusUnitProcessor.class.getName()};
		URL sb = null;
		String id = "";
		try {

			Properties props = new Properties();

			ScheduleItem item=null;
			ReferenceFactory rf = new ReferenceFactory();

			// Pick the action for the link...
			if (which == 2) {
				props.put("action","ReceiveUnit");
			}
			else {
				if(which == 8) {
					props.put("action","ScheduleStatus");
				}
				else {
					props.put("action","ScheduleLinks");
				}

				// Add in the the schedule history item...
				item = record.getScheduleItem();
				// Stores the found history in schedHistory; a cancelled item, or one without
				// history, adds no history parameter.
				if(!item.getIsCancelled()) {
					schedHistory = ScheduleItemUtil.getLatestSchedHistory(item);

					if(schedHistory!=null) {
						id = rf.getReferenceString(rf.getReference(schedHistory));

						props.put("history", id);
					}
				}

			}
			// Add in the unit object id
			String oid = rf.getReferenceString(rf.getReference(record));
			// pOID must be non-null here since Properties rejects null values; showStatus returns
			// before calling URL when it is null.
			props.put("oid", pOID);

			// Add in the receive record...
			props.put("item", oid);

			// Add in the link and type
			props.put("link", String.valueOf(which));
			props.put("type",String.valueOf(6));

			sb = GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", props);


		} catch( WTException e){
		    // WTException and ClassNotFoundException are rewrapped with message 2.
		    throw new WTException(e,RESOURCE,"2",args);
		} catch( ClassNotFoundException e){
		    throw new WTException(e,RESOURCE,"2",args);
		}
		return sb.toString();
	}

	/**
	 * When the template names no delegate, falls back to the receive-status action delegate.
	 */
	public void createActionsBar (Properties p, Locale locale, OutputStream out) throws WTException {
		if (p == null || p.getProperty("delegate") == null) {
            // Using p as defaults leaves the caller's Properties untouched while the delegate
            // entry fills the gap; with p null the new set has no defaults.
            p = new Properties(p);
            p.put("delegate","wt.replication.unit.htmlGeneration.ReceiveStatusActionDelegate");
        }

        super.createActionsBar(p,locale,out);
    }


}
