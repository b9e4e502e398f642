package wt.pds;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.method.MethodContext;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;
import wt.util.WTProperties;

/**
* An extension of the PersistentStoreIfc interface that consolidates some
* common functionality. In particular, it provides a default implementation of
* the setInlineObject() method.
* Subclasses are expected to implement the more general methods defined in
* this interface, because there is no way that this class can provide default
* implementations of all of them. The subclass must implement the following
* methods in order to provide the desired JDBC functionality: indexOf(),
* isSkip(), setNull(), setString() (with an int index parameter) as well as
* such JDBC methods as setObject(), setInt().
* Instances of this class may not be instantiated directly.
*/

public abstract
class AbstractPersistentStore
    implements PersistentStoreIfc
{
    /**
      * The place-holder for an overflowed InlineBLOB field.
      */
    public static final String INLINE_BLOB_OVERFLOW = "<BLOB>";

    /**
      * The maximum size for storing a BLOB inline
      */
    public static final int MAX_SQL_STRING_SIZE;

    static {
        // This is the default limit in characters when the wt.db.maxSqlStringSize property is
        // absent. An encoded value longer than this overflows to the BLOB column.
        int size = 0x0fa0; // 4000
        try {
            WTProperties props = WTProperties.getLocalProperties();
            size = props.getProperty("wt.db.maxSqlStringSize", size);
        } catch(Throwable ex) {
            throw new ExceptionInInitializerError(ex);
        } finally {
            // The final field is assigned in finally so that it is definitely set on every path
            // the compiler checks; after an exception the class is still unusable because the
            // error is rethrown.
            MAX_SQL_STRING_SIZE = size;
        }
    }

/**
 * Used to include the (String) value into the persistent store. This is
 * similar to setBinaryStream except no marshalling is done.
 *
 * @param attrName  attribute to include marshalled byte array into
 * @param value     the value of field
 * @param length    the number of bytes to write
 * @exception SQLException if an SQLException occurs
 */
public abstract void setAsciiStream (String attrName, InputStream value, int length)
    throws SQLException;

/**
 * Used to include the (BigDecimal) value into the persistent store. This is
 * similar to setObject except no marshalling is done.
 *
 * @param attrName  attribute to include marshalled byte array into
 * @param value     the value of field
 * @exception SQLException if an SQLException occurs
 */
public abstract void setBigDecimal (String attrName, BigDecimal value)
    throws SQLException;

/**
 * Used to include a binary stream into the column specified. This is not a
 * de-marshalled stream.
 * @param attrName attribute to include marshalled byte array into
 * @param value      the value of field
 * @param length   the number of bytes to write
 */
public abstract void setBinaryStream (String attrName, InputStream value, int length)
    throws SQLException;

/**
 * @param attrName attribute to include boolean value into
 * @param value    the value of field
 */
public abstract void setBoolean(String attrName, boolean value)
    throws SQLException;

/**
 * @param attrName attribute to include boolean value into
 * @param value    the value of field
 */
public abstract void setBooleanObject(String attrName, Boolean value)
    throws SQLException;

/**
 * @param attrName attribute to include byte value into
 * @param value    the value of field
 */
public abstract void setByte (String attrName, byte value)
    throws SQLException;

/**
 * @param attrName attribute to include byte value into
 * @param value    the value of field
 */
public abstract void setByteObject (String attrName, Byte value)
    throws SQLException;

/**
 * @param attrName attribute to include byte array value into
 * @param value      the value of field
 */
public abstract void setBytes (String attrName, byte[] value)
    throws SQLException;

/**
 * Sets the character value of the datastore, i.e. inserts a character,
 * into the relation table without marshalling the object.
 * @param attrName column to insert value into
 * @param value     value of field
 */
public abstract void setChar(String attrName, char value)
    throws SQLException;

/**
 * Sets the character object value of the datastore, i.e. inserts a
 * character, into the relation table without marshalling the object.
 *
 * @param attrName column to insert value into
 * @param value     value of field
 */
public abstract void setCharObject(String attrName, Character value)
    throws SQLException;

/**
 * @param attrName attribute to include date value into
 * @param value    the value of field
 */
public abstract void setDate (String attrName, Date value)
    throws SQLException;

/**
 * Sets the double value of the datastore, i.e. inserts a double,
 * into the relation table without marshalling the object.
 *
 * @param attrName column to insert value into
 * @param value      value of field
 */
public abstract void setDouble(String attrName, double value)
    throws SQLException;

/**
 * Sets the double object value of the datastore, i.e. inserts a double,
 * into the relation table without marshalling the object.
 *
 * @param attrName column to insert value into
 * @param value      value of field
 */
public abstract void setDoubleObject(String attrName, Double value)
    throws SQLException;

/**
 * Sets the float value of the datastore, i.e. inserts a float,
 * into the relation table without marshalling the object.
 *
 * @param attrName column to insert value into
 * @param value     value of field
 */
public abstract void setFloat(String attrName, float value)
    throws SQLException;

/**
 * Sets the float object value of the datastore, i.e. inserts a float,
 * into the relation table without marshalling the object.
 *
 * @param attrName column to insert value into
 * @param value     value of field
 */
public abstract void setFloatObject(String attrName, Float value)
    throws SQLException;

/**
 * Used to include a value into this persistable row, if not-null then psuedo
 * treacle encode it
 *
 * @param inlineColumnName name of the inline column
 * @param blobColumnName   name of the BLOB column used on overflow
 * @param value      value of field
 * @exception DatastoreException if an DatastoreException occurs
 */
public void setInlineObject(String inlineColumnName, String blobColumnName, Serializable value)
    throws SQLException, DatastoreException
{
    // The index is looked up before the skip test because indexOf may record the column as used.
    // When skipping, the BLOB column is looked up too, so both columns stay in step, and nothing
    // is written.
    int i = indexOf(inlineColumnName);
    if (isSkip()){ indexOf(blobColumnName); return; }
    // An index of 0 means the inline column is not in this store, so nothing is written to either
    // column.
    if (i > 0){
        if (value == null){
            // A null value clears both columns, so no stale overflow BLOB is left behind.
            setNull(i, Types.VARCHAR);
            setObject(blobColumnName, null);
        } else {
            try {
                String text = PDSEncoder.encode(value);
                // For example, with the default limit of 4000, encoded text 4001 characters long
                // is stored as the place-holder plus the raw object in the BLOB column, while text
                // of exactly 4000 characters stays inline and the BLOB column is set to null. The
                // two columns are always written together, so the reader can trust the
                // place-holder.
                if (text.length() > MAX_SQL_STRING_SIZE) {
                    setString(i, INLINE_BLOB_OVERFLOW); // '<BLOB>'
                    setObject(blobColumnName, value);
                } else {
                    setString(i, text);
                    setObject(blobColumnName, null);
                }
            } catch( Exception e ) {
                throw new DatastoreException(e);
            }
        }
    }
}

/**
 * Used to include the (int) value into the persistent store.
 *
 * @param attrName attribute to include int value into
 * @param x      the value of field
 * @exception SQLException if an SQLException occurs
 */
public abstract void setInt(String attrName, int x)
    throws SQLException;

/**
 * Used to include the (Integer) value into the persistent store.
 *
 * @param attrName attribute to include int value into
 * @param x      the value of field
 * @exception SQLException if an SQLException occurs
 */
public abstract void setIntObject(String attrName, Integer x)
    throws SQLException;

/**
 * Used to include the (long) value into the persistent store.
 *
 * @param attrName attribute to include long value into
 * @param x      the value of field
 * @exception SQLException if an SQLException occurs
 */
public abstract void setLong(String attrName, long x)
    throws SQLException;

/**
 * Used to include the (Long) value into the persistent store.
 *
 * @param attrName attribute to include long value into
 * @param x      the value of field
 * @exception SQLException if an SQLException occurs
 */
public abstract void setLongObject(String attrName, Long x)
    throws SQLException;

/**
 * Defines the current value associated with this attribute to be null.
 *
 * @param attrName name of field to be included in domain object
 * @param jdbcType the JDBC type of the field
 * @exception SQLException if an SQLException occurs
 */
public abstract void setNull(String attrName, int jdbcType)
    throws SQLException;

/**
 * Used to include a value into this persistable row
 *
 * @param attrName     name of field to be included
 * @param value        value of field
 * @exception SQLException      if an SQLException occurs
 */
public abstract void setObject(String attrName, Object value)
    throws SQLException;

/**
 * Used to include a value into this persistable row
 *
 * @param attrName     name of field to be included
 * @param value        value of field
 * @exception SQLException      if an SQLException occurs
 */
public abstract void setSmallObject(String attrName, Serializable value)
    throws SQLException, DatastoreException;

/**
 * Used to include a short value into a persistable row
 *
 * @param attrName  attribute to include short value into
 * @param x       the value of field
 * @exception SQLException      if an SQLException occurs
 */
public abstract void setShort(String attrName, short x)
    throws SQLException;

/**
 * Used to include the (Short) value into the persistent store.
 *
 * @param attrName  attribute to include short value into
 * @param x       the value of field
 * @exception SQLException      if an SQLException occurs
 */
public abstract void setShortObject(String attrName, Short x)
    throws SQLException;

/**
 * Used to include a value into this persistable row
 *
 * @param attrName     name of field to be included
 * @param value        value of field
 * @exception SQLException      if an SQLException occurs
 */
public abstract void setString(String attrName, String value)
    throws SQLException;

/**
 * Used to include the (Time) value into the persistent store.
 *
 * @param attrName attribute to include time value into
 * @param x      the value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract void setTime(String attrName, Time x)
    throws SQLException;

/**
 * Used to include the (Timestamp) value into the persistent store.
 *
 * @param attrName attribute to include timestamp value into
 * @param x      the value of field
 *
 * @exception SQLException      if an SQLException occurs
 */
public abstract void setTimestamp(String attrName, Timestamp x)
    throws SQLException;

/**
 * Used to include a unicode stream into the column specified.
 *
 * @param attrName attribute to include marshalled byte array into
 * @param value      the value of field
 * @param length   the number of bytes to write
 */
public abstract void setUnicodeStream(String attrName, InputStream value, int length)
    throws SQLException;

/**
* Set a handle to an external object to be stored at the given column
* (which is a string instead of an index for purposes of compatibility
* with the property interface.)
*/
public abstract void setLobLocator(String attrName, LobLocator value)
    throws SQLException;

/**
 * Writes the attribute map contained in the given class to the container
 * associated with this object. The boolean flag indicates that only the
 * simple attributes of an object should be stored. The second level
 * attributes should not be made persistent. Please note: This method should
 * throw a datastore exception only for interactive (i.e., difficult to
 * recover from) behaviors.
 *
 * @param columnName the name of a column in the container
 *
 * @param object the object to be written
 *
 * @param clazz the class in which the given column is located
 *
 * @param write the flag of SIMPLE or BOTH writing to persistence store
 *
 * @exception SQLException if an SQLException occurs
 *
 * @exception DatastoreException if an DatastoreException occurs
 */
public abstract void writeObject(String columnName, ObjectMappable object, Class clazz, boolean write)
    throws SQLException, DatastoreException;

/**
 * Returns the container of the relation being read as a string.
 *
 * @return  the name of the container
 */
public abstract String getContainer();

/**
 * This method determines the index of the column name passed into it. If
 * the column exists in the Dbms, it returns its index, otherwise, returns
 * 0.
 *
 * @param attrType Attribute name of the column
 *
 * @return the int index of the column
 */
public abstract int indexOf(String attrType);

/**
 * Determines if the clause should be skipped.
 *
 * @return true if the attribute is not to be set
 */
public abstract boolean isSkip();

/**
 * Defines the current value associated with this index to be null.
 * @exception SQLException if an SQLException occurs
 */
public abstract void setNull(int index, int jdbcType)
    throws SQLException;

/**
 * Inserts the character value into the Dbms vendor specific format.
 * @param index      index of field
 * @param value      value of field
 * @exception SQLException if an SQLException occurs
 */
public abstract void setString(int index, String value)
    throws SQLException;

/**
 * Gets user connection from MethodContext
 */
public WTConnection getUserConnection()
    throws DatastoreException
{
    WTConnection result = null;

    try {
        MethodContext context = getUserContext();
        result = (WTConnection)context.getConnection();
    } catch( Exception ex ) {
        throw new DatastoreException(ex);
    }

    return result;
}

/**
 * The reverse of convertFromDatastoreXml in the retrieve class; XML text should pass through this
 * before it is stored, so that reads convert it back.
 */
protected String convertToDatastoreXml(String s)
{
    return ConversionHelper.convertXmlCommentDoctype(s);
}

private static MethodContext getUserContext()
{
    return MethodContext.getContext();
}
}
