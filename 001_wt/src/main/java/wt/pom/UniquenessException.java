package wt.pom;

import wt.util.WTRuntimeException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.pds.PersistableList;
import wt.util.WTException;

/**
 * Thrown when a store or update breaks a uniqueness constraint of the datastore. It carries
 * references to the objects found responsible, when they are known.
 */
public class UniquenessException extends PersistenceException {

    private static final String RESOURCE = "wt.pom.pomResource";

    private final List<ObjectReference> objects = new ArrayList<ObjectReference>();

    public UniquenessException(Exception ex, Persistable obj) {
        // A null object is allowed: the message argument is then null and no reference is added.
        super(ex, RESOURCE, pomResource.NOT_UNIQUE,
              new Object[] { obj == null ? null : getObjectDisplay(obj) });
        if (obj != null) {
            addObject(obj);
        }
    }

    /**
     * The objects of the list whose batch update count reports a failure are the ones that broke
     * the constraint.
     */
    public UniquenessException(Exception ex, PersistableList list, int[] updateCounts) {
        super(ex, RESOURCE, pomResource.NOT_UNIQUE_LIST, null);
        // Only indexes present in both the list and the counts are checked; e.g. 5 objects with 3
        // counts checks the first 3.
        int count = Math.min(list.getCount(), updateCounts.length);
        try {
            for (int i = 0; i < count; i++) {
                // EXECUTE_FAILED marks a statement of the batch that failed; other counts are not
                // blamed.
                if (updateCounts[i] == Statement.EXECUTE_FAILED) {
                    addObject(list.getObject(i));
                }
            }
        }
        catch (WTException e) {
            // Rethrown unchecked, as this constructor declares no checked exceptions.
            throw new WTRuntimeException(e);
        }
    }

    private void addObject(Persistable obj) {
        try {
            objects.add(ObjectReference.newObjectReference(obj));
        } catch (WTException e) {
            // no reference can be made for the object: it is left out of the list
        }
    }

    /**
     * @return references to the objects that broke the constraint (may be empty)
     */
    public List<ObjectReference> getObjects() {
        // The list itself, not a copy, so changes to it show in the exception.
        return objects;
    }
}
