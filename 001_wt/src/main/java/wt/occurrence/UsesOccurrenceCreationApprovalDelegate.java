package wt.occurrence;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Approves (or vetoes, by throwing) the creation of uses occurrences for occurrenceable links.
 */
public interface UsesOccurrenceCreationApprovalDelegate {

    public void approveCreation(OccurrenceableLink link) throws WTException;

    /**
     * The collection form approves or vetoes several links in one call.
     */
    public void approveCreation(WTCollection links) throws WTException;
}
