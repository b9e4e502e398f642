package wt.replication;

import wt.util.WTException;

/**
 * A failure of a replication operation (unit send, receive, export or import).
 */
public class WTReplicationException extends WTException {
    static final long serialVersionUID = 1;

    public WTReplicationException() {
        super();
    }

    public WTReplicationException(Throwable t) {
        super(t);
    }

    /**
     * resource names the bundle class, key the entry in it, and args fill its numbered
     * placeholders in order.
     */
    public WTReplicationException(String resource, String key, Object[] args) {
        super(resource, key, args);
    }

    public WTReplicationException(Throwable t, String resource, String key, Object[] args) {
        super(t, resource, key, args);
    }
}
