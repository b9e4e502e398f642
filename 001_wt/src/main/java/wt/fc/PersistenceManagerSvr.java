package wt.fc;

import java.sql.Timestamp;

import wt.fc.batch.BatchSpec;
import wt.fc.collections.WTCollection;
import wt.pds.AccessControllerProcessor;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * The server-side persistence service: datastore operations without the access checks and
 * events of PersistenceManager.
 */
public interface PersistenceManagerSvr {

   public Persistable store(Persistable obj, Timestamp createStamp, Timestamp modifyStamp) throws WTException;

   public void insert(Persistable obj) throws WTException;

   /** Inserts the object with the given create and modify stamps (null: now). */
   public void insert(Persistable obj, java.sql.Timestamp createStamp, java.sql.Timestamp modifyStamp) throws WTException;

   public void insert(WTCollection objects) throws WTException;

   /**
    * Stores the copies of links that an object copy made: the map takes each original link to its
    * copy, which is inserted.
    */
   public void copyLink(wt.fc.collections.WTValuedMap linkCopies) throws WTException;

   public void update(Persistable obj) throws WTException;

   public void update(Persistable obj, boolean changeModifyStamp) throws WTException;

   public void update(WTCollection objects) throws WTException;

   /** Sets the attribute attrName of the object to value and writes the object, keeping its modify stamp. */
   public void update(Persistable obj, String attrName, Object value) throws WTException;

   public void update(WTCollection objects, boolean changeModifyStamp) throws WTException;

   public void remove(Persistable obj) throws WTException;

   public void remove(WTCollection objects) throws WTException;

   public Persistable restore(Persistable obj) throws WTException;

   public Persistable restore(ObjectIdentifier oid) throws WTException;

   /** Locks the object's row for the transaction. */
   public Persistable lock(Persistable obj) throws WTException;

   /**
    * @param changeModifyStamp also set the modify stamp of the row
    */
   public Persistable lock(Persistable obj, boolean changeModifyStamp) throws WTException;

   /** Tries to lock the row up to retries times, sleeping sleepSeconds between tries. */
   public Persistable lock(Persistable obj, int retries, int sleepSeconds) throws WTException;

   /** Locks the table of the class, for the transaction. */
   public void lock(Class theClass) throws WTException;

   public void lock(String classname) throws WTException;

   /**
    * @param onlyOtherSide true for the objects in the role, false for the links
    */
   public QueryResult expand(Persistable obj, String role, QuerySpec criteria, boolean onlyOtherSide) throws WTException;

   /**
    * The objects linked to the given one by links of the class, in the role (onlyOtherSide), or
    * the links; without access checks.
    */
   public QueryResult expand(Persistable obj, String role, Class linkClass, boolean onlyOtherSide) throws WTException;

   public QueryResult query(StatementSpec spec) throws WTException;

   /** The links of the class between the two objects, obj1 playing the role obj1Role; without access checks. */
   public QueryResult query(Class linkClass, Persistable obj1, String obj1Role, Persistable obj2) throws WTException;

   public QueryResult query(StatementSpec spec, AccessControllerProcessor acProcessor) throws WTException;

   /** Gives the rows the query selects, without access checks, to the processor; returns it. */
   public ResultProcessor query(StatementSpec spec, ResultProcessor processor) throws WTException;

   public int execute(BatchSpec spec) throws WTException;
}
