package wt.services.ac;

import wt.util.WTException;

/**
 * A failure of the application context services: loading or finding a service.
 */
public class ACException extends WTException {
    static final long serialVersionUID = 1L;

    /**
     * The key picks a message of the resource bundle, and the inserts fill its {0}-style places.
     */
    public ACException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public ACException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
