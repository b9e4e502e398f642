/*
 * Copies an ObjectMappable by having the source write its attributes into this object, then having
 * a new or supplied instance read them back. The set methods and writeObject append name/value
 * pairs to two parallel lists in call order. The get methods and readObject hand those values back
 * by position, using one shared cursor; the attribute name is used only in trace output. A class's
 * readExternal therefore has to request values in exactly the order its writeExternal stored them.
 * Mutable values are copied as they are read, so the clone and the source don't share them.
 * General objects are copied through a public clone() where one exists, and otherwise by a
 * PDSEncoder serialization round trip.
 */
package wt.pds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import wt.fc.LobLocator;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.log4j.LogR;
import wt.pom.DatastoreException;
import wt.util.WTRuntimeException;
import wt.util.WrappedTimestamp;

////////////////////////////////////////////////////////////
//
// Class for persistent layer that will clone an instance
// of a persistable object implementing ObjectMappable.
//
////////////////////////////////////////////////////////////


public class PersistenceCloner implements PersistentStoreIfc,
                                          PersistentRetrieveIfc {
   
    // these variables are the read/write buffer
    private ArrayList  attributeName;
    /**
     * Runs in step with attributeName: slot i holds the value written under the name in slot i. A
     * nested object's own attributes take the slots right after its reference slot.
     */
    private ArrayList  attributeValue;
    /**
     * Next slot a getter reads. getClone resets it to 0, and each getter and readObject moves it
     * forward by exactly one.
     */
    private int        readIndex;         // read from position 
    /**
     * Count of names appended so far, so writeIndex-1 is the slot of the name just written.
     */
    private int        writeIndex;
    /**
     * Nesting level of writeObject calls that are currently writing a sub-object's attributes.
     */
    private int        depth;

    // class of the target object
    private Class  targetClass;


    // for stream cloner
    private PDSEncoder encoder                     = null;
    /**
     * The encoder and this buffer are reused by every streamCloneObj call.
     */
    private ByteArrayOutputStream baos             = null;

    private static final Logger LOGGER = LogR.getLogger("wt.pds.general");
 

    ///////////////////////////////////////////////////////////////
    //
    //
    public PersistenceCloner(ObjectMappable obj) throws RuntimeException {

        // The capacity of 25 only presizes the lists, which grow as needed. A null obj throws
        // NullPointerException at getClass, before anything is recorded.
        attributeName  = new ArrayList(25);
        attributeValue = new ArrayList(25);

        writeIndex     = 0;
        depth          = 0;

        // obtain target class
        targetClass    = obj.getClass();

        encoder      = new PDSEncoder();
        baos         = new ByteArrayOutputStream(256);
 
        if (LOGGER.isTraceEnabled()) {
            targetClass.toString();
        }

        // write out the attribute-value pairs
        try {
             // The source's attributes are captured once, here, and each later getClone replays
             // this same recording.
             obj.writeExternal(this);
 
             if (LOGGER.isTraceEnabled()) {
                 LOGGER.trace("PersistenceCloner(): target=" + targetClass.toString());
 
                 int size = attributeName.size();
                 for(int i = 0; i < size; i++) {
                      LOGGER.trace("PersistenceCloner(): index=" + i + " name=" + 
                             attributeName.get(i) + " value=" + attributeValue.get(i));
                 }          
             }
        }
        catch (Exception e) {
            // Any failure while recording is printed and rethrown unchecked, so a partly filled
            // recording is never handed out.
            e.printStackTrace();
            throw new RuntimeException("*Error:PersistenceCloner:constructor: Exception occured");
        }
  }


   ///////////////////////////////////////////////////////////////////
   //
   //    ObjectMappable getClone()
   //
   ///////////////////////////////////////////////////////////////////
   public ObjectMappable getClone() throws RuntimeException {
        
       // clone the target
       ObjectMappable obj;
     
       try {
            // Resetting the cursor lets one recording produce any number of clones. The getters
            // match values by position, not by name.
            readIndex = 0;

            // create a new instance of the target class
            obj = (ObjectMappable)targetClass.newInstance();
            // copy attribute/values
            obj.readExternal(this);

       }
       catch(Exception e) {
            // Failures surface as a WTRuntimeException that wraps the cause, including a target
            // class with no accessible no-argument constructor.
            throw(new WTRuntimeException(e, "Error PersistenceCloner.getClone()"));
        }

        return(obj);
  }


   ///////////////////////////////////////////////////////////////////
   //
   //    ObjectMappable getClone(ObjectMappable obj)
   //
   ///////////////////////////////////////////////////////////////////
   public ObjectMappable getClone(ObjectMappable obj) throws RuntimeException {
      // if null object passed create new instance of object 
      if(obj == null) {
        // A null argument falls back to building a new instance of the recorded class.
        return(getClone());
      }
     
 
      try {
            // The supplied object is filled in place and is itself the return value. Its
            // readExternal must read the same sequence of attributes the source wrote.
            readIndex = 0;
            // copy attribute/values
            obj.readExternal(this);
 
       }
       catch(Exception e) {
            throw(new WTRuntimeException(e, "Error PersistenceCloner.getClone()"));
        }

        return(obj);
  }
         
                                                        

  /////////////////////////////////////////////////////////////////////////////////////////
  //
  // Implemented methods of wt.pds.PersistentRetrieveIfc
  //
  ///////////////////////////////////////////////////////////////////////////////////////////
  public InputStream getAsciiStream(String s) {
     // Stream attributes can't be recorded or replayed; the matching setters throw in the same
     // way.
     throw new WTRuntimeException("The method \"getAsciiStream\" is not supported");
  }

  
  public BigDecimal getBigDecimal(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        // The value is rebuilt from its unscaled value and scale. For example, 12.34 gives
        // unscaled 1234 with scale 2, which rebuilds to 12.34. A null slot stays null.
        BigDecimal tmpBigDecimal = (BigDecimal)attributeValue.get(readIndex++);

        if (tmpBigDecimal != null) {
            return(new BigDecimal(tmpBigDecimal.unscaledValue(), tmpBigDecimal.scale()));
        }

        return ((BigDecimal)null);
  }


  public InputStream getBinaryStream(String s) {
      throw new WTRuntimeException("The method \"getBinaryStream\" is not supported");
  }


  public boolean getBoolean(String s) {
      // Unboxes the stored Boolean, so a null slot throws NullPointerException here. The other
      // primitive getters behave the same way.
      return(getBooleanObject(s));
  }


  public Boolean getBooleanObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((Boolean)attributeValue.get(readIndex++));
  }


  public byte getByte(String s) {
       return(getByteObject(s));
  }


  public Byte getByteObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((Byte)attributeValue.get(readIndex++));
  }


  public byte[] getBytes(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        byte[] obj = (byte[])attributeValue.get(readIndex++) ;
        // A fresh copy is returned so the clone and the source never share one array. A null
        // stored array comes back as null.
        if (obj == null) {
            return null;
        }
        byte[] dst = new byte[obj.length];
        try {
            System.arraycopy(obj, 0, dst, 0, obj.length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return dst;
  }


  public char getChar(String s) {
        return(getCharObject(s));
  }


  public Character getCharObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((Character)attributeValue.get(readIndex++));
  }


  public Date getDate(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        Date tmpDate = (Date)attributeValue.get(readIndex++);

         if (tmpDate != null) {
             // java.sql.Date is mutable, so the clone gets its own instance.
             return ((Date)tmpDate.clone());
         }

        return((Date)null);
  }


  public double getDouble(String s) {
        return(getDoubleObject(s));
  }


  public Double getDoubleObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((Double)attributeValue.get(readIndex++));
  }


  public float getFloat(String s) {
         return(getFloatObject(s));
  }


  public Float getFloatObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((Float)attributeValue.get(readIndex++));
  }


  public Object getInlineObject(String s, String interfaceName) throws SQLException, DatastoreException  {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        // Inline, general and small objects all go through genericCloner. The result is a copy, or
        // null if neither clone() nor serialization succeeds.
        return(genericCloner(attributeValue.get(readIndex++)));
  }


  public int getInt(String s) {
        return(getIntObject(s));
  }


  public Integer getIntObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((Integer)attributeValue.get(readIndex++));
  }


  public long getLong(String s) {
        return(getLongObject(s));
  }


  public Long getLongObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((Long)attributeValue.get(readIndex++));
  }


  public Object getObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of (getObject) " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return(genericCloner(attributeValue.get(readIndex++)));
  }


  public Object getSmallObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return(genericCloner(attributeValue.get(readIndex++)));
  }


  public short getShort(String s) {
        return(getShortObject(s));
  }


  public Short getShortObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((Short)attributeValue.get(readIndex++));
  }


  public String getSQLXML(String s) throws SQLException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((String)attributeValue.get(readIndex++));
  }


  public String getString(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((String)attributeValue.get(readIndex++));
  }


  public String getStringLargeObject(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        return((String)attributeValue.get(readIndex++));
  }


  public Time getTime(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }

        Time time = (Time)attributeValue.get(readIndex++);
        if (time != null) {
            // Rebuilt from its millisecond value, giving an independent Time.
            return (new Time(time.getTime()));
        }

        return((Time)null);
  }


  public Timestamp getTimestamp(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex + " value is " + attributeValue.get(readIndex));
        }


        Timestamp tmpTimestamp = (Timestamp)attributeValue.get(readIndex++);
        Timestamp rV = null;

        if (tmpTimestamp != null) {
             // A WrappedTimestamp is copied with its own clone(), which keeps the subclass type.
             // If that throws, a plain Timestamp with the same milliseconds is used.
             if (tmpTimestamp instanceof WrappedTimestamp) {
                  try {

                       rV = (Timestamp)((WrappedTimestamp)tmpTimestamp).clone();
                        
                  }
                  catch (Exception e) {
                         e.printStackTrace();
                         rV = new Timestamp(tmpTimestamp.getTime());
                  }
             }
             else {
                 // Timestamp(long) takes its nanoseconds only from the millisecond value, so
                 // precision below one millisecond isn't carried into the copy.
                 rV = new Timestamp(tmpTimestamp.getTime());
             }
       }

       return(rV);
  }


  public InputStream getUnicodeStream(String s) {
       throw new WTRuntimeException("The method \"getUnicodeStream\" is not supported");
  }


  public LobLocator getLobLocator(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("PersistenceCloner get attribute of " + s + " at index of " + readIndex);
        }

        LobLocator lobLocator = (LobLocator)attributeValue.get(readIndex++);
        // Copied like any other stored object; a null slot stays null.
        return (LobLocator)genericCloner(lobLocator);
  }
  

   /**
    * True only when the slot holds the String marker that writeObject stores for a null sub-object
    * written without a pseudo-object.
    */
   private boolean aNullObject(int atindex) {
           Object temp = attributeValue.get(atindex);

           if ((temp instanceof String) &&
                ((String)temp).equals("nullObject") ) {

                 if (LOGGER.isTraceEnabled()) { 
                     LOGGER.trace("aNullObject(): attribute=" + attributeName.get(atindex));
                 }

                 return (true);
            }

            return(false);
   }
      

  // deal with being passed a pseudoobject by readExternal  
  // and none being stored by writeExternal
  public ObjectMappable readObject(String s, ObjectMappable objectmappable, Class objectClass, boolean rC) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("readOject(): index=" + readIndex + " attributeName=" + attributeName.get(readIndex));
        }
        ObjectMappable resultObj = null;

        try {
             // The cursor first moves past the sub-object's own slot. That slot holds either the
             // marker or the written instance, and this method doesn't read the instance. The
             // sub-object's attributes follow it.
             ++readIndex;

             if (aNullObject(readIndex-1)) {
                 return null;
             }


             // create a new instance of the subobject
             resultObj = (ObjectMappable)objectClass.newInstance();

             // read the attribute values
             resultObj.readExternal(this);
        }
        catch(Exception e) {
              // Exceptions are printed and swallowed. The caller then gets null or a partly read
              // object, and the cursor stays wherever reading stopped.
              e.printStackTrace();
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("readObject(): obj=" + resultObj + " hashcode=" + System.identityHashCode(resultObj));
       }


        return(resultObj);
  }


  public String getContainer() {
        return((String)null);
  }


  /**
   * There are no rows to step through. wasNull stays false because null values come back directly
   * from the getters.
   */
  public boolean next() {
        return(false);
  }


  public void close() {
  }


  public boolean wasNull() {
        return(false);
  }

       

  /////////////////////////////////////////////////////////////////////////////
  //
  // Implemented methods for wt.pds.PersistentStoreIfc
  //
  /////////////////////////////////////////////////////////////////////////////

  public void setAsciiStream(String s, InputStream obj, int i) {
       throw new WTRuntimeException("The method \"setAsciiStream\" is not supported");
  }


  public void setBigDecimal(String s, BigDecimal bigdecimal) {
	// Each setter appends one name and one value and increments writeIndex, which keeps both lists
	// the same length. Values are stored as given; copies are made only when they are read back.
	attributeName.add(s);
	attributeValue.add(bigdecimal);
        ++writeIndex;
  }



  public void setBinaryStream(String s, InputStream obj, int i) {
       throw new WTRuntimeException("The method \"setBinaryStream\" is not supported");
  }


  public void setBoolean(String s, boolean flag) {

      // Primitive setters box the value and delegate, so the slot holds the wrapper type that the
      // matching getter casts to.
      Boolean tmp = new Boolean(flag);
      setBooleanObject(s, tmp);
  }


  public void setBooleanObject(String s, Boolean boolean1) {

	attributeName.add(s);
	attributeValue.add(boolean1);
        ++writeIndex;
  }


  public void setByte(String s, byte byte0) {
        Byte tmp = new Byte(byte0);
        setByteObject(s, tmp);
  }


  public void setByteObject(String s, Byte byte1) {

	attributeName.add(s);
	attributeValue.add(byte1);
        ++writeIndex;
  }


  public void setBytes(String s, byte bytes[]) {
        attributeName.add(s);
	attributeValue.add(bytes);
        ++writeIndex;
  }


  public void setChar(String s, char c) {
        Character tmp = new Character(c);
        setCharObject(s, tmp);
  }


  public void setCharObject(String s, Character character) {

	attributeName.add(s);
	attributeValue.add(character);
        ++writeIndex;
  }


  public void setDate(String s, Date date) {
	attributeName.add(s);
	attributeValue.add(date);
        ++writeIndex;
  }


  public void setDouble(String s, double d) {

        Double tmp   = new Double(d);
        setDoubleObject(s, tmp);
  }


  public void setDoubleObject(String s, Double double1) {

	attributeName.add(s);
	attributeValue.add(double1);
        ++writeIndex;
  }


  public void setFloat(String s, float f) {
        Float tmp = new Float(f);
        setFloatObject(s, tmp);
  }


  public void setFloatObject(String s, Float float1) {

	attributeName.add(s);
	attributeValue.add(float1);
        ++writeIndex;
  }


  public void setInlineObject(String s, String type, Serializable serializable) throws SQLException, DatastoreException  {
	attributeName.add(s);
	attributeValue.add(serializable);
        ++writeIndex;
  }


  public void setInt(String s, int i) {
        Integer tmp = new Integer(i);
        setIntObject(s, tmp);
  }


  public void setIntObject(String s, Integer integer) {

	attributeName.add(s);
	attributeValue.add(integer);
        ++writeIndex;
  }


  public void setLong(String s, long l) {
     Long tmp = new Long(l);
    setLongObject(s, tmp);
  }


  public void setLongObject(String s, Long long1) {

	attributeName.add(s);
	attributeValue.add(long1);
        ++writeIndex;
  }


  public void setNull(String s, int i) {

        // The type code itself is stored as this attribute's value, so the attribute still takes
        // up exactly one slot in the sequence.
        Integer intVal = new Integer(i);

	attributeName.add(s);
	attributeValue.add(intVal);
        ++writeIndex;
  }


  public void setObject(String s, Object obj) {

	attributeName.add(s);
	attributeValue.add(obj);
        ++writeIndex;
  }


  public void setSmallObject(String s, Serializable serializable) {

	attributeName.add(s);
	attributeValue.add(serializable);
        ++writeIndex;
  }


  public void setShort(String s, short word0) {
        Short tmp = new Short(word0);
        setShortObject(s, tmp);
  }


  public void setShortObject(String s, Short short1) {

	attributeName.add(s);
	attributeValue.add(short1);
        ++writeIndex;
  }


  public void setSQLXML(String s, String tmpString) throws SQLException {

	attributeName.add(s);
	attributeValue.add(tmpString);
        ++writeIndex;
  }


  public void setString(String s, String value) {

	attributeName.add(s);
	attributeValue.add(value);
        ++writeIndex;
  }


  public void setStringLargeObject(String s, String value) {

	attributeName.add(s);
	attributeValue.add(value);
        ++writeIndex;
  }


  public void setTime(String s, Time time) {

       attributeName.add(s);
       attributeValue.add(time);
       ++writeIndex;
  }


  public void setTimestamp(String s, Timestamp timestamp) {

	attributeName.add(s);
	attributeValue.add(timestamp);
        ++writeIndex;
  }


  public void setUnicodeStream(String s, InputStream obj, int i) {
       throw new WTRuntimeException("The method \"setUnicodeStream\" is not supported");
  }


  public void  setLobLocator(String s, LobLocator obj) {

	attributeName.add(s);
	attributeValue.add(obj);
        ++writeIndex;
  }


  /**
   * A default instance of the declared class fills the value slot and then writes its own
   * attributes. The reader therefore rebuilds an object with default values instead of null.
   */
  private void createPseudoObj(Class objClass) {

          if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("createPseudoObj() dummy new instance created");
          }

          ObjectMappable obj;

          try {

               obj = (ObjectMappable)objClass.newInstance();
               attributeValue.add(obj);

               try {
                     // let instance write out attribute-values
                     obj.writeExternal(this);
               }
               catch(Exception e) {
                     e.printStackTrace();
               }
       }
       catch(Exception e) {
            e.printStackTrace();
       }
 }


  // if rC == true and the object passed is NULL then a pseudo
  // object is created and its writeExternal will be called
  public void writeObject(String s, ObjectMappable objectmappable, Class objectClass, boolean rC) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("writeObject(): index=" + writeIndex + " attributeName=" + s + " object=" + objectmappable + " class=" + objectClass);
       }

       // The name is added before any value. For a non-null object, this puts its attributes in
       // the slots right after its own.
       attributeName.add(s);
       ++writeIndex;
          
       // Example: a parent writes int x=5 and then a null sub-object r with rC false. Names become
       // [x, r] and values become [5, "nullObject"]. On reading, getInt returns 5, and readObject
       // skips slot 1 and returns null.
       if (objectmappable == null) {
            if (rC) {
                // The pseudo-object adds the value slot itself, so nothing more is appended here.
                createPseudoObj(objectClass);
                return;
            }
            else {
                 if (LOGGER.isTraceEnabled()) {
                     LOGGER.trace("writeObject() null Object: attribute=" + attributeName.get(writeIndex-1));
                 }

                 attributeValue.add("nullObject");
                 return;
            }
       }
       else {
            if( LOGGER.isTraceEnabled() ){
                 LOGGER.trace("writeObject(): hashCode=" + System.identityHashCode(objectmappable));
            }

	   // The live instance sits in its slot only to keep the lists aligned; readObject rebuilds
	   // the object from the attribute slots that follow.
	   attributeValue.add(objectmappable);
           try {

	      ++depth;

              if (objectmappable instanceof ObjectReference) {
                   ((ObjectReference)objectmappable).getKey();
              }

              // subclasses of ObjectReference are written out as a plain ObjectReference
              if (objectClass.getName().equals("wt.fc.ObjectReference") &&
                       !objectmappable.getClass().getName().equals("wt.fc.ObjectReference")    ) {

	             // Here the declared type is exactly wt.fc.ObjectReference but the instance is a
	             // subclass. A plain ObjectReference copy writes the attributes instead, matching
	             // what readObject reads after it instantiates the declared class.
	             LOGGER.trace("writeObject(): ObjectRefrence && obj is not objectreference");
                     ObjectReference tmpObjectReference = ObjectReference.newObjectReference((ObjectReference)objectmappable);
                     tmpObjectReference.writeExternal(this);    
              }
              else {
		   LOGGER.trace("writeObject() not for ObjectRefrence");
                   objectmappable.writeExternal(this);    
              }

	      --depth;
           }
           catch(Exception e) {
                 e.printStackTrace();
           }
       }
  }


  /**
   * Prints the id and class name of an ObjectIdentifier to standard output. A null argument prints
   * a notice, and any other type prints nothing.
   */
  public void oidShow(String s, ObjectMappable objectmappable) {
      if (objectmappable == null) {
          System.out.println("Inform:oidShow: null ObjectIdentifer passed " + s);
      }
      else {
          if (objectmappable instanceof ObjectIdentifier) {
                 Long lTmp = new Long(((ObjectIdentifier)objectmappable).getId());
                 System.out.println("Inform:oidShow: " + s + " oid " + lTmp.toString() + 
                                      " class " + ((ObjectIdentifier)objectmappable).getClassname());
          }
      }
  }


  /**
   * A null value gives null. A Cloneable value first tries its public clone(). If clone() is
   * missing, returns null or throws, the value is serialized and read back instead. If that also
   * fails, the error is printed and null is returned.
   */
  private Object genericCloner(Object obj) {
        Object result = null;

        boolean bDoStreamClone = true;
        
        if (obj != null) {
           // make a copy of object using clone() method
           if (obj instanceof Cloneable) {
                try {
	            result = dynamicCloner((Cloneable)obj);
                }
                catch (Exception e) {
                       // If clone() throws, stream cloning is used instead, just as when clone()
                       // was not tried or returned null.
                       bDoStreamClone = true;
		       LOGGER.trace("genericCloner() failed try stream clone");
                }
           }

           // cloning using clone() failed then use stream cloning
           if ((result == null) && (bDoStreamClone == true)) {
                try {
                      result = streamCloneObj(obj);
                }
                catch(Exception e) {
                       e.printStackTrace();
                }
           }
       }

       return(result);
  }


  // utilizes clone() method for object
  private Object dynamicCloner(Cloneable obj) throws Exception {
         Object cloneResult = null;
         if (LOGGER.isTraceEnabled()) {
             LOGGER.trace("dynamicCloner(): class=" + obj.getClass().getName());
         }

         Class  objClass = obj.getClass();

         try {
               // getMethod finds only a public clone(). A class that relies on the protected
               // Object.clone() raises NoSuchMethodException, which yields null and leads to the
               // stream copy. Other reflection failures pass up to genericCloner.
               Method cloneMethod = objClass.getMethod("clone", null);
               cloneResult = cloneMethod.invoke(obj, null);
         }
         catch (NoSuchMethodException e) {
         LOGGER.trace("excetpion caught", e);
         }

         return(cloneResult);
  }



  // use stream clone
  private Object streamCloneObj(Object obj) throws Exception {
         if (LOGGER.isTraceEnabled()) {
             LOGGER.trace("streamCloneObj(): class=" + obj.getClass().getName());
         }


         // The buffer is reset so each copy starts from an empty stream; otherwise bytes from an
         // earlier clone would come before this object.
         if (baos == null) {
             baos = new ByteArrayOutputStream(256);
         }
         else {
              baos.reset();
         }

         if (encoder == null) {
             encoder = new PDSEncoder();
         }

         // The value is encoded into the buffer, and the same encoder then decodes a new object
         // from a snapshot of those bytes. A value PDSEncoder can't handle throws, and
         // genericCloner turns that into null.
         encoder.setOutput(baos).writeObject(obj);
         ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

         return(encoder.setInput(bais).readObject());
  }


}
