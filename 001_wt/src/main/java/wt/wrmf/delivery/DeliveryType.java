package wt.wrmf.delivery;

/**
 * The kinds of delivery a label asks for: at once (the answer comes back on the same connection)
 * or through the in- and outboxes.
 */
public class DeliveryType implements java.io.Serializable {
    static final long serialVersionUID = 1;

    /**
     * TransparentOutbox treats every value other than IMMEDIATE as queued.
     */
    public static final int IMMEDIATE = 0;

    public static final int QUEUED = 1;
}
