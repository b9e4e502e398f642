/*
 * Implements both the client persistence interface and the server one on top of the current
 * PersistentObjectManager, reached anew through pom() on each call. Most writes (store, modify,
 * delete, insert, execute) run in a transaction through inTransaction, with the matching events
 * dispatched inside it, so a listener's veto rolls the work back. update dispatches before its
 * transaction, and remove uses none. find and navigate read with the standard access processor,
 * while query, expand and restore read with the no-op processor. Paging specs take the
 * paging-session path first. delete shares a set of deleted objects through the transaction's
 * global map so that nested deletes are not repeated.
 */
package wt.fc;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Iterator;

import org.apache.log4j.Logger;

import com.ptc.core.lwc.server.PersistableAdapter;

import wt.fc.batch.BatchSpec;
import wt.fc.collections.CollectionContainsStaleException;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.pds.AccessControllerProcessor;
import wt.pds.PersistenceCloner;
import wt.pds.StandardACProcessor;
import wt.pds.StatementSpec;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.pom.ObjectIsStaleException;
import wt.pom.PagingSessionCache;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * The standard persistence service. Every operation is handed to the PersistentObjectManager
 * of the current method context, between the PersistenceManagerEvents it dispatches (PRE_STORE
 * and POST_STORE around store, and so on), whose target is the collection of objects.
 */
public class StandardPersistenceManager extends StandardManager implements PersistenceManager, PersistenceManagerSvr, Serializable {

   static final long serialVersionUID = 1;
   private static final String CLASSNAME = StandardPersistenceManager.class.getName();
   private static final String RESOURCE = "wt.fc.fcResource";
   /**
    * DELETED_KEY names the WTHashSet, held in the transaction's global map, of the objects delete
    * has handled in that transaction.
    */
   private static final Logger logger = LogR.getLogger(CLASSNAME);
   /** The transaction's key of the objects deleted in it. */
   private static final String DELETED_KEY = CLASSNAME + ".deleted";

   /** Open paging sessions, keyed by the session's object id. */
   private static final PagingSessionCache pagingSessionCache = new PagingSessionCache();

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public static StandardPersistenceManager newStandardPersistenceManager() throws WTException {
      StandardPersistenceManager instance = new StandardPersistenceManager();
      instance.initialize();
      return instance;
   }

   /** The event types this service dispatches. */
   private static final String[] EVENT_TYPES = { "PRE_STORE", "POST_STORE", "PRE_MODIFY", "POST_MODIFY", "PRE_DELETE", "POST_DELETE",
         "PRE_INSERT", "POST_INSERT", "UPDATE", "PRE_REMOVE", "POST_REMOVE", "PREPARE_FOR_MODIFICATION" };

   public void registerEvents(ManagerService managerService) {
      // One event branch is registered per entry of EVENT_TYPES, each keyed by
      // PersistenceManagerEvent's key for that type.
      for (String type : EVENT_TYPES)
         managerService.addEventBranch(PersistenceManagerEvent.generateEventKey(type), PersistenceManagerEvent.class.getName(), type);
   }

   /** Dispatches the event of the type, its target being the objects, to the listeners (who may veto). */
   private void dispatch(String type, WTCollection objects) throws WTException {
      // Without a manager service, or for an empty collection, nothing is dispatched and the
      // operation goes on without events.
      if (getManagerService() == null || objects.isEmpty())
         return;
      PersistenceManagerEvent event = new PersistenceManagerEvent(type, objects);
      // A veto is thrown out of dispatch; inside inTransaction that rolls back everything done so
      // far in the transaction.
      getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
   }

   /**
    * Wraps one object so the single-object methods share the collection path and its events.
    */
   private static WTCollection single(Persistable obj) {
      WTArrayList list = new WTArrayList(1);
      list.add(obj);
      return list;
   }

   public static PagingSessionCache getPagingSessionCache() {
      return pagingSessionCache;
   }

   private static PersistentObjectManager pom() throws WTException {
      return PersistentObjectManager.getPom();
   }

   public String getNextSequence(Class sequenceClass) throws WTException {
      // The sequence is named by the class's introspected "ObjectName" value.
      return pom().getNextSequence((String) wt.introspection.WTIntrospector.getClassInfo(sequenceClass).getValue("ObjectName"));
   }

