/*
 * Serves an HTTP page that shows replication log records for a unit. handleRequest reads the query
 * parameters, resolves the context object from the oid when none is set yet, may set an expires
 * header, and then processes the fixed ViewLogUnit template with this processor. The later public
 * methods share a (Properties, Locale, OutputStream) signature and write page fragments from the
 * query data and the context unit. displayRecords builds a criterion string, runs a log query that
 * produces an HTML file, and copies that file into the output.
 */
package wt.replication.unit.htmlGeneration;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.introspection.WTIntrospector;
import wt.replication.unit.WTUnit;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.wrmf.logs.LogFileManager;
import wt.wrmf.logs.QueryProcessor;

public class ViewLogUnitProcessor extends BasicTemplateProcessor {

	/**
	 * Loaded once in the static block; handleRequest reloads it if it is still null.
	 */
	private static WTProperties properties = null;
	private static String CODEBASE;

	private static boolean VERBOSE;

	static {
		// Any failure while reading the local properties logs localized message "2" and is
		// rethrown as ExceptionInInitializerError, so the class fails to load.
		try {
			properties = WTProperties.getLocalProperties();
			VERBOSE    = properties.getProperty("wt.replication.verbose", false);
			CODEBASE   = properties.getProperty("wt.server.codebase","");
			SHOW_LOCAL_SITE = properties.getProperty("wt.replication.showLocalSite", false);
		} catch (Throwable t) {
			Object args[] = { ViewLogUnitProcessor.class.getName() };
			System.err.println(WTMessage.getLocalizedMessage("wt.replication.unit.htmlGeneration.htmlGenerationResource",
					"2", args));
			t.printStackTrace(System.err);
			throw (new ExceptionInInitializerError(t));
		}

	}

	/**
	 * Instance fields, so they hold the parameters of the request this processor last handled.
	 */
	private String pOID = null;
	private String sLink = null;
	private String sItem = null;
	private String sRecord = null;

	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
	private static final boolean SHOW_LOCAL_SITE;

