/*
 * Extends a cached object reference with a template master's name and enabled flag, which have
 * getters but no setters here, so they are filled only by deserialization. The two values travel
 * in externalized streams but are skipped when the stream is a PDS object stream. The
 * persistent-store read and write delegate entirely to the supertype. As in the other classes, the
 * stream starts with a version UID that must match exactly.
 */
package wt.workflow.definer;

/**
 * Generated base class of WfProcessTemplateMasterReference.
 */
public abstract class _WfProcessTemplateMasterReference extends wt.fc.CachedObjectReference implements wt.util.Evolvable {

    static final long serialVersionUID =  1L;
    static final String  RESOURCE = "wt.workflow.definer.definerResource";
    static final String  CLASSNAME = WfProcessTemplateMasterReference.class.getName() ;

    /**
    *
    * name of the field.
    *
    */
    public static final String NAME = "name";
    /**
    *
    * enabled field name.
    *
    */
    public static final String ENABLED = "enabled";

    /**
     * Returns null until a non-PDS stream has been read into this reference.
     */
    public String getName (  ) {
	return this.name;
    }

    /**
     * Returns false until a non-PDS stream has set the flag.
     */
    public boolean isEnabled (  ) {
	return this.enabled;
    }

    static int NAME_UPPER_LIMIT = -1;
    String name;
    boolean enabled;

    public String getConceptualClassname (  ) {
      return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo ( ) throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo ( getConceptualClassname() );
    }

    /**
     * Written ahead of all data; readVersion accepts only this value.
     */
    public static final long EXTERNALIZATION_VERSION_UID =  474185184433863156L;

    public void writeExternal (java.io.ObjectOutput output) throws java.io.IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);

  super.writeExternal( output );
    
    // PDS output gets only the UID and supertype data, so the cached enabled and name values are
    // not persisted there.
    if (!(output instanceof wt.pds.PDSObjectOutput)) { output.writeBoolean( this.enabled ); }
    
    // The name follows enabled, and readVersion474185184433863156L reads them in that order.
    if (!(output instanceof wt.pds.PDSObjectOutput)) { output.writeObject( this.name ); }
    }


    protected void super_writeExternal_WfProcessTemplateMasterReference (java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal( output );
    }

    public void readExternal (java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
      long readLong = input.readLong();

      readVersion( (wt.workflow.definer.WfProcessTemplateMasterReference)this, input, readLong, false, false );
    }

    protected void super_readExternal_WfProcessTemplateMasterReference (java.io.ObjectInput input) throws java.io.IOException,
        java.lang.ClassNotFoundException {
        super.readExternal( input );
    }

    /**
     * Adds no columns of its own, so name and enabled are not stored through the persistent store.
     */
    public void writeExternal (wt.pds.PersistentStoreIfc  store) throws java.sql.SQLException, wt.pom.DatastoreException {
  super.writeExternal( store );
    }

    public void readExternal (wt.pds.PersistentRetrieveIfc  retrieve) throws java.sql.SQLException, wt.pom.DatastoreException {
  super.readExternal( retrieve );
    }

    boolean readVersion474185184433863156L (java.io.ObjectInput input,
                             long readLong,
                             boolean overRead)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        if (!overRead) {
            super.readExternal(input);
        }
        
        // These guards mirror the write side. Without them, reading a PDS stream would try to
        // consume values that were never written.
        if (!(input instanceof wt.pds.PDSObjectInput)) { this.enabled = input.readBoolean(); }
        
        if (!(input instanceof wt.pds.PDSObjectInput)) { this.name = (String) input.readObject(); }

        return true;
    }

    // Dispatches on the externalization version UID read from the stream.
    protected boolean readVersion (wt.workflow.definer.WfProcessTemplateMasterReference  cls, java.io.ObjectInput input, long readLong, boolean isBlobbed, boolean overRide)
        throws java.io.IOException, java.lang.ClassNotFoundException {


        int tmp = 1;

        // An exact UID match decodes the current layout; anything else is routed to
        // readOldVersion, which throws.
        if ( readLong == EXTERNALIZATION_VERSION_UID )
            return readVersion474185184433863156L(input, readLong, overRide);


        if ( readLong == EXTERNALIZATION_VERSION_UID )
            return ((WfProcessTemplateMasterReference) this).readVersion474185184433863156L(input, readLong, overRide);


        boolean retVal = readOldVersion(input, readLong, isBlobbed, overRide);

 		if ( input instanceof wt.pds.PDSObjectInput )
 			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return retVal;

    }

    protected boolean super_readVersion_WfProcessTemplateMasterReference (_WfProcessTemplateMasterReference cls,
        java.io.ObjectInput input,
        long readLong,
        boolean isBlobbed,
        boolean overRide)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        return super.readVersion((wt.fc.CachedObjectReference)cls, input, readLong, isBlobbed, overRide);
    }

    /**
     * Builds an InvalidClassException that shows both the stream UID and the local UID.
     */
    boolean readOldVersion (java.io.ObjectInput input, long readLong,
        boolean isBlobbed, boolean overRide)
        throws java.io.IOException, java.lang.ClassNotFoundException {

        StringBuffer message = new StringBuffer();
        message.append("Local class not compatible: ");
        message.append("stream classdesc externalizationVersionUID=");
        message.append(readLong);
        message.append(" local class externalizationVersionUID=");
        message.append(EXTERNALIZATION_VERSION_UID);

        throw new java.io.InvalidClassException( CLASSNAME, message.toString() );
    }

}
