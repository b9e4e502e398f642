/*
 * Binds the attribute values of a mapped object to a JDBC PreparedStatement by attribute name,
 * using a map from dotted attribute names to parameter positions; a name with no entry in that map
 * is not bound. Each named setter resolves its name through getFullAttrName, which, inside a
 * writeObject call, prefixes the current container and advances an offset into per-class arrays of
 * names, column counts and SQL types held in a static cache that all instances share. writeObject
 * passes this statement to a nested object's writeExternal. For an absent nested object, it walks
 * a template instance once in skip mode to learn which columns to bind as NULL. LOB columns get an
 * initial value at bind time, and postProcessLobs writes their contents later.
 */
package wt.pds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.LobLocator;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.TableInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.util.WTAttributeNameIfc;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * The fields below (container, offset, topObject, skip, idx) change on every named setter call, so
 * the calls for one object must run in sequence on one instance.
 */
public class WTPreparedStatement extends AbstractPersistentStore implements WTAttributeNameIfc {
    private static final Logger MAPPING_LOGGER = LogR.getLogger("wt.pom.mapping");
    private static final Logger JDBC_LOGGER = LogR.getLogger("wt.pom.jdbc");
    private static final String SEPARATOR = ".";
    private static final Object NULL_LOB = new Object();
    protected PreparedStatement stmt;
    /**
     * Maps a full attribute name to its Integer parameter index; findColumn turns a missing entry
     * into -1, which every setter treats as "do not bind".
     */
    protected Map attributeMap;
    /**
     * Created lazily by getLobMap and read by postProcessLobs with the same keys as the lobs map
     * passed to it.
     */
    protected Map lobMap = null;
    /**
     * Identifier of the top Persistable, taken when the outermost writeObject starts;
     * postProcessLobs uses it as the target row of every LOB it writes.
     */
    protected ObjectIdentifier lobOid = null;
    /**
     * Keyed by the Class given to the outermost writeObject; each value is Object[4]
     * {namesByOffset, sizesByOffset, sqlTypes, classInfo}, so the arrays filled by one write are
     * reused by every later write of that class from any instance.
     */
    private static Hashtable cache = new Hashtable();
    private ClassInfo classInfo = null;
    /**
     * Container name of the outermost writeObject; its length plus one is stripped from cached
     * full names to get column descriptor names.
     */
    private String topContainer = null;
    private String container = null;
    /**
     * Slot per offset holding the full attribute name first seen at that position.
     */
    private String[] namesByOffset = null;
    /**
     * At the slot where a nested object starts, the number of slots it spans; 0 means not yet
     * learned.
     */
    private int[] sizesByOffset = null;
    /**
     * SQL type per slot, used to bind NULLs for absent nested objects.
     */
    private int[] sqlTypes = null;
    /**
     * Next slot; getFullAttrName advances it only while a container is set, and the outermost
     * writeObject resets it to 0 when it ends.
     */
    private int offset = 0;
    /**
     * When true, setters still resolve their names (and so consume slots) but bind nothing.
     */
    protected boolean skip = false;
    protected ObjectMappable topObject = null;
    /**
     * Parameter index resolved by the most recent named setter, -1 when unmapped; exposed by
     * getBindParameterIndex.
     */
    protected int idx;
    /**
     * When set, date, time and timestamp values are bound with this reference calendar instead of
     * the driver default.
     */
    protected Calendar calendar = DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC ? SQLDatabasePds.getReferenceCalendar() : null;
    /**
     * Upper length for the encoded string in setSmallObject, read from wt.db.maxSqlStringSize with
     * 4000 as default.
     */
    static final int MAX_SQL_STRING_SIZE;
    private static final String RESOURCE = "wt.pds.pdsResource";

    static {
        int limit = 4000;

        try {
            limit = WTProperties.getLocalProperties().getProperty("wt.db.maxSqlStringSize", limit);
        } catch (Throwable e) {
            // A failure while reading the properties makes the class fail to initialise.
            throw new ExceptionInInitializerError(e);
        } finally {
            MAX_SQL_STRING_SIZE = limit;
        }

    }

    public WTPreparedStatement() {
    }

