/*
 * Defines the read side used when an ObjectMappable rebuilds itself. It offers typed getters keyed
 * by attribute name, readObject for nested objects, and cursor-style next, close and wasNull. In
 * PersistenceCloner, values come back in the order they were stored, so readExternal must request
 * them in writing order.
 */
package wt.pds;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.pom.DatastoreException;

public interface PersistentRetrieveIfc {
    InputStream getAsciiStream(String attribute)
        throws SQLException;

    BigDecimal getBigDecimal(String attribute)
        throws SQLException;

    InputStream getBinaryStream(String attribute)
        throws SQLException;

    boolean getBoolean(String attribute)
        throws SQLException;

    Boolean getBooleanObject(String attribute)
        throws SQLException;

    byte getByte(String attribute)
        throws SQLException;

    Byte getByteObject(String attribute)
        throws SQLException;

    byte[] getBytes(String attribute)
        throws SQLException, DatastoreException;

    char getChar(String attribute)
        throws SQLException;

    Character getCharObject(String attribute)
        throws SQLException;

    Date getDate(String attribute)
        throws SQLException;

    double getDouble(String attribute)
        throws SQLException;

    Double getDoubleObject(String attribute)
        throws SQLException;

    float getFloat(String attribute)
        throws SQLException;

    Float getFloatObject(String attribute)
        throws SQLException;

    /**
     * PersistenceCloner doesn't use interfaceName; it returns a copy of the stored object.
     */
    Object getInlineObject(String attribute, String interfaceName)
        throws SQLException, DatastoreException;

    int getInt(String attribute)
        throws SQLException;

    Integer getIntObject(String attribute)
        throws SQLException;

    long getLong(String attribute)
        throws SQLException;

    Long getLongObject(String attribute)
        throws SQLException;

    Object getObject(String attribute)
        throws SQLException, DatastoreException;

    Object getSmallObject(String attribute)
        throws SQLException, DatastoreException;

    short getShort(String attribute)
        throws SQLException;

    Short getShortObject(String attribute)
        throws SQLException;

    String getSQLXML(String attribute)
        throws SQLException;

    String getString(String attribute)
        throws SQLException;

    String getStringLargeObject(String attribute)
        throws SQLException;

    Time getTime(String attribute)
        throws SQLException;

    Timestamp getTimestamp(String attribute)
        throws SQLException;

    InputStream getUnicodeStream(String attribute)
        throws SQLException;

    LobLocator getLobLocator(String attribute)
        throws SQLException, DatastoreException;

    /**
     * In PersistenceCloner, the result is a new objectClass instance read from the attributes that
     * follow. It is null where the writer stored a null marker.
     */
    ObjectMappable readObject(String attribute, ObjectMappable dst, Class objectClass, boolean createPseudoObject)
        throws SQLException, DatastoreException;

    String getContainer();

    /**
     * PersistenceCloner holds a single in-memory record, so its next and wasNull both return
     * false.
     */
    boolean next()
        throws SQLException;

    void close()
        throws SQLException;

    boolean wasNull()
        throws SQLException;
}
