/*
 * Generated base for links whose two ends are both workflow activities. It types WfLink's role A
 * as the source activity and role B as the destination, adds no fields, and frames the stream form
 * with a version number. Writing puts the version first and then the WfLink fields; reading takes
 * the version, dispatches through readVersion, and accepts only the current version. The
 * persistent-store form has no version and passes straight to WfLink.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.NodeTemplateLink;

/**
 * Generated base of ActivityActivityLink: it adds no fields of its own; it dispatches the stream versions.
 */
public abstract class _ActivityActivityLink extends wt.workflow.engine.WfLink implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.engine.engineResource";
    static final String CLASSNAME = ActivityActivityLink.class.getName();

    public static final String SOURCE_ROLE = "source";

    public wt.workflow.engine.WfActivity getSource() {
        // The cast throws ClassCastException if role A holds a node that is not a WfActivity, such
        // as any other WfNode.
        return (wt.workflow.engine.WfActivity) getRoleAObject();
    }

    public void setSource(wt.workflow.engine.WfActivity source) throws WTPropertyVetoException {
        setRoleAObject(source);
    }

    public static final String DESTINATION_ROLE = "destination";

    public wt.workflow.engine.WfActivity getDestination() {
        return (wt.workflow.engine.WfActivity) getRoleBObject();
    }

    public void setDestination(wt.workflow.engine.WfActivity destination) throws WTPropertyVetoException {
        setRoleBObject(destination);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = -9108615245394687004L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version must come before every superclass field, because readExternal reads this
        // long first to pick a reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_ActivityActivityLink(ObjectOutput output) throws IOException {
        // Writes the WfLink fields without the leading version number that writeExternal adds.
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // superDone is false, so the chosen reader must also read the WfLink fields that follow
        // the version.
        readVersion((ActivityActivityLink) this, input, version, false, false);
    }

    protected void super_readExternal_ActivityActivityLink(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    boolean readVersion_9108615245394687004L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        // When the caller has already read the WfLink fields, superDone is true and this reader
        // reads nothing more, since this class has no fields of its own.
        if (!superDone) {
            super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(ActivityActivityLink thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((ActivityActivityLink) this).readVersion_9108615245394687004L(input, version, superDone);
        }
        // Any other version, for example a stream written with a different layout number, fails
        // here with both numbers in the message, after only the version long has been consumed.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    protected boolean super_readVersion_ActivityActivityLink(_ActivityActivityLink thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        // Passes the version to the superclass's readVersion rather than through this class's
        // version check.
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
