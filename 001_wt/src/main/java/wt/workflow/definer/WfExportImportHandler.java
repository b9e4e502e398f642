/*
 * Turns workflow process templates into comma-delimited text rows and loads such files back
 * through the generic file loader. Export enters at exportTemplates or
 * exportTemplateAsStringBuffer, which call stringWfProcessTemplate. From there
 * processContainerTemplate walks each container's steps, connectors and links in turn and
 * dispatches each one by runtime type to a string* builder. Each builder writes a Begin row, the
 * child rows collected by addRelatedObjectInfo and an End row, recursing into blocks and nested
 * processes. Free-text values go through replaceSpecialCharacters so commas and line breaks cannot
 * split a row. The static initializer resolves the export directory and home path before any
 * method runs.
 */
package wt.workflow.definer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.clients.windchill.AboutWindchill;
import wt.content.ApplicationData;
import wt.content.StreamData;
import wt.fc.EnumeratedType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.fv.FvItem;
import wt.fv.master.MasteredOnReplicaItem;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.ixb.publicforapps.Exporter;
import wt.load.LoadFromFile;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.WfException;
import wt.workflow.engine.WfEmailAttachments;
import wt.workflow.engine.WfEventAuditType;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfExceptionActionType;
import wt.workflow.engine.WfExternalRecipientList;
import wt.workflow.engine.WfOverdueActionType;
import wt.workflow.engine.WfTransition;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.workflow.work.WfTeamAssignee;
import wt.workflow.work.WfVariableAssignee;

/**
 * <P>
 * This class provides static helper methods to implement export/import of
 * WfProcessTemplate.
 *
 * </P>
 * 
 */
public final class WfExportImportHandler {

    /**
     * Header rows start with "#--". exportTemplates writes three of them (system level, user name,
     * GMT time) once per write, ahead of the first template, and only when at least one template
     * is exported.
     */
    private static final String EXPORT_HEADER = "#--This file was generated from Windchill ";

    private static final String EXPORT_HEADER_USER = "#--By  ";

    private static final String EXPORT_HEADER_TIMESTAMP = "#--On  ";

    /**
     * Begin/End tag pairs bracket a template's rows. The Begin row carries the template's own
     * attributes, and the rows up to the matching End tag describe its children. Nested containers
     * produce nested pairs.
     */
    private static final String WFPROCESS_TEMPLATE_BEGIN = "WfProcessTemplateBegin";

    private static final String WFPROCESS_TEMPLATE_END = "WfProcessTemplateEnd";

    private static final String WFASSIGNED_ACTIVITY_TEMPLATE_BEGIN = "WfAssignedActivityTemplateBegin";

    private static final String WFASSIGNED_ACTIVITY_TEMPLATE_END = "WfAssignedActivityTemplateEnd";

    private static final String WFADHOC_ACTIVITY_TEMPLATE_BEGIN = "WfAdHocActivityTemplateBegin";

    private static final String WFADHOC_ACTIVITY_TEMPLATE_END = "WfAdHocActivityTemplateEnd";

    private static final String WFPROXY_TEMPLATE_BEGIN = "WfProxyTemplateBegin";

    private static final String WFPROXY_TEMPLATE_END = "WfProxyTemplateEnd";

    private static final String WFBLOCK_TEMPLATE_BEGIN = "WfBlockTemplateBegin";

    private static final String WFBLOCK_TEMPLATE_END = "WfBlockTemplateEnd";

    private static final String WFEXTERNAL_METHOD_TEMPLATE_BEGIN = "WfExternalMethodTemplateBegin";

    private static final String WFEXTERNAL_METHOD_TEMPLATE_END = "WfExternalMethodTemplateEnd";

    private static final String WFINTERNAL_METHOD_TEMPLATE_BEGIN = "WfInternalMethodTemplateBegin";

    private static final String WFINTERNAL_METHOD_TEMPLATE_END = "WfInternalMethodTemplateEnd";

    private static final String WFAPPL_ROBOT_TEMPLATE_BEGIN = "WfApplRobotTemplateBegin";

    private static final String WFAPPL_ROBOT_TEMPLATE_END = "WfApplRobotTemplateEnd";

    private static final String WFEXPR_ROBOT_TEMPLATE_BEGIN = "WfExprRobotTemplateBegin";

    private static final String WFEXPR_ROBOT_TEMPLATE_END = "WfExprRobotTemplateEnd";

    private static final String WFTIMER_TEMPLATE_BEGIN = "WfTimerTemplateBegin";

    private static final String WFTIMER_TEMPLATE_END = "WfTimerTemplateEnd";

    private static final String WFSYNCH_TEMPLATE_BEGIN = "WfSynchRobotTemplateBegin";

    private static final String WFSYNCH_TEMPLATE_END = "WfSynchRobotTemplateEnd";

    private static final String WFURL_ROBOT_TEMPLATE_BEGIN = "WfURLRobotTemplateBegin";

    private static final String WFURL_ROBOT_TEMPLATE_END = "WfURLRobotTemplateEnd";

    /**
     * Connectors get a single row with no End tag, because stringWfConnectorTemplate writes no
     * child rows for them.
     */
    private static final String WFCONNECTOR_TEMPLATE = "WfConnectorTemplate";

    private static final String WFNODE_TEMPLATE_LINK_BEGIN = "WfNodeTemplateLinkBegin";

    private static final String WFNODE_TEMPLATE_LINK_END = "WfNodeTemplateLinkEnd";

    /**
     * The single-row tags from here on mark child rows. Each such row has its tag in the first
     * column, followed by comma-separated values.
     */
    private static final String WFEVENT_ACTION_PAIR = "WfEventActionPair";

    private static final String WFPRINCIPAL_ASSIGNEE = "WfPrincipalAssignee";

    private static final String WFROLE_ASSIGNEE = "WfRoleAssignee";

    private static final String WFACTOR_ASSIGNEE = "WfActorAssignee";

    private static final String WFTEAM_ASSIGNEE = "WfTeamAssignee";

    private static final String WFVARIABLE_ASSIGNEE = "WfVariableAssignee";

    private static final String WFOVERDUE_NOTIFICATION_ROLE_ASSIGNEE = "WfOverdueNotificationRoleAssignee";

    private static final String WFVARIABLE = "WfVariable";

    private static final String WFTRANSITION = "WfTransition";

    private static final String WFEXPRESSION = "WfExpression";

    private static final String WFOVERDUE_ACTION = "WfOverdueAction";

    private static final String WFEXCEPTION_ACTION = "WfExceptionAction";

    private static final String WFVOTING_ACTION = "WfVotingAction";

    private static final String WFUNRESOLVEDROLE_ACTION = "WfIgnoreUnresolvedRoleAction";

    private static final String WFAUDIT_ACTION = "WfAuditAction";

    private static final String WFSIGNATURE = "WfSignature";

    private static final String WFARGUMENT = "WfArgument";

    private static final String WFENVIRONMENT = "WfEnvironment";

    private static final String WFNOTIFICATION_BEGIN = "WfNotificationBegin";

    private static final String WFNOTIFICATION_END = "WfNotificationEnd";

    private static final String WFROLESETUP = "WfRoleSetup";

    private static final String WFRESOURCEPOOL = "WfResourcePool";

    private static final String WFROLERESETMAP = "WfRoleResetMap";

    /**
     * Rows end with the platform line separator, so exports made on different operating systems
     * end rows differently. replaceSpecialCharacters turns any \r\n, \r or \n inside a value into
     * '@', so a value cannot end a row early.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * Column separator for every row. Values that may contain commas go through
     * replaceSpecialCharacters, which turns each comma into '#'.
     */
    private static final String COMMA_DELIMITER = ",";

    /**
     * Set once by the static initializer. File names are appended to it directly, so a configured
     * value must end in a file separator, as the default does.
     */
    private static final String EXPORT_IMPORT_DIRECTORY;

    private static final String WT_HOME;

    private static final String CONTAINER = "Container";

    /**
     * Matched case-insensitively when listing files, but always appended in lower case when
     * writing.
     */
    private static final String CSV_SUFFIX = ".csv";

    /** Used for export/import set E-Notification recipient */
    private static final String WFEXTERNAL_RECIPIENT = "WfExternalRecipient";

    /** Used for export/import set E-Notification attachments */
    private static final String WFEMAIL_ATTACHMENT = "WfEmailAttachment";

    /**
     * Tag for the row holding the internal method's msgTemplateName default, written only when
     * that name is non-empty.
     */
    private static final String WFMSG_TEMPLATE_NAME = "WfMsgTemplateName";

    /**
     * Public tag for rows that record a stored process overview image, written by
     * addProcessOverview only when an exporter is cached.
     */
    public static final String CREATEPROCESSOVERVIEW = "CreateProcessOverview";

    /**
     * Public tag for the render-choice row (HTML, PDF, Native or blank) that addRenderChoice
     * writes for every assigned activity.
     */
    public static final String RENDERCHOICE = "RenderChoice";

    /**
     * Public tag for the row carrying the context signature's task template name, written for
     * every assigned activity.
     */
    public static final String TASKTEMPLATENAME = "TaskFormTemplate";

    /**
     * Resource bundle that holds the organization error message thrown from addWfResourcePool.
     */
    private static final String RESOURCE = "wt.workflow.definer.definerResource";

    /**
     * Read from wt.workflow.definer.verbose, defaulting to false. When true, the initializer
     * raises this class's logger to DEBUG.
     */
    private final static boolean VERBOSE;

    private final static String SERVICE_NAME = "WorkflowDefinerService";

    private static final Logger logger = LogR.getLogger(WfExportImportHandler.class.getName());

