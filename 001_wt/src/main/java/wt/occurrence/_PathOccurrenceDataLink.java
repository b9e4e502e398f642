/*
 * Relates a PathOccurrenceData as role A to a PathOccurrence as role B, with typed accessors that
 * cast and delegate to the ForeignKeyLink role methods. writeExternal emits
 * EXTERNALIZATION_VERSION_UID and then the superclass state. readExternal reads the long and calls
 * readVersion, which reads the superclass state on a match and otherwise lets readOldVersion throw
 * InvalidClassException. The datastore overloads add nothing beyond ForeignKeyLink.
 */
package wt.occurrence;

public abstract class _PathOccurrenceDataLink extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.occurrence.occurrenceResource";

    /**
     * Refers to the concrete PathOccurrenceDataLink class, which getClassInfo passes to the
     * introspector.
     */
    static final String CLASSNAME = PathOccurrenceDataLink.class.getName();
    public static final String DATA_ROLE = "data";
    public static final String OCC_ROLE = "occ";

    public PathOccurrenceData getData() {
        // Fails with ClassCastException if role A is not a PathOccurrenceData.
        return (PathOccurrenceData)getRoleAObject();
    }


    public void setData(PathOccurrenceData _data) throws wt.util.WTPropertyVetoException {
        setRoleAObject(_data);
    }


    public PathOccurrence getOcc() {
        // Fails with ClassCastException if role B is not a PathOccurrence.
        return (PathOccurrence)getRoleBObject();
    }


    public void setOcc(PathOccurrence _occ) throws wt.util.WTPropertyVetoException {
        setRoleBObject(_occ);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }


    public String getType() {
        try {
            // When introspection fails, the catch returns WTStringUtilities.tail of the class name
            // and '.' instead of propagating the exception.
            return this.getClassInfo().getDisplayName();
        } catch(wt.introspection.WTIntrospectionException _e) {
            return wt.util.WTStringUtilities.tail(this.getConceptualClassname() , '.');
        }
    }

    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // readExternal expects this long before the superclass data, so the two writes must stay
        // in this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Writes the ForeignKeyLink state without a header, which readExternal here cannot read back.
     */
    protected void super_writeExternal_PathOccurrenceDataLink(java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        long version = input.readLong();

        // The cast requires a PathOccurrenceDataLink instance; the false flags request a full read
        // that includes the superclass state.
        readVersion((PathOccurrenceDataLink)this, input, version, false, false);
    }

    protected void super_readExternal_PathOccurrenceDataLink(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public  void writeExternal( wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(store);
    }

    public  void readExternal( wt.pds.PersistentRetrieveIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(store);
    }

    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        // Skips the ForeignKeyLink fields when _retrievalVersion is true.
        if (!_retrievalVersion) {
            super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(PathOccurrenceDataLink other, java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        int argIndex0 = 1;

        // Only an exact match with EXTERNALIZATION_VERSION_UID reads normally; a stream value of
        // 2L, for instance, goes to readOldVersion.
        final boolean currentVersion = version == EXTERNALIZATION_VERSION_UID;
        if ( currentVersion ) {
            return readVersion2454203546147727912L(input, version, _retrievalVersion);
        }
        else {
            boolean readSuper = readOldVersion(input, version, passive,_retrievalVersion);

            // Reached only if a package subclass overrides readOldVersion to return, because the
            // version here throws.
            if ( input instanceof wt.pds.PDSObjectInput ) {
                //this implies that we are coming from DB
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return readSuper;
        }
    }

    protected boolean super_readVersion_PathOccurrenceDataLink(_PathOccurrenceDataLink other, java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        return super.readVersion ( other, input, version, passive, _retrievalVersion);
    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        // Rejects every version except the current one, naming both UIDs in the message.
        throw new java.io.InvalidClassException(CLASSNAME,
            "Local class not compatible: " +
            "stream classdesc externalizationVersionUID=" + version +
            " local class externalizationVersionUID=" +EXTERNALIZATION_VERSION_UID);
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

}
