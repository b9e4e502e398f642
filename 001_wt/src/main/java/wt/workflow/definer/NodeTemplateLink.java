package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.util.Enumeration;
import java.util.Vector;

import wt.fc.EnumeratedType;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.ActivityActivityLink;
import wt.workflow.engine.ActivityConnectorLink;
import wt.workflow.engine.ConnectorActivityLink;
import wt.workflow.engine.ConnectorConnectorLink;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfLink;
import wt.workflow.engine.WfNode;

/**
 * Links a node template (role A, the source) to the node template that follows it (role B, the
 * destination) in a workflow template.
 */
@GenAsBinaryLink(superClass=wt.fc.ObjectToObjectLink.class, versions=-5038011365996609309L, roleA=@GeneratedRole(name="source", type=WfNodeTemplate.class), roleB=@GeneratedRole(name="destination", type=WfNodeTemplate.class), tableProperties=@TableProperties(tableName="NodeTemplateLink"))
public class NodeTemplateLink extends _NodeTemplateLink {
    static final long serialVersionUID = 1;

    public static NodeTemplateLink newNodeTemplateLink(WfNodeTemplate source, WfNodeTemplate destination) throws WTException {
        NodeTemplateLink link = new NodeTemplateLink();
        link.initialize(source, destination);
        // Every new link starts with the default link type; copy then replaces it with the source
        // link's type.
        link.setLinkType(WfTemplateLinkType.getWfTemplateLinkTypeDefault());
        return link;
    }

    /**
     * Gives the links made from this template the map of events to actions.
     */
    public EventActionTable getEventActionMap() {
        return super.getEventActionMap();
    }

    /**
     * Returns the action the links made from this template apply for an event of the source,
     * or null when the event is ignored.
     */
    public Object getAction(Object event) throws InvalidEventException {
        // Only null, enumerated values and user event names (strings) are accepted. Anything else
        // raises InvalidEventException with the event's string as its message.
        if (event != null && !(event instanceof EnumeratedType) && !(event instanceof String)) {
            throw new InvalidEventException(event.toString());
        }
        EventActionTable actions = getEventActionMap();
        // A link with no table ignores every event.
        return (actions == null) ? null : actions.getAction(event);
    }

    /**
     * Returns the events that are mapped to an action.
     */
    public Enumeration getMappedEvents() {
        EventActionTable actions = getEventActionMap();
        // Without a table this is an empty enumeration, never null.
        return (actions == null) ? new Vector().elements() : actions.keys();
    }

    /**
     * Returns every event that has an entry in the map, whether or not an action is set for it.
     */
    public Enumeration getAllEvents() {
        EventActionTable actions = getEventActionMap();
        // Hashtable holds no null values, so every key here has an action. This returns the same
        // events as getMappedEvents.
        return (actions == null) ? new Vector().elements() : actions.keys();
    }

    /**
     * Maps the event of the source (an enumerated value or a user event) to the action on the
     * destination.
     */
    public void addEventActionPair(Object event, Object action) {
        // The table is made on first use, so a link read with no table can still take pairs.
        if (getEventActionMap() == null) {
            setEventActionMap(new EventActionTable());
        }
        // An action that is not an EnumeratedType throws ClassCastException. A null event or
        // action makes Hashtable throw NullPointerException.
        getEventActionMap().setAction(event, (EnumeratedType) action);
    }

    /**
     * Removes the mapping of the event, so the link ignores it.
     */
    public void removeEventActionPair(Object event) {
        // On a link with no table this does nothing.
        if (getEventActionMap() != null) {
            getEventActionMap().remove(event);
        }
    }

    /**
     * Returns a new (unsaved) link between the given nodes with this link's type, back loop flag
     * and event/action map.
     */
    public NodeTemplateLink copy(WfNodeTemplate source, WfNodeTemplate destination) throws WTException {
        NodeTemplateLink link = newNodeTemplateLink(source, destination);
        link.setLinkType(getLinkType());
        try {
            link.setBackLoop(isBackLoop());
        } catch (WTPropertyVetoException e) {
            // The veto is rethrown as WTException, so callers handle one exception type.
            throw new WTException(e);
        }
        // The copy gets its own table, so adding or removing pairs on one link leaves the other
        // alone. The event and action objects are shared.
        EventActionTable actions = new EventActionTable();
        if (getEventActionMap() != null) {
            actions.putAll(getEventActionMap());
        }
        link.setEventActionMap(actions);
        return link;
    }

    /**
     * Makes the link of a running container that this template link stands for, between the
     * given source and destination nodes; its type follows from whether each end is a connector
     * or an activity. The link is not saved here; the container is where both nodes live.
     */
    public WfLink createWfLink(WfContainer container, WfNode source, WfNode destination) throws WTException {
        // Only WfConnector counts as a connector. Any other node is treated as an activity when
        // the link class is chosen.
        boolean fromConnector = source instanceof WfConnector;
        boolean toConnector = destination instanceof WfConnector;
        if (fromConnector && toConnector) {
            return ConnectorConnectorLink.newConnectorConnectorLink(this, source, destination);
        }
        if (fromConnector) {
            return ConnectorActivityLink.newConnectorActivityLink(this, source, destination);
        }
        if (toConnector) {
            return ActivityConnectorLink.newActivityConnectorLink(this, source, destination);
        }
        return ActivityActivityLink.newActivityActivityLink(this, source, destination);
    }
}
