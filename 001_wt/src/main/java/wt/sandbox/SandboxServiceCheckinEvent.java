package wt.sandbox;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.services.ManagerService;
import wt.util.WTException;

/**
 * Instances of this class are broadcast to notify listeners
 * of events that have occurred in the lifecycle of the SandboxService
 * that contain more than one object for their event.
 * 
 */
public class SandboxServiceCheckinEvent extends SandboxServiceMultiEvent implements Serializable {

    private static final String RESOURCE = "wt.sandbox.sandboxResource";

    /**
     * Used to build event keys, so listeners subscribe using this class name together with the
     * event name.
     */
    private static final String CLASSNAME = SandboxServiceCheckinEvent.class.getName();

    /**
     * Event fired before the checkin of Sandbox working copies. Type value: "PRE_SB_CHECKIN_EVENT"
     */
    public static final String PRE_SB_CHECKIN_EVENT = "PRE_SB_CHECKIN_EVENT";

    /**
     * Event fired after the checkin of Sandbox working copies. Type value: "POST_SB_CHECKIN_EVENT"
     */
    public static final String POST_SB_CHECKIN_EVENT = "POST_SB_CHECKIN_EVENT";

    /** The working copies being checked in */
    private WTSet workingCopies;

    /**
     * Passed through unchanged for both pre and post events, and may be null.
     */
    private WTKeyedMap initialCheckinWorkingCopyToDataMap;

    /** The map from working copies to their origins */
    private WTValuedMap workingCopyToOriginalCopyMap;

    /** The map from working copies to the checked-in items */
    private WTValuedMap workingCopyToCheckedInCopyMap;

    /** The map from original copies to checked-in items */
    private WTValuedMap originalCopyToCheckedInCopyMap;

    /**
     * Set only by the post-checkin event; the pre-checkin event leaves it null.
     */
    private WTSet deprecatedCopies;

    /**
     * Returns the working copies being checked in.
     * 
     * @return the set of working copies
     */
    public WTSet getWorkingCopies() {
        return workingCopies;
    }

    public WTKeyedMap getInitialCheckinWorkingCopyToDataMap() {
        return initialCheckinWorkingCopyToDataMap;
    }

    /**
     * Returns the map of working copies to the sources they were copied from.
     * 
     * @return the map of working copy keys to original copy values
     */
    public WTValuedMap getWorkingCopyToOriginalCopyMap() {
        return workingCopyToOriginalCopyMap;
    }

    /**
     * Returns the map of working copies to the objects they were checked in as.
     * 
     * @return the map of working copy keys to checked-in object values
     */
    public WTValuedMap getWorkingCopyToCheckedInCopyMap() {
        return workingCopyToCheckedInCopyMap;
    }

    /**
     * Returns the map of original objects (sources for working copies) to the checked-in objects.
     * 
     * @return the map of original copy keys to checked-in object values
     */
    public WTValuedMap getOriginalCopyToCheckedInCopyMap() {
        return originalCopyToCheckedInCopyMap;
    }

    public WTSet getDeprecatedCopies() {
        return deprecatedCopies;
    }

    /**
     * Generate the key string for a SandboxServiceCheckinEvent.
     * 
     * @param eventname the name of the event.
     * @return The key string.
     */
    public static String generateEventKey(String eventname) {
        return generateEventKey(CLASSNAME, eventname);
    }

    private SandboxServiceCheckinEvent(String eventname,
                    WTSet workingCopies,
                    WTKeyedMap initialCheckinWorkingCopyToDataMap,
                    WTValuedMap workingCopyToOriginalCopyMap,
                    WTValuedMap workingCopyToCheckedInCopyMap,
                    WTValuedMap originalCopyToCheckedInCopyMap,
                    WTSet deprecatedCopies) {

        // Pre-checkin targets the working copies; any other event name targets the checked-in
        // copies. For a non-PRE name, workingCopyToCheckedInCopyMap must be non-null or this
        // throws NullPointerException.
        super(eventname, PRE_SB_CHECKIN_EVENT.equals(eventname) ? workingCopies : workingCopyToCheckedInCopyMap.values());

        this.workingCopies = workingCopies;
        this.initialCheckinWorkingCopyToDataMap = initialCheckinWorkingCopyToDataMap;
        this.workingCopyToOriginalCopyMap = workingCopyToOriginalCopyMap;
        this.workingCopyToCheckedInCopyMap = workingCopyToCheckedInCopyMap;
        this.originalCopyToCheckedInCopyMap = originalCopyToCheckedInCopyMap;
        this.deprecatedCopies = deprecatedCopies;
    }

