/*
 * Base class of a link that joins a ScheduleItem (role A) to a ScheduleHistory entry (role B),
 * with typed getters and setters over the generic role slots. When externalized, it writes a
 * version long ahead of the ForeignKeyLink state. On reading, readExternal takes that long and
 * readVersion dispatches on it: the current value reads the superclass state, and any other value
 * goes to readOldVersion, which throws InvalidClassException here. Database store and retrieve
 * delegate directly to the superclass.
 */
package wt.scheduler;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

public abstract class _ScheduleItemHistory extends ForeignKeyLink  implements Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.scheduler.schedulerResource";
	static final String CLASSNAME = ScheduleItemHistory.class.getName();

	public static final String SCHEDULE_ITEM_ROLE = "theScheduleItem";

	public static final String HISTORY_ROLE = "history";

public ScheduleItem getScheduleItem()
{
   // Throws ClassCastException if role A holds an object that is not a ScheduleItem.
   return (ScheduleItem)getRoleAObject();
}
public void setScheduleItem( ScheduleItem aScheduleItem ) throws wt.util.WTPropertyVetoException
{
   setRoleAObject( aScheduleItem );
}
public ScheduleHistory getHistory()
{
   // Throws ClassCastException if role B holds an object that is not a ScheduleHistory.
   return (ScheduleHistory)getRoleBObject();
}
public void setHistory( ScheduleHistory aScheduleHistory ) throws wt.util.WTPropertyVetoException
{
   setRoleBObject( aScheduleHistory );
}
public String getConceptualClassname(){
	return CLASSNAME;
}

/**
 * Looks up introspection data by CLASSNAME, the concrete ScheduleItemHistory name, rather than by
 * this abstract type.
 */
public ClassInfo getClassInfo()  throws WTIntrospectionException
{
	return WTIntrospector.getClassInfo(getConceptualClassname());
}
/**
 * If introspection throws, falls back to the last segment after the final dot, so
 * "wt.scheduler.ScheduleItemHistory" gives "ScheduleItemHistory".
 */
public String getType() {
	try{
		ClassInfo classInfo = getClassInfo();
		return classInfo.getDisplayName();
	} catch(WTIntrospectionException e){}
	return WTStringUtilities.tail(getConceptualClassname(), '.');
}

/**
 * This value is written by writeExternal and checked by readVersion; altering it makes every
 * stream written earlier fall through to readOldVersion.
 */
public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

   public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// This write must come before the superclass state, matching the first readLong in
		// readExternal.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
      super.writeExternal(output) ;
   }

   protected void super_writeExternal_ScheduleItemHistory(java.io.ObjectOutput output) throws java.io.IOException {
      super.writeExternal(output);
   }


   @SuppressWarnings("unchecked")
   public void readExternal(java.io.ObjectInput input) throws java.io.IOException , ClassNotFoundException {
      long classVersion  = input.readLong();
	  // With passThrough and isSuper both false, the version reader also reads the ForeignKeyLink
	  // state itself.
	  readVersion((ScheduleItemHistory)this,input,classVersion,false,false);
   }

   protected void super_readExternal_ScheduleItemHistory(java.io.ObjectInput input) throws java.io.IOException , ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc store) throws java.sql.SQLException, DatastoreException
   {
      super.writeExternal(store);
   }

   public void readExternal(PersistentRetrieveIfc retrieve) throws java.sql.SQLException, DatastoreException
   {
      super.readExternal(retrieve);
   }

	@SuppressWarnings("unused")
	boolean readVersion2454203546147727912L(ObjectInput input, long classVersion, boolean isSuper) 
	throws IOException , ClassNotFoundException {
	// When isSuper is true, a caller has already read the superclass state, so it is not read
	// twice.
	if (!isSuper) super.readExternal(input);
		return true;
	}

	@SuppressWarnings("unused")
	protected boolean readVersion(ScheduleItemHistory persistable, ObjectInput input, long classVersion, boolean passThrough, boolean isSuper) throws IOException , ClassNotFoundException {
		// Any value other than the current constant, older or newer, goes to readOldVersion.
		if (classVersion ==2454203546147727912L) {
			return readVersion2454203546147727912L(  input, classVersion, isSuper);
		} else {
			boolean result = readOldVersion(input, classVersion, passThrough, isSuper);
		    // The rewrite is requested only when reading from datastore input, so the evolved blob
		    // is written back in the current form; this point is reached only if readOldVersion
		    // returns normally.
		    if(input instanceof PDSObjectInput){
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		    }
			return result;
		}
	}

	protected boolean super_readVersion_ScheduleItemHistory(_ScheduleItemHistory persistable, ObjectInput input, long classVersion, boolean passThrough, boolean isSuper) throws IOException , ClassNotFoundException {
		  return super.readVersion((ForeignKeyLink)persistable, input, classVersion, passThrough, isSuper);
	}


	boolean readOldVersion(ObjectInput input, long classVersion, boolean passThrough, boolean isSuper) throws IOException , ClassNotFoundException {
		// Reports the stream's version next to the local constant, for example 3 against the value
		// above, and aborts deserialization.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" +classVersion+" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
