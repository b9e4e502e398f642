package wt.pds;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import wt.fc.EnumeratedType;
import wt.fc.batch.UpdateColumnExpression;
import wt.pom.WTConnection;
import wt.util.WTException;

/**
 * Gathers and binds the bind parameters of statements. A bind parameter is a value, a statement
 * parameter, a list of bind parameters (bound in order), or an array chunk processor (whose values
 * of the chunk being run are bound).
 */
public final class BindParameterUtil {

    private BindParameterUtil() {
    }

    /** Adds the parameter to the list: the elements of a vector one by one, nothing for null. */
    public static void appendBindParameter(Object value, Vector parameters) {
        // Vectors are flattened recursively: [a, [b, c], null] adds a, b and c.
        if (value instanceof Vector) {
            for (Object element : (Vector) value) {
                appendBindParameter(element, parameters);
            }
        } else if (value != null) {
            parameters.addElement(value);
        }
    }

    /** @return the bind parameters of the statement, in order */
    public static List buildBindParameterList(StatementSpec statementSpec) throws WTException {
        Vector parameters = new Vector();
        if (statementSpec != null) {
            // The spec's parameters may be nested vectors; they are flattened into one list here.
            appendBindParameter(StandardDMLGenerator.buildBindParameters(statementSpec), parameters);
        }
        return parameters;
    }

    /** @return the bind parameters of the values of the columns, in order */
    public static List buildBindParameterList(UpdateColumnExpression[] columns) throws WTException {
        Vector parameters = new Vector();
        for (int i = 0; columns != null && i < columns.length; i++) {
            // A column with no value adds no parameter.
            if (columns[i].getValue() != null) {
                appendBindParameter(columns[i].getValue().getBindParameter(), parameters);
            }
        }
        return parameters;
    }

    /**
     * Binds the parameters to the statement.
     *
     * @param chunkIndex the chunk of the array values being run
     * @param index the index of the first statement parameter to bind
     * @return the index of the next statement parameter
     */
    public static int bindStatementParameters(WTConnection connection, PreparedStatement statement, int chunkIndex,
            Object parameters, int index) throws SQLException, WTException {
        // Strings are bound as plain strings.
        return bindStatementParameters(connection, statement, chunkIndex, parameters, index, false);
    }

    /**
     * Binds the parameters to the statement.
     *
     * @param nationalStrings true to bind strings as national character strings
     * @return the index of the next statement parameter
     */
    public static int bindStatementParameters(WTConnection connection, PreparedStatement statement, int chunkIndex,
            Object parameters, int index, boolean nationalStrings) throws SQLException, WTException {
        // A null parameter takes no placeholder, and the index is returned unchanged.
        if (parameters == null) {
            return index;
        }
        // Each element takes its placeholders in order: three plain values starting at index 4
        // return 7.
        if (parameters instanceof Collection) {
            for (Object parameter : (Collection) parameters) {
                index = bindStatementParameters(connection, statement, chunkIndex, parameter, index, nationalStrings);
            }
            return index;
        }
        if (parameters instanceof ArrayChunkProcessor) {
            // Only the values of the chunk being run are bound.
            List chunk = ((ArrayChunkProcessor) parameters).getChunkBindParameters(chunkIndex);
            return bindStatementParameters(connection, statement, chunkIndex, chunk, index, nationalStrings);
        }
        if (parameters instanceof StatementParameter) {
            ((StatementParameter) parameters).setArgumentValue(connection, statement, index);
            return index + 1;
        }
        bindValue(statement, index, parameters, nationalStrings);
        return index + 1;
    }

    /** Binds one value with the setter that fits its type. */
    static void bindValue(PreparedStatement statement, int index, Object value, boolean nationalStrings)
            throws SQLException {
        // A Character is bound as a one-character string.
        if (value instanceof String || value instanceof Character) {
            if (nationalStrings) {
                statement.setNString(index, value.toString());
            } else {
                statement.setString(index, value.toString());
            }
        } else if (value instanceof EnumeratedType) {
            // An enumerated value is bound as its string form.
            statement.setString(index, ((EnumeratedType) value).toString());
        } else if (value instanceof Timestamp) {
            // Tested before java.util.Date because Timestamp is a subclass of it; the Date branch
            // would drop any nanoseconds below the millisecond.
            statement.setTimestamp(index, (Timestamp) value);
        } else if (value instanceof java.util.Date) {
            // Other dates become a timestamp of the same milliseconds.
            statement.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else if (value instanceof Boolean) {
            // booleans are stored and compared as 1 or 0 (see ConstantExpression)
            statement.setInt(index, ((Boolean) value).booleanValue() ? 1 : 0);
        } else if (value instanceof Long) {
            statement.setLong(index, ((Long) value).longValue());
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Short and Byte values are bound as int.
            statement.setInt(index, ((Number) value).intValue());
        } else if (value instanceof Double || value instanceof Float) {
            // A Float is widened to double, so 0.1f is bound as 0.10000000149011612.
            statement.setDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            statement.setBigDecimal(index, (BigDecimal) value);
        } else if (value instanceof byte[]) {
            statement.setBytes(index, (byte[]) value);
        } else if (value == null) {
            // A null here is always bound as a VARCHAR null.
            statement.setNull(index, Types.VARCHAR);
        } else {
            // Any other type is left to the driver's setObject.
            statement.setObject(index, value);
        }
    }
}
