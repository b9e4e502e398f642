package wt.vc.wip;

import java.io.IOException;
import java.io.ObjectInput;

import wt.util.WTException;

/**
 * The work in progress state of a Workable object; a new one is CHECKED_IN.
 */
public class CheckoutInfo extends _CheckoutInfo {
    static final long serialVersionUID = 1;

    public static CheckoutInfo newCheckoutInfo() throws WTException {
        return new CheckoutInfo();
    }

    /**
     * Reads the older layout, which streamed the state object itself.
     */
    boolean readVersion_3199455699568802618L(ObjectInput input, long externalizationVersionUID, boolean pdsCompatibility)
        throws IOException, ClassNotFoundException {
        // Nothing else is read, so the state was the only field of that layout. The cast fails on
        // anything that is not a WorkInProgressState.
        state = (WorkInProgressState) input.readObject();
        return true;
    }
}
