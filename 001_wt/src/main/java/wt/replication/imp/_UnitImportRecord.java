/*
 * Base class that gives UnitImportRecord its class name, display type and externalization. Java
 * serialization writes a version UID ahead of the superclass state. On read, a matching UID hands
 * off to the superclass reader, while any other UID goes to readOldVersion, which throws
 * InvalidClassException. The persistent-store read and write pass straight through to
 * UnitOperationRecord, and the class adds no instance fields of its own.
 */
package wt.replication.imp;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.replication.unit.UnitOperationRecord;
import wt.util.WTStringUtilities;

public abstract class _UnitImportRecord extends UnitOperationRecord implements Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.replication.imp.impResource";
	/**
	 * This names the concrete UnitImportRecord, so introspection and the conceptual class name
	 * refer to it rather than to this abstract base.
	 */
	static final String CLASSNAME = UnitImportRecord.class.getName();

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	@Override
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	@Override
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			// If introspection fails, the type falls back to the text after the last '.', giving
			// "UnitImportRecord".
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}
	public static final long EXTERNALIZATION_VERSION_UID = -1478797847709594882L;

	/**
	 * Writes the externalization version UID followed by the superclass state.
	 **/
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The UID goes first so readExternal can choose a reader before any superclass state is
		// consumed.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * The super_ helpers let subclasses reach UnitOperationRecord's implementations past the
	 * overrides in this class.
	 */
	protected void super_writeExternal_UnitImportRecord(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// The cast requires the runtime object to be a UnitImportRecord. With both flags false, a
		// matching UID reads the superclass state.
		readVersion((UnitImportRecord) this, input, version, false, false);
	}

	protected void super_readExternal_UnitImportRecord(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	@Override
	public void writeExternal(PersistentStoreIfc input) throws SQLException, DatastoreException {
		super.writeExternal(input);
	}

	@Override
 	public void readExternal(PersistentRetrieveIfc input)
			throws SQLException, DatastoreException {
		super.readExternal(input);
	}
	

	/**
	 * When calledFromOldVersion is true the superclass read is skipped, for callers that already
	 * consumed it. True reports that the base state was handled.
	 */
	boolean readVersion_1478797847709594882L(ObjectInput input, long version, boolean calledFromOldVersion)
			throws IOException, ClassNotFoundException {
		if (!calledFromOldVersion) {
			super.readExternal(input);
		}
		return true;
	}
	
	protected  boolean readVersion(UnitImportRecord thisObject,ObjectInput input, long version,
				boolean calledFromOldVersion, boolean notOverridable)
				throws IOException, ClassNotFoundException {
			boolean baseExternalized = true;
			// For the current UID, notOverridable is passed on as calledFromOldVersion. Any other
			// UID falls through to readOldVersion.
			if (version == EXTERNALIZATION_VERSION_UID) {
				return readVersion_1478797847709594882L(input, version, notOverridable);
			}
			if (version == EXTERNALIZATION_VERSION_UID) {
				return (thisObject.readVersion_1478797847709594882L(input, version, notOverridable));
			}
			baseExternalized = readOldVersion(input, version, calledFromOldVersion, notOverridable);
			// This is reached only if an override of readOldVersion returns instead of throwing. A
			// stream read from PDS then requests that the evolved blobbed object be rewritten.
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return baseExternalized;
		}

	protected boolean super_readVersion_UnitImportRecord(_UnitImportRecord thisObject, ObjectInput input,
			long version, boolean calledFromOldVersion, boolean notOverridable)
			throws IOException, ClassNotFoundException {
		return super.readVersion(thisObject, input, version, calledFromOldVersion, notOverridable);
	}

	boolean readOldVersion(ObjectInput input, long version, boolean calledFromOldVersion, boolean callIsForOldVersion)
			throws IOException, ClassNotFoundException {
		// A stream carrying UID 5 gives the message "...stream classdesc
		// externalizationVersionUID=5 local class externalizationVersionUID=-1478797847709594882".
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

 
}
