package wt.pds;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.fc.LobLocator;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.fc.ObjectTable;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.pom.DataServicesRegistry;
import wt.pom.DatastoreException;
import wt.util.WTAttributeNameIfc;
import wt.util.WTException;
import wt.util.WrappedTimestamp;

public class WTResultSet extends AbstractPersistentRetrieve implements WTAttributeNameIfc {

   private static final Logger BLOB_LOGGER = LogR.getLogger("wt.pom.blob");
   private static final Logger MAPPING_LOGGER = LogR.getLogger("wt.pom.mapping");
   private static final Logger EXCEPTION_LOGGER = LogR.getLogger("wt.pds.exception");
   private boolean resultSetLoggerEnabled = false;
   private static final ConcurrentHashMap<Class,Logger> CLASS_LOGGER_MAP = new ConcurrentHashMap();

   private static ConcurrentHashMap<Class,ConcurrentHashMap<String,Class>> constrainedClassMap = new ConcurrentHashMap();
   private static final ConcurrentHashMap<String,Class> EMPTY_MAP_VALUE = new ConcurrentHashMap();

   ResultSet       aResultSet;
   Map attributeMap;
   ObjectTable objectTable;

   /**
    * Added to every index taken from attributeMap.
    */
   int base = 0;

   private Calendar calendar;

   private static ConcurrentHashMap<Class,Object[]> cache = new ConcurrentHashMap();
   private static ConcurrentHashMap<Class,RoleDescriptor[]> autoNavigateCache = new ConcurrentHashMap();
   private static final RoleDescriptor[] EMPTY_AUTO_NAVIGATE_ROLES = new RoleDescriptor[0];

   private String container = null;
   private String[] namesByOffset = null;
   private int[] sizesByOffset = null;
   private HashMap offsetByName = null;
   /**
    * Current slot in namesByOffset and sizesByOffset, advanced by each attribute read.
    */
   private int offset = 0;
   private ObjectMappable topObject = null;
   private boolean buildMaps = false;
   private Class currentContainerClass = null;
   private String topContainerOidName = null;
   private final boolean blobRewriteEnabled;
   private final boolean mappingLoggerInfoEnabled;
   private final boolean blobLoggerInfoEnabled;
   private static final String SURROGATE_CLASS_NAME =
         AccessControlHelper.SURROGATE_CLASS.getName();


  /**
   * constructs a ResultSet
   *
   **/

    public WTResultSet (ResultSet aResultSet, Map attributeMap) {
      this.aResultSet = aResultSet;
      this.attributeMap = attributeMap;
      // The rewrite and logger flags are fixed for this object's lifetime.
      this.blobRewriteEnabled = BlobRewriter.isRewriteEnabledForCurrentMethodContext();
      this.mappingLoggerInfoEnabled = MAPPING_LOGGER.isInfoEnabled() ;
      this.blobLoggerInfoEnabled = BLOB_LOGGER.isInfoEnabled();
      // The reference calendar is used only when explicit JDBC time zones are configured. getDate
      // and getTime pass it; getTimestamp does not.
      this.calendar = DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC ? SQLDatabasePds.getReferenceCalendar() : null;
    }

   public WTResultSet(ResultSet aResultSet, Map attributeMap, ObjectTable objectTable, int base)  {
      this(aResultSet, attributeMap);
      this.objectTable = objectTable;
      this.base = base;
   }

  /**
   * returns the ascii stream for the variable at column 'idx'
   *
   **/

   public InputStream getAsciiStream(String idx) throws SQLException {
      InputStream ret = null;
      int i = indexOf(idx);
      if (i>0)
          ret=aResultSet.getAsciiStream(i);
      return ret;
   }

  /**
   * returns the binary stream for the variable at column 'idx'
   *
   **/
   public InputStream getBinaryStream(String idx) throws SQLException {
      InputStream ret = null;
      int i = indexOf(idx);
      if (i>0)
          ret=aResultSet.getBinaryStream(i);
      return ret;
   }


  /**
   * returns boolean value for the variable at the index 'idx'.
   *
   **/

   public boolean getBoolean(String idx) throws SQLException {
      boolean rc = false;

      int i = indexOf(idx);
      if (i > 0) {
         rc=aResultSet.getBoolean(i);
      }

      return rc;
   }


  /**
   * returns byte value for the variable at the index 'idx'.
   *
   **/

