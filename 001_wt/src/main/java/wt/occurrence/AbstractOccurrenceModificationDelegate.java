/*
 * Adds a batch form of modification approval: the collection method checks that every element is
 * an Occurrence, then passes each one, with the same modification type, to the single-Occurrence
 * approveModification overload, which this class does not define.
 */
package wt.occurrence;

import java.util.Collection;
import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public abstract class
        AbstractOccurrenceModificationDelegate
    implements OccurrenceModificationDelegate {


    public
    AbstractOccurrenceModificationDelegate() {
    }


    /**
     * Calls approveModification for each Occurrence in the WTCollection.
     *
     * @param occurrences the Occurrences to test in the WTCollection
     **/
    public void
        approveModification (WTCollection occurrences,
                             final int modificationType)
            throws WTException {

        // A null collection is a no-op, not an error.
        if (occurrences == null) {
            return;
        }
        // The type check runs before the loop, so a mixed collection is rejected and none of its
        // elements is approved.
        if (!(occurrences.containsOnly(Occurrence.class))) {
            throw new OccurrenceException("Can only use this class to test Occurrences");
        }
        Collection collection = occurrences.persistableCollection();
        Iterator   iterator = collection.iterator();

        while (iterator.hasNext()) {
            this.approveModification((Occurrence)iterator.next(), modificationType);
        }

    } // approveModification((WTCollection)


}
