package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.util.Enumeration;
import java.util.Vector;

import wt.fc.PersistenceServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfConnectorEvent;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;

/**
 * The template of a connector (an AND, OR or threshold join, or the start or end of a
 * container) inside a container template.
 */
@GenAsPersistable
public class WfConnectorTemplate extends _WfConnectorTemplate {
    static final long serialVersionUID = 1;

    /**
     * Starts with an empty user event list, so the event methods work on a new template; the
     * parent reference ties it to its container template.
     */
    public static WfConnectorTemplate newWfConnectorTemplate(WfContainerTemplate parent) throws WTException {
        WfConnectorTemplate template = new WfConnectorTemplate();
        template.userEventList = new UserEventVector();
        template.setParentTemplate(WfContainerTemplateReference.newWfContainerTemplateReference(parent));
        return template;
    }

    /**
     * Builds the connector of the container from this template. The connector copies the
     * function, type, threshold, router settings and user events, and counts the links into it;
     * it is not saved here.
     */
    public WfNode createWfNode(WfContainer container) throws WTException {
        WfConnector connector = WfConnector.newWfConnector(container, getConnectorFunction(), getConnectorType());
        connector.setTemplate(WfNodeTemplateReference.newWfNodeTemplateReference(this));
        connector.setFiringThreshold(getFiringThreshold());
        connector.setTerminateActivities(isTerminateActivities());
        if (getRouterType() != null) {
            connector.setRouterType(getRouterType());
        }
        // A null template list gives the connector an empty list rather than none.
        connector.setUserEventList(getUserEventList() == null ? new UserEventVector() : new UserEventVector(getUserEventList()));
        // an AND join waits for the links that lead into it, a back loop (taken on a later trip)
        // aside; the END connector still ends the process on the first input that reaches it
        int predecessors = 0;
        // END is skipped, so an END connector always gets 0 predecessors.
        if (!WfConnectorType.END.equals(getConnectorType())) {
            // Counts the incoming links that are not back loops. For example, three links in with
            // one back loop gives 2.
            for (Enumeration e = PersistenceServerHelper.manager.expand(this, "source", NodeTemplateLink.class, false); e.hasMoreElements();) {
                if (!((NodeTemplateLink) e.nextElement()).isBackLoop()) {
                    predecessors++;
                }
            }
        }
        connector.setNumberPredecessors(predecessors);
        return connector;
    }

    /**
     * Returns a new (unsaved) connector of the given container template with this connector's
     * function, type, threshold, router settings, user events and position.
     */
    public WfConnectorTemplate copy(WfContainerTemplate parent) throws WTException {
        // The copy belongs to the given parent, not to this template's parent. It keeps the empty
        // list from newWfConnectorTemplate when this template has none.
        WfConnectorTemplate connector = newWfConnectorTemplate(parent);
        try {
            connector.setConnectorFunction(getConnectorFunction());
            connector.setConnectorType(getConnectorType());
            connector.setFiringThreshold(getFiringThreshold());
            connector.setTerminateActivities(isTerminateActivities());
            // Copied even when null, whereas createWfNode sets a router type only when there is
            // one.
            connector.setRouterType(getRouterType());
            if (getUserEventList() != null) {
                connector.setUserEventList(new UserEventVector(getUserEventList()));
            }
            connector.setXCoord(getXCoord());
            connector.setYCoord(getYCoord());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return connector;
    }

    public Enumeration getSuccessors() throws WTException {
        return PersistenceServerHelper.manager.expand(this, "destination", NodeTemplateLink.class, true);
    }

    public Enumeration getPredecessors() throws WTException {
        return PersistenceServerHelper.manager.expand(this, "source", NodeTemplateLink.class, true);
    }

    /**
     * The connector events, then the user events of the connector.
     */
    public Enumeration getSourceEvents() {
        Vector events = new Vector();
        // The fixed connector events always come first, followed by the user events in list order.
        WfConnectorEvent[] connectorEvents = WfConnectorEvent.getWfConnectorEventSet();
        for (int i = 0; i < connectorEvents.length; i++) {
            events.addElement(connectorEvents[i]);
        }
        if (getUserEventList() != null) {
            for (Enumeration e = getUserEventList().elements(); e.hasMoreElements();) {
                events.addElement(e.nextElement());
            }
        }
        return events.elements();
    }

    /**
     * Only the fixed connector actions; user events add no actions.
     */
    public Enumeration getDestinationActions() {
        Vector actions = new Vector();
        WfConnectorAction[] connectorActions = WfConnectorAction.getWfConnectorActionSet();
        for (int i = 0; i < connectorActions.length; i++) {
            actions.addElement(connectorActions[i]);
        }
        return actions.elements();
    }

    /**
     * Adds the named event; false when it is already listed.
     */
    public boolean addUserEvent(Object event) {
        if (getUserEventList() == null) {
            setUserEventList(new UserEventVector());
        }
        // The event must be a String, because any other object fails the cast. Duplicates are
        // refused, so each name is listed once.
        if (getUserEventList().contains((String) event)) {
            return false;
        }
        getUserEventList().addElement((String) event);
        return true;
    }

    /**
     * Removes the named event; false when it is not listed.
     */
    public boolean removeUserEvent(Object event) {
        // A template with no list is treated as having none of the event.
        if (getUserEventList() == null || !getUserEventList().contains((String) event)) {
            return false;
        }
        getUserEventList().removeElement((String) event);
        return true;
    }

    public Object[] getUserEvents() {
        // Never null; a template without a list gives an empty array.
        return (getUserEventList() == null) ? new Object[0] : getUserEventList().toArray();
    }
}
