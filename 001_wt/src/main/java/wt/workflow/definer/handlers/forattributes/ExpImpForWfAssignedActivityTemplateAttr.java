/*
 * Converts WfAssignedActivityTemplate objects to and from IxbElement trees for export and import.
 * On export it writes the template's own values, then nested sections for each kind of assignee,
 * the per-role permission setups, resource pools, context-signature values, the parent identifier
 * and the container path. On import, createObject builds a new template in the container named by
 * the element, and setAttribute reads the same tag names back; importAttributeBatch creates the
 * objects for all pairs before handing the batch to the superclass. Conflict checking walks the
 * same tags when BACIXBHelper.isBAC reports true. During that check, each element is held in
 * MethodContext and set as the importer's current object ID, and both are cleared after that
 * element's checks.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.project.ActorRole;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfResourcePool;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WorkflowDefinerHelper;
import wt.workflow.definer.forattributes.ExpImpForWfExpressionAttr;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfCompletionPolicy;
import wt.workflow.work.WfCompletionType;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.workflow.work.WfTeamAssignee;
import wt.workflow.work.WfVariableAssignee;

/**
 * Attribute handler bound to WfAssignedActivityTemplate with root tag WfAssignedActivityTemplate.
 * Export and import are kept symmetric by tag name: each value written in exportAttribute and its
 * helpers is read back under the same name in setAttribute and its helpers. Changing a tag on one
 * side without the other silently drops that value on import.
 */
@ExportableType( handlerType  = "Attribute", className = WfAssignedActivityTemplate.class,
        rootTag = "WfAssignedActivityTemplate", generateCode = true, superClass = ExpImpForWfTemplateObjectAttr.class )
public class ExpImpForWfAssignedActivityTemplateAttr extends _ExpImpForWfAssignedActivityTemplateAttr {
    /**
     * Used both as the logger name and as the class label in the begin/end markers passed to
     * BACIXBHelper.logMethodBeginEnd.
     */
    private static final String CLASSNAME = ExpImpForWfAssignedActivityTemplateAttr.class.getName();

    private static Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Writes the inherited values first, then this type's scalar values, the expression
     * attributes, the assignee and pool sections, the context-signature values, the parent
     * identifier and the container path. Null instructions, a missing team template and a null
     * team variable name are written as empty strings. setAttribute treats an empty team template
     * name as absent, but it still sets an empty team variable name on the new template.
     */
    @Override
    public void exportAttribute(Object obj, IxbElement attr, Exporter exporter) throws WTException {
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute", "Begin");
        // The superclass call comes first so the element already holds the shared template-object
        // values when this class appends its own.
        super.exportAttribute(obj, attr, exporter);  
        WfAssignedActivityTemplate workitem = (WfAssignedActivityTemplate)obj;
        // Special characters are replaced here, and setAttribute reverses the replacement with
        // replaceSpecialCharactersForImport before calling setInstructions. Changing one side
        // alone alters imported instructions.
        String instructions = (workitem.getInstructions() != null) ? WorkflowDefinerHelper.replaceSpecialCharactersForExport(workitem.getInstructions()) : "";
        attr.addValue("instructions", instructions);
        attr.addValue("taskName", workitem.getTaskName().toString());
        attr.addValue("sendNotification", workitem.isSendNotification());

        String teamTemplateName = "";
        // The team template is exported by display identifier rather than by object reference. On
        // import, the name is looked up with TeamHelper.service.getTeamTemplate in the container
        // read from objectContainerPath. If no template of that name exists there, the reference
        // is left unset.
        if (workitem.getTeamTemplateReference() != null)
  {
            teamTemplateName = IdentityFactory.getDisplayIdentifier((TeamTemplate) workitem.getTeamTemplateReference().getObject()).toString();
  }
        attr.addValue("teamTemplateName", teamTemplateName);

        String teamVariableName = (workitem.getTeamVariableName() != null) ? workitem.getTeamVariableName().toString() : "";
        attr.addValue("teamVariableName", teamVariableName);
        attr.addValue("signingRequired", workitem.isSigningRequired());
        // Expression attributes are written by their own handler into this same element.
        IxbHndHelper.exportAttribute(ExpImpForWfExpressionAttr.class, workitem, attr, exporter);
        // The sections are written here in the order role, principal, actor role, team, variable,
        // resource pool. setAttribute looks each one up by tag name, so it reads them in a
        // different order without harm.
        exportWfRoleAssignees(workitem, attr, exporter);
        exportWfPrincipalAssignees(workitem, attr, exporter);
        exportWfActorRoleAssignees(workitem, attr, exporter);
        exportWfTeamAssignees(workitem, attr, exporter);
        exportWfVariableAssignee(workitem, attr, exporter);
        exportWfResourcePool(workitem, attr, exporter);
        // Both values come from the context signature. Import restores them with
        // setRenderer(Integer.valueOf(...)) and setTaskTemplateName.
        attr.addValue("renderer", workitem.getContextSignature().getRenderer());
        attr.addValue("taskFormTemplateName", workitem.getContextSignature().getTaskTemplateName());

        // Stores the parent container template's object identifier from the source system. On
        // import it is passed to IxbHndHelper.getNewObjectByOldObjectId to find the object the
        // importer created for that identifier.
        attr.addValue("parentLocalId", ((WfContainerTemplate) (workitem.getParentTemplate().getObject())).getPersistInfo().getObjectIdentifier().toString());        
        // The container path is read back by WorkflowIXHelper.readContainerPath in createObject,
        // setAttribute and the conflict check. All team template lookups on import are scoped to
        // that container.
        attr.addValue("objectContainerPath", WTContainerHelper.getPath(workitem.getContainerReference()));
    	attr.addValue("ObjectID/localId", workitem.getPersistInfo().getObjectIdentifier().toString());
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute", "End");

    }

