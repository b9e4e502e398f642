package wt.workflow;

import wt.util.WTException;

/**
 * Raised by the workflow services. An exception that has been registered (recorded against the
 * process or activity it happened in) is marked so that it is not recorded again as it travels
 * up.
 */
public class WfException extends WTException {
    static final long serialVersionUID = 1;

    /**
     * False on construction; it is set once the exception has been recorded.
     */
    private boolean registered;

    public WfException() {
        super();
    }

    public WfException(String message) {
        super(message);
    }

    public WfException(Throwable cause) {
        super(cause);
    }

    public WfException(Throwable cause, String message) {
        super(cause, message);
    }

    public WfException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    /**
     * Wraps the cause and carries a localized message from the resource key and inserts.
     */
    public WfException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Handlers further up check this flag and skip recording an exception already recorded.
     */
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
