/*
 * Base of a foreign-key link that joins a RoleActorRoleMap, held as role A, to a
 * WTActorRoleHolder2, held as role B. Typed accessors cast the generic role objects to these
 * types. Externalization adds no fields of its own: writing puts EXTERNALIZATION_VERSION_UID
 * before the superclass data, and readExternal reads that number back and passes it to
 * readVersion. A matching version reads the superclass state, and any other version goes to
 * readOldVersion. Database storage passes straight through to ForeignKeyLink.
 */
package wt.team;

import java.io.Externalizable;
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
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _RoleActorRoleLink extends ForeignKeyLink implements Externalizable
{
	static final long serialVersionUID = 1L;
	static final String RESOURCE = "wt.team.teamResource";
	static final String CLASSNAME = RoleActorRoleLink.class.getName();
	public static final String ROLE_ACTOR_ROLE_MAP_ROLE = "theRoleActorRoleMap";
	public static final String WTACTOR_ROLE_HOLDER2_ROLE = "theWTActorRoleHolder2";
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
	
	// quick access methods
	public RoleActorRoleMap getRoleActorRoleMap() {
		// The cast throws ClassCastException if role A holds an object of some other type.
		return (RoleActorRoleMap) this.getRoleAObject();
	}

	public void setRoleActorRoleMap(RoleActorRoleMap roleAObject) throws WTPropertyVetoException {
		this.setRoleAObject(roleAObject);
	}

	public WTActorRoleHolder2 getWTActorRoleHolder2() {
		return (WTActorRoleHolder2) this.getRoleBObject();
	}

	public void setWTActorRoleHolder2(WTActorRoleHolder2 roleBObject) throws WTPropertyVetoException {
		this.setRoleBObject(roleBObject);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * If introspection fails, the text after the last dot of the class name is returned, for
	 * example RoleActorRoleLink.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		// The version number must come first because readExternal reads it before any other data.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_RoleActorRoleLink(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((RoleActorRoleLink)this, input, version, false, false);
	}

	protected void super_readExternal_RoleActorRoleLink(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException{
		super.writeExternal(store);
	}

	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException{
		super.readExternal(retrieve);
	}

	boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean inherited) throws IOException, ClassNotFoundException {
		// An inheriting caller passes true when it has already read the superclass state, so that
		// state is not read twice.
		if (!inherited) {
			super.readExternal(input);
		}

		return true;
	}

	protected boolean readVersion(RoleActorRoleLink obj, ObjectInput input, long version, boolean inherited, boolean readPdsInput) throws IOException, ClassNotFoundException {

		boolean result = true;

		if (version == EXTERNALIZATION_VERSION_UID) {
			// readPdsInput is passed as the inherited flag, so for PDS input the superclass state
			// is not read again here.
			result = readVersion2454203546147727912L(input, version, readPdsInput);
		} else {
			result = readOldVersion(input, version, inherited, readPdsInput);
			// After an older version is read from PDS input, a rewrite of the stored blob in the
			// current layout is requested.
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return result;
	}
	protected boolean super_readVersion_RoleActorRoleLink(_RoleActorRoleLink obj, ObjectInput input, long version, boolean inherited, boolean readPdsInput) throws IOException, ClassNotFoundException {
		return super.readVersion(obj, input, version, inherited, readPdsInput);
	}
	/**
	 * Default for versions other than the current one. It rejects the stream with an
	 * InvalidClassException that gives both version numbers, and a subclass in this package may
	 * override it to read older layouts.
	 */
	boolean readOldVersion(ObjectInput input, long version, boolean inherited, boolean readPdsInput) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
