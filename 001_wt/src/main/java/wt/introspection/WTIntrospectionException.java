package wt.introspection;

import wt.util.WTException;

/**
 * Thrown when the metadata of a class or property cannot be found or read.
 */
public class WTIntrospectionException extends WTException {

    private static final long serialVersionUID = 1L;

    /**
     * The resource, key and inserts form the localizable message; the Throwable forms nest a
     * cause.
     */
    public WTIntrospectionException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public WTIntrospectionException(Throwable t) {
        super(t);
    }

    public WTIntrospectionException(Throwable t, String resource, String key, Object[] inserts) {
        super(t, resource, key, inserts);
    }
}
