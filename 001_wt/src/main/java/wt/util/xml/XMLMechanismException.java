package wt.util.xml;

import wt.util.WTException;

/**
 * A failure of the XML mechanism: building, encoding or decoding a DOM tree of objects.
 */
public class XMLMechanismException extends WTException {
    static final long serialVersionUID = 1L;

    public XMLMechanismException(String message) {
        super(message);
    }

    /**
     * Passes the cause, for example a base 64 decoding failure, on to WTException.
     */
    public XMLMechanismException(Throwable cause) {
        super(cause);
    }
}
