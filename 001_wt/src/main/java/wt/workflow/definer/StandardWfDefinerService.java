/*
 * Defines, restructures and queries workflow templates: process, block, activity, connector and
 * link templates, their expressions, the enabled flag on template masters, and per-locale overview
 * content stored on process templates. performStartupProcess registers listeners on persistence,
 * administrative-domain, work-in-progress and version-control events. These listeners veto edits
 * to templates that are checked out or used by open processes, cascade deletes to contained
 * structure and expressions, copy structure into a newly checked-out working copy, and evict
 * entries from a lazily built cache of master iterations that getLatestIteration reads. Multi-step
 * edits run in a Transaction that the finally block rolls back unless commit has already cleared
 * the reference. Several operations call back through WfDefinerHelper.service instead of this, so
 * linking and overview updates go through the registered service.
 */
package wt.workflow.definer;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.clients.lifecycle.administrator.Util;
import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.events.KeyedEvent;
import wt.events.KeyedEventListener;
import wt.fc.EnumeratedType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.identity.IdentityFactory;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.project.Project;
import wt.project.ProjectReference;
import wt.project.Role;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.team.Team;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;
import wt.vc.wip.wipResource;
import wt.workflow.WfException;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfConnectorEvent;
import wt.workflow.engine.WfConnectorFunction;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;

/**
 * This class is a standard implementation of the WfDefinerService interface.
 *
 * @see WfDefinerService
 * @see WfDefinerHelper
 */
public class StandardWfDefinerService
    extends StandardManager
    implements WfDefinerService, Serializable
{
    // Resource bundle definition
    private static final String RESOURCE = "wt.workflow.definer.definerResource";
    /**
     * Serves as the conceptual class name, the logger name and the owner name passed to every
     * listener adapter registered in registerAsListener.
     */
    private static final String CLASSNAME = StandardWfDefinerService.class.getName();

    private KeyedEventListener listener;

    // When enabled, debug logging is switched on for this service.
    private static boolean VERBOSE;

    // Name of the system administrative domain.
    private static String SYSTEM_DOMAIN;

    // Method context key holding an object whose deletion skips the
    // team usage check.
    private static final Object IGNORE_DELETE_KEY = new Object();

    // Maximum length of each chunk of a verification report.
    private static int MAX_REPORT_LENGTH = 50000;

    // Locale key of the default Process Overview
    private static String DEFAULT = "default";
    private static String PRIMARY = "PRIMARY";


    // System paths
    private static final String WT_HOME;
    private static final String WT_TEMP_DIR;
    private static final String NOTIFY_TEMPLATE_DIR;

    private static final String LOADFILE_DIR = "loadFiles";
    private static final String CONTENT_DIR = "content";
    private static final String WF_DIR = "workflow";

    // Logger initialization
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Created on first use by getWfProcessTemplateCache. It maps a master's ObjectIdentifier to a
     * QueryResult of all its iterations, which getLatestIteration reads and fills. The checkout,
     * checkin, delete, modify and insert-iteration listeners remove entries so that the next
     * lookup queries the database again.
     */
    private WfProcessTemplateCache wfProcessTemplateCache = null;

    /**
     * Reads local properties once when the class loads. Any failure is logged and rethrown as
     * ExceptionInInitializerError, so the class never loads with its final path constants half
     * set.
     */
    static /* class initializer */
    {
        try
        {
            // Load current properties
            WTProperties props = WTProperties.getLocalProperties();
            // The default is true when the property is missing, so debug logging is switched on
            // below unless the property is set to false.
            VERBOSE = props.getProperty("wt.workflow.definer.verbose", true);
            SYSTEM_DOMAIN = props.getProperty("wt.admin.systemDomain", "System");

            // Resolve base paths
            WT_HOME = props.getProperty("wt.home");
            WT_TEMP_DIR = props.getProperty("wt.temp");
            // With no property set, the directory is built from wt.home: a home of H gives
            // H/codebase/templates/workNotification/, with a trailing separator.
            // getNotificationHTMLTemplates lists this directory.
            NOTIFY_TEMPLATE_DIR = props.getProperty("wt.workflow.notifyRobotTemplateDirectory",
                WT_HOME+File.separator+"codebase"+File.separator+"templates"+File.separator+
                "workNotification"+File.separator);

            // Lowering the level to DEBUG makes every isDebugEnabled guard in this class true, so
            // the guarded debug messages are written.
            if( VERBOSE && !logger.isDebugEnabled() )
                  logger.setLevel(Level.DEBUG);
        }
        catch( Throwable ex )
        {
            // The error is logged before the rethrow, so the cause is recorded even if the
            // class-loading error is reported with little detail.
            logger.error("Error initializing "+CLASSNAME, ex);
            throw new ExceptionInInitializerError(ex);
        }
    }


    // CONSTRUCTOR

    public StandardWfDefinerService() { }


    // STANDARDMANAGER IMPLEMENTATION METHODS

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Listeners have to be registered at startup; otherwise none of the vetoes, cascading deletes,
     * checkout copies or cache evictions below take place.
     */
    protected void performStartupProcess() throws ManagerException
    {
        logger.debug("WORKFLOW DEFINER SERVICE STARTED");
        registerAsListener();
    }

    /**
     * Wraps the target in a WfDefinerServiceEvent and dispatches it as vetoable. A listener that
     * throws WTException aborts the caller; setEnabled uses this to let listeners block a disable
     * before the master is changed.
     */
    protected void dispatchVetoableEvent(String eventName, Object target)
        throws WTException
    {
        WfDefinerServiceEvent service_event = new WfDefinerServiceEvent(this, eventName, target);
        this.getManagerService().dispatchVetoableEvent(service_event, service_event.getEventKey());
    }

    /**
     * Register event branches.
     **/
    public void registerEvents(ManagerService m)
    {
        // Registers the branch for the PRE_DISABLE_TEMPLATE key that setEnabled dispatches through
        // dispatchVetoableEvent.
        String oneName = WfDefinerServiceEvent.generateEventKey("PRE_DISABLE_TEMPLATE");
        m.addEventBranch(oneName, WfDefinerServiceEvent.class.getName(),
            "PRE_DISABLE_TEMPLATE");
    }

    // CONSTRUCTOR HELPERS

    public static StandardWfDefinerService newStandardWfDefinerService ()
        throws WTException
    {
        // Returns an instance that has already been through initialize(), unlike the bare
        // constructor.
        StandardWfDefinerService instance = new StandardWfDefinerService();
        instance.initialize();
        return instance;
    }


    // IMPLEMENTATION OF ABSTRACT METHODS

    public WfConnectorTemplate addConnectorTemplate(WfContainerTemplate parent,
        WfConnectorFunction function, WfConnectorType type)
        throws WTException
    {
        // Builds the connector under the parent, sets its function and type, and persists it. A
        // property veto from either setter is rethrown as WTException.
        try {
            WfConnectorTemplate conn;
            conn = WfConnectorTemplate.newWfConnectorTemplate(parent);
            conn.setConnectorFunction(function);
            conn.setConnectorType(type);
            // The object returned by save is kept and returned, because that is the persisted
            // instance.
            conn = (WfConnectorTemplate)PersistenceHelper.manager.save(conn);

            return conn;
        } catch (WTPropertyVetoException ex) { throw new WTException(ex); }
    }

    /**
     * This implementation sets the target parent to be the same parent
     *            as that of the source.
     */
    public NodeTemplateLink addLinkTemplate(WfNodeTemplate source, WfNodeTemplate destination)
        throws WTException
    {
        // Builds a link from source to destination and files it under the source's parent
        // template; the destination's parent is not consulted. The link gets a default
        // event/action pair and is saved, and createBlockTemplate and demoteBlockTemplate later
        // replace that pair through setLinkPair.
        if( logger.isDebugEnabled() )
            logger.debug("=> addLinkTemplate - IN:\n"+
                "source = "+source+"\n"+
                "destination = "+destination+"\n"+
                "   source parent = "+source.getParentTemplate()+
                ", destination parent = "+destination.getParentTemplate());

        NodeTemplateLink link = NodeTemplateLink.newNodeTemplateLink(source, destination);
        link.setParentTemplate(source.getParentTemplate());
        // the default pair: the source completes (a step) or fires (a connector), the destination
        // starts (a step) or fires (a connector), as the loader reads the names of a pair
        link.addEventActionPair(source instanceof WfTemplateObject ? (Object) WfTransition.COMPLETE : WfConnectorEvent.FIRE,
            destination instanceof WfTemplateObject ? (Object) WfTransition.START : WfConnectorAction.FIRE);
        link = (NodeTemplateLink)PersistenceHelper.manager.save(link);

        return link;
    }

    /**
     * A step that already has a parent template is rejected with NotEnabledException naming the
     * step. Code that moves a step calls deleteProcessStepTemplateLink first to clear its parent.
     */
    public WfTemplateObject addStepTemplate(WfContainerTemplate parent, WfTemplateObject step)
        throws WTException
    {
        if( step.getParentTemplate()!=null )
        {
            Object[] args = { step.getName() };
            throw new NotEnabledException(RESOURCE, "24", args);
        }

        // Create link
        ProcessStepTemplateLink link = ProcessStepTemplateLink.
            newProcessStepTemplateLink(parent, step);
        // The link is saved before the step is touched, because the step stores a reference to the
        // persisted link as its parent link.
        link = (ProcessStepTemplateLink)PersistenceHelper.manager.save(link);

        // Establish parent-child relationship
        step.setParentTemplate(WfContainerTemplateReference.
            newWfContainerTemplateReference(parent));
        // Both the parent reference and the link reference are set on the step;
        // getProcessStepTemplateLink later reads the link back from this reference alone.
        step.setParentLinkRef(ObjectReference.newObjectReference(link));

        // Save the step template object
        return (WfTemplateObject)PersistenceHelper.manager.save(step);
    }

   /**
     * Determines if an authenticated user can create a process template in
     * the indicated context. Administrators of the context always can; in
     * classic contexts, other users can if they have CREATE permission on a
     * new process template.
     * @param user The casted principal.
     * @param ref The context in which the process template is to be instantiated.
     * @return boolean The result of the check.
     * @exception WTException This exception is thrown for all unhandled exceptions.
    **/
public boolean canCreateWorkflowTemplate(WTUser user, WTContainerRef ref)
  throws WTException
  {
    // A container administrator is authorized at once. Outside classic contexts a
    // non-administrator gets false without any permission check.
    boolean isAuthorized = false;

    isAuthorized = WTContainerHelper.service.isAdministrator(ref,user);

    if( WTContainerHelper.isClassicRef(ref) && !isAuthorized )
    {
      // Classic context: fall back to CREATE permission on a new template
      WfProcessTemplate tmp = WfProcessTemplate.newWfProcessTemplate();
      // A fresh, unsaved template is built only so that CREATE access can be asked of it; it is
      // never persisted.
      isAuthorized = AccessControlHelper.manager.hasAccess(tmp, AccessPermission.CREATE);
    }

    return isAuthorized;
  }

    /**
     * Compilation is allowed only for members of the workflow admin group. Other callers get
     * NotAuthorizedException with a message localized to the session locale.
     */
    public WfExpression compileExpression(WfExpression element)  throws WTException
    {
        if(logger.isDebugEnabled())
          logger.debug("=> IN StandardWfDefinerService.compileExpression");
        if ( Util.isMemberOfWfAdminGrp() ) 
        {
            if(logger.isDebugEnabled())
              logger.debug("=> IN StandardWfDefinerService.compileExpression User is authorized to perform compilation action.");
            WfExpression e = element.compile() ;
          
           if(logger.isDebugEnabled())
            logger.debug("=> OUT StandardWfDefinerService.compileExpression");
            return e;
        }
        else
        {
            String msg = WTMessage.getLocalizedMessage(
            "wt.access.accessResource", "19", null, 
            SessionHelper.getLocale() );     
             throw new NotAuthorizedException(msg);
        }

    }

    /**
     * Compile a WfExpression element, given information about the associated process data
     **/
    public WfExpression compileExpression(WfExpression element, ProcessDataInfo info)  throws WTException
    {
        // Same gate as the single-argument form, but the expression is compiled against the
        // supplied process data information.
        if(logger.isDebugEnabled())
           logger.debug("=> IN StandardWfDefinerService.compileExpression ProcessDataInfo");
        if ( Util.isMemberOfWfAdminGrp() ) 
        {
            if(logger.isDebugEnabled())
               logger.debug("=> IN StandardWfDefinerService.compileExpression User is authorized to perform compilation action.");
            WfExpression e = element.compile(info) ;
          
           if(logger.isDebugEnabled())
            logger.debug("=> OUT StandardWfDefinerService.compileExpression ProcessDataInfo");
             return e;
        }
       else
       {
           String msg = WTMessage.getLocalizedMessage(
              "wt.access.accessResource", "19", null, SessionHelper.getLocale() );     
           throw new NotAuthorizedException(msg);
       }
    }

    /**
     * This implementation calls
     * WfDefinerService.copyTemplateObject(template, name, context)
     * with the default container as the context.
     *
     * @see WfDefinerService#copyTemplateObject
     * @see WfTemplateObject#copy
     */
    public WfTemplateObject copyTemplateObject(WfTemplateObject template, String name)
        throws WTException
    {
        // Uses the exchange container from getDefaultContainer as the context.
        return copyTemplateObject(template, name, getDefaultContainer());
    }

    /**
     * This implementation uses the WfTemplateObject.copy method.
     */
    public WfTemplateObject copyTemplateObject(
        WfTemplateObject template, String name, WTContainerRef container)
        throws WTException
    {
        // Inside one transaction: makes an in-memory copy, names it, assigns the target context's
        // system domain to non-process copies, persists it, copies its expressions and, for
        // process templates, its content. Container templates go through copyContainerTemplate,
        // which calls back into this method for each contained step, so nested copies start their
        // own transactions inside this one.
        if (logger.isDebugEnabled())
            logger.debug("=> copyTemplateObject: "+template+", name = " + name +
                ", context = " +(container==null?"null":container.getName()));

        // If anything below throws, the finally block sees trx still set and rolls back, so a
        // partial copy leaves no saved objects.
        Transaction trx = new Transaction();
        try {
            trx.start();
            WfTemplateObject copy = template.copy(container);

            // A null or blank name becomes a localized prefix followed by the original name. For
            // example, a name of three spaces on a template named Review gives the prefix text
            // plus Review.
            if( name==null || name.trim().equals("") )
                name = WTMessage.getLocalizedMessage(RESOURCE,
                    "12", null) + template.getName();

            // Non-process copies take the system domain of the target context
            if( copy instanceof WfTemplateObject
             && !(copy instanceof WfProcessTemplate) )
                    copy.setDomainRef(((WTContainer)container.getObject()).getSystemDomainReference());

            // Set new name attribute
            copy.setName(name);
            // Container templates need their steps, connectors and links copied as well, so they
            // go through copyContainerTemplate; leaf templates only need the copy saved.
            WfTemplateObject result;

            // Store the copy
            if (template instanceof WfContainerTemplate)
                result = copyContainerTemplate((WfContainerTemplate)template, (WfContainerTemplate)copy);
            else
                result = (WfTemplateObject)PersistenceHelper.manager.save(copy);

            // Copy and relink expressions for the new copy
            copyTemplateExpressions(template, result);

            // Process templates also carry content to copy
            if (template instanceof WfProcessTemplate && result instanceof WfProcessTemplate)
                ContentHelper.service.copyContent(
                    (WfProcessTemplate)template, (WfProcessTemplate)result);

            // Setting trx to null after commit tells the finally block that nothing is left to
            // roll back.
            trx.commit();
            trx = null;

            if (logger.isDebugEnabled())
                logger.debug("copy template object - OUT: "+result);

            return result;
        } catch (PropertyVetoException ex) {
            // A property veto while setting the domain or the name is rethrown as WTException; the
            // finally block still rolls back.
            throw new WTException(ex);
        } finally {
            if (trx != null)
                trx.rollback();
        }
    }

    /**
     * Wraps the selected nodes in a new block. The selection must have exactly one incoming link
     * from outside and one outgoing link to outside, each with at most one mapped event. Example:
     * for A->B->C->D with {B, C} selected, the result is A->block->D, with start->B->C->end inside
     * the block. Any BlockTransformationException rolls the whole transaction back.
     */
    public WfBlockTemplate createBlockTemplate(String name, Vector stepTemplates)
        throws WTException
    {
        // An empty selection is rejected before a transaction is opened.
        if( stepTemplates.size()==0 )
            throw new BlockTransformationException(RESOURCE, "40", null);

        NodeTemplateLink inLinkTemplate=null, outLinkTemplate=null;
        WfNodeTemplate inSource=null, outDest=null;
        WfNodeTemplate inDest=null, outSource=null;
        Object inEvent, inAction;
        Object outEvent, outAction;
        Enumeration enum_obj;
        // If a boundary link has no mapped event, these stay null and are passed as null into the
        // new link pairs.
        inEvent = inAction = outEvent = outAction = null;

        Transaction trx = new Transaction();
        try {
            trx.start();

            // The block goes into the parent of the first selected node, and the cast requires
            // that parent to be a process template.
            WfProcessTemplate parent =
                (WfProcessTemplate)((WfNodeTemplate)stepTemplates.elementAt(0)).
                    getParentTemplate().getObject();
            WfBlockTemplate block = WfBlockTemplate.newWfBlockTemplate();
            block.setName(name);

            // The block is saved before addStepTemplate attaches it. Its parent is still empty at
            // that point, which addStepTemplate requires.
            block = (WfBlockTemplate)PersistenceHelper.manager.save(block);
            addStepTemplate(parent, block);

            WfConnectorTemplate startConnector;
            WfConnectorTemplate endConnector;

            // Move the selected nodes into the new block
            WfNodeTemplate child;
            // One reference is shared by every connector and internal link that is moved under the
            // block.
            WfContainerTemplateReference newParentRef =
                WfContainerTemplateReference.newWfContainerTemplateReference(block);

            Enumeration linkEnum;
            for( Enumeration nodeEnum = stepTemplates.elements();
                nodeEnum.hasMoreElements(); )
            {
                child = (WfNodeTemplate)nodeEnum.nextElement();

                if( child instanceof WfTemplateObject )
                {
                    WfTemplateObject stObj = (WfTemplateObject)child;
                    // The variable maps live on the ProcessStepTemplateLink, which
                    // deleteProcessStepTemplateLink deletes. They are read first and written onto
                    // the new link that addStepTemplate creates under the block.
                    ProcessStepTemplateLink step = getProcessStepTemplateLink(stObj);
                    WfVariableMap im = step.getInputVariableMap();
                    WfVariableMap om = step.getOutputVariableMap();
                    ProcessStepTemplateLink newStep = getProcessStepTemplateLink(
                        addStepTemplate(block, deleteProcessStepTemplateLink(stObj)));
                    newStep.setInputVariableMap(im);
                    newStep.setOutputVariableMap(om);
                    PersistenceHelper.manager.save(newStep);
                }
                else
                {
                    // Connectors have no ProcessStepTemplateLink, so moving one only changes its
                    // parent template.
                    WfConnectorTemplate c = (WfConnectorTemplate)child;
                    c.setParentTemplate(newParentRef);
                    PersistenceHelper.manager.save(c);
                }

                // Navigating the source role gives the links that enter this node, and role A is
                // the node each one comes from. Every internal link enters some selected node, so
                // this loop moves each internal link exactly once.
                for(linkEnum = PersistenceHelper.manager.navigate(child, "source",
                    NodeTemplateLink.class, false); linkEnum.hasMoreElements(); )
                {
                    NodeTemplateLink link = (NodeTemplateLink)linkEnum.nextElement();
                    WfNodeTemplate dest = (WfNodeTemplate)link.getRoleAObject();

                    if( !stepTemplates.contains(dest) )
                    {
                        // A second incoming link from outside the selection makes the block
                        // ambiguous, so the transformation is refused.
                        if( inLinkTemplate!=null )
                        {
                            throw new BlockTransformationException(
                                RESOURCE, "36", null);
                        }
                        inLinkTemplate = link;
                        inSource = dest;
                        inDest = child;
                    }
                    else
                    {
                        link.setParentTemplate(newParentRef);
                        PersistenceHelper.manager.save(link);
                    }
                }

                // Navigating the destination role gives the links that leave this node, and role B
                // is where each one goes. Only links that go outside are recorded here, because
                // internal ones were already moved by the incoming pass.
                for(linkEnum = PersistenceHelper.manager.navigate(child, "destination",
                    NodeTemplateLink.class, false); linkEnum.hasMoreElements(); )
                {
                    NodeTemplateLink link = (NodeTemplateLink)linkEnum.nextElement();
                    WfNodeTemplate dest = (WfNodeTemplate)link.getRoleBObject();

                    if( !stepTemplates.contains(dest) )
                    {
                        // A second outgoing link to outside the selection is refused for the same
                        // reason as the incoming case.
                        if( outLinkTemplate!=null )
                        {
                            throw new BlockTransformationException(
                                RESOURCE, "37", null);
                        }
                        outLinkTemplate = link;
                        outDest = dest;
                        outSource = child;
                    }
                }
            }

            // A selection with no entry or no exit link cannot be wired into the flow, so it is
            // rejected before anything is relinked.
            if( inLinkTemplate==null )
            {
                throw new BlockTransformationException(
                    RESOURCE, "38", null);
            }
            if( outLinkTemplate==null )
            {
                throw new BlockTransformationException(
                    RESOURCE, "39", null);
            }

            NodeTemplateLink newLinkin = null;
            NodeTemplateLink newLinkout = null;
            // The call goes through the helper's service. The new link starts with the default
            // pair, and setLinkPair replaces it below.
            newLinkin = WfDefinerHelper.service.addLinkTemplate(inSource, block);
            // A boundary link may carry at most one mapped event. With more than one there is no
            // single pair to carry over, so the operation fails.
            enum_obj = inLinkTemplate.getMappedEvents();
            if (enum_obj.hasMoreElements()) {
              inEvent = enum_obj.nextElement();
              if (enum_obj.hasMoreElements()) {
                throw new BlockTransformationException(RESOURCE, "41", null);
              }
              inAction = inLinkTemplate.getAction(inEvent);
            }
            // The outside node keeps its original event, and the action becomes START because the
            // destination is now the block.
            this.setLinkPair(newLinkin, inEvent, WfTransition.START);
            // The old boundary link is deleted only after its replacement exists and its
            // event/action have been read.
            PersistenceHelper.manager.delete(inLinkTemplate);

            newLinkout = WfDefinerHelper.service.addLinkTemplate(block, outDest);
            enum_obj = outLinkTemplate.getMappedEvents();
            if (enum_obj.hasMoreElements()) {
              outEvent = enum_obj.nextElement();
              if (enum_obj.hasMoreElements()) {
                throw new BlockTransformationException(RESOURCE, "41", null);
              }
              outAction = outLinkTemplate.getAction(outEvent);
            }
            // The block's COMPLETE drives the old outside destination with the action the original
            // exit link had.
            this.setLinkPair(newLinkout, WfTransition.COMPLETE, outAction);
            PersistenceHelper.manager.delete(outLinkTemplate);

            // Every new block gets an OR start connector and an AND end connector. The start
            // connector receives the old entry action and the end connector the old exit event.
            try {
                startConnector = WfConnectorTemplate.newWfConnectorTemplate(block);
                startConnector.setConnectorFunction(WfConnectorFunction.OR);
                startConnector.setConnectorType(WfConnectorType.START);
                PersistenceHelper.manager.save(startConnector);

                endConnector = WfConnectorTemplate.newWfConnectorTemplate(block);
                endConnector.setConnectorFunction(WfConnectorFunction.AND);
                endConnector.setConnectorType(WfConnectorType.END);
                PersistenceHelper.manager.save(endConnector);
            } catch (WTPropertyVetoException ex) { throw new WTException(ex); }

            // The start connector fires into the original entry node with the original action.
            // Example: if A->B carried (COMPLETE, START), the result is A->block (COMPLETE, START)
            // and start->B (FIRE, START).
            NodeTemplateLink link = WfDefinerHelper.service.addLinkTemplate(startConnector, inDest);
            this.setLinkPair(link, WfConnectorEvent.FIRE, inAction);
            PersistenceHelper.manager.save(link);

            link = WfDefinerHelper.service.addLinkTemplate(outSource, endConnector);
            // The original exit node keeps its event and now fires the end connector instead of
            // the outside node.
            this.setLinkPair(link, outEvent, WfConnectorAction.FIRE);
            PersistenceHelper.manager.save(link);

            // All of the restructuring becomes visible together at commit; any failure before it
            // undoes the block, the moves and the relinks.
            trx.commit();
            trx = null;

            return block;
        } finally {
            if (trx != null)
                trx.rollback();
        }
    }

    /**
     * Unlike createTransitionExpression, this always creates and saves a new router expression
     * without first looking for an existing one.
     */
    public WfExpression createRouterExpression(WfNodeTemplate node)
      throws WTException
    {
        WfExpression exp = WfExpression.newWfExpression(node, "_ROUTER_EXPRESSION_");
        return (WfExpression)PersistenceHelper.manager.save(exp);
    }

    public WfExpression createTransitionExpression(WfTemplateObject template, Object transition)
      throws WTException
    {
      // getTransitionExpression returns the first matching expression, so repeated calls for the
      // same template and transition return that one instead of creating more.
      WfExpression exp = getTransitionExpression(template, transition);
      if(exp != null)
      {
        // An existing expression is returned as is
        return exp;
      }

      exp = WfExpression.newWfExpression(template, transition);
      exp = (WfExpression)PersistenceHelper.manager.save(exp);

      return exp;
    }

    public QueryResult getAllTemplates(WTContainerRef container,
         boolean overrideFilterableVisibility) throws WTException {
        // Lists every template, enabled or not, and passes the visibility override through to the
        // container lookup.
        return getProcessTemplates(container, false, overrideFilterableVisibility);
    }

    public void deleteExpression(WfTemplateObject template, Object transition) throws WTException
    { // not supported
    }

    /**
     * DELETE permission is checked as the calling user. The delete itself then runs as
     * administrator, so the cascading PRE_DELETE work is not limited by the caller's rights. The
     * session is restored in finally even when a listener vetoes.
     */
    public void deleteProcessTemplate(WfProcessTemplate template) throws WTException
    {
        // Throw an exception if the caller isn't allowed to delete
        AccessControlHelper.manager.checkAccess(template, AccessPermission.DELETE);
        SessionContext rc = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();
            PersistenceHelper.manager.delete(template);
        } finally {
            SessionContext.setContext(rc);
        }
    }

    /**
     * Reverses createBlockTemplate: steps move back into the parent process, the start and end
     * connectors are replaced by direct links to the block's former neighbours, and the block is
     * deleted. The block may have at most one incoming and one outgoing link, each with at most
     * one mapped event; otherwise BlockTransformationException rolls the transaction back.
     */
    public void demoteBlockTemplate(WfBlockTemplate block) throws WTException
    {
        Transaction trx = new Transaction();
        try {
            trx.start();
            WfProcessTemplate parent = (WfProcessTemplate)block.getParentTemplate().getObject();

            // The connectors are fetched before any children are moved, because they are rewired
            // and deleted later.
            WfConnectorTemplate startConnector = getStartConnectorTemplate(block);
            Enumeration endConnectors = getEndConnectorTemplates(block);
            NodeTemplateLink linkIn, linkOut;
            WfNodeTemplate inSource, outDest;
            Object inEvent, inAction, outEvent, outAction;
            linkIn = linkOut = null;
            inSource = outDest = null;
            inEvent = inAction = outEvent = outAction = null;

            Enumeration enum_obj;

            // Look for:   previousNode [--in-->] block [--out-->] !nextNode
            for( enum_obj = PersistenceHelper.manager.navigate(block, "source",
                NodeTemplateLink.class, false); enum_obj.hasMoreElements(); )
            {
                // Role A of an incoming link is the node that precedes the block.
                linkIn = (NodeTemplateLink)enum_obj.nextElement();
                inSource = (WfNodeTemplate)linkIn.getRoleAObject();

                if( enum_obj.hasMoreElements() )
                {
                    throw new BlockTransformationException(
                        RESOURCE, "36", null);
                }
            }
            for( enum_obj = PersistenceHelper.manager.navigate(block, "destination",
                NodeTemplateLink.class, false); enum_obj.hasMoreElements(); )
            {
                linkOut = (NodeTemplateLink)enum_obj.nextElement();
                outDest = (WfNodeTemplate)linkOut.getRoleBObject();

                if( enum_obj.hasMoreElements() )
                {
                    throw new BlockTransformationException(
                        RESOURCE, "37", null);
                }
            }

            // The boundary event and action are read before the link is deleted; they are reused
            // on the links that replace the connectors.
            enum_obj = linkIn.getMappedEvents();
            if (enum_obj.hasMoreElements()) {
              inEvent = enum_obj.nextElement();
              if (enum_obj.hasMoreElements()) {
                throw new BlockTransformationException(RESOURCE, "41", null);
              }
              inAction = linkIn.getAction(inEvent);
            }
            PersistenceHelper.manager.delete(linkIn);

            enum_obj = linkOut.getMappedEvents();
            if (enum_obj.hasMoreElements()) {
              outEvent = enum_obj.nextElement();
              if (enum_obj.hasMoreElements()) {
                throw new BlockTransformationException(RESOURCE, "41", null);
              }
              outAction = linkOut.getAction(outEvent);
            }
            PersistenceHelper.manager.delete(linkOut);

            WfNodeTemplate fromNode;


            // Promote nested children and their interconnecting links,
            // but don't promote block connectors or links connected to connectors.
            WfContainerTemplateReference newParentRef =
                WfContainerTemplateReference.newWfContainerTemplateReference(parent);

            Enumeration linkEnum;
            // getStepTemplates with a null type returns only template objects, so the start and
            // end connectors stay behind in the block and are removed separately below.
            for( Enumeration nodeEnum = getStepTemplates(block, null);
                nodeEnum.hasMoreElements(); )
            {
                fromNode = (WfNodeTemplate)nodeEnum.nextElement();

                if( fromNode instanceof WfTemplateObject )
                {
                    WfTemplateObject stObj = (WfTemplateObject)fromNode;
                    ProcessStepTemplateLink step = getProcessStepTemplateLink(stObj);
                    WfVariableMap im = step.getInputVariableMap();
                    WfVariableMap om = step.getOutputVariableMap();
                    // As in createBlockTemplate, the variable maps are saved from the old step
                    // link before it is deleted and set on the link created under the parent
                    // process.
                    ProcessStepTemplateLink newStep = getProcessStepTemplateLink(
                        addStepTemplate(parent, deleteProcessStepTemplateLink(stObj)));
                    newStep.setInputVariableMap(im);
                    newStep.setOutputVariableMap(om);
                    PersistenceHelper.manager.save(newStep);
                }
                else
                {
                    WfConnectorTemplate c = (WfConnectorTemplate)fromNode;
                    c.setParentTemplate(newParentRef);
                    PersistenceHelper.manager.save(c);
                }

                // Each promoted step's incoming links, including those from the start connector,
                // are re-filed under the parent process.
                for(linkEnum = PersistenceHelper.manager.navigate(fromNode, "source",
                    NodeTemplateLink.class, false); linkEnum.hasMoreElements(); )
                {
                    NodeTemplateLink link = (NodeTemplateLink)linkEnum.nextElement();
                    link.setParentTemplate(newParentRef);
                    PersistenceHelper.manager.save(link);
                }
            }

            // Link previous node to all following nodes
            startConnector = (WfConnectorTemplate)PersistenceHelper.manager.refresh(startConnector);

            for(linkEnum = PersistenceHelper.manager.navigate(startConnector, "destination",
                NodeTemplateLink.class, false); linkEnum.hasMoreElements(); )
            {
                NodeTemplateLink link = (NodeTemplateLink)linkEnum.nextElement();
                WfNodeTemplate dest = (WfNodeTemplate)link.getRoleBObject();
                enum_obj = link.getMappedEvents();
                if (enum_obj.hasMoreElements()) {
                  Object event = enum_obj.nextElement();
                  // Only FIRE pairs from the start connector are rewired. Each target is now
                  // linked straight from the old predecessor, with the predecessor's event and the
                  // connector's action. Example: start->B (FIRE, START) with in-event COMPLETE
                  // gives A->B (COMPLETE, START).
                  if (WfConnectorEvent.FIRE.equals(event)) {
                         Object action = link.getAction(event);
                     link = WfDefinerHelper.service.addLinkTemplate(inSource, dest);
                     this.setLinkPair(link, inEvent, action);
                  }
                }
            }

            // The start connector is deleted after every one of its successors has a direct link
            // from the predecessor.
            PersistenceHelper.manager.delete(startConnector);

            // Link all previous nodes to next node
            WfConnectorTemplate endConnector;
            for( ; endConnectors.hasMoreElements(); )
            {
                // Each end connector is reloaded before its incoming links are read.
                endConnector = (WfConnectorTemplate)endConnectors.nextElement();
                endConnector = (WfConnectorTemplate)PersistenceHelper.manager.refresh(endConnector);

                for(linkEnum = PersistenceHelper.manager.navigate(endConnector, "source",
                    NodeTemplateLink.class, false); linkEnum.hasMoreElements(); )
                {
                    NodeTemplateLink link = (NodeTemplateLink)linkEnum.nextElement();

                    // While more incoming links remain after this one, the connector becomes a
                    // plain DEFAULT connector and is linked to the block's successor with FIRE and
                    // the old exit action.
                    if( linkEnum.hasMoreElements() )
                    {
                        // Reset connector type if two or more links connect to it
                        try {
                            endConnector.setConnectorType(WfConnectorType.DEFAULT);
                        } catch( WTPropertyVetoException ex ) { throw new WTException(); }
                        endConnector = (WfConnectorTemplate)PersistenceHelper.manager.save(endConnector);

                        link = WfDefinerHelper.service.addLinkTemplate(endConnector, outDest);
                        this.setLinkPair(link, WfConnectorEvent.FIRE, outAction);
                    }
                    else
                    {
                        // The last incoming link is replaced by a direct link from its source to
                        // the successor. When its action was FIRE, it takes the old event paired
                        // with the exit action. Example: X->end (COMPLETE, FIRE) with exit action
                        // START gives X->D (COMPLETE, START).
                        WfNodeTemplate source = (WfNodeTemplate)link.getRoleAObject();
                        NodeTemplateLink newLink = WfDefinerHelper.service.addLinkTemplate(source, outDest);
                        enum_obj = link.getMappedEvents();
                        if (enum_obj.hasMoreElements()) {
                           Object event = enum_obj.nextElement();
                           Object action = link.getAction(event);
                           if (WfConnectorAction.FIRE.equals(action)) {
                             this.setLinkPair(newLink, event, outAction);
                           }
                        }
                    }
                }
            }

            // Delete the demoted block object
            PersistenceHelper.manager.delete(block);

            // The promotion, the rewiring and the block delete commit together.
            trx.commit();
            trx = null;
        } finally {
            if (trx != null)
                trx.rollback();
        }
    }

    public Object executeExpression(WfExpression exp, Object[] arg) throws WTException
    {
        // Delegates to the expression, which runs its compiled code with the given arguments.
        return exp.execute(arg);
    }

     /**
      * Breadth-first walk from source over outgoing links; the source itself is included in the
      * result. A node already collected or already queued is not queued again, so cycles end.
      * Example: A->B, B->C, C->A gives [A, B, C].
      */
     public Vector getAccessibleNodes(WfContainerTemplate container, WfNodeTemplate source)
        throws WTException
    {
        WfNodeTemplate current;
        Vector queue = new Vector();
        Vector ret = new Vector();

        queue.addElement(source);
        for( ; queue.size()>0; )
        {
            current = (WfNodeTemplate)queue.elementAt(0);
            queue.removeElementAt(0);

            if( !ret.contains(current) )
                ret.addElement(current);

            for(Enumeration enum_obj = getValidSuccessors(current);
              enum_obj.hasMoreElements(); )
            {
                Object node = enum_obj.nextElement();
                if( !ret.contains(node) && !queue.contains(node) )
                    queue.addElement(node);
            }
        }
        return ret;
    }

    /**
     * Returns the activity templates of the given category (all categories
     * when null), excluding process and block templates.
     */
