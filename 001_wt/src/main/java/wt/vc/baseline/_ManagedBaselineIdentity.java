/*
 * Holds the identity of a managed baseline: its name, its number and its container and namespace
 * references, with checks run before each value is set. Each setter calls its validate hook before
 * it assigns, so a veto leaves the old value unchanged. Name and number are length-checked against
 * limits read once from introspection. The number can also be vetoed when IdentityHelper reports
 * the identity as not changeable. Externalization writes a version id, then the superclass state,
 * then the fields, and readExternal uses that id to pick the reader, which must consume the fields
 * in the same order.
 */
package wt.vc.baseline;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.WTPropertyVetoException;

public abstract class _ManagedBaselineIdentity extends wt.fc.IdentificationObject implements wt.inf.container.WTContainerNamespace, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.baseline.baselineResource";
    /**
     * Uses the concrete ManagedBaselineIdentity class name, so introspection lookups, veto
     * messages and getConceptualClassname all refer to that class rather than to this abstract
     * base.
     */
    static final String CLASSNAME = ManagedBaselineIdentity.class.getName();

    /**
     * Property key passed to introspection and to the PropertyChangeEvent of a veto.
     */
    public static final String NAME = "name";

    /**
     * Maximum storage length for property name. Looked up from the
     * introspection data while below 1.
     */
    static int NAME_UPPER_LIMIT = -1;

    public java.lang.String getName() {
	return name;
    }

    public void setName(java.lang.String newValue) throws WTPropertyVetoException {
	nameValidate(newValue);
	this.name = newValue;
    }

    void nameValidate(java.lang.String newValue) throws WTPropertyVetoException {
        // The limit is cached in a static field shared by all instances. After a successful lookup
        // or the fallback, it is at least 1, so later calls skip the lookup. If introspection
        // fails, 200 is stored and the lookup is not tried again.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                ClassInfo classInfo = WTIntrospector.getClassInfo(CLASSNAME);
                // Reads the "UpperLimit" value of the name property descriptor, which must be an
                // Integer for this cast to succeed.
                NAME_UPPER_LIMIT = ((Integer) classInfo.getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException e) {
                NAME_UPPER_LIMIT = 200;
            }
        }
        // A null name is never length-checked and is accepted. A non-null name is rejected when
        // PersistenceHelper.checkStoredLength reports that it does not fit NAME_UPPER_LIMIT.
        if (newValue != null && !PersistenceHelper.checkStoredLength(newValue.toString(), NAME_UPPER_LIMIT, true)) {
            // The message reports the smaller of the property limit and DB_MAX_SQL_STRING_SIZE /
            // DB_MAX_BYTES_PER_CHAR. For example, with a limit of 200 and a quotient of 1000, it
            // shows 200. The event carries both the current and the rejected value.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, NAME), String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, NAME, this.name, newValue) );
	  }
    }

    java.lang.String name;

    public static final String NUMBER = "number";

    /**
     * Maximum storage length for property number. Looked up from the
     * introspection data while below 1.
     */
    static int NUMBER_UPPER_LIMIT = -1;

    public java.lang.String getNumber() {
	return number;
    }

    public void setNumber(java.lang.String newValue) throws WTPropertyVetoException {
	numberValidate(newValue);
	this.number = newValue;
    }

    void numberValidate(java.lang.String newValue) throws WTPropertyVetoException {
        // Changeability is checked before length, so an identity that cannot change rejects every
        // new number, including null.
        if(!wt.fc.IdentityHelper.isChangeable(this)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object[] { new PropertyDisplayName(CLASSNAME, NUMBER) }, new PropertyChangeEvent(this, NUMBER, this.number, newValue));
        }
        // Same lazy, cached lookup as for the name, with the same fallback of 200 when
        // introspection fails.
        if (NUMBER_UPPER_LIMIT < 1) {
            try {
                ClassInfo classInfo = WTIntrospector.getClassInfo(CLASSNAME);
                NUMBER_UPPER_LIMIT = ((Integer) classInfo.getPropertyDescriptor(NUMBER).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException e) {
                NUMBER_UPPER_LIMIT = 200;
            }
        }
        if (newValue != null && !PersistenceHelper.checkStoredLength(newValue.toString(), NUMBER_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, NUMBER), String.valueOf(Math.min(NUMBER_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, NUMBER, this.number, newValue) );
	  }
    }

    java.lang.String number;

    public wt.inf.container.WTContainedIdentified getContainedIdentified() {
	return containedIdentified;
    }

    public void setContainedIdentified(wt.inf.container.WTContainedIdentified newValue) throws WTPropertyVetoException {
	containedIdentifiedValidate(newValue);
	this.containedIdentified = newValue;
    }

    /**
     * Empty hook, so any value, including null, is accepted.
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

    public void writeExternal(ObjectOutput output) throws IOException {
	// The version id goes first so that readExternal can pick the matching reader before touching
	// any other data.
	output.writeLong(EXTERNALIZATION_VERSION_UID);
	super.writeExternal(output);
	output.writeObject(name);
	output.writeObject(namespaceReference);
	output.writeObject(number);
	// Only non-datastore streams carry containedIdentified and containerReference. The reader
	// applies the same instanceof test, so both sides stay aligned.
	if (!(output instanceof PDSObjectOutput)  ) {
	    output.writeObject(containedIdentified);
	    output.writeObject(containerReference);
	}
    }

    /**
     * Lets code write only the superclass state, without the fields added here.
     */
    protected void super_writeExternal_ManagedBaselineIdentity(java.io.ObjectOutput output) throws java.io.IOException {
	super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	long readSerialVersionUID = input.readLong();
	// Both flags are false because nothing of the superclass has been read yet.
	readVersion((ManagedBaselineIdentity)this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_ManagedBaselineIdentity( ObjectInput input) throws IOException, ClassNotFoundException {
	super.readExternal(input);
    }

    /**
     * When superCalled is true, the caller has already read the superclass state, so it is skipped
     * here to avoid reading it twice.
     */
    boolean readVersion3487043030686095407L(ObjectInput input, long serialVersionUID, boolean superCalled) throws IOException, ClassNotFoundException {
	if (!superCalled) {
	    super.readExternal(input);
	}
	// The read order name, namespaceReference, number must match the write order in writeExternal,
	// or values land in the wrong fields.
	name = (java.lang.String)input.readObject();
	namespaceReference = (wt.inf.container.WTContainerRef)input.readObject();
	number = (java.lang.String)input.readObject();
	if (!(input instanceof PDSObjectInput)  ) {
	    containedIdentified = (wt.inf.container.WTContainedIdentified)input.readObject();
	    containerReference = (wt.inf.container.WTContainerRef)input.readObject();
	}

	return true;
    }

    /**
     * Dispatches on the version id read from the stream. A matching id goes to the current-format
     * reader. Any other id goes to readOldVersion.
     */
    protected boolean readVersion(ManagedBaselineIdentity instance, ObjectInput input, long serialVersionUID, boolean superCalled, boolean superSuperCalled) throws IOException, ClassNotFoundException {
	if (serialVersionUID == 3487043030686095407L) {
	    return readVersion3487043030686095407L(input, serialVersionUID, superSuperCalled);
	} else if (serialVersionUID == 3487043030686095407L) {
	    return ((ManagedBaselineIdentity)this).readVersion3487043030686095407L(input, serialVersionUID, superSuperCalled);
	} else {
	    // In this class readOldVersion always throws. The rewrite request below runs only if
	    // readOldVersion returns normally.
	    boolean superSuperRead = readOldVersion(input, serialVersionUID, superCalled, superSuperCalled);
	    // an evolved blob read from the datastore is flagged to be rewritten
	    if (input instanceof PDSObjectInput) {
		// Marks the blob just read from the datastore for rewriting in the current format.
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	    return superSuperRead;
	}
    }

    /**
     * Gives access to the superclass readVersion, bypassing the override here.
     */
    protected boolean super_readVersion_ManagedBaselineIdentity(_ManagedBaselineIdentity instance, ObjectInput input, long serialVersionUID, boolean superCalled, boolean superSuperCalled) throws IOException, ClassNotFoundException {
	return super.readVersion(instance, input, serialVersionUID, superCalled, superSuperCalled);
    }

    /**
     * Version id written at the start of the externalized form.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 3487043030686095407L;

    /**
     * Rejects every id that readVersion did not match by throwing InvalidClassException. The
     * message includes both the stream's id and the local id.
     */
    boolean readOldVersion( ObjectInput input, long serialVersionUID, boolean superCalled, boolean superSuperCalled) throws IOException, ClassNotFoundException {
	throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