   public byte getByte(String idx) throws SQLException {
      byte rc = 0;

      int i = indexOf(idx);
      if (i > 0) {
         // Narrowed from short, so out-of-range values wrap; for example, 200 becomes -56.
         rc=DBProperties.PDS_HANDLE_BYTE_AS_SHORT ? (byte) aResultSet.getShort(i) : aResultSet.getByte(i);
      }

      return rc;
   }


  /**
   * returns byte array for the variable at the index 'idx'.
   *
   **/

   public byte[] getBytes(String idx) throws SQLException,DatastoreException {
      byte[] ret = null;

      int i = indexOf(idx);
      if (i>0) {
         ret=getLobAsByteArray(aResultSet.getBlob(i));
      }

      return ret;
   }


  /**
   * returns character at the index 'idx'.
   *
   **/

   public char getChar(String idx) throws SQLException {
      char result = ' ';

      int i = indexOf(idx);
      if (i > 0) {
         String value = aResultSet.getString(i);
         // Null or empty text gives a space; only the first character is kept.
         if (value != null && value.length() > 0) {
            result = value.charAt(0);
         }
      }

      return result;
   }


  /**
   * returns BigDecimal for the variable at the index 'idx'.
   *
   **/

   public BigDecimal getBigDecimal(String idx) throws SQLException {
      BigDecimal bd = null;

      int i = indexOf(idx);
      if (i>0)
         bd = aResultSet.getBigDecimal(i);

      return bd;
   }



  /**
   * returns java.sql.Date object for the variable at index 'idx'.
   *
   **/
   public Date getDate(String idx) throws SQLException {
      Date rc = null;

      int i = indexOf(idx);
      if (i>0) {
         if (calendar == null) {
            rc = aResultSet.getDate(i);
         } else {
            rc = aResultSet.getDate(i, calendar);
         }
      }

      return rc;
   }

  /**
   * returns double value for the variable at the index 'idx'.
   *
   **/
   public double getDouble(String idx) throws SQLException {
      double rc = 0;

      int i = indexOf(idx);
      if (i>0) {
         rc=aResultSet.getDouble(i);
      }

      return rc;
   }

  /**
   * returns float value for the variable at the index 'idx'.
   *
   **/
   public float getFloat(String idx) throws SQLException {
      float rc = 0;

      int i = indexOf(idx);
      if (i>0) {
         rc=aResultSet.getFloat(i);
      }

      return rc;
   }


  /**
   * returns int value for the variable at the index 'idx'.
   *
   **/
   public int getInt(String idx) throws SQLException {
      int rc = 0;

      int i = indexOf(idx);

      if (i>0) {
         try {
            rc=aResultSet.getInt(i);
         } catch (SQLException sqle) {
            // Numeric overflow/underflow: fall back to BigDecimal
            EXCEPTION_LOGGER.info("getInt() exception", sqle);
            try {
               // A null BigDecimal throws here, and the original exception is rethrown. intValue
               // keeps only the low 32 bits, so 2147483648 becomes -2147483648.
               rc = aResultSet.getBigDecimal(i).intValue();
            } catch (Exception ex) {
               // If that fails too, re-throw the original exception
               throw sqle;
            }
         }
      }

      return rc;
   }


  /**
   * returns long value for the variable at the index 'idx'.
   *
   **/
   public long getLong(String idx) throws SQLException {
      long rc = 0;

      int i = indexOf(idx);
      if (i>0) {
         try {
            rc=aResultSet.getLong(i);
         } catch (SQLException sqle) {
            // Numeric overflow/underflow: fall back to BigDecimal
            EXCEPTION_LOGGER.info("getLong() exception", sqle);
            try {
               // longValue keeps only the low 64 bits; a null BigDecimal rethrows the original
               // exception.
               rc = aResultSet.getBigDecimal(i).longValue();
            } catch (Exception ex) {
               // If that fails too, re-throw the original exception
               throw sqle;
            }
         }
      }

      return rc;
   }


  /**
   * returns Object value for the variable at the index 'idx'.
   *
   **/
   public Object getObject(String idx) throws SQLException, DatastoreException {
      Object ret = null;

      Object lob1 = null;

      int i = indexOf(idx);
      if (i>0) {
         lob1 = getLob(i);
      }

      if (lob1 != null) {
         if (blobRewriteEnabled) {
            BlobRewriter.preBlobDecode();
         }
         ret = getLobAsObject(lob1);
         if (blobRewriteEnabled && BlobRewriter.isRewriteNeeded()) {
            // step back so the locator resolves the same attribute again
            offset--;
            BlobRewriter.rewrite(getLobLocator(idx), (Serializable)ret, (Persistable)topObject);
         }

      }

      return ret;
   }