    public WTPreparedStatement(PreparedStatement stmt, Map attributeMap) {
        this();
        this.stmt = stmt;
        this.attributeMap = attributeMap;
    }

    public PreparedStatement getStatement() {
        return this.stmt;
    }

    public Map getAttributeMap() {
        return this.attributeMap;
    }

    /**
     * Bound values are only recorded while logging is enabled; otherwise null.
     */
    public List getBindParameters() {
        return this.stmt instanceof PreparedStatementLogger ? ((PreparedStatementLogger) this.stmt).getBindParameters() : null;
    }

    public void setStatement(PreparedStatement stmt) {
        // With logging on, only the wrapped delegate is replaced, so logging stays enabled across
        // statement changes.
        if (this.stmt instanceof PreparedStatementLogger) {
            ((PreparedStatementLogger) this.stmt).setDelegate(stmt);
        } else {
            this.stmt = stmt;
        }

    }

    public void setAttributeMap(Map attributeMap) {
        this.attributeMap = attributeMap;
    }

    public void setLoggingEnabled(boolean enabled) {
        // Wraps at most once; disabling removes the wrapper and restores its delegate.
        if (enabled) {
            if (!(this.stmt instanceof PreparedStatementLogger)) {
                this.stmt = new PreparedStatementLogger(this.stmt);
            }
        } else if (this.stmt instanceof PreparedStatementLogger) {
            this.stmt = ((PreparedStatementLogger) this.stmt).getDelegate();
        }

    }

    protected Map getLobMap() {
        if (this.lobMap == null) {
            this.lobMap = new HashMap();
        }

        return this.lobMap;
    }

    int getBindParameterIndex() {
        return this.idx;
    }

    ObjectIdentifier getLobOid() {
        return this.lobOid;
    }

