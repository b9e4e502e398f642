/*
 * Holds the five persisted attributes of a preference entry selector (name, node, context, user
 * reference and PrefEntry) and moves them between the object and two media: a Java object stream
 * and the persistence store. writeExternal(ObjectOutput) writes EXTERNALIZATION_VERSION_UID and
 * then the fields in a fixed order. readExternal reads that long back and hands it to readVersion,
 * which reads the fields in the same order only when the identifier matches. The store pair writes
 * and reads the same fields by their column-name constants, with the user going through
 * writeObject/readObject as an ObjectReference.
 */
package wt.prefs;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public abstract class _PrefEntrySelector implements ObjectMappable, Externalizable {
    static final long serialVersionUID = 1;

    static final String
            RESOURCE = "wt.prefs.prefsResource";
    static final String
            CLASSNAME = PrefEntrySelector.class.getName();

    public static final String NAME = "name";
    static int NAME_UPPER_LIMIT = -1;
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static final String NODE = "node";
    static int NODE_UPPER_LIMIT = -1;
    String node;

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public static final String CONTEXT = "context";
    static int CONTEXT_UPPER_LIMIT = -1;
    String context;

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public static final String USER = "user";
    ObjectReference user;

    public ObjectReference getUser() {
        return user;
    }

    public void setUser(ObjectReference user) {
        this.user = user;
    }

    public static final String ENTRY = "entry";
    PrefEntry entry;

    public PrefEntry getEntry() throws WTException {
        return this.entry;
    }

    public void setEntry(PrefEntry entry) {
        this.entry = entry;
    }

    public String toString() {
        return getConceptualClassname();
    }

    /**
     * Return the base abstract class of this concrete class.  In the case of
     * wt.access.AccessControlled this method would return
     * "wt.access.AccessControlled"
     */
    public String getConceptualClassname() {
        // Every subclass reports the PrefEntrySelector name here, so toString and getClassInfo
        // resolve to that class rather than to the runtime class.
        return CLASSNAME;
    }

    /**
     * Returns the introspection information for the conceptual class of this object.
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * The order context, entry, name, node, user must match readVersion_9185774345123778083L;
     * changing one without the other misaligns every field read after the change.
     */
    public void writeExternal(ObjectOutput __output) throws IOException {
        __output.writeLong(EXTERNALIZATION_VERSION_UID);
        __output.writeObject(context);
        __output.writeObject(entry);
        __output.writeObject(name);
        __output.writeObject(node);
        __output.writeObject(user);

    }

    public void readExternal(ObjectInput __input) throws IOException, ClassNotFoundException {
        long version = __input.readLong();
        // The cast throws ClassCastException unless the runtime object is a PrefEntrySelector;
        // both flags are false for a plain stream read.
        readVersion((PrefEntrySelector) this, __input, version, false, false);

    }

    public void writeExternal(PersistentStoreIfc __store) throws SQLException, DatastoreException {
        __store.setString(CONTEXT, context);
        __store.setObject(ENTRY, entry);
        __store.setString(NAME, name);
        __store.setString(NODE, node);
        // Unlike the three string columns, the user reference is written through writeObject with
        // its declared type ObjectReference, mirrored by readObject on the way back.
        __store.writeObject(USER, user, ObjectReference.class, true);

    }

    public void readExternal(PersistentRetrieveIfc __retrieve) throws SQLException, DatastoreException {
        this.context = __retrieve.getString(CONTEXT);
        this.entry = (PrefEntry) __retrieve.getObject(ENTRY);
        this.name = __retrieve.getString(NAME);
        this.node = __retrieve.getString(NODE);
        this.user = (ObjectReference) (__retrieve.readObject(USER, user, ObjectReference.class, true));

    }

    public static final long EXTERNALIZATION_VERSION_UID = -9185774345123778083L;

    /**
     * Reads the five fields in the order writeExternal wrote them and returns true, which
     * readVersion passes back as needLocal.
     */
    boolean readVersion_9185774345123778083L(ObjectInput __input, long serialVersion_UID, boolean _rebuild) throws java.io.IOException, ClassNotFoundException {
        context = (String) __input.readObject();
        entry = (PrefEntry) __input.readObject();
        name = (String) __input.readObject();
        node = (String) __input.readObject();
        user = (ObjectReference) __input.readObject();
        return true;
    }

    protected boolean readVersion(PrefEntrySelector _this, ObjectInput __input, long serialVersion_UID, boolean persisted, boolean _rebuild) throws IOException, ClassNotFoundException {

        boolean needLocal = true;

        if (serialVersion_UID == EXTERNALIZATION_VERSION_UID) {
            needLocal = readVersion_9185774345123778083L(__input, serialVersion_UID, _rebuild);

        } else if (serialVersion_UID == -9185774345123778083L) {
            needLocal = this.readVersion_9185774345123778083L(__input, serialVersion_UID, _rebuild);

        } else {
            // Any other identifier goes to readOldVersion; the rewrite request is made only for
            // PDSObjectInput streams and only if readOldVersion returns instead of throwing.
            needLocal = readOldVersion(__input, serialVersion_UID, persisted, _rebuild);
            if (__input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return needLocal;
    }

    boolean readOldVersion(ObjectInput __input, long serialVersion_UID, boolean persisted, boolean _rebuild) throws IOException, ClassNotFoundException {
        // Throws for every unrecognised identifier and names both values, e.g. a stream written
        // with identifier 5 fails with "stream classdesc externalizationVersionUID=5 local class
        // externalizationVersionUID=-9185774345123778083".
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersion_UID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
