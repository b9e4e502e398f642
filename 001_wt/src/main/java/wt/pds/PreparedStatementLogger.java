/*
 * Wraps a JDBC PreparedStatement and passes every call through to it unchanged, while recording
 * each value given to a parameter setter so the statement can be logged with its values. Each
 * setter first records the value by parameter index in a sorted map, then calls the wrapped
 * statement. addBatch copies the current values into a list of batch rows; executeBatch,
 * executeLargeBatch and clearBatch empty that list; clearParameters empties the map; and
 * setDelegate empties both when another statement is wrapped. Calls that bind no parameter, such
 * as executing, fetch settings or closing, go straight to the wrapped statement and leave both
 * records as they are.
 */
package wt.pds;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A prepared statement that passes every call to the statement it wraps and records the values
 * bound to its parameters, so that they can be logged with the statement.
 */
public class PreparedStatementLogger implements PreparedStatement {

    /**
     * Not final because setDelegate can swap the wrapped statement; every passed-through call uses
     * whatever statement this field holds at that moment.
     */
    private PreparedStatement delegate;
    /**
     * Keyed by parameter index, and sorted, so values() yields them in ascending index order.
     * Binding an index again replaces its earlier value. For example, setString(2, "b") then
     * setLong(1, 5L) then setString(2, "c") gives the list [5, "c"]. An index never set leaves no
     * gap in that list, so list positions match parameter indexes only when every index from 1 up
     * was bound.
     */
    private final SortedMap<Integer, Object> bindParameters = new TreeMap<Integer, Object>();
    /**
     * One entry per successful addBatch(), each a separate copy of the values bound at that
     * moment, so later binds do not change the rows already added.
     */
    private final List<List> batchBindParameters = new ArrayList<List>();

    /**
     * The records start empty; values bound on the statement before it was wrapped are never seen
     * here.
     */
    public PreparedStatementLogger(PreparedStatement delegate) {
        this.delegate = delegate;
    }

    public PreparedStatement getDelegate() {
        return delegate;
    }

    /** Wraps another statement; the values recorded are cleared. */
    public void setDelegate(PreparedStatement delegate) {
        // Both records are cleared because the values held belong to the statement being replaced.
        this.delegate = delegate;
        bindParameters.clear();
        batchBindParameters.clear();
    }

    /** @return the values bound, in parameter order */
    public List getBindParameters() {
        // Returns a fresh copy, so later binds do not change a list already handed out and the
        // caller cannot change the record.
        return new ArrayList<Object>(bindParameters.values());
    }

    /** @return the values bound for each row added to the batch, in order */
    public List getBatchBindParameters() {
        // Copies only the outer list; each inner list is already its own copy, made by
        // getBindParameters when addBatch ran.
        return new ArrayList<List>(batchBindParameters);
    }

    /**
     * Only records the value. Each setter calls this before the wrapped statement, so the value
     * stays recorded even when the wrapped setter then throws.
     */
    private void bind(int index, Object value) {
        bindParameters.put(Integer.valueOf(index), value);
    }

    @Override
    public String toString() {
        // Uses the wrapped statement's own text, whatever that shows, followed by the values in
        // parameter order.
        return delegate + "; Bind Parameters=" + getBindParameters();
    }

    @Override
    public void addBatch() throws java.sql.SQLException {
        // Called first, so a row is recorded only if the wrapped addBatch succeeds. The map is not
        // cleared afterwards, so a parameter not rebound for the next row repeats its previous
        // value in that row's copy, just as the parameters persist on the wrapped statement.
        delegate.addBatch();
        batchBindParameters.add(getBindParameters());
    }

    @Override
    public void addBatch(java.lang.String a0) throws java.sql.SQLException {
        // A batch entry given as SQL text records nothing, so the list of recorded rows can hold
        // fewer entries than the batch has commands.
        delegate.addBatch(a0);
    }

    @Override
    public void cancel() throws java.sql.SQLException {
        delegate.cancel();
    }

