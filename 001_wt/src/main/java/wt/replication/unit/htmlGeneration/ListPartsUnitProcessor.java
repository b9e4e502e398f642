/*
 * Serves an HTML page listing the seed parts of a replication unit. handleRequest validates the
 * oid query parameter, stores it in pOID, resolves the context object, sets an optional expires
 * header and processes the ListUnitParts template against this instance. listParts reads pOID to
 * load the unit and picks a part configuration spec from the unit's replication baseline or from
 * the unit itself. It then encodes that spec into sConfig_spec and writes one table row per seed
 * part master. URL reads sConfig_spec when building part-structure links, so it only works after
 * listParts has set it, and createActionsBar supplies a default action delegate before deferring
 * to the base class.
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

import wt.clients.prodmgmt.PartHelper;
import wt.enterprise.BasicTemplateProcessor;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.part.WTPart;
import wt.part.WTPartBaselineConfigSpec;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartMaster;
import wt.replication.unit.ReplicationBaseline;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.util.Encoder;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class ListPartsUnitProcessor extends BasicTemplateProcessor
{
	/**
	 * Loaded once by the static initializer; handleRequest reloads it only if it is still null.
	 */
	private static WTProperties properties = null;
	private static String CODEBASE;
	/**
	 * Shared by every instance: handleRequest resets it from wt.replication.verbose on each
	 * request, while listParts forces it to true.
	 */
	private static boolean VERBOSE;

	private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";
	private static final String EXPORT_RESOURCE = "wt.replication.export.exportResource";

	/**
	 * Object id taken from the request's oid parameter by handleRequest and read later by
	 * listParts and URL; it stays null when the parameter never arrives.
	 */
	private String pOID = null;
	/**
	 * Encoded part configuration spec written by listParts and added to every part-structure link
	 * by URL; it is null until listParts has encoded a spec.
	 */
	private String sConfig_spec = null;

	static{
		// Reads the verbose flag (default false) and the server codebase once per class load; any
		// failure is logged with message 2 and rethrown as ExceptionInInitializerError, so the
		// class cannot be used with unset fields.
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
	 * template; any failure during rendering is logged with message 5 and surfaces as a
	 * WTException.
	 */
	public void handleRequest( HTTPRequest request, HTTPResponse response )
	throws WTException {
		
		if (VERBOSE) System.out.println("Entering ListPartsUnitProcessor.handleRequest()...");

		//first check to ensure necessary parameters set
		boolean valid = true;

		String missing = new String();
		Properties params = request.splitQueryString();

		try {
			// Failures from parameterValue are swallowed, so a bad parameter is handled like an
			// absent one and pOID is left unchanged for the validity check below.
			pOID = parameterValue(params,"oid");
		}
		catch (Exception e) {
		}

		if (VERBOSE) System.out.println(" OID is: " + pOID);

		// The request is rejected only when both sources are missing; an existing context object
		// lets the page render without an oid, though listParts then prints message 35 instead of
		// a table.
		if(pOID == null && getContextObj() == null) {
			valid = false;
			missing += " oid:" + pOID;
		}

		if (!valid) {
			// Sets 400 before throwing so the client sees a bad-request status; the logged message
			// names the missing parameter, e.g. " oid:null".
			response.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			Object[] args = {missing};
			String msg = WTMessage.getLocalizedMessage( RESOURCE, "4", args );
            System.out.println(msg);
			throw new WTException(msg);
		}

		// Set the context object from the oid if none is set yet
		if (getContextObj() == null) {
			// Resolves the oid string into the persisted object so the template has it as its
			// context; listParts later resolves the same oid again and requires it to be a WTUnit.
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
			// wt.enterprise.objProps is treated as milliseconds added to the current time, e.g.
			// 60000 gives an expires header one minute ahead, while 0 or a negative value sends no
			// header; exceptions here are ignored so the page still renders.
			props = properties.getProperty("wt.enterprise.objProps",0);
			if (props > 0) {
				response.setDateHeader("expires", (System.currentTimeMillis() + props) );
			}
		}
		catch (Exception e) {
		}

		// Rereads the verbose flag on each request, undoing the forced true left by an earlier
		// listParts call.
		VERBOSE = properties.getProperty("wt.replication.verbose",false);

		// This should be the user's locale
		Vector locales = null;
		try {
			// Locales come from the browser's Accept-Language header so the template and its
			// messages are localized.
			String strLocales = request.getProperty("cgi.http_accept_language");
			locales = LanguagePreference.getAcceptLanguagePreferences(strLocales);

			// Get the output stream from the response object...
			OutputStream outputStream = null;
			try {
				outputStream = response.getOutputStream();

				// Get the template and process it
				try {
					// Any exception while loading or processing the template, a WTException
					// included, is logged and wrapped, then caught by the outer handler, which
					// logs message 5 and wraps it once more.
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
	}

	// Find/Load the end-user template file
	public HTMLTemplate getTemplate(Vector locales)
	throws WTException {
		// The template path is fixed; only the locale list passed to init changes between
		// requests.
		String templateName = "templates/Replication/ListUnitParts";

		if (VERBOSE) System.out.println("TemplateName -> " + templateName);

		HTMLTemplate template = new HTMLTemplate(templateName);
		if (VERBOSE) System.out.println("template -> " + template);

		template.init(locales);

		return template;
	}

	/**
	 * Writes the parts table for the unit named by pOID into the template's output stream; the
	 * normal return paths flush the writer before leaving.
	 */
	public void listParts(Properties p, Locale locale, OutputStream out)
	throws WTException
	{
		PrintWriter pw = getPrintWriter(out,locale);

		QueryResult qrs = null;
		htmlGenUtil util = null;
		int rowNumber = 0;
		String iconTag="";

		// Sets the shared static flag, so verbose logging stays on for all instances until
		// handleRequest next rereads the property.
		VERBOSE = true;

		// pOID is null when the page was reached with only a context object; message 35 is printed
		// instead of a table.
		if (pOID == null) {
			pw.println(htmlGenUtil.getMessage("35",locale));
   		    if (VERBOSE) System.out.println("The object ID is null - cannot continue!");
			pw.flush();
			return;
		}

		ReferenceFactory rf = new ReferenceFactory();
		WTReference baseRef = rf.getReference(pOID);
		// The oid must name a WTUnit; any other object type fails this cast with
		// ClassCastException.
		WTUnit wtUnit = (WTUnit) baseRef.getObject();

		ReplicationBaseline rb = WTUnitHelper.service.getReplicationBaseline(wtUnit);
		WTPartConfigSpec cfgSpec = null;

		// A unit with a replication baseline lists part versions from that baseline; otherwise the
		// unit's own part config spec is used, and with neither the page shows export message 3
		// and stops.
		if(rb != null) {
			cfgSpec = WTPartConfigSpec.newWTPartConfigSpec();
			cfgSpec.setBaseline(WTPartBaselineConfigSpec.newWTPartBaselineConfigSpec(rb));
			cfgSpec.setBaselineActive(true);
		}
		else {
			cfgSpec = WTUnitHelper.service.getUnitWTPartConfigSpec(wtUnit);
			if(cfgSpec == null) {
				String localizedMsg= WTMessage.getLocalizedMessage(EXPORT_RESOURCE, "3", null, locale);
				pw.println(localizedMsg);
				pw.flush();
                System.out.println(localizedMsg);
				return;
			}
		}

		try {
			// The encoded spec is kept in sConfig_spec because URL adds it to each part-structure
			// link, so it must be set before the row loop calls URL.
			sConfig_spec = Encoder.encode(cfgSpec);
		}
		catch (java.io.IOException ioException) {
			if (VERBOSE) System.out.println("listParts() - error encoding the config spec: ");
			if (VERBOSE) ioException.printStackTrace();
			throw new WTException(ioException);
		}

		// Each seed object is cast to WTPartMaster in the loop below, so the unit's seeds must all
		// be part masters.
		qrs = WTUnitHelper.service.getUnitSeedObjects(wtUnit);



		// If there are no objects, let the user know...
		int total = qrs.size();
		if (total > 0) {

			String line = "";
			String columns = "";

			// We'll be creating the table ourself...
			util = new htmlGenUtil(pw, locale);
			try {
				// The form targets the URLProcessor's URLTemplateAction; Class.forName makes sure
				// the class loads before its name is used, and any failure aborts the listing with
				// a WTException.
				String url = GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", null).toString();
				util.writeStartForm(url);
			}
			catch (Exception e) {
				throw new WTException(e);
			}

			// Start the table and write the table header
			util.writeParagraph(2);

			util.writeStartTable(null, 0, 1, 1, 0);
			pw.println("<THEAD ALIGN=\"left\"><TR><TH ALIGN=left></TH>");

			util.writeStartTableHead("LEFT");

			// Start the header row
			util.writeStartRow();

			// Allow for the for empty cell (for the checkbox...)
			util.writeStartTableHeadData("LEFT");
			util.writeEndTableHeadData();

			// The six header labels come from messages 64 to 68 and 110 and must stay in the same
			// order as the cells written for each row below.
			util.writeHeaderColumn(htmlGenUtil.getMessage("64", locale),2);
			util.writeHeaderColumn(htmlGenUtil.getMessage("65", locale),0);
			util.writeHeaderColumn(htmlGenUtil.getMessage("66", locale),0);
			util.writeHeaderColumn(htmlGenUtil.getMessage("67", locale),0);
			util.writeHeaderColumn(htmlGenUtil.getMessage("68", locale),0);
			util.writeHeaderColumn(htmlGenUtil.getMessage("110", locale),0);

			util.writeEndRow();
			util.writeEndTableHead();

			util.writeStartTableBody();

			pw.flush();



			String numberValue=null;
			String nameValue=null;
			String typeValue=null;
			String descriptionText=null;

			while (qrs.hasMoreElements()) {

				rowNumber++;
				WTPartMaster wTPartMaster = (WTPartMaster) qrs.nextElement();
				// Resolves the versions of this master that match the chosen config spec; exactly
				// one match gets a full row, while none or several fall back to the master's own
				// data.
				WTPart[] wtParts = PartHelper.getAllVersions(wTPartMaster, cfgSpec);
				util.writeStartRow("LEFT", "TOP");
				String tmpIconTag = iconTag;
				util.writeReportRowData("rowNumber", 1, 2, 0, String.valueOf(rowNumber));
				// With zero or several matches there is no single version to show, so the row
				// carries the master's number, name and type, blank version and timestamp cells
				// and export message 5 naming the part, then an empty row in place of a link row.
				if( (wtParts.length == 0) || (wtParts.length > 1) ) {

					numberValue=wTPartMaster.getNumber();
					nameValue=wTPartMaster.getName();
					typeValue=wTPartMaster.getType();
					descriptionText=WTMessage.getLocalizedMessage(EXPORT_RESOURCE, "5", new Object[] { nameValue }, locale);
					try{
						 // A failed icon lookup leaves a null icon cell rather than aborting the
						 // listing.
						 iconTag = getObjectIconImgTag(wTPartMaster, getWCColor("t1-bg-evenrow"));
					 }catch(Exception e)
					 {
					  iconTag = null;
					 }
						util.writeReportRowData("attribute", 1, 2, 0, iconTag);
						util.writeReportRowData("attribute", 0, 0, 0, numberValue);
						util.writeReportRowData("attribute", 0, 0, 0, nameValue);
						util.writeReportRowData("attribute", 0, 0, 0, typeValue);
						util.writeReportRowData("attribute", 0, 0, 0, null);
						util.writeReportRowData("attribute", 0, 0, 0, null);
						util.writeReportRowData("attribute", 0, 0, 0, descriptionText);
						util.writeEndRow();
						util.writeStartRow();
						util.writeEndRow();
						continue;
					}
					else {
					 try{
					  iconTag = getObjectIconImgTag(wtParts[0], getWCColor("t1-bg-evenrow"));
					  }catch(Exception e)
					  {
					   iconTag = null;
					  }
					  util.writeReportRowData("attribute", 1, 2, 0, iconTag);
					  util.writeReportRowData("attribute", 0, 0, 0, wtParts[0].getNumber());
					  util.writeReportRowData("attribute", 0, 0, 0, wtParts[0].getName());
					  util.writeReportRowData("attribute", 0, 0, 0, wtParts[0].getType());
					  // Version and last-modified time come from the single resolved version; the
					  // description cell stays empty.
					  util.writeReportRowData("attribute", 0, 0, 0, wtParts[0].getVersionDisplayIdentifier().getLocalizedMessage(locale));
					  util.writeReportRowData("attribute", 0, 0, 0, wtParts[0].getModifyTimestamp().toString());
					  util.writeReportRowData("attribute", 0, 0, 0, null);
					  util.writeEndRow();

					// Write out the links for the First-Level part...
					 util.writeStartRow();
					 util.writeLinkRowData("link", 5);

					// Write the part structure link...
					String href = URL(wtParts[0]);
					if (href.length() > 0)
					 util.writeLink(href, getURLLabel(locale), true); // Get Part Structure ...
					util.writeEndTableData();

					// End of the row for this part
					util.writeEndRow();
			}
		}

		// Finish writing the table...
		util.writeEndTableBody();
		util.writeEndTable();
		util.writeEndForm();
		}
		else {
			// An empty seed list shows message 70 instead of a table.
			String msg = htmlGenUtil.getMessage("70",locale);
			pw.println(msg);
            System.out.println(msg);
		}
		pw.flush();
	}

	public void showTitle(Properties p, Locale locale, OutputStream out)
	throws WTException {
		String msg = null;

		PrintWriter pw = getPrintWriter(out,locale);

		 // The title is message 28 of the generation resource, localized for the template's
		 // locale.
		 msg = WTMessage.getLocalizedMessage( RESOURCE, "28", null, locale );
		 pw.println(msg);

		pw.flush();
	}

	/**
	 * Builds an authenticated URLProcessor link for the part_structure action with the object's
	 * oid and sConfig_spec; sConfig_spec must already be set, since Properties rejects a null
	 * value with NullPointerException. WTException and ClassNotFoundException are rewrapped with
	 * message 2.
	 */
	public String URL(Object obj) throws WTException {
		Object[] args = { ListPartsUnitProcessor.class.getName()};
		URL sb = null;

		try {
			Properties props = new Properties();
			props.put("action","part_structure");
			// Add the object reference to the Properties...
			ReferenceFactory rf = new ReferenceFactory();
			props.put( "oid", rf.getReferenceString(rf.getReference((Persistable) obj)));
			props.put("config_spec",sConfig_spec);

			// Build the URL for the URLProcessor...
			sb = GatewayURL.buildAuthenticatedURL(Class.forName("wt.enterprise.URLProcessor").getName(), "URLTemplateAction", props);


		} catch( WTException e){
		    throw new WTException(e,RESOURCE,"2",args);
		} catch( ClassNotFoundException e){
		    throw new WTException(e,RESOURCE,"2",args);
		}
		return sb.toString();
	}

	public String getURLLabel(Locale locale)
	{
		String label="";
		// Label for the part-structure link written by listParts.
		label = htmlGenUtil.getMessage("90",locale);
		return(label);
	}

    /**
     * When the template names no delegate, falls back to the list-parts action delegate.
     */
    public void createActionsBar (Properties p, Locale locale, OutputStream out) throws WTException {
		if (p == null || p.getProperty("delegate") == null) {
            // Using p as defaults leaves the caller's Properties untouched while the delegate
            // entry fills the gap; with p null the new set simply has no defaults.
            p = new Properties(p);
            p.put("delegate","wt.replication.unit.htmlGeneration.ListPartsActionDelegate");
        }

        super.createActionsBar(p,locale,out);
    }

}
