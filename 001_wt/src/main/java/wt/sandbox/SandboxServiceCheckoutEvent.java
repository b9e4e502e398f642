/*
 * Vetoable pre and post events for a sandbox checkout. The fire methods wrap the
 * working-to-original map unmodifiable and build the event on it. The event targets a set copied
 * from the map's keys, the working copies. The given manager service dispatches it by a key made
 * from this class's name and the event name. Listeners can read the map in either direction.
 */
package wt.sandbox;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.services.ManagerService;
import wt.util.WTException;

/**
 * Sent around the checkout of objects to a sandbox. Both events target the new working copies;
 * the map from working copy to original copy comes with them.
 */
public class SandboxServiceCheckoutEvent extends SandboxServiceMultiEvent implements Serializable {
    static final long serialVersionUID = 1;

    private static final String CLASSNAME = SandboxServiceCheckoutEvent.class.getName();

    public static final String PRE_SB_CHECKOUT_EVENT = "PRE_SB_CHECKOUT_EVENT";

    public static final String POST_SB_CHECKOUT_EVENT = "POST_SB_CHECKOUT_EVENT";

    /**
     * Keyed by working copy, valued by its original copy. It holds whatever map the fire methods
     * pass, which is the unmodifiable wrapper.
     */
    private WTValuedMap workingCopyToOriginalCopyMap;

    private SandboxServiceCheckoutEvent(String eventname, WTValuedMap workingCopyToOriginalCopyMap) throws WTException {
        // The targets are a new set of the map's keys, so each working copy is a target once.
        super(eventname, new WTHashSet(workingCopyToOriginalCopyMap.keySet()));
        this.workingCopyToOriginalCopyMap = workingCopyToOriginalCopyMap;
    }

    public WTValuedMap getWorkingCopyToOriginalCopyMap() {
        return workingCopyToOriginalCopyMap;
    }

    /**
     * Returns the map from each original copy to its working copy.
     */
    public WTValuedMap getOriginalToWorkingCopyMap() throws WTException {
        // Each entry is put in reversed. If two working copies share one original, the later one
        // iterated replaces the earlier, so the inverse can be smaller than the source.
        WTValuedMap inverse = new WTValuedHashMap(workingCopyToOriginalCopyMap.size());
        for (Iterator i = workingCopyToOriginalCopyMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            inverse.put(entry.getValue(), entry.getKey());
        }
        // The inverse is rebuilt on every call and returned read-only.
        return CollectionsHelper.unmodifiableWTValuedMap(inverse);
    }

    public static String generateEventKey(String eventname) {
        return generateEventKey(CLASSNAME, eventname);
    }

    static void firePreCheckOutEvent(ManagerService manSvc, WTValuedMap workingCopyToOriginalCopyMap) throws WTException {
        fireCheckOutEvent(manSvc, PRE_SB_CHECKOUT_EVENT, workingCopyToOriginalCopyMap);
    }

    static void firePostCheckOutEvent(ManagerService manSvc, WTValuedMap workingCopyToOriginalCopyMap) throws WTException {
        fireCheckOutEvent(manSvc, POST_SB_CHECKOUT_EVENT, workingCopyToOriginalCopyMap);
    }

    /**
     * There is no empty check, so an event is sent even for an empty map. A veto by a listener
     * surfaces from the dispatch call.
     */
    private static void fireCheckOutEvent(ManagerService manSvc, String eventname, WTValuedMap workingCopyToOriginalCopyMap)
        throws WTException {
        /* Freeze the map - it is not edited by listeners. */
        SandboxServiceCheckoutEvent event = new SandboxServiceCheckoutEvent(eventname,
            CollectionsHelper.unmodifiableWTValuedMap(workingCopyToOriginalCopyMap));
        manSvc.dispatchVetoableMultiObjectEvent(event, event.getEventKey());
    }
}
