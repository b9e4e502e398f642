package wt.workflow.notebook;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.inf.container.WTContainerRef;

/**
 * An abstract superclass of a Notebook component.
 */

public abstract class _NotebookComponent extends wt.fc.WTObject implements wt.ownership.Ownable, wt.admin.DomainAdministered, wt.inf.container.WTContained, wt.index.Indexable, java.io.Externalizable {
    /**
     * Stream compatibility is checked against EXTERNALIZATION_VERSION_UID in readVersion, not
     * against this value.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.notebook.notebookResource";
    static final String CLASSNAME = wt.workflow.notebook.NotebookComponent.class.getName ();
        /** 
	 * Property name of the component's name.
	 */
    public final static String NAME = "name";
    /**
     * A value below 1 means the limit has not been looked up yet. nameValidate fills it on first
     * use, and the static field then serves every instance.
     */
    static int NAME_UPPER_LIMIT = -1;
    java.lang.String name;
    /**
	 * The object that conveys ownership.
	 * @see wt.ownership.Ownable#getOwnership
	 */
    wt.ownership.Ownership ownership;
    /**
	 * Indicates whether or not the management domain is inherited.
	 * @see wt.admin.DomainAdministered#isInheritedDomain
	 */
    boolean inheritedDomain;
    /**
	 * The domain reference to which this object belongs.
	 * @see wt.admin.DomainAdministered#getDomainRef
	 */
    wt.admin.AdminDomainRef domainRef;
    /**
	 * The container in which this object lives.
	 * 
	 * @see wt.inf.container.WTContained#getContainerReference
	 */
    wt.inf.container.WTContainerRef containerReference;
    
    /** Returns name.
	 * @see #name
	 */
    public java.lang.String getName() {
        return name;
    }
    
    /** Sets the name for this object.
	 * @see #name
	 * @see #getName
	 */
    public void setName(java.lang.String value) throws wt.util.WTPropertyVetoException {
        // Validation runs before the assignment, so a vetoed value leaves the current name
        // unchanged.
        nameValidate(value);
        name = value;
    }
    
