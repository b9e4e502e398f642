package wt.preference;

/**
 * This class defines a parent-child relationship between two instances of the PreferenceClient class.
 */
public abstract class _ParentPreferenceClientChildPreferenceClient extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
	/**
	 * Fixed at 1; compatibility is instead checked through EXTERNALIZATION_VERSION_UID, written
	 * ahead of the superclass data.
	 */
	static final long serialVersionUID = 1;

	/**
	 * The resource bundle associated with this class.
	 */
	static final String RESOURCE = "wt.preference.preferenceResource";

	/**
	 * This constant contains the fully qualified classname of this class.
	 */
	static final String CLASSNAME = ParentPreferenceClientChildPreferenceClient.class.getName();

	/**
	 * Role Name
	 */
	public static final String PARENT_PREFERENCE_CLIENT_ROLE = "parentPreferenceClient";

	/**
	 * Role Name
	 */
	public static final String CHILD_PREFERENCE_CLIENT_ROLE = "childPreferenceClient";

	/**
	 * This link class adds no fields of its own. The current version therefore reads only
	 * superclass state, and only when readSupers is false.
	 */
	boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean readSupers) throws java.io.IOException, java.lang.ClassNotFoundException {

		if (!readSupers) {
			super.readExternal(input);
		}
		return true;
	}

	/**
	 * This constant indicates which version of this class is being externalized.
	 * The value is used by methods such as readExternal and writeExternal to ensure
	 * compatibility issues with serialized objects of different versions of the class
	 * are avoided.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	 * Returns the name of ParentPreferenceClientChildPreferenceClient, not this underscore class,
	 * so introspection uses that name.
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

	/** Returns the value of a role.
	 */
	public PreferenceClient getParentPreferenceClient() {
		// The parent client is stored as role A. The cast throws ClassCastException if role A
		// holds something other than a PreferenceClient.
		return (PreferenceClient) getRoleAObject();
	}

	/** Sets the value of a role.
	 */
	public void setParentPreferenceClient(PreferenceClient parentPreferenceClient) throws wt.util.WTPropertyVetoException {
		// Any veto raised by setRoleAObject propagates to the caller as WTPropertyVetoException.
		this.setRoleAObject(parentPreferenceClient);
	}

	/** Returns the value of a role.
	 */
	public PreferenceClient getChildPreferenceClient() {
		// The child client is stored as role B, with the same cast rule as the parent.
		return (PreferenceClient) getRoleBObject();
	}

	/** Sets the value of a role.
	 */
	public void setChildPreferenceClient(PreferenceClient childPreferenceClient) throws wt.util.WTPropertyVetoException {
		this.setRoleBObject(childPreferenceClient);
	}

	/**This method is used in conjunction with the readExternal method to customize the
	externalization of objects. By overriding the writeExternal and readExternal methods, an
	external medium (for example, a file on disk) can store an object independent of the architecture
	on which the serialization occurred. Using readExternal and writeExternal methods, objects can
	be written to or read from
	*/
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		//Write external version id for this class to the stream
		output.writeLong(_ParentPreferenceClientChildPreferenceClient.EXTERNALIZATION_VERSION_UID);

		//Write super class
		super.writeExternal(output);
	}

	/**
	 * Gives subclasses direct access to the superclass implementation, bypassing any override of
	 * writeExternal.
	 */
	protected void super_writeExternal_ParentPreferenceClientChildPreferenceClient(java.io.ObjectOutput output) throws java.io.IOException {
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

		// readAll is passed as false, so the superclass state that writeExternal wrote after the
		// version id is read back here.
		readVersion((ParentPreferenceClientChildPreferenceClient) this, input, version, false, false);
	}

	protected void super_readExternal_ParentPreferenceClientChildPreferenceClient(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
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
	}

	/**This method is used in conjunction with the writeExternal method to customize the
	externalization of objects. By overriding the writeExternal and readExternal methods, objects can
	be written to or read from an external medium (for example, a file on disk), independent of the
	architecture on which the serialization occurred
	*/
	public void readExternal(wt.pds.PersistentRetrieveIfc retrieveIfc) throws java.sql.SQLException, wt.pom.DatastoreException {
		//Get super class storage
		super.readExternal(retrieveIfc);
	}

	protected boolean readVersion(ParentPreferenceClientChildPreferenceClient thisObject, java.io.ObjectInput input, long version, boolean readSupers, boolean readAll)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		// Only the current version id is read directly; any other id goes through readOldVersion.
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion2454203546147727912L(input, version, readAll);
		}
		// In this class readOldVersion always throws, so the rewrite request below runs only when
		// an override returns normally.
		boolean rewriteReq = readOldVersion(input, version, readSupers, readAll);
		// For PDS input, the object read from an older layout is flagged so it is rewritten in the
		// current layout.
		if (input instanceof wt.pds.PDSObjectInput)
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return rewriteReq;
	}

	protected boolean super_readVersion_ParentPreferenceClientChildPreferenceClient(_ParentPreferenceClientChildPreferenceClient thisObject, java.io.ObjectInput input,
			long version, boolean readSupers, boolean readAll) throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(thisObject, input, version, readSupers, readAll);
	}

	boolean readOldVersion(java.io.ObjectInput input, long version, boolean readSupers, boolean readAll)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		// Rejects any stream whose version id differs from this class's current id.
		throw new java.io.InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
