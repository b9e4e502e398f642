/*
 * Binds a parent assembly part, held in role A, to a deleted build reference, held in role B, as a
 * foreign-key link, with typed getters and setters that cast the untyped role objects. Both
 * persistence paths delegate to the link superclass, and the stream path first writes a version
 * long ahead of the inherited fields. On reading, that long picks the decoder: the current value
 * reads the inherited fields, and any other value goes to readOldVersion, which throws. Type
 * metadata and the display name come from introspection keyed on the concrete subclass's class
 * name.
 */
package wt.part.build;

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
import wt.part.WTPart;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract class for Class ParentAssemblyDeletedBuildReference.
 *
 * This is a ForeignKeyLink whose roleA holds the parent assembly WTPart
 * and whose roleB refers to a DeletedBuildReference.
 *
 */
public abstract class _ParentAssemblyDeletedBuildReference extends wt.fc.ForeignKeyLink implements Externalizable {
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.part.build.buildResource";
	/**
	 * Holds the concrete subclass's name, so introspection and error messages refer to
	 * ParentAssemblyDeletedBuildReference, not to this abstract base.
	 */
	static final String CLASSNAME = ParentAssemblyDeletedBuildReference.class.getName();

	/**
	 * The role name of the parent assembly.
	 */
	public static final String PARENT_ASSEMBLY_ROLE = "parentAssembly";

	/**
	 * The role name of the deleted build reference.
	 */
	public static final String DELETED_BUILD_REFERENCE_ROLE = "deletedBuildReference";

	public WTPart getParentAssembly() {
		// The cast throws ClassCastException if role A holds anything other than a WTPart.
		return (WTPart)getRoleAObject();
	}

	public void setParentAssembly (WTPart newParentAssembly) throws WTPropertyVetoException {
		setRoleAObject(newParentAssembly);
	}



	public DeletedBuildReference getDeletedBuildReference() {
		// The cast throws ClassCastException if role B holds anything other than a
		// DeletedBuildReference.
		return (DeletedBuildReference)getRoleBObject();
	}

	public void setDeletedBuildReference (DeletedBuildReference newDeletedBuildReference) throws WTPropertyVetoException {
		setRoleBObject(newDeletedBuildReference);
	}



	public String getConceptualClassname () {
		return CLASSNAME;
	}


	public ClassInfo getClassInfo () throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Prefers the introspected display name; if introspection fails, it falls back to what
	 * WTStringUtilities.tail takes from the class name at the '.' separator, so the exception
	 * never reaches the caller.
	 */
	public String getType() {
		String displayName = null;
		try
		{
			ClassInfo info = getClassInfo();
			displayName = info.getDisplayName();
		}
		catch (WTIntrospectionException e)
		{
			displayName = WTStringUtilities.tail(getConceptualClassname(), '.');
		}
 		return displayName;
	}

	//
	//  Implementation of Externalizable
	//

	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	 * Writes the version marker before the inherited fields, and readExternal reads that long
	 * first; the two orders must match or the superclass would take the marker as its own data.
	 */
	@Override
	public void writeExternal (ObjectOutput output)
		throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		super.writeExternal(output);
	}

	/**
	 * Gives subclasses the link superclass's stream writer directly, without the version marker
	 * written above.
	 */
	protected void super_writeExternal_ParentAssemblyDeletedBuildReference (ObjectOutput output)
		throws IOException {
		super.writeExternal(output);
	}


	@Override
	public void readExternal (ObjectInput input)
		throws IOException, ClassNotFoundException {
			// The cast means only ParentAssemblyDeletedBuildReference instances can be read this
			// way; passing false, false makes the current-version branch read the inherited
			// fields.
			long version = input.readLong();
			readVersion((ParentAssemblyDeletedBuildReference)this, input, version, false, false);
	}

	protected void super_readExternal_ParentAssemblyDeletedBuildReference (ObjectInput input)
		throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}
	//
	//  Implementation of PDS
	//

	public void writeExternal (PersistentStoreIfc output)
		throws SQLException, DatastoreException {
		// Adds no stored columns of its own; the link's persistent state is whatever the
		// superclass writes and reads.
		super.writeExternal(output);

		}

	public void readExternal (PersistentRetrieveIfc input)
		throws SQLException, DatastoreException {
		super.readExternal(input);
		}


	//
	//  Internal Reading Implementation of Externalizable or Persistable
	//

	boolean readVersion2454203546147727912L( ObjectInput input, long thisVersion, boolean useDefault )
		throws IOException, ClassNotFoundException {
		// Returns true whether or not it read; with useDefault true the inherited fields are
		// skipped and keep their current values.
		boolean triedToRead=true;
		if (!useDefault)
			super.readExternal(input);

				return triedToRead;
	}

	protected boolean readVersion (ParentAssemblyDeletedBuildReference thisObject, ObjectInput input, long version, boolean useDefaultVersion, boolean doNotReadFirstVersion)
		throws IOException, ClassNotFoundException {
		// Example: a stream from writeExternal above carries 2454203546147727912, takes this
		// branch and reads the inherited fields, with doNotReadFirstVersion passed on as the skip
		// flag.
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion2454203546147727912L(input,version,doNotReadFirstVersion);
		}

		// Any other version comes here, and readOldVersion as written throws InvalidClassException
		// rather than returning.
		boolean triedToRead = readOldVersion(input,version,useDefaultVersion,doNotReadFirstVersion);
		if (input instanceof PDSObjectInput) {

			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return triedToRead;

	}

	/**
	 * Exposes ForeignKeyLink's version reader so subclasses can chain to it.
	 */
	protected boolean super_readVersion_ParentAssemblyDeletedBuildReference(_ParentAssemblyDeletedBuildReference thisObject, ObjectInput input, long version, boolean useDefaultVersion, boolean doNotReadFirstVersion)
		throws IOException, ClassNotFoundException {
		return super.readVersion((ForeignKeyLink)thisObject, input, version, useDefaultVersion, doNotReadFirstVersion);
	}

	boolean readOldVersion (ObjectInput input, long version, boolean useDefaultVersion, boolean doNotReadFirstVersion)
		throws IOException, ClassNotFoundException {

		{
			// The message carries both UIDs, for example a stream value of 1 against the local
			// 2454203546147727912.
			throw new InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID="
				+version+" local class externalizationVersionUID="
					+EXTERNALIZATION_VERSION_UID);
		}

	}

}
