/*
 * Exports and imports NodeTemplateLink objects, which link two node templates inside a parent
 * template, as attribute data. On export, exportAttribute writes the link's id, its backloop flag
 * and link type, its event/action pairs packed into one string, and the ids of its parent and both
 * role templates. On import, importAttributeBatch maps those ids to objects the importer has
 * already created and builds one new link per element. It unpacks the event/action string into
 * pairs, checks each pair against the two role templates, and stores all new links in one batch.
 * For BAC imports, a separate conflict pass flags event names that WorkflowIXHelper does not
 * accept as transitions.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.EnumeratedType;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.InvalidEventException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfTemplateLinkType;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.definerResource;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfConnectorEvent;
import wt.workflow.engine.WfTransition;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

@ExportableType(
        handlerType = "Attribute",
        className = NodeTemplateLink.class,
        rootTag = "NodeTemplateLink",
        generateCode = true
)
public class ExpImpForNodeTemplateLinkAttr extends _ExpImpForNodeTemplateLinkAttr {
    /**
     * Shared by all instances and assigned once in the static initializer at the end of the class.
     */
    private static Logger logger;

    public ExpImpForNodeTemplateLinkAttr() {
    }

    /**
     * Writes the tags the import side reads back: backloop, linkType and eventActionMap as values,
     * and localId inside parentTemplate, RoleATemplate and RoleBTemplate. The parent and role ids
     * are the exporting system's object identifiers, which the import maps to the newly created
     * objects.
     */
    @Override
    public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
        NodeTemplateLink link = (NodeTemplateLink)object;
        element.addValue("ObjectID/localId", link.getPersistInfo().getObjectIdentifier().toString());
        element.addValue("backloop", String.valueOf(link.isBackLoop()));
        element.addValue("eventActionMap", this.getEventActions(link));
        element.addValue("linkType", link.getLinkType().toString());
        element.addElement("parentTemplate").addValue("localId", link.getParentTemplate().getObject().getPersistInfo().getObjectIdentifier().getStringValue());
        element.addElement("RoleATemplate").addValue("localId", link.getRoleAObject().getPersistInfo().getObjectIdentifier().getStringValue());
        element.addElement("RoleBTemplate").addValue("localId", link.getRoleBObject().getPersistInfo().getObjectIdentifier().getStringValue());
    }

    // Serializes the link's event/action pairs as "event,action:event,action:..."
    private String getEventActions(NodeTemplateLink link) throws WTException {
        String result = "";
        Object unusedEvent = null;
        Object unusedAction = null;
        Enumeration allEvents = link.getAllEvents();

        while(allEvents.hasMoreElements()) {
            Object event = null;
            Object unusedValue = null;

            EnumeratedType action;
            try {
                event = allEvents.nextElement();
                // getAction can reject an event with InvalidEventException, which is rewrapped so
                // that this method only throws WTException.
                action = (EnumeratedType)link.getAction(event);
            } catch (InvalidEventException e) {
                throw new WTException(e);
            }

            // Pairs with a null event or action are skipped, and every kept pair ends with a
            // colon. Events E1, E2 with actions A1, A2 give "E1,A1:E2,A2:", and a link with no
            // events gives the empty string.
            if (event != null && action != null) {
                result = result + event.toString() + "," + action.toString() + ":";
            }
        }

        return result;
    }

    /**
     * Builds one link per element, records it in the pair and in a collection, then persists the
     * whole collection with a single store call after the loop. An exception on any element
     * escapes before that call, so nothing from the batch is stored.
     */
    public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer) throws WTException {
        WTCollection collection = new WTArrayList();
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair)iterator.next();
            IxbElement element = pair.element;
            // Both role templates are found by their exported ids. A lookup that finds nothing
            // logs an error and returns null, and that null is passed on to newNodeTemplateLink.
            WfNodeTemplate roleAObject = (WfNodeTemplate)this.getRoleAObject(element, importer);
            WfNodeTemplate roleBObject = (WfNodeTemplate)this.getRoleBObject(element, importer);
            NodeTemplateLink link = NodeTemplateLink.newNodeTemplateLink(roleAObject, roleBObject);

            try {
                try {
                    // Boolean.valueOf gives false for a missing value or any text other than
                    // "true". A veto from this setter is printed and the import of this link goes
                    // on.
                    link.setBackLoop(Boolean.valueOf(element.getValue("backloop")));
                } catch (WTPropertyVetoException e) {
                    e.printStackTrace();
                }

                // linkType holds the toString form written on export, and toWfTemplateLinkType
                // converts it back.
                link.setLinkType(WfTemplateLinkType.toWfTemplateLinkType(element.getValue("linkType")));
                WfTemplateObject parentTemplate = (WfTemplateObject)this.getParentTemplateObject(element, importer);
                // The parent is found as a WfTemplateObject but cast to WfContainerTemplate so it
                // can be wrapped in a container reference, so the exported parent must be a
                // container template.
                WfContainerTemplateReference parentReference = WfContainerTemplateReference.newWfContainerTemplateReference((WfContainerTemplate)parentTemplate);
                link.setParentTemplate(parentReference);
                HashMap eventActionPairs = this.getEventActionPairs(element);
                // Only a link with at least one pair goes through deriveEventActionPair, which
                // adds the pairs to the link or throws if one does not fit the role templates.
                if (!eventActionPairs.isEmpty()) {
                    deriveEventActionPair(eventActionPairs, roleAObject, roleBObject, link);
                }

                logger.info("Node link object created successfully.");
                pair.object = link;
                collection.add(link);
            } catch (WTInvalidParameterException e) {
                throw new WTException(e);
            }
        }

        PersistenceHelper.manager.store(collection);
    }

    /**
     * Reads parentTemplate/localId and maps it through the importer to the object created for that
     * id. When none is found it logs an error and returns null.
     */
    private Persistable getParentTemplateObject(IxbElement element, Importer importer) throws WTException {
        IxbElement parentElement = element.getElement("parentTemplate");
        String localId = parentElement.getValue("localId");
        WfTemplateObject parentTemplate = (WfTemplateObject)IxbHndHelper.getNewObjectByOldObjectId(localId, importer);
        if (parentTemplate != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("The parent template object is found: " + parentTemplate.getPersistInfo().getObjectIdentifier().getStringValue());
            }
        } else {
            logger.error("WorkflowTemplate with remote ID " + localId + " is not found.");
        }

        return parentTemplate;
    }

    /**
     * Reverses getEventActions. "E1,A1:E2,A2:" splits on colons into "E1,A1" and "E2,A2", because
     * String.split drops the trailing empty entry. Each entry then splits on its comma, giving
     * E1->A1 and E2->A2. A missing or empty value gives an empty map. A repeated event name keeps
     * only its last action, and an entry with no comma throws ArrayIndexOutOfBoundsException at
     * index 1.
     */
    private HashMap<String, String> getEventActionPairs(IxbElement element) throws WTException {
        String value = element.getValue("eventActionMap");
        HashMap map = new HashMap();
        if (value != null && value.length() > 0) {
            String[] pairs = value.split(":");

            for(int i = 0; i < pairs.length; ++i) {
                String[] eventAndAction = pairs[i].split(",");
                map.put(eventAndAction[0], eventAndAction[1]);
            }
        }

        return map;
    }

    /**
     * Converts each event name and action name to a typed value, checks the pair against the two
     * templates, and adds it to the link. The returned array holds the last pair handled, or two
     * nulls for a null or empty map. HashMap iteration order decides which pair is handled last.
     */
    private static Object[] deriveEventActionPair(Map<String, String> map, WfNodeTemplate sourceTemplate, WfNodeTemplate destinationTemplate, NodeTemplateLink link) throws WTException {
        Object event = null;
        EnumeratedType action = null;
        if (map != null && !map.isEmpty()) {
            Iterator iterator = map.keySet().iterator();

            while(true) {
                while(iterator.hasNext()) {
                    String eventName = (String)iterator.next();
                    String actionName = (String)map.get(eventName);
                    // When the source is a WfTemplateObject, the event is parsed as a
                    // WfTransition, otherwise as a WfConnectorEvent. In either case, a name the
                    // type rejects is kept as the plain string.
                    if (sourceTemplate instanceof WfTemplateObject) {
                        try {
                            event = WfTransition.toWfTransition(eventName);
                        } catch (WTInvalidParameterException e) {
                            event = eventName;
                        }
                    } else {
                        try {
                            event = WfConnectorEvent.toWfConnectorEvent(eventName);
                        } catch (WTInvalidParameterException e) {
                            event = eventName;
                        }
                    }

                    // The action has no string fallback, so a name the chosen type rejects aborts
                    // the import with WTException.
                    if (destinationTemplate instanceof WfTemplateObject) {
                        try {
                            action = WfTransition.toWfTransition(actionName);
                        } catch (WTInvalidParameterException e) {
                            logger.error("Some error occured while getting the action");
                            throw new WTException(e);
                        }
                    } else {
                        try {
                            action = WfConnectorAction.toWfConnectorAction(actionName);
                        } catch (WTInvalidParameterException e) {
                            logger.error("Some error occured while getting the action");
                            throw new WTException(e);
                        }
                    }

                    // Matching uses toString, so an event kept as a plain string still matches a
                    // source event whose string form equals it.
                    boolean eventFound = false;
                    boolean actionFound = false;
                    Enumeration candidates = sourceTemplate.getSourceEvents();

                    while(candidates.hasMoreElements()) {
                        Object sourceEvent = candidates.nextElement();
                        if (event.toString().equals(sourceEvent.toString())) {
                            eventFound = true;
                            break;
                        }
                    }

                    candidates = destinationTemplate.getDestinationActions();

                    while(candidates.hasMoreElements()) {
                        Object destinationAction = candidates.nextElement();
                        if (action.toString().equals(destinationAction.toString())) {
                            actionFound = true;
                            break;
                        }
                    }

                    // The event must be among the source template's events and the action among
                    // the destination's actions. Otherwise localized message 1008 from
                    // definerResource, filled with both names, stops the import before this pair
                    // is added.
                    if (!eventFound || !actionFound) {
                        String localizedMessage = WTMessage.getLocalizedMessage(definerResource.class.getName(), "1008", new Object[]{eventName, actionName});
                        throw new WTException(localizedMessage);
                    }

                    link.addEventActionPair(event, action);
                }

                return new Object[]{event, action};
            }
        } else {
            return new Object[]{event, action};
        }
    }

    /**
     * getRoleAObject and getRoleBObject differ only in the tag they read and their log text. Both
     * map the exported localId to the new object, or return null after logging an error.
     */
    private Persistable getRoleAObject(IxbElement element, Importer importer) throws WTException {
        IxbElement roleElement = element.getElement(this.getLinkRoleATag());
        String localId = roleElement.getValue("localId");
        WfNodeTemplate roleObject = (WfNodeTemplate)IxbHndHelper.getNewObjectByOldObjectId(localId, importer);
        if (roleObject != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Role A object found: " + roleObject.getPersistInfo().getObjectIdentifier().getStringValue());
            }
        } else {
            logger.error("WorkflowTemplate with remote ID " + localId + " is not found.");
        }

        return roleObject;
    }

    private Persistable getRoleBObject(IxbElement element, Importer importer) throws WTException {
        IxbElement roleElement = element.getElement(this.getLinkRoleBTag());
        String localId = roleElement.getValue("localId");
        WfNodeTemplate roleObject = (WfNodeTemplate)IxbHndHelper.getNewObjectByOldObjectId(localId, importer);
        if (roleObject != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Role B object found: " + roleObject.getPersistInfo().getObjectIdentifier().getStringValue());
            }
        } else {
            logger.error("Node template with remote ID " + localId + " is not found.");
        }

        return roleObject;
    }

    private String getLinkRoleATag() {
        return "RoleATemplate";
    }

    private String getLinkRoleBTag() {
        return "RoleBTemplate";
    }

    /**
     * BAC imports run only this handler's transition check in place of the inherited conflict
     * check. All other imports use the inherited check.
     */
    @Override
    public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer, ElementImporter elementImporter) throws WTException {
        if (BACIXBHelper.isBAC(importer)) {
            this.checkCommonConflictsForNodeTemplateLinkAttr(list, importer, elementImporter);
        } else {
            super.checkConflictForAttributeBatch(list, importer, elementImporter);
        }

    }

    /**
     * Checks only pairs whose object is still null. For each event name in the element's
     * eventActionMap, it asks WorkflowIXHelper whether such a transition exists, given the full
     * WfTransition set and a context string stored in MethodContext under role A's localId. Each
     * name that fails adds a TRANSITION_DOES_NOT_EXISTS conflict against the enclosing workflow
     * template element, carrying that template's identity.
     */
    private void checkCommonConflictsForNodeTemplateLinkAttr(List<IxbHndHelper.ElementObjectPair> list, Importer importer, ElementImporter elementImporter) throws WTException {
        // The transition set is fetched once, outside the loop, and reused for every element and
        // event.
        WfTransition[] transitionSet = WfTransition.getWfTransitionSet();
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair)iterator.next();
            if (pair.object == null) {
                IxbElement element = pair.element;
                IxbElement roleAElement = element.getElement("RoleATemplate");
                String localId = roleAElement.getValue("localId");
                // If MethodContext holds nothing under this localId, the context is null and is
                // passed on as is.
                String roleAContext = (String)MethodContext.getContext().get(localId);
                HashMap eventActionPairs = this.getEventActionPairs(element);
                IxbElement workflowTemplateElement = WorkflowIXHelper.getWorkflowTemplateElement(element);
                String workflowTemplateIdentity = WorkflowIXHelper.getWorkflowTemplateIdentity(workflowTemplateElement);
                if (!eventActionPairs.isEmpty()) {
                    Iterator eventIterator = eventActionPairs.keySet().iterator();

                    while(eventIterator.hasNext()) {
                        String eventName = (String)eventIterator.next();
                        if (!WorkflowIXHelper.isTranistionExist(eventName, transitionSet, roleAContext)) {
                            importer.generalConflictSet.addConflict(IXBConflictType.TRANSITION_DOES_NOT_EXISTS, new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "TRANSITION_DOES_NOT_EXISTS", new Object[]{eventName, "NodeTemplateLink"}, workflowTemplateIdentity, true), workflowTemplateElement, importer, null);
                        }
                    }
                }
            }
        }

    }

    static {
        logger = LogR.getLogger(ExpImpForNodeTemplateLinkAttr.class.getName());
    }
}
