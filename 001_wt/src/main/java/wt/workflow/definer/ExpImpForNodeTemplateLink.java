/*
 * Import/export handler for NodeTemplateLink, the link between two workflow node templates inside
 * a container template. On export, exportAttributes writes the link's id, attributes, back-loop
 * flag, an "event,action:" string, its link type, and the exported ids of its parent template and
 * both ends. On import, getRoleAObject, getRoleBObject and getParentTemplateObject map those
 * exported ids to the newly imported objects through IxbHndHelper. createLinkObject then builds
 * the link, sets its fields, and adds one event-action pair checked against the end nodes, and
 * persistLinkObject saves the links. Under a BAC importer, existing links are matched by id, and
 * updateObjects passes them through without saving.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.EnumeratedType;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTList;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfConnectorEvent;
import wt.workflow.engine.WfTransition;

/**
 * Link IXB handler for NodeTemplateLink.
 */
@ExportableType(handlerType = "Class", className = wt.workflow.definer.NodeTemplateLink.class, rootTag = "NodeTemplateLink", generateCode = false, superClass = wt.ixb.publicforhandlers.ExpImpForLinkObject.class)
public class ExpImpForNodeTemplateLink extends _ExpImpForNodeTemplateLink {
    private static final String CLASSNAME = ExpImpForNodeTemplateLink.class
            .getName();
    private static Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * @see ExpImpForLinkObject#getLinkClass()
     */
    @Override
	protected Class getLinkClass() {
        // Link class whose instances this handler exports and rebuilds.
        return NodeTemplateLink.class;
    }

    /**
     * @see ExpImpForLinkObject#getRootTag()
     */
    @Override
	protected String getRootTag() {
        return "NodeTemplateLink";
    }

    /**
     * @see ExpImpForLinkObject#getLinkRoleATag()
     */
    @Override
	protected String getLinkRoleATag() {
        // Must match the child element name that exportAttributes writes for the source node,
        // because getRoleAObject looks it up through this tag.
        return "RoleATemplate";
    }

    /**
     * @see ExpImpForLinkObject#getLinkRoleBTag()
     */
    @Override
	protected String getLinkRoleBTag() {
        // Must match the destination-node element name written in exportAttributes, because
        // getRoleBObject reads through this tag.
        return "RoleBTemplate";
    }

    /**
     * @see ExpImpForLinkObject#getLinkStoreOwnershipType()
     */
    @Override
	protected LinkStoreOwnershipType getLinkStoreOwnershipType() {
        return null;
    }

    /**
     * @see ExpImpForLinkObject#createLinkObject(IxbElement, Importer, Persistable, Persistable)
     */
    @Override
	protected Object createLinkObject(IxbElement element, Importer importer,
                                      Persistable roleA, Persistable roleB) throws WTException {
        // Both roles are cast to WfNodeTemplate, so the resolved role objects must be node
        // templates.
        NodeTemplateLink link = NodeTemplateLink.newNodeTemplateLink(
                (WfNodeTemplate) roleA, (WfNodeTemplate) roleB);
        try {
            try {
                // parseBoolean yields false for a missing value or any text other than "true"; a
                // veto is only printed, so the import continues.
                link.setBackLoop(Boolean.parseBoolean(element.getValue("backloop")));
            } catch (WTPropertyVetoException e) {
                e.printStackTrace();
            }
            // The linkType text must be a value that WfTemplateLinkType accepts; otherwise the
            // WTInvalidParameterException is wrapped below.
            link.setLinkType(WfTemplateLinkType.toWfTemplateLinkType(element.getValue("linkType")));
            // The parent is resolved from the parentTemplate element that exportAttributes writes.
            WfContainerTemplate container = (WfContainerTemplate) getParentTemplateObject(element, importer);
            link.setParentTemplate(WfContainerTemplateReference.newWfContainerTemplateReference(container));
            HashMap<String, String> eventActionPairs = getEventActionPairs(element);
            if (!eventActionPairs.isEmpty()) {
                // Only one pair is added even when the map holds several, namely the pair returned
                // by deriveEventActionPair after it checks every entry.
                Object[] eventActionPair = deriveEventActionPair(eventActionPairs, (WfNodeTemplate) roleA, (WfNodeTemplate) roleB);
                link.addEventActionPair(eventActionPair[0], eventActionPair[1]);
            }
            logger.info("Node link object created successfully.");
        } catch (WTInvalidParameterException e) {
            // A parameter error from any of the enumerated-type lookups fails the import of this
            // link as a WTException.
            throw new WTException(e);
        }
        return link;
    }

