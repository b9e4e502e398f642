/*
 * Maps the two roles of a link to typed ends and handles its serialized form. The master, a
 * WTProductConfigurationMaster, is role A and the iteration, a WTProductConfiguration, is role B
 * of the inherited ForeignKeyLink accessors. Stream serialization writes a long version marker
 * ahead of the inherited state, and reading checks that marker through readVersion before the
 * inherited state is read; database serialization adds nothing to the superclass. The super_
 * methods let subclasses reach the superclass behaviour directly.
 */
package wt.part;

abstract public class _ConfigurationMasterConfiguration
    extends wt.fc.ForeignKeyLink
    implements java.io.Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    static final String CLASSNAME = ConfigurationMasterConfiguration.class.getName();
    public static final String MASTER_ROLE = "master";
    public static final String ITERATION_ROLE = "iteration";
    /**
     * Written first by writeExternal and compared in readVersion; a stream holding any other value
     * is handed to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    /**Gets the value of persistent attribute master.
    */
    public WTProductConfigurationMaster getMaster() {
        return (WTProductConfigurationMaster ) getRoleAObject();
    }

    /**
    * @exception wt.util.WTPropertyVetoException;
    */
    public void setMaster( WTProductConfigurationMaster master )
        throws wt.util.WTPropertyVetoException {
        setRoleAObject( master );
    }

    /**Gets the value of persistent attribute iteration.
    */
    public WTProductConfiguration getIteration() {
        return (WTProductConfiguration ) getRoleBObject();
    }

    /**
     * Protected, unlike setMaster, so only this package and subclasses can set role B.
     */
    protected void setIteration( WTProductConfiguration node )
        throws wt.util.WTPropertyVetoException {
        setRoleBObject( node );
    }

   /**
   * Gets the value of the conceptualClassname.
   */    
   public String getConceptualClassname () {
      // Returns the static CLASSNAME rather than the runtime class, so a subclass that does not
      // override this is described as ConfigurationMasterConfiguration.
      return CLASSNAME;
   }
   /**Gets the ClassInfo for PersistableInterface.
    * @return ClassInfo
    * @exception wt.introspection.WTIntrospectionException;
    */
    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() );
    }
    public String getType() {

    String externName;
    try {
      externName = getClassInfo().getDisplayName();
    } catch( wt.introspection.WTIntrospectionException e ) {
      // Used when introspection fails, so getType still returns a name: what
      // WTStringUtilities.tail takes from the class name with '.' as separator.
      externName =  wt.util.WTStringUtilities.tail( getConceptualClassname() , '.' );
    }
    return externName;
  }
    public void writeExternal( java.io.ObjectOutput output )
        throws java.io.IOException {
        // Must precede the superclass state, since readExternal reads this long before anything
        // else to choose the reading path.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    }


    protected void super_writeExternal_ConfigurationMasterConfiguration(java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal(output);
    }

    public void readExternal( java.io.ObjectInput input )
         throws java.io.IOException, ClassNotFoundException {
         long version = input.readLong();
         // Starts with both done flags false, so the matching-version path reads the inherited
         // state.
         readVersion( (ConfigurationMasterConfiguration)this, input, version, false, false );
    }

    protected void super_readExternal_ConfigurationMasterConfiguration(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(wt.pds.PersistentStoreIfc store)
          throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.writeExternal(store);

    }

    public void readExternal(wt.pds.PersistentRetrieveIfc store)
           throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.readExternal(store);

    }

    boolean readVersion2454203546147727912L( java.io.ObjectInput input, long version, boolean eoiDone )
         throws java.io.IOException, ClassNotFoundException {
         // Skips the superclass read when the caller passes eoiDone as true; the version is
         // reported as handled either way.
         if ( !eoiDone ) { 
         super.readExternal( input );
         }
          return true;
    }

    protected boolean readVersion(ConfigurationMasterConfiguration newObj,
         java.io.ObjectInput input, long version, boolean readVersionDone, boolean eoiDone )
         throws java.io.IOException, ClassNotFoundException {
         boolean  v_vdone = readVersionDone;
         boolean  v_idone = eoiDone;
         if( version == EXTERNALIZATION_VERSION_UID) {
            return readVersion2454203546147727912L( input, version, v_idone );
         }
         else {
           // For any other marker readOldVersion decides; the rewrite request runs only for
           // PDSObjectInput streams and only if readOldVersion returns instead of throwing, which
           // the version in this class does not.
           v_vdone =  readOldVersion( input, version, v_vdone, v_idone );
             if( input instanceof wt.pds.PDSObjectInput ) {
                 wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
             }
             return v_vdone;
         }
    }
    
    protected boolean super_readVersion_ConfigurationMasterConfiguration(_ConfigurationMasterConfiguration newObj, 
        java.io.ObjectInput input, long version, boolean readVersionDone, boolean eoiDone)
        throws java.io.IOException, ClassNotFoundException {
        return super.readVersion(newObj, input, version, readVersionDone, eoiDone);
    }
           
    boolean readOldVersion( java.io.ObjectInput input, long version, boolean readVersionDone, boolean eoiDone )
        throws java.io.IOException, ClassNotFoundException {
        // Example: a stream marker of 7 gives "Local class not compatible: stream classdesc
        // externalizationVersionUID=7 local class externalizationVersionUID=2454203546147727912".
        throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: " +
            "stream classdesc externalizationVersionUID=" + version +
            " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    } 

}