    static {
        // Properties are read once at class load. Any failure is logged and rethrown as
        // ExceptionInInitializerError, after which the JVM refuses further use of the class.
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            VERBOSE = wtproperties.getProperty("wt.workflow.definer.verbose", false);
            WT_HOME = wtproperties.getProperty("wt.home");
            // If wt.workflow.exportImportDirectory is unset, the default is built from wt.home.
            // With wt.home "/srv/app" on a Unix-like system this gives
            // "/srv/app/loadFiles/WorkflowExportImport/".
            EXPORT_IMPORT_DIRECTORY = wtproperties.getProperty(
                    "wt.workflow.exportImportDirectory", WT_HOME + File.separator + "loadFiles" + File.separator + "WorkflowExportImport"
                            + File.separator);
            // This only raises the level. A logger already at DEBUG or finer is left alone.
            if ((VERBOSE) && (!logger.isDebugEnabled()))
                logger.setLevel(Level.DEBUG);
        } catch (Throwable throwable) {
            logger.error("Error initializing " + WfExportImportHandler.class.getName(), throwable);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    /** finds the names of the an export import files. */
    protected static Vector findExportImportFileNames() throws WTException {
        // Returns the base names of the .csv files in the export directory, in the order File.list
        // gives them, which is not guaranteed to be sorted.
        Vector folderNames = new Vector();
        // Passing true creates the directory when absent, so a fresh installation yields an empty
        // list. If creation fails, WfException is thrown instead.
        File dir = verifyDirectoryExists(EXPORT_IMPORT_DIRECTORY, true);

        // If the path exists but is a plain file, no names are returned.
        if (dir.isDirectory()) {
            String a_Files[] = dir.list();

            for (int loop = 0; loop < a_Files.length; loop++) {
                File f = new File(EXPORT_IMPORT_DIRECTORY + a_Files[loop]);
                String filename = f.getName();
                // The length > 4 test drops a file named only ".csv". For example, "Review.CSV"
                // yields "Review", while "notes.txt" and subdirectories are skipped.
                if (!f.isDirectory() && filename.length() > 4 && filename.substring(filename.length() - 4).equalsIgnoreCase(CSV_SUFFIX))
                    folderNames.addElement(filename.substring(0, filename.length() - 4));
            }

        }
        return folderNames;
    }

    /**
     * export a vector of process templates to a file on server.
     */
    protected static void exportTemplates(Vector vector, String fileName, boolean append) throws WTException {
        // Builds the whole file text in memory, then writes it in one call. With append true the
        // text is added after any existing file of that name; with false the file is replaced.
        // Every element of the vector must be a WfProcessTemplate, or the cast below fails.
        try {
            StringBuffer a_Buffer = new StringBuffer();
            Enumeration e = vector.elements();

            // The header is only added when there is a template. An empty vector still reaches the
            // writer below, so with append false it leaves an empty file.
            if (e.hasMoreElements()) {
                String user = SessionHelper.manager.getPrincipal().getName();
                a_Buffer.append(EXPORT_HEADER + AboutWindchill.getSystemLevel() + NEW_LINE);
                a_Buffer.append(EXPORT_HEADER_USER + user + NEW_LINE);
                a_Buffer.append(EXPORT_HEADER_TIMESTAMP + new Date().toGMTString() + NEW_LINE);
            }

            while (e.hasMoreElements()) {
                // exportTemplateAsStringBuffer appends to the same buffer it is given. Several
                // templates therefore follow each other under one shared header.
                a_Buffer = exportTemplateAsStringBuffer((WfProcessTemplate) e.nextElement(), a_Buffer);
            }

            // FileWriter does not create parent directories, so the directory is ensured again
            // just before the file is opened.
            verifyDirectoryExists(EXPORT_IMPORT_DIRECTORY, true);
            // For fileName "Review" the target is EXPORT_IMPORT_DIRECTORY + "Review.csv".
            FileWriter f = new FileWriter(EXPORT_IMPORT_DIRECTORY + fileName + CSV_SUFFIX, append);
            if (logger.isDebugEnabled())
                logger.debug("Writing data to the " + EXPORT_IMPORT_DIRECTORY + fileName + CSV_SUFFIX + " file");
            f.write(a_Buffer.toString());
            f.flush();
            f.close();

            if (logger.isDebugEnabled())
                logger.debug("created file = " + a_Buffer.toString());

        } catch (IOException ioe) {
            // Any IOException, from opening through closing, surfaces as a WTException carrying
            // the file name.
            throw new WTException(ioe, fileName);
        }// end catch

    }

    /** import templates from a file. */
    protected static void importTemplates(String fileName) throws WTException {

        if (logger.isDebugEnabled())
            logger.debug("Reading from " + fileName + " file");
        try {
            // The load runs as the current session user, with the comma delimiter, the "create"
            // action and the map file at wt.home/loadFiles/csvmapfile.txt.
            String userName = SessionHelper.manager.getPrincipal().getName();
            String csvMapName = WT_HOME + File.separator + "loadFiles" + File.separator + "csvmapfile.txt";
            // fileName is handed to the loader unchanged. Export, by contrast, adds the directory
            // and the .csv suffix itself, so callers must supply whatever path the loader expects.
            LoadFromFile.doFileImport(fileName, csvMapName, null, COMMA_DELIMITER, "create", userName, new Hashtable(10));
        } catch (Exception e) {
            // Every failure, checked or runtime, reaches the caller as a WTException.
            throw new WTException(e);
        }

    }

    /** Function performs actual export */
    private static String processContainerTemplate(WfContainerTemplate a_Template) throws WTException {
        // Output order is steps, then connectors, then links. Every node a link row points to
        // therefore already has its own row above it in the same container.
        String currentString = "";
        Object a_obj = null;

        // iterate thru' all the step templates in the process
        Enumeration enm = WfDefinerHelper.service.getStepTemplates(a_Template, null);
        while (enm.hasMoreElements()) {
            // A step that is itself a block or a process recurses through its string* builder. Its
            // whole nested Begin/End section appears before this container's connector rows.
            currentString += processStepTemplate((WfNodeTemplate) enm.nextElement());
        }
        // iterating thru' connectors in the curret process
        enm = WfDefinerHelper.service.getConnectorTemplates(a_Template);
        while (enm.hasMoreElements()) {
            // processConnectorTemplate returns an empty string for anything that is not a
            // WfConnectorTemplate, so such entries add nothing.
            currentString += processConnectorTemplate((WfNodeTemplate) enm.nextElement());
        }
        // iterating thru' link templates
        enm = WfDefinerHelper.service.getLinkTemplates(a_Template);
        while (enm.hasMoreElements()) {
            // Each link becomes a Begin row, its event/action pairs and an End row, built by
            // stringNodeTemplateLink.
            currentString += processLinkTemplate((NodeTemplateLink) enm.nextElement());
        }
        return currentString;
    }

    /**
     * Picks a builder by runtime type, and the first matching branch wins. A template matching no
     * branch returns an empty string and is silently left out of the export.
     */
    private static String processStepTemplate(WfNodeTemplate a_Template) throws WTException {
        String aStr = "";

        // iterate thru' all the step templates in the process template
        if (a_Template instanceof WfProcessTemplate) {
            aStr += stringWfProcessTemplate((WfProcessTemplate) a_Template);
        } else if (a_Template instanceof WfBlockTemplate) {
            aStr += stringWfBlockTemplate((WfBlockTemplate) a_Template);
        } else if (a_Template instanceof WfProxyTemplate) {
            aStr += stringWfProxyTemplate((WfProxyTemplate) a_Template);
        } else if (a_Template instanceof WfApplRobotTemplate) {
            aStr += stringWfApplRobotTemplate((WfApplRobotTemplate) a_Template);
        } else if (a_Template instanceof WfTimerTemplate) {
            aStr += stringWfTimerTemplate((WfTimerTemplate) a_Template);
        } else if (a_Template instanceof WfExprRobotTemplate) {
            aStr += stringWfExprRobotTemplate((WfExprRobotTemplate) a_Template);
        } else if (a_Template instanceof WfSynchRobotTemplate) {
            aStr += stringWfSynchRobotTemplate((WfSynchRobotTemplate) a_Template);
        } else if (a_Template instanceof WfURLRobotTemplate) {
            aStr += stringWfURLRobotTemplate((WfURLRobotTemplate) a_Template);
        } else if (a_Template instanceof WfExternalMethodTemplate) {
            aStr += stringWfExternalMethodTemplate((WfExternalMethodTemplate) a_Template);
        } else if (a_Template instanceof WfInternalMethodTemplate) {
            aStr += stringWfInternalMethodTemplate((WfInternalMethodTemplate) a_Template);
        } else if (a_Template instanceof WfAdHocActivityTemplate) {
            // The ad hoc test precedes the assigned-activity test, so if one type extends the
            // other, the more specific row tag is the one used.
            aStr += stringWfAdHocActivityTemplate((WfAdHocActivityTemplate) a_Template);
        } else if (a_Template instanceof WfAssignedActivityTemplate) {
            aStr += stringWfAssignedActivityTemplate((WfAssignedActivityTemplate) a_Template);
        }

        return aStr;
    }

    private static String processConnectorTemplate(WfNodeTemplate a_Template) throws WTException {
        String aStr = "";
        // iterate thru' all the connector templates in the proess template
        if (a_Template instanceof WfConnectorTemplate)
            aStr = stringWfConnectorTemplate((WfConnectorTemplate) a_Template);

        return aStr;
    }

    /**
     * Thin wrapper that hands each link to stringNodeTemplateLink.
     */
    private static String processLinkTemplate(NodeTemplateLink a_LinkTemplate) throws WTException {
        String aStr = "";
        // iterate thru' link templates
        return stringNodeTemplateLink(a_LinkTemplate);
    }

    /**
     * Writes a process template section: the Begin row, the child rows, every contained node and
     * link, and then the End row.
     */
    private static String stringWfProcessTemplate(WfProcessTemplate a_Template) throws WTException {
        String aStr = "";
        String foldername = null;

        // Step1 - Get the folder name
        foldername = FolderHelper.getLocation((FolderEntry) a_Template);
        // Begin row columns are the tag, the node attributes, the template-object attributes, the
        // enabled flag, the folder path and the dedicated-queue flag. The event configuration must
        // be non-null.
        aStr = WFPROCESS_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template) + COMMA_DELIMITER
                + a_Template.isEnabled() + COMMA_DELIMITER + foldername + COMMA_DELIMITER
                + a_Template.getEventConfiguration().isDedicatedQueue() + NEW_LINE;
        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);

