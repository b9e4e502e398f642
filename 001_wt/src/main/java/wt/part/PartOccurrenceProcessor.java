/*
 * Renders an occurrence page for a part as HTML: handleRequest merges the request parameters,
 * resolves the "oid" parameter to a context object and hands this processor to an HTMLTemplate,
 * whose output writes through the output methods here. Those methods share state parsed once, by
 * extractOccurrenceInformation, from the comma separated "occurrence" parameter: a list of uses
 * occurrences, one path occurrence, its end-item parent, and paired vectors of paths and parents
 * for combined path occurrences. Combined path occurrences are built lazily, chained from the path
 * occurrence, and cached. The index of the one being rendered travels in the
 * combined_path_occurrence_index property. Static settings come from local properties and public
 * setters and are shared by every instance.
 */
package wt.part;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.doc.WTDocument;
import wt.effectivity.WTProductInstance;
import wt.enterprise.BasicTemplateProcessor;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.TemplateName;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.identity.IdentityFactory;
import wt.occurrence.CombinedPathOccurrenceData;
import wt.occurrence.CombinedPathOccurrenceDocumentation;
import wt.occurrence.CombinedPathOccurrenceUserIBAs;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.PathOccurrenceData;
import wt.occurrence.PathOccurrenceDocumentation;
import wt.occurrence.PathOccurrenceUserIBAs;
import wt.occurrence.PathParentableOccurrence;
import wt.occurrence.UsesOccurrenceData;
import wt.occurrence.UsesOccurrenceDocumentation;
import wt.occurrence.UsesOccurrenceUserIBAs;
import wt.util.Cache;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.views.ViewHelper;

/*********************************************************
 *  <P>
 *  <B>PartOccurrenceProcessor</B>  is a
 *  BasicTemplateProcessor that generates an occurrence HTML page.
 *  </P><P>
 *  Occurrence information is rendered by this processor
 *  when an occurrence object is passed in to the
 *  processor.  Data related to the occurrence object is
 *  displayed through subtemplates.
 *  </P>
 *  @see BasicTemplateProcessor
 */
public class PartOccurrenceProcessor extends BasicTemplateProcessor {
	/**
	 * Only read by outputContext, which emits its reference string as the hidden "oid" field when
	 * it is non-null.
	 */
	private WTPart topLevelPart = null;
	/**
	 * Merged request parameters from handleRequest; outputContext reads the "action" value from
	 * here and falls back to DEFAULT_ACTION while it is null.
	 */
	private Properties params = null;
	/**
	 * Set by setContextObj when the context is a product instance; it keeps the effectivity
	 * settings applied there.
	 */
	private ConfigSpec configSpec = null;
	/**
	 * Computed on the first getUniqueId call and reused, so every hidden page_id field on one page
	 * carries the same value.
	 */
	private String pageId = null;
	private String contextAction = null;
	private Attribute[] attributes = null;
	/**
	 * Guard that lets extractOccurrenceInformation parse the occurrence parameter only once per
	 * processor instance.
	 */
	private boolean hasOccurrenceInformation = false;
	/**
	 * Uses occurrences from the occurrence parameter, in the order their tokens appear.
	 */
	private Vector vecOccurrences = null;
	/**
	 * Path occurrence from the occurrence parameter; if several tokens resolve to one, the last
	 * wins. It also seeds the chain in getCombinedPathOccurrences.
	 */
	private PartPathOccurrence pathOccurrence = null;
	/**
	 * End-item part from the occurrence parameter; path occurrence data is only queried when it is
	 * set.
	 */
	private WTPart pathParent = null;
	/**
	 * Parallel to parentsForCombinedPaths: entry i here pairs with parent i there, and
	 * getCombinedPathOccurrences rejects vectors of different sizes.
	 */
	private Vector pathsForCombinedPathOccurrences = null;
	private Vector parentsForCombinedPaths = null;
	/**
	 * Index-aligned with the two vectors above; slots the chain did not reach stay null.
	 */
	private Vector combinedPathOccurrences = null;
	/**
	 * Set once getCombinedPathOccurrences has run, even if its chain stopped early, so the vector
	 * is never rebuilt.
	 */
	private boolean combinedPathOccurrencesAreDone = false;
	/**
	 * These four statics are loaded once by the static initializer below and shared by all
	 * instances.
	 */
	private static boolean VERBOSE = false;
	private static String CODEBASE = null;
	private static String DEFAULT_ATTRIBUTE_LIST = null;
	private static String DEFAULT_PI_VIEW = null;

	private static Cache nodeCache;

	static {
			nodeCache = new Cache(500);
	}

	/**
	 * splitString uses only the first character of this string.
	 */
	public static final String ID_SEPARATOR = "&";
	public static final String DISPLAY_SEPARATOR = "...";
	public static final String SINGLE_SEPARATOR = ".";
	/**
	 * Splits both the occurrence parameter and the attribute lists.
	 */
	public static final String LIST_SEPARATOR = ",";
	/**
	 * Attribute list entries with this prefix become link attributes once the prefix is stripped.
	 */
	public static final String LINK_ATTRIBUTE = "l:";
	/**
	 * These four are mutable statics changed through the setters below, so a change affects every
	 * later request in the process.
	 */
	public static String DEFAULT_ACTION = "Occurrences";
	public static String DEFAULT_TEMPLATE = "Occurrences";
	public static String TEMPLATE_PATH = "part/";
	public static boolean USE_STYLE_SHEET = false;
	public static final String LINE_BREAK = "<BR>";
	public static final String CODED_NAME = "Node";
	public static final String NULL_STRING = "null";
	/**
	 * Names of hidden fields and request properties read or written by the page and its
	 * subtemplates.
	 */
	public static final String PAGE_ID = "page_id";
	public static final String CONTEXT_ACTION = "context_action";
	public static final String OCCURRENCE = "occurrence";
	public static final String COMBINED_PATH_OCCURRENCE_INDEX = "combined_path_occurrence_index";
	/**
	 * Resource bundle that every WTMessage lookup here uses for localized text; setResource
	 * replaces it.
	 */
	static protected String RESOURCE = "wt.part.partResource";

	static {
		// Any failure while reading local properties is printed and rethrown as
		// ExceptionInInitializerError, so the class fails to load instead of running with partial
		// settings.
		try {
			WTProperties props;
			props = WTProperties.getLocalProperties ();
			VERBOSE = props.getProperty( "wt.occurrence.verbose", false);
			CODEBASE = props.getProperty( "wt.server.codebase", "");
			// No default is given, so this may stay null; getDefaultAttributeList then returns
			// null.
			DEFAULT_ATTRIBUTE_LIST = props.getProperty ("wt.part.productstructure.attributes");
			// Defaults to an empty string, which setContextObj tests with length() to decide
			// whether to set a view.
			DEFAULT_PI_VIEW = props.getProperty ("wt.clients.effectivity.defaultHTMLProductInstanceView","");
		} catch (Throwable t) {
			Object args[] = { PartOccurrenceProcessor.class.getName()};
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError ( t);
		}
	}

	/********************************************************
	 *  <P>
	 *     Services an HTTP request for the PartOccurrenceProcessor.
	 *  </P>
	 *  @see #getContextObj
	 */

