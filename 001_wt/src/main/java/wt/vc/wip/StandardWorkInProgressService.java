package wt.vc.wip;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AdHocControlled;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.events.KeyedEvent;
import wt.events.summary.CheckinSummaryEvent;
import wt.events.summary.CheckoutSummaryEvent;
import wt.events.summary.ModifySummaryEvent;
import wt.events.summary.UndoCheckoutSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionContainsStaleException;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteManagerEvent;
import wt.folder.Cabinet;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderServerHelper;
import wt.folder.FolderServiceEvent;
import wt.folder.Foldered;
import wt.folder.StandardFolderService;
import wt.folder.SubFolder;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerMoveEvent;
import wt.lifecycle.LifeCycleManaged;
import wt.locks.LockException;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NullTableExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.sandbox.InteropState;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxHelper;
import wt.series.Series;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.Versioned;

/**
 * Has no instance fields; the static fields are constants plus COPY_AD_HOC_ACLS, set once at class
 * load, so per-call state lives in locals, the current Transaction and the session's
 * access-enforcement flag.
 */
public class StandardWorkInProgressService extends StandardManager implements WorkInProgressService, WorkInProgressServiceSvr, Serializable {
   private static final Logger log = LogR.getLogger(StandardWorkInProgressService.class.getName());
   private static final String RESOURCE = "wt.vc.wip.wipResource";
   private static final String CLASSNAME = StandardWorkInProgressService.class.getName();
   /**
    * Identity key for the transaction's local map: undoCheckouts puts the working-to-original map
    * it has just access-checked under this key, so code running later in the same transaction can
    * find which pairs were validated. A fresh Object equals only itself, so it cannot collide with
    * another key.
    */
   public static final Object VALIDATED_UNDO_CHECKOUT_OBJECTS_KEY = new Object();
   /**
    * Name of the personal-cabinet subfolder that storeCheckoutFolder creates and getCheckoutFolder
    * looks up.
    */
   private static final String CHECKOUT_FOLDER = "Checked Out";
   /**
    * Read once from the wt.vc.wip.copyAdHocAcls property, default false, in the static
    * initializer. It is passed to newIterations when working copies are made, and when it is
    * false, checkin copies permissions across the original-to-working pairs whose original is
    * AdHocControlled.
    */
   private static boolean COPY_AD_HOC_ACLS;

   /**
    * Returns the fully qualified class name; performStartupProcess passes it to each
    * ServiceEventListenerAdapter it creates.
    */
   @Override
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   /**
    * Registers the eight event branches this service dispatches: PRE_ and POST_ for checkin,
    * checkout, undo checkout and convert checkout. Events are later dispatched under
    * event.getEventKey(), so the keys generated here must match the names passed to the
    * WorkInProgressServiceEvent constructors below.
    */
   @Override
   public void registerEvents(ManagerService service) {
      service.addEventBranch(WorkInProgressServiceEvent.generateEventKey("PRE_CHECKIN"), WorkInProgressServiceEvent.class.getName(), "PRE_CHECKIN");
      service.addEventBranch(WorkInProgressServiceEvent.generateEventKey("POST_CHECKIN"), WorkInProgressServiceEvent.class.getName(), "POST_CHECKIN");
      service.addEventBranch(WorkInProgressServiceEvent.generateEventKey("PRE_CHECKOUT"), WorkInProgressServiceEvent.class.getName(), "PRE_CHECKOUT");
      service.addEventBranch(WorkInProgressServiceEvent.generateEventKey("POST_CHECKOUT"), WorkInProgressServiceEvent.class.getName(), "POST_CHECKOUT");
      service.addEventBranch(WorkInProgressServiceEvent.generateEventKey("PRE_UNDO_CHECKOUT"), WorkInProgressServiceEvent.class.getName(), "PRE_UNDO_CHECKOUT");
      service.addEventBranch(WorkInProgressServiceEvent.generateEventKey("POST_UNDO_CHECKOUT"), WorkInProgressServiceEvent.class.getName(), "POST_UNDO_CHECKOUT");
      service.addEventBranch(WorkInProgressServiceEvent.generateEventKey("PRE_CONVERT_CHECKOUT"), WorkInProgressServiceEvent.class.getName(), "PRE_CONVERT_CHECKOUT");
      service.addEventBranch(WorkInProgressServiceEvent.generateEventKey("POST_CONVERT_CHECKOUT"), WorkInProgressServiceEvent.class.getName(), "POST_CONVERT_CHECKOUT");
   }

   /**
    * Short form for events that carry only the workable map; the folder and other-owner maps go
    * out as null, so listeners must cope with null for both.
    */
   protected void dispatchVetoableMultiObjectEvent(String eventType, WTValuedMap workableMap) throws WTException, WTPropertyVetoException {
      this.dispatchVetoableMultiObjectEvent(eventType, workableMap, null, null);
   }

   /**
    * Builds one event covering the whole batch and dispatches it as vetoable: any listener may
    * throw to stop the operation, and because callers dispatch inside their Transaction, that
    * throw makes their finally block roll back.
    */
   protected void dispatchVetoableMultiObjectEvent(String eventType, WTValuedMap workableMap, WTValuedMap folderMap, WTValuedMap otherOwnerMap) throws WTException, WTPropertyVetoException {
      WorkInProgressServiceEvent event = new WorkInProgressServiceEvent(eventType, workableMap, folderMap, otherOwnerMap);
      this.getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
   }

   /**
    * Undo-checkout form: carries both directions of the original/working mapping, whether the undo
    * comes from a deletion, and the batch count with the zero-based batch index, so a listener
    * knows it is handling cluster batchIndex of batchCount.
    */
   protected void dispatchVetoableMultiObjectEvent(String eventType, WTValuedMap originalToWorkingMap, WTValuedMap workingToOriginalMap, WTValuedMap folderMap, WTValuedMap otherOwnerMap, boolean fromDeletion, int batchCount, int batchIndex) throws WTException, WTPropertyVetoException {
      WorkInProgressServiceEvent event = new WorkInProgressServiceEvent(eventType, originalToWorkingMap, workingToOriginalMap, folderMap, otherOwnerMap, fromDeletion, batchCount, batchIndex);
      this.getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
   }

   /**
    * Adds the target WorkInProgressState to the event, so listeners can tell a reserved checkout
    * (WORKING) from a private one (PRIVATE_WORKING).
    */
   protected void dispatchVetoableMultiObjectEvent(String eventType, WTValuedMap workableMap, WTValuedMap folderMap, WTValuedMap otherOwnerMap, WorkInProgressState state) throws WTException, WTPropertyVetoException {
      WorkInProgressServiceEvent event = new WorkInProgressServiceEvent(eventType, workableMap, folderMap, otherOwnerMap);
      event.setWipState(state);
      this.getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
   }

   /**
    * Collection form without a state; listeners receive only the target objects.
    */
   protected void dispatchVetoableMultiObjectEvent(String eventType, WTCollection targets) throws WTException, WTPropertyVetoException {
      WorkInProgressServiceEvent event = new WorkInProgressServiceEvent(eventType, targets);
      this.getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
   }

   /**
    * Collection form with a state, used for PRE_CHECKOUT, whose targets are the originals, and
    * PRE_CONVERT_CHECKOUT, whose targets are the working copies.
    */
   protected void dispatchVetoableMultiObjectEvent(String eventType, WTCollection targets, WorkInProgressState state) throws WTException {
      WorkInProgressServiceEvent event = new WorkInProgressServiceEvent(eventType, targets);
      event.setWipState(state);
      this.getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
   }

