/*
 * Wraps a JDBC result set so that values read from the current row are also written at info level
 * to a log4j logger. Cursor movement, metadata, warnings and all update calls go to the wrapped
 * set without logging. Each getter that takes a column first calls the wrapped set, then logs the
 * column key exactly as passed (index or label) with the returned value, and then returns that
 * same value. Callers therefore see exactly what the driver gave. The wrapper keeps no row state
 * of its own and relies on the wrapped set for position, closing and null tracking.
 */
package wt.pds;

import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * A result set that passes every call to the result set it wraps and logs each column value read
 * (column, value) to the given logger.
 */
public class ResultSetLogger implements ResultSet {

    /**
     * Does all the work: every method reads or moves it, and because the field is final the
     * wrapper never switches to another result set after construction.
     */
    private final ResultSet delegate;
    /**
     * Receives one info line per logged read and is asked to format a message only when info is
     * enabled.
     */
    private final Logger logger;

    /**
     * Both arguments must be non-null, because every method dereferences the delegate and every
     * logged read dereferences the logger.
     */
    public ResultSetLogger(ResultSet delegate, Logger logger) {
        this.delegate = delegate;
        this.logger = logger;
    }

    /**
     * Gives the wrapped result set, whose reads are not logged; use it when the driver's own
     * object is needed, since unwrap(ResultSet.class) returns this wrapper instead.
     */
    public ResultSet getDelegate() {
        return delegate;
    }

    /**
     * Builds the message as "column " + column + "=" + value, so reading column 3 that returns 42
     * logs "column 3=42", and reading label NAME that returns null logs "column NAME=null".
     * Primitive results arrive boxed because the parameter is Object.
     */
    private void log(Object column, Object value) {
        // The check keeps the string concatenation, and the toString call on the value that it
        // triggers, out of the read path when info is off; primitives are still boxed at the call
        // site.
        if (logger.isInfoEnabled()) {
            logger.info("column " + column + "=" + value);
        }
    }

    /**
     * Cursor positioning is passed through without logging, so successive log lines carry no row
     * number or row marker.
     */
    @Override
    public boolean absolute(int a0) throws java.sql.SQLException {
        return delegate.absolute(a0);
    }

    @Override
    public void afterLast() throws java.sql.SQLException {
        delegate.afterLast();
    }

    @Override
    public void beforeFirst() throws java.sql.SQLException {
        delegate.beforeFirst();
    }