public Enumeration getActivityTemplates(WfTemplateCategory category) throws WTException
{
  // Queries every template object, filtered by category when one is given, and drops process and
  // block templates in memory, leaving only activity-level templates.
  QuerySpec spec = new QuerySpec(WfTemplateObject.class);
  if(category != null)
  {
    SearchCondition sc = new SearchCondition(
    WfTemplateObject.class, "category", "=", category);
    spec.appendWhere(sc, 0);
  }

  EnumeratorVector ev = new EnumeratorVector();
  Enumeration enum_obj = PersistenceHelper.manager.find(spec);
  while(enum_obj.hasMoreElements())
  {
      Object o = (Object)enum_obj.nextElement();
      if(o instanceof WfProcessTemplate || o instanceof WfBlockTemplate)
         continue;
      ev.addElement(o);
  }

  return ev;
}

    /**
     * Matches expressions whose templateRef key equals the node's object identifier, whatever
     * transition each one is bound to.
     */
    public Enumeration getAllExpressions(WfNodeTemplate template) throws WTException
    {
        QuerySpec spec = new QuerySpec(WfExpression.class);

        SearchCondition sc = new SearchCondition(WfExpression.class,
            "templateRef.key", "=", getId(template));
        spec.appendWhere(sc, 0);

        return PersistenceHelper.manager.find(spec);
    }

    public Enumeration getAllTemplates() throws WTException
    {
        return getAllTemplates(getDefaultContainer());
    }

    /**
     * This implementation calls getProcessTemplates with enabledOnly set to
     * false.
     *
     * @see #getProcessTemplates
     */
    public QueryResult getAllTemplates(WTContainerRef container) throws WTException {
        return getProcessTemplates(container, false);
    }

    public WfExpression getBlockExpression(WfBlockTemplate block) throws WTException
    {
        // A block expression is stored as a transition expression under the label
        // _BLOCK_EXPRESSION_.
        return getTransitionExpression(block, "_BLOCK_EXPRESSION_");
    }

    public Enumeration getConnectorTemplates(WfContainerTemplate parent) throws WTException
    {
        // Only connectors whose parentTemplate is this container are returned; connectors inside
        // nested blocks are not.
        QuerySpec spec = new QuerySpec(WfConnectorTemplate.class);
        SearchCondition sc = new SearchCondition(WfConnectorTemplate.class,
          "parentTemplate.key", "=", getId(parent));
        spec.appendWhere(sc, 0);
        return PersistenceHelper.manager.find(spec);
    }

    /**
     * Get a list of parent process templates from which the specified
     * process template is directly called as a subprocess.  This method
     * merges the templates returned by calling getCurrentDirectlyUsedBy with
     * those returned by calling getLatestDirectlyUsedBy (the latter only when
     * the specified template is the latest iteration).
     *
     * @param template The child process template being queried for parents.
     * @return All distinct parent process templates
     */
    public Enumeration getDirectlyUsedByTemplates(WfProcessTemplate template) throws WTException {
        // Collects the process templates that call this template as a subprocess. Proxies bound to
        // this iteration are resolved to their parent process; a block parent is resolved to the
        // block's process. When this is the latest iteration, proxies bound to the master are
        // added too. Parents are de-duplicated by comparing their references with Vector.contains,
        // so a process with several proxies appears once.
        if( logger.isDebugEnabled() )
            logger.debug("=> StandardWfDefinerService.getDirectlyUsedByTemplates - IN: "+template.getName());

        EnumeratorVector current = new EnumeratorVector();
        Vector refs = new Vector();

        WfContainerTemplateReference parentRef;

        QueryResult proxies = getCurrentDirectlyUsedBy(template);

        if( logger.isDebugEnabled() )
            logger.debug("   (current) proxy enum size = "+proxies.size());

        while( proxies.hasMoreElements() )
        {
            parentRef = getParentProcessTemplate((WfProxyTemplate)proxies.nextElement());

            // Add each distinct parent template to the enumeration being generated
            if( !refs.contains(parentRef) )
            {
                refs.addElement(parentRef);
                current.addElement(parentRef.getObject());
            }
        }

        // Only the latest iteration inherits uses made through the master, so an older iteration
        // reports only proxies bound directly to it.
        if( VersionControlHelper.isLatestIteration(template) )
        {
            // Now do the same thing for the latest process template
            QueryResult currentProxies = getLatestDirectlyUsedBy(template);

            if( logger.isDebugEnabled() )
                logger.debug("   (latest) proxy enum size = "+currentProxies.size());

            while( currentProxies.hasMoreElements() )
            {
                parentRef = getParentProcessTemplate(
                    (WfProxyTemplate)currentProxies.nextElement());

                if( !refs.contains(parentRef) )
                {
                    refs.addElement(parentRef);
                    current.addElement(parentRef.getObject());
                }
            }
        }

        if( logger.isDebugEnabled() )
            logger.debug("   getDirectlyUsedByTemplates - OUT, found = "+current.size());

        return current;
    }

    /**
     * Get a list of subprocess templates for which the specified process
     * template is a direct parent.
     *
     * @param template The parent process template being queried for children.
     * @return All child subprocess templates
     */
    public Enumeration getDirectlyUsedTemplates(WfProcessTemplate template) throws WTException {
        // Flattens every step, including steps inside nested blocks, and returns the target
        // template of each proxy. There is no de-duplication, so a subprocess called twice appears
        // twice.
        if( logger.isDebugEnabled() )
            logger.debug("=> StandardWfDefinerService.getDirectlyUsedTemplates - IN: "+template.getName());

        EnumeratorVector ev = new EnumeratorVector();
        Vector all = new Vector();
        getAllStepTemplates(template, all);
        if (logger.isDebugEnabled()) {
           logger.debug("   all steps = " + all);
        }

        WfProcessTemplate pt  = null;
        boolean doLog = logger.isDebugEnabled();
        for (Enumeration e=all.elements(); e.hasMoreElements(); ) {
          WfTemplateObject obj = (WfTemplateObject)e.nextElement();
          if (doLog) logger.debug("   step: " + obj.getName()
            + ", class = " + obj.getClass().getName());

          if (obj instanceof WfProxyTemplate) {
            // A proxy's target is read as a WfProcessTemplate; the cast fails for any other target
            // type.
            pt = (WfProcessTemplate)((WfProxyTemplate)obj).getTargetTemplate();
            if (doLog)
                logger.debug("   targetTemplate: " + pt.getIdentity());
            ev.addElement(pt);
          }
        }

        if( logger.isDebugEnabled() )
            logger.debug("   getDirectlyUsedTemplates - OUT "+ev);

        return ev;
    }

    /**
     * This implementation calls getEnabledTemplates with the default
     * container.
     */
    public Enumeration getEnabledTemplates() throws WTException
    {
        return getEnabledTemplates(getDefaultContainer());
    }

    /**
     * This implementation calls getProcessTemplates with enabledOnly set to
     * true.
     *
     * @see #getProcessTemplates
     */
    public QueryResult getEnabledTemplates(WTContainerRef container) throws WTException {
        return getProcessTemplates(container, true);
    }

    public Enumeration getEndConnectorTemplates(WfContainerTemplate block) throws WTException
    {
        // Delegates to the container template, which knows its own end connectors.
        return block.getEndConnectors();
    }

    /**
     * Example: iterations in order [I1 CHECKED_IN, I2] return I1. [I1 in another state, I2
     * CHECKED_OUT, I3] return I2. [I1, I2] with neither checked out return I2, the last one
     * visited. A master with no iterations gives null.
     */
    public WfProcessTemplate getLatestIteration(WfProcessTemplateMaster master) throws WTException {

      WfProcessTemplate result =null;

      try {

        QueryResult queryResult = null;
        // A cache hit is wrapped in a new QueryResult over the same object vector, giving this
        // call its own cursor without moving the cached one.
        QueryResult cached_result =
	        (QueryResult)(getWfProcessTemplateCache().get(getId(master)));
        if (cached_result!=null)
           queryResult = new QueryResult(cached_result.getObjectVectorIfc());

        if (queryResult!=null) {
           queryResult.reset();
           if (logger.isDebugEnabled())
            logger.debug("WfProcessTemplateCache:  " + master.getName()+ " found in cache." );
         }
         else {
           if (logger.isDebugEnabled())
            logger.debug("WfProcessTemplateCache: " + master.getName() + " not found in cache, checking db...." );
            queryResult = VersionControlHelper.service.allIterationsOf(master);
            // The result just queried is itself stored in the cache; the reset after it rewinds
            // the cursor so the scan below starts at the first iteration.
            getWfProcessTemplateCache().put(getId(master), queryResult);
            if (logger.isDebugEnabled())
            logger.debug("WfProcessTemplateCache:  Added "
		      +master.getName() + " iterations " + queryResult.size());
            queryResult.reset();
         }

       // Return the first iteration if it is checked in or out, otherwise the
       // first checked out iteration, otherwise the last iteration.
       if (queryResult != null)
           if (queryResult.hasMoreElements()) {

                result=(WfProcessTemplate)(queryResult.nextElement());
                if(result.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_IN)
                  return result;
                if(result.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_OUT)
                   return result;
                while ( queryResult.hasMoreElements() ) {
                    result=(WfProcessTemplate)(queryResult.nextElement());
 		    if ( (result.getCheckoutInfo().getState() )== WorkInProgressState.CHECKED_OUT )
 		        return result;

            }
         }
        return result;
      }
      catch (WTException ex) {
        // A WTException from the query is rethrown unchecked, so callers see WTRuntimeException
        // even though the signature declares WTException.
        throw new WTRuntimeException(ex);
      }
    }

    public WfProcessTemplateReference getLatestIteration(WfProcessTemplateMasterReference master)
        throws WTException
    {
        // Resolves the master, picks its iteration through the object overload, and wraps the
        // result in a new reference.
        return WfProcessTemplateReference.newWfProcessTemplateReference(
            getLatestIteration((WfProcessTemplateMaster)master.getObject()));
    }

    public Enumeration getLinkTemplates(WfContainerTemplate parent) throws WTException
    {
        // Links are filed under the container recorded on them, which addLinkTemplate takes from
        // the source node.
        QuerySpec spec = new QuerySpec(NodeTemplateLink.class);
        SearchCondition sc = new SearchCondition(NodeTemplateLink.class,
            "parentTemplate.key", "=", getId(parent));
        spec.appendWhere(sc, 0);
        return PersistenceHelper.manager.find(spec);
    }

    public Enumeration getLinkTemplates(WfNode from, WfNode to) throws WTException
    {
        // Starts from the outgoing links of from and keeps those whose role B key is to's
        // identifier, so every parallel link between the two nodes is returned.
        QuerySpec spec = new QuerySpec(NodeTemplateLink.class);
        SearchCondition sc = new SearchCondition(NodeTemplateLink.class,
            "roleBObjectRef.key", "=", getId((Persistable)to));
        spec.appendWhere(sc, 0);
        return PersistenceHelper.manager.navigate((Persistable)from, "destination",
            spec, false);
    }

    /**
     * This implementation calls getProcessDefinition(name, container) and
     * passes in WTContainerHelper.service.getExchangeRef() as the context.
     *
     * @see WfDefinerService#getProcessDefinition(String, WTContainerRef, boolean)
     */
    public WfProcessDefinition getProcessDefinition(String name)
        throws WTException
    {
        return getProcessDefinition(name, getDefaultContainer());
    }

    /**
     * This implementation calls getProcessDefinition(name, container, flag)
     * with a hierarchical flag equal to true.
     *
     * @see WfDefinerService#getProcessDefinition(String, WTContainerRef, boolean)
     */
    public WfProcessDefinition getProcessDefinition(String name, WTContainerRef container)
        throws WTException
    {
        return getProcessDefinition(name, container, true);
    }

    /**
     * Gathers the distinct roles of the assigned activities directly in the container, then those
     * in each direct block and the blocks nested inside it. Roles keep the order of first
     * appearance because Vector.contains stops duplicates from being added.
     */
    public Vector getProcessRoles(WfContainerTemplate parent)
        throws WTException
    {
        Vector ret = new Vector();
        Enumeration enum_obj, roleEnum;
        Role role=null;
        WfAssignedActivityTemplate activity;
        WfBlockTemplate block;

        for(enum_obj = getStepTemplates(parent, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
            enum_obj.hasMoreElements(); )
        {
            activity = (WfAssignedActivityTemplate)enum_obj.nextElement();
            for( roleEnum = activity.getRoles(); roleEnum.hasMoreElements(); )
            {
                role = (Role)roleEnum.nextElement();
                if( !ret.contains(role) )
                    ret.addElement(role);
            }
        }

        for(enum_obj = getStepTemplates(parent, WfTemplateObjectType.BLOCK_TEMPLATE);
        enum_obj.hasMoreElements(); )
        {
            block = (WfBlockTemplate)enum_obj.nextElement();

            WfAssignedActivityTemplate assignedActivity;
            for( Enumeration acts = getActivitiesInBlock(block); acts.hasMoreElements(); )
            {
                assignedActivity = (WfAssignedActivityTemplate)acts.nextElement();
                role = null;
                for( roleEnum = assignedActivity.getRoles(); roleEnum.hasMoreElements(); )
                {
                    role = (Role)roleEnum.nextElement();
                    if( !ret.contains(role) )
                        ret.addElement(role);
                }
            }
            // The same vector is passed down and returned, so roles found in nested blocks are
            // appended to what has already been collected.
            ret=getAllInnerBlocksActivities(block, ret);
        }

        return ret;
    }

    public ProcessStepTemplateLink getProcessStepTemplateLink(
        WfContainerTemplate container, WfTemplateObject step)
        throws WTException
    {
        // Reads the link that addStepTemplate stored on the step. A step that was never attached,
        // or has been detached, has no link and gives null.
        if( step.getParentLinkRef()==null )
            return null;

        return (ProcessStepTemplateLink)step.getParentLinkRef().getObject();
    }

    public ProcessStepTemplateLink getProcessStepTemplateLink(WfTemplateObject step)
        throws WTException
    {
        // Same lookup as the two-argument form: the step's own parent link reference is
        // dereferenced, or null is returned.
        if( step.getParentLinkRef()==null )
            return null;

        return (ProcessStepTemplateLink)step.getParentLinkRef().getObject();
    }

    /**
     * First collects references to synch robot templates that are link destinations in this
     * container. With none, the answer is false. Otherwise a COUNT query over those object ids
     * with the given name decides, and the count replaces the earlier value only when the query
     * returns a row.
     */
    public boolean isRobotPresentByName(WfContainerTemplate container, String name)
        throws WTException
    {
        Enumeration links = getLinkTemplates(container);
        HashSet hs = new HashSet();

        while (links.hasMoreElements())
        {
          NodeTemplateLink ntl = (NodeTemplateLink)links.nextElement();
          // Get the destination of the link
          WTReference roleBRef = ntl.getRoleBObjectRef();
          // Compares the exact class name, so subclasses of the robot template are not collected.
          if(roleBRef.getReferencedClass().getName().equals("wt.workflow.definer.WfSynchRobotTemplate")) {
             hs.add(roleBRef);
          }
        }

        boolean isPresent = !hs.isEmpty();

        if(isPresent) {
         // 1. Write a query which finds all of the WfSynchRobotTemplate objects
         QuerySpec qs = new QuerySpec();
         qs.setAdvancedQueryEnabled(true);
         // The false flag leaves the class columns out of the select list, so the only column
         // selected is the COUNT and row[0] holds the count.
         int index = qs.appendClassList(WfSynchRobotTemplate.class, false);
         // SELECT COUNT(name) FROM WfSynchRobotTemplate Table

         SQLFunction count_name = SQLFunction.newSQLFunction("COUNT",
                                   new ClassAttribute(WfSynchRobotTemplate.class, "name"));
         qs.appendSelect(count_name,index,false);

         // WHERE name = <new name>
         SearchCondition nameEquals = new SearchCondition(WfSynchRobotTemplate.class, "name",
                                                     "=", name, true);
         qs.appendWhere( nameEquals, new int[] {0} );

         // AND In (oid1, oid2, ..., oidN)
         long lswfSynchRobotTemplateObjects[] = getSynchRobotOIds(hs);
         SearchCondition localSc_01 = new SearchCondition(WfSynchRobotTemplate.class,
                                                          "thePersistInfo.theObjectIdentifier.id",
                                                          lswfSynchRobotTemplateObjects);

         qs.appendAnd();
         qs.appendWhere(localSc_01, new int[] {0});

         QueryResult qr = PersistenceServerHelper.manager.query(qs);
         if (qr != null && qr.hasMoreElements()) {
             Object[] row = (Object[])qr.nextElement();
             // The count is read through Number.intValue and widened to long before the
             // greater-than-zero test.
             long nameCount = ((Number)row[0]).intValue();

             isPresent = nameCount > 0;
         }
      }

        return isPresent;
    }

    public WfExpression getRobotExpression(WfRobotActivityTemplate templ)
        throws WTException
    {
        // A template that has never been saved has no identifier to query by, so null is returned
        // without a query.
        if( !PersistenceHelper.isPersistent(templ) )
            return null;

        QuerySpec spec = new QuerySpec(WfExpression.class);

        SearchCondition sc = new SearchCondition(WfExpression.class,
            "templateRef.key", "=", getId(templ));
        spec.appendWhere(sc, 0);

        spec.appendAnd();

        // Robot expressions are stored under the label _ROBOT_EXPRESSION_; the first match is
        // returned, or null when there is none.
        sc = new SearchCondition(WfExpression.class,
            "transition", "=", "_ROBOT_EXPRESSION_");
        spec.appendWhere(sc, 0);

        Enumeration enum_obj = PersistenceHelper.manager.find(spec);

        if( !enum_obj.hasMoreElements() )
            return null;

        return (WfExpression)enum_obj.nextElement();
    }

    public WfExpression getRouterExpression(WfNodeTemplate node)
       throws WTException
    {
        return getTransitionExpression(node, "_ROUTER_EXPRESSION_");
    }

    public WfConnectorTemplate getStartConnectorTemplate(WfContainerTemplate block)
        throws WTException
    {
        return block.getStartConnector();
    }

    /**
     * This method returns an enumeration (a QueryResult) of the steps of the
     * given type (all template objects when the type is null) that are
     * directly contained in the specified process or block template.
     *
     * @see WfDefinerService#getStepTemplates
     */
    public Enumeration getStepTemplates(
        WfContainerTemplate parent, WfTemplateObjectType type)
        throws WTException
    {
	if(logger.isDebugEnabled()) logger.debug("=> getStepTemplates - IN "+parent.getName()+", type = "+type);
        Class clazz;
        // A null type selects every template object; otherwise the query runs on the type's
        // template class, so only that kind of step is returned.
        if (type == null)
            clazz = WfTemplateObject.class;
        else
            clazz = type.getTemplateClass();

        QuerySpec spec = new QuerySpec(clazz);
        SearchCondition sc = new SearchCondition(clazz,
            "parentTemplate.key", "=", getId(parent));
        spec.appendWhere(sc, 0);

        QueryResult qr = PersistenceHelper.manager.find(spec);
        if(logger.isDebugEnabled()) logger.debug("   getStepTemplates - OUT: found "+qr.size());
        return qr;
    }

    public WfExpression getSynchExpression(WfRobotActivityTemplate templ)
        throws WTException
    {
        // As with getRobotExpression, an unsaved template gives null before any query.
        if( !PersistenceHelper.isPersistent(templ) )
            return null;

        QuerySpec spec = new QuerySpec(WfExpression.class);

        SearchCondition sc = new SearchCondition(WfExpression.class,
            "templateRef.key", "=", getId(templ));
        spec.appendWhere(sc, 0);

        spec.appendAnd();

        // Synch expressions are stored under the label _SYNCH_EXPRESSION_.
        sc = new SearchCondition(WfExpression.class,
            "transition", "=", "_SYNCH_EXPRESSION_");
        spec.appendWhere(sc, 0);

        Enumeration enum_obj = PersistenceHelper.manager.find(spec);

        if( !enum_obj.hasMoreElements() )
            return null;

        return (WfExpression)enum_obj.nextElement();
    }

    public Enumeration getTemplateObjects(WfTemplateObjectType templateType, WfTemplateCategory category)
        throws WTException
    {
        QuerySpec spec = null;
        // A null type queries all template objects; the optional category filter is written
        // against the WfTemplateObject category attribute.
        if (templateType == null)
            spec = new QuerySpec(WfTemplateObject.class);
        else
            spec = new QuerySpec(templateType.getTemplateClass());

        if(category != null)
        {
          SearchCondition sc = new SearchCondition(
          WfTemplateObject.class, "category", "=", category);
          spec.appendWhere(sc, 0);
        }

        Enumeration enum_obj = PersistenceHelper.manager.find(spec);
        return enum_obj;
    }


    /**
     * The transition is matched by its toString form, so both enumerated transitions and plain
     * labels such as _ROUTER_EXPRESSION_ work. The first match is returned, or null.
     */
    public WfExpression getTransitionExpression(WfNodeTemplate template, Object transition) throws WTException
    {
        QuerySpec spec = new QuerySpec(WfExpression.class);

        SearchCondition sc = new SearchCondition(WfExpression.class,
            "templateRef.key", "=", getId(template));
        spec.appendWhere(sc, 0);

        spec.appendAnd();

        sc = new SearchCondition(WfExpression.class,
            "transition", "=", transition.toString());
        spec.appendWhere(sc, 0);

        Enumeration enum_obj = PersistenceHelper.manager.find(spec);

        if( !enum_obj.hasMoreElements() )
            return null;

        return (WfExpression)enum_obj.nextElement();
    }

    /**
     * Finds expressions on the activity whose transition is no longer among the activity's user
     * events, the standard WfTransition values or the router label. Example: user events Approve
     * and Reject, with expressions on Approve, Review and _ROUTER_EXPRESSION_, return only the
     * Review expression. An activity with no user events skips the query and returns an empty set.
     */
    public WTHashSet getExprsForRemovedTransitions(WfAssignedActivityTemplate template) throws WTException
    {
      if( logger.isDebugEnabled() )logger.debug("=> StandardWfDefinerService.getTransitionExpressionWhichNotExistOnUI - IN: "+template);
      Vector vec = template.getUserEventList().toVector();
      WTHashSet resultSet = new WTHashSet();
      String eventsArr[] = null;
      if(vec.size() > 0)
      {
        WfTransition transitionSet[] = WfTransition.getWfTransitionSet();
        String tempTran = null;

        for (int i = 0; i < transitionSet.length; i++)
        {
         tempTran = ((EnumeratedType) transitionSet[i]).toString();
         if(logger.isDebugEnabled()) logger.debug("transistion:"+tempTran);
         vec.addElement(tempTran);
        }
        vec.addElement(new String("_ROUTER_EXPRESSION_"));
        // toArray is given an array one longer than the vector, so the slot after the last element
        // holds null; that slot is then filled with the router label so no null reaches the NOT IN
        // list.
        eventsArr = (String[])vec.toArray(new String[vec.size()+1]);
        eventsArr[vec.size()] = new String("_ROUTER_EXPRESSION_");
        if(logger.isDebugEnabled()) logger.debug("eventsArr:"+Arrays.toString(eventsArr));

        QuerySpec spec = new QuerySpec(WfExpression.class);
        SearchCondition sc = new SearchCondition(WfExpression.class, "templateRef.key", "=", getId(template));
        spec.appendWhere(sc, 0);
        spec.appendAnd();

        spec.appendWhere(new SearchCondition(new ClassAttribute(WfExpression.class, "transition"),
        "NOT IN", new ArrayExpression(eventsArr)), 0);
        if(logger.isDebugEnabled()) {
         logger.debug("QuerySpec::"+spec);
        }
        // Only expressions bound to this activity are considered, because the template key
        // condition is combined with the NOT IN condition by AND.
        QueryResult qr = PersistenceHelper.manager.find(spec);
        if(qr.size() > 0)
           resultSet.addAll(qr);
        if(logger.isDebugEnabled()) {
          logger.debug("result Size::"+qr.size());
        }

      }

      if( logger.isDebugEnabled() ) {
        logger.debug("resultSet Size::"+resultSet.size());
      }

      if( logger.isDebugEnabled() )
            logger.debug("=> StandardWfDefinerService.getTransitionExpressionWhichNotExistOnUI - OUT: ");
      return resultSet;

    }

    /**
     * This method navigates, breadth first, the graph formed between parent
     * and child WfProcessTemplate objects and locates all templates that
     * classify as ancestors.
     *
     * @param base The child process template being queried for ancestors.
     * @return All parent process templates, plus the parents of the parents, etc...
     */
public Enumeration getUsedByTemplates(WfProcessTemplate base) throws WTException
{
  // Walks up the calling graph breadth first. The queue is seeded with the direct callers of base;
  // each template taken off the queue is appended to the result and its own direct callers are
  // queued unless already listed. The result is ordered by distance from base.
  Vector level = new Vector();
  Vector refs = new Vector();
  Vector blacklist = new Vector();
  EnumeratorVector ev = new EnumeratorVector();
  WfProcessTemplate current;

  for(Enumeration enum_obj = getDirectlyUsedByTemplates(base);
  enum_obj.hasMoreElements(); )
  {
      current = (WfProcessTemplate)enum_obj.nextElement();
      ObjectReference ref = ObjectReference.newObjectReference(current);

      if( !refs.contains(ref) )
      {
          level.addElement(current);
          refs.addElement(ObjectReference.newObjectReference(ref));
      }
  }

  for( ; level.size()>0; )
  {
      current = (WfProcessTemplate)level.elementAt(0);
      level.removeElementAt(0);
      // refs is kept in step with level, so removing index 0 from both keeps each queued template
      // paired with its reference.
      refs.removeElementAt(0);

      blacklist.addElement(ObjectReference.newObjectReference(current));
      ev.addElement(current);

      for(Enumeration enum_obj = getDirectlyUsedByTemplates(current);
      enum_obj.hasMoreElements(); )
      {
          current = (WfProcessTemplate)enum_obj.nextElement();
          ObjectReference ref = ObjectReference.newObjectReference(current);

          if( !ev.contains(ref) && !refs.contains(ref) )
          {
              level.addElement(current);
              refs.addElement(ObjectReference.newObjectReference(ref));
          }
      }
  }

  return ev;
}

    /**
     * This method navigates, breadth first, the graph formed between parent
     * and child WfProcessTemplate objects and locates all templates that
     * classify as descendants.
     *
     * @param base The parent process template being queried for descendants.
     * @return All child subprocess templates, plus the children of the
     * children, etc...
     */
    public Enumeration getUsedTemplates(WfProcessTemplate base) throws WTException {
        // Mirror of getUsedByTemplates going down the graph: it starts from the subprocesses base
        // calls directly and queues, level by level, the subprocesses those call.
        if( logger.isDebugEnabled() )
            logger.debug("=> StandardWfDefinerService.getUsedTemplates - IN: "+base.getName());

        Vector level = new Vector();
        Vector refs = new Vector();
        Vector blacklist = new Vector();
        EnumeratorVector ev = new EnumeratorVector();
        WfProcessTemplate current;

        for(Enumeration enum_obj = getDirectlyUsedTemplates(base);
          enum_obj.hasMoreElements(); )
        {
            current = (WfProcessTemplate)enum_obj.nextElement();
            ObjectReference ref = ObjectReference.newObjectReference(current);

            if( !refs.contains(ref) )
            {
                level.addElement(current);
                refs.addElement(ObjectReference.newObjectReference(ref));
            }
        }

        for( ; level.size()>0; )
        {
            current = (WfProcessTemplate)level.elementAt(0);
            level.removeElementAt(0);
            // As in getUsedByTemplates, level and refs are dequeued together to stay aligned.
            refs.removeElementAt(0);

            blacklist.addElement(ObjectReference.newObjectReference(current));
            ev.addElement(current);

            for(Enumeration enum_obj = getDirectlyUsedTemplates(current);
              enum_obj.hasMoreElements(); )
            {
                current = (WfProcessTemplate)enum_obj.nextElement();
                ObjectReference ref = ObjectReference.newObjectReference(current);

                if( !ev.contains(ref) && !refs.contains(ref) )
                {
                    level.addElement(current);
                    refs.addElement(ObjectReference.newObjectReference(ref));
                }
            }
        }

        if( logger.isDebugEnabled() )
            logger.debug("   getUsedTemplates - OUT: "+ev);
        return ev;
    }

    /**
     * Builds template = key AND (state = S1 OR state = S2 ...) over the substates of OPEN and
     * answers true when any process matches. Example: substates S1 and S2 give one parenthesised
     * OR of two terms. The first substate is read without a hasMoreElements check, so OPEN must
     * have at least one.
     */
    public boolean isTemplateInUse(ObjectReference donor)
        throws WTException
    {

        QuerySpec spec = new QuerySpec(WfProcess.class);

        SearchCondition sc = new SearchCondition(WfProcess.class,
            "template.key", "=", (ObjectIdentifier)donor.getKey());
        spec.appendWhere(sc, 0);

        spec.appendAnd();
        spec.appendOpenParen();

        Enumeration enum_obj;
        WfState current;

        enum_obj = WfState.OPEN.getSubstates();

        current = (WfState)enum_obj.nextElement();
        sc = new SearchCondition(WfProcess.class,
            "state", "=", current);
        spec.appendWhere(sc, 0);

        for( ; enum_obj.hasMoreElements(); )
        {
            spec.appendOr();
            current = (WfState)enum_obj.nextElement();
            sc = new SearchCondition(WfProcess.class,
                "state", "=", current);
            spec.appendWhere(sc, 0);
        }

        spec.appendCloseParen();

        enum_obj = PersistenceHelper.manager.find(spec);

        if( enum_obj.hasMoreElements() )
            return true;

        return false;
    }

    /**
     * This implementation uses PersistenceHelper.navigate(Persistable, String,
     * Class).
     */
    public int removeLinkTemplate(WfNodeTemplate source, WfNodeTemplate destination)
        throws WTException
    {
        // Navigating the destination role from source gives its outgoing links. Each one whose
        // destination equals the given node is deleted, and the number deleted is returned: two
        // parallel A->B links give 2, and no link gives 0.
        NodeTemplateLink current;
        Transaction trx = new Transaction();
        try {
            trx.start();
            int count = 0;
            Enumeration enum_obj = PersistenceHelper.manager.navigate(source, "destination",
                NodeTemplateLink.class);
            for( ; enum_obj.hasMoreElements(); )
            {
                current = (NodeTemplateLink)enum_obj.nextElement();
                if( current.getDestination().equals(destination) )
                {
                    count++;
                    PersistenceHelper.manager.delete(current);
                }
            }
            trx.commit();
            trx = null;

            return count;
        } finally {
            if (trx != null)
                trx.rollback();
        }
    }

    /**
     * This implementation deletes all node links to and from the step and
     * then detaches the step from its parent template.
     */
    public WfTemplateObject removeStepTemplate(WfTemplateObject step)
        throws WTException
    {
        // Deletes every incoming and outgoing link of the step in one transaction. After the
        // commit, the step is detached from its parent and saved; a step with no parent link is
        // returned as it was.
        Enumeration enum_obj;
        Transaction trx = new Transaction();
        try {
            trx.start();

            for( enum_obj = PersistenceHelper.manager.navigate(step, "source",
                NodeTemplateLink.class, false); enum_obj.hasMoreElements(); )
            {
                PersistenceHelper.manager.delete(
                    (NodeTemplateLink)enum_obj.nextElement());
            }

            for( enum_obj = PersistenceHelper.manager.navigate(step, "destination",
                NodeTemplateLink.class, false); enum_obj.hasMoreElements(); )
            {
                PersistenceHelper.manager.delete(
                    (NodeTemplateLink)enum_obj.nextElement());
            }

            trx.commit();
            trx = null;

            return deleteProcessStepTemplateLink(step);
        } finally {
            if (trx != null)
                trx.rollback();
        }
    }

    /**
     * Saves the transaction container in the default container.
     */

public TransactionResult saveProcessTemplate(TransactionContainer container)
    throws WTException, WfException
  {
    // Saves the batch through WfDefinitionHandler into the exchange container returned by
    // getDefaultContainer.
    return WfDefinitionHandler.doSave(container, getDefaultContainer());
  }

    /**
     * Saves the transaction container in the specified container through
     * WfDefinitionHandler.doSave.
     *
     * @see wt.workflow.definer.WfDefinerService#saveProcessTemplate
     * @see wt.workflow.definer.WfDefinitionHandler#doSave
     */
  public TransactionResult saveProcessTemplate(TransactionContainer container, WTContainerRef folder)
    throws WTException, WfException
  {
    return WfDefinitionHandler.doSave(container, folder);
  }

    /**
     * This implementation calls saveProcessTemplate(template, getDefaultContainer()).
     */
    public WfProcessTemplate saveProcessTemplate(WfProcessTemplate template)
        throws WTException
    {
        // Uses the exchange container as the context.
        return saveProcessTemplate(template, getDefaultContainer());
    }

  /**
     * This implementation calls PersistenceHelper.manager.save on the
     * template specified, as the administrator.
     */
  public WfProcessTemplate saveProcessTemplate(WfProcessTemplate template, WTContainerRef folder)
    throws WTException
  {
    // A template that is not yet persisted gets the context, the context's system domain and, when
    // it has no folder, the session principal's personal cabinet before it is saved. A persisted
    // template skips this setup and is saved as it is.
    if(logger.isDebugEnabled()) {
           logger.debug("=> saveProcessTemplate: "+template.getName() +
                ", context = " + (folder==null?"null":folder.getName()));
     }
     if(!PersistenceHelper.isPersistent(template)) {
          try {
              template.setContainerReference(folder);
              template.setDomainRef(((WTContainer)folder.getObject()).getSystemDomainReference());
            } catch (WTPropertyVetoException ex) { throw new WTException(ex); }

         // Templates without a folder go to the user's personal cabinet
         if(FolderHelper.getFolder(template) == null)
         {
           WTPrincipal wtprincipal = SessionHelper.manager.getPrincipal();
           FolderHelper.assignLocation((FolderEntry)template, (Folder)FolderHelper.service.getPersonalCabinet(wtprincipal));
          }

     }
     // The save runs with the administrator as effective principal; the previous principal
     // returned here is put back in finally, even if the save throws.
     WTPrincipal eprincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
     try {
       template = (WfProcessTemplate)PersistenceHelper.manager.save(template);
      } finally {
       SessionContext.setEffectivePrincipal(eprincipal);
      }
     if(logger.isDebugEnabled()) {
       logger.debug("   saveProcessTemplate - OUT: "+getId(template));
     }
     return template;
  }

    /**
     * Enables or disables the master of the specified template (or the
     * specified master itself).
     */
    public void setEnabled(WfProcessDefinition templateOrMaster, boolean enabled)
        throws WTException
    {
        // Resolves the master, requires MODIFY on its latest iteration and changes the flag only
        // when it differs. Before a disable, checkDisable refuses when enabled templates still use
        // this one, and the PRE_DISABLE_TEMPLATE event lets listeners veto. Both happen before the
        // master is changed, so a refusal leaves it enabled.
        if( logger.isDebugEnabled() )
            logger.debug("=> StandardWfDefinerService.setEnabled: "+templateOrMaster.getName()+
                ", setting enabled to "+enabled);

        WfProcessTemplateMaster master = null;

        // Check for specified master or master of specified iteration
        if( templateOrMaster instanceof WfProcessTemplateMaster )
            master = (WfProcessTemplateMaster)templateOrMaster;
        else
            master = (WfProcessTemplateMaster)
                ((WfProcessTemplate)templateOrMaster).getMaster();

        // Ensure the user has MODIFY permission before enabling/disabling
        // the specified master.
        AccessControlHelper.manager.checkAccess(getLatestIteration(master), AccessPermission.MODIFY);

        // Only update the master if it's state is to be changed.  No exception
        // is thrown if an attempt is made to enable an already enabled master
        // or disable an already disabled master.
        if( enabled && !master.isEnabled() )
        {
            master.setEnabled(true);
            PersistenceHelper.manager.save(master);
        }
        else if( !enabled && master.isEnabled() )
        {
            checkDisable(master);

            dispatchVetoableEvent("PRE_DISABLE_TEMPLATE", master);
            master.setEnabled(false);
            PersistenceHelper.manager.save(master);
        }

        if( logger.isDebugEnabled() )
            logger.debug("   setEnabled - OUT");
    }

    /**
     * Enables or disables the master of the specified template (or the
     * specified master itself), optionally skipping the access check.
     */
    public void setEnabled(WfProcessDefinition templateOrMaster, boolean enabled, boolean skipAccessCheck)
        throws WTException
    {
        // Same as the two-argument form, except that the MODIFY check on the latest iteration is
        // skipped when skipAccessCheck is true.
        if( logger.isDebugEnabled() )
            logger.debug("=> StandardWfDefinerService.setEnabled: "+templateOrMaster.getName()+
                ", setting enabled to "+enabled);

        WfProcessTemplateMaster master = null;

        // Check for specified master or master of specified iteration
        if( templateOrMaster instanceof WfProcessTemplateMaster )
            master = (WfProcessTemplateMaster)templateOrMaster;
        else
            master = (WfProcessTemplateMaster)
                ((WfProcessTemplate)templateOrMaster).getMaster();

        // Ensure the user has MODIFY permission before enabling/disabling
        // the specified master.
		if(!skipAccessCheck)
        	AccessControlHelper.manager.checkAccess(getLatestIteration(master), AccessPermission.MODIFY);

        // Only update the master if it's state is to be changed.  No exception
        // is thrown if an attempt is made to enable an already enabled master
        // or disable an already disabled master.
        if( enabled && !master.isEnabled() )
        {
            master.setEnabled(true);
            PersistenceHelper.manager.save(master);
        }
        else if( !enabled && master.isEnabled() )
        {
            checkDisable(master);

            dispatchVetoableEvent("PRE_DISABLE_TEMPLATE", master);
            master.setEnabled(false);
            PersistenceHelper.manager.save(master);
        }

        if( logger.isDebugEnabled() )
            logger.debug("   setEnabled - OUT");
    }

    /**
     * Stores the given object in the MethodContext under IGNORE_DELETE_KEY,
     * or removes the entry when the object is null.
     */
    public void setIgnoreDelete(Object key) throws WTException {
        // The object is stored in the current MethodContext, so it applies only to the current
        // method call. The PRE_DELETE listener skips the team usage check when the Team being
        // deleted equals it; passing null removes the entry.
        if( key!=null )
            MethodContext.getContext().put(IGNORE_DELETE_KEY, key);
        else
            MethodContext.getContext().remove(IGNORE_DELETE_KEY);
    }

    /**
     * Sets the parent in memory only and does not save the node; the caller has to persist it. A
     * node that is neither a connector nor a template object raises WTRuntimeException naming its
     * class.
     */
    public WfNodeTemplate setParentTemplate(WfNodeTemplate node, WfContainerTemplate container)
        throws WTException
    {
        WfContainerTemplateReference parent =
            WfContainerTemplateReference.newWfContainerTemplateReference(container);

        if( node instanceof WfConnectorTemplate )
            ((WfConnectorTemplate)node).setParentTemplate(parent);
        else if( node instanceof WfTemplateObject )
            ((WfTemplateObject)node).setParentTemplate(parent);
        else
            throw new WTRuntimeException("Class not handled: "+node.getClass().getName());

        return node;
    }

    /**
     * This method requests verification of a process template and returns
     * the report split into chunks of at most MAX_REPORT_LENGTH characters.
     */
    public Vector verifyTemplate(WfProcessTemplate template, boolean detailed)
        throws WTException
    {
      // Example: a 120000-character report gives chunks of 50000, 50000 and 20000. A report of
      // exactly 50000 characters gives one chunk, because the loop only splits while the remainder
      // is longer than the limit.
      String data = new WfTemplateVerification(template, detailed).getReport();
      Vector ret = new Vector();
      String sub;

      int count;
      count = 1;
      for( ; data.length()>MAX_REPORT_LENGTH; )
      {
          count++;
          sub = data.substring(0, MAX_REPORT_LENGTH);
          ret.addElement(sub);
          data = data.substring(MAX_REPORT_LENGTH);
      }
      ret.addElement(data);

      return ret;
    }

    /**
     * Collects references to the assigned activity templates that use the project, in two passes:
     * first those whose teamReference key is the project's identifier, then any remaining activity
     * whose project references include an equal reference. With singleUseFirstUseTest the method
     * returns as soon as one match is found, giving a vector of size one.
     */
    public Vector whereUsed(ProjectReference project, boolean singleUseFirstUseTest)
        throws WTException
    {
        if( logger.isDebugEnabled())
        {
            logger.debug("Enter whereUsed:" + project.getName());
        }
        Vector ret = new Vector();

        Enumeration enum_1 = null;

        // Single attribute query
        QuerySpec spec = new QuerySpec(WfAssignedActivityTemplate.class);
        SearchCondition sc = new SearchCondition(WfAssignedActivityTemplate.class,
                    "teamReference.key", "=", getId((Project)project.getObject()));
        
        spec.appendWhere(sc, 0);
        QueryResult queryResult = PersistenceServerHelper.manager.query(spec);
        boolean debugLog = logger.isDebugEnabled();
        
        while( queryResult.hasMoreElements() )
        {
            ret.addElement(ObjectReference.newObjectReference((WfAssignedActivityTemplate)queryResult.nextElement()));
            if( singleUseFirstUseTest )
            {
                if( debugLog )
                {
                    logger.debug("Exit whereUsed: " + project.getName() +
                        ".  Found first occurrence of Definer objects that use this project.");
                }
                return ret;
            }
        }

        if( logger.isDebugEnabled())
        {
            logger.debug("Found " + ret.size() + " WfAssignedActivityTemplate objects"+
            " that use the Project in the TeamReference attribute");
        }

        int teamRefFound = 0;

        // The second pass has no condition and reads every assigned activity template, skipping
        // the ones the first pass already added.
        spec = new QuerySpec(WfAssignedActivityTemplate.class);
        queryResult = PersistenceServerHelper.manager.query(spec);
        debugLog = logger.isDebugEnabled();
        
      
        while(queryResult.hasMoreElements())
        {
            WfAssignedActivityTemplate activityTemplate =
                 (WfAssignedActivityTemplate)queryResult.nextElement();


            // Vector.contains compares a new reference by equals, so an activity added in the
            // first pass is not checked again.
            if(!ret.contains((ObjectReference.newObjectReference(activityTemplate))) )
            {

                boolean projectFound=false;
                enum_1 = activityTemplate.getProjectRefs();
                while( enum_1.hasMoreElements() && !projectFound )
                {
                    ProjectReference ref = (ProjectReference)enum_1.nextElement();
                    if(ref.equals(project) )
                    {
                        projectFound=true;
                        ret.addElement(ObjectReference.newObjectReference(activityTemplate));
                        if( singleUseFirstUseTest )
                        {
                            if( debugLog )
                            {
                                logger.debug("Exit whereUsed: " + project.getName() +
                                ".  Found first occurrence of Definer objects that use this project.");
                            }
                            return ret;
                        }

                    }
                }

            }

        }

        if( logger.isDebugEnabled() )
        {
            logger.debug("Exit whereUsed: " + project.getName() +".  Found " + ret.size() +
                " Assigned activity and WfProcess objects that use this Project");
        }

        return ret;
    }

/**
 * One query matches activities whose teamReference key equals the team's identifier, or whose
 * teamRefList or variableRefList text contains that identifier's string form as a substring. The
 * PRE_DELETE listener calls this with singleUseFirstUseTest true and needs only to know whether
 * the size is above zero.
 */
public Vector whereUsed(TeamReference team, boolean singleUseFirstUseTest)
    throws WTException
{
  if(logger.isDebugEnabled())
        logger.debug("Enter whereUsed:" + team.getName());
  Vector ret = new Vector();

  // Single attribute query
  QuerySpec spec = new QuerySpec(WfAssignedActivityTemplate.class);
  SearchCondition sc = new SearchCondition(
  WfAssignedActivityTemplate.class, "teamReference.key", "=",
  getId((Team)team.getObject()));

  spec.appendWhere(sc, 0);
  spec.appendOr();
   sc = new SearchCondition(WfAssignedActivityTemplate.class,
    "teamRefList", "LIKE", "%"+getId((Team)team.getObject())+"%");
  spec.appendWhere(sc);
  spec.appendOr();
  sc = new SearchCondition(WfAssignedActivityTemplate.class,
      "variableRefList", "LIKE", "%"+getId((Team)team.getObject())+"%");
  spec.appendWhere(sc);
  QueryResult queryResult = PersistenceServerHelper.manager.query(spec);
  boolean debugLog = logger.isDebugEnabled();

  while( queryResult.hasMoreElements() )
  {
      ret.addElement(ObjectReference.newObjectReference((WfAssignedActivityTemplate)queryResult.nextElement()));
      if( singleUseFirstUseTest )
      {
         if(debugLog)
         {
             logger.debug("Exit whereUsed: " + team.getName() +
                ".  Found first occurrence of Definer objects that use this team.");
         }
         return ret;
      }
  }

  if(logger.isDebugEnabled())
  {
        logger.debug("Exit whereUsed: " + team.getName() + ".  Found " + ret.size()
        + " Assigned activity and WfProcess objects that use this Team");
  }

  return ret;
}

  public Vector whereUsed(TeamTemplateReference team, boolean singleUseFirstUseTest)
    throws WTException
  {
    // Returns null rather than a vector for team template references.
    return null;
  }

    /**
     * This method locates a WfProcessTemplateMaster by name in the specified
     * context container.  If the hierarchical flag is true, the query is
     * expanded to all 'parent containers' of the specified context.  This
     * allows process templates to be located in Organizations, Sites, and
     * Admin Domains by providing a context at the Folder or PDMLinkProduct
     * level.  If any duplicate WfProcessTemplateMaster objects are found in
     * the 'parent container' hierarchy, the first template that matches is
     * returned.
     *
     * @param name Name of the WfProcessTemplateMaster to find
     * @param container Container in which the master template is being queried
     * @param expand If true, then parent containers are also queried
     * @exception WTException Error requesting the WfProcessTemplateMaster
     * @return The WfProcessTemplateMaster with the specified name, located in
     * the specified context
     */
    public WfProcessDefinition getProcessDefinition(
        String name, WTContainerRef container, boolean expand)
        throws WTException
    {
        // A null context raises WTRuntimeException. With expand, the container service's lookup
        // searches the context and its parents; without it, the name query is limited to the given
        // container. The first master found is returned, or null when none matches.
        if( logger.isDebugEnabled() )
            logger.debug("=> getProcessDefinition - IN: "+name+", context = "+
                (container==null?"null":container.getName())+", hierarchical lookup = "+
                expand);

        if (container == null) {
            throw new WTRuntimeException("Context is null");
        }

        QuerySpec spec = new QuerySpec(WfProcessTemplateMaster.class);
        SearchCondition sc = new SearchCondition(
        WfProcessTemplateMaster.class, "name", "=", name);
        spec.appendWhere(sc, 0);

        QueryResult result = null;
        if(expand)
        {
            LookupSpec lookupSpec = new LookupSpec(spec, container);
            result = WTContainerHelper.service.lookup(lookupSpec);

        } else {
            spec.appendAnd();
            spec.appendWhere(WTContainerHelper.getWhereContainerIs(container), 0);
            result = PersistenceHelper.manager.find(spec);
        }

        if( !result.hasMoreElements() )
        {
            if( logger.isDebugEnabled() )
                logger.debug("   getProcessDefinition - OUT: not found");
            return null;
        }

        WfProcessTemplateMaster master = (WfProcessTemplateMaster)result.nextElement();
        if( logger.isDebugEnabled() )
            logger.debug("   getProcessDefinition - OUT: "+getId(master));
        return master;
    }


    /** Deletes a process overview from a locale.
         * @param template The WfProcessTemplate for which the process overview of
         * the specified local is deleted.
         * @param overviewActions Hashtable : key = locale, and value = description of action to be performed.
         * @param save When true the template should be saved; otherwise just return
         * the modified template.
         * @return WfProcessTemplate Returns the template with process overview
         * of the specified local deleted.
         */
    public WfProcessTemplate deleteProcessOverview(WfProcessTemplate template, Hashtable overviewActions, boolean save) throws WTException
    {
           // For each locale key, finds the overview through getProcessOverview, which also falls
           // back to the language part of the key. When one exists, the locale's index entry is
           // removed and the content deleted. Locales without an overview are skipped. The
           // template is saved only when something was deleted and save is true, inside the same
           // transaction.
           boolean anyActionPerfromed = false;
           Transaction transaction = new Transaction();
           String methodName = "deleteProcessOverview()";

           logger.debug("** Start " + methodName);

           try {

                transaction.start();
                String locale = null;
                String actionDescr = null;
                ApplicationData data = null;
                //overviewActions.keys() : List of locales for which the overviews are to be deleted.
                for (Enumeration localeEnum = overviewActions.keys(); localeEnum.hasMoreElements(); ) {
                         locale = localeEnum.nextElement().toString();
                        actionDescr = overviewActions.get(locale).toString();
                        data = getProcessOverview(template, locale);
                        if (data !=null){
                                //Delete the overview
                                template.deleteOverviewIndex(locale);
                                ContentServerHelper.service.deleteContent(template,data);
                                anyActionPerfromed = true;

                            } //if (data !=null)
                }
                if (anyActionPerfromed && save)
                       template = (WfProcessTemplate)PersistenceHelper.manager.save(template);

                transaction.commit();
                transaction = null;
            } catch (PropertyVetoException ex) {
                   throw new WTException(ex);
            } finally {
                   if (transaction != null)
                       transaction.rollback();
            }

            return template;
    }//public deleteProcessOverview()


    /**
    * This method updates the process overview of a WfProcessTemplate for the
    * specified locale.
    * @param template The WfProcessTemplate for which the process overview of
    * the specified local is updated.
    * @param overviewContents Hashtable : key = locale, and value = file path or
    * cached content descriptor holding the contents of the updated process overview.
    * @param save When true the template should be saved; otherwise just return
    * the modified template.
    * @return WfProcessTemplate Returns the template with process overview
    * of the specified local updated.
    */
    public WfProcessTemplate updateProcessOverview(WfProcessTemplate template, Hashtable overviewContents, boolean save) throws WTException
    {
           // For each locale, takes the file name from the template's pending overview-action map
           // and the bytes either from a cached descriptor or from a readable local file path. It
           // reuses the locale's existing ApplicationData when the index names one, otherwise
           // creates new content, then records the stored file name in the index. A missing file
           // raises WTException and the transaction rolls back.
           String locale = null;
           String filename = null;
           String fileNameKey = "filename";
           String fileUrl = null;
           Transaction transaction = new Transaction();
           String methodName = "updateProcessOverview()";
           Hashtable data = new Hashtable();

           logger.debug("** Start " + methodName);

           try {
                transaction.start();
                CachedContentDescriptor desc = null;
                Hashtable map = template.getOverviewAction();
                //overviewContents.keys() : List of locales for which the overviews are to be updated.
                for (Enumeration localeEnum = overviewContents.keys(); localeEnum.hasMoreElements(); ) {
                        locale = localeEnum.nextElement().toString();
                        // The template's overview-action map must hold an entry with a filename
                        // for every locale passed in; processOverviewAction clears that map only
                        // after this method returns.
                        filename = ((Hashtable)map.get(locale)).get(fileNameKey).toString();
                        long secondary_fileSize = 0;
                        // Despite its name, this flag ends up false exactly when a file path was
                        // given, and it selects the path overload of updateContent below.
                        boolean isNotCaddManager = true;
                        //update overview information for template.
                        if(overviewContents.get(locale) instanceof CachedContentDescriptor) {
                             desc = (CachedContentDescriptor) overviewContents.get(locale);
                             secondary_fileSize = desc.getFileSize();
                        }
                        else {
                             fileUrl = overviewContents.get(locale).toString();
                             isNotCaddManager = false;
                             File f = new File(fileUrl);
                             if(f.canRead()){
                                 String secondary_filename = null;
                                 secondary_filename = f.getName();
                                 secondary_fileSize = f.length();
                             }
                             else
                                 throw new WTException("Cannot read file from "+fileUrl);
                        }

                        ApplicationData appData = null;
                        Hashtable overviewIndexhash = template.getOverviewIndex();
                        if (overviewIndexhash != null && overviewIndexhash.get(locale) != null) {
                            appData = getProcessOverview(template, locale);
                            // An index entry whose content cannot be found gets fresh
                            // ApplicationData instead of failing.
                            if (appData == null) appData = ApplicationData.newApplicationData(template);
                        }
                        else
                            appData = ApplicationData.newApplicationData(template);


                        appData.setFileSize(secondary_fileSize);
                        appData.setContentIdentity(locale);
                        appData.setFileName(filename);
                        appData.setRole(ContentRoleType.TEMPLATE_CONTENT);

                        if (!isNotCaddManager) {
                            appData = (ApplicationData) ContentServerHelper.service.updateContent(template, appData, fileUrl);
                        } else {
                            appData = (ApplicationData) ContentServerHelper.service.updateContent(template, appData, desc);
                        }

                        // The index maps the locale to the stored file name, which
                        // getProcessOverview later matches against the file names of the
                        // template's content.
                        template.setOverviewIndex(locale,appData.getFileName());
                }

                if (save)
                    template = (WfProcessTemplate)PersistenceHelper.manager.save(template);

                transaction.commit();
                transaction = null;
           } catch (PropertyVetoException ex) {
                throw new WTException(ex);
           } catch (IOException ioex) {
                throw new WTException(ioex);
           } finally {
               if (transaction != null)
                   transaction.rollback();
           }

          return template;
    } //updateProcessOverview()


    /** Returns the content of the process overview for a specified local.
    * @param template The WfProcessTemplate for which the process overview is required.
    * @param locale The locale of process overview to be returned.
    * @return ApplicationData Returns the process overview of the specified
    * local (null if never declared or does not exist)
    */
    public ApplicationData getProcessOverview(WfProcessTemplate template, String locale) throws WTException {

          // Looks up the file name for the locale in the overview index and, if the exact key is
          // missing, tries the text before the first '-' or '_'. For example, en_US tries en_US
          // and then en. It then returns the first ApplicationData among the template's contents
          // with that file name, or null when there is no index, no name or no matching file.
          if(logger.isDebugEnabled()){
                logger.debug("StandardWfDefineService : getProcessOverview :: IN ...");
                logger.debug("process template name : "+template.getName() + " ::  locale : "+locale);
          }
          ApplicationData returnValue = null;
          String filename = null;

          try {
              Hashtable overviewIndex = template.getOverviewIndex();
              if (overviewIndex == null) {
                  if (logger.isDebugEnabled())
                      logger.debug("overviewIndex == null , hence returning null.");
                  return null;
               }

               // 1. Get Filename for the specified local
               if (locale != null) {
                    Object name = overviewIndex.get(locale);

                    if (name == null) {
                        String langOnly = "";
                        StringTokenizer st = new StringTokenizer(locale, "-_");

                        if (st.hasMoreTokens())
                            langOnly = st.nextToken();

                        name = overviewIndex.get(langOnly);
                    }

                    if (name != null)
                        filename = name.toString();
               }

               if (logger.isDebugEnabled())
                  logger.debug("filename :: " +  filename);

              // 2. Now that you have a filename, first get a list of all Application
              // Data in the specified template.
              Vector contentList = ContentHelper.getContentList(ContentHelper.service.getContents(template));
              int length = contentList.size();

              // make sure filename != null
              if (filename != null) {
                   boolean done = false;
                   for (int i = 0; i < length && !done; i++) {
                        //Check if the file name is the same as the filename retrieved above.
                        ContentItem cItem = (ContentItem) contentList.elementAt(i);

                        if (cItem instanceof ApplicationData) {
                              ApplicationData appDataObj = (ApplicationData) cItem;

                              //if filename matches , then return the corresponding overview file content
                              if (appDataObj.getFileName().equals(filename)) {
                                        if (logger.isDebugEnabled())
                                            logger.debug("==> Returning Overview= " + appDataObj + " ; for Filename= " + filename);
                                        return appDataObj;
                              }
                         } // if instanceof applicationdata
                    } // for int i ...
               }
               else {
                    if (logger.isDebugEnabled())
                       logger.debug("filename == null , hence returning null.");
                    return null;
               }
            } catch (PropertyVetoException ex) {
                 throw new WTException(ex);
            }

            if(logger.isDebugEnabled())
               logger.debug("StandardWfDefineService : getProcessOverview :: OUT ... "+returnValue);

            return returnValue;
    } //getProcessOverview()


    /**
     * Deletes a process overview from a locale.
     * @param template The WfProcessTemplate for which the process overview of the specified locale is deleted.
     * @param overviewActions Hashtable : key = locale, and value = description of action to be performed.
     * @return WfProcessTemplate Returns the template with process overview of the specified locale deleted.
     */
    public WfProcessTemplate deleteProcessOverview(WfProcessTemplate template, Hashtable overviewActions) throws WTException
    {
          // Deletes the overviews and saves the template.
          return deleteProcessOverview(template, overviewActions, true);

    } //deleteProcessOverview()

    /**
    * This method updates the process overview of a WfProcessTemplate for the
    * specified locale.
    *
    * @param template The WfProcessTemplate for which the process overview of
    * the specified locale is updated.
    *
    * @param overviewContents Hashtable : key = locale, and
    * value = file path or cached content descriptor holding
    * the contents of the updated process overview.
    *
    * @return WfProcessTemplate Returns the template with process overview
    * of the specified local updated.
    */

    public WfProcessTemplate updateProcessOverview(WfProcessTemplate template, Hashtable overviewContents) throws WTException
    {
          // Updates the overviews and saves the template.
          return updateProcessOverview(template, overviewContents, true);
    } //updateProcessOverview()



    /**
     * Applies the pending overview actions (add, replace, delete) stored on
     * the template and clears them.
     * @param template The WfProcessTemplate whose overview actions are applied.
     * @return WfProcessTemplate Returns the template with its process
     * overviews updated.
     */

    public WfProcessTemplate processOverviewAction(WfProcessTemplate template) throws WTException
    {
        // Applies the template's pending overview actions: each locale maps to a filename, a
        // filepath and an action. delete entries go to toDelete; add and replace entries go to
        // toUpdate with the file path or cached descriptor. Example: en with action replace and
        // path P puts en->P into toUpdate. Deletes run before updates, neither saves, and the
        // caller is expected to save the template.
        Hashtable toDelete = new Hashtable();
        Hashtable toUpdate = new Hashtable();
        String add = "add";
        String replace = "replace";
        String delete = "delete";
        String fileNameKey = "filename";
        String filePathKey = "filepath";
        String actionKey = "action";
        Hashtable data = new Hashtable();
        Hashtable map = template.getOverviewAction();
        Vector parseClient = new Vector();

        if (map != null && map.size() > 0) {
             logger.debug("==> START processOverviewAction(); ");

             for (Enumeration localeEnum = map.keys(); localeEnum.hasMoreElements(); ) {
                    boolean isClient = true;
                    data = new Hashtable();
                    String filePath = null;
                    String locale =  localeEnum.nextElement().toString();
                    Hashtable content = (Hashtable)map.get(locale);
                    String fileName = content.get(fileNameKey).toString();
                    CachedContentDescriptor fileData = null;
                    // A cached descriptor means the content came from the client cache and there
                    // is no local file, so a null path is recorded for cleanup.
                    if (content.get(filePathKey) instanceof CachedContentDescriptor) {
                        fileData = (CachedContentDescriptor) content.get(filePathKey);
                    } else {
                        filePath = content.get(filePathKey).toString();
                        isClient = false;
                    }
                    parseClient.add(filePath);
                    String action = content.get(actionKey).toString();

                    if (action.equals(delete))
                        toDelete.put(locale,  fileName);

                    if (action.equals(add) || action.equals(replace)) {
                        if (!isClient)
                            toUpdate.put(locale,filePath);
                        else
                            toUpdate.put(locale, fileData);
                    }
              } //for

              if (toDelete.size() > 0)
                   template = WfDefinerHelper.service.deleteProcessOverview(template, toDelete, false);

              // Updates run while the action map is still set, because updateProcessOverview reads
              // each locale's filename from it; the map is cleared only afterwards.
              if (toUpdate.size() > 0)
                   template = WfDefinerHelper.service.updateProcessOverview(template, toUpdate, false);
         }//if map!=null
         // Removes the temporary upload files listed here; null entries for cached content are
         // skipped by deleteFileAndDir.
         deleteFileAndDir(parseClient);
         template.setOverviewAction(null);

         return template;
    } //processOverviewAction()

    /**
     * Get the names of the html fragment files in the workNotification directory
     *
     * @return A vector of filename strings
     **/
    public Vector getNotificationHTMLTemplates() throws WTException
    {
          // Lists regular files in the notification template directory whose names end in html.
          // Returns null when there are none, and throws IllegalArgumentException when the path is
          // not a readable directory.
          String extension = "html";
          Vector filenames = new Vector();
          File dir = new File(NOTIFY_TEMPLATE_DIR);
          if(dir.isDirectory() && dir.canRead())
          {
              String[] fileList = dir.list();
              for(int i=0; i < fileList.length; i++)
              {
                  String combined = new String(NOTIFY_TEMPLATE_DIR + File.separator + fileList[i]);
                  File file = new File(combined);
                  if(file.isFile())
                  {
                      // The test is a plain suffix match on html, so a name such as page.xhtml is
                      // also accepted.
                      if(fileList[i].endsWith(extension))
                      {
                        filenames.addElement(fileList[i]);
                      }
                  }

              }

              if(filenames.size() > 0)
              {
                if(logger.isDebugEnabled())
                {
                   logger.debug("###Debug Output###"+"\n"+"#"+(new Date())+"\n"+"#");
                   for(int i=0; i < filenames.size(); i++)
                   {
                     logger.debug((String)filenames.elementAt(i));
                   }
                  logger.debug("##################");
                }

                   return filenames;
               }
               else
                 return null;
           }
           else
             throw new IllegalArgumentException("Argument was not a directory.");

    } //getNotificationHTMLTemplates()

    /**
     * This method returns a URL for the specified ProcessTemplate Over View.
     * It returns the default OverView if no OverView for the specified locale
     * is available.
     * @param processTemplate The WfProcessTemplate.
     * @param localeValue The locale of the overview.
     * @return java.net.URL Returns the URL for the content.
     */

    public URL getOverViewContentURL(WfProcessTemplate processTemplate, String localeValue) throws WTException {

            // The overview for the requested locale is preferred, then the one stored under the
            // default key. With neither, the result is null.
            URL vcURL = null;
            ApplicationData defaultContentData = WfDefinerHelper.service.getProcessOverview(processTemplate,
                StandardWfDefinerService.DEFAULT);
            ApplicationData appDataObjPrimary = WfDefinerHelper.service.getProcessOverview(processTemplate, localeValue);

            if (appDataObjPrimary!=null  && defaultContentData !=null) {
                   vcURL = appDataObjPrimary.getViewContentURL(processTemplate);
            }
            else if (appDataObjPrimary!=null)
                vcURL = appDataObjPrimary.getViewContentURL(processTemplate);
            else if (defaultContentData !=null)
                vcURL = defaultContentData.getViewContentURL(processTemplate);
            else
                vcURL = null;

            return vcURL;
    }//getOverViewContentURL()


    // HELPER METHODS


    private QueryResult getProcessTemplates(WTContainerRef container, boolean enabledOnly)
        throws WTException
    {
      // Calls the three-argument form without overriding filterable visibility.
      return getProcessTemplates(container, enabledOnly, false);
    }

    private String getCurrentUserCabinet() throws WTException{
        WTPrincipal p = SessionHelper.manager.getPrincipal();
        // Resolves the session principal's personal cabinet and returns only its name.
        String name = FolderHelper.service.getPersonalCabinet(p).getName();
        return name;
    }


    /**
     * A template is treated as not valid when the caller can read its cabinet and that cabinet's
     * name matches the caller's personal cabinet name. The comparison is by name, not by object.
     */
    private boolean isValidTemplate(WfProcessTemplate template) throws WTException
    {
      // Templates in the current user's readable personal cabinet are not valid
      if(AccessControlHelper.manager.hasAccess(template.getCabinetReference(),AccessPermission.READ)
         && template.getCabinetName().equals(getCurrentUserCabinet())){
        return false;
      }
      return true;
    }


    /**
     * The containerRef on templates represents the context.
     * A valid context for search/lookup may be Organization name, Site name,
     * and Product or AdminDomain name.Folders are not a valid context for
     * search/lookup.
     * The search will be constrained to have the context as its root by making use
     * of the context-folder hierarchy.
     * Thus a search in Organization context would search for matching all process
     * templates in that Organization.
     * When only enabled templates are requested, a template in the current
     * user's personal cabinet is replaced by the latest iteration of its master.
     * The result is sorted by name.
     */
    private QueryResult getProcessTemplates(
        WTContainerRef container, boolean enabledOnly, boolean overrideVisibility)
        throws WTException
    {
        // Looks up masters, optionally only enabled ones, in the context and its container
        // hierarchy, keeping every match instead of the first. It reduces them to their latest
        // iterations and, for enabled-only listings, replaces templates in the caller's personal
        // cabinet by getLatestIteration of their master. The list is sorted by name with the
        // default locale collator and returned as a new QueryResult.
        if( logger.isDebugEnabled() )
            logger.debug("=> getProcessTemplates: "+container);

        // Search spec for Master
        QuerySpec spec = new QuerySpec(WfProcessTemplateMaster.class);
        SearchCondition sc = null;
        if(enabledOnly)
        {
            // This condition form tests the boolean enabled attribute for true.
            sc = new SearchCondition(WfProcessTemplateMaster.class, "enabled", "TRUE");
            spec.appendWhere(sc, 0);
        }

        LookupSpec lookupSpec = new LookupSpec(spec, container);
        try {
          // The lookup is set to return every match in the hierarchy, and the visibility override
          // is passed through; a property veto is rethrown as WTException.
          lookupSpec.setFirstMatchOnly(false);
          lookupSpec.setOverrideFilterableVisibility(overrideVisibility);
        } catch (WTPropertyVetoException wtpe) {
          throw new WTException(wtpe);
        }
        QueryResult qr = WTContainerHelper.service.lookup(lookupSpec);

        //
        // Obtain the latest-iteration from each master.
        //
        Vector results = ((ObjectVector)ConfigHelper.service.
                          filteredIterationsOf(qr, new LatestConfigSpec()).getObjectVectorIfc()).getVector();

        Vector temp = new Vector();
        for(int i = 0 ; i < results.size(); i++){
          // Outside enabled-only listings every template is kept; inside them, only the templates
          // that isValidTemplate rejects are replaced, and they are dropped when
          // getLatestIteration gives null.
          if(isValidTemplate((WfProcessTemplate)results.elementAt(i))||!enabledOnly)
           temp.add(results.elementAt(i));
          else {
            WfProcessTemplate tmpl = getLatestIteration(
                (WfProcessTemplateMaster)((WfProcessTemplate)results.elementAt(i)).getMaster());
            if(tmpl!=null){
                temp.add(tmpl);
            }

           }
        }

        // Sort result on the basis of name.
        Collections.sort(temp,new Comparator() {
            public int compare(Object t1, Object t2)
            {
                String t1String =  ((WfProcessTemplate) t1).getName();
                String t2String =  ((WfProcessTemplate) t2).getName();
                // The collator is fetched on every comparison and uses the JVM default locale, so
                // the order follows that locale's rules instead of plain character codes.
                return Collator.getInstance().compare(t1String,t2String);
            }
        });



        if( logger.isDebugEnabled() )
            logger.debug("   getProcessTemplates - OUT: "+temp.size());

        return  new QueryResult(new ObjectVector(temp));

    }

    /**
     * This method populates the provided Vector with all of the template
     * objects contained in the specified WfContainerTemplate object,
     * descending into nested block templates instead of adding them.
     *
     * @param parent The parent template
     * @param v The Vector in which to store the result
     * @see WfProxyTemplate
     */
    protected void getAllStepTemplates(WfContainerTemplate parent, Vector v) throws WTException {
        // Depth-first: a nested block is not added itself, but its own steps are appended in its
        // place, recursively. The result is appended to the caller's vector, which may already
        // hold entries.
        if( logger.isDebugEnabled() )
            logger.debug("=> StandardWfDefinerService.getAllStepTemplates - IN "+parent.getName());

            QuerySpec spec = new QuerySpec(WfTemplateObject.class);
            SearchCondition sc = new SearchCondition(WfTemplateObject.class,
                "parentTemplate.key", "=", getId(parent));
            spec.appendWhere(sc, 0);

            Enumeration enum_obj = PersistenceHelper.manager.find(spec);

            WfTemplateObject obj;
            while( enum_obj.hasMoreElements() )
            {
                obj = (WfTemplateObject)enum_obj.nextElement();

                if( obj instanceof WfBlockTemplate )
                    getAllStepTemplates((WfBlockTemplate)obj, v);
                else
                    v.addElement(obj);
            }

        logger.debug("   getAllStepTemplates - OUT");
    }

    /**
     * Deletes the step's ProcessStepTemplateLink, clears the parent and link references, and saves
     * the step, which makes it acceptable to addStepTemplate again. A step without a link is
     * returned unchanged and unsaved.
     */
    private WfTemplateObject deleteProcessStepTemplateLink(WfTemplateObject step)
        throws WTException
    {
        ProcessStepTemplateLink link = (ProcessStepTemplateLink)
            getProcessStepTemplateLink(step);
        if( link==null )
            return step;

        PersistenceHelper.manager.delete(link);
        step.setParentTemplate(null);
        step.setParentLinkRef(null);
        return (WfTemplateObject)PersistenceHelper.manager.save(step);
    }

    /**
     * Validates that the process template hosting the given object allows
     * updates.
     *
     * @param object Object to be validated
     * @exception WTException The host object is specified and has a status
     * which does not allow updates to occur.
     */
    private void checkWfObject(Persistable object) throws WTException
    {
        // Finds the container that holds the object: for an expression, the parent of the template
        // it belongs to; for a link or a node, its own parent. An unparented object, or a block
        // with no parent process, passes. Otherwise the root process template vetoes the change
        // when it is unsaved, checked in and not owned by the principal, when it is checked out,
        // or when open processes use it.
        if( logger.isDebugEnabled() )
            logger.debug("=> checkWfObject - IN: "+object.getClass().getName() +
                ", id = "+getId(object).getId());

        WfContainerTemplateReference parent = null;
        if( object instanceof WfExpression )
        {
            WfExpression expr = (WfExpression)object;
            WfNodeTemplate template = (WfNodeTemplate)expr.getTemplateRef().getObject();
            parent = template.getParentTemplate();
        }
        else if( object instanceof NodeTemplateLink )
            parent = ((NodeTemplateLink)object).getParentTemplate();
        else
            parent = ((WfNodeTemplate)object).getParentTemplate();

        if( parent!=null )
        {
            WfContainerTemplate container = (WfContainerTemplate)parent.getObject();
            // root container is either a process template or a block template
            WfProcessTemplate rootProcessTemplate = null;

            if(container instanceof WfProcessTemplate)
               rootProcessTemplate = (WfProcessTemplate)container;
            else // look for process template
            {
              WfBlockTemplate wbt = (WfBlockTemplate)container;
              rootProcessTemplate = wbt.getParentProcess();
              if (rootProcessTemplate == null) // object taken out of context
                return;
            }

            if( logger.isDebugEnabled() )
                logger.debug(" checkWfObject, object nested: parent = " +
                             rootProcessTemplate.getIdentity());

            // The three vetoes are tested in order and the first that applies throws; the in-use
            // test runs a query only when the two state checks pass.
            if (!PersistenceHelper.isPersistent(rootProcessTemplate) &&
                   rootProcessTemplate.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_IN) &&
                   !OwnershipHelper.isOwnedBy(rootProcessTemplate, SessionHelper.manager.getPrincipal())) {

                logger.debug("   case 1: equals to CHECKED_IN and not owned by " +
                             "principal");
                throw new WorkInProgressException(wipResource.class.getName(),"5", null);
            }
            else if( rootProcessTemplate.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_OUT) )
            {
                logger.debug("   case 2: equals to CHECKED_OUT");
                throw new WorkInProgressException(wipResource.class.getName(),"5", null);
            }
            else if(isTemplateInUse(WfProcessTemplateReference.newWfProcessTemplateReference(rootProcessTemplate)))
            {
              logger.debug("   case 3: host template in use");
              Object[] args = { ((WfProcessTemplate)parent.getObject()).getName() };
              throw new WfException(RESOURCE, "27", args);
            }

        }

        logger.debug("   checkWfObject - OUT");
    }

  /**
     * Currently performs no checks.
    **/
    private void checkFolder(WfProcessTemplate template) throws WTException
    {

    }


    /**
     * Refuses to disable a master while an enabled template still uses it. It checks proxies bound
     * to the master, the parent template of each iteration, and proxies bound to each iteration,
     * and throws WfException naming the first enabled user found.
     */
    private void checkDisable(WfProcessTemplateMaster master) throws WTException
    {
        WfProcessTemplate parentTemplate = null;
        WfProcessTemplate proxiedTemplate = null;
        WfProcessTemplate current = null;

        for(Enumeration enum_obj = PersistenceHelper.manager.navigate(
            master, "proxy", ProxyProcessDefinitionLink.class); enum_obj.hasMoreElements(); )
        {
            proxiedTemplate = (WfProcessTemplate)((WfProxyTemplate)
                enum_obj.nextElement()).getParentTemplate().getObject();

            if( proxiedTemplate.isEnabled() )
            {
                Object[] args = { proxiedTemplate.getName() };
                throw new WfException(RESOURCE, "42", args);
            }
        }

        // With a null ConfigSpec, the iterations of the master are passed through
        // filteredIterationsOf without a configuration filter applied here.
        for(Enumeration enum_obj = ConfigHelper.service.filteredIterationsOf(
            master, (ConfigSpec)null); enum_obj.hasMoreElements(); )
        {
            current = (WfProcessTemplate)enum_obj.nextElement();

            if( current.getParentTemplate()!=null )
            {
                parentTemplate = (WfProcessTemplate)current.getParentTemplate().getObject();
                if( parentTemplate.isEnabled() )
                {
                    Object[] args = { parentTemplate.getName() };
                    throw new WfException(RESOURCE, "42", args);
                }
            }

            for(Enumeration en = PersistenceHelper.manager.navigate(current, "proxy",
                ProxyProcessDefinitionLink.class); en.hasMoreElements(); )
            {
                proxiedTemplate = (WfProcessTemplate)((WfProxyTemplate)en.nextElement()).
                    getParentTemplate().getObject();

                if( proxiedTemplate.isEnabled() )
                {
                    Object[] args = { proxiedTemplate.getName() };
                    throw new WfException(RESOURCE, "42", args);
                }
            }
        }
    }

    /**
     * Copy the expressions from one template to another.  The old is needed
     * to find expressions, and the new is needed because expressions are only
     * created under the context of their parent template.
     *
     * @param source Template object from which expressions will be copied
     * @param target New version of the object of which to contain the copies
     */
    private void copyTemplateExpressions(
        WfNodeTemplate source, WfNodeTemplate target) throws WTException
    {
        // Each expression is copied bound to the target and saved. Inserting a WfExpression
        // triggers the PRE_INSERT listener, which lets the save through only for workflow or
        // organization administrators or when a checkout or WF_IX marker is set in the method
        // context.
        WfExpression expr;
        for(Enumeration enum_obj = getAllExpressions(source);
            enum_obj.hasMoreElements(); )
        {
            expr = ((WfExpression)enum_obj.nextElement()).copy(target);
            PersistenceHelper.manager.save(expr);
        }
    }

    /**
     * This method deletes all steps/nodes in the indicated process or block
     * template which are contained in the specified container and all of its
     * nested block templates.  This includes activity, parallel/serial
     * block, and connector templates, and applicable links.  This is called
     * from the preDelete event on an object to prevent dangling structure.
     *
     * @param container Structured container template (process or block)
     */
    private void deleteContainedObjects(WfContainerTemplate container) throws WTException
    {
        // Removes everything inside the container in order: links first, then connectors, then
        // steps, recursing into nested containers before removing them. Links go first so that
        // none is left pointing at a removed node. It runs in its own transaction, nested in the
        // caller's when there is one.
        if( logger.isDebugEnabled() )
          logger.debug("=> StandardWfDefinerService.deleteContainedObjects - IN: "+container.getName());

      Transaction trx = new Transaction();
      try {
        trx.start();
        Enumeration enum_obj;
        boolean debugLog;

        // Delete Node Links (first priority)
        enum_obj = getLinkTemplates(container);
        debugLog = logger.isDebugEnabled();
        for( ; enum_obj.hasMoreElements(); )
        {
            NodeTemplateLink link = (NodeTemplateLink)enum_obj.nextElement();
            if(debugLog)
              logger.debug("... deleting link "+ getId(link).getId());

            PersistenceServerHelper.manager.remove(link);
        }

        // Delete Node Connectors
        enum_obj = getConnectorTemplates(container);
        debugLog = logger.isDebugEnabled();
        for( ; enum_obj.hasMoreElements(); )
        {
            WfConnectorTemplate connector = (WfConnectorTemplate)enum_obj.nextElement();
            if (debugLog)
              logger.debug("... deleting connector "+ getId(connector).getId());

            PersistenceServerHelper.manager.remove(connector);
        }

        // Delete Contained Activities in Hierarchy
        enum_obj = getStepTemplates(container, null);
        debugLog = logger.isDebugEnabled();
        for( ; enum_obj.hasMoreElements(); )
        {
            WfTemplateObject templateObj = (WfTemplateObject)enum_obj.nextElement();
            if (debugLog)
            {
              logger.debug("... deleting activity "+ getId(templateObj).getId());
            }

            // Recursive call
            if( templateObj instanceof WfContainerTemplate )
                deleteContainedObjects((WfContainerTemplate)templateObj);
            // A nested container is emptied by the recursive call before it is removed itself.
            PersistenceServerHelper.manager.remove(templateObj);
        }
        trx.commit();
        trx = null;
      } finally {
        if (trx != null)
          trx.rollback();
      }

        logger.debug("   deleteContainedObjects - OUT");
    }

    /**
     * Remove all of the expressions attached to a node.  Called from the
     * preDelete event for template objects.
     */
    private void deleteExpressions(WfTemplateObject node) throws WTException
    {
      // Deletes every expression bound to the node, in one transaction, before the node itself
      // goes.
      Transaction trx = new Transaction();
      try {
        trx.start();
        for(Enumeration enum_obj = getAllExpressions(node);
            enum_obj.hasMoreElements(); )
        {
            PersistenceHelper.manager.delete(
                (Persistable)enum_obj.nextElement());
        }
        trx.commit();
        trx = null;
      } finally {
        if (trx != null)
          trx.rollback();
      }
    }

    /**
     * Duplicates a container template according to the context provided.
     * This is a helper method for WfDefinerService.copyTemplateObject that
     * copies the steps, connectors and links of the original into the copy.
     *
     * @see WfDefinerService#copyTemplateObject
     */
    private WfContainerTemplate copyContainerTemplate(
        WfContainerTemplate original, WfContainerTemplate copy)
        throws WTException
    {
        // Saves the copy first, then copies each step through copyTemplateObject and attaches it
        // with addStepTemplate, carrying the variable maps over. It copies each connector with its
        // expressions, then recreates each link between the new counterparts. oldToNew maps an old
        // node's identifier to its copy; every link endpoint must be a step or connector of the
        // original for that lookup to succeed.
        WfContainerTemplate newContainer;
        WfTemplateObject newObj;
        // This is used so that attributes on the links are kept.  The linking
        // to the new parent must occur only after the parent is saved.
        Hashtable oldToNew;

        // Begin copying the template structures (create a copy of the process)
        Transaction trx = new Transaction();
        try {
          trx.start();
          // Process template copies are saved through saveProcessTemplate in
          // the copy's container; other containers are saved directly.

          WTContainerRef containerRef = copy.getContainerReference();
          // Process copies are saved through saveProcessTemplate in the copy's own container,
          // which gives a new copy its folder and domain; other containers are saved directly.
          newContainer = ((copy instanceof WfProcessTemplate) ?
            saveProcessTemplate((WfProcessTemplate)copy, containerRef) :
            (WfContainerTemplate)PersistenceHelper.manager.save(copy));

          oldToNew = new Hashtable();

          // Create copies of the step templates contained within the original
          // template and copy their expressions to the new copies.
          for(Enumeration templateEnum = getStepTemplates(original, null);
              templateEnum.hasMoreElements(); )
          {
              WfTemplateObject oldObj = (WfTemplateObject)templateEnum.nextElement();
              ProcessStepTemplateLink oldLink =
                getProcessStepTemplateLink(oldObj);
              ProcessStepTemplateLink newLink = null;
              // A nested process template gets a null name, so copyTemplateObject names it with
              // the localized copy prefix plus its original name.
              if (oldObj instanceof WfProcessTemplate) {
                // Nested process templates are copied with the default copy name.
                newObj = copyTemplateObject(oldObj, null, containerRef);
              }
              else {
                newObj = copyTemplateObject(oldObj, oldObj.getName(), containerRef);
              }
              // addStepTemplate requires the fresh copy to have no parent; after it, the copy's
              // step link exists and takes the original link's variable maps.
              newObj = addStepTemplate(newContainer, newObj);
              newLink = getProcessStepTemplateLink(newObj);
              newLink.setInputVariableMap(oldLink.getInputVariableMap());
              newLink.setOutputVariableMap(oldLink.getOutputVariableMap());
              PersistenceHelper.manager.save(newLink);

              oldToNew.put(getId(oldObj), newObj);
          }

          // Create connector copies and copy their routers/expressions
          for(Enumeration enum_obj = getConnectorTemplates(original);
              enum_obj.hasMoreElements(); )
          {
              WfConnectorTemplate oldConnector =
                  (WfConnectorTemplate)enum_obj.nextElement();
              // Connectors are copied directly into the new container rather than through
              // copyTemplateObject, so their expressions are copied separately right after.
              WfConnectorTemplate newConnector =
                  oldConnector.copy(newContainer);
              newConnector = (WfConnectorTemplate)PersistenceHelper.
                  manager.save(newConnector);

              oldToNew.put(getId(oldConnector), newConnector);
              copyTemplateExpressions(oldConnector, newConnector);
          }

          // Create copies of the existing links
          WfNodeTemplate oldFrom, oldTo, newFrom, newTo;
          NodeTemplateLink oldLink, newLink;
          for(Enumeration enum_obj = getLinkTemplates(original);
          enum_obj.hasMoreElements(); )
          {
              oldLink = (NodeTemplateLink)enum_obj.nextElement();

              oldFrom = oldLink.getSource();
              oldTo = oldLink.getDestination();

              newFrom = (WfNodeTemplate)oldToNew.get(getId(oldFrom));
              newTo = (WfNodeTemplate)oldToNew.get(getId(oldTo));

              // The old link is copied between the mapped endpoints so that its attributes are
              // kept, and it is filed under the new source node's parent, which is the new
              // container.
              newLink = oldLink.copy(newFrom, newTo);
              // Set the new parent template reference from the source node
              newLink.setParentTemplate(newFrom.getParentTemplate());
              PersistenceHelper.manager.save(newLink);
          }

            trx.commit();
            trx = null;
        } finally {
          if (trx != null)
            trx.rollback();
        } 

        return newContainer;
    }

    /**
     * Builds debug text: a template object's name with (PROCESS) or (ACTIVITY), or the display of
     * a connector's function when its type is DEFAULT and of its type otherwise. A null node gives
     * the text node is null.
     */
    private String nodeToString(WfNodeTemplate node)
    {
        if( node==null )
            return "node is null";

        StringBuffer buf = new StringBuffer();
        if( node instanceof WfTemplateObject )
        {
            buf.append(((WfTemplateObject)node).getName());
            if( node instanceof WfProcessTemplate )
                buf.append(" (PROCESS)");
            else
                buf.append(" (ACTIVITY)");
        }
        else
        {
            WfConnectorType type = ((WfConnectorTemplate)node).getConnectorType();
            if( type.equals(WfConnectorType.DEFAULT) )
                buf.append(((WfConnectorTemplate)node).getConnectorFunction().getDisplay());
            else
                buf.append(type.getDisplay());
        }

        return buf.toString();
    }

    private void showTemplateVector(Vector v)
    {
        // Each name and separator is a separate info call, so each becomes its own log entry.
        logger.info("[");
        for(int i=0; i<v.size(); i++)
        {
            logger.info(((WfProcessTemplate)v.elementAt(i)).getName());
            if( i<(v.size()-1) )
                logger.info(", ");
        }
        logger.info("]");
    }

    private String linkToString(NodeTemplateLink link)
    {
        // Debug text in the form source => destination, built with nodeToString.
        return nodeToString(link.getSource())+" => "+nodeToString(link.getDestination());
    }

    /**
     * Set the event/action pair for the given link, clearing all previous
     * pairings.  This is not addEventActionPair.
     *
     * @param link Link to be updated
     * @param event Event to be mapped to the action
     * @param action Action to be mapped to the event
     */
    private void setLinkPair(NodeTemplateLink link, Object event, Object action)
        throws WTException
    {
        // Removes every mapped event before adding the single new pair, so the link ends with
        // exactly that pair, and then saves it. Null event or action values are passed through
        // unchanged.
        Enumeration eaEnum = link.getMappedEvents();
        for( ; eaEnum.hasMoreElements(); )
            link.removeEventActionPair(eaEnum.nextElement());

        link.addEventActionPair(event, action);
        PersistenceHelper.manager.save(link);
    }

    /**
     * This method returns the destinations of all links leaving the
     * specified node.
     *
     * @param node Node whose successors are to be calculated
     * @return Set of all direct successor objects
     */
    private Enumeration getValidSuccessors(WfNodeTemplate node) throws WTException
    {
        // Returns the destination of each outgoing link in navigation order; parallel links to one
        // node give that node more than once.
        EnumeratorVector result = new EnumeratorVector();
        Enumeration enum_obj = PersistenceHelper.manager.navigate(node,
            "destination", NodeTemplateLink.class, false);
        for( ; enum_obj.hasMoreElements(); )
            result.addElement(((NodeTemplateLink)
                enum_obj.nextElement()).getDestination());

        return result;
    }

    /**
     * Method to register for events that should be handled on the server when
     * events occurring in the PersistenceManager meet a certain criteria.
     *
     * @exception ManagerException Error requesting these events be dispatched
     * @see #deleteContainedObjects
     */
    private void registerAsListener() throws ManagerException
    {

        // Domain Change
        this.getManagerService().addEventListener( new ServiceEventListenerAdapter (getConceptualClassname()) {
            // After a domain change, process templates go to checkFolder, which does nothing, and
            // every container template passes its new domain on to its direct steps through
            // updateNodeObjectsDomain.
            public void notifyVetoableEvent(Object pmEvent)
            throws WTException {
                AdministrativeDomainManagerEvent event = (AdministrativeDomainManagerEvent)pmEvent;
                Object target = event.getEventTarget();

                if (target instanceof WfProcessTemplate){
                    checkFolder((WfProcessTemplate)target);
                }
                if (target instanceof WfContainerTemplate){
                    updateNodeObjectsDomain((WfContainerTemplate)target);
                }
            }

        }, AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));

    // POST_STORE on WfNode
    this.getManagerService().addEventListener( new ServiceEventListenerAdapter (getConceptualClassname()) {
            // After any node, expression or link is stored, checkWfObject runs so that the store
            // is vetoed when its host process is checked out or in use. The event is cast to
            // KeyedEvent without a type check.
            public void notifyVetoableEvent(Object object)
            throws WTException {
              KeyedEvent keyedEvent = (KeyedEvent)object;
              if(logger.isDebugEnabled())
                logger.debug("Event: " + keyedEvent);

              Object target = keyedEvent.getEventTarget();

              if( (target instanceof WfNodeTemplate) ||
                  (target instanceof WfExpression) ||
                  (target instanceof NodeTemplateLink)){
                  checkWfObject((Persistable)target);
              }

              if (target instanceof WfProcessTemplate){
                  checkFolder((WfProcessTemplate)target);
              }
            }

        }, PersistenceManagerEvent.generateEventKey("POST_STORE"));

        // PRE_MODIFY on definitions
        this.getManagerService().addEventListener( new ServiceEventListenerAdapter (getConceptualClassname()) {
            // Non-keyed events are ignored. A modify of a node, expression or link gets the same
            // host-process check as a store.
            public void notifyVetoableEvent(Object object)
            throws WTException {
              if (!(object instanceof KeyedEvent))
                return; // simply exit from method if this is not keyedEvent

              KeyedEvent keyedEvent = (KeyedEvent)object;

              if(logger.isDebugEnabled())
                logger.debug("Event: " + keyedEvent);

              Object target = keyedEvent.getEventTarget();

              if( (target instanceof WfNodeTemplate) ||
                  (target instanceof WfExpression) ||
                  (target instanceof NodeTemplateLink)){
                  checkWfObject((Persistable)target);
              }
            }

        }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        // PRE_DELETE on definitions (exception:  if dependee, then error)
        this.getManagerService().addEventListener( new ServiceEventListenerAdapter (getConceptualClassname()) {
            // Checks come before cascading deletes. A process template used by open processes, or
            // one that isSafeToDelete rejects, is refused first. Then nodes, expressions and links
            // get checkWfObject, template objects lose their expressions, and process templates
            // and parentless blocks lose their contents. A Team still used by an activity is
            // refused unless it equals the setIgnoreDelete object.
            public void notifyVetoableEvent(Object object)
            throws WTException {
              if (!(object instanceof KeyedEvent))
                return;

              KeyedEvent keyedEvent = (KeyedEvent)object;

              if(logger.isDebugEnabled())
                logger.debug("=> StandardWfDefinerService.notifyVetoableEvent: " + keyedEvent);

              Object target = keyedEvent.getEventTarget();

              if (target instanceof WfProcessTemplate) {
                  WfProcessTemplate wfprocesstemplate = (WfProcessTemplate)target;
                  ObjectReference objectreference = ObjectReference.newObjectReference(wfprocesstemplate);

                  if(isTemplateInUse(objectreference))
                  {
                    Object[] args = { wfprocesstemplate.getName() };
                    throw new WfException(RESOURCE, "27", args);
                  }

                  if(!isSafeToDelete((WfProcessTemplate)target))
                  {
                    Object[] args = { wfprocesstemplate.getName() };
                    throw new WfException(RESOURCE, "46", args);
                  }

              }

              if( (target instanceof WfNodeTemplate) ||
                  (target instanceof WfExpression) ||
                  (target instanceof NodeTemplateLink))

                  checkWfObject((Persistable)target);

              if (target instanceof WfTemplateObject)
                  deleteExpressions((WfTemplateObject)target);

              if (target instanceof WfProcessTemplate)
                  deleteContainedObjects((WfProcessTemplate)target);

              // A block outside of any process takes its contents with it
              if( (target instanceof WfBlockTemplate) &&
                  (((WfBlockTemplate)target).getParentProcess()==null) )
                  deleteContainedObjects((WfBlockTemplate)target);

              if(target instanceof Team)
              { //begin deletion condition
                // The object stored by setIgnoreDelete in the current method context turns off the
                // usage check for that one team.
                if(target.equals(getIgnoreDelete()))
                {
                  return;
                } //end deletion condition.
                else
                {
                  // Only whether at least one use exists matters, so whereUsed stops at the first
                  // match.
                  int count = whereUsed(TeamReference.newTeamReference((Team)target), true).size();
                  if(count > 0)
                  {
                    Object[] args = { IdentityFactory.getDisplayIdentifier(target) };
                    throw new WTException(RESOURCE, "1013", args);
                  }
                }
              } //end target instance of team condition.

              if(logger.isDebugEnabled())
                logger.debug("   notifyVetoableEvent - OUT: no exception");
            }

        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        // PRE_CHECKIN on definitions
        this.getManagerService().addEventListener( new ServiceEventListenerAdapter (getConceptualClassname()) {
            public void notifyVetoableEvent(Object object)
            throws WTException {
              if (!(object instanceof KeyedEvent))
                return; // simply exit from method if this is not keyedEvent

              KeyedEvent keyedEvent = (KeyedEvent)object;

              if(logger.isDebugEnabled())
                logger.debug("Event: " + keyedEvent);

              // The event is cast without a type check. A working copy of a process template that
              // open processes still use cannot be checked in.
              WorkInProgressServiceEvent wipEvent = (WorkInProgressServiceEvent)keyedEvent;
              Workable oworkable = wipEvent.getOriginalCopy();
              Workable nworkable = wipEvent.getWorkingCopy();

              if( (nworkable instanceof WfProcessTemplate) &&
                   isTemplateInUse(ObjectReference.newObjectReference(nworkable)) ){
                  Object[] args = { ((WfProcessTemplate)nworkable).getName() };
                  throw new WfException(RESOURCE, "27", args);
              }
            }

        }, WorkInProgressServiceEvent.generateEventKey("PRE_CHECKIN"));

        // POST_CHECKOUT on process templates (copy link info only)
        this.getManagerService().addEventListener( new ServiceEventListenerAdapter(getConceptualClassname())
        {
          // After a process template is checked out, the original's steps, connectors, links and
          // its own expressions are copied into the working copy, and its master's cache entry is
          // evicted so getLatestIteration sees the new iteration.
          public void notifyVetoableEvent(Object obj) throws WTException
          {
            if (!(obj instanceof KeyedEvent))
              return;

            KeyedEvent keyedEvent = (KeyedEvent)obj;
            if(logger.isDebugEnabled())
              logger.debug("Event: " + keyedEvent);

            WorkInProgressServiceEvent workinprogressservicevent = (WorkInProgressServiceEvent)keyedEvent;
            Workable oworkable = workinprogressservicevent.getOriginalCopy();
            Workable nworkable = workinprogressservicevent.getWorkingCopy();

            if ( ( nworkable instanceof WfProcessTemplate ) )
            {
              if(logger.isDebugEnabled())
                logger.debug("   DEF: post checkout, copy process templates: \n" +
                     "     original = "+ getId(oworkable).getId() +
                     "     working  = " + getId(nworkable).getId());

              // Put marker in the method context to indicate that the following
              // save is part of the process of checking out a process template
              MethodContext methodctx = MethodContext.getContext();
              try {
                // The marker lets the expression inserts made during this copy pass the PRE_INSERT
                // check for non-administrators. The PRE_INSERT listener only tests that it is
                // present, and the finally block removes it even if the copy fails.
                methodctx.put("InProcessTemplateCheckout", "true");
                copyContainerTemplate((WfProcessTemplate)oworkable, (WfProcessTemplate)nworkable);
                copyTemplateExpressions((WfProcessTemplate)oworkable, (WfProcessTemplate)nworkable);
              } finally {
                methodctx.remove("InProcessTemplateCheckout");
              } //finally
            } //if
            // Drop the cached iterations for this template's master.
            if ( nworkable instanceof WfProcessTemplate)
            {
                if(logger.isDebugEnabled())
                    logger.debug("WfProcessTemplateCache:  Removing "+
                             ((WfProcessTemplate)nworkable).getName());
                 // Entries are keyed by the master's identifier, so removing it makes the next
                 // getLatestIteration call query all iterations again.
                 getWfProcessTemplateCache().remove(getId(((WfProcessTemplate)nworkable).getMaster()));
            }

          }
        }, WorkInProgressServiceEvent.generateEventKey("POST_CHECKOUT"));

        this.getManagerService().addEventListener( new ServiceEventListenerAdapter(getConceptualClassname())
        {
          public void notifyVetoableEvent(Object obj) throws WTException
          {
            // After checkin, the master's cache entry is dropped. The event is cast to
            // WorkInProgressServiceEvent without a type check.
            WorkInProgressServiceEvent workinprogressservicevent = (WorkInProgressServiceEvent)obj;
            Workable oworkable = workinprogressservicevent.getOriginalCopy();
            Workable nworkable = workinprogressservicevent.getWorkingCopy();

            if ( nworkable instanceof WfProcessTemplate)
            {
                if(logger.isDebugEnabled())
                    logger.debug("WfProcessTemplateCache:  Removing "+
                             ((WfProcessTemplate)nworkable).getName());
                 getWfProcessTemplateCache().remove(getId(((WfProcessTemplate)nworkable).getMaster()));
            }
          }
        }, WorkInProgressServiceEvent.generateEventKey("POST_CHECKIN"));


      this.getManagerService().addEventListener( new ServiceEventListenerAdapter(getConceptualClassname()) {
	public void notifyVetoableEvent(Object object) throws WTException {
	  // For a deleted master, getLatestIteration supplies an iteration whose master identifier
	  // keys the eviction; that lookup can refill the entry, which the remove that follows clears.
	  // A deleted iteration evicts its master's entry directly.
	  PersistenceManagerEvent event = (PersistenceManagerEvent)object;
	  Persistable target = (Persistable)event.getTarget();
	  if(target instanceof WfProcessTemplateMaster){
                target =getLatestIteration(
                                     (WfProcessTemplateMaster)target);
	  }
          if(target instanceof WfProcessTemplate){
             if(logger.isDebugEnabled())
                logger.debug("WfProcessTemplateCache:  Removing "+
                             ((WfProcessTemplate)target).getName());
              getWfProcessTemplateCache().remove(getId(((WfProcessTemplate)target).getMaster()));
          }
	}
      }, PersistenceManagerEvent.generateEventKey("POST_DELETE"));


      this.getManagerService().addEventListener( new ServiceEventListenerAdapter(getConceptualClassname()) {
	public void notifyVetoableEvent(Object object) throws WTException {
	  // Same eviction as for deletes, run after any modify of a master or a process template.
	  PersistenceManagerEvent event = (PersistenceManagerEvent)object;
	  Persistable target = (Persistable)event.getTarget();
	  if(target instanceof WfProcessTemplateMaster){
                target = getLatestIteration(
                                     (WfProcessTemplateMaster)target);
	  }
          if(target instanceof WfProcessTemplate){
             if(logger.isDebugEnabled())
                logger.debug("WfProcessTemplateCache:  Removing "+
                             ((WfProcessTemplate)target).getName());
              getWfProcessTemplateCache().remove(getId(((WfProcessTemplate)target).getMaster()));
          }
	}
      }, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));

      this.getManagerService().addEventListener( new ServiceEventListenerAdapter(getConceptualClassname()) {
	public void notifyVetoableEvent(Object object) throws WTException {
	  // Adding a new iteration changes what getLatestIteration should pick, so the master's cached
	  // list is dropped.
	  VersionControlServiceEvent event = (VersionControlServiceEvent)object;
	  Iterated ts = event.getIteration();

          if(ts instanceof WfProcessTemplate){
             if(logger.isDebugEnabled())
                logger.debug("WfProcessTemplateCache:  Removing "+
                             ((WfProcessTemplate)ts).getName());
              getWfProcessTemplateCache().remove(getId(((WfProcessTemplate)ts).getMaster()));
          }
	}
      }, VersionControlServiceEvent.generateEventKey("POST_INSERT_ITERATION"));

    // PRE_INSERT on Templates
    this.getManagerService().addEventListener( new ServiceEventListenerAdapter (getConceptualClassname()) {
        // Inserting a WfExpression is allowed for workflow admin group members and organization
        // administrators, during a template checkout copy, or when WF_IX is present in the method
        // context. Other callers get NotAuthorizedException with a localized message.
        public void notifyVetoableEvent(Object pmEvent) throws WTException {
                PersistenceManagerEvent event = (PersistenceManagerEvent)pmEvent;
                Object target = event.getTarget();
                if (target instanceof WfExpression ) {
                    MethodContext mc = MethodContext.getContext();
                    String inProcessTemplateCheckout = (String)mc.get("InProcessTemplateCheckout");
                    String isWfAdmin = (String)mc.get("WF_IX");
                    WTPrincipal principal = SessionHelper.manager.getPrincipal();
                    boolean isAuthorized = Util.isMemberOfWfAdminGrp() ||
                        Util.isOrgAdmin(principal);
                    if (inProcessTemplateCheckout == null && !isAuthorized && isWfAdmin==null) {
                        String msg = WTMessage.getLocalizedMessage(
                            "wt.access.accessResource", "19", null, SessionHelper.getLocale() );
                        throw new NotAuthorizedException(msg);
                    }
                }
            }
    }, PersistenceManagerEvent.generateEventKey("PRE_INSERT"));

    this.getManagerService().addEventListener( new ServiceEventListenerAdapter (getConceptualClassname()) {
        // Updates of a WfExpression have no marker bypass: only workflow admin group members or
        // organization administrators may make them.
        public void notifyVetoableEvent(Object pmEvent) throws WTException {
                PersistenceManagerEvent event = (PersistenceManagerEvent)pmEvent;
                Object target = event.getTarget();
                if (target instanceof WfExpression ) {
                    WTPrincipal principal = SessionHelper.manager.getPrincipal();
                    boolean isAuthorized = Util.isMemberOfWfAdminGrp() ||
                        Util.isOrgAdmin(principal);
                    if (!isAuthorized) {
                        String msg = WTMessage.getLocalizedMessage(
                            "wt.access.accessResource", "19", null, SessionHelper.getLocale() );
                        throw new NotAuthorizedException(msg);
                    }
                }
            }
    }, PersistenceManagerEvent.generateEventKey("UPDATE"));

    }

  protected QueryResult getCurrentDirectlyUsedBy(WfProcessTemplate template)
    throws WTException
  {
    if( logger.isDebugEnabled() )
      logger.debug("=> StandardWfDefinerService.getCurrentDirectlyUsedBy - IN: "+template.getName());

    // Proxy templates that point at this specific iteration, found through the proxy role of
    // ProxyProcessDefinitionLink.
    return PersistenceHelper.manager.navigate(
      template, "proxy", ProxyProcessDefinitionLink.class);
  }


  protected QueryResult getLatestDirectlyUsedBy(WfProcessTemplate template)
    throws WTException
  {

    if( logger.isDebugEnabled() )
      logger.debug("=> StandardWfDefinerService.getLatestDirectlyUsedBy - IN: "+template.getName());

    WfProcessTemplateMaster master = (WfProcessTemplateMaster)template.getMaster();

    // Proxy templates bound to the template's master instead of a particular iteration.
    return PersistenceHelper.manager.navigate(
        master, "proxy", ProxyProcessDefinitionLink.class);
  }

  /**
   * A template is not safe to delete when a proxy is bound to this iteration, or when it has no
   * predecessor and a proxy is bound to its master. Example: a master used by one proxy with a
   * single iteration gives false, while a second iteration with no proxy of its own gives true.
   */
  public boolean isSafeToDelete(WfProcessTemplate template)
        throws WTException
    {
        if(logger.isDebugEnabled())
           logger.debug("=> StandardWfDefinerService.isSafeToDelete - IN: "+template.getName());

        // is the template being queried currently used by any proxy templates?
        Enumeration currentlyUsed = getCurrentDirectlyUsedBy(template);

        // if yes, then safeToDelete is false
        if( currentlyUsed.hasMoreElements() )
        {
            logger.debug("   isSafeToDelete - OUT: false (currently used)");
            return false;
        }

        // the only iteration is also used through its master
        if( !VersionControlHelper.hasPredecessor(template)
            && getLatestDirectlyUsedBy(template).hasMoreElements() )
        {
            logger.debug("   isSafeToDelete - OUT: false (last and latest)");
            return false;
        }

        logger.debug("   isSafeToDelete - OUT: true");
        return true;
    }

    /**
     * Get the parent process template associated with the specified
     * activity template.  If the parent is a block template, a reference to
     * the process containing the block is returned.
     *
     * @param template Template whose parent reference should be dereferenced
     * @return Reference to the parent process template
     */
    protected WfContainerTemplateReference getParentProcessTemplate(WfTemplateObject template)
        throws WTException
    {
        // A missing parent, or a reference without a key, gives null. A process parent is returned
        // as is; a block parent is replaced by a new reference to the block's process, which
        // covers one level of block.
        WfContainerTemplateReference parentRef = template.getParentTemplate();
        if( parentRef==null || parentRef.getKey()==null )
            return null;

        WfContainerTemplate parent = (WfContainerTemplate)parentRef.getObject();

        // If it's a process, then just return the reference (safe)
        if( parent instanceof WfProcessTemplate )
            return parentRef;

        // Otherwise reference the process that contains the block
        return WfContainerTemplateReference.newWfContainerTemplateReference(
            (WfProcessTemplate)((WfBlockTemplate)parent).getParentProcess());
    }



 /**
  * The cache is built on first call; a RemoteException from its constructor is rethrown as
  * MethodServerException.
  */
 protected WfProcessTemplateCache getWfProcessTemplateCache(){

    if( wfProcessTemplateCache ==null)
       try {
         wfProcessTemplateCache=new WfProcessTemplateCache();
       } catch(RemoteException e){
           throw new MethodServerException("Unable to create WfProcessTemplateCache",e);
       }

    return wfProcessTemplateCache;

   }


    // HELPER METHODS

    private Object getIgnoreDelete()
    {
        // Reads the object that setIgnoreDelete stored in the current method context, or null when
        // none was stored.
        return MethodContext.getContext().get(IGNORE_DELETE_KEY);
    }

    private ObjectIdentifier getId(Object persistable)
    {
        // Null gives null. Any other argument is cast to Persistable, so passing a non-persistable
        // object raises ClassCastException.
        if( persistable==null )
            return null;

        return PersistenceHelper.getObjectIdentifier((Persistable)persistable);
    }

    /**
     * Passes the container's domain to each direct step returned by getStepTemplates through the
     * administrative domain manager; the returned objects are not used further.
     */
    private void updateNodeObjectsDomain(WfContainerTemplate template) throws WTException{

        WfTemplateObject dupObjOld = null;
        WfTemplateObject dupObjNew = null;
        // Propagate the template's domain to its nodes.
        AdminDomainRef adRef = null;

        Enumeration nodes = getStepTemplates(template, null);
        adRef = template.getDomainRef();
        while(nodes.hasMoreElements()) {
            dupObjOld = (WfTemplateObject) nodes.nextElement();
            dupObjNew = (WfTemplateObject) AdministrativeDomainHelper.manager.changeAdministrativeDomain(dupObjOld,adRef);
        }
    }

    /**
     * Every call prints a line to standard output and returns the exchange container reference,
     * which the overloads without a context use.
     */
    private static WTContainerRef getDefaultContainer() throws WTException
    {
      System.out.println("In StandardWfDefinerService.getDefaultContainer for getExchangeRef");
      return WTContainerHelper.service.getExchangeRef();
    }

  /*
   * Collects the roles of the assigned activities in all blocks nested
   * (at any depth) inside the given block.
   */

  private Vector getAllInnerBlocksActivities(WfBlockTemplate parent, Vector retActiv)
    throws WTException
  {

      // Finds the blocks whose parent is the given block, appends the distinct roles of their
      // assigned activities to retActiv, and recurses into each before the next, depth first. The
      // same vector is mutated and returned.
      if( logger.isDebugEnabled() )
        logger.debug("=> getAllInnerBlockActivities - IN "+parent.getName());

      QuerySpec spec = new QuerySpec(WfBlockTemplate.class);
      SearchCondition sc = new SearchCondition(WfBlockTemplate.class,
          "parentTemplate.key", "=", getId(parent));
      spec.appendWhere(sc, 0);

      QueryResult blocks = PersistenceHelper.manager.find(spec);
      Role current       = null;
      Enumeration roleEnum, blockActivities;
      roleEnum = blockActivities = null;
      WfAssignedActivityTemplate activity = null;
      WfBlockTemplate currentBlock = null;
      boolean debugLog = logger.isDebugEnabled();

      while(blocks.hasMoreElements())
      {
        currentBlock = (WfBlockTemplate)blocks.nextElement();

        //fetch all activities of current block.
        blockActivities = getActivitiesInBlock(currentBlock);
        while(blockActivities.hasMoreElements())
        {
          activity = (WfAssignedActivityTemplate)blockActivities.nextElement();
           roleEnum = null;
           activity.getRoleList();
           for(roleEnum = activity.getRoles(); roleEnum.hasMoreElements(); )
            {
              current = (Role)roleEnum.nextElement();
              if(debugLog)
                logger.debug("Role Found in block activity="+ current.getDisplay());

              if(!retActiv.contains(current))
                retActiv.addElement(current);
            }
        }

        //If there are more blocks , then traverse down the hierarchy.
        retActiv = getAllInnerBlocksActivities(currentBlock,retActiv);
      }

        if(logger.isDebugEnabled())
          logger.debug("   getAllInnerBlockActivities - OUT: found "+blocks.size());

      return retActiv;

  }

    /**
     * Returns the assigned activity templates directly contained in the
     * specified container template.
     */
  public Enumeration getActivitiesInBlock(
        WfContainerTemplate parent)
        throws WTException
    {
        // Only assigned activities whose parent is this container are returned; activities in
        // nested blocks need getAllInnerBlocksActivities.
        if( logger.isDebugEnabled() )
            logger.debug("=> getActivitiesInBlock - IN "+parent.getName());

        QuerySpec spec = new QuerySpec(WfAssignedActivityTemplate.class);
        SearchCondition sc = new SearchCondition(
        WfAssignedActivityTemplate.class, "parentTemplate.key", "=", getId(parent));
        spec.appendWhere(sc, 0);

        QueryResult enum_obj = PersistenceHelper.manager.find(spec);
        if( logger.isDebugEnabled() )
            logger.debug("   getActivitiesInBlock - OUT: found "+enum_obj.size());

        return enum_obj;
  }

  /**
   * Deletes only files whose path starts with the temp directory followed by a wfpt prefix; null
   * entries and other paths are left alone. After the loop, the parent directory of the last
   * matching file is deleted once; File.delete fails on a non-empty directory. Failures are logged
   * at info and not thrown.
   */
  private static void deleteFileAndDir(Vector v)  {
        if(v.size() > 0) {
            Enumeration fileEnum = v.elements();
            File f = null;
            File dir = null;
            while(fileEnum.hasMoreElements()) {
                String fileName = (String) fileEnum.nextElement();
                if (fileName != null && fileName.startsWith(WT_TEMP_DIR + File.separator + "wfpt")) {
                    f = new File(fileName);
                    dir = f.getParentFile();
                    if (f.exists())
                        if (!f.delete())
                            logger.info("File Name :"+fileName + ",  not deleted");
               }
            }
            if (dir != null && dir.exists())
                if (!dir.delete())
                    logger.info("Directory Name :"+dir.getName()+",  not deleted");
        }
    }

  private long[] getSynchRobotOIds(HashSet lswfSynchRobotTemplateObjects)
        throws WTException {
       // The array is sized from the set, and each reference's key is read as an ObjectIdentifier
       // to get its numeric id.
       long aln[] = new long[lswfSynchRobotTemplateObjects.size()];
       int i = 0;
       for(Iterator iterator = lswfSynchRobotTemplateObjects.iterator(); iterator.hasNext();) {
               WTReference samplewtreference = (WTReference)iterator.next();
               aln[i] = ((ObjectIdentifier)samplewtreference.getKey()).getId();
               i++;
           }

        return aln;
   }

   /**
    * Splits the comma-separated reference strings, resolves each with ReferenceFactory, and
    * collects process templates: a process template is added directly, and a workflow container
    * contributes the template it was started from. Exceptions during resolution are printed and
    * the token is skipped.
    */
   public List getSelectedTemplates(String objRefList){

    System.out.println("StandardWfDefinerService.getSelectedTemplates : IN..."+objRefList);

    List arr = new ArrayList();

    String templateRef= null;
    WfProcessTemplate template = null;

    if(objRefList !=null ){
      StringTokenizer st = new StringTokenizer(objRefList,",");
      while(st.hasMoreTokens()){
        templateRef = st.nextToken().trim();
        System.out.println(templateRef);
        try {
           ReferenceFactory rf = new ReferenceFactory();
           WTReference ref = (WTReference)rf.getReference(templateRef);
           WTObject obj = (WTObject)((WTReference)ref).getObject();
           if(obj instanceof WfProcessTemplate){
              template = (WfProcessTemplate)ref.getObject();
           }
           else if(obj instanceof WfContainer){
              template = (WfProcessTemplate)(WfProcessTemplate)((WfContainer)obj).getTemplate().getObject();
           }
        }catch(Exception ex){ex.printStackTrace();}

        if( template!=null ){
         arr.add(template);
        }
      }
    }

    System.out.println("StandardWfDefinerService.getSelectedTemplates : OUT...");
    return arr;
   }
   
   /**
    * Sorts the given templates. A checked-out one goes into checkedOutTemplates, and its master's
    * CHECKED_OUT iteration goes into the returned list. One in a readable personal cabinet goes
    * into checkedInTemplates. Every other one goes into the returned list. Example: a checked-in
    * template in a shared cabinet comes back in the returned list. Both list arguments are filled
    * in place.
    */
   public List verifyTemplates(List templatesRef, List checkedOutTemplates, List checkedInTemplates)
    throws WTException{
    WfProcessTemplate template = null;
    Iterator itr = templatesRef.iterator();

    List checkedInOutTemplates  = new ArrayList();

    for(int cnt=0; itr.hasNext();cnt++){
       int checkedIn = 0,checkedOut=0;
       template = (WfProcessTemplate)(itr.next());
       if(WorkInProgressHelper.isCheckedOut(template)){

         // If an iteration is checked out, choose that iteration

         WfProcessTemplateMaster master =
            (WfProcessTemplateMaster)template.getMaster();

         // The checked-out iteration is found by scanning all iterations of the master, stopping
         // at the first one in CHECKED_OUT state.
         QueryResult result = VersionControlHelper.service.allIterationsOf(master);
         WfProcessTemplate temp;
         while ((result != null) && result.hasMoreElements()) {
              temp = (WfProcessTemplate)result.nextElement();
              if(temp.getCheckoutInfo().getState()== WorkInProgressState.CHECKED_OUT)
              {  // taking the checked out iteration to go ahead.
                 checkedInOutTemplates.add(temp);
                 break;
              }
         }

          if(logger.isDebugEnabled())
            logger.debug("Added template in checked out list :: "+template);
         checkedOutTemplates.add(template);

       }
       else{
         if(AccessControlHelper.manager.hasAccess(template.getCabinetReference(),AccessPermission.READ)){
            if (((Cabinet)template.getCabinetReference().getObject()).isPersonalCabinet())
            {
                if(logger.isDebugEnabled())
                  logger.debug("Added template in newly created list :: "+template);
                checkedInTemplates.add(template);
            }
            else
                checkedIn++;
         }
         else{
             checkedIn++;
         }
       }

       // The counter is above zero only for templates that were neither checked out nor in a
       // readable personal cabinet, so only those are added here.
       if(checkedIn>0)
         checkedInOutTemplates.add(template);
     }
     return checkedInOutTemplates;
   }

} // end StandardWfDefinerService
