/*
 * Adds a batch form of name validation: the collection method checks that every element is an
 * Occurrence, then passes each one to the single-Occurrence validateName overload, which this
 * class does not define.
 */
package wt.occurrence;

import java.util.Collection;
import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public abstract class
        AbstractOccurrenceNameValidationDelegate
    implements OccurrenceNameValidationDelegate {


    public
    AbstractOccurrenceNameValidationDelegate() {
    }


    /**
     * Calls validateName for each Occurrence in the WTCollection.
     *
     * @param occurrences the Occurrence names to validate in the WTCollection
     **/
    public void
        validateName (WTCollection occurrences)
            throws WTException {

        if (occurrences == null) {
            return;
        }
        // The type check runs before the loop, so a mixed collection fails and none of its names
        // is validated.
        if (!(occurrences.containsOnly(Occurrence.class))) {
            throw new OccurrenceException("Can only use this class to test Occurrences");
        }
        Collection collection = occurrences.persistableCollection();
        Iterator   iterator = collection.iterator();

        while (iterator.hasNext()) {
            this.validateName((Occurrence)iterator.next());
        }

    } // validateName((WTCollection)


}