    @Override
    public void cancelRowUpdates() throws java.sql.SQLException {
        delegate.cancelRowUpdates();
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {
        delegate.clearWarnings();
    }

    /**
     * Closes only the wrapped set; the logger holds nothing to release here and stays usable by
     * whoever supplied it.
     */
    @Override
    public void close() throws java.sql.SQLException {
        delegate.close();
    }

    @Override
    public void deleteRow() throws java.sql.SQLException {
        delegate.deleteRow();
    }

    /**
     * Looking up a column index reads no value, so nothing is logged.
     */
    @Override
    public int findColumn(java.lang.String a0) throws java.sql.SQLException {
        return delegate.findColumn(a0);
    }

    @Override
    public boolean first() throws java.sql.SQLException {
        return delegate.first();
    }

    /**
     * Every column getter below follows this pattern: read from the delegate, log the key as
     * passed together with the result, then return that result. If the delegate throws, the
     * exception leaves the method before the log call, so a failed read produces no log line.
     */
    @Override
    public java.sql.Array getArray(java.lang.String a0) throws java.sql.SQLException {
        java.sql.Array value = delegate.getArray(a0);
        log(a0, value);
        return value;
    }

    /**
     * The index overload logs the integer, so the same column shows as a label in one line and as
     * a number in another, depending on which overload the caller used.
     */
    @Override
    public java.sql.Array getArray(int a0) throws java.sql.SQLException {
        java.sql.Array value = delegate.getArray(a0);
        log(a0, value);
        return value;
    }

    /**
     * The stream object itself is logged, not its content; nothing is read from it here, so the
     * caller still receives every byte from the start.
     */
    @Override
    public java.io.InputStream getAsciiStream(java.lang.String a0) throws java.sql.SQLException {
        java.io.InputStream value = delegate.getAsciiStream(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.io.InputStream getAsciiStream(int a0) throws java.sql.SQLException {
        java.io.InputStream value = delegate.getAsciiStream(a0);
        log(a0, value);
        return value;
    }

    /**
     * The scale argument is forwarded but not logged; only the column key and the resulting
     * BigDecimal appear in the line.
     */
    @Override
    public java.math.BigDecimal getBigDecimal(java.lang.String a0, int a1) throws java.sql.SQLException {
        java.math.BigDecimal value = delegate.getBigDecimal(a0, a1);
        log(a0, value);
        return value;
    }

    @Override
    public java.math.BigDecimal getBigDecimal(java.lang.String a0) throws java.sql.SQLException {
        java.math.BigDecimal value = delegate.getBigDecimal(a0);
        log(a0, value);
        return value;
    }

    /**
     * Same as the label form with scale: the scale reaches the delegate only, so two reads of
     * column 4 with different scales are told apart only by their logged values.
     */
    @Override
    public java.math.BigDecimal getBigDecimal(int a0, int a1) throws java.sql.SQLException {
        java.math.BigDecimal value = delegate.getBigDecimal(a0, a1);
        log(a0, value);
        return value;
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int a0) throws java.sql.SQLException {
        java.math.BigDecimal value = delegate.getBigDecimal(a0);
        log(a0, value);
        return value;
    }

    /**
     * As with the ASCII stream, logging uses the stream's toString and leaves its position
     * untouched for the caller.
     */
    @Override
    public java.io.InputStream getBinaryStream(java.lang.String a0) throws java.sql.SQLException {
        java.io.InputStream value = delegate.getBinaryStream(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.io.InputStream getBinaryStream(int a0) throws java.sql.SQLException {
        java.io.InputStream value = delegate.getBinaryStream(a0);
        log(a0, value);
        return value;
    }

    /**
     * A Blob is logged by its toString, which the driver defines; its bytes are not fetched for
     * the log.
     */
    @Override
    public java.sql.Blob getBlob(java.lang.String a0) throws java.sql.SQLException {
        java.sql.Blob value = delegate.getBlob(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.Blob getBlob(int a0) throws java.sql.SQLException {
        java.sql.Blob value = delegate.getBlob(a0);
        log(a0, value);
        return value;
    }

    /**
     * For SQL NULL, JDBC getBoolean returns false and that false is logged; wasNull is not
     * consulted, so a logged false may stand for NULL.
     */
    @Override
    public boolean getBoolean(java.lang.String a0) throws java.sql.SQLException {
        boolean value = delegate.getBoolean(a0);
        log(a0, value);
        return value;
    }

    @Override
    public boolean getBoolean(int a0) throws java.sql.SQLException {
        boolean value = delegate.getBoolean(a0);
        log(a0, value);
        return value;
    }

    /**
     * A NULL byte column reads and logs as 0, exactly as the driver returns it.
     */
    @Override
    public byte getByte(java.lang.String a0) throws java.sql.SQLException {
        byte value = delegate.getByte(a0);
        log(a0, value);
        return value;
    }

    @Override
    public byte getByte(int a0) throws java.sql.SQLException {
        byte value = delegate.getByte(a0);
        log(a0, value);
        return value;
    }

    /**
     * String concatenation of a byte array prints its type and identity hash rather than its
     * bytes, so the log line does not show the content; the array returned is the one the delegate
     * gave.
     */
    @Override
    public byte[] getBytes(java.lang.String a0) throws java.sql.SQLException {
        byte[] value = delegate.getBytes(a0);
        log(a0, value);
        return value;
    }

    @Override
    public byte[] getBytes(int a0) throws java.sql.SQLException {
        byte[] value = delegate.getBytes(a0);
        log(a0, value);
        return value;
    }

    /**
     * The Reader is logged by reference and not consumed, so the caller reads the full text
     * afterwards.
     */
    @Override
    public java.io.Reader getCharacterStream(java.lang.String a0) throws java.sql.SQLException {
        java.io.Reader value = delegate.getCharacterStream(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.io.Reader getCharacterStream(int a0) throws java.sql.SQLException {
        java.io.Reader value = delegate.getCharacterStream(a0);
        log(a0, value);
        return value;
    }

    /**
     * A Clob is logged through the driver's toString; its characters are not fetched.
     */
    @Override
    public java.sql.Clob getClob(java.lang.String a0) throws java.sql.SQLException {
        java.sql.Clob value = delegate.getClob(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.Clob getClob(int a0) throws java.sql.SQLException {
        java.sql.Clob value = delegate.getClob(a0);
        log(a0, value);
        return value;
    }

    /**
     * Properties of the result set itself, such as concurrency, cursor name, fetch settings and
     * holdability, are returned without logging.
     */
    @Override
    public int getConcurrency() throws java.sql.SQLException {
        return delegate.getConcurrency();
    }

    @Override
    public java.lang.String getCursorName() throws java.sql.SQLException {
        return delegate.getCursorName();
    }

    /**
     * The Calendar only affects how the delegate builds the date and is not logged; the logged
     * text is java.sql.Date's own toString form.
     */
    @Override
    public java.sql.Date getDate(java.lang.String a0, java.util.Calendar a1) throws java.sql.SQLException {
        java.sql.Date value = delegate.getDate(a0, a1);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.Date getDate(java.lang.String a0) throws java.sql.SQLException {
        java.sql.Date value = delegate.getDate(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.Date getDate(int a0, java.util.Calendar a1) throws java.sql.SQLException {
        java.sql.Date value = delegate.getDate(a0, a1);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.Date getDate(int a0) throws java.sql.SQLException {
        java.sql.Date value = delegate.getDate(a0);
        log(a0, value);
        return value;
    }

    /**
     * Under JDBC a NULL double column reads as 0.0, and 0.0 is what gets logged.
     */
    @Override
    public double getDouble(java.lang.String a0) throws java.sql.SQLException {
        double value = delegate.getDouble(a0);
        log(a0, value);
        return value;
    }

    /**
     * Same as the label form: the index and the double, boxed to Double for the message.
     */
    @Override
    public double getDouble(int a0) throws java.sql.SQLException {
        double value = delegate.getDouble(a0);
        log(a0, value);
        return value;
    }

    @Override
    public int getFetchDirection() throws java.sql.SQLException {
        return delegate.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws java.sql.SQLException {
        return delegate.getFetchSize();
    }

    /**
     * Float reads follow the double rules, with NULL logged as 0.0.
     */
    @Override
    public float getFloat(java.lang.String a0) throws java.sql.SQLException {
        float value = delegate.getFloat(a0);
        log(a0, value);
        return value;
    }

    @Override
    public float getFloat(int a0) throws java.sql.SQLException {
        float value = delegate.getFloat(a0);
        log(a0, value);
        return value;
    }

    @Override
    public int getHoldability() throws java.sql.SQLException {
        return delegate.getHoldability();
    }

    /**
     * NULL yields 0 from the delegate and is logged as 0; to tell NULL from zero a caller must
     * call wasNull after this read, and that call is not logged.
     */
    @Override
    public int getInt(java.lang.String a0) throws java.sql.SQLException {
        int value = delegate.getInt(a0);
        log(a0, value);
        return value;
    }

    @Override
    public int getInt(int a0) throws java.sql.SQLException {
        int value = delegate.getInt(a0);
        log(a0, value);
        return value;
    }

    /**
     * For example, getLong(2) on a value of 42 logs "column 2=42" and returns 42 unchanged.
     */
    @Override
    public long getLong(java.lang.String a0) throws java.sql.SQLException {
        long value = delegate.getLong(a0);
        log(a0, value);
        return value;
    }

    @Override
    public long getLong(int a0) throws java.sql.SQLException {
        long value = delegate.getLong(a0);
        log(a0, value);
        return value;
    }

    /**
     * Metadata is passed straight through, and it can map the column numbers in index-based log
     * lines back to names.
     */
    @Override
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return delegate.getMetaData();
    }

    /**
     * The national character variants log exactly as the plain ones do: the Reader object, not its
     * text.
     */
    @Override
    public java.io.Reader getNCharacterStream(java.lang.String a0) throws java.sql.SQLException {
        java.io.Reader value = delegate.getNCharacterStream(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.io.Reader getNCharacterStream(int a0) throws java.sql.SQLException {
        java.io.Reader value = delegate.getNCharacterStream(a0);
        log(a0, value);
        return value;
    }

    /**
     * An NClob is logged by reference through its toString, without reading it.
     */
    @Override
    public java.sql.NClob getNClob(java.lang.String a0) throws java.sql.SQLException {
        java.sql.NClob value = delegate.getNClob(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.NClob getNClob(int a0) throws java.sql.SQLException {
        java.sql.NClob value = delegate.getNClob(a0);
        log(a0, value);
        return value;
    }

    /**
     * NString values are logged as the string itself, so any text column read this way appears in
     * full in the log.
     */
    @Override
    public java.lang.String getNString(java.lang.String a0) throws java.sql.SQLException {
        java.lang.String value = delegate.getNString(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.lang.String getNString(int a0) throws java.sql.SQLException {
        java.lang.String value = delegate.getNString(a0);
        log(a0, value);
        return value;
    }

    /**
     * Logs whatever object the delegate converted the column to; the requested class is passed on
     * but not logged.
     */
    @Override
    public <T> T getObject(java.lang.String a0, java.lang.Class<T> a1) throws java.sql.SQLException {
        T value = delegate.getObject(a0, a1);
        log(a0, value);
        return value;
    }

    /**
     * The type map is forwarded to the delegate and left out of the log line.
     */
    @Override
    public java.lang.Object getObject(java.lang.String a0, java.util.Map<java.lang.String, java.lang.Class<?>> a1) throws java.sql.SQLException {
        java.lang.Object value = delegate.getObject(a0, a1);
        log(a0, value);
        return value;
    }

    @Override
    public java.lang.Object getObject(java.lang.String a0) throws java.sql.SQLException {
        java.lang.Object value = delegate.getObject(a0);
        log(a0, value);
        return value;
    }

    /**
     * Index form of the typed read: the log shows the index and the converted object.
     */
    @Override
    public <T> T getObject(int a0, java.lang.Class<T> a1) throws java.sql.SQLException {
        T value = delegate.getObject(a0, a1);
        log(a0, value);
        return value;
    }

    @Override
    public java.lang.Object getObject(int a0, java.util.Map<java.lang.String, java.lang.Class<?>> a1) throws java.sql.SQLException {
        java.lang.Object value = delegate.getObject(a0, a1);
        log(a0, value);
        return value;
    }

    /**
     * Logs the driver's default Java object for the column, whose text form depends on that
     * object's class.
     */
    @Override
    public java.lang.Object getObject(int a0) throws java.sql.SQLException {
        java.lang.Object value = delegate.getObject(a0);
        log(a0, value);
        return value;
    }

    /**
     * A Ref is logged through its toString, which the driver supplies.
     */
    @Override
    public java.sql.Ref getRef(java.lang.String a0) throws java.sql.SQLException {
        java.sql.Ref value = delegate.getRef(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.Ref getRef(int a0) throws java.sql.SQLException {
        java.sql.Ref value = delegate.getRef(a0);
        log(a0, value);
        return value;
    }

    /**
     * Position queries such as getRow are not logged.
     */
    @Override
    public int getRow() throws java.sql.SQLException {
        return delegate.getRow();
    }

    /**
     * A RowId is logged through its toString; the returned RowId is the delegate's own.
     */
    @Override
    public java.sql.RowId getRowId(java.lang.String a0) throws java.sql.SQLException {
        java.sql.RowId value = delegate.getRowId(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.RowId getRowId(int a0) throws java.sql.SQLException {
        java.sql.RowId value = delegate.getRowId(a0);
        log(a0, value);
        return value;
    }

    /**
     * An SQLXML value is logged by reference only, without reading its content, which stays unread
     * for the caller.
     */
    @Override
    public java.sql.SQLXML getSQLXML(java.lang.String a0) throws java.sql.SQLException {
        java.sql.SQLXML value = delegate.getSQLXML(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.SQLXML getSQLXML(int a0) throws java.sql.SQLException {
        java.sql.SQLXML value = delegate.getSQLXML(a0);
        log(a0, value);
        return value;
    }

    /**
     * A NULL short column reads and logs as 0, like the other numeric primitives.
     */
    @Override
    public short getShort(java.lang.String a0) throws java.sql.SQLException {
        short value = delegate.getShort(a0);
        log(a0, value);
        return value;
    }

    @Override
    public short getShort(int a0) throws java.sql.SQLException {
        short value = delegate.getShort(a0);
        log(a0, value);
        return value;
    }

    /**
     * Returns the delegate's own statement, not a wrapped one, so any result set obtained through
     * it is not wrapped by this class.
     */
    @Override
    public java.sql.Statement getStatement() throws java.sql.SQLException {
        return delegate.getStatement();
    }

    /**
     * A NULL column returns null and logs "=null", so unlike the primitive getters the log shows
     * NULL directly.
     */
    @Override
    public java.lang.String getString(java.lang.String a0) throws java.sql.SQLException {
        java.lang.String value = delegate.getString(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.lang.String getString(int a0) throws java.sql.SQLException {
        java.lang.String value = delegate.getString(a0);
        log(a0, value);
        return value;
    }

    /**
     * The Calendar is passed to the delegate only; the logged text is java.sql.Time's toString of
     * the returned value.
     */
    @Override
    public java.sql.Time getTime(java.lang.String a0, java.util.Calendar a1) throws java.sql.SQLException {
        java.sql.Time value = delegate.getTime(a0, a1);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.Time getTime(java.lang.String a0) throws java.sql.SQLException {
        java.sql.Time value = delegate.getTime(a0);
        log(a0, value);
        return value;
    }

    /**
     * The index form with a Calendar logs the integer key and the resulting Time, with the
     * Calendar left out.
     */
    @Override
    public java.sql.Time getTime(int a0, java.util.Calendar a1) throws java.sql.SQLException {
        java.sql.Time value = delegate.getTime(a0, a1);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.Time getTime(int a0) throws java.sql.SQLException {
        java.sql.Time value = delegate.getTime(a0);
        log(a0, value);
        return value;
    }

    /**
     * Timestamp reads with a Calendar log only the column key and the resulting Timestamp's
     * toString.
     */
    @Override
    public java.sql.Timestamp getTimestamp(java.lang.String a0, java.util.Calendar a1) throws java.sql.SQLException {
        java.sql.Timestamp value = delegate.getTimestamp(a0, a1);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.Timestamp getTimestamp(java.lang.String a0) throws java.sql.SQLException {
        java.sql.Timestamp value = delegate.getTimestamp(a0);
        log(a0, value);
        return value;
    }

    /**
     * Same for the index form: the Calendar affects the value but is not recorded.
     */
    @Override
    public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws java.sql.SQLException {
        java.sql.Timestamp value = delegate.getTimestamp(a0, a1);
        log(a0, value);
        return value;
    }

    @Override
    public java.sql.Timestamp getTimestamp(int a0) throws java.sql.SQLException {
        java.sql.Timestamp value = delegate.getTimestamp(a0);
        log(a0, value);
        return value;
    }

    @Override
    public int getType() throws java.sql.SQLException {
        return delegate.getType();
    }

    /**
     * A URL is logged through its toString, that is, the full URL text.
     */
    @Override
    public java.net.URL getURL(java.lang.String a0) throws java.sql.SQLException {
        java.net.URL value = delegate.getURL(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.net.URL getURL(int a0) throws java.sql.SQLException {
        java.net.URL value = delegate.getURL(a0);
        log(a0, value);
        return value;
    }

    /**
     * getUnicodeStream is deprecated in JDBC; the wrapper still forwards and logs it like the
     * other stream getters.
     */
    @Override
    public java.io.InputStream getUnicodeStream(java.lang.String a0) throws java.sql.SQLException {
        java.io.InputStream value = delegate.getUnicodeStream(a0);
        log(a0, value);
        return value;
    }

    @Override
    public java.io.InputStream getUnicodeStream(int a0) throws java.sql.SQLException {
        java.io.InputStream value = delegate.getUnicodeStream(a0);
        log(a0, value);
        return value;
    }

    /**
     * Warnings come from the delegate, and clearWarnings above clears the same chain.
     */
    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return delegate.getWarnings();
    }

    /**
     * Row changes pass through without logging: inserts, deletes, refreshes and row updates leave
     * no trace in the log.
     */
    @Override
    public void insertRow() throws java.sql.SQLException {
        delegate.insertRow();
    }

    @Override
    public boolean isAfterLast() throws java.sql.SQLException {
        return delegate.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() throws java.sql.SQLException {
        return delegate.isBeforeFirst();
    }

    @Override
    public boolean isClosed() throws java.sql.SQLException {
        return delegate.isClosed();
    }

    @Override
    public boolean isFirst() throws java.sql.SQLException {
        return delegate.isFirst();
    }

    @Override
    public boolean isLast() throws java.sql.SQLException {
        return delegate.isLast();
    }

    /**
     * Answers true for any type this wrapper is an instance of, such as ResultSet, before asking
     * the delegate, which matches how unwrap below chooses.
     */
    @Override
    public boolean isWrapperFor(java.lang.Class<?> a0) throws java.sql.SQLException {
        return a0.isInstance(this) || delegate.isWrapperFor(a0);
    }

    @Override
    public boolean last() throws java.sql.SQLException {
        return delegate.last();
    }

    @Override
    public void moveToCurrentRow() throws java.sql.SQLException {
        delegate.moveToCurrentRow();
    }

    @Override
    public void moveToInsertRow() throws java.sql.SQLException {
        delegate.moveToInsertRow();
    }

    /**
     * Moving to the next row is not logged, so with info on, one row's lines are simply followed
     * by the next row's.
     */
    @Override
    public boolean next() throws java.sql.SQLException {
        return delegate.next();
    }

    @Override
    public boolean previous() throws java.sql.SQLException {
        return delegate.previous();
    }

    @Override
    public void refreshRow() throws java.sql.SQLException {
        delegate.refreshRow();
    }

    @Override
    public boolean relative(int a0) throws java.sql.SQLException {
        return delegate.relative(a0);
    }

    @Override
    public boolean rowDeleted() throws java.sql.SQLException {
        return delegate.rowDeleted();
    }

    @Override
    public boolean rowInserted() throws java.sql.SQLException {
        return delegate.rowInserted();
    }

    @Override
    public boolean rowUpdated() throws java.sql.SQLException {
        return delegate.rowUpdated();
    }

    /**
     * Fetch direction and fetch size go to the delegate, so the driver fetches the same way with
     * or without the wrapper.
     */
    @Override
    public void setFetchDirection(int a0) throws java.sql.SQLException {
        delegate.setFetchDirection(a0);
    }

    @Override
    public void setFetchSize(int a0) throws java.sql.SQLException {
        delegate.setFetchSize(a0);
    }

    /**
     * For any class this wrapper is an instance of, the wrapper itself is returned, so
     * unwrap(ResultSet.class) gives this logging wrapper; only other classes reach the delegate's
     * unwrap.
     */
    @Override
    public <T> T unwrap(java.lang.Class<T> a0) throws java.sql.SQLException {
        return a0.isInstance(this) ? a0.cast(this) : delegate.unwrap(a0);
    }

    /**
     * Every update method from here to the end forwards its arguments unchanged and logs nothing,
     * so written values never appear in the log.
     */
    @Override
    public void updateArray(java.lang.String a0, java.sql.Array a1) throws java.sql.SQLException {
        delegate.updateArray(a0, a1);
    }

    @Override
    public void updateArray(int a0, java.sql.Array a1) throws java.sql.SQLException {
        delegate.updateArray(a0, a1);
    }

    /**
     * Each int or long length variant goes to the matching delegate overload, so the driver
     * handles each length type its own way.
     */
    @Override
    public void updateAsciiStream(java.lang.String a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        delegate.updateAsciiStream(a0, a1, a2);
    }

    @Override
    public void updateAsciiStream(java.lang.String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        delegate.updateAsciiStream(a0, a1, a2);
    }

    @Override
    public void updateAsciiStream(java.lang.String a0, java.io.InputStream a1) throws java.sql.SQLException {
        delegate.updateAsciiStream(a0, a1);
    }

    @Override
    public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        delegate.updateAsciiStream(a0, a1, a2);
    }

    @Override
    public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        delegate.updateAsciiStream(a0, a1, a2);
    }

    @Override
    public void updateAsciiStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        delegate.updateAsciiStream(a0, a1);
    }

    @Override
    public void updateBigDecimal(java.lang.String a0, java.math.BigDecimal a1) throws java.sql.SQLException {
        delegate.updateBigDecimal(a0, a1);
    }

    @Override
    public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws java.sql.SQLException {
        delegate.updateBigDecimal(a0, a1);
    }

    @Override
    public void updateBinaryStream(java.lang.String a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        delegate.updateBinaryStream(a0, a1, a2);
    }

    @Override
    public void updateBinaryStream(java.lang.String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        delegate.updateBinaryStream(a0, a1, a2);
    }

    @Override
    public void updateBinaryStream(java.lang.String a0, java.io.InputStream a1) throws java.sql.SQLException {
        delegate.updateBinaryStream(a0, a1);
    }

    @Override
    public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        delegate.updateBinaryStream(a0, a1, a2);
    }

    @Override
    public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        delegate.updateBinaryStream(a0, a1, a2);
    }

    @Override
    public void updateBinaryStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        delegate.updateBinaryStream(a0, a1);
    }

    @Override
    public void updateBlob(java.lang.String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        delegate.updateBlob(a0, a1, a2);
    }

    @Override
    public void updateBlob(java.lang.String a0, java.io.InputStream a1) throws java.sql.SQLException {
        delegate.updateBlob(a0, a1);
    }

    @Override
    public void updateBlob(java.lang.String a0, java.sql.Blob a1) throws java.sql.SQLException {
        delegate.updateBlob(a0, a1);
    }

    @Override
    public void updateBlob(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        delegate.updateBlob(a0, a1, a2);
    }

    @Override
    public void updateBlob(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        delegate.updateBlob(a0, a1);
    }

    @Override
    public void updateBlob(int a0, java.sql.Blob a1) throws java.sql.SQLException {
        delegate.updateBlob(a0, a1);
    }

    @Override
    public void updateBoolean(java.lang.String a0, boolean a1) throws java.sql.SQLException {
        delegate.updateBoolean(a0, a1);
    }

    @Override
    public void updateBoolean(int a0, boolean a1) throws java.sql.SQLException {
        delegate.updateBoolean(a0, a1);
    }

    @Override
    public void updateByte(java.lang.String a0, byte a1) throws java.sql.SQLException {
        delegate.updateByte(a0, a1);
    }

    @Override
    public void updateByte(int a0, byte a1) throws java.sql.SQLException {
        delegate.updateByte(a0, a1);
    }

    /**
     * The array reference is handed to the delegate as received, and nothing is logged.
     */
    @Override
    public void updateBytes(java.lang.String a0, byte[] a1) throws java.sql.SQLException {
        delegate.updateBytes(a0, a1);
    }

    @Override
    public void updateBytes(int a0, byte[] a1) throws java.sql.SQLException {
        delegate.updateBytes(a0, a1);
    }

    @Override
    public void updateCharacterStream(java.lang.String a0, java.io.Reader a1, int a2) throws java.sql.SQLException {
        delegate.updateCharacterStream(a0, a1, a2);
    }

    @Override
    public void updateCharacterStream(java.lang.String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.updateCharacterStream(a0, a1, a2);
    }

    @Override
    public void updateCharacterStream(java.lang.String a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.updateCharacterStream(a0, a1);
    }

    @Override
    public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws java.sql.SQLException {
        delegate.updateCharacterStream(a0, a1, a2);
    }

    @Override
    public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.updateCharacterStream(a0, a1, a2);
    }

    @Override
    public void updateCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.updateCharacterStream(a0, a1);
    }

    @Override
    public void updateClob(java.lang.String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.updateClob(a0, a1, a2);
    }

    @Override
    public void updateClob(java.lang.String a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.updateClob(a0, a1);
    }

    @Override
    public void updateClob(java.lang.String a0, java.sql.Clob a1) throws java.sql.SQLException {
        delegate.updateClob(a0, a1);
    }

    @Override
    public void updateClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.updateClob(a0, a1, a2);
    }

    @Override
    public void updateClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.updateClob(a0, a1);
    }

    @Override
    public void updateClob(int a0, java.sql.Clob a1) throws java.sql.SQLException {
        delegate.updateClob(a0, a1);
    }

    @Override
    public void updateDate(java.lang.String a0, java.sql.Date a1) throws java.sql.SQLException {
        delegate.updateDate(a0, a1);
    }

    @Override
    public void updateDate(int a0, java.sql.Date a1) throws java.sql.SQLException {
        delegate.updateDate(a0, a1);
    }

    @Override
    public void updateDouble(java.lang.String a0, double a1) throws java.sql.SQLException {
        delegate.updateDouble(a0, a1);
    }

    @Override
    public void updateDouble(int a0, double a1) throws java.sql.SQLException {
        delegate.updateDouble(a0, a1);
    }

    @Override
    public void updateFloat(java.lang.String a0, float a1) throws java.sql.SQLException {
        delegate.updateFloat(a0, a1);
    }

    @Override
    public void updateFloat(int a0, float a1) throws java.sql.SQLException {
        delegate.updateFloat(a0, a1);
    }

    @Override
    public void updateInt(java.lang.String a0, int a1) throws java.sql.SQLException {
        delegate.updateInt(a0, a1);
    }

    @Override
    public void updateInt(int a0, int a1) throws java.sql.SQLException {
        delegate.updateInt(a0, a1);
    }

    @Override
    public void updateLong(java.lang.String a0, long a1) throws java.sql.SQLException {
        delegate.updateLong(a0, a1);
    }

    @Override
    public void updateLong(int a0, long a1) throws java.sql.SQLException {
        delegate.updateLong(a0, a1);
    }

    @Override
    public void updateNCharacterStream(java.lang.String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.updateNCharacterStream(a0, a1, a2);
    }

    @Override
    public void updateNCharacterStream(java.lang.String a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.updateNCharacterStream(a0, a1);
    }

    @Override
    public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.updateNCharacterStream(a0, a1, a2);
    }

    @Override
    public void updateNCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.updateNCharacterStream(a0, a1);
    }

    @Override
    public void updateNClob(java.lang.String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.updateNClob(a0, a1, a2);
    }

    @Override
    public void updateNClob(java.lang.String a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.updateNClob(a0, a1);
    }

    @Override
    public void updateNClob(java.lang.String a0, java.sql.NClob a1) throws java.sql.SQLException {
        delegate.updateNClob(a0, a1);
    }

    @Override
    public void updateNClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.updateNClob(a0, a1, a2);
    }

    @Override
    public void updateNClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.updateNClob(a0, a1);
    }

    @Override
    public void updateNClob(int a0, java.sql.NClob a1) throws java.sql.SQLException {
        delegate.updateNClob(a0, a1);
    }

    @Override
    public void updateNString(java.lang.String a0, java.lang.String a1) throws java.sql.SQLException {
        delegate.updateNString(a0, a1);
    }

    @Override
    public void updateNString(int a0, java.lang.String a1) throws java.sql.SQLException {
        delegate.updateNString(a0, a1);
    }

    /**
     * Setting a column to NULL is only forwarded and leaves no log line, although reads of the
     * same column are logged.
     */
    @Override
    public void updateNull(java.lang.String a0) throws java.sql.SQLException {
        delegate.updateNull(a0);
    }

    @Override
    public void updateNull(int a0) throws java.sql.SQLException {
        delegate.updateNull(a0);
    }

    /**
     * The int SQL type argument is forwarded as given, and the object and type are not logged.
     */
    @Override
    public void updateObject(java.lang.String a0, java.lang.Object a1, int a2) throws java.sql.SQLException {
        delegate.updateObject(a0, a1, a2);
    }

    @Override
    public void updateObject(java.lang.String a0, java.lang.Object a1, java.sql.SQLType a2, int a3) throws java.sql.SQLException {
        delegate.updateObject(a0, a1, a2, a3);
    }

    @Override
    public void updateObject(java.lang.String a0, java.lang.Object a1, java.sql.SQLType a2) throws java.sql.SQLException {
        delegate.updateObject(a0, a1, a2);
    }

    @Override
    public void updateObject(java.lang.String a0, java.lang.Object a1) throws java.sql.SQLException {
        delegate.updateObject(a0, a1);
    }

    @Override
    public void updateObject(int a0, java.lang.Object a1, int a2) throws java.sql.SQLException {
        delegate.updateObject(a0, a1, a2);
    }

    @Override
    public void updateObject(int a0, java.lang.Object a1, java.sql.SQLType a2, int a3) throws java.sql.SQLException {
        delegate.updateObject(a0, a1, a2, a3);
    }

    @Override
    public void updateObject(int a0, java.lang.Object a1, java.sql.SQLType a2) throws java.sql.SQLException {
        delegate.updateObject(a0, a1, a2);
    }

    @Override
    public void updateObject(int a0, java.lang.Object a1) throws java.sql.SQLException {
        delegate.updateObject(a0, a1);
    }

    @Override
    public void updateRef(java.lang.String a0, java.sql.Ref a1) throws java.sql.SQLException {
        delegate.updateRef(a0, a1);
    }

    @Override
    public void updateRef(int a0, java.sql.Ref a1) throws java.sql.SQLException {
        delegate.updateRef(a0, a1);
    }

    /**
     * Pushes the pending column updates through the delegate; none of them were logged along the
     * way.
     */
    @Override
    public void updateRow() throws java.sql.SQLException {
        delegate.updateRow();
    }

    @Override
    public void updateRowId(java.lang.String a0, java.sql.RowId a1) throws java.sql.SQLException {
        delegate.updateRowId(a0, a1);
    }

    @Override
    public void updateRowId(int a0, java.sql.RowId a1) throws java.sql.SQLException {
        delegate.updateRowId(a0, a1);
    }

    @Override
    public void updateSQLXML(java.lang.String a0, java.sql.SQLXML a1) throws java.sql.SQLException {
        delegate.updateSQLXML(a0, a1);
    }

    @Override
    public void updateSQLXML(int a0, java.sql.SQLXML a1) throws java.sql.SQLException {
        delegate.updateSQLXML(a0, a1);
    }

    @Override
    public void updateShort(java.lang.String a0, short a1) throws java.sql.SQLException {
        delegate.updateShort(a0, a1);
    }

    @Override
    public void updateShort(int a0, short a1) throws java.sql.SQLException {
        delegate.updateShort(a0, a1);
    }

    @Override
    public void updateString(java.lang.String a0, java.lang.String a1) throws java.sql.SQLException {
        delegate.updateString(a0, a1);
    }

    @Override
    public void updateString(int a0, java.lang.String a1) throws java.sql.SQLException {
        delegate.updateString(a0, a1);
    }

    @Override
    public void updateTime(java.lang.String a0, java.sql.Time a1) throws java.sql.SQLException {
        delegate.updateTime(a0, a1);
    }

    @Override
    public void updateTime(int a0, java.sql.Time a1) throws java.sql.SQLException {
        delegate.updateTime(a0, a1);
    }

    @Override
    public void updateTimestamp(java.lang.String a0, java.sql.Timestamp a1) throws java.sql.SQLException {
        delegate.updateTimestamp(a0, a1);
    }

    @Override
    public void updateTimestamp(int a0, java.sql.Timestamp a1) throws java.sql.SQLException {
        delegate.updateTimestamp(a0, a1);
    }

    /**
     * wasNull reports on the last column the delegate read. Each logged getter reads from the
     * delegate exactly once before logging, so calling this right after a wrapped getter gives the
     * same answer as on the bare result set.
     */
    @Override
    public boolean wasNull() throws java.sql.SQLException {
        return delegate.wasNull();
    }
}