	public void handleRequest(HTTPRequest request, HTTPResponse response)
	throws WTException {
		if(VERBOSE)
			System.out.println("Entering ViewLogUnitProcessor.handleRequest()...");

		boolean validURL = true;
		String invalidIds = new String();
		Properties queryString = null;

		queryString = request.splitQueryString();
		// An exception while reading parameters is swallowed, and any field not yet assigned keeps
		// its previous value.
		try {
			pOID = parameterValue(queryString, "oid");
			sLink = parameterValue(queryString, "link");
			sItem = parameterValue(queryString, "item");
			sRecord = parameterValue(queryString, "record");
		} catch (Exception ex) {
		}

		if (VERBOSE)
			System.out.println(" OID is: " + pOID);

		// The request is rejected only when both the oid and an existing context object are
		// missing; a missing oid with a context already set passes.
		if (pOID == null && getContextObj() == null) {
			validURL = false;
			invalidIds += " oid:" + pOID;
		}

		if (!validURL) {
			// The response gets status 400, then a WTException carries message "4" built from the
			// invalid ids.
			response.setStatus(400);
			String message = WTMessage.getLocalizedMessage(RESOURCE,
					"4",
					new Object[] { invalidIds });
			System.out.println(message);
			throw new WTException(message);
		}

		// If the context for this page is not already set, then set the object
		// for the reference found in the URL
		if (getContextObj() == null) {

			// Turns the oid string into a reference and then into the persisted object, which the
			// fragment methods later read as the context.
			ReferenceFactory refFactory = new ReferenceFactory();
			WTReference contextWTReference = refFactory.getReference(pOID);

			Persistable contextObject = contextWTReference.getObject();

			if (VERBOSE) {
				System.out.println("  WTReference: " + contextWTReference);
				System.out.println("  contextObject: " + contextObject);
			}

			setContextObj(contextObject);
		}

		try {
			if (properties == null) {
				properties = WTProperties.getLocalProperties();
			}
			// wt.enterprise.objProps is a number of milliseconds added to now; for example, 60000
			// makes the page expire one minute ahead. Zero or a negative value sets no header, and
			// errors here are ignored.
			int wtenterpriseobjprops = 0;
			wtenterpriseobjprops = properties.getProperty(
					"wt.enterprise.objProps", 0);
			if (wtenterpriseobjprops > 0) {
				response.setDateHeader("expires", System.currentTimeMillis()
						+ wtenterpriseobjprops);
			}
		} catch (Exception ex) {
		}

		try {
			if (VERBOSE) {
				PropertyDescriptor[] pd = WTIntrospector
				.getClassInfo(getContextObj().getClass())
				.getPropertyDescriptors();
				for (int i = 0; i < pd.length; i++)
					System.out.println("prop name -> " + pd[i].getName()
							+ " of type " + pd[i].getPropertyType().getName());

			}
			// Get the preferences for the client's locale from the HTTP Accept-
			// Language header
			String acceptLanguage = request
			.getProperty("cgi.http_accept_language");

			// These Accept-Language preferences are passed to template init, which picks the
			// localized form of the template.
			Vector preferences = LanguagePreference
			.getAcceptLanguagePreferences(acceptLanguage);
			if (VERBOSE) {
				System.out.println("acceptLanguage -> " + acceptLanguage);
				System.out.println("preferences -> " + preferences);
				for (int i = 0; i < preferences.size(); i++)
					System.out.println("preferences[i] -> "
							+ preferences.elementAt(i)
							+ preferences.elementAt(i).getClass());

			}
			try {
				OutputStream out = response.getOutputStream();
				// Template errors and stream errors are both wrapped as WTException; the outer
				// catch logs message "5" and wraps the exception again.
				try {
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
			Object args[] = { e.getLocalizedMessage() };
			System.out.println(WTMessage.getLocalizedMessage(RESOURCE,
					"5", args));
			throw new WTException(e);
		}
	}

	public HTMLTemplate getTemplate(Vector preferences) throws WTException {
		HTMLTemplate template = null;


		// The same template name is used for every request; only the language preferences vary.
		String templateName =  "templates/Replication/ViewLogUnit" ;

		if (VERBOSE)
			System.out.println("TemplateName -> " + templateName);

		template = new HTMLTemplate(templateName);

		if (VERBOSE)
			System.out.println("template -> " + template);

		template.init(preferences);

		return template;
	}

	public void displayRecords(Properties properties, Locale locale, OutputStream out)
	{
		try {
			// With no querykey1 the query defaults to the unit name: a unit named X gives
			// target/name='X'. The value "after" maps to time>'V', and a value of "*" drops the
			// quotes, giving target/name=*.
			String type = (String)getQueryData().get("querykey1");
			String pValue= null;
			if (type == null) {
				type = "target/name";
				pValue = ((WTUnit) getContextObj()).getName();
			} else
				pValue = (String)getQueryData().get("queryvalue1");

			String compResult = "=";
			if (type.equals("after")) {
				type = "time";
				compResult = ">";
			}
			if (type.equals("before")) {
				type = "time";
				compResult = "&lt;";
			}
			String dbQuotes = "'";
			if ("*".equals(pValue))
				dbQuotes = "";
			String subCriteria = type + compResult + dbQuotes + pValue
			+ dbQuotes;
			// Any recentonly parameter, whatever its value, limits the query to recent logs.
			boolean recentOnly = true;
			if (((String)getQueryData().get("recentonly")) == null) {
				recentOnly = false;
			}
			String sourceDir = LogFileManager.getLogDirectory();
			// The same log directory is passed for both directory arguments; the returned path
			// names a result file that is streamed byte by byte and then deleted.
			String queryResultFile = new QueryProcessor().executeQueryHTML(
					subCriteria, "replication", sourceDir, sourceDir,
					recentOnly);
			int nextChar;
			FileInputStream in = new FileInputStream(queryResultFile);
			while ((nextChar = in.read()) != -1) {
				out.write(nextChar);
			}
			in.close();
			// A failed delete is reported only in verbose mode and does not stop the page.
			if (!new File(queryResultFile).delete()) {
				if(VERBOSE){
					System.out.println("could not delete res html "
							+ queryResultFile);
				}
			}
		} catch (Exception e) {
			// Failures are added to the response footers instead of being thrown, so the rest of
			// the page still renders.
			addToResponseFooters(new WTException(e));
		}
	}

	public void getOID(Properties properties, Locale locale, OutputStream out)
	{
		PrintWriter writer = getPrintWriter(out, locale);
		try {
			// Prints the reference string of the context object; on failure it prints nothing and
			// records the error in the footers.
			writer.print(new ReferenceFactory().getReferenceString((Persistable) getContextObj()));
		} catch (WTException e) {
			writer.print("");
			addToResponseFooters(e);
		}
		writer.flush();
	}

	public void getRecentOnly (Properties properties, Locale locale, OutputStream out)
	{
		PrintWriter writer = getPrintWriter(out, locale);
		String checked = "checked";
		// Prints "checked" exactly when a recentonly parameter is present.
		if (((String)getQueryData().get("recentonly")) == null) {
			checked = "";
		}

		writer.print(checked);
		writer.flush();
	}

	public void getQueryKey1Selected (Properties props, Locale locale, OutputStream out)
	{
		// The option key comes from the template's "key" property and defaults to target/name.
		String key = "target/name";
		if (props != null && props.get("key") != null) {
			key = (String) props.get("key");
		}

		PrintWriter writer = getPrintWriter(out, locale);
		String querykey = (String) getQueryData().get("querykey1");
		// On the first load no option is marked, so the control falls back to its default
		// selection.
		if (querykey == null) { // initialize query
			return;
		}
		if(querykey.equals(key)){
			writer.print("selected");
		}
		writer.flush();
	}

	public void getQueryValue1 (Properties properties, Locale locale, OutputStream out)
	{
		PrintWriter writer = getPrintWriter(out, locale);
		String value = (String) getQueryData().get("queryvalue1");
		if (value== null) { // initialize query
			// The field defaults to the unit name; if both values are null, the quoted text "null"
			// is written.
			value = ((WTUnit) getContextObj()).getName();
		}
		// escape the value for use inside a quoted HTML attribute
		if (value != null) {
			value = value.replace("&", "&amp;").replace("\"", "&quot;")
					.replace("<", "&lt;").replace(">", "&gt;");
		}
		writer.print("\"" + value + "\"");
		writer.flush();
	}

}
