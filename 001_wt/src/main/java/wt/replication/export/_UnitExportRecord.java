/*
 * Adds versioned Java externalization to UnitOperationRecord on behalf of UnitExportRecord.
 * writeExternal writes EXTERNALIZATION_VERSION_UID as a long and then the superclass state.
 * readExternal reads that long first and passes it to readVersion. A matching version reads the
 * superclass state, and any other version goes to readOldVersion, which throws
 * InvalidClassException. The persistent-store read and write pass straight through to the
 * superclass.
 */
package wt.replication.export;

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

public abstract class _UnitExportRecord extends UnitOperationRecord implements
		Externalizable {
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.replication.export.exportResource";

	/**
	 * CLASSNAME names the concrete UnitExportRecord, so introspection and getType describe that
	 * class and not this abstract one.
	 */
	static final String CLASSNAME = UnitExportRecord.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = -1478797847709594882L;

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * If introspection fails, the simple class name after the last dot is returned, for example
	 * "UnitExportRecord".
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
		}
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		// The version long must come before the superclass state, because readExternal reads it
		// first to choose how to parse the rest.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_UnitExportRecord(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((UnitExportRecord)this, input, version, false, false);
	}

	protected void super_readExternal_UnitExportRecord(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);
	}

	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		super.readExternal(retrieve);
	}

	/**
	 * superDone lets a caller that has already read the superclass state skip reading it again;
	 * the method returns true to report the record as read.
	 */
	boolean readVersion_1478797847709594882L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone) {
			super.readExternal(input);
		}
		return true;
	}

	protected boolean readVersion(UnitExportRecord record, ObjectInput input, long version, boolean inherited, boolean superDone) throws IOException, ClassNotFoundException {
		boolean flag = true;
		if (version == -1478797847709594882L) {
			return readVersion_1478797847709594882L(input, version, superDone);
		}
		if (version == -1478797847709594882L) {
			return ((UnitExportRecord)this).readVersion_1478797847709594882L(input, version, superDone);
		}
		// Any version other than EXTERNALIZATION_VERSION_UID ends up here, and in this class
		// readOldVersion always throws.
		flag = readOldVersion(input, version, inherited, superDone);
		// For a datastore blob stream, a rewrite is requested so the evolved object gets stored in
		// the current format.
		if ((input instanceof PDSObjectInput)) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return flag;
	}

	protected boolean super_readVersion_UnitExportRecord(_UnitExportRecord record, ObjectInput input, long version, boolean inherited, boolean superDone) throws IOException, ClassNotFoundException {
		return super.readVersion(record, input, version, inherited, superDone);
	}

	boolean readOldVersion(ObjectInput input, long version, boolean inherited, boolean superDone)
			throws IOException, ClassNotFoundException {
		// The message gives both UIDs; for example, a stream written with version 5 reports 5
		// against the local EXTERNALIZATION_VERSION_UID.
		throw new InvalidClassException(CLASSNAME,
				new StringBuilder()
						.append("Local class not compatible: stream classdesc externalizationVersionUID=")
						.append(version).append(" local class externalizationVersionUID=")
						.append(EXTERNALIZATION_VERSION_UID).toString());
	}
}
