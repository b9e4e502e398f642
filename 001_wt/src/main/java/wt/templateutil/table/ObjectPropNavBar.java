/*
 * Renders the object-property navigation actions as HTML table rows, one row per enableable
 * top-level child of a navigation tree. The constructor binds the component to its service name
 * and application context. On first use, getActionSectionName resolves the tree name through
 * getActionBarName, which asks the application context for the implementation registered for the
 * current context object under the NAVBAR action. showSubComponents checks that tree out of
 * NavigationLinkTreePool, builds each row from the node's action and URL delegates and the
 * request's query parameters, then checks the tree back in. The icon, its side and the anchor CSS
 * classes are read from wt.properties once, when the class loads.
 */
package wt.templateutil.table;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import wt.htmlutil.HtmlUtil;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.templateutil.components.HTMLTableComponent;
import wt.templateutil.navigationbar.NavigationLinkTreePool;
import wt.templateutil.navigationbar.NavigationTreeModel;
import wt.templateutil.navigationbar.NavigationTreeNode;
import wt.templateutil.processor.NavBarActionDelegate;
import wt.templateutil.processor.NavBarURLActionDelegate;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Class used to convert the navigation action links to HTML.
 */

public class ObjectPropNavBar extends HTMLTableComponent implements ApplicationContextChild {


	/**
	 * Set in the constructor; getActionBarName casts it to ApplicationContextServices to look up
	 * the tree name.
	 */
	private ApplicationContext applicationContext;

	/**
	 * Text value used to check for the separator command to insert a separator.
	 **/
	public static final String SEPARATOR = "#separator#";

	/**
	 * Initial capacity of the HTML buffer; the StringBuffer grows past it when a bar needs more.
	 */
	private static final int BUFFER_SIZE = 1024;

    /** Service name used to look up the navigation bar **/
    private static final String SERVICE_NAME = "wt.templateutil.objectPropsNavBar";

	// action used when looking up the navigation bar in the application context
	protected static final String APP_CONTEXT_SERV_ACTION = "NAVBAR";

	// the default icon, read from wt.properties
	protected static final String DEFAULT_ICON;
	// value of the default icon alignment, left or right
	protected static final String DEFAULT_ICON_ALIGNMENT;

	// constants
	protected static final String TR_START = "<TR>", TR_END = "</TR>";
	/**
	 * The icon alignment is compared with this value ignoring case; any other value puts the icon
	 * to the left of the label.
	 */
	protected static final String RIGHT = "right";
	/**
	 * Keys read from the properties passed to showSubComponents; when a key is missing, the
	 * wt.properties defaults apply.
	 */
	protected static final String ICON_ALIGNMENT = "iconAlignment";
	protected static final String ICON = "icon";
	/**
	 * Written on the icon side of rows that are not selected, so every row has an icon cell and a
	 * label cell.
	 */
	protected static final String EMTPY_CELL = "<TD>&nbsp;</TD>";
	protected static final String TD_END = "</TD>";
	protected static final String IMG_START = "<IMG SRC=\"", IMG_END = "\">";
	
	// anchor starts, including the configured CSS class
	protected static final String ANCHOR_START_SELECTED;
	protected static final String ANCHOR_START_NOT_SELECTED;

	/**
	 * Appended after the URL in this order: the closing quote of HREF, the ALT text, the id, then
	 * the end of the tag, giving an anchor shaped like <A CLASS="x" HREF = "url" ALT="label"
	 * id="trail">.
	 */
	protected static final String ANCHOR_ALT_ATTRIBUTE = "\" ALT=\"", ANCHOR_ID_ATTRIBUTE ="\" id=\"" , ANCHOR_START_CLOSE = "\">", ANCHOR_END = "</A>";

