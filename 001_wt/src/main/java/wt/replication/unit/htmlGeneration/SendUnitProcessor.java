/*
 * Serves the HTML page for sending a replication unit to another site. handleRequest copies the
 * oid, link and item query parameters into instance fields, makes sure a context object is set,
 * and renders the ScheduleUnit template with this processor. showTitle, scheduleUnit and
 * createActionsBar read those fields, so they produce the intended page only after handleRequest
 * has run on the same instance. scheduleUnit writes a form with the unit's name and version, a
 * site list, a transport checkbox and hidden fields that post to the URL processor with the action
 * SendUnitNext. A non-null link switches the page to editing an existing scheduled item.
 */
package wt.replication.unit.htmlGeneration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleItemUtil;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class SendUnitProcessor extends BasicTemplateProcessor {

	/**
	 * Loaded once in the static initializer; handleRequest reloads it only if it is still null.
	 */
	private static WTProperties properties = null;
	private static String CODEBASE;

	/**
	 * Re-read from the shared properties on every request, so a changed verbose setting applies to
	 * later requests.
	 */
	private static boolean VERBOSE;

	static {
		// Any failure aborts class loading with ExceptionInInitializerError, so the class cannot
		// be used at all after a bad property read.
		try {
			properties = WTProperties.getLocalProperties();
			VERBOSE = properties.getProperty("wt.replication.verbose", false);
			CODEBASE = properties.getProperty("wt.server.codebase",
					"");
			// Assigning the final field declared further down is legal because it is a simple-name
			// assignment inside a static initializer, and this path sets it once.
			SHOW_LOCAL_SITE = properties.getProperty("wt.replication.showLocalSite",false);
		} catch (Throwable t) {
			Object args[] = { SendUnitProcessor.class.getName() };
			System.err.println(WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource",
					"2", args));
			t.printStackTrace(System.err);
			throw (new ExceptionInInitializerError(t));
		}

	}

	/**
	 * Per-request values taken from the query string; sItem holds the scheduled item's reference
	 * string, while scheduleUnit uses a local variable of the same name for the resolved object.
	 */
	private String pOID = null;
	private String sLink = null;
	private String sItem = null;

	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
	/**
	 * When true, the local site may appear in the site list and is not filtered out by its id.
	 */
	private static final boolean SHOW_LOCAL_SITE;

	public void handleRequest(HTTPRequest request, HTTPResponse response)
	throws WTException {
		if(VERBOSE)
			System.out.println("Entering SendUnitProcessor.handleRequest()...");

		boolean validURL = true;
		String invalidIds = new String();
		Properties queryString = null;

		queryString = request.splitQueryString();
		// A failure here is swallowed, so any field not yet assigned keeps its earlier value.
		try {
			pOID = parameterValue(queryString, "oid");
			sLink = parameterValue(queryString, "link");
			sItem = parameterValue(queryString, "item");
		} catch(Exception e) {
		}

		if(VERBOSE)
			System.out.println(" OID is: " + pOID);

		// The request is rejected with status 400 only when there is neither an oid nor an already
		// set context object.
		if (pOID == null && getContextObj() == null) {
			validURL = false;
			invalidIds += " oid:" + pOID;
		}

		if (!validURL) {
			response.setStatus(400);
			String message = WTMessage.getLocalizedMessage(RESOURCE,
					"4",
					new Object[] { invalidIds });
			System.out.println(message);
			throw new WTException(message);
		}

		// The oid is resolved only when no context object exists yet, so a preset context object
		// takes precedence over the oid.
		if (getContextObj() == null) {

			ReferenceFactory refFactory = new ReferenceFactory();
			WTReference contextWTReference = refFactory.getReference(pOID);
			Persistable contextObject = contextWTReference.getObject();

			if(VERBOSE) {
				System.out.println("  WTReference: " + contextWTReference);
				System.out.println("  contextObject: " + contextObject);
			}

			setContextObj(contextObject);
		}

		try {
			if (properties == null) {
				properties = WTProperties.getLocalProperties();
			}
			// The value is added to the current time in milliseconds: with 60000 and a current
			// time T, expires becomes T plus 60000, one minute later; zero or negative sends no
			// header, and any error is ignored.
			int wtenterpriseobjprops = 0;
			wtenterpriseobjprops = properties.getProperty(
					"wt.enterprise.objProps", 0);
			if (wtenterpriseobjprops > 0) {
				response.setDateHeader("expires", System.currentTimeMillis()
						+ wtenterpriseobjprops);
			}
		} catch (Exception ex) {
		}

		VERBOSE = properties.getProperty("wt.replication.verbose", false);

		try {
			// Get the preferences for the client's locale from the HTTP Accept-
			// Language header
			String acceptLanguage = request
			.getProperty("cgi.http_accept_language");

			// Ordered language preferences from the Accept-Language header, used to pick the
			// localized template.
			Vector preferences = LanguagePreference
			.getAcceptLanguagePreferences(acceptLanguage);
			try {
				OutputStream out = response.getOutputStream();
				try {
					// Passing this gives the template access to this processor and the fields set
					// above.
					getTemplate(preferences).process(out, this);
				} catch (Exception e) {
					System.out.println("Exception: " + e);
					throw new WTException(e);
				}
			} catch (IOException e) {
				System.out.println("Exception: " + e);
				throw new WTException(e);
			}
		} catch (WTException e) {
			// Every WTException from rendering is logged with message 5 and rethrown wrapped.
			Object args[] = { e.getLocalizedMessage() };
			System.out.println(WTMessage.getLocalizedMessage(RESOURCE,
					"5", args));
			throw new WTException(e);
		}
	}

	public HTMLTemplate getTemplate(Vector preferences) throws WTException {

		HTMLTemplate template = null;

		// The same template is used for every request, whether creating or editing.
		String templateName = "templates/Replication/" + "ScheduleUnit";

		if (VERBOSE) {
			System.out.println("TemplateName -> " + templateName);
		}

		template = new HTMLTemplate(templateName);

		if (VERBOSE)
			System.out.println("template -> " + template);

		template.init(preferences);

		return template;
	}

	/**
	 * Display form for scheduling an item
	 */
	public void scheduleUnit(Properties properties, Locale locale, OutputStream out)
	throws WTException {
		if(VERBOSE)
			System.out.println("Entering SendUnitProcessor.scheduleUnit()...");
		PrintWriter writer = null;
		String title = "";
		String buttonText = "";
		WTUnit unit = null;
		ScheduleItem sItem = null;
		Object sSite = null;
		String sTrans = null;
		String sCat = null;
		String sName = null;
		Object objSite = null;
		long siteId = 0;
		String sStamp = "";

		// pOID can still be null here when handleRequest accepted the request through an existing
		// context object; the page then shows only message 35.
		if (pOID == null) {
			writer = getPrintWriter(out, locale);
			writer.println(htmlGenUtil.getMessage("35", locale));
			System.out.println("The object ID is null - cannot continue!");
			writer.flush();
			return;
		}

		// Get the unit that is to be distributed
		ReferenceFactory factory = new ReferenceFactory();
		unit = (WTUnit) factory.getReference(pOID).getObject();

		// Units in a personal cabinet get message 113 instead of the form.
		if(WTUnitHelper.isUnitInPersonalCabinet(unit))
		{
			writer = getPrintWriter(out, locale);
			writer.println(htmlGenUtil.getMessage("113", locale));
			writer.flush();
			return;
		}

		// If editing an existing scheduled item, get the item.

		if (sLink != null) {
			// In edit mode the reference string in the field is resolved into the local sItem; a
			// deleted item shows message 58, any other failure message 35 with a stack trace.
			try {
				sItem = (ScheduleItem)((WTReference)factory.getReference(this.sItem)).getObject();
			} catch (WTRuntimeException e) {
				writer = getPrintWriter(out, locale);
				Throwable throwable = e.getNestedThrowable();
				if (throwable instanceof ObjectNoLongerExistsException) {
					writer.println(htmlGenUtil.getMessage("58", locale));
					System.out
					.println("The scheduled item cannot be edited because the item no longer exists!");
				} else {
					writer.println(htmlGenUtil.getMessage("35", locale));
					throwable.printStackTrace(System.out);
				}
				writer.flush();
				return;
			}
		}

		// Now write out the HTML
		writer = getPrintWriter(out, locale);

		// Create presentation helper object
		htmlGenUtil helper = new htmlGenUtil(writer, locale);

		Class URLProcessorClass = null;
		String CLASSNAME = "wt.enterprise.URLProcessor";
		// A missing URLProcessor class ends the page with a WTException.
		try {
			// load the URLProcessor class by name
			URLProcessorClass = Class.forName(CLASSNAME);
		} catch (ClassNotFoundException c) {
			throw new WTException(c);
		}

		try {
			// build the URL to the URLProcessor class and pass it into writeStartForm
			helper.writeStartForm(GatewayURL.buildAuthenticatedURL(URLProcessorClass
					.getName(), "URLTemplateAction", null).toString());
		} catch (Exception ex) {
			throw new WTException(ex);
		}

		String sName1 = "";
		helper.writeStartTable("LEFT", 0, 1, 0, 0);
		helper.writeStartRow();

		helper.writeStartTableData(null, 0, 0);
		helper.writeStartTable("LEFT", 0, 1, 0, 0);

		// Write the data for the unit
		helper.writeStartRow();
		helper.writeRowLabel(htmlGenUtil.getMessage("9", locale), true, 0);
		// A cell is still written when there is no unit, with a non-breaking space keeping the row
		// shape.
		if (unit != null)
			helper.writeRowData(unit.getName(), 0);
		else
			helper.writeRowData("&nbsp;", 0);
		helper.writeEndRow();

		helper.writeStartRow();
		helper.writeRowLabel(htmlGenUtil.getMessage("10", locale), true, 0);
		if (unit != null) {
			helper.writeRowData(
					unit.getVersionDisplayIdentifier().getLocalizedMessage(
							locale), 0);
		} else
			helper.writeRowData("&nbsp;", 0);

		helper.writeEndRow();
		helper.writeBlankRow(2);
		// Write the data for the sites
		helper.writeStartRow();
		helper.writeRowLabel(htmlGenUtil.getMessage("13", locale), true, 0);
		helper.writeStartTableData("LEFT", 0, 0);

		helper.writeStartSelect("Sites");
		Site localSite = InterSvrComHelper.service.getLocalSite();

		// Stays -1 when there is no local site, so no site id matches it in the filter below.
		long localID = -1;
		if(localSite != null){
			localID = PersistenceHelper.getObjectIdentifier(localSite).getId();
		} 

		Enumeration e = InterSvrComHelper.service.getAllSites();
		if (sLink != null && sItem != null) {
			ScheduleItemUtil util = new ScheduleItemUtil();
			util.setScheduleItem(sItem);
			util.getArgs();
		}


		// An empty, preselected first option means no site is chosen by default.
		helper.writeOption("", true);

		Site site = null;
		while (e.hasMoreElements()) {
			site = (Site) e.nextElement();
			// A production replication peer passes this test; a non-peer passes only if its URL
			// matches the local site and SHOW_LOCAL_SITE is true. The inner test then drops the
			// local site unless SHOW_LOCAL_SITE: with the flag false, a peer whose id 7 equals
			// localID 7 is left out.
			if(site.isProdReplPeer() || ( localSite != null && site.getUrl().equals(localSite.getUrl()) && SHOW_LOCAL_SITE) ){
				long objID            = PersistenceHelper.getObjectIdentifier(site).getId();
				if(VERBOSE){
					System.out.println("objID -> " + objID);
					System.out.println("localID -> " + localID);
				}
				if(SHOW_LOCAL_SITE || (objID != localID) ){
					if (sSite != null && siteId == objID)
						helper.writeOption(site.getName(), true);
					else
						helper.writeOption(site.getName(), false);
				}
			}
		}
		helper.writeEndSelect();
		helper.writeEndTableData();
		helper.writeEndRow();

		helper.writeStartRow();
		helper.writeRowLabel(htmlGenUtil.getMessage("101", locale), true, 0);
		// The EMBPipe transport checkbox starts unchecked.
		helper.writeCheckBoxButton("LEFT", "TransportType", "EMBPipe",
				htmlGenUtil.getMessage("103", locale), false);
		helper.writeEndRow();
		helper.writeBlankRow(2);

		helper.writeEndTable();

		helper.writeStartRow();
		helper.writeStartTableData(null, 0, 0);
		buttonText = htmlGenUtil.getMessage("106", locale);

		// Write the buttons
		helper.writeStartRow();
		helper.writeStartTableData("CENTER", 3, 0);
		helper.writeSubmitButton("SendContinue", buttonText);
		// The hidden action and oid carry the request on to the SendUnitNext step.
		helper.writeHiddenField("action", "SendUnitNext");
		helper.writeHiddenField("oid", pOID);
		// In edit mode the link value 2 and the original item reference string are passed on as
		// well.
		if (sLink != null && sItem != null) {
			sStamp = "";
			helper.writeHiddenField("link", Integer.toString(2));
			helper.writeHiddenField("item", this.sItem);
		}
		helper.writeEndTableData();
		helper.writeEndRow();
		helper.writeEndTable();
		helper.writeEndTableData();
		helper.writeEndRow();
		helper.writeEndTable();

		helper.writeEndForm();

		writer.flush();
		if(VERBOSE)
			System.out.println("Exiting SendUnitProcessor.scheduleUnit()...");
	}

	public void showTitle(Properties properties, Locale locale, OutputStream out)
	throws WTException {
		PrintWriter writer = null;
		String textID = "";
		String title = "";

		writer = getPrintWriter(out, locale);
		textID = "59";

		// Message 59 titles a new send and message 98 an edit, chosen by whether link was
		// supplied.
		if (sLink == null)
			title = htmlGenUtil.getMessage(textID, locale);
		else
			title = htmlGenUtil.getMessage("98", locale);

		writer.println(title);
		writer.flush();
	}

	@Override
	public void createActionsBar(Properties props, Locale locale, OutputStream out)
	throws WTException {
		// A delegate is added only when the caller gave none and the page is not in edit mode; new
		// Properties(props) uses the caller's properties as defaults, so a null props still works
		// and the caller's object is not modified.
		if ((props == null || props.getProperty("delegate") == null) && (sLink == null)) {
			props = new Properties(props);
			props.put("delegate",
					"wt.replication.unit.htmlGeneration.SendActionDelegate");
		}

		super.createActionsBar(props, locale, out);
	}

}
