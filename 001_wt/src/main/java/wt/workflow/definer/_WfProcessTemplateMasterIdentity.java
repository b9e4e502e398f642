/*
 * Carries the name that identifies a template master, validated on set and externalized behind a
 * version UID. Validation rejects null or blank names, and names whose stored length exceeds a
 * static limit that is read once from introspection and defaults to 60. readExternal reads the UID
 * and hands it to readVersion, which on an exact match restores supertype data and then the name;
 * any other UID leads to InvalidClassException.
 */
package wt.workflow.definer;

/**
 * Generated base class of WfProcessTemplateMasterIdentity.
 */
public abstract class _WfProcessTemplateMasterIdentity extends wt.fc.IdentificationObject implements java.io.Externalizable{

    static final long serialVersionUID =  1L;
    static final String  RESOURCE = "wt.workflow.definer.definerResource";
    /**
     * Uses the concrete subclass name, so introspection and veto messages refer to
     * WfProcessTemplateMasterIdentity.
     */
    static final String  CLASSNAME = WfProcessTemplateMasterIdentity.class.getName() ;

    /**
    *
    * name of the field.
    *
    */
    public static final String NAME = "name";
    // Must not be null or blank.
    String name;

    public String getName (  ) {
	return this.name;
    }

    /**
     * Validation precedes assignment, so a rejected name leaves the old one in place.
     */
    public void setName (String name) throws wt.util.WTPropertyVetoException{
	nameValidate( name );
	this.name = name;
    }

    void nameValidate (String name) throws wt.util.WTPropertyVetoException {
    String localName = name;
    
    // A whitespace-only name counts as empty after trim and is vetoed with message key "22" from
    // the fc resource bundle.
    if ((localName == null)
        || (localName.trim().length() == 0)) {
          throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                "22",
                new Object [] {new wt.introspection.PropertyDisplayName  ( CLASSNAME, "name" ), },
		new java.beans.PropertyChangeEvent( this, "name", this.name, localName));
    }

    // Resolved once per class from the "UpperLimit" introspection value and then cached in the
    // static field.
    if ( NAME_UPPER_LIMIT < 1) {
    try {
      NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo ( CLASSNAME ).getPropertyDescriptor ( "name" ).getValue ( "UpperLimit" )).intValue();
    } catch (wt.introspection.WTIntrospectionException e) {
      // The fallback here is 60, tighter than the 200 used for the master's own name.
      NAME_UPPER_LIMIT = 60;
    }
  }

    // For example, with the fallback of 60, a 61-character name is vetoed. The message reports the
    // smaller of 60 and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR.
    if ((localName != null)
    && !wt.fc.PersistenceHelper.checkStoredLength(localName.toString(), NAME_UPPER_LIMIT, true)) {
    throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
		 "20",
                 new Object [] {new wt.introspection.PropertyDisplayName  ( CLASSNAME, "name" ),
	            String.valueOf(java.lang.Math.min(NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
		 },
		 new java.beans.PropertyChangeEvent (this,  "name", this.name, localName));
    }
    }

    /**
     * Sentinel value -1 means the limit is not yet resolved.
     */
    static int NAME_UPPER_LIMIT = -1;

    public String getConceptualClassname (  ) {
      return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo ( ) throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo ( getConceptualClassname() );
    }

    public static final long EXTERNALIZATION_VERSION_UID =  2438185513296908203L;

    /**
     * Writes the UID first, then the supertype data, then the name.
     * readVersion2438185513296908203L must consume them in that order.
     */
    public void writeExternal (java.io.ObjectOutput output) throws java.io.IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);

  super.writeExternal( output );
  output.writeObject( this.name );
    }

    protected void super_writeExternal_WfProcessTemplateMasterIdentity (java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal( output );
    }

    public void readExternal (java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
      long readLong = input.readLong();

      // Starts with overRide false, so the supertype data is read before the name.
      readVersion( (wt.workflow.definer.WfProcessTemplateMasterIdentity)this, input, readLong, false, false );
    }

    protected void super_readExternal_WfProcessTemplateMasterIdentity (java.io.ObjectInput input) throws java.io.IOException,
        java.lang.ClassNotFoundException {
        super.readExternal( input );
    }

    boolean readVersion2438185513296908203L (java.io.ObjectInput input,
                             long readLong,
                             boolean overRead)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        // Skips the supertype read when the caller has already consumed that part of the stream.
        if (!overRead) {
            super.readExternal(input);
        }
        this.name = (String) input.readObject();

        return true;
    }

    // Dispatches on the externalization version UID read from the stream.
    protected boolean readVersion (wt.workflow.definer.WfProcessTemplateMasterIdentity  cls, java.io.ObjectInput input, long readLong, boolean isBlobbed, boolean overRide)
        throws java.io.IOException, java.lang.ClassNotFoundException {


        int tmp = 1;

        // Only this exact UID is decoded; any other value is passed to readOldVersion, which
        // throws.
        if ( readLong == EXTERNALIZATION_VERSION_UID )
            return readVersion2438185513296908203L(input, readLong, overRide);


        if ( readLong == EXTERNALIZATION_VERSION_UID )
            return ((WfProcessTemplateMasterIdentity) this).readVersion2438185513296908203L(input, readLong, overRide);


        boolean retVal = readOldVersion(input, readLong, isBlobbed, overRide);

 		if ( input instanceof wt.pds.PDSObjectInput )
 			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return retVal;

    }

    protected boolean super_readVersion_WfProcessTemplateMasterIdentity (_WfProcessTemplateMasterIdentity cls,
        java.io.ObjectInput input,
        long readLong,
        boolean isBlobbed,
        boolean overRide)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        return super.readVersion((wt.fc.IdentificationObject)cls, input, readLong, isBlobbed, overRide);
    }

    /**
     * Reports both the stream UID and the local UID in the InvalidClassException message.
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