	// CSS class attributes for selected and not selected anchors
	protected static String  A_SELECTED_CLASS_ATTRIBUTE;
	/**
	 * Each is empty when its property is unset or empty, and the anchor then carries no CLASS
	 * attribute.
	 */
	protected static String  A_NOT_SELECTED_CLASS_ATTRIBUTE;
	
	/**
	 * The selected and not-selected variants get identical markup below, so selection shows only
	 * through the icon and the anchor class.
	 */
	protected static final String TD_ALIGN_LEFT_SELECTED;
	protected static final String TD_ALIGN_LEFT_NOT_SELECTED;
	protected static final String TD_ALIGN_RIGHT_SELECTED;
	protected static final String TD_ALIGN_RIGHT_NOT_SELECTED;

	// navigation tree checked out from the pool while rendering
	private NavigationTreeModel treeModel;


	/**
	 * Null until it is set or lazily resolved by getActionSectionName.
	 */
	private String actionSectionName = null;


	static {
		// Any failure while reading the properties prints a trace and fails class loading with
		// ExceptionInInitializerError.
		try {
			WTProperties properties = WTProperties.getLocalProperties();

			// the default icon alignment and icon
			DEFAULT_ICON_ALIGNMENT = properties.getProperty(
					"wt.objectprops.navbar.icon.alignment",
					/* default value */RIGHT);
			// With no configured icon, this fallback text is what gets passed to the URL factory
			// as the icon path.
			DEFAULT_ICON = properties.getProperty(
					"wt.objectprops.navbar.icon",
					"NO DEFAULT ENTRY IN wt.properties");

			// CSS classes for selected and not selected anchors
			String a_selected_class = properties.getProperty("wt.objectprops.navbar.selected.class");
			String a_not_selected_class = properties.getProperty("wt.objectprops.navbar.not.selected.class");
			// A value such as navSel becomes the attribute CLASS="navSel", padded with spaces, and
			// is spliced into the anchor start further down.
			if (a_selected_class != null && a_selected_class.length()>0)
			{
			    A_SELECTED_CLASS_ATTRIBUTE = " CLASS=\""+a_selected_class+"\" ";	
				
			}
			else
			{
			    A_SELECTED_CLASS_ATTRIBUTE = "";	
			}


			if (a_not_selected_class != null && a_not_selected_class.length()>0)
			{
			    A_NOT_SELECTED_CLASS_ATTRIBUTE = " CLASS=\""+a_not_selected_class+"\" ";				
			}
			else
			{
			  A_NOT_SELECTED_CLASS_ATTRIBUTE = "";	
			}

		
			
			TD_ALIGN_LEFT_SELECTED = "<TD ALIGN=\"LEFT\" NOWRAP >";
			TD_ALIGN_LEFT_NOT_SELECTED = TD_ALIGN_LEFT_SELECTED;
			TD_ALIGN_RIGHT_SELECTED = "<TD ALIGN=\"RIGHT\" NOWRAP>";
			TD_ALIGN_RIGHT_NOT_SELECTED = TD_ALIGN_RIGHT_SELECTED;
	
			// These are built last because they embed the class attributes computed above. Both
			// end with the opening quote of HREF, so the URL is appended directly after them.
			ANCHOR_START_SELECTED = "<A " + A_SELECTED_CLASS_ATTRIBUTE + " HREF = \"";
			ANCHOR_START_NOT_SELECTED = "<A " + A_NOT_SELECTED_CLASS_ATTRIBUTE + " HREF = \"";


		} catch (Throwable th) {
			th.printStackTrace(System.err);
			throw new ExceptionInInitializerError(th);
		}
	}


