package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectTable;
import wt.fc.Persistable;
import wt.introspection.AliasDescriptor;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.log4j.LogR;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.FromClause;
import wt.query.QueryException;
import wt.query.SQLFunction;
import wt.query.TableColumn;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Builds select clauses and objects for Persistable query items
 *
 * @see ItemBuilder
**/
public class PersistableItemBuilder implements ItemBuilder, Externalizable, Cloneable {

    private static final String RESOURCE = "wt.pds.pdsResource";
    private static final String CLASSNAME = PersistableItemBuilder.class.getName();

    //The index into the queries vector

    private int classIndex;

    /**
     * Not serialized. createPersistentRetrieve sets it and reset clears it, so build() depends on
     * that call having happened first.
     */
    private transient PersistentRetrieveIfc psr;

    private boolean useViewTableAlias = true;

    private Persistable refreshObject;

    static final long serialVersionUID = 1;

    /**
     * externalization version id number
     */
    public static final long EXTERNALIZATION_VERSION_UID = -8039357148050499710L;
    /**
     * Older stream id that still has the same field layout as the current one; readOldVersion
     * accepts it.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 348524707060777659L;


    private static final Logger MAPPING_LOGGER = LogR.getLogger(
                "wt.pom.mapping");

    /**
     * class name for object being read.
    **/
    private transient Class targetClass;

   /**
    * Oracle TO_CHAR mask (day, month, year, 24-hour time), so timestamps are selected as text in
    * this layout.
    */
   private static final ConstantExpression TIMESTAMP_FORMAT_EXPRESSION =
        new ConstantExpression("dd mm yyyy hh24:mi:ss");

   /**
    * Shared by all instances and keyed first by class name, then by the select key. Access is
    * guarded by synchronizing on the map, and nothing here ever removes entries.
    */
   private static final HashMap SQL_MAP = new HashMap();

   private static DMLGenerator dmlGenerator = null;

    /**
     * Writes the contents of the PersistableItemBuilder out to an object stream.
     * @serialData writes the classIndex integer, the refreshObject, and the useViewTableAlias boolean.
     * @throws IOException  if writing the object fails.
    **/
    public void writeExternal(ObjectOutput out) throws IOException {
        // The version id comes first so readVersion can choose a layout. The field order that
        // follows must match readVersion_8039357148050499710.
        out.writeLong(EXTERNALIZATION_VERSION_UID);

        out.writeInt(classIndex);
        out.writeObject(refreshObject);
        out.writeBoolean(useViewTableAlias);

    }