    public void setAsciiStream(String name, InputStream x, int length) throws SQLException {
        // Every setter resolves its name before testing skip: in skip mode the call must still
        // consume its slot so that the sizing walk in writeObject counts it.
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                this.stmt.setAsciiStream(this.idx, x, length);
            }
        }
    }

    public void setBigDecimal(String name, BigDecimal x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                if (x == null) {
                    // Type 2 is java.sql.Types.NUMERIC.
                    this.setNull(this.idx, 2);
                } else {
                    this.stmt.setBigDecimal(this.idx, x);
                }
            }
        }
    }

    public void setBinaryStream(String name, InputStream x, int length) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                this.stmt.setBinaryStream(this.idx, x, length);
            }
        }
    }

    public void setBoolean(String name, boolean x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                this.stmt.setBoolean(this.idx, x);
            }
        }
    }

    public void setBooleanObject(String name, Boolean x) throws SQLException {
        if (x == null) {
            // A null Boolean is bound as NULL of type BIT (-7); non-null values unbox into
            // setBoolean, so the name is resolved exactly once either way.
            this.setNull(name, -7);
        } else {
            this.setBoolean(name, x);
        }

    }

    public void setByte(String name, byte x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                // With this property on, the byte is widened to a short before binding.
                if (DBProperties.PDS_HANDLE_BYTE_AS_SHORT) {
                    this.stmt.setShort(this.idx, (short) x);
                } else {
                    this.stmt.setByte(this.idx, x);
                }
            }
        }
    }

    public void setByteObject(String name, Byte x) throws SQLException {
        if (x == null) {
            // Null binds as TINYINT (-6).
            this.setNull(name, -6);
        } else {
            this.setByte(name, x);
        }

    }

    public void setBytes(String name, byte[] x) throws SQLException {
        this.idx = this.findColumn(this.getFullAttrName(name));
        if (!this.skip) {
            if (this.idx > 0) {
                // Both null and a zero-length array are stored as NULL of type LONGVARBINARY (-4).
                if (x != null && x.length != 0) {
                    this.stmt.setBytes(this.idx, x);
                } else {
                    this.stmt.setNull(this.idx, -4);
                }
            }
        }
    }

    public void setChar(String name, char x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                // A char is bound as a one-character string.
                String tmp = (new Character(x)).toString();
                this.stmt.setString(this.idx, tmp);
            }
        }
    }

    public void setCharObject(String name, Character x) throws SQLException {
        if (x == null) {
            // Null binds as CHAR (1).
            this.setNull(name, 1);
        } else {
            this.setChar(name, x);
        }

    }

    public void setDate(String name, Date x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                if (x == null) {
                    // Type 91 is DATE; the non-null branches pick the calendar overload only when
                    // a reference calendar was configured.
                    this.setNull(this.idx, 91);
                } else if (this.calendar == null) {
                    this.stmt.setDate(this.idx, x);
                } else {
                    this.stmt.setDate(this.idx, x, this.calendar);
                }
            }
        }
    }

    public void setDouble(String name, double x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                if (JDBC_LOGGER.isTraceEnabled()) {
                    JDBC_LOGGER.trace("setDouble(): value=" + x);
                }

                // This class returns null here, so values are rounded only when a subclass
                // supplies bounds; e.g. with bounds -1e-130 and 1e-130, x = 1e-200 lies strictly
                // between them and is sent as 0.0, while 1e-100 is sent unchanged.
                UnderflowValues uv = this.getUnderflowValues();
                if (uv != null && x > uv.minimumNegative && x < uv.minimumPositive) {
                    if (JDBC_LOGGER.isInfoEnabled() && x != 0.0D) {
                        JDBC_LOGGER.info("setDouble() rounding to 0: value=" + x);
                    }

                    x = 0.0D;
                }

                this.stmt.setDouble(this.idx, x);
            }
        }
    }

    public void setDoubleObject(String name, Double x) throws SQLException {
        if (x == null) {
            // Null binds as DOUBLE (8).
            this.setNull(name, 8);
        } else {
            this.setDouble(name, x);
        }

    }

    public void setFloat(String name, float x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                if (JDBC_LOGGER.isTraceEnabled()) {
                    JDBC_LOGGER.trace("setDFloat(): value=" + x);
                }

                this.stmt.setFloat(this.idx, x);
            }
        }
    }

    public void setFloatObject(String name, Float x) throws SQLException {
        if (x == null) {
            // Null binds as FLOAT (6).
            this.setNull(name, 6);
        } else {
            this.setFloat(name, x);
        }

    }

    public void setInt(String name, int x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                this.stmt.setInt(this.idx, x);
            }
        }
    }

    public void setIntObject(String name, Integer x) throws SQLException {
        if (x == null) {
            // Null binds as INTEGER (4).
            this.setNull(name, 4);
        } else {
            this.setInt(name, x);
        }

    }

    public void setLong(String name, long x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                this.stmt.setLong(this.idx, x);
            }
        }
    }

    public void setLongObject(String name, Long x) throws SQLException {
        if (x == null) {
            // Null binds as BIGINT (-5).
            this.setNull(name, -5);
        } else {
            this.setLong(name, x);
        }

    }

    public void setNull(String name, int x) throws SQLException {
        // Resolves the name here and then binds by index, so the typed Object setters that call
        // this consume one slot.
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                this.setNull(this.idx, x);
            }
        }
    }

    public void setNull(int idx, int x) throws SQLException {
        // The code -767 is mapped to VARCHAR (12) before it reaches the driver; every other type
        // code passes through unchanged.
        if (x == -767) {
            x = 12;
        }

        this.stmt.setNull(idx, x);
    }

    public void setObject(String name, Object x) throws SQLException {
        // Serializes the value through a pooled PDSEncoder stream and binds the resulting bytes; a
        // null value binds as LONGVARBINARY.
        this.idx = this.findColumn(this.getFullAttrName(name));
        if (!this.skip) {
            if (this.idx <= 0) {
                return;
            }

            if (x == null) {
                this.stmt.setNull(this.idx, -4);
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = null;
                PDSEncoder encoder = null;

                try {
                    encoder = PDSEncoder.getEncoder();
                    oos = encoder.setOutput(baos);
                    oos.writeObject(x);
                    oos.flush();
                } catch (IOException e) {
                    throw new SQLException(e.toString());
                } finally {
                    // The encoder is returned to its pool even when writing fails.
                    PDSEncoder.freeEncoder(encoder);
                }

                // Goes through the protected index-based setBytes so that a subclass can change
                // how the serialized bytes are bound.
                this.setBytes(this.idx, baos.toByteArray());
            }
        }

    }

    public void setSmallObject(String name, Serializable x) throws SQLException, DatastoreException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                if (x == null) {
                    // Null binds as VARCHAR (12).
                    this.setNull(this.idx, 12);
                } else {
                    try {
                        // The value is encoded to a string; a result longer than
                        // MAX_SQL_STRING_SIZE raises the resource message "26" instead of being
                        // bound.
                        String stmp = PDSEncoder.encode(x);
                        if (stmp.length() > MAX_SQL_STRING_SIZE) {
                            throw new DatastoreException("wt.pds.pdsResource", "26", (Object[]) null);
                        }

                        this.stmt.setString(this.idx, stmp);
                    } catch (Exception e) {
                        throw new DatastoreException(e);
                    }
                }
            }
        }
    }

    public void setShort(String name, short x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                this.stmt.setShort(this.idx, x);
            }
        }
    }

    public void setShortObject(String name, Short x) throws SQLException {
        if (x == null) {
            this.setNull(name, 5);
        } else {
            this.setShort(name, x);
        }

    }

    public void setSQLXML(String name, String x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                if (x == null) {
                    // Type 2009 is SQLXML.
                    this.setNull(this.idx, 2009);
                } else {
                    // The SQLXML object comes from the statement's own connection and is filled
                    // with the converted text before binding.
                    SQLXML result = this.stmt.getConnection().createSQLXML();
                    String converted = this.convertToDatastoreXml(x);
                    result.setString(converted);
                    this.stmt.setSQLXML(this.idx, result);
                }
            }
        }

    }

    public void setString(String name, String x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                if (x == null) {
                    this.setNull(this.idx, 12);
                } else {
                    this.stmt.setString(this.idx, x);
                }
            }
        }
    }

    public void setStringLargeObject(String name, String x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                if (x == null) {
                    // Type 2005 is CLOB.
                    this.setNull(this.idx, 2005);
                } else {
                    Clob clob = this.stmt.getConnection().createClob();
                    // The text is written from position 1, and the writer is closed before setClob
                    // so the Clob holds the full content when it is bound.
                    Writer writer = clob.setCharacterStream(1L);

                    try {
                        writer.write(x);
                        writer.close();
                    } catch (IOException e) {
                        throw new SQLException(e);
                    }

                    this.stmt.setClob(this.idx, clob);
                }
            }
        }

    }

    public void setTime(String name, Time x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                if (x == null) {
                    // Null binds as TIME (92).
                    this.setNull(this.idx, 92);
                } else if (this.calendar == null) {
                    this.stmt.setTime(this.idx, x);
                } else {
                    this.stmt.setTime(this.idx, x, this.calendar);
                }
            }
        }
    }

    public void setTimestamp(String name, Timestamp x) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                if (x == null) {
                    // Null binds as TIMESTAMP (93).
                    this.setNull(this.idx, 93);
                } else if (this.calendar == null) {
                    this.stmt.setTimestamp(this.idx, x);
                } else {
                    this.stmt.setTimestamp(this.idx, x, this.calendar);
                }
            }
        }
    }

    public void setUnicodeStream(String name, InputStream x, int length) throws SQLException {
        this.idx = this.indexOf(name);
        if (!this.skip) {
            if (this.idx > 0) {
                this.stmt.setUnicodeStream(this.idx, x, length);
            }
        }
    }

    public void setLobLocator(String name, LobLocator x) throws SQLException {
        // Like the other setters, the name is resolved before testing skip.
        // resolved once: getFullAttrName advances the offset inside a container
        String fullAttrName = this.getFullAttrName(name);
        if (!this.skip) {
            this.idx = this.findColumn(fullAttrName);
            if (this.idx > 0) {
                try {
                    // The connection's PDS supplies the LOB handler registered for this attribute,
                    // which binds the initial value for parameter idx.
                    WTConnection connection = this.getUserConnection();
                    PDSIfc pds = connection.getPds();
                    pds.getLobHandler(fullAttrName, true).initBlob(connection, this.stmt, this.idx);
                } catch (PersistenceException e) {
                    throw new WTRuntimeException(e);
                }
            }

            // Fills the locator so that the LOB can be found after the row is written: primary-key
            // column of the object id, descriptor name, column, table and the top object's
            // identifier; this requires topObject to be Persistable.
            if (x != null) {
                try {
                    ClassInfo info = WTIntrospector.getClassInfoByAttribute(fullAttrName);
                    TableInfo tableInfo = DatabaseInfoUtilities.getBaseTableInfo(info);
                    // Strips the class name and dot, e.g. "wt.doc.WTDocument.content" for class
                    // "wt.doc.WTDocument" gives "content".
                    String attrName = this.getDescriptorName(info, fullAttrName);
                    x.setPrimaryKeyName(tableInfo.getColumnDescriptor("thePersistInfo.theObjectIdentifier.id").getColumnName());
                    x.setAttributeName(attrName);
                    x.setColumnName(tableInfo.getColumnDescriptor(attrName).getColumnName());
                    x.setTableName(tableInfo.getTablename());
                    x.setObjectIdentifier(PersistenceHelper.getObjectIdentifier((Persistable) this.topObject));
                } catch (WTException e) {
                    throw new SQLException(e.getLocalizedMessage());
                }
            }

        }
    }

    /**
     * Runs after the row exists: for each key in lobs that has both a value in lobMap and a
     * locator, writes the value into the LOB column; keys without either are skipped, and nothing
     * happens when lobMap was never created.
     */
    public void postProcessLobs(WTConnection connection, Map lobs) throws WTException {
        if (lobs.size() > 0) {
            if (this.lobMap != null) {
                PDSIfc pds = connection.getPds();

                for (String key : (Set<String>) lobs.keySet()) {
                    Object value = this.lobMap.get(key);
                    if (MAPPING_LOGGER.isInfoEnabled()) {
                        MAPPING_LOGGER.info("WTPS: LOB Post processing attribute=" + key + ", value=" + value);
                    }

                    if (value != null) {
                        LobLocator oldLocator = (LobLocator) lobs.get(key);
                        if (oldLocator != null) {
                            // A fresh locator copies the names from the old one but targets
                            // lobOid, the identifier recorded when writeObject began.
                            LobLocator newLocator = new LobLocator();
                            newLocator.setPrimaryKeyName(oldLocator.getPrimaryKeyName());
                            newLocator.setAttributeName(oldLocator.getAttributeName());
                            newLocator.setColumnName(oldLocator.getColumnName());
                            newLocator.setTableName(oldLocator.getTableName());
                            newLocator.setObjectIdentifier(this.lobOid);
                            // In-memory byte streams are written as raw LOB bytes; any other value
                            // goes through setObjectAsLob.
                            if (value instanceof ByteArrayInputOutputStream) {
                                pds.setLob(connection, newLocator, ((ByteArrayInputOutputStream) value).getBytesAsStream(), false);
                                continue;
                            }

                            pds.setObjectAsLob(connection, newLocator, value);
                        }
                    }
                }

            }
        }
    }

    public void writeObject(String container, ObjectMappable x, Class cls, boolean not_null) throws SQLException, DatastoreException {
        // Saved and restored in finally so a nested call hands back its parent's container; when
        // the saved value is null (outermost call), offset and topObject are also reset.
        String fsName = this.container;

        try {
            // Outermost call: the class's cached arrays are loaded or created, and the new arrays
            // are shared through the cache from then on.
            if (this.container == null) {
                Object[] cacheNS = (Object[]) cache.get(cls);
                if (cacheNS != null) {
                    this.namesByOffset = (String[]) cacheNS[0];
                    this.sizesByOffset = (int[]) cacheNS[1];
                    this.sqlTypes = (int[]) cacheNS[2];
                    this.classInfo = (ClassInfo) cacheNS[3];
                } else {
                    this.classInfo = WTIntrospector.getClassInfo(((ObjectMappable) cls.newInstance()).getConceptualClassname());
                    // The arrays get two slots per base-table column.
                    int presentArraySize = this.classInfo.getDatabaseInfo().getBaseTableInfo().getColumnDescriptors().length << 1;
                    this.namesByOffset = new String[presentArraySize];
                    this.sizesByOffset = new int[presentArraySize];
                    this.sqlTypes = new int[presentArraySize];
                    cacheNS = new Object[]{this.namesByOffset, this.sizesByOffset, this.sqlTypes, this.classInfo};
                    cache.put(cls, cacheNS);
                }

                this.topContainer = container;
                this.container = container;
                this.topObject = x;
                if (this.topObject instanceof Persistable) {
                    this.lobOid = PersistenceHelper.getObjectIdentifier((Persistable) this.topObject);
                }
            } else {
                // Nested call: consumes one slot for the container's own full name, e.g. parent
                // "obj" and container "thePersistInfo" give "obj.thePersistInfo".
                this.container = this.getFullAttrName(container);
            }

            boolean present;
            // A not-null object has no flag column; a null one is replaced by a new instance so
            // its columns get that instance's values.
            if (not_null) {
                present = false;
                if (x == null) {
                    x = (ObjectMappable) cls.newInstance();
                }
            } else {
                // present is true when x is null; a flag column is bound as NULL for a null object
                // and FALSE otherwise.
                present = x == null;
                // Steps back onto the slot just filled with the container's full name, so the flag
                // is bound under that name and the slot is consumed again.
                if (this.offset != 0) {
                    this.offset--;
                    this.setBooleanObject(this.container, present ? null : Boolean.FALSE);
                } else {
                    // At the top, the container is cleared briefly so the flag uses the bare
                    // container name without taking a slot.
                    this.container = null;
                    this.setBooleanObject(container, present ? null : Boolean.FALSE);
                    this.container = container;
                }
            }

            if (!present && !this.skip) {
                if (x == null) {
                    x = (ObjectMappable) cls.newInstance();
                } else if (x instanceof ObjectReference) {
                    ObjectReference ref = (ObjectReference) x;
                    ref.getKey();
                }

                // When the declared class is exactly ObjectReference but x is a subclass, a plain
                // ObjectReference copy is written so the columns match the declared class.
                if (cls.getName().equals("wt.fc.ObjectReference") && !x.getClass().getName().equals("wt.fc.ObjectReference")) {
                    ObjectReference _ref = ObjectReference.newObjectReference((ObjectReference) x);
                    _ref.writeExternal(this);
                } else {
                    x.writeExternal(this);
                }

            } else {
                // on first use, walk a template instance in skip mode to learn the columns it spans and their SQL types
                if (this.sizesByOffset[this.offset] == 0) {
                    // Checked again under a lock on the shared array, because other instances
                    // writing the same class use the same arrays.
                    synchronized (this.sizesByOffset) {
                        if (this.sizesByOffset[this.offset] == 0) {
                            int myOffset = this.offset;
                            boolean myskip = this.skip;

                            try {
                                this.skip = true;
                                if (x == null) {
                                    x = (ObjectMappable) cls.newInstance();
                                }

                                x.writeExternal(this);
                            } finally {
                                this.skip = myskip;
                            }

                            // Number of slots the template's writeExternal consumed, i.e. the
                            // columns this nested object spans.
                            int sz = this.offset - myOffset;
                            // Inside an enclosing sizing walk, only the size is recorded and
                            // offset stays advanced, so the outer walk counts these slots too.
                            if (this.skip) {
                                this.sizesByOffset[myOffset] = sz;
                                return;
                            }

                            for (int i = 0; i < sz; ++i) {
                                if (this.findColumn(this.namesByOffset[myOffset + i]) > 0) {
                                    // The descriptor name is the cached name without the
                                    // topContainer prefix and dot, e.g. "obj.thePersistInfo.x"
                                    // with topContainer "obj" gives "thePersistInfo.x".
                                    String attr = this.namesByOffset[myOffset + i].substring(this.topContainer.length() + 1);
                                    this.sqlTypes[myOffset + i] = this.getSQLType(this.classInfo.getDatabaseInfo().getBaseTableInfo().getColumnDescriptor(attr));
                                    if (MAPPING_LOGGER.isInfoEnabled()) {
                                        MAPPING_LOGGER.info("WTPS: get SQL type for null column " + attr + ", type = " + this.sqlTypes[myOffset + i]);
                                    }
                                }
                            }

                            this.sizesByOffset[myOffset] = sz;
                            // Rewinds so that the loop below revisits the same slots to bind them
                            // as NULL.
                            this.offset = myOffset;
                        }
                    }
                }

                int size = this.sizesByOffset[this.offset];

                // Every slot advances offset, but only slots mapped to a parameter are bound, each
                // as NULL of its recorded type.
                for (int i = 0; i < size; ++i) {
                    int idx = this.findColumn(this.namesByOffset[this.offset]);
                    if (idx > 0) {
                        if (MAPPING_LOGGER.isInfoEnabled()) {
                            MAPPING_LOGGER.info("WTPS: null column " + this.namesByOffset[this.offset] + ", type = " + this.sqlTypes[this.offset]);
                        }

                        this.setNull(idx, this.sqlTypes[this.offset]);
                    }

                    ++this.offset;
                }

            }
        } catch (SQLException e) {
            // SQL and datastore errors pass through unchanged; anything else, such as a failed
            // newInstance, is wrapped.
            throw e;
        } catch (DatastoreException e) {
            throw e;
        } catch (Exception e) {
            throw new DatastoreException(e);
        } finally {
            this.container = fsName;
            if (fsName == null) {
                this.offset = 0;
                this.topObject = null;
            }

        }

    }

    public String getContainer() {
        return this.container;
    }

    public void clearParameters() throws SQLException {
        this.stmt.clearParameters();
    }

    /**
     * Inside a container this consumes one slot, so each attribute must be resolved exactly once
     * per write.
     */
    public int indexOf(String name) {
        return this.findColumn(this.getFullAttrName(name));
    }

    /**
     * Returns -1 for a name absent from attributeMap.
     */
    protected int findColumn(String name) {
        Integer value = (Integer) this.attributeMap.get(name);
        int val = value == null ? -1 : value;
        if (MAPPING_LOGGER.isInfoEnabled()) {
            MAPPING_LOGGER.info("WTPS: " + name + " idx = " + val);
        }

        return val;
    }

    /**
     * Inside a container, the name cached for the current slot wins over the name passed, so
     * results are right only when every write of the class resolves its attributes in the same
     * order; the first write builds and interns "container.name".
     */
    protected String getFullAttrName(String name) {
        String fullAttrName;
        if (this.container == null) {
            fullAttrName = name;
        } else {
            fullAttrName = this.namesByOffset[this.offset];
            if (fullAttrName == null) {
                fullAttrName = this.container + "." + name;
                this.namesByOffset[this.offset] = fullAttrName.intern();
            }

            ++this.offset;
        }

        return fullAttrName;
    }

    protected String getDescriptorName(ClassInfo classInfo, String attrName) {
        // Assumes attrName begins with the class name and a separator; the remainder is the column
        // descriptor name.
        return attrName.substring(classInfo.getClassname().length() + 1, attrName.length());
    }

    protected int getSQLType(ColumnDescriptor cd) {
        // Overridable hook for the type used when binding NULLs for absent nested objects.
        return cd.getSQLType();
    }

    protected UnderflowValues getUnderflowValues() {
        // No underflow bounds in this class; subclasses may return them to make setDouble round
        // tiny values to zero.
        return null;
    }

    public boolean isSkip() {
        return this.skip;
    }

    /**
     * Binds by position directly, without name resolution or any change to offset.
     */
    public void setString(int parameterIndex, String x) throws SQLException {
        this.stmt.setString(parameterIndex, x);
    }

    protected void setBytes(int x, byte[] y) throws SQLException {
        this.stmt.setBytes(x, y);
    }

    /**
     * Open interval: setDouble sends any value strictly between minimumNegative and
     * minimumPositive as 0.0.
     */
    public static class UnderflowValues {
        double minimumNegative;
        double minimumPositive;

        public UnderflowValues(double minimumNegative, double minimumPositive) {
            this.minimumNegative = minimumNegative;
            this.minimumPositive = minimumPositive;
        }
    }
}
