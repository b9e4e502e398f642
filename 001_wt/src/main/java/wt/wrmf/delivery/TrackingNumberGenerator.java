package wt.wrmf.delivery;

/**
 * Gives the tracking ID of the next item shipped.
 */
public interface TrackingNumberGenerator {

    /**
     * Declares no checked exception, so implementations wrap failures unchecked.
     */
    public TrackingID getNext();
}
