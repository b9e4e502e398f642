/*
 * Holds the state shared by every principal (name, disabled and internal flags, status, directory
 * name, repository, attributes and federation data) and moves it in and out of storage in two
 * ways. Setters call a validate hook before assigning. Only name and federatableInfo are checked;
 * the other hooks accept any value. Java externalization writes a version long, then the
 * superclass data, then this class's fields, and leaves out directory, attribute and federation
 * fields on PDS streams. readExternal reads the version and has readVersion pick the reader whose
 * field order matches it. Classic persistence stores only the flags, name and status as named
 * columns.
 */
package wt.org;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.security.Principal;
import java.util.HashMap;

import wt.fc.BusinessInformation;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.recent.RecentlyVisited;
import wt.type.TypeManaged;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * This is the root of the principal class hierarchy.
 */

public abstract class _WTPrincipal extends Item implements BusinessInformation, Federatable, Principal, RecentlyVisited , TypeManaged , Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.org.orgResource";

	/**
	 * Built from WTPrincipal rather than this class, so introspection lookups and the names in
	 * veto messages use the concrete principal class.
	 */
	static final String CLASSNAME = WTPrincipal.class.getName();

/***
 *** Properties.
 ***/

	/** Property field, String, upper limit 200 if introspection gives none */
	public static final String NAME = "name";
	/**
	 * A value below 1 means the limit has not been looked up yet. nameValidate fills it on first
	 * use, and because it is static the value is then shared by every instance.
	 */
	static int NAME_UPPER_LIMIT = -1;
	String                        name;
	
	/** Property field, primitive boolean */
	public static final String DISABLED = "disabled";
	boolean                                disabled = false;
	
	/** Property field, String */
	public static final String DN = "dn";
	static int                        DN_UPPER_LIMIT = -1;
	String                        dn;
	
	/** Property field, String */
	public static final String REPOSITORY = "repository";
	static int                        REPOSITORY_UPPER_LIMIT = -1;
	String                        repository;
	
	/** Property field, primitive boolean */
	public static final String REPAIR_NEEDED = "repairNeeded";
	boolean                                repairNeeded = false;	
	
	/** Property field, primitive boolean */
	public static final String INFLATED = "inflated";
	boolean                                  inflated = false;
	
        /** Property field, HashMap */
	public static final String ADDITIONAL_ATTRIBUTES = "additionalAttributes";	
	HashMap                          additionalAttributes;
	
	/** Property field, AttributeHolder */
	public static final String ATTRIBUTES = "attributes";
	AttributeHolder                        attributes;

	/** Property field, primitive boolean */
	public static final String INTERNAL = "internal";
	boolean                        internal = false;

	/** Property field, PrincipalStatus */
	public static final String STATUS = "status";
	PrincipalStatus                        status;
	
	    /** Property field, FederatableInfo */
	    FederatableInfo federatableInfo;