   /**
    * Hooks this service into other services' events. Persistence, folder and delete events enforce
    * the work-in-progress rules on objects other code stores, modifies, moves or deletes, and the
    * PRE_NEW_VERSION hook records objects being versioned so the modify checks accept them. Each
    * listener vetoes the triggering operation by throwing.
    */
   @Override
   protected void performStartupProcess() throws ManagerException {
      // PRE_STORE: runs for each Workable about to be stored, then once for the whole batch.
      this.getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
         @Override
         public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            WTCollection targets = (WTCollection)((KeyedEvent)event).getEventTarget();
            Iterator iterator = targets.persistableIterator(Workable.class, true);

            while(iterator.hasNext()) {
               Workable workable = (Workable)iterator.next();
               // Order matters: validateInWorkUsage rejects objects already in WORKING, and
               // updateStateOf then moves TO_WORKING to WORKING. A working copy from checkoutMap
               // arrives as TO_WORKING, passes the first call and leaves in WORKING; swapping the
               // two calls would reject every reserved checkout.
               StandardWorkInProgressService.this.validateInWorkUsage(workable);
               StandardWorkInProgressService.this.updateStateOf(workable);
            }

            // After the per-object pass, locked new versions that are revisions on another branch
            // are unlocked; see updateLockedNewVersions.
            StandardWorkInProgressService.this.updateLockedNewVersions(targets);
         }
      }, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
      // POST_STORE: the cabinets now have persistent identity, so each new personal cabinet can be
      // given its checkout subfolder.
      this.getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
         @Override
         public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            WTCollection targets = (WTCollection)((KeyedEvent)event).getEventTarget();
            StandardWorkInProgressService.this.storeCheckoutFolder(targets);
         }
      }, PersistenceManagerEvent.generateEventKey("POST_STORE"));
      // PREPARE_FOR_MODIFICATION and the PRE_MODIFY listener below both run validateModifiable, so
      // the state rules hold whether or not a caller prepares before modifying.
      this.getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
         @Override
         public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            Iterator iterator = ((WTCollection)((KeyedEvent)event).getEventTarget()).persistableIterator(Workable.class, true);

            while(iterator.hasNext()) {
               Workable workable = (Workable)iterator.next();
               StandardWorkInProgressService.this.validateModifiable(workable);
            }

         }
      }, PersistenceManagerEvent.generateEventKey("PREPARE_FOR_MODIFICATION"));
      // Same check as above, for PRE_MODIFY.
      this.getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
         @Override
         public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            Iterator iterator = ((WTCollection)((KeyedEvent)event).getEventTarget()).persistableIterator(Workable.class, true);

            while(iterator.hasNext()) {
               Workable workable = (Workable)iterator.next();
               StandardWorkInProgressService.this.validateModifiable(workable);
            }

         }
      }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
      // PRE_DELETE: only the Workable targets are processed; working copies and checked-out
      // originals become undo checkouts or a conflict.
      this.getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
         @Override
         public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            WTCollection targets = (WTCollection)((KeyedEvent)event).getEventTarget();
            StandardWorkInProgressService.this.processDeletion(targets.subCollection(Workable.class));
         }
      }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
      // PRE_CHANGE_FOLDER: a working copy in WORKING may not change folder; other states pass.
      this.getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
         @Override
         public void notifyVetoableEvent(Object event) throws WTException {
            Object target = ((FolderServiceEvent)event).getEventTarget();
            if (target instanceof Workable) {
               StandardWorkInProgressService.this.validateInWorkUsage((Workable)target);
            }

         }
      }, FolderServiceEvent.generateEventKey("PRE_CHANGE_FOLDER"));
      // PRE_MARK_FOR_DELETE handles single targets: a Workable goes through processDeletion as a
      // one-element list, and a Project2 container is refused while it still holds a latest,
      // non-TERMINAL object that is the working copy of a checkout link.
      this.getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
         @Override
         public void notifyVetoableEvent(Object event) throws WTException {
            Persistable target = ((DeleteManagerEvent)event).getTarget();
            if (target instanceof Workable) {
               StandardWorkInProgressService.this.processDeletion(new WTArrayList(Arrays.asList(new Persistable[]{target})));
            }

            if (target instanceof Project2) {
               WTContainer container = (WTContainer)target;
               if (StandardWorkInProgressService.this.containerHasActiveWorkingCopies(container)) {
                  throw new WTException("wt.sandbox.sandboxResource", "18", new Object[]{container});
               }
            }

         }
      }, DeleteManagerEvent.generateEventKey("PRE_MARK_FOR_DELETE"));
      // PRE_NEW_VERSION: records the Workable targets in the transaction map so validateModifiable
      // lets these CHECKED_IN objects be modified while the new version is made.
      this.getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
         @Override
         public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            WTCollection targets = (WTCollection)((KeyedEvent)event).getEventTarget();
            WorkInProgressServerHelper.putInTxMapForValidateModifiable(targets.subCollection(Workable.class));
         }
      }, VersionControlServiceEvent.generateEventKey("PRE_NEW_VERSION"));
      // PRE_MOVE of a container: refuses the move when any Workable among the targets is checked
      // out.
      this.getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
         @Override
         public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            WTCollection targets = ((WTCollection)((KeyedEvent)event).getEventTarget()).subCollection(Workable.class);
            StandardWorkInProgressService.this.validateWorkableMove(targets);
         }
      }, WTContainerMoveEvent.generateEventKey("PRE_MOVE"));
   }

   /**
    * Called before an object is modified. Without checkout info there is nothing to check.
    * TO_CHECKED_IN is a one-time pass that flips the state to CHECKED_IN; CHECKED_IN is allowed
    * only in the cases tested below; CHECKED_OUT, CHECKED_OUT_TO_SANDBOX and TERMINAL are refused;
    * any other state, such as WORKING, passes.
    */
   protected void validateModifiable(Workable workable) throws WTException, WorkInProgressException {
      if (workable.getCheckoutInfo() != null) {
         if (workable.getCheckoutInfo().getState().equals(WorkInProgressState.TO_CHECKED_IN)) {
            try {
               // Once set here, the next modification of the same object is judged as CHECKED_IN.
               workable.getCheckoutInfo().setState(WorkInProgressState.CHECKED_IN);
            } catch (WTPropertyVetoException e) {
               throw new WorkInProgressException(e);
            }
         } else if (workable.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_IN)) {
            // A CHECKED_IN object is refused unless one of these holds: it was persisted in the
            // current transaction, PRE_NEW_VERSION put it in the transaction map, or it is a
            // pre-checked-in object (CHECKED_IN in a personal cabinet). An object with no persist
            // info counts as not persisted.
            if ((workable.getPersistInfo() != null && !PersistenceServerHelper.isPersistedInTransaction(workable.getPersistInfo().getObjectIdentifier()) || workable.getPersistInfo() == null)
                  && !WorkInProgressServerHelper.existsInTxMapForValidateModifiable(workable) && !this.isPreCheckedInObject(workable)) {
               throw new WorkInProgressException("wt.vc.wip.wipResource", "47", new Object[]{IdentityFactory.getDisplayIdentifier(workable)});
            }
         } else if (workable.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_OUT) || workable.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_OUT_TO_SANDBOX) || workable.getCheckoutInfo().getState().equals(WorkInProgressState.TERMINAL)) {
            // Originals checked out to a user or to a sandbox, and terminal objects, cannot be
            // modified here.
            throw new WorkInProgressException("wt.vc.wip.wipResource", "5", new Object[]{IdentityFactory.getDisplayIdentifier(workable)});
         }
      }

   }

   /**
    * Throws when the object is a reserved working copy in state WORKING; used on store and on
    * folder change. Objects in transitional states such as TO_WORKING pass.
    */
   protected void validateInWorkUsage(Workable workable) throws WorkInProgressException {
      if (workable.getCheckoutInfo() != null && workable.getCheckoutInfo().getState().equals(WorkInProgressState.WORKING)) {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "9", new Object[]{IdentityFactory.getDisplayIdentity(workable)});
      }
   }

   /**
    * Turns deletion of Workables into undo checkouts. Working copies in WORKING and checked-out
    * originals need an UNDO_CHECKOUT resolution from the conflict service; without it they are
    * collected and reported together as one ConflictException after the resolvable undos have run.
    * Private working copies are undone without a resolution, and so are private working copies of
    * any other deleted object.
    */
   protected void processDeletion(WTCollection collection) throws WorkInProgressException, ConflictException {
      // Enforcement is off while classifying, so reading states and checkout links cannot fail on
      // read permission; the finally block restores the caller's setting.
      boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

      try {
         WTHashSet conflicting = null;
         WTHashSet toUndo = null;
         WTHashSet toResolve = null;
         Iterator iterator = collection.persistableIterator(Workable.class, true);

         while(iterator.hasNext()) {
            Workable workable = (Workable)iterator.next();
            // A reserved working copy being deleted: with the resolution it is marked TO_DELETED,
            // which tells undoCheckouts not to delete it again, since the caller's delete is
            // already removing it.
            if (workable.getCheckoutInfo().getState().equals(WorkInProgressState.WORKING)) {
               WorkInProgressResolutionType resolution = (WorkInProgressResolutionType)ConflictServerHelper.getResolution(workable, WorkInProgressConflictType.ALREADY_CHECKED_OUT);
               if (resolution != null && resolution.equals(WorkInProgressResolutionType.UNDO_CHECKOUT)) {
                  workable.getCheckoutInfo().setState(WorkInProgressState.TO_DELETED);
                  if (toUndo == null) {
                     toUndo = new WTHashSet();
                  }

                  toUndo.add(workable);
               } else {
                  if (conflicting == null) {
                     conflicting = new WTHashSet();
                  }

                  conflicting.add(workable);
               }
            } else if (workable.getCheckoutInfo().getState().equals(WorkInProgressState.PRIVATE_WORKING)) {
               workable.getCheckoutInfo().setState(WorkInProgressState.PRIVATE_TO_DELETED);
               if (toUndo == null) {
                  toUndo = new WTHashSet();
               }

               toUndo.add(workable);
            } else if (workable.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_OUT)) {
               WorkInProgressResolutionType resolution = (WorkInProgressResolutionType)ConflictServerHelper.getResolution(workable, WorkInProgressConflictType.ALREADY_CHECKED_OUT);
               if (resolution != null && resolution.equals(WorkInProgressResolutionType.UNDO_CHECKOUT)) {
                  if (toUndo == null) {
                     toUndo = new WTHashSet();
                  }

                  toUndo.add(workable);
                  if (toResolve == null) {
                     toResolve = new WTHashSet();
                  }

                  toResolve.add(workable);
               } else {
                  if (conflicting == null) {
                     conflicting = new WTHashSet();
                  }

                  conflicting.add(workable);
               }
            } else if (!workable.getCheckoutInfo().getState().equals(WorkInProgressState.TO_DELETED) && !workable.getCheckoutInfo().getState().equals(WorkInProgressState.PRIVATE_TO_DELETED)) {
               if (toResolve == null) {
                  toResolve = new WTHashSet();
               }

               toResolve.add(workable);
            }
         }

         // private working copies of deleted originals are undone as well
         if (toResolve != null) {
            // The ALL_PRIVATE_CHECKOUTS filter returns every working copy of these objects; only
            // PRIVATE_WORKING ones are taken, reserved ones being reached through their original
            // in toUndo.
            Iterator workingIterator = this.getWorkingToOriginalMap(toResolve).wtKeySet().persistableIterator();

            while(workingIterator.hasNext()) {
               Workable working = (Workable)workingIterator.next();
               if (working.getCheckoutInfo().getState().equals(WorkInProgressState.PRIVATE_WORKING)) {
                  if (toUndo == null) {
                     toUndo = new WTHashSet();
                  }
                  toUndo.add(working);
               }
            }
         }

         if (toUndo != null) {
            // The caller's enforcement comes back before the undo, so
            // validateAccessForUndoCheckout runs under it; fromDeletion is true, which exempts
            // private working copies from its per-object check.
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            this.undoCheckouts(toUndo, true);
         }

         if (conflicting != null) {
            // Builds the conflict text: one line per distinct display identifier,
            // newline-separated, after a leading newline; three conflicting objects of which two
            // share an identifier give two lines.
            StringBuilder builder = new StringBuilder();
            Set identifiers = new HashSet<>();
            Iterator conflictIterator = conflicting.persistableIterator();

            while(conflictIterator.hasNext()) {
               Workable workable = (Workable)conflictIterator.next();
               if (identifiers.add(IdentityFactory.getDisplayIdentifier(workable).toString())) {
                  builder.append(IdentityFactory.getDisplayIdentifier(workable)).append("\n");
               }
            }

            Object[] messageArgs = new Object[]{"\n" + builder.toString()};
            // UNDO_CHECKOUT is offered as the only resolution and as the default, matching the
            // resolution the branches above look for.
            ResolutionType[] resolutionTypes = new ResolutionType[]{WorkInProgressResolutionType.UNDO_CHECKOUT};
            ConflictElement[] elements = new ConflictElement[]{new ConflictElement(WorkInProgressConflictType.ALREADY_CHECKED_OUT, resolutionTypes, WorkInProgressResolutionType.UNDO_CHECKOUT, conflicting, new WTMessage("wt.vc.wip.wipResource", "26", messageArgs))};
            throw new ConflictException(elements);
         }
      } catch (ConflictException e) {
         // Rethrown as is, so the caller receives the conflict elements rather than a
         // WorkInProgressException wrapper.
         throw e;
      } catch (WTPropertyVetoException e) {
         throw new WorkInProgressException(e);
      } catch (WTException e) {
         throw new WorkInProgressException(e);
      } finally {
         SessionServerHelper.manager.setAccessEnforced(accessEnforced);
      }
   }

   /**
    * Runs after store: each personal cabinet among the stored objects gets a "Checked Out"
    * subfolder, the folder getCheckoutFolder resolves. The subfolders are stored together in one
    * call, and nothing is stored when no personal cabinet is present.
    */
   protected void storeCheckoutFolder(WTCollection collection) throws WTException, WorkInProgressException {
      WTHashSet folders = null;
      Iterator iterator = collection.persistableIterator(Cabinet.class, true);

      while(iterator.hasNext()) {
         Cabinet cabinet = (Cabinet)iterator.next();
         if (cabinet.isPersonalCabinet()) {
            SubFolder folder = SubFolder.newSubFolder("Checked Out");
            WTValuedMap locations = new WTValuedHashMap();
            locations.put(folder, cabinet);
            // The location is assigned before the store so the subfolder is created inside its
            // cabinet.
            FolderHelper.assignLocations(locations);
            if (folders == null) {
               folders = new WTHashSet();
            }

            folders.add(folder);
         }
      }

      if (folders != null) {
         PersistenceHelper.manager.store(folders);
      }
   }

   /**
    * Normalises states in PRE_STORE. Missing checkout info becomes CHECKED_IN; TO_WORKING and
    * TO_PRIVATE_WORKING, set by checkoutMap, become WORKING and PRIVATE_WORKING; CHECKED_OUT,
    * CHECKED_OUT_TO_SANDBOX and TERMINAL become CHECKED_IN and lose any lock, so a newly stored
    * object does not start out in those states. Other states are left alone.
    */
   protected void updateStateOf(Workable workable) throws WorkInProgressException {
      try {
         if (workable.getCheckoutInfo() == null) {
            this.initializeCheckoutInfo(workable);
         } else if (!workable.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_OUT) && !workable.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_OUT_TO_SANDBOX) && !workable.getCheckoutInfo().getState().equals(WorkInProgressState.TERMINAL)) {
            if (workable.getCheckoutInfo().getState().equals(WorkInProgressState.TO_WORKING)) {
               workable.getCheckoutInfo().setState(WorkInProgressState.WORKING);
            } else if (workable.getCheckoutInfo().getState().equals(WorkInProgressState.TO_PRIVATE_WORKING)) {
               workable.getCheckoutInfo().setState(WorkInProgressState.PRIVATE_WORKING);
            }
         } else {
            workable.getCheckoutInfo().setState(WorkInProgressState.CHECKED_IN);
            if (LockHelper.isLocked(workable)) {
               LockHelper.releaseLock(workable);
            }
         }

      } catch (WTPropertyVetoException e) {
         // All three failure types are wrapped, so callers see only WorkInProgressException.
         throw new WorkInProgressException(e);
      } catch (LockException e) {
         throw new WorkInProgressException(e);
      } catch (WTException e) {
         throw new WorkInProgressException(e);
      }
   }

   /**
    * Factory that creates the service and runs its initialize step before handing it out.
    */
   public static StandardWorkInProgressService newStandardWorkInProgressService() throws WTException {
      StandardWorkInProgressService service = new StandardWorkInProgressService();
      service.initialize();
      return service;
   }

   /**
    * Single-object form; returns the one checked-in copy from the collection result.
    */
   @Override
   public Workable checkin(Workable workable, String note) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      WTCollection collection = new WTArrayList();
      collection.add(workable);
      return (Workable)this.checkin(collection, note).persistableIterator().next();
   }

   /**
    * Applies the same note to every object and delegates to checkin(WTKeyedMap); a null or empty
    * collection is refused.
    */
   @Override
   public WTCollection checkin(WTCollection collection, String note) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      WTKeyedMap notes = new WTKeyedHashMap();
      if (collection != null && collection.size() > 0) {
         Iterator iterator = collection.persistableIterator();

         while(iterator.hasNext()) {
            notes.put((Workable)iterator.next(), note);
         }

         return this.checkin(notes);
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * Resolves the path to a Folder and delegates to the Folder overload, which performs a
    * first-time checkin into that folder.
    */
   @Override
   public WTCollection checkin(WTCollection collection, String note, String folderPath) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      Folder folder = FolderHelper.service.getFolder(folderPath);
      return this.checkin(collection, note, folder);
   }

   /**
    * Maps every object to the same note and folder and delegates to checkin(WTKeyedMap,
    * WTValuedMap), the first-time checkin that moves objects into folders rather than superseding
    * originals.
    */
   @Override
   public WTCollection checkin(WTCollection collection, String note, Folder folder) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      WTKeyedMap notes = new WTKeyedHashMap();
      WTValuedMap folders = new WTValuedHashMap();
      if (collection != null && collection.size() > 0) {
         Iterator iterator = collection.persistableIterator();

         while(iterator.hasNext()) {
            Workable workable = (Workable)iterator.next();
            notes.put(workable, note);
            folders.put(workable, folder);
         }

         return this.checkin(notes, folders);
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * Main checkin; the keys of notes are checked-out originals. It requires all of them to be
    * checked out, maps each to its reserved working copy, checks access, then in one transaction
    * releases the locks, calls supersede on the original/working pairs, removes control branches
    * and checkout links, and sets iteration numbering, predecessor and latest flags when the
    * original was not the latest iteration. Returns the checked-in copies supersede produced.
    */
   @Override
   public WTCollection checkin(WTKeyedMap notes) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      WTCollection checkedIn = new WTArrayList();
      // Created up front but started only after the preparation below, so the rollback in the
      // outer finally covers only started work.
      Transaction transaction = new Transaction();
      if (notes != null && notes.size() > 0) {
         WTCollection originals = notes.wtKeySet();
         // Refreshing reads the originals' current state from the database, so a checkout undone
         // elsewhere shows up in the count below.
         CollectionsHelper.manager.refresh(notes);
         // Every original must be checked out: with 3 given and 2 checked out, the sizes 2 and 3
         // differ and the else branch reports the one that is not.
         if (WorkInProgressHelper.getCheckedOut(originals).size() == originals.size()) {
            try {
               transaction.start();
               // Working copies and their folders are read with enforcement off, since the caller
               // may lack read access to them; access is judged separately by
               // validateAccessForCheckin.
               boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
               WTValuedMap checkedOutToWorkingMap;
               WTValuedMap workingFolders;

               try {
                  checkedOutToWorkingMap = this.getCheckedOutToWorkingMap(originals);
                  // requireSameFolder is true: all foldered working copies must share one folder,
                  // otherwise getWorkingFolders throws.
                  workingFolders = this.getWorkingFolders(checkedOutToWorkingMap.wtValues(), true);
                  CollectionsHelper.inflate(checkedOutToWorkingMap);
                  CollectionsHelper.inflate(workingFolders);
               } finally {
                  SessionServerHelper.manager.setAccessEnforced(accessEnforced);
               }

               this.validateAccessForCheckin(checkedOutToWorkingMap, workingFolders);
               boolean accessEnforcedForCheckin = SessionServerHelper.manager.setAccessEnforced(false);

               try {
                  // Originals whose working copy is owned by someone other than the current
                  // principal, mapped to that owner, or null when there are none; both events
                  // receive it.
                  WTValuedMap notCheckedOutByCurrentPrincipal = this.getWorkablesNotCheckedOutByCurrentPrincipal(checkedOutToWorkingMap);
                  this.dispatchVetoableMultiObjectEvent("PRE_CHECKIN", checkedOutToWorkingMap, workingFolders, notCheckedOutByCurrentPrincipal);
                  // When any working copy is Foldered the folder service prepares the pairs for
                  // checkin; otherwise setDomainRef copies each original's domain onto its working
                  // copy.
                  if (checkedOutToWorkingMap.wtValues().containsInstance(Foldered.class)) {
                     FolderServerHelper.service.prepareForCheckin(checkedOutToWorkingMap);
                  } else {
                     this.setDomainRef(checkedOutToWorkingMap);
                  }

                  // releaseBranchLocks is true, so locks on the latest iterations of the same
                  // branches, which a non-latest checkout places, are released too.
                  this.releaseLock(checkedOutToWorkingMap.wtKeySet(), true);
                  // Only the working copies the helper selects get the current principal as
                  // iteration modifier.
                  this.setIterationModifier(WorkInProgressServerHelper.getObjectsForOverwriteOfIterationModifier(checkedOutToWorkingMap.wtValues()), SessionHelper.manager.getPrincipalReference());

                  for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)checkedOutToWorkingMap.entrySet()) {
                     Workable working = (Workable)entry.getValueAsPersistable();
                     Workable original = (Workable)entry.getKeyAsPersistable();
                     // Originals return to CHECKED_IN before supersede. Summary events pair each
                     // working copy with its original, and a modify summary is added only when the
                     // working copy was persisted in this transaction.
                     original.getCheckoutInfo().setState(WorkInProgressState.CHECKED_IN);
                     if (working instanceof Notifiable) {
                        CheckinSummaryEvent.getSummaryEvent().contribute((Notifiable)working, (Notifiable)original);
                        if (PersistenceServerHelper.isPersistedInTransaction(working.getPersistInfo().getObjectIdentifier())) {
                           ModifySummaryEvent.getSummaryEvent().contribute((Notifiable)original);
                        }
                     }

                     // The note comes from setNote: the working copy's entry if present, otherwise
                     // the original's.
                     this.setNote(original, working, notes);
                  }

                  // When the property is false, permissions are copied here for the pairs whose
                  // original is AdHocControlled; when it is true this step is skipped.
                  if (!COPY_AD_HOC_ACLS) {
                     WTValuedMap adHocMap = new WTValuedHashMap(checkedOutToWorkingMap);
                     adHocMap.wtKeySet().retainAll(AdHocControlled.class, true);
                     AccessControlServerHelper.manager.copyPermissions(adHocMap);
                  }

                  // Control branches and checkout links of the working copies are removed before
                  // supersede, so no checkout link from an original survives the checkin.
                  WTHashSet controlBranches = new WTHashSet(VersionControlServerHelper.getControlBranches(checkedOutToWorkingMap.wtValues()));
                  if (controlBranches != null) {
                     PersistenceServerHelper.manager.remove(controlBranches);
                  }

                  WTCollection checkoutLinks = this.getCheckoutLinks(checkedOutToWorkingMap.wtValues(), false);
                  WTHashSet links = new WTHashSet(checkoutLinks);
                  if (links != null) {
                     PersistenceServerHelper.manager.remove(links);
                  }

                  WTValuedMap iterationMap = new WTValuedHashMap();

                  for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)checkedOutToWorkingMap.entrySet()) {
                     iterationMap.put((Iterated)entry.getKeyAsPersistable(), (Iterated)entry.getValueAsPersistable());
                  }

                  // Maps each original to its checked-in copy; the keys drive the branch lookup
                  // and the values are what this method updates and returns.
                  WTValuedMap supersededMap = VersionControlHelper.service.supersede(iterationMap);
                  // Keyed by branch id as a Long; the latest iteration of a branch differs from
                  // the original when the original was not the latest iteration.
                  Map latestIterationForBranch = this.getLatestIterationForBranch(supersededMap.wtKeySet());
                  WTCollection formerLatest = new WTHashSet(WTHashSet.getInitialCapacity(latestIterationForBranch.size()));

                  for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)supersededMap.entrySet()) {
                     Workable checkedInCopy = (Workable)entry.getValueAsPersistable();
                     // Unless the checked-in copy inherits its domain, it takes the domain of the
                     // original.
                     if (checkedInCopy instanceof DomainAdministered && !((DomainAdministered)checkedInCopy).isInheritedDomain()) {
                        ((DomainAdministered)checkedInCopy).setDomainRef(((DomainAdministered)entry.getKeyAsPersistable()).getDomainRef());
                     }

                     checkedInCopy.getCheckoutInfo().setState(WorkInProgressState.CHECKED_IN);
                     checkedIn.add(checkedInCopy);
                     Iterated original = (Iterated)entry.getKeyAsPersistable();
                     if (latestIterationForBranch.size() > 0) {
                        Iterated latest = (Iterated)latestIterationForBranch.get(new Long(original.getBranchIdentifier()));
                        String latestIterationId = latest == null ? null : latest.getIterationIdentifier().getValue();
                        // a newer iteration exists on the branch: number the new one after it
                        if (latestIterationId != null && !latestIterationId.equals(original.getIterationIdentifier().getValue())) {
                           Series series = original.getIterationIdentifier().getSeries();

                           // Steps the original's series up to the latest identifier, then once
                           // more: with original 3 and latest 5 in a series counting by one, the
                           // loop goes 3 to 4 to 5, and the extra increment gives 6 as the new
                           // identifier.
                           while(!series.getValue().equals(latestIterationId)) {
                              series.increment();
                           }

                           series.increment();
                           VersionControlHelper.setIterationIdentifier(checkedInCopy, IterationIdentifier.newIterationIdentifier(series.getValue()));
                        }

                        // The new copy follows the former latest iteration, which loses its latest
                        // flag and is saved in the batch update below.
                        if (latest != null) {
                           VersionControlServerHelper.setPredecessor(checkedInCopy, ObjectReference.newObjectReference(latest));
                           VersionControlServerHelper.setLatest(latest, false);
                           formerLatest.add(latest);
                        }
                     }

                     // derivedFrom points at the checked-out original even when the predecessor is
                     // a later iteration.
                     VersionControlHelper.setDerivedFrom(checkedInCopy, ObjectReference.newObjectReference(original));
                  }

                  // Former latest iterations are saved first, then the checked-in copies.
                  PersistenceServerHelper.manager.update(formerLatest, false);
                  PersistenceServerHelper.manager.update(checkedIn);
                  // Dispatched before commit, so a veto in POST_CHECKIN rolls the whole checkin
                  // back.
                  this.dispatchVetoableMultiObjectEvent("POST_CHECKIN", checkedOutToWorkingMap, workingFolders, notCheckedOutByCurrentPrincipal);
                  transaction.commit();
                  // Clearing the reference tells the outer finally that the commit happened and no
                  // rollback is needed.
                  transaction = null;
               } finally {
                  SessionServerHelper.manager.setAccessEnforced(accessEnforcedForCheckin);
               }
            } finally {
               if (transaction != null) {
                  transaction.rollback();
               }

            }

            return checkedIn;
         } else {
            // Lists each original that is not checked out: a single message is thrown on its own,
            // several are wrapped under a summary message.
            ArrayList messages = new ArrayList<>();
            Iterator iterator = originals.persistableIterator();

            while(iterator.hasNext()) {
               Workable workable = (Workable)iterator.next();
               if (!WorkInProgressHelper.isCheckedOut(workable)) {
                  messages.add(new WTMessage("wt.vc.wip.wipResource", "36", new Object[]{IdentityFactory.getDisplayIdentity(workable)}));
               }
            }

            if (messages.size() == 1) {
               throw new WorkInProgressException((WTMessage)messages.get(0));
            } else {
               throw new WorkInProgressException("wt.vc.wip.wipResource", "35", null, messages.toArray());
            }
         }
      } else {
         // A null or empty notes map is refused before any work.
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * Gives every object in notes the same folder and delegates to the first-time checkin overload.
    */
   @Override
   public WTCollection checkin(WTKeyedMap notes, Folder folder) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      WTValuedMap folders = new WTValuedHashMap();

      for (Workable workable : (Collection<Workable>)notes.wtKeySet().persistableCollection()) {
         folders.put(workable, folder);
      }

      return this.checkin(notes, folders);
   }

   /**
    * Reserved checkout of one object, latest iterations only.
    */
   @Override
   public CheckoutLink checkout(Workable workable, Folder folder, String note) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException {
      return this.checkout(workable, folder, note, false);
   }

   /**
    * Wraps the object in a collection and returns its single link.
    */
   @Override
   public CheckoutLink checkout(Workable workable, Folder folder, String note, boolean nonLatestCheckout) throws WorkInProgressException, WTException {
      WTCollection collection = new WTArrayList();
      collection.add(workable);
      return (CheckoutLink)this.checkout(collection, folder, note, nonLatestCheckout).persistableIterator().next();
   }

   @Override
   public WTCollection checkout(WTCollection collection, Folder folder, String note) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException {
      return this.checkout(collection, folder, note, false);
   }

   @Override
   public WTCollection checkout(WTCollection collection, Folder folder, String note, boolean nonLatestCheckout) throws WorkInProgressException, WTException {
      WTValuedMap linkMap = this.checkoutMap(collection, folder, note, nonLatestCheckout);
      WTList links = new WTArrayList(linkMap.size());
      // checkoutMap returns original to CheckoutLink; the links are listed in the order of the
      // input collection, one per input.
      Iterator iterator = collection.persistableIterator();

      while(iterator.hasNext()) {
         links.add(linkMap.getPersistable((Persistable)iterator.next()));
      }

      return links;
   }

   /**
    * Single object with a caller-chosen state, latest iterations only.
    */
   @Override
   public CheckoutLink checkout(Workable workable, Folder folder, String note, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException {
      WTCollection collection = new WTArrayList();
      collection.add(workable);
      return (CheckoutLink)this.checkout(collection, folder, note, false, state).persistableIterator().next();
   }

   /**
    * Like the overload above, passing the target state through.
    */
   @Override
   public WTCollection checkout(WTCollection collection, Folder folder, String note, boolean nonLatestCheckout, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException {
      WTValuedMap linkMap = this.checkoutMap(collection, folder, note, nonLatestCheckout, state);
      WTList links = new WTArrayList(linkMap.size());
      Iterator iterator = collection.persistableIterator();

      while(iterator.hasNext()) {
         links.add(linkMap.getPersistable((Persistable)iterator.next()));
      }

      return links;
   }

   @Override
   public CheckoutLink convertCheckout(Workable workable, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException {
      // A map with initial capacity 2 holds the single working copy with a null note.
      WTKeyedMap notes = new WTKeyedHashMap(2);
      notes.put(workable, null);
      return (CheckoutLink)this.convertCheckoutMap(notes, false, state).getPersistable(workable);
   }

   @Override
   public CheckoutLink convertCheckout(Workable workable, boolean nonLatestCheckout, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException {
      WTKeyedMap notes = new WTKeyedHashMap(2);
      notes.put(workable, null);
      return (CheckoutLink)this.convertCheckoutMap(notes, nonLatestCheckout, state).getPersistable(workable);
   }

   @Override
   public CheckoutLink convertCheckout(Workable workable, String note, boolean nonLatestCheckout, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException {
      WTKeyedMap notes = new WTKeyedHashMap(2);
      notes.put(workable, note);
      return (CheckoutLink)this.convertCheckoutMap(notes, nonLatestCheckout, state).getPersistable(workable);
   }

   @Override
   public WTCollection convertCheckout(WTCollection collection, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException {
      return this.convertCheckout(collection, null, false, state);
   }

   @Override
   public WTCollection convertCheckout(WTCollection collection, boolean nonLatestCheckout, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException {
      return this.convertCheckout(collection, null, nonLatestCheckout, state);
   }

   /**
    * Converts a batch with one shared note; links come back in the order of the input working
    * copies. Null or empty input is refused.
    */
   @Override
   public WTCollection convertCheckout(WTCollection collection, String note, boolean nonLatestCheckout, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException {
      if (collection != null && collection.size() != 0) {
         WTKeyedMap notes = new WTKeyedHashMap();

         for (Workable workable : (Collection<Workable>)collection.persistableCollection()) {
            notes.put(workable, note);
         }

         WTValuedMap linkMap = this.convertCheckoutMap(notes, nonLatestCheckout, state);
         WTList links = new WTArrayList(linkMap.size());
         Iterator iterator = collection.persistableIterator();

         while(iterator.hasNext()) {
            links.add(linkMap.getPersistable((Persistable)iterator.next()));
         }

         return links;
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * Switches existing working copies between reserved (WORKING) and private (PRIVATE_WORKING)
    * without making new iterations; notes are keyed by working copy. The originals are locked or
    * unlocked to match, the checkout links get the new wipState, and the result maps each working
    * copy to its link.
    */
   @Override
   public WTValuedMap convertCheckoutMap(WTKeyedMap notes, boolean nonLatestCheckout, WorkInProgressState state) throws WTException {
      try {
         this.validateConvertCheckoutArguments(notes, state);
         // The target decides the direction: PRIVATE_WORKING turns reserved copies private,
         // WORKING turns private copies reserved.
         boolean privateCheckout = state.equals(WorkInProgressState.PRIVATE_WORKING);
         WTCollection workingCopies = notes.wtKeySet();
         boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

         WTValuedMap workingToOriginalMap;
         try {
            // Reads with enforcement off, since the originals of the working copies may not be
            // readable to the caller.
            CollectionsHelper.manager.refresh(workingCopies);
            workingToOriginalMap = this.getWorkingToOriginalMap(workingCopies);
         } finally {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
         }

         // Inverse of the map above, used to find a working copy from its original for notes, the
         // event and the link roles.
         WTValuedMap originalToWorkingMap = new WTValuedHashMap(WTHashSet.getInitialCapacity(workingToOriginalMap.size()));

         for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)workingToOriginalMap.entrySet()) {
            originalToWorkingMap.put(entry.getValueAsPersistable(), entry.getKeyAsPersistable());
         }

         // The first working copy's folder is the target for the access check;
         // validateConvertCheckout then requires all foldered working copies to share it.
         Folder folder = ((Foldered)workingCopies.persistableIterator().next()).getFolderingInfo().getFolder();
         // convert is true: no create check, MODIFY on the working copies, and MODIFY on the
         // originals' latest iterations only when the target is reserved.
         this.validateAccessForCheckout(workingToOriginalMap.wtValues(), workingCopies, folder, privateCheckout, true);
         boolean accessEnforcedForConvert = SessionServerHelper.manager.setAccessEnforced(false);

         WTValuedMap result;
         try {
            // Checks folders and source states; for a reserved target the originals then face the
            // fresh-checkout rules: latest or allowed non-latest, not already checked out,
            // modifiable, not terminal or abandoned.
            this.validateConvertCheckout(workingCopies, privateCheckout);
            if (!privateCheckout) {
               this.validateCheckout(workingToOriginalMap.wtValues(), nonLatestCheckout, privateCheckout);
            }

            Transaction transaction = new Transaction();

            try {
               transaction.start();
               this.dispatchVetoableMultiObjectEvent("PRE_CONVERT_CHECKOUT", workingCopies, state);
               Folder workingFolder = ((Foldered)workingCopies.persistableIterator().next()).getFolderingInfo().getFolder();
               String folderPath = FolderHelper.getFolderPath(workingFolder);
               WTCollection nonLatestOriginals = new WTHashSet();
               Iterator iterator = workingCopies.persistableIterator();

               while(iterator.hasNext()) {
                  Workable working = (Workable)iterator.next();
                  Workable original = (Workable)workingToOriginalMap.getPersistable(working);
                  // Latest originals are unlocked for a private target or locked to the current
                  // principal for a reserved one, and assignLock returns the object to keep using.
                  // Non-latest originals are collected and handled with their branch's latest
                  // iteration below.
                  if (original.isLatestIteration()) {
                     if (privateCheckout) {
                        LockHelper.releaseLock(original);
                     } else {
                        original = (Workable)LockHelper.assignLock(original, SessionHelper.manager.getPrincipalReference(), (String)notes.get(working));
                     }
                  } else {
                     nonLatestOriginals.add(original);
                  }

                  // A private target leaves the original CHECKED_IN; a reserved target marks it
                  // CHECKED_OUT, as checkoutMap does.
                  if (privateCheckout) {
                     original.getCheckoutInfo().setState(WorkInProgressState.CHECKED_IN);
                     working.getCheckoutInfo().setState(WorkInProgressState.PRIVATE_WORKING);
                  } else {
                     original.getCheckoutInfo().setState(WorkInProgressState.CHECKED_OUT);
                     working.getCheckoutInfo().setState(WorkInProgressState.WORKING);
                  }

                  VersionControlHelper.setNote(working, (String)notes.get(working));
                  // A private conversion counts as an undo checkout for summary events, a reserved
                  // one as a checkout into the working folder's path.
                  if (original instanceof Notifiable) {
                     if (privateCheckout) {
                        UndoCheckoutSummaryEvent.getSummaryEvent().contribute((Notifiable)original);
                     } else {
                        CheckoutSummaryEvent.getSummaryEvent().contribute((Notifiable)original, folderPath);
                     }
                  }
               }

               WTCollection toUpdate = new WTHashSet(6 * WTHashSet.getInitialCapacity(workingCopies.size()));
               if (nonLatestOriginals.size() > 0) {
                  // Each non-latest original and the latest iteration of its branch are unlocked
                  // or locked together; the lock note is taken from the original's working copy.
                  for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)VersionControlHelper.service.getLatestIterations(nonLatestOriginals, false).entrySet()) {
                     Lockable original = (Lockable)entry.getKeyAsPersistable();
                     Lockable latest = (Lockable)entry.getValueAsPersistable();
                     String note = (String)notes.get((Workable)originalToWorkingMap.getPersistable(original));
                     WTCollection lockables = new WTArrayList(2);
                     lockables.add(original);
                     lockables.add(latest);
                     WTCollection changed;
                     if (privateCheckout) {
                        changed = LockHelper.releaseLock(lockables);
                     } else {
                        changed = LockHelper.assignLock(lockables, SessionHelper.manager.getPrincipalReference(), note);
                     }

                     toUpdate.addAll(changed);
                  }
               }

               // One batch update covers the originals, the changed lockables, the links with
               // their new wipState and the control branches refreshed from their working copies.
               toUpdate.addAll(workingToOriginalMap.wtValues());
               WTCollection checkoutLinks = this.getCheckoutLinks(workingCopies, false);
               Iterator linkIterator = checkoutLinks.persistableIterator();

               while(linkIterator.hasNext()) {
                  CheckoutLink link = (CheckoutLink)linkIterator.next();
                  link.setWipState(state);
                  toUpdate.add(link);
               }

               for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)VersionControlServerHelper.getControlBranchMap(workingCopies).entrySet()) {
                  Workable working = (Workable)entry.getKeyAsPersistable();
                  ControlBranch controlBranch = (ControlBranch)entry.getValueAsPersistable();
                  controlBranch.setUntrustedBusinessFields(working);
                  toUpdate.add(controlBranch);
               }

               try {
                  PersistenceServerHelper.manager.update(toUpdate, false);
                  PersistenceServerHelper.manager.update(workingCopies, true);
               } catch (CollectionContainsStaleException e) {
                  throw new WorkInProgressException("wt.vc.wip.wipResource", "48", null);
               }

               // The result is keyed by working copy; each link's roles are set to the objects
               // loaded here, role A being the original and role B the working copy.
               WTValuedMap linkMap = new WTValuedHashMap();

               for (CheckoutLink link : (Collection<CheckoutLink>)checkoutLinks.persistableCollection()) {
                  ObjectReference originalRef = (ObjectReference)link.getRoleAObjectRef();
                  Workable original = (Workable)workingToOriginalMap.getPersistable((ObjectReference)link.getRoleBObjectRef());
                  Workable working = (Workable)originalToWorkingMap.getPersistable(originalRef);
                  link.setOriginalCopy(original);
                  link.setWorkingCopy(working);
                  linkMap.put(working, link);
               }

               // Every working copy maps to the shared working folder for the POST event.
               WTValuedMap folderMap = new WTValuedHashMap();
               Iterator folderIterator = workingCopies.persistableIterator();

               while(folderIterator.hasNext()) {
                  folderMap.put((Workable)folderIterator.next(), workingFolder);
               }

               // POST event inside the transaction, so a veto rolls back the conversion.
               this.dispatchVetoableMultiObjectEvent("POST_CONVERT_CHECKOUT", originalToWorkingMap, folderMap, null, state);
               transaction.commit();
               transaction = null;
               result = linkMap;
            } finally {
               if (transaction != null) {
                  transaction.rollback();
               }

            }
         } finally {
            SessionServerHelper.manager.setAccessEnforced(accessEnforcedForConvert);
         }

         return result;
      } catch (WTPropertyVetoException e) {
         throw new WorkInProgressException(e);
      }
   }

   /**
    * Delegates to the version control service.
    */
   @Override
   public Workable derivedFrom(Workable workable) throws WorkInProgressException, WTException {
      return (Workable)VersionControlHelper.service.derivedFrom(workable);
   }

   @Override
   public WTValuedMap derivedFroms(WTCollection collection) throws WorkInProgressException, WTException {
      return VersionControlHelper.service.derivedFroms(collection);
   }

   /**
    * Undoes one checkout and returns its original.
    */
   @Override
   public Workable undoCheckout(Workable workable) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      WTCollection collection = new WTArrayList();
      collection.add(workable);
      WTCollection originals = this.undoCheckouts(collection);
      return (Workable)originals.persistableIterator().next();
   }

   /**
    * Undoes every checkout the query finds for the user in the container; non-Workable results are
    * dropped, and nothing happens when none are found.
    */
   @Override
   public void undoCheckouts(WTUser user, WTContainer container) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      QueryResult result = this.findCheckedOutObjects(container, user);
      if (result.size() > 0) {
         WTCollection collection = new WTArrayList();
         Enumeration enumeration = result.getEnumeration();

         while(enumeration.hasMoreElements()) {
            Object element = enumeration.nextElement();
            if (element instanceof Workable) {
               collection.add(element);
            }
         }

         this.undoCheckouts(collection);
      }

   }

   @Override
   public WTCollection undoCheckouts(WTCollection collection) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      return this.undoCheckouts(collection, false);
   }

   /**
    * Core undo; fromDeletion is true when processDeletion calls it. Passing an original undoes its
    * reserved checkout, passing a working copy undoes that copy. Working copies are grouped by
    * original for the PRE and POST events, originals of reserved copies are set CHECKED_IN and
    * unlocked with their branch, and the working copies are deleted unless the caller's own delete
    * already covers them. Returns the originals.
    */
   private WTCollection undoCheckouts(WTCollection collection, boolean fromDeletion) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      if (collection != null && collection.size() != 0) {
         CollectionsHelper.manager.refresh(collection);
         Transaction transaction = new Transaction();

         WTCollection originals;
         try {
            transaction.start();
            boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

            try {
               // With SPECIFIED_PRIVATE_CHECKOUTS an original yields only its WORKING link, while
               // a working copy yields its own link whatever its wipState, so a private copy is
               // undone only when it is named.
               WTValuedMap workingToOriginalMap = this.getWorkingToOriginalMapIncludeOnlyRequestedPrivateCheckouts(collection);
               CollectionsHelper.inflate(workingToOriginalMap);
               // working copies of the same original are dispatched together
               Collection clusters = Clusters.wtCluster(workingToOriginalMap.wtKeySet(), false, new ClusterComputation<WTReference>() {
                  // Buckets by the hash of the original's reference, so working copies of one
                  // original hash alike; similar then confirms that the two originals are equal.
                  @Override
                  public int similarHashCode(WTReference reference) throws WTException {
                     return workingToOriginalMap.getReference(reference).hashCode();
                  }

                  @Override
                  public boolean similar(WTReference reference, WTReference otherReference) throws WTException {
                     return workingToOriginalMap.getReference(reference).equals(workingToOriginalMap.getReference(otherReference));
                  }
               });
               // requireSameFolder is false: working copies being undone may sit in different
               // folders.
               WTValuedMap workingFolders = this.getWorkingFolders(workingToOriginalMap.wtKeySet(), false);
               CollectionsHelper.inflate(workingFolders);
               // Enforcement returns to the caller's setting for the access check alone, then goes
               // off again for the work.
               SessionServerHelper.manager.setAccessEnforced(accessEnforced);
               this.validateAccessForUndoCheckout(workingToOriginalMap, workingFolders, fromDeletion);
               SessionServerHelper.manager.setAccessEnforced(false);
               // Stored under VALIDATED_UNDO_CHECKOUT_OBJECTS_KEY so later code in this
               // transaction can see which pairs already passed the access check.
               Transaction.getCurrentTransaction().getLocalMap().put(VALIDATED_UNDO_CHECKOUT_OBJECTS_KEY, workingToOriginalMap);
               int batchIndex = 0;

               // One PRE_UNDO_CHECKOUT per cluster: working copies of three different originals
               // give three events with count 3 and indices 0, 1 and 2.
               for (WTCollection cluster : (Collection<WTCollection>)clusters) {
                  WTValuedMap originalToWorking = new WTValuedHashMap();
                  WTValuedMap folderMap = new WTValuedHashMap();
                  Iterator iterator = cluster.persistableIterator();

                  while(iterator.hasNext()) {
                     Workable working = (Workable)iterator.next();
                     originalToWorking.put((Workable)workingToOriginalMap.getPersistable(working), working);
                     if (working instanceof Foldered) {
                        folderMap.put(working, workingFolders.get(working));
                     }
                  }

                  this.dispatchVetoableMultiObjectEvent("PRE_UNDO_CHECKOUT", originalToWorking, workingToOriginalMap, folderMap, this.getWorkablesNotCheckedOutByCurrentPrincipal(originalToWorking), fromDeletion, clusters.size(), batchIndex++);
               }

               WTHashSet toDelete = null;
               WTHashSet toUnlock = null;

               for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)workingToOriginalMap.entrySet()) {
                  Workable working = (Workable)entry.getKeyAsPersistable();
                  Workable original = (Workable)entry.getValueAsPersistable();
                  // A private working copy does not lock its original, so that original is neither
                  // set CHECKED_IN nor unlocked.
                  boolean privateWorkingCopy = working.getCheckoutInfo().getState().equals(WorkInProgressState.PRIVATE_WORKING) || working.getCheckoutInfo().getState().equals(WorkInProgressState.PRIVATE_TO_DELETED);
                  if (!privateWorkingCopy) {
                     original.getCheckoutInfo().setState(WorkInProgressState.CHECKED_IN);
                     if (toUnlock == null) {
                        toUnlock = new WTHashSet();
                     }

                     toUnlock.connect(original, workingToOriginalMap.wtValues());
                  }

                  // Working copies already TO_DELETED or PRIVATE_TO_DELETED came from
                  // processDeletion, whose caller is deleting them; the rest are deleted here.
                  if (!working.getCheckoutInfo().getState().equals(WorkInProgressState.TO_DELETED) && !working.getCheckoutInfo().getState().equals(WorkInProgressState.PRIVATE_TO_DELETED)) {
                     if (toDelete == null) {
                        toDelete = new WTHashSet();
                     }

                     toDelete.add(working);
                  }

                  // Marking the copies as to-deleted before the delete below makes the PRE_DELETE
                  // listener skip them instead of raising a conflict on this service's own delete.
                  if (working.getCheckoutInfo().getState().equals(WorkInProgressState.PRIVATE_WORKING)) {
                     working.getCheckoutInfo().setState(WorkInProgressState.PRIVATE_TO_DELETED);
                  } else if (working.getCheckoutInfo().getState().equals(WorkInProgressState.WORKING)) {
                     working.getCheckoutInfo().setState(WorkInProgressState.TO_DELETED);
                  }
               }

               if (toUnlock != null) {
                  // releaseBranchLocks is true, as in checkin.
                  this.releaseLock(toUnlock, true);
               }

               if (toDelete != null) {
                  // Control branches of the copies are removed before the copies themselves.
                  WTHashSet controlBranches = new WTHashSet(VersionControlServerHelper.getControlBranches(toDelete));
                  PersistenceServerHelper.manager.remove(controlBranches);
               }

               if (toDelete != null) {
                  try {
                     // The flag is in the method context only for this delete and is removed in
                     // finally, so it does not carry over to later work in the same method
                     // context.
                     MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
                     PersistenceHelper.manager.delete(toDelete);
                  } finally {
                     MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
                  }
               }

               if (toUnlock != null) {
                  UndoCheckoutSummaryEvent.getSummaryEvent().contribute(toUnlock);
               }

               int postBatchIndex = 0;

               // POST_UNDO_CHECKOUT is sent per cluster with the same count and indices as the PRE
               // events.
               for (WTCollection cluster : (Collection<WTCollection>)clusters) {
                  WTValuedMap originalToWorking = new WTValuedHashMap();
                  WTValuedMap folderMap = new WTValuedHashMap();
                  Iterator iterator = cluster.persistableIterator();

                  while(iterator.hasNext()) {
                     Workable working = (Workable)iterator.next();
                     originalToWorking.put((Workable)workingToOriginalMap.getPersistable(working), working);
                     if (working instanceof Foldered) {
                        folderMap.put(working, workingFolders.get(working));
                     }
                  }

                  this.dispatchVetoableMultiObjectEvent("POST_UNDO_CHECKOUT", originalToWorking, workingToOriginalMap, folderMap, this.getWorkablesNotCheckedOutByCurrentPrincipal(originalToWorking), fromDeletion, clusters.size(), postBatchIndex++);
               }

               // The originals, taken as the map's values.
               originals = workingToOriginalMap.wtValues();
            } finally {
               SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            }

            // Commit comes after both rounds of events, so a veto in any POST event rolls
            // everything back.
            transaction.commit();
            transaction = null;
         } finally {
            if (transaction != null) {
               transaction.rollback();
            }

         }

         return originals;
      } else {
         // Null or empty input is refused.
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * Finds the original of a working copy. A transaction global map, when available, caches
    * working copy to original; a miss navigates the CheckoutLink's originalCopy role and caches
    * the result. No link gives an exception.
    */
   @Override
   public Workable originalCopyOf(Workable workable) throws WTException, WorkInProgressException {
      if (workable == null) {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      } else {
         Map globalMap = null;

         try {
            // A failure to get the global map is swallowed and the cache is skipped.
            globalMap = Transaction.getGlobalMap();
            Workable cached = globalMap == null ? null : (Workable)globalMap.get(workable);
            if (cached != null) {
               return cached;
            }
         } catch (WTException e) {
         }

         try {
            // The spec names the object's own class and CheckoutLink; navigate follows the link to
            // its originalCopy role.
            QuerySpec spec = new QuerySpec(workable.getClass(), CheckoutLink.class);
            QueryResult result = PersistenceHelper.manager.navigate(workable, "originalCopy", spec);
            if (result.hasMoreElements()) {
               Workable original = (Workable)result.nextElement();
               if (original != null && globalMap != null) {
                  globalMap.put(workable, original);
               }

               return original;
            } else {
               throw new WorkInProgressException("wt.vc.wip.wipResource", "3", new Object[]{IdentityFactory.getDisplayIdentifier(workable)});
            }
         } catch (WTException e) {
            // Any lookup failure is rethrown with the same message as the no-link case, keeping
            // the cause.
            throw new WorkInProgressException(e, "wt.vc.wip.wipResource", "3", new Object[]{IdentityFactory.getDisplayIdentifier(workable)});
         }
      }
   }

   /**
    * Returns a reserved working copy of an original; private copies are excluded by the state
    * condition, so an original with only private copies gets an exception.
    */
   @Override
   public Workable workingCopyOf(Workable workable) throws WTException, WorkInProgressException {
      if (workable == null) {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      } else {
         QuerySpec spec = new QuerySpec(workable.getClass(), CheckoutLink.class);
         // Index 0 is the first class in the spec, the object's own class, so the condition
         // applies to the working copy found.
         spec.appendWhere(new SearchCondition(workable.getClass(), "checkoutInfo.state", "<>", WorkInProgressState.PRIVATE_WORKING.toString()), new int[]{0});
         QueryResult result = PersistenceHelper.manager.navigate(workable, "workingCopy", spec);
         if (result.hasMoreElements()) {
            return (Workable)result.nextElement();
         } else {
            throw new WorkInProgressException("wt.vc.wip.wipResource", "4", new Object[]{IdentityFactory.getDisplayIdentifier(workable)});
         }
      }
   }

   /**
    * All working copies of one object, private ones included, as the key set of the
    * ALL_PRIVATE_CHECKOUTS map.
    */
   @Override
   public WTCollection allWorkingCopiesOf(Workable workable) throws WTException, WorkInProgressException {
      WTCollection collection = new WTArrayList(Arrays.asList(new Workable[]{workable}));
      WTValuedMap workingToOriginalMap = this.getWorkingToOriginalMap(collection);
      return workingToOriginalMap.wtKeySet();
   }

   /**
    * Single-object form; false unless the object is a working copy or checked out. The map is
    * keyed by working copy, so the first value is read rather than a lookup by the object passed
    * in.
    */
   @Override
   public boolean hasChanged(Workable workable) throws WTException {
      WTCollection collection = new WTHashSet();
      collection.add(workable);
      WTKeyedMap changedMap = this.hasChanged(collection);
      boolean changed = false;
      if (changedMap.size() > 0) {
         Iterator iterator = changedMap.values().iterator();
         if (iterator.hasNext()) {
            changed = (Boolean)iterator.next();
         }
      }

      return changed;
   }

   /**
    * Resolves "/<personal cabinet name>/Checked Out" in the exchange container, the folder
    * storeCheckoutFolder creates.
    */
   @Override
   public Folder getCheckoutFolder() throws WTException {
      Cabinet personalCabinet = FolderHelper.service.getPersonalCabinet(null);
      return FolderHelper.service.getFolder(new StringBuilder().append("/").append(personalCabinet.getName()).append("/").append("Checked Out").toString(), WTContainerHelper.service.getExchangeRef());
   }

   /**
    * Cheap test first: the object's own lock flag. Otherwise getLocked also checks other
    * iterations on the same branch.
    */
   @Override
   public boolean isLocked(Workable workable) throws WorkInProgressException, WTException {
      if (((Lockable)workable).isLocked()) {
         return true;
      } else {
         WTCollection collection = new WTArrayList(1);
         collection.add(workable);
         return this.getLocked(collection).size() != 0;
      }
   }

   @Override
   public WTCollection getLocked(WTCollection collection) throws WorkInProgressException, WTException {
      return this.getLocked(collection, null);
   }

   /**
    * Returns the subset of the input that counts as locked: directly locked, checked out or
    * checked out to a sandbox, with reserved working copies excluded, or on a branch where another
    * iteration is locked. A non-null state also requires that state. Non-Workables are ignored and
    * empty input gives an empty set.
    */
   @Override
   public WTCollection getLocked(WTCollection collection, WorkInProgressState state) throws WorkInProgressException, WTException {
      if (collection.size() == 0) {
         return new WTHashSet(0);
      }

      WTCollection workables = collection.subCollection(Workable.class);
      if (workables.size() == 0) {
         return new WTHashSet(0);
      }

      WTCollection locked = new WTHashSet(WTHashSet.getInitialCapacity(workables.size()));
      WTCollection unresolved = new WTHashSet(WTHashSet.getInitialCapacity(workables.size()));
      Collection lockedBranchIds = new HashSet<>();
      Iterator iterator = workables.persistableIterator();

      while(iterator.hasNext()) {
         Workable workable = (Workable)iterator.next();
         // A reserved working copy is not counted here; with a state filter the object's own state
         // must match too.
         if (!WorkInProgressHelper.getState(workable).equals(WorkInProgressState.WORKING) && (LockHelper.isLocked(workable) || WorkInProgressHelper.isCheckedOut(workable) || SandboxHelper.isCheckedOutToSandbox(workable)) && (state == null || state != null && WorkInProgressHelper.getState(workable).equals(state))) {
            locked.add(workable);
            // Branch ids of directly locked objects let other iterations on the same branch be
            // settled without a query.
            lockedBranchIds.add(new Long(workable.getBranchIdentifier()));
         } else {
            unresolved.add(workable);
         }
      }

      if (unresolved.size() == 0) {
         return locked;
      }

      // objects on a branch already known to be locked
      WTCollection sameBranch = new WTHashSet(WTHashSet.getInitialCapacity(workables.size()));
      Iterator unresolvedIterator = unresolved.persistableIterator();

      while(unresolvedIterator.hasNext()) {
         Workable workable = (Workable)unresolvedIterator.next();
         if (lockedBranchIds.contains(new Long(workable.getBranchIdentifier()))) {
            sameBranch.add(workable);
            // Without a state every same-branch object is counted; with a state only those whose
            // own state matches, but all of them leave the unresolved set below.
            if (state != null && (state == null || workable.getCheckoutInfo() == null || !workable.getCheckoutInfo().getState().equals(state))) {
               continue;
            }

            locked.add(workable);
         }
      }

      if (sameBranch.size() > 0) {
         // When every unresolved object shared a locked branch there is nothing left to query.
         if (sameBranch.size() == unresolved.size()) {
            return locked;
         }

         Iterator sameBranchIterator = sameBranch.persistableIterator();

         while(sameBranchIterator.hasNext()) {
            unresolved.remove(sameBranchIterator.next());
         }
      }

      if (unresolved.size() == 0) {
         return locked;
      }

      // With a state filter, unresolved objects in another state cannot qualify and are dropped
      // before the query.
      if (state != null) {
         WTCollection otherState = new WTHashSet(WTHashSet.getInitialCapacity(unresolved.size()));
         Iterator stateIterator = unresolved.persistableIterator();

         while(stateIterator.hasNext()) {
            Workable workable = (Workable)stateIterator.next();
            if (!workable.getCheckoutInfo().getState().equals(state)) {
               otherState.add(workable);
            }
         }

         Iterator removeIterator = otherState.persistableIterator();

         while(removeIterator.hasNext()) {
            unresolved.remove(removeIterator.next());
         }

         if (unresolved.size() == 0) {
            return locked;
         }
      }

      // Branch ids of the remaining objects; duplicates in the IN list do not change the result.
      long[] branchIds = new long[unresolved.size()];
      int index = 0;
      Iterator branchIterator = unresolved.persistableIterator();

      while(branchIterator.hasNext()) {
         branchIds[index++] = ((Iterated)branchIterator.next()).getBranchIdentifier();
      }

      String[] states;
      if (state != null) {
         states = new String[]{state.toString()};
      } else {
         // States searched when no filter is given.
         states = new String[]{WorkInProgressState.WORKING.toString(), WorkInProgressState.TO_DELETED.toString(), WorkInProgressState.CHECKED_OUT.toString(), WorkInProgressState.TO_CHECKED_IN.toString(), WorkInProgressState.TO_WORKING.toString()};
      }

      // One query per concrete class, each selecting branch id and state of iterations on these
      // branches that are in one of the states and have a nonzero locker id.
      List specs = new ArrayList<>();
      Iterator classIterator = unresolved.classIterator();

      while(classIterator.hasNext()) {
         Class workableClass = (Class)classIterator.next();
         QuerySpec spec = new QuerySpec();
         int[] indices = new int[]{spec.appendClassList(workableClass, false)};
         spec.appendSelect(new ClassAttribute(workableClass, "iterationInfo.branchId"), indices, false);
         spec.appendSelect(new ClassAttribute(workableClass, "checkoutInfo.state"), indices, false);
         spec.appendWhere(new SearchCondition(workableClass, "iterationInfo.branchId", branchIds), indices);
         spec.appendAnd();
         ArrayExpression expression = new ArrayExpression(states);

         try {
            expression.setBindOptimizationEnabled(false);
         } catch (WTPropertyVetoException e) {
            throw new WorkInProgressException(e);
         }

         spec.appendWhere(new SearchCondition(new ClassAttribute(workableClass, "checkoutInfo.state"), "IN", expression), indices);
         spec.appendAnd();
         spec.appendWhere(new SearchCondition(workableClass, "lock.locker.key.id", "<>", new Long(0L)), indices);
         specs.add(spec);
      }

      // Several classes are combined with UNION ALL; duplicate branch rows collapse in the HashSet
      // below.
      StatementSpec statementSpec = this.getStatementSpec(specs, SetOperator.UNION_ALL);
      QueryResult result = PersistenceHelper.manager.find(statementSpec);
      Collection foundBranchIds = new HashSet<>();

      while(result.hasMoreElements()) {
         Object[] row = (Object[])result.nextElement();
         WorkInProgressState rowState = WorkInProgressState.toWorkInProgressState((String)row[1]);
         // Without a filter, rows whose state the helper counts as neither checked out nor a
         // working copy are ignored; with a filter the query already restricted the state.
         if (state == null && !WorkInProgressHelper.isCheckedOut(rowState) && !WorkInProgressHelper.isWorkingCopy(rowState)) {
            continue;
         }

         foundBranchIds.add(row[0]);
      }

      // Every unresolved object on a found branch is counted: asking about iteration 4 of branch B
      // while iteration 5 of B is locked and CHECKED_OUT returns iteration 4.
      for (Number number : (Collection<Number>)foundBranchIds) {
         long branchId = number.longValue();
         Iterator workableIterator = unresolved.persistableIterator();

         while(workableIterator.hasNext()) {
            Workable workable = (Workable)workableIterator.next();
            if (workable.getBranchIdentifier() == branchId) {
               locked.add(workable);
            }
         }
      }

      return locked;
   }

   /**
    * Workable objects in the container that match WorkInProgressHelper.getSearchCondition_WRK and
    * the condition from getPerformanceSearchCondition for WORKING.
    */
   @Override
   public QueryResult findCheckedOutObjects(WTContainer container) throws WTException {
      QuerySpec spec = new QuerySpec(Workable.class);
      // Including WTContained in the table expression lets the container condition be appended on
      // the Workable query.
      ClassTableExpression tableExpression = (ClassTableExpression)spec.getFromClause().getTableExpressionAt(0);
      ArrayList interfaces = new ArrayList<>(1);
      interfaces.add(WTContained.class);
      tableExpression.setIncludedInterfaces(interfaces);
      spec.appendWhere(WorkInProgressHelper.getSearchCondition_WRK(Workable.class), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(WTContainerHelper.getWhereContainerIs(container), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(getPerformanceSearchCondition(Workable.class, WorkInProgressState.WORKING), new int[]{0});
      return PersistenceServerHelper.manager.query(spec);
   }

   /**
    * As above, also restricted to objects the user owns.
    */
   @Override
   public QueryResult findCheckedOutObjects(WTContainer container, WTUser user) throws WTException {
      QuerySpec spec = new QuerySpec(Workable.class);
      ClassTableExpression tableExpression = (ClassTableExpression)spec.getFromClause().getTableExpressionAt(0);
      ArrayList interfaces = new ArrayList<>(2);
      interfaces.add(WTContained.class);
      interfaces.add(Ownable.class);
      tableExpression.setIncludedInterfaces(interfaces);
      spec.appendWhere(WorkInProgressHelper.getSearchCondition_WRK(Workable.class), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(WTContainerHelper.getWhereContainerIs(container), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(OwnershipHelper.getSearchCondition(Ownable.class, user, true), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(getPerformanceSearchCondition(Workable.class, WorkInProgressState.WORKING), new int[]{0});
      return PersistenceServerHelper.manager.query(spec);
   }

   /**
    * Restricted by owner only, across all containers.
    */
   @Override
   public QueryResult findCheckedOutObjects(WTUser user) throws WTException {
      QuerySpec spec = new QuerySpec(Workable.class);
      ClassTableExpression tableExpression = (ClassTableExpression)spec.getFromClause().getTableExpressionAt(0);
      ArrayList interfaces = new ArrayList<>(1);
      interfaces.add(Ownable.class);
      tableExpression.setIncludedInterfaces(interfaces);
      spec.appendWhere(WorkInProgressHelper.getSearchCondition_WRK(Workable.class), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(OwnershipHelper.getSearchCondition(Ownable.class, user, true), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(getPerformanceSearchCondition(Workable.class, WorkInProgressState.WORKING), new int[]{0});
      return PersistenceServerHelper.manager.query(spec);
   }

   /**
    * Batch form: one query over all container and user ids, results grouped by owner. Users with
    * nothing found have no entry, and each owner principal is cast to WTUser.
    */
   @Override
   public Map<WTUser, WTCollection> findCheckedOutObjects(WTCollection containers, WTCollection users) throws WTException {
      Map userMap = new HashMap<>();
      long[] containerIds = new long[containers.size()];
      int containerIndex = 0;
      Iterator containerIterator = containers.referenceIterator(WTContainer.class, true);

      while(containerIterator.hasNext()) {
         // Ids come from the references' keys, without inflating the containers or users.
         containerIds[containerIndex++] = ((ObjectIdentifier)((ObjectReference)containerIterator.next()).getKey()).getId();
      }

      long[] userIds = new long[users.size()];
      int userIndex = 0;
      Iterator userIterator = users.referenceIterator(WTUser.class, true);

      while(userIterator.hasNext()) {
         userIds[userIndex++] = ((ObjectIdentifier)((ObjectReference)userIterator.next()).getKey()).getId();
      }

      QuerySpec spec = new QuerySpec(Workable.class);
      ClassTableExpression tableExpression = (ClassTableExpression)spec.getFromClause().getTableExpressionAt(0);
      ArrayList interfaces = new ArrayList<>(2);
      interfaces.add(WTContained.class);
      interfaces.add(Ownable.class);
      tableExpression.setIncludedInterfaces(interfaces);
      spec.appendWhere(WorkInProgressHelper.getSearchCondition_WRK(Workable.class), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(new SearchCondition(WTContained.class, WTContained.CONTAINER_ID, containerIds), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(new SearchCondition(Ownable.class, "ownership.owner.key.id", userIds), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(getPerformanceSearchCondition(Workable.class, WorkInProgressState.WORKING), new int[]{0});
      QueryResult result = PersistenceServerHelper.manager.query(spec);

      while(result.hasMoreElements()) {
         Workable workable = (Workable)result.nextElement();
         WTUser owner = (WTUser)workable.getOwnership().getOwner().getPrincipal();
         WTCollection owned = (WTCollection)userMap.get(owner);
         if (owned == null) {
            owned = new WTHashSet();
            userMap.put(owner, owned);
         }

         owned.add(workable);
      }

      return userMap;
   }

   /**
    * Null gives false; otherwise asks findPreCheckedInObjects about the one object.
    */
   @Override
   public boolean isPreCheckedInObject(Workable workable) throws WTException {
      if (workable == null) {
         return false;
      } else {
         WTCollection collection = new WTArrayList();
         collection.add(workable);
         return this.findPreCheckedInObjects(collection).size() > 0;
      }
   }

   /**
    * Keeps the Workable, CabinetBased objects that sit in a personal cabinet and are CHECKED_IN;
    * validateModifiable lets such objects be modified. Empty input returns the empty subcollection
    * itself.
    */
   @Override
   public WTCollection findPreCheckedInObjects(WTCollection collection) throws WTException {
      WTCollection cabinetBased = collection.subCollection(Workable.class, true).subCollection(CabinetBased.class, true);
      if (cabinetBased.size() == 0) {
         return cabinetBased;
      } else {
         WTCollection inPersonalCabinets = FolderHelper.service.getObjsInPersonalCabinets(cabinetBased);
         if (inPersonalCabinets.size() == 0) {
            return inPersonalCabinets;
         } else {
            Iterator iterator = inPersonalCabinets.persistableIterator();

            while(iterator.hasNext()) {
               Workable workable = (Workable)iterator.next();
               if (!workable.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_IN)) {
                  // Removal goes through the iterator, so the folder service's result is filtered
                  // in place and returned.
                  iterator.remove();
               }
            }

            return inPersonalCabinets;
         }
      }
   }

   /**
    * Originals as keys, reserved working copies as values; private checkouts excluded.
    */
   @Override
   public WTValuedMap getCheckedOutToWorkingMap(WTCollection collection) throws WorkInProgressException, WTException {
      return this.getCheckoutMap(collection, WorkInProgressService.PrivateCheckoutFilter.NO_PRIVATE_CHECKOUTS, true);
   }

   /**
    * Core lookup of CheckoutLink pairs for a mix of originals and working copies; keys are
    * originals when originalCopyAsKey is true, else working copies. The filter decides which links
    * count: NO_PRIVATE_CHECKOUTS only WORKING links on both sides, SPECIFIED_PRIVATE_CHECKOUTS
    * WORKING links from originals but any link of a named working copy, ALL_PRIVATE_CHECKOUTS any
    * link.
    */
   @Override
   public WTValuedMap getCheckoutMap(WTCollection collection, WorkInProgressService.PrivateCheckoutFilter filter, boolean originalCopyAsKey) throws WorkInProgressException, WTException {
      // Original-as-key is accepted only with NO_PRIVATE_CHECKOUTS.
      if (originalCopyAsKey && filter != WorkInProgressService.PrivateCheckoutFilter.NO_PRIVATE_CHECKOUTS) {
         throw new WorkInProgressException("Cannot include private checkouts if originalCopyAsKey is true.");
      } else if (collection.size() == 0) {
         return new WTValuedHashMap(0);
      } else {
         WTList originals = null;
         WTList workingCopies = null;
         Iterator iterator = collection.referenceIterator();

         // uninflated references may be either role, so they go in both lists
         while(iterator.hasNext()) {
            ObjectReference reference = (ObjectReference)iterator.next();
            // An inflated object is sorted into one list by its own working-copy state.
            if (reference.isObjectInflated()) {
               if (WorkInProgressHelper.isWorkingCopy((Workable)reference.getObject())) {
                  if (workingCopies == null) {
                     workingCopies = new WTArrayList();
                  }

                  workingCopies.add(reference);
               } else {
                  if (originals == null) {
                     originals = new WTArrayList();
                  }

                  originals.add(reference);
               }
            } else {
               if (workingCopies == null) {
                  workingCopies = new WTArrayList();
               }

               workingCopies.add(reference);
               if (originals == null) {
                  originals = new WTArrayList();
               }

               originals.add(reference);
            }
         }

         if (originals == null && workingCopies == null) {
            return new WTValuedHashMap(0);
         } else {
            QuerySpec spec = new QuerySpec();
            int[] indices = new int[]{spec.appendClassList(CheckoutLink.class, false)};
            // The selected column order depends on originalCopyAsKey, so either the original's or
            // the working copy's class name and id come first.
            if (originalCopyAsKey) {
               spec.appendSelect(new ClassAttribute(CheckoutLink.class, "roleAObjectRef.key.classname"), new int[]{indices[0]}, false);
               spec.appendSelect(new ClassAttribute(CheckoutLink.class, "roleAObjectRef.key.id"), new int[]{indices[0]}, false);
               spec.appendSelect(new ClassAttribute(CheckoutLink.class, "roleBObjectRef.key.classname"), new int[]{indices[0]}, false);
               spec.appendSelect(new ClassAttribute(CheckoutLink.class, "roleBObjectRef.key.id"), new int[]{indices[0]}, false);
            } else {
               spec.appendSelect(new ClassAttribute(CheckoutLink.class, "roleBObjectRef.key.classname"), new int[]{indices[0]}, false);
               spec.appendSelect(new ClassAttribute(CheckoutLink.class, "roleBObjectRef.key.id"), new int[]{indices[0]}, false);
               spec.appendSelect(new ClassAttribute(CheckoutLink.class, "roleAObjectRef.key.classname"), new int[]{indices[0]}, false);
               spec.appendSelect(new ClassAttribute(CheckoutLink.class, "roleAObjectRef.key.id"), new int[]{indices[0]}, false);
            }

            if (originals != null) {
               // With SPECIFIED_PRIVATE_CHECKOUTS and input original O plus private copy P, O
               // matches only its WORKING link and P matches its own link, so the map holds O's
               // reserved copy and P, each mapped to its original.
               spec.appendWhere(new SearchCondition(CheckoutLink.class, "roleAObjectRef.key.id", originals.toIdArray()), new int[]{indices[0]});
               if (filter == WorkInProgressService.PrivateCheckoutFilter.NO_PRIVATE_CHECKOUTS || filter == WorkInProgressService.PrivateCheckoutFilter.SPECIFIED_PRIVATE_CHECKOUTS) {
                  spec.appendAnd();
                  spec.appendWhere(new SearchCondition(CheckoutLink.class, "wipState", "=", WorkInProgressState.WORKING), new int[]{indices[0]});
               }
            }

            if (workingCopies != null) {
               // OR joins the working-copy condition only when an original condition precedes it.
               if (spec.getWhere() != null && !spec.getWhere().isEmpty()) {
                  spec.appendOr();
               }

               spec.appendWhere(new SearchCondition(CheckoutLink.class, "roleBObjectRef.key.id", workingCopies.toIdArray()), new int[]{indices[0]});
               if (filter == WorkInProgressService.PrivateCheckoutFilter.NO_PRIVATE_CHECKOUTS) {
                  spec.appendAnd();
                  spec.appendWhere(new SearchCondition(CheckoutLink.class, "wipState", "=", WorkInProgressState.WORKING), new int[]{indices[0]});
               }
            }

            WTValuedHashMap checkoutMap = new WTValuedHashMap();
            // The query fills the map directly from the selected columns.
            PersistenceServerHelper.manager.query(spec, checkoutMap);
            if (originals != null) {
               checkoutMap.connectAllEntries(originals);
            }

            if (workingCopies != null) {
               checkoutMap.connectAllEntries(workingCopies);
            }

            return checkoutMap;
         }
      }
   }

   /**
    * Working copy to original; an original contributes only its reserved link, a working copy its
    * own link whatever its state. Used by undo and convert.
    */
   @Override
   public WTValuedMap getWorkingToOriginalMapIncludeOnlyRequestedPrivateCheckouts(WTCollection collection) throws WorkInProgressException, WTException {
      return this.getCheckoutMap(collection, WorkInProgressService.PrivateCheckoutFilter.SPECIFIED_PRIVATE_CHECKOUTS, false);
   }

   /**
    * Working copy to original over all links, private ones included.
    */
   @Override
   public WTValuedMap getWorkingToOriginalMap(WTCollection collection) throws WorkInProgressException, WTException {
      return this.getCheckoutMap(collection, WorkInProgressService.PrivateCheckoutFilter.ALL_PRIVATE_CHECKOUTS, false);
   }

   /**
    * Reserved checkout of latest iterations with one note.
    */
   @Override
   public WTValuedMap checkoutMap(WTCollection collection, Folder folder, String note) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException, ObjectsAlreadyCheckedOutException {
      return this.checkoutMap(collection, folder, note, false);
   }

   /**
    * One note for every object; null or empty input is refused.
    */
   @Override
   public WTValuedMap checkoutMap(WTCollection collection, Folder folder, String note, boolean nonLatestCheckout) throws WorkInProgressException, WTException {
      WTKeyedMap notes = new WTKeyedHashMap();
      if (collection != null && collection.size() > 0) {
         Iterator iterator = collection.persistableIterator();

         while(iterator.hasNext()) {
            notes.put((Workable)iterator.next(), note);
         }

         return this.checkoutMap(notes, folder, nonLatestCheckout);
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   @Override
   public WTValuedMap checkoutMap(WTKeyedMap notes, Folder folder) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException, ObjectsAlreadyCheckedOutException {
      return this.checkoutMap(notes, folder, false);
   }

   /**
    * Defaults to a reserved (WORKING) checkout.
    */
   @Override
   public WTValuedMap checkoutMap(WTKeyedMap notes, Folder folder, boolean nonLatestCheckout) throws WorkInProgressException, WTException {
      return this.checkoutMap(notes, folder, nonLatestCheckout, WorkInProgressState.WORKING);
   }

   /**
    * Collection form that takes the target state; null or empty input is refused.
    */
   public WTValuedMap checkoutMap(WTCollection collection, Folder folder, String note, boolean nonLatestCheckout, WorkInProgressState state) throws WorkInProgressException, WTException {
      WTKeyedMap notes = new WTKeyedHashMap();
      if (collection != null && collection.size() > 0) {
         Iterator iterator = collection.persistableIterator();

         while(iterator.hasNext()) {
            notes.put((Workable)iterator.next(), note);
         }

         return this.checkoutMap(notes, folder, nonLatestCheckout, state);
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * Main checkout: makes a new iteration of each original as its working copy, puts the copies in
    * the folder, stores them and links each to its original with a CheckoutLink carrying the given
    * state, returning original to link. A reserved checkout locks the originals, and for
    * non-latest ones also the latest iteration of their branch, and marks them CHECKED_OUT; a
    * private one leaves the originals untouched.
    */
   public WTValuedMap checkoutMap(WTKeyedMap notes, Folder folder, boolean nonLatestCheckout, WorkInProgressState state) throws WorkInProgressException, WTException {
      this.validateCheckoutArguments(notes, folder, state);

      try {
         Transaction transaction = new Transaction();
         boolean privateCheckout = state.equals(WorkInProgressState.PRIVATE_WORKING);
         // Access is checked first under the caller's enforcement; workingCopies is null and
         // convert false, so create access is judged on copies placed in the target folder's
         // domain.
         this.validateAccessForCheckout(notes.wtKeySet(), null, folder, privateCheckout, false);
         boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

         WTValuedMap linkMap;
         try {
            WTCollection originals = notes.wtKeySet();
            // Originals are refreshed before validation so checkout states and locks are current.
            CollectionsHelper.manager.refresh(originals);
            this.validateCheckout(originals, nonLatestCheckout, privateCheckout);
            Iterator iterator = originals.persistableIterator();

            while(iterator.hasNext()) {
               Workable workable = (Workable)iterator.next();
               // Originals without checkout info get a fresh one, so their state can be set below.
               if (workable.getCheckoutInfo() == null) {
                  workable.setCheckoutInfo(CheckoutInfo.newCheckoutInfo());
               }
            }

            // Builds the new iterations in memory; they are stored further down, after the
            // transaction starts.
            WTValuedMap newIterations = VersionControlHelper.service.newIterations(originals, COPY_AD_HOC_ACLS);
            Iterator newIterator = newIterations.wtValues().persistableIterator();

            while(newIterator.hasNext()) {
               Workable workable = (Workable)newIterator.next();
               // A copy must not carry the original's lock, and an Interoperable copy starts with
               // interop state CHECKED_IN.
               if (LockHelper.isLocked(workable)) {
                  LockHelper.releaseLock(workable);
               }

               if (workable instanceof Interoperable) {
                  ((Interoperable)workable).getInteropInfo().setState(InteropState.CHECKED_IN);
               }
            }

            try {
               // The transaction starts only after the in-memory preparation; the finally below
               // rolls back only what follows the start.
               transaction.start();
               this.dispatchVetoableMultiObjectEvent("PRE_CHECKOUT", originals, state);
               String folderPath = FolderHelper.getFolderPath(folder);
               WTCollection nonLatestOriginals = new WTHashSet();
               Iterator originalIterator = originals.persistableIterator();

               while(originalIterator.hasNext()) {
                  Workable workable = (Workable)originalIterator.next();
                  if (!privateCheckout) {
                     if (workable.isLatestIteration()) {
                        // assignLock returns the object to continue with; the lock note is the
                        // original's note.
                        workable = (Workable)LockHelper.assignLock(workable, SessionHelper.manager.getPrincipalReference(), (String)notes.get(workable));
                     } else {
                        nonLatestOriginals.add(workable);
                     }

                     workable.getCheckoutInfo().setState(WorkInProgressState.CHECKED_OUT);
                     if (workable instanceof Notifiable) {
                        CheckoutSummaryEvent.getSummaryEvent().contribute((Notifiable)workable, folderPath);
                     }
                  }
               }

               if (!privateCheckout) {
                  try {
                     // Non-latest originals are locked together with the latest iteration of their
                     // branch; all originals are then saved in one batch update.
                     if (nonLatestOriginals.size() > 0) {
                        WTValuedMap latestIterations = VersionControlHelper.service.getLatestIterations(nonLatestOriginals, false);
                        WTCollection toUpdate = new WTHashSet(WTHashSet.getInitialCapacity(nonLatestOriginals.size() + latestIterations.size()));

                        for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)latestIterations.entrySet()) {
                           Lockable original = (Lockable)entry.getKeyAsPersistable();
                           String note = (String)notes.get(original);
                           WTCollection lockables = new WTArrayList(2);
                           lockables.add(original);
                           lockables.add(entry.getValueAsPersistable());
                           toUpdate.addAll(LockHelper.assignLock(lockables, SessionHelper.manager.getPrincipalReference(), note));
                        }

                        toUpdate.addAll(originals);
                        PersistenceServerHelper.manager.update(toUpdate, false);
                     } else {
                        PersistenceServerHelper.manager.update(originals, false);
                     }
                  } catch (CollectionContainsStaleException e) {
                     throw new WorkInProgressException("wt.vc.wip.wipResource", "48", null);
                  }
               }

               // Only Foldered copies are given a folder location.
               FolderHelper.service.assignLocation(newIterations.wtValues().subCollection(Foldered.class), folder);
               Map createStamps = new HashMap<>();
               WTCollection nonLatestLifeCycle = new WTHashSet(WTHashSet.getInitialCapacity(originals.size()));
               Iterator workingIterator = originals.persistableIterator();

               while(workingIterator.hasNext()) {
                  Workable original = (Workable)workingIterator.next();
                  Workable working = (Workable)newIterations.getPersistable(original);
                  // Each working copy is stored with its original's create stamp.
                  createStamps.put(working, PersistenceHelper.getCreateStamp(original));
                  // A DomainAdministered copy takes the admin domain of its original's org
                  // container when there is one, and the global USER_DOMAIN when it still has
                  // none.
                  if (working instanceof DomainAdministered) {
                     if (working instanceof WTContained) {
                        OrgContainer orgContainer = WTContainerHelper.service.getOrgContainer((WTContained)original);
                        if (orgContainer != null) {
                           DomainAdministeredHelper.setAdminDomain((DomainAdministered)working, DomainAdministeredHelper.getAdminDomainRef(orgContainer));
                        }
                     }

                     if (DomainAdministeredHelper.getAdminDomainRef((DomainAdministered)working) == null) {
                        DomainAdministeredHelper.setAdminDomain((DomainAdministered)working, AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN));
                     }
                  }

                  if (working instanceof LifeCycleManaged) {
                     // The copy takes the original's life cycle state when the original is latest;
                     // non-latest originals are collected for the step below.
                     if (original.isLatestIteration()) {
                        ((LifeCycleManaged)working).getState().setState(((LifeCycleManaged)original).getState().getState());
                     } else {
                        nonLatestLifeCycle.add(original);
                     }
                  }

                  VersionControlHelper.setDerivedFrom(working, ObjectReference.newObjectReference(original));
                  // The current principal owns the working copy;
                  // getWorkablesNotCheckedOutByCurrentPrincipal compares against this owner later.
                  OwnershipHelper.setOwner(working, SessionHelper.getPrincipal());
                  VersionControlHelper.setNote(working, (String)notes.get(original));
                  if (privateCheckout) {
                     // Transitional states: the PRE_STORE listener turns them into PRIVATE_WORKING
                     // or WORKING, whereas a copy stored already in WORKING would be refused by
                     // validateInWorkUsage.
                     working.getCheckoutInfo().setState(WorkInProgressState.TO_PRIVATE_WORKING);
                  } else {
                     working.getCheckoutInfo().setState(WorkInProgressState.TO_WORKING);
                  }

                  VersionControlServerHelper.carryForwardVersionCreator(original, working);
               }

               // working copies of non-latest originals take the life cycle state of the latest iteration
               if (nonLatestLifeCycle.size() > 0) {
                  WTValuedMap latestIterations = VersionControlHelper.service.getLatestIterations(nonLatestLifeCycle, false);
                  Iterator lifeCycleIterator = nonLatestLifeCycle.persistableIterator();

                  while(lifeCycleIterator.hasNext()) {
                     Workable original = (Workable)lifeCycleIterator.next();
                     Workable latest = (Workable)latestIterations.getPersistable(original);
                     ((LifeCycleManaged)newIterations.getPersistable(original)).setState(((LifeCycleManaged)latest).getState());
                  }
               }

               // Stores all copies in one call with their create stamps.
               PersistenceServerHelper.store(newIterations.wtValues(), createStamps, null);
               WTCollection workingCopies = newIterations.wtValues();

               try {
                  // Reloads the attribute containers of the stored copies; a RemoteException is
                  // wrapped as WTException.
                  IBAValueHelper.service.refreshAttributeContainer(workingCopies);
               } catch (RemoteException e) {
                  throw new WTException(e);
               }

               WTCollection links = new WTArrayList();
               WTValuedMap originalToWorking = new WTValuedHashMap();
               WTValuedMap folderMap = new WTValuedHashMap();
               linkMap = new WTValuedHashMap();
               Iterator linkIterator = originals.persistableIterator();

               while(linkIterator.hasNext()) {
                  Workable original = (Workable)linkIterator.next();
                  Workable working = (Workable)newIterations.getPersistable(original);
                  originalToWorking.put(original, working);
                  folderMap.put(working, folder);
                  // Role A is the original and role B the working copy; the link's wipState
                  // records the kind of checkout, and linkMap is keyed by original.
                  CheckoutLink link = CheckoutLink.newCheckoutLink(original, working);
                  link.setWipState(state);
                  links.add(link);
                  linkMap.put(original, link);
               }

               PersistenceHelper.manager.store(links);
               // POST_CHECKOUT before commit, so a veto undoes the whole checkout.
               this.dispatchVetoableMultiObjectEvent("POST_CHECKOUT", originalToWorking, folderMap, null, state);
               transaction.commit();
               transaction = null;
            } finally {
               if (transaction != null) {
                  transaction.rollback();
               }

            }
         } finally {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
         }

         return linkMap;
      } catch (WTPropertyVetoException e) {
         throw new WorkInProgressException(e);
      }
   }

   /**
    * Refuses null or empty notes and the missing-folder case, then checks the state and the
    * private-checkout class rule.
    */
   private void validateCheckoutArguments(WTKeyedMap notes, Folder folder, WorkInProgressState state) throws WTException {
      if (notes != null && notes.size() != 0) {
         // Checkout needs a target folder when any of the objects is foldered.
         if (notes.wtKeySet().isEmpty() || folder == null && notes.wtKeySet().containsInstance(Foldered.class)) {
            throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
         }

         this.validateCheckoutWipState(state);
         this.validateForPrivateCheckout(notes.wtKeySet(), state);
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }

   }

   /**
    * Refuses null or empty notes; a working copy already in PRIVATE_WORKING must be one of the two
    * listed classes, then the state and private-checkout rules apply.
    */
   private void validateConvertCheckoutArguments(WTKeyedMap notes, WorkInProgressState state) throws WTException {
      if (notes != null && notes.size() != 0) {
         Iterator iterator = notes.wtKeySet().persistableIterator(Workable.class, true);

         while(iterator.hasNext()) {
            Workable workable = (Workable)iterator.next();
            // Class names are compared exactly, so a subclass of either listed class is refused.
            if (workable.getCheckoutInfo().getState() == WorkInProgressState.PRIVATE_WORKING && !workable.getClass().getName().equals("wt.epm.EPMDocument") && !workable.getClass().getName().equals("wt.epm.familytable.EPMSepFamilyTable")) {
               throw new WorkInProgressException("wt.vc.wip.wipResource", "64", new Object[]{workable.getClass().getName()});
            }
         }

         this.validateCheckoutWipState(state);
         this.validateForPrivateCheckout(notes.wtKeySet(), state);
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * A private checkout is allowed only for objects whose runtime class name is exactly one of the
    * two listed; any other Workable makes the whole call fail, naming the first offender's class.
    */
   private void validateForPrivateCheckout(WTCollection collection, WorkInProgressState state) throws WTException {
      if (state.equals(WorkInProgressState.PRIVATE_WORKING)) {
         Iterator iterator = collection.persistableIterator(Workable.class, true);

         while(iterator.hasNext()) {
            Workable workable = (Workable)iterator.next();
            if (!workable.getClass().getName().equals("wt.epm.EPMDocument") && !workable.getClass().getName().equals("wt.epm.familytable.EPMSepFamilyTable")) {
               throw new WorkInProgressException("wt.vc.wip.wipResource", "64", new Object[]{workable.getClass().getName()});
            }
         }
      }
   }

   /**
    * A null state gives a WorkInProgressException; any state other than WORKING or PRIVATE_WORKING
    * gives an IllegalArgumentException with a localized message, which is not a WTException and
    * passes through catch blocks for WTException.
    */
   private void validateCheckoutWipState(WorkInProgressState state) throws WTException {
      if (state == null) {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      } else if (!state.equals(WorkInProgressState.WORKING) && !state.equals(WorkInProgressState.PRIVATE_WORKING)) {
         Object[] messageArgs = new Object[]{state.getLocalizedMessage(SessionHelper.getLocale()), WorkInProgressState.WORKING.getLocalizedMessage(SessionHelper.getLocale()), WorkInProgressState.PRIVATE_WORKING.getLocalizedMessage(SessionHelper.getLocale())};
         WTMessage message = new WTMessage("wt.vc.wip.wipResource", "60", messageArgs);
         throw new IllegalArgumentException(message.getLocalizedMessage(SessionHelper.getLocale()));
      }
   }

   /**
    * True only when the object passes the in-memory checks, the caller has MODIFY access and, for
    * a non-latest iteration, isNonLatestCheckoutAllowed accepts it.
    */
   @Override
   public boolean isCheckoutAllowed(Workable workable) throws WorkInProgressException, WTException {
      if (!this.isCheckoutAllowedNoDBHitValidation(workable)) {
         return false;
      } else if (!AccessControlHelper.manager.hasAccess(workable, AccessPermission.MODIFY)) {
         return false;
      } else {
         boolean allowed = true;
         if (!workable.isLatestIteration()) {
            WTCollection collection = new WTArrayList(1);
            collection.add(workable);
            allowed = this.isNonLatestCheckoutAllowed(collection).size() > 0;
         }

         return allowed;
      }
   }

   /**
    * Starts from the whole input, removes objects failing the in-memory or MODIFY checks, then
    * replaces the non-latest survivors with the subset isNonLatestCheckoutAllowed accepts.
    */
   @Override
   public WTCollection isCheckoutAllowed(WTCollection collection) throws WorkInProgressException, WTException {
      WTCollection allowed = new WTArrayList(collection.size());
      Iterator iterator = collection.persistableIterator();

      while(iterator.hasNext()) {
         allowed.add(iterator.next());
      }

      Iterator checkIterator = collection.persistableIterator();

      while(checkIterator.hasNext()) {
         Workable workable = (Workable)checkIterator.next();
         if (!this.isCheckoutAllowedNoDBHitValidation(workable) || !AccessControlHelper.manager.hasAccess(workable, AccessPermission.MODIFY)) {
            allowed.remove(workable);
         }
      }

      WTCollection nonLatest = new WTHashSet(WTHashSet.getInitialCapacity(allowed.size()));
      Iterator latestIterator = allowed.persistableIterator();

      while(latestIterator.hasNext()) {
         Workable workable = (Workable)latestIterator.next();
         if (!workable.isLatestIteration()) {
            nonLatest.add(workable);
         }
      }

      if (nonLatest.size() > 0) {
         Iterator removeIterator = nonLatest.persistableIterator();

         while(removeIterator.hasNext()) {
            allowed.remove(removeIterator.next());
         }

         Iterator addIterator = this.isNonLatestCheckoutAllowed(nonLatest).persistableIterator();

         while(addIterator.hasNext()) {
            allowed.add(addIterator.next());
         }
      }

      return allowed;
   }

   /**
    * Single-object form over a one-element list.
    */
   @Override
   public boolean isConvertCheckoutAllowed(Workable workable, WorkInProgressState state) throws WTException {
      WTCollection collection = CollectionsHelper.singletonWTList(workable);
      return this.isConvertCheckoutAllowed(collection, state).contains(workable);
   }

   /**
    * For a private target, reserved working copies are returned as they are. For a reserved
    * target, private working copies are kept only when their originals pass isCheckoutAllowed, and
    * the allowed originals are mapped back to their working copies. Other inputs are dropped.
    */
   @Override
   public WTCollection isConvertCheckoutAllowed(WTCollection collection, WorkInProgressState state) throws WTException {
      boolean privateCheckout = state.equals(WorkInProgressState.PRIVATE_WORKING);
      WTCollection candidates = new WTArrayList(collection.size());
      Iterator iterator = collection.persistableIterator();

      while(iterator.hasNext()) {
         Workable workable = (Workable)iterator.next();
         if (privateCheckout && WorkInProgressHelper.isReservedWorkingCopy(workable)) {
            candidates.add(workable);
         } else if (!privateCheckout && WorkInProgressHelper.isPrivateWorkingCopy(workable)) {
            candidates.add(workable);
         }
      }

      if (privateCheckout) {
         return new WTHashSet(candidates);
      }

      WTValuedMap workingToOriginalMap = this.getWorkingToOriginalMapIncludeOnlyRequestedPrivateCheckouts(candidates);
      WTValuedMap originalToWorkingMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(workingToOriginalMap.size()));

      for (Object entry : workingToOriginalMap.entrySet()) {
         originalToWorkingMap.put(((WTKeyedMap.WTEntry)entry).getValue(), ((WTKeyedMap.WTEntry)entry).getKey());
      }

      WTCollection checkoutAllowed = this.isCheckoutAllowed(originalToWorkingMap.wtKeySet());
      WTCollection allowedWorkingCopies = new WTHashSet(checkoutAllowed.size());
      Iterator allowedIterator = checkoutAllowed.iterator();

      while(allowedIterator.hasNext()) {
         WTReference reference = (WTReference)allowedIterator.next();
         // The result holds working copies, not the originals isCheckoutAllowed returned.
         allowedWorkingCopies.add((WTReference)originalToWorkingMap.get(reference));
      }

      return allowedWorkingCopies;
   }

   /**
    * Keeps non-latest iterations whose class has non-latest checkout enabled and whose branch's
    * latest iteration is not locked, together with the other such input iterations on the same
    * branch. Latest iterations are not in the result, since only non-latest inputs are considered.
    */
   @Override
   public WTCollection isNonLatestCheckoutAllowed(WTCollection collection) throws WorkInProgressException, WTException {
      WTCollection allowed;

      try {
         WTCollection nonLatest = new WTArrayList(collection.size());
         Iterator iterator = collection.persistableIterator();

         while(iterator.hasNext()) {
            Workable workable = (Workable)iterator.next();
            if (!workable.isLatestIteration() && NonLatestCheckoutValidator.isEnabled(workable)) {
               nonLatest.add(workable);
            }
         }

         if (nonLatest.size() == 0) {
            return new WTHashSet(0);
         }

         allowed = new WTHashSet(WTHashSet.getInitialCapacity(nonLatest.size()));

         for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)VersionControlHelper.service.getLatestIterations(nonLatest, false).entrySet()) {
            Workable latest = (Workable)entry.getValueAsPersistable();
            // isLocked may query other iterations of the latest iteration's branch through
            // getLocked.
            boolean locked = this.isLocked(latest);
            if (!locked) {
               allowed.add(entry.getKeyAsPersistable());
            }

            Iterator branchIterator = nonLatest.persistableIterator();

            while(branchIterator.hasNext()) {
               Iterated iterated = (Iterated)branchIterator.next();
               if (!locked && VersionControlHelper.inSameBranch(iterated, latest)) {
                  allowed.add(iterated);
               }
            }
         }
      } catch (WTException e) {
         throw new WorkInProgressException(e);
      }

      return allowed != null ? allowed : new WTHashSet(0);
   }

   /**
    * First-time checkin: sets each object's note, records the objects in the transaction under
    * FIRST_TIME_CHECKIN_KEY, modifies them and moves them to their mapped folders, returning the
    * set the folder service changed. The keys of folders are the objects moved.
    */
   @Override
   public WTCollection checkin(WTKeyedMap notes, WTValuedMap folders) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      if (notes != null && notes.size() > 0) {
         WTCollection workables = folders.wtKeySet();
         // Inflation runs with enforcement off so objects the caller cannot read can still be
         // loaded for the access check.
         if (!CollectionsHelper.isInflated(workables)) {
            boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

            try {
               CollectionsHelper.inflate(workables);
            } finally {
               SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            }
         }

         // CREATE access on copies placed in each target folder and MODIFY on the folders are
         // checked before any write.
         this.validateAccessForFirstTimeCheckin(folders);
         Transaction transaction = new Transaction();
         boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

         try {
            transaction.start();
            Iterator iterator = workables.persistableIterator();

            while(iterator.hasNext()) {
               Workable workable = (Workable)iterator.next();
               VersionControlHelper.setNote(workable, (String)notes.get(workable));
            }

            WTSet inContext = (WTSet)Transaction.getInContext(StandardFolderService.FIRST_TIME_CHECKIN_KEY, false, false);
            // The set is stored unless one already in context is wholly contained in these keys:
            // an existing set {A} with keys {A, B} is kept, while an existing {A, C} is replaced
            // by {A, B}.
            if (inContext == null || !notes.wtKeySet().containsAll(inContext)) {
               transaction.getLocalMap().put(StandardFolderService.FIRST_TIME_CHECKIN_KEY, notes.wtKeySet());
            }

            // The objects are modified first, saving the new notes, and then moved to their
            // folders.
            PersistenceHelper.manager.modify(workables);
            WTSet changed = FolderHelper.service.changeFolder(folders);
            transaction.commit();
            transaction = null;
            return changed;
         } finally {
            // Enforcement is restored before any rollback.
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            if (transaction != null) {
               transaction.rollback();
            }

         }
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * True at once when the object is checked out; false at once when it is the latest iteration
    * and unlocked. Otherwise it queries for any iteration on its branch in WORKING, TO_DELETED,
    * CHECKED_OUT or TO_CHECKED_IN.
    */
   @Override
   public boolean isBranchCheckedOut(Workable workable) throws WTException {
      if (WorkInProgressHelper.isCheckedOut(workable)) {
         return true;
      } else if (VersionControlHelper.isLatestIteration(workable) && !LockHelper.isLocked(workable)) {
         return false;
      } else {
         try {
            QuerySpec spec = new QuerySpec();
            Class workableClass = workable.getClass();
            int classIndex = spec.appendClassList(workableClass, false);
            // Not a descendant query, so only the object's exact class is searched.
            spec.setDescendantQuery(false);
            spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", classIndex, false);
            spec.appendWhere(new SearchCondition(workableClass, "iterationInfo.branchId", "=", workable.getBranchIdentifier()), new int[]{classIndex});
            spec.appendAnd();
            spec.appendWhere(WorkInProgressHelper.getSearchCondition(workableClass, true, WorkInProgressState.WORKING, WorkInProgressState.TO_DELETED, WorkInProgressState.CHECKED_OUT, WorkInProgressState.TO_CHECKED_IN), new int[]{classIndex});
            return PersistenceServerHelper.manager.query(spec).hasMoreElements();
         } catch (WTPropertyVetoException e) {
            throw new WTException(e);
         }
      }
   }

   /**
    * Maps inputs to whether a working copy changed since checkout. Non-Workables and Workables
    * that are neither working copies nor checked out map to false. For the rest the entry is keyed
    * by the link's working copy, so a checked-out original shows up under its working copy.
    */
   @Override
   public WTKeyedMap hasChanged(WTCollection collection) throws WTException {
      WTKeyedMap changedMap = new WTKeyedHashMap(collection.size());
      WTCollection toCheck = new WTHashSet();

      for (Object object : collection.persistableCollection()) {
         if (object instanceof Workable) {
            if (!WorkInProgressHelper.isWorkingCopy((Workable)object) && !WorkInProgressHelper.isCheckedOut((Workable)object)) {
               changedMap.put(object, Boolean.FALSE);
            } else {
               toCheck.add(object);
            }
         } else {
            changedMap.put(object, Boolean.FALSE);
         }
      }

      if (toCheck.size() > 0) {
         // Links are read with enforcement off and refreshed so their working copies can be
         // reached.
         boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

         WTCollection checkoutLinks;
         try {
            checkoutLinks = this.getCheckoutLinks(toCheck, true);
         } finally {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
         }

         // a working copy modified after its checkout link was stored has changed
         for (CheckoutLink link : (Collection<CheckoutLink>)checkoutLinks.persistableCollection()) {
            Workable workingCopy = link.getWorkingCopy();
            if (workingCopy.getPersistInfo().getModifyStamp().after(link.getPersistInfo().getModifyStamp())) {
               changedMap.put(workingCopy, Boolean.TRUE);
            } else {
               changedMap.put(workingCopy, Boolean.FALSE);
            }
         }
      }

      return changedMap;
   }

   /**
    * Checks in one object with no note.
    */
   @Override
   public void checkin(WTObject object) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      WTCollection collection = new WTArrayList();
      collection.add(object);
      this.checkin(collection);
   }

   /**
    * Checks in a collection with a null note.
    */
   @Override
   public void checkin(WTCollection collection) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      this.checkin(collection, (String)null);
   }

   /**
    * Reserved checkout of one object, latest iterations only.
    */
   @Override
   public void checkout(WTObject object) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      this.checkout((Workable)object, false);
   }

   @Override
   public void checkout(WTCollection collection) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
      this.checkout(collection, false);
   }

   /**
    * Wraps the object in a one-element list and delegates; WTException is wrapped as
    * WorkInProgressException.
    */
   @Override
   public void checkout(Workable workable, boolean nonLatestCheckout) throws WorkInProgressException {
      try {
         WTCollection collection = new WTArrayList(1);
         collection.add(workable);
         this.checkout(collection, nonLatestCheckout);
      } catch (WTException e) {
         throw new WorkInProgressException(e);
      }
   }

   /**
    * Null or empty input does nothing. Every element must be Workable; when any is Foldered the
    * current user's checkout folder is the target, otherwise the folder is null.
    */
   @Override
   public void checkout(WTCollection collection, boolean nonLatestCheckout) throws WorkInProgressException {
      try {
         if (collection != null && collection.size() > 0) {
            CollectionsHelper.validate(collection, Workable.class);
            if (collection.subCollection(Foldered.class).size() > 0) {
               this.checkout(collection, WorkInProgressHelper.service.getCheckoutFolder(), null, nonLatestCheckout);
            } else {
               this.checkout(collection, (Folder)null, (String)null, nonLatestCheckout);
            }
         }

      } catch (WTException e) {
         throw new WorkInProgressException(e);
      }
   }

   /**
    * Finds checkout links for a mix of originals and working copies: WORKING links of originals
    * and any link of working copies. Returns link object identifiers, refreshed into link objects
    * when refresh is true.
    */
   protected WTCollection getCheckoutLinks(WTCollection collection, boolean refresh) throws WTException {
      WTArrayList originals = null;
      WTArrayList workingCopies = null;
      Iterator iterator = collection.referenceIterator();

      while(iterator.hasNext()) {
         ObjectReference reference = (ObjectReference)iterator.next();
         // Uninflated references go in both lists, as in getCheckoutMap.
         if (reference.isObjectInflated()) {
            if (WorkInProgressHelper.isWorkingCopy((Workable)reference.getObject())) {
               if (workingCopies == null) {
                  workingCopies = new WTArrayList();
               }

               workingCopies.add(reference);
            } else {
               if (originals == null) {
                  originals = new WTArrayList();
               }

               originals.add(reference);
            }
         } else {
            if (originals == null) {
               originals = new WTArrayList();
            }

            originals.add(reference);
            if (workingCopies == null) {
               workingCopies = new WTArrayList();
            }

            workingCopies.add(reference);
         }
      }

      if (originals == null && workingCopies == null) {
         // With no references, CollectionsHelper.EMPTY_COLLECTION is returned.
         return CollectionsHelper.EMPTY_COLLECTION;
      } else {
         QuerySpec spec = new QuerySpec();
         int[] indices = new int[]{spec.appendClassList(CheckoutLink.class, false)};
         spec.appendSelect(new ClassAttribute(CheckoutLink.class, "thePersistInfo.theObjectIdentifier.classname"), new int[]{indices[0]}, false);
         spec.appendSelect(new ClassAttribute(CheckoutLink.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{indices[0]}, false);
         if (originals != null) {
            // The parentheses keep the original's id and state conditions together ahead of the OR
            // with the working-copy condition.
            spec.appendOpenParen();
            spec.appendWhere(new SearchCondition(CheckoutLink.class, "roleAObjectRef.key.id", originals.toIdArray()), new int[]{indices[0]});
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(CheckoutLink.class, "wipState", "=", WorkInProgressState.WORKING), new int[]{indices[0]});
            spec.appendCloseParen();
         }

         if (workingCopies != null) {
            if (originals != null) {
               spec.appendOr();
            }

            spec.appendWhere(new SearchCondition(CheckoutLink.class, "roleBObjectRef.key.id", workingCopies.toIdArray()), new int[]{indices[0]});
         }

         WTCollection links = new WTArrayList();
         QueryResult result = PersistenceServerHelper.manager.query(spec);

         while(result.hasMoreElements()) {
            Object[] row = (Object[])result.nextElement();
            // The id column arrives as a BigDecimal and is converted to a long.
            links.add(ObjectIdentifier.newObjectIdentifier((String)row[0], ((BigDecimal)row[1]).longValue()));
         }

         if (refresh) {
            try {
               RefreshSpec refreshSpec = new RefreshSpec();
               refreshSpec.setLinkAction(64);
               CollectionsHelper.manager.refresh(links, refreshSpec);
            } catch (WTPropertyVetoException e) {
               throw new WorkInProgressException(e);
            }
         }

         return links;
      }
   }

   /**
    * Maps each Foldered object to its folder with enforcement off. Returns an empty map when none
    * are Foldered, throws when only some Workables are Foldered or no folder is found, and with
    * requireSameFolder throws unless all folders are equal.
    */
   private WTValuedMap getWorkingFolders(WTCollection collection, boolean requireSameFolder) throws WorkInProgressException, WTException {
      boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

      try {
         WTCollection foldered = collection.subCollection(Foldered.class);
         if (foldered.isEmpty()) {
            return new WTValuedHashMap();
         }

         // Mixed input fails: three Workables of which two are Foldered give sizes 3 and 2.
         if (collection.subCollection(Workable.class).size() != foldered.size()) {
            throw new WorkInProgressException("wt.vc.wip.wipResource", "40", null);
         }

         WTValuedMap cabinetBasedToFolderMap = FolderHelper.service.getCabinetBasedToFolderMap(foldered);
         Iterator iterator = cabinetBasedToFolderMap.wtValues().persistableIterator();
         if (!iterator.hasNext()) {
            throw new WorkInProgressException("wt.vc.wip.wipResource", "41", null);
         }

         if (requireSameFolder) {
            Folder folder = (Folder)iterator.next();

            while(iterator.hasNext()) {
               if (!folder.equals((Folder)iterator.next())) {
                  throw new WorkInProgressException("wt.vc.wip.wipResource", "42", null);
               }
            }
         }

         return cabinetBasedToFolderMap;
      } finally {
         SessionServerHelper.manager.setAccessEnforced(accessEnforced);
      }
   }

   /**
    * Copies each DomainAdministered original's domain onto its working copy, read through the
    * value reference; returns the same map.
    */
   private WTKeyedMap setDomainRef(WTKeyedMap map) throws WTException {
      for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>)map.entrySet()) {
         Workable working = (Workable)((ObjectReference)entry.getValue()).getObject();
         Workable original = (Workable)entry.getKeyAsPersistable();
         if (original instanceof DomainAdministered) {
            ((DomainAdministered)working).setDomainRef(((DomainAdministered)original).getDomainRef());
         }
      }

      return map;
   }

   /**
    * Releases the lock on each object; with releaseBranchLocks it also looks for locked latest
    * iterations on the same branches, for classes with non-latest checkout enabled, releases those
    * and saves them. Returns the input collection.
    */
   private WTCollection releaseLock(WTCollection collection, boolean releaseBranchLocks) throws WorkInProgressException {
      try {
         CollectionsHelper.validate(collection, Lockable.class);
         long[] branchIds = releaseBranchLocks ? new long[collection.size()] : null;
         WTCollection branchLocked = new WTHashSet();
         int index = 0;
         Iterator iterator = collection.persistableIterator();

         while(iterator.hasNext()) {
            Iterated iterated = (Iterated)iterator.next();
            LockHelper.releaseLock((Lockable)iterated);
            if (releaseBranchLocks) {
               branchIds[index++] = iterated.getBranchIdentifier();
            }
         }

         // also release locks held by the latest iterations of the same branches
         if (releaseBranchLocks) {
            long[] ids = collection.toIdArray();
            List specs = new ArrayList<>();
            Iterator classIterator = collection.classIterator();

            while(classIterator.hasNext()) {
               Class lockableClass = (Class)classIterator.next();
               if (!NonLatestCheckoutValidator.isEnabled(lockableClass)) {
                  continue;
               }

               QuerySpec spec = new QuerySpec(lockableClass);
               int classIndex = spec.addClassList(lockableClass, false);
               spec.appendSelect(new ClassAttribute(lockableClass, "thePersistInfo.theObjectIdentifier.classname"), new int[]{classIndex}, false);
               spec.appendSelect(new ClassAttribute(lockableClass, "thePersistInfo.theObjectIdentifier.id"), new int[]{classIndex}, false);
               // Locked means a locker id that is neither null nor zero.
               spec.appendWhere(new SearchCondition(new ClassAttribute(lockableClass, "lock.locker.key.id"), "IS NOT NULL"), new int[]{classIndex});
               spec.appendAnd();
               spec.appendWhere(new SearchCondition(lockableClass, "lock.locker.key.id", "<>", new Long(0L)), new int[]{classIndex});
               spec.appendAnd();
               spec.appendWhere(new SearchCondition(lockableClass, "iterationInfo.branchId", branchIds), new int[]{classIndex});
               spec.appendAnd();
               spec.appendWhere(new SearchCondition(lockableClass, "iterationInfo.latest", "TRUE"), new int[]{classIndex});
               spec.appendAnd();
               spec.appendWhere(new SearchCondition(lockableClass, "thePersistInfo.theObjectIdentifier.id", ids, true), new int[]{classIndex});
               specs.add(spec);
            }

            QueryResult result = this.query(specs, SetOperator.UNION_ALL);

            try {
               while(result.hasMoreElements()) {
                  Object[] row = (Object[])result.nextElement();
                  branchLocked.add(ObjectIdentifier.newObjectIdentifier(Class.forName((String)row[0]), ((Number)row[1]).longValue()));
               }
            } catch (ClassNotFoundException e) {
               throw new WorkInProgressException(e);
            }

            // Inflated before release, since releasing works on the objects.
            branchLocked.inflate();
            WTCollection released = LockHelper.releaseLock(branchLocked);
            released.connectAll(collection);
            PersistenceServerHelper.manager.update(released, false);
         }

         return collection;
      } catch (WTPropertyVetoException e) {
         throw new WorkInProgressException(e);
      } catch (WTException e) {
         throw new WorkInProgressException(e);
      }
   }

   /**
    * Sets the modifier on each object after checking that all are Iterated.
    */
   private WTCollection setIterationModifier(WTCollection collection, WTPrincipalReference modifier) throws WTException, WTPropertyVetoException {
      CollectionsHelper.validate(collection, Iterated.class);
      Iterator iterator = collection.persistableIterator();

      while(iterator.hasNext()) {
         VersionControlHelper.setIterationModifier((Iterated)iterator.next(), modifier);
      }

      return collection;
   }

   /**
    * The working copy's note wins; otherwise the original's. In checkin the notes are keyed by
    * original, so a note "draft" given for original O lands on O's working copy.
    */
   private void setNote(Workable original, Workable working, WTKeyedMap notes) throws WTException, WTPropertyVetoException {
      String note = (String)notes.get(working);
      if (note == null) {
         note = (String)notes.get(original);
      }

      VersionControlHelper.setNote(working, note);
   }

   /**
    * Refuses a move that includes checked-out objects, naming each with a user: the locker for
    * checked-out originals, the owner for working copies in WORKING, TO_DELETED or
    * PRIVATE_TO_DELETED. One object selects the singular message, several the plural.
    */
   private void validateWorkableMove(WTCollection collection) throws WTException {
      WTCollection checkedOut = WorkInProgressHelper.getCheckedOut(collection);
      if (checkedOut.size() > 0) {
         Object[] messages = new Object[checkedOut.size()];
         int index = 0;
         Iterator iterator = checkedOut.persistableIterator();

         while(iterator.hasNext()) {
            Workable workable = (Workable)iterator.next();
            WorkInProgressState state = workable.getCheckoutInfo().getState();
            String name;
            if (!state.equals(WorkInProgressState.WORKING) && !state.equals(WorkInProgressState.TO_DELETED) && !state.equals(WorkInProgressState.PRIVATE_TO_DELETED)) {
               name = LockHelper.getLockerReference(workable).getName();
            } else {
               name = OwnershipHelper.getOwner(workable).getName();
            }

            messages[index++] = new WTMessage("wt.vc.wip.wipResource", "23", new Object[]{IdentityFactory.getDisplayIdentity(workable), name});
         }

         throw new WorkInProgressException("wt.vc.wip.wipResource", checkedOut.size() == 1 ? "21" : "22", messages);
      }
   }

   /**
    * Four checks in order: disallowed non-latest iterations, objects already checked out, missing
    * MODIFY access, and terminal or abandoned sandbox objects. The first two throw at once for all
    * their offenders; access failures suppress the sandbox check and are thrown at the end.
    * Private checkouts skip the first two.
    */
   private void validateCheckout(WTCollection collection, boolean nonLatestCheckout, boolean privateCheckout) throws WTException, NonLatestCheckoutException, ObjectsAlreadyCheckedOutException {
      ArrayList messages = null;
      WTArrayList nonLatest = new WTArrayList();
      Iterator iterator = collection.persistableIterator();

      while(iterator.hasNext()) {
         Workable workable = (Workable)iterator.next();
         // Passes a requested non-latest checkout for an enabled class, a latest iteration, or any
         // private checkout; the rest are collected, so a non-latest iteration with
         // nonLatestCheckout false fails.
         if (nonLatestCheckout && NonLatestCheckoutValidator.isEnabled(workable) || VersionControlHelper.isLatestIteration(workable) || privateCheckout) {
            continue;
         }

         nonLatest.connect(workable, collection);
      }

      if (nonLatest.size() > 0) {
         messages = new ArrayList<>(nonLatest.size());
         Iterator nonLatestIterator = nonLatest.persistableIterator();

         while(nonLatestIterator.hasNext()) {
            messages.add(new WTMessage("wt.vc.wip.wipResource", "31", new Object[]{IdentityFactory.getDisplayIdentity(nonLatestIterator.next())}));
         }

         if (messages != null && messages.size() > 0) {
            if (messages.size() == 1) {
               throw new NonLatestCheckoutException((WTMessage)messages.get(0));
            }

            throw new NonLatestCheckoutException("wt.vc.wip.wipResource", "30", null, messages.toArray());
         }
      }

      WTArrayList alreadyCheckedOut = new WTArrayList();
      WTValuedMap lockers = new WTValuedHashMap();
      Iterator checkedOutIterator = collection.persistableIterator();

      while(checkedOutIterator.hasNext()) {
         Workable workable = (Workable)checkedOutIterator.next();
         if (!privateCheckout && WorkInProgressHelper.isCheckedOut(workable)) {
            // The lockers go into the exception so callers can show who holds each object.
            lockers.put(workable, LockHelper.getLocker(workable));
            alreadyCheckedOut.connect(workable, collection);
         }
      }

      if (alreadyCheckedOut.size() > 0) {
         messages = new ArrayList<>(alreadyCheckedOut.size());
         Iterator messageIterator = alreadyCheckedOut.persistableIterator();

         while(messageIterator.hasNext()) {
            Workable workable = (Workable)messageIterator.next();
            messages.add(new WTMessage("wt.vc.wip.wipResource", "32", new Object[]{IdentityFactory.getDisplayIdentity(workable)}));
         }

         if (messages != null && messages.size() > 0) {
            if (messages.size() == 1) {
               throw new ObjectsAlreadyCheckedOutException((WTMessage)messages.get(0), lockers);
            }

            throw new ObjectsAlreadyCheckedOutException("wt.vc.wip.wipResource", "30", null, messages.toArray(), lockers);
         }
      }

      WTArrayList notModifiable = new WTArrayList();
      boolean hasNonLatest = false;
      Iterator latestIterator = collection.persistableIterator();

      while(latestIterator.hasNext()) {
         // Stops at the first non-latest iteration.
         hasNonLatest = !((Iterated)latestIterator.next()).isLatestIteration();
         if (hasNonLatest) {
            break;
         }
      }

      // with non-latest iterations, modify access is checked on the latest iteration
      WTValuedMap latestIterations = hasNonLatest ? VersionControlHelper.service.getLatestIterations(collection, false) : null;
      // With all objects latest it checks each object directly; otherwise it walks the
      // latest-iteration map entries, checking latest originals themselves.
      Iterator accessIterator = hasNonLatest ? latestIterations.entrySet().iterator() : collection.persistableIterator();

      while(accessIterator.hasNext()) {
         Object next = accessIterator.next();
         // Only plain persistables reach this test; map entries are not Workables and are handled
         // below.
         if (next instanceof Workable && !AccessControlHelper.manager.hasAccess(next, AccessPermission.MODIFY)) {
            notModifiable.connect((Persistable)next, collection);
            continue;
         }

         if (next instanceof WTValuedMap.WTValuedEntry) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)next;
            Workable original = (Workable)entry.getKeyAsPersistable();
            if (original.isLatestIteration() && !AccessControlHelper.manager.hasAccess(original, AccessPermission.MODIFY)) {
               notModifiable.connect(original, collection);
               continue;
            }

            if (!original.isLatestIteration()) {
               Workable latest = (Workable)entry.getValueAsPersistable();
               if (!AccessControlHelper.manager.hasAccess(latest, AccessPermission.MODIFY)) {
                  notModifiable.connect(latest, collection);
               }
            }
         }
      }

      if (notModifiable.size() > 0) {
         messages = new ArrayList<>(notModifiable.size());
         Iterator messageIterator = notModifiable.persistableIterator();

         while(messageIterator.hasNext()) {
            Workable workable = (Workable)messageIterator.next();
            WTMessage message = new WTMessage("wt.vc.wip.wipResource", "14", new Object[]{IdentityFactory.getDisplayIdentity(workable)});
            messages.add(message);
            // Each denial also emits a NOT_AUTHORIZED access event.
            AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", workable, AccessPermission.MODIFY, message);
         }
      }

      // messages is still null only when the earlier checks found nothing, so the sandbox checks
      // run only then.
      if (messages == null) {
         VersionControlServerHelper.inflateControlBranchesOf(collection);
         messages = new ArrayList<>();
         Iterator sandboxIterator = collection.persistableIterator();

         while(sandboxIterator.hasNext()) {
            Workable workable = (Workable)sandboxIterator.next();
            if (SandboxHelper.isObjectTerminal(workable)) {
               messages.add(new WTMessage("wt.vc.wip.wipResource", "18", new Object[]{IdentityFactory.getDisplayIdentity(workable)}));
            } else if (SandboxHelper.isObjectAbandoned(workable)) {
               messages.add(new WTMessage("wt.vc.wip.wipResource", "CANNOT_CHECKOUT_ABANDONED_OBJECTS", new Object[]{IdentityFactory.getDisplayIdentity(workable)}));
            }
         }
      }

      // One message is thrown alone; several go under a summary message.
      if (messages != null && messages.size() > 0) {
         if (messages.size() == 1) {
            throw new WorkInProgressException((WTMessage)messages.get(0));
         }

         throw new WorkInProgressException("wt.vc.wip.wipResource", "30", null, messages.toArray());
      }
   }

   /**
    * Requires all Foldered working copies to share one folder, and each working copy to be in the
    * source state for the direction: reserved copies for a private target, private copies for a
    * reserved target. Failures list the object, its current state and the target state.
    */
   private void validateConvertCheckout(WTCollection collection, boolean privateCheckout) throws WTException {
      Folder folder = null;

      for (Object object : collection.persistableCollection()) {
         if (object instanceof Foldered) {
            Folder objectFolder = ((Foldered)object).getFolderingInfo().getFolder();
            if (folder == null) {
               folder = objectFolder;
            } else if (!folder.equals(objectFolder)) {
               throw new WorkInProgressException("wt.vc.wip.wipResource", "61", null);
            }
         }
      }

      WTArrayList invalid = new WTArrayList();
      Iterator iterator = collection.persistableIterator();

      while(iterator.hasNext()) {
         Workable workable = (Workable)iterator.next();
         if (privateCheckout && !WorkInProgressHelper.isReservedWorkingCopy(workable)) {
            invalid.add(workable);
         } else if (!privateCheckout && !WorkInProgressHelper.isPrivateWorkingCopy(workable)) {
            invalid.add(workable);
         }
      }

      if (invalid.size() > 0) {
         ArrayList messages = new ArrayList<>();
         Iterator invalidIterator = invalid.persistableIterator();

         while(invalidIterator.hasNext()) {
            Workable workable = (Workable)invalidIterator.next();
            DisplayIdentity displayIdentity = IdentityFactory.getDisplayIdentity(workable);
            WorkInProgressState targetState = privateCheckout ? WorkInProgressState.PRIVATE_WORKING : WorkInProgressState.WORKING;
            messages.add(new WTMessage("wt.vc.wip.wipResource", "62", new Object[]{displayIdentity, workable.getCheckoutInfo().getState(), targetState}));
         }

         throw new WorkInProgressException(messages.toArray());
      }
   }

   /**
    * True when the container holds a latest, non-TERMINAL Versioned object that is Workable and
    * WTContained and is the working-copy role of a CheckoutLink. A null container gives false.
    */
   private boolean containerHasActiveWorkingCopies(WTContainer container) throws WTException {
      if (container == null) {
         return false;
      } else {
         long containerId = container.getPersistInfo().getObjectIdentifier().getId();
         QuerySpec spec = new QuerySpec();
         spec.setAdvancedQueryEnabled(true);
         // The outer query selects a constant TRUE from no table, guarded only by the EXISTS
         // condition, so it returns a row exactly when the subquery matches.
         spec.appendSelect(new ConstantExpression(Boolean.TRUE), false);
         spec.setSelect(spec.appendFrom(new NullTableExpression()), false);
         QuerySpec subSpec = new QuerySpec();
         ClassViewExpression viewExpression = new ClassViewExpression(Versioned.class);
         List interfaces = new ArrayList<>(2);
         interfaces.add(Workable.class);
         interfaces.add(WTContained.class);
         viewExpression.setIncludedInterfaces(interfaces);
         int versionedIndex = subSpec.appendFrom(viewExpression);
         subSpec.setSelect(versionedIndex, false);
         int linkIndex = subSpec.appendFrom(new ClassTableExpression(CheckoutLink.class));
         subSpec.setSelect(linkIndex, false);
         subSpec.appendSelect(new ClassAttribute(Versioned.class, "thePersistInfo.theObjectIdentifier.id"), versionedIndex, false);
         ClassAttribute latestAttribute = new ClassAttribute(Workable.class, "iterationInfo.latest");
         subSpec.appendWhere(new SearchCondition(latestAttribute, "TRUE"), versionedIndex);
         subSpec.appendAnd();
         ClassAttribute containerAttribute = new ClassAttribute(WTContained.class, "containerReference.key.id");
         subSpec.appendWhere(new SearchCondition(containerAttribute, "=", new ConstantExpression(new Long(containerId))), versionedIndex);
         subSpec.appendAnd();
         ClassAttribute stateAttribute = new ClassAttribute(Workable.class, "checkoutInfo.state");
         ConstantExpression terminalState = new ConstantExpression(WorkInProgressState.TERMINAL.toString());
         subSpec.appendWhere(new SearchCondition(stateAttribute, "<>", terminalState), versionedIndex);
         subSpec.appendAnd();
         ClassAttribute idAttribute = new ClassAttribute(Workable.class, "thePersistInfo.theObjectIdentifier.id");
         ClassAttribute workingCopyAttribute = new ClassAttribute(CheckoutLink.class, "roleBObjectRef.key.id");
         // Joins the versioned object's id to the link's role B id, the working-copy side.
         subSpec.appendWhere(new SearchCondition(idAttribute, "=", workingCopyAttribute), versionedIndex, linkIndex);
         spec.appendWhere(new ExistsExpression(subSpec));
         QueryResult result = PersistenceServerHelper.manager.query(spec);
         return result != null && result.hasMoreElements();
      }
   }

   /**
    * Returns branch id, as a Long, to the latest iteration on that branch for the branches of the
    * input. One query per class, unioned, finds the latest ids; they are inflated in one batch and
    * matched back to their branch.
    */
   private Map getLatestIterationForBranch(WTCollection collection) throws WorkInProgressException {
      HashSet branchIds = new HashSet<>(WTValuedHashMap.getInitialCapacity(collection.size()));

      try {
         Iterator iterator = collection.persistableIterator();

         while(iterator.hasNext()) {
            Iterated iterated = (Iterated)iterator.next();
            branchIds.add(new Long(iterated.getBranchIdentifier()));
         }
      } catch (WTException e) {
         throw new WorkInProgressException(e);
      }

      long[] branchIdArray = new long[branchIds.size()];
      int index = 0;
      Iterator branchIterator = branchIds.iterator();

      while(branchIterator.hasNext()) {
         branchIdArray[index++] = (Long)branchIterator.next();
      }

      try {
         List specs = new ArrayList<>();
         Iterator classIterator = collection.classIterator();

         while(classIterator.hasNext()) {
            Class iteratedClass = (Class)classIterator.next();
            QuerySpec spec = new QuerySpec();
            int classIndex = spec.addClassList(iteratedClass, false);
            spec.appendSelect(new ClassAttribute(iteratedClass, "iterationInfo.branchId"), new int[]{classIndex}, false);
            spec.appendSelect(new ClassAttribute(iteratedClass, "thePersistInfo.theObjectIdentifier.classname"), new int[]{classIndex}, false);
            spec.appendSelect(new ClassAttribute(iteratedClass, "thePersistInfo.theObjectIdentifier.id"), new int[]{classIndex}, false);
            spec.appendWhere(new SearchCondition(iteratedClass, "iterationInfo.latest", "TRUE"), new int[]{classIndex});
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(iteratedClass, "iterationInfo.branchId", branchIdArray), new int[]{classIndex});
            specs.add(spec);
         }

         QueryResult result = this.query(specs, SetOperator.UNION_ALL);
         Map branchToIdentifier = new HashMap<>(WTValuedHashMap.getInitialCapacity(result.size()));
         WTCollection latest = new WTHashSet(WTHashSet.getInitialCapacity(result.size()));

         try {
            while(result.hasMoreElements()) {
               Object[] row = (Object[])result.nextElement();
               ObjectIdentifier identifier = ObjectIdentifier.newObjectIdentifier(Class.forName((String)row[1]), ((Number)row[2]).longValue());
               // longValue boxes to a Long key, matching the new Long lookups in checkin.
               branchToIdentifier.put(((Number)row[0]).longValue(), identifier);
               latest.add(identifier);
            }
         } catch (ClassNotFoundException e) {
            throw new WorkInProgressException(e);
         }

         latest.inflate();
         Map branchToLatest = new HashMap<>(WTValuedHashMap.getInitialCapacity(result.size()));

         // Each identifier is matched against the inflated set by a linear scan.
         for (Map.Entry entry : (Set<Map.Entry>)branchToIdentifier.entrySet()) {
            ObjectIdentifier identifier = (ObjectIdentifier)entry.getValue();
            Iterator latestIterator = latest.persistableIterator();

            while(latestIterator.hasNext()) {
               Persistable persistable = (Persistable)latestIterator.next();
               if (identifier.equals(PersistenceHelper.getObjectIdentifier(persistable))) {
                  branchToLatest.put(entry.getKey(), persistable);
               }
            }
         }

         return branchToLatest;
      } catch (QueryException e) {
         throw new WorkInProgressException(e);
      } catch (WTException e) {
         throw new WorkInProgressException(e);
      }
   }

   /**
    * One spec runs as is, several run as a compound with the operator, and none gives an empty
    * QueryResult without querying.
    */
   private QueryResult query(List specs, SetOperator operator) throws WorkInProgressException {
      StatementSpec statementSpec = null;
      if (specs.size() > 1) {
         CompoundQuerySpec compoundSpec = new CompoundQuerySpec();

         try {
            compoundSpec.setSetOperator(operator);
         } catch (WTPropertyVetoException e) {
            throw new WorkInProgressException(e);
         }

         for(int i = 0; i < specs.size(); ++i) {
            compoundSpec.addComponent((QuerySpec)specs.get(i));
         }

         statementSpec = compoundSpec;
      } else if (specs.size() == 1) {
         statementSpec = (StatementSpec)specs.get(0);
      }

      try {
         return statementSpec != null ? PersistenceHelper.manager.find(statementSpec) : new QueryResult(new ObjectVector());
      } catch (WTException e) {
         throw new WorkInProgressException(e);
      }
   }

   /**
    * Refuses null, objects locked or checked out by someone else, working copies, objects checked
    * out to a sandbox and objects in state CHECKED_OUT. isLocked can still query through getLocked
    * when the object's own lock flag is clear.
    */
   private boolean isCheckoutAllowedNoDBHitValidation(Workable workable) throws WorkInProgressException {
      if (workable == null) {
         return false;
      } else {
         try {
            // An original checked out by the current principal passes this test but, being
            // CHECKED_OUT, is refused by the last one.
            if ((this.isLocked(workable) || WorkInProgressHelper.isCheckedOut(workable)) && !WorkInProgressHelper.isCheckedOut(workable, SessionHelper.manager.getPrincipal())) {
               return false;
            } else if (WorkInProgressHelper.isWorkingCopy(workable)) {
               return false;
            } else if (SandboxHelper.isCheckedOutToSandbox(workable)) {
               return false;
            } else if (workable.getCheckoutInfo() != null && workable.getCheckoutInfo().getState() != null && workable.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_OUT)) {
               return false;
            } else {
               return true;
            }
         } catch (WTException e) {
            throw new WorkInProgressException(e);
         }
      }
   }

   /**
    * Same combining rule as query, but returns the spec itself, or null for an empty list.
    */
   private StatementSpec getStatementSpec(List specs, SetOperator operator) throws WTException {
      int size = specs.size();
      if (size == 0) {
         return null;
      } else if (size == 1) {
         return (QuerySpec)specs.get(0);
      } else {
         CompoundQuerySpec compoundSpec = new CompoundQuerySpec();

         try {
            compoundSpec.setSetOperator(operator);
         } catch (WTPropertyVetoException e) {
            throw new WTException(e);
         }

         for(int i = 0; i < size; ++i) {
            compoundSpec.addComponent((QuerySpec)specs.get(i));
         }

         return compoundSpec;
      }
   }

   /**
    * Maps each original whose working copy, the map value, is owned by someone other than the
    * current principal to that owner. Returns null, not an empty map, for null or empty input and
    * when the principal owns all copies.
    */
   private WTValuedMap getWorkablesNotCheckedOutByCurrentPrincipal(WTValuedMap map) throws WTException {
      if (map != null && !map.isEmpty()) {
         WTValuedMap otherOwners = null;
         WTPrincipal principal = SessionHelper.manager.getPrincipal();

         for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)map.entrySet()) {
            WTPrincipal owner = OwnershipHelper.getOwner((Workable)entry.getValueAsPersistable());
            if (!principal.equals(owner)) {
               if (otherOwners == null) {
                  otherOwners = new WTValuedHashMap(map.size());
               }

               otherOwners.put(entry.getKeyAsPersistable(), owner);
            }
         }

         return otherOwners;
      } else {
         return null;
      }
   }

   /**
    * Passes when, over the whole set, working copies may be deleted and their folders modified, or
    * the caller has ADMINISTRATIVE on the latest iterations or on the working copies. Otherwise
    * each pair is checked alone, and pairs failing every route are reported by the latest
    * iteration's identity.
    */
   private void validateAccessForUndoCheckout(WTValuedMap workingToOriginalMap, WTValuedMap workingFolders, boolean fromDeletion) throws WTException {
      log.debug("StandardWorkInProgressService.validateAccessForUndoCheckout start");
      // Needs a non-empty map and folders for the foldered working copies; folders may be empty
      // only when no working copy is Foldered.
      if (workingToOriginalMap != null && workingFolders != null && !workingToOriginalMap.isEmpty() && (!workingFolders.isEmpty() || !workingToOriginalMap.wtKeySet().containsInstance(Foldered.class))) {
         boolean folderedObject = true;
         if (!workingToOriginalMap.wtKeySet().containsInstance(Foldered.class)) {
            folderedObject = false;
         }

         log.debug("value of folderedObject: " + folderedObject);
         List denied = new ArrayList<>();

         try {
            WTValuedMap workingToLatestMap = new WTValuedHashMap();
            WTValuedMap nonLatestMap = new WTValuedHashMap();
            Iterator iterator = workingToOriginalMap.wtKeySet().persistableIterator();

            while(iterator.hasNext()) {
               Workable working = (Workable)iterator.next();
               Workable original = (Workable)workingToOriginalMap.getPersistable(working);
               if (original.isLatestIteration()) {
                  workingToLatestMap.put(working, original);
               } else {
                  nonLatestMap.put(working, original);
               }
            }

            // Non-latest originals are replaced by the latest iteration of their branch, looked up
            // with enforcement off.
            if (!nonLatestMap.isEmpty()) {
               boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

               WTValuedMap latestIterations;
               try {
                  latestIterations = VersionControlHelper.service.getLatestIterations(nonLatestMap.wtValues(), false);
               } finally {
                  SessionServerHelper.manager.setAccessEnforced(accessEnforced);
               }

               for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)nonLatestMap.entrySet()) {
                  Persistable working = entry.getKeyAsPersistable();
                  Persistable latest = latestIterations.getPersistable(entry.getValueAsPersistable());
                  if (working != null && latest != null) {
                     workingToLatestMap.put(working, latest);
                  }
               }
            }

            WTCollection workingCopies = new WTArrayList();
            WTCollection latestIterations = new WTArrayList();
            WTCollection folders = new WTArrayList();
            // From a deletion, the bulk checks cover only reserved working copies with their
            // folders and latest iterations, since private copies are exempt in the per-pair check
            // below.
            if (fromDeletion) {
               Iterator workingIterator = workingToLatestMap.wtKeySet().persistableIterator();

               while(workingIterator.hasNext()) {
                  Workable working = (Workable)workingIterator.next();
                  if (WorkInProgressHelper.isReservedWorkingCopy(working)) {
                     workingCopies.connect(working, workingToLatestMap.wtKeySet());
                     if (folderedObject) {
                        folders.connect(workingFolders.getReference(working), workingFolders.wtValues());
                     }

                     latestIterations.connect(workingToLatestMap.getReference(working), workingToLatestMap.wtValues());
                  }
               }
            } else {
               workingCopies = workingToLatestMap.wtKeySet();
               if (folderedObject) {
                  folders = workingFolders.wtValues();
               }

               latestIterations = workingToLatestMap.wtValues();
            }

            boolean canDelete = AccessControlHelper.manager.hasAccess(workingCopies, AccessPermission.DELETE);
            // With no folders the folder check passes.
            boolean canModifyFolders = workingFolders != null && !workingFolders.isEmpty() ? AccessControlHelper.manager.hasAccess(folders, AccessPermission.MODIFY) : true;
            if (canDelete && canModifyFolders) {
               return;
            }

            // ADMINISTRATIVE on all latest iterations at once passes the whole batch.
            if (AccessControlHelper.manager.hasAccess(latestIterations, AccessPermission.ADMINISTRATIVE)) {
               return;
            }

            if (AccessControlHelper.manager.hasAccess(workingCopies, AccessPermission.ADMINISTRATIVE)) {
               return;
            }

            for (Workable working : (Collection<Workable>)workingToLatestMap.wtKeySet().persistableCollection()) {
               Workable latest = (Workable)workingToLatestMap.getPersistable(working);
               Folder folder = workingFolders == null ? null : (Folder)workingFolders.getPersistable(working);
               // A pair passes when it is a private copy being deleted, when the copy may be
               // deleted and its folder modified, or when the caller has ADMINISTRATIVE on the
               // latest iteration or the working copy.
               if (fromDeletion && WorkInProgressHelper.isPrivateWorkingCopy(working)
                     || AccessControlHelper.manager.hasAccess(working, AccessPermission.DELETE) && (folder == null || AccessControlHelper.manager.hasAccess(folder, AccessPermission.MODIFY))
                     || AccessControlHelper.manager.hasAccess(latest, AccessPermission.ADMINISTRATIVE)
                     || AccessControlHelper.manager.hasAccess(working, AccessPermission.ADMINISTRATIVE)) {
                  continue;
               }

               denied.add(IdentityFactory.getDisplayIdentity(latest));
            }
         } catch (Exception e) {
            throw new WorkInProgressException(e);
         }

         if (denied != null && !denied.isEmpty()) {
            WTMessage[] messages = WTMessage.getMessages("wt.vc.wip.wipResource", "49", new Object[]{denied.toArray()});
            throw new WorkInProgressException(messages);
         }
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * Checks the caller's rights before a checkout or conversion, judging non-latest originals by
    * their branch's latest iteration. New checkouts need CREATE on a duplicate of each latest
    * iteration; reserved ones need MODIFY on the latest originals and new private ones READ;
    * conversions need MODIFY on the working copies. Failure lists every denied object and folder
    * in one message.
    */
   private void validateAccessForCheckout(WTCollection originals, WTCollection workingCopies, Folder folder, boolean privateCheckout, boolean convert) throws WTException {
      Set denied = new HashSet<>();

      try {
         if (workingCopies == null) {
            workingCopies = CollectionsHelper.EMPTY_COLLECTION;
         }

         WTCollection latest = new WTArrayList();
         WTCollection nonLatest = new WTArrayList();

         for (Workable workable : (Collection<Workable>)originals.persistableCollection()) {
            if (workable.isLatestIteration()) {
               latest.add(workable);
            } else {
               nonLatest.add(workable);
            }
         }

         if (!nonLatest.isEmpty()) {
            // Latest iterations of non-latest originals are added to the list checked below.
            boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

            try {
               latest.addAll(VersionControlHelper.service.getLatestIterations(nonLatest, false).wtValues());
            } finally {
               SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            }
         }

         // duplicates placed in the target folder stand in for the new working copies
         WTValuedMap duplicates = new WTValuedHashMap();
         if (!convert) {
            WTPrincipal principal = SessionHelper.getPrincipal();

            for (Persistable persistable : (Collection<Persistable>)latest.persistableCollection()) {
               WTObject duplicate = ((WTObject)persistable).duplicate();
               // The duplicate takes the folder's domain, and the current principal as owner when
               // the principal owns the folder, so the CREATE check judges the copy as it would
               // sit in that folder.
               if (duplicate instanceof DomainAdministered && folder instanceof DomainAdministered) {
                  ((DomainAdministered)duplicate).setDomainRef(((DomainAdministered)folder).getDomainRef());
               }

               if (folder instanceof Ownable && OwnershipHelper.isOwnedBy((Ownable)folder, principal) && duplicate instanceof Ownable) {
                  OwnershipHelper.setOwner((Ownable)duplicate, principal);
               }

               duplicates.put(persistable, duplicate);
            }
         }

         boolean canCreate;
         if (!convert) {
            canCreate = AccessControlHelper.manager.hasAccess(duplicates.wtValues(), AccessPermission.CREATE);
         } else {
            canCreate = true;
         }

         boolean canAccessOriginals;
         if (!privateCheckout) {
            // Reserved checkouts need MODIFY on the latest originals, new private checkouts READ,
            // and private conversions nothing here.
            canAccessOriginals = AccessControlHelper.manager.hasAccess(latest, AccessPermission.MODIFY);
         } else if (!convert) {
            canAccessOriginals = AccessControlHelper.manager.hasAccess(latest, AccessPermission.READ);
         } else {
            canAccessOriginals = true;
         }

         boolean canModifyWorkingCopies;
         if (convert) {
            // Only conversions check working copies, since a new checkout has none yet.
            canModifyWorkingCopies = AccessControlHelper.manager.hasAccess(workingCopies, AccessPermission.MODIFY);
         } else {
            canModifyWorkingCopies = true;
         }

         // Modify access on the target folder is required whenever a folder is given.
         boolean canModifyFolder = folder == null || AccessControlHelper.manager.hasAccess(folder, AccessPermission.MODIFY);
         // Fast path when all bulk checks pass; otherwise each object is checked again only to
         // name the denied ones.
         if (canCreate && canAccessOriginals && canModifyWorkingCopies && canModifyFolder) {
            return;
         }

         if (!canModifyFolder) {
            denied.add(IdentityFactory.getDisplayIdentity(folder));
         }

         for (Persistable persistable : (Collection<Persistable>)latest.persistableCollection()) {
            boolean allowed = true;
            if (!convert) {
               Persistable duplicate = duplicates.getPersistable(persistable);
               allowed = AccessControlHelper.manager.hasAccess(duplicate, AccessPermission.CREATE);
            }

            if (allowed) {
               if (!privateCheckout) {
                  allowed = AccessControlHelper.manager.hasAccess(persistable, AccessPermission.MODIFY);
               } else if (!convert) {
                  allowed = AccessControlHelper.manager.hasAccess(persistable, AccessPermission.READ);
               }
            }

            if (!allowed) {
               denied.add(IdentityFactory.getDisplayIdentity(persistable));
            }
         }

         for (Persistable persistable : (Collection<Persistable>)workingCopies.persistableCollection()) {
            boolean allowed = true;
            if (convert) {
               allowed = AccessControlHelper.manager.hasAccess(persistable, AccessPermission.MODIFY);
            }

            if (!allowed) {
               denied.add(IdentityFactory.getDisplayIdentity(persistable));
            }
         }
      } catch (Exception e) {
         throw new WorkInProgressException(e);
      }

      if (denied != null && !denied.isEmpty()) {
         WTMessage[] messages = WTMessage.getMessages("wt.vc.wip.wipResource", "49", new Object[]{denied.toArray()});
         throw new WorkInProgressException(messages);
      }
   }

   /**
    * Passes when the caller holds the lock on every latest iteration and has MODIFY on them and on
    * the folders, or has ADMINISTRATIVE on all latest iterations. Otherwise each latest iteration
    * needs ADMINISTRATIVE, or else MODIFY, the caller's lock and MODIFY on its working copy's
    * folder.
    */
   private void validateAccessForCheckin(WTValuedMap checkedOutToWorkingMap, WTValuedMap workingFolders) throws WorkInProgressException {
      // Needs a non-empty map and folders for the foldered working copies; otherwise it throws.
      if (checkedOutToWorkingMap != null && workingFolders != null && !checkedOutToWorkingMap.isEmpty() && (!workingFolders.isEmpty() || !checkedOutToWorkingMap.wtValues().containsInstance(Foldered.class))) {
         Set denied = new HashSet<>();
         WTValuedMap latestToWorkingMap = new WTValuedHashMap();
         WTCollection nonLatest = new WTArrayList();

         for (Object object : checkedOutToWorkingMap.wtKeySet().persistableCollection()) {
            Workable workable = (Workable)object;
            if (workable.isLatestIteration()) {
               latestToWorkingMap.put(workable, checkedOutToWorkingMap.get(object));
            } else {
               nonLatest.add(workable);
            }
         }

         try {
            if (!nonLatest.isEmpty()) {
               boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

               WTValuedMap latestIterations;
               try {
                  latestIterations = VersionControlHelper.service.getLatestIterations(nonLatest, false);
               } finally {
                  SessionServerHelper.manager.setAccessEnforced(accessEnforced);
               }

               for (Object object : latestIterations.wtKeySet().persistableCollection()) {
                  // The latest iteration is mapped to the non-latest original's working copy, so
                  // the folder lookup below still finds the folder.
                  latestToWorkingMap.put(latestIterations.get(object), checkedOutToWorkingMap.get(object));
               }
            }

            WTPrincipalReference principalReference = SessionHelper.manager.getPrincipalReference();
            boolean lockedByPrincipal = true;

            // Stops at the first latest iteration locked by someone else.
            for (Lockable lockable : (Collection<Lockable>)latestToWorkingMap.wtKeySet().persistableCollection()) {
               if (!LockHelper.getLockerReference(lockable).equals(principalReference)) {
                  lockedByPrincipal = false;
                  break;
               }
            }

            boolean canModifyFolders = AccessControlHelper.manager.hasAccess(workingFolders.wtValues(), AccessPermission.MODIFY);
            // MODIFY on the folders is folded into the object check.
            boolean canModify = AccessControlHelper.manager.hasAccess(latestToWorkingMap.wtKeySet(), AccessPermission.MODIFY) && canModifyFolders;
            if (lockedByPrincipal && canModify) {
               return;
            }

            if (AccessControlHelper.manager.hasAccess(latestToWorkingMap.wtKeySet(), AccessPermission.ADMINISTRATIVE)) {
               return;
            }

            for (Persistable persistable : (Collection<Persistable>)latestToWorkingMap.wtKeySet().persistableCollection()) {
               Folder folder = (Folder)workingFolders.getPersistable(latestToWorkingMap.getPersistable(persistable));
               boolean canModifyObject = AccessControlHelper.manager.hasAccess(persistable, AccessPermission.MODIFY);
               boolean lockedByCurrent = LockHelper.getLockerReference((Lockable)persistable).equals(principalReference);
               boolean canModifyFolder = folder == null ? true : AccessControlHelper.manager.hasAccess(folder, AccessPermission.MODIFY);
               // The object is named when it lacks MODIFY or the caller's lock, and the folder
               // when it lacks MODIFY; both may be named.
               if (!AccessControlHelper.manager.hasAccess(persistable, AccessPermission.ADMINISTRATIVE) && (!canModifyObject || !lockedByCurrent || !canModifyFolder)) {
                  if (!canModifyObject || !lockedByCurrent) {
                     denied.add(IdentityFactory.getDisplayIdentity(persistable));
                  }

                  if (!canModifyFolder) {
                     denied.add(IdentityFactory.getDisplayIdentity(folder));
                  }
               }
            }
         } catch (Exception e) {
            throw new WorkInProgressException(e);
         }

         if (denied != null && !denied.isEmpty()) {
            WTMessage[] messages = WTMessage.getMessages("wt.vc.wip.wipResource", "49", new Object[]{denied.toArray()});
            throw new WorkInProgressException(messages);
         }
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * First-time checkin access: CREATE on a duplicate of each object given its target folder's
    * domain, and the principal as owner when the principal owns the folder, plus MODIFY on every
    * target folder. Denied objects and folders are listed in one message; null or empty input is
    * refused.
    */
   private void validateAccessForFirstTimeCheckin(WTValuedMap folders) throws WorkInProgressException {
      if (folders != null && !folders.isEmpty()) {
         Set denied = new HashSet<>();

         try {
            WTPrincipal principal = SessionHelper.getPrincipal();
            WTValuedMap duplicates = new WTValuedHashMap();

            for (Persistable persistable : (Collection<Persistable>)folders.wtKeySet().persistableCollection()) {
               WTObject duplicate = ((WTObject)persistable).duplicate();
               Folder folder = (Folder)folders.getPersistable(persistable);
               if (duplicate instanceof DomainAdministered && folder instanceof DomainAdministered) {
                  ((DomainAdministered)duplicate).setDomainRef(((DomainAdministered)folder).getDomainRef());
               }

               if (folder instanceof Ownable && OwnershipHelper.isOwnedBy((Ownable)folder, principal) && duplicate instanceof Ownable) {
                  OwnershipHelper.setOwner((Ownable)duplicate, principal);
               }

               duplicates.put(persistable, duplicate);
            }

            boolean canCreate = AccessControlHelper.manager.hasAccess(duplicates.wtValues(), AccessPermission.CREATE);
            boolean canModifyFolders = AccessControlHelper.manager.hasAccess(folders.wtValues(), AccessPermission.MODIFY);
            if (canCreate && canModifyFolders) {
               return;
            }

            for (Folder folder : (Collection<Folder>)folders.wtValues().persistableCollection()) {
               if (!AccessControlHelper.manager.hasAccess(folder, AccessPermission.MODIFY)) {
                  denied.add(IdentityFactory.getDisplayIdentity(folder));
               }
            }

            for (Persistable persistable : (Collection<Persistable>)duplicates.wtKeySet().persistableCollection()) {
               Persistable duplicate = duplicates.getPersistable(persistable);
               if (!AccessControlHelper.manager.hasAccess(duplicate, AccessPermission.CREATE)) {
                  denied.add(IdentityFactory.getDisplayIdentity(persistable));
               }
            }
         } catch (Exception e) {
            throw new WorkInProgressException(e);
         }

         if (denied != null && !denied.isEmpty()) {
            WTMessage[] messages = WTMessage.getMessages("wt.vc.wip.wipResource", "49", new Object[]{denied.toArray()});
            throw new WorkInProgressException(messages);
         }
      } else {
         throw new WorkInProgressException("wt.vc.wip.wipResource", "0", null);
      }
   }

   /**
    * Runs in PRE_STORE. A Versioned Workable that is CHECKED_IN, latest, locked and has a
    * predecessor reference with a key is a locked new version; when isRevise holds for it and its
    * predecessor, its lock is released so it is not stored locked.
    */
   private void updateLockedNewVersions(WTCollection collection) throws WorkInProgressException {
      try {
         WTCollection lockedNewVersions = new WTHashSet();
         Iterator iterator = collection.subCollection(Versioned.class).persistableIterator();

         while(iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof Workable) {
               Workable workable = (Workable)object;
               if (workable.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_IN) && workable.isLatestIteration() && workable.isLocked() && workable.getIterationInfo().getPredecessor() != null && workable.getIterationInfo().getPredecessor().getKey() != null) {
                  lockedNewVersions.connect(workable, collection, true);
               }
            }
         }

         if (lockedNewVersions.size() > 0) {
            WTValuedMap predecessorMap = new WTValuedHashMap();
            Iterator versionIterator = lockedNewVersions.persistableIterator();

            while(versionIterator.hasNext()) {
               Iterated iterated = (Iterated)versionIterator.next();
               predecessorMap.put(iterated.getIterationInfo().getPredecessor(), iterated);
            }

            for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)predecessorMap.entrySet()) {
               Workable predecessor = (Workable)entry.getKeyAsPersistable();
               Workable newVersion = (Workable)entry.getValueAsPersistable();
               if (this.isRevise(predecessor, newVersion)) {
                  LockHelper.releaseLock(newVersion);
               }
            }
         }

      } catch (WTException e) {
         throw new WorkInProgressException(e);
      } catch (WTPropertyVetoException e) {
         throw new WorkInProgressException(e);
      }
   }

   /**
    * A revision: predecessor present, on a different branch, both latest, and different version
    * identifiers; a predecessor at version A on branch 1 and a new version B on branch 2, both
    * latest, qualify.
    */
   private boolean isRevise(Workable predecessor, Workable newVersion) {
      return predecessor != null && predecessor.getBranchIdentifier() != newVersion.getBranchIdentifier() && predecessor.isLatestIteration() && newVersion.isLatestIteration() && !((Versioned)predecessor).getVersionIdentifier().getValue().equals(((Versioned)newVersion).getVersionIdentifier().getValue());
   }

   /**
    * Fresh checkout info in CHECKED_IN; both failure types are wrapped.
    */
   private void initializeCheckoutInfo(Workable workable) throws WorkInProgressException {
      try {
         workable.setCheckoutInfo(CheckoutInfo.newCheckoutInfo());
         workable.getCheckoutInfo().setState(WorkInProgressState.CHECKED_IN);
      } catch (WTException e) {
         throw new WorkInProgressException(e);
      } catch (WTPropertyVetoException e) {
         throw new WorkInProgressException(e);
      }
   }

   /**
    * Gives the helper CHECKED_IN for every requested state except CHECKED_IN, for which it gives
    * CHECKED_OUT, with the flag false. The finders above pass WORKING and so get the CHECKED_IN
    * condition.
    */
   private static SearchCondition getPerformanceSearchCondition(Class workableClass, WorkInProgressState state) throws WTException {
      WorkInProgressState excludedState = state == WorkInProgressState.CHECKED_IN ? WorkInProgressState.CHECKED_OUT : WorkInProgressState.CHECKED_IN;
      return WorkInProgressHelper.getSearchCondition(workableClass, excludedState, false);
   }

   static {
      // A failure reading the property is printed and turned into ExceptionInInitializerError, so
      // the class fails to load.
      try {
         // The default false applies when the property is absent.
         COPY_AD_HOC_ACLS = WTProperties.getLocalProperties().getProperty("wt.vc.wip.copyAdHocAcls", false);
      } catch (Throwable e) {
         e.printStackTrace(System.err);
         throw new ExceptionInInitializerError(e);
      }
   }
}
