/*
 * Holds the name, description, enabled flag and container reference of a workflow process template
 * master, and moves that state through two channels: Java externalization and the persistent
 * store. Each setter except setEnabled runs a package-private validator first, so a rejected value
 * throws WTPropertyVetoException and leaves the field unchanged. The name and description limits
 * are static, lazily read from introspection metadata and shared by all instances. Externalized
 * data starts with a version UID that readVersion must match exactly; any other UID ends in
 * InvalidClassException. Both channels write and read the fields in the same order, so a new field
 * must be added on both sides.
 */
package wt.workflow.definer;

import wt.inf.container.WTContainerRef;

/**
 * Generated base class of WfProcessTemplateMaster.
 */
public abstract class _WfProcessTemplateMaster extends wt.enterprise.Master implements wt.workflow.definer.WfProcessDefinition, wt.inf.container.WTContained, wt.inf.container.WTContainedFilterable, java.io.Externalizable{

    static final long serialVersionUID =  1L;
    static final String  RESOURCE = "wt.workflow.definer.definerResource";
    /**
     * Resolves to the concrete subclass name, so introspection lookups, veto messages and
     * getConceptualClassname all use WfProcessTemplateMaster rather than this abstract base.
     */
    static final String  CLASSNAME = WfProcessTemplateMaster.class.getName() ;

    /**
    *
    * name of the field.
    *
    */
    public static final String NAME = "name";
    /**
    * Name of the template; must not be null or blank.
    *<BR><BR><B>See Also: </B>
    * <BR><UL>
    *<LI>@see wt.workflow.definer.WfProcessDefinition#getName()</LI>
    *</UL>
    **/
    String name;
    /**
    *
    * description of the field.
    *<BR><BR><B>See Also: </B>
    * <BR><UL>
    *<LI>@see wt.workflow.definer.WfProcessDefinition#getDescription()</LI>
    *
    *</UL>
    *
    */
    public static final String DESCRIPTION = "description";
    /**
    * Indicates if this template is enabled.
    *<BR><BR><B>See Also: </B>
    * <BR><UL>
    *<LI>@see wt.workflow.definer.WfProcessDefinition#isEnabled()</LI>
    *
    *</UL>
    *
    */
    public static final String ENABLED = "enabled";

    public String getName (  ) {
	return this.name;
    }

    /**
     * Validation runs before assignment, so a vetoed name leaves the previous value in place.
     */
    public void setName (String name) throws wt.util.WTPropertyVetoException{
	nameValidate( name );
	this.name = name;
    }

    void nameValidate (String name) throws wt.util.WTPropertyVetoException {
    String localName = name;
    
    // Trimming first means a name made only of spaces, such as "   ", is treated like null and
    // rejected.
    if ((localName == null)
        || (localName.trim().length() == 0)) {
          throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                "22",
                new Object [] {new wt.introspection.PropertyDisplayName  ( CLASSNAME, "name" ), },
		new java.beans.PropertyChangeEvent( this, "name", this.name, localName));
    }

