package wt.wrmf.transport;

import java.io.InputStream;

import wt.wrmf.delivery.ShippingItem;
import wt.wrmf.delivery.SiteAddress;

/**
 * A transport to another site: pushes an item (and its payload) there and gives back the answer.
 */
public interface Pipe {

    /**
     * GTSHelper calls this once, right after building the pipe and before any push.
     */
    public void initialize();

    public InputStream push(ShippingItem item, SiteAddress destination) throws WTTransportException;
}
