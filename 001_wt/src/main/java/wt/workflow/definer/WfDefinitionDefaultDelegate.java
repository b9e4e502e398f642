/*
 * Applies batch-loader assertions to workflow template objects by saving, replacing or deleting
 * them. processAssertion asks getType for a type code from the assertion's container and target,
 * then calls one static handler per template kind. Each handler runs a validator on add or replace
 * and then saves, or deletes or removes on remove. postProcessAssertion then re-points a step
 * template at its process link or clears that pointer. The externalized form is a single version
 * number, and a static initializer sets the logger and an optional verbose debug level before any
 * of this runs.
 */
package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.workflow.WfException;

/**
 * Has no instance fields and all handlers are static, so every instance behaves the same and
 * serializes to nothing but the version number.
 */
public class WfDefinitionDefaultDelegate implements WfDefinitionDelegate, Externalizable
{
    /**
     * The WTException constructors below pass this same bundle name as a literal string rather
     * than through this constant.
     */
    private static final String RESOURCE = "wt.workflow.definer.definerResource";
    private static final String CLASSNAME = wt.workflow.definer.WfDefinitionDefaultDelegate.class.getName();
    static final long serialVersionUID = 1L;
    /**
     * Written by writeExternal as the only stream content and compared by readVersion to pick the
     * current read path.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * The single older stream version that readOldVersion accepts; a blob carrying it is read and
     * then flagged for rewrite.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 2605540134876348822L;
    private static final Logger logger;
    /**
     * Type codes returned by getType and matched in processAssertion as literal case labels, so a
     * renumbering here must be repeated there.
     */
    private static final int PROCESS_TEMPLATE = 1;
    private static final int ASSIGNED_ACTIVITY_TEMPLATE = 2;
    private static final int CONNECTOR_TEMPLATE = 3;
    private static final int EXPRESSION = 4;
    private static final int INTERNAL_METHOD_TEMPLATE = 5;
    private static final int EXTERNAL_METHOD_TEMPLATE = 6;
    private static final int PROCESS_STEP_TEMPLATE_LINK = 7;
    private static final int NODE_TEMPLATE_LINK = 8;
    private static final int PROXY_TEMPLATE = 9;
    private static final int BLOCK_TEMPLATE = 10;
    private static final int APPLICATION_TEMPLATE = 11;
    private static final int EXPRESSION_TEMPLATE = 12;
    private static final int TIMER_TEMPLATE = 13;
    private static final int SYNCHRONIZATION_TEMPLATE = 14;
    /**
     * Negative codes are the two rejection cases: a target of no known type, and any role batch
     * container.
     */
    private static final int OTHER_BC_OBJECT = -1;
    private static final int OTHER_RBC_OBJECT = -2;
    /**
     * Assigned once in the static initializer from a local property and never changed afterwards.
     */
    private static final boolean VERBOSE;

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // readExternal reads back exactly this one long, so anything added here must also be read
        // in readVersion957977401221134810L or streams will misalign.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // The version comes first so readVersion can choose the format before anything else is
        // read.
        long externalizationUID = in.readLong();
        readVersion(this, in, externalizationUID, false, false);
    }

    /**
     * Returns true for both accepted formats. Example: a stream holding OLD_FORMAT_VERSION_UID
     * passes readOldVersion, and if it came from PDSObjectInput a rewrite of the stored blob is
     * requested so it is saved in the current format. Any other value throws InvalidClassException
     * before a rewrite is requested.
     */
    protected boolean readVersion(wt.workflow.definer.WfDefinitionDefaultDelegate instance, ObjectInput in, long externalizationUID, boolean isRoot, boolean superSuper)
        throws IOException, ClassNotFoundException
    {
        if(externalizationUID == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(in, externalizationUID, superSuper);
        boolean diskIsNew = readOldVersion(in, externalizationUID, isRoot, superSuper);
        // Only persisted blobs read through PDSObjectInput are flagged for rewrite; plain Java
        // streams just read the old form.
        if(in instanceof PDSObjectInput)
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return diskIsNew;
    }

    // Only the previous format is accepted; any other version is incompatible.
    private boolean readOldVersion(ObjectInput in, long externalizationUID, boolean isRoot, boolean superSuper)
        throws IOException, ClassNotFoundException
    {
        // The older format adds no fields after its version number, so there is nothing further to
        // read once the check passes.
        boolean diskIsNew = true;
        if(externalizationUID != OLD_FORMAT_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        return diskIsNew;
    }

    /**
     * Raises no validation error of its own; besides logging it only looks up the association name
     * on a role batch container. Every accept-or-reject decision happens later in
     * processAssertion.
     */
    public void preValidateAssertion(wt.container.batch.Assertion assertion)
        throws WfException, WTException
    {
        logger.debug("Enter preValidateAssertion");
        if(assertion.getContainer() instanceof wt.container.batch.RoleBatchContainer)
        {
            wt.container.batch.RoleBatchContainer rbc = (wt.container.batch.RoleBatchContainer)assertion.getContainer();
            rbc.getAssociationName();
        }
        logger.debug("Exit preValidateAssertion");
    }

    public void processAssertion(wt.container.batch.Assertion assertion)
        throws WfException, WTException
    {
        logger.debug("Enter processAssertion");
        // getType returns only -2, -1 or 1 through 14, and each of these values has a case, so the
        // switch needs no default.
        switch(getType(assertion))
        {
        // Any role batch container is rejected here whatever its target, using message key 22 of
        // the definer bundle.
        case -2: 
            throw new WTException("wt.workflow.definer.definerResource", "22", null);

        // The target is of none of the known template types, so the assertion fails with message
        // key 21.
        case -1: 
            throw new WTException("wt.workflow.definer.definerResource", "21", null);

        case 1:
            handleProcessTemplate(assertion);
            break;

        case 2:
            handleAssignedActivityTemplate(assertion);
            break;

        case 3:
            handleConnectorTemplate(assertion);
            break;

        case 4:
            handleExpression(assertion);
            break;

        case 5:
            handleInternalMethodTemplate(assertion);
            break;

        case 6:
            handleExternalMethodTemplate(assertion);
            break;

        case 7:
            handleProcessStepTemplateLink(assertion);
            break;

        case 8:
            handleNodeTemplateLink(assertion);
            break;

        case 9:
            handleProxyTemplate(assertion);
            break;

        case 10:
            handleBlockTemplate(assertion);
            break;

        case 11:
            handleApplicationTemplate(assertion);
            break;

        case 12:
            handleExpressionTemplate(assertion);
            break;

        case 13:
            handleTimerTemplate(assertion);
            break;

        case 14:
            handleSynchronizationTemplate(assertion);
            break;
        }
        logger.debug("Exit processAssertion");
    }

    public void postValidateAssertion(wt.container.batch.Assertion assertion)
        throws WfException, WTException
    {
        // Does no checking after processing; it only logs entry.
        logger.debug("Enter a postValidateAssertion");
    }

    public void postProcessAssertion(wt.container.batch.Assertion assertion)
        throws WfException, WTException
    {
        logger.debug("Enter postProcessAssertion");
        // The target must be Persistable or this cast throws ClassCastException; refresh then
        // replaces it with the stored state, which isPersistent is tested against.
        Object obj = assertion.getTarget();
        Persistable pobj = (Persistable)obj;
        pobj = (Persistable)PersistenceHelper.manager.refresh(pobj);
        if(PersistenceHelper.isPersistent(pobj) && (pobj instanceof ProcessStepTemplateLink))
        {
            logger.debug("object is persistent and a ProcessStepTemplateLink");
            ProcessStepTemplateLink link = (ProcessStepTemplateLink)pobj;
            // A remove clears the step's parent pointers (cons true); an add or replace sets them
            // to this link's process and to the link itself.
            if(assertion instanceof wt.container.batch.RemoveAssertion)
                updateStepTemplate(link, true);
            else
                updateStepTemplate(link, false);
        }
        logger.debug("Exit postProcessAssertion");
    }

    private boolean readVersion957977401221134810L(ObjectInput in, long externalizationUID, boolean superSuper)
        throws IOException, ClassNotFoundException
    {
        // The current format holds no fields after the version number, so reading ends here and
        // reports the disk form as new.
        boolean diskIsNew = true;
        return diskIsNew;
    }

    // Maps the assertion's container and target to one of the type constants above.
    private static int getType(wt.container.batch.Assertion assertion)
    {
        int type = -1;
        if(assertion.getContainer() instanceof wt.container.batch.RoleBatchContainer)
        {
            logger.debug("Found a RoleBatchContainer");
            wt.container.batch.RoleBatchContainer rbc = (wt.container.batch.RoleBatchContainer)assertion.getContainer();
            rbc.getAssociationName();
            type = -2;
        } else
        {
            logger.debug("Found a BatchContainer");
            if(assertion.getTarget() instanceof WfProcessTemplate)
                type = 1;
            else
            if(assertion.getTarget() instanceof WfAssignedActivityTemplate)
                type = 2;
            else
            if(assertion.getTarget() instanceof ProcessStepTemplateLink)
                type = 7;
            else
            if(assertion.getTarget() instanceof NodeTemplateLink)
                type = 8;
            else
            if(assertion.getTarget() instanceof WfExpression)
                type = 4;
            else
            if(assertion.getTarget() instanceof WfConnectorTemplate)
                type = 3;
            else
            if(assertion.getTarget() instanceof WfInternalMethodTemplate)
                type = 5;
            else
            if(assertion.getTarget() instanceof WfExternalMethodTemplate)
                type = 6;
            else
            if(assertion.getTarget() instanceof WfProxyTemplate)
                type = 9;
            else
            if(assertion.getTarget() instanceof WfBlockTemplate)
                type = 10;
            else
            if(assertion.getTarget() instanceof WfExprRobotTemplate)
                type = 12;
            else
            if(assertion.getTarget() instanceof WfApplRobotTemplate)
                type = 11;
            else
            if(assertion.getTarget() instanceof WfTimerTemplate)
                type = 13;
            else
            if(assertion.getTarget() instanceof WfSynchRobotTemplate)
                type = 14;
            else
                type = -1;
        }
        return type;
    }

    /**
     * Add and replace both go through the definer service's saveProcessTemplate rather than the
     * plain persistence manager. A replace also saves the template's master afterwards. Remove
     * deletes through the same service, and any other assertion kind only logs.
     */
    private static void handleProcessTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfProcessTemplate root = (WfProcessTemplate)assertion.getTarget();
        if(logger.isDebugEnabled())
            logger.debug("Enter handleProcessTemplate:" + root.getName());
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            root = validateProcessTemplate(root);
            // The saved template is kept because the master is read from this returned copy, not
            // from the assertion's target.
            root = WfDefinerHelper.service.saveProcessTemplate(root);
            if(assertion instanceof wt.container.batch.ReplaceAssertion)
            {
                // Saved after the template so the master is stored against the template as it now
                // stands.
                WfProcessTemplateMaster master = (WfProcessTemplateMaster)root.getMaster();
                master = (WfProcessTemplateMaster)PersistenceHelper.manager.save(master);
            }
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            removeProcessTemplate(root);
        logger.debug("Exit handleProcessTemplate");
    }

    /**
     * Saves through the persistence manager, while removal goes through removeStepTemplate, which
     * the internal-method, external-method and timer handlers share.
     */
    private static void handleAssignedActivityTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfAssignedActivityTemplate ateroot = (WfAssignedActivityTemplate)assertion.getTarget();
        if(logger.isDebugEnabled())
            logger.debug("Enter handleAssignedActivityTemplate:" + ateroot.getName());
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            ateroot = validateAssignedActivityTemplate(ateroot);
            ateroot = (WfAssignedActivityTemplate)PersistenceHelper.manager.save(ateroot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            removeStepTemplate(ateroot);
        logger.debug("Exit handleAssignedActivityTemplate");
    }

    /**
     * On add or replace, validateConnectorTemplate may first persist the connector's parent
     * template; remove goes through the server-side remove.
     */
    private static void handleConnectorTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfConnectorTemplate connectorRoot = (WfConnectorTemplate)assertion.getTarget();
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            connectorRoot = validateConnectorTemplate(connectorRoot);
            connectorRoot = (WfConnectorTemplate)PersistenceHelper.manager.save(connectorRoot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            removeConnectorTemplate(connectorRoot);
    }

    /**
     * Same path as the assigned-activity handler, with an internal method template as the target.
     */
    private static void handleInternalMethodTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfInternalMethodTemplate aterefRoot = (WfInternalMethodTemplate)assertion.getTarget();
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            aterefRoot = validateInternalMethodTemplate(aterefRoot);
            aterefRoot = (WfInternalMethodTemplate)PersistenceHelper.manager.save(aterefRoot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            removeStepTemplate(aterefRoot);
    }

    /**
     * Timer templates follow the same path as the other step templates, including the shared
     * server-side remove.
     */
    private static void handleTimerTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfTimerTemplate ttRoot = (WfTimerTemplate)assertion.getTarget();
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            ttRoot = validateTimerTemplate(ttRoot);
            ttRoot = (WfTimerTemplate)PersistenceHelper.manager.save(ttRoot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            removeStepTemplate(ttRoot);
    }

    /**
     * Same path as the internal method handler, with an external method template as the target.
     */
    private static void handleExternalMethodTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfExternalMethodTemplate aterefRoot = (WfExternalMethodTemplate)assertion.getTarget();
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            aterefRoot = validateExternalMethodTemplate(aterefRoot);
            aterefRoot = (WfExternalMethodTemplate)PersistenceHelper.manager.save(aterefRoot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            removeStepTemplate(aterefRoot);
    }

    /**
     * validateExpression may persist the object the expression refers to and re-point the
     * expression at it before the expression itself is saved.
     */
    private static void handleExpression(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfExpression expRoot = (WfExpression)assertion.getTarget();
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            expRoot = validateExpression(expRoot);
            expRoot = (WfExpression)PersistenceHelper.manager.save(expRoot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            deleteExpression(expRoot);
    }

    /**
     * Only the link is saved or deleted here; the step's parent pointers are changed later in
     * postProcessAssertion through updateStepTemplate.
     */
    private static void handleProcessStepTemplateLink(wt.container.batch.Assertion assertion)
        throws WTException
    {
        ProcessStepTemplateLink roleA = (ProcessStepTemplateLink)assertion.getTarget();
        if(logger.isDebugEnabled())
        {
            // Reading the process and step names touches both ends of the link, and only does so
            // while debug logging is on.
            logger.debug("Enter handleProcessStepTemplateLink\n");
            logger.debug("(WfProcessTemplate)Role A=" + roleA.getProcess().getName() + '\n' + "   (WfNodeTemplate)Role B=" + roleA.getStep().getName());
        }
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            roleA = validateProcessStepTemplateLink(roleA);
            roleA = (ProcessStepTemplateLink)PersistenceHelper.manager.save(roleA);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            deleteProcessStepTemplateLink(roleA);
        logger.debug("Exit handleProcessStepTemplateLink");
    }

    /**
     * Refreshes the step before changing it so the stored copy is what gets modified and saved.
     * Example: with cons false and a link joining process P to step S, S gets a parent template
     * reference to P and a parent link reference to the link, then is saved; with cons true both
     * references become null.
     */
    private static void updateStepTemplate(ProcessStepTemplateLink parsl, boolean cons)
        throws WTException
    {
        WfContainerTemplate procTemp = parsl.getProcess();
        WfTemplateObject nodeTemp = parsl.getStep();
        WfTemplateObject tmpNode = (WfTemplateObject)PersistenceHelper.manager.refresh(nodeTemp);
        if(cons)
        {
            tmpNode.setParentTemplate(null);
            tmpNode.setParentLinkRef(null);
        } else
        {
            tmpNode.setParentTemplate(WfContainerTemplateReference.newWfContainerTemplateReference(procTemp));
            tmpNode.setParentLinkRef(ObjectReference.newObjectReference(parsl));
        }
        PersistenceHelper.manager.save(tmpNode);
    }

    /**
     * On add or replace, validateNodeTemplateLink persists an unsaved parent template and checks
     * that both ends share a parent before the link is saved.
     */
    private static void handleNodeTemplateLink(wt.container.batch.Assertion assertion)
        throws WTException
    {
        NodeTemplateLink roleB = (NodeTemplateLink)assertion.getTarget();
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            roleB = validateNodeTemplateLink(roleB);
            roleB = (NodeTemplateLink)PersistenceHelper.manager.save(roleB);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            deleteNodeTemplateLink(roleB);
    }

    /**
     * Proxy templates are saved after a validator that returns them unchanged, and deleted through
     * the persistence manager.
     */
    private static void handleProxyTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfProxyTemplate proxyroot = (WfProxyTemplate)assertion.getTarget();
        if(logger.isDebugEnabled())
            logger.debug("Enter handleProxyTemplate:" + proxyroot.getName());
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            proxyroot = validateProxyTemplate(proxyroot);
            proxyroot = (WfProxyTemplate)PersistenceHelper.manager.save(proxyroot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            deleteProxyTemplate(proxyroot);
        logger.debug("Exit handleAProxyTemplate");
    }

    /**
     * Block templates follow the same save-or-delete path as proxy templates.
     */
    private static void handleBlockTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfBlockTemplate blockroot = (WfBlockTemplate)assertion.getTarget();
        if(logger.isDebugEnabled())
            logger.debug("Enter handleBlockTemplate:" + blockroot.getName());
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            blockroot = validateBlockTemplate(blockroot);
            blockroot = (WfBlockTemplate)PersistenceHelper.manager.save(blockroot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            deleteBlockTemplate(blockroot);
        logger.debug("Exit handleBlockTemplate");
    }

    /**
     * Handles WfExprRobotTemplate targets, which getType maps to code 12.
     */
    private static void handleExpressionTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfExprRobotTemplate exproot = (WfExprRobotTemplate)assertion.getTarget();
        if(logger.isDebugEnabled())
            logger.debug("Enter handleExpressionTemplate:" + exproot.getName());
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            exproot = validateExpressionTemplate(exproot);
            exproot = (WfExprRobotTemplate)PersistenceHelper.manager.save(exproot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            deleteExpressionTemplate(exproot);
        logger.debug("Exit handleExpressionTemplate");
    }

    /**
     * Handles WfApplRobotTemplate targets, which getType maps to code 11.
     */
    private static void handleApplicationTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfApplRobotTemplate exproot = (WfApplRobotTemplate)assertion.getTarget();
        if(logger.isDebugEnabled())
            logger.debug("Enter handleApplicationTemplate:" + exproot.getName());
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            exproot = validateApplicationTemplate(exproot);
            exproot = (WfApplRobotTemplate)PersistenceHelper.manager.save(exproot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            deleteApplicationTemplate(exproot);
        logger.debug("Exit handleApplicationTemplate");
    }

    /**
     * Handles WfSynchRobotTemplate targets, which getType maps to code 14.
     */
    private static void handleSynchronizationTemplate(wt.container.batch.Assertion assertion)
        throws WTException
    {
        WfSynchRobotTemplate exproot = (WfSynchRobotTemplate)assertion.getTarget();
        if(logger.isDebugEnabled())
            logger.debug("Enter handleSynchronizationTemplate:" + exproot.getName());
        if((assertion instanceof wt.container.batch.AddAssertion) || (assertion instanceof wt.container.batch.ReplaceAssertion))
        {
            exproot = validateSynchronizationTemplate(exproot);
            exproot = (WfSynchRobotTemplate)PersistenceHelper.manager.save(exproot);
        } else
        if(assertion instanceof wt.container.batch.RemoveAssertion)
            deleteSynchronizationTemplate(exproot);
        logger.debug("Exit handleApplicationTemplate");
    }

    /**
     * Deletes through the definer service, the same service used to save process templates in
     * handleProcessTemplate.
     */
    private static void removeProcessTemplate(WfProcessTemplate ptktmp)
        throws WTException
    {
        logger.debug("Enter removeProcessTemplate");
        WfDefinerHelper.service.deleteProcessTemplate(ptktmp);
        logger.debug("Exit removeProcessTemplate");
    }

    /**
     * Uses the server-side remove rather than PersistenceHelper delete; it serves the
     * assigned-activity, internal-method, external-method and timer handlers.
     */
    private static void removeStepTemplate(WfTemplateObject targ)
        throws WTException
    {
        PersistenceServerHelper.manager.remove(targ);
    }

    private static void removeConnectorTemplate(WfConnectorTemplate targ)
        throws WTException
    {
        PersistenceServerHelper.manager.remove(targ);
    }

    /**
     * This helper and the delete helpers after it each make a single PersistenceHelper delete call
     * for their one type.
     */
    private static void deleteExpression(WfExpression exp)
        throws WTException
    {
        PersistenceHelper.manager.delete(exp);
    }

    private static void deleteProcessStepTemplateLink(ProcessStepTemplateLink roleA)
        throws WTException
    {
        PersistenceHelper.manager.delete(roleA);
    }

    private static void deleteNodeTemplateLink(NodeTemplateLink roleB)
        throws WTException
    {
        PersistenceHelper.manager.delete(roleB);
    }

    private static void deleteProxyTemplate(WfProxyTemplate proxyRoot)
        throws WTException
    {
        PersistenceHelper.manager.delete(proxyRoot);
    }

    private static void deleteBlockTemplate(WfBlockTemplate blockRoot)
        throws WTException
    {
        PersistenceHelper.manager.delete(blockRoot);
    }

    private static void deleteExpressionTemplate(WfExprRobotTemplate exprRoot)
        throws WTException
    {
        PersistenceHelper.manager.delete(exprRoot);
    }

    private static void deleteApplicationTemplate(WfApplRobotTemplate exprRoot)
        throws WTException
    {
        PersistenceHelper.manager.delete(exprRoot);
    }

    private static void deleteSynchronizationTemplate(WfSynchRobotTemplate exprRoot)
        throws WTException
    {
        PersistenceHelper.manager.delete(exprRoot);
    }

    /**
     * Returns its argument unchanged, so the handler saves the process template exactly as the
     * assertion supplied it.
     */
    private static WfProcessTemplate validateProcessTemplate(WfProcessTemplate procTemp)
        throws WTException
    {
        return procTemp;
    }

    /**
     * Returns the template unchanged; the handler saves it as received.
     */
    private static WfAssignedActivityTemplate validateAssignedActivityTemplate(WfAssignedActivityTemplate ateTemp)
        throws WTException
    {
        return ateTemp;
    }

    /**
     * Expects the connector to carry a parent template reference, since that reference is
     * dereferenced at once. When the parent is not yet stored it is saved first, with process
     * templates going through the definer service, and the same reference is then set back on the
     * connector before the handler saves it.
     */
    private static WfConnectorTemplate validateConnectorTemplate(WfConnectorTemplate connectorTemplate)
        throws WTException
    {
        WfContainerTemplateReference templateRef = connectorTemplate.getParentTemplate();
        WfTemplateObject templObj = (WfTemplateObject)templateRef.getObject();
        if(!PersistenceHelper.isPersistent(templObj))
        {
            if(templObj instanceof WfProcessTemplate)
                WfDefinerHelper.service.saveProcessTemplate((WfProcessTemplate)templObj);
            else
                templObj = (WfTemplateObject)PersistenceHelper.manager.save(templObj);
            connectorTemplate.setParentTemplate(templateRef);
        }
        return connectorTemplate;
    }

    /**
     * Returns the link unchanged; its step's parent pointers are set later in
     * postProcessAssertion.
     */
    private static ProcessStepTemplateLink validateProcessStepTemplateLink(ProcessStepTemplateLink link)
        throws WTException
    {
        return link;
    }

    /**
     * Persists an unsaved parent template the same way as validateConnectorTemplate. It then
     * requires the source and destination nodes to share a parent template when both have one.
     * Example: source under template A and destination under template B throws with message key 6;
     * if either parent is null the check is skipped and the link is returned.
     */
    private static NodeTemplateLink validateNodeTemplateLink(NodeTemplateLink link)
        throws WTException
    {
        WfContainerTemplateReference parentRef = link.getParentTemplate();
        WfTemplateObject templObj = (WfTemplateObject)parentRef.getObject();
        if(!PersistenceHelper.isPersistent(templObj))
        {
            if(templObj instanceof WfProcessTemplate)
                WfDefinerHelper.service.saveProcessTemplate((WfProcessTemplate)templObj);
            else
                templObj = (WfTemplateObject)PersistenceHelper.manager.save(templObj);
            link.setParentTemplate(parentRef);
        }
        WfNodeTemplate source = link.getSource();
        WfNodeTemplate dest = link.getDestination();
        // Compares the two parent references with equals, so the result depends on how these
        // reference objects define equality.
        if(source.getParentTemplate() != null && dest.getParentTemplate() != null && !source.getParentTemplate().equals(dest.getParentTemplate()))
            throw new WTException("wt.workflow.definer.definerResource", "6", null);
        else
            return link;
    }

    /**
     * Unlike the connector and node-link validators, this one keeps the object returned by the
     * save and points the expression at it through a new ObjectReference. The owner may be any
     * WTObject, and process templates are still saved through the definer service.
     */
    private static WfExpression validateExpression(WfExpression exp)
        throws WTException
    {
        WTObject nodeTemp = (WTObject)exp.getTemplateRef().getObject();
        if(!PersistenceHelper.isPersistent(nodeTemp))
        {
            if(nodeTemp instanceof WfProcessTemplate)
                nodeTemp = WfDefinerHelper.service.saveProcessTemplate((WfProcessTemplate)nodeTemp);
            else
                nodeTemp = (WTObject)PersistenceHelper.manager.save(nodeTemp);
            exp.setTemplateRef(ObjectReference.newObjectReference(nodeTemp));
        }
        return exp;
    }

    /**
     * Returns the template unchanged; the handler saves it as received.
     */
    private static WfInternalMethodTemplate validateInternalMethodTemplate(WfInternalMethodTemplate erefTemplate)
        throws WTException
    {
        return erefTemplate;
    }

    /**
     * Returns the timer template unchanged; the handler saves it as received.
     */
    private static WfTimerTemplate validateTimerTemplate(WfTimerTemplate ttTemplate)
        throws WTException
    {
        return ttTemplate;
    }

    /**
     * Returns the template unchanged; the handler saves it as received.
     */
    private static WfExternalMethodTemplate validateExternalMethodTemplate(WfExternalMethodTemplate erefTemplate)
        throws WTException
    {
        return erefTemplate;
    }

    /**
     * Returns the proxy template unchanged; the handler saves it as received.
     */
    private static WfProxyTemplate validateProxyTemplate(WfProxyTemplate proxyTemplate)
        throws WTException
    {
        return proxyTemplate;
    }

    /**
     * Returns the block template unchanged; the handler saves it as received.
     */
    private static WfBlockTemplate validateBlockTemplate(WfBlockTemplate blockTemplate)
        throws WTException
    {
        return blockTemplate;
    }

    /**
     * Returns the template unchanged; the handler saves it as received.
     */
    private static WfExprRobotTemplate validateExpressionTemplate(WfExprRobotTemplate exprTemplate)
        throws WTException
    {
        return exprTemplate;
    }

    /**
     * Returns the template unchanged; the handler saves it as received.
     */
    private static WfApplRobotTemplate validateApplicationTemplate(WfApplRobotTemplate exprTemplate)
        throws WTException
    {
        return exprTemplate;
    }

    /**
     * Returns the template unchanged; the handler saves it as received.
     */
    private static WfSynchRobotTemplate validateSynchronizationTemplate(WfSynchRobotTemplate exprTemplate)
        throws WTException
    {
        return exprTemplate;
    }

    /**
     * Externalizable deserialization needs a public no-argument constructor; it creates the
     * instance and then calls readExternal.
     */
    public WfDefinitionDefaultDelegate() { }

    static 
    {
        // The logger is created before the try so the catch block can use it to report a failure.
        logger = LogR.getLogger(CLASSNAME);
        try
        {
            wt.util.WTProperties properties = wt.util.WTProperties.getLocalProperties();
            // Reads the wt.workflow.verbose local property, which defaults to false when absent.
            VERBOSE = properties.getProperty("wt.workflow.verbose", false);
            // When verbose is on, the logger is raised to DEBUG so the Enter and Exit traces in
            // the handlers are written.
            if(VERBOSE && !logger.isDebugEnabled())
                logger.setLevel(org.apache.log4j.Level.DEBUG);
        }
        catch(Throwable t)
        {
            logger.error("Error reading wt.Workflow.* properties", t);
            // Any failure while reading properties becomes an ExceptionInInitializerError, so the
            // class cannot be loaded or used.
            throw new ExceptionInInitializerError(t);
        }
    }
}
