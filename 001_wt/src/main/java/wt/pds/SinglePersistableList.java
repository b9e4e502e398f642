/*
 * Presents one persistable as a list whose count is always one, with the create and modify stamps
 * kept by the superclass.
 */
package wt.pds;

import java.sql.Timestamp;

import wt.fc.Persistable;
import wt.util.WTException;

/**
 * A persistable list of one object.
 */
public class SinglePersistableList extends AbstractPersistableList {

    private final Persistable object;

    public SinglePersistableList(Persistable object, Timestamp createStamp, Timestamp modifyStamp) throws WTException {
        super(createStamp, modifyStamp);
        this.object = object;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Persistable getObject(int index) throws WTException {
        // Only index zero exists, so any other index, negative ones included, throws instead of
        // returning null.
        if (index != 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: 1");
        }
        return object;
    }
}
