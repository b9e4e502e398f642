package wt.pom;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the objects held in a refresh cache, slot by slot. The cache must not change while
 * it is enumerated.
 */
class CacheEnumerator implements Enumeration {

    private final RefreshCache cache;
    private int index = 0;

    CacheEnumerator(RefreshCache cache) {
        this.cache = cache;
        // Moves to the first filled slot now, so hasMoreElements is right before nextElement is
        // first called.
        advance();
    }

    /**
     * Skips slots with no key or no value; index stops at the next filled slot or at tableSize.
     */
    private void advance() {
        while (index < cache.tableSize && (cache.keys[index] == null || cache.values[index] == null)) {
            index++;
        }
    }

    @Override
    public boolean hasMoreElements() {
        return index < cache.tableSize;
    }

    @Override
    public Object nextElement() {
        if (index >= cache.tableSize) {
            throw new NoSuchElementException();
        }
        // Takes the value, then moves on so index again points at a filled slot or the end.
        Object value = cache.values[index++];
        advance();
        return value;
    }
}