    void nameValidate(java.lang.String value) throws wt.util.WTPropertyVetoException {
        // Null, empty and whitespace-only names such as "   " are all rejected.
        if (value==null || value.trim().length() == 0)
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {new wt.introspection.PropertyDisplayName( CLASSNAME, NAME)}, new java.beans.PropertyChangeEvent(this, NAME, name, value));
        // The introspected "UpperLimit" is fetched only while the cached value is still unset.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME ).getPropertyDescriptor(NAME).getValue( "UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException wtie) {
                // If introspection fails, the limit falls back to 200.
                NAME_UPPER_LIMIT = 200;
            }
        }
        // The check is on the stored length, not the char count. The veto message reports the
        // smaller of the limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR.
        if ((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true))
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {new wt.introspection.PropertyDisplayName( CLASSNAME, NAME), String.valueOf(Math.min(NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new java.beans.PropertyChangeEvent(this, NAME, name, value));
    }
    /**
	 * Returns the ownership of this object.
	 *
	 * @return the ownership reference.
	 *
	 * @see #ownership
	 * @see #setOwnership
	 */
    public wt.ownership.Ownership getOwnership() {
        return this.ownership;
    }
    /**
	 * Sets the ownership of this object.
	 *
	 * @param ownership the new ownership reference.
	 *
	 * @see #ownership
	 * @see #getOwnership
	 */
    public void setOwnership(wt.ownership.Ownership ownership) {
        this.ownership = ownership;
    }
    /**
	 * Returns whether the management domain is inherited.
	 *
	 * @see #inheritedDomain
	 * @see #setInheritedDomain
	 */
    public boolean isInheritedDomain() {
        return this.inheritedDomain;
    }
    /**
	 * Sets whether the management domain is inherited.
	 *
	 * @see #inheritedDomain
	 * @see #isInheritedDomain
	 */
    public void setInheritedDomain(boolean inheritedDomain ) throws wt.util.WTPropertyVetoException {
        // The hook runs before the assignment. Its body is empty here, so every value is accepted
        // unless a subclass in this package overrides it.
        inheritedDomainValidate(inheritedDomain);
        this.inheritedDomain = inheritedDomain;
    }
    
    void inheritedDomainValidate(boolean value) throws wt.util.WTPropertyVetoException {}
    /**
	 *  Returns the AdminDomainRef that is used to manage this object.
	 * @return the AdminDomainRef object.
	 *
	 * @see #domainRef
	 * @see #setDomainRef
	 */
    public wt.admin.AdminDomainRef getDomainRef() {
        return this.domainRef;
    }
    /**
	 * Sets the AdminDomainRef that is used to manage this object.
	 */
    public void setDomainRef(wt.admin.AdminDomainRef domainRef ) {
        this.domainRef = domainRef;
    }
    /** Returns the name of the container reference, or null if there is none.
     */
    public java.lang.String getContainerName() {
        // No container reference makes getContainerReference() return null. The resulting
        // NullPointerException is caught and turned into a null result.
        try {
            return getContainerReference().getName();
        } catch (java.lang.NullPointerException n) {
            return null;
        }
    }
    /**
	 * Returns the container in which this object lives.
	 *
	 * @see wt.inf.container.WTContained#getContainer
	 *
	 * @return the WTContainer, or null if there is no container reference.
	 */
    public wt.inf.container.WTContainer getContainer() {
        // The reference is resolved through getObject() on every call, and the result is cast to
        // WTContainer.
        return (containerReference != null) ? (wt.inf.container.WTContainer) containerReference.getObject() : null;
    }
    
    /** Gets the container reference.
	 * @return Returns the container reference.
	 */
    public wt.inf.container.WTContainerRef getContainerReference() {
        return containerReference;
    }
    /**
	 * Sets the container by setting a reference to it.
	 *
	 * @param container The container to set.
	 *
	 * @see #containerReference
	 * @see wt.inf.container.WTContained#getContainer
	 * @see wt.inf.container.WTContainer
	 * @see wt.inf.container.WTContainerRef
	 */
    public void setContainer(wt.inf.container.WTContainer container ) throws wt.util.WTPropertyVetoException, wt.util.WTException {
        // A null container becomes a null reference, and containerReferenceValidate vetoes that.
        // setContainer(null) therefore throws instead of clearing the container.
        WTContainerRef newContainerRef = container == null ? null : wt.inf.container.WTContainerRef.newWTContainerRef(container);
        setContainerReference(newContainerRef);
    }
    /** Sets the container reference.
	 * @see #containerReference
	 */
    public void setContainerReference(wt.inf.container.WTContainerRef containerReference) throws wt.util.WTPropertyVetoException {
        containerReferenceValidate(containerReference);
        this.containerReference = containerReference;
    }
    
    void containerReferenceValidate(wt.inf.container.WTContainerRef value) throws wt.util.WTPropertyVetoException {
        // A null reference, or one without a referenced class, is vetoed. The event carries the
        // current reference as both old and new value.
        if (value==null || value.getReferencedClass() == null)
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {new wt.introspection.PropertyDisplayName( CLASSNAME, "containerReference")}, new java.beans.PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
        // The referenced class must be WTContainer or a subtype of it.
        if (value!=null && value.getReferencedClass() != null && !wt.inf.container.WTContainer.class.isAssignableFrom( value.getReferencedClass()))
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {new wt.introspection.PropertyDisplayName( CLASSNAME, "containerReference"), "WTContainerRef"}, new java.beans.PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
    }
    static int INDEXER_SET_UPPER_LIMIT = -1;
    wt.index.IndexerSet indexerSet;
    /** Gets the indexerSet.
	 * @see #indexerSet
	 */
    public wt.index.IndexerSet getIndexerSet() {
        return indexerSet;
    }
    /** Sets the indexerSet for this object.
	 *
	 * @see #indexerSet
	 * @see #getIndexerSet
	 */
    public void setIndexerSet(wt.index.IndexerSet indexerSet) {
        this.indexerSet = indexerSet;
    }
    
    /** Returns the conceptual class name of this object.
	 */
    public java.lang.String getConceptualClassname() {
        // This is the NotebookComponent name, not this abstract class, so introspection lookups
        // and veto messages use the concrete type.
        return CLASSNAME;
    }
    /** Returns the introspection info for the conceptual class.
	 */
    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }
    /** Returns the display name of the class, or the unqualified class name
	 *  if introspection fails.
	 */
    public java.lang.String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException e) {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    
    /**
     * The UID is written first in the stream, and readVersion dispatches on it. Any change to the
     * fields written or to their order needs a new UID and a matching readVersion method.
     */
    public static final long EXTERNALIZATION_VERSION_UID= 2269506993086372246L;
    public void writeExternal(ObjectOutput output) throws IOException {
        // The UID must come before the superclass state because readExternal reads the long first.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output );
        // The field order must match readVersion2269506993086372246L exactly: containerReference,
        // domainRef, indexerSet, inheritedDomain, name, ownership.
        output.writeObject(containerReference);
        output.writeObject(domainRef);
        output.writeObject(indexerSet);
        output.writeBoolean(inheritedDomain);
        output.writeObject(name);
        output.writeObject(ownership);
    }
    /** Coordinates with writeExternal to write <code>this</code> externally.
	 * @param output Supplies the java.io.ObjectOutput to use.
	 * @exception java.io.IOException Thrown by java.io.ObjectOutput.
	 */
    protected void super_writeExternal_NotebookComponent( ObjectOutput output ) throws IOException {
        super.writeExternal(output);
    }
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version= input.readLong();
        // With omitVersion false the superclass state is read from the stream as well.
        readVersion((NotebookComponent)this, input, version, false, false);
    }
    /** Reads the superclass state from the stream.
	 * @param input Supplies the java.io.ObjectInput to use.
	 * @exception java.io.IOException Thrown by java.io.ObjectInput.
	 */
    protected void super_readExternal_NotebookComponent( ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }
    /**
     * Values here are stored by column name, so the order does not have to match the stream
     * layout.
     */
    public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(input);
        input.writeObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
        input.writeObject("domainRef", domainRef, wt.admin.AdminDomainRef.class, true );
        // The IndexerSet is stored as its string form, and a null set is stored as a null string.
        input.setString("indexerSet", indexerSet == null ? null : indexerSet.toString());
        input.setBoolean("inheritedDomain", inheritedDomain);
        input.setString("name", name );
        input.writeObject("ownership", ownership, wt.ownership.Ownership.class, true);
    }
    public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(input);
        containerReference = (wt.inf.container.WTContainerRef)input.readObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
        domainRef = (wt.admin.AdminDomainRef)input.readObject("domainRef", domainRef, wt.admin.AdminDomainRef.class, true );
        // On retrieval a new IndexerSet is always built from the stored string, even when the
        // column holds null.
        indexerSet = new wt.index.IndexerSet(input.getString("indexerSet"));
        inheritedDomain = input.getBoolean("inheritedDomain");
        name = input.getString("name");
        ownership = (wt.ownership.Ownership)input.readObject("ownership", ownership, wt.ownership.Ownership.class, true);
    }
    /**
     * With omitVersion true the superclass state is not read, for callers that have already
     * consumed it.
     */
    boolean readVersion2269506993086372246L(ObjectInput input, long externalizationVersionUID, boolean omitVersion) throws IOException, ClassNotFoundException {
        if ( ! omitVersion ) {
            super.readExternal((ObjectInput)input );
        }
        containerReference = (wt.inf.container.WTContainerRef)input.readObject();
        domainRef = (wt.admin.AdminDomainRef)input.readObject();
        indexerSet = (wt.index.IndexerSet)input.readObject();
        inheritedDomain = input.readBoolean();
        name = (java.lang.String)input.readObject();
        ownership = (wt.ownership.Ownership)input.readObject();
        return true;
    }
    
    protected boolean readVersion( NotebookComponent instance, ObjectInput input, long externalizationVersionUID, boolean maximal, boolean omitVersion ) throws IOException ,ClassNotFoundException {
        // Only a stream written with the current UID is read with the current layout.
        if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion2269506993086372246L( input, externalizationVersionUID, omitVersion);
        }
        if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
            return ((NotebookComponent)this).readVersion2269506993086372246L(input, externalizationVersionUID, omitVersion);
        }
        // Any other UID goes to readOldVersion, which here always throws InvalidClassException.
        boolean instanceWasUpdated= readOldVersion( input, externalizationVersionUID, maximal, omitVersion );
        if (input instanceof wt.pds.PDSObjectInput) {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return instanceWasUpdated;
    }
    /** Delegates to the superclass readVersion.
	 * @param input Supplies the java.io.ObjectInput to use.
	 * @return boolean Returns true if change(s) to one or more fields were done to comply with a new newer externalization format.
	 * @exception java.io.IOException Thrown by java.io.ObjectInput.
	 */
    protected boolean super_readVersion_NotebookComponent( _NotebookComponent instance, ObjectInput input, long externalizationVersionUID, boolean maximal, boolean omitVersion ) throws IOException ,ClassNotFoundException {
        return super.readVersion(instance, input, externalizationVersionUID, maximal, omitVersion);
    }
    boolean readOldVersion( ObjectInput input, long externalizationVersionUID, boolean maximal, boolean omitVersion ) throws IOException, ClassNotFoundException {
        // The message names both the stream UID and the local UID so the mismatch can be
        // identified.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