	/**
	 * Overriding <code>showSubComponents()</code> from
	 * <code>HTMLTableComponent</code> abstract class.
	 * 
	 * <BR>
	 * The <code>showSubComponents</code> iterates over all the actions and
	 * generates the appropiated HTML <code>TR</code> based on the
	 * <code>properties</code> for every action whose delegate is
	 * enableable.
	 * 
	 * @param object
	 *            a Context Object
	 * @param properties
	 *            <TABLE>
	 *            <TR>
	 *            <TH>Property Name</TH>
	 *            <TH>Description</TH>
	 *            </TR>
	 *            <TR>
	 *            <TD>ICON</TD>
	 *            <TD>The relative path of the icon.</TD>
	 *            </TR>
	 *            <TR>
	 *            <TD>ICON_ALIGNMENT</TD>
	 *            <TD>The alignment of the icon.</TD>
	 *            </TR>
	 *            </TABLE>
	 * 
	 * @return a <code>String</code> containing HTML.
	 */
	public String showSubComponents(Object object, Properties properties,
			OutputStream stream, Locale locale) {


		// The tree comes from a shared pool, so it is held only for this call and checked back in
		// under the same name before returning.
		this.treeModel = NavigationLinkTreePool.checkOut(getActionSectionName());
		getState().getRequestObj().getQueryString();
		// The request parameters, which each node uses to decide whether it is the selected entry.
		HashMap hashMap = new HashMap(getState().getRequestObj()
				.splitQueryString());

		// Properties given to this call take precedence over the wt.properties defaults; only the
		// value right, in any case, right-justifies.
		boolean rightJustify = RIGHT.equalsIgnoreCase(properties.getProperty(
				ICON_ALIGNMENT, DEFAULT_ICON_ALIGNMENT));

		String icon = properties.getProperty(ICON, DEFAULT_ICON);

		StringBuffer html = new StringBuffer(BUFFER_SIZE);
		Enumeration enumeration = ((NavigationTreeNode) this.treeModel.getRoot()).children();
		NavigationTreeNode node = null;

		NavBarActionDelegate navBarActionDelegate;
		NavBarURLActionDelegate navigationLinkActionDelegate;

		String featureURL;
		boolean nodeSelected;

		// Only the root's direct children are visited, so deeper nodes of the tree produce no
		// rows.
		while (enumeration.hasMoreElements()) {
			html.append(TR_START);
			node = (NavigationTreeNode) enumeration.nextElement();
			navBarActionDelegate = node.getActionDelegate();

			navigationLinkActionDelegate = node.getUrlActionDelegate();

			// Both delegates must hold the current state before enableable and URL are called on
			// them.
			navBarActionDelegate.setState(getState());
			navigationLinkActionDelegate.setState(getState());
			try {
				// An action that is not enableable, or whose URL lookup throws WTException, gets
				// no cells, and the loop moves on to the next node.
				if (!navBarActionDelegate.enableable(getState().getContextObj()))
					continue;

				featureURL = navigationLinkActionDelegate.URL(getState().getContextObj());
			} catch (WTException e) {
				e.printStackTrace();
				continue;
			}


			nodeSelected = node.isNodeSelected(hashMap, this.getState().getContextObj());

			// With the icon on the left, the icon cell comes first and is right-aligned so the
			// image sits next to the label; unselected rows get an empty cell instead.
			if (!rightJustify) {
				if (nodeSelected) {
					html.append(TD_ALIGN_RIGHT_SELECTED);
					html.append(IMG_START);
					html.append(
							this.getState().getURLFactory().getHREF(icon, new HashMap())).append(IMG_END);
					html.append(TD_END);
				} else {
					html.append(EMTPY_CELL);
				}
			}


			// The label cell is aligned toward the icon cell, so with right justification the
			// label is right-aligned and the icon cell follows it.
			if (rightJustify)
			{
				if (nodeSelected)
					html.append(TD_ALIGN_RIGHT_SELECTED);
				else
					html.append(TD_ALIGN_RIGHT_NOT_SELECTED);
			}
			else
			{
				if (nodeSelected)
					html.append(TD_ALIGN_LEFT_SELECTED);
				else
					html.append(TD_ALIGN_LEFT_NOT_SELECTED);
			}			

			
			
			// A URL equal to the separator marker shows the label as plain text with no anchor,
			// which is how separator entries appear.
			if (!featureURL.equals("#separator#")) {
				if (!nodeSelected){
					html.append(ANCHOR_START_NOT_SELECTED);
				}else{
					html.append(ANCHOR_START_SELECTED);
				}


				// The same localized label serves as the ALT text here and as the visible link
				// text appended next.
				html.append(featureURL).append(ANCHOR_ALT_ATTRIBUTE).append(navigationLinkActionDelegate.getURLLabel(locale)).append(ANCHOR_ID_ATTRIBUTE).append(HtmlUtil.createTrailId("", "ObjectPropNavBar", "TextLink", navigationLinkActionDelegate.getActionName())).append(ANCHOR_START_CLOSE);
			}

			html.append(navigationLinkActionDelegate.getURLLabel(locale));
			// close the anchor
			if (!featureURL.equals("#separator#")) {
				html.append(ANCHOR_END);
			}

			html.append(TD_END);


			// With the icon on the right, the icon cell follows the label and is left-aligned so
			// the image sits against it.
			if (rightJustify) {
				if (nodeSelected) {
					html.append(TD_ALIGN_LEFT_SELECTED);
					html.append(IMG_START);
					html.append(
							this.getState().getURLFactory().getHREF(icon, new HashMap())).append(IMG_END);
					html.append(TD_END);
				} else {
					html.append(EMTPY_CELL);
				}
			}

			html.append(TR_END);
		}

		// Check the Tree back in to the Pool
		NavigationLinkTreePool.checkIn(this.treeModel, getActionSectionName());
		// Clearing the reference stops this component from using a tree that the pool may now hand
		// to another caller.
		this.treeModel = null;

		return html.toString();

	}



