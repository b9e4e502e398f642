package wt.lifecycle;

import wt.org.WTUser;
import wt.util.WTException;

/**
 * The server-side life cycle service.
 */
public interface LifeCycleServiceSvr {

    /**
     * Points the life cycle history entries of the user replaced by another (a user repaired or
     * re-imported from the directory) at the user that replaces it.
     */
    void updateHistory(WTUser replacedUser, WTUser user) throws WTException;

    /**
     * Maps each life cycle managed object of the list to its current Phase (none for an object
     * whose state is no phase of its template).
     */
    wt.fc.collections.WTKeyedMap getCurrentPhases(wt.fc.collections.WTList objects) throws WTException;

    /**
     * Starts, on each object of the collection, the workflow of the phase template that the first
     * map gives it (its current phase, as in currentPhases).
     */
    void initiatePhaseWorkflow(wt.fc.collections.WTKeyedMap phaseTemplates, wt.fc.collections.WTKeyedMap currentPhases, wt.fc.collections.WTCollection objects) throws WTException;
}
