/*
 * Converts an object's attributes to and from an in-memory name-to-value map without touching a
 * datastore. The ObjectMappable constructor has the object write itself through the typed setters,
 * and getObjectMappable has an object read itself back through the typed getters. Every setter
 * ends in putAttribute and every getter in getAttribute, both keyed through getFullName, so a
 * subclass can rename keys there and can post-process object-valued reads in processObject. Stream
 * accessors throw WTRuntimeException, and the cursor methods behave as a single row that holds no
 * SQL nulls.
 */
package wt.pds;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.util.WrappedTimestamp;

/**
 * An abstract class which provides mapping from a specific object instance to a map of attribute
 * values, and from such a map to a specific object instance.  This class does not actually store
 * or retrieve the objects.
 */
public abstract class AbstractPersistenceMap implements PersistentStoreIfc, PersistentRetrieveIfc
{
  /**
   * Class instantiated by getObjectMappable when no target object is given; it needs an accessible
   * no-argument constructor, otherwise the reflection failure is rethrown as a
   * PersistenceException.
   */
  protected Class targetClass;
  /**
   * Keys are the names returned by getFullName; null values are allowed, so a name set through
   * setNull and a name never set both read back as null.
   */
  private HashMap attributeMap = new HashMap();
  protected static final boolean VERBOSE = false;

  public AbstractPersistenceMap(Class targetClass)
  {
    this.targetClass = targetClass;
  }

