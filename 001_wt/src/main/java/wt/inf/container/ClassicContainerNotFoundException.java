package wt.inf.container;

import wt.util.WTException;

/**
 * Thrown when the container asked for (the classic or the site container) has not been made.
 */
public class ClassicContainerNotFoundException extends WTException {

    static final long serialVersionUID = 1L;

    public ClassicContainerNotFoundException(String message) {
        super(message);
    }

    /**
     * Names a localizable message by resource, key and inserts instead of fixed text.
     */
    public ClassicContainerNotFoundException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }
}
