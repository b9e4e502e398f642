/*
 * Renders the workflow worklist HTML page and builds the table model behind it. readContext runs
 * first: it fixes the client locale and then the layout state (layout name, column list, data-set
 * key, sort key and group key) from the query and form data. Each public method taking
 * (Properties, Locale, OutputStream) prints one HTML fragment, such as an action button, a form
 * opening tag or an icon link, and flushes it. getModel reads the same layout state and passes it
 * to createWorkListModel. Sort and group keys are resolved through the client locale, so that
 * locale must be set before the layout is applied.
 */
package wt.workflow.worklist;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.clients.beans.table.WTTableModel;
import wt.clients.util.ActionLoader;
import wt.clients.workflow.worklist.WfWorkListModel;
import wt.enterprise.URLProcessor;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.TemplateName;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.URLFactory;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.TableTemplateProcessor;
import wt.workflow.engine.WfState;

public class WfWorkListProcessor extends TableTemplateProcessor {
    
    /**
     * Read once from wt.workflow.verbose; when true, the static initializer forces this class's
     * logger to DEBUG.
     */
    private static boolean VERBOSE;
    /**
     * Exact group name compared against the user's parent groups in updateDueDateAction; it
     * defaults to "Administrators" when wt.admin.adminGroup is unset.
     */
    private static String ADMIN_GROUP;
    private static String WF_ADMIN_GROUP;
    /**
     * Server codebase prefix put before every icon path in the link fragments; it is empty when
     * wt.server.codebase is unset, which leaves the image sources relative.
     */
    protected static String CODEBASE;
    /**
     * Column names for the table, filled by either setColumns overload and handed to the model as
     * "columnDefinition"; it stays null until a setColumns call runs.
     */
    private Vector columnDefinition = null;
    private String currentLayoutName = null;
    /**
     * Locale taken from the request in readContext; setSortKey and setGroupKey pass it to the key
     * classes they instantiate.
     */
    private Locale clientLocale = null;
    /**
     * Principal name cached lazily by getCurrentUserKey, so it is fetched at most once per
     * processor instance.
     */
    private String currentUserKey;
    
    private static final Logger logger = LogR.getLogger(WfWorkListProcessor.class.getName());
    
    protected static final String DATASET_SELECTOR = "datSetSelector";
    protected static final String ACCEPT_ACTION = "WfAccept";
    protected static final String REASSIGN_ACTION = "WfReassign";
    protected static final String UPD_DUEDATE_ACTION = "WfUpdDueDate";
    protected static final String SELECTED_WORKITEM = "selectedWorkitem";
    protected static final String WORKLIST_ACTION = "WfWorkList";
    protected static final String MESSAGE_PAGE = "WfMessage";
    protected static final String WORKLIST_PAGE = "WfWorkList";
    protected static final String MANAGE_LAYOUT_ACTION = "WfManageLayout";
    protected static final String LAYOUT_BUTTON = "layoutButton";
    
    /**
     * Data-set key that switches getModel to the "worklist-load-admin" load and makes the page
     * owner the localized message 58 rather than the user's full name.
     */
    protected static final String ALL_WORKITEMS = "*all*";
    protected static final String LAYOUT_PREF_NODE = "/worklist/layout";
    
    private static String WFADMIN_PAGE = "wt/clients/workflow/definer/WfAdministrator.html";
    private static String INITIATE_PROCESS_GIF = "wt/clients/images/procinstinit.gif";
    private static String RUNNING_PROCESSES_GIF = "wt/clients/images/procinstrun.gif";
    private static String COMPLETED_PROCESSES_GIF = "wt/clients/images/wfcompletedprocesses.gif";
    private static String ALL_PROCESSES_GIF = "wt/clients/images/wfallprocesses.gif";
    private static String PROCESS_SEARCH_GIF = "wt/clients/images/procinstlocsrch.gif";
    private static String MANAGE_PROCESSES_GIF = "wt/clients/images/wfmanagetemplates.gif";
    private static String CALENDAR_GIF = "wt/clients/images/wfcalendar.gif";    
    private static final String RESOURCE = "wt.workflow.worklist.worklistResource";
    
