package wt.fc;

import wt.fc.collections.WTCollection;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * The client-side persistence service: stores, modifies, deletes, refreshes and finds
 * persistent objects.
 */
public interface PersistenceManager {

   /** Stores a new object or modifies a stored one. */
   public Persistable save(Persistable obj) throws WTException;

   /**
    * Collection form of save: each member is stored or modified as save(Persistable) would do it.
    */
   public WTCollection save(WTCollection objects) throws WTException;

   public Persistable store(Persistable obj) throws WTException;

   public WTCollection store(WTCollection objects) throws WTException;

   public Persistable modify(Persistable obj) throws WTException;

   public WTCollection modify(WTCollection objects) throws WTException;

   public Persistable delete(Persistable obj) throws WTException;

   /**
    * Checks that the object may be modified (the PREPARE_FOR_MODIFICATION listeners veto it
    * otherwise) before the caller changes it; returns it.
    */
   public Persistable prepareForModification(Persistable obj) throws WTException;

   /**
    * Call before changing the objects, so that a veto comes before any change is made.
    */
   public WTCollection prepareForModification(WTCollection objects) throws WTException;

   public void delete(WTCollection objects) throws WTException;

   public Persistable refresh(Persistable obj) throws WTException;

   /**
    * Needs only the identifier, not a copy of the object.
    */
   public Persistable refresh(ObjectIdentifier oid) throws WTException;

   /**
    * @param fullRefresh fetch the object even if the one given is up to date
    * @param inPlace copy the stored state into the object given, instead of returning a new one
    */
   public Persistable refresh(Persistable obj, boolean fullRefresh, boolean inPlace) throws WTException;

   /** The stored state of the object, as a new object. */
   public Persistable refresh(Persistable obj, boolean fullRefresh) throws WTException;

   /** Locks the object's row for the transaction and returns the object as now stored. */
   public Persistable lockAndRefresh(Persistable obj) throws WTException;

   /**
    * The objects linked to the given one by links of the class, in the given role; same as
    * navigate(obj, role, linkClass, true).
    */
   public QueryResult navigate(Persistable obj, String role, Class linkClass) throws WTException;

   /**
    * @param onlyOtherSide true for the objects in the role, false for the links
    */
   public QueryResult navigate(Persistable obj, String role, Class linkClass, boolean onlyOtherSide) throws WTException;

   /** The objects in the role, of the links the query spec (link class and criteria) selects. */
   public QueryResult navigate(Persistable obj, String role, QuerySpec criteria) throws WTException;

   /** The links of obj that match the criteria (on the link class), or their objects in the role when onlyOtherSide. */
   public QueryResult navigate(Persistable obj, String role, QuerySpec criteria, boolean onlyOtherSide) throws WTException;

   /**
    * The links of the class between the two objects, obj1 playing the role obj1Role.
    */
   public QueryResult find(Class linkClass, ObjectIdentifier obj1, String obj1Role, ObjectIdentifier obj2) throws WTException;

   /** As above, for the two objects. */
   public QueryResult find(Class linkClass, Persistable obj1, String obj1Role, Persistable obj2) throws WTException;

   /**
    * Each row is either one object or an Object[] of several, and openPagingSession copes with
    * both.
    */
   public QueryResult find(StatementSpec spec) throws WTException;

   /**
    * Reads the objects that the named reference attributes (such as "creator") of the result's
    * objects refer to, so that they can be displayed; a row of several objects has each of them
    * done. Attributes that are not references are left as read.
    */
   public void inflate(QueryResult result, java.util.Vector attributes) throws WTException;

   /** The next value of the datastore sequence that the class (a DatastoreSequence) names. */
   public String getNextSequence(Class sequenceClass) throws WTException;

   /**
    * Gives the rows the query selects to the processor (a WT collection or map takes them as
    * members or entries), and returns it.
    */
   public ResultProcessor find(StatementSpec spec, ResultProcessor processor) throws WTException;
}
