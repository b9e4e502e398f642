/*
 * Declares the calls that clients make through WorkInProgressHelper.service to check Workable
 * objects in and out, to move checkouts between WorkInProgressState values, and to ask about them.
 * Most operations have a single form and a batch form over WTCollection. Several also have a form
 * that takes a WTKeyedMap named notes in place of one note String. Single checkouts return a
 * CheckoutLink, batch checkouts a WTCollection, and checkoutMap a WTValuedMap. Conflicts come back
 * as WorkInProgressException subclasses such as NonLatestCheckoutException, or
 * ObjectsAlreadyCheckedOutException, which carries a WTValuedMap of lockers.
 */
package wt.vc.wip;

import java.util.Map;

import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.method.RemoteInterface;
import wt.org.WTUser;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The remote interface of the work in progress service: checkout of Workable objects to a
 * working copy, checkin and undo of checkouts, and queries on the checkout state. Implemented by
 * StandardWorkInProgressService.
 */
@RemoteInterface
public interface WorkInProgressService {

    /**
     * Which private checkouts (working copies visible only to their owner) a checkout map
     * includes.
     */
    public enum PrivateCheckoutFilter {
        /**
         * Chooses which private checkouts go into the result of getCheckoutMap, the only method
         * here that takes it.
         */
        NO_PRIVATE_CHECKOUTS, SPECIFIED_PRIVATE_CHECKOUTS, ALL_PRIVATE_CHECKOUTS
    }

    /**
     * Single form of checkin; it returns a Workable, while the collection forms below return a
     * WTCollection.
     */
    public Workable checkin(Workable workable, String note) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    /**
     * Batch form with one note String shared by the whole collection.
     */
    public WTCollection checkin(WTCollection collection, String note) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    /**
     * Adds a folder given as a path String; the next overload takes a Folder object instead.
     */
    public WTCollection checkin(WTCollection collection, String note, String folderPath) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    public WTCollection checkin(WTCollection collection, String note, Folder folder) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    /**
     * Has no separate collection parameter, so the objects reach the service only through the
     * notes map.
     */
    public WTCollection checkin(WTKeyedMap notes) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    public WTCollection checkin(WTKeyedMap notes, Folder folder) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    public CheckoutLink checkout(Workable workable, Folder folder, String note) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException;

    /**
     * NonLatestCheckoutException extends WorkInProgressException, so this shorter throws clause
     * still covers it.
     */
    public CheckoutLink checkout(Workable workable, Folder folder, String note, boolean nonLatestCheckout) throws WorkInProgressException, WTException;

    public WTCollection checkout(WTCollection collection, Folder folder, String note) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException;

    public WTCollection checkout(WTCollection collection, Folder folder, String note, boolean nonLatestCheckout) throws WorkInProgressException, WTException;

