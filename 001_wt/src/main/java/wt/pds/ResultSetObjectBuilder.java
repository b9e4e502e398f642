package wt.pds;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import wt.util.WTException;

/**
 * Reads the value of an attribute column from a result set, as the datastore returns it.
 */
public interface ResultSetObjectBuilder {

    /**
     * @param calendar the calendar for dates, or null for the default time zone
     * @return the value of the column at the offset
     */
    Object getResultSetObject(ResultSet resultSet, int offset, AttributeItemBuilder builder, Calendar calendar)
            throws SQLException, WTException;
}