  /**
   * Delegating first sets targetClass to the object's own class, so a later
   * getObjectMappable(null) builds an instance of that same class; writeExternal then fills
   * attributeMap by calling this object's setters.
   */
  public AbstractPersistenceMap(ObjectMappable om) throws WTException
  {
    this(om.getClass());
    try {
      om.writeExternal(this);
    }
    catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Returns the live map rather than a copy, so changes made through it are seen by every getter.
   */
  public Map getAttributeMap() {
    return attributeMap;
  }

  /**
   * readExternal pulls each value back by name through the getters, so it must ask for the names
   * and types that writeExternal stored; SQLException and reflection failures are wrapped as
   * PersistenceException.
   */
  public ObjectMappable getObjectMappable(ObjectMappable om) throws WTException {
    try {
      if (om == null)
        om = (ObjectMappable)targetClass.newInstance();
      om.readExternal(this);
      return om;
    }
    catch (InstantiationException e) {
      throw new PersistenceException(e);
    }
    catch (IllegalAccessException e) {
      throw new PersistenceException(e);
    }
    catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  //
  // PersistentRetrieveIfc
  //

  public InputStream getAsciiStream (String name) {
    throw new WTRuntimeException("The method \"getAsciiStream\" is not supported");
  }

  public BigDecimal getBigDecimal (String name) {
    return (BigDecimal)getAttribute(name);
  }

  public InputStream getBinaryStream (String name) {
    throw new WTRuntimeException("The method \"getBinaryStream\" is not supported");
  }

  /**
   * Primitive getters unbox the stored wrapper: a missing or null attribute throws
   * NullPointerException, and a value stored under a different wrapper type throws
   * ClassCastException.
   */
  public boolean getBoolean (String name) {
    return getBooleanObject(name).booleanValue();
  }

  public Boolean getBooleanObject (String name)  {
    return (Boolean)getAttribute(name);
  }

  public byte getByte (String name) {
    return getByteObject(name).byteValue();
  }

  public Byte getByteObject (String name) {
    return (Byte)getAttribute(name);
  }

  public byte[] getBytes (String name) {
    // Returns a copy so callers cannot change the stored array, and a null attribute gives
    // null. The setter stores the caller's array without copying it.
    byte[] bytes = (byte[])getAttribute(name);
    if (bytes == null)
      return null;
    byte[] answer = new byte[bytes.length];
    System.arraycopy(bytes, 0, answer, 0, bytes.length);
    return answer;
  }

  public char getChar (String name) {
    return getCharObject(name).charValue();
  }

  public Character getCharObject (String name) {
    return (Character)getAttribute(name);
  }

  public Date getDate (String name) {
    // Clones the stored Date so a caller changing the returned value cannot alter the map entry.
    Date date = (Date)getAttribute(name);
    return date != null ? (Date)date.clone() : null;
  }

  public double getDouble (String name) {
    return getDoubleObject(name).doubleValue();
  }

  public Double getDoubleObject (String name) {
    return (Double)getAttribute(name);
  }

  public float getFloat (String name) {
    return getFloatObject(name).floatValue();
  }

  public Float getFloatObject (String name) {
    return (Float)getAttribute(name);
  }

  /**
   * rspecifier is ignored; the value goes through processObject, as in getObject, getSmallObject
   * and getLobLocator.
   */
  public Object getInlineObject (String name, String rspecifier)
        throws SQLException, DatastoreException {
    return processObject(getAttribute(name));
  }

  public int getInt (String name) {
    return getIntObject(name).intValue();
  }

  public Integer getIntObject (String name) {
    return (Integer)getAttribute(name);
  }

  public long getLong (String name) {
    return getLongObject(name).longValue();
  }

  public Long getLongObject (String name) {
    return (Long)getAttribute(name);
  }

  public Object getObject (String name) {
    return processObject(getAttribute(name));
  }

  public Object getSmallObject (String name) {
    return processObject(getAttribute(name));
  }

  public short getShort (String name) {
    return getShortObject(name).shortValue();
  }

  public Short getShortObject (String name) {
    return (Short)getAttribute(name);
  }

  public String getSQLXML (String name) throws SQLException {
    return (String)getAttribute(name);
  }

  public String getString (String name) {
    return (String)getAttribute(name);
  }

  public String getStringLargeObject(String name) {
    return (String)getAttribute(name);
  }

  public Time getTime (String name) {
    // Builds a new Time from the milliseconds so the stored instance stays unshared.
    Time time = (Time)getAttribute(name);
    return time != null ? new Time(time.getTime()) : null;
  }

  public Timestamp getTimestamp (String name) {
    Timestamp stored = (Timestamp)getAttribute(name);
    Timestamp timestamp = null;
    if (stored != null)
    {
        //
        // Preserve nanoseconds if retrieved Timestamp is a WrappedTimestamp.
        //
        if (stored instanceof WrappedTimestamp)
        {
            try
            {
                timestamp = (Timestamp)((WrappedTimestamp)stored).clone();
            }
            catch (Exception e)
            {
                // If cloning fails, the trace goes to standard error and the value falls back to a
                // millisecond-precision copy.
                e.printStackTrace();
                timestamp = new Timestamp (stored.getTime());
            }
        }
        else
            timestamp = new Timestamp (stored.getTime());
    }
    return timestamp;
  }

  public InputStream getUnicodeStream (String name) {
    throw new WTRuntimeException("The method \"getUnicodeStream\" is not supported");
  }

  public LobLocator getLobLocator (String name) {
    return (LobLocator)processObject(getAttribute(name));
  }

  // wt.pds.PersistentRetrieveIfc      //

  public void close() {
    return;
  }

  /**
   * There is no result set to advance, so this always reports no further row; values are read
   * directly by name.
   */
  public boolean next() {
    return false;
  }

  /**
   * Always false, even when the attribute is null, so callers cannot use it to detect nulls; the
   * primitive getters throw on a null value instead.
   */
  public boolean wasNull() {
    return false;
  }

  public String getContainer() {
    return null;
  }

  //
  // PersistentStoreIfc
  //

  public void setAsciiStream (String name, InputStream value, int length) {
    throw new WTRuntimeException("The method \"setAsciiStream\" is not supported");
  }

  public void setBigDecimal (String name, BigDecimal value) {
    putAttribute(name, value);
  }

  public void setBinaryStream(String name, InputStream value, int length) {
    throw new WTRuntimeException("The method \"setBinaryStream\" is not supported");
  }

  public void setBoolean(String name, boolean value) {
    // Primitive setters box and delegate to the wrapper setter, so the primitive and boxed forms
    // of a type share one key and can be read back with either getter.
    setBooleanObject(name, new Boolean(value));
  }

  public void setBooleanObject(String name, Boolean value) {
    putAttribute(name, value);
  }

  public void setByte (String name, byte value) {
    setByteObject(name, new Byte(value));
  }

  public void setByteObject(String name, Byte value) {
    putAttribute(name, value);
  }

  /**
   * Stores the caller's array itself, so changing that array afterwards changes the stored
   * attribute.
   */
  public void setBytes(String name, byte[] value) {
    putAttribute(name, value);
  }

  public void setChar(String name, char value) {
    setCharObject(name, new Character(value));
  }

  public void setCharObject(String name, Character value) {
    putAttribute(name, value);
  }

  public void setDate(String name, Date value) {
    putAttribute(name, value);
  }

  public void setDouble(String name, double value) {
    setDoubleObject(name, new Double(value));
  }

  public void setDoubleObject(String name, Double value) {
    putAttribute(name, value);
  }

  public void setFloat(String name, float value) {
    setFloatObject(name, new Float(value));
  }

  public void setFloatObject(String name, Float value) {
    putAttribute(name, value);
  }

  /**
   * rspecifier is ignored; the value is stored under the name like any other attribute.
   */
  public void setInlineObject(String name, String rspecifier, Serializable value)
            throws SQLException, DatastoreException {
    putAttribute(name, value);
  }

  public void setInt(String name, int value) {
    setIntObject(name, new Integer(value));
  }

  public void setIntObject(String name, Integer value) {
    putAttribute(name, value);
  }

  public void setLong (String name, long value) {
    setLongObject(name, new Long(value));
  }

  public void setLongObject(String name, Long value) {
    putAttribute(name, value);
  }

  /**
   * sqltype is ignored; a null entry is stored under the name, replacing any earlier value.
   */
  public void setNull(String name, int sqltype) {
    putAttribute(name, null);
  }

  public void setObject(String name, Object value) {
    putAttribute(name, value);
  }

  public void setSmallObject(String name, Serializable value) {
    putAttribute(name, value);
  }

  public void setShort(String name, short value) {
    setShortObject(name, new Short(value));
  }

  public void setShortObject(String name, Short value) {
    putAttribute(name, value);
  }

  public void setSQLXML(String name, String value) throws SQLException {
    putAttribute(name, value);
  }

  public void setString(String name, String value) {
    putAttribute(name, value);
  }

  public void setStringLargeObject(String name, String value)
          throws SQLException {
    putAttribute(name, value);
  }

  public void setTime (String name, Time value) {
    putAttribute(name, value);
  }

  /**
   * Stores the caller's instance as is, so changing it afterwards changes what is read back; only
   * the getters make copies.
   */
  public void setTimestamp(String name, Timestamp value) {
    putAttribute(name, value);
  }

  public void setUnicodeStream(String name, InputStream value, int length) {
    throw new WTRuntimeException("The method \"setUnicodeStream\" is not supported");
  }

  public void setLobLocator(String name, LobLocator value) {
    putAttribute(name, value);
  }


  //
  // Support
  //

  /**
   * Post-processing of a retrieved attribute value - the default returns it unchanged.
   * @param value - the value of one of the attribute-value pairs
   */
  protected Object processObject (Object value)
  {
    // Subclasses override this to change how object-valued attributes are returned; typed getters
    // such as getString and getInt bypass it.
    return value;
  }

  /**
   * Both getAttribute and putAttribute pass names through here, so an override changes the keys
   * for reads and writes together, and the keys seen in getAttributeMap are these full names.
   */
  protected String getFullName (String fieldname)
  {
      return fieldname;
  }

  protected Object getAttribute(String name) {
    return attributeMap.get(getFullName(name));
  }

  protected void putAttribute(String name, Object value) {
    attributeMap.put(getFullName(name), value);
  }
}