	@SuppressWarnings("deprecation")
	public void handleRequest ( HTTPRequest request, HTTPResponse response) throws WTException
	{
		// Query string, form data and any existing business data are merged; the result is stored
		// back as bizData so a later getParameters on this request picks it up.
		params = getParameters( request);
		request.bizData = params;
		String oid = params.getProperty( "oid");
		// The oid parameter is mandatory; without it the request fails with a localized enterprise
		// resource message.
		if (oid == null) {
			throw new WTException ("wt.enterprise.enterpriseResource", "11", null);
		}
		// The reference string is resolved and passed to setContextObj, which may replace a
		// product instance with a part or part master.
		Persistable pers = getObjectFromReference (oid);
		setContextObj (pers);
		try {
			// The Accept-Language header picks which localization of the template is loaded.
			String acceptLanguages = request.getProperty( "cgi.http_accept_language");
			Vector languagePrefs = LanguagePreference.getAcceptLanguagePreferences( acceptLanguages);
			OutputStream outStream = response.getOutputStream();
			HTMLTemplate theTemplate = getTemplate( languagePrefs);
			// The template writes straight into the response stream, with this processor supplying
			// its dynamic content.
			theTemplate.process( outStream, this);
		} catch (IOException ioe) {
			if (VERBOSE) {
				System.err.println( "PartOccurrenceProcessor.handleRequest() - exception while processing the HTML template: ");
				ioe.printStackTrace ( System.err);
			}
			throw new WTException (ioe);
		} catch (WTException wte) {
			if (VERBOSE) {
				System.err.println( "PartOccurrenceProcessor.handleRequest() - exception caught: ");
				wte.printStackTrace ( System.err);
			}
			throw wte;
		}
	} // handleRequest


	/********************************************************
	 *  <P>
	 * Returns an HTML element template for the specified client
	 * languages.
	 * </P>* @return HTMLTemplate
	 */
	public HTMLTemplate getTemplate( Vector clientLanguages) throws WTException{
		String s = null;
		// Template name is TEMPLATE_PATH plus DEFAULT_TEMPLATE, "part/Occurrences" by default, so
		// the static setters change which template every later request loads.
		String templateName = TemplateName.getWindchill( TEMPLATE_PATH + DEFAULT_TEMPLATE);
		HTMLTemplate h = new HTMLTemplate( templateName );
		h.init( clientLanguages);
		return h;
	} // PartOccurrenceProcessor.getTemplate

	// This method determines the view and iteration versions of the input context object.
	// The context object passed in can be a WTPart or a WTProductInstance.  If the
	// context object is a WTProductInstance whose solution is a WTPartMaster, then
	// the iterations are filtered based on the effectivity information and view of the
	// product instance.  If exactly one iteration is found, it is used as the context
	// object.  Otherwise, the solution to the product instance is used as the context object.
		@Override
		@SuppressWarnings("deprecation")
		public void setContextObj (Object contextObj) {
			// Anything other than a product instance passes straight to the superclass unchanged.
			Object newContextObj = contextObj;
			if (contextObj instanceof WTProductInstance) {
				WTProductInstance productInstance = (WTProductInstance) contextObj;

				try {
					// Starts from the part config spec the part service returns, which may be
					// null.
					configSpec = WTPartHelper.service.findWTPartConfigSpec();
					WTPartEffectivityConfigSpec effectivityConfigSpec;
					// Effectivity filtering is driven by the product instance; a view is added
					// only when the default view property is non-empty.
					effectivityConfigSpec = WTPartEffectivityConfigSpec.newWTPartEffectivityConfigSpec(productInstance,null);
					if (DEFAULT_PI_VIEW.length() != 0) {
						effectivityConfigSpec.setView(ViewHelper.service.getView(DEFAULT_PI_VIEW));
					}

					// With no existing spec, a new one wraps the effectivity spec; otherwise the
					// effectivity is set on the existing spec and explicitly switched on, so it is
					// applied during filtering.
					if (configSpec == null ) {
						configSpec = WTPartConfigSpec.newWTPartConfigSpec(effectivityConfigSpec);
					} else {
						((WTPartConfigSpec)configSpec).setEffectivity(effectivityConfigSpec);
						((WTPartConfigSpec)configSpec).setEffectivityActive(true);
					}
					// Only a part master solution is filtered; any other solution type leaves the
					// product instance itself as the context object.
					if (productInstance.getSolution() instanceof WTPartMaster) {
						WTPart thePart;
						QueryResult filteredIterations = ConfigHelper.service.filteredIterationsOf ((WTPartMaster)productInstance.getSolution(), configSpec);
						// Exactly one matching iteration becomes the context; zero or several
						// leave the master. For example, two iterations effective for the instance
						// give the master.
						if (filteredIterations.size() == 1) {
							thePart = (WTPart) filteredIterations.nextElement();
							newContextObj = thePart;
						} else {
							// no single matching iteration, so use the solution to the productInstance as the context object
							newContextObj = productInstance.getSolution();
						}
					}
				} catch (WTException wte) {
					// On failure the stack trace is printed and the context object becomes null,
					// so later identification of the context has nothing to show.
					wte.printStackTrace ();
					newContextObj = null;
				} catch (WTPropertyVetoException wpve) {
					wpve.printStackTrace();
					newContextObj = null;
				}
			}
			// The chosen object is always handed to the superclass, including null after a
			// failure.
			super.setContextObj( newContextObj);
		} // setContextObj

		// Form start posting to the URLTemplateAction of the URLProcessor.
		protected String getFormStart ( String targetName) throws WTException {
			// This form posts to the URLTemplateAction of the URLProcessor through an
			// authenticated gateway URL.
			return getFormStart( targetName,
									   GatewayURL.buildAuthenticatedURL(
										   "wt.enterprise.URLProcessor",
										   "URLTemplateAction",
										   (Properties) null).toExternalForm(),
									   "POST");
		}

		/**********************************************************
		 * Create the form start tag; the method defaults to POST.
		 */
		protected String getFormStart ( String targetName,
										String url,
										String method) {
			String theMethod = "";
			// A null method becomes POST; for example ("f", "u", null) yields <FORM NAME="f"
			// METHOD=POST ACTION=u>.
			if (method == null) {
				theMethod = "POST";
			}
			else {
				theMethod=method;
			}
			return "<FORM NAME=\"" + targetName + "\" METHOD=" + theMethod + " ACTION=" + url + ">";
		} // getFormStart

		/**********************************************************
		 * Create the form start tag with a target frame; the method defaults to POST.
		 */
		protected String getFormStart (String targetName,
									   String url,
									   String method,
									   String targetFrame) {
			// Same tag as the three-argument form with a TARGET attribute appended; the method
			// also falls back to POST when null.
			return "<FORM NAME=\"" + targetName +
				"\" METHOD=" + (method == null ? "POST" : method) +
				" ACTION=" + url +
				" TARGET=" + targetFrame + ">";
		} // getFormStart

		/**********************************************************
		 * Page id built from the current second and this object's hash code.
		 */
		protected String getUniqueId() {
			// Built as the current second of the minute (0 to 59) followed by the hash code; for
			// example second 7 and hash 12345 give "712345". It is cached after the first call.
			if (pageId == null) {
				pageId = String.valueOf (Calendar.getInstance().get(Calendar.SECOND)) + hashCode();
			}
			return pageId;
		} // getUniqueId

		protected String getFormEnd() {
			return "</FORM>";
		} // getFormEnd

		/**********************************************************
		 * Output the hidden fields describing the page context.
		 */
		protected void outputContext(PrintWriter pw) throws WTException {
			// The action field repeats the request's action, so resubmitting the form keeps the
			// same page action.
			String actionValue = DEFAULT_ACTION;
			if (params != null ) {
				actionValue = params.getProperty ("action", DEFAULT_ACTION);
			}

			outputHiddenField ("action", actionValue, pw);
			// The oid field is written only when topLevelPart is set.
			if (topLevelPart != null) {
				outputHiddenField( "oid", getReferenceString( topLevelPart), pw);
			}
			outputHiddenField( PAGE_ID, getUniqueId(), pw);
			// context_action is always written with an empty value.
			outputHiddenField( CONTEXT_ACTION, "", pw);
		} // outputContext

		/**
		 * Reads the vector built by getCombinedPathOccurrences, so that method must have run
		 * first; outputCombinedPathOccurrenceList calls it before asking for entries.
		 */
		protected PartCombinedPathOccurrence getCombinedPathOccurrence (int index) {
			PartCombinedPathOccurrence thePCPO;
			thePCPO = (PartCombinedPathOccurrence)combinedPathOccurrences.get (index);
			return thePCPO;
		} // getCombinedPathOccurrence

