/*
 * Links persistent Federatable objects to Ufids and keeps the supporting records in step with the
 * objects' life cycle. Those records are RemoteObjectId, RemoteObjectInfo, Repository and
 * OwningRepositoryLocalObject. Lookups try the object's in-memory FederatableInfo first, then
 * query RemoteObjectInfo rows, and create a fresh Ufid when nothing is found. Writes run inside a
 * Transaction and under this service's monitor, and commit listeners keep the static
 * RemoteObjIdCache in step with what was committed. Startup registers store, link-cleanup and
 * remove listeners. Store events go to UfidStoreDelegate instances; remove and link-cleanup events
 * queue RemoteObjectInfo rows in the transaction global map, and a finish-transaction step deletes
 * them.
 */
package wt.ufid;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.method.MethodContext;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionServerHelper;
import wt.ufid.delegates.UfidDelegate;
import wt.ufid.delegates.UfidSetDelegate;
import wt.ufid.delegates.UfidStoreDelegate;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionReference;

public class StandardUfidSrvService extends CommonUfidService implements UfidSrvService
{
  private static final String RESOURCE = "wt.ufid.ufidResource";

  private static final String CLASSNAME = StandardUfidSrvService.class.getName();

  /**
   * Set once from the wt.ufid.verbose property in the static block; when true it forces the logger
   * to DEBUG.
   */
  private static final boolean VERBOSE;

  // Marker stored in the transaction map for remote ids known to be absent from the database
  private static Object REMOTE_ID = new Object();

  /**
   * Method-context key for the map of master references to owning repositories that
   * createMultiObjectSetToPersistUfids publishes; the code itself uses the literal string.
   */
  public static final String MASTER_OWNER_MAP = "MasterOwnerMap";

  /**
   * Transaction global-map key for the list of RemoteObjectInfo rows awaiting deletion; the
   * listeners use the same literal string.
   */
  public static final String UFID_DELETION_LIST = "UfidDeletionList";

  static final Logger logger = Logger.getLogger(StandardUfidSrvService.class);

  static {
    try
    {
      // Any failure while reading properties becomes an ExceptionInInitializerError, so the class
      // cannot be loaded and the service cannot start.
      VERBOSE = WTProperties.getLocalProperties().getProperty("wt.ufid.verbose", false);

      if ((VERBOSE) && (!logger.isDebugEnabled())) {
        logger.setLevel(Level.DEBUG);
      }
    }
    catch (Throwable t) {
      logger.error("StandartUfidSrvService: Error reading wt.ufid.* properties");
      t.printStackTrace(System.err);

      throw new ExceptionInInitializerError(t);
    }
  }

