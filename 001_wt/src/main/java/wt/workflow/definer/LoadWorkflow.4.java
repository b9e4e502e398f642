package wt.workflow.definer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.workflow.definer.NodeTemplateLinkEditor;
import wt.clients.workflow.definer.WfAssignedActivityTemplateEditor;
import wt.clients.workflow.definer.WfInternalMethodTemplateEditor;
import wt.clients.workflow.definer.WfTemplateObjectEditor;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.org.AmbiguousPrincipalException;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.project.ActorRole;
import wt.project.Role;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.workflow.work.WfTeamAssignee;

/**
 * Loader callbacks for workflow template rows. Each method works on the editor that an earlier row
 * left in the load cache. It returns true when the row is applied or deliberately skipped, and
 * false when the row is rejected after a failure message is printed. Any other exception prints
 * the same failure message and is rethrown wrapped in a WTException.
 */
public class LoadWorkflow {
    private static final Logger logger;
    /**
     * When set, a group resolved by name is kept only if its container matches the target
     * container, and an ambiguous name is resolved through a directory query instead of failing.
     */
    private static boolean useTargetGroupWhileImport;

    /**
     * While this flag is set, every add method returns true at once and changes nothing.
     */
    private static boolean IS_CHECKED_OUT_CHG_WF;

    /**
     * Adds an event/action pair to the node template link currently held in the load cache under
     * "Current NodeTemplateLink".
     */
    public static boolean addEventActionPair(Hashtable hashtable, Hashtable hashtable2, Vector vector) throws WTException {
        String function = "csvWfEventActionPair";
        String objectName = "Object";
        NodeTemplateLinkEditor e;

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("addEventActionPair : exiting without doing anything");
            return true;
        } else {
            e = (NodeTemplateLinkEditor) wt.load.LoadServerHelper.
                getCacheValue("Current NodeTemplateLink");
        }
        Object aw[];
        try {
            // A null editor means no link row came before this one, so the pair has nowhere to go.
            if (e == null) {
                printFailureMessage(function, objectName, "", null, getContainerNameFromQ(),
                                hashtable);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            String event = null;
            String action = null;
            final int EVENT = 0;

            try {
                event = getString("event", hashtable, hashtable2, EVENT);
                action = getString("action", hashtable, hashtable2, EVENT);
            } catch (final IllegalArgumentException iae) {
                printFailureMessage(function, objectName, "", null, getContainerNameFromQ(),
                                hashtable);
                logger.error("", iae);
                return false;
            }

            // The raw event and action strings are turned into a pair using the link's source and
            // destination templates. Element 0 is passed as the event and element 1 as the action.
            aw = deriveEventActionPair(event, action, e.getSource().getWfTemplate(),
                            e.getDestination().getWfTemplate());
            e.getNodeTemplateLink().addEventActionPair(aw[0], aw[1]);
        } catch (final Exception ex) {
            printFailureMessage(function, objectName, "", null, getContainerNameFromQ(),
                            hashtable);
            throw new WTException(ex);
        }
        return true;
    }

    /**
     * the adding principal to assignee
     */
    public static boolean addPrincipalAssignee(Hashtable hashtable, Hashtable hashtable2,
                    Vector vector) throws WTException {
        final String function = "csvWfPrincipalAssignee";
        final String objectName = "WfPrincipalAssignee";

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("addPrincipalAssignee : exiting without doing anything");
            return true;
        }

