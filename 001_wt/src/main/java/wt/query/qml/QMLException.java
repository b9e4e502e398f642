package wt.query.qml;

import wt.util.WTException;

/**
 * Signals that a QML (query markup) document cannot be turned into a query.
 */
public class QMLException extends WTException {
    static final long serialVersionUID = 1L;

    /**
     * Message keys such as "10" and "11" are looked up in this resource bundle.
     */
    private static final String RESOURCE = "wt.query.qml.qmlResource";

    public QMLException(String key, Object[] args) {
        super(RESOURCE, key, args);
    }

    public QMLException(Throwable cause) {
        super(cause);
    }
}