    // The limit starts at -1, so only the first validation pays for the introspection lookup;
    // later calls reuse the cached static value.
    if ( NAME_UPPER_LIMIT < 1) {
    try {
      NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo ( CLASSNAME ).getPropertyDescriptor ( "name" ).getValue ( "UpperLimit" )).intValue();
    } catch (wt.introspection.WTIntrospectionException e) {
      // Used only when introspection cannot supply an UpperLimit for "name".
      NAME_UPPER_LIMIT = 200;
    }
  }

    // With a limit of 200, a 201-character name fails this check. The message then reports
    // min(200, DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR), so a smaller database-derived
    // figure wins.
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
     * Sentinel value -1 marks the limit as not yet resolved; see nameValidate.
     */
    static int NAME_UPPER_LIMIT = -1;


    String description;

    public String getDescription (  ) {
	return this.description;
    }

    /**
     * A null description passes validation, because only the length check applies here.
     */
    public void setDescription (String description) throws wt.util.WTPropertyVetoException{
	descriptionValidate( description );
	this.description = description;
    }

    void descriptionValidate (String description) throws wt.util.WTPropertyVetoException {
    // Same lazy resolution as the name limit, with a fallback of 4000 characters.
    if ( DESCRIPTION_UPPER_LIMIT < 1) {
    try {
      DESCRIPTION_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo ( CLASSNAME ).getPropertyDescriptor ( "description" ).getValue ( "UpperLimit" )).intValue();
    } catch (wt.introspection.WTIntrospectionException e) {
      DESCRIPTION_UPPER_LIMIT = 4000;
    }
  }

    // Unlike the name, null and blank descriptions are allowed; only stored length is checked.
    if ((description != null)
    && !wt.fc.PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT, true)) {
    throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
		 "20",
                 new Object [] {new wt.introspection.PropertyDisplayName  ( CLASSNAME, "description" ),
	            String.valueOf(java.lang.Math.min(DESCRIPTION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
		 },
		 new java.beans.PropertyChangeEvent (this,  "description", this.description, description));
    }
    }

    /**
     * Sentinel value -1 until descriptionValidate first resolves it.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;


    boolean enabled;

    public boolean isEnabled (  ) {
	return this.enabled;
    }

    /**
     * No validation, since a boolean has no invalid value here.
     */
    public void setEnabled (boolean enabled) {
	this.enabled = enabled;
    }


    /**
     * Returns null when no container reference is set, because the resulting NullPointerException
     * is caught and the initial null is returned.
     */
    public String getContainerName (  ) {
      String containername = null;
      try {
          containername = getContainerReference().getName();
      } catch (NullPointerException nullpntr) {}
      return containername;
    }


  wt.inf.container.WTContainerRef containerReference;


  /**
   * Resolves the referenced container object on each call; returns null when no reference is held.
   */
  public wt.inf.container.WTContainer getContainer () {
    return (containerReference != null) ? (wt.inf.container.WTContainer)containerReference.getObject() : (wt.inf.container.WTContainer) null;
  }


  public wt.inf.container.WTContainerRef getContainerReference (){
    return this.containerReference;
  }


  /**
   * Wraps the container in a new reference. Passing null yields a null reference, which
   * containerReferenceValidate rejects, so setContainer(null) throws a veto.
   */
  public void setContainer (wt.inf.container.WTContainer wtcontainer) throws wt.util.WTPropertyVetoException, wt.util.WTException {
    setContainerReference ( (wtcontainer == null) ? (wt.inf.container.WTContainerRef) null : wt.inf.container.WTContainerRef.newWTContainerRef ( wtcontainer ) );
  }


  public void setContainerReference (wt.inf.container.WTContainerRef containerReference) throws wt.util.WTPropertyVetoException {
    containerReferenceValidate( containerReference );
    this.containerReference = containerReference;
  }

    /**
     * Two checks: the reference must exist and name a class, and that class must be a WTContainer
     * subtype. A reference to any other type fails with message key "35".
     */
    void containerReferenceValidate (wt.inf.container.WTContainerRef containerReference) throws wt.util.WTPropertyVetoException {
    // Covers both a missing reference and a reference whose referenced class is unknown.
    if ((containerReference == null)
    || (containerReference.getReferencedClass() == null)) {
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
		 "22",
                 new Object [] {new wt.introspection.PropertyDisplayName  ( CLASSNAME, "containerReference" ),
		 },
		 new java.beans.PropertyChangeEvent (this,  "containerReference", this.containerReference, containerReference));
    }

    if ((containerReference != null)
    && (containerReference.getReferencedClass() != null)
    && !wt.inf.container.WTContainer.class.isAssignableFrom( containerReference.getReferencedClass() ) ) {
    throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
		 "35",
                 new Object [] { new wt.introspection.PropertyDisplayName  ( CLASSNAME, "containerReference" ),
		 "WTContainerRef" },
		 new java.beans.PropertyChangeEvent (this,  "containerReference", this.containerReference, containerReference));
    }
    }

    public String getConceptualClassname (  ) {
      return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo ( ) throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo ( getConceptualClassname() );
    }

    /**
     * Prefers the localized display name from introspection metadata. If the lookup fails, it
     * falls back to the last dot-separated segment of the class name.
     */
    public String getType (  ) {
      try {
        return getClassInfo().getDisplayName();
      } catch (wt.introspection.WTIntrospectionException e) {
      }
      return  wt.util.WTStringUtilities.tail( getConceptualClassname(), '.');
    }

    /**
     * Written first by writeExternal and compared by readVersion, so changing the field layout
     * without changing this value would misread older streams.
     */
    public static final long EXTERNALIZATION_VERSION_UID =  8054856321878221971L;

    /**
    * Writes the version UID, the supertype's data and this class's data to the ObjectOutput stream.
    *
    *@param  output  the stream to write the object to
    *@exception  IOException  Includes any I/O exceptions that may occur
    */
    public void writeExternal (java.io.ObjectOutput output) throws java.io.IOException {
      // The UID must come before any data, because readExternal reads it first to choose how to
      // decode the rest.
      output.writeLong(EXTERNALIZATION_VERSION_UID);

  // Supertype data precedes this class's fields. readVersion8054856321878221971L reads them in the
  // same order: containerReference, description, enabled, name.
  super.writeExternal( output );
  output.writeObject( this.containerReference );
  output.writeObject( this.description );
  output.writeBoolean( this.enabled );
  output.writeObject( this.name );
    }

    /**
     * Exposes the supertype write to subclasses that override writeExternal but still need the
     * inherited part.
     */
    protected void super_writeExternal_WfProcessTemplateMaster (java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal( output );
    }

    /**
    * Reads the version UID and then the object's data from the ObjectInput stream.
    *
    *@param  input  the stream to read data from in order to restore the object
    *@exception  IOException  any of the usual Input/Output related exceptions
    *@exception  ClassNotFoundException  this class could not be definitively reconciled
    */
    public void readExternal (java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
      long readLong = input.readLong();

      // The false flags mean the data is not blobbed and the supertype data has not been read yet,
      // so the matching reader reads it.
      readVersion( (wt.workflow.definer.WfProcessTemplateMaster)this, input, readLong, false, false );
    }

    protected void super_readExternal_WfProcessTemplateMaster (java.io.ObjectInput input) throws java.io.IOException,
        java.lang.ClassNotFoundException {
        super.readExternal( input );
    }

    /**
    * Writes the data of this class to the persistent store.
    *@param  store  
    *@exception  SQLException  
    *@exception  DatastoreException  
    */
    public void writeExternal (wt.pds.PersistentStoreIfc  store) throws java.sql.SQLException, wt.pom.DatastoreException {
  // Values are stored under the same keys that readExternal(PersistentRetrieveIfc) uses to read
  // them back.
  super.writeExternal( store );
  store.writeObject( "containerReference", this.containerReference, WTContainerRef.class, true );
  store.setString( "description", this.description );
  store.setBoolean( "enabled", this.enabled );
  store.setString( "name", this.name );
    }

    /**
    * Reads the data of this class from the persistent store.
    *@param  retrieve  
    *@exception  SQLException  
    *@exception  DatastoreException  
    */
    public void readExternal (wt.pds.PersistentRetrieveIfc  retrieve) throws java.sql.SQLException, wt.pom.DatastoreException {
  super.readExternal( retrieve );
    // The true argument and WTContainerRef.class mirror the writeObject call in the store writer,
    // so both sides treat the reference the same way.
    this.containerReference = (wt.inf.container.WTContainerRef) retrieve.readObject( "containerReference", this.containerReference, WTContainerRef.class, true );
    this.description = retrieve.getString( "description" );
    this.enabled = retrieve.getBoolean( "enabled" );
    this.name = retrieve.getString( "name" );
    }

    /**
     * Reads the layout written by writeExternal(ObjectOutput). The sequence of reads must match
     * the writes exactly, or values land in the wrong fields or the casts fail.
     */
    boolean readVersion8054856321878221971L (java.io.ObjectInput input,
                             long readLong,
                             boolean overRead)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        // When overRead is true, the caller has already consumed the supertype data, so reading it
        // again would shift the stream.
        if (!overRead) {
            super.readExternal(input);
        }
        this.containerReference = (wt.inf.container.WTContainerRef) input.readObject();
        this.description = (String) input.readObject();
        this.enabled = input.readBoolean();
        this.name = (String) input.readObject();

        return true;
    }

    // Dispatches on the externalization version UID read from the stream.
    protected boolean readVersion (wt.workflow.definer.WfProcessTemplateMaster  cls, java.io.ObjectInput input, long readLong, boolean isBlobbed, boolean overRide)
        throws java.io.IOException, java.lang.ClassNotFoundException {


        int tmp = 1;

        // An exact UID match is the only accepted format; any other value goes to readOldVersion.
        if ( readLong == EXTERNALIZATION_VERSION_UID )
            return readVersion8054856321878221971L(input, readLong, overRide);


        if ( readLong == EXTERNALIZATION_VERSION_UID )
            return ((WfProcessTemplateMaster) this).readVersion8054856321878221971L(input, readLong, overRide);


        // readOldVersion always throws, so an unknown UID ends deserialization here with
        // InvalidClassException.
        boolean retVal = readOldVersion(input, readLong, isBlobbed, overRide);

 		if ( input instanceof wt.pds.PDSObjectInput )
 			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return retVal;

    }

    /**
     * Lets subclasses reach the supertype's version dispatch with this class's signature.
     */
    protected boolean super_readVersion_WfProcessTemplateMaster (_WfProcessTemplateMaster cls,
        java.io.ObjectInput input,
        long readLong,
        boolean isBlobbed,
        boolean overRide)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        return super.readVersion((wt.enterprise.Master)cls, input, readLong, isBlobbed, overRide);
    }

    /**
     * Builds a message showing both UIDs, for example the stream's value next to
     * 8054856321878221971, then throws.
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
