package wt.delta;

/**
 * How an object compares with the copy another side holds: new there, changed, unchanged, or no
 * longer present.
 */
public enum DeltaType {

    /**
     * ABSENT: the other side still holds the object, but it is no longer present here.
     */
    NEW, CHANGED, UNCHANGED, ABSENT
}
