package wt.preference;

/**
 * Base class holding the name, display name and short description attributes
 * shared by all preferences, along with their validation and externalization.
 */
public abstract class _AbstractPreference extends wt.fc.WTObject implements java.lang.Comparable, java.io.Externalizable {
	/**
	 * Fixed at 1; the stream layout is versioned separately by EXTERNALIZATION_VERSION_UID, which
	 * writeExternal writes before any other data.
	 */
	static final long serialVersionUID = 1;

	/**
	 * The resource bundle associated with this class.
	 */
	static final String RESOURCE = "wt.preference.preferenceResource";

	/**
	 * This constant contains the fully qualified classname of this class.
	 */
	static final String CLASSNAME = AbstractPreference.class.getName();

	/**
	 * Data Identifier == "name"
	 */
	public static final String NAME = "name";

	/**
	 * Cached upper length limit of the name attribute, looked up lazily from introspection.
	 */
	static int NAME_UPPER_LIMIT = -1;

	java.lang.String name;

	/**
	 * Returns the value of attribute name.
	 * @return the String
	 */
	public java.lang.String getName() {
		return name;
	}

	/** Sets the value of attribute name.
	 * @param name The new value for the java.lang.String
	 */
	public void setName(String name) throws wt.util.WTPropertyVetoException {
		this.nameValidate(name);
		this.name = name;
	}

