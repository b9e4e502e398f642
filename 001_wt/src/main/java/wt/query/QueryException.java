package wt.query;

import wt.util.WTException;

/**
 * Signals an error in building or running a query: a bad expression, class, attribute or
 * position in a statement.
 */
public class QueryException extends WTException {

    /**
     * Each constructor only forwards its arguments to the matching WTException constructor, so
     * message handling stays with the base class.
     */
    public QueryException() {
        super();
    }

    public QueryException(String msg) {
        super(msg);
    }

    public QueryException(Throwable t) {
        super(t);
    }

    public QueryException(Throwable t, String msg) {
        super(t, msg);
    }

    public QueryException(String resource, String key, Object[] params) {
        super(resource, key, params);
    }

    public QueryException(Throwable t, String resource, String key, Object[] params) {
        super(t, resource, key, params);
    }
}