  /**
   * returns Object value for the variable at the index 'idx'.
   *
   **/
   public Object getSmallObject(String idx) throws SQLException, DatastoreException {
      Object ret = null;
      String stringObject = getString(idx);
      if (stringObject != null) {
         ret = readBlobAndRewriteIfNecessary(idx, stringObject);
      }
      return ret;
   }


  /**
   * returns short value for the variable at the index 'idx'.
   *
   **/
   public short getShort(String idx) throws SQLException {
      short rc = 0;

      int i = indexOf(idx);
      if (i>0) {
         rc=aResultSet.getShort(i);
      }

      return rc;
   }


  /**
   * Retrieves the value of the designated SQLXML in the current row
   * of this ResultSet object as a String in the Java programming language.
   *
   **/
   public String getSQLXML(String idx) throws SQLException {
      String rets = null;

      int i = indexOf(idx);
      if (i>0) {
         SQLXML sx = aResultSet.getSQLXML(i);
         rets = (sx==null) ? null : sx.getString();
         if (rets != null) {
           rets = convertFromDatastoreXml(rets);           
         }
      }

      return rets;
   }

  /**
   * returns String value for the variable at the index 'idx'.
   *
   **/
   public String getString(String idx) throws SQLException {
      String rets = null;

      int i = indexOf(idx);
      if (i>0) {
         rets=aResultSet.getString(i);
      }

      return rets;
   }


  /**
   * returns String value for the variable at the index 'idx', read from a CLOB.
   *
   **/
   public String getStringLargeObject(String idx) throws SQLException {
      String rets = null;

      int i = indexOf(idx);
      if (i>0) {
         Clob clobObject = aResultSet.getClob(i);
         if (clobObject != null) {
            // CLOB positions start at 1. The length is cast to int.
            rets = clobObject.getSubString(1,(int)clobObject.length());
         }
      }

      return rets;
   }


  /**
   * returns Time value for the variable at the index 'idx'.
   *
   **/
   public Time getTime(String idx) throws SQLException {
      Time rc = null;

      int i = indexOf(idx);
      if (i>0) {
         if (calendar == null) {
            rc=aResultSet.getTime(i);
         } else {
            rc = aResultSet.getTime(i, calendar);
         }
      }

      return rc;
   }

  /**
   * returns Timestamp value for the variable at the index 'idx'.
   *
   **/
   public Timestamp getTimestamp(String idx) throws SQLException {
      WrappedTimestamp rc = null;

      int i = indexOf(idx);
      if (i>0) {
         // Parsed from the column's string form rather than read with getTimestamp, so the
         // explicit calendar is not applied. Null or empty text gives null.
         String value = aResultSet.getString(i);
         if ( value!=null && value.length()>0 ) {
            rc=new WrappedTimestamp(value,0);
         }
      }

      return rc;
   }


  /**
   * returns unicode stream for the variable at column 'idx'
   *
   **/
   public InputStream getUnicodeStream(String idx) throws SQLException {
      InputStream ret = null;
      int i = indexOf(idx);
      if (i>0)
          ret=aResultSet.getUnicodeStream(i);
      return ret;
   }

  /**
   * returns LobLocator value for the variable at the index 'idx'.
   *
   **/
   public LobLocator getLobLocator(String idx) throws SQLException, DatastoreException{

      // Like any getter, this consumes an offset slot, so a caller that already read the attribute
      // must step offset back first. topObject must be set, which holds only inside a top-level
      // readObject.
      String columnName = getFullAttrName(idx);
      LobLocator descriptor = null;
      try {
         ClassInfo ci = WTIntrospector.getClassInfoByAttribute(columnName);

         String roleName = getDescriptorName(ci, columnName);
         descriptor =DatabaseInfoUtilities.getLobLocator(ci,roleName);

         ObjectIdentifier oid= PersistenceHelper.getObjectIdentifier((Persistable)topObject);
         descriptor.setObjectIdentifier(oid);

      }
      catch (WTIntrospectionException e) {
         throw new DatastoreException(e);
      }
      return descriptor;


   }

  /**
   * returns Boolean object wrapping the value for the variable at the index 'idx'.
   *
   **/

   public Boolean getBooleanObject(String idx) throws SQLException {
      boolean value = getBoolean(idx);
      // The value check comes first, so wasNull is consulted only when the primitive could stand
      // for SQL NULL. wasNull reports the last column actually read, and an unmapped attribute
      // performs no read.
      return (value == false && wasNull()) ? (Boolean)null : new Boolean(value);
   }

