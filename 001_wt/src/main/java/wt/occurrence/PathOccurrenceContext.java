package wt.occurrence;

import wt.fc.Persistable;
import wt.vc.Iterated;

/**
 * An iteration under whose structure path occurrences are navigated.
 */
public interface PathOccurrenceContext extends Persistable, Iterated {
}
