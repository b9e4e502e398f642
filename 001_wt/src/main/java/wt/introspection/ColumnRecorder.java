package wt.introspection;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Learns the columns of an object mappable class the way the datastore layer writes it: its
 * writeExternal(PersistentStoreIfc) is run on an empty instance, and each value it stores is noted
 * with its attribute path (the names joined by '.', as WTPreparedStatement names its parameters),
 * its Java type and its SQL type; an inline object is noted with its inline and its BLOB column
 * (the one its value goes to when it is longer than the inline limit). A nested object
 * (writeObject) is written through its own writeExternal under its name; one that may be absent
 * (not inline) first stores a flag under its name.
 */
final class ColumnRecorder implements PersistentStoreIfc {

    /** A value stored by writeExternal: its attribute path, Java type and SQL type. */
    static final class Column {
        /**
         * An attribute path, e.g. "a.b.c" for value c of nested object b inside object a.
         */
        final String path;
        final String javaType;
        final int sqlType;

        Column(String path, String javaType, int sqlType) {
            this.path = path;
            this.javaType = javaType;
            this.sqlType = sqlType;
        }
    }

    /**
     * This list is in the order writeExternal stored the values.
     */
    private final List<Column> columns = new ArrayList<Column>();
    private String container;

    private ColumnRecorder(String container) {
        this.container = container;
    }

    /**
     * @param type an object mappable class
     * @param prefix the attribute path the values are stored under, or null for a top object
     * @return the values its writeExternal stores, in order
     * @throws WTIntrospectionException if the class cannot be made or its writeExternal fails
     */
    static List<Column> record(Class<?> type, String prefix) throws WTIntrospectionException {
        ColumnRecorder recorder = new ColumnRecorder(prefix);
        try {
            // No instance is passed, so one is made of exactly this class.
            recorder.write(type, null);
        } catch (SQLException | DatastoreException | RuntimeException | LinkageError e) {
            throw new WTIntrospectionException(e, introspectionResource.class.getName(),
                    introspectionResource.COLUMNS_NOT_LEARNED, new Object[] { type.getName() });
        }
        return recorder.columns;
    }

