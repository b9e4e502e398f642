package wt.wrmf.transport;

import wt.wrmf.delivery.WTDeliveryException;

/**
 * A failure of the transport (connection, HTTP status, access) while shipping an item.
 */
public class WTTransportException extends WTDeliveryException {
    /**
     * Kept at 1 so serialized exceptions stay readable.
     */
    static final long serialVersionUID = 1;

    public WTTransportException(Throwable t) {
        super(t);
    }

    /**
     * resource names a message bundle and key one of its entries, as GTSHelper passes key "3" of
     * httptransportResource.
     */
    public WTTransportException(String resource, String key, Object[] args) {
        super(resource, key, args);
    }
}
