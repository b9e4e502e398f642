package wt.sandbox;

import java.io.Serializable;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.services.ManagerService;
import wt.util.WTException;

/**
 * Instances of this class are broadcast to notify listeners
 * of events that have occurred in the lifecycle of the SandboxService
 * that contain more than one object for their event.
 * 
 */
public class SandboxServiceInitialCheckinEvent extends SandboxServiceMultiEvent implements Serializable {

    private static final String CLASSNAME = SandboxServiceInitialCheckinEvent.class.getName();
    public static final String SB_INITIAL_CHECKIN_EVENT = "SB_INITIAL_CHECKIN_EVENT";
    /**
     * Changing this value makes previously serialized events fail to deserialize.
     */
    static final long serialVersionUID = 1L;

    /** The map from working copies to their initial checkin copies */
    private WTValuedMap workingCopyToInitialCheckinMap;

    private WTKeyedMap initialCheckinWorkingCopyToDataMap;

    /**
     * Returns the map of working copies to their initial checkin copies.
     * 
     * @return the map of working copy keys to initial checkin values
     */
    public WTValuedMap getWorkingCopyToInitialCheckinMap() {
        return workingCopyToInitialCheckinMap;
    }

    public WTKeyedMap getInitialCheckinWorkingCopyToDataMap() {
        return initialCheckinWorkingCopyToDataMap;
    }

    /**
     * Generate the key string for a SandboxServiceInitialCheckinEvent.
     * 
     * @param eventname the name of the event.
     * @return The key string.
     */
    public static String generateEventKey(String eventname) {
        return generateEventKey(CLASSNAME, eventname);
    }

    private SandboxServiceInitialCheckinEvent(WTValuedMap workingCopyToInitialCheckinMap, WTKeyedMap initialCheckinWorkingCopyToDataMap) {

        // values() needs a non-null map. fireInitialCheckinEvent only builds the event after
        // checking that.
        super(SB_INITIAL_CHECKIN_EVENT, workingCopyToInitialCheckinMap.values());
        this.workingCopyToInitialCheckinMap = workingCopyToInitialCheckinMap;
        this.initialCheckinWorkingCopyToDataMap = initialCheckinWorkingCopyToDataMap;
    }

    /**
     * This method fires a MULTI Sandbox initial checkin event.
     */

    static void fireInitialCheckinEvent(ManagerService manSvc, WTValuedMap workingCopyToInitialCheckinMap,
                        WTKeyedMap initialCheckinWorkingCopyToDataMap) throws WTException {

        // Listeners get unmodifiable views; the caller's maps are left as they were.
        if (workingCopyToInitialCheckinMap != null) {
            workingCopyToInitialCheckinMap = CollectionsHelper.unmodifiableWTValuedMap(workingCopyToInitialCheckinMap);
        }

        if (initialCheckinWorkingCopyToDataMap != null) {
            initialCheckinWorkingCopyToDataMap = CollectionsHelper.unmodifiableWTKeyedMap(initialCheckinWorkingCopyToDataMap);
        }

        // With no working-copy map there is nothing to target, so no event is dispatched. The data
        // map alone may still be null.
        if (workingCopyToInitialCheckinMap != null) {

            SandboxServiceInitialCheckinEvent initialCheckinEvent = new SandboxServiceInitialCheckinEvent(
                            workingCopyToInitialCheckinMap,
                            initialCheckinWorkingCopyToDataMap);

            manSvc.dispatchVetoableMultiObjectEvent(initialCheckinEvent, initialCheckinEvent.getEventKey());
        }
    }
}