        // Nested process templates reach this builder again through processStepTemplate, so
        // processes can nest to any depth.
        aStr += processContainerTemplate(a_Template);
        aStr += WFPROCESS_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfAdHocActivityTemplate(WfAdHocActivityTemplate a_Template) throws WTException {
        String aStr = "";
        // Ad hoc and assigned activities share the same column layout and child rows and differ
        // only in their tags.
        aStr = WFADHOC_ACTIVITY_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template)
                + insertWfAssignedActivityTemplateAttr(a_Template) + NEW_LINE;
        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);
        // Add and end tag
        aStr += WFADHOC_ACTIVITY_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfAssignedActivityTemplate(WfAssignedActivityTemplate a_Template) throws WTException {
        String aStr = "";
        // The Begin row adds the task name, notification flag, team template, team variable and
        // signing flag after the common columns.
        aStr = WFASSIGNED_ACTIVITY_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template)
                + insertWfAssignedActivityTemplateAttr(a_Template) + NEW_LINE;

        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);
        // Add and end tag
        aStr += WFASSIGNED_ACTIVITY_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfBlockTemplate(WfBlockTemplate a_Template) throws WTException {
        String aStr = "";
        // A block's child rows include its "_BLOCK_EXPRESSION_" expression from addWfExpressions.
        // Its own steps, connectors and links then follow inside its Begin/End pair.
        aStr = WFBLOCK_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template) + NEW_LINE;

        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);

        // iterating thru' node templates in the current block template
        aStr += processContainerTemplate(a_Template);
        aStr += WFBLOCK_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfProxyTemplate(WfProxyTemplate a_Template) throws WTException {
        String aStr = "";

        // The last column is the display identifier of the template this proxy refers to, taken
        // from getDefinition.
        aStr = WFPROXY_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template) + COMMA_DELIMITER
                + IdentityFactory.getDisplayIdentifier(a_Template.getDefinition()) + NEW_LINE;
        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);
        // Add and end tag
        aStr += WFPROXY_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfApplRobotTemplate(WfApplRobotTemplate a_Template) throws WTException {
        String aStr = "";
        // After the host column, the application robot adds its command line and its synchronous
        // flag.
        aStr = WFAPPL_ROBOT_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template)
                + insertWfRobotActivityTemplateAttr(a_Template) + COMMA_DELIMITER + a_Template.getCommandLine() + COMMA_DELIMITER
                + a_Template.isSynchronous() + NEW_LINE;
        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);
        // Add and end tag
        aStr += WFAPPL_ROBOT_TEMPLATE_END + NEW_LINE;
        return aStr;
    }

    private static String stringWfExprRobotTemplate(WfExprRobotTemplate a_Template) throws WTException {
        String aStr = "";
        aStr = WFEXPR_ROBOT_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template)
                + insertWfRobotActivityTemplateAttr(a_Template) + NEW_LINE;
        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);
        // Add and end tag
        aStr += WFEXPR_ROBOT_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfTimerTemplate(WfTimerTemplate a_Template) throws WTException {
        String aStr = "";
        // The timer adds the elapsed time of its timer delay and of its timer process delay, in
        // that order.
        aStr = WFTIMER_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template)
                + insertWfRobotActivityTemplateAttr(a_Template) + COMMA_DELIMITER + a_Template.getTimerDelay().getTimeToElapse()
                + COMMA_DELIMITER + a_Template.getTimerProcessDelay().getTimeToElapse() + NEW_LINE;
        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);
        // Add and end tag
        aStr += WFTIMER_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfSynchRobotTemplate(WfSynchRobotTemplate a_Template) throws WTException {
        String aStr = "";
        // The synch robot adds four columns: event key, target class name, synch type and target
        // variable name.
        aStr = WFSYNCH_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template)
                + insertWfRobotActivityTemplateAttr(a_Template) + COMMA_DELIMITER + a_Template.getEventKey() + COMMA_DELIMITER
                + a_Template.getTargetClassName() + COMMA_DELIMITER + a_Template.getSynchType() + COMMA_DELIMITER
                + a_Template.getTargetVariableName() + NEW_LINE;
        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);
        // Add and end tag
        aStr += WFSYNCH_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfURLRobotTemplate(WfURLRobotTemplate a_Template) throws WTException {
        String aStr = "";
        // The URL robot adds the task URL and the name of the variable that receives the response.
        aStr = WFURL_ROBOT_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template)
                + insertWfRobotActivityTemplateAttr(a_Template) + COMMA_DELIMITER + a_Template.getTaskURL() + COMMA_DELIMITER
                + a_Template.getTaskResponseVariable() + NEW_LINE;
        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);
        // Add and end tag
        aStr += WFURL_ROBOT_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfExternalMethodTemplate(WfExternalMethodTemplate a_Template) throws WTException {
        String aStr = "";
        // External and internal method templates both add host, service name, method name and
        // method return after the common columns.
        aStr = WFEXTERNAL_METHOD_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template)
                + insertWfRobotActivityTemplateAttr(a_Template) + insertWfInvokedMethodTemplateAttr(a_Template) + NEW_LINE;
        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);
        // Add and end tag
        aStr += WFEXTERNAL_METHOD_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfInternalMethodTemplate(WfInternalMethodTemplate a_Template) throws WTException {
        String aStr = "";
        aStr = WFINTERNAL_METHOD_TEMPLATE_BEGIN + insertWfNodeTemplateAttr(a_Template) + insertWfTemplateObjectAttr(a_Template)
                + insertWfRobotActivityTemplateAttr(a_Template) + insertWfInvokedMethodTemplateAttr(a_Template) + NEW_LINE;

        // Add children objects information
        aStr += addRelatedObjectInfo(a_Template);
        // Add and end tag
        aStr += WFINTERNAL_METHOD_TEMPLATE_END + NEW_LINE;

        return aStr;
    }

    private static String stringWfConnectorTemplate(WfConnectorTemplate a_Template) throws WTException {
        String aStr = "";
        // Connectors skip the template-object columns. They add their own object identifier so
        // that link rows can refer to them, followed by function, type, firing threshold and
        // terminate flag.
        aStr = WFCONNECTOR_TEMPLATE + insertWfNodeTemplateAttr(a_Template) + COMMA_DELIMITER
                + PersistenceHelper.getObjectIdentifier(a_Template).toString() + COMMA_DELIMITER
                + a_Template.getConnectorFunction().toString() + COMMA_DELIMITER + a_Template.getConnectorType().toString()
                + COMMA_DELIMITER + a_Template.getFiringThreshold() + COMMA_DELIMITER + a_Template.isTerminateActivities() + NEW_LINE;

        return aStr;
    }

    private static String stringNodeTemplateLink(NodeTemplateLink a_LinkTemplate) throws WTException {
        String aStr = "";
        String sourceId = null;
        String destId = null;

        WfNodeTemplate sourceTempl = a_LinkTemplate.getSource();
        // A START connector is written as the literal "START" rather than its identifier. A link
        // from the start to a step with identifier X gives "WfNodeTemplateLinkBegin,START,X,false"
        // when it is not a back loop.
        if ((sourceTempl instanceof WfConnectorTemplate) && ((WfConnectorTemplate) sourceTempl).getType().toString().equals("START"))
            sourceId = "START";
        else
            sourceId = PersistenceHelper.getObjectIdentifier((Persistable) sourceTempl).toString();

        // The destination follows the same rule, so a START connector on either end is written as
        // "START".
        WfNodeTemplate destinationTempl = a_LinkTemplate.getDestination();
        if ((destinationTempl instanceof WfConnectorTemplate) && ((WfConnectorTemplate) destinationTempl).getType().toString().equals("START"))
            destId = "START";
        else
            destId = PersistenceHelper.getObjectIdentifier((Persistable) destinationTempl).toString();

        // The identifiers here match those written into the node rows by
        // insertWfTemplateObjectAttr and stringWfConnectorTemplate.
        aStr = WFNODE_TEMPLATE_LINK_BEGIN + COMMA_DELIMITER + sourceId + COMMA_DELIMITER + destId + COMMA_DELIMITER + a_LinkTemplate.isBackLoop()
                + NEW_LINE;
        // Add children objects information
        aStr += addRelatedObjectInfo(a_LinkTemplate);
        // Add and end tag
        aStr += WFNODE_TEMPLATE_LINK_END + NEW_LINE;

        return aStr;
    }

    /**
     * Collects child rows for one template or link. The checks are independent ifs rather than
     * else-ifs, so an object matching several types gets each group in this order: link pairs,
     * template-object rows, activity rows, internal-method rows, signatures, environment, and
     * process overview plus role reset map.
     */
    private static String addRelatedObjectInfo(Object obj) throws WTException {
        String aStr = "";

        if (obj instanceof NodeTemplateLink) {
            aStr += addWfEventActionPairs((NodeTemplateLink) obj);
        }
        if (obj instanceof WfTemplateObject) {
            // Every template object gets its overdue-notification roles, variables, expressions,
            // overdue actions and exception actions. Groups with nothing to report add no rows.
            aStr += addWfOverdueNotificationRoleAssignees((WfTemplateObject) obj) + addWfVariables((WfTemplateObject) obj)
                    + addWfExpressions((WfTemplateObject) obj) + addWfOverdueActions((WfTemplateObject) obj)
                    + addWfExceptionActions((WfTemplateObject) obj);
        }
        if (obj instanceof WfAssignedActivityTemplate) {
            // Assigned activities add their assignee lists, role setup, resource pools and audit,
            // voting and unresolved-role actions. The render choice and task template rows are
            // always present.
            aStr += addWfPrincipalAssignees((WfAssignedActivityTemplate) obj) + addWfRoleAssignees((WfAssignedActivityTemplate) obj)
                    + addWfActorRoleAssignees((WfAssignedActivityTemplate) obj) + addWfTeamAssignees((WfAssignedActivityTemplate) obj)
                    + addWfVariableAssignees((WfAssignedActivityTemplate) obj) + addWfRoleSetup((WfAssignedActivityTemplate) obj)
                    + addWfResourcePool((WfAssignedActivityTemplate) obj) + addWfAuditActions((WfTemplateObject) obj)
                    + addWfVotingAction((WfTemplateObject) obj) + addWfUnresolvedRoleAction((WfTemplateObject) obj)
                    + addRenderChoice((WfAssignedActivityTemplate) obj) + addTaskTemplateName((WfAssignedActivityTemplate) obj);

        }
        if (obj instanceof WfInternalMethodTemplate) {
            // Internal method templates keep their assignees in context variables rather than
            // assignee lists, so the overloads below read those variables, then the message
            // template name, recipients and attachments.
            aStr += addWfPrincipalAssignees((WfInternalMethodTemplate) obj) + addWfRoleAssignees((WfInternalMethodTemplate) obj)
                    + addWfActorRoleAssignees((WfInternalMethodTemplate) obj) + addWfTeamAssignees((WfInternalMethodTemplate) obj)
                    + addWfVariableAssignees((WfInternalMethodTemplate) obj) + addWfMsgTemplateName((WfInternalMethodTemplate) obj)
                    + addWfEmailRecipients((WfInternalMethodTemplate) obj) + addWfEmailAttachments((WfInternalMethodTemplate) obj);

        }
        if (obj instanceof WfInvokedMethodTemplate) {
            aStr += addWfSignatures((WfInvokedMethodTemplate) obj);
        }
        if (obj instanceof WfApplRobotTemplate) {
            aStr += addWfEnvironments((WfApplRobotTemplate) obj);
        }
        if (obj instanceof WfProcessTemplate) {
            // add process overview
            aStr += addProcessOverview((WfProcessTemplate) obj) + addWfRolesResetMap((WfTemplateObject) obj);
        }

        return aStr;
    }

    /**
     * A null reset map adds nothing. The map is a HashMap, so row order can differ between exports
     * of the same template. Values are joined by string concatenation, so a null value is written
     * as "null".
     */
    private static String addWfRolesResetMap(WfTemplateObject obj) {
        String aStr = "";
        HashMap rolesResetMap = obj.getContextSignature().getRoleResetMap();
        if (rolesResetMap == null)
            return aStr;

        Object value;
        Role aRole;
        Set keySet = rolesResetMap.keySet();
        for (Iterator it = keySet.iterator(); it.hasNext();) {
            aRole = (Role) it.next();
            value = rolesResetMap.get(aRole);
            aStr += WFROLERESETMAP + COMMA_DELIMITER + aRole.toString() + COMMA_DELIMITER + value + NEW_LINE;
        }
        return aStr;
    }

    /**
     * Role setup rows are gathered for principal, role, actor-role and variable assignees, in that
     * order. Team assignees are not passed to the per-assignee overload.
     */
    private static String addWfRoleSetup(WfAssignedActivityTemplate a_ATemplate) throws WTException {
        String aStr = "";
        Enumeration enm = a_ATemplate.getPrincipalAssignees();
        WfAssignee a_Assignee;
        while (enm.hasMoreElements()) {
            a_Assignee = (WfAssignee) enm.nextElement();
            aStr += addWfRoleSetup(a_ATemplate, a_Assignee);
        }
        enm = a_ATemplate.getRoleAssignees();
        while (enm.hasMoreElements()) {
            a_Assignee = (WfAssignee) enm.nextElement();
            aStr += addWfRoleSetup(a_ATemplate, a_Assignee);
        }
        enm = a_ATemplate.getActorRoleAssignees();
        while (enm.hasMoreElements()) {
            a_Assignee = (WfAssignee) enm.nextElement();
            aStr += addWfRoleSetup(a_ATemplate, a_Assignee);
        }
        enm = a_ATemplate.getVariableAssignees();
        while (enm.hasMoreElements()) {
            a_Assignee = (WfAssignee) enm.nextElement();
            aStr += addWfRoleSetup(a_ATemplate, a_Assignee);
        }
        return aStr;
    }

    /**
     * The permission map is keyed by Role, and each value is a Boolean array read at indexes 0 to
     * 2. A null map adds nothing and null role keys are skipped.
     */
    private static String addWfRoleSetup(WfAssignedActivityTemplate a_ATemplate, WfAssignee a_Assignee) throws WTException {
        String aStr = "";
        // get the permission map
        HashMap permissionMap = a_ATemplate.getPermissionMap(a_Assignee);
        if (permissionMap == null)
            return aStr;

        Collection keys = permissionMap.keySet();
        // get the assignee type
        String assigneeType = getAssigneeType(a_Assignee);
        // get the assignee name
        String assigneeName = getAssigneeName(a_Assignee);
        Boolean[] booleans;
        Role aRole;
        for (Iterator it = keys.iterator(); it.hasNext();) {
            aRole = (Role) it.next();
            if (aRole == null)
                continue;
            // An array shorter than three, or a null element, throws a runtime exception here and
            // ends the export.
            booleans = (Boolean[]) permissionMap.get(aRole);
            // A role assignee for role R with flags true, false, true gives
            // "WfRoleSetup,Role,R,<key role>,true,false,true".
            aStr += WFROLESETUP + COMMA_DELIMITER + assigneeType + COMMA_DELIMITER + assigneeName + COMMA_DELIMITER + aRole.toString()
                    + COMMA_DELIMITER + booleans[0].toString() + COMMA_DELIMITER + booleans[1].toString() + COMMA_DELIMITER
                    + booleans[2].toString() + NEW_LINE;
        }
        return aStr;
    }

    private static String addWfResourcePool(WfAssignedActivityTemplate a_ATemplate) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("addWfResourcePool : IN...");
            logger.trace("template :: " + a_ATemplate.getPersistInfo().getObjectIdentifier());
        }

        String aStr = "";
        // A null pool map means no pools, and the method returns an empty string.
        HashMap poolMap = a_ATemplate.getPoolMap();
        if (poolMap == null)
            return aStr;

        Vector a_PoolVect;
        String a_Pool = "";
        String poolName = "";
        String poolType = "";
        Role aRole;
        Set keys = poolMap.keySet();
        for (Iterator it = keys.iterator(); it.hasNext();) {
            aRole = (Role) it.next();
            if (aRole == null)
                continue;
            // The map's keys only select the roles. The pool strings themselves come from
            // getResourcePoolStrings, and a null vector skips that role.
            a_PoolVect = a_ATemplate.getResourcePoolStrings(aRole);
            if (a_PoolVect == null)
                continue;

            for (Iterator itPools = a_PoolVect.iterator(); itPools.hasNext();) {
                a_Pool = (String) itPools.next();

                // These fields are reset for each pool. A blank pool string therefore produces a
                // row with empty type and name, never values carried over from the previous pool.
                poolName = "";
                poolType = "";
                if (logger.isDebugEnabled())
                    logger.debug("a_Pool :: " + a_Pool);
                // Pool strings take three forms. "Context Team" (any case) is written under that
                // name and type. A string starting with the Role class name is written raw with
                // type "Role". Any other non-blank string is resolved into a name and type.
                if (a_Pool.equalsIgnoreCase("Context Team")) {
                    poolName = "Context Team";
                    poolType = "Context Team";
                } else if (a_Pool.startsWith(Role.class.getName())) {
                    poolName = a_Pool;
                    poolType = "Role";
                } else if (a_Pool != null && !a_Pool.trim().equalsIgnoreCase("")) {
                    poolName = getPoolName(a_Pool);
                    poolType = getPoolType(a_Pool);
                    // A Group pool named THIS_ORG_NAME can only be exported when the session user
                    // has an organization. Otherwise the whole export stops with the localized
                    // THIS_ORG_EXPORTIMPORT_MSG message.
                    if (poolType.equalsIgnoreCase("Group") && poolName.equalsIgnoreCase(WTContainerHelper.THIS_ORG_NAME)
                            && !isSessionUserHasOrganization()) {
                        throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "THIS_ORG_EXPORTIMPORT_MSG", null));
                    }
                }

                // For a context team pool on role R the row is "WfResourcePool,R,Context
                // Team,Context Team".
                aStr += WFRESOURCEPOOL + COMMA_DELIMITER + aRole.toString() + COMMA_DELIMITER + poolType + COMMA_DELIMITER + poolName
                        + NEW_LINE;
            }
        }

        if (logger.isTraceEnabled())
            logger.trace("addWfResourcePool : OUT... : string :: " + aStr);
        return aStr;
    }

    /**
     * Returns false only when the session principal's organization is null.
     */
    public static boolean isSessionUserHasOrganization() throws WTException {
        boolean isOrgNotNull = true;

        WTPrincipal wtprincipal = SessionHelper.getPrincipal();
        WTOrganization org = wtprincipal.getOrganization();
        if (org == null) {
            isOrgNotNull = false;
        }
        return isOrgNotNull;
    }

    private static String addRenderChoice(WfAssignedActivityTemplate a_ATemplate) throws WTException {
        String aStr = "";
        String rendType = "";
        // Renderer code 0 is written as "HTML", 1 as "PDF" and 2 as "Native". Any other value
        // leaves the column empty, while the row itself is still written.
        int renderType = a_ATemplate.getContextSignature().getRenderer();
        if (renderType == 0)
            rendType = "HTML";
        else if (renderType == 1)
            rendType = "PDF";
        else if (renderType == 2)
            rendType = "Native";
        aStr = RENDERCHOICE + COMMA_DELIMITER + rendType + NEW_LINE;
        return aStr;
    }

    private static String addTaskTemplateName(WfAssignedActivityTemplate a_ATemplate) throws WTException {
        String aStr = "";
        // The name is concatenated without escaping, so a null name is written as the text "null".
        aStr = TASKTEMPLATENAME + COMMA_DELIMITER + a_ATemplate.getContextSignature().getTaskTemplateName() + NEW_LINE;
        return aStr;
    }

    /**
     * Resolves a pool string through WfResourcePool. A principal reference gives the export form
     * of its display name, and a team template reference gives its name.
     */
    private static String getPoolName(String poolRep) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("getPoolName : IN... : " + poolRep);
        ObjectReference obj = WfResourcePool.getObjectReference(poolRep);
        if (obj instanceof WTPrincipalReference) {
            return WorkflowIXHelper.replaceWTPrincipalNameForExport(((WTPrincipalReference) obj).getDisplayName());
        } else if (obj instanceof TeamTemplateReference) {
            return ((TeamTemplateReference) obj).getName();
        } else if (obj != null) {
            Persistable persistable = obj.getObject();
            if (persistable instanceof TeamTemplate) {
                TeamTemplateReference teamTemplateReference1 = TeamTemplateReference.newTeamTemplateReference((TeamTemplate) persistable);
                return teamTemplateReference1.getName();
            }
        }
        return "";
    }

    /**
     * Must stay in step with getPoolName. Only principal references are "Group"; every other
     * result, including a null reference, is reported as "Team".
     */
    private static String getPoolType(String poolRep) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("getPoolType : IN... : " + poolRep);
        ObjectReference obj = WfResourcePool.getObjectReference(poolRep);
        if (obj instanceof WTPrincipalReference) {
            return "Group";
        }
        return "Team";
    }

    /**
     * Team assignees and unknown kinds get an empty type column.
     */
    private static String getAssigneeType(WfAssignee a_Assignee) {
        String aStr = "";
        if (a_Assignee instanceof WfPrincipalAssignee)
            aStr = "Principal";
        else if (a_Assignee instanceof WfRoleAssignee)
            aStr = "Role";
        else if (a_Assignee instanceof WfActorRoleAssignee)
            aStr = "ActorRole";
        else if (a_Assignee instanceof WfVariableAssignee)
            aStr = "Var";

        return aStr;
    }

    /**
     * Role and actor-role assignees are written by their toString, variable assignees by their
     * variable name, and principal assignees by the export form of their display name.
     */
    private static String getAssigneeName(WfAssignee a_Assignee) throws WTException {
        String aStr = "";
        if (a_Assignee instanceof WfRoleAssignee)
            aStr = ((WfRoleAssignee) a_Assignee).getRole().toString();
        else if (a_Assignee instanceof WfPrincipalAssignee) {
            WTPrincipal principal = ((WfPrincipalAssignee) a_Assignee).getPrincipal().getPrincipal();
            // Uses the principal's display name, whereas addWfPrincipalAssignees writes the
            // principal's name. The two can therefore differ for the same assignee.
            aStr = WorkflowIXHelper.replaceWTPrincipalNameForExport(((WfPrincipalAssignee) a_Assignee).getPrincipal().getDisplayName());
        } else if (a_Assignee instanceof WfActorRoleAssignee)
            aStr = ((WfActorRoleAssignee) a_Assignee).getActorRole().toString();
        else if (a_Assignee instanceof WfVariableAssignee)
            aStr = ((WfVariableAssignee) a_Assignee).getVarName();

        return aStr;
    }

    private static String addWfEventActionPairs(NodeTemplateLink a_TempLink) throws WTException {
        String aStr = "";
        EnumeratedType mAction = null;
        Object event = null;

        // Writes one row per event that has an action. The events and their actions both come from
        // the link.
        Enumeration mEvents = a_TempLink.getAllEvents();

        while (mEvents.hasMoreElements()) {
            event = null;
            mAction = null;
            // getAction can throw InvalidEventException for an event the link itself reported. It
            // is wrapped in a WTException, which ends the export.
            try {
                event = mEvents.nextElement();
                mAction = (EnumeratedType) a_TempLink.getAction(event);
            } catch (InvalidEventException e) {
                throw new WTException(e);
            }

            // Events with no mapped action are skipped rather than written with an empty column.
            if (event != null && mAction != null) {
                aStr += WFEVENT_ACTION_PAIR + COMMA_DELIMITER + event.toString() + COMMA_DELIMITER + mAction.toString() + NEW_LINE;
            }
        }
        return aStr;
    }

    /**
     * Each row is tag, name, required flag, completion policy name and value. Without a policy the
     * last two columns are empty, for example "WfPrincipalAssignee,N,true,,".
     */
    private static String addWfPrincipalAssignees(WfAssignedActivityTemplate a_ATemplate) throws WTException {
        String aStr = "";
        Enumeration mEnum = a_ATemplate.getPrincipalAssignees();
        WfPrincipalAssignee a_Assignee;
        while (mEnum.hasMoreElements()) {
            a_Assignee = (WfPrincipalAssignee) mEnum.nextElement();
            String principalName = a_Assignee.getPrincipal().getName();
            // The name is passed through WorkflowIXHelper's export replacement before being
            // written.
            principalName = WorkflowIXHelper.replaceWTPrincipalNameForExport(principalName);
            aStr += WFPRINCIPAL_ASSIGNEE + COMMA_DELIMITER + principalName + COMMA_DELIMITER + a_Assignee.isRequired() + COMMA_DELIMITER
                    + ((a_Assignee.getCompletionPolicy() != null && a_Assignee.getCompletionPolicy().getName() != null) ? a_Assignee
                            .getCompletionPolicy().getName().toString() : "")
                    + COMMA_DELIMITER
                    + ((a_Assignee.getCompletionPolicy() != null) ? Long.toString(a_Assignee.getCompletionPolicy().getValue()) : "") + NEW_LINE;

        }
        return aStr;
    }

    /**
     * Reads the "principals" context variable, but only when its declared type is
     * java.util.Vector. Each element must be a WTPrincipal.
     */
    private static String addWfPrincipalAssignees(WfInternalMethodTemplate a_MTemplate) throws WTException {
        String aStr = "";
        WfVariableInfo a_VI = a_MTemplate.getContextSignature().getVariableInfo("principals");
        if (a_VI != null && a_VI.getTypeName().equals("java.util.Vector")) { // if type is Vector - actual check
            Vector a_Vector = (Vector) a_VI.getDefaultValue();
            if (a_Vector != null) {
                Object obj;
                Enumeration e = a_Vector.elements();
                while (e.hasMoreElements()) {
                    obj = e.nextElement();
                    String principalName = ((WTPrincipal) obj).getName();
                    principalName = WorkflowIXHelper.replaceWTPrincipalNameForExport(principalName);
                    // Three empty columns keep the row at the same five columns as the activity
                    // form: a principal N gives "WfPrincipalAssignee,N,,,".
                    aStr += WFPRINCIPAL_ASSIGNEE + COMMA_DELIMITER + principalName + COMMA_DELIMITER + COMMA_DELIMITER + COMMA_DELIMITER
                            + NEW_LINE;
                }
            }
        }
        return aStr;
    }

    private static String addWfRoleAssignees(WfAssignedActivityTemplate a_ATemplate) throws WTException {
        String aStr = "";
        Enumeration mEnum = a_ATemplate.getRoleAssignees();
        WfRoleAssignee a_Assignee;
        while (mEnum.hasMoreElements()) {
            a_Assignee = (WfRoleAssignee) mEnum.nextElement();
            // Same five-column layout as the principal rows, with the role's toString as the name.
            aStr += WFROLE_ASSIGNEE + COMMA_DELIMITER + a_Assignee.getRole().toString() + COMMA_DELIMITER + a_Assignee.isRequired()
                    + COMMA_DELIMITER
                    + ((a_Assignee.getCompletionPolicy() != null && a_Assignee.getCompletionPolicy().getName() != null) ? a_Assignee
                            .getCompletionPolicy().getName().toString() : "")
                    + COMMA_DELIMITER
                    + ((a_Assignee.getCompletionPolicy() != null) ? Long.toString(a_Assignee.getCompletionPolicy().getValue()) : "") + NEW_LINE;

        }
        return aStr;
    }

    /**
     * Reads the "roles" Vector variable. Each element must be a Role, and the rows pad the
     * required and policy columns with empty values.
     */
    private static String addWfRoleAssignees(WfInternalMethodTemplate a_MTemplate) throws WTException {
        String aStr = "";
        WfVariableInfo a_VI = a_MTemplate.getContextSignature().getVariableInfo("roles");
        if (a_VI != null && a_VI.getTypeName().equals("java.util.Vector")) { // if type is Vector - actual check
            Vector a_Vector = (Vector) a_VI.getDefaultValue();
            if (a_Vector != null) {
                Object obj;
                Enumeration e = a_Vector.elements();
                while (e.hasMoreElements()) {
                    obj = e.nextElement();
                    aStr += WFROLE_ASSIGNEE + COMMA_DELIMITER + ((Role) obj).toString() + COMMA_DELIMITER + COMMA_DELIMITER + COMMA_DELIMITER
                            + NEW_LINE;
                }
            }
        }

        return aStr;
    }

    private static String addWfActorRoleAssignees(WfAssignedActivityTemplate a_ATemplate) throws WTException {
        String aStr = "";
        Enumeration mEnum = a_ATemplate.getActorRoleAssignees();
        WfActorRoleAssignee a_Assignee;
        while (mEnum.hasMoreElements()) {
            a_Assignee = (WfActorRoleAssignee) mEnum.nextElement();
            // Same five-column layout, with the actor role's toString as the name.
            aStr += WFACTOR_ASSIGNEE + COMMA_DELIMITER + a_Assignee.getActorRole().toString() + COMMA_DELIMITER + a_Assignee.isRequired()
                    + COMMA_DELIMITER
                    + ((a_Assignee.getCompletionPolicy() != null && a_Assignee.getCompletionPolicy().getName() != null) ? a_Assignee
                            .getCompletionPolicy().getName().toString() : "")
                    + COMMA_DELIMITER
                    + ((a_Assignee.getCompletionPolicy() != null) ? Long.toString(a_Assignee.getCompletionPolicy().getValue()) : "") + NEW_LINE;

        }
        return aStr;
    }

    /**
     * Reads the "actors" Vector variable. Each element must be an ActorRole.
     */
    private static String addWfActorRoleAssignees(WfInternalMethodTemplate a_MTemplate) throws WTException {
        String aStr = "";
        WfVariableInfo a_VI = a_MTemplate.getContextSignature().getVariableInfo("actors");
        if (a_VI != null && a_VI.getTypeName().equals("java.util.Vector")) { // if type is Vector - actual check
            Vector a_Vector = (Vector) a_VI.getDefaultValue();
            if (a_Vector != null) {
                Object obj;
                Enumeration e = a_Vector.elements();
                while (e.hasMoreElements()) {
                    obj = e.nextElement();
                    aStr += WFACTOR_ASSIGNEE + COMMA_DELIMITER + ((ActorRole) obj).toString() + COMMA_DELIMITER + COMMA_DELIMITER
                            + COMMA_DELIMITER + NEW_LINE;
                }
            }
        }

        return aStr;
    }

    private static String addWfTeamAssignees(WfAssignedActivityTemplate a_ATemplate) throws WTException {
        String aStr = "";
        Enumeration mEnum = a_ATemplate.getTeamAssignees();

        WfTeamAssignee a_Assignee;
        while (mEnum.hasMoreElements()) {
            a_Assignee = (WfTeamAssignee) mEnum.nextElement();
            // The team template reference is dereferenced to get its display identifier, so the
            // referenced team template must still exist.
            aStr += WFTEAM_ASSIGNEE + COMMA_DELIMITER
                    + IdentityFactory.getDisplayIdentifier((TeamTemplate) a_Assignee.getTeamTemplate().getObject()) + COMMA_DELIMITER
                    + a_Assignee.isRequired() + COMMA_DELIMITER
                    + ((a_Assignee.getCompletionPolicy() != null && a_Assignee.getCompletionPolicy().getName() != null) ? a_Assignee
                            .getCompletionPolicy().getName().toString() : "")
                    + COMMA_DELIMITER + ((a_Assignee.getCompletionPolicy() != null)
                            ? Long.toString(a_Assignee.getCompletionPolicy().getValue()) : "") + NEW_LINE;
        }
        return aStr;
    }

    /**
     * Reads the "teamTemplates" Vector variable. Each element must be a TeamTemplate object, not a
     * reference.
     */
    private static String addWfTeamAssignees(WfInternalMethodTemplate a_MTemplate) throws WTException {
        String aStr = "";
        WfVariableInfo a_VI = a_MTemplate.getContextSignature().getVariableInfo("teamTemplates");
        if (a_VI != null && a_VI.getTypeName().equals("java.util.Vector")) { // if type is Vector - actual check
            Vector a_Vector = (Vector) a_VI.getDefaultValue();
            if (a_Vector != null) {
                Object obj;
                Enumeration e = a_Vector.elements();
                while (e.hasMoreElements()) {
                    obj = e.nextElement();
                    aStr += WFTEAM_ASSIGNEE + COMMA_DELIMITER + IdentityFactory.getDisplayIdentifier((TeamTemplate) obj) + COMMA_DELIMITER
                            + COMMA_DELIMITER + COMMA_DELIMITER + NEW_LINE;
                }
            }
        }
        return aStr;
    }

    private static String addWfVariableAssignees(WfAssignedActivityTemplate a_ATemplate) throws WTException {
        String aStr = "";
        Enumeration mEnum = a_ATemplate.getVariableAssignees();
        WfVariableAssignee a_Assignee;
        while (mEnum.hasMoreElements()) {
            a_Assignee = (WfVariableAssignee) mEnum.nextElement();
            // Variable assignees are written by variable name, in the same five-column layout.
            aStr += WFVARIABLE_ASSIGNEE + COMMA_DELIMITER + a_Assignee.getVarName() + COMMA_DELIMITER + a_Assignee.isRequired() + COMMA_DELIMITER
                    + ((a_Assignee.getCompletionPolicy() != null && a_Assignee.getCompletionPolicy().getName() != null) ? a_Assignee
                            .getCompletionPolicy().getName().toString() : "")
                    + COMMA_DELIMITER
                    + ((a_Assignee.getCompletionPolicy() != null) ? Long.toString(a_Assignee.getCompletionPolicy().getValue()) : "") + NEW_LINE;

        }
        return aStr;
    }

    /**
     * Reads the "variables" Vector variable. Each element must be a WfVariableInfo, written by its
     * name.
     */
    private static String addWfVariableAssignees(WfInternalMethodTemplate a_MTemplate) throws WTException {
        String aStr = "";
        WfVariableInfo a_VI = a_MTemplate.getContextSignature().getVariableInfo("variables");
        if (a_VI != null && a_VI.getTypeName().equals("java.util.Vector")) { // if type is Vector - actual check
            Vector a_Vector = (Vector) a_VI.getDefaultValue();
            if (a_Vector != null) {
                Object obj;
                Enumeration e = a_Vector.elements();
                while (e.hasMoreElements()) {
                    obj = e.nextElement();
                    aStr += WFVARIABLE_ASSIGNEE + COMMA_DELIMITER + ((WfVariableInfo) obj).getName() + COMMA_DELIMITER + COMMA_DELIMITER
                            + COMMA_DELIMITER + NEW_LINE;
                }
            }
        }
        return aStr;
    }

    private static String addWfOverdueNotificationRoleAssignees(WfTemplateObject obj) throws WTException {
        String aStr = "";
        // A null enumeration is tolerated and adds no rows. Otherwise each role is written on its
        // own row.
        Enumeration roleList = obj.getOverdueNotificationRoles();
        Role a_Role;
        if (roleList != null) {
            while (roleList.hasMoreElements()) {
                a_Role = (Role) roleList.nextElement();
                aStr += WFOVERDUE_NOTIFICATION_ROLE_ASSIGNEE + COMMA_DELIMITER + a_Role.toString() + NEW_LINE;
            }
        }
        return aStr;
    }

    private static String addWfVariables(WfTemplateObject obj) throws WTException {
        logger.debug(">>>WfExportImportHandler.addWfVariables - IN");
        String aStr = "";
        String variableName = "";
        String flag = "";
        String tName = "";
        String defaultValue = "";
        String source = null;
        String dest = null;
        // note: obj is the template (step) object
        ProcessStepTemplateLink a_StepLink;

        WfVariableMap a_MapInput = null;
        // The input and output maps come from the template's process-step link. Without a link,
        // every source and destination column stays empty.
        a_StepLink = WfDefinerHelper.service.getProcessStepTemplateLink(obj);
        if (a_StepLink != null) {
            a_MapInput = a_StepLink.getInputVariableMap();
        }
        // also get output var map
        WfVariableMap a_MapOutput = null;
        ProcessStepTemplateLink a_StepLinkOut = null;
        a_StepLinkOut = WfDefinerHelper.service.getProcessStepTemplateLink(obj);
        if (a_StepLinkOut != null) {
            a_MapOutput = a_StepLinkOut.getOutputVariableMap();
        }
        WfVariableInfo a_Info;
        Enumeration enm = obj.getContextSignature().getVariableEnum();
        boolean loggerDbg = logger.isDebugEnabled();
        while (enm.hasMoreElements()) {
            a_Info = (WfVariableInfo) enm.nextElement();
            // The "self" variable is never exported.
            if (a_Info.getName().equals("self")) {
                // Skip the self variable
                continue;
            } else if ((obj instanceof WfAssignedActivityTemplate) || (obj instanceof WfInternalMethodTemplate)) {
                // For these two template kinds, Vector variables named roles, principals, actors,
                // teamTemplates or variables are skipped, because their contents appear as
                // separate assignee rows.
                if (a_Info.getTypeName().equals("java.util.Vector")) { // if type is Vector - actual check
                    if (a_Info.getName().equals("roles") || a_Info.getName().equals("principals") || a_Info.getName().equals("actors")
                            || a_Info.getName().equals("teamTemplates") || a_Info.getName().equals("variables"))
                        continue;
                }
            }

            // Get variable info
            variableName = a_Info.getName();
            tName = a_Info.getTypeName();

            // The four flags fill four columns: required, visible, mutable, resetable, for example
            // "true,true,false,true".
            flag = a_Info.isRequired() + COMMA_DELIMITER + a_Info.isVisible() + COMMA_DELIMITER + a_Info.isMutable() + COMMA_DELIMITER
                    + a_Info.isResetable();

            // get the variable mapping for input, finding the source variable mapped if any
            source = "";
            if (a_MapInput != null && a_Info.getName() != null) {
                // The input source is whatever variable feeds this one. A missing mapping is
                // written as an empty column.
                source = a_MapInput.getSource(a_Info.getName());
                if (source == null)
                    source = "";
            }

            // get the variable mapping for output, finding the first destination variable mapped, if any
            dest = "";
            // Only the first output destination is exported. Further destinations have no column.
            if (a_MapOutput != null && a_Info.getName() != null) {
                String[] destinations = a_MapOutput.getDestinations(a_Info.getName());
                if (destinations != null && destinations.length > 0 && destinations[0] != null)
                    dest = destinations[0];
            }

            defaultValue = "";
            // Role, actor role and principal reference defaults are written by name. Free-text
            // types are escaped. Any other type's toString is written as is.
            if (a_Info.getDefaultValue() != null) {
                if (a_Info.getTypeName().equals("wt.project.Role")) {
                    // get corresponding role name
                    defaultValue = ((Role) a_Info.getDefaultValue()).toString();
                } else if (a_Info.getTypeName().equals("wt.org.WTPrincipalReference")) {
                    // principal references are exported by name
                    defaultValue = ((WTPrincipalReference) a_Info.getDefaultValue()).getName();
                } else if (a_Info.getTypeName().equals("wt.project.ActorRole")) {
                    // get corresponding role
                    defaultValue = ((ActorRole) a_Info.getDefaultValue()).toString();
                } else if (a_Info.getTypeName().equals("java.lang.String") || a_Info.getTypeName().equals("java.net.URL")
                        || a_Info.getTypeName().equals("wt.workflow.engine.WfAssigneeNotification")
                        || a_Info.getTypeName().equals("wt.workflow.engine.WfDueDate")
                        || a_Info.getTypeName().equals("wt.workflow.engine.WfInstruction")) {
                    defaultValue = replaceSpecialCharacters(a_Info.getDefaultValue().toString());
                } else {
                    defaultValue = a_Info.getDefaultValue().toString();
                }

            }
            if (loggerDbg)
                logger.debug(">>>WfExportImportHandler:: defaultValue = " + defaultValue);

            HashMap displayNameMap = a_Info.getDisplayNameMap();
            String displayEntry = "";
            String displayNames = "";
            if (displayNameMap != null) {
                Iterator entIter = displayNameMap.entrySet().iterator();
                Map.Entry ent;
                while (entIter.hasNext()) {
                    ent = (Map.Entry) entIter.next();
                    String key = (String) ent.getKey();
                    String value = (String) ent.getValue();
                    value = replaceSpecialCharacters(value);
                    // Entries are written as key:value and joined with ";;;qqq". The map {en=Name,
                    // fr=Nom} gives "en:Name;;;qqqfr:Nom", with order following HashMap iteration.
                    displayEntry = (displayNames.length() != 0) ? ";;;qqq" : "";
                    displayEntry += key + ":" + value;
                    displayNames += displayEntry;
                }
            }

            // Columns are tag, name, type, the four flags, source, destination, default,
            // permission list (0 when null), read-only flag and display names.
            aStr += WFVARIABLE + COMMA_DELIMITER + variableName + COMMA_DELIMITER + tName + COMMA_DELIMITER + flag + COMMA_DELIMITER + source
                    + COMMA_DELIMITER + dest + COMMA_DELIMITER + defaultValue + COMMA_DELIMITER
                    + ((a_Info.getPermissionList() != null) ? a_Info.getPermissionList().longValue() : 0) + COMMA_DELIMITER + a_Info.isReadOnly()
                    + COMMA_DELIMITER + displayNames + NEW_LINE;

        }
        logger.debug(">>>WfExportImportHandler.addWfVariables - OUT");
        return aStr;
    }

    private static String addWfExpressions(WfTemplateObject obj) throws WTException {
        String aStr = "";
        WfExpression a_Exp = null;
        Object a_Tr = null;

        // First get all system expressions
        Enumeration enm = obj.getSourceEvents();
        while (enm.hasMoreElements()) {
            a_Tr = enm.nextElement();
            if (a_Tr instanceof WfTransition) {
                a_Exp = WfDefinerHelper.service.getTransitionExpression(obj, (WfTransition) a_Tr);
                if (a_Exp != null) {
                    aStr += WFEXPRESSION + COMMA_DELIMITER + a_Exp.getTransition().toString() + COMMA_DELIMITER
                            + ((a_Exp.getExprBody() != null) ? replaceSpecialCharacters(a_Exp.getExprBody().toString()) : "") + COMMA_DELIMITER
                            + a_Exp.isCompiled() + NEW_LINE;
                }
            }
        }

        // Now get user defined expressions
        Object[] a_UEnum = obj.getUserEvents();
        // User-defined events are looked up the same way. An event without an expression adds no
        // row.
        for (int i = 0; i < a_UEnum.length; i++) {
            a_Exp = WfDefinerHelper.service.getTransitionExpression(obj, a_UEnum[i]);
            if (a_Exp != null) {
                aStr += WFEXPRESSION + COMMA_DELIMITER + a_Exp.getTransition().toString() + COMMA_DELIMITER
                        + ((a_Exp.getExprBody() != null) ? replaceSpecialCharacters(a_Exp.getExprBody().toString()) : "") + COMMA_DELIMITER
                        + a_Exp.isCompiled() + NEW_LINE;
            }
        }

        // Robot templates add up to three more rows: the synch expression, the initial synch
        // expression found by getInitSynchExpression, and the robot expression.
        if (obj instanceof WfRobotActivityTemplate) {
            a_Exp = WfDefinerHelper.service.getSynchExpression((WfRobotActivityTemplate) obj);
            if (a_Exp != null) {
                aStr += WFEXPRESSION + COMMA_DELIMITER + a_Exp.getTransition().toString() + COMMA_DELIMITER
                        + ((a_Exp.getExprBody() != null) ? replaceSpecialCharacters(a_Exp.getExprBody().toString()) : "") + COMMA_DELIMITER
                        + a_Exp.isCompiled() + NEW_LINE;
            }
            a_Exp = getInitSynchExpression((WfRobotActivityTemplate) obj);
            if (a_Exp != null) {
                aStr += WFEXPRESSION + COMMA_DELIMITER + a_Exp.getTransition().toString() + COMMA_DELIMITER
                        + ((a_Exp.getExprBody() != null) ? replaceSpecialCharacters(a_Exp.getExprBody().toString()) : "") + COMMA_DELIMITER
                        + a_Exp.isCompiled() + NEW_LINE;
            }
            a_Exp = WfDefinerHelper.service.getRobotExpression((WfRobotActivityTemplate) obj);
            if (a_Exp != null) {
                aStr += WFEXPRESSION + COMMA_DELIMITER + a_Exp.getTransition().toString() + COMMA_DELIMITER
                        + ((a_Exp.getExprBody() != null) ? replaceSpecialCharacters(a_Exp.getExprBody().toString()) : "") + COMMA_DELIMITER
                        + a_Exp.isCompiled() + NEW_LINE;
            }
        }

        if (obj instanceof WfBlockTemplate) {
            // A block's own expression is stored under the fixed "_BLOCK_EXPRESSION_" key rather
            // than a transition.
            a_Exp = WfDefinerHelper.service.getTransitionExpression(obj, "_BLOCK_EXPRESSION_");
            if (a_Exp != null) {
                aStr += WFEXPRESSION + COMMA_DELIMITER + a_Exp.getTransition().toString() + COMMA_DELIMITER
                        + ((a_Exp.getExprBody() != null) ? replaceSpecialCharacters(a_Exp.getExprBody().toString()) : "") + COMMA_DELIMITER
                        + a_Exp.isCompiled() + NEW_LINE;
            }
        }

        return aStr;
    }

    private static String addWfOverdueActions(WfTemplateObject obj) throws WTException {
        String aStr = "";
        WfOverdueActionType a_Type = null;
        WfEventConfiguration a_ECon = obj.getEventConfiguration();

        // Every overdue action type is checked, but only the enabled ones are written, each with
        // the value true. Disabled types produce no row.
        WfOverdueActionType[] a_AOverdueActions = WfOverdueActionType.getWfOverdueActionTypeSet();
        for (int i = 0; i < a_AOverdueActions.length; i++) {
            a_Type = (WfOverdueActionType) a_AOverdueActions[i];
            if (a_ECon.isOverdueAction(a_Type))
                aStr += WFOVERDUE_ACTION + COMMA_DELIMITER + a_Type.toString() + COMMA_DELIMITER + true + NEW_LINE;
        }

        return aStr;
    }

    private static String addWfExceptionActions(WfTemplateObject obj) throws WTException {
        String aStr = "";
        WfExceptionActionType a_Type = null;
        WfEventConfiguration a_ECon = obj.getEventConfiguration();

        // Same pattern as overdue actions, applied to the exception action types.
        WfExceptionActionType[] a_AExceptionActions = WfExceptionActionType.getWfExceptionActionTypeSet();
        for (int i = 0; i < a_AExceptionActions.length; i++) {
            a_Type = (WfExceptionActionType) a_AExceptionActions[i];
            if (a_ECon.isExceptionAction(a_Type))
                aStr += WFEXCEPTION_ACTION + COMMA_DELIMITER + a_Type.toString() + COMMA_DELIMITER + true + NEW_LINE;
        }

        return aStr;
    }

    private static String addWfEnvironments(WfApplRobotTemplate a_Template) throws WTException {
        String aStr = "";
        // Each environment entry must be a String and is written unescaped on its own row. A null
        // vector adds nothing.
        SignatureVector sVector = a_Template.getEnvironment();
        if (sVector != null) {
            Enumeration e = sVector.elements();
            while (e.hasMoreElements())
                aStr += WFENVIRONMENT + COMMA_DELIMITER + (String) e.nextElement() + NEW_LINE;
        }
        return aStr;
    }

    private static String addWfSignatures(WfInvokedMethodTemplate a_Template) throws WTException {
        String aStr = "";
        // Same as environments, for the invoked method's signature entries.
        SignatureVector sVector = a_Template.getSignature();
        if (sVector != null) {
            Enumeration e = sVector.elements();
            while (e.hasMoreElements())
                aStr += WFSIGNATURE + COMMA_DELIMITER + (String) e.nextElement() + NEW_LINE;
        }
        return aStr;
    }

    /** add Email recipient addresses (emailAddrs) information */
    private static String addWfEmailRecipients(WfInternalMethodTemplate a_MTemplate) throws WTException {

        String aStr = "";
        WfVariableInfo a_VI = a_MTemplate.getContextSignature().getVariableInfo("emailAddrs");
        // Only applies when "emailAddrs" is declared as WfExternalRecipientList. A null or empty
        // list adds nothing; otherwise each address gets its own row.
        if (a_VI != null && a_VI.getTypeName().equals("wt.workflow.engine.WfExternalRecipientList")) { // actual check
            WfExternalRecipientList a_List = (WfExternalRecipientList) a_VI.getDefaultValue();
            if (a_List == null)
                return aStr;
            if ((a_List != null) && (!a_List.isEmpty())) {
                Enumeration enm = a_List.elements();
                String ext;
                while (enm.hasMoreElements()) {
                    ext = (String) enm.nextElement();
                    aStr += WFEXTERNAL_RECIPIENT + COMMA_DELIMITER + ext + NEW_LINE;
                }
            }
        }

        return aStr;
    }

    private static String addWfAuditActions(WfTemplateObject obj) throws WTException {
        String aStr = "";
        WfEventAuditType a_Type = null;
        WfEventConfiguration a_ECon = obj.getEventConfiguration();
        // Writes one row for each audit event type that the event configuration records.
        WfEventAuditType[] a_AEventAudits = WfEventAuditType.getWfEventAuditTypeSet();
        for (int i = 0; i < a_AEventAudits.length; i++) {
            a_Type = a_AEventAudits[i];
            if (a_ECon.isEventRecorded(a_Type))
                aStr += WFAUDIT_ACTION + COMMA_DELIMITER + a_Type.toString() + COMMA_DELIMITER + true + NEW_LINE;
        }
        return aStr;
    }

    private static String addWfVotingAction(WfTemplateObject obj) throws WTException {
        String aStr = "";
        WfEventConfiguration a_ECon = obj.getEventConfiguration();

        // The voting row is written only when voting is recorded. Its absence means it is off.
        if (a_ECon.isVotingRecorded()) {
            aStr += WFVOTING_ACTION + COMMA_DELIMITER + "RECORD_VOTING" + COMMA_DELIMITER + true + NEW_LINE;
        }
        return aStr;
    }

    private static String addWfUnresolvedRoleAction(WfTemplateObject obj) throws WTException {
        String aStr = "";
        WfEventConfiguration a_ECon = obj.getEventConfiguration();
        boolean isSet = false;
        if (a_ECon.isIgnoreUnresolvedRole())
            isSet = true;

        // Unlike the voting row, this row is always written, carrying true or false.
        aStr += WFUNRESOLVEDROLE_ACTION + COMMA_DELIMITER + "IGNOREUNRESOLVED_ROLE" + COMMA_DELIMITER + isSet + NEW_LINE;

        return aStr;
    }

    /** add Email attachments (attachments) information */
    private static String addWfEmailAttachments(WfInternalMethodTemplate a_MTemplate) throws WTException {
        String aStr = "";
        String attName = "";
        WfVariableInfo a_VI = a_MTemplate.getContextSignature().getVariableInfo("attachments");

        // Only applies when "attachments" is declared as WfEmailAttachments. Each key is written
        // with its HashSet value's toString.
        if (a_VI != null && a_VI.getTypeName().equals("wt.workflow.engine.WfEmailAttachments")) { // actual check
            WfEmailAttachments a = (WfEmailAttachments) a_VI.getDefaultValue();
            if (a == null)
                return aStr;
            if (!a.isEmpty()) {
                HashMap h = a.getAttachments();
                for (Iterator ite = h.keySet().iterator(); ite.hasNext();) {
                    attName = (String) ite.next();
                    aStr += WFEMAIL_ATTACHMENT + COMMA_DELIMITER + attName + COMMA_DELIMITER + ((HashSet) h.get(attName)).toString() + NEW_LINE;
                }
            }
        }
        return aStr;
    }

    /** add the email template name (msgTemplateName) information */
    private static String addWfMsgTemplateName(WfInternalMethodTemplate a_MTemplate) throws WTException {
        String aStr = "";
        String msgTemplateName = "";
        WfVariableInfo a_VI = a_MTemplate.getContextSignature().getVariableInfo("msgTemplateName");
        // Only a String-typed "msgTemplateName" with a non-empty default produces a row.
        if (a_VI != null && a_VI.getTypeName().equals("java.lang.String")) {
            msgTemplateName = (String) a_VI.getDefaultValue();
            if (msgTemplateName == null)
                return aStr;
            if (msgTemplateName.length() > 0) {
                aStr = WFMSG_TEMPLATE_NAME + COMMA_DELIMITER + msgTemplateName + NEW_LINE;
            }
        }
        return aStr;
    }

    /** add the process Overview information */

    private static String addProcessOverview(WfProcessTemplate process) throws WTException {
        String aStr = "";
        // Overviews are keyed by type. A null ApplicationData entry throws and stops the export.
        HashMap processOverviewList = process.getAllProcessOverviews();
        ApplicationData aVSysAdata;

        String fileName = null;
        String imageFileName = "";

        InputStream is = null;
        long fileSize = 0;
        ObjectReference objectRef = null;
        for (Iterator it = processOverviewList.keySet().iterator(); it.hasNext();) {
            String type = (String) it.next();
            aVSysAdata = (ApplicationData) processOverviewList.get(type);
            if (aVSysAdata == null) {
                throw new WTException("Application Data is Null");
            }

            // Content can sit in the database as StreamData, on a replica, or in a file vault
            // item. Each form gives a stream and a stored size.
            objectRef = aVSysAdata.getStreamData();
            if (objectRef.getObject() instanceof StreamData) {
                StreamData sd = (StreamData) objectRef.getObject();
                is = sd.retrieveStream();
                fileSize = sd.getDbFileSize();
            } else if (objectRef.getObject() instanceof MasteredOnReplicaItem) {
                MasteredOnReplicaItem fvItem = (MasteredOnReplicaItem) objectRef.getObject();
                is = fvItem.retrieveStream();
                fileSize = fvItem.getDbFileSize();
            } else {
                FvItem fvItem = (FvItem) objectRef.getObject();
                is = fvItem.retrieveStream();
                fileSize = fvItem.getDbFileSize();
            }

            // Rows and stored content are produced only when an Exporter is cached under
            // "EXPORTER" in LoadServerHelper. Without one the stream is still retrieved, but
            // nothing is written.
            if (LoadServerHelper.getCacheValue("EXPORTER") != null) {
                Exporter exporter = (Exporter) LoadServerHelper.getCacheValue("EXPORTER");

                // storeContent chooses the stored file name, and reallyStoreContent writes the
                // bytes. The row then records that name, the overview type and the original file
                // name.
                fileName = exporter.getApplicationExportHandler().storeContent(aVSysAdata);
                exporter.getApplicationExportHandler().reallyStoreContent(process, exporter, is, fileSize, fileName);
                imageFileName = fileName;
                aStr += CREATEPROCESSOVERVIEW + COMMA_DELIMITER + imageFileName + COMMA_DELIMITER + type + COMMA_DELIMITER
                        + aVSysAdata.getFileName() + NEW_LINE;
            }
        }
        return aStr;
    }

    private static String insertWfNodeTemplateAttr(WfNodeTemplate a_Template) throws WTException {

        String events = "";
        // User events are joined with "/" as separator, after any "/" inside an event is changed
        // to ":~:".
        Object[] objArray = a_Template.getUserEvents();
        String eventAux;
        for (int i = 0; i < objArray.length; i++) {
            // replace "/" in enum value so it doesn't affect export/import parsing
            eventAux = objArray[i].toString().replaceAll("/", ":~:");
            events += eventAux;
            if (i < objArray.length)
                events += "/";
        }
        // Escaping runs after joining, so commas or line breaks inside event names are also
        // encoded.
        events = replaceSpecialCharacters(events);

        String routerExpressionString = "";
        WfExpression expr = WfDefinerHelper.service.getRouterExpression(a_Template);
        // Without a router expression the column is empty.
        if (expr != null)
            routerExpressionString = expr.getExprBody();

        // Returns a fragment that starts with a comma: x, y, router type, events, escaped router
        // expression.
        return COMMA_DELIMITER + a_Template.getXCoord() + COMMA_DELIMITER + a_Template.getYCoord() + COMMA_DELIMITER
                + a_Template.getRouterType().toString() + COMMA_DELIMITER + events + COMMA_DELIMITER
                + replaceSpecialCharacters(routerExpressionString);
    }

    private static String insertWfTemplateObjectAttr(WfTemplateObject a_Template) throws WTException {

        String specialInstructions = "";
        // Instructions default to the "instructions" variable's value, which must be a String.
        WfVariableInfo a_VI = a_Template.getContextSignature().getVariableInfo("instructions");
        if (a_VI != null) {
            specialInstructions = (String) a_VI.getDefaultValue();
        }
        // An assigned activity's own instructions replace that variable value.
        if (a_Template instanceof WfAssignedActivityTemplate) {
            specialInstructions = ((WfAssignedActivityTemplate) a_Template).getInstructions();
        }

        WfEventConfiguration a_ECon = a_Template.getEventConfiguration();

        // Columns are identifier, name, description, category, instructions, icon, duration,
        // process duration, start delay, start process delay, approaching-deadline flag and time,
        // past-deadline flag and time, and responsible role.
        return COMMA_DELIMITER + PersistenceHelper.getObjectIdentifier(a_Template) + COMMA_DELIMITER
                + replaceSpecialCharacters(a_Template.getName()) + COMMA_DELIMITER + replaceSpecialCharacters(a_Template.getDescription())
                + COMMA_DELIMITER + a_Template.getCategory().toString() + COMMA_DELIMITER + replaceSpecialCharacters(specialInstructions)
                + COMMA_DELIMITER + a_Template.getIconName() + COMMA_DELIMITER + a_Template.getDuration().getTimeToElapse() + COMMA_DELIMITER
                + a_Template.getProcessDuration().getTimeToElapse() + COMMA_DELIMITER + a_Template.getStartDelay().getTimeToElapse()
                + COMMA_DELIMITER + a_Template.getStartProcessDelay().getTimeToElapse() + COMMA_DELIMITER
                + a_ECon.isNotifyOnApproachingDeadline() + COMMA_DELIMITER + a_Template.getTimeToDeadline().getTimeToElapse() + COMMA_DELIMITER
                + a_ECon.isNotifyOnPastDeadline() + COMMA_DELIMITER + a_Template.getTimePastDeadline().getTimeToElapse() + COMMA_DELIMITER
                + ((a_Template.getResponsibleRole() != null) ? a_Template.getResponsibleRole().toString() : "");
    }

    private static String insertWfAssignedActivityTemplateAttr(WfAssignedActivityTemplate a_Template) throws WTException {

        // getTaskName must not be null, since toString is called on it. A missing team template
        // writes an empty column.
        return COMMA_DELIMITER + a_Template.getTaskName().toString() + COMMA_DELIMITER + a_Template.isSendNotification() + COMMA_DELIMITER
                + ((a_Template.getTeamTemplateReference() != null)
                        ? IdentityFactory.getDisplayIdentifier((TeamTemplate) a_Template.getTeamTemplateReference().getObject()).toString()
                        : "")
                + COMMA_DELIMITER + a_Template.getTeamVariableName() + COMMA_DELIMITER + a_Template.isSigningRequired();
    }

    private static String insertWfRobotActivityTemplateAttr(WfRobotActivityTemplate a_Template) throws WTException {

        // The robot host is the only column shared by every robot activity.
        return COMMA_DELIMITER + a_Template.getHost();
    }

    private static String insertWfInvokedMethodTemplateAttr(WfInvokedMethodTemplate a_Template) throws WTException {

        // Service name, method name and method return are written unescaped.
        return COMMA_DELIMITER + a_Template.getServiceName() + COMMA_DELIMITER + a_Template.getMethodName() + COMMA_DELIMITER
                + a_Template.getMethodReturn();
    }

    /**
     * replace Special Characters with special strings for free text like fields, since it uses comma in import/exports.
     */
    public static String replaceSpecialCharacters(String sourceText) throws WTException {
        // A null input is returned as null. For example, "a,b@c\r\nd" becomes "a#b\@c@d".
        if (sourceText != null) {
            // Existing '@' and '#' characters are escaped first, so the '@' and '#' added below
            // for line breaks and commas can be told apart from original ones.
            sourceText = sourceText.replaceAll("@", "\\\\@"); // backslash is needed because \ is a special character for replaceAll()
            sourceText = sourceText.replaceAll("#", "\\\\#"); // backslash is needed because \ is a special character for replaceAll()

            // \r\n is replaced before the single characters, so one Windows line break becomes one
            // '@', not two.
            sourceText = sourceText.replaceAll("\r\n", "@");
            sourceText = sourceText.replace('\r', '@');
            sourceText = sourceText.replace('\n', '@');
            // Commas go last, so no delimiter survives in the value.
            sourceText = sourceText.replace(',', '#');
        }
        return sourceText;
    }

    /**
     * Returns the File for the path. Only when it is missing does it create it, if allowed, or
     * throw.
     */
    private static File verifyDirectoryExists(String directory_name, boolean makeDirIfNotExists) throws WfException {
        boolean success = false;
        File dir = new File(directory_name);

        // An existing path is returned unchanged even if it is a plain file.
        if (!dir.exists()) {

            if (logger.isDebugEnabled())
                logger.debug(directory_name + " does not exist.");

            if (makeDirIfNotExists)
                success = dir.mkdirs();

            // Throws when creation was not requested or mkdirs returned false.
            if (!success) {

                Object[] errArgs = { directory_name };
                // The error uses message key "45" in the definer resource bundle, with the
                // directory name as its argument.
                throw new WfException("wt.workflow.definer.definerResource", "45", errArgs);

            }// end if

        }// end if

        return dir;

    }// end verifyDirectoryExists()

    public static WfExpression getInitSynchExpression(WfRobotActivityTemplate a_RobotTempl) throws WTException {
        // A template that is not yet persistent cannot have stored expressions, so null is
        // returned without querying.
        if (!PersistenceHelper.isPersistent(a_RobotTempl))
            return null;

        QuerySpec qs = new QuerySpec(WfExpression.class);

        // Matches expressions whose template reference key is this template's identifier and whose
        // transition is the fixed "_INITIAL_SYNCH_EXPRESSION_" marker.
        qs.appendWhere(new SearchCondition(WfExpression.class, "templateRef.key", "=", getId(a_RobotTempl)));

        qs.appendAnd();

        qs.appendWhere(new SearchCondition(WfExpression.class, "transition", "=", "_INITIAL_SYNCH_EXPRESSION_"));

        Enumeration e = PersistenceHelper.manager.find(qs);

        // Returns null when nothing matches, and otherwise only the first result.
        if (!e.hasMoreElements())
            return null;
        else
            return (WfExpression) e.nextElement();
    }

    /**
     * Public entry for one process template. It writes no file header and returns the same buffer,
     * so calls can be chained.
     */
    public static StringBuffer exportTemplateAsStringBuffer(WfProcessTemplate a_Template, StringBuffer buffer) throws WTException {
        return buffer.append(stringWfProcessTemplate(a_Template));
    }

    /**
     * A null argument gives null. Any other argument must be Persistable, or the cast throws
     * ClassCastException.
     */
    private static ObjectIdentifier getId(Object k) {
        if (k == null)
            return null;

        return PersistenceHelper.getObjectIdentifier((Persistable) k);
    }
}