  @Deprecated
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  /**
   * Registers one listener for each of four persistence events, all identified by the conceptual
   * class name: PRE_STORE and POST_STORE hand federatables to store delegates, while CLEANUP_LINK
   * and PRE_REMOVE queue RemoteObjectInfo rows for deletion at transaction finish.
   */
  protected void performStartupProcess()
    throws ManagerException
  {
    getManagerService().addEventListener(new PREStoreListener(
      getConceptualClassname()), 
      PersistenceManagerEvent.generateEventKey("PRE_STORE"));

    getManagerService().addEventListener(new POSTStoreListener(
      getConceptualClassname()), 
      PersistenceManagerEvent.generateEventKey("POST_STORE"));

    getManagerService().addEventListener(new PRECleanUpLinkListener(
      getConceptualClassname()), 
      PersistenceManagerEvent.generateEventKey("CLEANUP_LINK"));

    getManagerService().addEventListener(new PREDeleteListener(
      getConceptualClassname()), 
      PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));
  }

  /**
   * Factory method; initialize() runs before the instance is returned, so callers never see an
   * uninitialized service.
   */
  public static StandardUfidSrvService newStandardUfidSrvService()
    throws WTException
  {
    StandardUfidSrvService service = new StandardUfidSrvService();

    service.initialize();
    return service;
  }

  /**
   * Builds a Ufid from the object itself; if that construction throws, the exception is printed
   * and f is left without a new Ufid.
   */
  public void setUfid(Federatable f)
  {
    try
    {
      setUfid(f, new Ufid(f));
    }
    catch (UfidException ue) {
      ue.printStackTrace();
    }
  }

  public void setUfid(Federatable f, Ufid ufid)
  {
    try
    {
      // The delegate is looked up by f's runtime type, so different Federatable classes can set
      // their Ufid in different ways.
      UfidSetDelegate uds = (UfidSetDelegate)DefaultServiceProvider.getService(UfidDelegate.class, null, f);

      // Setting the Ufid on the delegate and processing f happen under this service's monitor, so
      // no other synchronized section of the service runs between the two calls.
      synchronized (this) {
        uds.setUfid(ufid);
        uds.process(f);
      }
    } catch (WTPropertyVetoException e) {
      e.printStackTrace();
    }
  }

  /**
   * Resolves in three stages: the Ufid already on the object, then a RemoteObjectInfo row whose
   * local object is f, then a freshly generated Ufid from setUfid(f). A found or new Ufid is also
   * written back onto f.
   */
  public Ufid getUfid(Federatable f) throws UfidException
  {
    if ((f.getFederatableInfo() != null) && (f.getFederatableInfo().getUfid() != null)) {
      return f.getFederatableInfo().getUfid();
    }
    try
    {
      // Each result row is an Object array whose first element is a RemoteObjectInfo.
      QueryResult qr = PersistenceHelper.manager.find(FederatableServerHelper.RemoteObjectUtil.correspondingQuerySpec(f));

      RemoteObjectInfo rospec = null;
      long objectIdOfFederatable = f.getPersistInfo().getObjectIdentifier().getId();

      // With several rows, only those whose local object has f's numeric id count; for example,
      // three rows with one matching id select that one row. If none match, control falls through
      // to generating a new Ufid.
      if (qr.size() > 1)
      {
        int matchingFederatablesFound = 0;
        while (qr.hasMoreElements()) {
          RemoteObjectInfo thisRI = (RemoteObjectInfo)(((Object[])qr.nextElement())[0]);

          long idOfRIsLocalObjectRef = thisRI.getLocalObject().getPersistInfo().getObjectIdentifier().getId();
          if (idOfRIsLocalObjectRef == objectIdOfFederatable)
          {
            rospec = thisRI;
            matchingFederatablesFound++;
          }

        }

        // Two or more rows pointing at the same local object make the mapping ambiguous, so a
        // wrapped UI exception with resource key 4 is raised.
        if (matchingFederatablesFound > 1)
        {
          throw FederatableServerHelper.generateWrappedUIException(new UfidException("wt.ufid.ufidResource", "4", new Object[] { FederatableServerHelper.getObjectIdInfoForErrorMsg(f) }), 
            f);
        }

        if ((matchingFederatablesFound == 1) && (rospec != null))
        {
          // The row stores only the numeric id of the RemoteObjectId; the remote id string comes
          // from that record, through the cache where possible.
          RemoteObjectId roi = getRemoteObjectId(ObjectIdentifier.newObjectIdentifier(RemoteObjectId.class, rospec.getRemoteId()));

          Ufid ufid = new Ufid(roi.getRemoteObjectId(), rospec.getBirthRepository(), rospec.getLastKnownRepository());

          setUfid(f, ufid);

          return ufid;
        }
      }
      else if (qr.size() == 1) {
        RemoteObjectInfo ri = (RemoteObjectInfo)(((Object[])qr.nextElement())[0]);
        RemoteObjectId roi = getRemoteObjectId(ObjectIdentifier.newObjectIdentifier(RemoteObjectId.class, ri.getRemoteId()));
        Ufid ufid = new Ufid(roi.getRemoteObjectId(), ri.getBirthRepository(), ri.getLastKnownRepository());
        setUfid(f, ufid);
        return ufid;
      }
    }
    catch (WTException wte) {
      wte.printStackTrace();
      throw new UfidException(wte);
    }

    // Reached when no row matched, so f receives a brand-new Ufid.
    setUfid(f);
    return f.getFederatableInfo().getUfid();
  }

  /**
   * Only acts when f has FederatableInfo, and the Repository record itself is updated and saved
   * rather than a copy. With no last known repository nothing changes; f is returned as given.
   */
  public Federatable changeLastKnownDomain(Federatable f, String lastKnownDomain) throws UfidException {
    if (f.getFederatableInfo() != null)
    {
      try {
        Repository repository = f.getFederatableInfo().getUfid().getRemoteInfo().getLastKnownRepository();
        if (repository != null) {
          repository.setLastKnownDomain(lastKnownDomain);
          PersistenceServerHelper.manager.update(repository);
        }
      }
      catch (WTPropertyVetoException e)
      {
        throw new UfidException(e);
      } catch (WTException e) {
        throw new UfidException(e);
      }
    }
    return f;
  }

  public boolean compareUfids(Ufid ufid1, Ufid ufid2) {
    return false;
  }

  public QueryResult findCorrespondingObjects(String guid) {
    return null;
  }

  /**
   * A Ufid from the local repository is first resolved by restoring the object it identifies; if
   * that object no longer exists, the RemoteObjectInfo query is tried instead. Returns null when
   * neither finds anything.
   */
  public Federatable findCorrespondingObject(Ufid ufid) throws UfidException {
    try {
      if (FederatableServerHelper.isLocalRepository(ufid))
      {
        Federatable fed = getLocalObject(ufid);
        if (fed != null)
        {
          return fed;
        }

      }

      QueryResult qr = PersistenceHelper.manager.find(FederatableServerHelper.RemoteObjectUtil.correspondingQuerySpec(ufid));

      if (!qr.hasMoreElements())
      {
        return null;
      }

      // Only the first matching row is used; any further rows are ignored.
      return ((RemoteObjectInfo)(((Object[])qr.nextElement())[0])).getLocalObject();
    }
    catch (WTException wte)
    {
      if (logger.isDebugEnabled()) {
        wte.printStackTrace();
      }

      throw new UfidException(wte);
    }
  }

  /**
   * True as soon as the query yields a single row; the rows themselves are not examined.
   */
  public boolean hasCorrespondingObject(Ufid ufid)
    throws UfidException
  {
    try
    {
      QueryResult qr = PersistenceHelper.manager.find(FederatableServerHelper.RemoteObjectUtil.hasCorrespondingQuerySpec(ufid));

      if (!qr.hasMoreElements()) {
        return false;
      }
      return true;
    }
    catch (WTException wte) {
      wte.printStackTrace();
      throw new UfidException(wte);
    }
  }

  /**
   * Wraps the single pair in a map so the batch version does all the work.
   */
  public void assignAndStoreUfid(Federatable fed, Ufid ufid) throws UfidException
  {
    WTKeyedHashMap fedToUfidMap = new WTKeyedHashMap();
    fedToUfidMap.put(fed, ufid);
    assignAndStoreUfid(fedToUfidMap);
  }

  /**
   * Stores the records for a Ufid already on fed, but only when no corresponding object exists for
   * it yet. A missing FederatableInfo or Ufid makes this a no-op.
   */
  public void storeUfidIfNecessary(Federatable fed) throws WTException
  {
    FederatableInfo fi = fed.getFederatableInfo();

    if (fi == null) {
      return;
    }
    Ufid ufid = fi.getUfid();
    if (ufid == null) {
      return;
    }
    if (hasCorrespondingObject(ufid))
    {
      if (logger.isDebugEnabled()) {
        logger.debug("storeUfidIfNecessary: Has corresponding Object for ufid: " + ufid);
      }
      return;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("storeUfidIfNecessary: Store new ufid: " + ufid);
    }
    // The repository is keyed by the Ufid's guid; an unknown guid gets a new Repository row,
    // otherwise the stored row is loaded so later links point at a persistent record.
    Repository repository = Repository.newRepository(ufid.getGuid(), ufid.getDomain());

    if (!FederatableServerHelper.knownRepository(repository))
    {
      if (logger.isDebugEnabled()) {
        logger.debug("storeUfidIfNecessary: Creating New repository: " + repository);
      }
      repository = FederatableServerHelper.createRepository(repository);
    }
    else {
      repository = FederatableServerHelper.getRepository(ufid.getGuid());
    }
    // Both the last known and the owning repository fall back to the birth repository when the
    // object's info does not supply one.
    Repository lastKnownRepository = fi.getLastKnownRepository();
    if (lastKnownRepository == null) {
      lastKnownRepository = repository;
    }
    Repository owningRepository = validateOwningRepository(fed, fi);
    if (owningRepository == null) {
      owningRepository = repository;
    }

    // The transaction is set to null only after commit, so the finally block rolls back on every
    // failure path, including an exception thrown inside the synchronized block.
    Transaction tr = new Transaction();
    try
    {
      tr.start();
      synchronized (this)
      {
        // Starts its own nested transaction when a new RemoteObjectId has to be stored.
        RemoteObjectId roi = createOrGetRemoteObjectId(ufid);

        RemoteObjectInfo remoteObjectInfo = RemoteObjectInfo.newRemoteObjectInfo(roi.getRemoteObjectId(), repository, lastKnownRepository);

        // Whatever remote id the new RemoteObjectInfo starts with, it ends up equal to the
        // persisted RemoteObjectId's object id; -1 marks an unset id.
        if ((remoteObjectInfo.getRemoteId() == -1L) || (remoteObjectInfo.getRemoteId() != roi.getPersistInfo().getObjectIdentifier().getId()))
        {
          remoteObjectInfo.setRemoteId(roi.getPersistInfo().getObjectIdentifier().getId());
        }

        remoteObjectInfo.setLocalObject(fed);

        WTHashSet persistList = new WTHashSet();
        persistList.add(remoteObjectInfo);

        if (logger.isDebugEnabled()) {
          logger.debug("storeUfidIfNecessary: New remoteObjectInfo: " + remoteObjectInfo);
        }

        // An ownership record is stored only when the owner is a repository other than the local
        // one.
        if (!FederatableServerHelper.getLocalRepository().equals(owningRepository)) {
          OwningRepositoryLocalObject orlo = OwningRepositoryLocalObject.newOwningRepositoryLocalObject(owningRepository, fed);

          if (logger.isDebugEnabled()) {
            logger.debug("storeUfidIfNecessary: New owningRepository: " + orlo);
          }

          persistList.add(orlo);
        }

        PersistenceServerHelper.manager.insert(persistList);

        tr.commit();

        tr = null;
      }
    }
    catch (WTPropertyVetoException e)
    {
      throw new WTException(e);
    }
    finally
    {
      if (tr != null)
        tr.rollback();
    }
  }

  /**
   * Batch form of assignAndStoreUfid. Entries whose Ufid already resolves to a persisted object
   * are dropped, repositories are created, RemoteObjectIds are split into existing and new, and
   * the new ones are stored with the RemoteObjectInfo and ownership rows in one transaction.
   */
  public WTKeyedHashMap assignAndStoreUfid(WTKeyedHashMap fedToUfidMap)
    throws UfidException
  {
    // Keys of the result are Ufids and values are the federatables found for them; the lookup runs
    // with access enforcement turned off.
    HashMap fedToUfidMapPersistedFed = findPersistedFederatables(fedToUfidMap.values());

    // The key set is a view of fedToUfidMap, so removing through it drops those federatables from
    // the caller's map itself.
    WTSet keyToFederatableMap = (WTSet)fedToUfidMap.keySet();
    Collection persistedFed = fedToUfidMapPersistedFed.values();

    for (Iterator it = persistedFed.iterator(); it.hasNext(); ) {
      keyToFederatableMap.remove((Persistable)it.next());
    }

    WTCollection nonPersistedremoteObjectIds = new WTHashSet();
    WTHashSet newEntries = new WTHashSet();
    HashMap persistedRemoteObjectIds = new HashMap(fedToUfidMap.size());

    // If every federatable was already persisted the map is now empty and nothing is written.
    if (fedToUfidMap.size() > 0)
    {
      Transaction tr = new Transaction();
      try
      {
        // Repositories are created before the transaction starts, so they stay even if the later
        // work rolls back.
        createRepositoriesForUfids(fedToUfidMap.values());

        // Also replaces each federatable's FederatableInfo with one carrying its new Ufid, and
        // fills persistedRemoteObjectIds with the ids found in the cache or the database.
        nonPersistedremoteObjectIds = seperatePersistedAndNonPersistedRemoteObjectIds(fedToUfidMap, persistedRemoteObjectIds);

        tr.start();
        synchronized (this)
        {
          final WTCollection final_remoteObjectIds;
          if (nonPersistedremoteObjectIds.size() > 0)
          {
            // The stored copies are returned, and their ids are needed when the RemoteObjectInfo
            // rows are built.
            final_remoteObjectIds = PersistenceHelper.manager.store(nonPersistedremoteObjectIds);

            if (logger.isDebugEnabled())
              logger.debug("assignAndStoreUfid: IN SYNC BLOCK: Created the following new RemoteObjectId entries in the database");
            Iterator riiter;
            for (riiter = final_remoteObjectIds.persistableIterator(); riiter.hasNext(); ) {
              RemoteObjectId thisroi = (RemoteObjectId)riiter.next();
              if (logger.isDebugEnabled()) {
                logger.debug(" New RemoteObjectId: " + thisroi);
              }
              // Keyed by remote id string, the same key createMultiObjectSetToPersistUfids uses to
              // find each Ufid's RemoteObjectId.
              persistedRemoteObjectIds.put(thisroi.getRemoteObjectId(), thisroi);
            }
            // New ids enter the shared cache only on commit and are evicted on rollback, so other
            // threads never see ids from a transaction that failed.
            Transaction.addTransactionListener(new TransactionCommitListener()
            {
              public void finishTransaction()
                throws WTException
              {
              }

              public void beforeCompletion()
                throws WTException
              {
              }

              public void notifyCommit()
              {
                try
                {
                  Iterator iter = final_remoteObjectIds.persistableIterator();
                  while (iter.hasNext())
                  {
                    StandardUfidSrvService.RemoteObjIdCache.put((RemoteObjectId)iter.next());
                  }
                }
                catch (WTException wte)
                {
                  throw new WTRuntimeException(wte);
                }
              }

              public void notifyRollback() {
                try {
                  Iterator iter = final_remoteObjectIds.persistableIterator();
                  while (iter.hasNext())
                  {
                    StandardUfidSrvService.RemoteObjIdCache.remove((RemoteObjectId)iter.next());
                  }
                }
                catch (WTException wte)
                {
                  throw new WTRuntimeException(wte);
                }
              }
            });
          }

          // Masters are handled first, then the rest; the fresh HashMap collects master-to-owner
          // entries that end up in the method context.
          createMultiObjectSetToPersistUfids(fedToUfidMap, newEntries, persistedRemoteObjectIds, new HashMap(), true);

          // Stores the RemoteObjectInfo and OwningRepositoryLocalObject entries collected above in
          // one call.
          PersistenceHelper.manager.store(newEntries);
          Iterator neiter;
          Object o;
          if (logger.isDebugEnabled()) {
            logger.debug("assignAndStoreUfid: IN SYNC BLOCK: Created the following new RemoteObjectInfo and OwningRepositoryLocalObject entries in the database");
            for (neiter = newEntries.persistableIterator(); neiter.hasNext(); ) {
              o = neiter.next();
              if (o instanceof RemoteObjectInfo) {
                logger.debug(" New RemoteObjectInfo: " + (RemoteObjectInfo)o);
              }
              else if (o instanceof OwningRepositoryLocalObject) {
                logger.debug(" New OwningRepositoryLocalObject: " + (OwningRepositoryLocalObject)o);
              }
            }

          }

          tr.commit();

          // Clearing the reference tells the finally block that the commit succeeded and no
          // rollback is needed.
          tr = null;
        }
      }
      catch (WTPropertyVetoException e)
      {
        throw new UfidException(e);
      }
      catch (WTException e) {
        throw new UfidException(e);
      }
      finally
      {
        if (tr != null) {
          tr.rollback();
        }
      }
    }
    return null;
  }

  public WTCollection changeLastKnownDomain(WTCollection f, String lastknowndomain)
  {
    System.out.println("Not implemented yet");
    return null;
  }

  /**
   * Maps each Ufid to its local object. Matches come first from RemoteObjectInfo rows, then, for
   * local-repository Ufids still unmatched, from inflating the object the Ufid identifies. Ufids
   * that resolve to nothing are absent from the result; null or empty input gives an empty map.
   */
  public HashMap findCorrespondingObjectSet(Vector listOfUfids) throws UfidException
  {
    if (listOfUfids == null) {
      return new HashMap();
    }
    int size = listOfUfids.size();

    HashMap ufidToFedMap = new HashMap(size);
    if (size == 0) return ufidToFedMap;
    try {
      QueryResult qr = PersistenceHelper.manager.find(FederatableServerHelper.RemoteObjectUtil.correspondingQuerySpec(listOfUfids));

      // More rows than requested Ufids means some Ufid matched several objects, which is treated
      // as an error.
      if (qr.size() > size) {
        throw new UfidException("More Corresponding Objects then Number of UFIDs");
      }
      if (qr.size() > 0)
      {
        // Keys combine remote id and birth guid, so a row can be matched back to the Ufid it came
        // from even when several Ufids share a remote id.
        HashMap m = getUfidMap(listOfUfids);

        while (qr.hasMoreElements()) {
          Object[] row = (Object[])qr.nextElement();
          Object rosObject = row[0];
          RemoteObjectInfo remoteInfo = (RemoteObjectInfo)rosObject;
          Object remoteObjectIdObject = row[1];
          String remoteObjectId = (String)remoteObjectIdObject;
          Federatable f = remoteInfo.getLocalObject();
          // Row element 1 is the remote id string; for remote id "abc" and birth guid "g1" the
          // lookup key is "abc^g1".
          Ufid ufid = (Ufid)m.get(getUfidId(remoteObjectId, remoteInfo.getBirthRepository().getGuid()));
          if (ufid != null)
            ufidToFedMap.put(ufid, f);
        }
      }
      Set foundFedSet = ufidToFedMap.keySet();
      Vector expandedList = new Vector(size);
      expandedList.addAll(listOfUfids);
      // Removal relies on Ufid equality, so only Ufids that no row matched are left to check.
      expandedList.removeAll(foundFedSet);
      int expandedSize = expandedList.size();
      if (expandedSize > 0) {
        WTKeyedHashMap fedMapForNonExistentObjs = new WTKeyedHashMap();
        for (int i = 0; i < expandedSize; i++) {
          Ufid u = (Ufid)expandedList.get(i);
          // Only Ufids from the local repository name a local object identifier that can be
          // inflated; Ufids from other repositories stay unresolved.
          if (FederatableServerHelper.isLocalRepository(u)) {
            fedMapForNonExistentObjs.put(u.asObjectIdentifier(), u);
          }
        }
        RefreshSpec rs = new RefreshSpec();
        rs.setDeleteAction(1);
        CollectionsHelper.inflate(fedMapForNonExistentObjs, rs);
        Iterator iterator = fedMapForNonExistentObjs.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry element = (Map.Entry)iterator.next();
          ObjectReference objRef = (ObjectReference)element.getKey();

          // References that did not inflate are skipped, so deleted objects produce no entry.
          if (objRef.isObjectInflated()) {
            ufidToFedMap.put(element.getValue(), objRef.getObject());
          }
        }
      }
      return ufidToFedMap;
    }
    catch (WTException wte) {
      wte.printStackTrace();
      throw new UfidException(wte);
    }
    catch (WTPropertyVetoException wtpve) {
      wtpve.printStackTrace();
      throw new UfidException(wtpve);
    }
  }

  public WTKeyedHashMap findCorrespondingObjectsForGuids(Vector vGUIDs)
  {
    logger.debug("Yet to be implemented");
    return null;
  }

  /**
   * Returns a Ufid for every federatable in the collection, creating new ones when needed. Objects
   * carrying a Ufid are taken as is; the rest are matched to RemoteObjectInfo rows by object id in
   * one query; anything still unmatched gets a generated Ufid. Null input gives an empty map.
   */
  public WTKeyedHashMap getUfids(WTCollection federatables)
    throws UfidException
  {
    WTKeyedHashMap mapOfFedAndUfids = new WTKeyedHashMap();
    if (federatables == null) {
      return mapOfFedAndUfids;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("In getUfids with <" + federatables.size() + "> number of Federatables");
    }
    CollectionsHelper.validate(federatables, Federatable.class);
    WTCollection federatablesForWhichNeedToFindUFIDs = new WTArrayList();
    HashMap fedsByOid = new HashMap();
    try
    {
      Iterator iter = federatables.persistableIterator();

      while (iter.hasNext()) {
        Federatable f = (Federatable)iter.next();

        FederatableInfo fedInfo = f.getFederatableInfo();
        // Objects already carrying a Ufid need no query; the others are indexed by object
        // identifier so query rows can be matched back to the instance passed in.
        if ((fedInfo != null) && (fedInfo.getUfid() != null)) {
          mapOfFedAndUfids.put(f, fedInfo.getUfid());
        }
        else {
          fedsByOid.put(f.getPersistInfo().getObjectIdentifier(), f);

          federatablesForWhichNeedToFindUFIDs.add(f);
        }

      }

      if (logger.isDebugEnabled()) {
        logger.debug("From the initial pass, the status of UFIDs found for Federatables is as follows:");

        logFederatableToUfidStatus(federatables, mapOfFedAndUfids);
      }

      // When every object already had a Ufid, the map from the first pass is returned without
      // touching the database.
      if (federatablesForWhichNeedToFindUFIDs.size() > 0) {
        WTSet results = new WTHashSet();

        // The query takes the numeric ids of all unresolved federatables at once.
        PersistenceHelper.manager.find(FederatableServerHelper.RemoteObjectUtil.correspondingQuerySpec(federatablesForWhichNeedToFindUFIDs.toIdArray()), (ResultProcessor)results);

        if (logger.isDebugEnabled()) {
          logger.debug("DB query produced <" + results.size() + "> results");
        }
        Iterator resultsIter = results.persistableIterator();

        for (int i = 0; i < results.size(); i++) {
          RemoteObjectInfo ri = (RemoteObjectInfo)resultsIter.next();
          Ufid ufid = new Ufid();
          ufid.setRemoteInfo(ri);

          // The row's local object reference key is an ObjectIdentifier, matching the keys of
          // fedsByOid.
          Federatable fed = (Federatable)fedsByOid.get(ri.getLocalObjectReference().getKey());

          if (fed != null)
          {
            mapOfFedAndUfids.put(fed, ufid);
          }

        }

        if (logger.isDebugEnabled()) {
          logger.debug("After the DB query, the status of UFIDs found for Federatables is as follows:");

          logFederatableToUfidStatus(federatables, mapOfFedAndUfids);
        }

        // Writes each found Ufid back onto its object through the set delegates, so later calls
        // hit the in-memory path.
        if (mapOfFedAndUfids.size() > 0) {
          setUfids(mapOfFedAndUfids);
        }

        Iterator mapOfFedAndUfidsKeysIterator = mapOfFedAndUfids.wtKeySet().persistableIterator();
        while (mapOfFedAndUfidsKeysIterator.hasNext())
        {
          Federatable fed = (Federatable)mapOfFedAndUfidsKeysIterator.next();
          Iterator i = federatables.persistableIterator();
          while (i.hasNext()) {
            Federatable thisOne = (Federatable)i.next();
            // The collection can hold several instances of the same persisted object; each such
            // instance is given the FederatableInfo of the instance that was resolved, so all of
            // them carry the same Ufid.
            if ((fed != thisOne) && (thisOne.getPersistInfo().getObjectIdentifier().equals(fed.getPersistInfo().getObjectIdentifier())))
            {
              thisOne.setFederatableInfo(fed.getFederatableInfo());
            }

          }

        }

        // Whatever has no Ufid after the query gets a newly generated one, which is then read back
        // off the object into the result.
        WTCollection statelessFeds = new WTHashSet(federatables);
        statelessFeds.removeAll(mapOfFedAndUfids.keySet());
        if (statelessFeds.size() > 0) {
          if (logger.isDebugEnabled()) {
            logger.debug("Number of Federatables without UFIDs is <" + statelessFeds.size() + ">");
          }
          setUfids(statelessFeds);
          Iterator newUfidIter = statelessFeds.persistableIterator();
          while (newUfidIter.hasNext()) {
            Federatable ftble = (Federatable)newUfidIter.next();
            mapOfFedAndUfids.put(ftble, ftble.getFederatableInfo().getUfid());
          }

        }

      }

      if (logger.isDebugEnabled()) {
        logger.debug("After the DB query, the status of UFIDs found for Federatables is as follows:");

        logFederatableToUfidStatus(federatables, mapOfFedAndUfids);
      }

      return mapOfFedAndUfids;
    }
    catch (WTException wte)
    {
      throw new UfidException(wte);
    }
    catch (WTPropertyVetoException wtpve) {
      throw new UfidException(wtpve);
    }
  }

  /**
   * With inflate set, delegates to the object-based version. Otherwise it works on references
   * only: results are keyed by ObjectReference, and objects are neither inflated nor modified.
   */
  public WTKeyedHashMap getUfids(WTCollection federatables, boolean inflate)
    throws UfidException
  {
    if (inflate) return getUfids(federatables);

    WTKeyedHashMap mapOfFedRefsAndUfids = new WTKeyedHashMap();
    if (federatables == null) {
      return mapOfFedRefsAndUfids;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("In getUfids with <" + federatables.size() + "> number of Federatables. inflate = " + inflate);
    }
    CollectionsHelper.validate(federatables, Federatable.class);
    WTCollection federatablesRefsForWhichNeedToFindUFIDs = new WTArrayList();
    HashMap fedsByOid = new HashMap();
    try
    {
      Iterator iter = federatables.referenceIterator();

      while (iter.hasNext()) {
        WTReference wtRef = (WTReference)iter.next();
        // References without a key are skipped here, and so is any reference other than an
        // ObjectReference, except a VersionReference, which is rejected outright.
        if ((!(wtRef instanceof ObjectReference)) || 
          (wtRef.getKey() == null)) {
          if ((wtRef instanceof VersionReference)) {
            throw new IllegalArgumentException("This method only supports getting Ufids for ObjectReferences.");
          }
          continue;
        }
        federatablesRefsForWhichNeedToFindUFIDs.add(wtRef);
      }

      if (logger.isDebugEnabled()) {
        logger.debug("From the initial pass, the status of UFIDs found for Federatables is as follows:");

        logFederatableRefToUfidStatus(federatables, mapOfFedRefsAndUfids);
      }

      if (federatablesRefsForWhichNeedToFindUFIDs.size() > 0) {
        WTSet results = new WTHashSet();
        // The ids come from the keyed references, so no object has to be loaded to build the
        // query.
        QuerySpec qs = FederatableServerHelper.RemoteObjectUtil.correspondingQuerySpec(federatablesRefsForWhichNeedToFindUFIDs.toIdArray());
        if (logger.isDebugEnabled()) logger.debug(qs);

        PersistenceHelper.manager.find(qs, (ResultProcessor)results);

        if (logger.isDebugEnabled()) {
          logger.debug("DB query produced <" + results.size() + "> results");
        }
        Iterator resultsIter = results.persistableIterator();

        for (int i = 0; i < results.size(); i++) {
          RemoteObjectInfo ri = (RemoteObjectInfo)resultsIter.next();
          Ufid ufid = new Ufid();
          ufid.setRemoteInfo(ri);

          // Keyed by the row's local object reference, so the result uses the same reference keys
          // as the input collection.
          mapOfFedRefsAndUfids.put(ri.getLocalObjectReference(), ufid);
        }

        if (logger.isDebugEnabled()) {
          logger.debug("After the DB query, the status of UFIDs found for Federatables is as follows:");

          logFederatableRefToUfidStatus(federatables, mapOfFedRefsAndUfids);
        }

        // Skipped references and unmatched ones both end up here and are handled by the private
        // setUfids below.
        WTCollection statelessFeds = new WTHashSet(federatables);
        statelessFeds.removeAll(mapOfFedRefsAndUfids.keySet());
        if (statelessFeds.size() > 0) {
          if (logger.isDebugEnabled()) {
            logger.debug("Number of Federatables without UFIDs is <" + statelessFeds.size() + ">");
          }
          setUfids(statelessFeds, mapOfFedRefsAndUfids);
        }

      }

      if (logger.isDebugEnabled()) {
        logger.debug("After the DB query, the status of UFIDs found for Federatables is as follows:");

        logFederatableRefToUfidStatus(federatables, mapOfFedRefsAndUfids);
      }

      return mapOfFedRefsAndUfids;
    }
    catch (WTException wte)
    {
      throw new UfidException(wte);
    }
    catch (WTPropertyVetoException wtpve) {
      throw new UfidException(wtpve);
    }
  }

  /**
   * Fills in Ufids for references the query did not match, without persisting anything. A keyed
   * reference gets a Ufid built from its string form, with the local repository as both birth and
   * last known repository; a reference without a key maps to null.
   */
  private void setUfids(WTCollection statelessFeds, WTKeyedHashMap mapOfFedRefsAndUfids) throws WTException
  {
    Repository localRepository = FederatableServerHelper.getLocalRepository();

    Iterator newUfidIter = statelessFeds.referenceIterator();
    while (newUfidIter.hasNext()) {
      ObjectReference ftbleRef = (ObjectReference)newUfidIter.next();
      if (ftbleRef.getKey() != null) {
        mapOfFedRefsAndUfids.put(ftbleRef, new Ufid(ftbleRef.toString(), localRepository, localRepository));
      }
      else if (ftbleRef.getKey() == null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Collection contains ObjectReference for non-persistent object.  Returning a null Ufid for " + ftbleRef);
        }
        mapOfFedRefsAndUfids.put(ftbleRef, null);
      }
    }
  }

  /**
   * Generates a new Ufid for each federatable and applies them through setUfids(map). A
   * federatable the map already holds as a key, such as a second instance of the same persisted
   * object, gets no Ufid of its own; afterwards it is given the first instance's FederatableInfo.
   */
  public void setUfids(WTCollection federatables) throws UfidException
  {
    if (federatables.size() > 0)
      try {
        CollectionsHelper.validate(federatables, Federatable.class);
        WTKeyedHashMap mapOfFedAndUfids = new WTKeyedHashMap();
        WTKeyedHashMap multipleFOs = new WTKeyedHashMap();

        Iterator iter = federatables.persistableIterator();
        while (iter.hasNext()) {
          Federatable fed = (Federatable)iter.next();
          Ufid ufid = new Ufid(fed);
          // A Ufid is still constructed for each duplicate but is never used.
          if (mapOfFedAndUfids.containsKey(fed)) {
            ((ArrayList)multipleFOs.get(fed)).add(fed);
          }
          else {
            mapOfFedAndUfids.put(fed, ufid);
            multipleFOs.put(fed, new ArrayList());
          }
        }
        setUfids(mapOfFedAndUfids);

        // Runs after setUfids so the first instance already holds its new FederatableInfo; sharing
        // that instance keeps all duplicates on one Ufid.
        for (Iterator i = multipleFOs.entrySet().iterator(); i.hasNext(); ) {
          WTKeyedMap.WTEntry wtEntry = (WTKeyedMap.WTEntry)i.next();
          Federatable fedWithFederatableInfo = (Federatable)wtEntry.getKeyAsPersistable();
          List listFOs = (List)wtEntry.getValue();
          if (!listFOs.isEmpty()) {
            FederatableInfo fi = fedWithFederatableInfo.getFederatableInfo();
            for (Iterator j = listFOs.iterator(); j.hasNext(); ) {
              Federatable f = (Federatable)j.next();
              f.setFederatableInfo(fi);
            }
          }
        }
      }
      catch (WTException wte)
      {
        throw new UfidException(wte);
      }
      catch (WTPropertyVetoException wtpve) {
        throw new UfidException(wtpve);
      }
  }

  /**
   * Same as setUfids(WTCollection).
   */
  public void setUfid(WTCollection federatables)
    throws UfidException
  {
    setUfids(federatables);
  }

  /**
   * Applies the given Ufids through set delegates in two groups, Iterated and non-Iterated
   * federatables. Each group uses one delegate, chosen by the type of its first element. If no
   * delegate exists for the non-Iterated group, that group is left unchanged.
   */
  public void setUfids(WTKeyedHashMap mapOfFederatablesAndUfids)
    throws UfidException
  {
    try {
      // Any iterated federatable here determines the delegate for the whole group, so the group is
      // expected to share one delegate.
      WTCollection wtCollectionOfIteratedFeds = mapOfFederatablesAndUfids.wtKeySet().subCollection(Iterated.class);

      Iterator federatablesIter = wtCollectionOfIteratedFeds.persistableIterator();
      if (federatablesIter.hasNext())
      {
        UfidSetDelegate uds = (UfidSetDelegate)DefaultServiceProvider.getService(UfidDelegate.class, null, federatablesIter.next());

        if (logger.isDebugEnabled()) {
          logger.debug("Using delegate" + uds);
        }

        uds.process(wtCollectionOfIteratedFeds, mapOfFederatablesAndUfids);
      }

      // A copy of the keys from which every Iterated object is removed, leaving only the
      // non-Iterated federatables.
      WTCollection wtCollectionOfNonIteratedFeds = new WTArrayList(mapOfFederatablesAndUfids.wtKeySet());
      wtCollectionOfNonIteratedFeds.removeAll(Iterated.class, true);

      mapOfFederatablesAndUfids.wtKeySet().connectAll(wtCollectionOfNonIteratedFeds);

      federatablesIter = wtCollectionOfNonIteratedFeds.persistableIterator();
      if (federatablesIter.hasNext())
      {
        UfidSetDelegate uds;
        try {
          // Only this second lookup tolerates a missing service; a missing delegate for Iterated
          // objects propagates as an exception.
          uds = (UfidSetDelegate)DefaultServiceProvider.getService(UfidDelegate.class, null, federatablesIter.next());

          if (logger.isDebugEnabled()) {
            logger.debug("Using delegate" + uds);
          }
          uds.process(wtCollectionOfNonIteratedFeds, mapOfFederatablesAndUfids);
        }
        catch (UnableToCreateServiceException e)
        {
        }
      }
    }
    catch (WTException e) {
      throw new UfidException(e);
    }
  }

  public void storeUfidIfNecessary(WTCollection federatables) throws WTException
  {
    System.out.println("Not implemented yet");
  }

  /**
   * Returns the RemoteObjectId with this object identifier, or null if none exists. The cache is
   * checked once without locking and once more under the monitor; only on a second miss is the
   * reference inflated and the result cached.
   */
  public RemoteObjectId getRemoteObjectId(ObjectIdentifier oid)
    throws UfidException
  {
    RemoteObjectId rId = null;
    try
    {
      rId = RemoteObjIdCache.get(oid);
      if (rId == null) {
        // The method context's connection is obtained before the monitor is entered, so no thread
        // waits for a connection while holding the service's lock.
        MethodContext.getContext().getConnection();

        synchronized (this)
        {
          // Checked again because another thread may have loaded and cached the same id while this
          // one waited for the monitor.
          rId = RemoteObjIdCache.get(oid);
          if (rId == null) {
            if (logger.isDebugEnabled())
              logger.debug("getRemoteObjectId(OID): In SYNC BLOCK:  Object NOT found in the OID cache");
            ObjectReference objRef = ObjectReference.newObjectReference(oid);

            rId = (RemoteObjectId)objRef.getObject();
            if (rId != null) {
              if (logger.isDebugEnabled()) {
                logger.debug("getRemoteObjectId(OID): Found RemoteObjectId object " + rId + " in the database by inflating the object reference");
              }

              RemoteObjIdCache.put(rId);
            }
          }
          else if (logger.isDebugEnabled()) {
            logger.debug("getRemoteObjectId(OID): In SYNC BLOCK: Object found in the OID cache");
          }
        }
      }
      else if (logger.isDebugEnabled())
        logger.debug("getRemoteObjectId(OID): Object found in the OID cache");
    }
    catch (Exception e)
    {
      throw new UfidException(e);
    }
    return rId;
  }

  /**
   * Maps each Ufid to its remote id string. Resolved Ufids are removed from the caller's vector as
   * they are handled, so on return it holds only those still unresolved. Cache hits are taken
   * first without locking, then again under the monitor, and the remainder is loaded with one id
   * query.
   */
  public HashMap<Ufid, String> getRemoteObjectIds(Vector uFids)
    throws UfidException
  {
    HashMap vKey = new HashMap();
    try
    {
      Iterator iter = uFids.iterator();
      while (iter.hasNext())
      {
        Ufid u = (Ufid)iter.next();
        // A remote id of -1 means no RemoteObjectId row is linked; the Ufid's own object id string
        // is used instead.
        long remoteId = u.getRemoteInfo().getRemoteId();
        if (remoteId > -1L) {
          RemoteObjectId rId = null;
          ObjectIdentifier oId = ObjectIdentifier.newObjectIdentifier(RemoteObjectId.class, remoteId);

          if ((rId = RemoteObjIdCache.get(oId)) != null) {
            if (logger.isDebugEnabled()) {
              logger.debug("getRemoteObjectIds(Ufids): Object " + oId + " found in the OID cache");
            }
            vKey.put(u, rId.getRemoteObjectId());
            iter.remove();
          }
        }
        else {
          if (logger.isDebugEnabled()) {
            logger.debug("getRemoteObjectIds(Ufids): RemoteId is -1");
          }

          vKey.put(u, u.getRemoteInfo().getObjectId());
          iter.remove();
        }
      }

      // Everything was resolved without locking, so the database is never touched.
      if (uFids.size() == 0) {
        return vKey;
      }
      MethodContext.getContext().getConnection();

      synchronized (this)
      {
        iter = uFids.iterator();
        while (iter.hasNext())
        {
          Ufid u = (Ufid)iter.next();
          ObjectIdentifier oId = ObjectIdentifier.newObjectIdentifier(RemoteObjectId.class, u.getRemoteInfo().getRemoteId());

          RemoteObjectId rId = null;
          if ((rId = RemoteObjIdCache.get(oId)) != null) {
            if (logger.isDebugEnabled()) {
              logger.debug("getRemoteObjectIds(Ufids): Object " + oId + " found in the OID cache");
            }
            vKey.put(u, rId.getRemoteObjectId());
            iter.remove();
          }
        }

        if (uFids.size() > 0) {
          int i = 0;
          long remoteId;
          long[] remoteIds = new long[uFids.size()];

          // Keyed by object identifier, so Ufids that share a remote id count once; the row count
          // below is compared with the number of distinct ids.
          HashMap map = new HashMap();
          for (Iterator it = uFids.iterator(); it.hasNext(); 
            remoteIds[(i++)] = remoteId) {
            Ufid uFid = (Ufid)it.next();
            remoteId = uFid.getRemoteInfo().getRemoteId();
            map.put(ObjectIdentifier.newObjectIdentifier(RemoteObjectId.class, remoteId), uFid);
          }

          if (logger.isDebugEnabled()) {
            logger.debug(" RemoteIds used to query the RemoteObjectId table : " + remoteIds.toString());
          }

          QuerySpec qs = FederatableServerHelper.RemoteObjectIdUtil.byIdQuerySpec(remoteIds);
          WTHashSet result = new WTHashSet();
          PersistenceServerHelper.manager.query(qs, result);

          // Every distinct id must come back as exactly one row; any shortfall raises resource key
          // 10.
          if (result.size() != map.size())
          {
            logger.info("The remoteIds used to query the RemoteObjectId table is: " + remoteIds.toString());
            logger.info("The Sql query used is something like : Select * from RemoteObjectid where ida2a2 in (<<list of ids>>)");

            throw FederatableServerHelper.generateWrappedUIException(new UfidException("wt.ufid.ufidResource", "10", new Object[0]));
          }

          // Each loaded record is cached and mapped back to its Ufid through the object
          // identifier.
          for (Iterator it2 = result.persistableIterator(); it2.hasNext(); ) {
            RemoteObjectId rId = (RemoteObjectId)it2.next();
            Ufid u = null;
            if ((u = (Ufid)map.get(rId.getPersistInfo().getObjectIdentifier())) != null) {
              logger.debug("getRemoteObjectIds(Ufids): Found RemoteObjectId object " + rId + " in the database by inflating the object reference");

              RemoteObjIdCache.put(rId);

              vKey.put(u, rId.getRemoteObjectId());
            }
          }
        }
      }
    }
    catch (Exception e) {
      throw new UfidException(e);
    }
    return vKey;
  }

  /**
   * Same double-checked lookup as the identifier form, keyed by remote id string; a null string
   * returns null, and a database miss caches nothing.
   */
  public RemoteObjectId getRemoteObjectId(String remoteId)
    throws UfidException
  {
    RemoteObjectId rId = null;

    if (remoteId == null) {
      return null;
    }
    try
    {
      rId = RemoteObjIdCache.get(remoteId);
      if (rId == null) {
        MethodContext.getContext().getConnection();

        synchronized (this)
        {
          rId = RemoteObjIdCache.get(remoteId);
          if (rId == null) {
            if (logger.isDebugEnabled())
              logger.debug("getRemoteObjectId(String dn): IN SYNC BLOCK  Object NOT found in the DN cache");
            // Consults the transaction's negative marker first, so repeated misses for the same
            // string in one transaction skip the query.
            rId = getRemoteObjectIdFromDB(remoteId);

            if (rId != null)
              RemoteObjIdCache.put(rId);
          }
          else if (logger.isDebugEnabled())
            logger.debug("getRemoteObjectId(String dn): IN SYNC BLOCK  Object found in the DN cache");
        }
      }
      else if (logger.isDebugEnabled())
        logger.debug("getRemoteObjectId(String dn): Object found in the DN cache");
    }
    catch (Exception e)
    {
      throw new UfidException(e);
    }
    return rId;
  }

  /**
   * Finds the RemoteObjectInfo for fed, deletes it and possibly its RemoteObjectId, then deletes
   * the owning-repository record. The owning-repository record is deleted even when no
   * RemoteObjectInfo was found.
   */
  public void deleteUfid(Federatable fed)
    throws UfidException
  {
    RemoteObjectInfo rospec = null;
    boolean foundMoreThanOneUfidForFederatable = false;
    try
    {
      QueryResult queryResult = PersistenceHelper.manager.find(FederatableServerHelper.RemoteObjectUtil.correspondingQuerySpec(fed));

      int counter = 0;

      long objectIdOfFederatable = fed.getPersistInfo().getObjectIdentifier().getId();

      // The rows are copied into an array so they can be counted and scanned more than once.
      RemoteObjectInfo[] ris = new RemoteObjectInfo[queryResult.size()];
      while (queryResult.hasMoreElements()) {
        RemoteObjectInfo thisRI = (RemoteObjectInfo)(((Object[])queryResult.nextElement())[0]);

        ris[(counter++)] = thisRI;
      }

      // With several rows only those pointing at fed count; the flag also tells
      // performDeletionOfUfid to keep the shared RemoteObjectId.
      if (ris.length > 1)
      {
        foundMoreThanOneUfidForFederatable = true;

        int matchingFederatablesFound = 0;
        int numRis = ris.length;
        for (int i = 0; i < numRis; i++) {
          RemoteObjectInfo thisRI = ris[i];
          long idOfRIsLocalObjectRef = thisRI.getLocalObject().getPersistInfo().getObjectIdentifier().getId();
          if (idOfRIsLocalObjectRef == objectIdOfFederatable)
          {
            rospec = thisRI;
            matchingFederatablesFound++;
          }

        }

        // Two rows for the same local object is ambiguous and raises resource key 4 instead of
        // deleting anything.
        if (matchingFederatablesFound > 1)
        {
          throw FederatableServerHelper.generateWrappedUIException(new UfidException("wt.ufid.ufidResource", "4", new Object[] { FederatableServerHelper.getObjectIdInfoForErrorMsg(fed) }), 
            fed);
        }
      }
      else if (ris.length == 1) {
        rospec = ris[0];
      }

      if (rospec != null) {
        performDeletionOfUfid(rospec, foundMoreThanOneUfidForFederatable);
      }

      FederatableServerHelper.OwnerRepositoryUtil.deleteORLO(fed);
    }
    catch (WTException e)
    {
      throw new UfidException(e);
    }
  }

  /**
   * Deletes a RemoteObjectInfo row and, unless the flag says other rows may share it, its
   * RemoteObjectId. It opens its own transaction only when a persistence manager exists and none
   * is active; otherwise the work joins the caller's transaction.
   */
  public void performDeletionOfUfid(RemoteObjectInfo rospec, boolean foundMoreThanOneUfidForFederatable)
    throws UfidException
  {
    Transaction tr = null;
    try {
      if ((PersistentObjectManager.getPom() != null) && (!PersistentObjectManager.getPom().isTransactionActive())) {
        tr = new Transaction();
      }
      RemoteObjectId roi = getRemoteObjectId(ObjectIdentifier.newObjectIdentifier(RemoteObjectId.class, rospec.getRemoteId()));

      if (logger.isDebugEnabled()) {
        System.out.print("performDeletionOfUfid: Beginning remove of Remote Info: ");
        logger.debug("RemoteObjectInfo: " + roi.getRemoteObjectId() + " | " + rospec.getBirthId() + " | " + rospec.getLastKnownId());
      }

      // With no RemoteObjectId found nothing is deleted, and tr is cleared below before it was
      // ever started.
      if (roi != null) {
        if (tr != null) {
          tr.start();
        }
        synchronized (this)
        {
          try
          {
            // Each record is restored and locked before removal, so the row removed is the current
            // stored version.
            if (!foundMoreThanOneUfidForFederatable) {
              roi = (RemoteObjectId)PersistenceServerHelper.manager.restore(PersistenceHelper.getObjectIdentifier(roi));

              PersistenceServerHelper.manager.lock(roi, 10, 2);
              PersistentObjectManager.getPom().remove(roi);

              if (logger.isDebugEnabled()) {
                logger.debug("performDeletionOfUfid: Deleted the RemoteObjectId entry " + roi);
              }
              // The cache entry goes with the row; it is also evicted when the row is already
              // gone, so the cache never keeps an id the table lacks.
              RemoteObjIdCache.remove(roi);
            }
            else if (logger.isDebugEnabled()) {
              logger.debug("performDeletionOfUfid: There are more than one RemoteObjectId entries that map to the remoteId in the RemoteObjectInfo table. So NOT deleting the RemoteObjectId entry");
            }
          }
          catch (ObjectNoLongerExistsException onlee)
          {
            if (logger.isDebugEnabled()) {
              System.out.print("The RemoteObjectId table entry has already been deleted");
            }
            RemoteObjIdCache.remove(roi);
          }

          try
          {
            // A row already deleted elsewhere is tolerated, making this deletion safe to repeat.
            rospec = (RemoteObjectInfo)PersistenceServerHelper.manager.restore(PersistenceHelper.getObjectIdentifier(rospec));

            PersistenceServerHelper.manager.lock(rospec, 10, 2);
            PersistentObjectManager.getPom().remove(rospec);

            if (logger.isDebugEnabled()) {
              logger.debug("performDeletionOfUfid: Deleted the RemoteObjectInfo entry " + rospec);
            }
          }
          catch (ObjectNoLongerExistsException onlee)
          {
            if (logger.isDebugEnabled()) {
              System.out.print("The RemoteObjectInfo table entry has already been deleted");
            }
          }

          if (tr != null)
            tr.commit();
        }
      }
      // Cleared after commit, or when nothing was started, so the finally block rolls back only
      // after a failure.
      tr = null;
    }
    catch (WTException e)
    {
      throw new UfidException(e);
    }
    finally
    {
      if (tr != null)
        tr.rollback();
    }
  }

  /**
   * Gives the object an empty FederatableInfo when it has none, so callers can set fields on it
   * without a null check.
   */
  public void setFederationInfoIfNecessary(Federatable fedToModify)
    throws WTPropertyVetoException
  {
    if (fedToModify.getFederatableInfo() == null)
      fedToModify.setFederatableInfo(new FederatableInfo());
  }

  /**
   * Restores the object named by the Ufid's identifier; an object that no longer exists yields
   * null, and any other failure becomes a UfidException.
   */
  private Federatable getLocalObject(Ufid ufid)
    throws UfidException
  {
    ObjectIdentifier objId = ufid.asObjectIdentifier();

    Federatable fed = null;
    try {
      fed = (Federatable)PersistenceServerHelper.manager.restore(objId);
    }
    catch (ObjectNoLongerExistsException onlee)
    {
      return null;
    } catch (WTException e) {
      throw new UfidException(e);
    }
    return fed;
  }

  /**
   * Creates a Repository row for each Ufid guid the server does not know yet; a WTException ends
   * the loop and is not rethrown.
   */
  private void createRepositoriesForUfids(Collection ufids)
  {
    try
    {
      Iterator iter = ufids.iterator();

      while (iter.hasNext()) {
        Ufid ufid = (Ufid)iter.next();
        Repository repository = Repository.newRepository(ufid.getGuid(), ufid.getDomain());

        if (!FederatableServerHelper.knownRepository(repository))
        {
          if (logger.isDebugEnabled())
            logger.debug("storeUfidIfNecessary: New repository: " + repository);
          repository = FederatableServerHelper.createRepository(repository);
        }
      }
    }
    catch (WTException wte)
    {
    }
  }

  /**
   * Builds the "remoteId^birthGuid" lookup used by findCorrespondingObjectSet. The remote id comes
   * from the linked RemoteObjectId when one is set, and from the Ufid's own object id when the
   * remote id is -1.
   */
  private HashMap getUfidMap(Vector uFids) throws WTException {
    int size = uFids.size();
    HashMap uFidMap = new HashMap();

    RemoteObjectId rId = null;
    for (int i = 0; i < size; i++) {
      Ufid entry = (Ufid)uFids.get(i);
      RemoteObjectInfo remoteInfo = entry.getRemoteInfo();
      String guid = remoteInfo.getBirthRepository().getGuid();

      if (remoteInfo.getRemoteId() > -1L)
      {
        rId = getRemoteObjectId(ObjectIdentifier.newObjectIdentifier(RemoteObjectId.class, remoteInfo.getRemoteId()));

        uFidMap.put(getUfidId(rId.getRemoteObjectId(), guid), entry);
      } else {
        uFidMap.put(getUfidId(remoteInfo.getObjectId(), guid), entry);
      }
    }
    return uFidMap;
  }

  /**
   * Joins the two parts with a caret, for example ("abc", "g1") becomes "abc^g1".
   */
  private String getUfidId(String ufid, String guid)
  {
    return new StringBuffer().append(ufid).append("^").append(guid).toString();
  }

  /**
   * Loads a RemoteObjectId by its remote id string, caching misses per transaction. A
   * RemoteObjectId already in the transaction global map under the string is returned directly;
   * the REMOTE_ID marker returns null without a query.
   */
  private static RemoteObjectId getRemoteObjectIdFromDB(String remoteId)
    throws WTException
  {
    Object cachedObject = Transaction.getGlobalMap().get(remoteId);
    if (cachedObject == REMOTE_ID) {
      return null;
    }

    if ((cachedObject instanceof RemoteObjectId)) {
      return (RemoteObjectId)cachedObject;
    }

    RemoteObjectId rId = null;

    QueryResult qr = PersistenceHelper.manager.find(FederatableServerHelper.RemoteObjectIdUtil.byIdQuerySpec(remoteId));

    // Two rows for one remote id string break the one-to-one rule, so resource key 5 is raised,
    // naming the first row's id.
    if (qr.size() > 1)
    {
      String dn = ((RemoteObjectId)(((Object[])qr.nextElement())[0])).getRemoteObjectId();

      throw FederatableServerHelper.generateWrappedUIException(new UfidException("wt.ufid.ufidResource", "5", new Object[] { dn }));
    }

    if (qr.size() == 1) {
      if (logger.isDebugEnabled()) {
        logger.debug("getRemoteObjectIdFromDB :: Remote Object ID found in db for : " + remoteId);
      }

      rId = (RemoteObjectId)(((Object[])qr.nextElement())[0]);
    }
    else {
      if (logger.isDebugEnabled()) {
        logger.debug("getRemoteObjectIdFromDB :: No Remote Object ID found in db for : " + remoteId);
      }

      // Records the miss so later lookups of the same string in this transaction return null
      // without querying again.
      Transaction.getGlobalMap().put(remoteId, REMOTE_ID);
    }

    return rId;
  }

  /**
   * Gives each federatable a new FederatableInfo holding its Ufid, keeping the last known and
   * owning repositories of any old info. It then sorts the Ufids' remote ids into ones already
   * stored, put in persistedRemoteObjectIds, and new unsaved RemoteObjectIds, which it returns.
   */
  private WTCollection seperatePersistedAndNonPersistedRemoteObjectIds(WTKeyedHashMap fedToUfidMap, HashMap<String, RemoteObjectId> persistedRemoteObjectIds)
    throws WTException
  {
    List remoteIds = new ArrayList();
    WTCollection nonPersistedremoteObjectIds = new WTHashSet();

    Iterator fedIter = fedToUfidMap.wtKeySet().persistableIterator();
    while (fedIter.hasNext()) {
      Federatable fed = (Federatable)fedIter.next();
      FederatableInfo fedInfo = fed.getFederatableInfo();
      Ufid ufid = (Ufid)fedToUfidMap.get(fed);
      try {
        // The info is replaced rather than edited, so fields other than the two repositories are
        // not carried over.
        fed.setFederatableInfo(new FederatableInfo());
        fed.getFederatableInfo().setUfid(ufid);
        if (fedInfo != null) {
          fed.getFederatableInfo().setLastKnownRepository(fedInfo.getLastKnownRepository());

          fed.getFederatableInfo().setOwningRepository(fedInfo.getOwningRepository());
        }
      }
      catch (WTPropertyVetoException wtpve)
      {
        throw new WTException(wtpve);
      }

      remoteIds.add(ufid.getObjectId());
    }

    // Cache hits avoid the database; the query runs only for the ids that remain, and is skipped
    // entirely when none remain.
    List filteredRemoteIds = filterRemoteObjectIdsInCache(remoteIds, persistedRemoteObjectIds);

    if (!filteredRemoteIds.isEmpty()) {
      nonPersistedremoteObjectIds = filterRemoteObjectIdsInDB(filteredRemoteIds, persistedRemoteObjectIds);
    }

    return nonPersistedremoteObjectIds;
  }

  /**
   * Splits ids into cached and uncached: cache hits go into persistedRemoteObjectIds, the rest are
   * returned. For ["a", " ", "b"] with only "a" cached, "a" is mapped, the blank is dropped, and
   * ["b"] is returned.
   */
  private List<String> filterRemoteObjectIdsInCache(List<String> remoteIds, HashMap<String, RemoteObjectId> persistedRemoteObjectIds)
    throws WTException
  {
    List filteredRemoteIds = new ArrayList();

    Iterator it = remoteIds.iterator();
    while (it.hasNext()) {
      String remoteObjectId = (String)it.next();
      if ((remoteObjectId == null) || (remoteObjectId.trim().isEmpty())) {
        continue;
      }
      Object cachedObject = null;

      // cachedObject is never used.
      RemoteObjectId roi = RemoteObjIdCache.get(remoteObjectId);
      if (roi == null) {
        filteredRemoteIds.add(remoteObjectId);
      }
      else {
        persistedRemoteObjectIds.put(remoteObjectId, roi);
      }
    }
    return filteredRemoteIds;
  }

  /**
   * Queries all the given ids at once. Found ones are mapped and cached; every id not found gets a
   * new, not yet saved RemoteObjectId in the returned collection.
   */
  private WTCollection filterRemoteObjectIdsInDB(List<String> remoteIds, HashMap<String, RemoteObjectId> persistedRemoteObjectIds)
    throws WTException
  {
    WTCollection nonPersistedremoteObjectIds = new WTHashSet();
    try
    {
      QueryResult qr = PersistenceHelper.manager.find(FederatableServerHelper.RemoteObjectIdUtil.byremoteIdsQuerySpec(remoteIds));

      while (qr.hasMoreElements()) {
        RemoteObjectId rId = (RemoteObjectId)(((Object[])qr.nextElement())[0]);

        String remoteObjectId = rId.getRemoteObjectId();
        persistedRemoteObjectIds.put(remoteObjectId, rId);
        RemoteObjIdCache.put(rId);
        // Removing found ids from the passed list leaves exactly those that need new records; the
        // caller's list is changed.
        remoteIds.remove(remoteObjectId);
      }

      for (String remoteObjectId : remoteIds)
      {
        RemoteObjectId rId = RemoteObjectId.newRemoteObjectId(remoteObjectId);
        nonPersistedremoteObjectIds.add(rId);
      }

      return nonPersistedremoteObjectIds;
    } catch (Exception e) {
      throw new WTException(e);
    }
  }

  /**
   * Adds a RemoteObjectInfo, and where needed an OwningRepositoryLocalObject, to newEntries for
   * each federatable. With multiIterated set, it handles Mastered objects first, removes them from
   * the map and calls itself for the rest. Every Ufid's remote id must already be in
   * persistedRemoteObjectIds.
   */
  private void createMultiObjectSetToPersistUfids(WTKeyedHashMap fedToUfidMap, WTHashSet newEntries, HashMap<String, RemoteObjectId> persistedRemoteObjectIds, HashMap<ObjectReference, Repository> masterMap, boolean multiIterated)
    throws WTException, WTPropertyVetoException
  {
    Iterator fedIter;
    if (multiIterated)
      fedIter = ((WTSet)fedToUfidMap.keySet()).persistableIterator(Mastered.class, true);
    else
      fedIter = ((WTSet)fedToUfidMap.keySet()).persistableIterator();

    while (fedIter.hasNext())
    {
      Federatable fed = (Federatable)fedIter.next();
      Ufid ufid = (Ufid)fedToUfidMap.get(fed);

      // The birth repository must already exist; assignAndStoreUfid creates missing ones before
      // this runs.
      Repository birthRepository = FederatableServerHelper.getRepository(ufid.getGuid());
      RemoteObjectId roi = persistedRemoteObjectIds.get(ufid.getObjectId());

      // The last known repository defaults to the birth repository unless the object's info names
      // one.
      Repository lastKnownRepository = birthRepository;
      FederatableInfo fedInfo = fed.getFederatableInfo();
      if (fedInfo != null) {
        Repository knownRepository = fedInfo.getLastKnownRepository();
        if (knownRepository != null) {
          lastKnownRepository = knownRepository;
        }
      }
      RemoteObjectInfo remoteObjectInfo = RemoteObjectInfo.newRemoteObjectInfo(roi.getRemoteObjectId(), birthRepository, lastKnownRepository);

      if ((remoteObjectInfo.getRemoteId() == -1L) || (remoteObjectInfo.getRemoteId() != roi.getPersistInfo().getObjectIdentifier().getId()))
      {
        remoteObjectInfo.setRemoteId(roi.getPersistInfo().getObjectIdentifier().getId());
      }

      remoteObjectInfo.setLocalObject(fed);
      // Only records not yet persisted are queued, so existing rows are not stored twice.
      if (!PersistenceHelper.isPersistent(remoteObjectInfo)) {
        newEntries.add(remoteObjectInfo);
      }

      // fedInfo is non-null here because seperatePersistedAndNonPersistedRemoteObjectIds gave
      // every federatable a fresh FederatableInfo.
      Repository owningRepository = validateOwningRepository(fed, fedInfo);

      if (owningRepository == null) {
        owningRepository = birthRepository;
      }

      // Masters record their owning repository so it is available through the method context under
      // MasterOwnerMap.
      if ((fed instanceof Mastered)) {
        masterMap.put(ObjectReference.newObjectReference(fed), owningRepository);
      }

      if (!FederatableServerHelper.getLocalRepository().equals(owningRepository)) {
        OwningRepositoryLocalObject orlo = OwningRepositoryLocalObject.newOwningRepositoryLocalObject(owningRepository, fed);

        if (!PersistenceHelper.isPersistent(orlo)) {
          newEntries.add(orlo);
        }
      }

    }

    // An existing map in the method context is kept, and an empty map is never published.
    Object transientMap = MethodContext.getContext().get("MasterOwnerMap");
    if ((transientMap == null) && (masterMap != null) && (masterMap.size() > 0)) {
      MethodContext.getContext().put("MasterOwnerMap", masterMap);
    }

    // Removing Mastered keys alters the caller's map, and the recursive call with false handles
    // the non-master remainder with a plain iterator.
    if (multiIterated) {
      ((WTSet)fedToUfidMap.keySet()).removeAll(Mastered.class, true);
      if (((WTSet)fedToUfidMap.keySet()).size() > 0)
        createMultiObjectSetToPersistUfids(fedToUfidMap, newEntries, persistedRemoteObjectIds, masterMap, false);
    }
  }

  /**
   * Returns the stored RemoteObjectId for the Ufid's remote id, storing a new one first when none
   * exists. The new record goes in within its own transaction; the shared cache is updated only
   * when that commits.
   */
  private RemoteObjectId createOrGetRemoteObjectId(Ufid ufid)
    throws WTException
  {
    RemoteObjectId final_roi = getRemoteObjectIdFromDB(ufid.getObjectId());
    if (final_roi == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("storeUfidIfNecessary: No RemoteObjectId entry found for the ID :" + ufid.getObjectId());
      }

      Transaction tr = null;
      try {
        // Nested inside any transaction the caller holds.
        tr = new Transaction();
        tr.start();
        synchronized (this) {
          final_roi = (RemoteObjectId)PersistenceHelper.manager.store(RemoteObjectId.newRemoteObjectId(ufid.getObjectId()));

          if (logger.isDebugEnabled()) {
            logger.debug("storeUfidIfNecessary: IN SYNC BLOCK: New remoteObjectId: " + final_roi);
          }

          final RemoteObjectId f_final_roi = final_roi;

          Transaction.addTransactionListener(new TransactionCommitListener()
          {
            public void finishTransaction()
              throws WTException
            {
            }

            public void beforeCompletion()
              throws WTException
            {
            }

            public void notifyCommit()
            {
              try
              {
                StandardUfidSrvService.RemoteObjIdCache.put(f_final_roi);
              }
              catch (WTException wte) {
                throw new WTRuntimeException(wte);
              }
            }

            public void notifyRollback() {
              try {
                StandardUfidSrvService.RemoteObjIdCache.remove(f_final_roi);
              }
              catch (WTException wte) {
                throw new WTRuntimeException(wte);
              }
            }
          });
          // Clearing tr after commit stops the finally block from rolling back a committed
          // transaction.
          tr.commit();

          tr = null;
        }
      } finally {
        if (tr != null)
          tr.rollback();
      }
    }
    return final_roi;
  }

  /**
   * Reconciles the owning repository known to the server with the one in the object's info. When
   * both are set they must be equal, or resource key 9 is raised; otherwise whichever is set is
   * returned, or null when neither is.
   */
  private Repository validateOwningRepository(Federatable fed, FederatableInfo fedInfo)
    throws UfidException
  {
    Repository owningRepository = FederatableServerHelper.getOwningRepository(fed, false);
    Repository repository = owningRepository;

    Repository foOwningRepository = fedInfo.getOwningRepository();
    // For example, server owner R1 with info owner R2 throws; R1 with no info owner returns R1; no
    // server owner with info owner R2 returns R2.
    if ((foOwningRepository != null) && (owningRepository != null)) {
      if (!foOwningRepository.equals(owningRepository)) {
        throw FederatableServerHelper.generateWrappedUIException(new UfidException("wt.ufid.ufidResource", "9", new Object[] { FederatableServerHelper.getObjectIdInfoForErrorMsg(fed) }), fed);
      }

      repository = foOwningRepository;
    }

    return repository != null ? repository : foOwningRepository;
  }

  /**
   * Copies the Ufids into a Vector for findCorrespondingObjectSet; an empty collection gives an
   * empty map without a query.
   */
  private HashMap<Ufid, Federatable> findPersistedFederatables(Collection<Ufid> values)
    throws UfidException
  {
    Iterator valuesIter = values.iterator();
    Vector vUfids = new Vector(values.size());
    while (valuesIter.hasNext()) {
      Object o = valuesIter.next();

      vUfids.add(o);
    }
    HashMap fedToUfidMapPersistedFed;
    if (vUfids.size() > 0) {
      // Access enforcement is turned off so objects the caller cannot read still count as
      // persisted; the previous setting is restored in finally even on failure.
      boolean acEnforced = SessionServerHelper.manager.setAccessEnforced(false);
      try {
        fedToUfidMapPersistedFed = findCorrespondingObjectSet(vUfids);
      } finally {
        SessionServerHelper.manager.setAccessEnforced(acEnforced);
      }
    }
    else {
      fedToUfidMapPersistedFed = new HashMap();
    }

    return fedToUfidMapPersistedFed;
  }

  /**
   * Debug-only dump of which federatables have a Ufid; a WTException while iterating is logged and
   * not rethrown.
   */
  private static void logFederatableToUfidStatus(WTCollection federatables, Map mapOfFedAndUfids)
  {
    try
    {
      if (logger.isDebugEnabled()) {
        // Missing count is collection size minus mapped keys, for example 5 objects with 3 Ufids
        // logs 2.
        logger.debug("Number of Federatables without UFIDs is <" + (federatables.size() - mapOfFedAndUfids.keySet().size()) + ">");

        Iterator ftiter = federatables.persistableIterator();

        while (ftiter.hasNext()) {
          Federatable ftble = (Federatable)ftiter.next();

          logger.debug("Federatable <" + ((ftble != null) && (ftble.getPersistInfo() != null) ? ftble.getPersistInfo().getObjectIdentifier() : "null") + "> : UFID <" + mapOfFedAndUfids.get(ftble) + ">");
        }
      }
    }
    catch (WTException wte)
    {
      logger.error("Error encountered in logFederatableToUfidStatus()");
      wte.printStackTrace();
    }
  }

  /**
   * Reference-based version of the status dump; elements that are not ObjectReferences are
   * skipped.
   */
  private static void logFederatableRefToUfidStatus(WTCollection federatableRefs, Map mapOfFedRefsAndUfids)
  {
    if (logger.isDebugEnabled()) {
      logger.debug("Number of Federatables without UFIDs is <" + (federatableRefs.size() - mapOfFedRefsAndUfids.keySet().size()) + ">");

      Iterator ftiter = federatableRefs.referenceIterator();

      while (ftiter.hasNext()) {
        Object obj = ftiter.next();
        if (!(obj instanceof ObjectReference))
          continue;
        ObjectReference ftbleRef = (ObjectReference)obj;

        logger.debug("FederatableRef <" + ftbleRef + "> : UFID <" + mapOfFedRefsAndUfids.get(ftbleRef) + ">");
      }
    }
  }

  /**
   * Static facade over one lazily created RemoteObjectIdCache. Each record is stored under two
   * keys, its remote id string and its object identifier, so both getRemoteObjectId forms hit the
   * same entries.
   */
  private static class RemoteObjIdCache
  {
    /**
     * Created on first use by getCache.
     */
    private static StandardUfidSrvService.RemoteObjectIdCache _remoteIdCache = null;

    /**
     * A RemoteException from the cache constructor is rethrown as a WTException.
     */
    private static StandardUfidSrvService.RemoteObjectIdCache getCache()
      throws WTException
    {
      if (_remoteIdCache == null) {
        try {
          _remoteIdCache = new StandardUfidSrvService.RemoteObjectIdCache();
        }
        catch (RemoteException re) {
          throw new WTException(re);
        }
      }

      return _remoteIdCache;
    }

    /**
     * Caches only records known to be persistent. An unsaved instance is replaced by the stored
     * record with the same remote id string, and nothing is cached when the database has none.
     */
    public static void put(RemoteObjectId roi)
      throws WTException
    {
      RemoteObjectId roiFromDB = null;

      roiFromDB = PersistenceHelper.isPersistent(roi) ? roi : StandardUfidSrvService.getRemoteObjectIdFromDB(roi.getRemoteObjectId());

      if (roiFromDB != null)
      {
        if (StandardUfidSrvService.logger.isDebugEnabled()) {
          StandardUfidSrvService.logger.debug("RemoteObjIdCache put : " + roi);
        }
        // Both keys point to the same instance, so a lookup by string and a lookup by identifier
        // return the same cached record.
        getCache().put(roiFromDB.getRemoteObjectId(), roiFromDB);

        getCache().put(PersistenceHelper.getObjectIdentifier(roiFromDB), roiFromDB);
      }
    }

    public static RemoteObjectId get(String remoteId)
      throws WTException
    {
      if (StandardUfidSrvService.logger.isDebugEnabled()) {
        StandardUfidSrvService.logger.debug("RemoteObjIdCache get by remote object id : " + remoteId);
      }

      return (RemoteObjectId)getCache().get(remoteId);
    }

    public static RemoteObjectId get(ObjectIdentifier oid) throws WTException
    {
      if (StandardUfidSrvService.logger.isDebugEnabled()) {
        StandardUfidSrvService.logger.debug("RemoteObjIdCache get by OID : " + oid);
      }

      return (RemoteObjectId)getCache().get(oid);
    }

    /**
     * Evicts both keys, so neither lookup form can return a record after removal.
     */
    public static void remove(RemoteObjectId roi) throws WTException
    {
      if (StandardUfidSrvService.logger.isDebugEnabled()) {
        StandardUfidSrvService.logger.debug("RemoteObjIdCache remove : " + roi);
      }

      getCache().remove(roi.getRemoteObjectId());

      getCache().remove(PersistenceHelper.getObjectIdentifier(roi));
    }
  }

  /**
   * Concrete CacheManager subclass that backs RemoteObjIdCache; its constructor can throw
   * RemoteException, as CacheManager's does.
   */
  public static class RemoteObjectIdCache extends CacheManager
  {
    public RemoteObjectIdCache()
      throws RemoteException
    {
    }
  }

  /**
   * On removal of federatables, queues the RemoteObjectInfo rows that point at them. A step run
   * when the transaction finishes then deletes every queued row.
   */
  private class PREDeleteListener extends ServiceEventListenerAdapter
  {
    PREDeleteListener(String serviceId)
    {
      super(serviceId);
    }

    public void notifyVetoableMultiObjectEvent(Object event)
      throws WTException
    {
      PersistenceManagerEvent pmEvent = (PersistenceManagerEvent)event;

      WTCollection targets = (WTCollection)pmEvent.getEventTarget();

      // Only Federatable targets matter; an event with none returns before any query.
      WTCollection fedCollection = targets.subCollection(Federatable.class);

      if (fedCollection.isEmpty()) {
        return;
      }
      if (StandardUfidSrvService.logger.isDebugEnabled()) {
        StandardUfidSrvService.logger.debug("In PRE_REMOVE Listener\n" + fedCollection + "==" + "PRE_REMOVE");
      }
      // The ids feed an IN condition on the local object reference id of RemoteObjectInfo.
      long[] objectIds = fedCollection.toIdArray();

      QuerySpec qs = new QuerySpec();
      int riNum = qs.addClassList(RemoteObjectInfo.class, true);
      SearchCondition findQuerySearchCondition = new SearchCondition(new ClassAttribute(RemoteObjectInfo.class, "localObjectReference.key.id"), "IN", new ArrayExpression(objectIds));

      qs.appendWhere(findQuerySearchCondition, new int[] { riNum });

      WTCollection twinRemoteObjInfoCollection = new WTHashSet();
      PersistenceHelper.manager.find(qs, (ResultProcessor)twinRemoteObjInfoCollection);

      // More rows than removed objects means some object has two rows, which raises resource key
      // 13 and vetoes the removal.
      if (twinRemoteObjInfoCollection.size() > objectIds.length) {
        Object[] errParams = new Object[0];

        throw FederatableServerHelper.generateWrappedUIException(new UfidException("wt.ufid.ufidResource", "13", errParams));
      }

      // The list lives in the transaction global map, so rows queued by several events in one
      // transaction are deleted together.
      List deletionList = (List)Transaction.getGlobalMap().get("UfidDeletionList");
      if (deletionList == null) {
        deletionList = new ArrayList();
        Transaction.getGlobalMap().put("UfidDeletionList", deletionList);
      }

      for (Iterator iter = twinRemoteObjInfoCollection.persistableIterator(); iter.hasNext(); ) {
        RemoteObjectInfo roi = (RemoteObjectInfo)iter.next();

        // Checked so a row queued by an earlier event is not deleted twice.
        if (!deletionList.contains(roi))
          deletionList.add(roi);
      }

      // Deletes the collected remote object records when the transaction finishes
      Transaction.addTransactionListener(new TransactionCommitListener()
      {
        // The first such step to run deletes every queued row and removes the list. Steps
        // registered by later events in the same transaction then find no list and do nothing.
        public void finishTransaction()
          throws WTException
        {
          Map globalMap = Transaction.getGlobalMap();
          ArrayList pendingDeletions = (ArrayList)globalMap.get("UfidDeletionList");
          if (StandardUfidSrvService.logger.isDebugEnabled()) {
            StandardUfidSrvService.logger.debug("------------------Entering StandardUfidSrvService PRE_REMOVE Listener -------------------------------");
          }
          if (pendingDeletions != null) {
            int size = pendingDeletions.size();
            if (StandardUfidSrvService.logger.isDebugEnabled()) {
              StandardUfidSrvService.logger.debug("\t------------------ StandardUfidSrvService PRE_REMOVE Listener Records to delete: " + size + " -------------------------------");
            }
            if (size > 0) {
              // Each deletion goes through RemoteObjectUtil.deleteRemoteObject.
              for (int i = 0; i < size; i++) {
                FederatableServerHelper.RemoteObjectUtil.deleteRemoteObject((RemoteObjectInfo)pendingDeletions.get(i));
              }
              globalMap.remove("UfidDeletionList");
            }
          }
        }

        public void beforeCompletion()
          throws WTException
        {
        }

        public void notifyRollback()
        {
        }

        public void notifyCommit()
        {
        }
      }, 100);
    }
  }

  /**
   * On link cleanup, queues the RemoteObjectInfo rows of Federatable links being removed. It uses
   * the same UfidDeletionList as the remove listener but registers no finish step of its own, so
   * the rows are deleted when a remove listener's finish step drains the list.
   */
  private class PRECleanUpLinkListener extends ServiceEventListenerAdapter
  {
    PRECleanUpLinkListener(String serviceId)
    {
      super(serviceId);
    }

    public void notifyVetoableMultiObjectEvent(Object event)
      throws WTException
    {
      PersistenceManagerEvent pmEvent = (PersistenceManagerEvent)event;

      WTSet fedSet = new WTHashSet();

      // The event target maps each reference to the set of links being cleaned up; only keys that
      // are Federatable are examined.
      WTKeyedMap targetlinkMap = (WTKeyedMap)pmEvent.getEventTarget();

      WTCollection targetLinks = targetlinkMap.wtKeySet().subCollection(Federatable.class);

      Iterator iter = targetLinks.iterator();
      while (iter.hasNext()) {
        WTReference wtref = (WTReference)iter.next();
        fedSet.addAll((WTSet)targetlinkMap.get(wtref));
      }

      // Keeps only links that are themselves Federatable, since only those can have
      // RemoteObjectInfo rows.
      fedSet.retainAll(Federatable.class, true);

      // Access enforcement is off for the whole lookup and restored in finally, so unreadable
      // objects still have their rows queued.
      boolean acEnforced = SessionServerHelper.manager.setAccessEnforced(false);
      try {
        // Debug only; each role is fetched in its own try, so a role that cannot be loaded is
        // logged without stopping the listener.
        if (StandardUfidSrvService.logger.isDebugEnabled())
        {
          iter = fedSet.persistableCollection().iterator();
          while (iter.hasNext()) {
            Object objLnk = iter.next();
            try {
              BinaryLink lnk = (BinaryLink)objLnk;
              StandardUfidSrvService.logger.debug("RoleA of the link is: " + lnk.getRoleAObject());
            } catch (Exception roleAe) {
              StandardUfidSrvService.logger.debug("RoleA of the link " + objLnk.toString() + " is unable to be retrieved.\n" + roleAe.getLocalizedMessage());
            }

            try
            {
              BinaryLink lnk = (BinaryLink)objLnk;
              StandardUfidSrvService.logger.debug("RoleB of the link is: " + lnk.getRoleBObject());
            }
            catch (Exception roleBe)
            {
              StandardUfidSrvService.logger.debug("RoleB of the link " + objLnk.toString() + " is unable to be retrieved.\n" + roleBe.getLocalizedMessage());
            }

          }

        }

        try
        {
          long[] objectIds = fedSet.toIdArray();

          if (objectIds.length > 0)
          {
            QuerySpec qs = new QuerySpec();
            int riNum = qs.addClassList(RemoteObjectInfo.class, true);
            SearchCondition findQuerySearchCondition = new SearchCondition(new ClassAttribute(RemoteObjectInfo.class, "localObjectReference.key.id"), "IN", new ArrayExpression(objectIds));

            qs.appendWhere(findQuerySearchCondition, new int[] { riNum });

            WTCollection twinRemoteObjInfoCollection = new WTHashSet();
            PersistenceHelper.manager.find(qs, (ResultProcessor)twinRemoteObjInfoCollection);

            // Same check as the remove listener: more rows than links raises resource key 13.
            if (twinRemoteObjInfoCollection.size() > objectIds.length) {
              Object[] errParams = new Object[0];

              throw FederatableServerHelper.generateWrappedUIException(new UfidException("wt.ufid.ufidResource", "13", errParams));
            }

            for (Iterator riIter = twinRemoteObjInfoCollection.persistableIterator(); riIter.hasNext(); ) {
              RemoteObjectInfo roi = (RemoteObjectInfo)riIter.next();

              List deletionList = (List)Transaction.getGlobalMap().get("UfidDeletionList");
              if (deletionList == null) {
                deletionList = new ArrayList();
                deletionList.add(roi);
                Transaction.getGlobalMap().put("UfidDeletionList", deletionList);
              }
              else
              {
                // Adds the row once when it is not yet in the list.
                while (!deletionList.contains(roi))
                  deletionList.add(roi);
              }
            }
          }
        }
        catch (WTException wte)
        {
          wte.printStackTrace();
          throw new UfidException(wte);
        }
      } finally {
        SessionServerHelper.manager.setAccessEnforced(acEnforced);
      }
    }
  }

  /**
   * Before federatables are stored, passes them to PRE_STORE store delegates, one call for
   * Iterated objects and one for the rest. The first element of each group chooses its delegate.
   */
  private class PREStoreListener extends ServiceEventListenerAdapter
  {
    PREStoreListener(String serviceId)
    {
      super(serviceId);
    }

    public void notifyVetoableMultiObjectEvent(Object event)
      throws WTException
    {
      PersistenceManagerEvent pmEvent = (PersistenceManagerEvent)event;

      WTCollection targets = (WTCollection)pmEvent.getEventTarget();

      WTCollection fedCollection = targets.subCollection(Federatable.class);

      if (StandardUfidSrvService.logger.isDebugEnabled()) {
        StandardUfidSrvService.logger.debug("In PRE_STORE listener\nwith Collection ==" + UfidStoreDelegate.class + "==" + "PRE_STORE");
      }
      // Iterated objects are handled as one group; a missing delegate for them propagates as an
      // exception.
      WTCollection wtCollectionOfIteratedFeds = fedCollection.subCollection(Iterated.class);
      Iterator federatablesIter = wtCollectionOfIteratedFeds.persistableIterator();
      if (federatablesIter.hasNext())
      {
        UfidStoreDelegate usd = (UfidStoreDelegate)DefaultServiceProvider.getService(UfidDelegate.class, "PRE_STORE", federatablesIter.next());

        if (StandardUfidSrvService.logger.isDebugEnabled()) {
          StandardUfidSrvService.logger.debug("Using delegate" + usd);
        }
        usd.process(wtCollectionOfIteratedFeds);
      }

      WTCollection wtCollectionOfNonIteratedFeds = new WTArrayList(fedCollection);
      wtCollectionOfNonIteratedFeds.removeAll(Iterated.class, true);

      federatablesIter = wtCollectionOfNonIteratedFeds.persistableIterator();
      if (federatablesIter.hasNext())
      {
        // For the non-Iterated group a missing PRE_STORE delegate is ignored and those objects are
        // stored without delegate processing.
        try {
          UfidStoreDelegate usd = (UfidStoreDelegate)DefaultServiceProvider.getService(UfidDelegate.class, "PRE_STORE", federatablesIter.next());

          if (StandardUfidSrvService.logger.isDebugEnabled())
            StandardUfidSrvService.logger.debug("Using delegate" + usd);
          usd.process(wtCollectionOfNonIteratedFeds);
        }
        catch (UnableToCreateServiceException e)
        {
        }
      }
    }
  }

  /**
   * After federatables are stored, passes them to POST_STORE store delegates, split into Iterated
   * and non-Iterated groups as in PRE_STORE.
   */
  private class POSTStoreListener extends ServiceEventListenerAdapter
  {
    POSTStoreListener(String serviceId)
    {
      super(serviceId);
    }

    public void notifyVetoableMultiObjectEvent(Object event)
      throws WTException
    {
      PersistenceManagerEvent pmEvent = (PersistenceManagerEvent)event;

      WTCollection targets = (WTCollection)pmEvent.getEventTarget();

      WTCollection fedCollection = targets.subCollection(Federatable.class);

      if (StandardUfidSrvService.logger.isDebugEnabled()) {
        StandardUfidSrvService.logger.debug("In POST_STORE Listener\n" + fedCollection + "==" + UfidStoreDelegate.class + "==" + "POST_STORE");
      }

      try
      {
        WTCollection wtCollectionOfIteratedFeds = fedCollection.subCollection(Iterated.class);

        Iterator federatablesIter = wtCollectionOfIteratedFeds.persistableIterator();
        if (federatablesIter.hasNext())
        {
          UfidStoreDelegate usd = (UfidStoreDelegate)DefaultServiceProvider.getService(UfidDelegate.class, "POST_STORE", federatablesIter.next());

          if (StandardUfidSrvService.logger.isDebugEnabled()) {
            StandardUfidSrvService.logger.debug("Using delegate" + usd);
          }
          usd.process(wtCollectionOfIteratedFeds);
        }

        WTCollection wtCollectionOfNonIteratedFeds = new WTArrayList(fedCollection);
        wtCollectionOfNonIteratedFeds.removeAll(Iterated.class, true);

        federatablesIter = wtCollectionOfNonIteratedFeds.persistableIterator();
        // Unlike PRE_STORE, a missing delegate for either group is not ignored here.
        if (federatablesIter.hasNext()) {
          UfidStoreDelegate usd = (UfidStoreDelegate)DefaultServiceProvider.getService(UfidDelegate.class, "POST_STORE", federatablesIter.next());

          if (StandardUfidSrvService.logger.isDebugEnabled())
            StandardUfidSrvService.logger.debug("Using delegate" + usd);
          usd.process(wtCollectionOfNonIteratedFeds);
        }
      }
      catch (UnableToCreateServiceException e)
      {
        // The missing-delegate error is rethrown as a WTException, which vetoes the event.
        throw new WTException(e);
      }
    }
  }
}
