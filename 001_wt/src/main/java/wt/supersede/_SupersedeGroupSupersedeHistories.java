/*
 * Types a link between a SupersedeGroup, held in role A, and a SupersedeHistory, held in role B,
 * on top of the role storage that ForeignKeyLink provides. Java stream writes put a version long
 * ahead of the parent's state. Reads take that long first, check it in readVersion and then hand
 * the rest of the stream to the parent. The persistent-store read and write methods pass straight
 * through to the parent.
 */
package wt.supersede;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.fc.ForeignKeyLink;
import wt.pom.DatastoreException;

public abstract class _SupersedeGroupSupersedeHistories extends ForeignKeyLink
		 implements Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.supersede.supersedeResource";
	/**
	 * Resolves to the concrete subclass name, so introspection and getType look up metadata for
	 * SupersedeGroupSupersedeHistories rather than for this abstract class.
	 */
	static final String CLASSNAME = SupersedeGroupSupersedeHistories.class.getName();
	public static final String SUPERSEDE_GROUP_ROLE = "supersedeGroup";
	public static final String SUPERSEDE_HISTORIES_ROLE = "supersedeHistories";
	public SupersedeGroup getSupersedeGroup()
	{
		// The cast throws ClassCastException if role A holds anything other than a SupersedeGroup.
		return (SupersedeGroup) getRoleAObject();
	}
	public void setSupersedeGroup(SupersedeGroup SupersedeGroup) throws wt.util.WTPropertyVetoException 
	{
		setRoleAObject(SupersedeGroup);
	}
	public SupersedeHistory getSupersedeHistories()
	{
		return (SupersedeHistory) getRoleBObject();
	}
	public void setSupersedeHistories(SupersedeHistory SupersedeHistory) throws wt.util.WTPropertyVetoException 
	{
		setRoleBObject(SupersedeHistory);
	}
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
	{
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}
	/**
	 * Uses the introspected display name and falls back to the last dot-separated segment of the
	 * class name, e.g. "wt.supersede.SupersedeGroupSupersedeHistories" gives
	 * "SupersedeGroupSupersedeHistories".
	 */
	public String getType()
	{
		try  {
			return getClassInfo().getDisplayName();
		} catch (wt.introspection.WTIntrospectionException t) {
			return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public void writeExternal(java.io.ObjectOutput output) throws IOException {
		// The version long has to come before the parent state, because readExternal reads it
		// first and uses it to pick how the rest of the stream is parsed.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}
	protected void super_writeExternal_SupersedeGroupSupersedeHistories(java.io.ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// The cast means only SupersedeGroupSupersedeHistories instances can be read through here.
		// Any other subclass of this class fails with ClassCastException.
		readVersion((SupersedeGroupSupersedeHistories) this, input, version, false, false);
	}
	protected void super_readExternal_SupersedeGroupSupersedeHistories(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(wt.pds.PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}

	boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean passedOver) throws IOException, ClassNotFoundException {
		// When passedOver is true the caller has already handled the parent's state, so the parent
		// read is skipped.
		if (!passedOver) {
			super.readExternal(input);
		}
		return true;
	}

	protected boolean readVersion(SupersedeGroupSupersedeHistories thisObject, java.io.ObjectInput input, long version, boolean stopAtMyLevel, boolean passedOver) throws IOException, ClassNotFoundException {
		boolean didPassOver = false;
		// Only a version equal to this class's constant is read with the current layout. Any other
		// value goes to readOldVersion.
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion2454203546147727912L(input, version, passedOver);
		}
		didPassOver = true;
		didPassOver = readOldVersion(input, version, stopAtMyLevel, passedOver);
		// As written here, readOldVersion throws, so this rewrite request runs only if an override
		// of readOldVersion returns normally.
		if (input instanceof wt.pds.PDSObjectInput) {
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return didPassOver;
	}
	protected boolean super_readVersion_SupersedeGroupSupersedeHistories(_SupersedeGroupSupersedeHistories thisObject, java.io.ObjectInput input, long version, boolean stopAtMyLevel, boolean passedOver) throws IOException, ClassNotFoundException {
		return super.readVersion(thisObject, input, version, stopAtMyLevel, passedOver);
	}

	boolean readOldVersion(java.io.ObjectInput input, long version, boolean stopAtMyLevel, boolean passedOver) throws IOException, ClassNotFoundException {
		// The message carries both the version from the stream and the local version, so a
		// mismatch can be diagnosed from the exception alone.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible:" + " stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
	
	
}