        final WfAssignedActivityTemplateEditor assignedEditor = (WfAssignedActivityTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfAssignedActivityTemplate");

        final WfInternalMethodTemplateEditor internalEditor = (WfInternalMethodTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfInternalMethodTemplate");

        // This array may hold nulls. It is used only to name the current templates in failure
        // messages.
        final WfTemplateObjectEditor[] editors = {assignedEditor, internalEditor};

        try {
            // At least one editor must be cached. If both are cached, the assignee is added to
            // both templates.
            if (internalEditor == null && assignedEditor == null) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }
            String principal = null;
            boolean status = true;

            // Assignee attributes are read only for an assigned activity. With only an internal
            // method editor, status stays true.
            if (assignedEditor != null) {
                status = getAssigneeAttributes(hashtable, hashtable2, vector);
            }

            if (!status) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                return false;
            }

            final int PRINCIPAL = 0;
            try {
                // The name is mapped for import before lookup. Both the lookup and message 1005
                // use the mapped name.
                principal = WorkflowIXHelper.replaceWTPrincipalNameForImport(getString("principal", hashtable,
                                hashtable2, PRINCIPAL));
            } catch (final IllegalArgumentException iae) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                logger.error("", iae);
                return false;
            }
            WTPrincipal wtprincipal = null;

