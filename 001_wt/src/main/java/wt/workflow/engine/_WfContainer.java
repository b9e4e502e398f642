/*
 * Keeps a workflow container's requester reference and moves it, after everything
 * WfExecutionObject stores, through Java object streams and through the persistence layer's named
 * columns. A stream write puts down the version number, then the inherited data, then
 * requesterRef. readExternal reads the number, has readVersion check it, and then reads the rest
 * in the same order. The super_ methods give subclasses the WfExecutionObject versions without
 * this class's own step.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Enumeration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.team.TeamReference;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;

/**
 * Generated base of WfContainer: its requesterRef.
 */
public abstract class _WfContainer extends WfExecutionObject implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.engine.engineResource";
    static final String CLASSNAME = WfContainer.class.getName();

    public static final String REQUESTER_REF = "requesterRef";
    /**
     * The readers below assign this field directly, so values read back never pass through
     * requesterRefValidate.
     */
    ObjectReference requesterRef;

    public ObjectReference getRequesterRef() {
        return requesterRef;
    }

    public void setRequesterRef(ObjectReference requesterRef) {
        // The check runs before the assignment, so a check that throws would leave the old
        // reference in place. The check here accepts every value, null included.
        requesterRefValidate(requesterRef);
        this.requesterRef = requesterRef;
    }

    void requesterRefValidate(ObjectReference requesterRef) {
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 9049671009045377890L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // requesterRef is written after the inherited data and must be read at the same point.
        // readVersion9049671009045377890L reads it straight after super.readExternal, and changing
        // either side alone would misalign the stream.
        output.writeObject(requesterRef);
    }

    protected void super_writeExternal_WfContainer(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((WfContainer) this, input, version, false, false);
    }

    protected void super_readExternal_WfContainer(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Stored under the REQUESTER_REF column name, and the read below uses the same name and
        // class. Changing the constant changes where the value is stored and where it is looked
        // up.
        output.writeObject(REQUESTER_REF, requesterRef, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        requesterRef = (ObjectReference) input.readObject(REQUESTER_REF, requesterRef, ObjectReference.class, true);
    }

    boolean readVersion9049671009045377890L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            // Skipped when the caller has already read the WfExecutionObject data; reading it
            // twice would shift the stream so that requesterRef received the wrong object.
            super.readExternal(input);
        }
        requesterRef = (ObjectReference) input.readObject();
        return true;
    }

    protected boolean readVersion(WfContainer thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        // Any version other than this class's own raises InvalidClassException, whose message
        // gives the stream's number and the local one; thisObject and inPlace play no part in the
        // choice.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((WfContainer) this).readVersion9049671009045377890L(input, version, superDone);
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    protected boolean super_readVersion_WfContainer(_WfContainer thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
