package wt.occurrence;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Validates the names of occurrences; an invalid name throws.
 */
public interface OccurrenceNameValidationDelegate {

    public void validateName(Occurrence occurrence) throws WTException;

    /**
     * Checks a whole collection in one call; an invalid name throws.
     */
    public void validateName(WTCollection occurrences) throws WTException;
}
