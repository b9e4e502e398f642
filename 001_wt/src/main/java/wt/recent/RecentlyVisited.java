package wt.recent;

/**
 * An object that is tracked in the users' lists of recently visited objects.
 */
public interface RecentlyVisited {
}
