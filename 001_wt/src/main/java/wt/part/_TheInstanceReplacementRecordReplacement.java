/*
 * Typed link from an InstanceReplacementRecord (role A) to a WTPartMaster (role B), with the role
 * objects themselves stored by ForeignKeyLink. The stream form adds a version long in front of the
 * superclass data, and readExternal hands that version to readVersion, which reads the superclass
 * data only for the current version and otherwise goes to readOldVersion, which throws here. The
 * store form adds nothing and delegates straight to the superclass. The super_ methods let
 * subclasses reach the ForeignKeyLink behavior without going through this class's version
 * handling.
 */
package wt.part;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

public abstract class _TheInstanceReplacementRecordReplacement extends ForeignKeyLink implements
		java.io.Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.part.partResource";

	static final String CLASSNAME = TheInstanceReplacementRecordReplacement.class.getName();

	/**
	 * Name of the left side role
	 */
	public static final String INSTANCE_REPLACEMENT_RECORD_ROLE = "theInstanceReplacementRecord";

	/**
	 * Name of the right side role
	 */
	public static final String REPLACEMENT_ROLE = "replacement";

	/**
	 * Serializable version number
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	 * Casts whatever is held as role A, so an object of another type there causes a
	 * ClassCastException.
	 */
	public InstanceReplacementRecord getInstanceReplacementRecord() {
		return (InstanceReplacementRecord) getRoleAObject();
	}

	public void setInstanceReplacementRecord(InstanceReplacementRecord instanceReplacementRecord)
			throws wt.util.WTPropertyVetoException {
		setRoleAObject(instanceReplacementRecord);
	}

	/**
	 * Role B is cast to WTPartMaster the same way.
	 */
	public WTPartMaster getReplacement() {
		return (WTPartMaster) getRoleBObject();
	}

	public void setReplacement(WTPartMaster replacement) throws wt.util.WTPropertyVetoException {
		setRoleBObject(replacement);
	}

	/**
	 * Accesses the class name of the logical class interface.
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Gets information about this object type
	 */
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Display name of the type, or the short class name if introspection fails
	 */
	public String getType() {
		// Falls back to the short class name when introspection fails, for example
		// TheInstanceReplacementRecordReplacement for this class.
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * The version long must come before the superclass data, since readExternal reads it first to
	 * choose how to read the rest.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		super.writeExternal(output);
	}

	/**
	 * Writes only the superclass data, with no version header, for subclasses that write their own
	 * header.
	 */
	protected void super_writeExternal_TheInstanceReplacementRecordReplacement(ObjectOutput output)
			throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {

		long readSerialVersionUID = input.readLong();
		// Both flags are false, so the current-version reader also reads the superclass data.
		readVersion((TheInstanceReplacementRecordReplacement) this, input, readSerialVersionUID, false, false);
	}

	protected void super_readExternal_TheInstanceReplacementRecordReplacement(ObjectInput input)
			throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * The store form has no version marker; all columns come from ForeignKeyLink.
	 */
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}

	boolean readVersion2454203546147727912L(ObjectInput input, long anExternalizationVersion,
			boolean isExtended) throws IOException, ClassNotFoundException {

		// readVersion supplies its hasMorePersistableVersions argument here; when it is true, the
		// superclass data is left to be read by the caller.
		if (!isExtended) {
			super.readExternal(input);
		}
		return true;
	}

	protected boolean readVersion(TheInstanceReplacementRecordReplacement newObject, ObjectInput input,
			long anExternalizationVersion, boolean isExtended, boolean hasMorePersistableVersions)
			throws IOException, ClassNotFoundException {

		// Only a stream written with this class's current constant is read directly.
		if (anExternalizationVersion == EXTERNALIZATION_VERSION_UID) {
			return readVersion2454203546147727912L(input, anExternalizationVersion, hasMorePersistableVersions);
		}
		// As defined here readOldVersion always throws, so the rewrite request below runs only
		// when an override returns.
		boolean returnValue = readOldVersion(input, anExternalizationVersion, isExtended,
				hasMorePersistableVersions);

		if (input instanceof PDSObjectInput) {
			// Asks for an evolved object read from the datastore to be stored again in the current
			// format.
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return returnValue;
	}

	/**
	 * Gives subclasses the ForeignKeyLink version reader, bypassing the version check above.
	 */
	protected boolean super_readVersion_TheInstanceReplacementRecordReplacement(
			_TheInstanceReplacementRecordReplacement newObject, ObjectInput input, long anExternalizationVersion,
			boolean isExtended, boolean hasMorePersistableVersions) throws IOException, ClassNotFoundException {
		return super.readVersion(newObject, input, anExternalizationVersion, isExtended, hasMorePersistableVersions);
	}

	boolean readOldVersion(ObjectInput input, long anExternalizationVersion, boolean isExtended,
			boolean hasMorePersistableVersions) throws IOException, ClassNotFoundException {

		// The message carries both the stream's version and the local one, which helps find which
		// side is out of date.
		throw new InvalidClassException(
				CLASSNAME,
				new StringBuilder()
						.append("Local class not compatible: stream classdesc externalizationVersionUID=").append(
								anExternalizationVersion).append(" local class externalizationVersionUID=").append(
								EXTERNALIZATION_VERSION_UID).toString());
	}
}
