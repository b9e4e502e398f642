/*
 * Static helpers for workflow process templates, used through class methods only. The maintenance
 * path runs from getAllCheckedOutWorkflowTemplates, which queries the latest template iterations
 * that are checked in or checked out, to runUtility, which picks the ones to report, and then to
 * checkinUtility, which takes rows shaped like runUtility's output (the template id at index 1)
 * and checks them in. The remaining helpers do three jobs: they build and cache the javac command
 * line from local properties, test whether the session principal administers a container, and
 * collect task types from numbered properties. The two static caches, javaCommand and fileAccess,
 * are filled on first use and then reused.
 */
package wt.workflow.definer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.clients.lifecycle.administrator.Util;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.folder.Cabinet;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.security.FileAccess;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

public class WfDefinerHelper {

    /**
     * Looked up once, when the class loads, and shared by every caller of this helper.
     */
    public static final WfDefinerService service = ServiceFactory.getService(WfDefinerService.class);

    private static final String RESOURCE = "wt.workflow.definer.definerResource";

    public static final String PRIMARY_BUSINESS_OBJECT = "primaryBusinessObject";
    public static final String INSTRUCTIONS = "instructions";
    private static Logger logger = LogR.getLogger(WfDefinerHelper.class.getName());
    /**
     * Attribute paths used by the template query, one for the checkout state and one for the link
     * from iteration to master.
     */
    private static final String stateInfo = "checkoutInfo.state";
    private static final String masterId = "masterReference.key.id";

    /**
     * Holds the full compiler command line after the first successful build. A failed build leaves
     * it null, so the next call tries again.
     */
    private static String javaCommand = null;
    private static FileAccess fileAccess = null;

    /**
     * Pieces of the compiler command. classpath and encodeStr start with a space, so plain
     * concatenation keeps the arguments apart.
     */
    private static final String bin = "bin";
    private static final String javaCmd = "javac";
    private static final String classpath = " -classpath ";
    private static final String encodeStr = " -encoding utf8 -d ";


    /**
     * Gets the parent link reference (<CODE>ProcessStepTemplateLink</CODE>) from the given process template node.
     * @param node from which parent link reference should be received.
     * @return returns the parent link reference of the node.
   */


    public static ObjectReference getParentLinkRef(WfTemplateObject node) {
        return node.getParentLinkRef();
    }



    /**
     * Sets the parent link reference (<CODE>ProcessStepTemplateLink</CODE>) on the given process template node.
     * @param node on which the parent link reference is set.
     * @param stepLink the parent link.
   */


    public static void setParentLinkRef(WfTemplateObject node, ProcessStepTemplateLink stepLink )
    throws WTException
    {
        // Wraps the link in a new ObjectReference. The WTException comes from creating that
        // reference.
        node.setParentLinkRef(ObjectReference.newObjectReference(stepLink));
    }








    /**
     * Each row's element 1 is appended to "OR:wt.workflow.definer.WfProcessTemplate:", so it must
     * be the numeric object id; for example, 12345 gives
     * "OR:wt.workflow.definer.WfProcessTemplate:12345". A WTException on one row is logged and the
     * loop moves on to the next row.
     */
    public static void checkinUtility(Vector<Object[]> vWftemplates)throws WTException, WTPropertyVetoException
    {
        WfProcessTemplate Wftemplate = null;
        Workable workable = null;
        for(int i=0;i<vWftemplates.size();i++)
        {
            Object aObj[] = (Object[])vWftemplates.get(i);
            WTReference obj_ref1 = new ReferenceFactory().getReference("OR:wt.workflow.definer.WfProcessTemplate:"+aObj[1]);
            logger.debug("Template Id to be checkin ::"+aObj[1]);
            try
            {
                    Wftemplate = (WfProcessTemplate)obj_ref1.getObject();

                    // Working copies are checked in through the work-in-progress service.
                    if(WorkInProgressHelper.isWorkingCopy(Wftemplate))
                    {
                        workable = WorkInProgressHelper.service.checkin(Wftemplate, "checked in by administrator");
                    }
                    else if(Wftemplate.getCheckoutInfo().getState()==WorkInProgressState.CHECKED_IN)
                    {
                        // A template in CHECKED_IN state goes through CheckInOutTaskLogic instead,
                        // with the user's system folder in the template's container.
                        workable = CheckInOutTaskLogic.checkInObject(Wftemplate, Util.getUserSystemFolder(Wftemplate.getContainerReference()), "checked in by administrator by WorkflowTemplateCheckIn Utility");
                    }

                    Wftemplate = (WfProcessTemplate)workable;
                    logger.debug(" Checked in workflow template <"+Wftemplate.getName()+"> in context <"+Wftemplate.getContainer().getName()+"> ");
            }
            catch(WTException we)
            {
                logger.error("Exception in checked in",we);
            }
        }
    }

