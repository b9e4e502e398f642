/*
 * Builds the SQL table expression for a class backed by a database view, for use inside a larger
 * query. getTables resolves the class, and its descendants when included, into a filtered list of
 * class infos kept in an instance field. It then returns either a plain ClassTableExpression or
 * this expression, so getTables must run before getExpression or getBindParameter. getExpression
 * emits one SELECT per class info and combines them with UNION ALL as a parenthesized, aliased
 * derived table. For auto-navigated views each SELECT joins the view's constituent tables, in
 * WHERE text or through a JoinClause depending on a database property.
 */
package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.fc.EvolvableHelper;
import wt.introspection.AliasDescriptor;
import wt.introspection.ClassInfo;
import wt.introspection.CriteriaDescriptor;
import wt.introspection.DatabaseViewInfo;
import wt.introspection.WTIntrospectionException;
import wt.log4j.LogR;
import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeItemBuilder;
import wt.pds.AttributeMapInfo;
import wt.pds.BasicStatementBuilder;
import wt.pds.ClassViewSequentialResultBuilder;
import wt.pds.DMLGenerator;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.ItemBuilder;
import wt.pds.PDSObjectInput;
import wt.pds.PersistableViewItemBuilder;
import wt.pds.ViewColumnAccessControlItemBuilder;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Only the inherited state and the where condition are externalized; every other instance field is
 * transient, so a deserialized instance has no class infos until getTables is called again.
 */
public class ClassViewExpression extends AbstractClassTableExpression implements Externalizable {
    private final static String CLASSNAME = ClassViewExpression.class.getName();

    /**
     * Optional filter repeated inside every generated SELECT; when set it keeps getTables from
     * replacing this expression with a plain table expression, and getBindParameter returns its
     * parameters once per class info.
     */
    private WhereExpression where = null;

    /**
     * Used by Java serialization for class compatibility; the layout of the externalized data is
     * versioned separately by the long written first in writeExternal.
     */
    static final long serialVersionUID = 1;

    /**
     * Written as the first long of the externalized form; readVersion takes its direct path only
     * when the stream's leading long equals this value, and every other value goes through
     * readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2660198777614757649L;

    /**
     * Marks a stream whose body after the marker holds only the where object, with no inherited
     * state to read.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -5621632212082335787L;

    private static final Logger LOGGER = LogR.getLogger("wt.query");

    // Class infos resolved by getTables.
    private transient Vector classInfos = null;

    /**
     * Set by _getJoinCondition from the view class it was last given, together with criterion, map
     * and tableAliases below; each call overwrites all four.
     */
    private transient DatabaseViewInfo viewInfo = null;

    private transient CriteriaDescriptor criterion[] = null;

    private transient HashMap map = null;

    /**
     * Join clause of the most recent auto-navigated SELECT built with SQL99 syntax; getExpression
     * overwrites it for each class info, and it is null when no query alias is given.
     */
    private transient JoinClause joinClause = null;

    private transient String[] tableAliases;

    /**
     * Static, so one generator is shared by every instance; filled on first use by
     * getDMLGenerator.
     */
    private static DMLGenerator dmlGenerator = null;

