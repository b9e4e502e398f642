package wt.wrmf.delivery;

import wt.util.WTException;

/**
 * Identifies a shipped item: the system that sent it and a number unique within that system.
 */
public class TrackingID extends _TrackingID {
    static final long serialVersionUID = 1;

    public static TrackingID newTrackingID() throws WTException {
        return new TrackingID();
    }

    public boolean equals(Object o) {
        if (!(o instanceof TrackingID))
            return false;
        TrackingID other = (TrackingID) o;
        // Equal only if number and source system both match; two null sources count as equal.
        return getId() == other.getId() && (getSrcSystem() == null ? other.getSrcSystem() == null : getSrcSystem().equals(other.getSrcSystem()));
    }

    public int hashCode() {
        // The int cast keeps only the low 32 bits of the number; equal IDs still give equal
        // hashes.
        return (int) getId() ^ (getSrcSystem() == null ? 0 : getSrcSystem().hashCode());
    }
}