  /**
   * returns Byte object wrapping the value for the variable at the index 'idx'.
   *
   **/

   public Byte getByteObject(String idx) throws SQLException {
      byte value = getByte(idx);
      return (value == (byte)0 && wasNull()) ? (Byte)null : new Byte(value);
   }

  /**
   * returns Character object wrapping the value for the variable at the index 'idx'.
   *
   **/

   public Character getCharObject(String idx) throws SQLException {
      char value = getChar(idx);
      // wasNull alone decides here, because the default ' ' is also an ordinary value.
      return (wasNull()) ? (Character)null : new Character(value);
   }

  /**
   * returns Double object wrapping the value for the variable at the index 'idx'.
   *
   **/

   public Double getDoubleObject(String idx) throws SQLException {
      double value = getDouble(idx);
      return (value == 0.0 && wasNull()) ? (Double)null : new Double(value);
   }

  /**
   * returns Float object wrapping the value for the variable at the index 'idx'.
   *
   **/

   public Float getFloatObject(String idx) throws SQLException {
      float value = getFloat(idx);
      return (value == 0.0f && wasNull()) ? (Float)null : new Float(value);
   }

  /**
   * returns Integer object wrapping the value for the variable at the index 'idx'.
   *
   **/

   public Integer getIntObject(String idx) throws SQLException {
      int value = getInt(idx);
      return (value == 0 && wasNull()) ? (Integer)null : new Integer(value);
   }

  /**
   * returns Long object wrapping the value for the variable at the index 'idx'.
   *
   **/

   public Long getLongObject(String idx) throws SQLException {
      long value = getLong(idx);
      return (value == 0 && wasNull()) ? (Long)null : new Long(value);
   }

  /**
   * returns Short object wrapping the value for the variable at the index 'idx'.
   *
   **/

   public Short getShortObject(String idx) throws SQLException {
      short value = getShort(idx);
      return (value == 0 && wasNull()) ? (Short)null : new Short(value);
   }


