package wt.vc.wip;

import wt.util.WTException;

/**
 * Tells Clusters which objects belong together. Objects that are similar must have the same
 * similar hash code; objects with different codes are never compared.
 */
public interface ClusterComputation<T> {

    /**
     * Returns a hash code that is equal for all objects similar to this one.
     */
    public int similarHashCode(T object) throws WTException;

    /**
     * Returns whether the two objects belong to the same cluster.
     */
    public boolean similar(T object, T otherObject) throws WTException;
}
