/*
 * Builds and dispatches the vetoable events sent before and after sandbox checkouts are undone.
 * The two package-level fire methods are the entry points. Each wraps the caller's map from
 * working copy to original in an unmodifiable wrapper, builds the event and hands it to the
 * manager service under the event's key. The constructor takes the event targets from that map:
 * its keys (the working copies) for the pre event, and its values (the originals) for any other
 * event name. Listeners read the same read-only map and the sharing flag from the event.
 */
package wt.sandbox;

import java.io.Serializable;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.services.ManagerService;
import wt.util.WTException;

/**
 * Sent around the undo of sandbox checkouts. The pre event targets the working copies that are
 * dropped, the post event the original copies that are checked in again.
 */
public class SandboxServiceUndoCheckoutEvent extends SandboxServiceMultiEvent implements Serializable {
    static final long serialVersionUID = 1;

    private static final String CLASSNAME = SandboxServiceUndoCheckoutEvent.class.getName();

    public static final String PRE_SB_UNDO_CHECKOUT_EVENT = "PRE_SB_UNDO_CHECKOUT_EVENT";

    public static final String POST_SB_UNDO_CHECKOUT_EVENT = "POST_SB_UNDO_CHECKOUT_EVENT";

    /**
     * Keys are the working copies and values their originals; the constructor builds the pre and
     * post target sets from them.
     */
    private WTValuedMap workingCopyToOriginalCopyMap;

    private boolean withSharing;

    private SandboxServiceUndoCheckoutEvent(String eventname, WTValuedMap workingCopyToOriginalCopyMap, boolean withSharing) throws WTException {
        // Any name other than the pre event takes the values, so the post event targets the
        // originals, and equal originals collapse to a single entry of the set.
        super(eventname, PRE_SB_UNDO_CHECKOUT_EVENT.equals(eventname)
            ? new WTHashSet(workingCopyToOriginalCopyMap.keySet()) : new WTHashSet(workingCopyToOriginalCopyMap.values()));
        this.workingCopyToOriginalCopyMap = workingCopyToOriginalCopyMap;
        this.withSharing = withSharing;
    }

    public WTValuedMap getWorkingCopyToOriginalCopyMap() {
        return workingCopyToOriginalCopyMap;
    }

    /**
     * Returns the working copies whose checkout is undone.
     */
    public WTSet getWorkingCopies() throws WTException {
        // A new set is built on each call and wrapped read-only, so callers cannot alter the map's
        // keys through it.
        return CollectionsHelper.unmodifiableWTSet(new WTHashSet(workingCopyToOriginalCopyMap.keySet()));
    }

    /**
     * Returns whether shared objects are undone with their checkout.
     */
    public boolean isWithSharing() {
        return withSharing;
    }

    public static String generateEventKey(String eventname) {
        // The key joins this class's name with the event name, for example with
        // POST_SB_UNDO_CHECKOUT_EVENT.
        return generateEventKey(CLASSNAME, eventname);
    }

    static void firePreUndoCheckOutEvent(ManagerService manSvc, WTValuedMap workingCopyToOriginalCopyMap, boolean withSharing)
        throws WTException {
        fireUndoCheckOutEvent(manSvc, PRE_SB_UNDO_CHECKOUT_EVENT, workingCopyToOriginalCopyMap, withSharing);
    }

    static void firePostUndoCheckOutEvent(ManagerService manSvc, WTValuedMap workingCopyToOriginalCopyMap, boolean withSharing)
        throws WTException {
        fireUndoCheckOutEvent(manSvc, POST_SB_UNDO_CHECKOUT_EVENT, workingCopyToOriginalCopyMap, withSharing);
    }

    private static void fireUndoCheckOutEvent(ManagerService manSvc, String eventname, WTValuedMap workingCopyToOriginalCopyMap,
        boolean withSharing) throws WTException {
        /* Freeze the map - it is not edited by listeners. */
        SandboxServiceUndoCheckoutEvent event = new SandboxServiceUndoCheckoutEvent(eventname,
            CollectionsHelper.unmodifiableWTValuedMap(workingCopyToOriginalCopyMap), withSharing);
        // Nothing here catches the WTException this dispatch may throw, so it reaches the caller
        // of either fire method unchanged.
        manSvc.dispatchVetoableMultiObjectEvent(event, event.getEventKey());
    }
}
