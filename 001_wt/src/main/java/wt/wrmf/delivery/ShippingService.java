/*
 * Declares the remote service that ships items between sites. Its factory methods build labels,
 * items, receipts and payload stream descriptions. sendItem ships an item and returns its tracking
 * ID. sendImmediateItem ships an item and returns the answer stream. inquireStatus looks up a
 * shipment by its tracking ID.
 */
package wt.wrmf.delivery;

import java.io.InputStream;

import wt.fc.LobLocator;
import wt.fc.ObjectReference;
import wt.method.RemoteInterface;
import wt.util.WTPropertyVetoException;

/**
 * Sends shipping items to other sites through named outboxes and tells their delivery status.
 */
@RemoteInterface
public interface ShippingService {

    public TrackingID sendItem(ShippingItem item, ShippingLabel label) throws WTDeliveryException;

    /**
     * Besides the label the item travels under, this variant takes the label its receipt comes
     * back under, matching the two labels a ShippingItem carries.
     */
    public TrackingID sendItem(ShippingItem item, ShippingLabel label, ShippingLabel receiptLabel) throws WTDeliveryException;

    public InputStream sendImmediateItem(ShippingItem item, SiteAddress address, TransportType type) throws WTDeliveryException;

    public InputStream sendImmediateItem(ShippingItem item, SiteAddress address, TransportType type, int returnType) throws WTDeliveryException;

    public InputStream get(SiteAddress address);

    public DeliveryStatus inquireStatus(TrackingID id) throws WTDeliveryException;

    /**
     * The delivery type is an int code, and the transport type is passed by name, as in the names
     * GTSHelper maps to pipe classes.
     */
    public ShippingLabel createShippingLabel(int deliveryType, String inboxID, String outboxID, String address, String transportType) throws WTPropertyVetoException;

    public ActionShippingItem createActionShippingItem();

    public PayloadShippingItem createPayloadShippingItem();

    public Receipt createReceipt();

    public ContentIS createContentIS(ObjectReference ref);

    public FileIS createFileIS(String path);

    public BLOB_IS createBLOB_IS(LobLocator locator);

    public void createOutbox(Class outboxClass, String name) throws WTDeliveryException;

    public ActionPullItem createActionPullItem();

    /**
     * The immediate pull returns the answer stream, while iasPullContent also takes outbox and
     * inbox names and returns a tracking ID.
     */
    public InputStream iasPullContentImmediate(String address, String transportType, MethodInvocationDesc desc, String fullUrl, String pullMethod) throws WTDeliveryException;

    public TrackingID iasPullContent(String address, String transportType, MethodInvocationDesc desc, String fullUrl, String pullMethod, String outboxID, String inboxID) throws WTDeliveryException;
}
