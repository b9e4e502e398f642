package wt.pds;

import java.sql.Timestamp;

import wt.util.WTException;

/**
 * A persistable list that is a window (offset, count) over a larger sequence of objects, so that
 * a large set can be processed in batches of limited size.
 */
public abstract class AbstractMultiplePersistableList extends AbstractPersistableList {

    /**
     * The offset stays 0 until setOffset is called. The count is the window size given at
     * construction.
     */
    private int offset;
    private int count;

    protected AbstractMultiplePersistableList(Timestamp createStamp, Timestamp modifyStamp, int count) throws WTException {
        super(createStamp, modifyStamp);
        this.count = count;
    }

    /** @return the position in the whole sequence of the first object of the window */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * This is the size of the window, not of the whole sequence.
     */
    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
