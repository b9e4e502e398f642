/*
 * Signals that a series object could not be created; every constructor passes its cause, message
 * resource, key and inserts unchanged to SeriesException.
 */
package wt.series;

/**
 * Raised when a series class cannot be found or instantiated.
 */
public class SeriesConstructionException extends SeriesException {
    static final long serialVersionUID = 1;

    public SeriesConstructionException() {
        super();
    }

    public SeriesConstructionException(Throwable cause) {
        super(cause);
    }

    public SeriesConstructionException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    /**
     * newMultilevelSeries uses this form to wrap reflection failures.
     */
    public SeriesConstructionException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
