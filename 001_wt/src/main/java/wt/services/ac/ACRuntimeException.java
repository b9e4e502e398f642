/*
 * Unchecked counterpart of ACException with the same two constructors: a message named by a
 * resource bundle, a key and inserts, with an optional cause.
 */
package wt.services.ac;

import wt.util.WTRuntimeException;

/**
 * An unchecked failure of the application context services.
 */
public class ACRuntimeException extends WTRuntimeException {
    static final long serialVersionUID = 1L;

    public ACRuntimeException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public ACRuntimeException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
