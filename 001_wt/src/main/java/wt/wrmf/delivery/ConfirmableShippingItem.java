package wt.wrmf.delivery;

/**
 * A shipping item whose delivery status is kept, so that the sender learns whether it arrived.
 */
public abstract class ConfirmableShippingItem extends _ConfirmableShippingItem {
    /**
     * Fixed at 1 so serialized forms stay compatible as the class changes.
     */
    static final long serialVersionUID = 1;
}
