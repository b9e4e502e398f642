package wt.folder;

import wt.events.KeyedEvent;
import wt.fc.collections.WTValuedMap;

/**
 * An event of the folder service. The PRE_ and POST_CHANGE_FOLDER events are sent around the
 * move of objects to other folders; they carry, for each object moved, its source folder and its
 * destination folder.
 */
public class FolderServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    public static final String PRE_CHANGE_FOLDER = "PRE_CHANGE_FOLDER";

    public static final String POST_CHANGE_FOLDER = "POST_CHANGE_FOLDER";

    private final WTValuedMap targetsToSources;

    private final WTValuedMap targetsToDestinations;

    /**
     * The target of the event is the collection of the objects moved.
     */
    public FolderServiceEvent(String eventType, WTValuedMap targetsToSources, WTValuedMap targetsToDestinations) {
        // The event target is the key set of the sources map; the service puts every moved object
        // in both maps.
        super(eventType, targetsToSources.wtKeySet());
        this.targetsToSources = targetsToSources;
        this.targetsToDestinations = targetsToDestinations;
    }

    /**
     * The event on one of the objects moved, the form that the dispatcher hands to the listeners of
     * single objects; it carries no maps.
     */
    public FolderServiceEvent(String eventType, Object target) {
        super(eventType, target);
        // Listeners of single objects get no maps; both getters return null on this form.
        this.targetsToSources = null;
        this.targetsToDestinations = null;
    }

    /**
     * Returns the map from each object moved to the folder it is moved from.
     */
    public WTValuedMap getTargetsToSources() {
        return targetsToSources;
    }

    /**
     * Returns the map from each object moved to the folder it is moved to.
     */
    public WTValuedMap getTargetsToDestinations() {
        return targetsToDestinations;
    }

    public static String generateEventKey(String eventType) {
        // The key combines this class's name and the type; the service registers its event
        // branches under these same keys.
        return generateEventKey(FolderServiceEvent.class.getName(), eventType);
    }
}