    /**
     * Adds a WfRoleAssigneeInfo element even when the template has no role assignees, with one
     * WfRoleAssignee child per assignee. Each child carries the role string, the required flag,
     * the completion policy name and value, and any WfRoleSetup children for that assignee's
     * permission map.
     */
    private void exportWfRoleAssignees(WfAssignedActivityTemplate workitem, IxbElement attr, Exporter exporter) throws WTException {
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportWfRoleAssignees", "Begin");
        Enumeration e = workitem.getRoleAssignees();
        IxbElement roleAssigneeInfo = attr.addElement("WfRoleAssigneeInfo");
        while (e.hasMoreElements()) {
            IxbElement roleAssignee = roleAssigneeInfo.addElement("WfRoleAssignee");
            WfRoleAssignee wfRoleAssignee = (WfRoleAssignee) e.nextElement();
            roleAssignee.addValue("role", wfRoleAssignee.getRole().toString());
            roleAssignee.addValue("required", wfRoleAssignee.isRequired());
            // The policy type is left empty when there is no policy or the policy has no name. The
            // value is left empty only when there is no policy, so a policy with value 3 and no
            // name gives type "" and value "3".
            String completionPolicyType = "";
            if (wfRoleAssignee.getCompletionPolicy() != null && wfRoleAssignee.getCompletionPolicy().getName() != null) {
                completionPolicyType = wfRoleAssignee.getCompletionPolicy().getName().toString();
            }
            roleAssignee.addValue("completionPolicyType", completionPolicyType);
            String completionPolicyValue = "";
            if (wfRoleAssignee.getCompletionPolicy() != null) {
                completionPolicyValue = Long.toString(wfRoleAssignee.getCompletionPolicy().getValue());
            }
            roleAssignee.addValue("completionPolicyValue", completionPolicyValue);
            // Role setups are nested inside the assignee's own element. setAttribute reads them
            // from there and keys them to the assignee it just built.
            addWfRoleSetup(workitem, wfRoleAssignee, roleAssignee, exporter);
            BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportWfRoleAssignees", "End");
        }
    }