    /**
     * Fires the pre-checkin event.
     * 
     * @param manSvc The invoking service.
     * @param sourceIterations The working copies being checked in
     * @param initialCheckinWorkingCopyToDataMap initial checkin data of the working copies
     * @param informerCopyMap The map of working copies to their original copies
     * @exception WTException
     */
    static void firePreCheckinEvent(ManagerService manSvc,
                    WTSet sourceIterations,
                    WTKeyedMap initialCheckinWorkingCopyToDataMap,
                    WTValuedMap informerCopyMap) throws WTException {

        // No replacements or removals exist yet. For this event the checked-in,
        // original-to-checked-in and deprecated getters return null.
        fireCheckinEvent(manSvc,
                        PRE_SB_CHECKIN_EVENT,
                        sourceIterations,
                        initialCheckinWorkingCopyToDataMap,
                        informerCopyMap,
                        null,
                        null);
    }

    /**
     * Fires the post-checkin event.
     * 
     * @param manSvc The invoking service.
     * @param checkedInCopies The working copies that were checked in
     * @param initialCheckinWorkingCopyToDataMap initial checkin data of the working copies
     * @param originMap The map of working copies to their original copies
     * @param replacements The map of working copies to their checked in copies
     * @param removals deprecated copies
     * @exception WTException
     */
    static void firePostCheckinEvent(ManagerService manSvc,
                    WTSet checkedInCopies,
                    WTKeyedMap initialCheckinWorkingCopyToDataMap,
                    WTValuedMap originMap,
                    WTValuedMap replacements,
                    WTSet removals) throws WTException {

        // replacements must be non-null here, because the constructor reads its values for the
        // event targets.
        fireCheckinEvent(manSvc,
                        POST_SB_CHECKIN_EVENT,
                        checkedInCopies,
                        initialCheckinWorkingCopyToDataMap,
                        originMap,
                        replacements,
                        removals);
    }

    /**
     * This method fires a MULTI Sandbox checkin event.
     */

    private static void fireCheckinEvent(ManagerService manSvc,
                    String eventname,
                    WTSet workingCopies,
                    WTKeyedMap initialCheckinWorkingCopyToDataMap,
                    WTValuedMap originMap,
                    WTValuedMap replacements,
                    WTSet removals) throws WTException {

        // Stays null unless both originMap and replacements are given, as in the pre-checkin
        // event.
        WTValuedMap originReplacementMap = null;

        /* Freeze these values - they will not be edited. */
        if (workingCopies != null) {
            // Listeners receive unmodifiable views so they cannot alter the caller's collections.
            // The reassignment only rebinds the parameter.
            workingCopies = CollectionsHelper.unmodifiableWTSet(workingCopies);
        }
        if (initialCheckinWorkingCopyToDataMap != null) {
            initialCheckinWorkingCopyToDataMap = CollectionsHelper.unmodifiableWTKeyedMap(initialCheckinWorkingCopyToDataMap);
        }
        if (originMap != null) {
            originMap = CollectionsHelper.unmodifiableWTValuedMap(originMap);
        }

        if (replacements != null) {
            replacements = CollectionsHelper.unmodifiableWTValuedMap(replacements);

            if (originMap != null) {
                /* Originals to their new versions */
                WTValuedMap originalReplacementMap = new WTValuedHashMap(originMap.size(),
                                originMap.getValueMask(),
                                replacements.getValueMask());

                Map.Entry entry;
                WTReference checkedinCopy;
                WTReference key;
                Iterator entries = originMap.entrySet().iterator();

                while (entries.hasNext()) {
                    entry = (Map.Entry) entries.next();
                    key = (WTReference) entry.getKey();
                    // This joins the two maps on the working copy. For example, {W1→O1, W2→O2} and
                    // {W1→C1, W2→C2} give {O1→C1, O2→C2}. A working copy with no replacement maps
                    // its original to null, and two working copies with the same original leave
                    // the last one put.
                    checkedinCopy = (WTReference) replacements.get(key);
                    originalReplacementMap.put((WTReference) entry.getValue(), checkedinCopy);
                }

                originReplacementMap = CollectionsHelper.unmodifiableWTValuedMap(originalReplacementMap);
            }
        }

        if (removals != null) {
            removals = CollectionsHelper.unmodifiableWTSet(removals);
        }

        SandboxServiceCheckinEvent checkinEvent =
                        new SandboxServiceCheckinEvent(eventname,
                                        workingCopies,
                                        initialCheckinWorkingCopyToDataMap,
                                        originMap,
                                        replacements,
                                        originReplacementMap,
                                        removals);

        // Dispatched as a vetoable event under the key derived from this class name and eventname.
        manSvc.dispatchVetoableMultiObjectEvent(checkinEvent, checkinEvent.getEventKey());
    }

}
