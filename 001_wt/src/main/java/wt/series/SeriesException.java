/*
 * Base exception of the series package; each constructor hands its arguments unchanged to
 * WTException.
 */
package wt.series;

import wt.util.WTException;

/**
 * Raised when a series cannot be built, read or stepped.
 */
public class SeriesException extends WTException {
    static final long serialVersionUID = 1;

    public SeriesException() {
        super();
    }

    /**
     * Series helpers use this form to wrap clone or property-veto failures that have no message
     * key of their own.
     */
    public SeriesException(Throwable cause) {
        super(cause);
    }

    public SeriesException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public SeriesException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