/***
 *** End of Properties.
 ***/

	public static final long EXTERNALIZATION_VERSION_UID = 6390037358360073537L;


	/** Methods used to get/set the values of the properties.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Validation runs before the assignment, so a rejected name leaves the previous value in
	 * place.
	 */
	public void setName(String name) throws UserNotFoundException, WTPropertyVetoException {
		nameValidate(name);
		this.name = name;
	}

	void nameValidate( String name ) throws WTPropertyVetoException {

		final String PROPERTY_NAME = NAME;
		final boolean isRequired = true;
    
		// Null, empty and whitespace-only names are all rejected. For example "   " trims to
		// length 0 and raises the required-property veto.
		if ( name == null || name.trim().length() == 0 ) {
			throw new WTPropertyVetoException( "wt.fc.fcResource",
			                           "22",
			                           new Object[] { new PropertyDisplayName( CLASSNAME, PROPERTY_NAME) },
			                           new PropertyChangeEvent(this, PROPERTY_NAME, this.name, name));


		}
		// The limit is looked up once, from the UpperLimit value on the introspected name
		// property, and the cached value is reused on later calls.
		if ( NAME_UPPER_LIMIT < 1 ) {
			try {

				NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(PROPERTY_NAME).getValue("UpperLimit")).intValue();
    
			} catch (WTIntrospectionException e) {
				// If introspection fails, 200 is used and cached, so the lookup is not tried
				// again.
				NAME_UPPER_LIMIT = 200;
			}
		}
		// The message reports the smaller of the configured limit and the database string size
		// divided by bytes per character. For example, a limit of 200 and a quotient of 1000
		// report 200.
		if ( ! PersistenceHelper.checkStoredLength(name, NAME_UPPER_LIMIT, isRequired) ) {
			throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
			                               "20",
			                               new Object[] { 
			                                   new PropertyDisplayName(CLASSNAME,PROPERTY_NAME),
        			                           String.valueOf(Math.min(NAME_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
			                               new PropertyChangeEvent(this, PROPERTY_NAME,
			                                                       this.name, name));
		}
	}


	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) throws WTException, WTPropertyVetoException {
		disabledValidate(disabled);
		this.disabled = disabled;
	}

	/**
	 * Accepts every value, but setDisabled still calls it first, so a check added here runs before
	 * the field changes.
	 */
	void disabledValidate( boolean disabled ) throws WTPropertyVetoException {
	}

	public String getDn() {
		return dn;
	}

	/**
	 * dn and repository are assigned with no validation hook and may be set to null.
	 */
	public void setDn(String dn)  {
		this.dn = dn;
	}

	

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository)  {
		this.repository = repository;
	}


	public boolean isRepairNeeded() {
		return repairNeeded;
	}

	public void setRepairNeeded(boolean repairNeeded)  {
		this.repairNeeded = repairNeeded;
	}

	protected boolean isInflated() {
		return inflated;
	}
        protected void setInflated(boolean inflated) {
		this.inflated = inflated;
	}
        public AttributeHolder getAttributes() {
		return attributes;
	}
        public void setAttributes(AttributeHolder attributes)  {
		this.attributes = attributes;
	}
	

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) throws WTPropertyVetoException {
		internalValidate(internal);
		this.internal = internal;
	}

	void internalValidate( boolean internal ) throws WTPropertyVetoException {
	}

	public PrincipalStatus getStatus() {
		return status;
	}

	public void setStatus(PrincipalStatus status) throws WTPropertyVetoException {
		statusValidate(status);
		this.status = status;
	}

	void statusValidate( PrincipalStatus status ) throws WTPropertyVetoException {
	}

	    public FederatableInfo getFederatableInfo() {
		return this.federatableInfo;
	    }

	    public void setFederatableInfo( FederatableInfo federatableInfo ) throws WTPropertyVetoException {
		federatableInfoValidate(federatableInfo);  
		this.federatableInfo = federatableInfo;
	    }

	    void federatableInfoValidate( FederatableInfo federatableInfo ) throws WTPropertyVetoException {
		final String PROPERTY_NAME = "federatableInfo";
		final boolean isRequired = true;
    
		// federatableInfo is required. Null raises the same resource message used for a blank
		// name.
		if ( federatableInfo == null ) {
			throw new WTPropertyVetoException( "wt.fc.fcResource",
			                           "22",
			                           new Object[] { new PropertyDisplayName( CLASSNAME, PROPERTY_NAME) },
			                           new PropertyChangeEvent(this, PROPERTY_NAME, this.federatableInfo, federatableInfo));


		}
	    }

    /**
     * @return the conceptual class name
     */

    public String getConceptualClassname() {
        return CLASSNAME;
    }


    /**
     * @return the classinfo
     * @throws WTIntrospectionException if lookup attempt failed.
     * @see wt.introspection.WTIntrospector#getClassInfo(String)
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * @return the display name of the class, or the short class name
     * if introspection fails
     */
    public String getType() {

        // Falls back to the text after the last dot of the class name when introspection fails.
        // For example, wt.org.WTPrincipal gives WTPrincipal.
        try {
            return getClassInfo().getDisplayName();
        }
        catch ( WTIntrospectionException x ) { }

        return WTStringUtilities.tail(getConceptualClassname(), '.');

    }


