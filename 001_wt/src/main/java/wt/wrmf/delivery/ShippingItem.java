package wt.wrmf.delivery;

import wt.util.WTPropertyVetoException;

/**
 * An item that is shipped to another site: its tracking ID, the label it travels under and the
 * label its receipt comes back under.
 */
public interface ShippingItem extends java.io.Serializable {

    /**
     * Null until an outbox gives one; Outbox.track assigns an ID only when this is null.
     */
    public TrackingID getId();

    public void setId(TrackingID id) throws WTPropertyVetoException;

    public ShippingLabel getItemLabel();

    public void setItemLabel(ShippingLabel itemLabel) throws WTPropertyVetoException;

    public ShippingLabel getReceiptLabel();

    public void setReceiptLabel(ShippingLabel receiptLabel) throws WTPropertyVetoException;
}
