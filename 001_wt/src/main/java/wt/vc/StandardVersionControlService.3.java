package wt.vc;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import wt.conflict.ConflictException;
import wt.events.summary.CreateSummaryEvent;
import wt.events.summary.NewViewVersionSummaryEvent;
import wt.events.summary.OneOffVersionSummaryEvent;
import wt.events.summary.ReviseNewVersionSummaryEvent;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * StandardVersionControlService is a standard implementation of the {@link VersionControlService}, which provides a set of operations for Version Control objects.
 */

public class StandardVersionControlService extends StandardManager implements VersionControlService, Serializable {

    /**
     * Identity key for the transaction context; storeControlBranchOf reads a WTSet stored under it
     * and gives no control branch to the iterations in that set. Only code holding this exact
     * object can match it.
     */
    public static final Object SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY = new Object();

    private static final Logger logger = LogR.getLogger(StandardVersionControlService.CLASSNAME);

    /**
     * Throws <code>VersionControlException</code> if an object has an enforced Administrative Lock Type.
     *
     * @param iterations <code>WTCollection</code> of <code>Iterated</code> objects.
     *
     * @throws VersionControlException
     */
	protected void vetoIfAdminLocked(WTCollection iterations)
            throws WTException {
        if (iterations == null || iterations.isEmpty()) {
            return;
        }

        // Only members that are AdministrativelyLockable are checked; other iterations never
        // block.
        WTCollection al = iterations.subCollection(AdministrativelyLockable.class);
        if (al.isEmpty()) return;

        //get set of enforced admin lock types
        Set enforcedLockTypes = new HashSet(AdministrativeLockType.getAdministrativeLockTypeSet().length);
        for (AdministrativeLockType lockType : AdministrativeLockType.getAdministrativeLockTypeSet()) {
            if (SessionServerHelper.manager.isAdministrativeLockEnforced(lockType)) {
                enforcedLockTypes.add(lockType);
            }
        }

        //return if no locks are enforced
        if (enforcedLockTypes.isEmpty()) return;


        Iterator iterator = al.persistableIterator();
        while (iterator.hasNext()) {

            Iterated iter = (Iterated) iterator.next();
            if(iter == null) continue;

            AdministrativeLockType lockTypeObj = AdministrativeLockHelper.getAdministrativeLock((AdministrativelyLockable) iter);

            // The first object holding an enforced lock type rejects the whole collection, and the
            // message names that object.
            if (lockTypeObj != null && enforcedLockTypes.contains(lockTypeObj)) {
                throw new VersionControlException("wt.vc.vcResource",
                                                  "ITERATE_NOT_ALLOWED_FOR_ADMIN_LOCKED_OBJECT",
                                                  new Object[] {IdentityFactory.getDisplayIdentity(iter)});
            }
        }
    }

    /**
	 * Deletes all versions of a master.
	 *
	 * @param master the master whose versions are deleted.
     */
	protected void remove(
        Mastered master)
		throws VersionControlException {

		Transaction transaction = new Transaction();
        try {
			transaction.start();
			// Every version goes through remove(Iterated) inside this one transaction, so a
			// failure rolls back the versions already removed.
			QueryResult all = allVersionsOf(master);
			Iterated object;
			while (all.hasMoreElements()) {
				object = (Iterated) all.nextElement();
				remove(object);
			}
			transaction.commit();
			// Clearing the reference after commit makes the finally block roll back only when
			// commit was not reached.
			transaction = null;
		} catch (PersistenceException pe) {
            pe.printStackTrace();
			throw new VersionControlException(pe);
		} catch (WTException e) {
            e.printStackTrace();
			throw new VersionControlException(e);
		}	finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
	}