    /**
     * The order is fixed: version long, inherited state, then where;
     * readVersion2660198777614757649L reads back in the same order, so changing this layout needs
     * a new version value and a matching reader.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        final long version = EXTERNALIZATION_VERSION_UID;
        output.writeLong(version);
        super.writeExternal(output);
        output.writeObject(where);
    }

    /**
     * The leading long selects the reader; both flags are false here, so inherited state is read
     * from this stream.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    /**
     * The current version is read directly and returns without any rewrite request; every other
     * version is handled by readOldVersion, which returns the inherited reader's status or throws
     * for an incompatible stream.
     */
    protected boolean readVersion(ClassViewExpression target, ObjectInput input, long version, boolean skipBaseClass,
            boolean readBaseClassFromStreamUnconditionally) throws IOException, ClassNotFoundException {
        int modifier = 1;

        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion2660198777614757649L(input, version, readBaseClassFromStreamUnconditionally);
        }
        boolean ok = readOldVersion(input, version, skipBaseClass, readBaseClassFromStreamUnconditionally);
        // Only input from the persistence layer gets a rewrite request for the evolved blob; a
        // plain object stream is read without one.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return ok;
    }

    /**
     * Three cases: the old-format marker means only the where object follows; a nested call
     * (readBaseClassFromStreamUnconditionally true) with any other unknown version throws;
     * otherwise the inherited reader consumes its state, then a second long is read and this
     * class's part is read by a nested readVersion. Example: inherited state at an older version
     * followed by the current marker and the where object takes the last path, and the nested call
     * reaches readVersion2660198777614757649L with its flag true, so inherited state is not read
     * twice.
     */
    private boolean readOldVersion(ObjectInput input, long version, boolean skipBaseClass,
            boolean readBaseClassFromStreamUnconditionally) throws IOException, ClassNotFoundException {
        boolean ok = true;
        if (version == OLD_FORMAT_VERSION_UID) {
            where = (WhereExpression) input.readObject();
        } else if (readBaseClassFromStreamUnconditionally) {
            // Reached only from the nested call, after the inherited state has been consumed, when
            // the second long is neither the current nor the old-format marker.
            throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: "
                    + "stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID="
                    + EXTERNALIZATION_VERSION_UID);
        } else {
            ok = super.readVersion(this, input, version, false, false);
            // No second version long is read when skipBaseClass is set, when the inherited reader
            // reports failure, or for version 398042325334378595L; in those cases where is left as
            // it was, which is null on a new instance.
            if (ok && !skipBaseClass && version != 398042325334378595L) {
                readVersion(this, input, input.readLong(), false, true);
            }
        }
        return ok;
    }

    /**
     * Get the <code>WhereExpression</code> for this <code>ClassViewExpression</code>.
     * @return <code>WhereExpression</code> the where conditions for this <code>ClassViewExpression</code>.
     */
    public WhereExpression getWhere() {
        return (this.where);
    }

    /**
     * Set the <code>WhereExpression</code> for this <code>ClassViewExpression</code>.
     * @param where the where conditions to set for this <code>ClassViewExpression</code>.
     */
    public void setWhere(WhereExpression where) throws WTPropertyVetoException {
        // Setting a non-null where changes later generation: a single remaining class is no longer
        // swapped for a plain table, and auto-navigation adds the where columns when deciding
        // which constituent tables are referenced.
        this.where = where;
    }

    /**
     * Construct a ClassViewExpression with no table.
     * @see wt.query.AbstractClassTableExpression
     */
    public ClassViewExpression() {
        super();
    } //ClassViewExpression

    /**
     * Construct a ClassViewExpression for the given class.
     * @see wt.query.AbstractClassTableExpression
     */
    public ClassViewExpression(Class theClass) {
        super(theClass);
    } //ClassViewExpression

    /**
     * Returns a Vector of TableExpressions of the view table and/or any constituent tables.
     * @return Vector of TableExpressions
     * @throws QueryException due to introspection problem
     */
    public Vector getTables() throws QueryException {

        if(LOGGER.isInfoEnabled()){
            LOGGER.info("getTables(): tableClass=" + getTableClass().getName() + " isOuterJoin=" + isOuterJoin() + " isDescendant="
                + isDescendantsIncluded() + " includedInterfaces=" + getIncludedInterfaces() + " excludedDescendants="
                + getExcludedDescendants());
        }

        ArrayList workList = null;
        try {
            // The descendants flag decides whether workList holds the table class alone or also
            // its descendants; the list is then narrowed by getFilteredClassInfos and
            // filterEmptyTables in turn.
            workList = getClassInfos(isDescendantsIncluded());
            classInfos = new Vector(getFilteredClassInfos(workList));
            Vector filteredClassInfos = filterEmptyTables(classInfos);
            int workSize = classInfos.size();
            int filteredClassInfosSize = filteredClassInfos.size();

            if(LOGGER.isInfoEnabled()){
                LOGGER.info("getTables(): classInfos=" + classInfos + " filteredClassInfos=" + filteredClassInfos);
            }

            // When filtering leaves nothing but an outer join still needs a table, or the
            // empty-table optimization is off, one class info is put back: the first of
            // classInfos, or the first of workList if classInfos is also empty. With the
            // optimization on and no outer join, the list stays empty and getTables returns an
            // empty vector.
            if (filteredClassInfosSize == 0 && (isOuterJoin() || !isEmptyTableOptimzationEnabled())) {
                // if filteredClassInfos is empty and (isOuterJoin is true or isEmptyTableOptimzationEnabled is false), then we still need to include at least one table to query
                if (workSize == 0) {
                    // if classInfos is empty, we use info from workList
                    filteredClassInfos.add(workList.get(0));
                } else {
                    // include the first table of classInfos in filteredClassInfos to query
                    filteredClassInfos.add(classInfos.elementAt(0));
                }
            }
            // From here classInfos holds the final list; getExpression builds one SELECT and
            // getBindParameter one copy of the where parameters for each entry.
            classInfos = filteredClassInfos;
        } catch (QueryException e) {
            throw e;
        } catch (WTException e) {
            throw new QueryException(e);
        }

        // Access control is decided from the final list before the single-table case below reads
        // isAccessControlRequired for its new ClassTableExpression.
        setAccessControlRequired(getAccessControlRequired(classInfos));

        int size = classInfos.size();
        Vector result = new Vector(1);
        if (size > 0) {
            try {
                // One class with no where condition needs no UNION ALL, so a plain
                // ClassTableExpression for that class stands in for this view expression. It takes
                // the outer-join flag, a new vector of the same columns and the order list, and
                // has descendants turned off because they were already resolved into classInfos.
                if (classInfos.size() == 1 && getWhere() == null) {
                    ClassTableExpression table = new ClassTableExpression(((ClassInfo) classInfos.elementAt(0)).getBusinessClass(),
                        isAccessControlRequired(), true);
                    if (isOuterJoin()) {
                        table.setOuterJoin(true);
                    }
                    if (getColumns() != null) {
                        table.setColumns(new Vector(getColumns()));
                    }
                    table.setOrderAttributeList(getOrderAttributeList());
                    table.setDescendantsIncluded(false);
                    result.addElement(table);
                } else {
                    // Several classes, or any where condition, keep this expression so
                    // getExpression can build the union.
                    result.addElement(this);
                }

            } catch (WTIntrospectionException e) {
                throw new QueryException(e);
            } catch (WTPropertyVetoException e) {
                throw new QueryException(e);
            }
        } else {
            // No class info left: an empty vector is returned and the expression adds no table.
            result.setSize(0);
        }

        return result;
    } //getTables

    /**
     * Generate a SQL expression for this <code>ClassViewExpression</code>.
     *
     * @param attrMap used to map method names to column names. Weak attrMap could
     *                assume column name is same as method name in a simple case.
     * @param processor to process access control on views.
     * @param queryAlias alias to be used for this <code>ClassViewExpression</code>
     * @param index the position of the table in the context of the query
     * @throws WTException if table not valid or a problem occurred while obtaining column information
     */
    public String getExpression(AttributeMapInfo attrMap, AccessControllerProcessor processor, String queryAlias, int index,
            boolean forPaging, boolean withTableHint, boolean forOracleHint) throws WTException {

        Class tableClass = getTableClass();

        StringBuffer expr = new StringBuffer(2048);
        // classInfos is filled by getTables; if that never ran, size is 0 and the union is built
        // from an empty statement array.
        int size = classInfos == null ? 0 : classInfos.size();
        ItemBuilder itemBuilder;
        ClassAttribute column;
        // columnMap drops repeated ClassAttribute names within one SELECT; it is cleared after
        // each class so every UNION ALL branch is built from the same column list.
        HashMap columnMap = new HashMap(getColumns() == null ? 0 : getColumns().size());

        // Auto-navigated views are split into their constituent tables joined inside each SELECT;
        // otherwise each class is read from its own single table.
        if (isAutoNavigate()) {

            String selectStatement[] = new String[size];
            for (int classCount = 0; classCount < size; classCount++) {

                Vector tables = null;
                Vector aliases = null;
                // Each class info has its own view metadata; classes and tableAliases are indexed
                // together, and classes[0] is the class used below for column descriptors,
                // reference flags and join conditions.
                DatabaseViewInfo viewInfo = (DatabaseViewInfo) DatabaseInfoUtilities
                        .getValidTableInfo(((ClassInfo) classInfos.elementAt(classCount)).getBusinessClass());
                CriteriaDescriptor criteria[] = viewInfo.getCriterion();
                ClassInfo classes[] = viewInfo.getClasses();
                String tableAliases[] = viewInfo.getTableAliases();
                int viewClassSize = classes.length;

                // find the attributes that need to be pulled from each table
                HashMap tablesMap = null; //Map(table alias, table referenced boolean:Boolean )
                // When a query alias is given, the loop below looks up every entry of tableAliases
                // in this map and unboxes it, so getTableReferenceMap must supply a Boolean for
                // each alias.
                if (getWhere() == null) {
                    tablesMap = getTableReferenceMap(classes[0].getBusinessClass(), queryAlias, classes, tableAliases, getColumns(),
                        forPaging);
                } else {
                    // if there is a where clause, getColumn() may contains less columns. So need to get the where columns
                    Vector columns = new Vector();
                    if (getColumns() != null) {
                        columns.addAll(getColumns());
                    }
                    List whereColumns = getWhere().getClassAttributes();
                    if (whereColumns != null) {
                        columns.addAll(whereColumns);
                    }
                    tablesMap = getTableReferenceMap(classes[0].getBusinessClass(), queryAlias, classes, tableAliases, columns,
                        forPaging);
                }

                // a table is skipped only when an alias is given and the table is not referenced
                boolean[] needSelection = new boolean[viewClassSize];
                // When the view defines a navigation order, position lc1 stands for table
                // autoNaviTableOrder[lc1]; with no order, positions are the tables themselves.
                int[] autoNaviTableOrder = getAutoNaviTableOrder(classes[0].getBusinessClass());

                // Example: tableAliases {A, B}, query alias A0, and every requested column in
                // table A: needSelection becomes {true, false}. With a null query alias every
                // position is true.
                for (int lc1 = 0; lc1 < viewClassSize; lc1++) {
                    if (autoNaviTableOrder == null) {
                        if (queryAlias != null && !((Boolean) tablesMap.get(tableAliases[lc1])).booleanValue()) {
                            needSelection[lc1] = false;
                        } else {
                            needSelection[lc1] = true;
                        }
                    } else {
                        if (queryAlias != null && !((Boolean) tablesMap.get(tableAliases[autoNaviTableOrder[lc1]]))
                                .booleanValue()) {
                            needSelection[lc1] = false;
                        } else {
                            needSelection[lc1] = true;
                        }
                    }
                }

                // Build a vector of all the tables for the current clause.
                if (aliases == null) {
                    // aliases ends up with one ClassTableExpression per position (null for an
                    // unselected table) and tables with the matching SQL alias strings, so both
                    // vectors have the same length and order.
                    aliases = new Vector();
                } else {
                    aliases.clear();
                }

                if (tables == null) {
                    tables = new Vector();
                } else {
                    tables.clear();
                }

                for (int lc1 = 0; lc1 < viewClassSize; lc1++) {
                    if (autoNaviTableOrder == null) {
                        if (needSelection[lc1]) {
                            aliases.addElement(new ClassTableExpression(classes[lc1].getBusinessClass(), isAccessControlRequired(),
                                    tableAliases[lc1]));
                        } else {
                            aliases.addElement(null);
                        }

                        // The base table, alias A, reuses the query alias itself; any other table
                        // gets its table alias appended to the query alias, so query alias A0 and
                        // table alias B give A0B. Unselected tables still get an alias string.
                        if (tableAliases[lc1].equals("A")) {
                            tables.addElement(queryAlias);
                        } else {
                            StringBuffer tempalias = new StringBuffer();
                            tempalias.append(queryAlias).append(tableAliases[lc1]);
                            tables.addElement(tempalias.toString());
                        }
                    } else {
                        // Same as the branch above, but classes and aliases are read through the
                        // navigation order.
                        if (needSelection[lc1]) {
                            aliases.addElement(new ClassTableExpression(classes[autoNaviTableOrder[lc1]].getBusinessClass(),
                                    isAccessControlRequired(), tableAliases[autoNaviTableOrder[lc1]]));
                        } else {
                            aliases.addElement(null);
                        }

                        if (tableAliases[autoNaviTableOrder[lc1]].equals("A")) {
                            tables.addElement(queryAlias);
                        } else {
                            StringBuffer tempalias = new StringBuffer();
                            tempalias.append(queryAlias).append(tableAliases[autoNaviTableOrder[lc1]]);
                            tables.addElement(tempalias.toString());
                        }
                    }
                }

                // A fresh result builder for each class; its item builders make up the select list
                // of this branch.
                ClassViewSequentialResultBuilder resultBuilder = new ClassViewSequentialResultBuilder();
                // Add itemBuilder for persistence info.
                try {
                    resultBuilder.setAttributeMapInfo(attrMap);
                    resultBuilder.setAccessControllerProcessor(processor);
                    // Without explicit columns, the select list is the optional access-control
                    // item followed by the object id of classes[0] at table position 0.
                    if (getColumns() == null) {
                        if (isAccessControlled()) {
                            itemBuilder = processor.getAccessController().getViewItemBuilder(classes[0], queryAlias);
                            if (itemBuilder != null) {
                                resultBuilder.addItemBuilder(itemBuilder);
                            }
                        }
                        ClassAttribute objectId = new ClassAttribute(classes[0].getBusinessClass(), "thePersistInfo.theObjectIdentifier.id");
                        resultBuilder.addItemBuilder(new AttributeItemBuilder(0, objectId, false));
                    } else {
                        if (isAccessControlled()) {
                            itemBuilder = processor.getAccessController().getViewItemBuilder(classes[0], queryAlias);
                            if (itemBuilder != null) {
                                resultBuilder.addItemBuilder(itemBuilder);
                            }
                        }
                        int clmnListLen = getColumns().size();
                        for (int clmnCount = 0; clmnCount < clmnListLen; clmnCount++) {
                            ColumnExpression columnExpression = (ColumnExpression) getColumns().elementAt(clmnCount);
                            AttributeItemBuilder attrItemBuilder = null;
                            if (columnExpression instanceof ClassAttribute) {
                                // A repeated attribute name is skipped: attrItemBuilder stays null
                                // and nothing is added for it.
                                if (!columnMap.containsKey(((ClassAttribute) columnExpression).getAttributeName())) {
                                    columnMap.put(((ClassAttribute) columnExpression).getAttributeName(), null);
                                    // check the attribute table alias
                                    AliasDescriptor theDescriptor = (AliasDescriptor) DatabaseInfoUtilities
                                            .getPersistableColumnDescriptor(classes[0].getBusinessClass(),
                                                    ((ClassAttribute) columnExpression).getAttributeName());
                                    // The descriptor tells which constituent table holds the
                                    // attribute; that alias's position in tableAliases becomes the
                                    // item's table index, falling back to 0 when no alias matches.
                                    String tableAlias = theDescriptor.getTableAlias();
                                    int tableIndex = 0;
                                    for (int lc1 = 0; lc1 < viewClassSize; lc1++) {
                                        if (tableAliases[lc1].equals(tableAlias)) {
                                            tableIndex = lc1;
                                            break;
                                        }
                                    }
                                    // The new attribute is qualified by the constituent table's
                                    // SQL alias, e.g. A0B for table B under query alias A0;
                                    // base-table attributes and those with no table alias keep the
                                    // query alias.
                                    String columnQueryAlias = queryAlias;
                                    if (tableAlias != null && !tableAlias.equals("A")) {
                                        StringBuffer tempalias = new StringBuffer();
                                        tempalias.append(queryAlias).append(tableAlias);
                                        columnQueryAlias = tempalias.toString();
                                    }
                                    column = new ClassAttribute(classes[0].getBusinessClass(),
                                            ((ClassAttribute) columnExpression).getAttributeName(), columnQueryAlias);

                                    column.setViewTableClass(classes[0].getBusinessClass());
                                    // The column alias is the base column name with the table
                                    // alias appended, e.g. base column NAME in table B gives
                                    // NAMEB. It is set only outside base table A and only when the
                                    // caller's attribute has a view table alias, which
                                    // checkAutoNavigateAttributes sets when two tables share a
                                    // base column name.
                                    if (tableAlias != null && !tableAlias.equals("A")
                                            && ((ClassAttribute) columnExpression).getViewTableAlias() != null) {
                                        column.setColumnAlias(theDescriptor.getBaseColumnName() + tableAlias);
                                    }
                                    attrItemBuilder = new AttributeItemBuilder(tableIndex, column, false);
                                    // column alias is only used for columns outside the base table
                                    if (tableAlias != null && !tableAlias.equals("A")) {
                                        attrItemBuilder.setColumnAliasEnabled(true);
                                    } else {
                                        attrItemBuilder.setColumnAliasEnabled(false);
                                    }
                                }
                            } else {
                                // A column expression that is not a ClassAttribute is not
                                // deduplicated; it gets table index -1 and no column alias.
                                attrItemBuilder = new AttributeItemBuilder(-1, columnExpression, false);
                                attrItemBuilder.setColumnAliasEnabled(false);
                            }
                            // add the attributeItemBuilder to the resultBuilder.
                            if (attrItemBuilder != null) {
                                // Timestamp processing is turned off for every column item in
                                // these view selects, in both branches.
                                attrItemBuilder.setTimestampProcessingEnabled(false);
                                resultBuilder.addItemBuilder(attrItemBuilder);
                            }
                        }
                        // clear the columnMap
                        columnMap.clear();
                    }

                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }

                // Generate join conditions: table 1 cond, table 2 to last table cond.
                if (!DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX) {
                    selectStatement[classCount] = null;
                    String selectString = resultBuilder.buildSelect(aliases, tables);
                    String whereClause = null;
                    if (getWhere() == null) {
                        // No where condition: the WHERE text is only the join condition, which
                        // getJoinCondition returns as null for a view that is not auto-navigated.
                        whereClause = getJoinCondition(queryAlias, classes[0].getBusinessClass(), forPaging);
                    } else {
                        StringBuffer conditions = new StringBuffer();
                        WhereExpression where = getWhere();
                        List whereColumns = where.getClassAttributes();
                        // set UseViewTableAlias(true) in order to generate the view table alias in the select column list.
                        for (Iterator it = whereColumns.iterator(); it.hasNext();) {
                            ((ClassAttribute) it.next()).setUseViewTableAlias(true);
                        }
                        where.setAliases(new String[] { queryAlias }, 0);

                        // The where condition is resolved against the single query alias; the flag
                        // given to its getExpression is false only when the setting is non-default
                        // and isUseBind is false. getBindParameter returns the where parameters
                        // whatever this flag is.
                        if (!isDefaultSetting() && !isUseBind()) {
                            conditions.append(getWhere().getExpression(false, aliases, tables));
                        } else {

                            conditions.append(getWhere().getExpression(true, aliases, tables));
                        }
                        // The user condition and the join condition are combined with AND; a null
                        // join condition leaves only the user condition.
                        String joinCondition = getJoinCondition(queryAlias, classes[0].getBusinessClass(), forPaging);
                        if (joinCondition != null) {
                            conditions.append(' ').append(" AND ").append(' ');
                            conditions.append(joinCondition);
                        }
                        whereClause = conditions.toString();
                    }

                    // In this style the navigation order is passed and the join-clause argument is
                    // null, the reverse of the SQL99 call below.
                    selectStatement[classCount] = getDMLGenerator().buildSelectStatement(aliases, tables, resultBuilder, false,
                        selectString, whereClause, null, null, null, false, autoNaviTableOrder, null, null, null, false);
                    aliases.clear();
                    tables.clear();
                } else {
                    // get joinclause
                    joinClause = _getJoinCondition(queryAlias, forPaging, classes[0].getBusinessClass());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("ClassViewExpression.getExpression(): joinClause is " + joinClause);
                    }
                    // if there are join clauses, get the relative tables
                    int joinCount = joinClause == null ? 0 : joinClause.getCount();

                    int fIdx = -1;
                    //rebuild the aliases and tables
                    if (aliases == null) {
                        aliases = new Vector();
                    } else if (joinClause != null) {
                        aliases.clear();
                    }

                    if (tables == null) {
                        tables = new Vector();
                    } else if (joinClause != null) {
                        tables.clear();
                    }

                    // With a join clause the vectors are rebuilt in join-entry order: entry lc3
                    // names the table index it joins from, and an unselected table leaves null in
                    // both vectors so positions still match the entries. With no join clause the
                    // count is 0 and the vectors built above are kept.
                    for (int lc3 = 0; lc3 < joinCount; lc3++) {
                        // get the index of the table joined by this entry
                        fIdx = joinClause.getFromIndex(lc3);
                        // add the relative table based on the index
                        if (needSelection[fIdx]) {
                            aliases.addElement(new ClassTableExpression(classes[fIdx].getBusinessClass(), isAccessControlRequired(),
                                    tableAliases[fIdx]));

                            if (tableAliases[fIdx].equals("A")) {
                                tables.addElement(queryAlias);
                            } else {
                                StringBuffer tempalias = new StringBuffer();
                                tempalias.append(queryAlias).append(tableAliases[fIdx]);
                                tables.addElement(tempalias.toString());
                            }
                        } else {
                            aliases.addElement(null);
                            tables.addElement(null);
                        }
                    }

                    selectStatement[classCount] = null;
                    String selectString = resultBuilder.buildSelect(aliases, tables);
                    String whereClause = null;

                    // When a join clause exists the join condition is not added to this WHERE
                    // text, since the joins are passed separately in joinClause.
                    if (getWhere() != null) {
                        StringBuffer conditions = new StringBuffer();
                        WhereExpression where = getWhere();
                        List whereColumns = where.getClassAttributes();
                        // set UseViewTableAlias(true) in order to generate the view table alias in the select column list.
                        for (Iterator it = whereColumns.iterator(); it.hasNext();) {
                            ((ClassAttribute) it.next()).setUseViewTableAlias(true);
                        }
                        where.setAliases(new String[] { queryAlias }, 0);

                        if (!isDefaultSetting() && !isUseBind()) {
                            conditions.append(getWhere().getExpression(false, aliases, tables));
                        } else {
                            conditions.append(getWhere().getExpression(true, aliases, tables));
                        }
                        whereClause = conditions.toString();
                    }

                    // No join clause, for example with no query alias: the join condition falls
                    // back to WHERE text and is joined to any user condition with AND.
                    if (joinClause == null) {
                        String joinCondition = getJoinCondition(queryAlias, classes[0].getBusinessClass(), forPaging);
                        if (joinCondition != null) {
                            whereClause = whereClause == null ? joinCondition : whereClause + "  AND  " + joinCondition;
                        }
                    }
                    // Here the join clause is passed and the navigation order is not.
                    selectStatement[classCount] = getDMLGenerator().buildSelectStatement(aliases, tables, resultBuilder, false,
                        selectString, whereClause, null, null, null, false, null, null, null, joinClause, false);
                    aliases.clear();
                    tables.clear();
                }
            }

            // Each class's SELECT becomes a UNION ALL branch, wrapped in parentheses and followed
            // by the query alias so the text stands as one aliased table. Example: two class infos
            // with alias A0 give the two selects in parentheses followed by A0, the joining text
            // coming from buildCompoundStatement.
            expr.append('(');
            expr.append(getDMLGenerator().buildCompoundStatement(selectStatement, SetOperator.UNION_ALL.getValue(), null));
            expr.append(')');
            if (queryAlias != null) {
                expr.append(' ').append(queryAlias);
            }
        } else {
            // Build one select per class and combine them with UNION ALL.
            String selectStatement[] = new String[size];
            for (int classCount = 0; classCount < size; classCount++) {
                // Setup the table vector of ClassTableExpressions
                Vector tables = new Vector();
                // The class's own table is the single FROM entry with no alias of its own; the
                // query alias is supplied separately in aliases.
                tables.addElement(new ClassTableExpression(((ClassInfo) classInfos.elementAt(classCount)).getBusinessClass(),
                        isAccessControlRequired(), null));
                //Build the alias Vector.

                Vector aliases = new Vector(1);
                aliases.addElement(queryAlias);

                ClassViewSequentialResultBuilder resultBuilder = new ClassViewSequentialResultBuilder();
                // Add itemBuilder for persistence info.

                try {
                    resultBuilder.setAttributeMapInfo(attrMap);
                    resultBuilder.setAccessControllerProcessor(processor);
                    if (getColumns() == null) {
                        if (isAccessControlled()) {
                            itemBuilder = processor.getAccessController().getViewItemBuilder(
                                    (ClassInfo) classInfos.elementAt(classCount), queryAlias);
                            if (itemBuilder != null) {
                                resultBuilder.addItemBuilder(itemBuilder);
                            }
                        }
                        // Without columns, a PersistableViewItemBuilder for the view table class
                        // at position 0 is the select item, after the optional access-control
                        // item.
                        resultBuilder.addItemBuilder(new PersistableViewItemBuilder(0, getTableClass()));
                    } else {
                        if (isAccessControlled()) {
                            itemBuilder = processor.getAccessController().getViewItemBuilder(
                                    (ClassInfo) classInfos.elementAt(classCount), queryAlias);
                            if (itemBuilder != null) {
                                resultBuilder.addItemBuilder(itemBuilder);
                            }
                        }
                        int clmnListLen = getColumns().size();
                        for (int clmnCount = 0; clmnCount < clmnListLen; clmnCount++) {
                            ColumnExpression columnExpression = (ColumnExpression) getColumns().elementAt(clmnCount);
                            AttributeItemBuilder attrItemBuilder = null;
                            // Repeated attribute names are dropped as in the auto-navigation
                            // branch; every item uses table position 0 because each SELECT has a
                            // single table, and column aliases are off.
                            if (columnExpression instanceof ClassAttribute) {
                                if (!columnMap.containsKey(((ClassAttribute) columnExpression).getAttributeName())) {
                                    columnMap.put(((ClassAttribute) columnExpression).getAttributeName(), null);
                                    attrItemBuilder = new AttributeItemBuilder(0, columnExpression, false);
                                }
                            } else {
                                attrItemBuilder = new AttributeItemBuilder(0, columnExpression, false);
                            }
                            // add the attributeItemBuilder to the resultBuilder.
                            if (attrItemBuilder != null) {
                                attrItemBuilder.setColumnAliasEnabled(false);
                                attrItemBuilder.setTimestampProcessingEnabled(false);
                                resultBuilder.addItemBuilder(attrItemBuilder);
                            }
                        }
                    }
                    // clear the columnMap
                    columnMap.clear();
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                // populate statement.
                if (getWhere() == null) {
                    // Argument order is tables then aliases because here tables holds the
                    // ClassTableExpression and aliases holds the alias string, the opposite naming
                    // from the auto-navigation branch.
                    selectStatement[classCount] = getDMLGenerator().buildSelectStatement(tables, aliases, resultBuilder, false,
                        resultBuilder.buildSelect(tables, aliases), null, null, null, null, false, null, null, null, null, false);
                } else {
                    WhereExpression where = getWhere();
                    String whereClause;
                    // Every FROM entry of the where condition is pointed at the one query alias,
                    // since each branch reads a single table; a where over two FROM entries with
                    // alias A0 gets {A0, A0}.
                    int whereTableCount = where.getFromCount();
                    String[] theAliases = new String[whereTableCount];
                    for (int idx = 0; idx < whereTableCount; idx++) {
                        theAliases[idx] = queryAlias;
                    }
                    where.setAliases(theAliases, 0);

                    // The two branches differ only in the flag given to the where expression's
                    // getExpression.
                    if (!isDefaultSetting() && !isUseBind()) {
                        String selectString = resultBuilder.buildSelect(tables, aliases);
                        whereClause = where.getExpression(false, tables, aliases);
                        selectStatement[classCount] = getDMLGenerator().buildSelectStatement(tables, aliases, resultBuilder, false,
                            selectString, whereClause, null, null, null, false, null, null, null, null,
                            false);
                    } else {
                        String selectString = resultBuilder.buildSelect(tables, aliases);
                        whereClause = where.getExpression(true, tables, aliases);

                        selectStatement[classCount] = getDMLGenerator().buildSelectStatement(tables, aliases, resultBuilder, false,
                            selectString, whereClause, null, null, null, false, null, null, null, null,
                            false);
                    }
                }
            }

            expr.append('(');
            expr.append(getDMLGenerator().buildCompoundStatement(selectStatement, SetOperator.UNION_ALL.getValue(), null));
            expr.append(')');
            if (queryAlias != null) {
                expr.append(' ').append(queryAlias);
            }
        }

        // we change the view table class to null after the query statements are generated.
        if (getColumns() != null) {
            // Only the caller's own column list is reset; non-attribute expressions are left
            // unchanged, and the per-select copies built in the auto-navigation branch are not
            // touched here.
            int clmnListLen = getColumns().size();
            for (int clmnCount = 0; clmnCount < clmnListLen; clmnCount++) {
                ColumnExpression columnExpression = (ColumnExpression) getColumns().elementAt(clmnCount);
                if (columnExpression instanceof ClassAttribute) {
                    ((ClassAttribute) columnExpression).setViewTableClass(null);
                }
            }
        }
        return expr.toString();
    } //getExpression

    /**
     * Determines whether query auto-navigation is possible for this ClassViewExpression.
     * @throws WTException if table not valid or a problem occurred while obtaining column information
     */

    public boolean isAutoNavigate() throws WTException {
        // Decided from the table class alone, so every call on the same expression gives the same
        // answer.
        Class tableClass = getTableClass();
        return DatabaseInfoUtilities.isAutoNavigate(tableClass);
    } //isAutoNavigate

    /**
     * Retrieve internal bind parameter of type Object for the internal Where
     * expressions to prepare the PreparedStatement
     * @return bind parameters for the where conditions
     */
    public Object getBindParameter() throws WTException {
        if (where == null) {
            return null;
        } else {
            // The where parameters are appended once per class info, matching the where text
            // repeated in every UNION ALL branch. Example: three class infos and a where whose
            // parameter is p give p appended three times; a null parameter from the where gives
            // null.
            Object rhs = where.getBindParameter();
            Vector result = null;
            if (rhs != null) {
                int size = classInfos == null ? 0 : classInfos.size();
                if (result == null) {
                    result = new Vector();
                }
                // Relies on classInfos from getTables; before that call the loop runs zero times
                // and an empty vector is returned.
                for (int lc = 0; lc < size; lc++) {
                    BasicStatementBuilder.appendBindParameter(rhs, result);
                }
            }
            return (result);
        }
    } //getBindParameter        

    /**
     * Get the itemBuilder for the column access control
     * @param columnClass the class of the column
     * @return the itembuilder for the column access control.
     * @throws PersistenceException if there is an exception occurred.
     */
    public ItemBuilder getColumnAccessItemBuilder(Class columnClass, int index) throws PersistenceException {
        return new ViewColumnAccessControlItemBuilder(columnClass, index);
    } //getColumnAccessItemBuilder

    /**
     * set the useViewTableAlias to the class attribute of the view table.
     * @param myClassAttr the class attribute object to be set in the column.
     */
    public void appendClassAttribute(ClassAttribute myClassAttr) {
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("appendClassAttribute(): class=" + myClassAttr.getTargetClass() + " name="
                   + myClassAttr.getAttributeName());
        }

        // When no column list exists yet, an empty one is created and installed so the attribute
        // has a list to join.
        Vector existedColumns = getColumns();
        if (existedColumns == null) {
            existedColumns = new Vector();
            try {
                this.setColumns(existedColumns);
            } catch (Exception ex) {
                // ignored
            }

        }

        ClassAttribute existeAttr;
        int size = existedColumns.size();
        boolean exist = false;
        // Presence is tested by object identity, not equality, so an equal but distinct
        // ClassAttribute is appended again; either way the attribute leaves with useViewTableAlias
        // false.
        for (int lc1 = 0; lc1 < size; lc1++) {
            existeAttr = (ClassAttribute) existedColumns.elementAt(lc1);
            if (existeAttr == myClassAttr) {
                myClassAttr.setUseViewTableAlias(false);
                exist = true;
                break;
            }
        }

        if (!exist) {
            // the attribute is not found in column list.
            myClassAttr.setUseViewTableAlias(false);
            existedColumns.addElement(myClassAttr);
        }
    } //appendClassAttribute

    /**
     * Returns null for a view that is not auto-navigated or without a first query alias; otherwise
     * fills viewInfo, criterion and tableAliases from tableCls, computes the table reference map
     * into the map field, and lets buildJoinCondition produce the JoinClause.
     */
    private JoinClause _getJoinCondition(String firstQueryAlias, boolean forPaging, Class tableCls) throws WTException {

        // Obtain the SQL join condition for a view query that has been auto navigation activated.
        if (!isAutoNavigate()) {
            // For all other cases null is returned.
            return null;
        }

        Class viewTableClass = tableCls;
        viewInfo = (DatabaseViewInfo) DatabaseInfoUtilities.getValidTableInfo(viewTableClass);
        criterion = viewInfo.getCriterion();
        tableAliases = viewInfo.getTableAliases();

        if (firstQueryAlias != null) {

            // fill up the map with the flags set
            if (getWhere() == null) {
                map = getTableReferenceMap(viewTableClass, firstQueryAlias, viewInfo.getClasses(), tableAliases, getColumns(),
                    forPaging);
            } else {
                // With a where condition its columns are added to the requested ones, so a table
                // read only by the filter is still marked as referenced.
                Vector columns = new Vector();
                if (getColumns() != null) {
                    columns.addAll(getColumns());
                }
                List whereColumns = getWhere().getClassAttributes();
                if (whereColumns != null) {
                    columns.addAll(whereColumns);
                }
                map = getTableReferenceMap(viewTableClass, firstQueryAlias, viewInfo.getClasses(), tableAliases, columns, forPaging);
            }

            // dynamically create the join condition, set the flags appropriately

            return buildJoinCondition(viewTableClass, firstQueryAlias, map, forPaging);
        }
        return null;
    } //_getJoinCondition

    /**
     * Get the the SQL join condition for a view query
     * that has been auto navigation activated.
     * @param joinAlias possibly <code>null</code> for the View Table.
     * @return the join conditon or <code>null</code>
     */
    public String getJoinCondition(String joinAlias, Class targetClass, boolean forPaging) throws WTException {

        // Unlike _getJoinCondition, this gives buildJoinCondition a null reference map and returns
        // its text form.
        if (!isAutoNavigate()) {
            // For auto-navigation is not activated
            return null;
        }
        return buildJoinCondition(joinAlias, targetClass, null, forPaging);

    }

    /**
    * Appends no join conditions for a view expression.
    **/
    public void setAppendedJoinConditions(WhereClause joins, WhereExpression where) {
        // A view expression contributes no appended join conditions: this overload does nothing,
        // and the overloads below return null and a referenced view class count of 0.
        return;
    }

    /**
     * get the number of referenced view classes
     * @return the counter of the referenced view class.
     */
    public int getReferencedViewClassCount() {
        return 0;
    }

    public Object setAppendedJoinConditions(WhereClause joins, WhereExpression where, String queryAlias, Vector orderList, int index,
            boolean forPaging, boolean optimize) throws QueryException {
        return null;
    }

    public Object getAppendedJoinConditionsBindParamter(String queryAlias, Vector parameterList, int index, boolean forPaging)
            throws QueryException {
        return null;
    }

    /**
     * check if the view table alias is used
     * @return always false.
     */
    public boolean isUseViewTableAlias() {
        return false;
    }

    /**
     * <p>
     * Clone a new PageableTableExpression (with paging property).
     * </P>
     *      
     * @return the cloned PageablePageableTableExpression
     */
    public PageableTableExpression pagingClone() throws WTException {
        // clone the view table
        ClassViewExpression newTableExpr = new ClassViewExpression(this.getTableClass());
        // A new instance starts with classInfos and the other transient fields unset, so the copy
        // needs getTables before it can generate SQL; the where condition is handed over through
        // clone rather than by reference.
        if (this.where != null) {
            newTableExpr.where = (WhereExpression) this.where.clone();
        }

        // The inherited overload completes the copy from this expression.
        return pagingClone(newTableExpr);
    } //pagingClone

    private boolean readVersion2660198777614757649L(ObjectInput input, long version, boolean readBaseClassFromStreamUnconditionally)
            throws IOException, ClassNotFoundException {
        // The flag is true only on the nested call from readOldVersion, where super.readVersion
        // has already consumed the inherited state; otherwise inherited state precedes where, as
        // writeExternal wrote it.
        if (!readBaseClassFromStreamUnconditionally) {
            super.readExternal(input);
        }
        where = (WhereExpression) input.readObject();
        return true;
    }

    private DMLGenerator getDMLGenerator() {
        // Looked up from the default DataServiceFactory on first use and kept in the static field
        // for later calls on any instance.
        if (dmlGenerator == null) {
            dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        return dmlGenerator;
    }

    /**
     * Check the auto navigate attributes
     * @throws WTException if there is an exception occurred during obtaining class information.
     */
    @SuppressWarnings("unchecked")
    public void checkAutoNavigateAttributes() throws WTException {
        Class tableClass = getTableClass();
        // Does nothing for a view that is not auto-navigated; otherwise uses the view metadata of
        // the first class info in the descendant-including list and compares every pair of
        // ClassAttribute columns i < j.
        if (isAutoNavigate()) {

            ArrayList workList = getClassInfos(true);
            if (workList != null) {
                DatabaseViewInfo viewInfo = (DatabaseViewInfo) DatabaseInfoUtilities.getValidTableInfo(((ClassInfo) workList.get(0))
                        .getBusinessClass());
                CriteriaDescriptor criteria[] = viewInfo.getCriterion();
                ClassInfo classes[] = viewInfo.getClasses();

                // for each pair of columns mapped to the same base column in different tables,
                // set the view table alias on both attributes.

                ClassAttribute firstAttr = null, secondAttr = null;
                AliasDescriptor firstColumnDescriptor = null, secondColumnDescriptor = null;
                String firstTableAlias = null, secondTableAlias = null;
                int colamnListSize = getColumns() == null ? 0 : getColumns().size();
                for (int lc1 = 0; lc1 < colamnListSize; lc1++) {
                    // check the attribute table alias
                    ColumnExpression itemExp = (ColumnExpression) getColumns().elementAt(lc1);
                    // Pairs in which either entry is not a ClassAttribute are passed over without
                    // any descriptor lookup.
                    for (int lc2 = lc1 + 1; lc2 < colamnListSize; lc2++) {
                        ColumnExpression itemExp2 = (ColumnExpression) getColumns().elementAt(lc2);
                        if (itemExp instanceof ClassAttribute && itemExp2 instanceof ClassAttribute) {

                            firstAttr = (ClassAttribute) itemExp;
                            firstColumnDescriptor = (AliasDescriptor) DatabaseInfoUtilities
                                    .getPersistableColumnDescriptor(classes[0].getBusinessClass(), ((ClassAttribute) itemExp)
                                            .getAttributeName());
                            // A first column with no table alias is never marked, and a pair from
                            // the same constituent table is left alone.
                            firstTableAlias = firstColumnDescriptor.getTableAlias();

                            // skip if alias is null
                            if (firstTableAlias == null) {
                                continue;
                            }

                            secondAttr = (ClassAttribute) itemExp2;
                            secondColumnDescriptor = (AliasDescriptor) DatabaseInfoUtilities.getPersistableColumnDescriptor(
                                    classes[0].getBusinessClass(), ((ClassAttribute) itemExp2).getAttributeName());
                            secondTableAlias = secondColumnDescriptor.getTableAlias();

                            // skip if alias is null or both columns come from the same table
                            if (secondTableAlias == null || firstTableAlias.equals(secondTableAlias)) {
                                continue;
                            }

                            // Two columns from different tables with the same base column name
                            // each get their table alias set, except one in base table A. Example:
                            // NAME in A and NAME in B: only the second gets view table alias B,
                            // and getExpression then aliases its select item NAMEB.
                            if ((firstColumnDescriptor.getBaseColumnName().equals(secondColumnDescriptor.getBaseColumnName()))) {
                                if (!firstTableAlias.equals("A")) {
                                    firstAttr.setViewTableAlias(firstTableAlias);
                                }
                                if (!secondTableAlias.equals("A")) {
                                    secondAttr.setViewTableAlias(secondTableAlias);
                                }
                            }

                        }
                    }
                }
            }
        }
    }

} //ClassViewExpression
