/*
 * Represents a supersede relation between two masters: the superseded one is held as role A of the
 * object-to-object link and the superseding one as role B, with an optional group reference and
 * required federation info. There are two ways to store it. The Java stream form writes a version
 * number, the superclass state, the federation info and then the group reference; on reading,
 * readVersion checks the version and hands the rest to the matching reader. The datastore form
 * writes the superclass columns plus the group reference only.
 */
package wt.supersede;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

/**
 * Generated base of SupersedeLink: it adds no fields of its own; it dispatches the stream versions.
 */
public abstract class _SupersedeLink extends ObjectToObjectLink implements Federatable, Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.supersede.supersedeResource";
    /**
     * Holds the concrete subclass's name, so the conceptual class name and the introspection info
     * describe SupersedeLink and not this abstract base.
     */
    static final String CLASSNAME = SupersedeLink.class.getName();

    public static final String GROUP_REFERENCE = "groupReference";
    /**
     * May be null, which means the link belongs to no group.
     */
    ObjectReference groupReference;

    public ObjectReference getGroupReference() {
        return groupReference;
    }

    public void setGroupReference(ObjectReference groupReference) throws WTPropertyVetoException {
        // Validation runs before the assignment, so a veto leaves the old reference in place; for
        // this property the check accepts any value, including null.
        groupReferenceValidate(groupReference);
        this.groupReference = groupReference;
    }

    void groupReferenceValidate(ObjectReference groupReference) throws WTPropertyVetoException {
    }

    public SupersedeGroup getGroup() {
        // Resolves the referenced object; this throws ClassCastException if it is not a
        // SupersedeGroup.
        return (groupReference == null) ? null : (SupersedeGroup) groupReference.getObject();
    }

    public void setGroup(SupersedeGroup group) throws WTPropertyVetoException, WTException {
        // A null group clears the reference rather than wrapping null.
        setGroupReference((group == null) ? null : ObjectReference.newObjectReference(group));
    }

    public static final String SUPERSEDED_ROLE = "superseded";

    public Mastered getSuperseded() {
        // Casts role A; anything that is not a Mastered fails here with ClassCastException.
        return (Mastered) getRoleAObject();
    }

    public void setSuperseded(Mastered superseded) throws WTPropertyVetoException {
        setRoleAObject(superseded);
    }

    public static final String SUPERSEDING_ROLE = "superseding";

    public Mastered getSuperseding() {
        // Same as the superseded side, but for role B.
        return (Mastered) getRoleBObject();
    }

    public void setSuperseding(Mastered superseding) throws WTPropertyVetoException {
        setRoleBObject(superseding);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        // Looked up by the conceptual name, so the returned info is that of SupersedeLink.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final String FEDERATABLE_INFO = "federatableInfo";
    FederatableInfo federatableInfo;

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    /**
     * Null is vetoed: a federatable object always carries its federation information.
     */
    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        // A null value throws before the assignment, so the field keeps its previous value; the
        // veto's change event carries both the old and the new value.
        federatableInfoValidate(federatableInfo);
        this.federatableInfo = federatableInfo;
    }

    void federatableInfoValidate(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        if (federatableInfo == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", wt.fc.fcResource.VALUE_REQUIRED,
                new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, FEDERATABLE_INFO) },
                new java.beans.PropertyChangeEvent(this, FEDERATABLE_INFO, this.federatableInfo, federatableInfo));
        }
    }

    /**
     * Written as the first long of the Java stream form; readVersion accepts only this exact
     * value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4363483004670516L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The write order (version, superclass state, federation info, group reference) must match
        // readVersion4363483004670516L, which reads the objects back in the same sequence.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(federatableInfo);
        output.writeObject(groupReference);
    }

    /**
     * Lets subclasses write just the ObjectToObjectLink state without this class's fields.
     */
    protected void super_writeExternal_SupersedeLink(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // superDone is false, so the reader first restores the superclass state; the cast requires
        // the instance to be a SupersedeLink.
        readVersion((SupersedeLink) this, input, version, false, false);
    }

    protected void super_readExternal_SupersedeLink(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * The datastore form stores the group reference under the GROUP_REFERENCE key next to the
     * superclass columns; federatableInfo is not written here.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(GROUP_REFERENCE, groupReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // Reads back the same GROUP_REFERENCE entry that writeExternal(PersistentStoreIfc) stores.
        groupReference = (ObjectReference) input.readObject(GROUP_REFERENCE, groupReference, ObjectReference.class, true);
    }

    boolean readVersion4363483004670516L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        // A caller that has already restored the superclass state passes true to skip it.
        if (!superDone) {
            super.readExternal(input);
        }
        federatableInfo = (FederatableInfo) input.readObject();
        groupReference = (ObjectReference) input.readObject();
        return true;
    }

    protected boolean readVersion(SupersedeLink thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        // Any other version, for example 1 against the local 4363483004670516, ends in
        // InvalidClassException, and the message names both values.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((SupersedeLink) this).readVersion4363483004670516L(input, version, superDone);
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Exposes the superclass's version dispatch to subclasses, bypassing this class's override.
     */
    protected boolean super_readVersion_SupersedeLink(_SupersedeLink thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
