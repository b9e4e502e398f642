/*
 * Holds an occurrence path as an array of occurrence id strings, together with a plain
 * ObjectReference to its context. The setters run validators that accept every value and store the
 * given objects as they are. State is written either to a stream, headed by a version stamp that
 * readExternal checks before reading the fields back in the same order, or as named values to a
 * persistent store.
 */
package wt.occurrence;

/**
 * Abstract; readExternal casts this to PathReference, so stream reading needs that subclass.
 */
public abstract class _PathReference implements wt.fc.ObjectMappable, java.io.Externalizable
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.occurrence.occurrenceResource";
    /**
     * Name of the concrete subclass PathReference, used as the conceptual class name and in the
     * incompatible-version error.
     */
    static final String CLASSNAME = wt.occurrence.PathReference.class.getName();


    /**************************************
    *  Properties
    *************************************/
    //--------------------------------------
    // Returns the string array that uniquely identifies the locations 
    // of all occurrences of a single component from the top of the tree at position 0.
    //--------------------------------------
    public static final String OCCURRENCE_ID_SEQUENCE = "occurrenceIdSequence";

    /**************************************
    *  Attributes
    *************************************/
    //--------------------------------------
    // Returns the string array that uniquely identifies the locations 
    // of all occurrences of a single component from the top of the tree at position 0.
    //--------------------------------------
    String[] occurrenceIdSequence;

    //------------------------------------------
    // The PathOccurrenceContext object used to determine the context.
    //------------------------------------------
    public static final String CONTEXT = "context";

    /**
     * Typed only as ObjectReference; contextValidate places no constraint on the class it refers
     * to.
     */
    wt.fc.ObjectReference context;


    /**************************************
    *  attribute accessors
    *************************************/
    //--------------------------------------
    // Returns the string array that uniquely identifies the locations 
    // of all occurrences of a single component from the top of the tree at position 0.
    //--------------------------------------
    public String[] getOccurrenceIdSequence() {
        // Returns the stored array itself, so a caller that changes its elements changes this
        // object's path.
        return occurrenceIdSequence;
    }

    public void setOccurrenceIdSequence( String[] _occurrenceIdSequence )
        throws wt.util.WTPropertyVetoException {
        occurrenceIdSequenceValidate( _occurrenceIdSequence );
        // The array is stored as given, not copied.
        occurrenceIdSequence = _occurrenceIdSequence;
    }

    void occurrenceIdSequenceValidate( String[] _occurrenceIdSequence )
        throws wt.util.WTPropertyVetoException {
        // Accepts any value, including null or an empty array.
        return;
    }


    //------------------------------------------
    // The PathOccurrenceContext object used to determine the context.
    //------------------------------------------
    public wt.fc.ObjectReference getContext() {
        return context;
    }

    public void setContext( wt.fc.ObjectReference _context )
        throws wt.util.WTPropertyVetoException {
        contextValidate( _context );
        context = _context;
    }

    void contextValidate( wt.fc.ObjectReference _context )
        throws wt.util.WTPropertyVetoException {
        // Accepts any reference, null included, with no check on its referenced class.
        return;
    }


    @Override
    public String toString() {
        // Returns only the class name, with no field values.
        return getConceptualClassname();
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
    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException {
        // Looked up by the conceptual class name, which is the PathReference name held in
        // CLASSNAME.
        return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() );
    }


    /**
     * Stamp written ahead of the fields and matched in readVersion; any other value leads to
     * readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1850861169461131040L;

    @Override
    public void writeExternal( java.io.ObjectOutput output )
        throws java.io.IOException {
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        // context is written before the sequence, and readVersion1850861169461131040L reads them
        // back in that order.
        output.writeObject( context );
        output.writeObject( occurrenceIdSequence );
    }

    @Override
    public void readExternal( java.io.ObjectInput input )
        throws java.io.IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion( (PathReference)this, input, version, false, false );
    };

    @Override
    public void writeExternal( wt.pds.PersistentStoreIfc output )
        throws java.sql.SQLException, wt.pom.DatastoreException {
        output.writeObject( "context", context, wt.fc.ObjectReference.class, true );
        // The sequence goes through setObject rather than a typed writeObject, and the read side
        // uses the matching getObject.
        output.setObject( "occurrenceIdSequence", occurrenceIdSequence );
    }

    @Override
    public void readExternal( wt.pds.PersistentRetrieveIfc input )
        throws java.sql.SQLException, wt.pom.DatastoreException {
        context = (wt.fc.ObjectReference)input.readObject( "context", context, wt.fc.ObjectReference.class, true );
        occurrenceIdSequence = (String[])(String[])input.getObject( "occurrenceIdSequence" );
    }

    boolean readVersion1850861169461131040L( java.io.ObjectInput input,
                                             long version,
                                             boolean passThrough )
        throws java.io.IOException, ClassNotFoundException {
        // No validator runs on read, so any reference or array from the stream is stored as is.
        context = (wt.fc.ObjectReference)input.readObject();
        occurrenceIdSequence = (String[])(String[])input.readObject();
        return true;
    }

    protected boolean readVersion( PathReference theInstance, java.io.ObjectInput input, long version, boolean returnArray, boolean passThrough )
        throws java.io.IOException, ClassNotFoundException {
        int versionCount = 1;
        if( version == EXTERNALIZATION_VERSION_UID )
            return readVersion1850861169461131040L( input, version, passThrough );

        // Any other stamp falls to readOldVersion, which throws InvalidClassException unless a
        // same-package subclass overrides it. The rewrite request for a blob input is reached only
        // when such an override returns.
        boolean result = readOldVersion( input, version, returnArray, passThrough );
        if( input instanceof wt.pds.PDSObjectInput ) {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    boolean readOldVersion( java.io.ObjectInput input, long version, boolean returnArray, boolean passThrough )
        throws java.io.IOException, ClassNotFoundException {
        // The message reports both the stream's stamp and the local one.
        throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: " +
                                     "stream classdesc externalizationVersionUID=" + version + //$NON-NLS-1$
                                     " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID ); //$NON-NLS-1$ 
    }

}
