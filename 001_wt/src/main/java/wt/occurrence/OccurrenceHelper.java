package wt.occurrence;

import wt.fc.PersistenceHelper;
import wt.services.ServiceFactory;

/**
 * Gives access to the occurrence service, and answers questions about occurrenceable links and
 * path occurrences.
 */
public class OccurrenceHelper {

    /**
     * Looked up once when the class loads and shared by every caller.
     */
    public static final OccurrenceService service = ServiceFactory.getService(OccurrenceService.class);

    /**
     * A path occurrence is terminal when no stored path can lie below it: it is not stored itself.
     */
    public static boolean isTerminal(PathOccurrence path) {
        // A path occurrence that is not yet saved also counts as terminal.
        return !PersistenceHelper.isPersistent(path);
    }

    /**
     * Whether the occurrences of the link are only found through a root path occurrence: true when
     * its parent is itself reached through a path (the link is restricted to a path).
     */
    public static boolean requiresRootPathOccurrence(OccurrenceableLink link) {
        // Only the type of role A is checked; the link itself need not be stored.
        return link.getRoleAObject() instanceof PathOccurrence;
    }
}
