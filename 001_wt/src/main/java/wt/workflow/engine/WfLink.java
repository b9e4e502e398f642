package wt.workflow.engine;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.workflow.definer.EventActionTable;
import wt.workflow.definer.NodeTemplateLink;

/**
 * A link between two nodes of a running workflow (activities and connectors), made from a link
 * of the template. It passes the events of its source node (role A) to its destination node
 * (role B) as the actions its event action map gives.
 */
public abstract class WfLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    public static final String EVENT_ACTION_MAP = "eventActionMap";

    public static final String TEMPLATE = "template";
    public static final String BACK_LOOP = "backLoop";

    EventActionTable eventActionMap;
    ObjectReference template;
    boolean backLoop;

    /**
     * Links the source node to the destination node with the event action map and the back
     * loop flag of the template link.
     */
    protected void initialize(NodeTemplateLink template, WfNode source, WfNode destination) throws WTException {
        // The template must be non-null, because its map and flag are read right after this.
        super.initialize(source, destination);
        eventActionMap = template.getEventActionMap();
        // Only a reference to the template is kept. The map and back-loop flag live on the link
        // itself, so reading them does not need the template.
        this.template = ObjectReference.newObjectReference(template);
        backLoop = template.isBackLoop();
    }

    /**
     * Returns the reference to the template link the link was made from.
     */
    public ObjectReference getTemplate() {
        return template;
    }

    public void setTemplate(ObjectReference template) {
        this.template = template;
    }

    /**
     * Whether the link leads back to a node already passed, so the nodes it reaches are reset
     * before the action is applied.
     */
    public boolean isBackLoop() {
        return backLoop;
    }

    public void setBackLoop(boolean backLoop) {
        this.backLoop = backLoop;
    }

    /**
     * Applies the event at once, in the caller's transaction. The links apply their actions
     * directly, so this is receiveEvent.
     */
    public void receiveEventImmediate(Serializable event) throws WTException {
        receiveEvent(event);
    }

    public EventActionTable getEventActionMap() {
        return eventActionMap;
    }

    public void setEventActionMap(EventActionTable eventActionMap) {
        this.eventActionMap = eventActionMap;
    }

    /**
     * Applies to the destination node the action mapped to an event of the source node.
     */
    public abstract void receiveEvent(Object event) throws WTException;

    public void writeExternal(ObjectOutput output) throws IOException {
        // readExternal must read in this same order: superclass fields, map, template, then back
        // loop.
        super.writeExternal(output);
        output.writeObject(eventActionMap);
        output.writeObject(template);
        output.writeBoolean(backLoop);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        eventActionMap = (EventActionTable) input.readObject();
        template = (ObjectReference) input.readObject();
        backLoop = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The map is stored in its text form, and null when there is none.
        output.setString(EVENT_ACTION_MAP, eventActionMap == null ? null : eventActionMap.toString());
        output.writeObject(TEMPLATE, template, ObjectReference.class, true);
        output.setBoolean(BACK_LOOP, backLoop);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // A new EventActionTable is always built from the stored text, which is passed to the
        // constructor even when it is null.
        eventActionMap = new EventActionTable(input.getString(EVENT_ACTION_MAP));
        template = (ObjectReference) input.readObject(TEMPLATE, template, ObjectReference.class, true);
        backLoop = input.getBoolean(BACK_LOOP);
    }
}
