/*
 * Links a PathOccurrenceDataMaster as role A to a PathOccurrenceData iteration as role B through
 * typed accessors over the ForeignKeyLink role methods. The master end has a public setter, while
 * setIteration is protected, so only subclasses and package code can move the iteration end.
 * Stream writes put EXTERNALIZATION_VERSION_UID before the ForeignKeyLink state, and readExternal
 * passes the read long to readVersion, which accepts only the current value and otherwise throws
 * through readOldVersion. Datastore reads and writes are plain delegations to ForeignKeyLink.
 */
package wt.occurrence;

public abstract class _PathMasterIteration extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.occurrence.occurrenceResource";

    /**
     * Resolves to PathMasterIteration, so introspection in getClassInfo and getType works on the
     * concrete class.
     */
    static final String CLASSNAME = PathMasterIteration.class.getName();
    public static final String MASTER_ROLE = "master";
    public static final String ITERATION_ROLE = "iteration";

    public PathOccurrenceDataMaster getMaster() {
        // Throws ClassCastException if role A is not a PathOccurrenceDataMaster.
        return (PathOccurrenceDataMaster)getRoleAObject();
    }


    public void setMaster(PathOccurrenceDataMaster _master) throws wt.util.WTPropertyVetoException {
        setRoleAObject(_master);
    }


    public PathOccurrenceData getIteration() {
        return (PathOccurrenceData)getRoleBObject();
    }


    /**
     * Protected, unlike setMaster, so code outside the package and subclass tree cannot repoint
     * the iteration end.
     */
    protected void setIteration(PathOccurrenceData _iteration) throws wt.util.WTPropertyVetoException {
        setRoleBObject(_iteration);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }


    public String getType() {
        try {
            // If the introspection lookup throws, the catch falls back to WTStringUtilities.tail
            // of the conceptual class name and '.', so a display name is always returned.
            return this.getClassInfo().getDisplayName();
        } catch(wt.introspection.WTIntrospectionException _e) {
            return wt.util.WTStringUtilities.tail(this.getConceptualClassname() , '.');
        }
    }

    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // Ordering matters: readExternal consumes this long first to choose the decoding path for
        // the superclass data that follows.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Skips the version header, so its output is not in the format readExternal here expects.
     */
    protected void super_writeExternal_PathMasterIteration(java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        long version = input.readLong();

        // Requires the runtime object to be a PathMasterIteration; the false flags make
        // readVersion include the superclass state.
        readVersion((PathMasterIteration)this, input, version, false, false);
    }

    protected void super_readExternal_PathMasterIteration(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public  void writeExternal( wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(store);
    }

    public  void readExternal( wt.pds.PersistentRetrieveIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(store);
    }

    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        // A true _retrievalVersion leaves the ForeignKeyLink state unread.
        if (!_retrievalVersion) {
            super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(PathMasterIteration other, java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        int argIndex0 = 1;

        // Any long other than EXTERNALIZATION_VERSION_UID, for example 1L, is routed to
        // readOldVersion.
        final boolean currentVersion = version == EXTERNALIZATION_VERSION_UID;
        if ( currentVersion ) {
            return readVersion2454203546147727912L(input, version, _retrievalVersion);
        }
        else {
            boolean readSuper = readOldVersion(input, version, passive,_retrievalVersion);

            // readOldVersion as written always throws, so this branch completes only when a
            // package subclass overrides it to return normally.
            if ( input instanceof wt.pds.PDSObjectInput ) {
                //this implies that we are coming from DB
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return readSuper;
        }
    }

    protected boolean super_readVersion_PathMasterIteration(_PathMasterIteration other, java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        return super.readVersion ( other, input, version, passive, _retrievalVersion);
    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        // All versions other than the current one fail here, with both UIDs placed in the
        // exception message.
        throw new java.io.InvalidClassException(CLASSNAME,
            "Local class not compatible: " +
            "stream classdesc externalizationVersionUID=" + version +
            " local class externalizationVersionUID=" +EXTERNALIZATION_VERSION_UID);
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

}
