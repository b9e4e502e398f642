package wt.wrmf.delivery;

import java.util.concurrent.atomic.AtomicLong;

import wt.intersvrcom.StandardInterSvrComService;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The default tracking number generator: numbers rise from the time the server started, so they
 * stay unique across restarts; the source system is this site's URL.
 */
public class PersistentTrackingIDGenerator implements TrackingNumberGenerator {

    /**
     * Seeded from the clock at class load, so after a restart numbers begin above those issued
     * earlier, provided fewer than one a millisecond were issued.
     */
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

    public TrackingID getNext() {
        try {
            TrackingID id = TrackingID.newTrackingID();
            id.setSrcSystem(StandardInterSvrComService.LOCAL_URL);
            // incrementAndGet keeps numbers unique across threads in one JVM.
            id.setId(NEXT.incrementAndGet());
            return id;
        }
        catch (WTException e) {
            // Wrapped unchecked because getNext declares no exceptions.
            throw new IllegalStateException(e.getMessage(), e);
        }
        catch (WTPropertyVetoException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
