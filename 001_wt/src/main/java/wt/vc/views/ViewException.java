package wt.vc.views;

import wt.util.WTException;

/**
 * Raised by the view service when a view, a view branch or a variation is not allowed or not
 * found.
 */
public class ViewException extends WTException {
    static final long serialVersionUID = 1;

    public ViewException() {
        super();
    }

    public ViewException(Throwable cause) {
        super(cause);
    }

    /**
     * resource and key pick a message in a bundle such as viewsResource, and inserts fill its
     * placeholders from {0} up.
     */
    public ViewException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public ViewException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
