/*
 * Renders the workflow process manager HTML pages. handleRequest turns the request's oid into
 * either a running container (a process or a block) together with its template, or a bare
 * template. It then processes a ProcessManager page template that calls the public callbacks here
 * by name. Each callback reads the inherited context object, plus the extra slots getContextObj2
 * and getContextObj3 for role and variable rows, writes one value to the stream it is handed and
 * flushes. The display methods walk activities, assignments with their ballots, roles or
 * variables, make each item the context, process a row sub-template that calls the same callbacks,
 * and restore the saved context in finally. handleRequest must run first, because it stores the
 * response stream, language preferences, container and template that every later call reads.
 */
package wt.workflow.work;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.content.Aggregate;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.DataFormat;
import wt.content.URLData;
import wt.dndMicroApplet.DnDMicroAppletUtil;
import wt.enterprise.RevisionControlled;
import wt.facade.netmarkets.NetmarketsCommand;
import wt.facade.netmarkets.NetmarketsHref;
import wt.facade.netmarkets.NetmarketsType;
import wt.fc.IconDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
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
import wt.httpgw.HTTPServer;
import wt.httpgw.LanguagePreference;
import wt.identity.IdentityFactory;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerServerHelper;
import wt.log4j.LogR;
import wt.org.TimeZoneHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.Project;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.template.ReportTemplate;
import wt.query.template.ReportTemplateHelper;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.Team;
import wt.team.TeamReference;
import wt.templateutil.processor.DefaultTemplateProcessor;
import wt.templateutil.processor.HTTPState;
import wt.util.HTMLEncoder;
import wt.util.IconSelector;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.definer.WfRobotActivityTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfAdHocActivity;
import wt.workflow.engine.WfBlock;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfEventAuditType;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfExceptionEventAudit;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfOverdueActionType;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfRequesterActivity;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfVotingEventAudit;
import wt.workflow.notebook.Bookmark;
import wt.workflow.notebook.ImportedBookmark;
import wt.workflow.notebook.Notebook;
import wt.workflow.notebook.NotebookFolder;
import wt.workflow.notebook.NotebookHelper;
import wt.workflow.robots.WfRobotActivity;

/**
 * Every public method with the (Properties, Locale, OutputStream) signature is a template
 * callback. getContextObj, setContextObj, getPrintWriter, translateToHtml, getState, getWCColor
 * and the other helpers called here without a qualifier are not declared in this class, so they
 * come from DefaultTemplateProcessor or one of its ancestors.
 */
public class ProcessManagerProcessor extends DefaultTemplateProcessor
{


    
    
    static final long serialVersionUID = -2054561049350297424L;



    /**
     * The running process or block the page describes, set only through setWfcontainer. A null
     * value is how appletFrame1, displayActivities, pageTitle and similar callbacks tell template
     * mode from instance mode.
     */
    private WfContainer myContainer;
    /**
     * The template of myContainer, or the template named directly by the oid. Activity anchors,
     * variable mapping lookups and the template-mode branches all read this field rather than the
     * context object.
     */
    private WfTemplateObject processTemplate;
    /**
     * Accept-Language preferences captured by getTemplate. Every sub-template the display methods
     * create is initialized with them, so nested rows use the same language choice as the page.
     */
    private Vector templatePreferences;
    /**
     * The response stream saved by handleRequest. The display methods process their row templates
     * into this stream, not into the stream passed to the callback, so all rows land in the same
     * response.
     */
    private OutputStream templateOutputStream;
    private static boolean VERBOSE;
    /**
     * Prefix for the image paths below; read from wt.server.codebase, with an empty default.
     */
    protected static String CODEBASE;
    /**
     * handleRequest adds an expires header only when this is nonzero, and the static block sets it
     * to zero.
     */
    protected static int pageEXPIRATION;

    /**
     * Page variant appended to workflow/ProcessManager by getTemplate. appletFrame1, appletFrame2
     * and appletLink build URLs that request the variants Frame1, Frame2 and Graphical.
     * handleRequest keeps a requested value only if it has nothing but letters, digits and
     * underscores.
     */
    private String suffix = "";
    /**
     * Second context slot. displayActivityRoles puts the current WfAssignment here for the role
     * callbacks, and displayVariables puts the activity or template that owns the variables here
     * for variableValue, variableCopiedFrom and variableCopiedTo.
     */
    private Object getContextObj2 = null;
    /**
     * Third context slot. displayActivityRoles puts the activity whose roles are listed here, and
     * the role callbacks print NOT_APPLICABLE unless it is a WfAssignedActivity.
     */
    private Object getContextObj3 = null;
    /**
     * Text of the callback currently writing. Each callback presets it and prints it in its
     * finally block, so the last value assigned before an exception is what appears on the page.
     */
    private String field;

    /**
     * Row templates built lazily by their getters and then kept for the life of this instance. The
     * display methods call init on them again before each use.
     */
    private HTMLTemplate activityInfoTemplate       = null;
    private HTMLTemplate activityRoleInfoTemplate   = null;
    private HTMLTemplate unstartedActivityInfoTemplate = null;

    /**
     * Icon paths relative to CODEBASE, used by the link callbacks to build IMG tags.
     */
    private static String LIST_ALL_PROCESSES_GIF =
                                   "wt/clients/images/wfallprocesses.gif";
    private static String LIST_RUNNING_PROCESSES_GIF =
                                   "wt/clients/images/procinstrun.gif";
    private static String REPORT_PROCESSES_GIF   =
                                   "wt/clients/images/genreport.gif";
    private static String LOCALSEARCH_GIF =
                                   "wt/clients/images/procinstlocsrch.gif";
    private static String WORKLIST_GIF =
                                   "wt/clients/images/wrklsticnhtml.gif";
    private static String PROJECTADMIN_PAGE =
                                   "wt/clients/project/ProjectAdminTask.html";

    private static final String RESOURCE = "wt.workflow.work.ProcessManagerResource";
    private static final String TASK_RESOURCE = "wt.clients.workflow.tasks.TasksRB";
    private static final String WORKLIST_RESOURCE = "wt.workflow.worklist.worklistResource";
		private static String ESCAPE_HTML = null;
    /**
     * This bundle and the two below load once, at class initialization, with the WTContext locale
     * current at that moment. Strings taken directly from rb, such as NOT_AVAILABLE, therefore
     * stay in that locale whatever the request asks for, while WTMessage lookups that are given
     * the locale argument are localized per request.
     */
    private static final ResourceBundle rb =
                                   ResourceBundle.getBundle( RESOURCE, 
                                                             WTContext.getContext().getLocale() );
    private static final ResourceBundle task_rb =
                                   ResourceBundle.getBundle( TASK_RESOURCE,
                                                             WTContext.getContext().getLocale() );
    private static final ResourceBundle worklist_rb =
                                   ResourceBundle.getBundle( WORKLIST_RESOURCE,
                                                             WTContext.getContext().getLocale() );

    // localized control words ...
    private static ResourceBundle dateFormatRB;
    /**
     * Static scratch values shared by every instance. Each date callback reloads the utilResource
     * bundle for the request locale and reads its pattern key (22 in activityDeadlineTime, 4
     * elsewhere) just before formatting, so the value left behind by an earlier call is never
     * relied on.
     */
    private static String dateFormat;
    /**
     * Placeholder texts read from rb at class load. NO_VALUE_EXISTS is the very same string as
     * NOT_APPLICABLE, so the two cases look identical on the page.
     */
    private static final String NOT_AVAILABLE = rb.getString("1");
    private static final String NOT_APPLICABLE = rb.getString("2");
    private static final String NO_VALUE_EXISTS = NOT_APPLICABLE;
    private static final String NO_ASSIGNMENTS = rb.getString("3");
    private static final String NO_VOTES = rb.getString("4");
    /**
     * Inserted between items whenever a callback joins a list, for example between two user event
     * names or two principal names.
     */
    private static final String LIST_SEPARATOR = rb.getString("26");
		/**
		 * Name of the group isWorkFlowAdmin looks up. It comes from
		 * wt.admin.workflowAdministratorGroup, with the default WorkflowAdministrators.
		 */
		private static final String WORKFLOW_ADMIN;

    private static final Logger logger = LogR.getLogger(ProcessManagerProcessor.class.getName());
    /**
     * Comma-separated content roles that localListContent skips when it picks the content item
     * shown for an imported bookmark.
     */
    private static String SECONDARY_EXCLUDE;
    /**
     * Cut-off length for file names and bookmark URLs in the content tables, from
     * wt.content.urlLength.wrapLength with a default of 40.
     */
    private static int maxLENGTH;


    static {
        // Reads every tunable from the local properties once per class load. Any Throwable is
        // rethrown as ExceptionInInitializerError, so a failure here leaves the class unusable
        // rather than half configured.
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            VERBOSE = properties.getProperty("wt.workflow.manager.verbose", false);
            CODEBASE = properties.getProperty("wt.server.codebase", "");
						ESCAPE_HTML = properties.getProperty("wt.workflow.worklist.escapeHtml", "scriptonly");
            pageEXPIRATION = 0;

	        WORKFLOW_ADMIN = properties.getProperty("wt.admin.workflowAdministratorGroup", "WorkflowAdministrators");
            maxLENGTH = properties.getProperty("wt.content.urlLength.wrapLength", 40);
            SECONDARY_EXCLUDE = properties.getProperty("wt.content.secondaryContentExcludeList","THUMBNAIL,THUMBNAIL3D,THUMBNAIL_SMALL");

            // With wt.workflow.manager.verbose set, the logger is forced to DEBUG unless debug
            // output is already enabled, which switches on all the logger.debug tracing in this
            // class.
            if (VERBOSE) {
                if (!logger.isDebugEnabled()) {
                    logger.setLevel(Level.DEBUG);
                }
            }
        } catch (Throwable exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }


    /**
    * replace any white space with an underscore.
    * HTML anchors cannot contain whitespace.
    * @param name - Name of the Anchor that will be converted to an HTML anchor
    * @returns String representation of the NAME portion of the ANCHOR
    *          SYNTAX: <A NAME="String returned from this method"></A>
    **/
    public static String convertToHTMLAnchor(String name)
    {
        // Works on a copy and replaces characters in place, so the length does not change: "Review
        // Task\t1" becomes "Review_Task_1". A null name fails in the StringBuffer constructor with
        // a NullPointerException.
        StringBuffer nameBuffer = new StringBuffer(name);
        for (int index = 0; index < nameBuffer.length(); ++index)
        {
            // Character.isWhitespace also matches tabs and line breaks, not only spaces.
            if (Character.isWhitespace(nameBuffer.charAt(index)))
            {
                nameBuffer.setCharAt(index, '_');
            }
        }
        return nameBuffer.toString();
    }


    /**
     * Leaves the context unset; handleRequest or a caller of setContextObj must supply it before
     * callbacks run.
     */
    public ProcessManagerProcessor()
    {
    }


    /**
     * Presets the context. handleRequest replaces it only when the oid names a container.
     */
    public ProcessManagerProcessor(Object obj)
    {
        setContextObj(obj);
    }


    /**
     * Builds the top-level page template from the suffix. For example, "Frame2" loads
     * workflow/ProcessManagerFrame2 and an empty suffix loads workflow/ProcessManager. The
     * preferences are stored at the same time, so the later sub-templates reuse them.
     */
    private HTMLTemplate getTemplate(Vector preferences)
            throws WTException
    {
        HTMLTemplate template = new HTMLTemplate(TemplateName.getWindchill("workflow/ProcessManager" + suffix));
        template.init(preferences);
        setTemplatePreferences(preferences);
        return template;
    }


    /**
     * Entry point for a page request. It selects the variant, resolves the oid into instance or
     * template mode, stores the response stream, and processes the page template, whose callbacks
     * then run against this instance.
     */
    public void handleRequest(HTTPRequest httprequest, HTTPResponse httpresponse)
            throws WTException
    {
        String s = "";

        logger.debug("Entering ProcessManagerProcessor.handleRequest()...");

        Properties properties = HTTPRequest.splitQueryString(httprequest.getQueryString());
        try
        {
            // new String(null) throws a NullPointerException when the request has no suffix
            // parameter. The catch below swallows it, and the suffix keeps its current value,
            // which is empty on a new instance.
            String requestedSuffix = new String(properties.getProperty("suffix"));
            // Only letters, digits and underscores may reach the template name. For example,
            // "Frame1" is kept, while "Frame1/../x" is replaced with "".
            suffix = requestedSuffix.matches("[A-Za-z0-9_]*") ? requestedSuffix : "";
        } catch (NullPointerException ignore) { }


        Vector preferences =
            LanguagePreference.getAcceptLanguagePreferences(httprequest.getProperty("cgi.http_accept_language"));
        ReferenceFactory referencefactory = new ReferenceFactory();

        // The oid parameter decides the page mode: the persisted object it names is loaded here
        // and tested below.
        Persistable target = referencefactory.getReference(properties.getProperty("oid")).getObject();
        // Container branch. setWfcontainer also loads the container's template, and the container
        // becomes the context, so the process* callbacks read the instance.
        if (target instanceof WfContainer)
        {
            setWfcontainer((WfContainer)referencefactory.getReference(properties.getProperty("oid")).getObject());
            setContextObj(getWfcontainer());
        } else
        {
            // Anything that is not a container must be a WfTemplateObject, or this cast fails.
            // myContainer and the context object are not assigned here, so myContainer stays null
            // on a new instance and the callbacks take their template-mode branches.
            setProcessTemplate((WfTemplateObject)target);
        }

        try
        {
            if (pageEXPIRATION != 0)
                httpresponse.setDateHeader("expires", System.currentTimeMillis() + (long)pageEXPIRATION);
            // The stream is saved before processing starts, because the display methods called
            // from inside the template write their rows to this stored stream.
            setTemplateOutputStream(httpresponse.getOutputStream());
            HTMLTemplate template = getTemplate(preferences);
            template.process(httpresponse.getOutputStream(), this);
            return;
        }
        catch (IOException ioexception)
        {
            // Stream failures are rethrown as WTException, the only checked exception this method
            // declares.
            throw new WTException(ioexception);
        }
    }


    private void setProcessTemplate(WfTemplateObject template)
    {
        processTemplate = template;
    }


    private WfTemplateObject getProcessTemplate()
    {
        return processTemplate;
    }


