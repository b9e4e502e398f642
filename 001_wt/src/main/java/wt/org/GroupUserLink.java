package wt.org;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Link between a WTGroup (role A) and one of its WTUser members (role B).
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
		roleA = @GeneratedRole(name = GroupUserLink.GROUP_ROLE, type = WTGroup.class),
		roleB = @GeneratedRole(name = GroupUserLink.MEMBER_ROLE, type = WTUser.class))
public final class GroupUserLink extends ObjectToObjectLink implements
		Externalizable
{
	/** The class fully qualified name. **/
	private static final String CLASSNAME = GroupUserLink.class.getName();

	// Define the coupling roles.
	public static final String GROUP_ROLE = "group";
	public static final String MEMBER_ROLE = "member";

	/**
	 * Stays at 1 because the stream format is controlled by the externalization version UID, not
	 * by default serialization.
	 */
	static final long serialVersionUID = 1;

	/**
	 * Written first in every stream, and readers compare against it to pick the format. Any change
	 * to the written fields needs a new value, or older streams will be misread.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2538346186404157511L;
	/**
	 * A stream tagged with this UID has nothing further to read for this class. readOldVersion
	 * reports success and leaves the fields at their defaults.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = 4425582038125142668L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		// The UID must come before the superclass fields, because readExternal reads it first.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * Reads the externalization version UID from the stream and then the
	 * fields stored for that version.
	 **/

	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException
	{
		GroupUserLink me = this;
		long versionUID = input.readLong();
		// isLocal is false here so the superclass fields are read for the current format.
		me.readVersion(me, input, versionUID, false, false);
	}

	/**
	 * Called to read the specific fields based on criteria given. Both the
	 * current and older externalization formats are supported.
	 * 
	 * @param me
	 *            The object instance to read field values into.
	 * @param input
	 *            The object instance to read from.
	 * @param versionUID
	 *            The externalzation version UID of the values stored.
	 * @param fromStream
	 *            The value used to signify where this method was called from.
	 * @param isLocal
	 *            The value used to signify if this is called within the default
	 *            (local) scope.
	 * @return The value signifying if the values were found and were set.
	 * @throws IOException
	 *             - passed back to called object.
	 * @throws ClassNotFoundException
	 *             - passed back to caller.
	 **/
	protected boolean readVersion(GroupUserLink me, ObjectInput input,
			long versionUID, boolean fromStream, boolean isLocal)
			throws IOException, ClassNotFoundException
	{
		boolean readSuccessful = true;
		if (versionUID == EXTERNALIZATION_VERSION_UID)
		{
			// isLocal is true when the superclass has already read its own older-format fields. In
			// that case nothing more is read here.
			if (!isLocal)
			{
				// Read in attributes for the ObjectToObjectLink class.
				super.readExternal(input);
			}
		}
		else
		{
			readSuccessful = readOldVersion(input, versionUID, fromStream,
					isLocal);
		}
		return readSuccessful;
	}

	private boolean readOldVersion(ObjectInput input, long versionUID,
			boolean fromStream, boolean isLocal) throws IOException,
			ClassNotFoundException
	{

		boolean readSuccessful = true;
		if (versionUID != OLD_FORMAT_VERSION_UID)
		{
			// In local scope, an unknown UID cannot be passed to the superclass, so it is
			// rejected.
			if (isLocal)
			{
				throw new InvalidClassException(CLASSNAME,
						"Local class not compatible: stream classdesc externalizationVersionUID=" + versionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}
			else
			{
				// Let the superclass read its fields for this version
				readSuccessful = super.readVersion(this, input, versionUID,
						false, false);
				// Any other UID is handed to the superclass as its own version. Afterwards this
				// class's own UID follows in the stream, except when the UID equals the literal
				// checked here or the read comes from the stream path.
				if (readSuccessful && !fromStream && (versionUID != 9126817289074372689L))
				{
					// Then read the version of this class that follows
					this.readVersion(this, input, input.readLong(), false, true);
				}
			}

		}
		return readSuccessful;
	}

	@Override
	public void writeExternal(PersistentStoreIfc pstore) throws SQLException,
			DatastoreException
	{
		super.writeExternal(pstore);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc pstore) throws SQLException,
			DatastoreException
	{
		super.readExternal(pstore);
	}

	/***************************************************************************
	 * all the property methods
	 ***************************************************************************/

	/**
	 * Gets the group of this GroupUserLink object.
	 * 
	 * @return wt.org.WTGroup
	 **/
	public WTGroup getGroup()
	{
		// Role A always holds the group and role B the member, so these casts depend on setGroup
		// and setMember being the only setters.
		return ((WTGroup) getRoleAObject());
	}

	/**
	 * Sets the group of this GroupUserLink object.
	 * 
	 * @param group
	 *            The WTGroup to set as the group.
	 * @throws WTPropertyVetoException
	 **/
	public void setGroup(WTGroup group) throws WTPropertyVetoException
	{
		setRoleAObject(group);
	}

	/**
	 * Gets the user of this GroupUserLink object.
	 * 
	 * @return The WTUser.
	 **/
	public WTUser getMember()
	{
		return ((WTUser) getRoleBObject());
	}

	/**
	 * Sets the member of this GroupUserLink object.
	 * 
	 * @param member
	 *            The WTUser to set as member.
	 * @throws WTPropertyVetoException
	 **/
	public void setMember(WTUser member) throws WTPropertyVetoException
	{
		setRoleBObject(member);
	}

	/**
	 * Creates a GroupUserLink object.
	 * 
	 * @param group
	 *            The WTGroup where the member is associated to.
	 * @param member
	 *            The WTUser to create the relation with a group.
	 * @return GroupUserLink
	 * @throws WTException
	 **/
	public static GroupUserLink newGroupUserLink(WTGroup group, WTUser member)
			throws WTException
	{
		GroupUserLink newGroupUserLink = new GroupUserLink();
		// The group becomes role A and the member role B, which is the pairing getGroup and
		// getMember rely on.
		newGroupUserLink.initialize(group, member);
		return newGroupUserLink;
	}

} // end of class GroupUserLink
