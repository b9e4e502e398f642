package wt.shadow;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

/**
 * Abstract base for ShadowBaseline, holding seven numeric properties plus persistence info. Both
 * serialization paths cover the same fields: a Java stream headed by a version identifier, and a
 * persistent store keyed by property names.
 */
public abstract class _ShadowBaseline
    implements Persistable, Externalizable {

    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.shadow.shadowResource";
    /**
     * This holds the name of the concrete subclass, not of this abstract class, so toString,
     * getConceptualClassname and introspection all report ShadowBaseline.
     */
    static final String CLASSNAME = ShadowBaseline.class.getName();

    /** Identifier for the "ShadowClass" property. */
    public static final String SHADOW_CLASS = "ShadowClass";
    long ShadowClass;

    /** Identifier for the "ObjectRef" property. */
    public static final String OBJECT_REF = "ObjectRef";
    long ObjectRef;

    /** Identifier for the "UpdateCount" property. */
    public static final String UPDATE_COUNT = "UpdateCount";
    long UpdateCount;

    /** Identifier for the "ObjectRole" property. */
    public static final String OBJECT_ROLE = "ObjectRole";
    int ObjectRole;

    /** Identifier for the "ShadowContext" property. */
    public static final String SHADOW_CONTEXT = "ShadowContext";
    long ShadowContext;

    /** Identifier for the "ShadowTarget" property. */
    public static final String SHADOW_TARGET = "ShadowTarget";
    long ShadowTarget;

    /** Identifier for the "Checksum" property. */
    public static final String CHECKSUM = "Checksum";
    long Checksum;


    /**
     * Accessor method for the "ShadowClass" property.
     **/
    public long getShadowClass ( ) {
        return ShadowClass;
    }

    /**
     * Mutator method for the "ShadowClass" property.
     **/
    public void setShadowClass (long ShadowClass)
        throws wt.util.WTPropertyVetoException
    {
        // Validation runs before assignment, so a veto leaves the old value in place. The numeric
        // validators in this class accept every value, including zero and negatives.
        ShadowClassValidate (ShadowClass);
        this.ShadowClass = ShadowClass;
    }

    // no validation rules currently exist
    void ShadowClassValidate (long ShadowClass)
        throws wt.util.WTPropertyVetoException {}

    /**
     * Accessor method for the "ObjectRef" property.
     **/
    public long getObjectRef ( ) {
        return ObjectRef;
    }

    /**
     * Mutator method for the "ObjectRef" property.
     **/
    public void setObjectRef (long ObjectRef)
        throws wt.util.WTPropertyVetoException
    {
        ObjectRefValidate (ObjectRef);
        this.ObjectRef = ObjectRef;
    }

    // no validation rules currently exist
    void ObjectRefValidate (long ObjectRef)
        throws wt.util.WTPropertyVetoException {}

    /**
     * Accessor method for the "UpdateCount" property.
     **/
    public long getUpdateCount ( ) {
        return UpdateCount;
    }

    /**
     * Mutator method for the "UpdateCount" property.
     **/
    public void setUpdateCount (long UpdateCount)
        throws wt.util.WTPropertyVetoException
    {
        UpdateCountValidate (UpdateCount);
        this.UpdateCount = UpdateCount;
    }

    // no validation rules currently exist
    void UpdateCountValidate (long UpdateCount)
        throws wt.util.WTPropertyVetoException {}

    /**
     * Accessor method for the "ObjectRole" property.
     **/
    public int getObjectRole ( ) {
        return ObjectRole;
    }

    /**
     * Mutator method for the "ObjectRole" property.
     **/
    public void setObjectRole (int ObjectRole)
        throws wt.util.WTPropertyVetoException
    {
        ObjectRoleValidate (ObjectRole);
        this.ObjectRole = ObjectRole;
    }

    // no validation rules currently exist
    void ObjectRoleValidate (int ObjectRole)
        throws wt.util.WTPropertyVetoException {}

    /**
     * Accessor method for the "ShadowContext" property.
     **/
    public long getShadowContext ( ) {
        return ShadowContext;
    }

    /**
     * Mutator method for the "ShadowContext" property.
     **/
    public void setShadowContext (long ShadowContext)
        throws wt.util.WTPropertyVetoException
    {
        ShadowContextValidate (ShadowContext);
        this.ShadowContext = ShadowContext;
    }

    // no validation rules currently exist
    void ShadowContextValidate (long ShadowContext)
        throws wt.util.WTPropertyVetoException {}

    /**
     * Accessor method for the "ShadowTarget" property.
     **/
    public long getShadowTarget ( ) {
        return ShadowTarget;
    }

    /**
     * Mutator method for the "ShadowTarget" property.
     **/
    public void setShadowTarget (long ShadowTarget)
        throws wt.util.WTPropertyVetoException
    {
        ShadowTargetValidate (ShadowTarget);
        this.ShadowTarget = ShadowTarget;
    }

    // no validation rules currently exist
    void ShadowTargetValidate (long ShadowTarget)
        throws wt.util.WTPropertyVetoException {}

    /**
     * Accessor method for the "Checksum" property.
     **/
    public long getChecksum ( ) {
        return Checksum;
    }

    /**
     * Mutator method for the "Checksum" property.
     **/
    public void setChecksum (long Checksum)
        throws wt.util.WTPropertyVetoException
    {
        ChecksumValidate (Checksum);
        this.Checksum = Checksum;
    }

    // no validation rules currently exist
    void ChecksumValidate (long Checksum)
        throws wt.util.WTPropertyVetoException {}

    /** internal class instance data **/
    PersistInfo thePersistInfo = new PersistInfo ( );

    /**
     * Accessor method for the "thePersistInfo" property.
     *
     * Persistence information.
     **/
    public PersistInfo getPersistInfo ( ) {
        return thePersistInfo;
    }

    /**
     * Mutator method for the "thePersistInfo" property.
     *
     * Persistence information.
     **/
    public void setPersistInfo (PersistInfo thePersistInfo) {
        // There is no null check; a null passed here is stored as is and later handed to both
        // writeExternal paths.
        this.thePersistInfo = thePersistInfo;
    }

    public String toString ( ) {
        return getConceptualClassname ( );
    }

    public String getConceptualClassname () {
        return CLASSNAME;
    }

    /**
     * Utility for getting ClassInfo for this class.
     *
     * @return ClassInfo for this class.
     **/
    public wt.introspection.ClassInfo getClassInfo ()
        throws WTIntrospectionException
            {
                return WTIntrospector.getClassInfo (getConceptualClassname ( ));
            }

    /**
     * Returns the localized name of this type.
     *
     * @return localized type name.
     **/
    public String getType ( ) {
        try {
            // A failed introspection lookup is caught and replaced by the tail of the class name
            // at '.', so getType does not throw WTIntrospectionException.
            return getClassInfo().getDisplayName();
        } catch ( wt.introspection.WTIntrospectionException e ) {
            return wt.util.WTStringUtilities.tail (getConceptualClassname(), '.');
        }
    }

    /**
     * Checks for logical equality between this and other object
     * through PersistenceHelper.
     *
     * @param other object to compare.
     * @return true if the other object is logically equivalent.
     **/
    public boolean equals ( Object other ) {
        // Equality and hash come from PersistenceHelper rather than from the field values; keep
        // both methods delegating to the same helper.
        return PersistenceHelper.equals ( this, other );
    }

    public int hashCode ( ) {
        return PersistenceHelper.hashCode ( this );
    }

    /**
     * Written first on every Java stream and compared on read. Any change to the fields, or to
     * their order in writeExternal and readVersion7420273339840849313L, needs a new value here, or
     * older streams decode into the wrong fields.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 7420273339840849313L;

    /**
     * Writes the externalization version identifier followed by the field values.
     **/
    public void writeExternal (java.io.ObjectOutput output)
        throws java.io.IOException {
        // The order below must match readVersion7420273339840849313L field for field. Fields go
        // alphabetically, not in declaration order, and ObjectRole is the only int among the
        // longs.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeLong ( Checksum );
        output.writeLong ( ObjectRef );
        output.writeInt ( ObjectRole );
        output.writeLong ( ShadowClass );
        output.writeLong ( ShadowContext );
        output.writeLong ( ShadowTarget );
        output.writeLong ( UpdateCount );
        output.writeObject ( thePersistInfo );
    }

    public void readExternal(
        java.io.ObjectInput input)
        throws java.io.IOException,
        java.lang.ClassNotFoundException {
        long version = input.readLong();
        // The cast means an instance that is not a ShadowBaseline fails with ClassCastException
        // here. The boolean returned by readVersion is ignored.
        readVersion((ShadowBaseline) this, input, version, false, false);
    }

    /**
     * Architected Externalization implementation.
     *
     * @param output store for externalized object
     * @exception java.sql.SQLException if a JDBC error occurs
     * @exception wt.pom.DatastoreException if a non-JDBC error occurs
     **/
    public void writeExternal (
            wt.pds.PersistentStoreIfc output )
        throws java.sql.SQLException,
               wt.pom.DatastoreException {
        // Values are keyed by the property-name constants, so renaming a constant changes the key
        // used on both store and retrieve.
        output.setLong( CHECKSUM, Checksum );
        output.setLong( OBJECT_REF, ObjectRef );
        output.setInt( OBJECT_ROLE, ObjectRole );
        output.setLong( SHADOW_CLASS, ShadowClass );
        output.setLong( SHADOW_CONTEXT, ShadowContext );
        output.setLong( SHADOW_TARGET, ShadowTarget );
        output.setLong( UPDATE_COUNT, UpdateCount );
        output.writeObject( "thePersistInfo", thePersistInfo,
                            wt.fc.PersistInfo.class, true);
    }

    /**
     * Architected Externalization implementation.
     *
     * @param input retrieval provided externalized object
     * @exception java.sql.SQLException if a JDBC error occurs
     * @exception wt.pom.DatastoreException if a non-JDBC error occurs
     **/
    public void readExternal (
            wt.pds.PersistentRetrieveIfc input )
        throws java.sql.SQLException,
               wt.pom.DatastoreException {
        Checksum = input.getLong( CHECKSUM );
        ObjectRef = input.getLong( OBJECT_REF );
        ObjectRole = input.getInt( OBJECT_ROLE );
        ShadowClass = input.getLong( SHADOW_CLASS );
        ShadowContext = input.getLong( SHADOW_CONTEXT );
        ShadowTarget = input.getLong( SHADOW_TARGET );
        UpdateCount = input.getLong( UPDATE_COUNT );
        thePersistInfo = (wt.fc.PersistInfo)input.readObject( "thePersistInfo",
                             thePersistInfo, wt.fc.PersistInfo.class, true);
    }

    /**
     * Reads the body of the current stream version. The version and resolve arguments are not
     * consulted, and the result is always true once every read succeeds. A short stream throws
     * from the ObjectInput reads, leaving earlier fields already assigned.
     */
    boolean readVersion7420273339840849313L ( ObjectInput input, long version, boolean resolve )
        throws IOException, ClassNotFoundException {
        boolean assigned = false;
        {
          Checksum = input.readLong();
          ObjectRef = input.readLong();
          ObjectRole = input.readInt();
          ShadowClass = input.readLong();
          ShadowContext = input.readLong();
          ShadowTarget = input.readLong();
          UpdateCount = input.readLong();
          thePersistInfo = (wt.fc.PersistInfo) input.readObject();

          assigned = true;
        }

        return assigned;

      }

  // Reads the current version directly; any other version goes to readOldVersion.
  protected boolean readVersion(ShadowBaseline thisObj, ObjectInput input, long version, boolean orb, boolean includeSuper) throws IOException,ClassNotFoundException {

        // A matching identifier returns here, so the rewrite request below follows only a
        // non-current version.
        if (version==7420273339840849313L) return readVersion7420273339840849313L ( input, version, includeSuper ); // Class: ShadowBaseline

        // readOldVersion as written always throws, so the lines after it run only if it is
        // overridden to return normally.
        boolean assigned = readOldVersion( input, version, orb, includeSuper );

        // The rewrite is requested only for PDSObjectInput sources; other ObjectInput streams just
        // receive the fields.
        if (input instanceof wt.pds.PDSObjectInput) {
            // Request rewrite of the blob after reading an evolved version.
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return assigned;
      }


  boolean readOldVersion( ObjectInput input, long version, boolean orb, boolean includeSuper ) throws IOException, ClassNotFoundException {

        // The message carries both identifiers so a mismatch can be traced; no attempt is made to
        // read the remaining bytes.
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+7420273339840849313L);

      }
}