   public Persistable save(Persistable obj) throws WTException {
      // Chooses modify for a persistent object and store for a new one; the collection form saves
      // one object at a time, each with its own transaction and events.
      return PersistenceHelper.isPersistent(obj) ? modify(obj) : store(obj);
   }

   public WTCollection save(WTCollection objects) throws WTException {
      for (Iterator i = objects.persistableIterator(); i.hasNext();)
         save((Persistable) i.next());
      return objects;
   }

   public Persistable store(Persistable obj) throws WTException {
      if (logger.isDebugEnabled())
         logger.debug("store " + obj);
      store(single(obj));
      return obj;
   }

   public WTCollection store(WTCollection objects) throws WTException {
      // An empty collection returns at once, with no transaction and no events.
      if (objects.isEmpty())
         return objects;
      // PRE_STORE, the inserts and POST_STORE all run in one transaction, so a veto from either
      // event undoes the inserts.
      inTransaction(() -> {
         dispatch("PRE_STORE", objects);
         // a batch is inserted with the statement of one class
         for (WTCollection same : byClass(objects))
            pom().insert(same, null, null);
         dispatch("POST_STORE", objects);
      });
      return objects;
   }

   /** The objects by class, in the order first met. */
   private static java.util.Collection<WTCollection> byClass(WTCollection objects) throws WTException {
      // Groups by exact runtime class in the order first met; for example [partA, doc1, partB]
      // becomes [[partA, partB], [doc1]], and a subclass forms its own group.
      java.util.Map<Class, WTCollection> byClass = new java.util.LinkedHashMap<Class, WTCollection>();
      for (Iterator i = objects.persistableIterator(); i.hasNext();) {
         Persistable p = (Persistable) i.next();
         byClass.computeIfAbsent(p.getClass(), c -> new WTArrayList()).add(p);
      }
      return byClass.values();
   }

   public Persistable modify(Persistable obj) throws WTException {
      modify(single(obj));
      return obj;
   }

   public WTCollection modify(WTCollection objects) throws WTException {
      // No empty check here: dispatch skips empty collections, but the update is still passed to
      // the object manager.
      inTransaction(() -> {
         dispatch("PRE_MODIFY", objects);
         pom().update(objects, true);
         dispatch("POST_MODIFY", objects);
      });
      return objects;
   }

   public Persistable delete(Persistable obj) throws WTException {
      delete(single(obj));
      return obj;
   }

