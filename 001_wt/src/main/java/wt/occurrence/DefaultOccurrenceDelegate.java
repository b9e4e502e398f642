package wt.occurrence;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * The default occurrence policy, registered in service.properties for every occurrence and
 * occurrenceable link that has no delegate of its own: every name, creation and modification is
 * approved (an approval returns, a veto would throw).
 */
public class DefaultOccurrenceDelegate extends AbstractOccurrenceModificationDelegate
        implements OccurrenceNameValidationDelegate, UsesOccurrenceCreationApprovalDelegate, OccurrenceableLinkModificationDelegate {

    /**
     * Returns without throwing, so every modification of an occurrence is approved, whatever its
     * modification type.
     */
    public void approveModification(Occurrence occurrence, int modificationType) throws WTException {
        // approved
    }

    public void validateName(Occurrence occurrence) throws WTException {
        // any name is valid
    }

    /**
     * Accepts every collection, an empty one included, without looking at its members.
     */
    public void validateName(WTCollection occurrences) throws WTException {
        // any name is valid
    }

    public void approveCreation(OccurrenceableLink link) throws WTException {
        // approved
    }

    public void approveCreation(WTCollection links) throws WTException {
        // approved
    }

    /**
     * Both states of the link are ignored and the change is approved.
     */
    public void approveModification(OccurrenceableLink before, OccurrenceableLink after) throws WTException {
        // approved
    }
}
