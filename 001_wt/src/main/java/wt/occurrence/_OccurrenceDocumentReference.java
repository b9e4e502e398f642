/*
 * Links a WTDocument as role A to a DocumentationOccurrenceData as role B, with typed getters and
 * setters that cast and delegate to the ForeignKeyLink role methods. On the stream path
 * writeExternal puts EXTERNALIZATION_VERSION_UID ahead of the ForeignKeyLink state. readExternal
 * reads that long and routes it through readVersion: a matching value reads the superclass state,
 * and any other value reaches readOldVersion, which throws. The datastore overloads only delegate
 * to ForeignKeyLink and add no fields of their own.
 */
package wt.occurrence;

public abstract class _OccurrenceDocumentReference extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.occurrence.occurrenceResource";

    /**
     * Resolves to OccurrenceDocumentReference, the concrete class, so metadata lookups describe
     * that type rather than this abstract one.
     */
    static final String CLASSNAME = OccurrenceDocumentReference.class.getName();
    public static final String DOC_ROLE = "doc";
    public static final String REFERENCE_ROLE = "reference";

    public wt.doc.WTDocument getDoc() {
        // Throws ClassCastException if role A holds a persistable that is not a WTDocument.
        return (wt.doc.WTDocument)getRoleAObject();
    }


    public void setDoc(wt.doc.WTDocument _doc) throws wt.util.WTPropertyVetoException {
        setRoleAObject(_doc);
    }


    public DocumentationOccurrenceData getReference() {
        // Throws ClassCastException if role B holds a persistable that is not a
        // DocumentationOccurrenceData.
        return (DocumentationOccurrenceData)getRoleBObject();
    }


    public void setReference(DocumentationOccurrenceData _reference) throws wt.util.WTPropertyVetoException {
        setRoleBObject(_reference);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }


    public String getType() {
        try {
            // Introspection supplies the display name; on WTIntrospectionException the catch
            // returns WTStringUtilities.tail of the class name and '.', so getType does not throw.
            return this.getClassInfo().getDisplayName();
        } catch(wt.introspection.WTIntrospectionException _e) {
            return wt.util.WTStringUtilities.tail(this.getConceptualClassname() , '.');
        }
    }

    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // The header must be written first, since readExternal reads a long before anything else
        // and would misread the superclass data without it.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Writes the ForeignKeyLink state with no version header, so its output does not match what
     * readExternal here expects.
     */
    protected void super_writeExternal_OccurrenceDocumentReference(java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        long version = input.readLong();

        // The cast assumes the runtime object is an OccurrenceDocumentReference; both false flags
        // give a full read that includes the superclass state.
        readVersion((OccurrenceDocumentReference)this, input, version, false, false);
    }

    protected void super_readExternal_OccurrenceDocumentReference(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public  void writeExternal( wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(store);
    }

    public  void readExternal( wt.pds.PersistentRetrieveIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(store);
    }

    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        // With _retrievalVersion set, the superclass fields are left unread after the version
        // long.
        if (!_retrievalVersion) {
            super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(OccurrenceDocumentReference other, java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        int argIndex0 = 1;

        // The long read from the stream must equal EXTERNALIZATION_VERSION_UID exactly; any other
        // value, such as 0L, takes the old-version branch.
        final boolean currentVersion = version == EXTERNALIZATION_VERSION_UID;
        if ( currentVersion ) {
            return readVersion2454203546147727912L(input, version, _retrievalVersion);
        }
        else {
            boolean readSuper = readOldVersion(input, version, passive,_retrievalVersion);

            // Since readOldVersion here always throws, this request is reached only if a package
            // subclass overrides readOldVersion so that it returns.
            if ( input instanceof wt.pds.PDSObjectInput ) {
                //this implies that we are coming from DB
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return readSuper;
        }
    }

    protected boolean super_readVersion_OccurrenceDocumentReference(_OccurrenceDocumentReference other, java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        return super.readVersion ( other, input, version, passive, _retrievalVersion);
    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean passive, boolean _retrievalVersion) throws java.io.IOException, ClassNotFoundException {
        // Rejects every non-current version with InvalidClassException, reporting the stream UID
        // next to the local one.
        throw new java.io.InvalidClassException(CLASSNAME,
            "Local class not compatible: " +
            "stream classdesc externalizationVersionUID=" + version +
            " local class externalizationVersionUID=" +EXTERNALIZATION_VERSION_UID);
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

}