  /**
   * read object**/
   public ObjectMappable readObject(String idx, ObjectMappable removeReference,Class staticClassName, boolean lastReloc) throws SQLException, DatastoreException{
      ObjectMappable rado = removeReference;
      boolean autoNavigate = false;
      String saveContainer = this.container;
      Logger cdpuLogger = null;
      try {
         // Per-class loggers are cached. When one has info enabled, the ResultSet is wrapped for
         // this call so column reads are logged.
         if ( !resultSetLoggerEnabled ) {
            Logger logger = CLASS_LOGGER_MAP.get(staticClassName);
            if ( logger == null ) {
               logger = LogR.getLogger("wt.pds.resultSet."+staticClassName.getName());
               CLASS_LOGGER_MAP.put(staticClassName,logger);
            }
            if ( logger.isInfoEnabled() ) {
               // Wrap ResultSet in order to log column value reads.
               cdpuLogger = logger;
               resultSetLoggerEnabled = true;
               aResultSet = new ResultSetLogger(aResultSet, cdpuLogger);
            }
         }
         // A null container marks the top-level call. The per-class name and size layout comes
         // from the cache, or fresh arrays sized by getMaxAttributeNameSize are filled during this
         // read and cached at the end. On a cache hit the cached arrays themselves are used, so
         // span sizes recorded later are written into the cache.
         if ( container == null ) {
            if ( blobRewriteEnabled ){
              BlobRewriter.preTopLevelObjectRead();
            }
            Object[] temp = cache.get(staticClassName);
            if ( temp != null ) {
               namesByOffset = (String[])temp[0];
               sizesByOffset = (int[])temp[1];
               offsetByName = (HashMap)temp[2];
               buildMaps = false;
            }
            else {
               int maxsize = DatabaseInfoUtilities.getMaxAttributeNameSize(staticClassName);
               namesByOffset = new String[maxsize];
               sizesByOffset = new int[maxsize];
               offsetByName = new HashMap();
               buildMaps = true;
            }
            container=idx;
            StringBuffer sb = new StringBuffer();
            sb.append(container).append('.').append("thePersistInfo.theObjectIdentifier");
            topContainerOidName = sb.toString();
         } else {
            container=getFullAttrName(idx);
         }

         // Unless this is the last relocation, the container's own column is a flag. True or SQL
         // NULL marks an auto-navigate relocation, whose columns are skipped and for which null is
         // returned. findColumn is used directly, so no offset slot is consumed.
         if ( !lastReloc ) {

            //check if it is an auto-navigate relocation
            int i = findColumn(container);
            if (i>0) {
                autoNavigate=aResultSet.getBoolean(i) || wasNull();
            }

         }

         if ( autoNavigate ) {
            // skip over the columns of this object
            if ( sizesByOffset[offset] == 0 ) {
               int sizeOffset = offset;
                  rado = createObject(idx, staticClassName);
                  Class lastContainerClass = currentContainerClass;
                  currentContainerClass = rado.getClass();
                  rado.readExternal(this);
                  currentContainerClass = lastContainerClass;
               sizesByOffset[sizeOffset] = offset - sizeOffset;
            } else {
               offset = offset + sizesByOffset[offset];
            }
            rado=null;
         }
         else {
            Object b4 = rado;

            if ( rado == null || rado instanceof WTReference) {
               rado = createObject(idx, staticClassName);
            }

            // topObject is set only at top level, and getLobLocator and blob rewrite read it.
            if ( saveContainer == null ) topObject = rado;

            // Saved and restored so that createObject in nested reads sees the class of its
            // immediate container.
            Class lastContainerClass = currentContainerClass;
            currentContainerClass = rado.getClass();
            rado.readExternal(this);
            currentContainerClass = lastContainerClass;


            // A reference passed in is replaced by a fresh instance for reading. If the result
            // equals it, the caller's instance is returned to keep its identity.
            if ( b4 != null && (b4 instanceof WTReference) && rado.equals(b4) ) {
               rado = (ObjectMappable)b4;
            }

            // Read auto-navigate role information
            RoleDescriptor[] navigates = autoNavigateCache.get(staticClassName);
            if ( navigates == null ) {
               RoleDescriptor[] roles = WTIntrospector.getClassInfo(staticClassName).getOtherSideRoles();
               ArrayList navigateList = null;
               for (int i=0; i<roles.length; i++) {
                  if (roles[i].isAutoNavigate()) {
                     if ( navigateList == null ) {
                        navigateList = new ArrayList();
                     }
                     navigateList.add(roles[i]);
                  }
               }
               navigates = navigateList == null ? EMPTY_AUTO_NAVIGATE_ROLES :
                  (RoleDescriptor[])navigateList.toArray(
                     new RoleDescriptor[navigateList.size()]);
               autoNavigateCache.put(staticClassName, navigates);
               if (mappingLoggerInfoEnabled) {
                  MAPPING_LOGGER.info("WTRS: Building Auto-navigate roles: class="+  staticClassName.getName() + " roles=" + navigateList);
               }
            }
            for (int i = 0; i < navigates.length; i++) {
               String roleName = navigates[i].getName();
               Class roleClass = navigates[i].getValidClass();
               if (mappingLoggerInfoEnabled) {
                  MAPPING_LOGGER.info("WTRS: Auto-navigate read("+i+") role=" + roleName + "(" + roleClass + ")");
               }
               // Position offset at the role's recorded slot before reading it. The role read
               // passes lastReloc true, so its flag column is not checked.
               setOffset(roleName);
               readObject(roleName,null, roleClass, true);
            }

            // Don't accept completely null persistable objects
            if( (container.equals(topContainerOidName)) &&
                  (!((ObjectIdentifier)rado).isAssigned()) && !topContainerOidName.startsWith(SURROGATE_CLASS_NAME)  ) {
                 // Reached only for the top object's own identifier when it is unassigned.
                 // Containers starting with the surrogate class name are exempt. The exception
                 // unwinds to the top-level call, which returns null for the row.
                 if (mappingLoggerInfoEnabled) {
                    MAPPING_LOGGER.info("WTRS: Skipping null object");
                 }
                 throw new UnassignedOidException();
            }
            if (objectTable == null) { //nothing to do
            }
            else if (rado instanceof ObjectReference && rado != b4) {
               ObjectReference oref = (ObjectReference)rado;
               // References are replaced by the table's shared instance, so equal references
               // across rows become one object. A reference passed in by the caller is left as is.
               rado = objectTable.getRef(oref);
               if (mappingLoggerInfoEnabled && rado != oref) {
                  MAPPING_LOGGER.info("WTRS: Shared object reference - " + ((ObjectReference)rado).getKey());
               }
            }
            else { // check for duplicate objects
               // While the layout is being built, or for anything but the object identifier,
               // persistables are registered in the table. Identifiers are looked up instead.
               if  (buildMaps || !container.endsWith("thePersistInfo.theObjectIdentifier"))  { // optimization
                  if (rado instanceof Persistable) { // careful of incoming ref!!!!!
                     objectTable.put((Persistable)rado);
                  }
               }
               else {
                  Persistable persistable = objectTable.get((ObjectIdentifier)rado);
                  if (persistable != null) {
                     if (persistable.getClass().getName().equals(((ObjectIdentifier)rado).getClassname()) ) {
                        if (mappingLoggerInfoEnabled) {
                           MAPPING_LOGGER.info("WTRS: Skipping duplicate object - " + persistable.getPersistInfo().getObjectIdentifier());
                        }
                        // The top object's identifier is already in the table with the same class.
                        // The shared exception carries the existing object, and nested levels
                        // rethrow it until the level whose static class matches.
                        DUPLICATE_EXCEPTION.setDuplicate(persistable);
                        throw DUPLICATE_EXCEPTION;
                     }
                  }
               }
            }
         }
         // Cached only after a successful top-level read. The arrays are trimmed to the names
         // actually recorded; for example, maxsize 40 with 23 names gives length-23 arrays.
         // offsetByName is shared, not copied.
         if (buildMaps && saveContainer == null) {
            int j = 0;
            for (; j< namesByOffset.length; j++) {
               if (namesByOffset[j] == null) break;
            }
            Object[] info = new Object[3];
            info[0] = new String[j];
            System.arraycopy(namesByOffset, 0, info[0], 0, j);
            info[1] = new int[j];
            System.arraycopy(sizesByOffset, 0, info[1], 0, j);
            info[2] = offsetByName;
            cache.put(staticClassName, info);
         }
         if ( saveContainer == null ) {
           if (blobRewriteEnabled) {
              BlobRewriter.postTopLevelObjectRead();
           }
         }
      }
      catch (DuplicateException e) {
         // Only the level reading the duplicate's exact class swallows it and returns the existing
         // object instead of the partly read one. remove clears the thread-local so the shared
         // instance holds no object afterwards.
         if ( staticClassName != e.getDuplicate().getClass() ) throw e;
         rado = e.getDuplicate();
         e.remove();
      }
      catch (UnassignedOidException e) {
         if ( saveContainer == null ) {
            rado = null;
         } else {
            throw e;
         }
      }
      catch (SQLException e) {
         throw e;
      }
      catch (DatastoreException e) {
         throw e;
      }
      catch (Exception sw) {
         // SQL and datastore exceptions pass unchanged. Anything else, such as from newInstance,
         // is wrapped.
         throw new DatastoreException(sw);
      }
      finally {
         // Restored on every exit path. At top level, offset and topObject are cleared even after
         // a failure, so the next read starts at slot 0.
         container = saveContainer;
         if ( saveContainer == null ) {
            this.offset = 0;           /// ERROR RECOVERY!!!!
            this.topObject = null;
         }
         // Only the call that wrapped the ResultSet unwraps it; resultSetLoggerEnabled keeps
         // nested calls from wrapping again.
         if ( cdpuLogger != null ) {
            resultSetLoggerEnabled = false;
            aResultSet = ((ResultSetLogger)aResultSet).getDelegate();
         }
      }
      return rado;
   }

