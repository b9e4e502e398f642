package wt.wrmf.delivery;

import wt.util.WTException;

/**
 * The name of the transport ("HttpPipe", "GZIPHttpPipe") an item travels by.
 */
public class TransportType extends _TransportType {
    static final long serialVersionUID = 1;

    /**
     * Returns an empty transport type; its name is set afterwards.
     */
    public static TransportType newTransportType() throws WTException {
        return new TransportType();
    }
}