    private static final String CALENDAR_RESOURCE = "wt.calendar.calendarResource";
    
    private static final ResourceBundle rb;
    
    /**
    * A flag deciding whether the initiate process and workflow administration
    * links are only shown to members of an administrators group (see checkAdmin).
    */
    private static boolean INCLUDECHECKACCESS;
    
    static {
        /*
        *  Query the WTProperties Service for the codebase to use to
        * retrieve class or image files.  The default setting is provided.
        */
        try {
            // Every setting is read once, when the class loads. Any failure, including a missing
            // resource bundle, is rethrown as ExceptionInInitializerError, and the class then
            // cannot be used at all.
            WTProperties pfile = WTProperties.getLocalProperties();
            VERBOSE = pfile.getProperty("wt.workflow.verbose", false);
            CODEBASE = pfile.getProperty("wt.server.codebase", "");
            /*
            * Values of ADMIN_GROUP and WF_ADMIN_GROUP decide whether the
            * update due date button is displayed...see updateDueDateAction
            */
            ADMIN_GROUP = pfile.getProperty("wt.admin.adminGroup", "Administrators");
            WF_ADMIN_GROUP = pfile.getProperty("wt.admin.workflowAdministratorGroup", "WorkflowAdministrators");
            
            rb = ResourceBundle.getBundle("wt" + "." + "workflow" + "." + "worklist" + "." + "worklistResource", WTContext.getContext().getLocale());
            
            /*
            * The value to make checkAdmin to enforce checking of user's Group Membership.
            */
            INCLUDECHECKACCESS = pfile.getProperty("wt.workflow.definer.checkAdminAccess", false);
            // Raises the level only when verbose is on and DEBUG is not already enabled, so a more
            // detailed level set elsewhere is left alone.
            if (VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG); // force DEBUG output
            }
        }
        catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        
    }
    
    /**
    * No argument version of constructor.
    */
    public WfWorkListProcessor() {
    }
    
    /**
    * The constructor that receives a runtime object.
    */
    public WfWorkListProcessor(Object contextObj) {
        // Hands the runtime context object to the inherited processor state; getState() in
        // readContext depends on it.
        setContextObj(contextObj);
    }
    
    /**
     * Loads the WfWorkList template and initializes it with the selected object ids before
     * returning it for rendering.
     */
    public HTMLTemplate getTemplate(Vector selectedOids) throws WTException {
        HTMLTemplate tmpl = new HTMLTemplate(TemplateName.getWindchill("workflow/WfWorkList"));
        tmpl.init(selectedOids);
        return tmpl;
    }
    
    @Override
    public void readContext(HTTPRequest request) throws WTException {
        logger.debug("Entering WfWorkListProcessor.readContext()...");
        // Sends cache-control: no-cache so the browser fetches the worklist again on each visit
        // instead of showing a stale copy.
        getState().getResponseObj().setHeader("cache-control", "no-cache");
        // The locale must be stored before any setCurrentLayout call below. The layout methods
        // resolve sort and group classes through getClientLocale(), and English is used when the
        // request carries no locale.
        Locale l = URLProcessor.getLocale(getState().getRequestObj());
        if (l == null) {
            setClientLocale(Locale.ENGLISH);
        }
        else {
            setClientLocale(l);
        }
        
        // Query-string data and posted form data are checked separately. A layoutName in the query
        // string always wins over anything that was posted.
        Properties userPrefs = getQueryData();
        Properties params = getFormData();
        
        if (userPrefs.getProperty("layoutName") != null) {
            this.setCurrentLayout(userPrefs.getProperty("layoutName"));
        }
        else if (params.getProperty("manageLayoutPageKey") != null) {
            // The manage-layout page posts full layout fields. Saving under a non-empty new name
            // only records that name, and any other submission applies the posted columns, source,
            // sort and group directly.
            if (params.getProperty("saveAs") != null && params.getProperty("layoutName") != null && !"".equals(params.getProperty("layoutName"))) {
                this.setCurrentLayout(params.getProperty("layoutName"));
            }
            else {
                // This is the only branch that sets columns, data set, sort and group. The other
                // branches change only the layout name, or nothing at all.
                this.setCurrentLayout(params);
            }
        }
        else if (params.getProperty("layoutName") != null && !"".equals(params.getProperty("layoutName"))) {
            this.setCurrentLayout(params.getProperty("layoutName"));
        }
        else {
            // The no-argument overload has an empty body, so on this path the layout fields keep
            // whatever values they already had.
            this.setCurrentLayout();
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Layout Paramters: " + "\n" + "      Columns:  [" + getColumns() + "]\n" + "     DataSet:  [" + getDataSetKey() + "]\n" + "     SortKey:  [" + getSortKey() + "]\n" + "    GroupKey:  [" + getGroupKey() + "]\n");
        }
    }
    
    /**
    * Writes out a title for the HTML page.
    */
    public void pageTitle(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        // The owner string comes from the current data-set key, so readContext must already have
        // run. It is substituted into message 132 to build the title.
        Object[] args = {getWorkitemsOwner(l)};
        
        pw.println("<TITLE>" + new WTMessage(RESOURCE, "132", args).getLocalizedMessage(l) + "</TITLE>");
        pw.flush();
    }
    
    /**
     * Prints the update-due-date button only for users whose parent groups include a name exactly
     * equal to ADMIN_GROUP or WF_ADMIN_GROUP; for anyone else nothing is written.
     */
    public void updateDueDateAction(Properties params, Locale l, OutputStream out) throws WTException {
        WTPrincipal p = SessionHelper.manager.getPrincipal();
        
        Object a = null;
        Enumeration enumGroups;
        // Access enforcement is switched off only while the user's group names are read. The
        // finally block restores the previous setting even when the cast or lookup throws.
        boolean original = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTUser user = (WTUser)p;
            enumGroups = user.parentGroupNames();
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(original);
        }
        
        while (enumGroups.hasMoreElements()) {
            String g = (String)enumGroups.nextElement();
            // Exact string equality is used here, unlike the substring test in checkAdmin. The
            // break after printing keeps the button from appearing twice when the user belongs to
            // both groups.
            if (g.equals(ADMIN_GROUP) || g.equals(WF_ADMIN_GROUP)) {
                PrintWriter pw = getPrintWriter(out, l);
                pw.print(createActionButton(UPD_DUEDATE_ACTION, new WTMessage(RESOURCE, "27", null).getLocalizedMessage(l)));
                pw.flush();
                break;
            }
        }
    }
    
    /**
     * Prints a button that submits the REASSIGN_ACTION command, labelled with message 26.
     */
    public void reassignAction(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        pw.print(createActionButton(REASSIGN_ACTION, new WTMessage(RESOURCE, "26", null).getLocalizedMessage(l)));
        pw.flush();
    }
    
    /**
     * Prints a button that submits the ACCEPT_ACTION command, labelled with message 25.
     */
    public void acceptAction(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        pw.print(createActionButton(ACCEPT_ACTION, new WTMessage(RESOURCE, "25", null).getLocalizedMessage(l)));
        pw.flush();
    }
    
    /**
     * Prints a "buildWorklist" button using message 30, the same label that layoutButton uses with
     * a different action name.
     */
    public void createTableButton(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        pw.print(createActionButton("buildWorklist", new WTMessage(RESOURCE, "30", null).getLocalizedMessage(l)));
        pw.flush();
    }
    
    public void workListOwner(Properties params, Locale l, OutputStream out) throws WTException {
        String space = "&nbsp;";
        PrintWriter pw = getPrintWriter(out, l);
        pw.println(getWorkitemsOwner(l));
        pw.flush();
    }
    
    /**
     * Writes only the opening FORM tag, posting to URLProcessor.processForm with action=WfWlAction
     * in the URL query.
     */
    public void workitemActionsForm(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        Properties query = new Properties();
        query.put("action", "WfWlAction");
        GatewayURL gw = GatewayURL.getAuthenticatedGateway(null);
        URL formurl = gw.getURL("wt.enterprise.URLProcessor", "processForm", null, query);
        pw.println("<FORM method = \"POST\" action = \"" + formurl.toExternalForm() + "\">\n");
        // Repeats the action as a hidden field so that WfWlAction also reaches the posted form
        // data, not only the URL query.
        pw.println("<INPUT type=\"HIDDEN\" name=\"action\" value=\"WfWlAction\">\n");
        pw.flush();
    }
    
    /**
     * Opens a form that posts to URLTemplateAction with action=WfWorkList, which reloads this
     * worklist page.
     */
    public void createTableForm(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        Properties query = new Properties();
        query.put("action", "WfWorkList");
        GatewayURL gw = GatewayURL.getAuthenticatedGateway(null);
        URL formurl = gw.getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, query);
        pw.println("<FORM method = \"POST\" action = \"" + formurl.toExternalForm() + "\">\n");
        pw.flush();
    }
    
    /**
     * Writes the same form opening as createTableForm, but takes the action name from
     * WORKLIST_ACTION.
     */
    public void layoutForm(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        Properties query = new Properties();
        query.put("action", WORKLIST_ACTION);
        GatewayURL gw = GatewayURL.getAuthenticatedGateway(null);
        URL formurl = gw.getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, query);
        pw.println("<FORM method = \"POST\" action = \"" + formurl.toExternalForm() + "\">\n");
        pw.flush();
    }
    
    /**
    * Creates a combo-box with a value for each layout name.
    */
    public void layoutSelector(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        Properties query = new Properties();
        Vector layoutDisplayNames = new Vector();
        Vector layoutNames = new Vector();
        
        // The selected index is 0 when no layout name is set; otherwise it is the position of the
        // current name in layoutNames.
        pw.println(HtmlUtil.createSelectHTML("layoutName", null, layoutDisplayNames, layoutNames, false, getCurrentLayoutName() == null ? 0 : layoutNames.indexOf(getCurrentLayoutName())));
        pw.flush();
    }
    
    /**
    * Writes out a button to build the user's worklist
    */
    public void layoutButton(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        pw.print(createActionButton(LAYOUT_BUTTON, new WTMessage(RESOURCE, "30", null).getLocalizedMessage(l)));
        pw.flush();
    }
    
    /**
     * Writes a text link to the manage-layouts page, labelled with message 147, through an
     * authenticated URLTemplateAction URL.
     */
    public void manageLayoutsLink(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        Properties properties = new Properties();
        properties.put("action", MANAGE_LAYOUT_ACTION);
        pw.println(HtmlUtil.createInlineLink(GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, properties).toExternalForm(), null, new WTMessage(RESOURCE, "147", null).getLocalizedMessage(l)));
        pw.flush();
    }
    
    @Override
    public WTTableModel getModel(Locale l) throws WTException {
        Vector vg = new Vector();
        Vector vs = new Vector();
        if (getSortKey() != null) {
            vs.addElement(getSortKey());
        }
        if (getGroupKey() != null) {
            vg.addElement(getGroupKey());
        }
        
        // Check to see if the user is requesting the administrator worklist.
        // Otherwise just build the personal worklist.
        if (getDataSetKey() == null) {
            // A null data-set key and any key other than ALL_WORKITEMS both load the current
            // user's own worklist. Only "*all*" selects the administrator load.
            return createWorkListModel("worklist-load-user", vg, vs, l);
        }
        else if (getDataSetKey().equals(ALL_WORKITEMS)) {
            return createWorkListModel("worklist-load-admin", vg, vs, l);
        }
        else {
            return createWorkListModel("worklist-load-user", vg, vs, l);
        }
    }
    
    /**
    * Writes out the link button to the process search form.
    */
    public void processSearchLink(Properties params, Locale l, OutputStream out) throws WTException {
        // Links to LocalSearch with query=42. The localized icon is the visible link body, and
        // message 111 supplies its alt text.
        PrintWriter pw = getPrintWriter(out, l);
        Properties binderTemplate = new Properties();
        binderTemplate.put("query", "42");
        binderTemplate.put("action", "LocalSearch");
        URL binderURL = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, binderTemplate);
        String addGIF = "><IMG SRC=\"" + CODEBASE + "/" + PROCESS_SEARCH_GIF + "\" border=\"0\" alt=\"" + new WTMessage(RESOURCE, "111", null).getLocalizedMessage(l) + "\"";
        pw.println(HtmlUtil.createLink(binderURL.toExternalForm(), addGIF, ""));
        pw.flush();
    }
    
    /**
    * Writes out the link button to the running process instances
    */
    public void runningProcessesLink(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        Properties binderTemplate = new Properties();
        binderTemplate.put("pick", "42");
        // The state is sent as its display name in the client locale. With l set to French, for
        // example, the search receives the French label of OPEN_RUNNING, not the internal state
        // value.
        binderTemplate.put("state", WfState.toWfState(WfState.OPEN_RUNNING.toString()).getDisplay(l));
        binderTemplate.put("submit", "Search");
        binderTemplate.put("action", "DoSearch");
        URL binderURL = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, binderTemplate);
        String addGIF = "><IMG SRC=\"" + CODEBASE + "/" + RUNNING_PROCESSES_GIF + "\" border=\"0\" alt=\"" + new WTMessage(RESOURCE, "102", null).getLocalizedMessage(l) + "\"";
        pw.println(HtmlUtil.createLink(binderURL.toExternalForm(), addGIF, ""));
        pw.flush();
    }
    
    /**
    * Writes out the link button to the completed process instances
    */
    public void completedProcessesLink(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        Properties binderTemplate = new Properties();
        binderTemplate.put("pick", "42");
        // Works like runningProcessesLink, but the search is filtered on the
        // CLOSED_COMPLETED_EXECUTED display name.
        binderTemplate.put("state", WfState.toWfState(WfState.CLOSED_COMPLETED_EXECUTED.toString()).getDisplay(l));
        binderTemplate.put("submit", "Search");
        binderTemplate.put("action", "DoSearch");
        URL binderURL = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, binderTemplate);
        String addGIF = "><IMG SRC=\"" + CODEBASE + "/" + COMPLETED_PROCESSES_GIF + "\" border=\"0\" alt=\"" + new WTMessage(RESOURCE, "104", null).getLocalizedMessage(l) + "\"";
        pw.println(HtmlUtil.createLink(binderURL.toExternalForm(), addGIF, ""));
        pw.flush();
    }
    
    /**
    * Writes out the link button to the all process instances
    */
    public void allProcessesLink(Properties params, Locale l, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, l);
        Properties binderTemplate = new Properties();
        binderTemplate.put("pick", "42");
        binderTemplate.put("submit", "Search");
        binderTemplate.put("action", "DoSearch");
        binderTemplate.put("name", "");
        URL binderURL = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, binderTemplate);
        String addGIF = "><IMG SRC=\"" + CODEBASE + "/" + ALL_PROCESSES_GIF + "\" border=\"0\" alt=\"" + new WTMessage(RESOURCE, "103", null).getLocalizedMessage(l) + "\"";
        pw.println(HtmlUtil.createLink(binderURL.toExternalForm(), addGIF, ""));
        pw.flush();
    }
    
    /**
     * When wt.workflow.definer.checkAdminAccess is false the link is always shown. When it is
     * true, the link is shown only if checkAdmin finds an administrator group.
     */
    public void initiateProcessLink(Properties params, Locale l, OutputStream out) throws WTException {
        boolean authenticated = true;
        if (INCLUDECHECKACCESS) {
            authenticated = checkAdmin();
        }
        PrintWriter pw = getPrintWriter(out, l);
        Properties query = new Properties();
        // A containerOid from the current query string is passed on to the SelectWorkflow page,
        // which keeps the selected container in scope.
        String containerOid = getQueryData().getProperty("containerOid");
        query.put("action", "SelectWorkflow");
        if (containerOid != null) {
            query.put("containerOid", containerOid);
        }
        
        if (authenticated) {
            URL authURL = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, query);
            String addGIF = "><IMG SRC=\"" + CODEBASE + "/" + INITIATE_PROCESS_GIF + "\" border=\"0\" alt=\"" + new WTMessage(RESOURCE, "101", null).getLocalizedMessage(l) + "\"" + " title=\"" + new WTMessage(RESOURCE, "101", null).getLocalizedMessage(l) + "\"";
            pw.println(HtmlUtil.createLink(authURL.toExternalForm(), addGIF, ""));
        }
        else {
            // Prints a non-breaking space in place of the link so the surrounding page layout
            // still gets content.
            pw.println("&nbsp;");
        }
        pw.flush();
    }
    
    /**
     * Gated by the same INCLUDECHECKACCESS and checkAdmin rule as initiateProcessLink, but it
     * links to the WfAdministrator action.
     */
    public void workflowAdminLink(Properties params, Locale l, OutputStream out) throws WTException {
        boolean authenticated = true;
        if (INCLUDECHECKACCESS) {
            authenticated = checkAdmin();
        }
        PrintWriter pw = getPrintWriter(out, l);
        Properties query = new Properties();
        query.put("action", "WfAdministrator");
        Object a = null;
        if (authenticated) {
            URL authURL = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, query);
            String addGIF = "><IMG SRC=\"" + CODEBASE + "/" + MANAGE_PROCESSES_GIF + "\" border=\"0\" alt=\"" + new WTMessage(RESOURCE, "105", null).getLocalizedMessage(l) + "\"" + " title=\"" + new WTMessage(RESOURCE, "105", null).getLocalizedMessage(l) + "\"";
            pw.println(HtmlUtil.createLink(authURL.toExternalForm(), addGIF, ""));
        }
        else {
            pw.println("&nbsp;");
        }
        
        pw.flush();
    }
    
    /**
    * An action to check to verify a current user is within the
    * Administrators containership or not.
    *
    * @return Returns true if current user is in a group whose name contains "Administrators".
    */
    private boolean checkAdmin() throws WTException {
        // Any exception while getting or casting the principal is swallowed, which leaves
        // currentUser null and the result false. The group loop then accepts any parent group
        // whose name merely contains "Administrators", so "WorkflowAdministrators" also qualifies.
        WTUser currentUser = null;
        boolean authenticated = false;
        /*
        * Failures to obtain the current user are ignored; the check
        * then simply reports false.
        */
        try {
            WTPrincipal p = SessionHelper.manager.getPrincipal();
            currentUser = (WTUser)p;
        }
        catch (Exception a) {
        }
        if (currentUser != null) {
            int b = 1;
            Enumeration enumGroups = currentUser.parentGroupNames();
            String g = "";
            while (enumGroups.hasMoreElements()) {
                g = (String)enumGroups.nextElement();
                if (g.indexOf("Administrators") != -1) {
                    authenticated = true;
                }
            }
        }
        return authenticated;
    }
    
    /**  Writes out the link to the "Calendar" page.
        */
    public void calendarLink(Properties params, Locale l, OutputStream out) throws WTException {
        // Builds the calendar URL with GatewayServletHelper and URLFactory instead of GatewayURL.
        // Its alt and title text come from message 1 of the calendar resource bundle.
        PrintWriter pw = getPrintWriter(out, l);
        URLFactory factory = new URLFactory();
        HashMap params2 = new HashMap();
        params2.put("action", "Calendar");
        pw.println(HtmlUtil.createLink(GatewayServletHelper.buildAuthenticatedHREF(factory, "wt.enterprise.URLProcessor", "URLTemplateAction", params2), "><IMG SRC=\"" + CODEBASE + "/" + CALENDAR_GIF + "\" border=\"0\" alt=\"" + new WTMessage(CALENDAR_RESOURCE, "1", null).getLocalizedMessage(l) + "\"" + " title=\"" + new WTMessage(CALENDAR_RESOURCE, "1", null).getLocalizedMessage(l) + "\"", ""));
        pw.flush();
    }
    
    /**
     * Mirrors the branching in getModel: "*all*" gives localized message 58, and a null key or any
     * other key gives the session user's full name.
     */
    private String getWorkitemsOwner(Locale l) throws WTException {
        if (getDataSetKey() == null) {
            return ((WTUser)SessionHelper.manager.getPrincipal()).getFullName();
        }
        if (getDataSetKey().equals(ALL_WORKITEMS)) {
            return new WTMessage(RESOURCE, "58", null).getLocalizedMessage(l);
        }
        else {
            return ((WTUser)SessionHelper.manager.getPrincipal()).getFullName();
        }
    }
    
    /**
     * The model instance and the layout columns go into a Hashtable that serves as the ActionEvent
     * source, with the load command as the action command, and ActionLoader receives the event.
     * The same model instance is then given its grouping and sorting and returned.
     */
    public WfWorkListModel createWorkListModel(String action, Vector activeGroupKeys, Vector activeSortKeys, Locale l) throws WTException {
        
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfWorkListProcessor.createWorkListModel: " + action + "Locale is: " + l);
        }
        
        WfWorkListModel model = new wt.clients.workflow.worklist.WfWorkListModel();
        
        Hashtable h = new Hashtable();
        
        // The column definition is added only when set. With no setColumns call, the event source
        // carries just the model and the locale.
        h.put("model", model);
        if (getColumns() != null) {
            h.put("columnDefinition", getColumns());
        }
        h.put("locale", l);
        ActionEvent e = new ActionEvent(h, ActionEvent.ACTION_PERFORMED, action);
        ActionLoader loader = new ActionLoader();
        loader.actionPerformed(e);
        
        try {
            // Empty or null group and sort vectors leave the model's defaults unchanged;
            // setGroupBy and setSortBy are called only with at least one key.
            if (activeGroupKeys != null && !activeGroupKeys.isEmpty()) {
                model.setGroupBy(activeGroupKeys);
            }
            Vector list = new Vector();
            // Sort keys are copied into a new vector, so the model never receives the caller's
            // vector itself.
            for (int i = 0; activeSortKeys != null && i < activeSortKeys.size(); i++) {
                list.addElement(activeSortKeys.elementAt(i));
            }
            if (list != null && !list.isEmpty()) {
                model.setSortBy(list);
            }
        }
        catch (PropertyVetoException pve) {
            // A vetoed group or sort change is only logged. The model is still returned, without
            // that change applied.
            logger.error("", pve);
        }
        logger.debug("   WfWorkListProcessor.createWorkListModel - OUT");
        return model;
    }
    
    public void setCurrentLayout() throws WTException {
    }
    
    /**
     * Records only the name. Columns, data set, sort and group keep their previous values.
     */
    public void setCurrentLayout(String layoutName) throws WTException {
        setCurrentLayoutName(layoutName);
    }
    
    /**
     * Applies layout fields posted from the manage-layout form under a fixed layout name.
     */
    public void setCurrentLayout(Properties fp) throws WTException {
        setCurrentLayoutName("Localized Default Name");
        setColumns(fp);
        // With no worklistSource field, the data set becomes the current user's name; otherwise
        // the posted value is used as it stands, including "*all*".
        setDataSetKey(fp.getProperty("worklistSource") == null ? getCurrentUserKey() : fp.getProperty("worklistSource") == null ? null : fp.getProperty("worklistSource"));
        // "noSortKey" and a missing field both clear the sort. setSortKey applies the same rule
        // again and resolves any other value as a class name.
        setSortKey(fp.getProperty("sortBySelector") == null ? null : fp.getProperty("sortBySelector").equals("noSortKey") ? null : fp.getProperty("sortBySelector"));
        setGroupKey(fp.getProperty("groupBySelector") == null ? null : fp.getProperty("groupBySelector").equals("noGroupKey") ? null : fp.getProperty("groupBySelector"));
    }
    
    public void setCurrentLayoutName(String layoutName) {
        currentLayoutName = layoutName;
    }
    
    public String getCurrentLayoutName() {
        return currentLayoutName;
    }
    
    /**
     * Splits on commas and keeps each piece that is followed by a comma. For "a,b,c," this gives
     * [a, b, c], and text after the last comma is not added. The loop stops when indexOf returns 0
     * or -1.
     */
    public void setColumns(String columns) {
        columnDefinition = new Vector();
        int lastComma = 0;
        int index = columns.indexOf(",", lastComma);
        while (index > 0) {
            columnDefinition.addElement(columns.substring(lastComma, index));
            lastComma = index + 1;
            index = columns.indexOf(",", lastComma);
        }
    }
    
    /**
     * Reads columnDefinition1, columnDefinition2, and so on in order, stopping at the first
     * missing index. Empty values are skipped but do not end the scan, so "x", "", "y" gives [x,
     * y].
     */
    public void setColumns(Properties params) {
        columnDefinition = new Vector();
        int index = 1;
        while (params.getProperty("columnDefinition" + index) != null) {
            if (!"".equals(params.getProperty("columnDefinition" + index))) {
                columnDefinition.addElement(params.getProperty("columnDefinition" + index));
            }
            index++;
        }
    }
    
    public Vector getColumns() {
        return columnDefinition;
    }
    
    /**
     * Set by readContext before the layout is applied. Package-private, so it is reachable only
     * from this package.
     */
    void setClientLocale(Locale locale) {
        clientLocale = locale;
    }
    
    Locale getClientLocale() {
        return clientLocale;
    }
    
    /**
     * The key is the fully qualified name of a class with a public no-argument constructor,
     * setLocale(Locale) and getColumnName(). An instance is created and given the client locale,
     * and the column name it returns is stored as the sort key. Null, empty or "noSortKey" clears
     * the key.
     */
    @Override
    public void setSortKey(String sort) {
        if (sort != null && !sort.equals("") && !sort.equals("noSortKey")) {
            try {
                Class sortKey = Class.forName(sort);
                Method getKey = sortKey.getMethod("getColumnName");
                Method setLocale = sortKey.getMethod("setLocale", Class.forName("java.util.Locale"));
                // setLocale is called before getColumnName so that the key object returns its
                // column name for the client's locale.
                Object sortKeyInstance = sortKey.newInstance();
                setLocale.invoke(sortKeyInstance, new Object[] {getClientLocale()});
                super.setSortKey((String)getKey.invoke(sortKeyInstance));
            }
            catch (ClassNotFoundException cnfe) {
                // Each checked reflection failure, from a missing class to an exception thrown
                // inside the key object, quietly leaves the sort key null, so the table is then
                // not sorted by this key.
                super.setSortKey(null);
            }
            catch (IllegalAccessException iae) {
                super.setSortKey(null);
            }
            catch (NoSuchMethodException nsme) {
                super.setSortKey(null);
            }
            catch (InstantiationException ie) {
                super.setSortKey(null);
            }
            catch (InvocationTargetException ite) {
                super.setSortKey(null);
            }
        }
        else {
            super.setSortKey(null);
        }
    }
    
    /**
     * Resolves the group key the same way setSortKey resolves the sort key. "noGroupKey", null,
     * empty input or any checked reflection failure sets it to null.
     */
    @Override
    public void setGroupKey(String group) {
        if (group != null && !group.equals("") && !group.equals("noGroupKey")) {
            try {
                Class groupKey = Class.forName(group);
                Method getKey = groupKey.getMethod("getColumnName");
                Method setLocale = groupKey.getMethod("setLocale", Class.forName("java.util.Locale"));
                Object groupKeyInstance = groupKey.newInstance();
                setLocale.invoke(groupKeyInstance, new Object[] {getClientLocale()});
                super.setGroupKey((String)getKey.invoke(groupKeyInstance));
            }
            catch (ClassNotFoundException cnfe) {
                super.setGroupKey(null);
            }
            catch (IllegalAccessException iae) {
                super.setGroupKey(null);
            }
            catch (NoSuchMethodException nsme) {
                super.setGroupKey(null);
            }
            catch (InstantiationException ie) {
                super.setGroupKey(null);
            }
            catch (InvocationTargetException ite) {
                super.setGroupKey(null);
            }
        }
        else {
            super.setGroupKey(null);
        }
    }
    
    /**
     * Used as the default data-set key in setCurrentLayout(Properties). The principal's name is
     * fetched on the first call and reused afterwards.
     */
    String getCurrentUserKey() throws WTException {
        if (currentUserKey == null) {
            currentUserKey = SessionHelper.manager.getPrincipal().getName();
        }
        return currentUserKey;
    }
    
}
