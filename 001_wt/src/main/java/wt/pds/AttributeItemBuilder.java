package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectTable;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.SQLFunction;
import wt.query.TableExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WrappedTimestamp;

/**
 * ItemBuilder for simple attributes, where the attribute values are
 * retrieved from a particular set of columns from a particular table
 * or set of joined tables.
 */
public class AttributeItemBuilder extends BasicItemBuilder implements Externalizable {
    private static final String CLASSNAME = AttributeItemBuilder.class.getName();

    /** current result set - if in middle of processing for retrieve statement */
    private transient ResultSet resultSet;

    /** whether this builder is only used to select the column */
    private boolean selectOnly = false;

    /** the column(s) used to fetch attribute */
    private ColumnExpression[] columns;

    /** the indicies of the tables from which the attributes are to be fetched or null */
    private int[] classIndicies;

    /** the current column offset */
    private transient int offset;

    /** whether column aliases are enabled */
    private boolean columnAliasEnabled = true;

    /** whether timestamp processing is enabled for this builder */
    private boolean timestampProcessingEnabled = true;

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = -5054558584820221709L;
    protected static final long OLD_FORMAT_VERSION_UID = 8431155459549734589L;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        out.writeObject(classIndicies);
        out.writeBoolean(columnAliasEnabled);
        out.writeObject(columns); 
        out.writeBoolean(selectOnly);
        out.writeBoolean(timestampProcessingEnabled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The leading long selects the reader. Any value other than the two known constants ends
        // in an InvalidClassException from readOldVersion.
        long version = in.readLong();
        readVersion(this, in, version, false, false);
    }
    
