package wt.shadow;

import java.io.Serializable;

/**
 * What the shadow cache knows of an object: its class and id, its update count and the
 * checksum of its content, and the key of the baseline row that holds it (0 when none).
 */
public interface ShadowObject extends Serializable {

    public String getClassType();

    public long getID();

    public long getUpdateCount();

    /**
     * The update count is the only value this interface lets a caller change.
     */
    public void setUpdateCount(long updateCount);

    /** The checksum, or -1 when it is not known. */
    public long getCheckSum();

    /**
     * 0 means no baseline row holds the object.
     */
    public long getPrimaryKey();
}
