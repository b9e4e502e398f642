/*
 * Holds the client name and client id of a deleted preference-client record on top of the
 * BACDeleteRecord state, and carries both through two serialized forms. Each setter runs a
 * validator first. The validator rejects null or blank text and checks the stored length against a
 * limit that it reads through introspection and caches in a static field. writeExternal writes a
 * version number, then the superclass state, then clientId and clientName; readExternal reads the
 * version and passes it to readVersion, which reads in that same order only when the version
 * matches. The persistent-store pair maps the same two fields by column name.
 */
package wt.preference.bac;

/**
 * Delete record for preference clients.
 */

public abstract class _PClientDeleteRecord extends com.ptc.windchill.bac.BACDeleteRecord implements wt.preference.bac.search.SearchableByPreferenceClient, java.io.Externalizable {

    static final long serialVersionUID =1;

    static final String RESOURCE = "wt.preference.bac.bacResource";
    /**
     * Taken from the concrete PClientDeleteRecord rather than this abstract class, so
     * introspection lookups and veto messages use the subclass's name.
     */
    static final String CLASSNAME = PClientDeleteRecord.class.getName();

    /**
     * client name
     * @see wt.preference.bac.search.SearchableByPreferenceClient
     */
    
    static int CLIENT_NAME_UPPER_LIMIT=-1;
    /**
     * Only the setter validates; both readExternal variants assign this field directly, so stored
     * or streamed values skip the checks.
     */
    String clientName;

    
    public String getClientName() { return clientName; }
    /**
     * Validation runs before assignment, so a vetoed value leaves the previous clientName in
     * place.
     */
    public void   setClientName( String _clientName_ ) throws wt.util.WTPropertyVetoException {
	    clientNameValidate( _clientName_ );
	    this.clientName = _clientName_;
    }



