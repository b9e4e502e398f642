/*
 * Records a workflow event that is flagged as a defect on one template node. The object is
 * externalized as a version tag, then the event, then the node. Reading takes the current tag or
 * the older tag, which have identical layouts, and rejects any other tag with
 * InvalidClassException. After an old-format read through a PDSObjectInput, it requests that the
 * stored blob be rewritten. Text output, equals and hashCode all use the event and the node.
 */
package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

import wt.fc.EvolvableHelper;
import wt.fc.NetFactor;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTMessage;

public class EventDefect implements Externalizable, NetFactor {

    private static final String RESOURCE = "wt.workflow.definer.definerResource";
    private static final String CLASSNAME = EventDefect.class.getName();

    private WfTemplateObject node;

    /**
     * Typed as Object, so it is written with writeObject and must itself be serializable; toString
     * and equals rely on its own methods.
     */
    private Object event;

    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = -3075251011762788956L;
    protected static final long OLD_FORMAT_VERSION_UID = -5850782966859784201L;

    /**
     * Empty Constructor.
     * 
     * @see #newEventDefect()
     */
    public EventDefect() {
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Field order is version, event, node; both read paths below must match this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(event);
        output.writeObject(node);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads the version long first, then hands it to readVersion to choose the field reader.
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(EventDefect thisObject, ObjectInput input, long readSerialVersionUID,
            boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_3075251011762788956L(input, readSerialVersionUID, superDone);
        }
        // Reached for any non-current tag; readOldVersion either fills the fields or throws before
        // the rewrite request is made.
        boolean success = readOldVersion(input, readSerialVersionUID, passThrough, superDone);
        // Objects read from an older format are rewritten when stored as blobs
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    private boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough,
            boolean superDone) throws IOException, ClassNotFoundException {
        if (readSerialVersionUID == OLD_FORMAT_VERSION_UID) {
            // The old layout matches the current one, so the same two reads are repeated here.
            event = input.readObject();
            node = (WfTemplateObject) input.readObject();
            return true;
        }
        // An unknown tag fails with both tags in the message; nothing past the tag is consumed.
        throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID
                        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    private boolean readVersion_3075251011762788956L(ObjectInput input, long readSerialVersionUID,
            boolean superDone) throws IOException, ClassNotFoundException {
        event = input.readObject();
        node = (WfTemplateObject) input.readObject();
        return true;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    @Override
    public String toString() {
        // Gives "<event> in <node name>"; event and node must both be set because both are
        // dereferenced.
        return event.toString() + " in " + node.getName();
    }

    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public WfTemplateObject getNode() {
        return node;
    }

    public void setNode(WfTemplateObject node) {
        this.node = node;
    }

    public Object getEvent() {
        return event;
    }

    public void setEvent(Object event) {
        this.event = event;
    }

    public String getDisplay() {
        StringBuffer display = new StringBuffer();
        display.append(event.toString() + " ");
        // Localized word from key 512 of RESOURCE, placed between the event text and the node
        // name.
        display.append(WTMessage.getLocalizedMessage(RESOURCE, "512", null));
        display.append(" " + node.getName());
        return display.toString();
    }

    /**
     * Override of equals method, for comparing the objects.
     * 
     * @param obj <code>Object</code> to compare.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof EventDefect) {
            EventDefect s = (EventDefect) obj;
            // Compares event and node with equals; the other object's event and node are
            // dereferenced first, so both must be set.
            if (s.getEvent().equals(this.getEvent())
                    && s.getNode().equals(this.getNode())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Override of hashCode method, consistent with equals.
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals; Objects.hash tolerates nulls.
        return Objects.hash(event, node);
    }

    public static EventDefect newEventDefect() throws WTException {
        EventDefect instance = new EventDefect();
        // Runs the empty initialize hook after construction, keeping the same factory pattern as
        // DataFlowDefect.
        instance.initialize();
        return instance;
    }

    protected void initialize() throws WTException {
    }
}
