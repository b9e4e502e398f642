/*
 * Base for a persistent object that pairs a Role with an ActorRole and holds a reference to a
 * WTActorRoleHolder2. Each setter passes its value through a validate hook before storing it. The
 * two role hooks accept any value, but the holder reference must be non-null, must name a class,
 * and that class must be a WTActorRoleHolder2 type. Stream externalization writes the version
 * number, the superclass data, actorRole, role and the reference in that order. Database storage
 * writes the same three values into named columns, and both readers rebuild the enums from their
 * stored strings.
 */
package wt.team;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.ActorRole;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _RoleActorRoleMap extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1L;
	static final String RESOURCE = "wt.team.teamResource";
	static final String CLASSNAME = RoleActorRoleMap.class.getName();

	// value
	public static final String ROLE = "role";
	Role role;
	public static final String ACTOR_ROLE = "actorRole";
	ActorRole actorRole;

	// reference
	public static final String WTACTOR_ROLE_HOLDER2 = "theWTActorRoleHolder2";

	// value holder
	public static final String WTACTOR_ROLE_HOLDER2_REFERENCE = "theWTActorRoleHolder2Reference";

	// reference holder
	ObjectReference theWTActorRoleHolder2Reference;

	public Role getRole() {
		return (Role) role;
	}

	public void setRole(
			Role role)
			throws wt.util.WTPropertyVetoException {
			roleValidate(role);
		this.role = role;
	}

	void roleValidate(
			Role role)
			throws wt.util.WTPropertyVetoException {
	}

	public ActorRole getActorRole() {
		return (ActorRole) actorRole;
	}

	public void setActorRole(
			ActorRole actorRole)
			throws wt.util.WTPropertyVetoException {
			actorRoleValidate(actorRole);
		this.actorRole = actorRole;
	}

	void actorRoleValidate(
			ActorRole actorRole)
			throws wt.util.WTPropertyVetoException {
	}

	public WTActorRoleHolder2 getWTActorRoleHolder2() {
	    // The reference is resolved through getObject on each call; the result is null only when
	    // no reference is set.
	    return theWTActorRoleHolder2Reference != null ? (WTActorRoleHolder2)theWTActorRoleHolder2Reference.getObject() : null;
	}

	public ObjectReference getWTActorRoleHolder2Reference() {
		return theWTActorRoleHolder2Reference;
	}

	public void setWTActorRoleHolder2(WTActorRoleHolder2 theWTActorRoleHolder2)
			throws wt.util.WTPropertyVetoException,
			WTException {
		// A null holder becomes a null reference, which the validator then vetoes, so passing null
		// cannot clear this association.
		setWTActorRoleHolder2Reference( theWTActorRoleHolder2 == null?
								(ObjectReference) null : 
								ObjectReference.newObjectReference(theWTActorRoleHolder2) );
	}

	public void setWTActorRoleHolder2Reference(ObjectReference theWTActorRoleHolder2Reference)
		throws wt.util.WTPropertyVetoException {
		theWTActorRoleHolder2ReferenceValidate( theWTActorRoleHolder2Reference );
		this.theWTActorRoleHolder2Reference = theWTActorRoleHolder2Reference;
	}

	void theWTActorRoleHolder2ReferenceValidate(ObjectReference theWTActorRoleHolder2Reference)
		throws wt.util.WTPropertyVetoException {
		// Both veto events carry the current value as both old and new value, so the event itself
		// shows no proposed change.
		if( theWTActorRoleHolder2Reference == null ||
				theWTActorRoleHolder2Reference.getReferencedClass() == null ) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22",
				new Object[]{new PropertyDisplayName( CLASSNAME, WTACTOR_ROLE_HOLDER2_REFERENCE)},
				new PropertyChangeEvent( this, 
					WTACTOR_ROLE_HOLDER2_REFERENCE, this.theWTActorRoleHolder2Reference, this.theWTActorRoleHolder2Reference ) 
			);
		}
		// The null checks repeat those of the first test, so only the type check decides here; a
		// reference to a class outside WTActorRoleHolder2 is vetoed.
		if( theWTActorRoleHolder2Reference != null &&
			theWTActorRoleHolder2Reference.getReferencedClass() != null &&
			!WTActorRoleHolder2.class.isAssignableFrom(theWTActorRoleHolder2Reference.getReferencedClass()) ) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35",
				new Object[]{new PropertyDisplayName( CLASSNAME, WTACTOR_ROLE_HOLDER2_REFERENCE), 
							"ObjectReference"},
				new PropertyChangeEvent( this, 
					WTACTOR_ROLE_HOLDER2_REFERENCE, this.theWTActorRoleHolder2Reference, this.theWTActorRoleHolder2Reference ) 
			);
		}
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}
	/**
	 * Written first by writeExternal and compared in readVersion; a stream that starts with any
	 * other value goes to readOldVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -5752581135652829622L;
	
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// Enum fields are written as their string values, and null stays null, so the reader must
		// take them back in this same order: actorRole, then role, then the reference.
		output.writeObject( actorRole == null?
			null : actorRole.getStringValue());
		output.writeObject( role == null?
			null : role.getStringValue());
		output.writeObject(theWTActorRoleHolder2Reference);
	}

	protected void super_writeExternal_RoleActorRoleMap(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((RoleActorRoleMap)this, input, version, false, false);
	}

	protected void super_readExternal_RoleActorRoleMap(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException{
		super.writeExternal(store);
		// Database columns hold each enum's toString, whereas the stream holds its getStringValue.
		store.setString("actorRole",
				actorRole == null? null : actorRole.toString());
		store.setString("role",
				role == null? null : role.toString());
		store.writeObject( WTACTOR_ROLE_HOLDER2_REFERENCE,
					theWTActorRoleHolder2Reference,
					ObjectReference.class,
					true);
	}

	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		super.readExternal(retrieve);
		String actorRoleValue =
					retrieve.getString("actorRole");
		if( actorRoleValue != null ){
			// The stored string is first resolved against any enum constraint declared for this
			// class's actorRole property, and ActorRole.toActorRole is used only when that lookup
			// returns null.
			actorRole = (ActorRole) ClassInfo.getConstrainedEnum( this.getClass(),
									"actorRole",
									actorRoleValue );
			if( actorRole == null ){
				actorRole =
					ActorRole.toActorRole(actorRoleValue);
			}
		}
		String roleValue =
					retrieve.getString("role");
		if( roleValue != null ){
			// Same two-step lookup as for actorRole, ending with Role.toRole.
			role = (Role) ClassInfo.getConstrainedEnum( this.getClass(),
									"role",
									roleValue );
			if( role == null ){
				role =
					Role.toRole(roleValue);
			}
		}
		// read the reference of theWTActorRoleHolder2
		theWTActorRoleHolder2Reference =
				(ObjectReference) retrieve.readObject(WTACTOR_ROLE_HOLDER2_REFERENCE,
								theWTActorRoleHolder2Reference,
								ObjectReference.class,
								true);
	}

	/**
	 * Reads the fields in the order writeExternal wrote them. Each enum string is first resolved
	 * generically by EnumeratedTypeUtil, and if that rejects it with WTInvalidParameterException,
	 * the type-specific toActorRole or toRole lookup is used.
	 */
	boolean readVersion_5752581135652829622L(ObjectInput input, long version, boolean inherited) throws IOException, ClassNotFoundException {
		if (!inherited) {
			super.readExternal(input);
		}

			String actorRoleValue = (java.lang.String) input.readObject();
			try {
				actorRole = (ActorRole) EnumeratedTypeUtil.toEnumeratedType(actorRoleValue);
			} catch( WTInvalidParameterException e ){
				actorRole = ActorRole.toActorRole(actorRoleValue);
			}
			String roleValue = (java.lang.String) input.readObject();
			try {
				role = (Role) EnumeratedTypeUtil.toEnumeratedType(roleValue);
			} catch( WTInvalidParameterException e ){
				role = Role.toRole(roleValue);
			}
			theWTActorRoleHolder2Reference = (wt.fc.ObjectReference) input.readObject();

		return true;
	}

	protected boolean readVersion(RoleActorRoleMap obj, ObjectInput input, long version, boolean inherited, boolean readPdsInput) throws IOException, ClassNotFoundException {

		boolean result = true;

		// readPdsInput is passed as the inherited flag, so for PDS input the superclass state is
		// not read again here.
		if (version == EXTERNALIZATION_VERSION_UID) {
			result = readVersion_5752581135652829622L(input, version, readPdsInput);
		} else 
		if (version == EXTERNALIZATION_VERSION_UID) {

			result = ((RoleActorRoleMap) this).readVersion_5752581135652829622L(input, version, readPdsInput);
		} else {

			result = readOldVersion(input, version, inherited, readPdsInput);
			// Older versions read from PDS input trigger a request to rewrite the stored blob in
			// the current layout.
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return result;
	}

	/**
	 * Lets a subclass reach the superclass's readVersion directly, past the dispatch defined in
	 * this class.
	 */
	protected boolean super_readVersion_RoleActorRoleMap(_RoleActorRoleMap obj, ObjectInput input, long version, boolean inherited, boolean readPdsInput) throws IOException, ClassNotFoundException {
		return super.readVersion(obj, input, version, inherited, readPdsInput);
	}
	/**
	 * Default for versions other than the current one. It rejects the stream with an
	 * InvalidClassException that gives both numbers, and a subclass in this package may override
	 * it to read older layouts.
	 */
	boolean readOldVersion(ObjectInput input, long version, boolean inherited, boolean readPdsInput) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
