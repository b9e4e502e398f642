package wt.util.xml.io;

import java.sql.SQLException;

/**
 * A failure to write an object into a DOM tree or read it from one (the trees stand in for the
 * database in the persistent store and retrieve interfaces, hence an SQLException).
 */
public class XMLIOException extends SQLException {
    static final long serialVersionUID = 1L;

    /**
     * Only a message is set: no cause, SQL state or vendor code.
     */
    public XMLIOException(String message) {
        super(message);
    }
}
