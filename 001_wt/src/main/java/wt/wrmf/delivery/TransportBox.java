package wt.wrmf.delivery;

/**
 * A named, stored box that holds shipping items on their way out (Outbox) or in (Inbox).
 */
public abstract class TransportBox extends _TransportBox {
    /**
     * Fixed at 1 so that stored and sent boxes still deserialize after this class changes.
     */
    static final long serialVersionUID = 1;
}
