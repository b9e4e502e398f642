package wt.load;

/**
 * Finds the objects of one kind that a loader exports, by a look up key that the locator defines.
 */
public interface ObjectLocator {

    /** The objects found for the key (a Vector), or null when the key is not supported or the search fails. */
    public Object locate(String key);
}