   /**
    * Deletes the objects in a transaction. An object that the listeners of its own delete have
    * already deleted in the transaction (a master, with its last iteration) is not removed again.
    */
   public void delete(WTCollection objects) throws WTException {
      inTransaction(() -> {
         dispatch("PRE_DELETE", objects);
         // The global map lives as long as the transaction, so a delete nested in a listener and
         // this loop see the same set.
         java.util.Map tx = Transaction.getGlobalMap();
         if (tx.get(DELETED_KEY) == null)
            tx.put(DELETED_KEY, new WTHashSet());
         for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Persistable obj = (Persistable) i.next();
            // add returns false for an object already handled: for example, when deleting a
            // master, a PRE_DELETE listener deletes it in a nested call, which records it; this
            // loop then finds it in the set and skips it.
            if (!((WTHashSet) tx.get(DELETED_KEY)).add(obj))
               continue;
            // Links are removed before the object, so no link row is left pointing at it.
            removeLinks(obj);
            pom().remove(obj);
         }
         dispatch("POST_DELETE", objects);
      });
   }

   /** Removes the stored links (rows of link tables) in which the object plays a role. */
   private static void removeLinks(Persistable obj) throws WTException {
      // A set, so a link met through two roles is removed once.
      WTHashSet links = new WTHashSet();
      for (RoleDescriptor role : WTIntrospector.getClassInfo(obj.getClass()).getOtherSideRoles()) {
         LinkInfo info = role.getLinkInfo();
         // Only concrete link classes stored in link tables count, and only roles whose class (or
         // a subclass) can be stored; other roles are skipped.
         if (!info.isLinkTable() || !info.isConcrete() || !hasConcreteClass(role.getValidClass()))
            continue;
         // Asks for the links themselves (onlyOtherSide false) with the no-op access processor, so
         // they are removed whatever the caller may read; a row may be an array whose first
         // element is the link.
         QueryResult result = pom().expand(obj, role.getName(), info.getBusinessClass(), false, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR);
         while (result.hasMoreElements()) {
            Object row = result.nextElement();
            links.add(row instanceof Object[] ? ((Object[]) row)[0] : row);
         }
      }
      for (Iterator i = links.persistableIterator(); i.hasNext();)
         pom().remove((Persistable) i.next());
   }

   /** Whether objects of the class can be stored: it or a class that extends it is concrete and persistable. */
   private static boolean hasConcreteClass(Class type) throws WTException {
      try {
         // getValidSubClassInfos throws ClassNotConcreteException when neither the class nor any
         // subclass is concrete.
         wt.pds.DatabaseInfoUtilities.getValidSubClassInfos(type);
         return true;
      } catch (wt.pds.ClassNotConcreteException e) {
         return false;
      }
   }

   private interface Work {
      void run() throws WTException;
   }

   /** Runs the work in a transaction (nested in the caller's, if there is one); rolls it back if the work fails. */
   private static void inTransaction(Work work) throws WTException {
      Transaction trx = new Transaction();
      try {
         trx.start();
         work.run();
         trx.commit();
         // Clearing trx marks success; on any exception or error, trx is still set, the finally
         // block rolls back, and the exception goes on to the caller.
         trx = null;
      }
      finally {
         if (trx != null)
            trx.rollback();
      }
   }

   public Persistable refresh(Persistable obj) throws WTException {
      return pom().refresh(obj, false);
   }

   /** @throws ObjectNoLongerExistsException when no object is stored under the identifier */
   public Persistable refresh(ObjectIdentifier oid) throws WTException {
      // query yields null for an identifier with nothing stored, which is turned into
      // ObjectNoLongerExistsException naming the identifier's class and id.
      Persistable obj = pom().query(oid);
      if (obj == null)
         throw new ObjectNoLongerExistsException(null, fcResource.class.getName(), fcResource.OBJECT_NO_LONGER_EXISTS,
               new Object[] { "refresh", oid.getClassname(), Long.toString(oid.getId()) });
      return obj;
   }

   public Persistable prepareForModification(Persistable obj) throws WTException {
      prepareForModification(single(obj));
      return obj;
   }

   public WTCollection prepareForModification(WTCollection objects) throws WTException {
      // Only dispatches the event: no transaction is opened and nothing is written.
      dispatch("PREPARE_FOR_MODIFICATION", objects);
      return objects;
   }

   public Persistable lockAndRefresh(Persistable obj) throws WTException {
      return pom().refresh(obj, true, false);
   }

   public QueryResult navigate(Persistable obj, String role, Class linkClass) throws WTException {
      // navigate defaults to the objects on the other side and checks access with the standard
      // processor, unlike expand.
      return navigate(obj, role, linkClass, true);
   }

   public QueryResult navigate(Persistable obj, String role, Class linkClass, boolean onlyOtherSide) throws WTException {
      return pom().expand(obj, role, linkClass, onlyOtherSide, StandardACProcessor.STANDARD_AC_PROCESSOR);
   }

   public QueryResult navigate(Persistable obj, String role, QuerySpec criteria) throws WTException {
      return navigate(obj, role, criteria, true);
   }

   public QueryResult navigate(Persistable obj, String role, QuerySpec criteria, boolean onlyOtherSide) throws WTException {
      return pom().expand(obj, role, criteria, onlyOtherSide, StandardACProcessor.STANDARD_AC_PROCESSOR);
   }

   public QueryResult expand(Persistable obj, String role, QuerySpec criteria, boolean onlyOtherSide) throws WTException {
      // Always fetches the links without access checks, then maps them to the objects in the role
      // when onlyOtherSide is true.
      QueryResult links = pom().expand(obj, role, criteria, false, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR);
      return onlyOtherSide ? otherSide(links, role) : links;
   }

   public QueryResult expand(Persistable obj, String role, Class linkClass, boolean onlyOtherSide) throws WTException {
      QueryResult links = pom().expand(obj, role, linkClass, false, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR);
      return onlyOtherSide ? otherSide(links, role) : links;
   }

   /** The objects in the role of each link. */
   private static QueryResult otherSide(QueryResult links, String role) throws WTException {
      ObjectVector objects = new ObjectVector();
      while (links.hasMoreElements()) {
         Object row = links.nextElement();
         // A row may be an array whose first element is the link; getObject(role) gives the object
         // playing that role on the link.
         Object link = row instanceof Object[] ? ((Object[]) row)[0] : row;
         objects.addElement(((BinaryLink) link).getObject(role));
      }
      return new QueryResult(objects);
   }

   public Persistable refresh(Persistable obj, boolean fullRefresh) throws WTException {
      return refresh(obj, fullRefresh, false);
   }

   /**
    * Tells whether the objects of a query result must be inflated for the package (such as
    * "wt.team"): always when no display attributes are given, else when one of them names the
    * package or something in it.
    */
   public static boolean requiresInflate(String packageName, java.util.Collection displayAttributes) {
      // For packageName "wt.team": a null list gives true, ["wt.team.TeamTemplate"] gives true,
      // and ["name"] or an empty list gives false.
      if (displayAttributes == null)
         return true;
      for (Object attribute : displayAttributes)
         if (attribute != null && attribute.toString().startsWith(packageName))
            return true;
      return false;
   }

   public void inflate(QueryResult result, java.util.Vector attributes) throws WTException {
      if (result == null || attributes == null || result.getObjectVector() == null)
         return;
      for (java.util.Enumeration rows = result.getObjectVector().elements(); rows.hasMoreElements();) {
         Object row = rows.nextElement();
         // A row may be an array of several elements; each persistable element is inflated, and
         // other values are passed over.
         for (Object element : (row instanceof Object[]) ? (Object[]) row : new Object[] { row })
            if (element instanceof Persistable)
               for (Object attribute : attributes)
                  inflateAttribute((Persistable) element, String.valueOf(attribute));
      }
   }

   /** Reads the object of the reference attribute of the object (its getter), if it is one. */
   private static void inflateAttribute(Persistable obj, String attribute) throws WTException {
      if (attribute.length() == 0)
         return;
      try {
         // The getter name is built from the attribute, for example "teamReference" gives
         // getTeamReference; getMethod finds only public no-argument methods.
         java.lang.reflect.Method getter = obj.getClass().getMethod("get" + Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1));
         Object value = getter.invoke(obj);
         // getObject is called only for its effect of reading the referenced object; its result is
         // dropped.
         if (value instanceof WTReference)
            ((WTReference) value).getObject();
      }
      catch (NoSuchMethodException e) {
         // not an attribute with a getter of this class: nothing to read
      }
      catch (java.lang.reflect.InvocationTargetException e) {
         throw new WTException(e.getTargetException());
      }
      catch (IllegalAccessException e) {
         throw new WTException(e);
      }
   }

   public Persistable refresh(Persistable obj, boolean fullRefresh, boolean inPlace) throws WTException {
      // With inPlace, the stored state is copied into the caller's object, so the caller's
      // references see the new values; otherwise the stored object is returned, which may be a
      // different instance.
      Persistable stored = pom().refresh(obj, false);
      if (!inPlace || stored == null || stored == obj)
         return stored;
      new PersistenceCloner(stored).getClone(obj);
      return obj;
   }

   public QueryResult find(Class linkClass, ObjectIdentifier obj1, String obj1Role, ObjectIdentifier obj2) throws WTException {
      // The link's role A decides which identifier goes to which column; for example, when
      // obj1Role is role A, obj1 is matched against roleAObjectRef and obj2 against
      // roleBObjectRef.
      boolean obj1IsRoleA = WTIntrospector.getLinkInfo(linkClass).isRoleA(obj1Role);
      ObjectIdentifier roleA = obj1IsRoleA ? obj1 : obj2;
      ObjectIdentifier roleB = obj1IsRoleA ? obj2 : obj1;
      QuerySpec qs = new QuerySpec(linkClass);
      qs.appendWhere(new SearchCondition(linkClass, "roleAObjectRef.key.id", SearchCondition.EQUAL, roleA.getId()), new int[] { 0 });
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(linkClass, "roleBObjectRef.key.id", SearchCondition.EQUAL, roleB.getId()), new int[] { 0 });
      // Runs through find, so paging applies and access is checked; query(Class, ...) builds the
      // same query without access checks.
      return find((StatementSpec) qs);
   }

   public QueryResult find(Class linkClass, Persistable obj1, String obj1Role, Persistable obj2) throws WTException {
      return find(linkClass, PersistenceHelper.getObjectIdentifier(obj1), obj1Role, PersistenceHelper.getObjectIdentifier(obj2));
   }

   public QueryResult find(StatementSpec spec) throws WTException {
      QueryResult page = page(spec);
      // Any spec that is not a paging spec is run with the standard access processor.
      return page != null ? page : pom().query(spec, StandardACProcessor.STANDARD_AC_PROCESSOR);
   }

   public ResultProcessor find(StatementSpec spec, ResultProcessor processor) throws WTException {
      pom().query(spec, StandardACProcessor.STANDARD_AC_PROCESSOR, processor);
      return processor;
   }

   public Persistable store(Persistable obj, Timestamp createStamp, Timestamp modifyStamp) throws WTException {
      WTCollection objects = single(obj);
      // Runs with PRE_STORE and POST_STORE, not the insert events, so insert with stamps fires
      // store events while insert of a collection fires insert events.
      inTransaction(() -> {
         dispatch("PRE_STORE", objects);
         pom().insert(obj, createStamp, modifyStamp);
         dispatch("POST_STORE", objects);
      });
      return obj;
   }

   public void insert(Persistable obj) throws WTException {
      insert(single(obj));
   }

   public void insert(Persistable obj, Timestamp createStamp, Timestamp modifyStamp) throws WTException {
      store(obj, createStamp, modifyStamp);
   }

   public void insert(WTCollection objects) throws WTException {
      if (objects.isEmpty())
         return;
      inTransaction(() -> {
         dispatch("PRE_INSERT", objects);
         for (WTCollection same : byClass(objects))
            pom().insert(same, null, null);
         dispatch("POST_INSERT", objects);
      });
   }

   public void copyLink(wt.fc.collections.WTValuedMap linkCopies) throws WTException {
      // Inserts the map's values, the link copies, in one insert with its insert events.
      insert(linkCopies.wtValues());
   }

   public Persistable lock(Persistable obj) throws WTException {
      pom().lock(obj);
      return obj;
   }

   public Persistable lock(Persistable obj, boolean changeModifyStamp) throws WTException {
      pom().lock(obj, changeModifyStamp);
      return obj;
   }

   public Persistable lock(Persistable obj, int retries, int sleepSeconds) throws WTException {
      // For example, with retries 3 and sleepSeconds 2 there are up to three tries, with a
      // 2-second sleep after each of the first two failures, and the third failure is thrown; with
      // retries of 1 or less the first failure is thrown.
      for (int attempt = 1;; attempt++) {
         try {
            pom().lock(obj);
            return obj;
         }
         catch (ObjectNoLongerExistsException e) {
            // A missing object cannot become lockable, so it is rethrown at once without retrying.
            throw e;
         }
         catch (WTException e) {
            if (attempt >= retries)
               throw e;
            logger.debug("lock of " + obj + " failed, retrying", e);
         }
         try {
            Thread.sleep(sleepSeconds * 1000L);
         }
         catch (InterruptedException e) {
            // The thread's interrupt flag is restored before the interruption is wrapped and
            // thrown.
            Thread.currentThread().interrupt();
            throw new WTException(e);
         }
      }
   }

   public void lock(Class theClass) throws WTException {
      pom().lock(theClass, false);
   }

   public void lock(String classname) throws WTException {
      pom().lock(classname, false);
   }

   public void update(Persistable obj) throws WTException {
      update(obj, true);
   }

   public void update(Persistable obj, boolean changeModifyStamp) throws WTException {
      update(single(obj), changeModifyStamp);
   }

   public void update(WTCollection objects) throws WTException {
      update(objects, true);
   }

   public void update(Persistable obj, String attrName, Object value) throws WTException {
      // The adapter sets the attribute on the object and apply writes it in; the object is then
      // updated without changing its modify stamp.
      PersistableAdapter adapter = new PersistableAdapter(obj, null, null, null);
      adapter.set(attrName, value);
      adapter.apply();
      update(single(obj), false);
   }

   /**
    * @throws CollectionContainsStaleException if an object was changed in the datastore since
    * it was read
    */
   public void update(WTCollection objects, boolean changeModifyStamp) throws WTException {
      if (objects.isEmpty())
         return;
      // UPDATE is dispatched before the transaction begins, so a veto stops the update before
      // anything is written.
      dispatch("UPDATE", objects);
      try {
         inTransaction(() -> pom().update(objects, changeModifyStamp));
      }
      catch (ObjectIsStaleException e) {
         // A stale object in the datastore is reported as a stale collection.
         throw new CollectionContainsStaleException(e, RESOURCE, fcResource.COLLECTION_CONTAINS_STALE, null);
      }
   }

   public void remove(Persistable obj) throws WTException {
      remove(single(obj));
   }

   public void remove(WTCollection objects) throws WTException {
      // remove opens no transaction and, unlike delete, neither removes links nor records the
      // objects in the deleted set.
      dispatch("PRE_REMOVE", objects);
      for (Iterator i = objects.persistableIterator(); i.hasNext();)
         pom().remove((Persistable) i.next());
      dispatch("POST_REMOVE", objects);
   }

   public Persistable restore(Persistable obj) throws WTException {
      // restore reads like refresh, without events.
      return pom().refresh(obj, false);
   }

   public Persistable restore(ObjectIdentifier oid) throws WTException {
      return pom().query(oid);
   }

   public QueryResult query(StatementSpec spec) throws WTException {
      QueryResult page = page(spec);
      // Paging specs still take the paging path; all others are read without access checks.
      return page != null ? page : pom().query(spec, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR);
   }

   /**
    * A pageable spec reads a page of a paging session (PagingSessionHelper), opening the session
    * for its primary statement or naming an open one: its result is a PagingQueryResult. Null for
    * any other spec.
    */
   private static QueryResult page(StatementSpec spec) throws WTException {
      if (spec instanceof wt.query.PagingSessionSpec) {
         wt.query.PagingSessionSpec ps = (wt.query.PagingSessionSpec) spec;
         // A PagingSessionSpec reads the page at its offset and range from the session it names.
         return PagingSessionHelper.fetchPagingSession(ps.getOffset(), ps.getRange(), ps.getSessionId());
      }
      // A pageable spec opens a new session only when its primary statement is a QuerySpec;
      // otherwise page returns null and the spec is queried directly.
      if (spec instanceof wt.query.PageableQuerySpec && ((wt.query.PageableQuerySpec) spec).getPrimaryStatement() instanceof QuerySpec) {
         wt.query.PageableQuerySpec ps = (wt.query.PageableQuerySpec) spec;
         return PagingSessionHelper.openPagingSession(ps.getOffset(), ps.getRange(), (QuerySpec) ps.getPrimaryStatement());
      }
      return null;
   }

   public QueryResult query(Class linkClass, Persistable obj1, String obj1Role, Persistable obj2) throws WTException {
      boolean obj1IsRoleA = WTIntrospector.getLinkInfo(linkClass).isRoleA(obj1Role);
      QuerySpec qs = new QuerySpec(linkClass);
      qs.appendWhere(new SearchCondition(linkClass, "roleAObjectRef.key.id", SearchCondition.EQUAL,
            PersistenceHelper.getObjectIdentifier(obj1IsRoleA ? obj1 : obj2).getId()), new int[] { 0 });
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(linkClass, "roleBObjectRef.key.id", SearchCondition.EQUAL,
            PersistenceHelper.getObjectIdentifier(obj1IsRoleA ? obj2 : obj1).getId()), new int[] { 0 });
      return query((StatementSpec) qs);
   }

   public QueryResult query(StatementSpec spec, AccessControllerProcessor acProcessor) throws WTException {
      return pom().query(spec, acProcessor);
   }

   public ResultProcessor query(StatementSpec spec, ResultProcessor processor) throws WTException {
      pom().query(spec, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR, processor);
      return processor;
   }

   public int execute(BatchSpec spec) throws WTException {
      int[] count = new int[1];
      // The one-element array carries the count out of the lambda, which cannot assign a local
      // variable; the count from execute is returned after the commit.
      inTransaction(() -> count[0] = pom().execute(spec, null, false));
      return count[0];
   }
}