	/** Validates specified value for attribute name.
	 * @param name The new value for the java.lang.String
	 */
	void nameValidate(java.lang.String name) throws wt.util.WTPropertyVetoException {
		// Null, empty and whitespace-only names are all vetoed. Trimming is only used for this
		// test, so a name of " a " passes and is stored untrimmed.
		if ((name == null) || (name.trim().length() == 0)) {
			throw new wt.util.WTPropertyVetoException(wt.fc.fcResource.class.getName(), "22", new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NAME)}, new java.beans.PropertyChangeEvent(this, NAME, this.name, name));
		}
		// The limit is resolved once per JVM and cached in the static field. Values below 1 mean
		// "not yet resolved", so a lookup that yields 0 or less is repeated on every call.
		if (NAME_UPPER_LIMIT < 1) {
			try {
				NAME_UPPER_LIMIT = ((java.lang.Integer) wt.introspection.WTIntrospector.getClassInfo(this.CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException thr) {
				// If introspection fails, a fixed fallback limit is used. It is cached like a
				// looked-up value, so introspection is not retried later.
				NAME_UPPER_LIMIT = 450;
			}
		}
		// The veto message reports the smaller of the cached limit and the database string size
		// divided by bytes per character. For example, a limit of 450 against a quotient of 1000
		// reports 450.
		if ((name != null) && !((wt.fc.PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true)))) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NAME), java.lang.String.valueOf(java.lang.Math.min(NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new java.beans.PropertyChangeEvent(this, NAME, this.name, name));
		}
	}

	/**
	 * Data Identifier == "displayName"
	 */
	public static final String DISPLAY_NAME = "displayName";

	/**
	 * Cached upper length limit of the displayName attribute, looked up lazily from introspection.
	 */
	static int DISPLAY_NAME_UPPER_LIMIT = -1;

	java.lang.String displayName;

	/**
	 * Returns the value of attribute displayName.
	 * @return the String
	 */
	public java.lang.String getDisplayName() {
		return displayName;
	}

	/** Sets the value of attribute displayName.
	 * @param displayName The new value for the java.lang.String
	 */
	public void setDisplayName(String displayName) throws wt.util.WTPropertyVetoException {
		this.displayNameValidate(displayName);
		this.displayName = displayName;
	}

	/** Validates specified value for attribute displayName.
	 * @param displayName The new value for the java.lang.String
	 */
	void displayNameValidate(java.lang.String displayName) throws wt.util.WTPropertyVetoException {
		// The display name follows the same rule as name: it must be non-blank.
		if ((displayName == null) || (displayName.trim().length() == 0)) {
			throw new wt.util.WTPropertyVetoException(wt.fc.fcResource.class.getName(), "22", new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, DISPLAY_NAME)}, new java.beans.PropertyChangeEvent(this, DISPLAY_NAME, this.displayName, displayName));
		}
		if (DISPLAY_NAME_UPPER_LIMIT < 1) {
			try {
				DISPLAY_NAME_UPPER_LIMIT = ((java.lang.Integer) wt.introspection.WTIntrospector.getClassInfo(this.CLASSNAME).getPropertyDescriptor(DISPLAY_NAME).getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException thr) {
				// Fallback used when introspection fails; it is cached like the name limit.
				DISPLAY_NAME_UPPER_LIMIT = 200;
			}
		}
		if ((displayName != null) && !((wt.fc.PersistenceHelper.checkStoredLength(displayName.toString(), DISPLAY_NAME_UPPER_LIMIT, true)))) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, DISPLAY_NAME), java.lang.String.valueOf(java.lang.Math.min(DISPLAY_NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new java.beans.PropertyChangeEvent(this, DISPLAY_NAME, this.displayName, displayName));
		}
	}

	/**
	 * Data Identifier == "shortDescription"
	 */
	public static final String SHORT_DESCRIPTION = "shortDescription";

	/**
	 * Cached upper length limit of the shortDescription attribute, looked up lazily from introspection.
	 */
	static int SHORT_DESCRIPTION_UPPER_LIMIT = -1;

	java.lang.String shortDescription;

	/**
	 * Returns the value of attribute shortDescription.
	 * @return the String
	 */
	public java.lang.String getShortDescription() {
		return shortDescription;
	}

	/** Sets the value of attribute shortDescription.
	 * @param shortDescription The new value for the java.lang.String
	 */
	public void setShortDescription(String shortDescription) throws wt.util.WTPropertyVetoException {
		this.shortDescriptionValidate(shortDescription);
		this.shortDescription = shortDescription;
	}

	/** Validates specified value for attribute shortDescription.
	 * @param shortDescription The new value for the java.lang.String
	 */
	void shortDescriptionValidate(java.lang.String shortDescription) throws wt.util.WTPropertyVetoException {
		// Unlike name and displayName, there is no blank check. Null and empty short descriptions
		// are accepted, and null also skips the length check.
		if (SHORT_DESCRIPTION_UPPER_LIMIT < 1) {
			try {
				SHORT_DESCRIPTION_UPPER_LIMIT = ((java.lang.Integer) wt.introspection.WTIntrospector.getClassInfo(this.CLASSNAME).getPropertyDescriptor(SHORT_DESCRIPTION).getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException thr) {
				SHORT_DESCRIPTION_UPPER_LIMIT = 200;
			}
		}
		if ((shortDescription != null) && !((wt.fc.PersistenceHelper.checkStoredLength(shortDescription.toString(), SHORT_DESCRIPTION_UPPER_LIMIT, true)))) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, SHORT_DESCRIPTION), java.lang.String.valueOf(java.lang.Math.min(SHORT_DESCRIPTION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new java.beans.PropertyChangeEvent(this, SHORT_DESCRIPTION, this.shortDescription, shortDescription));
		}
	}

	/**
	 * When readSupers is false, superclass state is read first from the same stream. The field
	 * order must match writeExternal: displayName, name, shortDescription.
	 */
	boolean readVersion_6329950210173649814L(java.io.ObjectInput input, long version, boolean readSupers) throws java.io.IOException, java.lang.ClassNotFoundException {

		if (!readSupers) {
			super.readExternal(input);
		}
		this.displayName = (java.lang.String) input.readObject();
		this.name = (java.lang.String) input.readObject();
		this.shortDescription = (java.lang.String) input.readObject();
		return true;
	}

	/**
	 * This constant indicates which version of this class is being externalized.
	 * The value is used by methods such as readExternal and writeExternal to ensure
	 * compatibility issues with serialized objects of different versions of the class
	 * are avoided.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -6329950210173649814L;

	/**
	 * Returns the name of AbstractPreference, not this underscore class, so introspection lookups
	 * and veto messages use that name.
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo(this.getConceptualClassname());
	}

	/** Returns the ClassInfo display name for this object.
	 *
	 * @return the ClassInfo display name for this object.
	 */
	public String getType() {
		// Introspection failures are swallowed here, and the type falls back to the tail of the
		// class name split at '.'.
		try {
			return this.getClassInfo().getDisplayName();
		} catch (wt.introspection.WTIntrospectionException wte) {
		}

		return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	/**This method is used in conjunction with the readExternal method to customize the
	externalization of objects. By overriding the writeExternal and readExternal methods, an
	external medium (for example, a file on disk) can store an object independent of the architecture
	on which the serialization occurred. Using readExternal and writeExternal methods, objects can
	be written to or read from
	*/
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		//Write external version id for this class to the stream
		output.writeLong(_AbstractPreference.EXTERNALIZATION_VERSION_UID);

		//Write super class
		super.writeExternal(output);

		//write instance variables
		output.writeObject(this.displayName);
		// This write order must match the reads in readVersion_6329950210173649814L. Reordering
		// fields breaks streams already written under the same EXTERNALIZATION_VERSION_UID.
		output.writeObject(this.name);
		output.writeObject(this.shortDescription);
	}

	/**
	 * Gives subclasses direct access to the superclass implementation, bypassing any override of
	 * writeExternal.
	 */
	protected void super_writeExternal_AbstractPreference(java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	/**This method is used in conjunction with the writeExternal method to customize the
	externalization of objects. By overriding the writeExternal and readExternal methods, objects can
	be written to or read from an external medium (for example, a file on disk), independent of the
	architecture on which the serialization occurred
	*/
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		//Read version id for this class from stream
		long version = input.readLong();

		// readAll is passed as false, so the versioned reader also reads the superclass state that
		// writeExternal wrote after the version id.
		readVersion((AbstractPreference) this, input, version, false, false);
	}

	protected void super_readExternal_AbstractPreference(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.readExternal(input);
	}

	/**This method is used in conjunction with the readExternal method to customize the
	externalization of objects. By overriding the writeExternal and readExternal methods, an
	external medium (for example, a file on disk) can store an object independent of the architecture
	on which the serialization occurred. Using readExternal and writeExternal methods, objects can
	be written to or read from
	*/
	public void writeExternal(wt.pds.PersistentStoreIfc storeIfc) throws java.sql.SQLException, wt.pom.DatastoreException {

		//Update super class storage
		super.writeExternal(storeIfc);

		//Store the DisplayName attribute.
		storeIfc.setString(DISPLAY_NAME, this.displayName);

		//Store the Name attribute.
		storeIfc.setString(NAME, this.name);

		//Store the ShortDescription attribute.
		storeIfc.setString(SHORT_DESCRIPTION, this.shortDescription);

	}

	/**This method is used in conjunction with the writeExternal method to customize the
	externalization of objects. By overriding the writeExternal and readExternal methods, objects can
	be written to or read from an external medium (for example, a file on disk), independent of the
	architecture on which the serialization occurred
	*/
	public void readExternal(wt.pds.PersistentRetrieveIfc retrieveIfc) throws java.sql.SQLException, wt.pom.DatastoreException {

		//Get super class storage
		super.readExternal(retrieveIfc);

		//Get the DisplayName attribute.
		this.displayName = retrieveIfc.getString(DISPLAY_NAME);

		//Get the Name attribute.
		this.name = retrieveIfc.getString(NAME);

		//Get the ShortDescription attribute.
		this.shortDescription = retrieveIfc.getString(SHORT_DESCRIPTION);

	}

	protected boolean readVersion(AbstractPreference thisObject, java.io.ObjectInput input, long version, boolean readSupers, boolean readAll)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		// Only the current version id is read directly; any other id goes through readOldVersion.
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion_6329950210173649814L(input, version, readAll);
		}
		// In this class readOldVersion always throws, so the following lines run only when an
		// override returns normally.
		boolean rewriteReq = readOldVersion(input, version, readSupers, readAll);
		// For PDS input, the object read from an older layout is flagged so it is rewritten in the
		// current layout.
		if (input instanceof wt.pds.PDSObjectInput)
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return rewriteReq;
	}

	protected boolean super_readVersion_AbstractPreference(_AbstractPreference thisObject, java.io.ObjectInput input, long version, boolean readSupers, boolean readAll)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(thisObject, input, version, readSupers, readAll);
	}

	boolean readOldVersion(java.io.ObjectInput input, long version, boolean readSupers, boolean readAll)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		// Rejects any stream whose version id differs from this class's current id.
		throw new java.io.InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