    /**
     * Each input row from getAllCheckedOutWorkflowTemplates is read as {template, master name,
     * enabled column}. Each output row is {name, object id, "containerType:containerName", user
     * name}, and that shape is the one checkinUtility expects, with the id at index 1.
     */
    public static Vector<Object[]> runUtility(String workflowName) throws WTException
    {
        Vector vResult = new Vector();

        try
        {
            Vector vWfTemplate = getAllCheckedOutWorkflowTemplates(workflowName);
            int template_fullerpid = 0;
            for(int i=0;i<vWfTemplate.size();i++)
            {
                Object aObj [] = (Object[])vWfTemplate.get(i);
                WfProcessTemplate wfTemplate1 = (WfProcessTemplate)aObj[0];
                long lfullerpid = wfTemplate1.getPersistInfo().getObjectIdentifier().getId();
                String strName = (String)aObj[1];
                BigDecimal bdState = (BigDecimal)aObj[2];
                // The cast expects the enabled column to come back as a BigDecimal.
                template_fullerpid = bdState.intValue();
                long masterID = wfTemplate1.getMasterReference().getObjectId().getId();
                // Stays false unless the template is one that gets reported.
                Boolean working_copy = new Boolean(false);

                // Templates without read access on their cabinet, working copies and templates in personal cabinets are reported
                try {
                    boolean isPersonalCabinet = false ;
                    // The cabinet object is fetched only when the user has READ access to it.
                    // Without that access the template is reported straight away, and
                    // isPersonalCabinet stays false.
                    if ( AccessControlHelper.manager.hasAccess(wfTemplate1.getCabinetReference(), AccessPermission.READ)) {

                        isPersonalCabinet = ((Cabinet)wfTemplate1.getCabinetReference().getObject()).isPersonalCabinet();

                        if ( WorkInProgressHelper.isWorkingCopy(wfTemplate1) || isPersonalCabinet == true ) {
                            logger.debug(" In If::working_copy::"+working_copy);
                            working_copy = new Boolean(true);
                        }
                    }
                    else {
                        if(logger.isDebugEnabled()) logger.debug(" In else::");
                        working_copy = new Boolean(true);
                    }
                    if (working_copy.booleanValue()) {
                        if(logger.isDebugEnabled()) logger.debug(" isPersonalCabinet ::"+isPersonalCabinet);
                        if(logger.isDebugEnabled()) logger.debug(" Workflow Template Name :: "+strName);
                        if(logger.isDebugEnabled()) logger.debug(" Workflow Template Id :: "+lfullerpid);
                        if(logger.isDebugEnabled()) logger.debug(" Workflow Template Master Id :: "+masterID);
                        if(logger.isDebugEnabled()) logger.debug(" working_copy:: "+working_copy);

                        // For example, a container of type T named N gives "T:N".
                        String containerString = wfTemplate1.getContainer().getType()+":"+wfTemplate1.getContainer().getName();
                        // For a checked-in template, the reported user is the template's creator.
                        if (wfTemplate1.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_IN) {
                            logger.debug(" IN checked in ");
                            Object obj [] = new Object [4];
                            obj[0] = strName;
                            obj[1] = lfullerpid;
                            obj[2] = containerString;
                            obj[3] = wfTemplate1.getCreatorName();
                            vResult.add(obj);
                        }
                        else if(wfTemplate1.getCheckoutInfo().getState() == WorkInProgressState.WORKING) {
                            logger.debug(" IN Working ");
                            WfProcessTemplate oTemplateReviosionWT = (WfProcessTemplate) WorkInProgressHelper.service.originalCopyOf(wfTemplate1);
                            logger.debug(" Final originalTemplate:: "+oTemplateReviosionWT);
                            WTPrincipal objCheckedOutUser = CheckInOutTaskLogic.getCheckedOutBy(oTemplateReviosionWT);
                            logger.debug(" Final checkoutUser:: "+objCheckedOutUser.getName());
                            // A row is added only when a checking-out principal was found.
                            if ( objCheckedOutUser != null ) {
                                Object obj [] = new Object [4];
                                obj[0] = strName;
                                obj[1] = lfullerpid;
                                obj[2] = containerString;
                                obj[3] = objCheckedOutUser.getName();
                                vResult.add(obj);
                            }
                        }
                    }
                }
                catch(Exception e) {}
            }
        }
        catch(Exception ex)
        {
            // Failures outside the per-template block, such as a failed query, reach the caller
            // wrapped in a WTException.
            throw new WTException(ex);
        }

        if(vResult!=null) logger.debug("workingCopies size" + vResult.size());
        return vResult;
    }

