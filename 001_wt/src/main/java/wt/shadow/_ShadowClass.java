package wt.shadow;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

/**
 * Abstract base for ShadowClass, holding a single name string that is checked against a
 * stored-length limit whenever it is set.
 */
public abstract class _ShadowClass
    implements Persistable, Externalizable {

    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.shadow.shadowResource";
    static final String CLASSNAME = ShadowClass.class.getName();

    /** Identifier for the "shadowClassName" property. */
    public static final String SHADOW_CLASS_NAME = "shadowClassName";
    String shadowClassName;


    /**
     * Accessor method for the "shadowClassName" property.
     **/
    public String getShadowClassName ( ) {
        return shadowClassName;
    }

    /**
     * Mutator method for the "shadowClassName" property.
     **/
    public void setShadowClassName ( String shadowClassName )
        throws wt.util.WTPropertyVetoException {
        // Validation runs first, so a rejected name leaves the field unchanged, and the veto event
        // carries the current name as its old value.
        shadowClassNameValidate (shadowClassName);
        this.shadowClassName = shadowClassName;
    }

    /**
     * Lazily loaded limit shared by all instances. Any value below 1 means not yet read, so the
     * lookup repeats until a positive limit is stored.
     */
    static int SHADOW_CLASS_NAME_UPPER_LIMIT = -1;

    void shadowClassNameValidate ( String val ) throws wt.util.WTPropertyVetoException {
        // Reads UpperLimit from the property descriptor; if introspection fails, 200 is used
        // instead.
        if ( SHADOW_CLASS_NAME_UPPER_LIMIT < 1 ) {
            try {
                ClassInfo classInfo = WTIntrospector.getClassInfo ( CLASSNAME );
                java.beans.PropertyDescriptor descriptor = classInfo.getPropertyDescriptor (SHADOW_CLASS_NAME);
                SHADOW_CLASS_NAME_UPPER_LIMIT =
                        ((Integer)(descriptor.getValue("UpperLimit"))).intValue();
            }
            catch ( WTIntrospectionException e ) {
                SHADOW_CLASS_NAME_UPPER_LIMIT = 200;
            }

        }
        // A null name skips the length check and is accepted. The limit quoted in the veto message
        // is the smaller of this limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. With
        // the fallback 200 and a quotient of, say, 1000, the message shows 200.
        if ( ( val != null ) &&
            ! PersistenceHelper.checkStoredLength(val.toString(),
                                SHADOW_CLASS_NAME_UPPER_LIMIT, true ) )
            throw new wt.util.WTPropertyVetoException (
                "wt.introspection.introspectionResource",
                "20",
                new Object[] {
                    new wt.introspection.PropertyDisplayName(CLASSNAME,
                                                                 SHADOW_CLASS_NAME),
                    String.valueOf (
                        Math.min ( SHADOW_CLASS_NAME_UPPER_LIMIT,
                                   PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                   PersistenceHelper.DB_MAX_BYTES_PER_CHAR
                        )
                    )
                },
                new java.beans.PropertyChangeEvent (this, SHADOW_CLASS_NAME,
                shadowClassName, val) );
    }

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
        return PersistenceHelper.equals ( this, other );
    }

    public int hashCode ( ) {
        return PersistenceHelper.hashCode ( this );
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2478209679575881875L;

    /**
     * Writes the externalization version identifier followed by the field values.
     **/
    public void writeExternal (java.io.ObjectOutput output)
        throws java.io.IOException {
        // The name goes through writeObject, so a null survives the stream round trip. The order
        // here must match readVersion2478209679575881875L.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject ( shadowClassName );
        output.writeObject ( thePersistInfo );
    }

    public void readExternal(
        java.io.ObjectInput input)
        throws java.io.IOException,
        java.lang.ClassNotFoundException {
        long version = input.readLong();
        // The cast fails with ClassCastException on any instance that is not a ShadowClass; the
        // returned flag is dropped.
        readVersion((ShadowClass) this, input, version, false, false);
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
        // The key is the SHADOW_CLASS_NAME constant; renaming it changes the key on both store and
        // retrieve.
        output.setString( SHADOW_CLASS_NAME, shadowClassName );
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
        shadowClassName = input.getString( SHADOW_CLASS_NAME );
        thePersistInfo = (wt.fc.PersistInfo)input.readObject( "thePersistInfo",
                             thePersistInfo, wt.fc.PersistInfo.class, true);
    }

    /**
     * The version and resolve arguments are not consulted; the result is always true once both
     * reads succeed.
     */
    boolean readVersion2478209679575881875L ( ObjectInput input, long version, boolean resolve )
        throws IOException, ClassNotFoundException {
        boolean assigned = false;
        {
          shadowClassName = (String) input.readObject();
          thePersistInfo = (wt.fc.PersistInfo) input.readObject();

          assigned = true;
        }

        return assigned;

      }

  // Reads the current version directly; any other version goes to readOldVersion.
  protected boolean readVersion(ShadowClass thisObj, ObjectInput input, long version, boolean orb, boolean includeSuper) throws IOException,ClassNotFoundException {

        if (version==2478209679575881875L) return readVersion2478209679575881875L ( input, version, includeSuper ); // Class: ShadowClass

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
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+2478209679575881875L);

      }
}