    /**
     * Unlike the other assignee sections, WfPrincipalAssigneeInfo is written only when the
     * enumeration is non-null and has at least one element. With no principal assignees, the
     * section is absent from the output.
     */
    private void exportWfPrincipalAssignees(WfAssignedActivityTemplate workitem, IxbElement attr, Exporter exporter) throws WTException {
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportWfPrincipalAssignees", "Begin");
        Enumeration e = workitem.getPrincipalAssignees();
        IxbElement principalAssigneeInfo = null;
        if (e != null && e.hasMoreElements()) {
            principalAssigneeInfo = attr.addElement("WfPrincipalAssigneeInfo");
            while (e.hasMoreElements()) {
                IxbElement principalAssignee = principalAssigneeInfo.addElement("WfPrincipalAssignee");
                WfPrincipalAssignee wfPrincipalAssignee = (WfPrincipalAssignee) e.nextElement();
                WTPrincipalReference ref = wfPrincipalAssignee.getPrincipal();
                // The principal reference is written by the principal-reference attribute handler
                // into the assignee element. setAttribute and the conflict check both read it back
                // from a WTPrincipalReference child of that element.
                IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, ref, principalAssignee, exporter);
                principalAssignee.addValue("required", wfPrincipalAssignee.isRequired());
                String completionPolicyType = "";
                if (wfPrincipalAssignee.getCompletionPolicy() != null && wfPrincipalAssignee.getCompletionPolicy().getName() != null) {
                    completionPolicyType = wfPrincipalAssignee.getCompletionPolicy().getName().toString();
                }
                principalAssignee.addValue("completionPolicyType", completionPolicyType);
                String completionPolicyValue = "";
                if (wfPrincipalAssignee.getCompletionPolicy() != null) {
                    completionPolicyValue = Long.toString(wfPrincipalAssignee.getCompletionPolicy().getValue());
                }
                principalAssignee.addValue("completionPolicyValue", completionPolicyValue);
                addWfRoleSetup(workitem, wfPrincipalAssignee, principalAssignee, exporter);
                BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportWfPrincipalAssignees", "End");
            }
        }

    }

    /**
     * Adds a WfActorRoleAssigneeInfo element even when it is empty. The role value is the actor
     * role's string form, which import converts with ActorRole.toActorRole. The conflict check
     * reports strings that this conversion rejects.
     */
    private void exportWfActorRoleAssignees(WfAssignedActivityTemplate workitem, IxbElement attr, Exporter exporter) throws WTException {
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportWfActorRoleAssignees", "Begin");
        Enumeration e = workitem.getActorRoleAssignees();
        IxbElement actorRoleAssigneeInfo = attr.addElement("WfActorRoleAssigneeInfo");
        while (e.hasMoreElements()) {
            WfActorRoleAssignee wfActorRoleAssignee = (WfActorRoleAssignee) e.nextElement();
            IxbElement actorRoleAssignee = actorRoleAssigneeInfo.addElement("WfActorRoleAssignee");
            actorRoleAssignee.addValue("role", wfActorRoleAssignee.getActorRole().toString());
            actorRoleAssignee.addValue("required", wfActorRoleAssignee.isRequired());
            String completionPolicyType = "";
            if (wfActorRoleAssignee.getCompletionPolicy() != null && wfActorRoleAssignee.getCompletionPolicy().getName() != null) {
                completionPolicyType = wfActorRoleAssignee.getCompletionPolicy().getName().toString();
            }
            actorRoleAssignee.addValue("completionPolicyType", completionPolicyType);
            String completionPolicyValue = "";
            if (wfActorRoleAssignee.getCompletionPolicy() != null) {
                completionPolicyValue = Long.toString(wfActorRoleAssignee.getCompletionPolicy().getValue());
            }
            actorRoleAssignee.addValue("completionPolicyValue", completionPolicyValue);
            addWfRoleSetup(workitem, wfActorRoleAssignee, actorRoleAssignee, exporter);
            BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportWfActorRoleAssignees", "End");
        }

    }

    /**
     * Adds a WfTeamAssigneeInfo element even when it is empty. Each team assignee is identified by
     * its team template's display identifier. No WfRoleSetup children are written for team
     * assignees, and setAttribute reads none for them.
     */
    private void exportWfTeamAssignees(WfAssignedActivityTemplate workitem, IxbElement attr, Exporter exporter) throws WTException {
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportWfTeamAssignees", "Begin");
        Enumeration e = workitem.getTeamAssignees();
        IxbElement teamAssigneeInfo = attr.addElement("WfTeamAssigneeInfo");
        while (e.hasMoreElements()) {
            WfTeamAssignee wfTeamAssignee = (WfTeamAssignee) e.nextElement();
            IxbElement teamAssignee = teamAssigneeInfo.addElement("WfTeamAssignee");
            // The team template is loaded through its reference to get a display identifier.
            // Import resolves that name within the target container and drops the assignee if no
            // template is found.
            teamAssignee.addValue(
                    "teamTemplateName",
                    IdentityFactory.getDisplayIdentifier((TeamTemplate) wfTeamAssignee.getTeamTemplate().getObject()).toString());
            teamAssignee.addValue("required", wfTeamAssignee.isRequired());
            String completionPolicyType = "";
            if (wfTeamAssignee.getCompletionPolicy() != null && wfTeamAssignee.getCompletionPolicy().getName() != null) {
                completionPolicyType = wfTeamAssignee.getCompletionPolicy().getName().toString();
            }
            teamAssignee.addValue("completionPolicyType", completionPolicyType);
            String completionPolicyValue = "";
            if (wfTeamAssignee.getCompletionPolicy() != null) {
                completionPolicyValue = Long.toString(wfTeamAssignee.getCompletionPolicy().getValue());
            }
            teamAssignee.addValue("completionPolicyValue", completionPolicyValue);
        }
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportWfTeamAssignees", "End");
    }

    /**
     * Adds a WfRoleSetup element with the view, add and remove permissions
     * for each role in the assignee's permission map.
     * 
     * @param startTemplate
     *            the activity template being exported.
     * @param assignee
     *            the assignee whose permission map is exported.
     * @param assigneeElement
     *            assignee element object.
     * @param exporter
     *            object of class wt.ixb.publicforapps.Exporter
     * @exception WTException
     */
    private void addWfRoleSetup(WfAssignedActivityTemplate startTemplate, WfAssignee assignee, IxbElement assigneeElement, Exporter exporter)
            throws WTException {
        // The permission map is keyed by Role, and each value is a three-element Boolean array. A
        // null map writes no WfRoleSetup elements for this assignee.
        HashMap hRoleTable = startTemplate.getPermissionMap(assignee);
        if (hRoleTable != null) {
            Iterator e = hRoleTable.keySet().iterator();
            while (e.hasNext()) {
                Role role = (Role) e.next();
                // Null role keys are skipped because their string form could not be turned back
                // into a Role by Role.toRole on import.
                if (role == null)
			{
				continue;
			}
                IxbElement workitemRoleInfo = assigneeElement.addElement("WfRoleSetup");
                // Index 0 is view, 1 is add and 2 is remove. setWfRoleSetUpAttributes rebuilds the
                // array in the same order from these three tags.
                Boolean[] rolePermissions = (Boolean[]) hRoleTable.get(role);
                workitemRoleInfo.addValue("role", role.toString());
                workitemRoleInfo.addValue("viewPermission", rolePermissions[0].toString());
                workitemRoleInfo.addValue("addPermission", rolePermissions[1].toString());
                workitemRoleInfo.addValue("removePermission", rolePermissions[2].toString());

            }
        }
    }

    /**
     * Adds a WfVariableAssigneeInfo element even when it is empty, identifying each assignee by
     * variable name only. On import, the name is resolved through the new template's context
     * signature with getVariableInfo, and names that are not found are dropped.
     */
    private void exportWfVariableAssignee(WfAssignedActivityTemplate workitem, IxbElement attr, Exporter exporter) throws WTException {
        Enumeration e = workitem.getVariableAssignees();
        IxbElement variableAssigneeInfo = attr.addElement("WfVariableAssigneeInfo");

        while (e.hasMoreElements()) {
            WfVariableAssignee wfVarAssignee = (WfVariableAssignee) e.nextElement();
            IxbElement variableAssignee = variableAssigneeInfo.addElement("WfVariableAssignee");

            variableAssignee.addValue("name", wfVarAssignee.getVarName());
            variableAssignee.addValue("required", wfVarAssignee.isRequired());
            String completionPolicyType = "";
            if (wfVarAssignee.getCompletionPolicy() != null && wfVarAssignee.getCompletionPolicy().getName() != null) {
                completionPolicyType = wfVarAssignee.getCompletionPolicy().getName().toString();
            }
            variableAssignee.addValue("completionPolicyType", completionPolicyType);
            String completionPolicyValue = "";
            if (wfVarAssignee.getCompletionPolicy() != null) {
                completionPolicyValue = Long.toString(wfVarAssignee.getCompletionPolicy().getValue());
            }

            variableAssignee.addValue("completionPolicyValue", completionPolicyValue);
            addWfRoleSetup(workitem, wfVarAssignee, variableAssignee, exporter);

        }
        
    }

    /**
     * Writes WfResourcePoolInfo only when the pool map is non-null. For each non-null role key, it
     * writes one WfResourcePool per pool string from getResourcePoolStrings. Roles with a null
     * string list are skipped.
     */
    private void exportWfResourcePool(WfAssignedActivityTemplate workitem, IxbElement attr, Exporter exporter) throws WTException {
        HashMap poolsTable = workitem.getPoolMap();
        if (poolsTable != null) {
            IxbElement resourcePoolInfo = attr.addElement("WfResourcePoolInfo");
            Iterator e = poolsTable.keySet().iterator();
            while (e.hasNext()) {
                Role role = (Role) e.next();
                if (role == null)
			{
				continue;
			}
                Vector poolStrings = workitem.getResourcePoolStrings(role);
                if(poolStrings == null)
		{
			continue;
		}
                for (Iterator g = poolStrings.iterator(); g.hasNext();) {
                    String a_Pool = ((String) g.next());
                    String poolName = "";
                    String poolType = "";
                    if (logger.isDebugEnabled()) {
                        logger.debug("a_Pool :: " + a_Pool);
                    }
                    IxbElement resourcePool = resourcePoolInfo.addElement("WfResourcePool");
                    ObjectReference rscpoolObj = null;
                    // Pool strings are sorted into three cases. A string equal to "Context Team",
                    // ignoring case, is written as is. A string starting with Role's class name
                    // becomes type Role with the whole string as its name. Any other non-blank
                    // string is resolved to an object reference and typed by getPoolType.
                    if (a_Pool.equalsIgnoreCase("Context Team")) {
                        poolName = "Context Team";
                        poolType = "Context Team";
                    } else if (a_Pool.startsWith(Role.class.getName())) {
                        poolName = a_Pool;
                        poolType = "Role";
                    } else if (a_Pool != null && !a_Pool.trim().equalsIgnoreCase("")) {
                        rscpoolObj = WfResourcePool.getObjectReference(a_Pool);
                        poolType = getPoolType(a_Pool);
						if(poolType.equalsIgnoreCase("Group") && poolName.equalsIgnoreCase(WTContainerHelper.THIS_ORG_NAME)) {
							WTPrincipal princ = SessionHelper.getPrincipal();
							boolean hasOrg = true;
							if(princ.getOrganization()==null) hasOrg = false;
							if(!hasOrg) throw new WTException("THIS_ORG_EXPORTIMPORT_MSG");
						}
                    }
                    // A blank pool string reaches this point with type "" and name "". It takes
                    // the else branch, finds no reference, and is written with an empty
                    // resourcePoolName.
                    resourcePool.addValue("role", role.toString());
                    resourcePool.addValue("resourcePoolType", poolType);
                    // Group pools carry their principal as a nested element written by the
                    // principal-reference handler instead of a resourcePoolName. Import and the
                    // conflict check read it from a WTPrincipalReference child.
                    if (poolType.equalsIgnoreCase("Group")) {
                        WTPrincipalReference ref = ((WTPrincipalReference) rscpoolObj);
                        IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, ref, resourcePool, exporter);
                    } else {
                        // Context-team and role pools keep the stored string as their name, so
                        // import can recognise them by type without a lookup.
                        if (a_Pool.equalsIgnoreCase("Context Team") || a_Pool.startsWith(Role.class.getName())) {
                            resourcePool.addValue("resourcePoolName", poolName);
                        } else {
                            // For team pools, the name comes either from the TeamTemplateReference
                            // directly or, for other references, from a loaded TeamTemplate. If
                            // neither applies, the name stays "". Import uses this name with
                            // TeamHelper.service.getTeamTemplate in the target container.
                            if (rscpoolObj instanceof TeamTemplateReference) {
                                poolName = ((TeamTemplateReference) rscpoolObj).getName();
                            } else if (rscpoolObj != null) {
                                Persistable obj = rscpoolObj.getObject();
                                if (obj instanceof TeamTemplate) {
                                    poolName = TeamTemplateReference.newTeamTemplateReference(((TeamTemplate) obj)).getName();
                                }
                            }
                            resourcePool.addValue("resourcePoolName", poolName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses only two outcomes: "Group" when the resolved pool object is a WTPrincipalReference, and
     * "Team" for anything else, including a null resolution result.
     */
    private String getPoolType(String pool) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("getPoolType : IN... : " + pool);
        }
        Object rscPool = WfResourcePool.getObjectReference(pool);
        if (rscPool instanceof WTPrincipalReference) {
            return "Group";
        }
        return "Team";
    }

    /**
     * Creates all the objects first and then passes the whole list to the
     * superclass to populate them as a batch.
     */
    @Override
    public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer) throws WTException {
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "Begin");
        for (IxbHndHelper.ElementObjectPair pair : pairs) {
            // Each pair's object is replaced by a freshly created template before the superclass
            // sees the batch, so any object already held by a pair is discarded here.
            pair.object = createObject(pair.element, importer);
        }

        super.importAttributeBatch(pairs, importer);
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "End");
    }

    /**
     * Builds a new template in the container named by the element's container path, then fills it
     * through setAttribute. The template's values therefore depend on the container being
     * resolvable from objectContainerPath.
     */
    public Object createObject(IxbElement element, Importer importer) throws WTException {
        WTContainerRef root = WorkflowIXHelper.readContainerPath(element);
        WfAssignedActivityTemplate newInstance = WfAssignedActivityTemplate.newWfAssignedActivityTemplate(root);
        return setAttribute(newInstance, element, importer);
    }

    /**
     * Fills the given template from the element and returns that same object. Variables are
     * imported first, then the scalar values. The CREATOR actor role is removed next, followed by
     * the principal, role, actor-role, team and variable assignees, the resource pools, the
     * context-signature values and finally the parent reference. Property vetoes are rethrown as
     * WTException.
     */
    protected Object setAttribute(Object md, IxbElement bo, Importer importer) throws WTException {
        // The container is used for every team template lookup below, both for the single team
        // template and for team assignees and team pools.
        WTContainerRef root = WorkflowIXHelper.readContainerPath(bo);
        WfAssignedActivityTemplate imp_WfAssignedActivityTemplate = (WfAssignedActivityTemplate) md;
        // Import the workflow variable attributes
        IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, imp_WfAssignedActivityTemplate, bo, importer);

        // getElement("taskName") is dereferenced directly, so the element must be present.
        // exportAttribute writes it unconditionally.
        String taskName = bo.getElement("taskName").getValue();
        if (taskName != null) {
            imp_WfAssignedActivityTemplate.setTaskName(taskName);
        }
        // A missing instructions element leaves the template's instructions unchanged. A present
        // value has export's special-character replacement reversed before it is set.
        String instructions = bo.getValue("instructions");
        if (instructions != null) {
            try {
                instructions = WorkflowDefinerHelper.replaceSpecialCharactersForImport(instructions);
                imp_WfAssignedActivityTemplate.setInstructions(instructions);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }

        String sendNotification = bo.getElement("sendNotification").getValue();
        if (sendNotification != null) {
            // Boolean.valueOf yields true only for "true" ignoring case, so "TRUE" gives true and
            // "yes" or "" gives false.
            imp_WfAssignedActivityTemplate.setSendNotification(Boolean.valueOf(sendNotification).booleanValue());
        }

        // A missing or empty name leaves the team template unset. A name that is not found in the
        // target container is also skipped without any error.
        String teamTemplateName = "";
        if (bo.getElement("teamTemplateName") != null) {
            teamTemplateName = bo.getElement("teamTemplateName").getValue();
        }
        if (teamTemplateName != null && !teamTemplateName.equals("")) {
            TeamTemplate tt = TeamHelper.service.getTeamTemplate(root, teamTemplateName);
            if (tt != null) {
                try {
                    imp_WfAssignedActivityTemplate.setTeamTemplateReference(TeamTemplateReference.newTeamTemplateReference(tt));
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
        }

        String teamVariableName = "";
        if (bo.getElement("teamVariableName") != null) {
            teamVariableName = bo.getElement("teamVariableName").getValue();
        }
        // A missing element leaves teamVariableName as "", which is still set. Only an element
        // whose value is null leaves the template's current team variable name in place.
        if (teamVariableName != null) {
            try {
                imp_WfAssignedActivityTemplate.setTeamVariableName(teamVariableName);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }

        String signingRequired = bo.getElement("signingRequired").getValue();
        if (signingRequired != null) {
            try {
                imp_WfAssignedActivityTemplate.setSigningRequired(Boolean.valueOf(signingRequired).booleanValue());
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }

        // This happens before the actor-role section below adds the actor-role assignees listed in
        // the element.
        imp_WfAssignedActivityTemplate.removeActorRole(ActorRole.CREATOR);

        // Each principal reference is imported by the principal-reference handler. A result that
        // is not a WTPrincipalReference is skipped without error, along with its role setups.
        IxbElement exp_principalAssignees = bo.getElement("WfPrincipalAssigneeInfo");
        if (exp_principalAssignees != null) {
            Enumeration inspAssignees = exp_principalAssignees.getElements("WfPrincipalAssignee");
            while (inspAssignees.hasMoreElements()) {
                IxbElement principalAssignee = (IxbElement) inspAssignees.nextElement();
                IxbElement principalRef = principalAssignee.getElement("WTPrincipalReference");

                Object principalObj = IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null,
                        principalRef, importer);
                if (principalObj != null && principalObj instanceof WTPrincipalReference) {
                    WTPrincipalReference ref = (WTPrincipalReference) principalObj;
                    WfPrincipalAssignee inspAssignee = new WfPrincipalAssignee();
                    WTPrincipal mainPrincipal = ((WTPrincipal) ref.getObject());
                    try {
                        inspAssignee.setPrincipal(ref);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    // setWfAssigneeAttributes fills the required flag and completion policy on the
                    // same object it receives and returns it.
                    WfPrincipalAssignee prinipalAssignee = (WfPrincipalAssignee) setWfAssigneeAttributes(principalAssignee, inspAssignee);
                    imp_WfAssignedActivityTemplate.addPrincipalAssignee(prinipalAssignee);

                    // The principal's display name is the assignTo key under which this assignee's
                    // permission entries are appended with assign type "Principal".
                    String displayName = ref.getDisplayName();

                    Enumeration e = principalAssignee.getElements("WfRoleSetup");
                    while (e.hasMoreElements()) {
                        IxbElement assigneeRoleSetUp = (IxbElement) e.nextElement();
                        // setWfRoleSetUpAttributes returns the same template it was given, so this
                        // reassignment keeps the same object.
                        imp_WfAssignedActivityTemplate = setWfRoleSetUpAttributes(assigneeRoleSetUp, imp_WfAssignedActivityTemplate, "Principal",
                                displayName, prinipalAssignee);
                    }

                }
            }
        }

        // Role assignees with a missing or empty role value are skipped. The rest are converted
        // with Role.toRole, and their role setups are appended under assign type "Role" keyed by
        // the role string as exported.
        IxbElement exp_roleAssignees = bo.getElement("WfRoleAssigneeInfo");
        if (exp_roleAssignees != null) {
            Enumeration two = exp_roleAssignees.getElements("WfRoleAssignee");
            while (two.hasMoreElements()) {
                IxbElement newRoleAssignee = (IxbElement) two.nextElement();
                String assignee_role = newRoleAssignee.getElement("role").getValue();

                if (assignee_role != null && !assignee_role.equals("")) {
                    WfRoleAssignee rAssignee = new WfRoleAssignee();
                    try {
                        rAssignee.setRole(Role.toRole(assignee_role));
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    WfRoleAssignee roleAssignee = (WfRoleAssignee) setWfAssigneeAttributes(newRoleAssignee, rAssignee);
                    imp_WfAssignedActivityTemplate.addRoleAssignee(roleAssignee);

                    Enumeration e = newRoleAssignee.getElements("WfRoleSetup");
                    while (e.hasMoreElements()) {
                        IxbElement assigneeRoleSetUp = (IxbElement) e.nextElement();
                        imp_WfAssignedActivityTemplate = setWfRoleSetUpAttributes(assigneeRoleSetUp, imp_WfAssignedActivityTemplate, "Role",
                                assignee_role, roleAssignee);
                    }
                }

            }
        }

        // Same pattern as role assignees, with the string converted by ActorRole.toActorRole.
        // Permission entries use assign type "ActorRole" and the exported actor-role string.
        IxbElement actorRoleAssignees = bo.getElement("WfActorRoleAssigneeInfo");
        if (actorRoleAssignees != null) {
            Enumeration a = actorRoleAssignees.getElements("WfActorRoleAssignee");
            while (a.hasMoreElements()) {
                IxbElement newActorRoleAssignee = (IxbElement) a.nextElement();
                String actor_role = newActorRoleAssignee.getElement("role").getValue();

                if (actor_role != null && !actor_role.equals("")) {
                    WfActorRoleAssignee aAssignee = new WfActorRoleAssignee();
                    try {
                        aAssignee.setActorRole(ActorRole.toActorRole(actor_role));
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    WfActorRoleAssignee actorRoleAssignee = (WfActorRoleAssignee) setWfAssigneeAttributes(newActorRoleAssignee, aAssignee);
                    imp_WfAssignedActivityTemplate.addActorRoleAssignee(actorRoleAssignee);

                    Enumeration e = newActorRoleAssignee.getElements("WfRoleSetup");
                    while (e.hasMoreElements()) {
                        IxbElement assigneeRoleSetUp = (IxbElement) e.nextElement();
                        imp_WfAssignedActivityTemplate = setWfRoleSetUpAttributes(assigneeRoleSetUp, imp_WfAssignedActivityTemplate, "ActorRole",
                                actor_role, actorRoleAssignee);
                    }
                }

            }
        }

        // A team assignee is added only when its team template name resolves in the target
        // container; otherwise it is dropped. Its required flag and policy are applied, and no
        // role setups are read for it.
        IxbElement teamAssignees = bo.getElement("WfTeamAssigneeInfo");
        if (teamAssignees != null) {
            Enumeration i = teamAssignees.getElements("WfTeamAssignee");
            while (i.hasMoreElements()) {
                IxbElement newTeamAssignee = (IxbElement) i.nextElement();
                String team_name = newTeamAssignee.getElement("teamTemplateName").getValue();
                TeamTemplateReference team = null;
                if (team_name != null && !team_name.equals("")) {
                    TeamTemplate tt = TeamHelper.service.getTeamTemplate(root, team_name);
                    if (tt != null) {
                        team = TeamTemplateReference.newTeamTemplateReference(tt);
                    }

                    if (team != null) {
                        WfTeamAssignee tAssignee = new WfTeamAssignee();
                        try {
                            tAssignee.setTeamTemplate(team);
                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }
                        imp_WfAssignedActivityTemplate.addTeamAssignee((WfTeamAssignee) setWfAssigneeAttributes(newTeamAssignee, tAssignee));
                    }
                }

            }
        }

        // Each name is resolved through the template's context signature, and names without a
        // WfVariableInfo are dropped. Role setups use assign type "Var" and the variable name from
        // the built assignee.
        IxbElement exp_variableAssignees = bo.getElement("WfVariableAssigneeInfo");
        if (exp_variableAssignees != null) {
            Enumeration iii = exp_variableAssignees.getElements("WfVariableAssignee");
            while (iii.hasMoreElements()) {
                IxbElement variableAssignee = (IxbElement) iii.nextElement();
                String expressedVarName = variableAssignee.getElement("name").getValue();

                if (expressedVarName != null && !expressedVarName.equals("")) {
                    WfVariableInfo varInfo = imp_WfAssignedActivityTemplate.getContextSignature().getVariableInfo(expressedVarName);
                    if (varInfo != null) {
                        WfVariableAssignee variableAssignee_ = new WfVariableAssignee(varInfo);
                        if (variableAssignee_ != null) {
                            WfVariableAssignee varAssignee = (WfVariableAssignee) setWfAssigneeAttributes(variableAssignee, variableAssignee_);
                            imp_WfAssignedActivityTemplate.addVariableAssignee(varAssignee);

                            Enumeration e = variableAssignee.getElements("WfRoleSetup");
                            while (e.hasMoreElements()) {
                                IxbElement assigneeRoleSetUp = (IxbElement) e.nextElement();
                                imp_WfAssignedActivityTemplate = setWfRoleSetUpAttributes(assigneeRoleSetUp, imp_WfAssignedActivityTemplate,
                                        "Var", varAssignee.getVarName(), varAssignee);

                            }
                        }
                    }
                }

            }
        }

        // Each pool element is turned into a storage string and added under its role. "Context
        // Team" and "Container Team" map to "Context Team". A Role with the class-name prefix maps
        // to the role's string value. Group maps to WfResourcePool.toString of the imported
        // principal reference, and Team maps to WfResourcePool.toString of the template found by
        // name.
        IxbElement resoucePoolInfo = bo.getElement("WfResourcePoolInfo");
        if (resoucePoolInfo != null) {
            Enumeration resourcePools = resoucePoolInfo.getElements("WfResourcePool");
            while (resourcePools.hasMoreElements()) {
                IxbElement resourcePool = (IxbElement) resourcePools.nextElement();
                String role = resourcePool.getElement("role").getValue();
                String resourcePoolType = resourcePool.getElement("resourcePoolType").getValue();
                String resourcePoolName = null;
                IxbElement element = resourcePool.getElement("resourcePoolName");
                if (element != null) {
                    resourcePoolName = element.getValue();
                }
                String poolStorageName = "";

                if (!resourcePoolType.equalsIgnoreCase("Context Team") && !resourcePoolType.equalsIgnoreCase("Container Team")) {
                    // Role.toEnumeratedType is given the whole prefixed string that export wrote.
                    // getStringValue then gives the form stored in the pool map.
                    if (resourcePoolType.equalsIgnoreCase("Role") && resourcePoolName.startsWith(Role.class.getName())) {
                        Role rol = (Role) Role.toEnumeratedType(resourcePoolName);
                        poolStorageName = rol.getStringValue();
                    } else if (resourcePoolType.equalsIgnoreCase("Group")) {
                        IxbElement element2 = resourcePool.getElement("WTPrincipalReference");
                        Object tmpObj = IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, element2, importer);
                        if (tmpObj != null && tmpObj instanceof WTPrincipalReference) {
                            WTPrincipalReference ref = (WTPrincipalReference) tmpObj;
                            if (ref != null) {
                                poolStorageName = WfResourcePool.toString(ref);
                            }
                        }
                    } else if (resourcePoolType.equalsIgnoreCase("Team")) {
                        TeamTemplate tt = TeamHelper.service.getTeamTemplate(root, resourcePoolName);
                        if (tt != null) {
                            poolStorageName = WfResourcePool.toString(TeamTemplateReference.newTeamTemplateReference(tt));
                        }
                    }
                } else {
                    poolStorageName = "Context Team";
                }
                // addResourcePool is called for each pool element, including when no case produced
                // a name. For example, a Team pool whose template is missing in the container is
                // added with "" for its role.
                imp_WfAssignedActivityTemplate.addResourcePool(poolStorageName, Role.toRole(role));
            }
        }

        String taskForm = bo.getValue("taskFormTemplateName");
        if (taskForm != null) {
            try {
                imp_WfAssignedActivityTemplate.getContextSignature().setTaskTemplateName(taskForm);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }
        // The renderer is parsed with Integer.valueOf, so a non-numeric value raises
        // NumberFormatException and stops the import of this template.
        String rendererInt = bo.getValue("renderer");
        if (rendererInt != null) {
            imp_WfAssignedActivityTemplate.getContextSignature().setRenderer(Integer.valueOf(rendererInt));
        }

        // The old parent identifier is mapped to the parent object created by this import. That
        // object is then wrapped in a new WfContainerTemplateReference and set as the parent.
        String exp_parentId = bo.getElement("parentLocalId").getValue();
        WfContainerTemplate exp_parentTemplate = (WfContainerTemplate) IxbHndHelper.getNewObjectByOldObjectId(exp_parentId, importer);
        WfContainerTemplateReference wfContainerRef = new WfContainerTemplateReference();
        wfContainerRef.setObject(exp_parentTemplate);
        imp_WfAssignedActivityTemplate.setParentTemplate(wfContainerRef);

        return imp_WfAssignedActivityTemplate;
    }

    /**
     * Replaces the assignee's completion policy with a new WfCompletionPolicy. Values whose
     * element is present but null keep the policy's defaults. The required, completionPolicyType
     * and completionPolicyValue elements are dereferenced directly, so they must exist; the export
     * helpers write all three for each assignee.
     */
    private static WfAssignee setWfAssigneeAttributes(IxbElement newAssignee, WfAssignee assignee) throws WTException {
        WfCompletionPolicy compPolicy = new WfCompletionPolicy();
        try {
            String required = newAssignee.getElement("required").getValue();
            if (required != null) {
                assignee.setRequired(Boolean.valueOf(required).booleanValue());
            }
            String completionPolicyType = newAssignee.getElement("completionPolicyType").getValue();
            if (completionPolicyType != null) {
                // The string written by export from getName().toString() is converted back with
                // WfCompletionType.toWfCompletionType.
                compPolicy.setName(WfCompletionType.toWfCompletionType(completionPolicyType));
            }
            String completionPolicyValue = newAssignee.getElement("completionPolicyValue").getValue();
            if (completionPolicyValue != null) {
                // The value is parsed as an int, so "3" becomes 3. Export wrote it as a long with
                // Long.toString.
                compPolicy.setValue(Integer.valueOf(completionPolicyValue).intValue());
            }
            assignee.setCompletionPolicy(compPolicy);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }

        return assignee;
    }

    /**
     * Rebuilds one permission entry from a WfRoleSetup element and appends it to the template's
     * map under the assign type and key given by the caller. A missing permission value becomes
     * false through Boolean.valueOf(null). For example, viewPermission "true" with the other two
     * absent gives {true, false, false}.
     */
    private static WfAssignedActivityTemplate setWfRoleSetUpAttributes(IxbElement newRoleElem, WfAssignedActivityTemplate startTemplate,
            String assignType, String assignTo, WfAssignee assignee) throws WTException {
        Boolean[] bools = new Boolean[3];
        String roleName = newRoleElem.getValue("role");
        String viewPerm = newRoleElem.getValue("viewPermission");
        String addPerm = newRoleElem.getValue("addPermission");
        String removePerm = newRoleElem.getValue("removePermission");
        bools[0] = Boolean.valueOf(viewPerm);
        bools[1] = Boolean.valueOf(addPerm);
        bools[2] = Boolean.valueOf(removePerm);

        startTemplate.appendPermissionMap(assignType, assignTo, Role.toRole(roleName), bools);
        return startTemplate;
    }

    /**
     * Runs the superclass batch check first, then checks only pairs whose object is still null.
     * For each such pair it checks the team template, the task type, roles and role setups of role
     * assignees, actor roles, principal references, resource pools and team assignees. Conflicts
     * are added to importer.generalConflictSet against the enclosing process template.
     */
    @SuppressWarnings("unchecked") // intermixing untyped libraries
    protected void checkConflictsForWfAssignedActivityTemplate(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer,
            ElementImporter caller) throws WTException {
        super.checkConflictForAttributeBatch(pairs, importer, caller);

        for (IxbHndHelper.ElementObjectPair pair : pairs) {
            // A pair that already holds an object is skipped, so only elements with no object
            // after the superclass check are examined here.
            if (pair.object != null)
		{
			continue;
		}
            IxbElement exp_WfAssignedActivityTemplate = pair.element;
            // The activity's name from WfTemplateObjectInfo is passed into each conflict check and
            // message as the template name.
            IxbElement exp_WfTemplateObject = exp_WfAssignedActivityTemplate.getElement("WfTemplateObjectInfo");
            String expressedTemplateName = exp_WfTemplateObject.getValue("name");
            IxbElement exp_ProcessTemplate = WorkflowIXHelper.getWorkflowTemplateElement(exp_WfAssignedActivityTemplate);
            String exp_ProcessTemplate_internalName = WorkflowIXHelper.getWorkflowTemplateIdentity(exp_ProcessTemplate);
            // The element is put into MethodContext for the duration of this pair's checks and
            // removed after the team-assignee checks at the end of the loop body.
            MethodContext.getContext().put(exp_WfAssignedActivityTemplate, Boolean.TRUE);
            // Conflicts recorded below are attributed to the process template's identity until the
            // ID is reset to "" at the end of this pair.
            importer.generalConflictSet.setCurrentObjectID(exp_ProcessTemplate_internalName);
            WTContainerRef root = WorkflowIXHelper.readContainerPath(exp_WfAssignedActivityTemplate);

            String team_name = exp_WfAssignedActivityTemplate.getValue("teamTemplateName");
            if (team_name != null && !team_name.equals("")) {
                WorkflowIXHelper.checkTeamTemplateConflict(exp_ProcessTemplate, importer, team_name, root, expressedTemplateName);
            }

            String taskName = exp_WfAssignedActivityTemplate.getValue("taskName");
            // A non-null task name that is not among the values returned by
            // WfDefinerHelper.getTaskTypes adds a TASK_NAME_DOES_NOT_EXISTS conflict. A missing
            // task name is not checked.
            if (taskName != null && !isValidTaskType(taskName)) {
                IXBImpConflict impTaskNameConflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                        "TASK_NAME_DOES_NOT_EXISTS", new Object[] { taskName, expressedTemplateName }, "taskName", taskName,
                        exp_ProcessTemplate_internalName, true);
                importer.generalConflictSet.addConflict(IXBConflictType.TASK_NAME_DOES_NOT_EXISTS, impTaskNameConflict, exp_ProcessTemplate,
                        importer, null);
            }

            IxbElement exp_roleAssignees = exp_WfAssignedActivityTemplate.getElement("WfRoleAssigneeInfo");
            if (exp_roleAssignees != null) {
                Enumeration two = exp_roleAssignees.getElements("WfRoleAssignee");
                if (two != null) {
                    while (two.hasMoreElements()) {
                        IxbElement exp_roleAssignee = (IxbElement) two.nextElement();

                        String exp_roleAssignee_roleName = exp_roleAssignee.getElement("role").getValue();

                        // Both the assignee's own role and each role named in its WfRoleSetup
                        // children are checked against the target system.
                        WorkflowIXHelper.checkRoleConflict(exp_ProcessTemplate, importer, exp_roleAssignee_roleName, expressedTemplateName);
                        checkConflictForRoleSetUp(exp_ProcessTemplate, exp_roleAssignee, importer, expressedTemplateName);
                    }
                }

            }

            IxbElement exp_actorRoleAssignees = exp_WfAssignedActivityTemplate.getElement("WfActorRoleAssigneeInfo");
            if (exp_actorRoleAssignees != null) {
                Enumeration a = exp_actorRoleAssignees.getElements("WfActorRoleAssignee");
                while (a.hasMoreElements()) {
                    IxbElement exp_actorRoleAssignee = (IxbElement) a.nextElement();

                    String exp_actorRoleAssignee_actorRoleName = exp_actorRoleAssignee.getElement("role").getValue();
                    // Validity is tested by attempting the same conversion setAttribute uses.
                    // WTInvalidParameterException becomes an ACTOR_ROLE_DOES_NOT_EXISTS conflict,
                    // and the role setups are checked in either case.
                    try {
                        ActorRole.toActorRole(exp_actorRoleAssignee_actorRoleName);
                    } catch (WTInvalidParameterException e) {
                        IXBImpConflict impActorRoleConflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                "ACTOR_ROLE_DOES_NOT_EXISTS",
                                new Object[] { exp_actorRoleAssignee_actorRoleName, expressedTemplateName }, "WfActorRoleAssignee",
                                exp_actorRoleAssignee_actorRoleName, exp_ProcessTemplate_internalName, true);
                        importer.generalConflictSet.addConflict(IXBConflictType.ACTOR_ROLE_DOES_NOT_EXISTS, impActorRoleConflict,
                                exp_ProcessTemplate, importer, null);

                    }
                    checkConflictForRoleSetUp(exp_ProcessTemplate, exp_actorRoleAssignee, importer, expressedTemplateName);
                }
            }

            IxbElement exp_principalAssignees = exp_WfAssignedActivityTemplate.getElement("WfPrincipalAssigneeInfo");
            if (exp_principalAssignees != null) {
                Enumeration principalAssignees = exp_principalAssignees.getElements("WfPrincipalAssignee");
                // Principal references from all principal assignees of this activity are collected
                // and passed to checkConflictForPrincipal in a single call.
                List<IxbHndHelper.ElementObjectPair> principalRefConflicts = new ArrayList<>();
                while (principalAssignees.hasMoreElements()) {
                    IxbElement principalAssignee = (IxbElement) principalAssignees.nextElement();
                    IxbElement exp_principalRefElemToCheck = principalAssignee.getElement("WTPrincipalReference");
                    principalRefConflicts.add(new IxbHndHelper.ElementObjectPair(exp_principalRefElemToCheck, null));
                }
                WorkflowIXHelper.checkConflictForPrincipal(exp_ProcessTemplate, principalRefConflicts, importer, expressedTemplateName, root);
            }
            IxbElement exp_pools = exp_WfAssignedActivityTemplate.getElement("WfResourcePoolInfo");
            if (exp_pools != null) {
                Enumeration resources = exp_pools.getElements("WfResourcePool");
                // For each pool, the pool's role is checked. Role pools also have their embedded
                // role checked, Team pools have their template name checked in the container, and
                // Group pools contribute a principal reference to one combined principal check
                // after the loop.
                List<IxbHndHelper.ElementObjectPair> principalRefConflicts = new ArrayList<>();
                if (resources != null) {
                    while (resources.hasMoreElements()) {
                        IxbElement exp_resourcePool = (IxbElement) resources.nextElement();
                        String role = exp_resourcePool.getElement("role").getValue();
                        String type = exp_resourcePool.getElement("resourcePoolType").getValue();
                        IxbElement exp_resourcePoolNameElem = exp_resourcePool.getElement("resourcePoolName");
                        String poolName = null;
                        WorkflowIXHelper.checkRoleConflict(exp_ProcessTemplate, importer, role, expressedTemplateName);
                        if (exp_resourcePoolNameElem != null) {
                            poolName = exp_resourcePoolNameElem.getValue();
                        }
                        // The embedded role is taken after Role's class name plus one more
                        // character. Role.class.getName() is wt.project.Role, 15 characters, so
                        // substring starts at index 16.
                        if (type.equalsIgnoreCase("Role") && poolName.startsWith(Role.class.getName())) {
                            WorkflowIXHelper.checkRoleConflict(exp_ProcessTemplate, importer,
                                    poolName.substring(Role.class.getName().length() + 1, poolName.length()), expressedTemplateName);
                        }
                        if (type.equalsIgnoreCase("Group")) {
                            IxbElement exp_resourcePool_principal = exp_resourcePool.getElement("WTPrincipalReference");
                            principalRefConflicts.add(new IxbHndHelper.ElementObjectPair(exp_resourcePool_principal, null));
                        }
                        if (type.equalsIgnoreCase("Team")) {
                            WorkflowIXHelper.checkTeamTemplateConflict(exp_ProcessTemplate, importer, poolName, root, expressedTemplateName);
                        }
                    }
                    WorkflowIXHelper.checkConflictForPrincipal(exp_ProcessTemplate, principalRefConflicts, importer, expressedTemplateName, root);
                }

            }

            // Each team assignee's template name is checked against the target container, matching
            // the lookup setAttribute makes.
            IxbElement exp_teamAssignees = exp_WfAssignedActivityTemplate.getElement("WfTeamAssigneeInfo");
            if (exp_teamAssignees != null) {
                Enumeration i = exp_teamAssignees.getElements("WfTeamAssignee");
                if (i != null) {
                    while (i.hasMoreElements()) {
                        IxbElement exp_teamAssignee = (IxbElement) i.nextElement();
                        String exp_temAssignee_team_name = exp_teamAssignee.getElement("teamTemplateName").getValue();
                        WorkflowIXHelper.checkTeamTemplateConflict(exp_ProcessTemplate, importer, exp_temAssignee_team_name, root,
                                expressedTemplateName);
                    }
                }
            }
            // Both values set at the start of this pair are cleared here, before the next pair.
            MethodContext.getContext().remove(exp_WfAssignedActivityTemplate);
            importer.generalConflictSet.setCurrentObjectID("");
        }

    }

    /**
     * Builds a fresh table of task types on each call and checks whether the name is among its
     * values, not its keys. contains uses equals, so the match is case-sensitive.
     */
    private boolean isValidTaskType(String taskName) throws WTException {
        Hashtable types = new Hashtable(10);
        WfDefinerHelper.getTaskTypes(new Vector(10), types);
        return types.values().contains(taskName);
    }

    /**
     * Checks each role named by a WfRoleSetup child of the given assignee element. It is called
     * for role and actor-role assignees only, not for principal or variable assignees.
     */
    private static void checkConflictForRoleSetUp(IxbElement exp_ProcessTemplate, IxbElement exp_roleAssignee, Importer importer,
            String templateName) throws WTException {
        Enumeration setups = exp_roleAssignee.getElements("WfRoleSetup");
        if (setups != null) {
            while (setups.hasMoreElements()) {
                IxbElement exp_roleSetup = (IxbElement) setups.nextElement();
                String roleStr = exp_roleSetup.getElement("role").getValue();
                WorkflowIXHelper.checkRoleConflict(exp_ProcessTemplate, importer, roleStr, templateName);
            }
        }
    }

    /**
     * The detailed per-element check runs only when BACIXBHelper.isBAC reports true for this
     * importer; otherwise only the superclass batch check runs.
     */
    @Override
    public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer, ElementImporter caller)
            throws WTException {
        if (BACIXBHelper.isBAC(importer)) {
            checkConflictsForWfAssignedActivityTemplate(pairs, importer, caller);
        } else {
            super.checkConflictForAttributeBatch(pairs, importer, caller);
        }

    }
}
