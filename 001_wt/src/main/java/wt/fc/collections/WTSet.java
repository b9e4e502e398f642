package wt.fc.collections;

import java.util.Set;

/**
 * A WTCollection that holds each object once.
 */
public interface WTSet extends WTCollection, Set {
}
