/*
 * Holds the semantic key of a managed baseline: its namespace reference, plus contained-object and
 * container references that travel only in non-datastore streams. Stream externalization follows
 * the same pattern as the identity class: a version id, the superclass state, then the fields,
 * read back by the reader chosen from that id. A second pair of methods maps the object to named
 * datastore columns, where only namespaceReference is stored after the superclass data. getType
 * gives a display name from introspection, with the class name as a fallback.
 */
package wt.vc.baseline;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ManagedBaselineKey extends wt.fc.SemanticKey implements wt.inf.container.WTContainerNamespace, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.baseline.baselineResource";
    /**
     * Names the concrete ManagedBaselineKey class, which is used for introspection and in the
     * version-mismatch message.
     */
    static final String CLASSNAME = ManagedBaselineKey.class.getName();

    public wt.inf.container.WTContainedIdentified getContainedIdentified() {
	return containedIdentified;
    }

    public void setContainedIdentified(wt.inf.container.WTContainedIdentified newValue) throws WTPropertyVetoException {
	containedIdentifiedValidate(newValue);
	this.containedIdentified = newValue;
    }

    /**
     * The validate hooks here are empty, so each setter accepts any value, including null.
     */
    void containedIdentifiedValidate(wt.inf.container.WTContainedIdentified newValue) throws WTPropertyVetoException {
    }

    wt.inf.container.WTContainedIdentified containedIdentified;

    public wt.inf.container.WTContainerRef getContainerReference() {
	return containerReference;
    }

    public void setContainerReference(wt.inf.container.WTContainerRef newValue) throws WTPropertyVetoException {
	containerReferenceValidate(newValue);
	this.containerReference = newValue;
    }

    void containerReferenceValidate(wt.inf.container.WTContainerRef newValue) throws WTPropertyVetoException {
    }

    wt.inf.container.WTContainerRef containerReference;

    public wt.inf.container.WTContainerRef getNamespaceReference() {
	return namespaceReference;
    }

    public void setNamespaceReference(wt.inf.container.WTContainerRef newValue) throws WTPropertyVetoException {
	namespaceReferenceValidate(newValue);
	this.namespaceReference = newValue;
    }

    void namespaceReferenceValidate(wt.inf.container.WTContainerRef newValue) throws WTPropertyVetoException {
    }

    wt.inf.container.WTContainerRef namespaceReference;

    public String getConceptualClassname() {
	return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
	return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * If introspection fails, the display name is replaced by the result of WTStringUtilities.tail
     * applied to the class name at '.', so the method still returns a String rather than throwing.
     */
    public java.lang.String getType() {
        try {
          return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException e) {
          return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException {
	// The version id is written before the superclass data so readers can pick the format first.
	output.writeLong(EXTERNALIZATION_VERSION_UID);
	super.writeExternal(output);
	output.writeObject(namespaceReference);
	// containedIdentified and containerReference are skipped for datastore output. Readers use the
	// matching PDSObjectInput test.
	if (!(output instanceof PDSObjectOutput)  ) {
	    output.writeObject(containedIdentified);
	    output.writeObject(containerReference);
	}
    }

    protected void super_writeExternal_ManagedBaselineKey(java.io.ObjectOutput output) throws java.io.IOException {
	super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	long readSerialVersionUID = input.readLong();
	// Starts with no superclass data read, so the chosen reader reads it itself.
	readVersion((ManagedBaselineKey)this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_ManagedBaselineKey( ObjectInput input) throws IOException, ClassNotFoundException {
	super.readExternal(input);
    }

/**
 * For column storage, the superclass writes its columns first, then namespaceReference goes under
 * the column name "namespaceReference". The contained and container references are not stored in
 * columns.
 */
public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
	super.writeExternal(output);
	output.writeObject("namespaceReference", namespaceReference, WTContainerRef.class, false);
    }

public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
	super.readExternal(input);
	// Reads the same column name that the column writer uses. The current field value is passed in
	// along with it.
	namespaceReference = (wt.inf.container.WTContainerRef)input.readObject("namespaceReference", namespaceReference, WTContainerRef.class, false);
    }
    boolean readVersion_3522789331947563926L(ObjectInput input, long serialVersionUID, boolean superCalled) throws IOException, ClassNotFoundException {
	// Skips the superclass read when a caller has already done it.
	if (!superCalled) {
	    super.readExternal(input);
	}
	// Reads namespaceReference first, then, for non-datastore input, the two references in the
	// order they were written.
	namespaceReference = (wt.inf.container.WTContainerRef)input.readObject();
	if (!(input instanceof PDSObjectInput)  ) {
	    containedIdentified = (wt.inf.container.WTContainedIdentified)input.readObject();
	    containerReference = (wt.inf.container.WTContainerRef)input.readObject();
	}

	return true;
    }

    /**
     * Matches the stream id against the current id. A match is read by the current reader, and
     * anything else goes to readOldVersion, which throws in this class.
     */
    protected boolean readVersion(ManagedBaselineKey instance, ObjectInput input, long serialVersionUID, boolean superCalled, boolean superSuperCalled) throws IOException, ClassNotFoundException {
	if (serialVersionUID == -3522789331947563926L) {
	    return readVersion_3522789331947563926L(input, serialVersionUID, superSuperCalled);
	} else if (serialVersionUID == -3522789331947563926L) {
	    return ((ManagedBaselineKey)this).readVersion_3522789331947563926L(input, serialVersionUID, superSuperCalled);
	} else {
	    boolean superSuperRead = readOldVersion(input, serialVersionUID, superCalled, superSuperCalled);
	    // an evolved blob read from the datastore is flagged to be rewritten
	    if (input instanceof PDSObjectInput) {
		// Requests a rewrite of a datastore blob read through the older-version path.
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	    return superSuperRead;
	}
    }

    protected boolean super_readVersion_ManagedBaselineKey(_ManagedBaselineKey instance, ObjectInput input, long serialVersionUID, boolean superCalled, boolean superSuperCalled) throws IOException, ClassNotFoundException {
	return super.readVersion(instance, input, serialVersionUID, superCalled, superSuperCalled);
    }

    /**
     * Version id written at the start of the externalized form.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -3522789331947563926L;

    /**
     * Every unmatched version id ends here as an InvalidClassException naming both ids.
     */
    boolean readOldVersion( ObjectInput input, long serialVersionUID, boolean superCalled, boolean superSuperCalled) throws IOException, ClassNotFoundException {
	throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