  /**
   * get container**/
   public String getContainer() {
      return container;
   }

   private ObjectMappable createObject(String containerAttributeName, Class staticClass)
         throws InstantiationException, IllegalAccessException {
      Class rc = staticClass;
      if ( currentContainerClass != null) {
         ConcurrentHashMap<String,Class> attributeClassMap = constrainedClassMap.get(currentContainerClass);
         if ( attributeClassMap == null ) {
            try {
               PropertyDescriptor[] descriptors =
                     WTIntrospector.getClassInfo(currentContainerClass).getPropertyDescriptors();
               // Cache the constrained types rather than rebuilding them each time.
               attributeClassMap = new ConcurrentHashMap<String,Class>();
               for (int i = 0; i < descriptors.length; i++) {
                  if ( descriptors[i].getValue("QueryName") != null ) {
                     Object constraintClassName = descriptors[i].getValue("ConstrainedType");
                     if (constraintClassName != null) {
                        Class constraintClass = Class.forName(constraintClassName.toString());
                        attributeClassMap.put(descriptors[i].getName(), constraintClass);
                        if (mappingLoggerInfoEnabled) {
                           MAPPING_LOGGER.info("WTRS: Introspect Container:attribute " + currentContainerClass +
                              ":" + descriptors[i].getName() + " Constrained=" + constraintClass);
                        }
                     }
                  }
               }
               // Classes with no constrained attributes map to the shared empty marker, so they
               // are not introspected again. If introspection or class loading fails, nothing is
               // cached and the next call retries.
               constrainedClassMap.put(currentContainerClass, attributeClassMap.size() == 0 ? EMPTY_MAP_VALUE : attributeClassMap);
            } catch (final WTIntrospectionException wte) {
               // ignored
            } catch (final ClassNotFoundException cnfe) {
               // ignored
            }
         } else if ( attributeClassMap == EMPTY_MAP_VALUE ) {
            // The marker means no constrained types, so staticClass is used.
            attributeClassMap = null;
         }
         if (attributeClassMap != null) {
            Class mappedClass = attributeClassMap.get(containerAttributeName);
            if (mappedClass == null) {
               mappedClass = staticClass;
            } else {
               if ( mappedClass == staticClass ) {
                  // A constrained type equal to the static type adds nothing and is dropped. An
                  // emptied map is replaced by the marker.
                  attributeClassMap.remove(containerAttributeName);
                  if (attributeClassMap.size() == 0) {
                     constrainedClassMap.put(currentContainerClass, EMPTY_MAP_VALUE);
                  }
               }
               rc = mappedClass;
               if (mappingLoggerInfoEnabled) {
                  MAPPING_LOGGER.info("WTRS: Cache Container:attribute " + currentContainerClass + ":" +
                     containerAttributeName + " Static=" + staticClass + " Constrained=" + mappedClass);
               }
            }
         }
      }
      // Needs an accessible no-argument constructor. Its failures reach the caller of readObject
      // as DatastoreException.
      return (ObjectMappable)rc.newInstance();
   }

