/*
 * Stores per-queue execution statistics (a name plus six nullable Long values) as a persistent
 * item and converts them to and from two forms: a Java object stream and a datastore row addressed
 * by the column-name constants. A stream write puts EXTERNALIZATION_VERSION_UID first, then the
 * Item superclass state, then the fields in a fixed order. readExternal reads that long back and
 * passes it to readVersion, which accepts only the current UID. Any other UID goes to
 * readOldVersion, which throws. The datastore pair writes and reads each field by its column name
 * through PersistentStoreIfc and PersistentRetrieveIfc.
 */
package wt.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

public abstract class _WtQueueStats
	extends Item  implements Externalizable
{

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.queue.queueResource";
   static final String CLASSNAME = wt.queue.WtQueueStats.class.getName();

   public static final String NAME = "name";
   static int NAME_UPPER_LIMIT = -1;

   String name;
   
    public String getName(){
       return name;
    }

    public void setName (String name){
       this.name = name;
    }

   public static final String TOTAL_ENTRIES_EXECUTED = "totalEntriesExecuted";

   Long totalEntriesExecuted;

    public Long getTotalEntriesExecuted(){
       return totalEntriesExecuted;
    }

    public void setTotalEntriesExecuted (Long totalEntriesExecuted){
       this.totalEntriesExecuted = totalEntriesExecuted;
    }

   public static final String TOTAL_EXECUTION_TIME = "totalExecutionTime";

   Long totalExecutionTime;

    public Long getTotalExecutionTime(){
       return totalExecutionTime;
    }

    public void setTotalExecutionTime (Long totalExecutionTime){
       this.totalExecutionTime = totalExecutionTime;
    }

   public static final String TOTAL_QEXECUTION_TIME = "totalQExecutionTime";

   Long totalQExecutionTime;

    public Long getTotalQExecutionTime(){
       return totalQExecutionTime;
    }

    public void setTotalQExecutionTime (Long totalQExecutionTime){
       this.totalQExecutionTime = totalQExecutionTime;
    }

   public static final String CURRENT_THROUGHPUT = "currentThroughput";

   Long currentThroughput;

    public Long getCurrentThroughput(){
       return currentThroughput;
    }

    public void setCurrentThroughput (Long currentThroughput){
       this.currentThroughput = currentThroughput;
    }

   public static final String MIN_EXECUTION_TIME = "minExecutionTime";

   Long minExecutionTime;

    public Long getMinExecutionTime(){
       return minExecutionTime;
    }

    public void setMinExecutionTime (Long minExecutionTime){
       this.minExecutionTime = minExecutionTime;
    }

   public static final String MAX_EXECUTION_TIME = "maxExecutionTime";

   Long maxExecutionTime;

    public Long getMaxExecutionTime(){
       return maxExecutionTime;
    }

    public void setMaxExecutionTime (Long maxExecutionTime){
       this.maxExecutionTime = maxExecutionTime;
    }

   /**
    * Returns the conceptual classname for this object.
    **/
   public String getConceptualClassname ( ){
      return CLASSNAME;
    }

   /**
    * Returns the class info for this object.
    **/
   public ClassInfo getClassInfo ( ) throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
    }

   /**
    * Returns object's type for Workspaces display.
    **/
   public String getType ( ){
    // If introspection fails, getType falls back to WTStringUtilities.tail of the conceptual class
    // name, split on '.', so a display lookup failure never escapes this method.
    try {
      return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException e) {
      return WTStringUtilities.tail(getConceptualClassname(),'.');
    }
    }

   public void writeExternal (ObjectOutput output)
       throws IOException {
      // The UID goes out before any other bytes so that readExternal can pick the matching reader
      // before it consumes the rest of the stream.
      long version_uid = EXTERNALIZATION_VERSION_UID;
      output.writeLong (version_uid);
      super.writeExternal (output);
      // This order must match readVersion5748194662015153323L exactly: currentThroughput, max,
      // min, name, totalEntriesExecuted, totalExecutionTime, totalQExecutionTime. Adding or
      // reordering a field here without a new UID and reader makes existing streams read into the
      // wrong fields.
      output.writeObject (currentThroughput);
      output.writeObject (maxExecutionTime);
      output.writeObject (minExecutionTime);
      output.writeObject (name);
      output.writeObject (totalEntriesExecuted);
      output.writeObject (totalExecutionTime);
      output.writeObject (totalQExecutionTime);
    }

   /**
    * Gives a subclass access to Item's stream writer alone, without this class's UID header or
    * fields.
    */
   protected void super_writeExternal_WtQueueStats (ObjectOutput output)
       throws IOException {
      super.writeExternal (output);
    }

   public void readExternal (ObjectInput input)
       throws IOException, ClassNotFoundException {
      long readVersion = input.readLong();
	 // superFull and readSuper are both false, so the selected reader also reads the Item state
	 // that writeExternal wrote right after the UID.
	 readVersion((wt.queue.WtQueueStats)this, input,readVersion, false, false);
    }

   protected void super_readExternal_WtQueueStats (ObjectInput input)
       throws IOException, ClassNotFoundException {
      super.readExternal (input);
    }

   public void writeExternal (PersistentStoreIfc output)
       throws SQLException, DatastoreException {
      // The superclass columns are written first, then one column per field. The Object-typed
      // setters carry null Long values as they are.
      super.writeExternal (output);
      output.setLongObject (CURRENT_THROUGHPUT,currentThroughput );
      output.setLongObject (MAX_EXECUTION_TIME,maxExecutionTime );
      output.setLongObject (MIN_EXECUTION_TIME,minExecutionTime );
      output.setString (NAME,name );
      output.setLongObject (TOTAL_ENTRIES_EXECUTED,totalEntriesExecuted );
      output.setLongObject (TOTAL_EXECUTION_TIME,totalExecutionTime );
      output.setLongObject (TOTAL_QEXECUTION_TIME,totalQExecutionTime );
    }

   public void readExternal (PersistentRetrieveIfc input)
       throws SQLException, DatastoreException {
      super.readExternal (input);
      currentThroughput = (Long)input.getLongObject (CURRENT_THROUGHPUT );
      maxExecutionTime = (Long)input.getLongObject (MAX_EXECUTION_TIME );
      minExecutionTime = (Long)input.getLongObject (MIN_EXECUTION_TIME );
      name = (String)input.getString (NAME );
      totalEntriesExecuted = (Long)input.getLongObject (TOTAL_ENTRIES_EXECUTED );
      totalExecutionTime = (Long)input.getLongObject (TOTAL_EXECUTION_TIME );
      totalQExecutionTime = (Long)input.getLongObject (TOTAL_QEXECUTION_TIME );
    }

	/**
	 * The third argument is readSuper from readVersion. When it is false, Item's state is read
	 * first, because that is where writeExternal placed it, directly after the UID.
	 */
	boolean readVersion5748194662015153323L(ObjectInput input,long readVersion, boolean superFull) throws IOException, ClassNotFoundException{
		if (!superFull) {
			super.readExternal (input);
		}
		currentThroughput = (Long)input.readObject();
		maxExecutionTime = (Long)input.readObject();
		minExecutionTime = (Long)input.readObject();
		name = (String)input.readObject();
		totalEntriesExecuted = (Long)input.readObject();
		totalExecutionTime = (Long)input.readObject();
		totalQExecutionTime = (Long)input.readObject();

		return true;
	}

   protected boolean readVersion (wt.queue.WtQueueStats theWtQueueStats, ObjectInput input,long readVersion, boolean superFull, boolean readSuper)
       throws IOException, ClassNotFoundException {
      // Only the current UID is matched. For example, a stream header of 123 falls through to
      // readOldVersion, which throws InvalidClassException, so the lines below run only if an
      // override of readOldVersion returns instead of throwing.
      if (readVersion == EXTERNALIZATION_VERSION_UID) {
		 return readVersion5748194662015153323L(input,readVersion,readSuper);
      }

	   boolean res = readOldVersion (input, readVersion, superFull, readSuper);
	   // After an older format has been read from a PDSObjectInput, this asks for the stored blob
	   // to be rewritten.
	   if(input instanceof PDSObjectInput) {
		   EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	   }
	   return res;
    }

   /**
    * Lets a subclass reach Item's readVersion directly, bypassing this class's UID dispatch.
    */
   protected boolean super_readVersion_WtQueueStats (_WtQueueStats theWtQueueStats, ObjectInput input,long readVersion, boolean superFull, boolean readSuper)
       throws IOException, ClassNotFoundException {
      return super.readVersion(theWtQueueStats, input, readVersion, superFull, readSuper);
    }

   boolean readOldVersion (ObjectInput input, long readVersion, boolean superFull, boolean readSuper)
       throws IOException, ClassNotFoundException {
	// The message names both UIDs, for example "stream classdesc externalizationVersionUID=123
	// local class externalizationVersionUID=5748194662015153323".
	throw new InvalidClassException(CLASSNAME,
                        "Local class not compatible: " +
                        "stream classdesc externalizationVersionUID=" + readVersion +
                        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

	/**
	 * The number in the reader's method name is the same value, so changing this UID requires a
	 * reader with a matching name and a matching branch in readVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 5748194662015153323L;
}
