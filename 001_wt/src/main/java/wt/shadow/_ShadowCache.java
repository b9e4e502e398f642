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
 * Abstract base for ShadowCache, holding three numeric properties plus persistence info. They are
 * written either to a Java stream under a version identifier or to the persistent store by
 * property name.
 */
public abstract class _ShadowCache
    implements Persistable, Externalizable {

    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.shadow.shadowResource";
    /**
     * Holds the concrete ShadowCache name, which toString and introspection report instead of this
     * abstract class.
     */
    static final String CLASSNAME = ShadowCache.class.getName();

    /** Identifier for the "CacheClass" property. */
    public static final String CACHE_CLASS = "CacheClass";
    long CacheClass;

    /** Identifier for the "ObjectID" property. */
    public static final String OBJECT_ID = "ObjectID";
    long ObjectID;

    /** Identifier for the "ShadowContextId" property. */
    public static final String SHADOW_CONTEXT_ID = "ShadowContextId";
    long ShadowContextId;


    /**
     * Accessor method for the "CacheClass" property.
     **/
    public long getCacheClass ( ) {
        return CacheClass;
    }

    /**
     * Mutator method for the "CacheClass" property.
     **/
    public void setCacheClass (long CacheClass)
        throws wt.util.WTPropertyVetoException
    {
        // A veto from the validator stops before assignment; the validator in this class accepts
        // every value.
        CacheClassValidate (CacheClass);
        this.CacheClass = CacheClass;
    }

    // no validation rules currently exist
    void CacheClassValidate (long CacheClass)
        throws wt.util.WTPropertyVetoException {}

    /**
     * Accessor method for the "ObjectID" property.
     **/
    public long getObjectID ( ) {
        return ObjectID;
    }

    /**
     * Mutator method for the "ObjectID" property.
     **/
    public void setObjectID (long ObjectID)
        throws wt.util.WTPropertyVetoException
    {
        ObjectIDValidate (ObjectID);
        this.ObjectID = ObjectID;
    }

    // no validation rules currently exist
    void ObjectIDValidate (long ObjectID)
        throws wt.util.WTPropertyVetoException {}

    /**
     * Accessor method for the "ShadowContextId" property.
     **/
    public long getShadowContextId ( ) {
        return ShadowContextId;
    }

    /**
     * Mutator method for the "ShadowContextId" property.
     **/
    public void setShadowContextId (long ShadowContextId)
        throws wt.util.WTPropertyVetoException
    {
        ShadowContextIdValidate (ShadowContextId);
        this.ShadowContextId = ShadowContextId;
    }

    // no validation rules currently exist
    void ShadowContextIdValidate (long ShadowContextId)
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
        // Equality and hash come from PersistenceHelper, not from the three fields; keep both
        // methods on the same helper.
        return PersistenceHelper.equals ( this, other );
    }

    public int hashCode ( ) {
        return PersistenceHelper.hashCode ( this );
    }

    /**
     * Written ahead of the fields and checked on read. Changing the field set or order below needs
     * a new value, or older streams decode into the wrong fields.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 425770639002147171L;

    /**
     * Writes the externalization version identifier followed by the field values.
     **/
    public void writeExternal (java.io.ObjectOutput output)
        throws java.io.IOException {
        // Order must match readVersion425770639002147171L exactly: three longs, then the
        // PersistInfo object.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeLong ( CacheClass );
        output.writeLong ( ObjectID );
        output.writeLong ( ShadowContextId );
        output.writeObject ( thePersistInfo );
    }

    public void readExternal(
        java.io.ObjectInput input)
        throws java.io.IOException,
        java.lang.ClassNotFoundException {
        long version = input.readLong();
        // The cast fails with ClassCastException on any instance that is not a ShadowCache; the
        // returned flag is dropped.
        readVersion((ShadowCache) this, input, version, false, false);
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
        // Keys are the property-name constants; renaming one changes the key on both store and
        // retrieve.
        output.setLong( CACHE_CLASS, CacheClass );
        output.setLong( OBJECT_ID, ObjectID );
        output.setLong( SHADOW_CONTEXT_ID, ShadowContextId );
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
        CacheClass = input.getLong( CACHE_CLASS );
        ObjectID = input.getLong( OBJECT_ID );
        ShadowContextId = input.getLong( SHADOW_CONTEXT_ID );
        thePersistInfo = (wt.fc.PersistInfo)input.readObject( "thePersistInfo",
                             thePersistInfo, wt.fc.PersistInfo.class, true);
    }

    /**
     * The version and resolve arguments are not consulted; once all four reads succeed the result
     * is always true.
     */
    boolean readVersion425770639002147171L ( ObjectInput input, long version, boolean resolve )
        throws IOException, ClassNotFoundException {
        boolean assigned = false;
        {
          CacheClass = input.readLong();
          ObjectID = input.readLong();
          ShadowContextId = input.readLong();
          thePersistInfo = (wt.fc.PersistInfo) input.readObject();

          assigned = true;
        }

        return assigned;

      }

  // Reads the current version directly; any other version goes to readOldVersion.
  protected boolean readVersion(ShadowCache thisObj, ObjectInput input, long version, boolean orb, boolean includeSuper) throws IOException,ClassNotFoundException {

        if (version==425770639002147171L) return readVersion425770639002147171L ( input, version, includeSuper ); // Class: ShadowCache

        // readOldVersion always throws as written, so the rewrite request below runs only if it is
        // overridden to return.
        boolean assigned = readOldVersion( input, version, orb, includeSuper );

        if (input instanceof wt.pds.PDSObjectInput) {
            // Request rewrite of the blob after reading an evolved version.
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return assigned;
      }


  boolean readOldVersion( ObjectInput input, long version, boolean orb, boolean includeSuper ) throws IOException, ClassNotFoundException {

        // Any stream identifier other than the current one ends here, with both values in the
        // message.
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+425770639002147171L);

      }
}