    /**
     * Reads the contents of the PersistableItemBuilder incoming object stream.
     * @throws IOException if reading the object fails.
     * @throws ClassNotFoundException if the class for the object being read cannot be found.
    **/
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long versionId = in.readLong();
        readVersion(this, in, versionId, false, false);
    }


    /**
     * read the appropriate version of the serialized form
    **/
    protected boolean readVersion(PersistableItemBuilder obj, ObjectInput in, long versionId, boolean isRead, boolean chkVersion)
            throws IOException,ClassNotFoundException {

        boolean done = false;

        // Any id other than the current one goes to readOldVersion. That method accepts only
        // OLD_FORMAT_VERSION_UID and throws InvalidClassException for anything else.
        if (versionId == EXTERNALIZATION_VERSION_UID) {
            done = readVersion_8039357148050499710(in, versionId, chkVersion);
        } else {
            done = readOldVersion(in, versionId, isRead, chkVersion);
            // An old-format object read through PDSObjectInput asks for its blob to be rewritten
            // in the current format.
            if (in instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                //request that old blob be re-written into new format.
            }
        }

        return done;
    }

    private boolean readOldVersion(ObjectInput in, long versionId, boolean isRead, boolean chkVersion) throws IOException,ClassNotFoundException {

        boolean done = false;

        if (versionId == OLD_FORMAT_VERSION_UID) {

            classIndex = in.readInt();

            refreshObject = (Persistable)in.readObject();

            useViewTableAlias = in.readBoolean();

            done = true;
        } else {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
                           "stream classdesc externalizationVersionUID=" + versionId +
                           " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        return done;
    }

    /**
     * Returns the index into the fromClasses vector.
     * @return integer classIndex
    **/
    public int getClassIndex()
    {
        return classIndex;
    }

    /**
     * Sets the index into the fromClasses vector.
     * @param _classIndex the index of the classes
     * @exception WTPropertyVetoException
    **/
    public void setClassIndex(int _classIndex)
    	throws WTPropertyVetoException
    {
        classIndex = _classIndex;
    }
    /**
     * Returns the useViewTableAlias boolean property.
     * @return boolean useViewTableAlias
    **/
    public boolean isUseViewTableAlias() {
        return useViewTableAlias;
    }

    /**
     * Sets the useViewTableAlias boolean property
     * @param _useViewTableAlias the new value
     * @exception WTPropertyVetoException
    **/
    public void setUseViewTableAlias(boolean _useViewTableAlias)
            throws WTPropertyVetoException
    {
        useViewTableAlias = _useViewTableAlias;
    }


    /**
     * Returns a refreshObject (Persistable)
     * @return Persistable refreshObject
    **/
    public Persistable getRefreshObject() {
        return refreshObject;
    }

    /**
     * Sets the refreshObject (Persistable)
     * @param _refreshObject the new refresh object
     * @exception WTPropertyVetoException
    **/
    public void setRefreshObject(Persistable _refreshObject)
        throws WTPropertyVetoException
    {
        refreshObject=_refreshObject;
    }


    /**
     * Creates a PersistableItemBuilder corresponding to the given
     * index in the fromClasses vector.
     * @param _classIndex the classIndex
     * @throws WTPropertyVetoException if error during set
    **/
    public PersistableItemBuilder(int _classIndex)
        throws WTPropertyVetoException
    {
        setClassIndex(_classIndex);
    }

    /**
     * Creates a new PersistableItemBuilder.
    **/
    public PersistableItemBuilder() {
    }

    /**
     * returns the ClassInfo based on the relative position in the
     * passed in vector.
     * @param classInfos a vector of classInfos
     * @throws WTException
    **/
    protected ClassInfo getClassInfo(Vector classInfos) throws WTException {
        // classIndex must be a valid position in classInfos, or elementAt throws.
        return (ClassInfo) classInfos.elementAt(classIndex);
    }

    // build the full column select ( prefix.column )
    protected void buildColumnSelect(String alias, String columnName, StringBuffer sqlBuffer) 
        throws PersistenceException 
    {
        if (alias != null) {
           // A null alias yields an unqualified column name.
           sqlBuffer.append(alias).append('.');
        }
        sqlBuffer.append(columnName);
    }

    // build the timestamp select ( TO_CHAR(prefix.column, format) )
    protected void buildTimestampSelect(String alias, String columnName, StringBuffer sqlBuffer) 
        throws PersistenceException 
    {
       try {
           String result = SQLFunction.newSQLFunction("TO_CHAR",
                                 new TableColumn(alias, columnName),
                                 TIMESTAMP_FORMAT_EXPRESSION).getExpression(false,
                                                                            null,null,false);
           sqlBuffer.append(result);
        } catch (WTException e) {
           throw new PersistenceException(e);
        }
    }
 
    // build the classname select as a quoted class name literal
    protected void buildClassnameSelect(String alias, String columnName, ClassInfo classInfo, StringBuffer sqlBuffer) 
        throws PersistenceException 
    {
       // alias and columnName are ignored. The select emits the class name as a quoted literal
       // instead of reading the column.
       getDMLGenerator().quote(classInfo.getClassname(), sqlBuffer);
    }

    // build the full column select ( prefix.column )
    protected void buildColumnSelect(String alias, AliasDescriptor descriptor, StringBuffer sqlBuffer) 
        throws PersistenceException 
    {
        if (alias != null) {
          String tableAlias = descriptor.getTableAlias();
          sqlBuffer.append(alias);
          // Table alias "A" is never appended. With alias "A0", table alias "B" gives "A0B.col",
          // while "A" gives "A0.col".
          if ( isUseViewTableAlias() && (!tableAlias.equals("A")) ) {
             sqlBuffer.append(tableAlias);
          }
          sqlBuffer.append('.');
        }
        sqlBuffer.append(descriptor.getBaseColumnName());
    }

    // build the timestamp select ( TO_CHAR(prefix.column, format) )
    protected void buildTimestampSelect( String alias, AliasDescriptor descriptor, StringBuffer sqlBuffer )
              throws PersistenceException {
       try {
          String result = null;
          String alias2 = null;
          StringBuffer sb = new StringBuffer();
          if (alias != null) {
             String tableAlias = descriptor.getTableAlias();
             sb.append(alias);
             if ( isUseViewTableAlias() && (!tableAlias.equals("A")) ) {
                sb.append(descriptor.getTableAlias());
             }
             alias2 = sb.toString();
          } else {
             // Here alias is null, so the TO_CHAR column is unqualified.
             alias2 = alias;
          }

          result = SQLFunction.newSQLFunction("TO_CHAR",
                                new TableColumn(alias2, descriptor.getBaseColumnName()),
                                TIMESTAMP_FORMAT_EXPRESSION).getExpression(false,null,null,false);
          sqlBuffer.append(result);
       } catch ( WTException e) {
            throw new PersistenceException(e);
       }
    }

    /**
     * Gets the number of queries used by this item.
     * @return int itemCount
    **/
    public int getItemCount() {
        return 1;
    }

    /**
     * Determines whether this ItemBuilder is DescendantQueryTypeCompatible
     * @return boolean
     *
    **/
    public boolean isDescendantQueryTypeCompatible() {
        return false;
    }

    /**
     * Returns an array of classIndexes
     * @return int[]
     *
    **/
    public int[] getAccessControlledFromIndicies() {
        return new int[] {classIndex};
    }

    /**
     * Returns an array of fromIndices.
    **/
    public int[] getFromIndicies(){

        return new int[] {classIndex};
    }

    /**
     * returns an array of columns
     * @return ColumnExpression[]
     *
    **/
    public ColumnExpression[] getColumns() throws WTException {
        return null;
    }

    /**
     * Builds sql select statement
     * @param classes the vector of classes involved in query
     * @param aliases
     * @param attrMapInfo
     * @param sqlBuffer the stringbuffer to receive the sql
     * @return integer
    **/
    public int buildSelect(Vector classes, Vector aliases, AttributeMapInfo attrMapInfo, StringBuffer sqlBuffer)
            throws PersistenceException {

        int count = -1;

        ClassInfo classInfo = null;

        try {
            classInfo = getClassInfo(FromClause.getClassInfos(classes));
        } catch (QueryException qe) {
            throw new PersistenceException(qe);
        } catch (WTException qe) {
            throw new PersistenceException(qe);
        }

        //Determine the appropriate column descriptor array to use.
        ColumnDescriptor[] cds = attrMapInfo.getColumnDescriptors(classInfo);

        Map sqlMap = getSQLMap();

        String sql = null;

        // The lookup and the insert happen under one lock so that two threads cannot both miss and
        // store a select for the same key.
        synchronized (sqlMap) {
           String classname = classInfo.getClassname();
           Map classSQLMap = (Map) sqlMap.get(classname);
           if (classSQLMap == null) {
              classSQLMap = new HashMap();
              sqlMap.put(classname, classSQLMap);
           }
           String IdString = aliases == null ? null : (String) aliases.elementAt(classIndex);

           String alias = getAlias( aliases );
           count = IdString == null ? 0 : classIndex +1;
           // Cached SQL depends on the alias, the view-alias flag and the column names in order.
           // For example, alias "A0", flag true and columns a, b give "A0|true|a,b,".
           String sqlKey = alias + '|' + isUseViewTableAlias() + '|' + getColumnsKey(cds);
           sql = (String)  classSQLMap.get(sqlKey);
           if (sql == null) {
              StringBuffer sqlBuffer2 = new StringBuffer(2 * 1024);
              buildSQLSelect( cds, classInfo, IdString, sqlBuffer2 );
              sql = sqlBuffer2.toString();
              classSQLMap.put(sqlKey,sql);
            }
        } 

        sqlBuffer.append(sql);

        // Returns the number of columns appended, not count.
        return cds.length;
    }

    protected String getAlias( Vector aliases ) {
       return aliases == null ? null : (String) aliases.elementAt(classIndex);
    }

    private static String getColumnsKey(ColumnDescriptor[] cds) {
       StringBuffer sb = new StringBuffer();
       for (int i = 0; i < cds.length; i++) {
          // Every name, including the last, is followed by a comma.
          sb.append(cds[i].getName()).append(',');
       }
       return sb.toString();
    }


    /**
     * Builds object from returned result set
     * @return Object
     *
    **/
    public Object build() throws PersistenceException {
        Object obj = null;

        try {
            if(MAPPING_LOGGER.isInfoEnabled())
                MAPPING_LOGGER.info("Building persistable class: " + targetClass);
            // targetClass and psr must already be set by createPersistentRetrieve.
            obj = psr.readObject(targetClass.getName(), getRefreshObject(), targetClass, true);
        } catch (SQLException se) {
            throw new DatastoreException(se);
        }
        return obj;

    }

    /**
     * creates a persistent retrieve object
     * @return integer count or columns
     * @param rs a ResultSet
     * @param attrMapInfo the attribute map info
     *
    **/
    public int createPersistentRetrieve(ResultSet rs, ObjectTable objectTable, int count,
                                        AttributeMapInfo attrMapInfo)
              throws PersistenceException
    {
        int numColumns = 0;

        try {
            // first column contains name of classname
            String className = rs.getString(count+1);
            // JDBC columns are 1-based, so count is the number of columns that come before this
            // item's class name column.
            targetClass = Class.forName(className);
            if(MAPPING_LOGGER.isInfoEnabled())
                MAPPING_LOGGER.info("Building persistent retrieve for class: " + targetClass);
            Map attributeStringToIndex = attrMapInfo.getAttributeIndexMap(targetClass);
            numColumns = attributeStringToIndex.size();
            psr = new WTResultSet(rs,attributeStringToIndex,objectTable,count);
        } catch (ClassNotFoundException cnfe) {
            throw new PersistenceException(cnfe);
        } catch (SQLException se) {
            throw new DatastoreException(se);
        }

        return numColumns;

    }

    /**
     * returns the primary class
     * @return Class
     *
    **/
    public Class getPrimaryClass(Vector classes){
        return null;
    }

    /**
     * resets the psr and the targetClass to null
     *
    **/
    public void reset() {
        targetClass = null;
        psr = null;
    }

    /**
     * builds an empty aggregate column
     * @return integer count of columns
     * @param attrMapInfo the attribute map info
     * @param sqlBuffer the StringBuffer to append the sql
    **/
    public int buildEmptyAggregateColumn(AttributeMapInfo attrMapInfo, StringBuffer sqlBuffer)
        throws  PersistenceException
    {
        return 0;
    }

    /**
     * Does nothing for this builder.
     *
    **/
    public void setTimeStampAttributeTimestampDisabled() throws WTException {
    }

    /**
     * reads the appropriate version of the serialized form for version 8039357148050499710
    **/
    private boolean readVersion_8039357148050499710(ObjectInput in, long versionId, boolean chkVersion)
            throws IOException, ClassNotFoundException {

        boolean done = false;

        classIndex = in.readInt();

        refreshObject = (Persistable)in.readObject();

        useViewTableAlias = in.readBoolean();

        done = true;
        return done;
    }



	Class getTargetClass () {
		return this.targetClass;
	}

   protected Map getSQLMap() {
      return SQL_MAP;
   }

   protected void buildSQLSelect( ColumnDescriptor[] cds, ClassInfo classInfo, String alias, StringBuffer sqlBuffer ) 
              throws PersistenceException {

        // cds must hold at least one descriptor, because both loops read cds[0] before checking
        // the length.
        boolean isBaseTable = DatabaseInfoUtilities.isBaseTable(classInfo);

        int i = 0;

        if (DatabaseInfoUtilities.isAutoNavigate(classInfo)) {
           do {
              // When auto-navigating, every descriptor must be an AliasDescriptor or this cast
              // fails.
              AliasDescriptor acd = (AliasDescriptor) cds[i];
              if (cds[i].getJavaType().equals("java.sql.Timestamp")
                        || cds[i].getJavaType().equals("Timestamp")) {
                 buildTimestampSelect(alias, acd, sqlBuffer);
              } else if ( cds[i].getName().equals( "thePersistInfo.theObjectIdentifier.classname" )) {
                 String columnName = DatabaseInfoUtilities.getValidColumnName( cds[i], true );
                 buildClassnameSelect(alias, columnName, classInfo, sqlBuffer);
              } else {
                 buildColumnSelect(alias, acd, sqlBuffer);
              }
              // Commas go between entries only, never after the last one.
              if ( ++i < cds.length )  {
                 sqlBuffer.append(',');
              } else {
                 break;
              }
           } while(true);
        } else {
           do {
              String columnName = DatabaseInfoUtilities.getValidColumnName( cds[i], isBaseTable);
              if (cds[i].getJavaType().equals("java.sql.Timestamp")
                        || cds[i].getJavaType().equals("Timestamp")) {
                 buildTimestampSelect(alias, columnName, sqlBuffer);
              } else if ( cds[i].getName().equals( "thePersistInfo.theObjectIdentifier.classname" )) {
                 buildClassnameSelect(alias, columnName, classInfo, sqlBuffer);
              } else {
                 buildColumnSelect(alias, columnName, sqlBuffer);
              }
              if ( ++i < cds.length ) {
                 sqlBuffer.append(',');
              } else {
                 break;
              }
           } while (true);
        }
    }

    private static DMLGenerator getDMLGenerator() {
       // Looked up lazily without synchronization, so concurrent first calls may each do the
       // lookup.
       if ( dmlGenerator == null ) {
          dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
       }
       return dmlGenerator;
    }

	/*
	 * creates a copy of the ItemBuilder
	 */
	public ItemBuilder clone()  {
		// Shallow copy: refreshObject is shared, and the transient psr and targetClass are not
		// carried over.
		PersistableItemBuilder newB  = new PersistableItemBuilder();
		newB.refreshObject = refreshObject;
		newB.classIndex = classIndex;
		newB.useViewTableAlias = useViewTableAlias;
		return newB;
	}
}