    /**
     * @return an empty instance of the class, made by its no-argument constructor; if that fails
     *         (the constructor needs what is not there yet), one whose constructors have not run,
     *         its fields at their defaults, as deserialization makes them
     */
    static Object newInstance(Class<?> type) throws WTIntrospectionException {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            // This also lets a private or package-private no-argument constructor be used.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            try {
                // the factory of the JDK that serialization makes its instances with (jdk.unsupported)
                Class<?> factoryClass = Class.forName("sun.reflect.ReflectionFactory");
                Object factory = factoryClass.getMethod("getReflectionFactory").invoke(null);
                Constructor<?> bare = (Constructor<?>) factoryClass
                        .getMethod("newConstructorForSerialization", Class.class, Constructor.class)
                        .invoke(factory, type, Object.class.getDeclaredConstructor());
                return bare.newInstance();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e2) {
                // The error reports the constructor's failure, not that of the fallback.
                throw new WTIntrospectionException(e, introspectionResource.class.getName(),
                        introspectionResource.COLUMNS_NOT_LEARNED, new Object[] { type.getName() });
            }
        }
    }

    private void write(Class<?> type, ObjectMappable value) throws SQLException, DatastoreException {
        ObjectMappable object = value;
        if (object == null) {
            try {
                object = (ObjectMappable) newInstance(type);
            } catch (WTIntrospectionException e) {
                // Wrapped so it can pass through writeExternal's declared exceptions. record then
                // reports it as COLUMNS_NOT_LEARNED.
                throw new DatastoreException(e);
            }
        }
        object.writeExternal(this);
    }

    private void add(String name, Class<?> javaType, int sqlType) {
        // With container "a" and name "b", the path is "a.b". A top object has a null container
        // and gets "b".
        columns.add(new Column(container == null ? name : container + "." + name, javaType.getName(), sqlType));
    }

    public String getContainer() {
        return container;
    }

    public void writeObject(String name, ObjectMappable x, Class type, boolean isInline)
            throws SQLException, DatastoreException {
        // The presence flag comes before the nested object's columns, under the object's own name.
        if (!isInline) {
            add(name, Boolean.class, Types.BIT);
        }
        String outer = container;
        // The paths of the nested object's values are prefixed with this name while it is written.
        container = container == null ? name : container + "." + name;
        try {
            // A given value is used only if its class is exactly the declared type. Otherwise an
            // empty instance of the type is written, so a subclass's extra values are not
            // recorded.
            write(type, x != null && x.getClass() == type ? x : null);
        } finally {
            // The restore runs in finally, so a failing nested write does not leave later values
            // under the nested prefix.
            container = outer;
        }
    }

    public void setAsciiStream(String name, InputStream x, int length) {
        add(name, String.class, Types.CLOB);
    }

    public void setBigDecimal(String name, BigDecimal x) {
        add(name, BigDecimal.class, Types.DECIMAL);
    }

    public void setBinaryStream(String name, InputStream x, int length) {
        add(name, InputStream.class, Types.BLOB);
    }

    public void setBoolean(String name, boolean x) {
        add(name, boolean.class, Types.BIT);
    }

    public void setBooleanObject(String name, Boolean x) {
        add(name, Boolean.class, Types.BIT);
    }

    public void setByte(String name, byte x) {
        // Bytes and shorts are noted with the INTEGER SQL type. Floats are noted as DOUBLE, and
        // Date and Time as TIMESTAMP.
        add(name, byte.class, Types.INTEGER);
    }

    public void setByteObject(String name, Byte x) {
        add(name, Byte.class, Types.INTEGER);
    }

    public void setBytes(String name, byte[] x) {
        add(name, byte[].class, Types.VARBINARY);
    }

    public void setChar(String name, char x) {
        add(name, char.class, Types.CHAR);
    }

    public void setCharObject(String name, Character x) {
        add(name, Character.class, Types.CHAR);
    }

    public void setDate(String name, Date x) {
        add(name, Date.class, Types.TIMESTAMP);
    }

    public void setDouble(String name, double x) {
        add(name, double.class, Types.DOUBLE);
    }

    public void setDoubleObject(String name, Double x) {
        add(name, Double.class, Types.DOUBLE);
    }

    public void setFloat(String name, float x) {
        add(name, float.class, Types.DOUBLE);
    }

    public void setFloatObject(String name, Float x) {
        add(name, Float.class, Types.DOUBLE);
    }

    public void setInlineObject(String name, String blobName, Serializable x) {
        // One call notes two columns: the inline one first, then the BLOB one.
        add(name, Serializable.class, Types.VARCHAR);
        // the column that takes the value when it is longer than the inline limit
        add(blobName, Serializable.class, Types.BLOB);
    }

    public void setInt(String name, int x) {
        add(name, int.class, Types.INTEGER);
    }

    public void setIntObject(String name, Integer x) {
        add(name, Integer.class, Types.INTEGER);
    }

    public void setLong(String name, long x) {
        add(name, long.class, Types.BIGINT);
    }

    public void setLongObject(String name, Long x) {
        add(name, Long.class, Types.BIGINT);
    }

    public void setNull(String name, int sqlType) {
        // A null is noted as Object, with the SQL type the caller gives.
        add(name, Object.class, sqlType);
    }

    public void setObject(String name, Object x) {
        add(name, Object.class, Types.BLOB);
    }

    public void setSmallObject(String name, Serializable x) {
        add(name, Serializable.class, Types.VARCHAR);
    }

    public void setShort(String name, short x) {
        add(name, short.class, Types.INTEGER);
    }

    public void setShortObject(String name, Short x) {
        add(name, Short.class, Types.INTEGER);
    }

    public void setSQLXML(String name, String x) {
        add(name, String.class, Types.CLOB);
    }

    public void setString(String name, String x) {
        add(name, String.class, Types.VARCHAR);
    }

    public void setStringLargeObject(String name, String x) {
        add(name, String.class, Types.CLOB);
    }

    public void setTime(String name, Time x) {
        add(name, Time.class, Types.TIMESTAMP);
    }

    public void setTimestamp(String name, Timestamp x) {
        add(name, Timestamp.class, Types.TIMESTAMP);
    }

    public void setUnicodeStream(String name, InputStream x, int length) {
        add(name, String.class, Types.CLOB);
    }

    public void setLobLocator(String name, LobLocator x) {
        add(name, LobLocator.class, Types.BLOB);
    }
}
