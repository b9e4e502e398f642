/*
 * Models a persistent foreign-key link whose role A is an OccurrenceableLink and whose role B is a
 * UsesOccurrence, through typed wrappers around the ForeignKeyLink role accessors. Stream
 * serialization writes EXTERNALIZATION_VERSION_UID and then the ForeignKeyLink state. readExternal
 * reads that long back and hands it to readVersion, which reads the superclass state when the long
 * matches and otherwise calls readOldVersion, which throws InvalidClassException. The datastore
 * overloads pass straight through to ForeignKeyLink, so no version header is stored on that path.
 */
package wt.occurrence;

public abstract class _LinkUsesOccurrence extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.occurrence.occurrenceResource";

    /**
     * Holds the concrete LinkUsesOccurrence class name, not this abstract base, so getClassInfo
     * and getType look up the concrete type.
     */
    static final String CLASSNAME = LinkUsesOccurrence.class.getName();
    public static final String LINK_ROLE = "link";
    public static final String USES_OCCURRENCE_ROLE = "usesOccurrence";

    public OccurrenceableLink getLink() {
        // The cast throws ClassCastException if role A was set through the untyped setRoleAObject
        // to something that is not an OccurrenceableLink.
        return (OccurrenceableLink)getRoleAObject();
    }


    public void setLink(OccurrenceableLink _link) throws wt.util.WTPropertyVetoException {
        setRoleAObject(_link);
    }


    public UsesOccurrence getUsesOccurrence() {
        // Like getLink, this cast fails if role B holds a persistable that is not a
        // UsesOccurrence.
        return (UsesOccurrence)getRoleBObject();
    }


    public void setUsesOccurrence(UsesOccurrence _usesOccurrence) throws wt.util.WTPropertyVetoException {
        setRoleBObject(_usesOccurrence);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }


    public String getType() {
        try {
            // The display name comes from introspection metadata; if the lookup throws, the catch
            // returns WTStringUtilities.tail of the conceptual class name and '.', so callers
            // never see the introspection failure.
            return this.getClassInfo().getDisplayName();
        } catch(wt.introspection.WTIntrospectionException _e) {
            return wt.util.WTStringUtilities.tail(this.getConceptualClassname() , '.');
        }
    }

    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // The version long has to come before the superclass state, because readExternal reads it
        // first to decide how to decode the rest.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Gives subclasses the ForeignKeyLink write without the version long; a stream written this
     * way cannot be read back by this class's readExternal, which expects the long first.
     */
    protected void super_writeExternal_LinkUsesOccurrence(java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        long version = input.readLong();

        // Casting this to LinkUsesOccurrence fails for any subclass of the base that is not a
        // LinkUsesOccurrence; passing false for _retrievalVersion means the superclass state is
        // read.
        readVersion((LinkUsesOccurrence)this, input, version, false, false);
    }

    protected void super_readExternal_LinkUsesOccurrence(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public  void writeExternal( wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(store);
    }

    public  void readExternal( wt.pds.PersistentRetrieveIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(store);
    }

    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        // When _retrievalVersion is true the ForeignKeyLink state is skipped and only the version
        // long has been consumed.
        if (!_retrievalVersion) {
            super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(LinkUsesOccurrence other, java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        int argIndex0 = 1;

        // Only an exact match takes the normal path; a stream carrying, say, 1L goes to
        // readOldVersion instead.
        final boolean currentVersion = version == EXTERNALIZATION_VERSION_UID;
        if ( currentVersion ) {
            return readVersion2454203546147727912L(input, version, _retrievalVersion);
        }
        else {
            boolean readSuper = readOldVersion(input, version, passive,_retrievalVersion);

            // readOldVersion in this class always throws, so this rewrite request runs only if a
            // subclass in the package overrides readOldVersion to return normally.
            if ( input instanceof wt.pds.PDSObjectInput ) {
                //this implies that we are coming from DB
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return readSuper;
        }
    }

    protected boolean super_readVersion_LinkUsesOccurrence(_LinkUsesOccurrence other, java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        return super.readVersion ( other, input, version, passive, _retrievalVersion);
    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        // Every version other than the current one ends here, and the message carries both UIDs so
        // that a mismatch can be diagnosed.
        throw new java.io.InvalidClassException(CLASSNAME,
            "Local class not compatible: " +
            "stream classdesc externalizationVersionUID=" + version +
            " local class externalizationVersionUID=" +EXTERNALIZATION_VERSION_UID);
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

}
