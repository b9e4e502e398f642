package wt.occurrence;

import wt.util.WTException;

/**
 * Approves (or vetoes, by throwing) a change of an occurrenceable link, given the link as it is
 * saved and as it is stored.
 */
public interface OccurrenceableLinkModificationDelegate {

    /**
     * Both arguments are the same link, in its two states.
     */
    public void approveModification(OccurrenceableLink before, OccurrenceableLink after) throws WTException;
}
