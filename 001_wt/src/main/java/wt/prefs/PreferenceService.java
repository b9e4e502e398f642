package wt.prefs;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * Reads stored preference entries.
 */
@RemoteInterface
public interface PreferenceService {

    /**
     * The entry of key name in node for the first context of the mask that has one; null when
     * none has.
     */
    public PrefEntry getEntry(String node, String[] context, String name) throws WTException;
}
