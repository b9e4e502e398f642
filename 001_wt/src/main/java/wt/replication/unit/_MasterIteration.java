/*
 * Base for a foreign-key link whose role B holds a WTUnit iteration and whose role A holds the
 * master. Stream externalization writes a version marker long before the superclass data. Reading
 * consumes that long and dispatches through readVersion, which accepts only the current marker and
 * otherwise calls readOldVersion, which throws InvalidClassException. The datastore store and
 * retrieve methods only delegate to the superclass, so this class adds no stored fields of its
 * own.
 */
package wt.replication.unit;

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

public abstract class _MasterIteration extends ForeignKeyLink implements Externalizable
{
	  static final long serialVersionUID = 1L;
	  static final String RESOURCE = "wt.replication.unit.unitResource";
	  static final String CLASSNAME = MasterIteration.class.getName();
	  
	  public static final String MASTER_ROLE = "master";

	  public static final String ITERATION_ROLE = "iteration";

	  /**
	   * Assigns the iteration to role B of the link; the role name for this end is ITERATION_ROLE.
	   */
	  protected void setIteration(WTUnit theIteration) throws WTPropertyVetoException {
		setRoleBObject(theIteration);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo()
	    throws WTIntrospectionException
	  {
	    return WTIntrospector.getClassInfo(getConceptualClassname());
	  }

	/**
	 * When introspection fails, returns the segment after the last dot of the class name, e.g.
	 * wt.replication.unit.MasterIteration gives MasterIteration.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException wtException) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}

	}

	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public void writeExternal(ObjectOutput output) throws IOException {
		// The marker must come before the superclass data because readExternal reads it first to
		// choose the format.
		output.writeLong(2454203546147727912L);
		super.writeExternal(output);
	}

	protected void super_writeExternal_MasterIteration(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// The cast requires the runtime object to be a MasterIteration; calledFromRedefined is
		// false so the superclass state gets read.
		readVersion((MasterIteration)this, input, version, false, false);
	}

	protected void super_readExternal_MasterIteration( ObjectInput input)
			throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc store)
			throws SQLException, DatastoreException {
		super.writeExternal(store);
	}

	public void readExternal(PersistentRetrieveIfc retrieve)
			throws SQLException, DatastoreException {
		super.readExternal(retrieve);
	}

	boolean readVersion2454203546147727912L(ObjectInput input, long cnt, boolean calledFromRedefined) throws IOException, ClassNotFoundException {
		// Only skipped when a redefining caller has already consumed the superclass state.
		if (!calledFromRedefined) {
			super.readExternal(input);
		}
		return true;
	}

	protected boolean readVersion(MasterIteration redefiningObj, ObjectInput input, long cnt,
			boolean calledFromRedefined, boolean manyToMany)
			throws IOException, ClassNotFoundException {
		boolean result = false;

		if (cnt == 2454203546147727912L) {
			result = readVersion2454203546147727912L(input, cnt, calledFromRedefined);
		} else {
			// Any other marker goes to readOldVersion, which in this class throws
			// InvalidClassException naming both the stream value and the local value.
			result = readOldVersion(input, cnt, calledFromRedefined, manyToMany);

			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return result;
	}

	protected boolean super_readVersion_MasterIteration(_MasterIteration redefiningObj, ObjectInput input, long cnt,
			boolean calledFromRedefined, boolean manyToMany)
			throws IOException, ClassNotFoundException {
		return super.readVersion(redefiningObj, input, cnt, calledFromRedefined, manyToMany);
	}

	boolean readOldVersion(ObjectInput input, long cnt, boolean calledFromRedefined, boolean manyToMany)
			throws IOException, ClassNotFoundException {
		// The message reports the marker found in the stream beside the one this class writes.
		throw new InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID=" + cnt
						+ " local class externalizationVersionUID=" + 2454203546147727912L);

	}
}
