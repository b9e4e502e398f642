package wt.series;

/**
 * Raised when stepping a series would give a value the series does not allow.
 */
public class SeriesIncrementInvalidException extends SeriesException {
    /**
     * Keep at 1. Changing it stops exceptions serialized by other builds from being deserialized.
     */
    static final long serialVersionUID = 1;

    public SeriesIncrementInvalidException() {
        super();
    }

    public SeriesIncrementInvalidException(Throwable cause) {
        super(cause);
    }

    /**
     * resource names a resource bundle and key an entry in it. inserts fill that entry's {0}, {1},
     * ... placeholders in order.
     */
    public SeriesIncrementInvalidException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public SeriesIncrementInvalidException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
