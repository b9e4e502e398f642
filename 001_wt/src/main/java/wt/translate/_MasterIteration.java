/*
 * Links a MasterTranslatable, held as role A, to an IteratedTranslatable, held as role B, on top
 * of ForeignKeyLink. Java externalization writes this class's version UID and then the parent
 * state. Reading takes that long first and dispatches through readVersion, which accepts only the
 * matching UID and hands any other to readOldVersion. Database store and retrieve add no fields
 * and simply delegate to ForeignKeyLink. The super_ methods expose the ForeignKeyLink
 * implementations so subclasses can reach them past their own overrides.
 */
package wt.translate;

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

public abstract class _MasterIteration extends ForeignKeyLink implements Externalizable {

	static final long serialVersionUID = 1L;
	static final String RESOURCE = "wt.translate.translateResource";
	static final String CLASSNAME = MasterIteration.class.getName();

	public static final String MASTER_ROLE = "master";

	public static final String ITERATION_ROLE = "iteration";

	/**
	 * Casts role A, so a link holding another type there fails with ClassCastException.
	 */
	public MasterTranslatable getMaster() {
		return (MasterTranslatable) getRoleAObject();
	}

	public void setMaster(MasterTranslatable master) throws WTPropertyVetoException {
		setRoleAObject(master);
	}

	public IteratedTranslatable getIteration() {
		return (IteratedTranslatable) getRoleBObject();
	}

	/**
	 * Protected, so outside code can set the master side but not the iteration side.
	 */
	protected void setIteration(IteratedTranslatable iteration) throws WTPropertyVetoException {
		setRoleBObject(iteration);
	}

	/**
	 * Returns MasterIteration's name rather than this abstract class's, so introspection and
	 * display refer to the concrete type.
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Introspection failure is swallowed and the text after the last dot is used, e.g.
	 * "wt.translate.MasterIteration" gives "MasterIteration".
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
		}
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		// The version long must precede the parent state, because readExternal reads it first to
		// pick a reader.
		output.writeLong(2454203546147727912L);
		super.writeExternal(output);

	}

	/**
	 * Writes only ForeignKeyLink's state, without the version header above.
	 */
	protected void super_writeExternal_MasterIteration(ObjectOutput output) throws IOException {
		super.writeExternal(output);

	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// The cast requires the runtime object to be a MasterIteration; both flags start false, so
		// the parent state is still read.
		readVersion((MasterIteration) this, input, version, false, false);
	}

	protected void super_readExternal_MasterIteration(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);

	}

	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);

	}

	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		super.readExternal(retrieve);

	}

	/**
	 * This class adds no fields of its own; superDone true means the caller already read the
	 * parent state, so it is skipped.
	 */
	boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone) {
			super.readExternal(input);
		}

		return true;
	}

	/**
	 * An unknown version is passed to readOldVersion, and only if that returns, while reading from
	 * PDSObjectInput, a rewrite of the stored blob in the current form is requested.
	 */
	protected boolean readVersion(MasterIteration thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException,
		ClassNotFoundException {
		if (version == 2454203546147727912L) {
			return readVersion2454203546147727912L(input, version, superDone);
		}
		boolean success = readOldVersion(input, version, passThrough, superDone);
		if ((input instanceof PDSObjectInput)) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return success;
	}

	protected boolean super_readVersion_MasterIteration(_MasterIteration thisObject, ObjectInput input, long version, boolean passThrough,
		boolean superDone) throws IOException, ClassNotFoundException {
		return super.readVersion(thisObject, input, version, passThrough, superDone);
	}

	/**
	 * Rejects every other version, naming both the stream's UID and the local one.
	 */
	boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
				+ " local class externalizationVersionUID=" + 2454203546147727912L);
	}

	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
}