    /**
     * Joins WfProcessTemplateMaster to WfProcessTemplate on the iteration's master id. It keeps
     * only the latest iterations whose state is WORKING or CHECKED_IN, and if a name is given it
     * keeps only that exact master name. The name must not be null, and an empty string means no
     * name filter. runUtility reads each returned row as {template, name, enabled}.
     */
    public static Vector<Object[]> getAllCheckedOutWorkflowTemplates(String name)throws QueryException,WTException, WTPropertyVetoException {

        long time = System.currentTimeMillis();
        if(logger.isDebugEnabled()) logger.debug("getAllCheckedOutDisabledWfProcessTemplates : IN...");

        Vector vResult = new Vector();

        QuerySpec query = new QuerySpec();
        query.setAdvancedQueryEnabled(true);
        // The master is joined but not selected as an object, while the template is selected as a
        // whole object.
        int masterClassIdx = query.appendClassList(WfProcessTemplateMaster.class, false);
        int techClassIdx = query.appendClassList(WfProcessTemplate.class, true);

        String newName = "thePersistInfo.theObjectIdentifier.id";

        ColumnExpression nameExpr = new ClassAttribute(WfProcessTemplateMaster.class,"name");
        nameExpr.setColumnAlias("Name");
        query.appendSelect(nameExpr,new int[]{masterClassIdx}, false);

        ColumnExpression enableWFExpr = new ClassAttribute(WfProcessTemplateMaster.class,"enabled");
        enableWFExpr.setColumnAlias("Enable");
        query.appendSelect(enableWFExpr,new int[]{masterClassIdx}, false);

        // Join condition: the iteration's masterReference.key.id must equal the master's own
        // object id.
        SearchCondition enableWF = new SearchCondition(new ClassAttribute(WfProcessTemplate.class,masterId),"=",new ClassAttribute(WfProcessTemplateMaster.class,newName));
        query.appendWhere(enableWF, new int[]{techClassIdx,masterClassIdx});

        query.appendAnd();

        SearchCondition latestIteration = new SearchCondition(WfProcessTemplate.class,
                                    "iterationInfo.latest",
                                    "TRUE");
        query.appendWhere(latestIteration,new int[]{techClassIdx,-1});

        query.appendAnd();
        // The parentheses keep the OR inside the AND chain. SQL binds AND tighter than OR, so
        // without them any CHECKED_IN row would match even if it was not the latest iteration.
        query.appendOpenParen();
        SearchCondition refCond = new SearchCondition(WfProcessTemplate.class,stateInfo,"=",WorkInProgressState.WORKING);

        query.appendWhere(refCond,new int[]{techClassIdx,-1});

        query.appendOr();

        refCond = new SearchCondition(WfProcessTemplate.class,stateInfo,"=",WorkInProgressState.CHECKED_IN);
        query.appendWhere(refCond,new int[]{techClassIdx,-1});

        query.appendCloseParen();

        if  ( !name.equals("") ) {
            query.appendAnd();
            refCond = new SearchCondition(WfProcessTemplateMaster.class,"name","=",name);

            query.appendWhere(refCond,new int[]{masterClassIdx,-1});
        }

        QueryResult qrResult = PersistenceHelper.manager.find(query);

        if(logger.isDebugEnabled()) logger.debug("Workflow Query Spec is::"+query);
        if(logger.isDebugEnabled()) logger.debug("Result Size :: "+qrResult.size());

        // Every result row is copied into the returned Vector.
        while(qrResult.hasMoreElements()){
            vResult.add((Object[])qrResult.nextElement());
        }


        if(logger.isDebugEnabled()) logger.debug("getAllCheckedOutDisabledWfProcessTemplates : OUT...");

        if(logger.isDebugEnabled()) logger.debug("\n Time taken to execute method: " + (System.currentTimeMillis() - time) + " ms");
        return vResult;
    }