    /**
     * Lets the caller pass the WorkInProgressState of the checkout; the batch form below also
     * takes nonLatestCheckout.
     */
    public CheckoutLink checkout(Workable workable, Folder folder, String note, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException;

    public WTCollection checkout(WTCollection collection, Folder folder, String note, boolean nonLatestCheckout, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException;

    /**
     * The convertCheckout forms take an existing checkout and a target state; each later single
     * form adds nonLatestCheckout and then a note, and the collection forms mirror them.
     */
    public CheckoutLink convertCheckout(Workable workable, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException;

    public CheckoutLink convertCheckout(Workable workable, boolean nonLatestCheckout, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException;

    public CheckoutLink convertCheckout(Workable workable, String note, boolean nonLatestCheckout, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException;

    public WTCollection convertCheckout(WTCollection collection, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException;

    public WTCollection convertCheckout(WTCollection collection, boolean nonLatestCheckout, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException;

    public WTCollection convertCheckout(WTCollection collection, String note, boolean nonLatestCheckout, WorkInProgressState state) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException;

    /**
     * Map form of convertCheckout: a notes map in, a WTValuedMap out, and only WTException
     * declared.
     */
    public WTValuedMap convertCheckoutMap(WTKeyedMap notes, boolean nonLatestCheckout, WorkInProgressState state) throws WTException;

    public Workable derivedFrom(Workable workable) throws WorkInProgressException, WTException;

    /**
     * Batch counterpart of derivedFrom; it returns a WTValuedMap rather than a collection.
     */
    public WTValuedMap derivedFroms(WTCollection collection) throws WorkInProgressException, WTException;

    public Workable undoCheckout(Workable workable) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    /**
     * Selects by WTUser and WTContainer rather than by object, and returns nothing.
     */
    public void undoCheckouts(WTUser user, WTContainer container) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    public WTCollection undoCheckouts(WTCollection collection) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    public Workable originalCopyOf(Workable workable) throws WTException, WorkInProgressException;

    public Workable workingCopyOf(Workable workable) throws WTException, WorkInProgressException;

    /**
     * Returns a WTCollection, while workingCopyOf returns a single Workable.
     */
    public WTCollection allWorkingCopiesOf(Workable workable) throws WTException, WorkInProgressException;

    /**
     * The batch counterpart, hasChanged(WTCollection), returns a WTKeyedMap.
     */
    public boolean hasChanged(Workable workable) throws WTException;

    public Folder getCheckoutFolder() throws WTException;

    public boolean isLocked(Workable workable) throws WorkInProgressException, WTException;

    /**
     * WorkInProgressServiceSvr declares a server-side getLocked(WTCollection) that declares
     * WTException only.
     */
    public WTCollection getLocked(WTCollection collection) throws WorkInProgressException, WTException;

    /**
     * Narrows getLocked to the given WorkInProgressState.
     */
    public WTCollection getLocked(WTCollection collection, WorkInProgressState state) throws WorkInProgressException, WTException;

    /**
     * Three scopes return a QueryResult: by container, by container and user, or by user alone.
     */
    public QueryResult findCheckedOutObjects(WTContainer container) throws WTException;

    public QueryResult findCheckedOutObjects(WTContainer container, WTUser user) throws WTException;

    public QueryResult findCheckedOutObjects(WTUser user) throws WTException;

    /**
     * The batch form returns a plain Map from each WTUser to a WTCollection, rather than a
     * QueryResult.
     */
    public Map<WTUser, WTCollection> findCheckedOutObjects(WTCollection containers, WTCollection users) throws WTException;

    public boolean isPreCheckedInObject(Workable workable) throws WTException;

    public WTCollection findPreCheckedInObjects(WTCollection collection) throws WTException;

    /**
     * The four methods that build checkout maps all return WTValuedMap; only getCheckoutMap takes
     * a PrivateCheckoutFilter and the originalCopyAsKey flag.
     */
    public WTValuedMap getCheckedOutToWorkingMap(WTCollection collection) throws WorkInProgressException, WTException;

    public WTValuedMap getCheckoutMap(WTCollection collection, PrivateCheckoutFilter filter, boolean originalCopyAsKey) throws WorkInProgressException, WTException;

    public WTValuedMap getWorkingToOriginalMapIncludeOnlyRequestedPrivateCheckouts(WTCollection collection) throws WorkInProgressException, WTException;

    public WTValuedMap getWorkingToOriginalMap(WTCollection collection) throws WorkInProgressException, WTException;

    /**
     * The forms without nonLatestCheckout declare ObjectsAlreadyCheckedOutException, whose
     * getLockers gives the map passed to it when it is thrown.
     */
    public WTValuedMap checkoutMap(WTCollection collection, Folder folder, String note) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException, ObjectsAlreadyCheckedOutException;

    public WTValuedMap checkoutMap(WTCollection collection, Folder folder, String note, boolean nonLatestCheckout) throws WorkInProgressException, WTException;

    /**
     * Takes the objects through the notes map and one Folder shared by all of them.
     */
    public WTValuedMap checkoutMap(WTKeyedMap notes, Folder folder) throws WTException, WorkInProgressException, NonLatestCheckoutException, WTPropertyVetoException, PersistenceException, ObjectsAlreadyCheckedOutException;

    public WTValuedMap checkoutMap(WTKeyedMap notes, Folder folder, boolean nonLatestCheckout) throws WorkInProgressException, WTException;

    /**
     * The single form answers with a boolean; the batch form below returns a WTCollection.
     */
    public boolean isCheckoutAllowed(Workable workable) throws WorkInProgressException, WTException;

    public WTCollection isCheckoutAllowed(WTCollection collection) throws WorkInProgressException, WTException;

    /**
     * The same single and batch split, for a conversion to the given state.
     */
    public boolean isConvertCheckoutAllowed(Workable workable, WorkInProgressState state) throws WTException;

    public WTCollection isConvertCheckoutAllowed(WTCollection collection, WorkInProgressState state) throws WTException;

    /**
     * Has batch form only; there is no single-object nonLatest check.
     */
    public WTCollection isNonLatestCheckoutAllowed(WTCollection collection) throws WorkInProgressException, WTException;

    /**
     * Pairs the notes map with a folders map, so each object can have its own folder.
     */
    public WTCollection checkin(WTKeyedMap notes, WTValuedMap folders) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    public boolean isBranchCheckedOut(Workable workable) throws WTException;

    public WTKeyedMap hasChanged(WTCollection collection) throws WTException;

    /**
     * The void forms from here on take a WTObject or a WTCollection and return nothing.
     */
    public void checkin(WTObject object) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    public void checkin(WTCollection collection) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    public void checkout(WTObject object) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    public void checkout(WTCollection collection) throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException;

    /**
     * These last two overloads declare only WorkInProgressException.
     */
    public void checkout(Workable workable, boolean nonLatestCheckout) throws WorkInProgressException;

    public void checkout(WTCollection collection, boolean nonLatestCheckout) throws WorkInProgressException;
}
