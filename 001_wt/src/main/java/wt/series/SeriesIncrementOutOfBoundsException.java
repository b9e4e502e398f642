package wt.series;

/**
 * Raised when stepping a series would go past its first or last value.
 */
public class SeriesIncrementOutOfBoundsException extends SeriesException {
    /**
     * Keep at 1. A different value stops this exception, serialized by another build, from being
     * read back.
     */
    static final long serialVersionUID = 1;

    public SeriesIncrementOutOfBoundsException() {
        super();
    }

    public SeriesIncrementOutOfBoundsException(Throwable cause) {
        super(cause);
    }

    /**
     * resource and key pick a localized message. inserts fill its numbered placeholders in order.
     */
    public SeriesIncrementOutOfBoundsException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public SeriesIncrementOutOfBoundsException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
