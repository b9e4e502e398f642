package wt.occurrence;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Approves (or vetoes, by throwing) the modification of occurrences.
 */
public interface OccurrenceModificationDelegate {

    public void approveModification(Occurrence occurrence, int modificationType) throws WTException;

    /**
     * The collection form applies one modification type to every occurrence in it.
     */
    public void approveModification(WTCollection occurrences, int modificationType) throws WTException;
}
