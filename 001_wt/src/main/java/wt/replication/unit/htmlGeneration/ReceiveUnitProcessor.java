package wt.replication.unit.htmlGeneration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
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
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.scheduler.ScheduleItem;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;

/**
 * Renders the page for receiving a unit, either on demand or on a schedule.
 */
public class ReceiveUnitProcessor extends BasicTemplateProcessor {

	// Property file info
	private static WTProperties properties = null;
	private static boolean VERBOSE = false;
	private static String CODEBASE = "";

	static {
		try {
			properties = WTProperties.getLocalProperties();
			VERBOSE = properties.getProperty("wt.replication.verbose", false);
			CODEBASE = properties.getProperty("wt.server.codebase", "");
		} catch (Throwable t) {
			final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
			Object[] objs = new Object[1];
			objs[0] = ReceiveUnitProcessor.class.getName();
			System.err.println(
					WTMessage.getLocalizedMessage(RESOURCE, "2", objs));
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	// Resource bundle name
	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";

	private String pOID = null;
	private String sLink = null; // If not null, we are re-scheduling an already
									// scheduled operation
	private String sItem = null; // The schedule item being edited

	/**
	 * Handle a request to show the page for receiving a unit.
	 *
	 *
	 * @param request
	 *            - HTTPRequest object containing info about the request
	 * @param response
	 *            - HTTPResponse object to collect the result
	 * @exception WTException
	 * @see BasicTemplateProcessor#handleRequest(HTTPRequest, HTTPResponse)
	 */

	public void handleRequest(HTTPRequest request, HTTPResponse response)
			throws WTException {
		if (VERBOSE)
			System.out
					.println("Entering ReceiveUnitProcessor.handleRequest()...");

		// --start of processing -----------------------------------------------------------
		boolean okay = true;
		String errMsg = new String();

		// process the parameters
		Properties properties = request.splitQueryString();
		try {
			pOID = parameterValue(properties, "oid");
			sLink = parameterValue(properties, "link");
			sItem = parameterValue(properties, "item");
		} catch (Exception ex) {

		}

		if (VERBOSE) {
			System.out.println(" OID is: " + pOID);
		}

		// Check to make sure we received all the necessary parameters
		if ((pOID == null) && (this.getContextObj() == null)) {
			okay = false;
			errMsg += " oid:" + pOID;
		}
		if (!okay) {
			response.setStatus(400); // bad request
			Object[] args = new Object[1];
			args[0] = errMsg;
			String errMessage = WTMessage.getLocalizedMessage(RESOURCE, "4",
					args);
			System.out.println(errMessage);

			throw new WTException(errMessage);
		}

		// extract the reference to the business object
		if (this.getContextObj() == null) {

			ReferenceFactory rf = new ReferenceFactory();
			WTReference ref = rf.getReference(pOID);

			Persistable contextObject;
			contextObject = ref.getObject();
			if (VERBOSE) {
				System.out.println("  WTReference: " + ref);
				System.out.println("  contextObject: " + contextObject);
			}
			this.setContextObj(contextObject);
		}

		/*
		 * Set the "expires" header from the wt.enterprise.objProps property
		 * when it is positive.
		 */
		try {
			if (this.properties == null) {
				this.properties = WTProperties.getLocalProperties();
			}

			int objProps = this.properties.getProperty("wt.enterprise.objProps",
					0);
			if (objProps > 0) {

				response.setDateHeader("expires",
						(System.currentTimeMillis() + objProps));
			}
		} catch (Exception enterpriseProperties) {

		}

		this.VERBOSE = this.properties.getProperty("wt.enterprise.verbose",
				false);

		Vector prefs = null;
		try {
			String acceptedLanguages = request.getProperty("cgi.http_accept_language"); // in HTTPRequest
																						// Object
			prefs = LanguagePreference.getAcceptLanguagePreferences(acceptedLanguages);
			try {
				OutputStream out = response.getOutputStream();
				try {
					HTMLTemplate template = getTemplate(prefs);
					template.process(out, this);
				} catch (Exception e) {
					System.out.println("Exception: " + e);
					throw new WTException(e); // Chained Exception
				}
			} catch (IOException e) {
				System.out.println("Exception: " + e);
				throw new WTException(e);
			}
		} catch (WTException e) {
			// log the error to the console and rethrow
			Object[] args = new Object[1];
			args[0] = e.getLocalizedMessage();
			System.out.println(
					WTMessage.getLocalizedMessage(RESOURCE, "5", args));
			throw new WTException(e);
		}

	}

	/**
	 * Loads and initializes the schedule unit template.
	 *
	 * @param language
	 *            The localized language translation preference.
	 * @return HTMLTemplate The initialized template.
	 */
	public HTMLTemplate getTemplate(Vector language) throws WTException {
		Object template = null;
		String templateName = "templates/Replication/ScheduleUnit";
		if (VERBOSE)
			System.out.println("TemplateName -> " + templateName);
		template = new HTMLTemplate(templateName);
		if (VERBOSE)
			System.out.println("template -> " + template);
		((HTMLTemplate) template).init(language);
		return (HTMLTemplate) template;
	}

	// Go through the fields, and call the appropriate htmlGenUtils functions for each field
	public void scheduleUnit(Properties properties, Locale locale,
			OutputStream out) throws WTException {
		if (VERBOSE) {
			System.out.println(
					"Entering ReceiveUnitProcessor.scheduleUnit()...");
		}
		PrintWriter pw = getPrintWriter(out, locale);
		WTUnit wtUnit = null;
		ScheduleItem schedItem = null;
		WTReference schedRef = null;
		String title = "";

		if (pOID == null) {

			pw.println(htmlGenUtil.getMessage("35", locale));
			System.out.println("The object ID is null - cannot continue!");
			pw.flush();
			return;
		}
		ReferenceFactory factory = new ReferenceFactory();
		WTReference reference = factory.getReference(pOID);
		wtUnit = (WTUnit) reference.getObject();

		// A unit in a personal cabinet cannot be received
		if (WTUnitHelper.isUnitInPersonalCabinet(wtUnit)) {
			pw.println(
					htmlGenUtil.getMessage("113", locale));
			pw.flush();
			return;
		}

		// If we're rescheduling, information must be retrieved from an existing item
		if (sLink != null) {

			try {
				schedRef = factory.getReference(sItem);
				schedItem = (ScheduleItem) schedRef.getObject();

			} catch (WTRuntimeException e) {
				Throwable t = e.getNestedThrowable();
				if (t instanceof ObjectNoLongerExistsException) {
					// the resident schedule item has been purged from the database or never existed
					pw.println(htmlGenUtil.getMessage("58",
							locale));
					System.out.println(
							"The scheduled item cannot be edited because the item no longer exists!");
				} else { // Some other thing has happened that we don't know about
					pw.println(htmlGenUtil.getMessage("35",
							locale));
					t.printStackTrace(System.out);
				}
				pw.flush();
				return;
			}
		}

		htmlGenUtil htmlOutput = new htmlGenUtil(pw, locale);

		String actionURL;
		try {
			// Build the form action URL
			actionURL = GatewayURL
					.buildAuthenticatedURL(
							Class.forName("wt.enterprise.URLProcessor")
									.getName(),
							"URLTemplateAction", null)
					.toString();
		} catch (Exception e) {
			throw new WTException(e);
		}
		htmlOutput.writeStartForm(actionURL);
		title = "";

		htmlOutput.writeStartTable("LEFT", 0, 1, 0, 0);
		htmlOutput.writeStartRow();
		htmlOutput.writeStartTableData(null, 0, 0);

		htmlOutput.writeStartTable("LEFT", 0, 1, 0, 0);
		htmlOutput.writeStartRow();
		htmlOutput.writeRowLabel(htmlGenUtil.getMessage("9", locale), true, 0);

		if (wtUnit != null) {
			htmlOutput.writeRowData(wtUnit.getName(), 0);
		} else {
			htmlOutput.writeRowData("&nbsp;", 0);
		}
		htmlOutput.writeEndRow();

		htmlOutput.writeBlankRow(2);

		htmlOutput.writeStartRow();
		htmlOutput.writeRowLabel(htmlGenUtil.getMessage("11", locale), true, 0);

		if ((sLink != null) && (schedItem != null)) {
			htmlOutput.writeTextArea("LEFT", 2, 0, "Desc", 3, 25,
					schedItem.getItemDescription());

		} else {
			htmlOutput.writeTextArea("LEFT", 2, 0, "Desc", 3, 25, null);

		}
		htmlOutput.writeEndRow();

		htmlOutput.writeBlankRow(2);

		htmlOutput.writeStartRow();
		htmlOutput.writeRowLabel(htmlGenUtil.getMessage("71", locale), true, 0);

		htmlOutput.writeRadioButton("LEFT", "Receiving", "OnDemand",
				htmlGenUtil.getMessage("37", locale), false);

		htmlOutput.writeRadioButton("LEFT", "Receiving", "OnSchedule",
				htmlGenUtil.getMessage("38", locale), true);

		htmlOutput.writeEndRow();

		Timestamp schedStartTime = null;
		if ((sLink != null) && (schedItem != null)) {
			schedStartTime = schedItem.getStartDate();

		}

		htmlOutput.writeStartRow();
		htmlOutput.writeRowLabel(htmlGenUtil.getMessage("39", locale), true, 0);
		if ((sLink == null) && (schedStartTime == null)) {
			htmlOutput.writeTextField("LEFT", "StartTime", 15, null);
		} else {
			htmlOutput.writeTextField("LEFT", "StartTime", 15,
					WTStandardDateFormat.format(schedStartTime,
							21, locale));
		}
		htmlOutput.writeEndRow();

		htmlOutput.writeStartRow();
		htmlOutput.writeRowLabel(htmlGenUtil.getMessage("40", locale), true, 0);

		if ((sLink == null) && (schedStartTime == null)) {
			htmlOutput.writeTextField("LEFT", "StartDate", 15, null);
		} else {
			htmlOutput.writeTextField("LEFT", "StartDate", 15,
					WTStandardDateFormat.format(schedStartTime,
							20, locale));
		}
		htmlOutput.writeEndRow();

		htmlOutput.writeBlankRow(2);

		String value = htmlGenUtil.getMessage("41", locale);
		htmlOutput.writeStartRow();
		htmlOutput.writeStartTableData("CENTER", 3, 0);
		htmlOutput.writeSubmitButton("Submit", value);
		htmlOutput.writeHiddenField("action", "DoReceive");
		htmlOutput.writeHiddenField("oid", pOID);
		if ((sLink != null) && (schedItem != null)) //  we are re-scheduling
		{
			String schedItemVal = "";
			htmlOutput.writeHiddenField("link", String.valueOf(2));
			htmlOutput.writeHiddenField("item", sItem);
		}
		htmlOutput.writeEndTableData();
		htmlOutput.writeEndRow();
		htmlOutput.writeEndTable();
		htmlOutput.writeEndTableData();
		htmlOutput.writeEndRow();
		htmlOutput.writeEndTable();
		htmlOutput.writeEndForm();

		pw.flush();
		if (VERBOSE) {
			System.out.println(
					"Exiting ReceiveUnitProcessor.scheduleUnit()...");
		}
		return;
	}

	/**
	 * Display a title. The text of the title depends on what the current state is.
	 *
	 * @param properties  not used
	 * @param locale      locale to use.
	 * @param out         OutputStream for writing.
	 * @exception WTException if something breaks.
	 */

	public void showTitle(Properties properties, Locale locale,
			OutputStream out) throws WTException {
		String message = "";
		PrintWriter pw = getPrintWriter(out, locale);

		String msgNumber = "";

		if (sLink == null) {
			msgNumber = "26";
		} else {
			msgNumber = "99";
		}

		message = htmlGenUtil.getMessage(msgNumber, locale);
		pw.println(message);
		pw.flush();
		return;
	}

	@Override
	public void createActionsBar(Properties properties, Locale locale,
			OutputStream out) throws WTException {
		// without a named delegate on a new receive, use the receive action delegate
		if ((properties == null || properties.getProperty("delegate") == null) && (sLink == null)) {
			properties = new Properties(properties);
			properties.put("delegate",
					"wt.replication.unit.htmlGeneration.ReceiveActionDelegate");
		}
		super.createActionsBar(properties, locale, out);
	}
}