  /**
   * move to next record**/
   public boolean next() throws SQLException {
      // Each row replays the same attribute sequence from slot 0.
      offset = 0;
      return aResultSet.next();
   }


  /**
   * close ResultSet. The behaviour of calling close on a Resultset that has
   * already been closed is undefined
   *
   **/
   public void close() throws SQLException {
      aResultSet.close();
      // The delegate is dropped, so every later call on this object fails.
      aResultSet = null;
   }

  /**
   *   returns true if the record is null
   *
   **/
   public boolean wasNull() throws SQLException {
      return aResultSet.wasNull();
   }

  /**
   *   returns SQLWarning
   *
   **/
   public SQLWarning getWarnings() throws SQLException {
      return aResultSet.getWarnings();
   }

  /**
   *   clear SQLWarning
   *
   **/
   public void clearWarnings() throws SQLException {
      aResultSet.clearWarnings();
   }

  /**
   *   returns the cursor name
   *
   **/
   public String getCursorName() throws SQLException {
      return aResultSet.getCursorName();
   }


  /**
   *   returns the meta data
   *
   **/
   public ResultSetMetaData getMetaData() throws SQLException {
      return aResultSet.getMetaData();
   }

  /**
   *   find the column index of the variable named 'variableName'
   *
   **/

   public int findColumn(String variableName) {

      Integer idx = (Integer)attributeMap.get(variableName);
      // Returns -1 for an unmapped name; mapped indexes are shifted by base. Every getter treats a
      // non-positive index as absent and returns its default: null, 0, false or ' '.
      int x = (idx == null) ? -1 : idx.intValue() + base;

      if (mappingLoggerInfoEnabled) {
         MAPPING_LOGGER.info("WTRS: " + variableName + " idx = " + x);
      }

      return x;
   }

  /**
   *   return a view of the map
   *
   **/
   public Map getAttributeMap() {
      return attributeMap;
   }



// PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE //
// PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE //

   private Object getLob(int idx) throws DatastoreException, SQLException {
      try {
         return DataServicesRegistry.getDefaultPds().getLob(aResultSet,idx);
      }
      catch (DatastoreException e) {
         throw e;
      }
      catch (WTException e) {
         throw new DatastoreException(e);
      }
   }
   private byte[] getLobAsByteArray(Object lob) throws DatastoreException {
      // With LOBs disabled this yields null, the same as SQL NULL.
      if (getLobsDisabled() ) {
         return null;
      }
      try {
         return DataServicesRegistry.getDefaultPds().getLobAsByteArray(null,lob);
      }
      catch (DatastoreException e) {
         throw e;
      }
      catch (WTException e) {
         throw new DatastoreException(e);
      }
   }
   private Object getLobAsObject(Object lob) throws DatastoreException {
      if (getLobsDisabled() ) {
         if (blobLoggerInfoEnabled) {
            BLOB_LOGGER.info("getLobAsObject() Lobs disabled, returning null");
         }
         return null;
      }
      try {
         return DataServicesRegistry.getDefaultPds().getLobAsObject(null,lob);
      }
      catch (DatastoreException e) {
         throw e;
      }
      catch (WTException e) {
         throw new DatastoreException(e);
      }
   }



