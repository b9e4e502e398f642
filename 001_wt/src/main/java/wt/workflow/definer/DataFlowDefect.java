/*
 * Holds one data-flow defect in a workflow template: the template node, the source and destination
 * names, and the defect type. The object is externalized as a version tag followed by its four
 * fields. On reading, the current tag and the old-format tag both use the same field layout, and
 * any other tag is rejected. An object read in the old format through a PDSObjectInput asks to be
 * rewritten. toString and getDisplay build text from the same fields, and equals and hashCode both
 * cover all four.
 */
package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.NetFactor;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;

public class DataFlowDefect implements NetFactor, Externalizable {

    /**
     * Bundle that getDisplay reads its localized source and destination labels from.
     */
    private static final String RESOURCE = "wt.workflow.definer.definerResource";
    private static final String CLASSNAME = DataFlowDefect.class.getName();

    private WfTemplateObject node;

    private String source;

    private String destination;

    /**
     * Externalized as its string value, not as an object, and turned back into a type by
     * readFields.
     */
    private DataFlowDefectType defectType;

    static final long serialVersionUID = 1L;
    /**
     * Written as the first long of every externalized form, and compared by readVersion to pick a
     * reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -4338572335872829294L;
    /**
     * Tag of the older stream format, whose fields are laid out the same as the current one's.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -957144443856018896L;

    public DataFlowDefect() {
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Field order is version, type string, destination, node, source; readFields must read in
        // exactly this order, so changing one side means changing the other. A null defect type is
        // written as a null string.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(defectType == null ? null : defectType.getStringValue());
        output.writeObject(destination);
        output.writeObject(node);
        output.writeObject(source);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The leading version long must be consumed before any field is read.
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(DataFlowDefect thisObject, ObjectInput input, long readSerialVersionUID,
            boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_4338572335872829294L(input, readSerialVersionUID, superDone);
        }
        // Any tag other than the current one goes here; the rewrite request below is reached only
        // if readOldVersion returns and does not throw.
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
            // The old format shares the current field layout, so the same reader serves both.
            readFields(input);
            return true;
        }
        // An unknown tag stops the read with both tags in the message, after only the tag itself
        // was consumed.
        throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID
                        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    private boolean readVersion_4338572335872829294L(ObjectInput input, long readSerialVersionUID,
            boolean superDone) throws IOException, ClassNotFoundException {
        readFields(input);
        return true;
    }

    private void readFields(ObjectInput input) throws IOException, ClassNotFoundException {
        // The type string is first tried as a generic enumerated type; on
        // WTInvalidParameterException it falls back to DataFlowDefectType's own lookup.
        String defectTypeValue = (String) input.readObject();
        try {
            defectType = (DataFlowDefectType) EnumeratedTypeUtil.toEnumeratedType(defectTypeValue);
        } catch (WTInvalidParameterException e) {
            defectType = DataFlowDefectType.toDataFlowDefectType(defectTypeValue);
        }
        destination = (String) input.readObject();
        node = (WfTemplateObject) input.readObject();
        source = (String) input.readObject();
    }

    /**
     * getClassInfo uses this name for the introspection lookup.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    @Override
    public String toString() {
        StringBuffer toStringBuffer = new StringBuffer();
        // Gives "<type display>: <node name>, source = <source>, destination = <destination>";
        // defectType and node must be set because both are dereferenced.
        toStringBuffer.append(defectType.getDisplay() + ": " + node.getName() + ", source = " + source + ", destination = " + destination);
        return toStringBuffer.toString();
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public DataFlowDefectType getDefectType() {
        return defectType;
    }

    public void setDefectType(DataFlowDefectType defectType) {
        this.defectType = defectType;
    }

    public String getDisplay() {
        StringBuffer display = new StringBuffer();
        // Same layout as toString, but the words before each "=" are localized labels from keys
        // 510 and 511 of RESOURCE.
        display.append(defectType.getDisplay() + ": " + node.getName() + ", ");
        display.append(WTMessage.getLocalizedMessage(RESOURCE, "510", null));
        display.append(" = " + source + ", ");
        display.append(WTMessage.getLocalizedMessage(RESOURCE, "511", null));
        display.append(" = " + destination);
        return display.toString();
    }

    /**
     * Override of equals method, for comparing the objects.
     * 
     * @param obj <code>Object</code> to compare.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof DataFlowDefect) {
            DataFlowDefect s = (DataFlowDefect) obj;
            // All four fields are compared with equals, and the other object's fields are
            // dereferenced first, so that object must have all of them set.
            if (s.getDefectType().equals(this.getDefectType()) &&
                    s.getSource().equals(this.getSource()) &&
                    s.getDestination().equals(this.getDestination()) &&
                    s.getNode().equals(this.getNode())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal defects hash alike;
        // Objects.hash accepts null fields.
        return Objects.hash(defectType, source, destination, node);
    }

    public static DataFlowDefect newDataFlowDefect() throws WTException {
        DataFlowDefect instance = new DataFlowDefect();
        // initialize is a hook that does nothing here; the factory calls it right after
        // construction so that subclasses can extend setup.
        instance.initialize();
        return instance;
    }

    protected void initialize() throws WTException {
    }
}