    /**
     * Records the container and loads its template. Access enforcement is switched off around the
     * template read, so a user who may view the process still gets its template. The previous
     * setting is restored in finally, even when the read throws.
     */
    private void setWfcontainer(WfContainer container)
    {
        boolean accessEnforced = false;
        myContainer = container;
        try
        {
            accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            setProcessTemplate((WfTemplateObject)myContainer.getTemplate().getObject());
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
    }


    private WfContainer getWfcontainer()
    {
        return myContainer;
    }


    private void setTemplateOutputStream(OutputStream outputstream)
    {
        templateOutputStream = outputstream;
    }


    private OutputStream getTemplateOutputStream()
    {
        return templateOutputStream;
    }


    private void setTemplatePreferences(Vector preferences)
    {
        templatePreferences = preferences;
    }


    /**
     * Finds the persisted node created from a template node inside the given container, or returns
     * null when there is none. displayActivities uses a null result to list the template step as
     * not yet started.
     */
    private WfNode getInstantiatedNode(WfContainer container, WfNodeTemplate node)
			throws WTException
    {
        WfNode instantiatedNode = null;

        // Connector templates are matched against WfConnector rows with the same parent process
        // and template key. Only the first row found is used.
        if (node instanceof WfConnectorTemplate)
        {
            QuerySpec queryspec = new QuerySpec(WfConnector.class);
            queryspec.appendWhere(new SearchCondition(WfConnector.class, "parentProcessRef.key", "=",
                                                      PersistenceHelper.getObjectIdentifier(container)));
            queryspec.appendAnd();
            queryspec.appendWhere(new SearchCondition(WfConnector.class, "template.key", "=",
                                                      PersistenceHelper.getObjectIdentifier(node)));
            Enumeration nodes = PersistenceHelper.manager.find(queryspec);
            if (nodes.hasMoreElements())
            {
                instantiatedNode = (WfNode)nodes.nextElement();
            }
        } else
        {
            // Other nodes are queried as the execution class their template declares, again by
            // parent process and template key.
            Class execObjClass = ((WfTemplateObject)node).getExecObjClass();
            QuerySpec activityQuery = new QuerySpec(execObjClass);
            activityQuery.appendWhere(new SearchCondition(execObjClass, "parentProcessRef.key", "=",
                                                       PersistenceHelper.getObjectIdentifier(container)));
            activityQuery.appendAnd();
            activityQuery.appendWhere(new SearchCondition(execObjClass, "template.key", "=",
                                                       PersistenceHelper.getObjectIdentifier(node)));
            Enumeration activities = PersistenceHelper.manager.find(activityQuery);
            if (activities.hasMoreElements())
            {
                WfActivity wfactivity = (WfActivity)activities.nextElement();
                // An activity configured for asynchronous execution is reported as not
                // instantiated, so its template still shows up among the unstarted activities.
                if (!wfactivity.getEventConfiguration().isAsynchronousExecution())
                {
                    instantiatedNode = (WfNode)wfactivity;
                }
            }
        }
        return instantiatedNode;
    }


    private Vector getTemplatePreferences()
    {
        return templatePreferences;
    }


    /**
     * Prints the activity deadline, shifted into the context time zone, or NOT_APPLICABLE when the
     * activity has not started, has no deadline, or the context is a template.
     */
    public void activityDeadlineTime(Properties properties, Locale locale, OutputStream outputstream) throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        // Every callback opens the same way: a writer over the given stream and the field preset
        // to NOT_AVAILABLE. If anything below throws, the finally block still prints that
        // placeholder before the exception propagates.
        field = NOT_AVAILABLE;

        try
        {
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
            }
            // From here on, an exception leaves NOT_APPLICABLE, not NOT_AVAILABLE, as the printed
            // text.
            field = NOT_APPLICABLE;
            if (wfactivity != null && wfactivity.getStartTime() != null && wfactivity.getDeadline() != null)
            {
                dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                dateFormat = dateFormatRB.getString("22");
                Timestamp timestamp = wfactivity.getDeadline();

                // The zone offset for that instant is added to the raw time. For example, a
                // deadline stored as 12:00 with a +2 hour offset is formatted as 14:00, using
                // pattern key 22 of utilResource.
                long offset = WTContext.getContext().getTimeZone().getOffset(timestamp.getTime());
                timestamp = new Timestamp(timestamp.getTime() + offset);
                field = WTStandardDateFormat.format(timestamp, dateFormat);
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            // The value is HTML-encoded first and then passed to the inherited translateToHtml.
            // Most callbacks below print the same way.
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }

    
    /**
     * Prints the activity description, or the template's description for an unstarted row. A
     * context that is neither type fails on the cast, and a null context fails on the template, so
     * the placeholder is printed in those cases.
     */
    public void activityDescription(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfTemplateObject template = null;
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
                wfactivity = (WfActivity)getContextObj();
            else
                template = (WfTemplateObject)getContextObj();

            if (wfactivity != null)
            {
                field = wfactivity.getDescription();
            } else
            {
                field = template.getDescription();
            }
        }
        finally
        {
            // The text goes through escapeHtml (encodeAndFormatForHTMLContent) before the standard
            // encoding and translation in the next line. activityInstructions does the same.
            field = escapeHtml(field);
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the end time with utilResource pattern 4. It needs both a start and an end time, so a
     * closed activity that never started shows NOT_APPLICABLE.
     */
    public void activityEndTime(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
            }
            if (wfactivity != null && wfactivity.getStartTime() != null && wfactivity.getEndTime() != null)
            {
                dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                dateFormat = dateFormatRB.getString("4");
                field = WTStandardDateFormat.format(wfactivity.getEndTime(), dateFormat);
            }
            else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the messages of all the activity's EXECUTION_ERROR history audits, joined without any
     * separator, so the messages "A" and "B" print as "AB". No audits, or a template context,
     * prints NOT_APPLICABLE.
     */
    public void activityErrorMessage(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            String errorMessages = new String("");
            WfActivity wfactivity = null;
            WfActivity contextActivity = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
                contextActivity = (WfActivity)getContextObj();
            }
            if (wfactivity != null)
            {
                Object audit = null;
                Enumeration errorAudits =
                    WfEngineHelper.service.getHistory(wfactivity, WfEventAuditType.EXECUTION_ERROR);
                while (errorAudits != null && errorAudits.hasMoreElements())
                {
                    WfExceptionEventAudit wfexceptioneventaudit = (WfExceptionEventAudit)errorAudits.nextElement();
                    errorMessages = new String(errorMessages.concat(wfexceptioneventaudit.getMessage()));
                }
                
                if (!errorMessages.equals(""))
                {
                    field = errorMessages;
                } else {
                    field = NOT_APPLICABLE;
                }
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the user event names of the template, taking it from the activity when the context is
     * one. For example, two events print as "first" LIST_SEPARATOR "second", and an empty list
     * prints NOT_APPLICABLE.
     */
    public void activityEventList(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfTemplateObject template = null;
            StringBuffer stringbuffer = new StringBuffer("");
            if (getContextObj() instanceof WfActivity)
            {
                template = (WfTemplateObject)((WfActivity)getContextObj()).getTemplate().getObject();
            } else
            {
                template = (WfTemplateObject)getContextObj();
            }
            Vector userEvents = template.getUserEventList().toVector();
            // The first event seeds the buffer and the loop starts at index 1, so the separator
            // appears only between items, never before the first.
            if (userEvents.size() > 0)
            {
                String firstEvent = (String)userEvents.elementAt(0);
                stringbuffer = new StringBuffer(firstEvent);
            }
            for (int i = 1; i < userEvents.size(); i++)
            {
                String event = (String)userEvents.elementAt(i);
                stringbuffer.append(LIST_SEPARATOR + event);
            }

            if (userEvents.size() > 0)
            {
                field = stringbuffer.toString();
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Instructions exist only on assigned activities and their templates. Every other context,
     * including null, prints NOT_APPLICABLE.
     */
    public void activityInstructions(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof WfAssignedActivity)
            {
                field = ((WfAssignedActivity)getContextObj()).getInstructions();
            } else if (getContextObj() instanceof WfAssignedActivityTemplate)
            {
                field = ((WfAssignedActivityTemplate)getContextObj()).getInstructions();
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            field = escapeHtml(field);
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Reports whether any notification condition of the activity has passed. The message keyed 30
     * means at least one of them has, the message keyed 31 means none has, and NO_VALUE_EXISTS is
     * printed for non-activity contexts.
     */
    public void activityIsEscalated(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            boolean escalated = false;
            WfEventConfiguration wfeventconfiguration = null;
            WfActivity wfactivity = null;
            Timestamp timestamp = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
                wfeventconfiguration = wfactivity.getEventConfiguration();
                timestamp = null;
                // The comparison point is the end time for a closed activity and the current time
                // otherwise, so a finished activity is judged as of when it ended.
                if (WfState.CLOSED.includes(wfactivity.getState()))
                {
                    timestamp = wfactivity.getEndTime();
                } else
                {
                    timestamp = new Timestamp(System.currentTimeMillis());
                }
                // Three checks run in order, and each one counts only if its notification is
                // configured: the overdue NOTIFY action against the deadline, the
                // approaching-deadline notice against getTimeToDeadline, and the past-deadline
                // notice against getTimePastDeadline. For example, with NOTIFY set, a deadline of
                // 10:00 and a reference time of 11:00 already sets escalated.
                if (wfeventconfiguration.isOverdueAction(WfOverdueActionType.NOTIFY) && 
                    wfactivity.getDeadline() != null && wfactivity.getDeadline().before(timestamp))
                {
                    escalated = true;
                }

                if (!escalated && wfeventconfiguration.isNotifyOnApproachingDeadline() && 
                    wfactivity.getTimeToDeadline() != null && wfactivity.getTimeToDeadline().before(timestamp))
                {
                    escalated = true;
                }

                if (!escalated && wfeventconfiguration.isNotifyOnPastDeadline() && 
                    wfactivity.getTimePastDeadline() != null && wfactivity.getTimePastDeadline().before(timestamp))
                {
                    escalated = true;
                }
            }
            if (escalated)
            {
                field = (new WTMessage(RESOURCE, "30", null)).getLocalizedMessage(locale);
            } else
            if (!escalated && wfactivity != null)
            {
                field = (new WTMessage(RESOURCE, "31", null)).getLocalizedMessage(locale);
            } else
            {
                field = NO_VALUE_EXISTS;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the message keyed 12 when the activity is overdue, and the message keyed 13
     * otherwise. A template row, or a requester activity whose performer is a block, prints
     * NOT_APPLICABLE. A null context leaves both locals null and so prints the message keyed 13.
     */
    public void activityIsOverdue(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            boolean overdue = false;
            boolean blockPerformer = false;
            WfTemplateObject template = null;
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
            } else
            {
                template = (WfTemplateObject)getContextObj();
            }
            if (wfactivity != null)
            {
                overdue = wfactivity.isOverdue();
                if (wfactivity instanceof WfRequesterActivity && ((WfRequesterActivity)wfactivity)
                    .getPerformer() instanceof WfBlock)
                {
                    blockPerformer = true;
                }
            }
            if (template == null && !blockPerformer)
            {
                if (overdue)
                    field = (new WTMessage(RESOURCE, "12", null)).getLocalizedMessage(locale);
                else
                    field = (new WTMessage(RESOURCE, "13", null)).getLocalizedMessage(locale);
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints an anchor followed by the activity or template name. The anchor joins the page's
     * process template id and the step template id with an underscore, passed through
     * convertToHTMLAnchor, so other parts of the page can link to the row.
     */
    public void activityName(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfActivity wfactivity = null;
            WfTemplateObject template = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
                template = (WfTemplateObject)wfactivity.getTemplate().getObject();
            } else
            {
                template = (WfTemplateObject)getContextObj();
            }
            String processId = getProcessTemplate().getPersistInfo().getObjectIdentifier().toString();
            String templateId = template.getPersistInfo().getObjectIdentifier().toString();
            String anchor = new String("<A name=\"" + ProcessManagerProcessor.convertToHTMLAnchor(processId + "_" + templateId) + "\"></A>");
            if (wfactivity != null)
            {
                field = wfactivity.getName();
                if (logger.isDebugEnabled())
                {
                    logger.debug("ProcessManagerProcessor.activityName():   ======   Activity Name (instance):  "
                            + wfactivity.getName() + "   ======");
                    logger.debug("ProcessManagerProcessor.activityName():   template id = <"
                            + new String(new ReferenceFactory().getReferenceString(template)) + ">");
                }
            } else
            {
                field = template.getName();
                if (logger.isDebugEnabled())
                {
                    logger.debug("ProcessManagerProcessor.activityName():   ======   Activity Name (non-instan.):  "
                            + template.getName() + "   ===");
                    logger.debug("ProcessManagerProcessor.activityName():   template id = <"
                            + new String(new ReferenceFactory().getReferenceString(template)) + ">");
                }
            }
            // The anchor is printed only when everything above succeeded; the name itself is
            // printed in finally.
            printwriter.print(anchor);
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Maps priorities 1 to 4 to worklist labels 59 to 62 and any other value to label 63, then
     * appends the number. For example, priority 3 prints the label keyed 61 followed by " (3)".
     * Template rows print NOT_APPLICABLE.
     */
    public void activityPriority(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
            } else
            {
                WfTemplateObject template = (WfTemplateObject)getContextObj();
            }
            if (wfactivity != null)
            {
                String priority = Long.toString(wfactivity.getPriority());
                String priorityLabel;
                if (priority.equals("1"))
                    priorityLabel = (new WTMessage(WORKLIST_RESOURCE, "59", null)).getLocalizedMessage(locale);
                else
                if (priority.equals("2"))
                    priorityLabel = (new WTMessage(WORKLIST_RESOURCE, "60", null)).getLocalizedMessage(locale);
                else
                if (priority.equals("3"))
                    priorityLabel = (new WTMessage(WORKLIST_RESOURCE, "61", null)).getLocalizedMessage(locale);
                else
                if (priority.equals("4"))
                    priorityLabel = (new WTMessage(WORKLIST_RESOURCE, "62", null)).getLocalizedMessage(locale);
                else
                    priorityLabel = (new WTMessage(WORKLIST_RESOURCE, "63", null)).getLocalizedMessage(locale);
                field = priorityLabel + " (" + priority + ")";
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * For an activity, prints one line with an email link per responsible participant. For a
     * template, prints the display name of the responsible role, or NO_VALUE_EXISTS. Unlike most
     * callbacks, printing happens in each branch and the finally block only flushes.
     */
    public void activityResponsibleRole(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {

            if (getContextObj() instanceof WfActivity)
            {
                // get best performer role
                Enumeration participants = WfEngineHelper.service.getResponsibleParticipants((WfActivity)getContextObj());
                if (participants != null)
                {
                    // The print is the loop's update step, so it runs after each body and writes
                    // that participant's link on its own line. An empty enumeration prints nothing
                    // at all.
                    for (; participants.hasMoreElements(); printwriter.println
                            (translateToHtml(HTMLEncoder.encodeForHTMLContent(field))))
                    {
                        WTPrincipalReference wtprincipalreference = (WTPrincipalReference)participants.nextElement();
                        WTPrincipal wtprincipal = (WTPrincipal)wtprincipalreference.getObject();
                        field = getPrincipalEmailLink(wtprincipal, null);
                    }

                } else
                {
                    field = NOT_AVAILABLE;
                    printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
                }
            } else
            {
                WfTemplateObject template = (WfTemplateObject)getContextObj();
                if (template.getResponsibleRole() == null)
                {
                    field = NO_VALUE_EXISTS;
                } else
                {
                    field = template.getResponsibleRole().getDisplay(locale);
                }
                printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            }
        } catch (WTRuntimeException _ex)
        {
            field = NOT_AVAILABLE;
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
        } catch (NullPointerException _ex)
        {
            logger.error("", _ex);
            field = NOT_AVAILABLE;
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
        }
        finally
        {
            printwriter.flush();
        }
    }


    /**
     * Role-row callback that depends on displayActivityRoles. It prints NO_ASSIGNMENTS without an
     * assignment in slot 2, NOT_APPLICABLE when slot 3 is not an assigned activity, and otherwise
     * the localized assignee kind, keyed 6, 7, 8, 10 and 9 for the types below.
     */
    public void activityRoleAssigneeType(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj2 == null)
            {
                field = NO_ASSIGNMENTS;
            } else
            if (!(getContextObj3 instanceof WfAssignedActivity))
            {
                field = NOT_APPLICABLE;
            } else
            if (((WfAssignment)getContextObj2).getAssignee() instanceof WfActorRoleAssignee)
            {
                field = (new WTMessage(RESOURCE, "6", null)).getLocalizedMessage(locale);
            } else
            if (((WfAssignment)getContextObj2).getAssignee() instanceof WfPrincipalAssignee)
            {
                field = (new WTMessage(RESOURCE, "7", null)).getLocalizedMessage(locale);
            } else
            if (((WfAssignment)getContextObj2).getAssignee() instanceof WfTeamAssignee)
            {
                field = (new WTMessage(RESOURCE, "8", null)).getLocalizedMessage(locale);
            } else
            if (((WfAssignment)getContextObj2).getAssignee() instanceof WfRoleAssignee)
            {
                field = (new WTMessage(RESOURCE, "10", null)).getLocalizedMessage(locale);
            } else
            if (((WfAssignment)getContextObj2).getAssignee() instanceof WfVariableAssignee)
            {
                field = (new WTMessage(RESOURCE, "9", null)).getLocalizedMessage(locale);
            } else
            {
                field = new String(((WfAssignment)getContextObj2).getAssignee().getClass().getName());
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Same guards as activityRoleAssigneeType. It then prints the assignee itself: the actor role
     * or role display name, an email link for a principal, the team name, or the variable name.
     * Unknown kinds print NOT_APPLICABLE.
     */
    public void activityRoleAssigneeTypeName(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj2 == null)
            {
                field =  NO_ASSIGNMENTS ;
            } else
            if (!(getContextObj3 instanceof WfAssignedActivity))
            {
                field =  NOT_APPLICABLE ;
            } else
            {
                WfAssignee wfassignee = ((WfAssignment)getContextObj2).getAssignee();
                if (wfassignee instanceof WfActorRoleAssignee)
                {
                    field = ((WfActorRoleAssignee)wfassignee).getActorRole().getDisplay(locale);

                } else
                if (wfassignee instanceof WfPrincipalAssignee)
                {
                    WfPrincipalAssignee wfprincipalassignee = (WfPrincipalAssignee)wfassignee;
                    WTPrincipal wtprincipal = wfprincipalassignee.getPrincipal().getPrincipal();
                    field = getPrincipalEmailLink(wtprincipal, null);

                } else
                if (wfassignee instanceof WfTeamAssignee)
                {
                    WfTeamAssignee wfteamassignee = (WfTeamAssignee)wfassignee;
                    field = ((Team)wfteamassignee.getTeam().getObject()).getName();

                } else
                if (wfassignee instanceof WfRoleAssignee)
                {
                    field = ((WfRoleAssignee)wfassignee).getRole().getDisplay(locale);

                } else
                if (wfassignee instanceof WfVariableAssignee)
                {
                    field = ((WfVariableAssignee)wfassignee).getVarName();

                } else
                {
                    field =  NOT_APPLICABLE ;
                }
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Same guards as the other role callbacks. It then prints the names of the assignment's
     * principals, joined with LIST_SEPARATOR; an empty list prints an empty line.
     */
    public void activityRoleAssignmentPrincipals(Properties properties, Locale locale, OutputStream outputstream) throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj2 == null)
            {
                field = NO_ASSIGNMENTS;
            } else
            if (!(getContextObj3 instanceof WfAssignedActivity))
            {
                field = NOT_APPLICABLE;
            } else
            {
                StringBuffer stringbuffer = new StringBuffer("");
                Vector principals = ((WfAssignment)getContextObj2).getPrincipals();
                if (principals.size() > 0)
                {
                    String firstName = ((WTPrincipalReference)principals.elementAt(0)).getPrincipal().getName();
                    stringbuffer = new StringBuffer(firstName);
                }
                for (int i = 1; i < principals.size(); i++)
                {
                    String name = ((WTPrincipalReference)principals.elementAt(i)).getPrincipal().getName();
                    stringbuffer.append(LIST_SEPARATOR + name);
                }

                field = stringbuffer.toString();
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the localized status of the assignment in slot 2, behind the usual NO_ASSIGNMENTS and
     * NOT_APPLICABLE guards.
     */
    public void activityRoleAssignmentStatus(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj2 == null)
            {
                field = NO_ASSIGNMENTS;
            } else
            if (!(getContextObj3 instanceof WfAssignedActivity))
            {
                field = NOT_APPLICABLE;
            } else
            {
                field = new String(((WfAssignment)getContextObj2).getStatus().getDisplay(locale));
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the completion policy display name. A NUMBER policy also shows its count in
     * parentheses, for example the policy name followed by " (2)".
     */
    public void activityRoleCompletionPolicy(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj2 == null)
            {
                field = NO_ASSIGNMENTS;
            } else
            if (!(getContextObj3 instanceof WfAssignedActivity))
            {
                field = NOT_APPLICABLE;
            } else
            {
                WfCompletionPolicy wfcompletionpolicy = ((WfAssignment)getContextObj2).getAssignee().getCompletionPolicy();
                if (wfcompletionpolicy.getName().equals(WfCompletionType.NUMBER))
                {
                    field = new String(wfcompletionpolicy.getName().getDisplay(locale) + " (" + wfcompletionpolicy.getValue() + ")");
                } else
                {
                    field = new String(wfcompletionpolicy.getName().getDisplay(locale));
                }
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * For a ballot row, prints the ballot timestamp with pattern 4, or "&nbsp;" when it has none.
     * Without a ballot, a complete assignment shows the timestamp of the first voting audit the
     * query returns, and an incomplete one shows the message keyed 23.
     */
    public void activityRoleIsAssignmentComplete(Properties properties, Locale locale, OutputStream outputstream) throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj2 == null)
            {
                field = NO_ASSIGNMENTS;
            } else
            if (!(getContextObj3 instanceof WfAssignedActivity))
            {
                field = NOT_APPLICABLE;
            } else
            if (getContextObj() != null && (getContextObj() instanceof WfBallot))
            {
                Timestamp timestamp = ((WfBallot)getContextObj()).getTimestamp();
                dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                dateFormat = dateFormatRB.getString("4");
                field = timestamp != null ?WTStandardDateFormat.format(timestamp, dateFormat) : "&nbsp;";
            } else
            if (((WfAssignment)getContextObj2).isComplete())
            {
                WfAssignedActivity wfassignedactivity = ((WfAssignment)getContextObj2).getActivity();
                QueryResult votingEvents = getVotingEventsForActivity(wfassignedactivity);
                // When the completed activity has no voting audit, field keeps NOT_AVAILABLE.
                if (votingEvents.hasMoreElements())
                {
                    WfVotingEventAudit votingAudit = (WfVotingEventAudit)votingEvents.nextElement();
                    Timestamp voteTimestamp = votingAudit.getTimestamp();
                    if (voteTimestamp != null)
                    {
                        dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                        dateFormat = dateFormatRB.getString("4");
                        field = voteTimestamp != null ? WTStandardDateFormat.format(voteTimestamp, dateFormat) : "&nbsp;";
                    }
                }
            } else
            {
                field = (new WTMessage(RESOURCE, "23", null)).getLocalizedMessage(locale);
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the message keyed 24 when the assignee is required and the message keyed 25
     * otherwise, behind the usual guards.
     */
    public void activityRoleIsAssignmentRequired(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj2 == null)
            {
                field = NO_ASSIGNMENTS;
            } else
            if (!(getContextObj3 instanceof WfAssignedActivity))
            {
                field = NOT_APPLICABLE;
            } else
            if (((WfAssignment)getContextObj2).getAssignee().isRequired())
            {
                field = (new WTMessage(RESOURCE, "24", null)).getLocalizedMessage(locale);
            } else
            {
                field = (new WTMessage(RESOURCE, "25", null)).getLocalizedMessage(locale);
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints who voted. On a ballot row, an enabled voter gets an email link and a disabled voter
     * only the plain principal name. On a row without a ballot, an assigned activity shows the
     * full name of the user on its first voting audit, and other activities print NO_VOTES.
     */
    public void activityRolePrincipal(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj2 == null)
            {
                field = NO_ASSIGNMENTS;
            } else
            if (getContextObj() == null)
            {
                if (getContextObj3 instanceof WfAssignedActivity)
                {
                    QueryResult votingEvents = getVotingEventsForActivity((WfAssignedActivity)getContextObj3);
                    if (votingEvents.hasMoreElements())
                    {
                        WfVotingEventAudit votingAudit = (WfVotingEventAudit)votingEvents.nextElement();
                        if (votingAudit.getUserRef() != null)
                        {
                            field = votingAudit.getUserRef().getFullName();
                        }
                    }
                } else
                {
                    field = NO_VOTES;
                }
            } else
            if (!(getContextObj3 instanceof WfAssignedActivity))
            {
                field = NOT_APPLICABLE;
            } else
            if (!((WfBallot)getContextObj()).getVoter().isDisabled())
            {
                field = getPrincipalEmailLink(((WfBallot)getContextObj()).getVoter(), null);
            } else
            {
                field = ((WfBallot)getContextObj()).getVoter().getPrincipal().getName();
            }
        } catch (WTRuntimeException wtruntimeexception)
        {
            logger.debug("", wtruntimeexception);
            Throwable throwable = wtruntimeexception.getNestedThrowable();
            while (true)
            {
                if (throwable instanceof NotAuthorizedException)
                {
                    field = WTMessage.getLocalizedMessage("wt.access.accessResource", "18", null);
                }
                if (!(throwable instanceof WTException))
                {
                    break;
                }
                throwable = ((WTException)throwable).getNestedThrowable();
            }

        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * On a ballot row, prints the ballot's events joined with LIST_SEPARATOR. On a row without a
     * ballot, prints the first event of the activity's first voting audit, or NO_VOTES when that
     * audit has none. An assigned activity with no audit keeps NOT_AVAILABLE.
     */
    public void activityRolePrincipalVotes(Properties properties, Locale locale, OutputStream outputstream) throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj2 == null)
            {
                field = NO_ASSIGNMENTS;
            } else
            if (getContextObj() == null)
            {
                if (getContextObj3 instanceof WfAssignedActivity)
                {
                    QueryResult votingEvents = getVotingEventsForActivity((WfAssignedActivity)getContextObj3);
                    if (votingEvents.hasMoreElements())
                    {
                        WfVotingEventAudit votingAudit = (WfVotingEventAudit)votingEvents.nextElement();
                        if (votingAudit.getEventList() == null || votingAudit.getEventList().isEmpty())
                        {
                            field = NO_VOTES;
                        } else
                        {
                            Vector events = votingAudit.getEventList().toVector();
                            if (events != null && !events.isEmpty())
                            {
                                field = events.elementAt(0).toString();
                            }
                        }
                    }
                }
            } else
            if (!(getContextObj3 instanceof WfAssignedActivity))
            {
                field = NOT_APPLICABLE;
            } else
            {
                StringBuffer stringbuffer = new StringBuffer("");
                Vector events = ((WfBallot)getContextObj()).getEventList();
                if (events.size() > 0)
                {
                    String firstEvent = (String)events.elementAt(0);
                    stringbuffer = new StringBuffer(firstEvent);
                }

                for (int i = 1; i < events.size(); i++)
                {
                    String event = (String)events.elementAt(i);
                    stringbuffer.append(LIST_SEPARATOR + event);
                }

                field = stringbuffer.toString();
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the start time with utilResource pattern 4, or NOT_APPLICABLE for templates and
     * activities that have not started.
     */
    public void activityStartTime(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
            }
            if (wfactivity == null || wfactivity.getStartTime() == null)
            {
                field = NOT_APPLICABLE;
            } else
            {
                dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                dateFormat = dateFormatRB.getString("4");
                field = WTStandardDateFormat.format(wfactivity.getStartTime(), dateFormat);
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Unstarted template rows show the display name of OPEN_NOT_RUNNING_NOT_STARTED. The state
     * text is printed through translateToHtml only, without HTML encoding.
     */
    public void activityState(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
            } else
            {
                WfTemplateObject template = (WfTemplateObject)getContextObj();
            }
            if (wfactivity != null)
            {
                field = wfactivity.getState().getDisplay(locale);
            } else
            {
                field = WfState.OPEN_NOT_RUNNING_NOT_STARTED.getDisplay(locale);
            }
        }
        finally
        {
            printwriter.println(translateToHtml(field));
            printwriter.flush();
        }
    }


    /**
     * Prints the raw suspend time value as a decimal number, and only once the activity has
     * started.
     */
    public void activitySuspendTime(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
            }
            if (wfactivity != null && wfactivity.getStartTime() != null)
            {
                field = Long.toString(wfactivity.getSuspendTime());
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints a task name only for assigned activity templates, or for activities built from one.
     * The template's task name is used as a key in the TasksRB bundle, so a key missing from that
     * bundle throws after the placeholder has been printed.
     */
    public void activityTaskName(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            boolean assignedTemplate = false;
            WfTemplateObject template = null;
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
                if (wfactivity.getTemplateReference().getObject() instanceof WfAssignedActivityTemplate)
                {
                    template = (WfTemplateObject)wfactivity.getTemplate().getObject();
                    assignedTemplate = true;
                }
            } else
            {
                template = (WfTemplateObject)getContextObj();
                if (template instanceof WfAssignedActivityTemplate)
                {
                    assignedTemplate = true;
                }
            }
            if (assignedTemplate)
            {
                field = task_rb.getString(((WfAssignedActivityTemplate)template).getTaskName());
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the display identity of the step template, whether the context is the activity or the
     * template itself.
     */
    public void activityTemplate(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfTemplateObject template = null;
            if (getContextObj() instanceof WfActivity)
            {
                template = (WfTemplateObject)((WfActivity)getContextObj()).getTemplate().getObject();
            } else
            {
                template = (WfTemplateObject)getContextObj();
            }
            field = IdentityFactory.getDisplayIdentity(template).toString();
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the display name of the step template's category, reading the template through the
     * activity for instance rows.
     */
    public void activityTemplateCategory(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfTemplateObject template = null;
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
                wfactivity = (WfActivity)getContextObj();
            else
                template = (WfTemplateObject)getContextObj();

            if (template != null)
                field = template.getCategory().getDisplay(locale);
            else
                field = ((WfTemplateObject)wfactivity.getTemplateReference().getObject()).getCategory().getDisplay(locale);
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * An activity shows its time-to-deadline timestamp formatted with pattern 4. A template shows
     * the toString of its configured time-to-deadline value. Anything else prints NOT_APPLICABLE.
     */
    public void activityTimeToDeadline(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfTemplateObject template = null;
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
                wfactivity = (WfActivity)getContextObj();
            else
                template = (WfTemplateObject)getContextObj();

            if (wfactivity != null && wfactivity.getTimeToDeadline() != null)
            {
                dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                dateFormat = dateFormatRB.getString("4");
                field = WTStandardDateFormat.format(wfactivity.getTimeToDeadline(), dateFormat);
            } else
            if (template != null && template.getTimeToDeadline() != null)
                field = template.getTimeToDeadline().toString();
            else
                field = NOT_APPLICABLE;
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the activity's time-to-start timestamp; template rows and activities without one
     * print NOT_APPLICABLE.
     */
    public void activityTimeToStart(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfActivity wfactivity = null;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
            } else
            {
                WfTemplateObject template = (WfTemplateObject)getContextObj();
            }

            if (wfactivity == null || wfactivity.getTimeToStart() == null)
            {
                field = NOT_APPLICABLE;
            } else
            {
                dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                dateFormat = dateFormatRB.getString("4");
                field = WTStandardDateFormat.format(wfactivity.getTimeToStart(), dateFormat);
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints an authenticated gateway URL that asks URLTemplateAction to run this same processor,
     * via action ProcessManager, with suffix Frame1 and the oid of the container, or of the
     * template in template mode. handleRequest then serves the Frame1 variant.
     */
    public void appletFrame1(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);

        try
        {
            Properties params = new Properties();
            params.put("suffix", "Frame1");
            if (getWfcontainer() != null)
                params.put("oid", (new ReferenceFactory()).getReferenceString(getWfcontainer()));
            else
                params.put("oid", (new ReferenceFactory()).getReferenceString(getProcessTemplate()));
            params.put("action", "ProcessManager");
            URL url = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, params);
            field = url.toString();
        }
        finally
        {
            printwriter.println(HTMLEncoder.encodeForHTMLContent(field));
            printwriter.flush();
        }
    }


    /**
     * Same URL as appletFrame1, but it requests the Frame2 variant.
     */
    public void appletFrame2(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);

        try
        {
            Properties params = new Properties();
            params.put("suffix", "Frame2");
            if (getWfcontainer() != null)
                params.put("oid", (new ReferenceFactory()).getReferenceString(getWfcontainer()));
            else
                params.put("oid", (new ReferenceFactory()).getReferenceString(getProcessTemplate()));
            params.put("action", "ProcessManager");
            URL url = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, params);
            field = url.toString();
        }
        finally
        {
            printwriter.println(HTMLEncoder.encodeForHTMLContent(field));
            printwriter.flush();
        }
    }


    /**
     * Prints the reference string of the context object, encoded, with no trailing newline, so the
     * template can embed it inline.
     */
    public void appletOid(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);

        try
        {
            field = (new ReferenceFactory()).getReferenceString((Persistable)getContextObj());
        }
        finally
        {
            printwriter.print(HTMLEncoder.encodeForHTMLContent(field));
            printwriter.flush();
        }
    }


    /**
     * Prints an applet PARAM tag carrying the context's reference string. The tag is written
     * without HTML encoding, since it is markup.
     */
    public void appletOidParameter(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);

        try
        {
            field = new String("<PARAM NAME=\"oid\" VALUE=\"" + (new ReferenceFactory()).getReferenceString((Persistable)getContextObj()) + "\">");
        }
        finally
        {
            printwriter.println(field);
            printwriter.flush();
        }
    }


    /**
     * Prints a link, labelled with the message keyed 32, to the Graphical variant of this page for
     * the same container or template.
     */
    public void appletLink(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);

        try
        {
            Properties params = new Properties();
            params.put("suffix", "Graphical");
            if (getWfcontainer() != null)
                params.put("oid", (new ReferenceFactory()).getReferenceString(getWfcontainer()));
            else
                params.put("oid", (new ReferenceFactory()).getReferenceString(getProcessTemplate()));
            params.put("action", "ProcessManager");
            URL url = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, params);
            field = HtmlUtil.createLink(url.toExternalForm(), null, (new WTMessage(RESOURCE, "32", null)).getLocalizedMessage(locale));
        }
        finally
        {
            printwriter.println(field);
            printwriter.flush();
        }
    }


    // framework method to display all activities.
    public void displayActivities(Properties properties, Locale locale, OutputStream outputstream) throws WTException
    {
        // Three phases. The first collects the running activities of the container and of every ad
        // hoc subprocess into one list ordered by start time. The second processes the activity
        // row template once per activity. The third gathers the step templates of the main process
        // and of those subprocesses that have no instance yet, and processes the unstarted row
        // template once per step. In template mode the first phase is skipped and every step
        // template is listed.
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        logger.debug("ProcessManagerProcessor.displayActivities(): starting");
        Object originalContext = getContextObj();
        try
        {
        Enumeration enumeration = null;
        // Initial capacity and growth step for the working vectors below.
        int numberOfElements = 20;
        int increment = 50;
        Vector nonAdHocList = new Vector(numberOfElements, increment); //activities sorted by start time.
        // Pending step enumerations of ad hoc subprocesses, consumed in the order found through
        // adHocEnumArrayCount.
        Vector adHocEnumArray = new Vector(numberOfElements, increment); //will hold only enumerations.
        // The subprocess containers, in the same order as adHocEnumArray. The unstarted phase
        // reads them to find each subprocess's step templates.
        Vector processArray = new Vector(numberOfElements, increment); //will hold only containers.
        boolean adHocSearchComplete = false;
        int lastActivityCount = 0;
        int currentActivityCount = 0;
        boolean processInstantiated = true;
        int adHocEnumArrayCount = 0;
        // setup the process data to work on
        if (getWfcontainer() != null) //instantiated
        {
				  // Steps of the root container; this enumeration is replaced by each queued
				  // subprocess enumeration once it runs out.
				  enumeration = WfEngineHelper.service.getProcessSteps(getWfcontainer(), null);
        }  else
        {
            processInstantiated = false;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("ProcessManagerProcessor.displayActivities(): process instantiated = " + processInstantiated);
        }

        // build list of activities starting with main process then all adhoc subprocesses.
        while (processInstantiated && !adHocSearchComplete)
        {
            // Each pass starts out assuming the walk is finished. Taking an activity or moving to
            // a queued enumeration clears the flag, so the loop ends only when the current
            // enumeration and the queue are both exhausted.
            adHocSearchComplete = true;

            // First, insert any activities into list (sorted by start time).
            if (enumeration.hasMoreElements())
            {
                adHocSearchComplete = false;
                WfActivity nextActivity = (WfActivity)enumeration.nextElement();

                // An ad hoc activity is listed itself and also queues its performer's steps.
                // Subprocesses that have no steps are not queued, and subprocesses found inside
                // queued ones are queued in turn, so nested ad hoc work is reached breadth first.
                if (nextActivity instanceof WfAdHocActivity)
                {
                    WfContainer performer = ((WfAdHocActivity)nextActivity).getPerformer();
                    if (performer != null)
                    {
												Enumeration subProcessEnumeration = WfEngineHelper.service.getProcessSteps(performer, null);
                        // don't include adhoc activities for adhoc processes with no activities
                        if (subProcessEnumeration.hasMoreElements())
                        {
                            adHocEnumArray.addElement(subProcessEnumeration);
														processArray.addElement(performer);
                        }
                    }
                }

                // Insert into list based on start times.
                boolean insertedFlag = false;
                // Insertion by start time. With the list at [9:00, 11:00], an activity started at
                // 10:00 goes to index 1. When either start time is missing, the new activity goes
                // to the end at once, so with [9:00, no start] a 10:00 activity ends up after the
                // unstarted one.
                for (int i = 0; !insertedFlag && i < nonAdHocList.size(); i++)
                {
                    WfActivity listedActivity = (WfActivity)nonAdHocList.elementAt(i);
                    // append when either start time is missing.
                    if (nextActivity.getStartTime() == null || listedActivity.getStartTime() == null)
                    {
                        insertedFlag = true;
                        nonAdHocList.addElement(nextActivity);//bottom of the list.
                        break;
                    }
                        
                    // insert before the first node that represents a later time
                    if (nextActivity.getStartTime().getTime() < listedActivity.getStartTime().getTime())
                    {
                        insertedFlag = true;
                        nonAdHocList.insertElementAt(nextActivity, i);
                        break;
                    }
                }
                // A first element, or one later than every listed start time, is appended.
                if (!insertedFlag)
                {
                    nonAdHocList.addElement(nextActivity);//bottom of the list.
                }
            }
            else if (adHocEnumArray.size() > adHocEnumArrayCount)
            {
                // Get next enumeration to append to end of list.
                enumeration = (Enumeration)adHocEnumArray.elementAt(adHocEnumArrayCount);
								// Moves the queue cursor past the enumeration just taken, so each
								// subprocess is walked exactly once.
								adHocEnumArrayCount++;
                adHocSearchComplete = false;
            }
        } 

        // Display activities in list
        HTMLTemplate currentTemplate = getActivityInfoTemplate();
        // The cached row template is re-initialized with the page's language preferences before
        // use.
        currentTemplate.init(getTemplatePreferences());

        for (int i = 0; processInstantiated && i < nonAdHocList.size(); i++)
        {
            // Each activity becomes the context while the row is processed, which is what makes
            // the activity* callbacks inside that row describe it.
            setContextObj(nonAdHocList.elementAt(i));

            currentTemplate.process(getTemplateOutputStream(), this);
        }


        // Get template enumerations for activities not yet started ... 
        // 1st: template for main process
        // 2nd: enumerations for any adhoc subprocesses

        Enumeration taskEnumeration = null;
        Vector containerList = new Vector(numberOfElements, increment);
        Vector taskList = new Vector(numberOfElements, increment);
        Vector taskEnumArray = new Vector(numberOfElements, increment);
        int taskListIndex = 0;

        //prime the container list with the root container.
        if (logger.isDebugEnabled())
        {
            logger.debug("ProcessManagerProcessor.displayActivities(): loading non-instantiated activities for "
                + (getProcessTemplate() != null ? getProcessTemplate().getClass().getName() : "null"));
        }
        // A container template supplies its steps directly. Any other template is treated as a
        // proxy and its target template is used.
        if (getProcessTemplate() instanceof WfContainerTemplate)
        {
            taskEnumeration = WfDefinerHelper.service.getStepTemplates((WfContainerTemplate)getProcessTemplate(), null);
        } else
        {
            taskEnumeration = WfDefinerHelper.service.getStepTemplates
                                  (((WfProxyTemplate)getProcessTemplate()).getTargetTemplate(), null);
        }

       taskEnumArray.addElement(taskEnumeration);
       containerList.addElement(getWfcontainer());
      

       while (taskEnumeration.hasMoreElements())
        {
            WfTemplateObject tempObj = (WfTemplateObject)taskEnumeration.nextElement();
            // In instance mode, a step whose node was never created in the root container is
            // unstarted; in template mode, every step is listed.
            if (!processInstantiated || null == getInstantiatedNode(getWfcontainer(), tempObj))
            {
                taskList.addElement(tempObj);
            }
        } 

        // Continue to get adhoc subprocess activities.
        while (processArray.size() > taskListIndex)
        {


            // For each subprocess found in the first phase, its own template's steps are checked
            // against that subprocess, not against the root container.
            taskEnumeration = WfDefinerHelper.service.getStepTemplates(
                                                          (WfContainerTemplate)((WfContainer)processArray.
                                                          elementAt(taskListIndex)).getTemplate().getObject(), null);

            //save adhoc process container for node instantiation check
            WfContainer adhocContainer = (WfContainer)processArray.elementAt(taskListIndex++);

            while (taskEnumeration.hasMoreElements())
            {
                WfTemplateObject tempObj = (WfTemplateObject)taskEnumeration.nextElement();
                if (!processInstantiated || null == getInstantiatedNode(adhocContainer, tempObj))
                {
                    taskList.addElement(tempObj);
                }
            }
        }

        // now, use template enumeration list to display non-started activities.

        currentTemplate = getUnstartedActivityInfoTemplate();
        currentTemplate.init(getTemplatePreferences());
        for (int i = 0; i < taskList.size(); i++)
        {
            // Unstarted rows get the step template as context, which is how the activity*
            // callbacks know to print template values or NOT_APPLICABLE.
            setContextObj((WfTemplateObject)taskList.elementAt(i));
            currentTemplate.process(getTemplateOutputStream(), this);
        }
        printwriter.flush();
        }
       finally
        {
            // The caller's context is restored even when processing throws, so the outer template
            // continues with the object it had.
            setContextObj(originalContext);
            printwriter.flush();
        }

        logger.debug("ProcessManagerProcessor.displayActivities(): completed");
    }


    // framework method to display the roles of an activity.
    public void displayActivityRoles(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        // Processes the role row template once per ballot of each assignment of the assigned
        // activity in the context. An assignment with no ballots gets one row, and an activity
        // with no assignments gets a single empty row. All three context slots are saved first and
        // restored in finally.
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        int ballotCount = 0;
        int assignCount = 0;
        boolean emptyFlag = true;
        boolean templateProcessed = false;

        logger.debug("ProcessManagerProcessor.displayActivityRoles(): starting");
        Object originalContext = getContextObj();
        Object originalContext2 = getContextObj2;
        Object originalContext3 = getContextObj3;
        // All three slots are cleared so that no callback sees a ballot or an assignment left over
        // from an enclosing row.
        setContextObj(null);
        getContextObj2 = null;
        getContextObj3 = null;

        try
        {
            Enumeration assignments = null;
            Enumeration ballots = null;

            // Slot 3 holds the activity itself; the role callbacks print NOT_APPLICABLE when it is
            // not a WfAssignedActivity.
            getContextObj3 = originalContext;
            if (originalContext instanceof WfAssignedActivity)
            {
                logger.debug("ProcessManagerProcessor.displayActivityRoles(): getting assignments");
                // Only assigned activities have assignments. For any other context, assignments
                // stays null and the loop below never runs.
                assignments = ((WfAssignedActivity)originalContext).getAssignments();
            }
        
            if (logger.isDebugEnabled())
            {
                logger.debug("ProcessManagerProcessor.displayActivityRoles(): assignmentList.hasMoreElements() = "
                             + (assignments != null ? Boolean.valueOf(assignments.hasMoreElements()).toString() : "null"));
            }

            // now, roll through values and display.
            HTMLTemplate currentTemplate = getActivityRoleInfoTemplate();
            currentTemplate.init(getTemplatePreferences());
            for (; assignments != null && assignments.hasMoreElements(); assignCount++)
            {
                getContextObj2 = (WfAssignment)assignments.nextElement();//get single assignment object
                // The ballot flag and the ballot context are reset for each assignment, so a
                // ballot from the previous assignment never leaks into this one.
                emptyFlag = true;
                setContextObj(null);
                ballots = ((WfAssignment)getContextObj2).checkBallotStatus().elements();

                if (logger.isDebugEnabled())
                {
                    logger.debug("ProcessManagerProcessor.displayActivityRoles(): ballotList.hasMoreElements() = "
                                 + (ballots != null ? Boolean.valueOf(ballots.hasMoreElements()).toString()
                                 : "null"));
                }
                // Each ballot becomes the context, so activityRolePrincipal and
                // activityRolePrincipalVotes describe that voter.
                for (; ballots != null && ballots.hasMoreElements(); ballotCount++)
                {
                    setContextObj((WfBallot)ballots.nextElement());
                    emptyFlag = false;
                    templateProcessed = true;
                    currentTemplate.process(getTemplateOutputStream(), this);
                }

                // An assignment without ballots still gets one row, with a null context, which the
                // role callbacks treat as the no-vote case.
                if (emptyFlag)
                {
                    templateProcessed = true;
                    currentTemplate.process(getTemplateOutputStream(), this);
                }
               
            }
              

            // With no assignments at all, one row is processed with slot 2 null, so the role
            // callbacks print NO_ASSIGNMENTS.
            if (!templateProcessed)
            {
                currentTemplate.process(getTemplateOutputStream(), this);
            }
            printwriter.flush();
        }
        finally
        {
            setContextObj(originalContext);
            getContextObj2 = originalContext2;
            getContextObj3 = originalContext3;
            printwriter.flush();
        }
    }


    // framework method to display process info.
    public void displayProcess(Properties properties, Locale locale, OutputStream outputstream)
           throws WTException
    {
        // Processes the ProcessManagerProcessInfo template once, with the container, or the
        // template in template mode, as context, so the process* callbacks inside describe the
        // whole process.
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        if (logger.isDebugEnabled())
        {
            logger.debug("ProcessManagerProcessor.displayProcess(): process instantiated = " + (getWfcontainer() != null));
        }

        Object originalContext = getContextObj();
        try
        {
            if (getWfcontainer() != null)
            {
                setContextObj(getWfcontainer());
            } else
            {
                setContextObj(getProcessTemplate());
            }

            // A fresh template is built on every call instead of a cached one, and it is
            // initialized with the page's preferences.
            HTMLTemplate processTemplateInfo = new HTMLTemplate(TemplateName.getWindchill("workflow/ProcessManagerProcessInfo"));
            processTemplateInfo.init(getTemplatePreferences());
            processTemplateInfo.process(getTemplateOutputStream(), this);
        }
        finally
        {
            setContextObj(originalContext);
            printwriter.flush();
        }
    }


    // framework method to display process roles.
    public void displayRoles(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        // Processes the ProcessManagerRoleInfo template once per role of the process; a block
        // reads the roles of its parent process. Template mode and a process without roles get one
        // row with a null context, which processRoleName and processRolePrincipals print as
        // NOT_APPLICABLE.
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        logger.debug("ProcessManagerProcessor.displayRoles(): starting");
        Object originalContext = getContextObj();
        try
        {
            Enumeration roles = null;

            if (getWfcontainer() != null)
            {
                if (getWfcontainer() instanceof WfProcess)
                {
                    roles = ((WfProcess)getWfcontainer()).getRoles();
                } else
                {
                    roles = ((WfBlock)getWfcontainer()).getParentProcess().getRoles();
                }
            }
            HTMLTemplate roleTemplate = new HTMLTemplate(TemplateName.getWindchill("workflow/ProcessManagerRoleInfo"));
            roleTemplate.init(getTemplatePreferences());
            if (roles != null && roles.hasMoreElements())
            {
                for (int i = 0; roles != null && roles.hasMoreElements(); i++)
                {
                    setContextObj((Role)roles.nextElement());
                    roleTemplate.process(getTemplateOutputStream(), this);
                }

            } else
            {
                setContextObj(null);
                roleTemplate.process(getTemplateOutputStream(), this);
            }
        } catch (WTRuntimeException wtruntimeexception)
        {
            // Lookup failures are logged at debug level and not rethrown, so the rest of the page
            // still renders; the loop only walks down the nested cause chain.
            logger.debug("", wtruntimeexception);
            Throwable throwable = wtruntimeexception.getNestedThrowable();
            while (throwable instanceof WTException)
            {
                throwable = ((WTException)throwable).getNestedThrowable();
            }

        } catch (NullPointerException nullpointerexception)
        {
            // A NullPointerException is logged as an error and swallowed in the same way.
            logger.error("", nullpointerexception);
        }
        finally
        {
            setContextObj(originalContext);
            printwriter.flush();
        }
    }


    // framework method to display context data (variables).
    public void displayVariables(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        // Processes the ProcessManagerVariableInfo template once per context variable of the step
        // or process template. The owner goes into slot 2 for the variable callbacks. If nothing
        // qualifies, one row is processed with both slots null, so each column prints
        // NOT_APPLICABLE.
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        boolean variableShown = false;

        logger.debug("ProcessManagerProcessor.displayVariables(): starting");
        Object originalContext = getContextObj();
        Object originalContext2 = getContextObj2;
        try
        {
            if (logger.isDebugEnabled())
            {
            logger.debug("ProcessManagerProcessor.displayVariables(): original context = "
                        + (originalContext != null ? originalContext.getClass().getName() : originalContext));
            logger.debug("ProcessManagerProcessor.displayVariables(): second context = "
                        + (getContextObj2 != null ? getContextObj2.getClass().getName() : getContextObj2));
            }
            WfTemplateObject templateObject = null;
            // The variable list comes from the activity's template, from the template itself on
            // unstarted rows, and from the process template when the context is the page's
            // container or anything else.
            if (originalContext instanceof WfActivity)
            {
                templateObject = (WfTemplateObject)((WfActivity)originalContext).getTemplate().getObject();
            } else
            if (originalContext instanceof WfTemplateObject)
            {
                templateObject = (WfTemplateObject)originalContext;
            } else
            {
                templateObject = getProcessTemplate();
            }
            WfVariableInfo variableList[] = templateObject.getContextSignature().getVariableList();
            // Slot 2 records which object owns the variables: variableValue needs an execution
            // object there, and the copied-from and copied-to callbacks read mappings from it.
            getContextObj2 = originalContext;
            HTMLTemplate variableTemplate = new HTMLTemplate(TemplateName.getWindchill("workflow/ProcessManagerVariableInfo"));
            variableTemplate.init(getTemplatePreferences());
            for (int i = 0; i < Array.getLength(variableList); i++)
            {
                WfVariableInfo variableInfo = variableList[i];
                // The built-in variables self and primaryBusinessObject are never shown, and a
                // block template shows none at all. Hidden variables appear only for site,
                // organization or workflow administrators. Because the single & does not
                // short-circuit, the administrator checks still run for a hidden variable when the
                // context is a block template.
                if (!variableInfo.getName().equals("self") && !variableInfo
                    .getName().equals("primaryBusinessObject") && (!(originalContext instanceof WfBlockTemplate) & (variableInfo.isVisible() 
                    || isSiteAdmin() || isOrgAdmin() || isWorkFlowAdmin())))
                {
                    setContextObj(variableInfo);
                    variableTemplate.process(getTemplateOutputStream(), this);
                    variableShown = true;
                }
            }

            if (!variableShown)
            {
                setContextObj(null);
                getContextObj2 = null;
                variableTemplate.process(getTemplateOutputStream(), this);
            }
        }
        finally
        {
            setContextObj(originalContext);
            getContextObj2 = originalContext2;
            printwriter.flush();
        }
    }


    /**
     * Prints a link to the search action with a fixed set of search parameters. The attribute
     * string passed to createLink starts with target="_parent", closes the tag with ">", and
     * carries an IMG tag whose alt text is the encoded message keyed 103. The link text is empty.
     */
    public void listAllProcessesLink(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);
        Properties params = new Properties();

        try
        {
            params.put("pick", "42");
            params.put("submit", "Search");
            params.put("action", "DoSearch");
            params.put("name", "");
            URL url = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, params);
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("");
            stringbuffer.append(">");
            stringbuffer.append("<IMG SRC=\"");
            stringbuffer.append(CODEBASE);
            stringbuffer.append("/");
            stringbuffer.append(LIST_ALL_PROCESSES_GIF);
            stringbuffer.append("\" border=\"0\" alt=\"");
            stringbuffer.append(HTMLEncoder.encodeForHTMLContent((new WTMessage(WORKLIST_RESOURCE, "103", null)).getLocalizedMessage(locale)));
            stringbuffer.append("\"");
            field = HtmlUtil.createLink(url.toExternalForm(), "target=\"_parent\"" + stringbuffer.toString(), "");
        }
        finally
        {
            printwriter.println(field);
            printwriter.flush();
        }
    }


    /**
     * Lists the notebook content of the container. In template mode it prints NOT_APPLICABLE and
     * still calls localListContent with the template as context, and that call returns without
     * output unless the template is a ContentHolder.
     */
    public void listContent(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException, IllegalAccessException, PropertyVetoException, InvocationTargetException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        Object originalContext = getContextObj();

        try
        {
            if (getWfcontainer() != null)
            {
                setContextObj(getWfcontainer());
            } else
            {
                setContextObj(getProcessTemplate());
                printwriter.println(translateToHtml(NOT_APPLICABLE));
            }
            localListContent(properties, locale, outputstream);
        }
        finally
        {
            setContextObj(originalContext);
            printwriter.flush();
        }
    }


    /**
     * Collects every bookmark and imported bookmark reachable from the object's notebooks,
     * descending through folders. The result is returned under the keys bookmarks and
     * importedbookmarks, which localListContent reads back.
     */
    @SuppressWarnings("unchecked")
    private Hashtable<String, ArrayList> getContentHash(WTObject obj) throws WTException
    {
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        ArrayList<ImportedBookmark> importedBookmarks = new ArrayList<ImportedBookmark>();
        for (Enumeration notebooks = NotebookHelper.service.getNotebooks(obj); notebooks.hasMoreElements();)
        {
            Object notebookObj = notebooks.nextElement();
            if (notebookObj instanceof Notebook)
            {
                Notebook notebook = (Notebook)notebookObj;
                // The loop does its work in the update clause: each child of the notebook is
                // sorted into the two lists, and folders are recursed into.
                for (Enumeration children = NotebookHelper.service.getChildren(notebook); children
                    .hasMoreElements(); getFilledContentVectors(children.nextElement(), bookmarks, importedBookmarks));
            }
        }
        Hashtable<String, ArrayList> contentLists = new Hashtable<String, ArrayList>();
        contentLists.put("bookmarks", bookmarks);
        contentLists.put("importedbookmarks", importedBookmarks);
        return contentLists;
    }


    /**
     * Recurses into a folder through getFilledContentVectors. The two methods call each other, so
     * folders of any depth are flattened into the two lists.
     */
    private void getFilledContentList(Object obj, ArrayList<Bookmark> bookmarks, ArrayList<ImportedBookmark> importedBookmarks) throws WTException
    {
        if (obj instanceof NotebookFolder)
        {
            for (Object child : ((NotebookFolder)obj).getChildren())
            {
                getFilledContentVectors(child, bookmarks, importedBookmarks);
            }
        }
    }


    /**
     * ImportedBookmark is tested before Bookmark, so an object that matches both types goes only
     * into the imported list. Objects of any other type are ignored.
     */
    private void getFilledContentVectors(Object obj, ArrayList<Bookmark> bookmarks, ArrayList<ImportedBookmark> importedBookmarks) throws WTException
    {
        if (obj instanceof NotebookFolder)
        {
            getFilledContentList(obj, bookmarks, importedBookmarks);
        } else if (obj instanceof ImportedBookmark)
        {
            importedBookmarks.add((ImportedBookmark)obj);
        } else if (obj instanceof Bookmark)
        {
            bookmarks.add((Bookmark)obj);
        }
    }


    /**
     * Writes up to two HTML tables, one for file content reached through imported bookmarks and
     * one for plain bookmarks. It prints nothing when the context is not a ContentHolder or has no
     * bookmarks of either kind.
     */
    @SuppressWarnings("unchecked")
    private void localListContent(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException,
            PropertyVetoException,
            InvocationTargetException,
            IllegalAccessException
    {
        Object contextObj = getContextObj();
        if (!(contextObj instanceof ContentHolder))
        {
            return;
        }

        // get secondary content
        ContentHolder contentholder = null;
        Hashtable contentLists = getContentHash((WTObject)contextObj);

        // combine imported bookmarks and bookmarks into one Vector.
        Vector contentItems = new Vector();
        // Imported bookmarks come first, then plain bookmarks, and the rows keep that order inside
        // each table.
        contentItems.addAll((Collection)contentLists.get("importedbookmarks"));
        contentItems.addAll((Collection)contentLists.get("bookmarks"));

        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        if (contentItems.isEmpty())
        {
            return;
        }
        int applicationFlag = 0;
        int bookmarkFlag = 0;
        // The buffers are presized at 1024 characters per item; StringBuffer grows past that if
        // needed.
        int capacity = contentItems.size() * 1024;
        StringBuffer applicationTable = new StringBuffer(capacity).append(appDataTableHeading(locale)); 
        StringBuffer bookmarkTable = new StringBuffer(capacity).append(urlTableHeading(locale)); 
        String rowColor = getWCColor("t1-bg-evenrow");
        String rowAttributes = "BGCOLOR=\"" + rowColor + "\"";
        String aggregateAction = "ListAggregateContents";
        for (Enumeration enumeration = contentItems.elements(); enumeration.hasMoreElements();)
        {
            Object item = enumeration.nextElement();
            String iconEntry = null;
            // An imported bookmark is replaced by the first content item of its holder whose role
            // is not in SECONDARY_EXCLUDE. The branches below then build the row from that item,
            // and contentholder stays set for it.
            if (item instanceof ImportedBookmark)
            {
                contentholder = ContentHelper.service.getContents((ContentHolder)item);

                Vector contentList = ContentHelper.getContentListExcludeRoles(contentholder,SECONDARY_EXCLUDE);
                if( (contentList!=null) && (contentList.size()>0) )
                {
                    item = contentList.get(0);
                }
                iconEntry = getObjectIconImgTag((ContentItem)item, rowColor, contentholder, getState());
            }
            // Items that produced no icon get a non-breaking space, so the icon column still lines
            // up.
            if (iconEntry == null)
            {
                iconEntry = "&nbsp;";
            }
            iconEntry = HtmlUtil.addTableEntry(rowAttributes + " WIDTH=3% VALIGN=TOP", iconEntry);
            // Aggregate rows show the aggregate's display identity, the content resource label
            // keyed 38 as the format, and an empty cell spanning the last three columns.
            if (item instanceof Aggregate)
            {
                Aggregate aggregate = (Aggregate)item;
                applicationFlag = 1;
                String nameEntry = aggregate.getDisplayIdentity().getLocalizedMessage(locale);
                nameEntry = HtmlUtil.addTableEntry(rowAttributes, nameEntry);
                String formatEntry = WTMessage.getLocalizedMessage("wt.content.contentResource", "38", null, locale);
                formatEntry = HtmlUtil.addTableEntry(rowAttributes, formatEntry);
                String spacerEntry = "";
                spacerEntry = HtmlUtil.addTableEntry(rowAttributes + " COLSPAN=3", spacerEntry);
                int rowLength = iconEntry.length() + nameEntry.length() + formatEntry.length() + spacerEntry.length();
                StringBuffer rowBuffer = new StringBuffer(rowLength);
                rowBuffer.append(iconEntry).append(nameEntry).append(formatEntry).append(spacerEntry);
                applicationTable.append(HtmlUtil.addTableRow("", rowBuffer.toString()));
                continue;
            }
            if (item instanceof ApplicationData)
            {
                ApplicationData applicationdata = (ApplicationData)item;
                applicationFlag = 1;
                String fileName = applicationdata.getFileName();
                // Long names are cut to maxLENGTH characters plus the content message keyed 59.
                // With the default of 40, a 55-character name keeps its first 40 characters.
                if (fileName.length() > maxLENGTH)
                    fileName = fileName.substring(0, maxLENGTH) + WTMessage.getLocalizedMessage("wt.content.contentResource", "59", null, locale);
           
		        // The view URL is built against the holder fetched for the current imported
		        // bookmark.
		        String ldURL = applicationdata.getViewContentURL(contentholder).toString();
	
                String linkEntry = HtmlUtil.createLink(ldURL, null, fileName);
                linkEntry = HtmlUtil.addTableEntry(rowAttributes, linkEntry);
                String formatEntry = DataFormat.getLocalizedFormatName(applicationdata.getFormat().getFormatName(), locale);
                formatEntry = HtmlUtil.addTableEntry(rowAttributes, formatEntry);
                String sizeEntry = getFileSize(applicationdata);
                sizeEntry = HtmlUtil.addTableEntry(rowAttributes + " ALIGN=RIGHT", sizeEntry);
                String dateEntry = formatDate(3, PersistenceHelper.getModifyStamp(applicationdata), locale);
                dateEntry = HtmlUtil.addTableEntry(rowAttributes, dateEntry);
                WTPrincipalReference wtprincipalreference = applicationdata.getCreatedBy();
                String displayName = null;
                String email = null;
                // The creator column shows a mailto link when both a display name and an email
                // exist, the bare name when only the name exists, and a non-breaking space
                // otherwise.
                if (wtprincipalreference != null)
                {
                    email = wtprincipalreference.getEMail();
                    displayName = wtprincipalreference.getDisplayName();
                }
                String creatorEntry;
                if (displayName != null)
                {
                    if (email != null)
                    {
                        String mailto = "mailto:" + email;
                        creatorEntry = HtmlUtil.createLink(mailto, null, displayName);
                    } else
                    {
                        creatorEntry = displayName;
                    }
                } else
                {
                    creatorEntry = "&nbsp;";
                }
                creatorEntry = HtmlUtil.addTableEntry(rowAttributes, creatorEntry);

                int rowLength = iconEntry.length() + linkEntry.length() + formatEntry.length() + sizeEntry.length() + dateEntry.length() + creatorEntry.length();
                StringBuffer stringbuffer = new StringBuffer(rowLength);
                stringbuffer.append(iconEntry).append(linkEntry).append(formatEntry).append(sizeEntry).append(dateEntry).append(creatorEntry);
                applicationTable.append(HtmlUtil.addTableRow("", stringbuffer.toString()));
                continue;
            }
            // A bookmark row shows its URL, encoded and wrapped at maxLENGTH by
            // createPreformattedLink, and its encoded description, or a non-breaking space when it
            // has none.
            if (item instanceof Bookmark)
            {
                bookmarkFlag = 1;
                Bookmark bookmark = (Bookmark)item;
                String url = bookmark.getUrl().toString();
                if (url == null)
                {
                    url = "&nbsp;";
                } else
                {
                    url = HTMLEncoder.encodeForHTMLContent(url);
                }
                String urlEntry = HtmlUtil.addTableEntry(rowAttributes + " VALIGN=TOP", HtmlUtil.createPreformattedLink(url, null, url, maxLENGTH));
                String description = bookmark.getDescription();
                if (description == null)
                {
                    description = "&nbsp;";
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("No description for content " + url);
                    }
                } else
                {
                    description = HTMLEncoder.encodeForHTMLContent(description);
                }
                String descriptionEntry = HtmlUtil.addTableEntry(rowAttributes + " VALIGN=TOP", description);
                int rowLength = iconEntry.length() + urlEntry.length() + descriptionEntry.length();
                StringBuffer rowBuffer = new StringBuffer(rowLength);
                rowBuffer.append(iconEntry).append(urlEntry).append(descriptionEntry);
                bookmarkTable.append(HtmlUtil.addTableRow("", rowBuffer.toString()));
            }
        }

        // Each table is printed only if at least one row of its kind was added, so a page with
        // only plain bookmarks shows no file table.
        if (applicationFlag != 0)
        {
            printwriter.print("<P><BR>");
            printwriter.println(HtmlUtil.createTable("", applicationTable.toString()));
        }
        if (bookmarkFlag != 0)
        {
            printwriter.print("<P><BR>");
            printwriter.println(HtmlUtil.createTable("", bookmarkTable.toString()));
        }
        printwriter.flush();
    }


    /**
     * ROUND_UP rounds away from zero at two decimals, so 1500 bytes, which is 1.46484375 KB,
     * becomes 1.47, and 1.231 becomes 1.24.
     */
    private float roundToTwoDecimals(float f)
    {
        BigDecimal bigdecimal = new BigDecimal(f);
        return bigdecimal.setScale(2, BigDecimal.ROUND_UP).floatValue();
    }


    /**
     * Header row for the file table. The file name heading spans two columns so that it also
     * covers the icon column the rows start with.
     */
    private String appDataTableHeading(Locale locale)
    {
        String bgColor = getWCColor("t1-bg-col-head");
        String fontColor = getWCColor("t1-f-col-head");
        String fileNameHeading = HtmlUtil.addTableHeading("bgcolor=\"" + bgColor + "\" COLSPAN=2 ALIGN=LEFT", "<FONT COLOR=\"" + fontColor + "\"><B>" + getDisplayName(ApplicationData.class, "fileName", locale));
        String formatHeading = HtmlUtil.addTableHeading("bgcolor=\"" + bgColor + "\" ALIGN=LEFT", "<FONT COLOR=\"" + fontColor + "\"><B>" + getDisplayName(ApplicationData.class, "format", locale));
        String fileSizeHeading = HtmlUtil.addTableHeading("bgcolor=\"" + bgColor + "\" ALIGN=RIGHT", "<FONT COLOR=\"" + fontColor + "\"><B>" + getDisplayName(ApplicationData.class, "fileSize", locale));
        String modifiedHeading = HtmlUtil.addTableHeading("bgcolor=\"" + bgColor + "\" ALIGN=LEFT", "<FONT COLOR=\"" + fontColor + "\"><B>" + getDisplayName(WTObject.class, "modifyTimestamp", locale));
        String modifierHeading = HtmlUtil.addTableHeading("bgcolor=\"" + bgColor + "\" ALIGN=LEFT", "<FONT COLOR=\"" + fontColor + "\"><B>" + getDisplayName(RevisionControlled.class, "modifier", locale));
        int length = fileNameHeading.length() + formatHeading.length() + fileSizeHeading.length() + modifiedHeading.length() + modifierHeading.length();
        StringBuffer stringbuffer = new StringBuffer(length);
        stringbuffer.append(fileNameHeading).append(formatHeading).append(fileSizeHeading).append(modifiedHeading).append(modifierHeading);
        return HtmlUtil.addTableRow("", stringbuffer.toString());
    }


    /**
     * Header row for the bookmark table; the location heading spans the icon and URL columns.
     */
    private String urlTableHeading(Locale locale)
    {
        String bgColor = getWCColor("t1-bg-col-head");
        String fontColor = getWCColor("t1-f-col-head");
        String locationHeading = HtmlUtil.addTableHeading("bgcolor=\"" + bgColor + "\" COLSPAN=2 ALIGN=LEFT", "<FONT COLOR=\"" + fontColor + "\"><B>" + getDisplayName(URLData.class, "urlLocation", locale));
        String descriptionHeading = HtmlUtil.addTableHeading("bgcolor=\"" + bgColor + "\" ALIGN=LEFT", "<FONT COLOR=\"" + fontColor + "\"><B>" + getDisplayName(URLData.class, "description", locale));
        return HtmlUtil.addTableRow("", locationHeading + descriptionHeading);
    }


    /**
     * Converts bytes to kilobytes rounded up to two decimals, then appends the unit text keyed 17
     * in the WTContext locale. If that key is missing, the bare number is returned.
     */
    private String getFileSize(ApplicationData applicationdata)
    {
        String sizeText = Float.toString(roundToTwoDecimals((float)applicationdata.getFileSize() / 1024F));
        try
        {
            ResourceBundle resourcebundle = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
            if (resourcebundle != null)
            {
                sizeText = sizeText + " " + resourcebundle.getString("17");
            }
        }
        catch (MissingResourceException _ex) { }
        return sizeText;
    }


	/**
	 * Shortest form: forwards with the no-shared glyph constants and a null container.
	 */
	private static String getObjectIconImgTag(WTObject wtobject, String color,
                                        ContentHolder contentholder, HTTPState httpstate)
			                          throws WTException, PropertyVetoException,
			                                 InvocationTargetException, IllegalAccessException
	{
        return getObjectIconImgTag(wtobject, color, contentholder, httpstate, IconDelegate.NO_SHARED_FROM_GLYPH, IconDelegate.NO_SHARED_TO_GLYPH, null);
	}


	/**
	 * Forwards to the full form with the no-shared glyph constants, a null container and
	 * forceFullyQualified false.
	 */
	private static String getObjectIconImgTag(WTObject wtobject, String color, ContentHolder contentholder,
                                        HTTPState httpstate, String sharedFrom, String sharedTo, WTContainer container )
			                          throws WTException, PropertyVetoException,
			                                 InvocationTargetException, IllegalAccessException
    {
        return getObjectIconImgTag (wtobject, color, contentholder, httpstate, IconDelegate.NO_SHARED_FROM_GLYPH, IconDelegate.NO_SHARED_TO_GLYPH, null, false);
    }


	/**
	 * Builds the icon markup for a content row. When the object supports drag and drop, the micro
	 * applet is enabled and a current HTTP request exists, it emits an applet tag followed by a
	 * generic instance icon. Otherwise, or if building the applet tag throws, it emits an IMG tag
	 * titled with the object's type plus its glyph tags.
	 */
	private static String getObjectIconImgTag(WTObject wtobject, String color, ContentHolder contentholder,
                                        HTTPState httpstate, String sharedFrom, String sharedTo, WTContainer container, boolean forceFullyQualified)
			                          throws WTException, PropertyVetoException,
			                                 InvocationTargetException, IllegalAccessException
        {

        if (logger.isDebugEnabled ())
        {
           logger.debug("\nEntered BasicTemplateProcessor.getObjectIconImgTag(WTObject,String,ContentHolder,HTTPState,String,String,WTContainer,boolean)");
           logger.debug("--- object = "+IdentityFactory.getDisplayIdentifier(wtobject).getLocalizedMessage(Locale.ENGLISH));
           logger.debug("--- sharedTo = "+sharedTo+"; sharedFrom = "+sharedFrom);
           if ( container != null )
               logger.debug("--- currentContextContainer = "+container.getDisplayIdentity());
           else
               logger.debug("--- currentContextContainer = null");
           logger.debug("--- forceFullyQualified = "+forceFullyQualified);
        }
		String bgColor = color;
        boolean useDndApplet = DnDMicroAppletUtil.isDndObject(wtobject) && isDndMicroAppletEnabled()
                               && HTTPServer.getHTTPRequest() != null;

		// A null row color falls back to the configured dndAppletDefaultBGColor.
		if(bgColor == null) bgColor = getWCColor("dndAppletDefaultBGColor");

        IconSelector iconSelector = getIconSelector(wtobject, httpstate, sharedFrom, sharedTo, container);
        String iconUrl     = getIconResource(iconSelector, forceFullyQualified);

        Vector glyphTags = getObjectIconGlyphs(iconSelector, useDndApplet);


		int failed = 0;
       	String iconTag = "";

		if (useDndApplet)
        {
			String glyphTag;
            // Glyph
			try
            {
                // Only the first glyph, prefixed with CODEBASE, is handed to the applet.
                glyphTag = glyphTags.size() > 0 ?
                               CODEBASE + '/' + glyphTags.elementAt(0) : null;

                iconTag = DnDMicroAppletUtil.makeAppletTag(wtobject, CODEBASE, iconUrl,
												    glyphTag, bgColor, contentholder);
			}
			catch (Exception exception)
            {
				failed = 1;
				glyphTags = null;
                if (logger.isDebugEnabled()) {
                    logger.debug("BasicTemplateProcessor.getObjectIconImg(): could not construct drag-and-drop applet tag.  Using non-drag-and-drop icon.");
				}
			}
            // The generic instance icon is appended only when an applet tag was actually produced.
            if (iconTag.length() > 0)
            {
                iconTag += getGenericInstanceIconImgTag(wtobject);
            }
        }

       	if (!useDndApplet || (failed != 0))
        {
            String iconlabel = getObjectType(wtobject);
            StringBuffer buffer = new StringBuffer();

            // Without an icon URL the method returns an empty string, and the caller's
            // non-breaking-space fallback does not apply, because "" is not null.
            if (iconUrl != null)
            {
                buffer.append("<IMG BORDER=0 SRC=\"");
                buffer.append(iconUrl);
                buffer.append("\" alt=\"");
                buffer.append(iconlabel);
                buffer.append("\" title=\"");
                buffer.append(iconlabel);
                buffer.append("\">");

                buffer.append(getGlyphTagsNoDnD(wtobject, glyphTags, forceFullyQualified));
                iconTag = buffer.toString();
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Exit BasicTemplateProcessor.getObjectIconImgTag(WTObject,String,ContentHolder,HTTPState,String,String,WTContainer,boolean)");
        }

		return iconTag;
	}


    /**
     * Returns the object's display type localized to the session locale, falls back to its raw
     * type when no locale can be read, and returns "" for a null object.
     */
    private static String getObjectType(WTObject wtobject)
    {
        String typeName = "";
        Locale loc = null;
        if (wtobject != null)
        {
            try
            {
                loc = SessionHelper.getLocale();
            }
            catch (WTException _ex) { }
            if (loc != null)
            {
                typeName = wtobject.getDisplayType().getLocalizedMessage(loc);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Cannot localize tool tip for object icon: cannot retrieve locale from session");
                }
                typeName = wtobject.getType();
            }
        }
        return typeName;
    }


    /**
     * Like listAllProcessesLink, but it adds a state parameter holding the localized display name
     * of OPEN_RUNNING, and the image alt text is the message keyed 102.
     */
    public void listRunningProcessesLink(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);
        Properties params = new Properties();

        try
        {
            params.put("pick", "42");
            params.put("state", WfState.toWfState(WfState.OPEN_RUNNING.toString()).getDisplay(locale));
            params.put("submit", "Search");
            params.put("action", "DoSearch");
            URL url = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, params);
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("");
            stringbuffer.append(">");
            stringbuffer.append("<IMG SRC=\"");
            stringbuffer.append(CODEBASE);
            stringbuffer.append("/");
            stringbuffer.append(LIST_RUNNING_PROCESSES_GIF);
            stringbuffer.append("\" border=\"0\" alt=\"");
            stringbuffer.append(HTMLEncoder.encodeForHTMLContent((new WTMessage(WORKLIST_RESOURCE, "102", null)).getLocalizedMessage(locale)));
            stringbuffer.append("\"");
            field = HtmlUtil.createLink(url.toExternalForm(), "target=\"_parent\"" + stringbuffer.toString(), "");
        }
        finally
        {
            printwriter.println(field);
            printwriter.flush();
        }
    }


    /**
     * Prints an image link to the LocalSearch action; its alt text is the encoded message keyed
     * 27, in the request locale.
     */
    public void localSearch(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);
        Properties params = new Properties();

        try
        {
            params.put("query", "42");
            params.put("action", "LocalSearch");
            URL url = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, params);
            StringBuffer stringbuffer = new StringBuffer(64);
            stringbuffer.append("target=\"_parent\">");
            stringbuffer.append("<IMG SRC=\"");
            stringbuffer.append(CODEBASE);
            stringbuffer.append('/');
            stringbuffer.append(LOCALSEARCH_GIF);
            stringbuffer.append("\" border=\"0\" alt=\"");
            stringbuffer.append(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(RESOURCE, "27", null, locale)));
            stringbuffer.append('"');
            field = HtmlUtil.createLink(url.toExternalForm(), stringbuffer.toString(), "");
        }
        finally
        {
            printwriter.println(field);
            printwriter.flush();
        }
    }


    /**
     * Builds the TITLE element from the message keyed 5, with the container name, or the template
     * name in template mode, as its argument. The name is encoded before the markup is added, and
     * the markup itself is printed raw.
     */
    public void pageTitle(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);

        try
        {
            if (getWfcontainer() != null)
            {
                field = HTMLEncoder.encodeForHTMLContent(
                        WTMessage.getLocalizedMessage(RESOURCE, "5", 
                        new Object[] {getWfcontainer().getName() }, locale));
            } else
            {
                field = HTMLEncoder.encodeForHTMLContent(
                        WTMessage.getLocalizedMessage(RESOURCE, "5", 
                        new Object[] {getProcessTemplate().getName()}, locale));
            }

            StringBuffer stringbuffer = new StringBuffer(64);
            stringbuffer.append("<TITLE> ").append(field).append(" </TITLE>");
            field = stringbuffer.toString();
        }
        finally
        {
            printwriter.println(field);
            printwriter.flush();
        }
    }


    /**
     * For a container, prints a link to the primary business object stored in its process data. It
     * then runs the getObjProp method of StateProcessorService with that object temporarily set as
     * the context. A template prints NOT_APPLICABLE, and any other context prints nothing.
     */
    public void primaryBusinessObject(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);

        try
        {
            WfContainer wfcontainer = null;
            if (getContextObj() instanceof WfContainer)
            {
                wfcontainer = (WfContainer)getContextObj();
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                logger.debug("ProcessManagerProcessor.primaryBusinessObject(): no primary business object on a workflow template");
                printwriter.println(NOT_APPLICABLE);
            }
            if (wfcontainer != null)
            {
                ProcessData processdata = wfcontainer.getContext();
                if (processdata != null && processdata.getValue("primaryBusinessObject") != null)
                {
                    WTObject businessObject = (WTObject)processdata.getValue("primaryBusinessObject");
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("ProcessManagerProcessor.primaryBusinessObject(): primary business object = "
                                     + businessObject.getClass().getName());
                    }
                    printwriter.println(new String(WfHtmlFormat.createObjectLink(businessObject, null, locale)) + "<BR>");
                    printwriter.flush();
                    // The context is swapped to the business object only for the delegated service
                    // call, and set back right after it.
                    WTObject originalContext = (WTObject)getContextObj();
                    setContextObj(businessObject);
                    Properties params = new Properties();
                    params.put("service", "wt.lifecycle.StateProcessorService");
                    params.put("method", "getObjProp");
                    useProcessorService(params, locale, outputstream);
                    setContextObj(originalContext);
                } else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("ProcessManagerProcessor.primaryBusinessObject(): lProcessData = " + processdata);
                        if (processdata != null)
                        {
                            logger.debug("ProcessManagerProcessor.primaryBusinessObject(): primary business object = "
                                         + processdata.getValue("primaryBusinessObject"));
                        }
                    }
                    printwriter.println(NOT_APPLICABLE);
                }
            }
        } catch (WTRuntimeException _ex)
        {
            printwriter.println(NOT_AVAILABLE);
        } finally
        {
            printwriter.flush();
        }
    }


    /**
     * Same output as listContent; it exists so templates can call it under this name.
     */
    public void processContent(Properties properties, Locale locale, OutputStream outputstream)
           throws WTException, IllegalAccessException, PropertyVetoException, InvocationTargetException
    {
        listContent(properties, locale, outputstream);
    }


    /**
     * Prints NOT_APPLICABLE unless the context is a container with a creator. In that case it
     * prints the email link of the creator of the page's stored container, not of the context
     * object.
     */
    public void processCreator(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfContainer wfcontainer = getWfcontainer();
            if (!(getContextObj() instanceof WfContainer) || ((WfContainer)getContextObj()).getCreator() == null)
                field = NOT_APPLICABLE;
            else
                field = getPrincipalEmailLink(wfcontainer.getCreator(), null);
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the container deadline with pattern 4 once the container has started and has a
     * deadline. Templates and everything else print NOT_APPLICABLE.
     */
    public void processDeadlineTime(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof WfContainer)
            {
                WfContainer wfcontainer = (WfContainer)getContextObj();
                if (wfcontainer.getStartTime() == null || wfcontainer.getDeadline() == null)
                {
                    field = NOT_APPLICABLE;
                } else
                {
                    dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                    dateFormat = dateFormatRB.getString("4");
                    field = WTStandardDateFormat.format(wfcontainer.getDeadline(), dateFormat);
                }
            } else
            {
                field = NOT_APPLICABLE;
            }
        } finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the description of a container or template. Any other context leaves NOT_AVAILABLE as
     * the printed text.
     */
    public void processDescription(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof WfContainer)
            {
                field = ((WfContainer)getContextObj()).getDescription();
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                field = ((WfTemplateObject)getContextObj()).getDescription();
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the container's end time with pattern 4; it needs a start time as well.
     */
    public void processEndTime(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof WfContainer)
            {
                WfContainer wfcontainer = (WfContainer)getContextObj();
                if (wfcontainer.getStartTime() == null || wfcontainer.getEndTime() == null)
                {
                    field = NOT_APPLICABLE;
                } else
                {
                    dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                    dateFormat = dateFormatRB.getString("4");
                    field = WTStandardDateFormat.format(wfcontainer.getEndTime(), dateFormat);
                }
            } else
            {
                field = NOT_APPLICABLE;
            }
        } finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Private and never yields data: it always prints NOT_APPLICABLE.
     */
    private void processHistory(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            field = NOT_APPLICABLE;
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * A container shows the instructions value from its process data. A template shows the default
     * value of its instructions variable, or NOT_APPLICABLE when it has none. Either value must be
     * a String, or the cast fails and the placeholder is printed.
     */
    public void processInstructions(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof WfContainer)
            {
                field = (String)((WfContainer)getContextObj()).getContext().getValue("instructions");
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                WfVariableInfo wfvariableinfo = ((WfTemplateObject)getContextObj()).getContextSignature().getVariableInfo("instructions");
                if (wfvariableinfo != null)
                {
                    field = (String)wfvariableinfo.getDefaultValue();
                } else
                {
                    field = NOT_APPLICABLE;
                }
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints an anchor and then the process name. The anchor repeats the template id on both sides
     * of the underscore. The name is read from the stored container, or from the process template
     * in template mode, rather than from the context object.
     */
    public void processName(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;
        String s = NOT_APPLICABLE;
        WfContainer wfcontainer = null;
        WfTemplateObject template = null;

        try
        {
            if (getContextObj() instanceof WfContainer)
            {
                wfcontainer = (WfContainer)getContextObj();
                template = (WfTemplateObject)wfcontainer.getTemplate().getObject();
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                template = (WfTemplateObject)getContextObj();
            }
            String templateId = template.getPersistInfo().getObjectIdentifier().toString();
            String anchor = new String("<A name=\"" + ProcessManagerProcessor.convertToHTMLAnchor(templateId + "_" + templateId) + "\"></A>");
            if (wfcontainer != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("ProcessManagerProcessor.processName():   ======   Process Name (instance):  "
                                 + wfcontainer.getName() + "   ======");
                    logger.debug("ProcessManagerProcessor.processName():   process id = <"
                                 + new String(new ReferenceFactory().getReferenceString(wfcontainer)) + ">");
                    logger.debug("ProcessManagerProcessor.processName():   template id = <"
                                 + new String(new ReferenceFactory().getReferenceString(template)) + ">");
                }
                field = getWfcontainer().getName();
            } else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("ProcessManagerProcessor.processName():   ======   Process Name (non-instan.):  "
                                 + template.getName() + "   ======");
                    logger.debug("ProcessManagerProcessor.processName():   process id = null");
                    logger.debug("ProcessManagerProcessor.processName():   template id = <"
                                 + new String(new ReferenceFactory().getReferenceString(template)) + ">");
                }
                field = getProcessTemplate().getName();
            }
            printwriter.print(anchor);
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Same priority mapping as activityPriority, applied to a container: 1 to 4 map to labels 59
     * to 62 and any other value to 63, followed by the number in parentheses.
     */
    public void processPriority(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;
        String s = NOT_APPLICABLE;

        try
        {
            if (getContextObj() instanceof WfContainer)
            {
                String priority = Long.toString(((WfContainer)getContextObj()).getPriority());
                String priorityLabel;
                if (priority.equals("1"))
                    priorityLabel = (new WTMessage(WORKLIST_RESOURCE, "59", null)).getLocalizedMessage(locale);
                else
                if (priority.equals("2"))
                    priorityLabel = (new WTMessage(WORKLIST_RESOURCE, "60", null)).getLocalizedMessage(locale);
                else
                if (priority.equals("3"))
                    priorityLabel = (new WTMessage(WORKLIST_RESOURCE, "61", null)).getLocalizedMessage(locale);
                else
                if (priority.equals("4"))
                    priorityLabel = (new WTMessage(WORKLIST_RESOURCE, "62", null)).getLocalizedMessage(locale);
                else
                    priorityLabel = (new WTMessage(WORKLIST_RESOURCE, "63", null)).getLocalizedMessage(locale);
                field = priorityLabel + " (" + priority + ")";
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * A process that has a team prints the team link through processTeamLink and returns without
     * printing anything itself. Otherwise it prints a link to the process's project when its
     * reference resolves to a Project, and NOT_APPLICABLE in every other case.
     */
    public void processProjectLink(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;
        boolean projectFound = false;
        getWfcontainer();
        Project project = null;
        Object contextObj = getContextObj();
        WfProcess wfprocess = null;
        if (contextObj instanceof WfProcess)
        {
            wfprocess = (WfProcess)contextObj;
            if (wfprocess.getTeamId() != null)
            {
                processTeamLink(properties, locale, outputstream);
                return;
            }
        }
        try
        {
            if (wfprocess != null && wfprocess.getProjectRef() != null)
            {
                try
                {
                    if (wfprocess.getProjectRef().getObject() instanceof Project)
                    {
                        project = (Project)wfprocess.getProjectRef().getObject();
                        field = ((Project)wfprocess.getProjectRef().getObject()).getName();
                        projectFound = true;
                    }
                }
                catch (WTRuntimeException _ex) { }
            }
            if (projectFound)
                field = WfHtmlFormat.createObjectLink(project, null, locale);
            else
                field = NOT_APPLICABLE;
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the display identity of the process's project reference, or NOT_APPLICABLE when there
     * is none or it is not a Project. A runtime failure while resolving it leaves NOT_AVAILABLE.
     */
    public void processProjectName(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof WfProcess)
            {
                WfContainer wfcontainer = (WfContainer)getContextObj();
                if (((WfProcess)wfcontainer).getProjectRef() != null)
                {
                    try
                    {
                        if (((WfProcess)wfcontainer).getProjectRef().getObject() instanceof Project)
                        {
                            field = ((Project)((WfProcess)wfcontainer).getProjectRef().getObject()).getName();
                            field = IdentityFactory.getDisplayIdentity(((WfProcess)wfcontainer).getProjectRef()).toString();
                        } else
                        {
                            field = NOT_APPLICABLE;
                        }
                    }
                    catch (WTRuntimeException _ex) { }
                } else
                {
                    field = NOT_APPLICABLE;
                }
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints a link to the process's team when its team reference resolves; otherwise it prints
     * NOT_APPLICABLE, also for non-process contexts.
     */
    public void processTeamLink(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            boolean teamFound = false;
            getWfcontainer();
            Team team = null;
            if (getContextObj() instanceof WfProcess)
            {
                TeamReference teamreference = ((WfProcess)getContextObj()).getTeamId();
                if (teamreference != null)
                {
                    try
                    {
                        team = (Team)teamreference.getObject();
                        if (team != null)
                        {
                            field = team.getName();
                            teamFound = true;
                        }
                    }
                    catch (WTRuntimeException _ex) { }
                }
            }
            if (teamFound)
                field = WfHtmlFormat.createObjectLink(team, null, locale);
            else
                field = NOT_APPLICABLE;
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the display identity of the process's team reference. A runtime failure while
     * resolving it leaves NOT_AVAILABLE, and a non-process context prints NOT_APPLICABLE.
     */
    public void processTeamName(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof WfProcess)
            {
                WfContainer wfcontainer = (WfContainer)getContextObj();
                try
                {
                    TeamReference teamreference = ((WfProcess)wfcontainer).getTeamId();
                    field = ((Team)teamreference.getObject()).getName();
                    field = IdentityFactory.getDisplayIdentity(teamreference).toString();
                }
                catch (WTRuntimeException _ex) { }
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Role row callback: prints the role's display name, or NOT_APPLICABLE on the empty row that
     * displayRoles emits when there are no roles.
     */
    public void processRoleName(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof Role)
            {
                field = new String(((Role)getContextObj()).getDisplay(locale));
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * For a role row, prints the email links of the principals the process maps to that role,
     * written back to back without a separator. A block uses its parent process's mapping. No
     * principals, or template mode, prints NOT_APPLICABLE, and a runtime failure prints
     * NOT_AVAILABLE.
     */
    public void processRolePrincipals(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_APPLICABLE;
        WTPrincipal wtprincipal = null;
        StringBuffer stringbuffer = null;
        try
        {
            field = NOT_APPLICABLE;
            if (getContextObj() instanceof Role)
            {
                // get role/principal(s) map from current process
                Enumeration principals = null;
                WfContainer wfcontainer = getWfcontainer();
                if (wfcontainer instanceof WfProcess)
                {
                    principals = ((WfProcess)getWfcontainer()).getPrincipals((Role)getContextObj());
                } else
                if (wfcontainer instanceof WfBlock)
                {
                    principals = ((WfBlock)getWfcontainer()).getParentProcess().getPrincipals((Role)getContextObj());
                }
                if (principals != null && principals.hasMoreElements())
                {
                    WTPrincipalReference firstReference = (WTPrincipalReference)principals.nextElement();
                    if (firstReference != null)
                    {
                        wtprincipal = (WTPrincipal)firstReference.getObject();
                    }
                    if (wtprincipal != null)
                    {
                        stringbuffer = new StringBuffer("");
                        stringbuffer.append(getPrincipalEmailLink(wtprincipal, null));
                    }
                    while (principals.hasMoreElements())
                    {
                        WTPrincipalReference nextReference = (WTPrincipalReference)principals.nextElement();
                        if (nextReference != null)
                        {
                            wtprincipal = (WTPrincipal)nextReference.getObject();
                        }
                        if (wtprincipal != null)
                        {
                            stringbuffer.append(getPrincipalEmailLink(wtprincipal, null));
                        }
                    }
                }
                if (stringbuffer != null && stringbuffer.length() > 0)
                {
                    field = stringbuffer.toString();
                } else
                {
                    field = NOT_APPLICABLE;
                }
            }
        } catch (WTRuntimeException wtruntimeexception)
        {
            logger.debug("", wtruntimeexception);
            field = NOT_AVAILABLE;
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Unlike the other date callbacks, this one formats with the request locale and the time zone
     * from TimeZoneHelper, so the start time follows the user's zone setting.
     */
    public void processStartTime(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof WfContainer)
            {
                WfContainer wfcontainer = (WfContainer)getContextObj();
                if (wfcontainer.getStartTime() != null)
                {
                    dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                    dateFormat = dateFormatRB.getString("4");
                    TimeZone timezone = TimeZoneHelper.getTimeZone();
                    field = WTStandardDateFormat.format(wfcontainer.getStartTime(), dateFormat, locale, timezone);
                } else
                {
                    field = NOT_APPLICABLE;
                }
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Containers show their state's display name, templates show OPEN_NOT_RUNNING_NOT_STARTED, and
     * other contexts keep NOT_AVAILABLE.
     */
    public void processState(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof WfContainer)
            {
                field = new String(((WfContainer)getContextObj()).getState().getDisplay(locale));
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                field = new String(WfState.OPEN_NOT_RUNNING_NOT_STARTED.getDisplay(locale));
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the container's raw suspend time value once it has started.
     */
    public void processSuspendTime(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() instanceof WfContainer)
            {
                WfContainer wfcontainer = (WfContainer)getContextObj();
                if (wfcontainer.getStartTime() != null)
                {
                    field = Long.toString(wfcontainer.getSuspendTime());
                } else
                {
                    field = NOT_APPLICABLE;
                }
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the template category's display name. A container contributes its template, and other
     * contexts print NOT_APPLICABLE.
     */
    public void processTemplateCategory(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfTemplateObject template = null;
            if (getContextObj() instanceof WfContainer)
            {
                template = (WfTemplateObject)((WfContainer)getContextObj()).getTemplate().getObject();
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                template = (WfTemplateObject)getContextObj();
            }
            if (template != null)
            {
                field = template.getCategory().getDisplay(locale);
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the create stamp of the template's persist info with pattern 4, for a container's
     * template or a template context.
     */
    public void processTemplateCreationTime(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfTemplateObject template = null;
            if (getContextObj() instanceof WfContainer)
            {
                template = (WfTemplateObject)((WfContainer)getContextObj()).getTemplate().getObject();
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                template = (WfTemplateObject)getContextObj();
            }
            if (template != null)
            {
                dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                dateFormat = dateFormatRB.getString("4");
                field = WTStandardDateFormat.format(template.getPersistInfo().getCreateStamp(), dateFormat);
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the template's own description; for a container, that is its template's description
     * rather than the instance's.
     */
    public void processTemplateDescription(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfTemplateObject template = null;
            if (getContextObj() instanceof WfContainer)
            {
                template = (WfTemplateObject)((WfContainer)getContextObj()).getTemplate().getObject();
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                template = (WfTemplateObject)getContextObj();
            }
            if (template != null)
            {
                field = template.getDescription();
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Private and never yields data: it always prints NOT_APPLICABLE.
     */
    private void processTemplateIteration(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            field = NOT_APPLICABLE;
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the modify stamp of the template's persist info with pattern 4, resolved as in
     * processTemplateCreationTime.
     */
    public void processTemplateModificationTime(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfTemplateObject template = null;
            if (getContextObj() instanceof WfContainer)
            {
                template = (WfTemplateObject)((WfContainer)getContextObj()).getTemplate().getObject();
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                template = (WfTemplateObject)getContextObj();
            }
            if (template != null)
            {
                dateFormatRB = ResourceBundle.getBundle("wt.util.utilResource", locale);
                dateFormat = dateFormatRB.getString("4");
                field = WTStandardDateFormat.format(template.getPersistInfo().getModifyStamp(), dateFormat);
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    private void processTemplateLink(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);

        try
        {
            WfTemplateObject template = null;
            if (getContextObj() instanceof WfContainer)
            {
                template = (WfTemplateObject)((WfContainer)getContextObj()).getTemplate().getObject();
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                template = (WfTemplateObject)getContextObj();
            }
            Properties params = new Properties();
            params.put("action", "InitiateWorkflow");
            params.put("oid", (new ReferenceFactory()).getReferenceString(template));
            URL url = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, params);
            String templateName = translateToHtml(getProcessTemplate().getName());
            field = translateToHtml(NOT_APPLICABLE);
        }
        finally
        {
            printwriter.println(HTMLEncoder.encodeForHTMLContent(field));
            printwriter.flush();
        }
    }


    /**
     * Prints the template name, taken from the container's template when the context is an
     * instance.
     */
    public void processTemplateName(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfTemplateObject template = null;
            if (getContextObj() instanceof WfContainer)
            {
                template = (WfTemplateObject)((WfContainer)getContextObj()).getTemplate().getObject();
            } else
            if (getContextObj() instanceof WfTemplateObject)
            {
                template = (WfTemplateObject)getContextObj();
            }
            if (template != null)
            {
                field = template.getName();
            } else
            {
                field = NOT_APPLICABLE;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Looks up the report template named Overdue Running Processes by exact name. If it exists,
     * prints an image link to run it, with the message keyed 28 as both alt and title; if not,
     * prints the translated NOT_AVAILABLE.
     */
    @SuppressWarnings("deprecation")
    public void reportAllProcessesBehindScheduleLink(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);
        Properties params = new Properties();

        try
        {
            QuerySpec qs = new QuerySpec(ReportTemplate.class);
            qs.appendWhere(new SearchCondition(ReportTemplate.class, "name", "=", "Overdue Running Processes"));
            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements())
            {
                ReportTemplate reporttemplate = (ReportTemplate)qr.nextElement();
                URL url = ReportTemplateHelper.getExecuteReportURL(params, reporttemplate);
                StringBuffer stringbuffer = new StringBuffer(64);
                stringbuffer.append("target=\"_parent\">").append("<IMG SRC=").append("\"").append(CODEBASE);
                stringbuffer.append("/").append(REPORT_PROCESSES_GIF).append("\"");
                stringbuffer.append(" border=\"0\" alt=\"");
                stringbuffer.append(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(RESOURCE, "28", null, locale)));
                stringbuffer.append("\"");
                stringbuffer.append(" title=\"");
                stringbuffer.append(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(RESOURCE, "28", null, locale)));
                stringbuffer.append("\"");
                field = HtmlUtil.createLink(url.toExternalForm(), stringbuffer.toString(), "");
            }
        }
        finally
        {
            printwriter.println(field);
            printwriter.flush();
        }
    }


    /**
     * Same as the link above, but for the report named Processes Initiated by Current User, with
     * the message keyed 29.
     */
    @SuppressWarnings("deprecation")
    public void reportAllProcessesInitiatedByMeLink(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);
        Properties params = new Properties();

        try
        {
            QuerySpec qs = new QuerySpec(ReportTemplate.class);
            qs.appendWhere(new SearchCondition(ReportTemplate.class, "name", "=",
                "Processes Initiated by Current User"));
            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements())
            {
                ReportTemplate reporttemplate = (ReportTemplate)qr.nextElement();
                URL url = ReportTemplateHelper.getExecuteReportURL(params, reporttemplate);
                StringBuffer stringbuffer = new StringBuffer(64);
                stringbuffer.append("target=\"_parent\">").append("<IMG SRC=").append("\"").append(CODEBASE);
                stringbuffer.append("/").append(REPORT_PROCESSES_GIF).append("\"");
                stringbuffer.append(" border=\"0\" alt=\"");
                stringbuffer.append(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(RESOURCE, "29", null, locale)));
                stringbuffer.append("\"");
                stringbuffer.append(" title=\"");
                stringbuffer.append(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(RESOURCE, "29", null, locale)));
                stringbuffer.append("\"");
                field = HtmlUtil.createLink(url.toExternalForm(), stringbuffer.toString(), "");
            }
        }
        finally
        {
            printwriter.println(field);
            printwriter.flush();
        }
    }


    /**
     * Variable row callback: prints the source name mapped into this variable. The input variable
     * map comes from the activity in slot 2, or from the process-step link of a step template. Any
     * missing piece ends in NO_VALUE_EXISTS.
     */
    public void variableCopiedFrom(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            String variableName = null;
            WfVariableMap variableMap = null;
            String source = null;
            if (getContextObj() != null)
            {
                variableName = ((WfVariableInfo)getContextObj()).getName();
            } else
            {
                field = NOT_APPLICABLE;
            }
            if (getContextObj2 instanceof WfActivity)
            {
                variableMap = ((WfActivity)getContextObj2).getInputVariableMap();
            } else
            if (getContextObj2 instanceof WfTemplateObject)
            {
                WfTemplateObject template = getProcessTemplate();
                if (template != null)
                {
                    if (template instanceof WfProcessTemplate)
                    {
                        WfProcessTemplate wfprocesstemplate = (WfProcessTemplate)getProcessTemplate();
                    } else
                    if (template instanceof WfProxyTemplate)
                    {
                        WfContainerTemplate wfcontainertemplate = ((WfProxyTemplate)getProcessTemplate()).getTargetTemplate();
                    }
                }
                WfTemplateObject stepTemplate = (WfTemplateObject)getContextObj2;
                // For template rows, the mapping belongs to the link between the process and the
                // step template, not to the step template itself.
                variableMap = WfDefinerHelper.service.getProcessStepTemplateLink(stepTemplate).getInputVariableMap();
            } else
            {
                field = NO_VALUE_EXISTS;
            }
            if (variableMap != null)
            {
                source = variableMap.getSource(variableName);
            } else
            {
                logger.debug("ProcessManagerProcessor.variableCopiedFrom(): Variable map is null");
                field = NO_VALUE_EXISTS;
            }
            // This last check decides the output: whatever an earlier branch assigned, a null
            // source means NO_VALUE_EXISTS.
            if (source != null)
            {
                field = source;
            } else
            {
                logger.debug("ProcessManagerProcessor.variableCopiedFrom(): Variable names are null");
                field = NO_VALUE_EXISTS;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the destination names the variable is copied to after the step, using the output map
     * of the activity or of the step template's process link. Blocks and robot activities,
     * instance or template, and pages whose template is neither a process nor a proxy template
     * print NOT_APPLICABLE.
     */
    public void variableCopiedTo(Properties properties, Locale locale, OutputStream outputstream)
           throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            String variableName = null;
            WfVariableMap variableMap = null;
            String destinations[] = null;
            if (getContextObj() != null)
            {
                variableName = ((WfVariableInfo)getContextObj()).getName();
            }
            if (!(getContextObj2 instanceof WfBlock) && !(getContextObj2 instanceof WfBlockTemplate) && !(
                getContextObj2 instanceof WfRobotActivity) && !(getContextObj2 instanceof WfRobotActivityTemplate) && ((getProcessTemplate() instanceof
                WfProcessTemplate) || (getProcessTemplate() instanceof WfProxyTemplate)))
            {
                if (getContextObj2 instanceof WfActivity)
                {
                    variableMap = ((WfActivity)getContextObj2).getOutputVariableMap();
                } else
                if (getContextObj2 instanceof WfProcess)
                {
                    field = NO_VALUE_EXISTS;
                } else
                if ((getContextObj2 instanceof WfAssignedActivityTemplate) || (getContextObj2 instanceof WfTemplateObject))
                {
                    if (getProcessTemplate() instanceof WfProcessTemplate)
                    {
                        WfProcessTemplate wfprocesstemplate = (WfProcessTemplate)getProcessTemplate();
                    } else
                    {
                        WfContainerTemplate wfcontainertemplate = ((WfProxyTemplate)getProcessTemplate()).getTargetTemplate();
                    }
                    WfTemplateObject template = (WfTemplateObject)getContextObj2;
                    variableMap = WfDefinerHelper.service.getProcessStepTemplateLink(template).getOutputVariableMap();
                } else
                if (getContextObj() == null)
                {
                    field = NOT_APPLICABLE;
                } else
                {
                    field = NO_VALUE_EXISTS;
                }
            } else
            {
                field = NOT_APPLICABLE;
            }
            if (variableMap != null)
            {
                destinations = variableMap.getDestinations(variableName);
            } else
            {
                logger.debug("ProcessManagerProcessor.variableCopiedTo(): Variable map is null");
                field = NO_VALUE_EXISTS;
            }
            // Destinations are joined with LIST_SEPARATOR. For example, ["a", "b", "c"] becomes
            // "a" LIST_SEPARATOR "b" LIST_SEPARATOR "c". With no destinations, the printed text is
            // NO_VALUE_EXISTS, whatever the branches above set.
            if (destinations != null && destinations.length > 0)
            {
                field = destinations[0];
                for (int i = 1; i < Array.getLength(destinations); i++)
                {
                    field = field + LIST_SEPARATOR + destinations[i];
                }

            } else
            {
                logger.debug("ProcessManagerProcessor.variableCopiedTo(): Variable names are null");
                field = NO_VALUE_EXISTS;
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the toString of the variable's default value, or NO_VALUE_EXISTS when it has none.
     * The empty variable row prints NOT_APPLICABLE.
     */
    public void variableDefaultValue(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() == null)
            {
                field = NOT_APPLICABLE;
            } else
            if (((WfVariableInfo)getContextObj()).getDefaultValue() != null)
            {
                field = ((WfVariableInfo)getContextObj()).getDefaultValue().toString();
            } else
            {
                field = NO_VALUE_EXISTS;
            }
        }
        catch (WTRuntimeException _ex)
        {
            field = NOT_AVAILABLE;
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * The four variableIs* callbacks share one shape: NOT_APPLICABLE on the empty row, otherwise a
     * yes or no message (keys 14 and 15 here). The message is encoded first and then only
     * translated when printed.
     */
    public void variableIsMutable(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() == null)
            {
                field = NOT_APPLICABLE;
            } else
            if (((WfVariableInfo)getContextObj()).isMutable())
            {
                WTMessage yesMessage = new WTMessage(RESOURCE, "14", null);
                field = HTMLEncoder.encodeForHTMLContent(yesMessage.getLocalizedMessage(locale));
            } else
            {
                WTMessage noMessage = new WTMessage(RESOURCE, "15", null);
                field = HTMLEncoder.encodeForHTMLContent(noMessage.getLocalizedMessage(locale));
            }
        }
        finally
        {
            printwriter.println(translateToHtml(field));
            printwriter.flush();
        }
    }


    /**
     * Required flag, with the message keyed 16 for yes and 17 for no.
     */
    public void variableIsRequired(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() == null)
            {
                field = NOT_APPLICABLE;
            } else
            if (((WfVariableInfo)getContextObj()).isRequired())
            {
                WTMessage yesMessage = new WTMessage(RESOURCE, "16", null);
                field = HTMLEncoder.encodeForHTMLContent(yesMessage.getLocalizedMessage(locale));
            } else
            {
                WTMessage noMessage = new WTMessage(RESOURCE, "17", null);
                field = HTMLEncoder.encodeForHTMLContent(noMessage.getLocalizedMessage(locale));
            }
        }
        finally
        {
            printwriter.println(translateToHtml(field));
            printwriter.flush();
        }
    }


    /**
     * Resettable flag, with the message keyed 18 for yes and 19 for no.
     */
    public void variableIsResettable(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() == null)
            {
                field = NOT_APPLICABLE;
            } else
            if (((WfVariableInfo)getContextObj()).isResetable())
            {
                WTMessage yesMessage = new WTMessage(RESOURCE, "18", null);
                field = HTMLEncoder.encodeForHTMLContent(yesMessage.getLocalizedMessage(locale));
            } else
            {
                WTMessage noMessage = new WTMessage(RESOURCE, "19", null);
                field = HTMLEncoder.encodeForHTMLContent(noMessage.getLocalizedMessage(locale));
            }
        }
        finally
        {
            printwriter.println(translateToHtml(field));
            printwriter.flush();
        }
    }


    /**
     * Visibility flag, with the message keyed 20 for yes and 21 for no. Hidden variables reach
     * this row only for administrators, as filtered in displayVariables.
     */
    public void variableIsVisible(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() == null)
            {
                field = NOT_APPLICABLE;
            } else
            if (((WfVariableInfo)getContextObj()).isVisible())
            {
                WTMessage yesMessage = new WTMessage(RESOURCE, "20", null);
                field = HTMLEncoder.encodeForHTMLContent(yesMessage.getLocalizedMessage(locale));
            } else
            {
                WTMessage noMessage = new WTMessage(RESOURCE, "21", null);
                field = HTMLEncoder.encodeForHTMLContent(noMessage.getLocalizedMessage(locale));
            }
        }
        finally
        {
            printwriter.println(translateToHtml(field));
            printwriter.flush();
        }
    }


    /**
     * Prints the variable's internal name, or NOT_APPLICABLE on the empty variable row.
     */
    public void variableName(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("ProcessManagerProcessor.variableName():   ======   Variable Name:  "
                             + (getContextObj() != null ? ((WfVariableInfo)getContextObj()).getName() : null) +
                             "   ======");
                logger.debug("ProcessManagerProcessor.variableName():   original context = "
                             + (getContextObj() != null ? getContextObj().getClass().getName() : getContextObj()));
                logger.debug("ProcessManagerProcessor.variableName():   second   context = " +
                             (getContextObj2 != null ? getContextObj2.getClass().getName() : getContextObj2));
            }
            if (getContextObj() == null)
            {
                field = NOT_APPLICABLE;
            } else
            {
                field = ((WfVariableInfo)getContextObj()).getName();
            }
        }
        finally
        {
            printwriter.println(translateToHtml(HTMLEncoder.encodeForHTMLContent(field)));
            printwriter.flush();
        }
    }


    /**
     * Prints the variable's display name localized to the request locale, encoded before
     * translation.
     */
    public void variableDisplayName(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() == null)
            {
                field = NOT_APPLICABLE;
            } else
            {
                field = HTMLEncoder.encodeForHTMLContent(((WfVariableInfo)getContextObj()).getDisplayName(locale));
            }
        }
        finally
        {
            printwriter.println(translateToHtml(field));
            printwriter.flush();
        }
    }


    /**
     * Prints the toString of the variable's class, encoded, or NOT_APPLICABLE on the empty row.
     */
    public void variableType(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            if (getContextObj() == null)
            {
                field = NOT_APPLICABLE;
            } else
            {
                field = HTMLEncoder.encodeForHTMLContent(((WfVariableInfo)getContextObj()).getVariableClass().toString());
            }
        }
        finally
        {
            printwriter.println(translateToHtml(field));
            printwriter.flush();
        }
    }


    /**
     * Prints the variable's current value from the process data of the execution object in slot 2.
     * Principals become email links, other persistent objects become object links, timestamps are
     * shifted by the context time zone offset, and anything else uses toString. Template rows and
     * unset values print NOT_APPLICABLE or NO_VALUE_EXISTS.
     */
    public void variableValue(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        String variableName = null;
        ProcessData processdata = null;
        WfExecutionObject wfexecutionobject = null;

        try
        {
            if (getContextObj2 instanceof WfExecutionObject)
            {
                wfexecutionobject = (WfExecutionObject)getContextObj2;
                processdata = wfexecutionobject.getContext();
                variableName = ((WfVariableInfo)getContextObj()).getName();
            } else
            if (getContextObj() == null)
            {
                field = NOT_APPLICABLE;
            } else
            {
                field = NOT_APPLICABLE;
            }
            // A template owner leaves processdata null, which lands here and prints
            // NO_VALUE_EXISTS, replacing the NOT_APPLICABLE set above.
            if (processdata == null || processdata.getValue(variableName) == null)
            {
                field = NO_VALUE_EXISTS;
            } else
            {
                Object value = processdata.getValue(variableName);
                if (value == null)
                {
                    field = "&nbsp;";
                } else
                if (value instanceof WTObject)
                {
                    if (value instanceof WTPrincipal)
                    {
                        WTPrincipal wtprincipal = (WTPrincipal)value;
                        field = getPrincipalEmailLink(wtprincipal,null);
                    } else
                    {
                        field = WfHtmlFormat.createObjectLink((WTObject)value, null, locale);
                    }
                } else
                if (value instanceof Timestamp)
                {
                    // Same shift as activityDeadlineTime: the zone offset at that instant is
                    // added. The value then prints in Timestamp.toString form, not with a
                    // localized pattern.
                    long l = ((Timestamp)value).getTime(); 
                    long offset = WTContext.getContext().getTimeZone().getOffset(l);
                    Timestamp ldate = new Timestamp(l+offset);
                    field = translateToHtml(ldate.toString());
                } else
                {
                    field = value.toString();
                    field = translateToHtml(field);
                }
            }
        } catch (ObjectNoLongerExistsException _ex)
        {
            field = NOT_AVAILABLE;
        } catch (WTRuntimeException _ex)
        {
            field = NOT_AVAILABLE;
        }
        finally
        {
            printwriter.println(HTMLEncoder.encodeForHTMLContent(field));
            printwriter.flush();
        }
    }


    /**
     * Prints an image link to the fully qualified list-assignments address built by
     * NetmarketsHref. The alt and title texts are rb string 186, so they are in the class-load
     * locale. If that address is not a valid URL, the error is logged and the translated
     * NOT_AVAILABLE is printed.
     */
    public void worklistLink(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = translateToHtml(NOT_AVAILABLE);

        try
        {
            Properties params = new Properties();
            params.put("action", "WfWorkList");
						NetmarketsHref href =
								new NetmarketsHref( NetmarketsType.work, NetmarketsCommand.listAssignments, (WTReference) null );
						href.setFullyQualified( true );
						String urlStr = href.getHref();
						URL url = new URL( urlStr );
            StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append(">");
                stringbuffer.append("<IMG SRC=\"");
                stringbuffer.append(CODEBASE);
                stringbuffer.append("/");
                stringbuffer.append(WORKLIST_GIF);
                stringbuffer.append("\" border=\"0\" alt=\"");
                stringbuffer.append(HTMLEncoder.encodeForHTMLContent(rb.getString("186")));
                stringbuffer.append("\"");
                stringbuffer.append(" title=\"");
                stringbuffer.append(HTMLEncoder.encodeForHTMLContent(rb.getString("186")));
                stringbuffer.append("\"");

            field = HtmlUtil.createLink(url.toExternalForm(), "target=\"_parent\"" + stringbuffer.toString(), "");
        } catch (MalformedURLException _ex)
        {
            logger.error("", _ex);
        }
        finally
        {
            printwriter.println(field);
            printwriter.flush();
        }
    }


    /**
     * Prints the activity's trip count as a decimal string, encoded before translation.
     */
    public void activityTripCount(Properties properties, Locale locale, OutputStream outputstream)
            throws WTException
    {
        PrintWriter printwriter = getPrintWriter(outputstream, locale);
        field = NOT_AVAILABLE;

        try
        {
            WfActivity wfactivity = null;
            int i = 0;
            if (getContextObj() instanceof WfActivity)
            {
                wfactivity = (WfActivity)getContextObj();
            }
            field = HTMLEncoder.encodeForHTMLContent((Integer.valueOf(wfactivity.getTripCount())).toString());
        }
        finally
        {
            printwriter.println(translateToHtml(field));
            printwriter.flush();
        }
    }


    /**
     * Lazily creates the activity row template and keeps it; callers must still call init before
     * processing it.
     */
    HTMLTemplate getActivityInfoTemplate()
    {
        if (activityInfoTemplate == null)
        {
            activityInfoTemplate = 
                new HTMLTemplate(TemplateName.getWindchill("workflow/ProcessManagerActivityInfo"));
        }
        return activityInfoTemplate;
    }


    /**
     * Lazily creates the role row template used by displayActivityRoles.
     */
    HTMLTemplate getActivityRoleInfoTemplate()
    {
        if (activityRoleInfoTemplate == null)
        {
            activityRoleInfoTemplate = 
                new HTMLTemplate(TemplateName.getWindchill("workflow/ProcessManagerActivityRoleInfo"));
        }
        return activityRoleInfoTemplate;
    }


    /**
     * Lazily creates the unstarted-activity row template used by the last phase of
     * displayActivities.
     */
    HTMLTemplate getUnstartedActivityInfoTemplate()
    {
        if (unstartedActivityInfoTemplate == null)
        {
            unstartedActivityInfoTemplate = 
                new HTMLTemplate(TemplateName.getWindchill("workflow/ProcessManagerUnstartedActivityInfo"));
        }
        return unstartedActivityInfoTemplate;
    }


    private void myOUT(String s, String s1)
    {
    }



    /**
     * checks if the user is a member of Site administrators WTGroup
     **/

    private boolean isSiteAdmin()
    {
        // True only when the session principal is a member of the administrators group of the
        // exchange container. A missing container gives false, and any lookup failure is logged at
        // debug level and gives false.
        logger.debug("==> In isSiteAdmin - IN");
        boolean siteAdmin = false;
        try
        {
            ExchangeContainer exchangecontainer = WTContainerHelper.service.getExchangeContainer();
            if (exchangecontainer == null)
            {
                return false;
            }
            WTGroup wtgroup = WTContainerServerHelper.getAdministratorsReadOnly(exchangecontainer);
            siteAdmin = wtgroup.isMember(SessionHelper.manager.getPrincipal());

        }
        catch (WTException wtexception)
        {
            logger.debug
                (" ==> Exception occured while checking the membership of principal in Site Administrator group.", wtexception);
        }
        catch (WTRuntimeException wtruntimeexception)
        {
            logger.debug
                (" ==> Exception occured while checking the membership of principal in Site Administrator group.", wtruntimeexception);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("==> In isSiteAdmin - OUT - " + siteAdmin);
        }
        return siteAdmin;
    }


    /**
     * checks if the user is a member of Organization administrators WTGroup
     **/

    private boolean isOrgAdmin()
    {
        // Same check, against the administrators group of the organization container that owns the
        // page's process container.
        logger.debug("==> In isOrgAdmin - IN");
        boolean orgAdmin = false;
        OrgContainer orgcontainer = null;
        try
        {
            orgcontainer = WTContainerHelper.service.getOrgContainer(getWfcontainer());
            if (orgcontainer == null)
            {
                return false;
            }
            WTGroup wtgroup = WTContainerServerHelper.getAdministratorsReadOnly(orgcontainer);
            orgAdmin = wtgroup.isMember(SessionHelper.manager.getPrincipal());

        }
        catch (WTException wtexception)
        {
            logger.debug
                (" ==> Exception occured while checking membership of principal in Org Administrator group.", wtexception);
        }
        catch (WTRuntimeException wtruntimeexception)
        {
            logger.debug
                (" ==> Exception occured while checking membership of principal in Org Administrator group.", wtruntimeexception);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("==> In isOrgAdmin - OUT - " + orgAdmin);
        }
        return orgAdmin;
    }


    /**
     * checks if the user is a member of Workflow administrators WTGroup
     **/

    private boolean isWorkFlowAdmin()
    {
        // Looks up groups whose name equals WORKFLOW_ADMIN and tests whether the session principal
        // belongs to them. No matching group, or a failed lookup, leaves the result false.
        logger.debug("==> In isWorkFlowAdmin - IN");
        boolean isWFAdmin = false;
        try
        {
            QuerySpec queryspec = new QuerySpec(WTGroup.class);
            queryspec.appendSearchCondition(new SearchCondition(WTGroup.class, "name", "=", WORKFLOW_ADMIN, true));
            QueryResult queryresult = PersistenceServerHelper.manager.query(queryspec);
            for (Enumeration groups = queryresult.getEnumeration(); groups.hasMoreElements();)
            {
                WTGroup wtgroup = (WTGroup)groups.nextElement();
                isWFAdmin = wtgroup.isMember(SessionHelper.manager.getPrincipal());
            }

        }
        catch (WTException wtexception)
        {
            logger.debug
                (" ==> Exception occured while checking the membership of principal in Workflow Administrator group.",
                 wtexception);
        }
        catch (WTRuntimeException wtruntimeexception)
        {
            logger.debug
                (" ==> Exception occured while checking the membership of principal in Workflow Administrator group.",
                 wtruntimeexception);
        }
        logger.debug("==> In isWorkFlowAdmin - OUT - " + isWFAdmin);
        return isWFAdmin;
    }


   /**
    * Delegates to HTMLEncoder.encodeAndFormatForHTMLContent; activityDescription and
    * activityInstructions call it before the standard encoding.
    */
   public String escapeHtml(String s)
   {
        return (HTMLEncoder.encodeAndFormatForHTMLContent(s));
	}

	/**
	 * Returns 0 for null, otherwise the numeric id of the object identifier that getOid resolves.
	 */
	private static long getId(Object obj)
	{
	    if (obj == null)
	        return 0L;
	    return getOid(obj).getId();
	}

	/**
	 * Accepts either a reference, whose key is taken as the identifier, or a persistable, whose
	 * own identifier is used; null gives null.
	 */
	private static ObjectIdentifier getOid(Object obj)
	{
	    if (obj == null)
	        return null;
	    if (obj instanceof ObjectReference)
	        return (ObjectIdentifier)((ObjectReference)obj).getKey();
	    else
	        return PersistenceHelper.getObjectIdentifier((Persistable)obj);
	}

	/**
	 * Queries the voting event audits of one assigned activity by joining each audit's activityKey
	 * to the activity's key. Only the audits are selected, subclasses are not searched, and rows
	 * are ordered by the audit's modify stamp. Callers use only the first row.
	 */
	private QueryResult getVotingEventsForActivity(WfAssignedActivity wfassignedactivity)
	    throws WTException
	{
	    QuerySpec queryspec = new QuerySpec();
	    // The indexes returned here say which class list each search condition below applies to.
	    int auditIndex = queryspec.appendClassList(WfVotingEventAudit.class, true);
	    int activityIndex = queryspec.appendClassList(WfAssignedActivity.class, false);
	    try
	    {
	        // Turns off the descendant query, so subclasses of the listed classes are not
	        // searched; a veto is ignored.
	        queryspec.setDescendantQuery(false);
	    }
	    catch(WTPropertyVetoException _ex) { }
	    queryspec.appendWhere(new SearchCondition(WfVotingEventAudit.class, "activityKey", WfAssignedActivity.class, "key"), new int[] {
	        auditIndex, activityIndex
	    });
	    // A null activity adds no id filter, so the query would then match voting audits of every
	    // assigned activity.
	    if(wfassignedactivity != null)
	    {
	        queryspec.appendAnd();
	        queryspec.appendWhere(new SearchCondition(WfActivity.class, "thePersistInfo.theObjectIdentifier.id", "=", getId(wfassignedactivity)), new int[] {
	            activityIndex
	        });
	    }
	    try
	    {
	        // Unlike the veto above, a veto here is rethrown as WTException.
	        queryspec.setQuerySet(false);
	    }
	    catch(WTPropertyVetoException wtpropertyvetoexception)
	    {
	        throw new WTException(wtpropertyvetoexception);
	    }
	    queryspec.appendOrderBy(WfVotingEventAudit.class, "thePersistInfo.modifyStamp", true);
	    return PersistenceHelper.manager.find(queryspec);
	}

}
