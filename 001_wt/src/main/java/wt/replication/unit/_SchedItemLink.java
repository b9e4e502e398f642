/*
 * Base for a foreign-key link joining a ScheduleItem in role A to a UnitOperationRecord in role B,
 * with typed getters and setters over the generic role slots. Stream externalization writes
 * EXTERNALIZATION_VERSION_UID before the superclass data. readExternal reads that long back and
 * hands it to readVersion, which accepts only the same value and otherwise calls readOldVersion,
 * which throws InvalidClassException. The datastore store and retrieve methods only delegate to
 * the superclass, so the link adds no fields beyond its two roles.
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
import wt.scheduler.ScheduleItem;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _SchedItemLink extends ForeignKeyLink implements Externalizable
{
	  static final long serialVersionUID = 1L;

	  static final String RESOURCE = "wt.replication.unit.unitResource";
	  static final String CLASSNAME = SchedItemLink.class.getName();

	  public static final String SCHEDULE_ITEM_ROLE = "theScheduleItem";

	  public static final String UNIT_OPERATION_RECORD_ROLE = "theUnitOperationRecord";

	  public ScheduleItem getScheduleItem()
	  {
	    // The cast throws ClassCastException if role A holds something other than a ScheduleItem.
	    return (ScheduleItem)getRoleAObject();
	  }

	  /**
	   * Unlike setUnitOperationRecord, this setter declares no WTPropertyVetoException.
	   */
	  public void setScheduleItem(ScheduleItem theScheduleItem)
	  {
	    setRoleAObject(theScheduleItem);
	  }

	  public UnitOperationRecord getUnitOperationRecord()
	  {
	    // The cast throws ClassCastException if role B holds something other than a
	    // UnitOperationRecord.
	    return (UnitOperationRecord)getRoleBObject();
	  }

	  public void setUnitOperationRecord(UnitOperationRecord theUnitOperationRecord)
	    throws WTPropertyVetoException
	  {
	    setRoleBObject(theUnitOperationRecord);
	  }

	  public String getConceptualClassname()
	  {
	    return CLASSNAME;
	  }

	  public ClassInfo getClassInfo()
	    throws WTIntrospectionException
	  {
	    return WTIntrospector.getClassInfo(getConceptualClassname());
	  }

	  public String getType()
	  {
	    try
	    {
	      return getClassInfo().getDisplayName();
	    } catch (WTIntrospectionException wtie) {
	    }
	    // Fallback when introspection fails: the text after the last dot, e.g. SchedItemLink.
	    return WTStringUtilities.tail(getConceptualClassname(), '.');
	  }

	  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	  public void writeExternal(ObjectOutput output)
	    throws IOException
	  {
	    // Written first because readExternal reads this long before anything else to choose how to
	    // read the rest.
	    output.writeLong(EXTERNALIZATION_VERSION_UID);

	    super.writeExternal(output);
	  }

	  protected void super_writeExternal_SchedItemLink(ObjectOutput output)
	    throws IOException
	  {
	    super.writeExternal(output);
	  }

	  public void readExternal(ObjectInput input)
	    throws IOException, ClassNotFoundException
	  {
	    long version = input.readLong();

	    // The cast requires the runtime object to be a SchedItemLink; calledFromRedefined starts
	    // false so the superclass state is read.
	    readVersion((SchedItemLink)this, input, version, false, false);
	  }

	  protected void super_readExternal_SchedItemLink(ObjectInput input)
	    throws IOException, ClassNotFoundException
	  {
	    super.readExternal(input);
	  }

	  public void writeExternal(PersistentStoreIfc store)
	    throws SQLException, DatastoreException
	  {
	    super.writeExternal(store);
	  }

	  public void readExternal(PersistentRetrieveIfc retrieve)
	    throws SQLException, DatastoreException
	  {
	    super.readExternal(retrieve);
	  }

	  boolean readVersion2454203546147727912L(ObjectInput input, long cnt, boolean calledFromRedefined) throws IOException, ClassNotFoundException
	  {
	    // Skipped only when a redefining caller has already consumed the superclass state.
	    if (!calledFromRedefined) {
	      super.readExternal( input);
	    }
	    return true;
	  }

	  protected boolean readVersion(SchedItemLink redefiningObj, ObjectInput input, long cnt, boolean calledFromRedefined, boolean manyToMany) throws IOException, ClassNotFoundException
	  {
	    boolean result = false;

	    // Only the exact current value is accepted; the version-specific method adds nothing
	    // beyond the superclass read.
	    if (cnt == EXTERNALIZATION_VERSION_UID) {
	      result = readVersion2454203546147727912L( input, cnt, calledFromRedefined);
	    } else {
	      // Any other value reaches readOldVersion, which throws here, so older stream formats are
	      // rejected.
	      result = readOldVersion(input, cnt, calledFromRedefined, manyToMany);

	      if ((input instanceof PDSObjectInput))
	        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	    return result;
	  }

	  protected boolean super_readVersion_SchedItemLink(_SchedItemLink redefiningObj, ObjectInput input, long cnt, boolean calledFromRedefined, boolean manyToMany) throws IOException, ClassNotFoundException
	  {
	    return super.readVersion(redefiningObj, input, cnt, calledFromRedefined, manyToMany);
	  }

	  boolean readOldVersion(ObjectInput input, long cnt, boolean calledFromRedefined, boolean manyToMany) throws IOException, ClassNotFoundException
	  {
	    // The message gives both the stream value and the local constant to show the mismatch.
	    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + cnt + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	  }
}