	/**
	 * Returns the cached name or resolves it through getActionBarName. If that throws, the trace
	 * is printed, null is returned, and the lookup runs again on the next call.
	 */
	public String getActionSectionName()
	{
		if (actionSectionName == null)
		{
			try
			{
				this.actionSectionName = getActionBarName();
			}
			catch (WTException wte)
			{
				wte.printStackTrace();
			}
		}


		return this.actionSectionName;
	}

	/**
	 * A set name bypasses the application-context lookup; setting null makes the next get look the
	 * name up again.
	 */
	public void setActionSectionName(String name)
	{
		actionSectionName = name;
	}


	public void setApplicationContext(ApplicationContext applicationcontext)
			throws WTPropertyVetoException {
	}

	/**
	 * Constructor.
	 * 
	 * @throws UnableToLoadServiceProperties
	 */
	public ObjectPropNavBar() throws UnableToLoadServiceProperties {
		// getActionBarName passes this service name to the application context, so it must be in
		// place before any rendering.
		this.setServiceName(SERVICE_NAME);
		applicationContext = ApplicationContextFactory
				.getTypedApplicationContextServices();
	}


	/**
	 * Asks the application context for the implementation name registered for this component, the
	 * state's context object, the service name and the NAVBAR action. A missing service is
	 * rethrown as a WTException from the wt.templateutil resource, key 2, whose arguments include
	 * the context object's class name.
	 */
	public String getActionBarName() throws WTException {
		String barName = null;
		try {
			barName = ((ApplicationContextServices) getApplicationContext())
				.getServiceImplementationName(this,
																			 getState().getContextObj(),
																			 getServiceName(),
																			 APP_CONTEXT_SERV_ACTION);
		} catch (ServiceNotFoundException sne) {
			sne.printStackTrace();

			Class theClass = (getState().getContextObj().getClass());
			Object[] messageArguments = {
					"CLASSNAME",
					APP_CONTEXT_SERV_ACTION, theClass.getName()};
			throw new WTException(sne, "wt.templateutil", "2", messageArguments);
		}
		return barName;
	}


	public ApplicationContext getApplicationContext() {
		return this.applicationContext;
	}
}
