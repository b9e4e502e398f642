/*
 * Writes a workflow internal method template to import/export XML and rebuilds it from that XML.
 * Export adds host and invoked-method data, the default values of its notification context
 * variables, its parent id, its container path and its own local id. Import builds a new template
 * in the container named by the XML and resolves the parent through the importer. For
 * sendNotification templates it adds the notification variables, then fills their defaults from
 * the XML elements that export wrote. Conflict checking, only when the importer is BAC, runs the
 * base check and then validates each element's team templates, principals, roles and actors.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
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
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.SignatureVector;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfDestination;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.engine.WfEmailAttachmentType;
import wt.workflow.engine.WfEmailAttachments;
import wt.workflow.engine.WfExternalRecipientList;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

/**
 * Metadata registers this as the Attribute handler for WfInternalMethodTemplate under root tag
 * WfInternalMethodTemplate, naming ExpImpForWfTemplateObjectAttr as superclass; the class itself
 * extends the underscore-prefixed base, so every super call below reaches that base.
 */
@ExportableType( //
handlerType = "Attribute", //
className = WfInternalMethodTemplate.class, //
rootTag = "WfInternalMethodTemplate", //
generateCode = true, //
superClass = ExpImpForWfTemplateObjectAttr.class//
)
public class ExpImpForWfInternalMethodTemplateAttr extends _ExpImpForWfInternalMethodTemplateAttr {

    /**
     * Used as the logger name and as the class label in the begin/end log lines of
     * importAttributeBatch.
     */
    private static final String CLASSNAME = ExpImpForWfInternalMethodTemplateAttr.class.getName();
    private static Logger logger =
            LogR.getLogger(ExpImpForWfInternalMethodTemplateAttr.CLASSNAME);
    /**
     * Method name that setAttribute compares against; only templates whose method name equals this
     * value get the notification variables and the twelve-entry signature.
     */
    public static final String NOTIFY = "sendNotification";