		/********************************************************
		 * Build the combined path occurrences, starting from the last
		 * path and chaining each result as predecessor of the next.
		 */
		protected Vector getCombinedPathOccurrences() throws WTException {
			// Computed once; later calls return the cached vector, which may hold nulls.
			if (!combinedPathOccurrencesAreDone ) {
				// Both parallel vectors must exist and have equal sizes, otherwise a WTException
				// is thrown before anything is built.
				if ( pathsForCombinedPathOccurrences == null || parentsForCombinedPaths == null ||
					 pathsForCombinedPathOccurrences.size() !=  parentsForCombinedPaths.size() ) {
					throw new WTException( "getCombinedPathOccurrencs has probems");
				}
				combinedPathOccurrences = new Vector( parentsForCombinedPaths.size() );
				// setSize fills the vector with nulls so setElementAt can write any index,
				// starting from the highest.
				combinedPathOccurrences.setSize( parentsForCombinedPaths.size() );
				// The chain starts at the path occurrence; if that is null the loop never runs and
				// every slot stays null.
				PathParentableOccurrence predecessor = pathOccurrence;
				PartPathOccurrence thePathOcc;
				PartCombinedPathOccurrence thePCPO;
				WTPart theParent;
				// Walks from the last index down to 0: with three pairs, index 2 is combined with
				// pathOccurrence, index 1 with the result for 2, and index 0 with the result for
				// 1.
				int index = parentsForCombinedPaths.size() - 1;

				// The loop also ends when the service returns null, since that result becomes the
				// next predecessor. Both operands of & are evaluated on every check.
				while ( predecessor != null & index > -1  ) {
					thePathOcc = (PartPathOccurrence)pathsForCombinedPathOccurrences.get( index );
					// A null path entry ends the chain, leaving that slot and every lower one
					// null.
					if (thePathOcc == null ){ break; }
					theParent = (WTPart)parentsForCombinedPaths.get( index );
					thePCPO = (PartCombinedPathOccurrence)OccurrenceHelper.service.getCombinedPathOccurrence( thePathOcc, predecessor );
					combinedPathOccurrences.setElementAt( thePCPO, index);
					predecessor = (PathParentableOccurrence)thePCPO;
					index -= 1;
				}
				combinedPathOccurrencesAreDone = true;
			}
			return combinedPathOccurrences;
		} // getCombinedPathOccurrences

		/**********************************************************
		 * form the href link code for an action
		 *
		 * @see #outputContext
		 */

		protected static String getContextActionLink ( String action, String text) {
			// The link's href is a javascript: URL calling submitForm with the action name; for
			// example action "Edit" gives javascript:submitForm('Edit').
			return HtmlUtil.createLink( "javascript:submitForm('" + action + "')", null, text);
		}

		/**********************************************************
		 * Output hidden form fields to a PrintWriter object.
		 *
		 */

		public static void outputHiddenField ( String name, String value, PrintWriter out) {
			// Writes one hidden input per line, built by getHiddenFieldHTML.
			out.println (getHiddenFieldHTML( name, value));
		} // outputHiddenField

		/**********************************************************
		 * Return a String of hidden form fields.
		 *
		 */

		public static String getHiddenFieldHTML ( String name, String value) {
			// Only the value goes through encodeAttributeValue; for example name "x" with value
			// a"b gives VALUE="a&quot;b".
			return "<INPUT TYPE=\"hidden\" NAME=\"" + name + "\" VALUE=\"" + encodeAttributeValue( value) + "\">";
		} // getHiddenFieldHTML