    /**
     * Builds the command once and returns the cached string after that. wt.jdk must resolve, after
     * substituting JVM system properties, to an existing directory, and dir.sep must be "\\" or
     * "/". Any failed check throws a WTRuntimeException carrying the localized compilation error.
     * For example, with jdk directory J, separator "/", classpath C and codebase D, the result is
     * "J/bin/javac -classpath C -encoding utf8 -d D".
     */
    public static String getJavaCommand ()
    throws IOException, WTException {

        if(logger.isDebugEnabled())
        logger.debug("In WfDefinerHelper.getJavaCommand() : ");

        if(javaCommand == null ) {

            if(logger.isDebugEnabled())
            logger.debug("WfDefinerHelper.getJavaCommand() : Constructing JavaCommand.");

            WTProperties pf = WTProperties.getLocalProperties();
            // wt.jdk and wt.javac.classpath.quoted may name the VM's own settings, as "$(java.home)"
            WTProperties system = new WTProperties(System.getProperties());
            String jdkDir = system.substitute(pf.getProperty("wt.jdk"));
            if ( jdkDir == null || jdkDir.length() <= 0 ) {
                logger.error("WfDefinerHelper.getJavaCommand() : wt.jdk property is empty "+jdkDir);
                throw new WTRuntimeException(
                    WTMessage.getLocalizedMessage(RESOURCE, "WORKFLOW_EXPR_COMPILATION_ERR"));
            }

            jdkDir = jdkDir.trim();

            if ( !isDirectory(jdkDir) ) {
                logger.error("WfDefinerHelper.getJavaCommand() : wt.jdk property is not valid directory "+jdkDir);
                throw new WTRuntimeException(
                    WTMessage.getLocalizedMessage(RESOURCE, "WORKFLOW_EXPR_COMPILATION_ERR"));
            }

            String directorySeparator = pf.getProperty("dir.sep");
            Set validSeparators = new HashSet();
            validSeparators.add("\\");
            validSeparators.add("/");

            if ( directorySeparator == null || directorySeparator.trim().length() == 0 ) {
                logger.error("WfDefinerHelper.getJavaCommand() : Empty directory seperator(dir.sep) property "+directorySeparator);
                throw new WTRuntimeException(
                    WTMessage.getLocalizedMessage(RESOURCE, "WORKFLOW_EXPR_COMPILATION_ERR"));
            }

            directorySeparator = directorySeparator.trim();
            // The loop breaks as soon as one of the valid separators matches. It throws only after
            // the last candidate has been checked without a match, so the order in which the
            // HashSet is walked does not change the result.
            Iterator iterator = validSeparators.iterator();
            while (iterator.hasNext() ) {
                if ( directorySeparator.equals((String)iterator.next()) )
                        break;
                if ( ! iterator.hasNext() ) {
                    logger.error("WfDefinerHelper.getJavaCommand() : Invalid directory seperator(dir.sep) property "+directorySeparator);
                    throw new WTRuntimeException(
                        WTMessage.getLocalizedMessage(RESOURCE, "WORKFLOW_EXPR_COMPILATION_ERR"));
                }
            }



            // The classpath value goes through the same system-property substitution as wt.jdk.
            String classpathValue = system.substitute(pf.getProperty
                    ("wt.javac.classpath.quoted"));
            String codeBase = pf.getProperty("wt.codebase.location");

            StringBuffer javaCommandBuffer = new StringBuffer();
            javaCommandBuffer.append(jdkDir);
            javaCommandBuffer.append(directorySeparator);
            javaCommandBuffer.append(bin);
            javaCommandBuffer.append(directorySeparator);
            javaCommandBuffer.append(javaCmd);

            StringBuffer javaArgs = new StringBuffer();

            javaArgs.append( classpath );
            javaArgs.append(classpathValue);
            javaArgs.append(encodeStr);
            javaArgs.append(codeBase);
            String defaultJavaCommand = javaCommandBuffer.toString();
            // If wt.workflow.definer.javaCommandArgs is set, it replaces the whole argument
            // string. Because it is appended directly after "javac", it needs its own leading
            // space.
            String defaultJavaArgs = pf.getProperty
                    ("wt.workflow.definer.javaCommandArgs", javaArgs.toString());
            javaCommand = defaultJavaCommand + defaultJavaArgs;

        }

        if(logger.isDebugEnabled())
        logger.debug("OUT WfDefinerHelper.getJavaCommand() : " + javaCommand);

        return javaCommand;
    }