    /**
     * Export order matters to import: the child tags written here (wfPrincipalVarInfo,
     * wfRolesVarInfo, wfActorVarInfo, wfTeamtemplateVarInfo, wfVariablesVarInfo,
     * wfEmailAddrsVarInfo, wfAttachmentsVarInfo) are the exact names createObject and the conflict
     * check look up. Each is written only when the matching context variable exists, has the
     * expected type name and a non-null default value.
     */
    @Override
    public void exportAttribute(final Object obj, final IxbElement element, Exporter exporter)
            throws WTException {
        WfInternalMethodTemplate activity = (WfInternalMethodTemplate) obj;
        // The base handler writes the shared template object attributes first, so this element
        // already carries them, including the WfTemplateObjectInfo child the conflict check reads,
        // before the values below are appended.
        super.exportAttribute(obj, element, exporter);
        // WfInvokedMethodTemplate properties.
        element.addValue("instructions", "");
        element.addValue("host", activity.getHost());
        // Writes the invoked-method attributes that createObject restores through
        // WorkflowIXHelper.importWfInvokedMethodTemplateAttribute, including the method name that
        // decides whether setAttribute adds notification variables.
        WorkflowIXHelper.exportWfInvokedMethodTemplateAttribute(activity, element, exporter);
        // adding variable info for principals
        WfVariableInfo principal_Var =
                activity.getContextSignature().getVariableInfo("principals");
        // if principal variable isn't of type java.util.vector, no need to add in export xml
        if (principal_Var != null) {
            // The type name is checked before the cast to Vector. A null default skips the whole
            // tag, while an empty vector still writes an empty wfPrincipalVarInfo element.
            if (principal_Var.getTypeName().equals("java.util.Vector")) {
                Vector passedVector = (Vector) principal_Var.getDefaultValue();
                if (passedVector != null) {
                    Enumeration en = passedVector.elements();
                    IxbElement wfPrincipal_Var =
                            element.addElement("wfPrincipalVarInfo");
                    while (en.hasMoreElements()) {
                        WTPrincipal wfPrincipal = (WTPrincipal) en.nextElement();
                        if (wfPrincipal != null) {
                            // Each principal is wrapped in a fresh reference so the
                            // principal-reference handler can write it as a WTPrincipalReference
                            // child, which is the tag createObject and the conflict check
                            // enumerate.
                            WTPrincipalReference XbPrincipalRef = new WTPrincipalReference();
                            XbPrincipalRef.setObject(wfPrincipal);
                            IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class,
                                    XbPrincipalRef, wfPrincipal_Var, exporter);
                        }
                    }
                }
            }
        }
        // adding variable info for roles
        WfVariableInfo role_Var =
                activity.getContextSignature().getVariableInfo("roles");
        // if role variable isn't of type java.util.vector, no need to add in export xml
        if (role_Var != null) {
            if (role_Var.getTypeName().equals("java.util.Vector")) {
                Vector v = (Vector) role_Var.getDefaultValue();
                if (v != null) {
                    Enumeration en = v.elements();
                    IxbElement wfRoles_Var =
                            element.addElement("wfRolesVarInfo");
                    while (en.hasMoreElements()) {
                        Object role = en.nextElement();
                        if (role != null) {
                            // Roles are written as their toString text; import passes this text
                            // back to Role.toRole, and the conflict check passes it to
                            // WorkflowIXHelper.checkRoleConflict.
                            wfRoles_Var.addValue("role", role.toString());
                        }
                    }
                }
            }
        }
        // adding variable info for actors
        WfVariableInfo actor_Var =
                activity.getContextSignature().getVariableInfo("actors");
        // Declared outside the actors block but only assigned inside it, after the actors have
        // been written.
        WfVariableInfo teamTemplate_Var = null;
        // Everything from here through the email addresses sits inside this block, so team
        // templates, variables, message template name and email addresses are exported only when
        // an actors variable exists. Attachments, further down, are outside it and are exported
        // regardless.
        if (actor_Var != null) {
            // if actor variable isn't of type java.util.vector, no need to add in export xml
            if (actor_Var.getTypeName().equals("java.util.Vector")) {
                Vector v = (Vector) actor_Var.getDefaultValue();
                if (v != null) {
                    Enumeration en = v.elements();
                    IxbElement wfActor_Var =
                            element.addElement("wfActorVarInfo");
                    while (en.hasMoreElements()) {
                        Object actor = en.nextElement();
                        if (actor != null) {
                            // Actors go under the wfCreator tag; import and the conflict check
                            // read that tag back through ActorRole.toActorRole.
                            wfActor_Var.addValue("wfCreator", actor.toString());
                        }
                    }
                }

            }
            teamTemplate_Var =
                    activity.getContextSignature().getVariableInfo("teamTemplates");
            // adding variable info for template team templates
            if (teamTemplate_Var != null) {
                // if teamTemplate variable isnt of type java.util.vector, no need to add in export xml
                if (teamTemplate_Var.getTypeName().equals("java.util.Vector")) {
                    Vector teamTemplates = (Vector) teamTemplate_Var.getDefaultValue();
                    if (teamTemplates != null) {
                        Enumeration teamTemplatesEnum = teamTemplates.elements();
                        IxbElement wfTeamTemplate_Var =
                                element.addElement("wfTeamtemplateVarInfo");
                        TeamTemplate teamTemplate = null;
                        while (teamTemplatesEnum.hasMoreElements()) {
                            teamTemplate = (TeamTemplate) teamTemplatesEnum.nextElement();
                            if (teamTemplate != null) {
                                // The team template is recorded by its display identifier. Import
                                // treats this text as a name and looks it up with
                                // TeamHelper.service.getTeamTemplate in the target container,
                                // dropping the entry if nothing is found.
                                String objectid = IdentityFactory.getDisplayIdentifier(teamTemplate).toString();
                                wfTeamTemplate_Var.addValue("name", objectid);
                            }
                        }
                    }
                }
            }
            // adding variable info for variables
            WfVariableInfo variable_Var =
                    activity.getContextSignature().getVariableInfo("variables");
            if (variable_Var != null) {
                // if variable Var isn't of type java.util.vector, no need to add in export xml
                if (variable_Var.getTypeName().equals("java.util.Vector")) {
                    Vector wfVariable_Var = (Vector) variable_Var.getDefaultValue();
                    if (wfVariable_Var != null) {
                        IxbElement wfVariablesVarInfo =
                                element.addElement("wfVariablesVarInfo");
                        Enumeration enu = wfVariable_Var.elements();
                        while (enu.hasMoreElements()) {
                            Object entry = enu.nextElement();
                            if (entry != null) {
                                // Entries may be WfVariableInfo objects or other values; either
                                // way only a name is written, and createObject resolves that name
                                // against the parent template's context signature, not the
                                // activity's.
                                if (entry instanceof WfVariableInfo) {
                                    wfVariablesVarInfo.addValue("name",
                                            ((WfVariableInfo) entry).getName());
                                } else {
                                    wfVariablesVarInfo.addValue("name", entry.toString());
                                }
                            } else {
                                // A null entry is logged and skipped, so the exported name list
                                // can be shorter than the vector.
                                logger.error(" Varinfo is null for " + variable_Var);
                            }

                        }

                    }

                }

            }

            // save msgTemplateName
            WfVariableInfo msgTemplateName_Var = activity.getContextSignature().getVariableInfo(
                    "msgTemplateName");

            if (msgTemplateName_Var != null) {
                // If msgTemplateName isn't of type java.lang.String, no need to
                // add in export xml
                if (msgTemplateName_Var.getTypeName().equals("java.lang.String")) {
                    String msgTemplateName = (String) msgTemplateName_Var.getDefaultValue();
                    // If the msgTemplateName is not empty, add it to the export file
                    if ((msgTemplateName != null) && (msgTemplateName.length() > 0)) {
                        element.addValue("msgTemplateName", msgTemplateName);
                    }
                }
            }

            // save external recipients email addrs
            WfVariableInfo emailAddrs_Var = activity.getContextSignature().getVariableInfo(
                    "emailAddrs");
            if (emailAddrs_Var != null) {
                // If emailAddrs isn't of type WfExternalRecipientList, no need
                // to add in export xml
                if (emailAddrs_Var.getTypeName().equals("wt.workflow.engine.WfExternalRecipientList")) {
                    WfExternalRecipientList emailAddrs = (WfExternalRecipientList) emailAddrs_Var.getDefaultValue();
                    // If the emailAddrs is not empty, add it to the export file
                    if ((emailAddrs != null) && (!emailAddrs.isEmpty())) {
                        String email_Addr;
                        Enumeration ecnum = emailAddrs.elements();
                        IxbElement wfEmailAddrsVar =
                                element.addElement("wfEmailAddrsVarInfo");
                        while (ecnum.hasMoreElements()) {
                            email_Addr = (String) ecnum.nextElement();
                            // skip empty addresses
                            if ((email_Addr != null) && (email_Addr.length() > 0)) {
                                wfEmailAddrsVar.addValue("emailId", email_Addr);
                            }
                        }
                    }
                }
            }
        }