	/**
	 * Delete Masters
	 */
	protected void removeMasters(WTCollection masters)
		throws VersionControlException {

	  logger.debug("In removeMasters.");
	  Class masterClass;
	  // Each master class is handled on its own; its iteration class comes from the "iteration"
	  // role of the master class.
	  for(Iterator cItr = masters.classIterator(); cItr.hasNext(); ) {
		Class theIterClass;
		WTCollection theMasters;
		try {
		  masterClass = (Class)cItr.next();
		  logger.debug(masterClass);
		  theIterClass = WTIntrospector.getClassInfo(masterClass).getOtherSideRole("iteration").getValidClassInfo()
				  .getBusinessClass();
		  logger.debug(theIterClass);
		  theMasters = masters.subCollection(masterClass);
		} catch (WTException e) {
            e.printStackTrace();
			throw new VersionControlException(e);
		}
		// A separate transaction block per master class. Only the iterations found for these
		// masters are deleted here, in one call.
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			QueryResult all = allVersionsOf(theMasters, theIterClass);
			logger.debug(all.size());
			Iterated object;
            WTHashSet wts = new WTHashSet();
			while (all.hasMoreElements()) {
				object = (Iterated) all.nextElement();
                wts.add(object);
			}
            if(wts.size() > 0)
                PersistenceHelper.manager.delete(wts);
			transaction.commit();
			transaction = null;
		} catch (PersistenceException pe) {
            pe.printStackTrace();
			throw new VersionControlException(pe);
		} catch (WTException e) {
            e.printStackTrace();
			throw new VersionControlException(e);
		}	finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
	  }
	}

	/**
	 * Deletes this iteration.  If this object is the latest iteration, then its iterations
	 * are marked as UNCONTROLLED and deleted and its control branch is removed.
	 * The master is deleted when no iterations of it remain.
	 */
	protected void remove(
		Iterated old)
		throws VersionControlException {

        Transaction transaction = new Transaction();
        try {
            transaction.start();
		// Deleting the latest iteration takes all iterations returned by iterationsOf with it,
		// plus the control branch.
		if (old.getIterationInfo().isLatest()) {
			QueryResult iterations = iterationsOf(old);
            Iterated prevIter = null;
            while (iterations.hasMoreElements()) {
                prevIter = (Iterated) iterations.nextElement();
                // Set to UNCONTROLLED before delete; validateDeletionOf refuses any iteration
                // still CONTROLLED.
                prevIter.getIterationInfo().setState(IterationState.UNCONTROLLED);
                PersistenceHelper.manager.delete(prevIter);
            }

            VersionControlServerHelper.removeControlBranchFor(old);
		} else if(iterationsOf(old).size() < 1)
            	VersionControlServerHelper.removeControlBranchFor(old);

        if (!VersionControlHelper.hasPredecessor(old)) {
            // The master is deleted only when this iteration has no predecessor, no iterations of
            // the master remain, and the context is not in multi_delete_mode.
            if (allIterationsOf(old.getMaster()).size() == 0 &&  !"multi_delete_mode".equals(MethodContext.getContext().get("multi_delete_mode"))){
                PersistenceHelper.manager.delete(old.getMaster());
            }
            }

            transaction.commit();
            transaction = null;
		} catch (PersistenceException pe) {
            pe.printStackTrace();
			throw new VersionControlException(pe);
		} catch(WTException we) {
                    we.printStackTrace();
                    throw new VersionControlException(we);
		} catch (WTPropertyVetoException wpve) {
                    wpve.printStackTrace();
                    throw new VersionControlException(wpve);
		} finally {
			if (transaction != null) {
                transaction.rollback();
			}
        }
	}

	/**
	 * Deletes iterations, their control branches and the masters left without iterations.
	 */
	protected void removeIterations(WTCollection iterations)
		throws VersionControlException, ConflictException {

	  for(Iterator cItr = iterations.classIterator(); cItr.hasNext(); ) {
		Class theIterClass;
		WTCollection theIterations;
		// These lists are rebuilt for each iteration class, so each class is processed and
		// committed separately.
		WTArrayList aul = new WTArrayList();
		WTArrayList mWithNoIter = new WTArrayList();
		Class theMasterClass;
		try {
		  theIterClass = (Class)cItr.next();
		  theMasterClass = WTIntrospector.getClassInfo(theIterClass).getOtherSideRole("master").getValidClassInfo()
				  .getBusinessClass();
		  theIterations = iterations.subCollection(theIterClass, false);
		  for (Iterator i = theIterations.persistableIterator();
			   i.hasNext(); ) {
				Iterated iteration = (Iterated)i.next();
				if ( iteration.getIterationInfo().isLatest() ) {
				  // Latest iterations are collected for the UNCONTROLLED-then-delete pass below.
				  aul.connect(iteration, theIterations);
				}

				// The master becomes a deletion candidate when this iteration has no predecessor,
				// or its predecessor is itself being deleted in this transaction.
				if (!VersionControlHelper.hasPredecessor(iteration) ||
					existsInTXMapForDelete(VersionControlHelper.getPredecessor(iteration)) ) {
						mWithNoIter.connect(iteration, theIterations);
                }
		  }
		} catch (WTException e) {
			throw new VersionControlException(e);
		}
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			WTSet allLatestNext = new WTHashSet();
			// first set all latest as uncont.
			if (aul.size() > 0) {
				for (Iterator i = aul.persistableIterator(); i.hasNext(); ) {
					Iterated iteration = (Iterated)i.next();
					// The latest ones are marked first; the iterations found from them are marked
					// and then deleted through doRemoveIterations.
					iteration.getIterationInfo().setState(IterationState.UNCONTROLLED);
				}
				// get iterations of the collection rather than of the master
                QueryResult next = iterationsOf (aul, theIterClass, false);
                while (next.hasMoreElements()) {
					Iterated iteration = (Iterated)next.nextElement();
					iteration.getIterationInfo().setState(IterationState.UNCONTROLLED);
					allLatestNext.add(iteration);
                }
				if (allLatestNext.size() > 0)
					doRemoveIterations(allLatestNext);
			}

			// Branches are removed for every iteration of the class, latest or not.
			removeControlBranches(theIterations, theIterClass);
            if (mWithNoIter.size() > 0) {
           	//get all masters with no iterations.
                QueryResult qrMWithNoIter = hasMasterWithNoIterations(mWithNoIter, theIterClass, theMasterClass);
                WTHashSet toBeDeleted = new WTHashSet();
               	while (qrMWithNoIter.hasMoreElements()) {
           			Object masterObjectPair[] = (Object[]) qrMWithNoIter.nextElement();
           			toBeDeleted.add((Persistable)masterObjectPair[0]);
           		}
           		//delete masters.
            if (toBeDeleted.size() > 0 && !"multi_delete_mode".equals(MethodContext.getContext().get("multi_delete_mode"))) 
                    PersistenceHelper.manager.delete(toBeDeleted); 
            }

			transaction.commit();
			transaction = null;
		} catch (PersistenceException pe) {
			throw new VersionControlException(pe);
		} catch (ConflictException ce ){
			throw ce;
		} catch( VersionControlException ve )
		{
			throw ve;
		} catch (WTException we) {
			throw new VersionControlException(we);
		} catch (WTPropertyVetoException wpve)
		{
			throw new VersionControlException(wpve);
		}finally {
			if (transaction != null) {
                transaction.rollback();
			}
            }

		}
	}

	/**
	 * Inflates the modifiers of the iterations and refreshes their persistent predecessors.
	 */
	protected void restore(
		WTCollection iterations)
		throws VersionControlException {

		try {
			Iterator iacs;
			Iterated iteration;
			iacs = iterations.persistableIterator();
			WTArrayList undoLatest = new WTArrayList();
			while(iacs.hasNext()) {
				iteration = (Iterated) iacs.next();
				// Modifiers are inflated while the iterations are walked; persistent predecessors
				// are collected and refreshed in one batch call.
				iteration.getIterationInfo().getModifier().inflate();
				// Predecessors that were never stored are skipped, since they cannot be refreshed.
				if (iteration.getIterationInfo().getPredecessor().hasPersistence() ) {
					undoLatest.add(iteration.getIterationInfo().getPredecessor());
				}
			}
			CollectionsHelper.manager.refresh(undoLatest);
		} catch (WTException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Signals the persistence of iterations and of new versions, and contributes the summary events.
	 *
     * @param iterations <code>WTCollection</code> of <code>Iterated</code> objects.
	 *
     * @exception VersionControlException if an unexpected exception occurs.
     */
	protected void signalPersistenceOf(
        WTCollection iterations)
		throws VersionControlException {

		try {
			logger.trace("ENTER signalPersistenceOf(WTCollection)");
			if (logger.isDebugEnabled()) {
				logger.debug("signalPersistenceOf -> iterations.size() = " + iterations.size());
				StringBuilder sb = new StringBuilder("[");
				for (Iterator i = iterations.persistableIterator(); i.hasNext(); ) {
					Persistable p = (Persistable)i.next();
					sb.append(p + ", ");
				}
				if (sb.length() > 3) {
					sb.delete(sb.length()-3, sb.length());
				}
				sb.append("]");
				logger.debug("signalPersistenceOf -> iterations = " + sb.toString());
			}
			// NEW_ITERATION goes out for every iteration, before any NEW_VERSION; a veto here
			// stops the rest.
			dispatchVetoableMultiObjectEvent("NEW_ITERATION", iterations); // iterations
			Iterated iteration;
            WTCollection newVers = null;
			// new versions and their predecessors, held back so that the summary events
			// are fired after the NEW_VERSION event
			ArrayList tempList = new ArrayList();
			for (Iterator iteratorIterator = iterations.persistableIterator(); iteratorIterator.hasNext(); ) {
				iteration = (Iterated)iteratorIterator.next();
				// An iteration with no predecessor key starts a new version. It gets a create
				// summary event and none of the revise-type ones.
				if (iteration.getIterationInfo().getPredecessor().getKey() == null) {
					if (newVers == null)
                        newVers = new WTArrayList();
                    newVers.connect(iteration, iterations);

                    if (iteration instanceof Notifiable) {
                        CreateSummaryEvent createSum = CreateSummaryEvent.getSummaryEvent();
                        createSum.contribute((Notifiable)iteration);
                    }
				} else {
					Iterated pred = (Iterated) iteration.getIterationInfo().getPredecessor().getObject();

					// A predecessor on another branch means a new version; an iteration on the
					// same branch only gets NEW_ITERATION.
					if (!VersionControlHelper.inSameBranch(iteration, pred)) {
						if (newVers == null)
                            newVers = new WTArrayList();
                        newVers.connect(iteration, iterations);

						// only objects that are not checked out get a summary event
						if (iteration instanceof Notifiable && (!(iteration instanceof Workable) || !WorkInProgressHelper.isCheckedOut((Workable)iteration))) {
							// The pair is kept in the order new iteration, then predecessor; the
							// loop below reads it by index 0 and 1.
							Notifiable[] newNotifiable = { (Notifiable)iteration, (Notifiable)pred };
							tempList.add(newNotifiable);
						}
					}
				}
			}
			// NEW_VERSION is only dispatched when at least one new version was found; without one,
			// none of the held-back summary events fire.
			if (newVers != null) {
				dispatchVetoableMultiObjectEvent("NEW_VERSION", newVers);

                // fire the one-off, new view version or revise summary event for each new version
                Notifiable[] notifiables;
                for (Iterator iterator = tempList.iterator(); iterator.hasNext(); ) {
                    notifiables = (Notifiable[]) iterator.next();
                    Notifiable newDoc = notifiables[0];
                    Notifiable oldDoc = notifiables[1];
                    // One-off takes precedence over a change of view. A new version whose view is
                    // null, or equal to the predecessor's, gets the revise event.
                    if (newDoc instanceof OneOffVersioned && VersionControlHelper.isAOneOff((OneOffVersioned)newDoc)) {
                        OneOffVersionSummaryEvent sumEvent = OneOffVersionSummaryEvent.getSummaryEvent();
                        sumEvent.contribute(newDoc, oldDoc);
                    } else if (newDoc instanceof ViewManageable && ((ViewManageable)newDoc).getView() != null &&
                               !((ViewManageable)newDoc).getView().equals(((ViewManageable)oldDoc).getView())) {
                        NewViewVersionSummaryEvent sumEvent = NewViewVersionSummaryEvent.getSummaryEvent();
                        sumEvent.contribute(newDoc, oldDoc);
                    } else {
                        ReviseNewVersionSummaryEvent sumEvent = ReviseNewVersionSummaryEvent.getSummaryEvent();
                        sumEvent.contribute(newDoc, oldDoc);
                    }
                }
            }
        } catch (VersionControlException vce) {
            // Already a VersionControlException, so it is rethrown without another wrap.
            vce.printStackTrace();
            throw vce;
        } catch (WTException e) {
            e.printStackTrace();
            throw new VersionControlException(e);
		} catch (WTPropertyVetoException wpve) {
            wpve.printStackTrace();
            throw new VersionControlException(wpve);
		}
		logger.trace("EXIT signalPersistenceOf(WTCollection)");
	}

	/**
	 * Stores the master object, just before the iteration.
     * If the Master for an iteration has no series, its series is set
     * based on the versioned object's series.
     *
     * @param iterations the group of iterations to be processed.
     *
     * @exception VersionControlException if an unexpected exception occurs.
     */
	protected void storeMasterOf(
        WTCollection iterations)
		throws VersionControlException {

		Transaction transaction = new Transaction();
		try {
			transaction.start();
			Iterator iacs = iterations.persistableIterator();
			// Sets, so a master shared by several iterations is stored or updated only once.
			WTSet masterNoSeries = new WTHashSet(iterations.size());
            WTSet masterWithSeries = new WTHashSet(iterations.size());
			Iterated iteration;
			Mastered master;

			VersionControlServerHelper.initalizeIterationCookies(iterations);

            while(iacs.hasNext()) {
                iteration = (Iterated) iacs.next();
                master = iteration.getMaster();

                // Once the restore context key is set, the loop ends at the first iteration, so no
                // master is collected, stored or updated.
                if(MethodContext.getContext() != null && MethodContext.getContext().get("ixb_restore_context_key") != null) {
                    break;
                }

                // This is read before the series is assigned, so setSeries stays true only for
                // masters whose series is filled in here.
                boolean setSeries = (master.getSeries() == null);

                if(iteration instanceof Versioned && setSeries) {
                    String versionedSeries = VersionControlHelper.getSeriesType((Versioned)iteration);
                    if(versionedSeries != null)
                        master.setSeries(versionedSeries);
                    else {
                        // default to the Harvard series
                        master.setSeries("wt.series.HarvardSeries");
                    }
                }

                // A persistent master is updated only when its series was just set. A
                // non-persistent master is stored with whatever series it has. A persistent master
                // that already had a series is left untouched.
                if(iteration instanceof Versioned && PersistenceHelper.isPersistent(master) && setSeries && master.getSeries() != null) {
                    masterWithSeries.add(master);
                } else if(!PersistenceHelper.isPersistent(master)){
                    masterNoSeries.add(master);
                }
            }

            if (masterNoSeries.size() > 0)
			    PersistenceHelper.manager.store(masterNoSeries);
			if (masterWithSeries.size() > 0)
                // update the series of the persistent masters
                PersistenceServerHelper.manager.update(masterWithSeries);
			transaction.commit();
			transaction = null;
		} catch (PersistenceException pe) {
			throw new VersionControlException(pe);
		} catch (WTException e) {
			throw new VersionControlException(e);
		} catch (WTPropertyVetoException wpve) {
			throw new VersionControlException(wpve);
		}
		finally {
			if (transaction != null) {
                transaction.rollback();
			}
        }

    }

	/**
	 * Stores the version control branch control branch if none exists.
	 */
	protected void storeControlBranchOf(
        WTCollection iterations)
		throws VersionControlException {

		Map toBeBranched = new HashMap();
		Transaction transaction = new Transaction();
		try {
			WTSet cbNotNeeded;
			// iterations registered in the transaction context under this key get no control branch
			if (Transaction.containsKeyInContext(SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY, true, false))
				cbNotNeeded = (WTSet)Transaction.getInContext(SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY, true, false);
			else
				cbNotNeeded = CollectionsHelper.EMPTY_SET;

			Iterator iacs = iterations.persistableIterator();
			Map controlBranchMap = new HashMap();
			transaction.start();



			while(iacs.hasNext()) {
				Iterated iteration = (Iterated)iacs.next();
				// A branch is only made for a first iteration that is not in the ignore set; later
				// iterations reuse the branch of their version.
				if ( !cbNotNeeded.contains(iteration) && isFirstIteration(iteration) ) {
                    ControlBranch controlBranch = VersionControlServerHelper.getControlBranch(iteration);

                    // A branch that is already persistent is left as it is. One that exists but is
                    // not yet stored gets its business fields reset from this iteration instead of
                    // being replaced.
                    if (controlBranch != null && PersistenceHelper.isPersistent(controlBranch)) {
						continue;
					}

					if (controlBranch == null) {
						controlBranch = ControlBranch.newControlBranch(iteration);
                    } else {
                        controlBranch.setUntrustedBusinessFields(iteration);
					}
                    	// controlBranchMap maps iteration to branch for the store; toBeBranched
                    	// maps branch back to iteration so a uniqueness failure can name the
                    	// iteration.
                    	controlBranchMap.put(iteration, controlBranch);
                    	toBeBranched.put(controlBranch, iteration);
					}
            }

            // In out-of-sequence insertion mode the non-latest revise attribute update is skipped,
            // and the branches are stored as built.
            if(!isOutOfSequenceInsertionMode()) {
                NewVersionHelper.updateControlBranchAttributesNonLatestRevise(controlBranchMap);
            }
            // All new branches are stored in one call, so a uniqueness clash on any of them fails
            // the whole set.
            PersistenceHelper.manager.store(new WTHashSet(controlBranchMap.values()));
            transaction.commit();
            transaction = null;

            // set each newly stored control branch on its iteration
            Set keys = controlBranchMap.keySet();
            Iterator i = keys.iterator();
            while(i.hasNext()) {
                Iterated iteration = (Iterated)i.next();
                ControlBranch newControlBranch = (ControlBranch)controlBranchMap.get(iteration);
                iteration.setControlBranch(newControlBranch);
                iteration.getIterationInfo().setBranchId((PersistenceHelper.getObjectIdentifier(newControlBranch).getId()));
            }
        } catch (UniquenessException ue) {

        WTMessage msg = null;
        ArrayList moreMsgs = new ArrayList();
        // Each clashing object is mapped back to its iteration. The first message becomes the main
        // one and the rest go into moreInfo. A reference with no mapped iteration still gets
        // message 60, only without an identity.
        for (Object obj : ue.getObjects()) {
            Iterated iteration = (Iterated)toBeBranched.get(((ObjectReference)obj).getObject());

            WTMessage errorMsg = null;
            if(iteration == null)
                errorMsg = new WTMessage("wt.vc.vcResource", "60", null);
            else
                errorMsg = new WTMessage("wt.vc.vcResource", "60", new Object[] {IdentityFactory.getDisplayIdentity(iteration)});

            if (msg == null) {
                msg = errorMsg;
            } else {
                moreMsgs.add(errorMsg);
            }
        }
        WTMessage[] moreInfo = (WTMessage[])moreMsgs.toArray(new WTMessage[moreMsgs.size()]);
        Throwable vce2 = null;
        // With no objects on the exception, the original UniquenessException is wrapped instead.
        if(msg == null)
            vce2 = new VersionControlException( ue);
        else
            vce2 = new VersionControlException(msg, moreInfo);

        vce2.printStackTrace();
        throw (VersionControlException)vce2;
    } catch (PersistenceException pe) {
            pe.printStackTrace();
			throw new VersionControlException(pe);
		} catch (WTException e) {
                e.printStackTrace();
                throw new VersionControlException(e);
        } catch (WTPropertyVetoException wpve) {
                wpve.printStackTrace();
                throw new VersionControlException(wpve);
        } finally {
			if (transaction != null) {
                transaction.rollback();
			}
        }
	}

    /**
     * Perform a validation of the collection to be deleted. If any iteration is in the
     * CONTROLLED state then prevent the delete.
     *
     * @param objectsToBeDeleted the <code>WTCollection</code> of <code>Iterated</code> objects.
     *
     * @exception VersionControlException if an unexpected exception occurs.
     */
	protected void validateDeletionOf(
        WTCollection objectsToBeDeleted)
		throws VersionControlException {
		try {
			Iterator iterator = objectsToBeDeleted.persistableIterator();
			while (iterator.hasNext()) {
				Iterated pers = (Iterated)iterator.next();
				// The first CONTROLLED iteration rejects the whole deletion.
				if (pers.getIterationInfo().getState().equals(IterationState.CONTROLLED)) {
					throw new VersionControlException("wt.vc.vcResource", "47", null);
				}
			}
		} catch (WTException e) {
			throw new VersionControlException(e);
		}
	}

    /**
     * Validates the references of a <code>BinaryLink</code>.
     *
     * @param link the <code>BinaryLink</code>.
     *
     * @throws VersionControlException if the linked objects are not persistent.
     */
    protected void validateReferencesOf(BinaryLink link)
            throws VersionControlException {

		Object all[] = link.getAllObjects();
        for (int i = 0; i < all.length; i++) {
            // Every object on the link must be persistent; the first one that is not fails the
            // check.
            if (!PersistenceHelper.isPersistent(all[i])) {
                throw new VersionControlException(null, "wt.fc.fcResource", "9", null);
            }
        }
    }

    /**
     * Validates the references of a <code>VersionToVersionLink</code>.
     *
     * @param link the <code>VersionToVersionLink</code>.
     *
     * @throws VersionControlException if the linked objects are not persistent.
     */
    protected void validateReferencesOf(
            VersionToVersionLink link)
            throws VersionControlException {

		Object all[] = link.getAllObjects();
        for (int i = 0; i < all.length; i++) {
            if (!PersistenceHelper.isPersistent(all[i])) {
                throw new VersionControlException(null, "wt.fc.fcResource", "9", null);
            }
        }
    }


    /**
     * Dispatches a vetoable <code>VersionControlServiceEvent</code>.
     *
     * @param eventType one the <code>VersionControlServiceEvent</code> fields
     * @param objectToBeProcessed the objects to be processed by the <code>VersionControlServiceEvent</code>.
     *
     * @throw wt.util.WTException
     * @throw wt.util.WTPropertyVetoException if a VetoException is encountered
     */
    protected void dispatchVetoableEvent(String eventType, WTCollection objectToBeProcessed)
    throws WTException, WTPropertyVetoException
    {
        VersionControlServiceEvent theEvent = new VersionControlServiceEvent(eventType, objectToBeProcessed);
        // Single-event dispatch; the overloads below use multi-object dispatch for the same event
        // type.
        getManagerService().dispatchVetoableEvent(theEvent, theEvent.getEventKey());
    }

    protected void dispatchVetoableMultiObjectEvent(String eventType, WTCollection objectToBeProcessed)
    throws WTException, WTPropertyVetoException {
        VersionControlServiceEvent theEvent = new VersionControlServiceEvent(eventType, objectToBeProcessed);
        getManagerService().dispatchVetoableMultiObjectEvent(theEvent, theEvent.getEventKey());
    }

    protected void dispatchVetoableMultiObjectEvent(String eventType, WTValuedMap objectToBeProcessed)
    throws WTException, WTPropertyVetoException{
        VersionControlServiceEvent theEvent = new VersionControlServiceEvent(eventType, objectToBeProcessed);
        getManagerService().dispatchVetoableMultiObjectEvent(theEvent, theEvent.getEventKey());
    }

    /**
     * Creates and initializes an instance of <code>StandardVersionControlService</code>.
     *
     * @throw wt.util.WTException
     */
    public static StandardVersionControlService newStandardVersionControlService()
    throws WTException {
        StandardVersionControlService aStandardVersionControlService = new StandardVersionControlService();
        // The service is initialized here, before it is returned to the caller.
        aStandardVersionControlService.initialize();
        return aStandardVersionControlService;
    }

}