		private static String encodeAttributeValue( String value) {
			// A null value returns null, which string concatenation in getHiddenFieldHTML writes
			// as the text null.
			if (value == null) {
				return null;
			}
			// Five characters become entities and all others are copied; for example <a & 'b'>
			// becomes &lt;a &amp; &#39;b&#39;&gt;.
			StringBuilder sb = new StringBuilder( value.length());
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt( i);
				switch (c) {
					case '&': sb.append( "&amp;"); break;
					case '<': sb.append( "&lt;"); break;
					case '>': sb.append( "&gt;"); break;
					case '"': sb.append( "&quot;"); break;
					case '\'': sb.append( "&#39;"); break;
					default: sb.append( c);
				}
			}
			return sb.toString();
		}

		/********************************************************
		 * Output a JavaScript function that navigates to an occurrence page.
		 */
		public void outputGoToPageFunction ( PrintWriter out, String funcName) throws WTException {
			String actualFuncName = funcName;
			// A null name falls back to goToPage.
			if (funcName == null ) { actualFuncName = "goToPage"; }
			try {
				// Class.forName is used only to get the URLProcessor class name; if the class
				// cannot be loaded the error is wrapped in WTException.
				Class urlpClass = Class.forName( "wt.enterprise.URLProcessor" ); // need this to get the name of the URLProcessor class
				URL url = GatewayURL.getAuthenticatedGateway( null ).getURL( urlpClass.getName(), "URLTemplateAction", null, (Properties) null );
		
				out.println ("function " + actualFuncName + "( oid, action, occurrence ) {");
				// The generated function appends its three arguments to the gateway URL as-is; for
				// example goToPage(r, "Occurrences", o) navigates to the URL plus
				// ?action=Occurrences&oid=r&occurrence=o.
				out.println ("\tlocation.href=\"" + url.toExternalForm() + "?action=\" + action + \"&oid=\" + oid + \"&occurrence=\" + occurrence;");
				out.println ("}");
			} catch ( ClassNotFoundException cnfe ) {
				if ( VERBOSE ) {
					System.err.println( "PartOccurrenceProcessor.outputGoToPageFunction() - could not find wt.enterprise.URLProcessor class: ");
					cnfe.printStackTrace( System.err);
				}
				throw new WTException( cnfe );
			} // try
		} // outputGoToPageFunction

		public void outputSubmitFunction ( PrintWriter out, String funcName) {
		} // outputSubmitFunction

		public void outputScriptStart ( PrintWriter out, String scriptLanguage) {
			// The opening tag is written only for a non-empty language, while outputScriptEnd
			// always writes the closing tag, so callers need to pair them themselves.
			if ( scriptLanguage != null && scriptLanguage.length() > 0 ) {
				out.println ("<SCRIPT LANGUAGE=" + scriptLanguage + ">");
			}
		} // outputScriptStart

		public void outputScriptEnd ( PrintWriter out) {
			out.println ("</SCRIPT>");
		} // outputScriptEnd


		/**********************************************************
		 * Merge query string, form data and business data of the request.
		 */
		protected Properties getParameters( HTTPRequest req) {
			// Later sources override earlier ones: query string, then form data, then bizData. For
			// example action=A in the query and action=B in the form gives B.
			Properties defValues = new Properties();
			Properties queryValues = req.splitQueryString();
			Properties props = combineParameters( queryValues, defValues );
			Properties formValues = req.getFormData();
			props = combineParameters( formValues, props);
			// handleRequest stores its merged parameters in bizData, so on later calls for the
			// same request those values take precedence.
			if (req.bizData instanceof Properties) {
				props = combineParameters( (Properties) req.bizData, props);
			}
			return props;
		} // getParameters

		/**
		 * Copies every key of newProps into oldProps, overwriting duplicates, and returns
		 * oldProps, which is changed in place. A null newProps returns oldProps untouched,
		 * possibly null.
		 */
		protected static Properties combineParameters( Properties newProps, Properties oldProps) {
			if (newProps != null ) {
				if (oldProps == null) {
					oldProps = new Properties();
				}
				// propertyNames also lists keys from newProps' default table, so defaults are
				// copied as well.
				Enumeration keys = newProps.propertyNames();
				while ( keys.hasMoreElements() ) {
					String aKey = (String)keys.nextElement();
					oldProps.put (aKey, newProps.getProperty( aKey ) );
				}
			}
			return oldProps;
		} // combineParameters

		/**
		 * Resolves a reference string through ReferenceFactory to its persistent object;
		 * getReferenceStringForPersistable performs the opposite conversion.
		 */
		public static Persistable getObjectFromReference( String ref ) throws WTException {
			Persistable pers = null;
			ReferenceFactory refFactory = new ReferenceFactory();
			WTReference wtRef = refFactory.getReference( ref );
			pers = wtRef.getObject();
			return pers;
		} // getObjectFromReference

		/**********************************************************
		 * Output the uses occurrences and the path occurrence with their data.
		 */
		public void outputOccurrences( Properties p, Locale l, OutputStream o) {
			PrintWriter pw = getPrintWriter( o, l);
			try {
				// Parsing happens first, since vecOccurrences and pathOccurrence are only filled
				// here.
				extractOccurrenceInformation( p, l, o);
				Vector useOccurrences = null;
				boolean showHeader = true;
				if ( p != null ) {
					// The header form is used only if the property equals "true" in any letter
					// case; when p itself is null the default stays true.
					showHeader = p.getProperty( "show_occurrence_header",  Boolean.FALSE.toString()).toLowerCase().equals( Boolean.TRUE.toString());
				}
				PartUsesOccurrence thisOccurrence;
				// Each non-null uses occurrence gets two rows: its header, then its data wrapped
				// in the table-liner subtemplates.
				for ( int i = 0; i < vecOccurrences.size(); i++) {
					thisOccurrence = (PartUsesOccurrence) vecOccurrences.get(i);
					if (thisOccurrence != null ){
						pw.print( "<tr>");
						pw.print( "<td align=\"center\">");
						pw.print( "<hr width=\"90%\">" );
						outputUsesOccurrence (p, l, o, thisOccurrence, showHeader );
						pw.print( "</td>");
						pw.print( "</tr>");
						pw.print( "<tr>");
						pw.print( "<td>");

						// Each liner call sets "action" in p to the liner name, so after this
						// method p holds the last liner name as its action.
						renderTableLinerHeaderFooter (p, l, o, "OpenTableLinerHeader");
						renderTableLinerHeaderFooter (p, l, o, "CloseTableLinerHeader");
						pw.print("<table width=\"100%\" class=\"tableText\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
						pw.print( "<tr>");
						pw.print( "<td>");

						outputUsesOccurrenceData (p, l, o, thisOccurrence);
						pw.print( "</td>");
						pw.print( "</tr>");
						pw.print("</table>");
						renderTableLinerHeaderFooter (p, l, o, "OpenTableLinerFooter");
						renderTableLinerHeaderFooter (p, l, o, "CloseTableLinerFooter");
						pw.print( "</td>");
						pw.print( "</tr>");
					} // if(thisOccurrence_
				} // for(i=0...
				// The path occurrence, if any, is rendered after all uses occurrences in the same
				// two-row layout, with a rule after its data.
				if (pathOccurrence != null ) {
					pw.print( "<tr>");
					pw.print( "<td align=\"center\">");
					outputPathOccurrence( p, l, o, pathOccurrence, showHeader );
					pw.print( "</td>");
					pw.print( "</tr>");
					pw.print( "<tr>");
					pw.print( "<td>");

					renderTableLinerHeaderFooter (p, l, o, "OpenTableLinerHeader");
					renderTableLinerHeaderFooter (p, l, o, "CloseTableLinerHeader");
					pw.print("<table width=\"100%\" class=\"tableText\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
					pw.print( "<tr>");
					pw.print( "<td>");

					outputPathOccurrenceData( p, l, o, pathOccurrence);
					pw.print( "<hr>" );
					pw.print( "</td>");
					pw.print( "</tr>");
					pw.print("</table>");
					renderTableLinerHeaderFooter (p, l, o, "OpenTableLinerFooter");
					renderTableLinerHeaderFooter (p, l, o, "CloseTableLinerFooter");
					pw.print( "</td>");
					pw.print( "</tr>");
				}
				pw.flush();
			} catch (WTException wte ) {
				pw.println ( wte.getMessage());
			}
		} // outputOccurrences

		/**********************************************************
		 * Output the header of a uses occurrence.
		 */
		protected void outputUsesOccurrence( Properties p,
													   Locale l,
													   OutputStream o,
													   PartUsesOccurrence thisOccurrence,
													   boolean showHeader ) {
			// A null occurrence prints nothing.
			if ((thisOccurrence == null) || !(thisOccurrence instanceof PartUsesOccurrence)) {
				return;
			}

			PrintWriter pw = getPrintWriter( o, l);
			WTPartUsageLink theLink;
			try {
				// The parent shown is the part on the using side of the occurrence's usage link.
				theLink = (WTPartUsageLink)thisOccurrence.getLink();
				WTPart usedBy = theLink.getUsedBy();
				if ( showHeader == true ) {
					String occurrenceName = thisOccurrence.getName();
					// A null or empty name is replaced by the localized message 91 in italics.
					if (occurrenceName == null || occurrenceName.equals("")) {
						occurrenceName = "<i>" + WTMessage.getLocalizedMessage( RESOURCE, "91",
																				null, l) + "</i>";
					}

					// Message 85 is filled with the context object's icon, a link to the parent
					// part, the bold occurrence name and the context object's identification.
					String[] theArray = {
						getIcon( getContextObj() ),
						getIdentificationLink( usedBy, l ),
						"<b>" + occurrenceName + "</b>",
						getIdentification( getContextObj(), l )};
					pw.print( WTMessage.getLocalizedMessage( RESOURCE, "85", theArray, l ));
				} else {
					// Without the header, a two-row table shows the name (message 88) and the
					// parent part with its icon (message 94).
					pw.print( "<TABLE BORDER=\"0\" CELLPADDING=\"2\">");
					pw.print( "<tr><td><b>");
					pw.print( WTMessage.getLocalizedMessage( RESOURCE, "88", null, l));
					pw.print( ":</b></td><td>");
					pw.print( thisOccurrence.getName());
					pw.print( "</td></tr>");
					pw.print( "<tr><td><b>");
					pw.print( WTMessage.getLocalizedMessage( RESOURCE, "94", null, l));
					pw.print( ":</b></td><td>");
					pw.print( getIcon( usedBy) + "&nbsp;" + getIdentificationLink( usedBy, l));
					pw.print( "</td></tr>");
					pw.print( "</TABLE>");
				}
				pw.flush();
			} catch (WTException wte ) {
				pw.println ( wte.getMessage());
			} // try
		} // outputUsesOccurrence

		/**********************************************************
		 * Output the documents and attributes attached to a uses occurrence.
		 */
		protected void outputUsesOccurrenceData( Properties p,
							 Locale l,
							 OutputStream o,
							 PartUsesOccurrence thisOccurrence) {
			if ((thisOccurrence == null) || !(thisOccurrence instanceof PartUsesOccurrence)) {
				return ;
			}

			PrintWriter pw = getPrintWriter( o, l);
			WTPartUsageLink theLink;
			try {
				theLink = (WTPartUsageLink)thisOccurrence.getLink();
				WTPart usedBy = theLink.getUsedBy();
				// Only documentation and user attribute data are requested for the uses
				// occurrence.
				Vector classes = new Vector(2);
				classes.add( UsesOccurrenceDocumentation.class);
				classes.add( UsesOccurrenceUserIBAs.class);
				QueryResult qr = OccurrenceHelper.service.getUsesOccurrenceData( thisOccurrence, classes);
				while (qr.hasMoreElements()) {
					UsesOccurrenceData current_data = (UsesOccurrenceData)qr.nextElement();
					if (current_data instanceof UsesOccurrenceDocumentation) {
						UsesOccurrenceDocumentation uod;
						uod = (UsesOccurrenceDocumentation)current_data;
						WTDocument theDocument = uod.getDoc();
						// The document is replaced by its latest iteration before it is shown.
						theDocument = (WTDocument)VersionControlHelper.getLatestIteration( theDocument );
						pw.print( getIcon( theDocument ) + "&nbsp" + getIdentificationLink( theDocument, l));
					} else if (current_data instanceof UsesOccurrenceUserIBAs) {
						UsesOccurrenceUserIBAs uo_udas = (UsesOccurrenceUserIBAs)current_data;
						// The context object is swapped to the attribute holder because the
						// attributes table renders the current context object, then restored
						// afterwards so later output refers to the original object.
						Object contextObj = getContextObj();
						setContextObj( uo_udas );
						// The settings are written into the caller's Properties object when one is
						// passed, so they remain in it after this call.
						if (p == null ) {
							p = new Properties();
						}
						p.put( "mode", "Simple" );
						p.put( "attributes_table_alignment", "LEFT" );
						p.put( "attributes_table_width", "100%" );
						if (USE_STYLE_SHEET) {
							displayStyleSheetAttributesTable( p, l, o, USE_STYLE_SHEET);
						} else {
							displayAttributesTable( p, l, o);
						}

						setContextObj( contextObj );
						pw.print( LINE_BREAK );

					} else {
						// Any other data type is printed as the parent's name followed by the data
						// object's string form.
						pw.print( usedBy.getName() + "-> " + "Uses Occurrence Data: " + current_data );
					}
					// A line break goes between entries but not after the last one.
					if (qr.hasMoreElements()) {
						pw.print( LINE_BREAK );
					}
				} // while
				pw.flush();
			} catch (WTException wte ) {
				pw.println ( wte.getMessage());
			} // try
		} // outputUsesOccurrenceData

		/**********************************************************
		 * Get and process the occurrence references passed to the page.
		 */
		public void extractOccurrenceInformation( Properties p, Locale l, OutputStream o) throws WTException {
			// Runs once; every output method calls it, and whichever runs first does the parsing.
			if (hasOccurrenceInformation) {
				return;
			}
			vecOccurrences = new Vector( );
			String theOccs;
			// The occurrence parameter is taken from the query string, with form data used only
			// when the query lacks it.
			String occurrenceInfoFromQuery = getQueryData().getProperty( OCCURRENCE);
			if (VERBOSE && occurrenceInfoFromQuery != null) {
				System.out.println( "occurrenceInformation=" + occurrenceInfoFromQuery);
			}
			if (occurrenceInfoFromQuery == null) {
				occurrenceInfoFromQuery = getFormData().getProperty( OCCURRENCE);
			}
			theOccs = occurrenceInfoFromQuery;
			String reference;
			// Each comma separated token is a reference string that is resolved separately; for
			// example "r1,r2,r3", where r1 and r2 are uses occurrences and r3 a path occurrence,
			// gives two entries in vecOccurrences and sets pathOccurrence to r3.
			StringTokenizer tokens = new StringTokenizer( theOccs, LIST_SEPARATOR);
			Persistable oic;
			while( tokens.hasMoreTokens() ) {
				reference = tokens.nextToken();
				oic = getObjectFromReference( reference );
				// References that resolve to null are skipped, and only logged when VERBOSE is on.
				if (oic == null) {
					if (VERBOSE) {
						System.out.println( "extractOccurrenceInformation : Occurrence is null");
					}
				} else if (oic instanceof PartUsesOccurrence ) {
					PartUsesOccurrence occurrence = (PartUsesOccurrence)oic;
					vecOccurrences.add( occurrence );
					if (VERBOSE) {
						System.out.println( "extractOccurrenceInformation : PartUsesOccurrence is " + ((PartUsesOccurrence)oic).getName() );
					}
				} else if (oic instanceof PartPathOccurrence) {
					pathOccurrence = (PartPathOccurrence)oic;
					if (VERBOSE) {
						System.out.println( "extractOccurrenceInformation : PartPathOccurrence is " + pathOccurrence.getName() );
					}
				} else if (oic instanceof WTPart && ((WTPart)oic).isEndItem()) {
					pathParent = (WTPart)oic;
					if (VERBOSE) {
						System.out.println( "extractOccurrenceInformation : PartPathOccurrence owner is " + pathParent.getName() );
					}
				} else if (oic instanceof PartPathOccurrence)  {
					parentsForCombinedPaths = new Vector(1);
					pathsForCombinedPathOccurrences = new Vector(1);
					pathsForCombinedPathOccurrences.add( (PartPathOccurrence)oic );
					if (oic instanceof WTPart && ((WTPart)oic).isEndItem()) {
						parentsForCombinedPaths.add( (WTPart)oic );
						if (VERBOSE) {
							System.out.println( "extractOccurrenceInformation : PartPathOccurrence owner for combination is " + ((WTPart)oic).getName() );
						}
						if ( parentsForCombinedPaths.size() != pathsForCombinedPathOccurrences.size() ) {
							throw new WTException( "extractOccurrenceInformation expects paired Combined Path Information, but got " + parentsForCombinedPaths.size() + " Path Parents " + " and " + pathsForCombinedPathOccurrences.size() + " Path Occurrences");
						}
					} else {
						throw new WTException( "extractOccurrenceInformation expects Combined Path Information, but gets " + (PartPathOccurrence)oic);
					}
				}
			}
			// The flag is set only after the whole loop; if a lookup throws, the next caller
			// starts again with a fresh vecOccurrences.
			hasOccurrenceInformation = true;
		} // extractOccurrenceInformation

		/**********************************************************
		 * Output the occurrence page header.
		 */
		public void outputOccurrenceHeader( Properties p, Locale l, OutputStream o) {
			PrintWriter pw = getPrintWriter( o, l);
			try {
				extractOccurrenceInformation( p, l, o);
				PartUsesOccurrence theUsesOccurrence = null;
				// Exactly one uses occurrence gives the named header (message 95); zero or several
				// give the generic header (message 217) with only the context object's
				// identification.
				if (vecOccurrences != null && vecOccurrences.size() == 1 ) {
					theUsesOccurrence = (PartUsesOccurrence)vecOccurrences.get(0);
					// iff this link has no name, then use the path occurrence name as the link name...
					String occurrenceName = theUsesOccurrence.getName();
					// An unnamed uses occurrence borrows the path occurrence's name when one
					// exists.
					if ((occurrenceName == null || occurrenceName.equals("")) && pathOccurrence != null ) {
						occurrenceName = pathOccurrence.getName();
					}
					String theArray[] = {occurrenceName, getIdentification( getContextObj(), l) };
					pw.print( WTMessage.getLocalizedMessage( RESOURCE, "95", theArray, l ));
					theUsesOccurrence = null;
				} else {
					String theArray[] = { getIdentification( getContextObj(), l) };
					pw.print( WTMessage.getLocalizedMessage( RESOURCE, "217", theArray, l ));
				}
				pw.flush();
			} catch (WTException wte ) {
				pw.println ( wte.getMessage());
			}
		} // outputOccurrenceHeader


		/**********************************************************
		 * Output the header of a path occurrence.
		 */
		public void outputPathOccurrence( Properties p,
										  Locale l,
										  OutputStream o,
										  PartPathOccurrence anOccurrence,
										  boolean showHeader) {
			// A null occurrence prints nothing.
			if ((anOccurrence == null) || !(anOccurrence instanceof PartPathOccurrence)) {
				return ;
			}

			PrintWriter pw = getPrintWriter( o, l);

			try {
				if ( showHeader == true ) {
					String occurrenceName = anOccurrence.getName();
					if (occurrenceName == null || occurrenceName.equals("")) {
						occurrenceName = "<i>" + WTMessage.getLocalizedMessage( RESOURCE, "92",
																				null, l) + "</i>";
					}
					// In header mode nothing is printed unless a path parent was found, since
					// message 86 needs its icon and link.
					if (pathParent != null) {
						String[] theArray = {
							getIcon( pathParent ),
							getIdentificationLink( pathParent, l ),
							"<b>" + occurrenceName + "</b>",
							getIdentification( getContextObj(), l )};
						pw.print( WTMessage.getLocalizedMessage( RESOURCE, "86", theArray, l ));
					}
				} else {
					pw.print( "<TABLE BORDER=\"0\" CELLPADDING=\"2\">");
					pw.print( "<tr><td><b>");
					pw.print( WTMessage.getLocalizedMessage( RESOURCE, "88", null, l));
					pw.print( ":</b></td><td>");
					pw.print( anOccurrence.getName());
					pw.print( "</td></tr>");
					pw.print( "<tr><td><b>");
					pw.print( WTMessage.getLocalizedMessage( RESOURCE, "94", null, l));
					pw.print( ":</b></td><td>");
					pw.print( getIcon( pathParent) + "&nbsp;" + getIdentificationLink( pathParent, l));
					pw.print( "</td></tr>");
					pw.print( "</TABLE>");
				}
				pw.flush();
			} catch (WTException wte ) {
				pw.println ( wte.getMessage());
			} // try
		} // outputPathOccurrence

		/**********************************************************
		 * Output the documents and attributes attached to a path occurrence.
		 */
		protected void outputPathOccurrenceData( Properties p,
												 Locale l,
												 OutputStream o,
												 PartPathOccurrence thisOccurrence) {
			if ((thisOccurrence == null) || !(thisOccurrence instanceof PartPathOccurrence)) {
				return;
			}

			PrintWriter pw = getPrintWriter( o, l);
			try {
				Vector classes = new Vector(2);
				classes.add( PathOccurrenceDocumentation.class);
				classes.add( PathOccurrenceUserIBAs.class);
				QueryResult qr = null;
				// Path data depends on the path parent; without one the query is skipped and
				// nothing is listed.
				if (pathParent != null ) {
					qr = OccurrenceHelper.service.getPathOccurrenceData( thisOccurrence, pathParent, classes);
				}
				while (qr != null && qr.hasMoreElements()) {
					PathOccurrenceData current_data = (PathOccurrenceData)qr.nextElement();
					if (current_data instanceof PathOccurrenceDocumentation) {
						PathOccurrenceDocumentation pod;
						pod = (PathOccurrenceDocumentation)current_data;
						// Unlike uses occurrence documents, path documents are shown as returned,
						// without moving to the latest iteration.
						pw.print( getIcon( pod.getDoc() ) + "&nbsp" + getIdentificationLink( pod.getDoc(), l));
					} else if (current_data instanceof PathOccurrenceUserIBAs) {
						PathOccurrenceUserIBAs po_udas = (PathOccurrenceUserIBAs)current_data;
						Object contextObj = getContextObj();
						// Same swap and restore of the context object as for uses occurrences, so
						// the attributes table shows the path occurrence's attributes.
						setContextObj( po_udas );
						if (p == null ) {
							p = new Properties();
						}
						p.put( "mode", "Simple" );
						p.put( "attributes_table_alignment", "LEFT" );
						p.put( "attributes_table_width", "100%" );
						if (USE_STYLE_SHEET) {
							displayStyleSheetAttributesTable( p, l, o, USE_STYLE_SHEET);
						} else {
							displayAttributesTable( p, l, o);
						}

						setContextObj( contextObj );
						pw.print( LINE_BREAK );
					} else {
						pw.print( pathParent.getName() + "-> " + "Path Occurrence Data: " + current_data );
					}
					if (qr.hasMoreElements()) {
						pw.print( LINE_BREAK );
					}
				} // while
				pw.flush();
			} catch (WTException wte ) {
				// Errors here get an extra fixed line before the message.
				pw.println ( "Error in outputPathOccurrenceData");
				pw.println ( wte.getMessage());
			} // try
		} // outputPathOccurrenceData

		/**********************************************************
		 * Output all combined path occurrences, in order or inverted.
		 *
		 * @see #outputCombinedPathOccurrence
		 */
		protected void outputCombinedPathOccurrenceList( Properties p, Locale l, OutputStream o) {
			PrintWriter pw = getPrintWriter( o, l);
			boolean invert = false;
			try {
				extractOccurrenceInformation( p, l, o);
				// Nothing is listed unless there is at least one combined path parent.
				if ( parentsForCombinedPaths != null && parentsForCombinedPaths.size() > 0 ) {
					if (p == null ) {
						p = new Properties();
					}
					// Parsed like show_occurrence_header: only "true", in any letter case,
					// inverts; the default is false.
					invert = p.getProperty( "invert_occurrence_list", Boolean.FALSE.toString()).toLowerCase().equals( Boolean.TRUE.toString());
					// Building the combined occurrences here ensures getCombinedPathOccurrence has
					// a vector to read in the calls below.
					Vector theList = getCombinedPathOccurrences();
					// Inverted output runs from index 0 upward; the default runs from the last
					// index down. With three entries the default order is 2, 1, 0.
					if ( invert ) {
						for ( int index = 0; index < theList.size(); index++ ) {
							String combinedPathIndexValue = p.getProperty( COMBINED_PATH_OCCURRENCE_INDEX);
							if (combinedPathIndexValue != null ) {
								p.remove( combinedPathIndexValue);
							}
							// setProperty overwrites the index before each call, so each nested
							// call renders the entry for the current loop index.
							p.setProperty( COMBINED_PATH_OCCURRENCE_INDEX, Integer.toString( index));
							outputCombinedPathOccurrence( p, l, o);
						}
					} else {
						for ( int index = theList.size() - 1; index >= 0; index-- ) {
							String combinedPathIndexValue = p.getProperty( COMBINED_PATH_OCCURRENCE_INDEX);
							if (combinedPathIndexValue != null ) {
								p.remove( combinedPathIndexValue);
							}
							p.setProperty( COMBINED_PATH_OCCURRENCE_INDEX, Integer.toString( index));
							outputCombinedPathOccurrence( p, l, o);
						}
					}
				}
				pw.flush();
			} catch (WTException wte ) {
				pw.println ( wte.getMessage());
			} // try
		} // outputCombinedPathOccurrenceList

		/**********************************************************
		 * Output the combined path occurrence at the index given by the
		 * combined_path_occurrence_index property, with its data.
		 *
		 * @see #outputCombinedPathOccurrenceData
		 */
		public void outputCombinedPathOccurrence( Properties p, Locale l, OutputStream o) {
			PrintWriter pw = getPrintWriter( o, l);
			try {
				extractOccurrenceInformation( p, l, o);
				// p must be non-null and carry a numeric combined_path_occurrence_index; a missing
				// value makes parseInt throw NumberFormatException, which the WTException handler
				// does not catch.
				if ( parentsForCombinedPaths != null ) {
					boolean showHeader = p.getProperty( "show_occurrence_header",  Boolean.FALSE.toString()).toLowerCase().equals( Boolean.TRUE.toString());
					int index = Integer.parseInt(p.getProperty( COMBINED_PATH_OCCURRENCE_INDEX));
					// An index outside the vectors prints nothing; the range check uses the paths
					// vector, which matches the parents vector in size.
					if ( index >= 0 & index < pathsForCombinedPathOccurrences.size() ) {
						WTPart parent = (WTPart)parentsForCombinedPaths.get( index );
						PartCombinedPathOccurrence currentOccurrence = getCombinedPathOccurrence( index );
						// Null slots, left where the chain in getCombinedPathOccurrences stopped,
						// are skipped.
						if ( currentOccurrence != null ) {
							if ( showHeader == true ) {
								String occurrenceName = currentOccurrence.getName();
								if (VERBOSE) {
									System.out.println( "outputCombinedPathOccurrence for " + occurrenceName);
								}
								pw.print( "<P><BR>" );
								// An unnamed combined occurrence shows the localized message 93 in
								// italics.
								if (occurrenceName == null || occurrenceName.equals("")) {
									occurrenceName = "<i>" + WTMessage.getLocalizedMessage( RESOURCE, "93",
																							null, l) + "</i>";
								}
								String[] theArray = {
									getIcon( parent ),
									getIdentificationLink( parent, l ),
									"<b>" + occurrenceName + "</b>",
									getIdentification( getContextObj(), l )};
								// Message 87 takes the parent's icon, a link to the parent, the
								// bold name and the context object's identification.
								pw.print( WTMessage.getLocalizedMessage( RESOURCE, "87", theArray, l ));
								pw.print( "<BR>" );
							} else {
								pw.print( "<TABLE BORDER=\"0\" CELLPADDING=\"2\">");
								pw.print( "<tr><td><b>");
								pw.print( WTMessage.getLocalizedMessage( RESOURCE, "88", null, l));
								pw.print( ":</b></td><td>");
								pw.print( currentOccurrence.getName());
								pw.print( "</td></tr>");
								pw.print( "<tr><td><b>");
								pw.print( WTMessage.getLocalizedMessage( RESOURCE, "94", null, l));
								pw.print( ":</b></td><td>");
								pw.print( getIcon( parent) + "&nbsp;" + getIdentificationLink( parent, l));
								pw.print( "</td></tr>");
								pw.print( "</TABLE>");
							}
							pw.print( "<TABLE BORDER=\"0\" CELLPADDING=\"2\" ALIGN=\"CENTER\" WIDTH=\"90%\"><tr><td align=left>" );
							// The data call reads the same index property from p, so it lists data
							// for the occurrence whose header was just printed.
							outputCombinedPathOccurrenceData( p, l, o );
							pw.print( "</TD></TR></TABLE>" );
							pw.print( "<BR>" );
						}
					}
				}

				pw.flush();
			} catch (WTException wte ) {
				pw.println ( wte.getMessage());
			} // try
		} // outputCombinedPathOccurrence

		/**********************************************************
		 * Output the documents and attributes attached to the combined path
		 * occurrence at the index given by the combined_path_occurrence_index property.
		 */
		public void outputCombinedPathOccurrenceData( Properties p, Locale l, OutputStream o) {
			PrintWriter pw = getPrintWriter( o, l);
			try {
				extractOccurrenceInformation( p, l, o);
				if ( parentsForCombinedPaths != null ) {
					WTPart freeProduct;
					PartCombinedPathOccurrence thePCPO;
					// Same index contract as outputCombinedPathOccurrence: p must carry a
					// parseable index.
					int index = Integer.parseInt(p.getProperty( COMBINED_PATH_OCCURRENCE_INDEX));
					if ( index >= 0 & index < pathsForCombinedPathOccurrences.size() ) {
						if (VERBOSE) {
							System.out.println( "outputCombinedPathOccurrenceData executed with index = " + Integer.toString( index ));
						}
						// The product at the same index scopes the data query for this combined
						// occurrence.
						freeProduct = (WTPart)parentsForCombinedPaths.get( index );
						thePCPO = getCombinedPathOccurrence( index );
						QueryResult qr = null;
						Vector classes = new Vector(2);
						classes.add( CombinedPathOccurrenceDocumentation.class);
						classes.add( CombinedPathOccurrenceUserIBAs.class);
						if (VERBOSE) {
							System.out.println( "outputCombinedPathOccurrenceData executed for combined occurrence = " + thePCPO.getName() + " and product = " + freeProduct.getName());
						}
						// The base data class is requested, so every kind of combined path
						// occurrence data attached under this product is returned.
						qr = OccurrenceHelper.service.getCombinedPathOccurrenceData( thePCPO, freeProduct, CombinedPathOccurrenceData.class );
						while (qr.hasMoreElements()) {
							CombinedPathOccurrenceData current_data = (CombinedPathOccurrenceData)qr.nextElement();
							if (current_data instanceof CombinedPathOccurrenceDocumentation) {
								CombinedPathOccurrenceDocumentation cpod;
								cpod = (CombinedPathOccurrenceDocumentation)current_data;
								pw.print( getIcon( cpod.getDoc() ) + "&nbsp" + getIdentificationLink( cpod.getDoc(), l));
							} else if (current_data instanceof CombinedPathOccurrenceUserIBAs) {
								CombinedPathOccurrenceUserIBAs cpo_udas = (CombinedPathOccurrenceUserIBAs)current_data;
								Object contextObj = getContextObj();
								// Same swap and restore of the context object as in the other data
								// methods, so the attributes table shows this combined
								// occurrence's attributes.
								setContextObj( cpo_udas );
								if (p == null ) {
									p = new Properties();
								}
								p.put( "mode", "Simple" );
								p.put( "attributes_table_alignment", "LEFT" );
								p.put( "attributes_table_width", "100%" );
								if (USE_STYLE_SHEET) {
									displayStyleSheetAttributesTable( p, l, o, USE_STYLE_SHEET);
								} else {
									displayAttributesTable( p, l, o);
								}
								setContextObj( contextObj );
								pw.print( LINE_BREAK );
							} else {
								// Unrecognised data types are printed after the path parent's
								// name.
								pw.print( pathParent.getName() + "-> " + "Combined Path Occurrence Data: " + current_data );
							}
							if (qr.hasMoreElements()) {
								pw.print( LINE_BREAK );
							}
						} // while
					}
				}
				pw.flush();
			} catch (WTException wte ) {
				pw.println ( wte.getMessage());
			} // try
		} // outputCombinedPathOccurrenceData

		/**********************************************************
		 * Replace the ID separator with a blank.
		 */
		protected static String splitString( String input ) {
			// Every '&' becomes a blank; for example "a&b&c" gives "a b c". A null input is
			// returned as null.
			if ( input != null ) {
				input = input.replace( ID_SEPARATOR.toCharArray()[0] , ' ');
			}
			return input;
		} // splitString

		/**********************************************************
		 * Parse a comma separated attribute list; entries prefixed with
		 * "l:" are link attributes.  Without a list the default list is used.
		 */
		protected Attribute[] getAttributeList( String attributeList) {
			Attribute[] aList = null;
			// A null list falls back to the configured default list, which itself may be null.
			if ( attributeList != null ) {
				StringTokenizer tokens = new StringTokenizer( attributeList, LIST_SEPARATOR);
				if ( tokens != null ) {
					String token;
					boolean isLinkAttribute;
					int index = 0;
					// The array is sized from countTokens before any token is consumed; an empty
					// string gives a zero-length array.
					aList = new Attribute[tokens.countTokens()];
					while ( tokens.hasMoreTokens() ) {
						token = tokens.nextToken();
						isLinkAttribute = false;
						// For example "name,l:number" gives name as a plain attribute and number
						// as a link attribute.
						if ( token.startsWith( LINK_ATTRIBUTE )) {
							token = token.substring( LINK_ATTRIBUTE.length() );
							isLinkAttribute = true;
						}
						aList[index++] =  new Attribute( token, isLinkAttribute );
					} // while
				} // if(tokens=>null)
			} else {
				aList = getDefaultAttributeList();
			} // if(attributeList=>null)
			return aList;
		} // getAttributeList

		/**********************************************************
		 * Parse the attribute list configured in wt.part.productstructure.attributes.
		 */
		protected Attribute[] getDefaultAttributeList() {
			Attribute[] aList = null;
			// Same parsing as getAttributeList, applied to the wt.part.productstructure.attributes
			// property; a missing property gives null.
			if (DEFAULT_ATTRIBUTE_LIST != null ) {
				StringTokenizer tokens = new StringTokenizer( DEFAULT_ATTRIBUTE_LIST, LIST_SEPARATOR);
				if ( tokens != null ){
					String token;
					boolean isLinkAttribute;
					int index = 0;
					aList = new Attribute[tokens.countTokens()];
					while ( tokens.hasMoreTokens() ) {
						token = tokens.nextToken();
						isLinkAttribute = false;
						if ( token.startsWith( LINK_ATTRIBUTE ) ) {
							token = token.substring( LINK_ATTRIBUTE.length() );
							isLinkAttribute = true;
						}
						aList[index++] = new Attribute( token, isLinkAttribute );
					}
				}
			}
			return aList;
		} // getDefaultAttributeList

		/**********************************************************
		 * Icon image tag for the class of the object; empty on failure.
		 */
		public String getIcon( Object obj ) {
			String icon = null;
			Class s;

			// The icon is chosen by the object's class; any exception, including the one from a
			// null object, gives an empty string.
			try {
				s = obj.getClass();
				icon = getObjectIconImgTag( s );
			} catch (Exception e ) {
				icon = "";
			}

			return icon;
		}

		/**********************************************************
		 * Icon image tag for the object; empty on failure.
		 */
		public String getIcon(WTObject obj ) {
			String icon = null;

			try {
				// Calls whose argument has a static type of WTObject or a subtype bind here, all
				// others to getIcon(Object); failures again give an empty string.
				icon = getObjectIconImgTag(obj);
			} catch ( Exception e ) {
				icon = "";
			}

			return icon;
		} // getIcon


		/**********************************************************
		 * Get a reference string for a passed in Persistable.
		 *
		 * @return java.lang.String
		 * @see #getObjectFromReference
		 */
			  public static String getReferenceStringForPersistable( Persistable pers ) throws WTException {
					 String result = "";
					 ReferenceFactory refFactory = new ReferenceFactory();
					 // Opposite of getObjectFromReference: object to reference to string, usable
					 // as an oid parameter.
					 WTReference wtRef = refFactory.getReference( pers );
						if(VERBOSE){
						 System.out.println( "getReferenceString: WTReference is " + wtRef );
						}
					 result = refFactory.getReferenceString( wtRef );
					 return result;
			  } // getReferenceStringForPersistable

		/**********************************************************
		 * Get a link to the properties page of an object, showing its identification.
		 *
		 * @return java.lang.String
		 */
		public String getIdentificationLink( Object identificator, Locale l) throws WTException {
			Object identifier = identificator;
			Object contextObject = null;
			// The link text is the localized identification from getIdentification.
			String idStr = getIdentification( identifier, l);
			URL historyURL = null;
			try {
				ReferenceFactory refFactory = new ReferenceFactory();
				// The identifier must be a Persistable; the cast throws ClassCastException
				// otherwise, which is not caught here.
				String refStr = refFactory.getReferenceString( refFactory.getReference( (Persistable)identifier ) );

				Properties p = new Properties();
				// The link opens the URLProcessor's ObjProps action for the object's reference
				// string.
				p.put( "action", "ObjProps" );
				p.put( "oid", refStr );
				Class urlpClass = Class.forName( "wt.enterprise.URLProcessor" ); // need this to get the name of the URLProcessor class
				historyURL = GatewayURL.buildAuthenticatedURL( urlpClass.getName(), "URLTemplateAction", p);
			} catch ( WTException wte ) {
			} catch ( ClassNotFoundException cnfe ) {
			} // try

			return HtmlUtil.createLink( historyURL.toString(), null, idStr );
		} // getIdentificationLink

		/**********************************************************
		 * Localized display identifier of an object.
		 */
		public String getIdentification( Object identificator, Locale l) throws WTException {
			Object identifier = identificator;
			IdentityFactory identityFactory = new IdentityFactory();
			// Display identity of the object, localized for the given locale.
			return IdentityFactory.getDisplayIdentity( identifier ).getDisplayIdentifier().getLocalizedMessage( l);
		} // getIdentification

	/**********************************************************
	 * static void setUseStyleSheet
	 *
	 * #param boolean[I] useStyleSheet Boolean value, true (use style sheets)/false (don't use style sheets)
	 */
	 public static void setUseStyleSheet( boolean useStyleSheet ) {
		 // Shared by all instances; chooses between displayStyleSheetAttributesTable and
		 // displayAttributesTable in every data method.
		 USE_STYLE_SHEET = useStyleSheet;
	 }

	/**********************************************************
	 * static void setDefaultAction
	 *
	 * #param String[I] s String containing the default action to perform...
	 */
	 public static void setDefaultAction( String s ) {
		 // A null or empty action is rejected with a console message and the current value is
		 // kept.
		 if (s == null || s.equals( "")) {
			 System.out.println( "PartOccurenceProcessor.setDefaultAction(String s):  null action string passed to method." );
		 } else {
			 DEFAULT_ACTION = s;
		 }
	 }

	/**********************************************************
	 * static void setDefaultTemplate
	 *
	 * #param String[I] s String containing the default template name
	 */
	 public static void setDefaultTemplate( String s ) {
		 // Same rejection rule; the template name is combined with TEMPLATE_PATH in getTemplate.
		 if (s == null || s.equals( "")) {
			 System.out.println( "PartOccurenceProcessor.setDefaultTemplate(String s):  null template name passed to method." );
		 } else {
			 DEFAULT_TEMPLATE = s;
		 }
	 }

	/**********************************************************
	 * static void setResource
	 *
	 * #param String[I] s String containing the name of an acceptable resource
	 */
	 public static void setResource( String s ) {
		 // Same rejection rule; the new bundle is used by every later localized message lookup.
		 if (s == null || s.equals( "")) {
			 System.out.println( "PartOccurenceProcessor.setResource(String s):  null resource name passed to method." );
		 } else {
			 RESOURCE = s;
		 }
	 }

	/**********************************************************
	 * static void setTemplatePath
	 *
	 * #param String[I] s String containing the template path
	 */
	 public static void setTemplatePath( String s ) {
		 // Same rejection rule; the path is prefixed to DEFAULT_TEMPLATE in getTemplate.
		 if (s == null || s.equals( "")) {
			 System.out.println( "PartOccurenceProcessor.setTemplatePath(String s):  null path name passed to method." );
		 } else {
			 TEMPLATE_PATH = s;
		 }
	 }

	/**
	 * Writes the liner name into the "action" key of the caller's Properties, which stays changed
	 * afterwards, and then renders that subtemplate; a null p gets a local Properties instead.
	 */
	private void renderTableLinerHeaderFooter (Properties p, Locale l, OutputStream o, String action) {

		if ( p == null ) {
			p = new Properties();
		}
	    p.put( "action", action );
		processSubTemplate( p, l, o );
	} // renderTableLinerHeaderFooter()

	/**
	 * Inner class, so each instance belongs to a processor instance; getAttributeList and
	 * getDefaultAttributeList create one per list entry with the link prefix already removed.
	 */
	public class Attribute {
		private String attribute;
		private boolean isLinkAttribute = false;

		public Attribute( String attribute ) {
			this.attribute = attribute;
		}

		public Attribute( String attribute, boolean isLinkAttribute ) {
			this.attribute = attribute;
			this.isLinkAttribute = isLinkAttribute;
		}

		public void setAttribute( String attribute ) {
			this.attribute = attribute;
		}

		public String getAttribute() {
			return this.attribute;
		}

		public void setLinkAttribute( boolean isLinkAttribute ) {
			this.isLinkAttribute = isLinkAttribute;
		}

		public boolean isLinkAttribute() {
			return isLinkAttribute;
	}

		@Override
		public String toString() {
			// For example an entry parsed from "l:number" prints as "Attribute: number Is Link:
			// true".
			return "Attribute: " + attribute + " Is Link: " + isLinkAttribute; }
	} // Attribute


} // class PartOccurrenceProcessor