   /**
   *   set the offset**/
   private void setOffset(String name) {
      String fullAttrName = buildFullAttrName(name);
      Integer offsetObject = (Integer)offsetByName.get(fullAttrName);
      if (offsetObject == null) {
         // Names in namesByOffset are interned, so identity comparison is enough. If the name is
         // not recorded yet, offset stays where it is and that position is remembered for the
         // name.
         name = fullAttrName.intern();
         int i;
         loop:
         for(i=0; i!=namesByOffset.length; ++i) {
            if (namesByOffset[i] == null) break;
            if (name == namesByOffset[i]) {
               offset = i;
               break loop;
            }
         }
         offsetByName.put(fullAttrName, new Integer(offset));
      }
      else {
         offset = offsetObject.intValue();
      }
   }

   /**
    * return the column index of a column
    * @param attrName
   */
   private int indexOf(String attrName) {
      return findColumn(getFullAttrName(attrName));
   }

  /**
   * Retrieves whether the attribute maps are being built**/
   public boolean getBuildMaps() {
      return buildMaps;
   }

   /**
   *   Prefix column name with the container if not a primary object.
   *
   **/
   public String getFullAttrName(String name) {
      String value = name;
      if (container != null) {
         // Each call consumes one offset slot. The name already stored at the current slot is
         // reused; otherwise it is built from the container and stored interned. For one top-level
         // class, attributes must therefore be read in the same order on every row, or names land
         // on the wrong columns.
         value = namesByOffset[offset];
         if (value == null) {
            value = buildFullAttrName(name);
            namesByOffset[offset] = value.intern();
         }
         if (mappingLoggerInfoEnabled) {
            MAPPING_LOGGER.info("WTRS: offset= "+ offset+ " Attribute name="+name+" columnName ="+value);
         }
         ++offset;
      }
      return value;
   }

   private String buildFullAttrName(String attrName) {
      StringBuffer temp = new StringBuffer(container);
      temp.append('.');
      temp.append(attrName);
      return temp.toString();
   }



  /**
   *   get desc name
   *
   **/
   private String getDescriptorName(ClassInfo ci, String name) {
     // Strips the class name and the following dot; for example, "a.B.attr" with class "a.B" gives
     // "attr".
     String columnName = name.substring(ci.getClassname().length()+1, name.length());
      return columnName;
   }

  /**
   * get topObject
   *
   **/
   public ObjectMappable getTopObject() {
      return topObject;
   }

  /**
   * get whether blob rewrite is enabled
   *
   **/
   public boolean getBlobRewriteEnabled() {
      return blobRewriteEnabled;
   }

   /**
    * Sets the Lob flags for this thread
    * This method returns the original value of the
    * flag.
    *
    * @param lobsDisabled The value for the flag.
    * @return The previous value of the flag.
   */
   public static boolean setLobsDisabled(boolean lobsDisabled) {
      if (BLOB_LOGGER.isInfoEnabled()) {
         BLOB_LOGGER.info("setLobsDisabled: disabled=" + lobsDisabled);
      }
      if (BLOB_LOGGER.isTraceEnabled()) {
         BLOB_LOGGER.trace("setLobsDisabled()", new Throwable());
      }
      // Returns the previous value so callers can restore it. At trace level the caller's stack is
      // also logged.
      boolean value = getLobsDisabled();
      LOBS_DISABLED.set(lobsDisabled);
      return value;
   }

    // A single shared instance is thrown for every duplicate object.
    static class DuplicateException extends DatastoreException {

        // Thread-local so the shared instance can be used from several threads.
        private ThreadLocal<Persistable> duplicate = new ThreadLocal<Persistable>();

        void setDuplicate(Persistable value) {
            duplicate.set(value);
        }

        Persistable getDuplicate() {
            return duplicate.get();
        }

        void remove() {
            duplicate.remove();
        }
    }

    /**
     * Created once, so its stack trace reflects creation, not the throw site.
     */
    private static final DuplicateException DUPLICATE_EXCEPTION = new DuplicateException();

    class UnassignedOidException extends DatastoreException {};

}