    private HashMap<String, String> getEventActionPairs(IxbElement element) throws WTException {
        // Parse the "event,action:event,action:" value tagged as eventActionMap.
        String eventActionMap = element.getValue("eventActionMap");
        HashMap<String, String> eventActionMapHashMap = new HashMap<String, String>();
        // A null or empty value yields an empty map, so createLinkObject adds no pair. For
        // example, "e1,a1:e2,a2:" splits on ':' into "e1,a1" and "e2,a2", because split drops the
        // trailing empty string, which gives {e1=a1, e2=a2}; a repeated event keeps its last
        // action.
        if (eventActionMap != null && eventActionMap.length() > 0) {
            String[] eventActionStrings = eventActionMap.split(":");
            for (int i = 0; i < eventActionStrings.length; i++) {
                String[] eventActionStringsArray = eventActionStrings[i].split(",");
                eventActionMapHashMap.put(eventActionStringsArray[0], eventActionStringsArray[1]);
            }
        }
        return eventActionMapHashMap;
    }

    /**
     * @see ExpImpForLinkObject#getRoleAObject(IxbElement, Importer)
     */
    @Override
	protected Persistable getRoleAObject(IxbElement element, Importer importer)
            throws WTException {
        // Reads the exported id under the RoleATemplate element and maps it to the object created
        // by this import; when no mapping exists it logs an error and returns null.
        String oid = element.getElement(getLinkRoleATag()).getValue("localId");
        WfNodeTemplate roleA = (WfNodeTemplate) IxbHndHelper.getNewObjectByOldObjectId(oid, importer);
        if (roleA != null) {
            if (logger.isDebugEnabled())
                logger.debug("Role A object found: "
                        + roleA.getPersistInfo().getObjectIdentifier().getStringValue());
        } else {
            logger
                    .error("WorkflowTemplate with remote ID " + oid
                            + " is not found.");
        }
        return roleA;
    }

    /**
     * Resolves the imported parent template of the link element.
     */
    static Persistable getParentTemplateObject(IxbElement element, Importer importer)
            throws WTException {
        // Static, so that createLinkObject can call it; like the role lookups, it logs and returns
        // null when the id has no imported object.
        String oid = element.getElement("parentTemplate").getValue("localId");
        WfTemplateObject template = (WfTemplateObject) IxbHndHelper.getNewObjectByOldObjectId(oid, importer);
        if (template != null) {
            if (logger.isDebugEnabled())
                logger.debug("The parent template object is found: " + template.getPersistInfo().getObjectIdentifier().getStringValue());
        } else {
            logger.error("WorkflowTemplate with remote ID " + oid + " is not found.");
        }
        return template;
    }

    /**
     * @see ExpImpForLinkObject#getRoleBObject(IxbElement, Importer)
     */
    @Override
	protected Persistable getRoleBObject(IxbElement element, Importer importer)
            throws WTException {
        // Same lookup as for role A, reading the RoleBTemplate element.
        String oid = element.getElement(getLinkRoleBTag()).getValue("localId");
        WfNodeTemplate roleB = (WfNodeTemplate) IxbHndHelper.getNewObjectByOldObjectId(oid, importer);
        if (roleB != null) {
            if (logger.isDebugEnabled())
                logger.debug("Role B object found: "
                        + roleB.getPersistInfo().getObjectIdentifier().getStringValue());
        } else {
            logger.error("Node template with remote ID " + oid
                    + " is not found.");
        }
        return roleB;
    }

    /**
     * @see ExpImpForLinkObject#exportAttributes(Object, IxbElement, Exporter)
     */
    @Override
	protected void exportAttributes(Object obj, IxbElement el, Exporter ex)
            throws WTException {
        NodeTemplateLink link = (NodeTemplateLink) obj;
        el.addValue("ObjectID/localId", link.getPersistInfo().getObjectIdentifier().toString());
        BACIXBHelper.exportAttributesForBAC(link, el, ex);
        // Written as "true" or "false", which createLinkObject reads back with parseBoolean.
        el.addValue("backloop", String.valueOf(link.isBackLoop()));
        // An empty string when no event has an action, and on import that gives an empty map.
        el.addValue("eventActionMap", getEventActions(link));
        el.addValue("linkType", link.getLinkType().toString());
        // Each related object is exported as its object-identifier string under localId, so that
        // the importer can map it to the object it creates.
        IxbElement parentTemplateElement = el.addElement("parentTemplate");
        parentTemplateElement.addValue("localId", link.getParentTemplate().
                getObject().getPersistInfo().getObjectIdentifier().getStringValue());
        IxbElement sourceNode = el.addElement("RoleATemplate");
        sourceNode.addValue("localId", link.getRoleAObject().
                getPersistInfo().getObjectIdentifier().getStringValue());
        IxbElement destnNode = el.addElement("RoleBTemplate");
        destnNode.addValue("localId", link.getRoleBObject().
                getPersistInfo().getObjectIdentifier().getStringValue());
    }