        // save attachments
        WfVariableInfo attachments_Var = activity.getContextSignature().getVariableInfo(
                "attachments");
        if (attachments_Var != null) {
            // If attachments isn't of type WfEmailAttachments, no need to add in export xml
            if (attachments_Var.getTypeName().equals("wt.workflow.engine.WfEmailAttachments")) {
                WfEmailAttachments wfEmailAttachments = (WfEmailAttachments) attachments_Var.getDefaultValue();
                // If the wfEmailAttachments is not empty, add it to the export file
                if ((wfEmailAttachments != null) && (!wfEmailAttachments.isEmpty())) {
                    IxbElement wfAttachmentsVarInfo =
                            element.addElement("wfAttachmentsVarInfo");
                    IxbElement wfAttachmentsVar = null;
                    String key;
                    // The attachments map goes from a String key to a HashSet of attachment types.
                    // Each key becomes one wfAttachmentsVar with its set written through
                    // HashSet.toString; for a set of two types A and B this gives "[A, B]" in the
                    // set's iteration order, which createObject later strips of brackets and
                    // splits on commas.
                    HashMap map = wfEmailAttachments.getAttachments();
                    Set set = map.keySet();
                    HashSet valSet;
                    String token;
                    Iterator itr = set.iterator();
                    while (itr.hasNext()) {
                        key = (String) itr.next();
                        valSet = (HashSet) map.get(key);
                        // toString is taken before the key is checked, so the value set is read
                        // even for entries that are then skipped.
                        token = valSet.toString();
                        // Entries with a null key are not written.
                        if (key != null) {
                            wfAttachmentsVar =
                                    wfAttachmentsVarInfo.addElement("wfAttachmentsVar");
                            wfAttachmentsVar.addValue("key", key);
                            wfAttachmentsVar.addValue("value", token);

                        }
                    }
                }
            }
        }
        // parentLocalId provides the parent of this activity
        WfContainerTemplate wfContTmp = null;
        // The parent's persistent object identifier is written so import can find, through the
        // importer, the object created for that parent; this assumes the parent template is set
        // and persisted.
        wfContTmp = (WfContainerTemplate) activity.getParentTemplate().getObject();
        String persistable =
                wfContTmp.getPersistInfo().getObjectIdentifier().toString();
        element.addValue("parentLocalId", persistable);
        // ContainerPath
        element.addValue("objectContainerPath",
                WTContainerHelper.getPath(activity.getContainerReference()));
        //getting ObjectID/localID
        String localID =
                activity.getPersistInfo().getObjectIdentifier().toString();
        // The template's own persistent id, written last under the ObjectID/localId tag.
        element.addValue("ObjectID/localId", localID);
    }

    /**
     * Every pair's object is created and stored in pair.object before the base batch import runs,
     * so the base handler works on the new templates rather than on nulls. Begin and end are
     * logged around the whole batch.
     */
    @Override
    public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer)
            throws WTException {
        BACIXBHelper.logMethodBeginEnd(ExpImpForWfInternalMethodTemplateAttr.logger,
                ExpImpForWfInternalMethodTemplateAttr.CLASSNAME, "importAttributeBatch", "Begin");
        for (IxbHndHelper.ElementObjectPair pair : list) {
            Object newObj = createObject(pair.element, importer);

            pair.object = newObj;

        }
        super.importAttributeBatch(list, importer);
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "End");
    }

    /**
     * Builds one template from its element. Order matters: the container is read first, host and
     * invoked-method attributes set next, then the parent is resolved, the notification variables
     * added, generic variables imported, and only then are the notification variable defaults
     * filled. The parent reference is set last.
     */
    public Object createObject(IxbElement element, Importer importer)
        throws WTException
    {
        WfVariableInfo xbWfTeamTemplateRef;
        WTPrincipalReference principalRef = null;
        WTContainerRef xbRef = null;
        WfContainerTemplate xbParent = null;

        // read the target container
        xbRef = WorkflowIXHelper.readContainerPath(element);

        // create the new internal method template in that container
        WfInternalMethodTemplate tempInternalCtrl =
                WfInternalMethodTemplate.newWfInternalMethodTemplate(xbRef);
        // host is set before the invoked method attributes are imported
        String hostValue =
            element.getElement("host").getValue();
        // A null host value leaves the template's host as newWfInternalMethodTemplate left it.
        if (hostValue != null)
             tempInternalCtrl.setHost(hostValue);
        // The helper returns the template it populated; the result is cast back and replaces the
        // local reference.
        tempInternalCtrl = (WfInternalMethodTemplate)WorkflowIXHelper.importWfInvokedMethodTemplateAttribute(tempInternalCtrl, element, importer);

        /*ObjectID/localId of Parent*/
        String parentStringID = element.getElement("parentLocalId").getValue();
        // The exported parent id is resolved through the importer's old-to-new object mapping;
        // xbParent is later used to resolve variable names and to build the parent reference.
        xbParent = (WfContainerTemplate)IxbHndHelper.getNewObjectByOldObjectId(
                                           parentStringID, importer);
        // add the notification variables if this is a sendNotification template
        WfInternalMethodTemplate tmpRole = setAttribute(tempInternalCtrl);

        /** import wfVariableInfo **/
        IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, tmpRole, element, importer);
        // One context signature is shared by the principals, roles, actors, variables and email
        // address blocks.
        ProcessDataInfo tmpProcessDataInfo = tmpRole.getContextSignature();

        // import wfVariableInfo specific to InternalMethod activity template
        // import wfPrincipal_Var info
        IxbElement wfPrincipal_Var =
            element.getElement("wfPrincipalVarInfo");
        if(wfPrincipal_Var != null){
            Enumeration wfPrincipal_Var_arr = wfPrincipal_Var.getElements("WTPrincipalReference");
            WfVariableInfo wfPrinVarInfo =
                tmpProcessDataInfo.getVariableInfo("principals");
            if (wfPrinVarInfo != null) {
                // The imported principals are appended to the existing default vector, so anything
                // already in it stays ahead of them.
                Vector passedVector = (Vector) wfPrinVarInfo.getDefaultValue();
                while (wfPrincipal_Var_arr.hasMoreElements()) {
                    IxbElement wfPrincipal_info_Elem =
                            (IxbElement) wfPrincipal_Var_arr.nextElement();
                    // Each WTPrincipalReference child is imported with no target object. Only
                    // results that are WTPrincipalReference are kept, and the principal object
                    // itself is stored, matching the WTPrincipal values export reads from the
                    // vector.
                    Object o =
                            IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class,
                                    null, wfPrincipal_info_Elem, importer);
                    if (o instanceof WTPrincipalReference) {
                        principalRef = (WTPrincipalReference) o;
                        passedVector.addElement(principalRef.getObject());
                    }
                } // End of while(wfPrincipal_Var_arr.hasMoreElements() loop....
                if (passedVector != null) {
                    wfPrinVarInfo.setDefaultValue(passedVector);
                }
            } // End of if(wfPrinVarInfo != null)
        } // End of if(wfPrincipal_Var != null) Condition
        // import wfRoles_Var info
        IxbElement wfRoles_Var =
            element.getElement("wfRolesVarInfo");
        if(wfRoles_Var != null){
            WfVariableInfo wfRoleVarInfo =
                tmpProcessDataInfo.getVariableInfo("roles");
            if (wfRoleVarInfo != null) {
                Vector passedVector = (Vector) wfRoleVarInfo.getDefaultValue();
                String roleString = null;
                Role roleObj = null;
                Enumeration varEnum =
                    wfRoles_Var.getElements("role");
                while (varEnum.hasMoreElements()) {
                    IxbElement roleVarEl = (IxbElement) varEnum.nextElement();
                    roleString = roleVarEl.getValue();
                    if (roleString != null) {
                        // The exported role text is turned back into a Role and appended in XML
                        // order.
                        roleObj = Role.toRole(roleString);
                        passedVector.addElement(roleObj);
                    }
                }
                if (passedVector != null) {
                    wfRoleVarInfo.setDefaultValue(passedVector);
                }
            }
        }

        // import wfActor_Var info
        IxbElement wfActor_Var =
            element.getElement("wfActorVarInfo");
        if(wfActor_Var != null){
            WfVariableInfo wfActorVarInfo =
                tmpProcessDataInfo.getVariableInfo("actors");
            if (wfActorVarInfo != null) {
                Vector passedVector = (Vector) wfActorVarInfo.getDefaultValue();
                Enumeration varEnum =
                    wfActor_Var.getElements("wfCreator");
                String actorString = null;
                ActorRole actorObj = null;
                while (varEnum.hasMoreElements()) {
                    IxbElement actorVarEl =
                        (IxbElement) varEnum.nextElement();
                    actorString = actorVarEl.getValue();
                    if (actorString != null) {
                        // The conflict check calls this same conversion and catches
                        // WTInvalidParameterException for actor strings it rejects, recording a
                        // conflict instead.
                        actorObj = ActorRole.toActorRole(actorString);
                        passedVector.addElement(actorObj);
                    }
                }
                if (wfActorVarInfo != null) {
                    wfActorVarInfo.setDefaultValue(passedVector);
                }
            }
        }

        // import wfTeamtemplate_Var info
        IxbElement wfTeamtemplate_Var =
            element.getElement("wfTeamtemplateVarInfo");
        if(wfTeamtemplate_Var != null){
            // Re-reads the context signature before the team template lookup.
            tmpProcessDataInfo = tmpRole.getContextSignature();
            xbWfTeamTemplateRef =
                    tmpProcessDataInfo.getVariableInfo("teamTemplates");
            Vector passedVector = null;
            if (xbWfTeamTemplateRef != null) {
                passedVector =
                        (Vector) xbWfTeamTemplateRef.getDefaultValue();
                String teamTempName = null;
                Enumeration teamTemp =
                    wfTeamtemplate_Var.getElements("name");
                while (teamTemp.hasMoreElements()) {
                    IxbElement teamTemplateElem =
                        (IxbElement) teamTemp.nextElement();
                    teamTempName = teamTemplateElem.getValue();
                    TeamTemplate teamTemplate = null;
                    TeamTemplateReference teamTemplateRef = null;
                    if (teamTempName != null) {
                        // Lookup is by name in the target container; when the name is null or no
                        // template is found, the entry is dropped without error.
                        teamTemplate =
                                TeamHelper.service.getTeamTemplate(xbRef,
                                        teamTempName);
                    }
                    if (teamTemplate != null) {
                        teamTemplateRef =
                                TeamTemplateReference.newTeamTemplateReference(teamTemplate);
                    }
                    if (teamTemplateRef != null) {
                        passedVector.addElement(teamTemplateRef.getObject());
                    }
                }
                xbWfTeamTemplateRef.setDefaultValue(passedVector);
            }
        }


        // import wfVariables_Var info at activity level
        IxbElement wfVariables_Var =
            element.getElement("wfVariablesVarInfo");
        if(wfVariables_Var != null){
            ProcessDataInfo pDataInfoTmp = null;
            // Variable names are resolved in the parent's signature, so a name "x" from the XML
            // appends the parent's WfVariableInfo "x" to this activity's variables vector.
            pDataInfoTmp = xbParent.getContextSignature();
            // The team-template local is reused here to hold the "variables" variable info.
            xbWfTeamTemplateRef =
                            tmpProcessDataInfo.getVariableInfo("variables");

            if (xbWfTeamTemplateRef != null) {
                Vector passedVector =
                        (Vector) xbWfTeamTemplateRef.getDefaultValue();
                String varName = null;
                Enumeration varEnum =
                    wfVariables_Var.getElements("name");
                while (varEnum.hasMoreElements()) {
                    IxbElement var = (IxbElement) varEnum.nextElement();
                    varName = var.getValue();
                    if (varName != null) {
                        passedVector.addElement(pDataInfoTmp.getVariableInfo(varName));
                    }

                }
                xbWfTeamTemplateRef.setDefaultValue(passedVector);
            }

        }


        // getting the message template name
        WfVariableInfo msgTemplateName_Var = tmpRole.getContextSignature().getVariableInfo(
                "msgTemplateName");

        // The element may be absent when export skipped an empty name; then the default set by
        // setAttribute stays.
        IxbElement msgTemplateNameElement = element.getElement("msgTemplateName");
        String msgTemplateName = null;
        if (msgTemplateNameElement != null) {
            msgTemplateName = msgTemplateNameElement.getValue();
        }

        if (msgTemplateName != null) {
            msgTemplateName_Var.setDefaultValue(msgTemplateName);
        }

        // importing the values of emailAddrs element
        Enumeration wfEmailAddrsVar =
            element.getElements("wfEmailAddrsVarInfo");
        if( wfEmailAddrsVar != null)
        {
          // get the WfVariableInfo for the emailAddrs
          WfVariableInfo wfEmailAddrsVarInfo = tmpProcessDataInfo.getVariableInfo("emailAddrs");
          if ( wfEmailAddrsVarInfo != null)
          {
            // The list is the WfExternalRecipientList default created by setAttribute, so imported
            // addresses are added to it rather than replacing it.
            WfExternalRecipientList list = (WfExternalRecipientList) wfEmailAddrsVarInfo.getDefaultValue();

            while ( wfEmailAddrsVar.hasMoreElements())
            {
              IxbElement curr =
                  (IxbElement) wfEmailAddrsVar.nextElement();
              if(curr != null){
                  Enumeration emailIds = curr.getElements("emailId");
                  while ( emailIds.hasMoreElements())
                  {
                    String emailId = ((IxbElement) emailIds.nextElement()).getValue();
                    list.addElement( emailId);
                  }
              }
            }// while
            wfEmailAddrsVarInfo.setDefaultValue(list);
          } // if wfEmailAddrsVarInfo
        } // if wfEmailAddrsVar

        // importing the values of attachments element
        IxbElement wfAttachmentsVar =
            element.getElement("wfAttachmentsVarInfo");
        if( wfAttachmentsVar != null)
        {
          // get the WfVariableInfo for the attachments
          WfVariableInfo wfAttachmentsVarInfo = tmpRole.getContextSignature().getVariableInfo("attachments");
          if ( wfAttachmentsVarInfo != null)
          {
            WfEmailAttachments emailAttachments = (WfEmailAttachments) wfAttachmentsVarInfo.getDefaultValue();
            // Entries are merged into the map returned by the attachments default's
            // getAttachments.
            HashMap map = emailAttachments.getAttachments();
            Enumeration wfAttchsVar =
                wfAttachmentsVar.getElements("wfAttachmentsVar");

            while ( wfAttchsVar.hasMoreElements())
            {
              IxbElement elt2 =
                  (IxbElement) wfAttchsVar.nextElement();
              // Key and value come from the key and value children that export wrote for each
              // wfAttachmentsVar.
              String key = elt2.getValue("key");
              String values = elt2.getValue("value");

              // Strip the leading and trailing braces
              values = values.substring(1, values.length()-1);

              // Break the values apart
              StringTokenizer st = new StringTokenizer(values,",");

              // Initialize the emailProp set with the previous values
              HashSet attachmentTypeSet = null;
              // An existing set for the same key is extended rather than replaced, so repeated
              // keys in the XML merge their types.
              if ( map.containsKey( key))
                attachmentTypeSet = (HashSet) map.get( key);
              if ( attachmentTypeSet == null)
                attachmentTypeSet = new HashSet();

              while ( st.hasMoreElements())
              {
                String emailProp = (String) st.nextElement();
                // Trimming is needed because HashSet text separates items with a comma and a
                // space; " B" becomes "B" before WfEmailAttachmentType.toWfEmailAttachmentType
                // converts it.
                emailProp = emailProp.trim();
                attachmentTypeSet.add( WfEmailAttachmentType.toWfEmailAttachmentType( emailProp));
              } // while
              map.put( key, attachmentTypeSet);
            }// while
          } // if wfAttachmentsVarInfo
        } // if wfAttachmentsVar

        // set the parent container
        WfContainerTemplateReference xbParentRef =
                new WfContainerTemplateReference();
        // The parent reference is built from the template resolved earlier and is set only after
        // all variables are filled.
        xbParentRef.setObject(xbParent);
        tmpRole.setParentTemplate(xbParentRef);

        return tmpRole;
    } // End of createObject() method



    /**
     * Adds the notification context variables and replaces the signature, but only when the method
     * name equals NOTIFY; otherwise the template is returned unchanged. Every variable added is
     * local, not required and not visible, and gets a fresh default (empty String, empty Vector,
     * new list or attachments object, or Boolean.FALSE) that createObject later fills.
     */
    private WfInternalMethodTemplate setAttribute(WfInternalMethodTemplate pTemp)
            throws WTException {

            if (pTemp.getMethodName().equals(NOTIFY)) {

                ProcessDataInfo pdi = pTemp.getContextSignature();

                // Each variable follows the same sequence: create it, name it, set its type name,
                // flags and default, mark it LOCAL, then add it to the context signature.
                WfVariableInfo varInfoSubject = WfVariableInfo.newWfVariableInfo();
                varInfoSubject.setName("subject");
                varInfoSubject.setTypeName("java.lang.String");
                varInfoSubject.setRequired(false);
                varInfoSubject.setVisible(false);
                varInfoSubject.setDefaultValue(new String(""));
                varInfoSubject.setDestination(WfDestination.LOCAL);
                pdi.addVariableInfo(varInfoSubject);

                WfVariableInfo varInfoMessage = WfVariableInfo.newWfVariableInfo();
                varInfoMessage.setName("message");
                varInfoMessage.setTypeName("java.lang.String");
                varInfoMessage.setRequired(false);
                varInfoMessage.setVisible(false);
                varInfoMessage.setDefaultValue(new String(""));
                varInfoMessage.setDestination(WfDestination.LOCAL);
                pdi.addVariableInfo(varInfoMessage);

                // The principals, roles, actors, teamTemplates and variables vectors created here
                // are the ones createObject appends imported values to.
                WfVariableInfo varInfoPrincipals = WfVariableInfo.newWfVariableInfo();
                varInfoPrincipals.setName("principals");
                varInfoPrincipals.setTypeName("java.util.Vector");
                varInfoPrincipals.setRequired(false);
                varInfoPrincipals.setVisible(false);
                varInfoPrincipals.setDefaultValue(new java.util.Vector());
                varInfoPrincipals.setDestination(WfDestination.LOCAL);
                pdi.addVariableInfo(varInfoPrincipals);

                WfVariableInfo varInfoRoles = WfVariableInfo.newWfVariableInfo();
                varInfoRoles.setName("roles");
                varInfoRoles.setTypeName("java.util.Vector");
                varInfoRoles.setRequired(false);
                varInfoRoles.setVisible(false);
                varInfoRoles.setDefaultValue(new java.util.Vector());
                varInfoRoles.setDestination(WfDestination.LOCAL);
                pdi.addVariableInfo(varInfoRoles);

                WfVariableInfo varInfoActors = WfVariableInfo.newWfVariableInfo();
                varInfoActors.setName("actors");
                varInfoActors.setTypeName("java.util.Vector");
                varInfoActors.setRequired(false);
                varInfoActors.setVisible(false);
                varInfoActors.setDefaultValue(new java.util.Vector());
                varInfoActors.setDestination(WfDestination.LOCAL);
                pdi.addVariableInfo(varInfoActors);

                WfVariableInfo varInfoTeamTemplates = WfVariableInfo.newWfVariableInfo();
                varInfoTeamTemplates.setName("teamTemplates");
                varInfoTeamTemplates.setTypeName("java.util.Vector");
                varInfoTeamTemplates.setRequired(false);
                varInfoTeamTemplates.setVisible(false);
                varInfoTeamTemplates.setDefaultValue(new java.util.Vector());
                varInfoTeamTemplates.setDestination(WfDestination.LOCAL);
                pdi.addVariableInfo(varInfoTeamTemplates);

                WfVariableInfo varInfovariables = WfVariableInfo.newWfVariableInfo();
                varInfovariables.setName("variables");
                varInfovariables.setTypeName("java.util.Vector");
                varInfovariables.setRequired(false);
                varInfovariables.setVisible(false);
                varInfovariables.setDefaultValue(new java.util.Vector());
                varInfovariables.setDestination(WfDestination.LOCAL);
                pdi.addVariableInfo(varInfovariables);

                // Create the variable info for the Email Addresses, message name and attachments
                WfVariableInfo varInfoEmailAddrs = WfVariableInfo.newWfVariableInfo();
                varInfoEmailAddrs.setName("emailAddrs");
                // Construct the Typename of the complex data type
                String tmpTypeName = "wt.workflow.engine.WfExternalRecipientList";
                varInfoEmailAddrs.setTypeName(tmpTypeName);

                varInfoEmailAddrs.setRequired(false);
                varInfoEmailAddrs.setVisible(false);
                // Instantiate a new Object as the default value of the variable
                WfExternalRecipientList emailAddrs = new WfExternalRecipientList();
                varInfoEmailAddrs.setDefaultValue( emailAddrs);
                varInfoEmailAddrs.setDestination( WfDestination.LOCAL);
                pdi.addVariableInfo( varInfoEmailAddrs);

                // Create the variable info for the message name
                WfVariableInfo varInfoMessageName = WfVariableInfo.newWfVariableInfo();
                varInfoMessageName.setName("msgTemplateName");
                tmpTypeName = "java.lang.String";
                varInfoMessageName.setTypeName(tmpTypeName);
                varInfoMessageName.setRequired(false);
                varInfoMessageName.setVisible( false);
                // Instantiate a new Object as the default value of the variable for the message name
                String messageName = new String();
                varInfoMessageName.setDefaultValue( messageName);
                varInfoMessageName.setDestination( WfDestination.LOCAL);
                pdi.addVariableInfo( varInfoMessageName);

                // Create the variable info for the attachments
                WfVariableInfo varInfoAttachments = WfVariableInfo.newWfVariableInfo();
                varInfoAttachments.setName("attachments");
                // Construct the Typename of the complex data type
                tmpTypeName = "wt.workflow.engine.WfEmailAttachments";
                varInfoAttachments.setTypeName(tmpTypeName);
                varInfoAttachments.setRequired(false);
                varInfoAttachments.setVisible(false);
                // Instantiate a new Object as the default value of the variable
                WfEmailAttachments attachments = new WfEmailAttachments();
                varInfoAttachments.setDefaultValue( attachments);
                varInfoAttachments.setDestination( WfDestination.LOCAL);
                pdi.addVariableInfo( varInfoAttachments);

                // Create the variable info for the subject check
                WfVariableInfo varInfoSubjectCheck = WfVariableInfo.newWfVariableInfo();
                varInfoSubjectCheck.setName("subjectCheck");
                varInfoSubjectCheck.setTypeName("java.lang.Boolean");
                varInfoSubjectCheck.setRequired(false);
                varInfoSubjectCheck.setVisible(false);
                varInfoSubjectCheck.setDefaultValue( Boolean.FALSE);
                varInfoSubjectCheck.setDestination( WfDestination.LOCAL);
                pdi.addVariableInfo( varInfoSubjectCheck);

                // The signature lists twelve names in order: the eleven variables added above plus
                // "self", which gets no variable info here.
                SignatureVector sv = new SignatureVector();
                sv.addElement("subject");
                sv.addElement("message");
                sv.addElement("principals");
                sv.addElement("roles");
                sv.addElement("actors");
                sv.addElement("teamTemplates");
                sv.addElement("variables");
                sv.addElement("self");
                sv.addElement("msgTemplateName");
                sv.addElement("emailAddrs");
                sv.addElement("attachments");
                sv.addElement("subjectCheck");

                pTemp.setSignature(sv);

            }

            return pTemp;
        } // End of setAttribute()

    /**
     * Conflict checks go through this class's extra validation only when BACIXBHelper reports a
     * BAC import; any other import uses only the base check.
     */
    @Override
    public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer, ElementImporter elementImporter) throws WTException {
        if (BACIXBHelper.isBAC(importer)) {
            checkConflictsForWfInternalMethodTemplate(list, importer, elementImporter);
        } else {
            super.checkConflictForAttributeBatch(list, importer, elementImporter);
        }
    }

    /**
     * This method calls base method first and then does other validations.
     * @param list
     * @param importer
     * @param elementImporter
     * @throws WTException
     */
    private void checkConflictsForWfInternalMethodTemplate(List<IxbHndHelper.ElementObjectPair> list, Importer importer, ElementImporter elementImporter) throws WTException {
        // The base check runs once for the whole batch before the per-element checks below.
        super.checkConflictForAttributeBatch(list, importer, elementImporter);
        for (IxbHndHelper.ElementObjectPair pair : list) {
            IxbElement assocElem = pair.element;
            // mark the element while its conflicts are checked
            MethodContext.getContext().put(assocElem, Boolean.TRUE);
            // The activity name from WfTemplateObjectInfo is passed to each check for use in its
            // conflict messages.
            String actTempName = assocElem.getElement("WfTemplateObjectInfo").getValue("name");
            //Get the primaryWfTemplate to which this internal method template belongs
            IxbElement xmlPrimaryWfTemplate = WorkflowIXHelper.getWorkflowTemplateElement(assocElem);
            String primaryWFTemplateID = WorkflowIXHelper.getWorkflowTemplateIdentity(xmlPrimaryWfTemplate);
            // Conflicts found for this element are tied to the enclosing primary workflow
            // template's identity.
            importer.generalConflictSet.setCurrentObjectID(primaryWFTemplateID);
            WTContainerRef containerRef = WorkflowIXHelper.readContainerPath(assocElem);
            // A single teamTemplateName value is checked here when it is non-empty; the
            // wfTeamtemplateVarInfo names are checked separately below.
            String teamTemplateName = assocElem.getValue("teamTemplateName");
            // team template check
            if (teamTemplateName != null && !teamTemplateName.equals("")) {
                WorkflowIXHelper.checkTeamTemplateConflict(xmlPrimaryWfTemplate, importer, teamTemplateName, containerRef, actTempName);
            }
             // principal checks
            IxbElement wfPrincipal_Var = assocElem.getElement("wfPrincipalVarInfo");
            if (wfPrincipal_Var != null) {
                Enumeration wfPrincipal_Var_arr = wfPrincipal_Var.getElements("WTPrincipalReference");
                List XBWTPrincipalList = new ArrayList();
                while (wfPrincipal_Var_arr.hasMoreElements()) {
                    IxbElement wfPrincipal_info_Elem = (IxbElement) wfPrincipal_Var_arr.nextElement();
                    // Each principal element is paired with a null object so
                    // WorkflowIXHelper.checkConflictForPrincipal can check the whole list at once.
                    XBWTPrincipalList.add(new IxbHndHelper.ElementObjectPair(wfPrincipal_info_Elem, null));
                }
                WorkflowIXHelper.checkConflictForPrincipal(xmlPrimaryWfTemplate, XBWTPrincipalList, importer, actTempName, containerRef);
            }
            // Roles check
            IxbElement wfRoles_Var = assocElem.getElement("wfRolesVarInfo");
            if (wfRoles_Var != null) {
                Enumeration varEnum = wfRoles_Var.getElements("role");
                String roleName = null;
                if (varEnum != null) {
                    while (varEnum.hasMoreElements()) {
                        IxbElement roleName_ele = (IxbElement) varEnum.nextElement();
                        roleName = roleName_ele.getValue();
                        // Each role string is passed on as read, without filtering out null
                        // values.
                        WorkflowIXHelper.checkRoleConflict(xmlPrimaryWfTemplate, importer, roleName,actTempName);
                    }
                }
            }
             // actor check
            IxbElement wfActor_Var = assocElem.getElement("wfActorVarInfo");
            if (wfActor_Var != null) {
                Enumeration varEnum = wfActor_Var.getElements("wfCreator");
                //now we will enter one by one and check are these actorRoles present in
                //system or not and if they are not present just log the conflict
                while (varEnum.hasMoreElements()) {
                    IxbElement actorName_ele = (IxbElement) varEnum.nextElement();
                    String actorRoleString = actorName_ele.getValue();
                    try{
                    // The converted value is discarded; the call serves only to test whether the
                    // actor string is valid.
                    ActorRole.toActorRole(actorRoleString);
                    }catch(WTInvalidParameterException wtive){
                  // this means actor Role is  invalid so log the conflict
                        IXBImpConflict actRoleTri = new IXBImpConflict(
                        "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                        "ACTOR_ROLE_DOES_NOT_EXISTS", new Object[] {
                        actorRoleString, actTempName },
                        "WfActorRoleAssignee", actorRoleString,
                        primaryWFTemplateID, true);
                        // The conflict is added against the primary workflow template element and
                        // carries the actor string and activity name as message arguments.
                        importer.generalConflictSet.addConflict(IXBConflictType.ACTOR_ROLE_DOES_NOT_EXISTS,
                        actRoleTri, xmlPrimaryWfTemplate, importer,
                        null);
                    }
                }
            }
            //  team template checks
            IxbElement wfTeamTemplate_Var = assocElem.getElement("wfTeamtemplateVarInfo");
            if (wfTeamTemplate_Var != null) {
                Enumeration varEnum = wfTeamTemplate_Var.getElements("name");
                if (varEnum != null) {
                    while (varEnum.hasMoreElements()) {
                        IxbElement elem = (IxbElement) varEnum.nextElement();
                        String teamName = elem.getValue();
                        // Each exported team template name is checked in the same container that
                        // createObject will search.
                        WorkflowIXHelper.checkTeamTemplateConflict(xmlPrimaryWfTemplate, importer, teamName, containerRef, actTempName);
                    }
                }
            }
            // Marker removal and the reset of the current object id must happen after all checks
            // for this element, so the next element starts without them.
            MethodContext.getContext().remove(assocElem);
            importer.generalConflictSet.setCurrentObjectID("");
        }
    }

}
