package wt.pds;

import java.sql.Timestamp;

import wt.fc.Persistable;
import wt.util.WTException;

/**
 * A persistable list over an array of objects; the window starts as the whole array.
 */
public class MultiplePersistableList extends AbstractMultiplePersistableList {

    private final Persistable[] objects;

    public MultiplePersistableList(Persistable[] objects, Timestamp createStamp, Timestamp modifyStamp) throws WTException {
        // The array is kept as given, not copied, so later changes to it show through the list.
        super(createStamp, modifyStamp, objects.length);
        this.objects = objects;
    }

    @Override
    public Persistable getObject(int index) throws WTException {
        // The index is relative to the window. For example, offset 10 and index 2 read
        // objects[12].
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + getCount());
        }
        return objects[getOffset() + index];
    }
}