	void clientNameValidate( String _clientName_ ) throws wt.util.WTPropertyVetoException {
    	// Whitespace-only input is rejected too: "  " trims to length 0. The event carries the
    	// current and the proposed value.
    	if ( _clientName_==null || _clientName_.trim().length()==0 )
    		throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", 
        		"22",
        		new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "clientName") },
        		new java.beans.PropertyChangeEvent( this, "clientName", clientName, _clientName_) );
    	// The static limit starts at -1, so the first validation loads it; once it holds a value
    	// of 1 or more, later calls reuse it for every instance.
    	if (CLIENT_NAME_UPPER_LIMIT < 1 ) {
        	try {
        		// Reads the "UpperLimit" value from the clientName property descriptor of the
        		// concrete class and unboxes it as an Integer.
        		CLIENT_NAME_UPPER_LIMIT = ((java.lang.Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(
        			"clientName").getValue("UpperLimit")).intValue();
        	} catch ( wt.introspection.WTIntrospectionException wie) {
        		// Fallback used only when introspection fails.
        		CLIENT_NAME_UPPER_LIMIT = 450;
        	}
    	}
    	// The veto message reports the smaller of the cached limit and DB_MAX_SQL_STRING_SIZE /
    	// DB_MAX_BYTES_PER_CHAR. For example, if that quotient were 1000 and the limit 450, it
    	// would show 450.
    	if ( _clientName_ != null && !wt.fc.PersistenceHelper.checkStoredLength(_clientName_.toString(), 
    		CLIENT_NAME_UPPER_LIMIT, true) ) {
    		throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", 
    			"20",
    			new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "clientName"),
    			String.valueOf(Math.min(CLIENT_NAME_UPPER_LIMIT, 
    			wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
    			new java.beans.PropertyChangeEvent( this, "clientName", clientName, _clientName_) );
    	}
    }

    /**
     * client identifier
     * @see wt.preference.bac.search.SearchableByPreferenceClient
     */
    
    static int CLIENT_ID_UPPER_LIMIT=-1;
    String clientId;

    
    public String getClientId() { return clientId; }
    public void   setClientId( String _clientId_ ) throws wt.util.WTPropertyVetoException {
	    clientIdValidate( _clientId_ );
	    this.clientId = _clientId_;
    }



	void clientIdValidate( String _clientId_ ) throws wt.util.WTPropertyVetoException {
    	if ( _clientId_==null || _clientId_.trim().length()==0 )
    		throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", 
        		"22",
        		new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "clientId") },
        		new java.beans.PropertyChangeEvent( this, "clientId", clientId, _clientId_) );
    	// Same lazy, shared loading as the client-name limit, but with a fallback of 200.
    	if (CLIENT_ID_UPPER_LIMIT < 1 ) {
        	try {
        		CLIENT_ID_UPPER_LIMIT = ((java.lang.Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(
        			"clientId").getValue("UpperLimit")).intValue();
        	} catch ( wt.introspection.WTIntrospectionException wie) {
        		CLIENT_ID_UPPER_LIMIT = 200;
        	}
    	}
    	if ( _clientId_ != null && !wt.fc.PersistenceHelper.checkStoredLength(_clientId_.toString(), 
    		CLIENT_ID_UPPER_LIMIT, true) ) {
    		throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", 
    			"20",
    			new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "clientId"),
    			String.valueOf(Math.min(CLIENT_ID_UPPER_LIMIT, 
    			wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
    			new java.beans.PropertyChangeEvent( this, "clientId", clientId, _clientId_) );
    	}
    }

    /**
     * Returns the name of the conceptual class for this object.
     * @return name of the conceptual class
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Get the <code>ClassInfo</code> for the conceptual class of this object.
     * @throws WTIntrospectionException
     * @return <code>ClassInfo</code> for this object
     */
    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * If introspection fails, falls back to WTStringUtilities.tail of the class name at '.', so
     * callers still get text rather than an exception.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException wte) {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

	/**
	 * The externalization version identifier for this Externalizable object.
	 */

	public static final long EXTERNALIZATION_VERSION_UID =4135167145510852164L;

	/**
	 * Writes an externalized form of this object to the specified output
	 * stream, to be read back by the corresponding readExternal() method.
	 * @param output The output stream to write the externalized form of this object.
	**/
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// The version goes first so that readExternal can read it before anything else and pick a
		// reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		// Superclass state, then clientId, then clientName; readVersion4135167145510852164L must
		// read in exactly this order.
		super.writeExternal(output);
		output.writeObject(clientId);
		output.writeObject(clientName);
	}

	/**
	 * Lets subclasses write only the BACDeleteRecord part, without the version number or this
	 * class's fields.
	 */
	protected void super_writeExternal_PClientDeleteRecord(java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	/**
	 * Reads an externalized form of this object from the specified input
	 * stream. Only the current externalization version is supported.
	 * @param input The input stream containing the externalized form of this object.
	**/
	@SuppressWarnings("deprecation")
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {

		// Version UID Member
		long version = input.readLong();

		// call the helper.
		readVersion((PClientDeleteRecord)this, input, version, false, false);

	}

	@SuppressWarnings("deprecation")
	protected void super_readExternal_PClientDeleteRecord(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * Column names match the field names; the read method below must use the same names.
	 */
	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(store);
		store.setString( "clientId", clientId);
		store.setString( "clientName", clientName);
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(retrieve);
		clientId = (String)retrieve.getString( "clientId");
		clientName = (String)retrieve.getString( "clientName");
	}

	@SuppressWarnings("deprecation")
	boolean readVersion4135167145510852164L(java.io.ObjectInput input, long version, boolean no_base)
		throws java.io.IOException, ClassNotFoundException {
		// readExternal passes false, so the superclass state is read here; true is for callers
		// that have already read it themselves.
		if ( !no_base )
			super.readExternal(input);

		clientId = (String)input.readObject();
		clientName = (String)input.readObject();
		return true;
	}

	@SuppressWarnings("deprecation")
	protected boolean readVersion(PClientDeleteRecord _this, java.io.ObjectInput input, long version, boolean delegated, boolean no_base)
		throws java.io.IOException, ClassNotFoundException {
		// Only an exact version match is read; any other value goes to readOldVersion.
		if ( EXTERNALIZATION_VERSION_UID == version )
			return readVersion4135167145510852164L(input, version, no_base);
        // In this class readOldVersion always throws, so the rewrite request below is reached only
        // if a same-package subclass overrides it and returns.
        boolean b = readOldVersion(input, version, delegated, no_base);
        if (input instanceof wt.pds.PDSObjectInput)
	         wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return b;
	}

	@SuppressWarnings("deprecation")
	protected boolean super_readVersion_PClientDeleteRecord(_PClientDeleteRecord _this,java.io.ObjectInput input, long version, boolean delegated, boolean no_base)
		throws java.io.IOException, ClassNotFoundException {
		return super.readVersion(_this, input, version, delegated, no_base);
	}

	@SuppressWarnings("deprecation")
	boolean readOldVersion(java.io.ObjectInput input, long version, boolean delegated, boolean no_base)
		throws java.io.IOException, ClassNotFoundException {
		// The message gives both the stream's version and this class's version.
		throw new java.io.InvalidClassException(_PClientDeleteRecord.CLASSNAME , "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
