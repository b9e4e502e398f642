package wt.series;

/**
 * Raised when a multilevel series is moved past its first or deepest level.
 */
public class SeriesLevelOutOfBoundsException extends SeriesException {
    /**
     * Keep at 1 so serialized instances from other builds can still be deserialized.
     */
    static final long serialVersionUID = 1;

    public SeriesLevelOutOfBoundsException() {
        super();
    }

    public SeriesLevelOutOfBoundsException(Throwable cause) {
        super(cause);
    }

    /**
     * The message comes from the bundle resource under key, with inserts filling its placeholders.
     */
    public SeriesLevelOutOfBoundsException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public SeriesLevelOutOfBoundsException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