    public static String getEventActions(NodeTemplateLink link) throws WTException {

        // Appends "event,action:" for each event that has a non-null action. For example, if E1
        // has action A1 and E2 has none, the result is "E1,A1:". An InvalidEventException is
        // rethrown as a WTException.
        String eventActions = "";
        Enumeration events = null;
        events = link.getAllEvents();
        while (events.hasMoreElements()) {
            Object event = null;
            EnumeratedType action = null;
            try {
                event = events.nextElement();
                action = (EnumeratedType) link.getAction(event);
            } catch (InvalidEventException e) {
                throw new WTException(e);
            }
            if (event != null && action != null) {
                eventActions += event.toString() + "," + action.toString() + ":";
            }
        }
        return eventActions;
    }

    /**
     * @see ExpImpForLinkObject#getImportPriority()
     */
    @Override
	public int getImportPriority() throws WTException {
        return 60;
    }

    /**
     * @see ExpImpForLinkObject#persistLinkObject(List, Importer)
     */
    @Override
	protected List<IxbHndHelper.ElementObjectPair> persistLinkObject(
            List<IxbHndHelper.ElementObjectPair> elementObjectPairs,
            Importer importer) throws WTException {
        // Saves each link on its own and puts the instance returned by save back into its pair, so
        // callers get the persisted copy.
        for (IxbHndHelper.ElementObjectPair elementObjectPair : elementObjectPairs) {
            NodeTemplateLink link = (NodeTemplateLink) elementObjectPair.object;
            link = (NodeTemplateLink) PersistenceHelper.manager.save(link);
            elementObjectPair.object = link;
        }
        return elementObjectPairs;
    }

    private static Object[] deriveEventActionPair(Map<String, String> eventActions, WfNodeTemplate sourceNode, WfNodeTemplate destnNode) throws WTException {
        Object event = null;
        EnumeratedType action = null;
        if (eventActions != null && !eventActions.isEmpty()) {
            // Every entry is converted and checked, but event and action are overwritten on each
            // pass.
            for (String key : eventActions.keySet()) {
                String value = eventActions.get(key);
//Fetch the event
                if (sourceNode instanceof WfTemplateObject) {
                    try {
                        event = WfTransition.toWfTransition(key);
                    } catch (WTInvalidParameterException e) {
                        event = key;
                    }
                } else {
                    try {
                        event = WfConnectorEvent.toWfConnectorEvent(key);
                    } catch (WTInvalidParameterException e) {
                        event = key;
                    }
                }
//Fetch the action
                if (destnNode instanceof WfTemplateObject) {
                    try {
                        action = WfTransition.toWfTransition(value);
                    } catch (WTInvalidParameterException e) {
                        logger.error("Some error occured while getting the action");
                        throw new WTException(e);
                    }
                } else {
                    try {
                        action = WfConnectorAction.toWfConnectorAction(value);
                    } catch (WTInvalidParameterException e) {
                        logger.error("Some error occured while getting the action");
                        throw new WTException(e);
                    }
                }
//Check if the event and actions are valid
                boolean isValidEvent = false;
                boolean isValidAction = false;
                // The pair is accepted only if the event's text equals the text of one of the
                // source node's source events and the action's text equals one of the destination
                // node's destination actions.
                Enumeration sourceEvents = sourceNode.getSourceEvents();
                while (sourceEvents.hasMoreElements()) {
                    if (event.toString().equals(sourceEvents.nextElement().toString())) {
                        isValidEvent = true;
                        break;
                    }
                }
                Enumeration destnActions = destnNode.getDestinationActions();
                while (destnActions.hasMoreElements()) {
                    if (action.toString().equals(destnActions.nextElement().toString())) {
                        isValidAction = true;
                        break;
                    }
                }
                if (!(isValidEvent && isValidAction)) {
                    // Localized error from key 1008, given the offending event and action text.
                    String msg = WTMessage.getLocalizedMessage(definerResource.class.getName(), "1008", new Object[]{key, value});
                    throw new WTException(msg);
                }
            }
        }
        // Returns the event and action of the last entry visited, which depends on HashMap
        // iteration order when there are several entries; for a null or empty map both are null.
        return new Object[]{event, action};
    }

    /**
     * @see ExpImpForObject#findAmongExistingObjectsInternal(List<IxbElement>, Importer)
     */
    @Override
    protected List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements, Importer importer) throws WTException {
        // A BAC importer matches existing links by exported id; any other importer uses the
        // inherited matching.
        if (BACIXBHelper.isBAC(importer)) {
            return BACIXBHelper.findAmongExistingObjectsByID(elements, importer);
        }
        return super.findAmongExistingObjectsInternal(elements, importer);
    }

    /**
     * @see ExpImpForObject#updateObjects(List<ElementObjectPair>, Importer)
     */
    public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> elementObjectPairs, Importer importer) throws WTException {
        // Returns the paired objects as a WTList without saving or changing them.
        return BACIXBHelper.getObjListFromElemObjPairList(elementObjectPairs);
    }

}