            if (useTargetGroupWhileImport) {
                try {
                    // When several principals share the name, this throws
                    // AmbiguousPrincipalException, which is handled below.
                    wtprincipal = OrganizationServicesHelper.manager.getPrincipal(principal);
                    if (wtprincipal instanceof WTGroup) {
                        // The target container comes from the TARGET_CONTAINER_KEY entry first,
                        // then from the "container" attribute of the row.
                        WTContainerRef tCRef = (WTContainerRef) hashtable.get(
                                        "TARGET_CONTAINER_KEY");
                        if (tCRef == null) {
                            tCRef = LoadServerHelper.getTargetContainer(hashtable2, "container");
                        }

                        //getting the target container
                        WTContainer targetContainer = null;
                        if (tCRef != null) {
                            targetContainer = tCRef.getReferencedContainerReadOnly();
                            // Containers other than org or exchange containers are replaced by
                            // their parent, so the group is compared one level up.
                            if (!(targetContainer instanceof OrgContainer) &&
                                            !(targetContainer instanceof ExchangeContainer)) {
                                targetContainer = targetContainer.getContainer();
                            }
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("Group \"" + principal + "\" from " + ((WTGroup) wtprincipal).getContainer() + " importing in " +
                                            targetContainer.getName());
                        }

                        // Groups without an organization skip the container check and are kept as
                        // found.
                        if (wtprincipal.getOrganization() != null) {
                            if (!((Object) ((WTGroup) wtprincipal).getContainer()).equals(targetContainer)) {
                                //the orgs are not the same
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Organizations for group \"" + principal + "\" mismatch while import, " + "principal from " +
                                                    ((WTGroup) wtprincipal).getContainer().getName() + ", importing in " +
                                                    targetContainer.getName());
                                }
                                // Clearing the principal makes the row fail below with message
                                // 1005 rather than assign a group from another container.
                                wtprincipal = null;
                            }
                        }
                    }
                } catch (AmbiguousPrincipalException ae) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Multipal principals found with the same name \"" + principal + "\"");
                    }
                    // manually query from the set of context providers
                    String query = "name='" + principal + "'";
                    WTContainerRef tCRef = (WTContainerRef) hashtable.get(
                                    "TARGET_CONTAINER_KEY");
                    if (tCRef == null) {
                        tCRef = LoadServerHelper.getTargetContainer(hashtable2, "container");
                    }

                    // With no target container, the principal stays null and the row fails below.
                    if (tCRef != null) {
                        WTContainer targetContainer = tCRef.getReferencedContainerReadOnly();
                        if (!(targetContainer instanceof OrgContainer) &&
                                        !(targetContainer instanceof ExchangeContainer)) {
                            targetContainer = targetContainer.getContainer();
                        }

                        PrincipalSpec ps = null;
                        try {
                            // The spec is scoped to the target container. It includes
                            // organizations and does not restrict the directory search scope.
                            ps = new PrincipalSpec(tCRef, WTPrincipal.class);
                            ps.setIncludeOrganizations(true);
                            ps.setRestrictedDirectorySearchScope(false);
                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }

                        DirectoryContextProvider[] ctxtProvider = WTContainerHelper.service.getPublicContextProviders(ps);

                        Enumeration users = OrganizationServicesHelper.manager.queryPrincipals(WTPrincipal.class, query, ctxtProvider);
                        // Only the first match returned by the providers is used. Any further
                        // matches are ignored.
                        if (users.hasMoreElements()) {
                            wtprincipal = (WTPrincipal) users.nextElement();
                        }
                    }
                }
            }
            else {
                // Without the flag, an ambiguous name is not caught here. It reaches the outer
                // catch and is rethrown as a WTException.
                wtprincipal = OrganizationServicesHelper.manager.getPrincipal(principal);
            }

            if (wtprincipal == null) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1005", new Object[]{principal}));
                return false;
            }

            // Internal method templates keep principals in a hidden, optional context variable
            // "principals" holding a Vector, created on first use. Each row appends one element,
            // so repeated rows accumulate and duplicates are kept.
            if (internalEditor != null) {
                final WfInternalMethodTemplate wfTemplate = (WfInternalMethodTemplate) internalEditor.getWfTemplate();
                final ProcessDataInfo ctxSignature = wfTemplate.getContextSignature();
                WfVariableInfo varInfo = ctxSignature.getVariableInfo("principals");
                if (varInfo == null) {
                    varInfo = WfVariableInfo.newWfVariableInfo();
                    varInfo.setName("principals");
                    varInfo.setTypeName(Vector.class.getName());
                    varInfo.setRequired(false);
                    varInfo.setVisible(false);
                    varInfo.setDefaultValue(new Vector());
                    ctxSignature.addVariableInfo(varInfo);
                }
                // The stored default Vector is extended in place and then set back on the variable
                // info.
                final Vector p = (Vector) varInfo.getDefaultValue();
                p.addElement(wtprincipal);
                varInfo.setDefaultValue(p);
            }

            if (assignedEditor != null) {
                final WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate) assignedEditor.getWfTemplate();
                WfPrincipalAssignee wfpa = new wt.workflow.work.WfPrincipalAssignee();

                try {
                    // The assignee holds a principal reference, not the principal itself.
                    wfpa.setPrincipal(wt.org.WTPrincipalReference.newWTPrincipalReference(wtprincipal));
                } catch (final wt.util.WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
                // The populated assignee is cast back to its own type before it is added to the
                // template.
                wfpa = (WfPrincipalAssignee) setWfAssigneeAttributes(wfpa);
                wfTemplate.addPrincipalAssignee(wfpa);

            }
        } catch (final Exception ex) {
            printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                            getContainerNameFromQ(), hashtable);
            throw new WTException(ex);
        }
        return true;
    }

    public static boolean addRoleAssignee(Hashtable hashtable, Hashtable hashtable2,
                    Vector vector) throws WTException {
        final String function = "csvWfRoleAssignee";
        final String objectName = "WfRoleAssignee";

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("addRoleAssignee : exiting without doing anything");
            return true;
        }

        final WfAssignedActivityTemplateEditor assignedEditor = (WfAssignedActivityTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfAssignedActivityTemplate");
        final WfInternalMethodTemplateEditor internalEditor = (WfInternalMethodTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfInternalMethodTemplate");

        final WfTemplateObjectEditor[] editors = {assignedEditor, internalEditor};

        try {
            if (internalEditor == null && assignedEditor == null) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }
            // The shape matches addPrincipalAssignee; only the resolved value and the variable
            // name differ.
            boolean status = true;

            if (assignedEditor != null) {
                status = getAssigneeAttributes(hashtable, hashtable2, vector);
            }

            if (!status) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                return false;
            }

            // The role is read with index 1, unlike the other assignee kinds, which use 0.
            final int ROLE = 1;
            Role role = null;
            try {
                role = getRole("role", hashtable, hashtable2, ROLE);
                // A missing role ends the row successfully without touching either template, even
                // after assignee attributes were read.
                if (role == null) {
                    // no role given: nothing to add
                    return true;
                }
            } catch (final IllegalArgumentException iae) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                logger.error("", iae);
                return false;
            }
            if (internalEditor != null) {
                final WfInternalMethodTemplate wfTemplate = (WfInternalMethodTemplate) internalEditor.getWfTemplate();
                final ProcessDataInfo ctxSignature = wfTemplate.getContextSignature();
                // Roles accumulate in the hidden Vector variable "roles", created on the first
                // role row for this template.
                WfVariableInfo varInfo = ctxSignature.getVariableInfo("roles");
                if (varInfo == null) {
                    varInfo = WfVariableInfo.newWfVariableInfo();
                    varInfo.setName("roles");
                    varInfo.setTypeName(Vector.class.getName());
                    varInfo.setRequired(false);
                    varInfo.setVisible(false);
                    varInfo.setDefaultValue(new Vector());
                    ctxSignature.addVariableInfo(varInfo);
                }
                final Vector p = (Vector) varInfo.getDefaultValue();
                p.addElement(role);
                varInfo.setDefaultValue(p);
            }

            if (assignedEditor != null) {
                final WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate) assignedEditor.getWfTemplate();
                WfRoleAssignee wfrl = new wt.workflow.work.WfRoleAssignee();
                try {
                    wfrl.setRole(role);
                } catch (final wt.util.WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
                wfrl = (WfRoleAssignee) setWfAssigneeAttributes(wfrl);
                wfTemplate.addRoleAssignee(wfrl);
            }
        } catch (final Exception ex) {
            printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                            getContainerNameFromQ(), hashtable);
            throw new WTException(ex);
        }
        return true;
    }

    /**
     * Adds an actor role assignee to the current assigned activity and/or appends the actor to the
     * "actors" variable of the current internal method.
     */
    public static boolean addActorAssignee(Hashtable hashtable, Hashtable hashtable2,
                    Vector vector) throws WTException {
        final String function = "csvWfActorAssignee";
        final String objectName = "WfActorRoleAssignee";

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("addActorAssignee : exiting without doing anything");
            return true;
        }

        final WfAssignedActivityTemplateEditor assignedEditor = (WfAssignedActivityTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfAssignedActivityTemplate");
        final WfInternalMethodTemplateEditor internalEditor = (WfInternalMethodTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfInternalMethodTemplate");

        final WfTemplateObjectEditor[] editors = {assignedEditor, internalEditor};

        try {
            if (internalEditor == null && assignedEditor == null) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            boolean status = true;

            if (assignedEditor != null) {
                status = getAssigneeAttributes(hashtable, hashtable2, vector);
            }

            // A rejected attribute read ends the row here and returns false.
            if (!status) {
                return false;
            }
            final int ACTOR = 0;
            ActorRole actor = null;
            try {
                actor = getActorRole("actor", hashtable, hashtable2, ACTOR);
            } catch (IllegalArgumentException iae) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                return false;
            }


            if (internalEditor != null) {
                final WfInternalMethodTemplate wfTemplate = (WfInternalMethodTemplate) internalEditor.getWfTemplate();
                final ProcessDataInfo ctxSignature = wfTemplate.getContextSignature();
                // Actors accumulate in the hidden Vector variable "actors", created on first use.
                WfVariableInfo varInfo = ctxSignature.getVariableInfo("actors");
                if (varInfo == null) {
                    varInfo = WfVariableInfo.newWfVariableInfo();
                    varInfo.setName("actors");
                    varInfo.setTypeName(Vector.class.getName());
                    varInfo.setRequired(false);
                    varInfo.setVisible(false);
                    varInfo.setDefaultValue(new Vector());
                    ctxSignature.addVariableInfo(varInfo);
                }
                final Vector p = (Vector) varInfo.getDefaultValue();
                p.addElement(actor);
                varInfo.setDefaultValue(p);
            }

            if (assignedEditor != null) {
                final WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate) assignedEditor.getWfTemplate();
                WfActorRoleAssignee wfArl = new wt.workflow.work.WfActorRoleAssignee();
                try {
                    wfArl.setActorRole(actor);
                } catch (final wt.util.WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
                wfArl = (WfActorRoleAssignee) setWfAssigneeAttributes(wfArl);
                wfTemplate.addActorRoleAssignee(wfArl);
            }
        } catch (final Exception ex) {
            printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                            getContainerNameFromQ(), hashtable);
            throw new WTException(ex);
        }
        return true;
    }

    public static boolean addProjectAssignee(Hashtable hashtable, Hashtable hashtable2,
                    Vector vector) throws WTException {
        return true;
    }

    /**
     * Adds a team template assignee. The internal method stores the resolved team template object,
     * while the assigned activity stores the reference.
     */
    public static boolean addTeamAssignee(Hashtable hashtable, Hashtable hashtable2, Vector vector) throws WTException {
        final String function = "csvWfTeamAssignee";
        final String objectName = "WfTeamAssignee";

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("addTeamAssignee : exiting without doing anything");
            return true;
        }
        TeamTemplateReference templateRef;

        final WfAssignedActivityTemplateEditor assignedEditor = (WfAssignedActivityTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfAssignedActivityTemplate");

        final WfInternalMethodTemplateEditor internalEditor = (WfInternalMethodTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfInternalMethodTemplate");

        final WfTemplateObjectEditor[] editors = {assignedEditor, internalEditor};

        try {
            if (internalEditor == null && assignedEditor == null) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }
            boolean status = true;
            if (assignedEditor != null) {
                status = getAssigneeAttributes(hashtable, hashtable2, vector);
            }

            if (!status) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                return false;
            }

            final int TEAM_INDEX = 0;

            try {
                // The team template is read from the "teamAssignee" field at index 0.
                templateRef = getTeamTemplateReference("teamAssignee", hashtable, hashtable2, TEAM_INDEX);
            } catch (final IllegalArgumentException iae) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), hashtable);
                logger.error("", iae);
                return false;
            }

            if (internalEditor != null) {
                final WfInternalMethodTemplate wfTemplate = (WfInternalMethodTemplate) internalEditor.getWfTemplate();
                final ProcessDataInfo ctxSignature = wfTemplate.getContextSignature();
                // Team templates accumulate in the hidden Vector variable "teamTemplates", created
                // on first use.
                WfVariableInfo varInfo = ctxSignature.getVariableInfo("teamTemplates");
                if (varInfo == null) {
                    varInfo = WfVariableInfo.newWfVariableInfo();
                    varInfo.setName("teamTemplates");
                    varInfo.setTypeName(Vector.class.getName());
                    varInfo.setRequired(false);
                    varInfo.setVisible(false);
                    varInfo.setDefaultValue(new Vector());
                    ctxSignature.addVariableInfo(varInfo);
                }
                final Vector p = (Vector) varInfo.getDefaultValue();
                // The object behind the reference is stored here, not the reference itself.
                p.addElement(templateRef.getObject());
                varInfo.setDefaultValue(p);
            }
            if (assignedEditor != null) {
                final WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate) assignedEditor.getWfTemplate();
                WfTeamAssignee wfTeamAssignee = new WfTeamAssignee();
                try {
                    wfTeamAssignee.setTeamTemplate(templateRef);
                } catch (final wt.util.WTPropertyVetoException pve) {
                    throw new WTException(pve);
                }
                wfTeamAssignee = (WfTeamAssignee) setWfAssigneeAttributes(wfTeamAssignee);
                wfTemplate.addTeamAssignee(wfTeamAssignee);
            }
        } catch (final Exception ex) {
            printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                            getContainerNameFromQ(), hashtable);
            throw new WTException(ex);
        }
        return true;
    }
}
