package wt.pds;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import wt.util.WTException;

/**
 * Reads the value of an attribute column by the Java type of the attribute (see
 * AttributeItemBuilder.getResultSetObject).
 */
public class BasicResultSetObjectBuilder implements ResultSetObjectBuilder {

    public Object getResultSetObject(ResultSet resultSet, int offset, AttributeItemBuilder builder, Calendar calendar)
            throws SQLException, WTException {
        // Only the Java type of the attribute is taken from the builder; its other details do not
        // affect the read.
        return AttributeItemBuilder.getResultSetObject(resultSet, offset, builder.getJavaType(), calendar);
    }
}