/***
 *** Persistence-related methods
 ***/


    /**
     * Externalization
     */
	public void writeExternal(final java.io.ObjectOutput output) throws java.io.IOException {

		// The version is written before anything else, because readExternal reads this long first
		// to pick the reader that knows the field order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);

/***
 *** Bootstrap
 ***/
		
		
		super.writeExternal(output);

/***
 *** Primitive properties
 ***/
		output.writeBoolean(disabled);
		output.writeBoolean(internal);


/***
 *** Non-Primitive properties
 ***/
		
		output.writeObject(name);
		// The order of these writes has to match the reads in readVersion6390037358360073537L
		// exactly, because the stream carries no field names.
		output.writeBoolean(repairNeeded);
		// Status is stored as its string value. A null status writes null.
		output.writeObject(status == null ? null : status.getStringValue());

		// Do not write these fields to PDS object output streams.
		if (!(output instanceof PDSObjectOutput)) {
		// The same PDS test guards the matching reads, so both sides skip these six values
		// together and the stream stays aligned.
		output.writeObject(additionalAttributes);
		output.writeObject(attributes);
		output.writeObject(dn);
		output.writeObject(federatableInfo);
		output.writeBoolean(inflated);
		output.writeObject(repository);
		}

	}

	/**
	 * Lets subclasses reach Item's writeExternal directly, skipping this class's version header
	 * and fields.
	 */
	protected void super_writeExternal_WTPrincipal(final java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	public void readExternal(final java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		long version = input.readLong();
		// Starts with superRead and inPlace false, so the chosen reader also reads the
		// superclass's part of the stream.
		readVersion( (WTPrincipal) this, input, version, false, false );
	}

	protected void super_readExternal_WTPrincipal(final java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.readExternal(input);
	}

    /**
     * Classic persistence
     */
	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(output);

		// Only these five fields become named columns. dn, repository, attributes and federation
		// data are not stored by this path.
		output.setBoolean("disabled",disabled);
		output.setBoolean("internal",internal);
    
		output.setString("name",name);
		output.setBoolean("repairNeeded",repairNeeded);
		// Here status is stored through toString, while the stream form uses getStringValue.
		output.setString("status",status == null ? (String)null : status.toString());
		
	}

    /**
     * Classic persistence
     */
	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(input);

		disabled = input.getBoolean("disabled");
		internal = input.getBoolean("internal");
    
		name = (String)input.getString("name");
		repairNeeded = input.getBoolean("repairNeeded");
    
		String storedLC = (String)input.getString("status");
		if (storedLC != null) {
			// The stored text is first resolved against the constrained enum set for this class's
			// status property, and PrincipalStatus.toPrincipalStatus is used only when that gives
			// null. A null column leaves status unchanged.
			status = (wt.org.PrincipalStatus)ClassInfo.getConstrainedEnum(getClass(),"status",storedLC);
			if ( status == null ) {
				status = PrincipalStatus.toPrincipalStatus(storedLC);
			}
		}
		
	}


    boolean readVersion6390037358360073537L(ObjectInput input, long dataVersion, boolean superRead) throws java.io.IOException , java.lang.ClassNotFoundException {
        // When superRead is false, the superclass reads its own data first, matching
        // writeExternal, which writes super's data right after the version.
        if (!superRead) {
            super.readExternal(input);
        }

/***
 *** Primitive properties
 ***/

		disabled = input.readBoolean();
		internal = input.readBoolean();

/***
 *** Non-Primitive properties
 ***/

                String storedLC = null;
                
		name = (String)input.readObject();
				repairNeeded = input.readBoolean();
		storedLC = (String)input.readObject();
		try {
			// If the text is not a recognised enumerated type, PrincipalStatus.toPrincipalStatus
			// converts it instead.
			status = (PrincipalStatus)EnumeratedTypeUtil.toEnumeratedType(storedLC);
		} catch (WTInvalidParameterException e) {
			status = PrincipalStatus.toPrincipalStatus(storedLC);
		}
        
        if (!(input instanceof PDSObjectInput)) { 

        additionalAttributes = (HashMap)input.readObject();
	attributes = (AttributeHolder)input.readObject();
	dn = (String)input.readObject();
	federatableInfo = (FederatableInfo)input.readObject();
	inflated = input.readBoolean();
	repository = (String)input.readObject();

        } // check for PDS object input stream

		return true;
	}





	protected boolean readVersion( WTPrincipal readPersistableObject, final java.io.ObjectInput readStream, final long dataVersion, boolean superRead, boolean inPlace ) throws java.io.IOException, java.lang.ClassNotFoundException {
	
		/*
		 * Some persistable is the direct instance of this class.
		 */
		if ( dataVersion == EXTERNALIZATION_VERSION_UID ) {
			// Data written by the current class format is read with the current field order.
			return readVersion6390037358360073537L(readStream, dataVersion, inPlace);
		}
	
		if ( dataVersion == 6390037358360073537L ) {
			return readVersion6390037358360073537L(readStream, dataVersion, inPlace);
		}

		// Data written in these two earlier formats is read by WTPrincipal's readers named for
		// those versions.
		if ( dataVersion == 1644197448890091130L ) {
			return ((WTPrincipal) this).readVersion1644197448890091130L(readStream, dataVersion, inPlace);
		}

		if ( dataVersion == -969545486651487794L ) {
			return ((WTPrincipal) this).readVersion_969545486651487794L(readStream, dataVersion, inPlace);
		}

		// Any other version goes to readOldVersion. In this class that method throws, so the lines
		// after it run only when an override returns.
		boolean persistableReadInPlace = 
		readOldVersion(readStream, dataVersion, superRead, inPlace);
		if (readStream instanceof PDSObjectInput) {
			// On a PDS stream, an object read from an older format is flagged to be rewritten in
			// the current format.
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return persistableReadInPlace;
	}

	protected boolean super_readVersion_WTPrincipal(_WTPrincipal readPersistableObject, final java.io.ObjectInput readStream, final long dataVersion, boolean superRead, boolean inPlace) throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(readPersistableObject, readStream, dataVersion, superRead, inPlace);
	}

	boolean readOldVersion(ObjectInput input, long dataVersion, boolean superRead, boolean inPlace) throws IOException, ClassNotFoundException {
		// The message carries both the version found in the stream and the local version, which
		// shows which side is out of step.
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + dataVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}

}