    @Override
    public void clearBatch() throws java.sql.SQLException {
        // The recorded rows are cleared only after the wrapped call returns; if it throws, they
        // are kept.
        delegate.clearBatch();
        batchBindParameters.clear();
    }

    @Override
    public void clearParameters() throws java.sql.SQLException {
        // The record is cleared before the wrapped call, so it is empty even when that call
        // throws.
        bindParameters.clear();
        delegate.clearParameters();
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {
        delegate.clearWarnings();
    }

    @Override
    public void close() throws java.sql.SQLException {
        // Closing does not clear the records; the values stay readable, for example through
        // toString, after the statement is closed.
        delegate.close();
    }

    @Override
    public void closeOnCompletion() throws java.sql.SQLException {
        delegate.closeOnCompletion();
    }

    @Override
    public java.lang.String enquoteIdentifier(java.lang.String a0, boolean a1) throws java.sql.SQLException {
        return delegate.enquoteIdentifier(a0, a1);
    }

    @Override
    public java.lang.String enquoteLiteral(java.lang.String a0) throws java.sql.SQLException {
        return delegate.enquoteLiteral(a0);
    }

    @Override
    public java.lang.String enquoteNCharLiteral(java.lang.String a0) throws java.sql.SQLException {
        return delegate.enquoteNCharLiteral(a0);
    }

    @Override
    public boolean execute() throws java.sql.SQLException {
        // Executing keeps the bound values, both here and on the wrapped statement, so a second
        // execution without new binds reuses and still shows the same values.
        return delegate.execute();
    }

    @Override
    public boolean execute(java.lang.String a0, int[] a1) throws java.sql.SQLException {
        return delegate.execute(a0, a1);
    }

    @Override
    public boolean execute(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException {
        return delegate.execute(a0, a1);
    }

    @Override
    public boolean execute(java.lang.String a0, int a1) throws java.sql.SQLException {
        return delegate.execute(a0, a1);
    }

    @Override
    public boolean execute(java.lang.String a0) throws java.sql.SQLException {
        return delegate.execute(a0);
    }

    @Override
    public int[] executeBatch() throws java.sql.SQLException {
        // The record is cleared only once executeBatch returns; if it throws, the line below is
        // not reached and the rows of the failed batch stay available for logging.
        int[] result = delegate.executeBatch();
        batchBindParameters.clear();
        return result;
    }

    @Override
    public long[] executeLargeBatch() throws java.sql.SQLException {
        // Same order as executeBatch: rows are kept when the wrapped call throws and cleared only
        // after it returns.
        long[] result = delegate.executeLargeBatch();
        batchBindParameters.clear();
        return result;
    }

    @Override
    public long executeLargeUpdate() throws java.sql.SQLException {
        return delegate.executeLargeUpdate();
    }

    @Override
    public long executeLargeUpdate(java.lang.String a0, int[] a1) throws java.sql.SQLException {
        return delegate.executeLargeUpdate(a0, a1);
    }

    @Override
    public long executeLargeUpdate(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException {
        return delegate.executeLargeUpdate(a0, a1);
    }

    @Override
    public long executeLargeUpdate(java.lang.String a0, int a1) throws java.sql.SQLException {
        return delegate.executeLargeUpdate(a0, a1);
    }

    @Override
    public long executeLargeUpdate(java.lang.String a0) throws java.sql.SQLException {
        return delegate.executeLargeUpdate(a0);
    }

    @Override
    public java.sql.ResultSet executeQuery() throws java.sql.SQLException {
        // Uses whatever values are currently bound; nothing is recorded or cleared here.
        return delegate.executeQuery();
    }

    @Override
    public java.sql.ResultSet executeQuery(java.lang.String a0) throws java.sql.SQLException {
        return delegate.executeQuery(a0);
    }

    @Override
    public int executeUpdate() throws java.sql.SQLException {
        return delegate.executeUpdate();
    }

    @Override
    public int executeUpdate(java.lang.String a0, int[] a1) throws java.sql.SQLException {
        return delegate.executeUpdate(a0, a1);
    }

    @Override
    public int executeUpdate(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException {
        return delegate.executeUpdate(a0, a1);
    }

    @Override
    public int executeUpdate(java.lang.String a0, int a1) throws java.sql.SQLException {
        return delegate.executeUpdate(a0, a1);
    }

    @Override
    public int executeUpdate(java.lang.String a0) throws java.sql.SQLException {
        return delegate.executeUpdate(a0);
    }

    @Override
    public java.sql.Connection getConnection() throws java.sql.SQLException {
        return delegate.getConnection();
    }

    @Override
    public int getFetchDirection() throws java.sql.SQLException {
        return delegate.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws java.sql.SQLException {
        return delegate.getFetchSize();
    }

    @Override
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
        return delegate.getGeneratedKeys();
    }

    @Override
    public long getLargeMaxRows() throws java.sql.SQLException {
        return delegate.getLargeMaxRows();
    }

    @Override
    public long getLargeUpdateCount() throws java.sql.SQLException {
        return delegate.getLargeUpdateCount();
    }

    @Override
    public int getMaxFieldSize() throws java.sql.SQLException {
        return delegate.getMaxFieldSize();
    }

    @Override
    public int getMaxRows() throws java.sql.SQLException {
        return delegate.getMaxRows();
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return delegate.getMetaData();
    }

    @Override
    public boolean getMoreResults() throws java.sql.SQLException {
        return delegate.getMoreResults();
    }

    @Override
    public boolean getMoreResults(int a0) throws java.sql.SQLException {
        return delegate.getMoreResults(a0);
    }

    @Override
    public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
        return delegate.getParameterMetaData();
    }

    @Override
    public int getQueryTimeout() throws java.sql.SQLException {
        return delegate.getQueryTimeout();
    }

    @Override
    public java.sql.ResultSet getResultSet() throws java.sql.SQLException {
        return delegate.getResultSet();
    }

    @Override
    public int getResultSetConcurrency() throws java.sql.SQLException {
        return delegate.getResultSetConcurrency();
    }

    @Override
    public int getResultSetHoldability() throws java.sql.SQLException {
        return delegate.getResultSetHoldability();
    }

    @Override
    public int getResultSetType() throws java.sql.SQLException {
        return delegate.getResultSetType();
    }

    @Override
    public int getUpdateCount() throws java.sql.SQLException {
        return delegate.getUpdateCount();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return delegate.getWarnings();
    }

    @Override
    public boolean isCloseOnCompletion() throws java.sql.SQLException {
        return delegate.isCloseOnCompletion();
    }

    @Override
    public boolean isClosed() throws java.sql.SQLException {
        return delegate.isClosed();
    }

    @Override
    public boolean isPoolable() throws java.sql.SQLException {
        return delegate.isPoolable();
    }

    @Override
    public boolean isSimpleIdentifier(java.lang.String a0) throws java.sql.SQLException {
        return delegate.isSimpleIdentifier(a0);
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> a0) throws java.sql.SQLException {
        // Checks this wrapper first, so asking about PreparedStatementLogger or PreparedStatement
        // is answered true without consulting the wrapped statement.
        return a0.isInstance(this) || delegate.isWrapperFor(a0);
    }

    @Override
    public void setArray(int a0, java.sql.Array a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setArray(a0, a1);
    }

    @Override
    public void setAsciiStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        // A stream is recorded as the stream object itself, not its content, and the length
        // argument is not recorded; the log shows the stream's own text.
        bind(a0, a1);
        delegate.setAsciiStream(a0, a1, a2);
    }

    @Override
    public void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setAsciiStream(a0, a1, a2);
    }

    @Override
    public void setAsciiStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setAsciiStream(a0, a1);
    }