    /**
     * The directory test goes through FileAccess, not File.isDirectory.
     */
    private static boolean isDirectory(String fullName) {

        if(logger.isDebugEnabled())
        logger.debug("In WfDefinerHelper.isDirectory "+fullName);

        File file = new File(fullName);
        return getFileAccess().isDirectory(file);
    }

    /**
     * Created on the first call and reused after that.
     */
    private static FileAccess getFileAccess() {

        if(fileAccess == null)
        fileAccess = FileAccess.getFileAccess();
        return fileAccess;
    }

    /**
     * Returns null when the session principal administers the container named by the reference
     * string. Otherwise it returns the localized message of whatever was thrown. A null string
     * leaves isAdmin false, so the not-authorized message is returned; a lookup failure also comes
     * back as a message and is never thrown.
     */
    public static String checkContextAdminAccess(String containerOidStr) {

        String errorMsg = null;
        if(logger.isDebugEnabled()) logger.debug("checkContextAdminAccess: containerOidStr ==> "+containerOidStr);

        try {

            WTPrincipal currentPrincipal = SessionHelper.getPrincipal();
            boolean isAdmin = false;

            if(containerOidStr != null) {

                WTReference containerRef = (new ReferenceFactory()).getReference(containerOidStr);
                if ( containerRef != null) {
                    // The reference key is cast to ObjectIdentifier. A key of another type ends up
                    // in the catch, and its message is returned.
                    ObjectIdentifier oi = (ObjectIdentifier) containerRef.getKey();
                    WTContainerRef wtcontainerref = WTContainerRef.newWTContainerRef(oi);
                    isAdmin = WTContainerHelper.service.isAdministrator(wtcontainerref, currentPrincipal);
                }

            }

            if(logger.isDebugEnabled()) logger.debug("checkContextAdminAccess: isAdministrator ==> "+isAdmin);

            if(!isAdmin) {
                // Thrown only so that the shared catch below turns it into the returned error
                // message.
                throw new NotAuthorizedException(null, accessResource.class.getName(), "19", null);
            }
        }
        catch(Exception ex) {
            logger.error("Exception in checkContextAdminAccess.", ex);
            errorMsg = ex.getLocalizedMessage();
        }

        return errorMsg;
    }

    /**
     * Get the task types from <var>wtproperties</var> and add them to taskTypes,
     * mapping each localized name to its property value in taskTypeMap.
     * @param taskTypes receives the localized task type names
     * @param taskTypeMap receives localized name to property value entries
     */

    public static void getTaskTypes(Vector<String> taskTypes, Hashtable<String, String> taskTypeMap) throws WTException
    {
        // Reads wt.clients.workflow.tasks.task.1, .2 and so on, and stops at the first missing
        // number. For example, if .1 and .2 are set, .3 is missing and .4 is set, only two types
        // are read.
        final String taskTypeBaseProp = "wt.clients.workflow.tasks.task.";
        try
        {
            ResourceBundle localRes = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB", WTContext.getContext().getLocale());
            WTProperties localProperties = WTProperties.getLocalProperties();
            String propValue=null;
            int numtasks;

            for (numtasks=1;(propValue = localProperties.getProperty(taskTypeBaseProp+String.valueOf(numtasks)))!=null;numtasks++)
            {
                String taskName;
                // The localized name comes from TasksRB in the context locale. When no entry
                // exists, the raw property value is used as the name.
                try {taskName = localRes.getString(propValue);}catch (MissingResourceException mrex){taskName = propValue;}

                    // When two values share a localized name, the map keeps the later value, but
                    // the Vector gets both names.
                    taskTypeMap.put(taskName,propValue);
                    taskTypes.addElement(taskName);
            }
        }
        catch(Exception ex)
        {
            // Errors are printed and not rethrown, so entries added before a failure stay in both
            // collections.
            ex.printStackTrace();
        }
    }


}
