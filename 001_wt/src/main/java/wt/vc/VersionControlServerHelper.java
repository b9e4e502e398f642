package wt.vc;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.method.MethodContext;
import wt.org.WTPrincipalReference;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.series.MultilevelSeries;
import wt.services.ManagerServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewReference;
import wt.vc.views.ViewVariations;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public final class VersionControlServerHelper {
   private static final String RESOURCE = "wt.vc.vcResource";

   private static final String CLASSNAME =
         VersionControlServerHelper.class.getName();

   public static final VersionControlSvrService service =
         (VersionControlSvrService) ManagerServiceFactory.getDefault().getManager
         (VersionControlSvrService.class);

   /**
    * Constants for the context value MethodContext.getContext().get()
    */
   public static final String VC_ALL_DELETED_ITERATIONS =
         "VC_ALL_DELETED_ITERATIONS";

   private static final String CHANGE_MASTER_SERIES_MAP =
         "CHANGE_MASTER_SERIES_MAP";

   /**
    * Index list for appendWhere. Each spec here holds a single class, so its conditions always
    * target position 0.
    */
   private static final int[] ARRAY_OF_ZERO = {0};

   public static Iterated getLatestIteration(long rootIdentifier)
    throws WTException, VersionControlException {

      QuerySpec qs;
      qs = new QuerySpec(Iterated.class);
      // The branch/root identifier condition and the latest-flag condition are ANDed, so the
      // result is the latest iteration of that one branch.
      qs.appendWhere(VersionControlHelper.getSearchCondition(Iterated.class,
         rootIdentifier), ARRAY_OF_ZERO); // only one class in spec
      qs.appendAnd();
      qs.appendWhere(VersionControlHelper.getSearchCondition(Iterated.class,
         true), ARRAY_OF_ZERO);

      QueryResult result = PersistenceHelper.manager.find(qs);
      // At most one iteration per branch may be flagged latest. Finding more is reported as an
      // error carrying the count, and finding none returns null instead of throwing.
      if (result.size() > 1) { throw new VersionControlException(RESOURCE,
            "10",
            new Object[]
            {new Integer(result.size())});
      }
      if (result.size() == 0) return null;

      return (Iterated) result.nextElement();
   }

   public static void initalizeIterationCookies(Iterated iterated)
    throws VersionControlException {
      // Initalize iteration cookies (both of them)

      try {
         // Only fills in missing pieces. Existing iteration info, version info, modifier and
         // creator are left untouched, so calling this twice is harmless.
         if (iterated.getIterationInfo() == null) {
            iterated.setIterationInfo(IterationInfo.newIterationInfo());
         }

         // Initialize the VerionInfo if it is null and the Iterated is
         // Versioned.
         if ( (iterated instanceof Versioned)
               && ( ( (Versioned) iterated).getVersionInfo() == null)) {
            ( (Versioned) iterated).setVersionInfo(VersionInfo.
                  newVersionInfo());
            ( (Versioned) iterated).getVersionInfo().setIdentifier(
                  VersionIdentifier.newVersionIdentifier(
                  VersionControlHelper.getVersionIdentifierSeries(
                  (Versioned) iterated)));
         }

         WTPrincipalReference princRef;
         // The session principal is looked up once and used as the default for both modifier and
         // creator.
         princRef = WTPrincipalReference.newWTPrincipalReference(
               SessionHelper.manager.getPrincipal());
         if (iterated.getIterationInfo().getModifier() == null) {
            iterated.getIterationInfo().setModifier(princRef);
         }
         if (iterated.getIterationInfo().getCreator() == null) {
            iterated.getIterationInfo().setCreator(princRef);
         }
      }

      catch (WTException wte) {
         wte.printStackTrace();
         throw new VersionControlException(wte);
      }

      catch (WTPropertyVetoException wtpe) {
         wtpe.printStackTrace();
         throw new VersionControlException(wtpe);
      }
   }

   /**
    * @param iterated
    * @return iterated's ControlBranch, or null if it is not set.
    * @throws VersionControlException
    */
   public static ControlBranch getControlBranch(Iterated iterated)
    throws VersionControlException {
      ControlBranch controlBranch = null;

      try {
         if (iterated.getControlBranch() != null) { return iterated.
               getControlBranch(); }

         // If the branch id was never initialized, there is nothing to look up, so null is
         // returned without a database round trip.
         if ( !VersionControlHelper.isBranchIdInitialized(iterated)) { return
               controlBranch; }

         // Since the ControlBranch is global for all iterations with the
         // same rootIdentifier, try to retrieve it.
         ObjectIdentifier objectId = ObjectIdentifier.
               newObjectIdentifier(Class.forName("wt.vc.ControlBranch"),
                                   VersionControlHelper.getBranchIdentifier(
               iterated));

         try {
            controlBranch = (ControlBranch) PersistenceServerHelper.manager.
                  restore(objectId);
         }

         catch (ObjectNoLongerExistsException one) {
            controlBranch = null;
         }

      }

      catch (ClassNotFoundException cnfe) {
         throw new VersionControlException(cnfe);
      }

      catch (WTException wte) {
         wte.printStackTrace();
         throw new VersionControlException(wte);
      }

      return controlBranch;
   }

   /**
    * @param localReferences a wtCollection of Iterateds
    * @return a WTCollection of ControlBranches that corresponds to the
    *   ControlBranches for the Iterateds or ObjectIdentifiers of ControlBranches
    *   if they are not resolved, or null if the collection is empty.
    * @exception VersionControlException
    */
   public static WTCollection getControlBranches(WTCollection localReferences)
    throws VersionControlException {
      WTCollection result = null;
      try {
         // Entries that are already set are added as ControlBranch objects, and unset ones are
         // added as ObjectIdentifiers. Callers must handle both kinds. The list is created lazily,
         // so an empty input yields null rather than an empty collection.
         Iterator itr = localReferences.persistableIterator();
         while (itr.hasNext()) {
            Iterated iterated = (Iterated) itr.next();
            if (iterated.getControlBranch() != null) {
               if (result == null) {
                  result = new WTArrayList();
               }
               result.add(iterated.getControlBranch());
            } else {
               ObjectIdentifier objectId = ObjectIdentifier.
                  newObjectIdentifier(ControlBranch.class,
                                      VersionControlHelper.getBranchIdentifier(
                  iterated));
               if (result == null) {
                  result = new WTArrayList();
               }
               result.add(objectId);
            }
         }
      } catch (WTException e) {
         throw new VersionControlException(e);
      }

      return result;
   }

   /**
    * Does nothing.
    */
   public static void setControlBranch(Iterated iterated) {
   }

   public static void setBranchIdentifier(Iterated iterated, long newBranchId)
    throws VersionControlException {

      try {
         if (iterated == null || iterated.getIterationInfo() == null) {
            throw new VersionControlException(RESOURCE,
                  "0", null);
         }

         iterated.getIterationInfo().setBranchId(newBranchId);
      }

      catch (WTPropertyVetoException wtpe) {
         throw new VersionControlException(wtpe);
      }
   }

   public static void removeControlBranchFor(Iterated iterated)
    throws VersionControlException {

      try {
         long rootId = VersionControlHelper.getBranchIdentifier(iterated);
         // The branch is identified by the iteration's branch identifier. It is restored first and
         // then removed.
         PersistenceServerHelper.manager.remove(PersistenceServerHelper.
                                                manager.restore(ObjectIdentifier.
               newObjectIdentifier(ControlBranch.class,
                                   rootId)));
      }

      catch (ObjectNoLongerExistsException one) {
         // Don't worry about it -- this deleted for another iteration...
      }

      catch (WTException wte) {
         throw new VersionControlException(wte);
      }
   }

   public static Versionable restoreVersionable(VersionForeignKey vfk)
    throws VersionControlException {

      Versionable restored = null;
      try {
         Class cls = Class.forName(vfk.getClassname());

         // getValidTableName answers "N/A" for a class with no table of its own. Only then must
         // descendants be searched to find the row.
         String iiTable = DatabaseInfoUtilities.getValidTableName(cls);
         QuerySpec qs = new QuerySpec(cls);

         vfk.appendKeyCriteria(qs);

         if (!"N/A".equals(iiTable)) {
            qs.setDescendantQuery(false);
         } else { // N/A -- no table of its own, so include descendants.
            qs.setDescendantQuery(true);
         }

         QueryResult result = PersistenceServerHelper.manager.query(qs);
         // The version foreign key must match exactly one row. Both zero and several matches
         // throw, reporting the branch id.
         if (result.size() > 1) {
            throw new VersionControlException(
                  RESOURCE,
                  "18",
                  new Object[]
                  {new Long(vfk.getBranchId()).toString()});
         } else if (result.size() < 1) {
            throw new VersionControlException(
                  RESOURCE,
                  "19",
                  new Object[]
                  {new Long(vfk.getBranchId()).toString()});
         }

         restored = (Versionable) result.nextElement();
      }

      catch (ClassNotFoundException cnfe) {
         throw new VersionControlException(cnfe);
      }

      catch (WTPropertyVetoException wtpe) {
         throw new VersionControlException(wtpe);
      }

      catch (QueryException qe) {
         throw new VersionControlException(qe);
      }

      catch (WTException wte) {
         throw new VersionControlException(wte);
      }

      return restored;
   }

   public static void inflateControlBranchesOf(WTCollection localReferences)
    throws VersionControlException {
      // Use a valued WTKeyedMap to allow inflation.
      WTValuedMap controlBranchMap = new WTValuedHashMap(localReferences.size());

      try {
         Iterator itr = localReferences.persistableIterator();
         while (itr.hasNext()) {
            Iterated iterated = (Iterated) itr.next();
            // Only iterateds still lacking a loaded branch are collected. Iterateds whose branch
            // is already set are not touched.
            if (iterated.getControlBranch() == null) {
               long branchIdentifier =
                     iterated.getBranchIdentifier();
               controlBranchMap.put(iterated,
                                    ObjectReference.newObjectReference(
                     ObjectIdentifier.
                     newObjectIdentifier(ControlBranch.class,
                                         branchIdentifier)));
            }
         }
         // Inflate the control branches that were ObjectIdentifiers...
         if (!controlBranchMap.isEmpty()) {
            // A single bulk inflate resolves every branch reference together instead of restoring
            // them one by one. The resolved objects are then written back onto their keys.
            controlBranchMap.wtValues().inflate();

            Iterator entries = controlBranchMap.entrySet().iterator();
            while (entries.hasNext()) {
               Map.Entry entry = (Map.Entry) entries.next();
               ((Iterated) ((WTReference)entry.getKey()).getObject()).
                     setControlBranch(
                     (ControlBranch) ( (WTReference) entry.getValue()).
                     getObject());
            }
         }
      } catch (WTException e) {
         throw new VersionControlException(e);
      } catch (WTPropertyVetoException e) {
         throw new VersionControlException(e);
      }
   }

   /**
    * @param localReferences a WTCollection of Iterateds
    * @return an array of WTHashSets, one for each master found in the
    *   iterateds, or null if there are none.
    */
   public static WTHashSet[] groupByMaster(WTCollection localReferences)
    throws VersionControlException {
      WTHashSet[] result = null;

      try {
         WTKeyedMap mastersMap = mapByMaster(localReferences);
         // An empty input gives null, not a zero-length array. The group order follows the map's
         // iteration order and is not sorted.
         if (mastersMap.size() > 0) {
            result = new WTHashSet[mastersMap.size()];
            Collection values = mastersMap.values();
            Iterator i = values.iterator();
            int j = 0;
            while(i.hasNext()){
               result[j] = (WTHashSet)i.next();
               j++;
            }
         }
      }
      catch (WTException e) {
         throw new VersionControlException(e);
      }

      return result;
   }

   /**
    * @param localReferences WTCollection of Iterateds
    * @return WTArrayList[], a sorted-grouped array of WTArrayLists for each
    *   branch found in the iterateds, or null if there are none.
    *   <p>
    *   That is: there will be one ControlBranch most likely with several
    *   ArrayLists of Iterated by their series order.  Each group have
    *   all the iterations for a particular Branch.
    */
   public static WTArrayList[] groupByBranch(WTCollection localReferences)
    throws VersionControlException {

      WTArrayList[] result = null;

      try {
         // Transfer all the iterateds into the collection under their branch identifier
         TreeMap map = new TreeMap();
         Iterator itr = localReferences.persistableIterator();

         while (itr.hasNext()) {
            Iterated iterated = (Iterated) itr.next();
            Long branchIdentifier = new Long(VersionControlHelper.
                  getBranchIdentifier(iterated));
            // Groups are keyed by branch identifier in a TreeMap, so the keys come out in
            // ascending numeric order.
            WTArrayList subSet = (WTArrayList) map.get(branchIdentifier);

            if (subSet == null) {
               WTArrayList newSet = new WTArrayList();
               newSet.add(iterated);
               map.put(branchIdentifier, newSet);
            } else {
               // Add the Iterated to this Set.
               IterationIdentifier inIid = VersionControlHelper.
                     getIterationIdentifier(iterated);
               boolean added = false;
               // Insertion sort by iteration series, keeping each group in ascending series order.
               // An iterated whose series equals one already in the group is not added, so each
               // group holds at most one iteration per series.
               for (int i = 0; i < subSet.size(); i++) {
                  Iterated subSetIte = (Iterated) subSet.getPersistable(i);
                  IterationIdentifier subIid = VersionControlHelper.
                        getIterationIdentifier(subSetIte);
                  if (inIid.getSeries().lessThan(subIid.getSeries())) {
                     subSet.add(i, iterated);
                     added = true;
                     break;
                  } else if (inIid.getSeries().equals(subIid.getSeries())) {
                     // Oops!!! This should not be.
                     added = true;
                     break;
                  }
               }
               // End of for...
               if (!added) {
                  subSet.add(iterated);
               }
            }
         }
         // End of while (itr.hasNext)...

         if (map.size() > 0) {
            result = new WTArrayList[map.size()];
            Collection values = map.values();
            // The array is filled from the last slot backwards, which reverses the ascending
            // TreeMap order. For example, branch ids 3, 7 and 9 give result[0] = the group for 9
            // and result[2] = the group for 3.
            int i = (map.size() - 1);

            for (Iterator j = values.iterator(); j.hasNext(); ) {
               result[i] = (WTArrayList) j.next();
               i--;
            }
         }
      }

      catch (WTException wte) {
         throw new VersionControlException(wte);
      }

      return result;
   }

   /**
    * Initializes iteration cookies of the given Iterated objects, setting
    *        the version identifier of versioned objects that have no
    *        version info yet.
    *
    * @param newIterations the WTCollection of Iterated objects to
    *        initialize the cookies for.
    * @exception VersionControlException
    */
   public static void initalizeIterationCookies(WTCollection newIterations)
    throws VersionControlException {
      // Initalize iteration cookies (both of them)

      WTCollection versionedObjects = new WTArrayList();

      try {

         // Collect the versioned objects that need a version identifier

         Iterator enumeration = newIterations.persistableIterator();

         while (enumeration.hasNext()) {

            Iterated iterated = (Iterated) enumeration.next();

            // First pass. This creates missing iteration info and collects the versioned objects
            // that still need a version identifier, so their series can be fetched in one batch
            // call.
            if (iterated.getIterationInfo() == null) {
               iterated.setIterationInfo(IterationInfo.newIterationInfo());
            }

            // Initialize the VerionInfo if it is null and the Iterated is
            // Versioned.
            if ( (iterated instanceof Versioned)
                  && ( ( (Versioned) iterated).getVersionInfo() == null)) {
               ( (Versioned) iterated).setVersionInfo(VersionInfo.
                     newVersionInfo());
               versionedObjects.connect(iterated, newIterations);
            }
         }

         // Look up the version identifier series to set the
         // versionIdentifier for each iterated.

         WTKeyedMap seriesMap = VersionControlHelper.
               getVersionIdentifierSeries(versionedObjects);

         WTPrincipalReference princRef;

         princRef = WTPrincipalReference.newWTPrincipalReference(
               SessionHelper.manager.getPrincipal());

         enumeration = versionedObjects.persistableIterator();

         while (enumeration.hasNext()) {
            Iterated iterated = (Iterated) enumeration.next();
            ( (Versioned) iterated).getVersionInfo().setIdentifier(
                  VersionIdentifier.newVersionIdentifier
                  ( (MultilevelSeries) seriesMap.get(iterated)));
         }

         // Last pass. It runs over all new iterations, not only the versioned ones, filling in a
         // modifier and creator wherever these are null.
         enumeration = newIterations.persistableIterator();

         while (enumeration.hasNext()) {
            Iterated iterated = (Iterated) enumeration.next();

            if (iterated.getIterationInfo().getModifier() == null) {
               iterated.getIterationInfo().setModifier(princRef);
            }
            if (iterated.getIterationInfo().getCreator() == null) {
               iterated.getIterationInfo().setCreator(princRef);
            }

         }
      }

      catch (WTException wte) {
         wte.printStackTrace();
         throw new VersionControlException(wte);
      }

      catch (WTPropertyVetoException wtpe) {
         wtpe.printStackTrace();
         throw new VersionControlException(wtpe);
      }
   }

   public static Iterated getLatestIteration(long rootIdentifier,
                                              Class iteratedClass)
    throws WTException, VersionControlException {

      QuerySpec qs;
      qs = new QuerySpec(iteratedClass);
      qs.appendWhere(VersionControlHelper.getSearchCondition(iteratedClass,
         rootIdentifier), ARRAY_OF_ZERO); // only one class in spec
      qs.appendAnd();
      qs.appendWhere(VersionControlHelper.getSearchCondition(iteratedClass,
         true), ARRAY_OF_ZERO);
      // Unlike the single-argument form, this restricts the query to exactly the given class and
      // excludes subclasses.
      try {
         qs.setDescendantQuery(false);
      } catch (wt.util.WTPropertyVetoException e) {
         throw new WTException(e);
      }

      QueryResult result = PersistenceHelper.manager.find(qs);
      if (result.size() > 1) { throw new VersionControlException(RESOURCE,
            "10",
            new Object[]
            {new Integer(result.size())});
      }
      if (result.size() == 0) return null;

      return (Iterated) result.nextElement();
   }

   /**
    * Explicitly carries forward the creator field of the predecessor Iterated
    *   to the successor or current Iterated.
    *   @param predecessor the Iterated object
    *   @param current the successor or current Iterated which should get the
    *      creator value.
    */
   public static void carryForwardVersionCreator(Iterated predecessor,
                                                  Iterated current) {
      try {
         // A veto here is only printed, not rethrown, so the caller cannot tell whether the
         // creator was copied.
         current.getIterationInfo().setCreator(predecessor.getIterationInfo().
                                               getCreator());
      }

      catch (WTPropertyVetoException wtpe) {
         wtpe.printStackTrace();
      }
   }

   public static void setLatestIfNecessary(Iterated iterated)
    throws VersionControlException {
      // In insert-node multi mode the latest flags are left unchanged.
      if(StandardVersionControlService.isInsertNodeMultiMode()) return;

      IterationIdentifier iteratedIid;
      try {
         Iterated prevLatest = VersionControlHelper.getLatestIteration(
               iterated, false);

         // In out-of-sequence insertion mode, when the helper finds no latest iteration, the
         // branch is queried directly by its id.
         if (prevLatest == null && StandardVersionControlService.isOutOfSequenceInsertionMode()) {
            // In out-of-sequence insertion mode, look up the latest
            // iteration of the branch directly.
            prevLatest = getLatestIteration(iterated.getIterationInfo().getBranchId());
         }

         if (prevLatest != null) {
            IterationIdentifier prevIid = VersionControlHelper.getIterationIdentifier(prevLatest);
            iteratedIid = VersionControlHelper.getIterationIdentifier(iterated);
            // Only a strictly higher series takes over the latest flag. An equal or lower series
            // is stored as not latest, and the previous latest keeps the flag.
            if (iteratedIid.getSeries().greaterThan(prevIid.getSeries())) {
               makeLatest(prevLatest, iterated);
            } else {
               iterated.getIterationInfo().setLatest(false);
            }
         } else { // prevLatest is null
            // With no previous latest iteration at all, this one becomes latest and gets no
            // predecessor.
            makeLatest(null, iterated);
         }
      }

      catch (WTPropertyVetoException wtpe) {
         throw new VersionControlException(wtpe);
      }

      catch (WTException wte) {
         throw new VersionControlException(wte);
      }
   }

   protected static void makeLatest(Iterated iterated)
    throws VersionControlException {
      try {
         makeLatest(VersionControlHelper.getLatestIteration(iterated, false), iterated);
      } catch (WTException e) {
         throw new VersionControlException(e);
      }
   }

   protected static void makeLatest(Iterated prevLatest, Iterated iterated)
    throws VersionControlException {
      try {
         if (prevLatest != null) {
            // Clearing the old latest flag is persisted in its own transaction. The reference is
            // nulled after commit, so the finally block rolls back only when the update or commit
            // threw.
            Transaction tx = new Transaction();
            try {
               tx.start();
               prevLatest.getIterationInfo().setLatest(false);
               PersistenceServerHelper.manager.update(prevLatest, false);
               tx.commit();
               tx = null;
            } finally {
               if(tx != null) tx.rollback();
            }
         }
         // The new iteration's flag is set only in memory; saving it is left to the caller.
         iterated.getIterationInfo().setLatest(true);
         // A predecessor link is recorded only to an iteration that is already persistent.
         if (prevLatest != null && PersistenceHelper.isPersistent(prevLatest)) {
            iterated.getIterationInfo().setPredecessor(ObjectReference.
               newObjectReference(prevLatest));
         }
      } catch (WTPropertyVetoException wtpe) {
         throw new VersionControlException(wtpe);
      } catch (PersistenceException wte) {
         throw new VersionControlException(wte);
      } catch (WTException wte) {
         throw new VersionControlException(wte);
      }
   }

   public static void setLatestIfNecessary(WTCollection localReferencesNew)
    throws WTException {
      if(StandardVersionControlService.isInsertNodeMultiMode()) return;
      try {
         // Every element must be an Iterated, or validate throws before anything is changed.
         CollectionsHelper.validate(localReferencesNew, Iterated.class);

         WTArrayList setLatest = new WTArrayList();

         IterationIdentifier iteratedIid;
         // One bulk query answers the current latest iteration for every branch in the collection.
         WTKeyedHashMap prevLatestMap = getLatestIteration(
               localReferencesNew);

         for (Iterator itr = localReferencesNew.persistableIterator();
               itr.hasNext(); ) {
            Iterated iterated = (Iterated) itr.next();

            Iterated prevLatest = (Iterated) prevLatestMap.get(
                  iterated);

            // If no latest iteration is known in the database for its branch, the iteration
            // becomes latest without a predecessor.
            if (prevLatest == null) {
               iterated.getIterationInfo().setLatest(true);
            } else {
               IterationIdentifier prevIid =
                     VersionControlHelper.getIterationIdentifier(
                     prevLatest);
               iteratedIid = VersionControlHelper.getIterationIdentifier(
                     iterated);
               if (iteratedIid.getSeries().greaterThan(prevIid.getSeries())) {
                  iterated.getIterationInfo().setLatest(true);
                  iterated.getIterationInfo().setPredecessor(ObjectReference.
                     newObjectReference(prevLatest));
                  // Several new iterations can share one previous latest. The contains check keeps
                  // it from being queued for update twice.
                  prevLatest.getIterationInfo().setLatest(false);
                  if (!setLatest.contains(prevLatest)) {
                     setLatest.add(prevLatest);
                  }
               } else {
                  iterated.getIterationInfo().setLatest(false);
               }
            }
         }

         // All demoted previous-latest rows are updated in one batch inside a single transaction.
         // As above, rollback happens only when commit is not reached.
         if (setLatest.size() > 0) {
            Transaction transaction  = new Transaction();
            try {
               transaction.start();
               PersistenceServerHelper.manager.update(setLatest);
               transaction.commit();
               transaction = null;
            }
            finally {
               if(transaction!= null) transaction.rollback();
            }
         }
      }

      catch (WTPropertyVetoException wtpe) {
         throw new WTException(wtpe);
      }
   }

   /**
    * Fetch the latest iteration for each of the supplied iteration.
    * @param localReferences A WTCollection of Iterated objects. Should be
    *          non-null.
    * @exception WTException If the supplied collection does not contain
    *            only Iterated objects.
    * @return an empty WTKeyedHashMap if nothing is found. Otherwise returns a
    *         map of the iteration to its latest iteration.
    */
   public static WTKeyedHashMap getLatestIteration(WTCollection localReferences)
    throws WTException {

      CollectionsHelper.validate(localReferences, Iterated.class);

      // branch id, and correspoinding iteration, for which information needs
      // to be fetched from db.
      Hashtable queryInfoMap = new Hashtable();

      // a map with all iterations for which latest iteration is to be fetched
      // from db.
      WTKeyedHashMap allIterations = new WTKeyedHashMap();

      // map of branch id and the corresponding latest iteration fetched
      // from the db.
      Hashtable latestIterationInDb = new Hashtable();

      Iterator itr = localReferences.persistableIterator();

      while (itr.hasNext()) {
         Iterated iterated = (Iterated) itr.next();

         // In out-of-sequence insertion mode every iteration's branch is queried, persistent or
         // not. Otherwise only persistent, non-working-copy iterations decide which branches are
         // looked up.
         if(StandardVersionControlService.isOutOfSequenceInsertionMode()){
            queryInfoMap.put(new Long(VersionControlHelper.getBranchIdentifier(
                  iterated)),
                  iterated);
         }
         else {
            if (PersistenceHelper.isPersistent(iterated)) {
               if(iterated instanceof Workable &&
                  WorkInProgressHelper.isWorkingCopy((Workable)iterated)){
                     continue;
                  }
               Long branchId = new Long(VersionControlHelper.getBranchIdentifier(
                     iterated));
               if(branchId != null){
                  // The table is keyed by branch, so several iterations of one branch produce a
                  // single lookup, and the last one seen is stored.
                  queryInfoMap.put(branchId, iterated);
               }
            }
         }
      }

      if (queryInfoMap.size() > 0) {

         int count = 0;
         long[] branchIds = new long[queryInfoMap.size()];
         Enumeration branchEnumer = queryInfoMap.keys();
         while (branchEnumer.hasMoreElements()) {
            branchIds[count++] = ( (Long) branchEnumer.nextElement()).
                  longValue();
         }

         QuerySpec qs = new QuerySpec(Iterated.class);
         // This selects rows flagged latest whose branch id is among the collected ids, across all
         // Iterated subclasses, in one query.
         qs.appendWhere(new SearchCondition(Iterated.class,
                                            "iterationInfo.latest",
                                            "TRUE"), ARRAY_OF_ZERO);
         qs.appendAnd();
         qs.appendWhere(new SearchCondition(new ClassAttribute(Iterated.
            class, "iterationInfo.branchId"), "IN",
               new ArrayExpression(branchIds)), ARRAY_OF_ZERO);

         QueryResult qr = PersistenceServerHelper.manager.query(qs);

         while (qr.hasMoreElements()) {
            Iterated iterated = (Iterated) qr.nextElement();
            // Results are indexed by branch id. If a branch had more than one latest row, the last
            // row returned wins.
            latestIterationInDb.put(new Long(
                  VersionControlHelper.getBranchIdentifier(iterated)), iterated);
         }

         // The mapping pass walks the whole input, so an iteration skipped above still gets an
         // entry when another iteration of the same branch caused its branch to be queried.
         // Iterations whose branch has no latest row are left out of the map.
         Iterator iterationEnumer = localReferences.persistableIterator();
         while (iterationEnumer.hasNext()) {
            Iterated iteration = (Iterated) iterationEnumer.next();
            Long branchId = new Long(VersionControlHelper.getBranchIdentifier(
                  iteration));

            if(branchId == null)
               continue;

            Iterated iterationKey = (Iterated) latestIterationInDb.get(
                  branchId);
            if (iterationKey != null) {
               allIterations.put(iteration, iterationKey);
            }
         }
      }

      return allIterations;
   }

   public static void setPredecessor(Iterated iterated,
                                      ObjectReference predecessorRef)
    throws VersionControlException {
      try {
         iterated.getIterationInfo().setPredecessor(predecessorRef);
      }

      catch (WTPropertyVetoException wtpe) {
         throw new VersionControlException(wtpe);
      }
   }

   public static void setLatest(Iterated iterated, boolean isItLatest)
    throws VersionControlException {
      try {
         iterated.getIterationInfo().setLatest(isItLatest);
      }

      catch (WTPropertyVetoException wtpe) {
         throw new VersionControlException(wtpe);
      }
   }


   public static void setVersionIdentifier(Versioned versionedObject,
                                      VersionIdentifier newVersionIdentifier,
                                      boolean checkSequenceGap)
    throws VersionControlException {

      // Always passes true for the third argument; only the sequence-gap check is left to the
      // caller.
      VersionControlHelper.setVersionIdentifier(versionedObject,
                                                newVersionIdentifier,
                                                true, checkSequenceGap);
   }

   public static StatementSpec getStatementSpec(List queryspecs,
                 SetOperator stateOpt) throws WTException {
     int size = queryspecs.size();
     // An empty list gives null. A single spec is returned as is, with the set operator ignored.
     // Only two or more specs are combined with the operator.
     if (size == 0) {
        return null;
     }
     else if (size == 1) {
        return ((QuerySpec) queryspecs.get(0));
     }
     else {
        try {
           CompoundQuerySpec qspec = new CompoundQuerySpec();
           qspec.setSetOperator(stateOpt);
             for (int i=0; i<size; i++)
              qspec.addComponent((QuerySpec)queryspecs.get(i));
                 return qspec;
        }
        catch (WTPropertyVetoException e) {
           throw new WTException(e);
        }
     }
   }

   public static WTValuedMap getControlBranchMap(WTCollection localReferences)
    throws WTException{
      // Use a valued WTKeyedMap to allow inflation.
      WTValuedMap controlBranchMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(localReferences.size()));

      Iterator itr = localReferences.persistableIterator();
      while (itr.hasNext()) {
         Iterated iterated = (Iterated) itr.next();

         // Loaded branches map to the ControlBranch itself. Branches that are only initialized map
         // to an ObjectIdentifier, so the map can be inflated later. Iterateds with neither are
         // omitted.
         if (iterated.getControlBranch() != null) {
            controlBranchMap.put(iterated, iterated.getControlBranch());
         }
         else if (VersionControlHelper.isBranchIdInitialized(
               iterated)) {
            controlBranchMap.put(iterated,
                                 ObjectIdentifier.newObjectIdentifier(
                  ControlBranch.class,
                  iterated.getBranchIdentifier()));
         }
      }
      return controlBranchMap;
   }

   /**
    * Changes the master's series.
    * @param master The master.
    * @param series The new series.
    */
   public static void changeSeries(Mastered master, String series)
    throws WTException, WTPropertyVetoException {
      // Setting the same series again is a no-op and records nothing. The series argument must not
      // be null.
      if (series.equals(master.getSeries()))
         return;

      // map master with its old series
      WTKeyedMap map = (WTKeyedMap)MethodContext.getContext().get(CHANGE_MASTER_SERIES_MAP);
      if (map == null) {
         map = new WTKeyedHashMap();
         MethodContext.getContext().put(CHANGE_MASTER_SERIES_MAP, map);
      }
      // Each change overwrites the entry with the series in effect just before it. Changing A to B
      // and then to C records B, not A.
      String oldSeries = master.getSeries();
  	  // A master with no series yet is recorded under the unique name of the default version
  	  // identifier series, so getChangedSeries never sees null for a changed master.
  	  if (oldSeries == null)
  	     oldSeries = VersionIdentifier.newVersionIdentifier().getSeries().getUniqueSeriesName();
      map.put(master, oldSeries);
      // change master
      master.setSeries(series);
   }

   /**
    * Gets the previous series if it changed.
    * @param master The master.
    * @return The previous series or null if not changed.
    */
   public static String getChangedSeries(Mastered master) {
      // Null means either no change in this method call or no map created yet.
      WTKeyedMap map = (WTKeyedMap)MethodContext.getContext().get(CHANGE_MASTER_SERIES_MAP);
      return map == null ? null : (String)map.get(master);
   }
   
   /**
    * Groups the given iteration references by their master, as stored in the
    * database. Does not rely on any property of a iteration object.
    * @param masterObjectReferences References to the iterations.
    * @return An array of WTSets. Each WTSet contains the iterations with the
    *  same master.
    */
   public static WTHashSet[] groupByMasterRef(WTCollection masterObjectReferences)
       throws VersionControlException {
     try {
      // A null or empty input returns an empty array rather than null, unlike groupByMaster.
      if ((masterObjectReferences == null) ||
          (masterObjectReferences.size() == 0))
        return new WTHashSet[0];
      
      Map map = new HashMap();
      // One query is issued per concrete class in the collection, each restricted to the ids of
      // that class.
      Iterator classes = masterObjectReferences.classIterator();
      while (classes.hasNext()) {
        Class referenced = (Class) classes.next();
        long[] ids = masterObjectReferences.subCollection(referenced, false).toIdArray();
        QuerySpec query = getMasterIterationIdsQuerySpec(referenced, ids);
        QueryResult queryResult = PersistenceServerHelper.manager.query(query);
        groupIterationsByMasterId(map, referenced, queryResult);
      }      
      // The group order follows the HashMap and is not sorted.
      return (WTHashSet[]) map.values().toArray(new WTHashSet[0]);
     } catch (VersionControlException e) {
       throw e;
     } catch (Exception e) {
       throw new VersionControlException(e);
     }
   }
   
   /**
    * Returns a query spec selecting the master id and the object id of the
    * iterations with the given ids.
    * @param master The iteration class to query.
    * @param ids The object ids of the iterations.
    * @return The query spec.
    * @throws QueryException
    * @throws WTPropertyVetoException
    */
   protected static QuerySpec getMasterIterationIdsQuerySpec(Class master, long[] ids)
    throws QueryException, WTPropertyVetoException {
     
     QuerySpec query = new QuerySpec();
     // The class is appended unselected. Only the two id columns below are returned, so each
     // result row is an Object array.
     int classIndex = query.appendClassList(master, false);
     query.setDescendantQuery(false);
     query.appendSelectAttribute("masterReference.key.id", 0, false);
     query.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", classIndex, false);
     query.appendWhere(new SearchCondition(master,
       "thePersistInfo.theObjectIdentifier.id", ids),
       new int[] { classIndex });
     
     return query;
   }
   
   /**
    * Groups the iterations of a query result based on the master object IDs.
    * @param masterToIteration The target map.
    * @param iterationType The iterations' type.
    * @param queryResult The query result.
    */
   protected static void groupIterationsByMasterId(Map<Object, WTSet> masterToIteration,
     Class iterationType, QueryResult queryResult) throws WTException {
     
     while (queryResult.hasMoreElements()) {
       // Element 0 is the master id and element 1 is the iteration id, matching the select order
       // of the query spec.
       Object[] idPair = (Object[])queryResult.nextElement();
       ObjectReference iteration = ObjectReference.newObjectReference(
         ObjectIdentifier.newObjectIdentifier(iterationType,
         ((Number)idPair[1]).longValue()));
       // The master id is used as the map key, so rows of different classes that share a master
       // land in one set.
       WTSet iterations = masterToIteration.get(idPair[0]);
       if (iterations == null) {
         iterations = new WTHashSet();
         masterToIteration.put(idPair[0], iterations);
       }
       iterations.add(iteration);
     }
   }
   
   /**
    * Groups the iterations by their masters.
    * @param iterations The iterations.
    * @return A WTKeyedMap that maps master ObjectReferences to WTHashSets with
    *   iterations.
    */
   public static WTKeyedMap mapByMaster(WTCollection iterations) throws WTException {
     WTKeyedMap result = new WTKeyedHashMap();
     Iterator iter = iterations.persistableIterator();
     while (iter.hasNext()) {
       Iterated iteration = (Iterated)iter.next();
       // The master reference is taken from each object in memory, unlike groupByMasterRef, which
       // reads the master from the database.
       ObjectReference master = iteration.getMasterReference();
       WTHashSet masterIterations = (WTHashSet)result.get(master);
       if (masterIterations == null) {
         masterIterations = new WTHashSet();
         result.put(master, masterIterations);
       }
       masterIterations.add(iteration);
     }
     return result;
   }
   
   /**
    * Groups the iterations by their branch.
    * @param iterations The iterations to group.
    * @return A Map from branch id to a WTHashSet containing all the iterations
    *   with that branch id.
    */
   public static Map mapByBranch(WTCollection iterations) throws WTException {
     Map branches = new HashMap();
     Collection iters = iterations.persistableCollection();
     Iterator iter = iters.iterator();
     while (iter.hasNext()) {
       Iterated iteration = (Iterated)iter.next();
       // The long is autoboxed to a Long key. A new set receives the iteration before it is
       // stored, and because it is a set, the second add has no effect.
       long branch = iteration.getBranchIdentifier();
       WTHashSet branchIterations = (WTHashSet)branches.get(branch);
       if (branchIterations == null) {
         branchIterations = new WTHashSet();
         branchIterations.add(iteration);
         branches.put(branch, branchIterations);
       }
       branchIterations.add(iteration);
     }
     return branches;
   }

   /**
    * Return the view, variation1 and variation2 objects for the specified ControlBranch.
    * @param cb the ControlBranch
    * @return a ViewVariations containing the desired view, variation1 and variation2 objects.
    * @exception WTException
    */
   public static ViewVariations getViewVariations (ControlBranch cb)
    throws WTException {

         Variation1                       variation1 = null;
         Variation2                       variation2 = null;

                    // The view is returned as a reference built from the id only and is not
                    // restored here.
                    ViewReference viewRef =
                        ViewReference.newViewReference (new ObjectIdentifier (View.class,
                                                                              cb.getViewId()));
                    variation1 = Variation1.toVariation1 (cb.variation1);
                    variation2 = Variation2.toVariation2 (cb.variation2);

    return new ViewVariations(viewRef, variation1, variation2);
   }
}
