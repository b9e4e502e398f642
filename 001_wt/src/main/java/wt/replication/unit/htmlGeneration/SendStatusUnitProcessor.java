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
import wt.intersvrcom.Site;
import wt.query.QueryException;
import wt.replication.sender.UnitSendRecord;
import wt.replication.unit.UnitOperationRecordQuery;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleItemUtil;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Servlet-style processor that renders the send-record status page for one unit, where pOID and
 * schedHistory are kept per instance between handleRequest and the template callbacks.
 */
public class SendStatusUnitProcessor extends BasicTemplateProcessor {
	// Get property
	static private WTProperties properties = null;

	private static String CODEBASE;
	private static boolean VERBOSE;

	static {
		// Any failure reading local properties is logged and rethrown, so the class fails to load
		// rather than running with default settings.
		try {
			properties = WTProperties.getLocalProperties();
			VERBOSE = properties.getProperty("wt.replication.verbose", false);
			CODEBASE = properties.getProperty("wt.server.codebase", "");
		} catch (Throwable t) {
			Object[] pArgs = { SendStatusUnitProcessor.class.getName() };
			System.err.println(WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource", "2", pArgs));
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
	private static final String SENDER_RESOURCE = "wt.replication.sender.senderResource";

	private String pOID = null;
	private ScheduleHistory schedHistory = null;

	/**
	 * Execute this URL request. This verifies the needed parameters, sets the context object and processes the status template.
	 **/
	public void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException {
		if (VERBOSE)
			System.out.println("Entering SendStatusUnitProcessor.handleRequest()...");

		// The request is rejected only when there is neither an oid parameter nor an already set
		// context object.
		boolean params_included = true;
		String reason = new String();

		// Get necessary request values
		Properties inQueryString = request.splitQueryString();

		try {

			// A failed lookup is swallowed here, so pOID stays null and the check below decides
			// whether to reject the request.
			pOID = parameterValue(inQueryString, "oid");
		} catch (Exception e) {
			if (VERBOSE)
				e.printStackTrace();
		}

		if (VERBOSE)
			System.out.println(" OID is: " + pOID);

		if (pOID == null) {

			if (getContextObj() == null) {
				params_included = false;
				// pOID is always null at this point, so the reason text always reads " oid:null".
				reason += " oid:" + pOID;
			}
		}

		// Couldn't get & set necessary params
		if (!params_included) {
			response.setStatus(400);
			String msg = WTMessage.getLocalizedMessage(RESOURCE, "4", new Object[] { reason });
			System.out.println(msg);
			throw new WTException(msg);
		}

		// The context object is resolved from the oid only when none was set beforehand; an
		// existing context object is kept even if an oid was passed.
		if (getContextObj() == null) {
			ReferenceFactory rf = new ReferenceFactory();
			WTReference ref = rf.getReference(pOID);
			Persistable wtObject = ref.getObject();

			if (VERBOSE) {
				System.out.println("  WTReference: " + ref);
				System.out.println("  contextObject: " + wtObject);
			}
			setContextObj(wtObject);
		}

		try {
			// Set the expires header from the wt.enterprise.objProps cache time
			if (properties == null) {
				properties = WTProperties.getLocalProperties();
			}

			int objcacheTime = 0;

			// The cache time is added directly to the current time in milliseconds, so a value of
			// 60000 makes the page expire one minute after the response.
			objcacheTime = properties.getProperty("wt.enterprise.objProps", 0);

			// Zero or a negative value leaves the expires header unset, and any failure in this
			// block is ignored so the page still renders.
			if (objcacheTime > 0) {
				response.setDateHeader("expires", System.currentTimeMillis() + objcacheTime);
			}

		} catch (java.lang.Exception e) {

		}

		try {
			Vector templateLocale;

			// Builds the ordered locale preferences from the browser's Accept-Language header,
			// which are used to pick the localized template.
			templateLocale = LanguagePreference.getAcceptLanguagePreferences(request.getProperty("cgi.http_accept_language"));

			try {
				OutputStream os;

				os = response.getOutputStream();
				try {

					HTMLTemplate template = getTemplate(templateLocale);
					template.process(os, this);

				} catch (Exception e) {
					System.out.println("Exception: " + e);
					throw new WTException(e);
				}
			} catch (IOException e) {
				System.out.println("Exception: " + e);
				throw new WTException(e);
			}
		} catch (WTException e) {
			// Every failure from template lookup or output is logged with a localized message and
			// then wrapped again before it is thrown.
			Object arg[] = { e.getLocalizedMessage() };
			System.out.println(WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource", "5", arg));
			throw new WTException(e);
		}
		if (VERBOSE) {
			System.out.println("Exiting SendStatusUnitProcessor.handleRequest()...");
		}
	}

	/**
	 * Using the locale to get the template(s) to display.
	 * 
	 * @param - Vector (of Locale(s)) list of locale preferences
	 * @return - HTMLTemplate found from the list of influences
	 * @exception - WTException for any failure
	 */
	public HTMLTemplate getTemplate(Vector locale) throws WTException {
		// The same ScheduleStatus template is always used whatever the locale, and only its
		// localization comes from the preference list.
		HTMLTemplate template = null;

		String templateName = "templates/Replication/ScheduleStatus";

		if (VERBOSE) {
			System.out.println("TemplateName -> " + templateName);
		}

		template = new HTMLTemplate(templateName);

		if (VERBOSE) {
			System.out.println("template -> " + template);
		}

		template.init(locale);

		return template;
	}

	/**
	 * @param Properties
	 *            - General input properties not passed by the template.
	 * @param Locale
	 *            - The current locale in use.
	 * @param OutputStream
	 *            - The OutputStream to be written to. Called to show the status of the selected Unit.
	 */
	public void showStatus(Properties inProps, Locale locale, OutputStream os) throws QueryException, WTException {
		// Template callback that writes one table row plus one link row per send record of the
		// unit named by pOID.
		PrintWriter pw = getPrintWriter(os, locale);

		if (VERBOSE) {
			System.out.println("started showStatus...");
		}

		// Check oid
		if (pOID == null) {
			// When pOID is null, for example because the context object was set without an oid,
			// only a message is written and no table is rendered.
			pw.println(htmlGenUtil.getMessage("35", locale));
			System.out.println("The object ID is null - cannot continue!");
			pw.flush();
			return;
		}

		ReferenceFactory rf = new ReferenceFactory();
		WTReference ref = rf.getReference(pOID);
		WTUnit unit = (WTUnit) ref.getObject();

		// Construct query: send records of the unit
		UnitOperationRecordQuery queryObj = new UnitOperationRecordQuery();

		// Do query
		QueryResult qResult = queryObj.doQuery(unit, UnitSendRecord.class);

		// An empty query result writes a "no records" message instead of an empty table.
		if (!qResult.hasMoreElements()) {
			pw.println(htmlGenUtil.getMessage("61", locale));
			pw.flush();
			return;
		}

		htmlGenUtil contableUtil = new htmlGenUtil(pw, locale);

		// ADD START FORM
		try {
			contableUtil.writeStartForm(GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", null).toString());
		} catch (Exception e) {
			throw new WTException(e);
		}

		// **** CONTABLE IMPLEMENTATION ****
		// Add new line
		contableUtil.writeParagraph(2);

		// Create contained table
		contableUtil.writeStartTable(null, 0, 1, 1, 0);

		// Create table header
		contableUtil.writeStartTableHead("LEFT");

		// Create table's title
		contableUtil.writeStartRow();

		// Create column title
		contableUtil.writeStartTableHeadData("LEFT");
		// The first header cell is left empty so that it lines up with the row-number column.
		contableUtil.writeEndTableHeadData();

		// Create columns startRow
		contableUtil.writeStandardColumns();

		// Create additional columns
		contableUtil.writeHeaderColumn(htmlGenUtil.getMessage("62", locale), 0);
		contableUtil.writeHeaderColumn(htmlGenUtil.getMessage("13", locale), 0);

		contableUtil.writeEndRow();

		// End table header
		contableUtil.writeEndTableHead();

		// Create table body
		contableUtil.writeStartTableBody();

		// Row numbers start at 1 and count only send records, not link rows.
		int numberTotal_Num = 0;
		while (qResult.hasMoreElements()) {
			++numberTotal_Num;

			// Get a QRList - element of Qresult, is an Object array
			Persistable[] QRList = (Persistable[]) qResult.nextElement();

			UnitSendRecord sendRecord = null;
			// Each query element is an array, and its first entry holds the send record.
			sendRecord = (UnitSendRecord) QRList[0];

			contableUtil.writeStartRow("LEFT", "TOP"); // Create new row

			String require_alignURL = "";

			// **** Writing columns ****
			contableUtil.writeReportRowData("rowNumber", 1, 2, 0, String.valueOf(numberTotal_Num));

			String objectIcon = null;

			try {
				// The icon comes from the page's context object, not from the record, so every row
				// shows the same icon, and a failure leaves the cell empty.
				objectIcon = getObjectIconImgTag((WTObject) getContextObj());
			} catch (Exception e) {
				objectIcon = null;
			}

			contableUtil.writeReportRowData("attribute", 1, 2, 0, objectIcon);

			Properties urlProps = new Properties();
			urlProps.put("action", "ObjProps");

			ReferenceFactory ref1 = new ReferenceFactory();
			String refString = ref1.getReferenceString(ref1.getReference(sendRecord));
			urlProps.put("oid", refString);

			// Write all standard columns
			String urlString = GatewayURL.buildAuthenticatedURL("wt.enterprise.URLProcessor", "URLTemplateAction", urlProps).toString();
			contableUtil.writeStandardData(unit, sendRecord, urlString);

			// Create columns that unique for this view

			if ((sendRecord.getStatus().toString()).trim().length() == 0) {
				contableUtil.writeReportRowData("attribute", 0, 0, 0, null);
			} else {
				contableUtil.writeReportRowData("attribute", 0, 0, 0, sendRecord.getStatus().getLocalizedMessage(locale));
			}

			Site peer = sendRecord.getSite();

			if (peer != null) {
				contableUtil.writeReportRowData("attribute", 0, 0, 0, peer.getName());
			} else {
				contableUtil.writeReportRowData("attribute", 0, 0, 0, null);
			}

			// **** Writing links *****/
			contableUtil.writeEndRow(); // End current row

			contableUtil.writeStartRow(); // Create new row
			contableUtil.writeLinkRowData("link", 5);

			// The action link is shown only for records that are not complete, in process, failed
			// or empty.
			if ((sendRecord.getStatus() != UnitReplicationStatus.COMPLETE) && (sendRecord.getStatus() != UnitReplicationStatus.IN_PROCESS)
					&& (sendRecord.getStatus() != UnitReplicationStatus.FAILED) && (sendRecord.getStatus() != UnitReplicationStatus.EMPTY)) {
				// Link type 3 for records that are still pending
				String antiURL = URL(3, sendRecord);
				// An empty URL is still written, but with the link disabled.
				if (antiURL.length() > 0) {
					contableUtil.writeLink(antiURL, 3, true);
				} else {
					contableUtil.writeLink(antiURL, 3, false);
				}
			}

			contableUtil.writeEndTableData(); // End data to close link column

			// End current row
			contableUtil.writeEndRow();

			// The loop moves on to the next record.
			continue;
		}
		contableUtil.writeEndTableBody(); // End table body
		contableUtil.writeEndTable(); // End table

		// ADD END FORM
		contableUtil.writeEndForm(); // End form
		pw.flush();
	}

	/**
	 * Called to show the Title for this page.
	 * 
	 * @param Properties
	 *            - General input properties not passed by the template.
	 * @param Locale
	 *            - The current locale in use.
	 * @param OutputStream
	 *            - The OutputStream to be written to.
	 */
	public void showTitle(Properties inProps, Locale locale, OutputStream os) throws WTException {
		PrintWriter pw = getPrintWriter(os, locale);
		pw.println(htmlGenUtil.getMessage("63", locale));
		pw.flush();
	}

	/**
	 * Get the URL for an action on a send record, like handling its schedule item.
	 * 
	 * @param - int category define the type of the URL
	 * @param - sendRecord the send record the action applies to
	 * @return - URL to perform the action requested
	 * @exception - wtexception for any failure
	 */
	private String URL(int category, UnitSendRecord sendRecord) throws WTException {
		// Builds an action URL for a send record, where category 2 means SendUnit, category 8
		// means ScheduleStatus and any other value means ScheduleLinks.
		Object arg[] = { SendStatusUnitProcessor.class.getName() };
		URL currURL = null;
		Properties urlProps;
		String atURL = "";

		try {
			urlProps = new Properties();

			ReferenceFactory rf = new ReferenceFactory();
			if (category == 2) {
				urlProps.put("action", "SendUnit");
			} else {
				if (category == 8)
					urlProps.put("action", "ScheduleStatus");
				else
					urlProps.put("action", "ScheduleLinks");

				// The schedule history is added only for non-cancelled items and is also stored in
				// schedHistory.
				ScheduleItem schedItem = sendRecord.getScheduleItem();

				if (schedItem.getIsCancelled() == false) {
					schedHistory = ScheduleItemUtil.getLatestSchedHistory(schedItem);

					if (schedHistory != null)
						urlProps.put("history", rf.getReferenceString(rf.getReference(schedHistory)));
				}
			}
			String refString = rf.getReferenceString(rf.getReference(sendRecord));

			// oid carries the unit, while item and record both hold the reference string of the
			// send record.
			urlProps.put("oid", pOID);
			urlProps.put("item", refString);
			urlProps.put("link", String.valueOf(category));
			urlProps.put("type", String.valueOf(5));
			urlProps.put("record", rf.getReferenceString(rf.getReference(sendRecord)));

			currURL = GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", urlProps);
		} // end try
		catch (WTException wte) {
			throw new WTException(wte, RESOURCE, "2", arg);
		} catch (ClassNotFoundException ce) {
			throw new WTException(ce, RESOURCE, "2", arg);
		}

		return currURL.toString();
	}

	/**
	 * Create the action bar for the htmlGenUtil using properties and XML files.
	 * 
	 * @param - inProps
	 * @param - l
	 * @param - os
	 */
	@Override
	public void createActionsBar(Properties inProps, Locale locale, OutputStream os) throws WTException {
		Properties props;

		// When no delegate is named, the send-status action delegate is used; otherwise the
		// caller's properties are passed through as they are.
		if (inProps == null || inProps.getProperty("delegate") == null) {
			props = new Properties(inProps);
			props.put("delegate", "wt.replication.unit.htmlGeneration.SendStatusActionDelegate");
		} else
			props = inProps;

		super.createActionsBar(props, locale, os);
	}

} // end class