    @Override
    public void setBigDecimal(int a0, java.math.BigDecimal a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setBigDecimal(a0, a1);
    }

    @Override
    public void setBinaryStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setBinaryStream(a0, a1, a2);
    }

    @Override
    public void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setBinaryStream(a0, a1, a2);
    }

    @Override
    public void setBinaryStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setBinaryStream(a0, a1);
    }

    @Override
    public void setBlob(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setBlob(a0, a1, a2);
    }

    @Override
    public void setBlob(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setBlob(a0, a1);
    }

    @Override
    public void setBlob(int a0, java.sql.Blob a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setBlob(a0, a1);
    }

    @Override
    public void setBoolean(int a0, boolean a1) throws java.sql.SQLException {
        // The primitive is boxed when recorded, so setBoolean(1, true) stores Boolean.TRUE at
        // index 1; the other primitive setters record Byte, Double, Float, Integer, Long or Short
        // the same way.
        bind(a0, a1);
        delegate.setBoolean(a0, a1);
    }

    @Override
    public void setByte(int a0, byte a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setByte(a0, a1);
    }

    @Override
    public void setBytes(int a0, byte[] a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setBytes(a0, a1);
    }

    @Override
    public void setCharacterStream(int a0, java.io.Reader a1, int a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setCharacterStream(a0, a1, a2);
    }

    @Override
    public void setCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setCharacterStream(a0, a1, a2);
    }

    @Override
    public void setCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setCharacterStream(a0, a1);
    }

    @Override
    public void setClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setClob(a0, a1, a2);
    }

    @Override
    public void setClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setClob(a0, a1);
    }

    @Override
    public void setClob(int a0, java.sql.Clob a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setClob(a0, a1);
    }

    /**
     * Not a parameter, so nothing is recorded; the same holds for the other statement settings
     * below, such as escape processing, fetch direction, sizes, poolable and query timeout.
     */
    @Override
    public void setCursorName(java.lang.String a0) throws java.sql.SQLException {
        delegate.setCursorName(a0);
    }

    @Override
    public void setDate(int a0, java.sql.Date a1, java.util.Calendar a2) throws java.sql.SQLException {
        // The calendar is not recorded, only the date; two binds that differ only in calendar log
        // the same value.
        bind(a0, a1);
        delegate.setDate(a0, a1, a2);
    }

    @Override
    public void setDate(int a0, java.sql.Date a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setDate(a0, a1);
    }

    @Override
    public void setDouble(int a0, double a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setDouble(a0, a1);
    }

    @Override
    public void setEscapeProcessing(boolean a0) throws java.sql.SQLException {
        delegate.setEscapeProcessing(a0);
    }

    @Override
    public void setFetchDirection(int a0) throws java.sql.SQLException {
        delegate.setFetchDirection(a0);
    }

    @Override
    public void setFetchSize(int a0) throws java.sql.SQLException {
        delegate.setFetchSize(a0);
    }

    @Override
    public void setFloat(int a0, float a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setFloat(a0, a1);
    }

    @Override
    public void setInt(int a0, int a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setInt(a0, a1);
    }

    @Override
    public void setLargeMaxRows(long a0) throws java.sql.SQLException {
        delegate.setLargeMaxRows(a0);
    }

    @Override
    public void setLong(int a0, long a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setLong(a0, a1);
    }

    @Override
    public void setMaxFieldSize(int a0) throws java.sql.SQLException {
        delegate.setMaxFieldSize(a0);
    }

    @Override
    public void setMaxRows(int a0) throws java.sql.SQLException {
        delegate.setMaxRows(a0);
    }

    @Override
    public void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setNCharacterStream(a0, a1, a2);
    }

    @Override
    public void setNCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setNCharacterStream(a0, a1);
    }

    @Override
    public void setNClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setNClob(a0, a1, a2);
    }

    @Override
    public void setNClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setNClob(a0, a1);
    }

    @Override
    public void setNClob(int a0, java.sql.NClob a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setNClob(a0, a1);
    }

    @Override
    public void setNString(int a0, java.lang.String a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setNString(a0, a1);
    }

    @Override
    public void setNull(int a0, int a1, java.lang.String a2) throws java.sql.SQLException {
        // Records null at the index, so the list shows null in that position; the SQL type and
        // type name are not kept.
        bind(a0, null);
        delegate.setNull(a0, a1, a2);
    }

    @Override
    public void setNull(int a0, int a1) throws java.sql.SQLException {
        bind(a0, null);
        delegate.setNull(a0, a1);
    }

    @Override
    public void setObject(int a0, java.lang.Object a1, int a2, int a3) throws java.sql.SQLException {
        // Only the value is recorded; the target SQL type and scale go to the wrapped statement
        // alone, so the log shows the object as given, before any conversion the driver makes.
        bind(a0, a1);
        delegate.setObject(a0, a1, a2, a3);
    }

    @Override
    public void setObject(int a0, java.lang.Object a1, int a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setObject(a0, a1, a2);
    }

    @Override
    public void setObject(int a0, java.lang.Object a1, java.sql.SQLType a2, int a3) throws java.sql.SQLException {
        // The SQLType overloads record the value in the same way, dropping the type and the scale
        // or length.
        bind(a0, a1);
        delegate.setObject(a0, a1, a2, a3);
    }

    @Override
    public void setObject(int a0, java.lang.Object a1, java.sql.SQLType a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setObject(a0, a1, a2);
    }

    @Override
    public void setObject(int a0, java.lang.Object a1) throws java.sql.SQLException {
        // Any object bound here is kept by reference, so if it changes after binding, the log
        // shows its state at logging time.
        bind(a0, a1);
        delegate.setObject(a0, a1);
    }

    @Override
    public void setPoolable(boolean a0) throws java.sql.SQLException {
        delegate.setPoolable(a0);
    }

    @Override
    public void setQueryTimeout(int a0) throws java.sql.SQLException {
        delegate.setQueryTimeout(a0);
    }

    @Override
    public void setRef(int a0, java.sql.Ref a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setRef(a0, a1);
    }

    @Override
    public void setRowId(int a0, java.sql.RowId a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setRowId(a0, a1);
    }

    @Override
    public void setSQLXML(int a0, java.sql.SQLXML a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setSQLXML(a0, a1);
    }

    @Override
    public void setShort(int a0, short a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setShort(a0, a1);
    }

    @Override
    public void setString(int a0, java.lang.String a1) throws java.sql.SQLException {
        // A string is recorded as given, so the log shows it without quoting or escaping.
        bind(a0, a1);
        delegate.setString(a0, a1);
    }

    @Override
    public void setTime(int a0, java.sql.Time a1, java.util.Calendar a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setTime(a0, a1, a2);
    }

    @Override
    public void setTime(int a0, java.sql.Time a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setTime(a0, a1);
    }

    @Override
    public void setTimestamp(int a0, java.sql.Timestamp a1, java.util.Calendar a2) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setTimestamp(a0, a1, a2);
    }

    @Override
    public void setTimestamp(int a0, java.sql.Timestamp a1) throws java.sql.SQLException {
        // Only the timestamp value is recorded, whichever overload is used.
        bind(a0, a1);
        delegate.setTimestamp(a0, a1);
    }

    @Override
    public void setURL(int a0, java.net.URL a1) throws java.sql.SQLException {
        bind(a0, a1);
        delegate.setURL(a0, a1);
    }

    @Override
    public void setUnicodeStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        // Recorded like the other stream setters: the stream object itself, without its length.
        bind(a0, a1);
        delegate.setUnicodeStream(a0, a1, a2);
    }

    @Override
    public <T> T unwrap(java.lang.Class<T> a0) throws java.sql.SQLException {
        // Returns this wrapper when it matches the requested type, so
        // unwrap(PreparedStatement.class) gives the logger, not the driver's statement; to reach
        // the wrapped statement ask for a type only it implements, or use getDelegate.
        return a0.isInstance(this) ? a0.cast(this) : delegate.unwrap(a0);
    }
}
