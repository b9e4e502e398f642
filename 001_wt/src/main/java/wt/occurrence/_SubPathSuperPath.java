package wt.occurrence;

/**
 * A link between two PathOccurrences, where role A is the sub path and role B is the super path.
 * It adds no fields of its own, so everything it stores comes from ForeignKeyLink.
 */
public abstract class _SubPathSuperPath extends wt.fc.ForeignKeyLink implements java.io.Externalizable
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.occurrence.occurrenceResource";
    static final String CLASSNAME = wt.occurrence.SubPathSuperPath.class.getName();


    /**************************************
    *  Properties
    *************************************/
    //--------------------------------------
    // The logical name of a given PathOccurrence. The PathFinder 
    // interprets the value of this field to be the PathOccurrence with 
    // the role name subPath. 
    //--------------------------------------
    public static final String SUB_PATH_ROLE = "subPath";

    //--------------------------------------
    // The logical name of a given PathOccurrence. The PathFinder 
    // interprets the value of this field to be the PathOccurrence with 
    // the role name superPath. 
    //--------------------------------------
    public static final String SUPER_PATH_ROLE = "superPath";


    /**************************************
    *  attribute accessors
    *************************************/
    //--------------------------------------
    // The logical name of a given PathOccurrence. The PathFinder 
    // interprets the value of this field to be the PathOccurrence with 
    // the role name subPath. 
    //--------------------------------------
    public PathOccurrence getSubPath() {
        // Throws ClassCastException if the role A object is not a PathOccurrence.
        return (PathOccurrence)getRoleAObject();
    }

    public void setSubPath( PathOccurrence _subPath )
        throws wt.util.WTPropertyVetoException {
        setRoleAObject( _subPath );
    }

    //--------------------------------------
    // The logical name of a given PathOccurrence. The PathFinder 
    // interprets the value of this field to be the PathOccurrence with 
    // the role name superPath. 
    //--------------------------------------
    public PathOccurrence getSuperPath() {
        // Throws ClassCastException if the role B object is not a PathOccurrence.
        return (PathOccurrence)getRoleBObject();
    }

    public void setSuperPath( PathOccurrence _superPath )
        throws wt.util.WTPropertyVetoException {
        setRoleBObject( _superPath );
    }

    //------------------------------------------
    // Gets the class name for the conceptual class this object represents.
    //------------------------------------------
    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    //------------------------------------------
    // Gets the class information for this business object.
    //------------------------------------------
    @Override
    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    //------------------------------------------
    // Gets the user friendly type name of this conceptual class.
    //------------------------------------------
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch( wt.introspection.WTIntrospectionException _e ) {
            return wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }


    /**
     * Changing this value makes streams written with the old one fail with InvalidClassException.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    @Override
    public void writeExternal( java.io.ObjectOutput output )
        throws java.io.IOException {
        // This class's own UID goes before the superclass data. The reader consumes it before
        // passing the rest of the stream to ForeignKeyLink.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    }

    /**
     * Lets a subclass reach ForeignKeyLink's writeExternal directly, past any override in between.
     * The readExternal and readVersion helpers below do the same.
     */
    protected void super_writeExternal_SubPathSuperPath( java.io.ObjectOutput output )
        throws java.io.IOException {
        super.writeExternal( output );
    }

    @Override
    public void readExternal( java.io.ObjectInput input )
        throws java.io.IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion( (SubPathSuperPath)this, input, version, false, false );
    };

    protected void super_readExternal_SubPathSuperPath( java.io.ObjectInput input )
        throws java.io.IOException, ClassNotFoundException {
        super.readExternal( input );
    }

    /**
     * The persistent-store form delegates entirely to the superclass, so this class adds no stored
     * columns.
     */
    @Override
    public void writeExternal( wt.pds.PersistentStoreIfc output )
        throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal( output );
    }

    @Override
    public void readExternal( wt.pds.PersistentRetrieveIfc input )
        throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal( input );
    }

    boolean readVersion2454203546147727912L( java.io.ObjectInput input,
                                             long version,
                                             boolean passThrough )
        throws java.io.IOException, ClassNotFoundException {
        // When passThrough is set, the superclass part is left unread for a caller that reads it
        // itself. The method still returns true.
        if(!passThrough) {
            super.readExternal( input );
        }
        return true;
    }

    /**
     * Any UID other than the current one goes to readOldVersion, which throws here. If it returns
     * instead, a blob read from the store is also marked for rewrite.
     */
    protected boolean readVersion( SubPathSuperPath theInstance, java.io.ObjectInput input, long version, boolean returnArray, boolean passThrough )
        throws java.io.IOException, ClassNotFoundException {
        int versionCount = 1;
        if( version == EXTERNALIZATION_VERSION_UID )
            return readVersion2454203546147727912L( input, version, passThrough );

        boolean result = readOldVersion( input, version, returnArray, passThrough );
        if( input instanceof wt.pds.PDSObjectInput ) {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    protected boolean super_readVersion_SubPathSuperPath( _SubPathSuperPath theInstance, java.io.ObjectInput input, long version, boolean returnArray, boolean passThrough )
        throws java.io.IOException, ClassNotFoundException {
        return super.readVersion( theInstance, input, version, returnArray, passThrough );
    }

    boolean readOldVersion( java.io.ObjectInput input, long version, boolean returnArray, boolean passThrough )
        throws java.io.IOException, ClassNotFoundException {
        throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: " +
                                     "stream classdesc externalizationVersionUID=" + version + //$NON-NLS-1$
                                     " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID ); //$NON-NLS-1$ 
    }

}