    /**
     * Reads the streams contents based on version information
     * @param obj Object of type AttributeItemBuilder
     * @param in the input to read from
     * @param version of the data to be read
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected boolean readVersion(AttributeItemBuilder obj, ObjectInput in, long version
                                  , boolean increaseLevel, boolean decreaseLevel)
            throws IOException, ClassNotFoundException {
        boolean returnVal = false;
        /* versions in descending chronological order */
        if (version == EXTERNALIZATION_VERSION_UID) {
            returnVal = readVersion_5054558584820221709L(in,version,decreaseLevel);
        } else {
        	// Older streams are read with the old reader. When read through a PDSObjectInput, a
        	// rewrite is also requested so the stored blob is saved again in the current format.
        	returnVal = readOldVersion(in, version, increaseLevel, decreaseLevel);	
        	if (in instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
             }
        }
        return returnVal;
    }
    
    /**
     * Reads the older format (version prior to EXTERNALIZATION_VERSION_UID)
     * @param in the input to read from
     * @param version of the data to be read
     * @throws IOException
     * @throws ClassNotFoundException
     */
	private boolean readOldVersion(ObjectInput in, long version,
			boolean increaseLevel, boolean decreaseLevel)
			throws IOException, ClassNotFoundException {
		boolean returnVal = false;
		// The old format holds the same five fields in the same order as the current one, so only
		// the version value differs between them.
		if (version == OLD_FORMAT_VERSION_UID) {
			returnVal = true;
			classIndicies = (int[]) in.readObject();
			columnAliasEnabled = in.readBoolean();
			columns = (ColumnExpression[]) in.readObject();
			selectOnly = in.readBoolean();
			timestampProcessingEnabled = in.readBoolean();
		} else {
			throw new InvalidClassException(CLASSNAME,
					"Local class not compatible: stream classdesc "
							+ "externalizationVersionUID=" + version
							+ " local class externalizationVersionUID="
							+ EXTERNALIZATION_VERSION_UID);
		}

		return returnVal;
	}

    ////////////////////////////////////////////////////////////////////
    // protected methods
    // ////////////////////////////////////////////////////////////////////
    protected ResultSet getResultSet() {
        return resultSet;
    }

    // ////////////////////////////////////////////////////////////////////
    // public methods
    // ////////////////////////////////////////////////////////////////////
    /**
     * Is this builder used to fetch the column in a select only?
     */
    @Override
    public boolean isSelectOnly() {
        return selectOnly;
    }

    /**
     * Set whether this builder is only used to select the column
     */
    @Override
    public void setSelectOnly(boolean selectOnly) throws WTPropertyVetoException {
        this.selectOnly = selectOnly;
    }

    /**
     * Get the column off which we retrieve the attribute
     */
    @Override
    public ColumnExpression[] getColumns() throws WTException {
        return columns;
    }

    /**
     * Get the column offset
     */
    protected int getOffset() {
        return offset;
    }

    /**
     * Get the column alias enabled property
     */
    public boolean isColumnAliasEnabled() {
        return columnAliasEnabled;
    }

    /**
     * Set the column alias enabled property
     */
    public void setColumnAliasEnabled(boolean enabled) throws WTPropertyVetoException {
        columnAliasEnabled = enabled;
    }

    /**
     * Get the timestamp processing enabled property
     */
    public boolean isTimestampProcessingEnabled() {
        return timestampProcessingEnabled;
    }

    /**
     * Set the timestamp processing enabled property
     */
    public void setTimestampProcessingEnabled(boolean enabled) throws WTPropertyVetoException {
        timestampProcessingEnabled = enabled;
    }

    /**
     * Construct an empty AttributeItemBuilder
     */
    public AttributeItemBuilder() {
        super();
    }

    /**
     * Construct a standard AttributeItemBuilder for fetching a single field value
     */
    public AttributeItemBuilder(int classIndex, ColumnExpression column, boolean selectOnly)
                                                                     throws WTPropertyVetoException {
        this(new ColumnExpression[] { column }, new int[] { classIndex }, selectOnly);
    }

    /**
     * Construct a standard AttributeItembuilder for generic use
     */
    public AttributeItemBuilder(ColumnExpression[] columns, int[] classIndicies, boolean selectOnly) throws WTPropertyVetoException {
        super();
        this.columns = columns;
        this.classIndicies = classIndicies;
        this.selectOnly = selectOnly;
    }

    /**
     * Construct an AttributeItemBuilder for state fetching
     */
    public AttributeItemBuilder(ColumnExpression idA1Column, ColumnExpression versionIdColumn,
                                int classIndex) throws WTPropertyVetoException {
        // A state fetch selects the id and version columns, both from the same table.
        this(new ColumnExpression[] { idA1Column, versionIdColumn }, new int[] { classIndex, classIndex }, false);
    }

    // ////////////////////////////////////////////////////////////////////
    // ItemBuilder interface
    // ////////////////////////////////////////////////////////////////////
    /**
     * Get the column count (1 or 0 if selectOnly)
     */
    @Override
    public int getItemCount() {
        // A select-only builder adds its columns to the select but produces no item from them.
        if (selectOnly) {
            return 0;
        }
        return 1;
    }

    /**
     * This builder can be used when the query type is a descendant query
     */
    @Override
    public boolean isDescendantQueryTypeCompatible() {
        return true;
    }

    /**
     * No access controlled from indicies for this builder
     */
    @Override
    public int[] getAccessControlledFromIndicies() {
        return null;
    }

    /**
     * Used by creators to determine which tables are referenced
     * by this query.
     * 
     * @return the indicies of the tables from which the attributes are to be
     *         fetched or null.
     */
    @Override
    public int[] getFromIndicies() {
        return classIndicies;
    }

    /**
     * Build the select clause to fetch the column
     * 
     * @param tables -
     *            Collection of currently referenced TableExpressions
     * @param aliases -
     *            Collection of the currently referenced String aliases
     * @param stateInfo -
     *            Bookkeeping information for partly fetched results
     * @param select -
     *            SQL select string
     * @returns the number of columns required or 0 if none are required
     */
    @Override
    public int buildSelect(Vector tables, Vector aliases, AttributeMapInfo stateInfo,
                                         StringBuffer select) throws PersistenceException {
        int count = 0;
        try {
            // loop across columns; append column expressions to select
            String[] fromAliases = buildAliases(tables, aliases, classIndicies, getColumns());
            String columnString = null;
            boolean convert = this.processTimestamp();
            int i = 0;
            int aliasOffset = 0;
            // A do/while runs its body before testing, so an empty columns array throws
            // ArrayIndexOutOfBoundsException, and null throws NullPointerException. At least one
            // column is required.
            do {
                if (MAPPING_LOGGER.isInfoEnabled()) {
                    MAPPING_LOGGER.info("Building column: " + columns[i].toString());
                }
                // Each column takes as many from-aliases as it reports. aliasOffset moves by that
                // count so the next column starts at its own slice of fromAliases.
                int cols = columns[i].setFromAlias(fromAliases, aliasOffset);
                aliasOffset += cols;
                if (aliases != null) {
                   processClassAttributes(tables, aliases, classIndicies, columns[i]);
                }

                // for a class attribute column, select the class name constant
                // (followed by the column name when aliases are disabled)
                if (columns[i] instanceof ClassAttribute) {
                    ClassAttribute ca = (ClassAttribute) columns[i];
                    columnString = ca.getClassnameConstant(tables,aliases);
                    // When aliases are disabled, the column name is put after the class name
                    // constant. It then acts as the alias that the retrieving side expects in
                    // place of the column alias.
                    if ((columnString != null) && columnAliasEnabled == false) {
                        if (ca.getColumnAlias() != null) {
                            // add in the column name for the time stamp value
                            columnString = columnString + " "
                                           + ca.getColumnDescriptor().getColumnName();
                        }
                    }     
                }

                // otherwise use the column's own expression
                if (columnString == null) {
                    columnString = columns[i].getExpression(
                        false, tables, aliases, false);
                }
                if (columnString != null) {
                    if (count > 0) {
                        select.append(',');
                    }
                    ++count;

                    // If processing timestamp columns should use the "TO_CHAR" conversion
                    if (convert) {
                        columnString = SQLFunction.newSQLFunction("TO_CHAR",
                                                                  columns[i],
                                                                  TIMESTAMP_FORMAT_EXPRESSION).getExpression(false, tables, aliases, false);
                    }
                    select.append(columnString);

                    // if we are applying aliases, append column alias suffix
                    if (columnAliasEnabled) {
                        String columnAlias = columns[i].getColumnAlias();
                        if (columnAlias != null) {
                            select.append(' ').append(columnAlias);
                        }
                    }
                }
                // reset so the next column computes its own expression
                columnString = null;
                // Note: if columnAliasEnabled the builder used on retrieval
                // must know this or select and from will be mismatched.
                // We will depend on this to set up the create retrieve build.
                ++i;
            } while (i != columns.length);
        } catch (WTException e) {
            throw PersistenceException.getPersistenceException(e);
        }
        // The return value is 0 when no column produced an expression. Otherwise it is the full
        // column count, even if some columns were skipped, so it is the count of columns the
        // caller reserves.
        if (count == 0) {
            return 0;
        }
        return columns.length;
    }

    /**
     * Build the attribute
     */
    @Override
    public Object build() throws PersistenceException {
        Object obj = null;
        try {
            // If processing timestamps use unique conversion
            if (processTimestamp()) {
                String time = resultSet.getString(offset);
                if (time != null && time.length() > 0) {
                    obj = new WrappedTimestamp(time, 0);
                }
            } else {
                // The reference calendar is fetched lazily, once per instance, and only when
                // explicit JDBC time zones are configured. Otherwise a null calendar is passed on.
                if (DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC && calendar == null) {
                    calendar = SQLDatabasePds.getReferenceCalendar();
                }
                obj = objectBuilder.getResultSetObject(resultSet, offset, this, calendar);
            }
            return obj;
        } catch (PersistenceException e) {
            throw e;
        } catch (WTException e) {
            throw new PersistenceException(e);
        } catch (SQLException e) {
            throw new DatastoreException(e);
        }
    }

    /**
     * Create required persistent store on retrieval
     * 
     * @return number of columns skipped
     */
    @Override
    public int createPersistentRetrieve(ResultSet resultSet, ObjectTable objectTable, int offset,
                                        AttributeMapInfo info) throws PersistenceException {
        // JDBC column indexes start at 1, so a zero-based offset of 4 makes build() read column 5.
        // The return value tells the caller to advance past all of this builder's columns, even
        // though build() reads only the first one.
        this.offset = offset + 1;
        this.resultSet = resultSet;
        this.objectTable = objectTable;
        return columns.length;
    }

    /**
     * Get the primary class of the builder This is used when processing class
     * attributes and class names
     */
    @Override
    public Class getPrimaryClass(Vector tables) {
        return null;
    }

    /**
     * Reset the builder to allow a second build sequence This is used when
     * retrieving joined objects.
     */
    @Override
    public void reset() {
        resultSet = null;
        offset = 0;
        objectTable = null;
    }

    /**
     * Builds an empty aggregate column: constants are kept, COUNT becomes 0
     * and anything else becomes a null expression.
     */
    @Override
    public int buildEmptyAggregateColumn(AttributeMapInfo stateInfo, StringBuffer select)
                                                                    throws PersistenceException {
        int count = 0;
        try {
            String selectStatement = null;
            int i = 0;
            do {
                if (MAPPING_LOGGER.isInfoEnabled()) {
                    MAPPING_LOGGER.info("Building column: " + columns[i].toString());
                }
                if (columns[i] instanceof ConstantExpression) {
                    selectStatement = columns[i].getExpression(false, null, null, false);
                } else if (columns[i] instanceof SQLFunction) {
                    SQLFunction function = (SQLFunction) columns[i];

                    // An empty aggregate must look like the aggregate over no rows: COUNT yields
                    // 0, while other functions and plain columns yield a typed null, so the column
                    // types still line up with a real select.
                    if (function.getName().equals("COUNT")) {
                        selectStatement = " 0 ";
                    } else {
                        selectStatement = getDMLGenerator().getNullExpression(columns[i].getJavaType());
                    }
                } else {
                    selectStatement = getDMLGenerator().getNullExpression(columns[i].getJavaType());
                }
                if (selectStatement != null) {
                    if (count > 0) {
                        select.append(',');
                    }
                    ++count;
                    select.append(selectStatement);

                    // if we are applying aliases, append column alias suffix
                    if (columnAliasEnabled) {
                        String columnAlias = columns[i].getColumnAlias();
                        if (columnAlias != null) {
                            select.append(' ').append(columnAlias);
                        }
                    }
                }
                // Note: if columnAliasEnabled the builder used on retrieval
                // must know this or select and from will be mismatched.
                // We will depend on this to set up the create retrieve build.
                ++i;
            } while (i != columns.length);
        } catch (WTException e) {
            throw new PersistenceException(e);
        }
        if (count == 0) {
            return 0;
        }
        return columns.length;
    }

    /**
     * Disables timestamp processing when this builder fetches a single
     * Timestamp column.
     */
    @Override
    public void setTimeStampAttributeTimestampDisabled() throws WTException {
        try {
            // The same guard as in processTimestamp(). Disabling the flag here only has an effect
            // before isTimestamp is cached, because processTimestamp() never re-checks it
            // afterwards.
            if (!selectOnly && this.timestampProcessingEnabled && columns != null && columns.length == 1) {
                Class javaType = columns[0].getJavaType();
                if (javaType != null && Timestamp.class.getName().equals(javaType.getName())) {
                    setTimestampProcessingEnabled(false);
                }
            }
        } catch (WTPropertyVetoException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Reads the current format. Keep this in step with writeExternal. The transient state
     * (resultSet, offset, objectTable, calendar and the cached isTimestamp) is not restored and
     * starts at its default value.
     */
    private boolean readVersion_5054558584820221709L(ObjectInput in, long version,
            boolean decreaseLevel) throws IOException,
            ClassNotFoundException {
        classIndicies = (int[]) in.readObject();
        columnAliasEnabled = in.readBoolean();
        columns = (ColumnExpression[]) in.readObject();
        selectOnly = in.readBoolean();
        timestampProcessingEnabled = in.readBoolean();
        return true;
    }

    public String getJavaType() throws WTException {
        // This uses only the first column's type, so it assumes at least one column.
        Class dbClass = columns[0].getJavaType();
        return dbClass == null ? null : dbClass.getName();
    }

    public int getSQLType() throws WTException {
        int sqlType = java.sql.Types.OTHER;
        // A specific SQL type is given only for a single ClassAttribute column. Every other shape
        // reports Types.OTHER.
        if (columns.length == 1 && columns[0] instanceof ClassAttribute) {
            ClassAttribute classAttribute =
            (ClassAttribute) columns[0];
            sqlType = classAttribute.getColumnDescriptor().getSQLType();
        }
        return sqlType;
    }

    /**
     * Process class attributes associated to columns. For a column with
     * target-relative class attributes, assume that the column applies to all
     * of the class attributes of the column.
     * 
     * The class attributes are process on a column-by-column basis to aid in
     * the determination of to which table in the @{link Vector tables} the
     * attribute applies.
     * 
     * @param tables
     *            the set of tables the expression may apply to
     * @param aliases
     *            the set of aliases for the tables in the FROM clause
     */
    @Override
    public void processClassAttributes(Vector tables, Vector aliases) throws WTException {
        int i = 0;
        do {
            if (aliases != null) {
                List attributes = columns[i].getClassAttributes();

                int attributeCount = attributes == null ? 0 : attributes.size();

                for (int j = 0, classIndex = 0; j < attributeCount; j++) {
                    ClassAttribute attribute = (ClassAttribute) attributes.get(j);
                    // Set the fromAlias for ClassAttributed columns If this is
                    // a defined relationship for this class, then it should be
                    // use. Search tables for one assignable to this class
                    // attributes.
                    if ((classIndicies == null ? 0 : classIndicies.length) == 0) {
                        // With no class indices, each attribute goes to the first table whose
                        // class is assignable to the attribute's target class. If there is no
                        // match, or there are no tables, the attribute is not appended anywhere.
                        int numElements = (tables == null ? 0 : tables.size());
                        if (numElements > 0) {
                            classIndex = -1;
                            for (int index = 0; index < numElements; index++) {
                                if (((TableExpression) tables.elementAt(index)) != null) {
                                    Class tblClass = ((TableExpression) tables.elementAt(index)).getTableClass();
                                    if (tblClass != null) {
                                        Class c = attribute.getTargetClass();
                                        if (c.isAssignableFrom(tblClass)) {
                                            classIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (classIndex >= 0) {
                                ((TableExpression) tables.elementAt(classIndex)).appendClassAttribute(attribute);
                            }
                        }
                    } else {
                        // find the index that matches the number
                        while (classIndicies[classIndex] == -1) {
                            ++classIndex;
                        }
                        ((TableExpression) tables.elementAt(classIndicies[classIndex])).appendClassAttribute(attribute);
                        ++classIndex;
                    }
                }
            }
            ++i;
        } while (i != columns.length);
    }
    
    private static final ConstantExpression TIMESTAMP_FORMAT_EXPRESSION = 
            new ConstantExpression("dd mm yyyy hh24:mi:ss");

    public static Object getResultSetObject(ResultSet resultSet, int OFFSET, String javaClass, Calendar calendar) throws SQLException {
        boolean retrieveGenericObject = true;
        Object obj = null;
        if (javaClass != null) {
            retrieveGenericObject = false;
            // Process Timestamp utilizing calendar if available
            if (Timestamp.class.getName().equals(javaClass)) {
                if (calendar == null) {
                    obj = resultSet.getTimestamp(OFFSET);
                } else {
                    obj = resultSet.getTimestamp(OFFSET, calendar);
                }

            // Retrieve Longs as BigDecimal
            } else if (Long.class.getName().equals(javaClass)) {
                obj = new BigDecimal(resultSet.getLong(OFFSET));
                if (resultSet.wasNull()) {
                    obj = null;
                }
                
            // Process Date & Time utilizing the reference calendar
            } else if (calendar != null) {                
                if (Date.class.getName().equals(javaClass)) {
                    obj = resultSet.getDate(OFFSET, calendar);
                } else if (Time.class.getName().equals(javaClass)) {
                    obj = resultSet.getTime(OFFSET, calendar);
                } else {
                    retrieveGenericObject = true;
                }
            } else {
                retrieveGenericObject = true;
            }
        } 
        if (retrieveGenericObject) {
            obj = resultSet.getObject(OFFSET);
        }

        // Return these objects as BigDecimal
        if (obj instanceof Integer || obj instanceof Long ||
            obj instanceof Double || obj instanceof Short) {
            obj = new BigDecimal(obj.toString());
        }
        return obj;
    }

    /**
     * A per-column form of processClassAttributes(Vector, Vector), with the same matching rules.
     * buildSelect calls it for each column only when aliases is non-null.
     */
    public static void processClassAttributes(Vector tables, Vector aliases,
                                       int[] classIndicies,
                                       ColumnExpression columnExpression) {
        List attributes = columnExpression.getClassAttributes();
        int attributeCount = attributes == null ? 0 : attributes.size();
        
        for (int j = 0, classIndex = 0; j < attributeCount; j++) {
            ClassAttribute attribute = (ClassAttribute) attributes.get(j);
            // Set the fromAlias for ClassAttributed columns
            // If this is a defined relationship for this class, then it should
            // be use. Search tables for 1 assignable to this class attributes.
            if ((classIndicies == null ? 0 : classIndicies.length) == 0) {
                int numElements = (tables == null ? 0 : tables.size());
                if (numElements > 0) {
                    classIndex = -1;
                    for (int index = 0; index < numElements; index++) {
                        if (((TableExpression)tables.elementAt(index)) != null) {
                            Class tblClass =
                            ((TableExpression)tables.elementAt(index)).getTableClass();
                            if (tblClass != null) {
                                Class c = attribute.getTargetClass();
                                if (c.isAssignableFrom(tblClass)) {
                                    classIndex = index;
                                    break;
                                }
                            }
                        }
                    }
                    if (classIndex >= 0) {
                        ((TableExpression)tables.elementAt(classIndex)).appendClassAttribute(attribute);
                    }
                }
            } else {
                //find the index that matches the number
                while (classIndicies[classIndex] == -1) {
                    classIndex++;
                }
                ((TableExpression)tables.elementAt(classIndicies[classIndex])).appendClassAttribute(attribute);
                classIndex++;
            }
        }
    }
    
    /**
     * Build an array which aligns with the columns to be Strings
     * representing the actual from table alias. The table aliases could
     * be thought of as the mapped, but final qualifiers.
     * The aliases parameter is guaranteed to have strings at position
     * corresponding to classIndex.
     */
    public static String[] buildAliases(Vector tables, Vector aliases,
                                 int[] classIndicies,
                                 ColumnExpression[] columns) {
        String[] fromAliases = null;
        if (aliases != null) {
            int numElements = 0;
            if (classIndicies != null) {
                numElements = classIndicies.length;
            }
            // With no class indices, nothing is returned. Instead, each class attribute gets its
            // alias set directly from the first assignable table. Note that classIndex is not
            // reset between attributes, so an attribute with no match reuses the previous one's
            // table.
            if (numElements == 0) {
                int i = 0;
                int numColumns = (columns == null ? 0 : columns.length);
                int numTables = (tables == null ? 0 : tables.size());
                if (numTables > 0) {
                    String[] aliasArray =
                    (String[])aliases.toArray(
                        new String[aliases.size()]);
                    for (i=0; i < numColumns; i++) {
                        int classIndex = -1;
                        //set the fromAlias for ClassAttributed columns
                        List attributes = columns[i].getClassAttributes();
                        int numAttributes = (attributes == null ? 0
                                                                : attributes.size());
                        for (int j=0; j < numAttributes; j++) {
                            ClassAttribute attribute =
                                (ClassAttribute) attributes.get(j);
                            for (int k=0; k < numTables; k++) {
                                TableExpression table =
                                    (TableExpression)tables.elementAt(k);
                                if (table != null) {
                                    Class tblClass = table.getTableClass();
                                    if (tblClass != null) {
                                        Class c = attribute.getTargetClass();
                                        if (c.isAssignableFrom(tblClass)) {
                                            classIndex = k;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (classIndex >= 0) {
                                attribute.setFromAlias(aliasArray, classIndex);
                            }
                        } // End attribute loop
                    } // End column loop
                }
            } else {
                int count = 0;
                for (int i = 0; i < numElements; i++) {
                    if (classIndicies[i] != -1) {
                        ++count;
                    }
                }
                // Only non -1 indices are kept, in order. For example, {0, -1, 3} gives the
                // aliases at positions 0 and 3. The result is null when aliases is null or every
                // index is -1.
                if (count > 0) {
                    fromAliases = new String[count];
                    for (int i = 0, aliasIndex = 0; i < numElements; i++) {
                        if (classIndicies[i] != -1) {
                            fromAliases[aliasIndex] = (String)aliases.elementAt(classIndicies[i]);
                            aliasIndex++;
                        }
                    }
                }
            }
        }
        return fromAliases;
    }

    /**
     * Determines whether the column is a timestamp data type.<BR>
     * Note: This will only process if only one column exists and
     *       the builder is not being used only for a select...
     */
    protected boolean processTimestamp() throws WTException {
        // The result is computed once and cached. Later changes to selectOnly, columns or
        // timestampProcessingEnabled are not seen until the transient cache is dropped, for
        // example by deserialisation.
        if (isTimestamp == null) {
            // Flag column type.  Support only 1 column at a time for now...
            isTimestamp = Boolean.FALSE;
            if (!selectOnly && this.timestampProcessingEnabled && columns != null && columns.length == 1) {
                Class javaType = columns[0].getJavaType();
                if (javaType != null) {
                    // Only one non-select-only column can use text conversion. With two or more
                    // columns, native JDBC retrieval is always used.
                    isTimestamp = new Boolean(java.sql.Timestamp.class.getName().equals(javaType.getName()));
                }
            }
        }
        return isTimestamp.booleanValue();
    }

    /** cached result of processTimestamp() */
    private transient Boolean isTimestamp = null;

    // ////////////////////////////////////////////////////////////////////
    // Object methods
    // ////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        StringBuffer columnName = new StringBuffer(2048);
        int count = 0;
        try {
            String columnString = null;
            boolean convert = this.processTimestamp();
            int i = 0;
            do {
                columnString = columns[i].getExpression(
                    false, null, null, false);
                if (columnString != null) {
                    if (count > 0) {
                        columnName.append(',');
                    }
                    ++count;
    
                    // If processing timestamp columns should use the "TO_CHAR" conversion
                    if (convert) {
                        columnString = SQLFunction.newSQLFunction("TO_CHAR",
                                                                  columns[i],
                                                                  TIMESTAMP_FORMAT_EXPRESSION).getExpression(false,null,null,false);
                    }
                    columnName.append(columnString);
                    // if we are applying aliases, append column alias suffix
                    if (columnAliasEnabled) {
                        String columnAlias = columns[i].getColumnAlias();
                        if (columnAlias != null) {
                            columnName.append(' ').append(columnAlias);
                        }
                    }
                }
                ++i;
            } while (i != columns.length);
        } catch (WTException e) {
            //ignore
        }
        return columnName.toString();
    }
    
    protected transient ObjectTable objectTable;
    private transient Calendar calendar = null;
    /**
     * The generator is shared by all instances and created lazily on first use. It is not guarded
     * against concurrent first calls.
     */
    private static DMLGenerator dmlGenerator = null;
    private static ResultSetObjectBuilder objectBuilder = 
            (ResultSetObjectBuilder)DataServiceFactory.getDefault().get(ResultSetObjectBuilder.class);
    private static final Logger MAPPING_LOGGER = LogR.getLogger("wt.pom.mapping");



    private DMLGenerator getDMLGenerator(){
        if(dmlGenerator == null){
            dmlGenerator = (DMLGenerator)DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        return dmlGenerator;
    }

    @Override
    public ItemBuilder clone() {
	AttributeItemBuilder clone = new AttributeItemBuilder();
	clone(clone);
	return clone;
    }

    public void clone(AttributeItemBuilder clone) {
	clone((BasicItemBuilder) clone);

	// Arrays are copied, but the ColumnExpression elements are shared with this builder.
	// selectOnly is not copied here, and classIndicies must be non-null or this throws.
	clone.classIndicies = classIndicies.clone();
	clone.columnAliasEnabled = columnAliasEnabled;
	clone.columns = columns.clone();
	clone.timestampProcessingEnabled = timestampProcessingEnabled;
    }
}
