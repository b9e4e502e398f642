/*
 * Holds the generated abstract base of SupersedeGroup. On top of WTObject it holds the IBA
 * attribute container and the federation information, and it handles Java stream serialization
 * with version checks. readExternal reads the version number and passes it to readVersion, which
 * accepts only EXTERNALIZATION_VERSION_UID. For that version, readVersion1033954155696692L reads
 * the superclass fields (unless a caller has already done so) and then federatableInfo. The
 * super_* methods give subclasses access to WTObject's own stream handling.
 */
package wt.supersede;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.InvalidAttributeException;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.iba.value.IBAHolder;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeManaged;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTPropertyVetoException;

/**
 * Generated base of SupersedeGroup: it adds no fields of its own; it dispatches the stream versions.
 */
public abstract class _SupersedeGroup extends WTObject implements TypeManaged, IBAHolder, SupersedeGroupTypeInterface, Federatable, Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.supersede.supersedeResource";

    /**
     * The attribute container is only stored and returned here: it is not checked, and neither
     * stream method writes it.
     */
    wt.iba.value.AttributeContainer theAttributeContainer;

    public wt.iba.value.AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    public void setAttributeContainer(wt.iba.value.AttributeContainer theAttributeContainer) {
        this.theAttributeContainer = theAttributeContainer;
    }
    /**
     * This is the name of SupersedeGroup, not of this abstract class, so introspection in
     * getClassInfo finds the concrete class's information.
     */
    static final String CLASSNAME = SupersedeGroup.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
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
        // The check comes before the assignment, so a vetoed null leaves the old value in place.
        federatableInfoValidate(federatableInfo);
        this.federatableInfo = federatableInfo;
    }

    void federatableInfoValidate(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        if (federatableInfo == null) {
            // The veto carries a PropertyChangeEvent holding the current and proposed values,
            // along with the property's display name for the message.
            throw new WTPropertyVetoException("wt.fc.fcResource", wt.fc.fcResource.VALUE_REQUIRED,
                new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, FEDERATABLE_INFO) },
                new java.beans.PropertyChangeEvent(this, FEDERATABLE_INFO, this.federatableInfo, federatableInfo));
        }
    }

    /**
     * readVersion dispatches on this number alone. A stream written under any other number is
     * rejected.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1033954155696692L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The write order is version, then superclass fields, then federatableInfo, which is the
        // order readVersion1033954155696692L expects.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(federatableInfo);
    }

    protected void super_writeExternal_SupersedeGroup(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // superDone is passed as false, so the versioned reader also reads the WTObject fields.
        readVersion((SupersedeGroup) this, input, version, false, false);
    }

    protected void super_readExternal_SupersedeGroup(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // For the datastore only the superclass's columns are written and read. Neither
        // federatableInfo nor the attribute container takes part here.
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    boolean readVersion1033954155696692L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        // superDone lets a caller that has already read the superclass fields skip them, so they
        // are not consumed twice.
        if (!superDone) {
            super.readExternal(input);
        }
        federatableInfo = (FederatableInfo) input.readObject();
        return true;
    }

    protected boolean readVersion(SupersedeGroup thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        // If the version matches, reading continues in the versioned reader; any other value falls
        // through to InvalidClassException.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((SupersedeGroup) this).readVersion1033954155696692L(input, version, superDone);
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    protected boolean super_readVersion_SupersedeGroup(_SupersedeGroup thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        // This calls the superclass readVersion directly, so a subclass can reach WTObject's
        // version handling even if it overrides readVersion.
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
