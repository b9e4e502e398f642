package wt.inf.sharing;

import wt.pom.DatastoreException;
import wt.pds.PersistentStoreIfc;
import wt.pds.PersistentRetrieveIfc;
import java.sql.SQLException;
import java.io.ObjectOutput;
import java.io.ObjectInput;
import java.io.IOException;
import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionReference;

/**
 * Records that a version is shared to a container, and who shared it.
 */
public class SharedContainerMap extends wt.fc.WTObject {

    static final long serialVersionUID = 1L;

    private WTPrincipalReference creatorRef;
    private VersionReference sharedVersionRef;

    /** The principal who shared the version. */
    public WTPrincipalReference getCreatorRef() {
        return creatorRef;
    }

    public void setCreatorRef(WTPrincipalReference creatorRef) {
        this.creatorRef = creatorRef;
    }

    /** The shared version. */
    public VersionReference getSharedVersionRef() {
        return sharedVersionRef;
    }

    /** The shared object (the version the map points at), or null. */
    public wt.fc.Persistable getShared() {
        return (sharedVersionRef == null) ? null : sharedVersionRef.getObject();
    }

    public void setSharedVersionRef(VersionReference sharedVersionRef) throws WTPropertyVetoException {
        this.sharedVersionRef = sharedVersionRef;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(creatorRef);
        output.writeObject(sharedVersionRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        creatorRef = (WTPrincipalReference) input.readObject();
        sharedVersionRef = (VersionReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("creatorRef", creatorRef, WTPrincipalReference.class, true);
        output.writeObject("sharedVersionRef", sharedVersionRef, VersionReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        creatorRef = (WTPrincipalReference) input.readObject("creatorRef", creatorRef, WTPrincipalReference.class, true);
        sharedVersionRef = (VersionReference) input.readObject("sharedVersionRef", sharedVersionRef, VersionReference.class, true);
    }
}
