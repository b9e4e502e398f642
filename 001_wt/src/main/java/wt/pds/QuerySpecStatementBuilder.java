/*
 * Builds the SQL SELECT text and bind values for a wrapped QuerySpec, delegating distinct, where,
 * having, order-by, group-by, bind and from lookups to that spec and adding join and where
 * conditions appended through appendCondition. preBuildSQL resolves class-view columns and, when
 * SQL99 outer-join syntax is enabled and several tables are queried, orders the tables, moves join
 * conditions out of the where clause into a JoinClause, and collects the single bind parameters
 * that match where and having expressions. buildSQLStatement then hands everything to
 * QuerySpecStatementBuilderHelper along with three per-statement bind lists, which
 * getStatementBindParameters later merges with the single bind list. getStatementBindParameters
 * dereferences those lists, so buildSQLStatement, buildEmptyAggregateSQL or
 * resetBindParameterVectors must have created them first. State is externalized behind a version
 * marker so older stream layouts still load.
 */
package wt.pds;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.fc.EvolvableHelper;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.query.AbstractClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.ConditionsClause;
import wt.query.FromClause;
import wt.query.GroupByClause;
import wt.query.JoinClause;
import wt.query.JoinIndex;
import wt.query.OrderByClause;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.TableExpression;
import wt.query.WhereClause;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class QuerySpecStatementBuilder extends SelectStatementBuilder implements Cloneable, Externalizable {

    /**
     * Resource bundle name for the PersistenceException raised by buildSQLStatement when a locked
     * query is built without FOR UPDATE.
     */
    private static final String RESOURCE = "wt.pds.pdsResource";
    /**
     * Used as the class label in the veto raised by querySpecValidate and in the
     * InvalidClassException raised by readOldVersion.
     */
    private static final String CLASSNAME = QuerySpecStatementBuilder.class.getName();

    /**
     * Null until the first appendCondition call; holds WhereCondition objects in append order,
     * duplicates included, and is read by buildJoinIndexSet, getJoinFromIndicies, getJoinString,
     * getArrayChunkProcessors and the SQL helper.
     */
    private Vector conditions; // appended join/where conditions
    /**
     * The setter turns null into an empty Vector, but buildEmptyAggregateSQL sets it straight to
     * null, so readers must still allow for null.
     */
    private Vector singleBindParameters = new Vector(); // All bind parameters outside table referenced by query spec.

    /**
     * Transient and not written by writeExternal, so a deserialized or cloned builder always
     * starts with this flag false.
     */
    private transient boolean forUpdateSet;
    /**
     * Almost every QueryBuilder accessor dereferences this field directly, so it must be set
     * through setQuerySpec or readExternal before any build step.
     */
    private QuerySpec querySpec;
    /**
     * Serialized, and rebuilt by preBuildSQL through buildJoinIndexSet only while it is null, so a
     * clause set or read earlier is reused as is.
     */
    private JoinClause joinClause;
    /**
     * Each entry is the bind Vector for one generated statement, indexed by the sqlIndex given to
     * getStatementBindParameters; null until a build or reset creates the list.
     */
    private transient List<Vector> accessConditionBindParameterList = null;
    private transient List<Vector> conditionBindParameterList = null;

    /**
     * Same indexing as the two lists above; in non-bind mode these table values are the only ones
     * getStatementBindParameters returns.
     */
    private transient List<Vector> tableBindParameterList = null;
    /**
     * Filled by preBuildSQL, either with a fresh Vector of the parameters matched against where
     * and having expressions or with the singleBindParameters Vector itself; cleared when
     * singleBindParameters is null.
     */
    private transient Vector allSingleBindParameters = null;

    /**
     * Static, so one generator fetched by getDMLGenerator serves every instance.
     */
    private static DMLGenerator dmlGenerator = null;

    /**
     * The public no-arg constructor is what Externalizable needs to create an instance before
     * readExternal fills its fields.
     */
    public QuerySpecStatementBuilder() {
    }




    static final long serialVersionUID = 1L;

    /**
     * Written first by writeExternal and compared by readVersion to pick how the rest of the
     * stream is read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -399042077557731719L;

    /**
     * The order here (marker, superclass state, conditions, joinClause, querySpec,
     * singleBindParameters) must match readVersion_399042077557731719L, or stored streams can no
     * longer be read.
     */
    public void writeExternal(ObjectOutput output)
            throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(conditions);
        output.writeObject(joinClause);
        output.writeObject(querySpec);
        output.writeObject(singleBindParameters);
    }

    /**
     * Reads the leading marker and dispatches; false, false means the superclass state has not
     * been read yet and this is not a nested read.
     */
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }


    /**
     * The current marker goes to the matching reader; any other marker goes to readOldVersion, and
     * when the stream is a PDSObjectInput the object is flagged through EvolvableHelper so it can
     * be rewritten in the current layout.
     */
    protected boolean readVersion(QuerySpecStatementBuilder thePersistable, ObjectInput input, long version,
            boolean superCalled, boolean calledLocaly) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_399042077557731719L(input, version, calledLocaly);
        } else {
            // Older stream format
            boolean result = readOldVersion(input, version, superCalled, calledLocaly);

            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return result;
        }

    }
    
    /**
     * Marker for a layout holding conditions, querySpec and singleBindParameters with no
     * superclass state and no joinClause.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 126651153161339444L;
    /**
     * Marker for a layout holding superclass state, querySpec and singleBindParameters, with no
     * conditions or joinClause.
     */
    protected static final long OLD_SERIAL_VERSION_UID = 724341810762475139L;
    
    /**
     * Three cases: the two known old markers read their own field sets, leaving unread fields such
     * as joinClause untouched; any other marker is treated as a superclass marker, the superclass
     * reads its part, and a second marker for this class's own fields is then read and dispatched
     * with calledLocaly set. With calledLocaly set, readVersion_399042077557731719L skips
     * super.readExternal because the superclass part has already been consumed.
     */
    private boolean readOldVersion(ObjectInput input, long version, boolean superCalled, boolean calledLocaly) 
            throws java.io.IOException, java.lang.ClassNotFoundException {
        boolean result = true;
        if (version == OLD_FORMAT_VERSION_UID) {
            
            conditions = (Vector) input.readObject();
            querySpec = (QuerySpec) input.readObject();
            singleBindParameters = (Vector) input.readObject();
            
        } else if (version == OLD_SERIAL_VERSION_UID) {
            
            super.readExternal(input);
            querySpec = (QuerySpec) input.readObject();
            singleBindParameters = (Vector) input.readObject();
            
        } else {
            // An unknown marker met during the nested read ends in InvalidClassException instead
            // of recursing again through the superclass path.
            if (calledLocaly) {
                throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
            }
            result = super.readVersion(this, input, version, false, false);
            // The nested marker is read only when the superclass read succeeded, the caller has
            // not already handled the superclass, and the marker is not the old cache-builder
            // marker.
            if (result && (!superCalled && (version != CACHEOBJECTSTATEMENTBUILDER_OLD_SERIAL_VERSION_UID))) {
                long ver = input.readLong();
                readVersion(this, input, ver, false, true);
            }
        }

        return result;
    }

    public Vector getSingleBindParameters() {
        return singleBindParameters;
    }

    /**
     * A null argument is stored as an empty Vector, so preBuildSQL sees size 0 rather than null
     * after this setter.
     */
    protected void setSingleBindParameters(Vector c) throws WTPropertyVetoException {
        singleBindParameters = c == null ? new Vector() : c;
    }

    public boolean isForUpdateSet() {
        return forUpdateSet;
    }

    /**
     * With SELECT_FOR_UPDATE_ENABLED off, setting this flag makes buildSQLStatement throw unless
     * its forUpdate argument is true.
     */
    public void setForUpdateSet(boolean set) throws WTPropertyVetoException {
        forUpdateSet = set;
    }

    /**
    * Get QuerySpec
    */
    public QuerySpec getQuerySpec() {
        return querySpec;
    }

    /**
    * Set QuerySpec
    */
    public void setQuerySpec(QuerySpec newQuerySpec) throws WTPropertyVetoException {
        // Validation runs before the assignment, so a rejected null leaves the previous spec in
        // place.
        querySpecValidate(newQuerySpec);
        querySpec = newQuerySpec;
    }

    /**
     * On null it throws a veto carrying message key 22 of the introspection resource, the
     * property's display name, and a PropertyChangeEvent holding the old and rejected values.
     */
    private void querySpecValidate(QuerySpec newQuerySpec) throws WTPropertyVetoException {
        String property = "querySpec";
        if (newQuerySpec == null) {
            Object[] values = { new PropertyDisplayName(CLASSNAME, property) };
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", values,
                    new PropertyChangeEvent(this, property, this.querySpec, newQuerySpec));
        }
    }

    public JoinClause getJoinClause() {
        return joinClause;
    }

    /**
     * No validation: passing null makes the next preBuildSQL rebuild the clause from the join
     * conditions.
     */
    public void setJoinClause(JoinClause clause) throws WTPropertyVetoException {
        joinClause = clause;
    }

    /**
     * Builds the bind values for one statement, or for all union branches at once. In bind mode
     * each branch contributes, in this order, its table values, the shared single values, its
     * access-condition values and its condition values, so the single values repeat once per
     * branch. For example, with a union of two, tables [T0,T1], single S, access [A0] and no
     * conditions, the result is T0,S,A0,T1,S. In non-bind mode only table values are returned. An
     * empty result is returned as null.
     */
    public Vector getStatementBindParameters(int sqlIndex) throws PersistenceException {
        Object a_table = null;
        Object a_access = null;
        Object a_condition = null;
        Vector result = null;
        // Drops the single values left by an earlier preBuildSQL once singleBindParameters has
        // been cleared, as buildEmptyAggregateSQL does.
        if (getSingleBindParameters() == null) {
            allSingleBindParameters = null;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getStatementBindParameters(): sqlIndex=" + sqlIndex + " chunkCount=" + chunkCount + " allTable="
                    + tableBindParameterList + " allSingle=" + allSingleBindParameters + " allAccess=" + accessConditionBindParameterList
                    + " allCondition=" + conditionBindParameterList);
        }

        if (isUseBind()) {
            result = new Vector();

            // A union statement binds every branch in one call, so sqlIndex is ignored and
            // branches 0 to getTotalCount()-1 are walked.
            if (isUnionStatement()) {
                int sqlIndexTotal = getTotalCount();

                for (int i = 0; i < sqlIndexTotal; i++) {

                    // Each per-branch list may be shorter than the branch count; a branch without
                    // an entry simply adds nothing for that list.
                    if (i < tableBindParameterList.size()) {
                        a_table = tableBindParameterList.get(i);
                        appendBindParameter(a_table, result);
                    }
                    appendBindParameter(allSingleBindParameters, result);
                    if (i < accessConditionBindParameterList.size()) {
                        a_access = accessConditionBindParameterList.get(i);
                        appendBindParameter(a_access, result);
                    }
                    if (i < conditionBindParameterList.size()) {
                        a_condition = conditionBindParameterList.get(i);
                        appendBindParameter(a_condition, result);
                    }

                }

            } else {

                // For a single statement, an index past the end of a list leaves that part null
                // instead of throwing.
                int a_sqlIndex = sqlIndex;
                a_table = a_sqlIndex >= tableBindParameterList.size() ? a_table : tableBindParameterList.get(a_sqlIndex);
                a_access = a_sqlIndex >= accessConditionBindParameterList.size() ? a_access : accessConditionBindParameterList
                        .get(a_sqlIndex);
                a_condition = a_sqlIndex >= conditionBindParameterList.size() ? a_condition : conditionBindParameterList.get(a_sqlIndex);

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("getStatementBindParameters(): a_sqlIndex=" + a_sqlIndex + " table=" + a_table + " access=" + a_access
                            + " condition=" + a_condition);
                }

                BindParameterUtil.appendBindParameter(a_table, result);
                BindParameterUtil.appendBindParameter(allSingleBindParameters, result);
                BindParameterUtil.appendBindParameter(a_access, result);
                BindParameterUtil.appendBindParameter(a_condition, result);
            }
            // Callers get null rather than an empty Vector when nothing is to be bound.
            if (result.size() == 0) {
                result = null;
            }
        } else {
            // With no table values at all the result stays null without checking union status.
            if (tableBindParameterList.size() > 0) {
                result = new Vector();

                if (isUnionStatement()) {
                    int sqlIndexTotal = getTotalCount();

                    for (int i = 0; i < sqlIndexTotal; i++) {
                        a_table = tableBindParameterList.get(i);
                        appendBindParameter(a_table, result);
                    }
                } else {
                    a_table = tableBindParameterList.get(sqlIndex);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("getStatementBindParameters(): a_sqlIndex=" + sqlIndex + " table=" + a_table);
                    }

                    BindParameterUtil.appendBindParameter(a_table, result);
                }
                // Same rule as in bind mode: an empty result becomes null.
                if (result != null && result.size() == 0) {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Same as appendCondition but for callers without a checked exception; any WTException is
     * rethrown wrapped in WTRuntimeException.
     */
    public void appendJoin(JoinCondition condition) {
        try {
            appendCondition(condition);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Before storing the condition, each from-clause entry it names as an outer-join side is
     * marked as an outer join on its table expression. Entries of -1 are skipped, entries that are
     * not AbstractClassTableExpression are left alone, and a veto is rethrown as WTException. The
     * condition is then appended without duplicate checks.
     */
    public void appendCondition(WhereCondition cond) throws WTException {
        int[] fromIndices = cond.getOuterJoinFromIndicies();
        int count = (fromIndices == null) ? 0 : fromIndices.length;
        for (int i = 0; i < count; i++) {
            if (fromIndices[i] != -1) {
                TableExpression rf = getFromClause().getTableExpressionAt(fromIndices[i]);
                if (rf instanceof AbstractClassTableExpression) {
                    try {
                        ((AbstractClassTableExpression) rf).setOuterJoin(true);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }
            }
        }

        if (conditions == null) {
            conditions = new Vector();
        }
        conditions.addElement(cond);
    }

    /**
     * Splits the where clause for one join step. Every expression that has join conditions for
     * joinIndices is appended to a new clause that starts from a copy of mainVector's structure
     * buffer; expressions made only of such join conditions are also deleted from mainVector, so
     * this call changes its argument. Expressions without such conditions are passed to
     * JoinUtil.processJoinWhereClause for the new clause. The logical text between expression
     * positions is tracked in both clauses so connectors can be adjusted as items move. Returns
     * null only when mainVector is empty.
     */
    public WhereClause getJoinWhereClause(WhereClause mainVector, Set joinIndices) {
        WhereClause newVector = null;

        int count = mainVector.getCount();
        if (count > 0) {
            int lastIndex = count - 1;
            int numberJoins = 0;
            int maxIndex = count - 1;
            int previousPos = 0;
            int currentPos;
            int nextPos;
            String previousLogical = null;
            String currentLogical = null;
            String nextLogical = null;
            final int andLength = " AND ".length();
            final int orLength = " OR ".length();
            final int notLength = "NOT ".length();
            // Room for one entry per expression, the most that can be marked for deletion.
            int indicesToDelete[] = new int[count];
            int numberToDelete = 0;
            WhereClause saveNewVector;
            StringBuffer tmp = null;
            StringBuffer tmp2 = null;
            WhereExpression v = null;
            int previousPosNewVector = 0;
            int currentPosNewVector;
            int nextPosNewVector;
            String previousLogicalNewVector = null;
            String currentLogicalNewVector = null;
            String nextLogicalNewVector = null;
            int positions[] = new int[count];
            StringBuffer tmpNewVector = null;
            StringBuffer tmp2NewVector = null;

            // Positions are taken from mainVector before it is edited and reused as positions in
            // newVector, which starts from the same structure text, so both clauses stay aligned.
            for (int i = 0; i < count; i++) {
                positions[i] = mainVector.getWhereIndex(i);
            }

            if (newVector == null) {
                newVector = new WhereClause();
                newVector.setStructureBuffer(new StringBuffer(mainVector.getStructureBuffer().toString()));
            }

            for (int i = 0; i < count; i++) {
                currentPos = mainVector.getWhereIndex(i);
                previousLogical = mainVector.getLogicalString(previousPos, currentPos);
                int prevLength = previousLogical == null ? 0 : previousLogical.length();
                // For the last expression the logical text runs to the end of the structure (-1);
                // with a lone expression at position 0 and nothing before it, that trailing text
                // is deleted.
                if (i == (count - 1)) {
                    currentLogical = mainVector.getLogicalString(currentPos, -1);
                    if ((previousPos == 0) && (currentPos == 0)) {
                        int currLength = currentLogical == null ? 0 : currentLogical.length();
                        if (currLength != 0) {
                            mainVector.deleteLogicalString(previousPos, currLength);
                        }
                    }
                } else {
                    nextPos = mainVector.getWhereIndex(i + 1);
                    currentLogical = mainVector.getLogicalString(currentPos, nextPos);
                }
                int currLength = currentLogical == null ? 0 : currentLogical.length();
                // tmp and tmp2 are reused buffers holding the logical text before and after the
                // current expression; they are only refreshed when that text is non-empty.
                if (prevLength > 0) {
                    if (tmp == null) {
                        tmp = new StringBuffer(previousLogical);
                    } else {
                        tmp.setLength(0);
                        tmp.append(previousLogical);
                    }
                }
                if (currLength > 0) {
                    if (tmp2 == null) {
                        tmp2 = new StringBuffer(currentLogical);
                    } else {
                        tmp2.setLength(0);
                        tmp2.append(currentLogical);
                    }
                }

                // Track the matching positions in the new clause
                currentPosNewVector = positions[i];
                if (newVector != null) {
                    previousLogicalNewVector = newVector.getLogicalString(previousPosNewVector, currentPosNewVector);
                }
                // Mirrors the mainVector handling above on the new clause, using the cached
                // positions.
                if (i == (count - 1)) {
                    if (newVector != null) {
                        currentLogicalNewVector = newVector.getLogicalString(currentPosNewVector, -1);
                    }
                    if ((previousPosNewVector == 0) && (currentPosNewVector == 0)) {
                        int currLenNewVector = currentLogicalNewVector == null ? 0 : currentLogicalNewVector.length();
                        if (currLenNewVector != 0) {
                            newVector.deleteLogicalString(previousPosNewVector, currLenNewVector);
                        }
                    }
                } else {
                    nextPosNewVector = positions[i + 1];
                    if (newVector != null) {
                        currentLogicalNewVector = newVector.getLogicalString(currentPosNewVector, nextPosNewVector);
                    }
                }
                int prevLengthNewVector = previousLogicalNewVector == null ? 0 : previousLogicalNewVector.length();
                int currLenNewVector = currentLogicalNewVector == null ? 0 : currentLogicalNewVector.length();
                if (prevLengthNewVector > 0) {
                    if (tmpNewVector == null) {
                        tmpNewVector = new StringBuffer(previousLogicalNewVector);
                    } else {
                        tmpNewVector.setLength(0);
                        tmpNewVector.append(previousLogicalNewVector);
                    }
                }
                if (currLenNewVector > 0) {
                    if (tmp2NewVector == null) {
                        tmp2NewVector = new StringBuffer(currentLogicalNewVector);
                    } else {
                        tmp2NewVector.setLength(0);
                        tmp2NewVector.append(currentLogicalNewVector);
                    }
                }

                WhereExpression vector = mainVector.getWhereExpression(i);
                int[] fromIndices = vector.getFromIndicies();
                v = null;
                // Only expressions that reference at least one from-clause entry are asked for
                // join conditions; others count as ordinary filters.
                if (fromIndices != null && fromIndices.length >= 1) {
                    v = vector.getJoinConditions(joinIndices);
                }
                if (v == null) // not a cross table condition
                {
                    if (newVector != null) {
                        JoinUtil.processJoinWhereClause(newVector, i, count, tmpNewVector, tmp2NewVector,
                                previousLogicalNewVector, currentLogicalNewVector, positions,
                                previousPosNewVector, currentPosNewVector, lastIndex);

                    }
                    previousPos = currentPos;
                } else // is a cross table condition or a fixed value condition
                {

                    // lastIndex records the latest expression that yielded join conditions.
                    lastIndex = i;
                    // A pure join expression is queued for deletion from mainVector and its
                    // connectors are fixed there; a mixed one is copied to the new clause but
                    // stays in mainVector too.
                    if (vector.isAllJoinConditions(joinIndices)) {
                        numberJoins++;

                        // Storing i minus the number already queued makes sequential deletion
                        // work: if expressions 1 and 3 are pure joins, 1 and 2 are stored, because
                        // deleting item 1 shifts item 3 down to 2.
                        indicesToDelete[numberToDelete] = i - numberToDelete;
                        numberToDelete++;

                        JoinUtil.processOriginalWhereClause(mainVector, i, count, tmp, tmp2, previousLogical, currentLogical, null,
                                previousPos, currentPos, numberJoins);
                        previousPosNewVector = positions[i];

                        newVector.append(v, previousPosNewVector);
                    } else {
                        previousPosNewVector = positions[i];

                        newVector.append(v, previousPosNewVector);
                        previousPos = currentPos;

                    }
                }
            }

            JoinUtil.postProcessJoinWhereClause(newVector);

            // Delete from mainVector
            if (numberToDelete > 0) {
                for (int i = 0; i < numberToDelete; i++) {
                    mainVector.deleteItemAt(indicesToDelete[i]);
                }
            }
        }

        if (newVector == null) {
            return null;
        } else {
            return newVector;
        }
    }

    /**
     * Collects every JoinIndex from appended JoinConditions, resolved against the current number
     * of from-clause entries, plus the join indices reported by each where expression. A new
     * JoinClause holding the set is created only when something was found; otherwise joinClause
     * keeps its previous value, which may be null. Because a HashSet is used, equal JoinIndex
     * values are kept once.
     */
    public void buildJoinIndexSet() {
        Object obj;
        JoinIndex index;
        Set joinIndexSet = null;
        int count = (conditions == null) ? 0 : conditions.size();
        for (int i = 0; i < count; i++) {
            obj = conditions.get(i);
            if (obj instanceof JoinCondition) {
                index = ((JoinCondition) obj).getJoinIndex(getFromClause().getCount());
                if (index != null) {
                    if (joinIndexSet == null) {
                        joinIndexSet = new HashSet();
                    }
                    joinIndexSet.add(index);
                }
            }
        }

        Set set;
        WhereClause mainVector = getQuerySpec().getWhereClause();
        count = (mainVector == null) ? 0 : mainVector.getCount();
        for (int i = 0; i < count; i++) {
            set = mainVector.getWhereExpression(i).getJoinIndex();
            if (set != null) {
                if (joinIndexSet == null) {
                    joinIndexSet = new HashSet();
                }
                joinIndexSet.addAll(set);
            }
        }

        if (joinIndexSet != null && joinIndexSet.size() > 0) {
            joinClause = new JoinClause();
            joinClause.setJoinIndexSet(joinIndexSet);
        }

    }

    /** **************************************************************** */
    /** *********************                                  ********* */
    /** ********************* QueryBuilder: Interface Overrides ********* */
    /** *********************                                  ********* */
    /** **************************************************************** */

    public boolean isDistinct() {
        // This accessor and those below read the wrapped QuerySpec directly, so each throws
        // NullPointerException when no spec is set.
        return querySpec.isDistinct();
    }

    public wt.query.WhereClause getWhereClause() {
        return querySpec.getWhereClause();
    }

    public wt.query.OrderByClause getOrderByClause() throws WTException {
        return querySpec.getOrderByClause();
    }

    public wt.query.GroupByClause getGroupByClause() throws WTException {
        return querySpec.getGroupByClause();
    }

    public boolean isUseBind() {
        return querySpec.isUseBind();
    }

    public ConditionsClause getHavingClause() throws WTException {
        return querySpec.getHavingClause();
    }

    /**
     * Expands the whole from clause, entries 0 to getCount()-1.
     */
    public Vector[] getTables() throws PersistenceException {
        FromClause fromClause = getFromClause();
        return getTables(fromClause, 0, fromClause.getCount());
    }

    /**
     * This String order-by overload always throws; statements are built only through the
     * OrderByClause overload.
     */
    public String buildSQLStatement(Vector columnNames, Vector aliasNames, ResultBuilder columnGroup, boolean distinct,
            WhereClause whereClause, String orderBy, GroupByClause groupByClause, ConditionsClause havingClause, int a_chunkCount,
            boolean forUpdate) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * The table combination argument is not used; the filter is a new
     * DepthThresholdStatementBuilder wrapping this builder.
     */
    @SuppressWarnings("rawtypes")
    public StatementFilter getStatementFilter(Vector[] table) throws PersistenceException {
        return new DepthThresholdStatementBuilder(this);
    }

    /**
     * Only aggregate selects get a statement; anything else returns null. A non-null DMLGENERATOR
     * is used first, else the generator from getDMLGenerator. PersistenceException passes through
     * unchanged and other WTExceptions are wrapped. Afterwards the single bind values are cleared
     * and the three per-statement lists replaced with empty ones, so later bind lookups do not
     * reuse values from an earlier build.
     */
    public String buildEmptyAggregateSQL(ResultBuilder columnGroup) throws PersistenceException {
        if (querySpec.isAggregateSelect()) {
            String sqlStatement = null;
            try {
                if (DMLGENERATOR == null) {
                    sqlStatement = getDMLGenerator().buildEmptyAggregateSelectStatement(columnGroup);
                } else {
                    sqlStatement = DMLGENERATOR.buildEmptyAggregateSelectStatement(columnGroup);
                }
            } catch (PersistenceException pe) {
                throw pe;
            } catch (WTException wte) {
                throw new PersistenceException(wte);
            }
            this.singleBindParameters = null;
            this.allSingleBindParameters = null;
            accessConditionBindParameterList = new ArrayList<>();
            conditionBindParameterList = new ArrayList<>();
            tableBindParameterList = new ArrayList<>();
            return sqlStatement;
        } else {
            return null;
        }
    }

    public boolean isAggregateSelect() {
        return querySpec.isAggregateSelect();
    }

    public boolean isQuerySpecSetLock() {
        return querySpec.isLock();
    }

    /**
     * Prepares the query before statement building and always returns null. It requires a non-null
     * where clause, maps each where and having condition to class-view columns, plans the join
     * order and JoinClause under SQL99 outer-join syntax, and then sets allSingleBindParameters.
     * Because getJoinWhereClause deletes pure join expressions, the where clause can have fewer
     * expressions after this call.
     */
    public List preBuildSQL() throws PersistenceException {
        WhereClause whereClause = getWhereClause();
        ConditionsClause havingClause = null;
        try {
            havingClause = getHavingClause();
        } catch (WTException wte) {
            throw new PersistenceException(wte);
        }
        int whereCount = whereClause.getCount();
        int havingCount = (havingClause == null) ? 0 : havingClause.getCount();
        FromClause fromClause = getFromClause();
        int fromCount = fromClause.getCount();

        try {
            // Having conditions are resolved against the from clause before where conditions; a
            // QueryException from either is wrapped in PersistenceException.
            if (havingCount > 0) {
                for (int currentCondition = 0; currentCondition < havingCount; currentCondition++) {
                    havingClause.setClassViewColumn(currentCondition, fromClause); // try and find the appropriate Class view
                                                                                   // indexes
                }
            }

            if (whereCount > 0) {
                for (int currentCondition = 0; currentCondition < whereCount; currentCondition++) {
                    whereClause.setClassViewColumn(currentCondition, fromClause); // try and find the appropriate ClassView
                                                                                  // indexes
                }
            }
        } catch (QueryException qe) {
            throw new PersistenceException(qe);
        }

        // Join planning is skipped entirely with a single table or when the SQL99 outer-join
        // syntax property is off.
        if (DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX && fromCount > 1) {
            if (joinClause == null) {
                buildJoinIndexSet();
            }

            Set joinIndexSet = (joinClause == null) ? null : joinClause.getJoinIndexSet();

            int[] fromIndices = null;
            int fiIndex = 0;

            int[] joinOrder = getQuerySpec().getJoinOrder();

            // Without any join index nothing is appended to the join clause, and the tables stay
            // in plain from-clause form.
            if (joinIndexSet != null) {
                boolean[] outerJoin = new boolean[fromCount];
                boolean[] retContains = new boolean[fromCount];
                boolean[] nonJoin = new boolean[fromCount];
                int[] retContainsCount = new int[fromCount];

                int i, j, k, fromIndex;

                for (i = 0; i < fromCount; i++) {
                    retContains[i] = false;
                    outerJoin[i] = false;
                    nonJoin[i] = false;
                    retContainsCount[i] = 0;
                }

                // Only pairs with both sides set count as joins; each table gets a count of join
                // pairs it is in. For example, joins (0,1) and (1,2) give counts [1,2,1].
                for (Object elem : joinIndexSet) {
                    fromIndices = ((JoinIndex) elem).getFromIndicies();
                    if (fromIndices[0] != -1 && fromIndices[1] != -1) {
                        retContains[fromIndices[0]] = true;
                        retContains[fromIndices[1]] = true;
                        retContainsCount[fromIndices[0]]++;
                        retContainsCount[fromIndices[1]]++;
                    }
                }

                // An outer non-join index marks its table only when that table also takes part in
                // a join; any other index with an outer-join side marks that side as an outer
                // join.
                for (Object elem : joinIndexSet) {
                    if (((JoinIndex) elem).isOuterNonJoin()) {
                        if (retContains[(((JoinIndex) elem).getOuterJoinFromIndex())]) {
                            nonJoin[((JoinIndex) elem).getOuterJoinFromIndex()] = true;
                        }
                    } else if (((JoinIndex) elem).getOuterJoinFromIndex() != -1) {
                        outerJoin[((JoinIndex) elem).getOuterJoinFromIndex()] = true;
                    }
                }
                joinClause.setOuterJoinInfo(outerJoin);
                joinClause.setOuterNonJoinInfo(nonJoin);

                int currentIndex = 0;
                int retContainsIndex = 0;
                int[] retContainsFrom = new int[fromCount];
                // Joined tables come first in from-clause order, then unjoined ones. For example,
                // with four tables and 0, 1 and 2 joined, the order is [0,1,2,3] and
                // retContainsIndex is 3.
                for (i = 0; i < fromCount; i++) {
                    if (retContains[i]) {
                        retContainsFrom[retContainsIndex] = i;
                        retContainsIndex = retContainsIndex + 1;
                    }
                }

                int retContainsIndex2 = 0;

                for (i = 0; i < fromCount; i++) {
                    if (!retContains[i]) {
                        retContainsFrom[retContainsIndex + retContainsIndex2] = i;
                        retContainsIndex2++;
                    }
                }

                currentIndex = retContainsIndex;
                fromIndex = 0;
                int maxIndex = 0;
                boolean isS = false;
                int testIndex1 = -1;
                int testIndex2 = -1;
                // Looks for the first joined table whose pair count equals the number of joined
                // tables minus one. With counts [1,2,1], table 1 has 2 = 3-1 and is chosen.
                for (i = 0; i < currentIndex; i++) {
                    if (retContainsCount[retContainsFrom[i]] == currentIndex - 1) {
                        isS = true;
                        testIndex1 = retContainsFrom[i];
                        fromIndex = i;
                        break;
                    }
                }

                int blob;
                // Without an explicit join order, that table moves to the front and the tables
                // before it shift right, so [0,1,2,3] becomes [1,0,2,3].
                if (joinOrder == null) {
                    if (isS) {
                        for (i = fromIndex; i > 0; i--) {
                            retContainsFrom[i] = retContainsFrom[i - 1];
                        }
                        retContainsFrom[0] = testIndex1;
                    }
                } else {
                    // With an explicit order, the listed tables are blanked out of the joined
                    // prefix, the rest are packed toward its end, and the listed tables fill the
                    // first slots. For example, joined [0,1,2] with order [2] becomes [0,1,-1],
                    // then [0,0,1], then [2,0,1].
                    blob = joinOrder.length;
                    for (i = 0; i < blob; i++) {
                        for (j = 0; j < retContainsIndex; j++) {
                            if (retContainsFrom[j] == joinOrder[i]) {
                                retContainsFrom[j] = -1;
                                break;
                            }
                        }
                    }
                    int count = 0;
                    for (j = currentIndex - 1; j >= 0; j--) {
                        if (retContainsFrom[j] != -1) {
                            retContainsFrom[currentIndex - 1 - count] = retContainsFrom[j];
                            count++;
                        }
                    }
                    for (j = 0; j < blob; j++) {
                        retContainsFrom[j] = joinOrder[j];
                    }
                }

                // Maps each from-clause index to its position in the chosen join order; the same
                // map is handed to the join clause on every pass.
                HashMap indexOrderMap = new HashMap(fromCount);
                boolean foundHalt;
                // probe used to collect the join indices of the current table
                JoinIndex testIndex = new JoinIndex();
                // keeps the join found in the previous pass until it is consumed
                JoinIndex prevJoinIndexTemp = new JoinIndex();
                WhereClause whereClauseNew;
                int oneMore;
                // Walks the chosen order. The first joined table is appended with no conditions.
                // The second gets the join between the first two tables plus any outer non-join
                // index of either. Each later joined table gets its own outer non-join index and
                // its joins to earlier tables, and its partner comes from the lookahead of the
                // previous pass. Each set of conditions is taken out of the where clause by
                // getJoinWhereClause. Unjoined tables are appended with no conditions.
                for (i = 0; i < fromCount; i++) {
                    testIndex1 = -1;
                    HashSet indexSet = null;
                    whereClauseNew = null;
                    indexOrderMap.put(new Integer(retContainsFrom[i]), new Integer(i));
                    if (retContains[retContainsFrom[i]]) {
                        if (i == 0) {
                            joinClause.append(retContainsFrom[0], null, null);
                        } else if (i == 1) {
                            indexSet = new HashSet(3);
                            if (nonJoin[retContainsFrom[0]]) {
                                testIndex.setFromIndicies(new int[] { retContainsFrom[0], -1 });
                                processJoinSet(testIndex, joinIndexSet, indexSet);
                            }
                            if (nonJoin[retContainsFrom[1]]) {
                                testIndex.setFromIndicies(new int[] { retContainsFrom[1], -1 });
                                processJoinSet(testIndex, joinIndexSet, indexSet);
                            }
                            testIndex.setFromIndicies(new int[] { retContainsFrom[1], retContainsFrom[0] });
                            processJoinSet(testIndex, joinIndexSet, indexSet);
                            whereClauseNew = getJoinWhereClause(whereClause, indexSet);
                            joinClause.append(retContainsFrom[i], indexSet, whereClauseNew, retContainsFrom[0]);
                        } else {
                            maxIndex = 0;
                            oneMore = 0;
                            if (nonJoin[retContainsFrom[i]]) {
                                oneMore++;
                            }
                            // fiIndex is only the initial capacity of the HashSet; the set grows
                            // as needed.
                            if (retContainsCount[retContainsFrom[i]] <= i) {
                                fiIndex = oneMore + retContainsCount[retContainsFrom[i]];
                            } else {
                                fiIndex = oneMore + retContainsCount[i];
                            }
                            indexSet = new HashSet(fiIndex);

                            if (nonJoin[retContainsFrom[i]]) {
                                testIndex.setFromIndicies(new int[] { retContainsFrom[i], -1 });
                                processJoinSet(testIndex, joinIndexSet, indexSet);
                            }

                            // Earlier tables are probed from nearest to farthest; maxIndex counts
                            // matches so probing stops once this table's join pairs are all found.
                            for (j = i - 1; j >= 0; j--) {
                                if (retContainsCount[retContainsFrom[i]] > maxIndex) {
                                    testIndex.setFromIndicies(new int[] { retContainsFrom[i], retContainsFrom[j] });
                                    if (processJoinSet(testIndex, joinIndexSet, indexSet)) {
                                        maxIndex++;
                                    }
                                }
                            }
                            // The pair saved by the previous lookahead names the partner: when its
                            // first side is the current table, the second side is used, otherwise
                            // the first side.
                            fromIndices = prevJoinIndexTemp == null ? null : prevJoinIndexTemp.getFromIndicies();
                            if (fromIndices != null) {
                                int currFrom = retContainsFrom[i];
                                if (fromIndices[0] == currFrom) {
                                    joinClause.append(retContainsFrom[i], indexSet, getJoinWhereClause(whereClause, indexSet),
                                            fromIndices[1]);
                                } else {
                                    whereClauseNew = getJoinWhereClause(whereClause, indexSet);
                                    joinClause.append(retContainsFrom[i], indexSet, whereClauseNew, fromIndices[0]);
                                }
                            } else {
                                whereClauseNew = getJoinWhereClause(whereClause, indexSet);
                                joinClause.append(retContainsFrom[i], indexSet, whereClauseNew);
                            }
                            // The saved pair is cleared once used, before the lookahead below
                            // stores a new one.
                            if (prevJoinIndexTemp != null) {
                                prevJoinIndexTemp.setFromIndicies(null);
                            }

                        }
                        foundHalt = false; // Found one that we were searching
                        // Scans placed tables from the newest backward for a joined table still
                        // ahead in the order that joins one of them; the first match moves to
                        // position i+1, shifting the tables between right. For example, with order
                        // [A,B,C] at i=0 and the set holding pair (A,C), C moves up to give
                        // [A,C,B].
                        for (j = i; j >= 0; j--) {
                            for (k = i + 1; k < retContainsIndex; k++) {
                                prevJoinIndexTemp.setFromIndicies(new int[] { retContainsFrom[j], retContainsFrom[k] });
                                if (joinIndexSet.contains(prevJoinIndexTemp)) // Join found
                                {
                                    if (k != (i + 1)) // Only need to switch positions if not at (i+1)
                                    {
                                        blob = retContainsFrom[k];
                                        for (int l = k; l > (i + 1); l--) {
                                            retContainsFrom[l] = retContainsFrom[l - 1];
                                        }
                                        retContainsFrom[i + 1] = blob;
                                    }
                                    foundHalt = true;
                                }
                                if (foundHalt) {
                                    break;
                                }
                            }
                            if (foundHalt) {
                                break;
                            }
                        }

                    } else {
                        joinClause.append(retContainsFrom[i], null, null);
                    }
                    joinClause.setFromIndexOrderMap(indexOrderMap);
                }
            }
        }

        // Under SQL99 syntax, a non-empty single list is filtered into a new Vector: each where
        // expression contributes the parameter it picks from v, then each having expression adds
        // its own. Without SQL99 syntax the same Vector object is used unfiltered.
        Vector v = getSingleBindParameters();

        if (DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX) {
            if (v != null && v.size() > 0) {
                try {
                    allSingleBindParameters = new Vector();
                    Object obj = null;
                    int count = whereClause.getCount();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            obj = whereClause.getWhereExpression(i).getBindParameterFrom(v);
                            if (obj != null) {
                                appendBindParameter(obj, allSingleBindParameters);
                            }
                        }
                    }
                    if (havingClause != null && havingCount > 0) {
                        for (int i = 0; i < havingCount; i++) {
                            appendBindParameter(havingClause.getWhereExpression(i).getBindParameter(), allSingleBindParameters);
                        }
                    }
                } catch (WTException wte) {
                    throw new PersistenceException(wte);
                }
            }
        } else {
            allSingleBindParameters = v;
        }

        return null;

    }

    public FromClause getFromClause() {
        return querySpec.getFromClause();
    }

    /**
     * An old cache-builder marker; when the superclass accepted it, readOldVersion does not read a
     * nested marker for this class.
     */
    private static final long CACHEOBJECTSTATEMENTBUILDER_OLD_SERIAL_VERSION_UID = -4850293199700128712L;

    /**
     * Reads fields in the order writeExternal wrote them; the superclass read is skipped when
     * readOldVersion has already consumed it.
     */
    private boolean readVersion_399042077557731719L(ObjectInput input, long version, boolean calledLocaly)
            throws IOException, ClassNotFoundException {
        if (!calledLocaly) {
            super.readExternal(input);
        }
        conditions = (Vector) input.readObject();
        joinClause = (JoinClause) input.readObject();
        querySpec = (QuerySpec) input.readObject();
        singleBindParameters = (Vector) input.readObject();

        return true;
    }

    /**
     * Builds the statement text. The FOR UPDATE decision: with SELECT_FOR_UPDATE_ENABLED the
     * argument is used as given; otherwise it applies only when forUpdateSet is true, and then a
     * false argument throws PersistenceException key 37 naming the query. With the property off
     * and the flag unset, no FOR UPDATE is used.
     */
    public String buildSQLStatement(Vector columnNames, Vector aliasNames, ResultBuilder columnGroup, boolean distinct,
            WhereClause whereClause, OrderByClause orderByClause, GroupByClause groupByClause, ConditionsClause havingClause,
            int a_chunkCount, boolean forUpdate) throws WTException

    {
        boolean a_forUpdate = false;
        if (DBProperties.SELECT_FOR_UPDATE_ENABLED) {
            a_forUpdate = forUpdate;
        } else {
            if (isForUpdateSet()) {
                if (!forUpdate)
                    throw new PersistenceException(RESOURCE, "37",
                            new Object[] { this.querySpec.toString() });

                a_forUpdate = forUpdate;
            }
        }
        String result;

        // The three per-statement lists are created only when missing, so lists from an earlier
        // build or reset are passed on as they are; getStatementBindParameters later reads them by
        // statement index.
        if (accessConditionBindParameterList == null) {
            accessConditionBindParameterList = new ArrayList<>();
        }
        if (conditionBindParameterList == null) {
            conditionBindParameterList = new ArrayList<Vector>();
        }
        if (tableBindParameterList == null) {
            tableBindParameterList = new ArrayList<Vector>();
        }

        result = QuerySpecStatementBuilderHelper.buildSQLStatement(getQuerySpec(), columnNames, aliasNames, columnGroup, distinct,
                whereClause, conditions, getJoinClause(), groupByClause, havingClause, orderByClause, a_forUpdate, chunkCount,
                singleBindParameters, accessConditionBindParameterList, conditionBindParameterList, tableBindParameterList);

        return result;
    }

    /**
     * Returns the from-clause indices joined to fromIndex as Integers, or null when there are none
     * or only one table is queried. Links come from the two ends of ClassJoinCondition and
     * ReferenceJoinCondition entries, and from any where expression whose index array contains
     * fromIndex. For example, a where expression over [0,2] asked about 2 adds 0.
     */
    public Set getJoinFromIndicies(int fromIndex) {
        Set result = null;
        Object tmp;
        int toIndex = -1;

        if (getFromClause().getCount() > 1) {
            int count = (conditions == null) ? 0 : conditions.size();
            int frIndex;

            int leftFromIndex;
            int rightFromIndex;

            for (int i = 0; i < count; i++) {
                tmp = conditions.get(i);
                leftFromIndex = -1;
                rightFromIndex = -1;
                // Appended conditions of other types leave both ends at -1, so they never match a
                // valid fromIndex.
                if (tmp instanceof ClassJoinCondition) {
                    leftFromIndex = ((ClassJoinCondition) tmp).getLinkFromIndex();
                    rightFromIndex = ((ClassJoinCondition) tmp).getTargetFromIndex();
                } else if (tmp instanceof ReferenceJoinCondition) {
                    leftFromIndex = ((ReferenceJoinCondition) tmp).getSourceFromIndex();
                    rightFromIndex = ((ReferenceJoinCondition) tmp).getTargetFromIndex();
                }

                toIndex = -1;
                if (fromIndex == leftFromIndex) {
                    toIndex = rightFromIndex;
                } else if (fromIndex == rightFromIndex) {
                    toIndex = leftFromIndex;
                }

                if (toIndex != -1) {
                    if (result == null) {
                        result = new HashSet();
                    }
                    result.add(new Integer(toIndex));
                }
            }

            List fromIndicies = querySpec.getWhereClause().getWhereExpressionFromIndicies();
            count = (fromIndicies == null) ? 0 : fromIndicies.size();
            int[] where;
            for (int i = 0; i < count; i++) {
                where = (int[]) fromIndicies.get(i);
                frIndex = (where == null) ? 0 : where.length;
                for (int j = 0; j < frIndex; j++) {
                    if (fromIndex == where[j]) {
                        for (int k = 0; k < frIndex; k++) {
                            if (fromIndex != where[k]) {
                                if (result == null) {
                                    result = new HashSet();
                                }
                                result.add(new Integer(where[k]));
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Joins the text of each appended condition with ';', such as "c1;c2" for two, and returns
     * null when none were appended.
     */
    public String getJoinString() {
        StringBuffer result = null;
        int j;

        int count = (conditions == null) ? 0 : conditions.size();
        if (count > 0) {
            result = new StringBuffer();
            j = 0;
            do {
                result.append(conditions.get(j));
                j++;
                if (j == count) {
                    break;
                }

                result.append(';');
            } while (true);
        }

        return result == null ? null : result.toString();
    }


    /**
     * The querySpec and the elements of the bind lists are shared; only the containers are copied.
     * joinClause and tableBindParameterList are not copied and stay null in the clone. A null
     * singleBindParameters stays null in the clone.
     */
    public Object clone() {
        // The clone also starts with forUpdateSet false and allSingleBindParameters null, since
        // neither is copied here.
        QuerySpecStatementBuilder clone = new QuerySpecStatementBuilder();
        super.clone(clone);
        clone.querySpec = querySpec;
        clone.singleBindParameters = singleBindParameters == null ? null : (Vector) this.singleBindParameters.clone();
        clone.conditions = conditions == null ? null : (Vector) this.conditions.clone();
        clone.accessConditionBindParameterList = accessConditionBindParameterList == null ? null : new ArrayList<Vector>(
                accessConditionBindParameterList);
        clone.conditionBindParameterList = conditionBindParameterList == null ? null : new ArrayList<Vector>(
                conditionBindParameterList);
        return clone;
    }

    /*
    * This function determines all of the possible table combinations
    * by looking at the tables of each table expression in the FromClause.
    */
    public Vector[] getTables(FromClause fromClause, int start, int end) throws PersistenceException {
        // Expands entries start to end-1 of the from clause into concrete tables and returns every
        // combination, with the last entry changing fastest. With counts [2,3] there are 6 rows;
        // row 4 picks index 4/3%2=1 from the first entry and 4/1%3=1 from the second. If any entry
        // has no tables, or the range is empty, the product is 0 and null is returned.
        int count = end - start;
        Vector[] tables = new Vector[count];
        int[] tableCount = new int[count];
        int result = 0;
        int a_index = 0;
        TableExpression tableExp;
        try {
            for (int i = 0; i < count; i++) {
                tableExp = fromClause.getTableExpressionAt(i + start);
                tables[i] = tableExp.getTables();
                // A class view that resolves to exactly one table is replaced in the from clause
                // by that table, so this call changes the from clause.
                if (tables[i].size() == 1 && tableExp instanceof ClassViewExpression) {
                    fromClause.setTableExpressionAt((TableExpression) tables[i].elementAt(0), i + start);
                }
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("getTables(): index=" + i + " descendants=" + tables[i]);
                }
                tableCount[i] = tables[i].size();
                // Running product of table counts, which is the number of combinations.
                result = (i == 0) ? tableCount[i] : result * tableCount[i];
            }
        } catch (QueryException qe) {
            throw new PersistenceException(qe);
        }

        Vector[] returnArray = null;
        if (result > 0) {
            returnArray = new Vector[result];
            Vector v;
            for (int i = 0; i < result; i++) {
                v = new Vector();
                for (int j = 0; j < tables.length; j++) {
                    a_index = i;
                    // Row 0 takes each entry's first table, which is what the divide-and-modulo
                    // step below would also give.
                    if (i == 0) {
                        v.insertElementAt(tables[j].firstElement(), j);
                    } else {
                        int factor = 1;
                        for (int k = j + 1; k < tableCount.length; k++) {
                            factor = factor * tableCount[k];
                        }
                        a_index = a_index / factor % tableCount[j];

                        v.insertElementAt(tables[j].elementAt(a_index), j);
                    }
                }

                returnArray[i] = v;
            }
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getTables(FromClause,int,int): tables=" + Arrays.toString(returnArray));
        }

        return returnArray;
    }

    @SuppressWarnings("rawtypes")
    protected List getArrayChunkProcessors(int minChunkSize) throws WTException {
        List arrayList = null;
        ArrayChunkProcessor processor;

        final int whereAndHaving = 2; // where and having clauses.
        for (int i = 0; i < whereAndHaving; i++) {
            ConditionsClause condClause = (i == 0) ? getWhereClause() : getHavingClause();
            List searchConditions = null;
            if (condClause != null) {
                searchConditions = condClause.getAllSearchConditions();
            }
            arrayList = filterArrayChunkProcessors(searchConditions, minChunkSize, arrayList);
        }

        int count = (conditions == null) ? 0 : conditions.size();
        Object obj;
        for (int i = 0; i < count; i++) {
            obj = conditions.get(i);
            if (obj instanceof ArrayChunkProcessor) {
                processor = (ArrayChunkProcessor) obj;
                if (processor.getSize() > minChunkSize) {
                    if (arrayList == null) {
                        arrayList = new ArrayList();
                    }
                    arrayList.add(processor);
                }
            }
        }

        return arrayList;
    }

    @SuppressWarnings("rawtypes")
    static List filterArrayChunkProcessors(List searchConditions, int minChunkSize, List detected) throws WTException {
        int count = searchConditions == null ? 0 : searchConditions.size();
        for (int i = 0; i < count; i++) {
            ConditionsClause.SearchConditionInfo searchConditionInfo = (ConditionsClause.SearchConditionInfo) searchConditions.get(i);
            RelationalExpression relationalExpression = searchConditionInfo.condition.getRightHandSide();
            if (relationalExpression instanceof ArrayChunkProcessor) {
                ArrayChunkProcessor processor = (ArrayChunkProcessor) relationalExpression;
                if (processor.getSize() > minChunkSize) {
                    if (searchConditionInfo.negated || searchConditionInfo.condition.getOperator().equals("NOT IN")) {
                        if (DBProperties.IN_LIST_OPTIMIZATION_WARNING_ENABLED)
                            System.out.println(
                                    "WARNING: SQL statement with large value list cannot be optimized internally.");
                    } else {
                        if (detected == null) {
                            detected = new ArrayList();
                        }
                        detected.add(processor);
                    }
                }
            }
        }

        return detected;
    }

    /**
     * When the set holds a JoinIndex equal to the probe, the set's own instance is added to
     * indexSet and true is returned. Adding the stored instance rather than the probe matters
     * because preBuildSQL reuses and changes its probe after each call.
     */
    private boolean processJoinSet(JoinIndex ji, Set joinIndexSet, Set indexSet) {
        if (joinIndexSet.contains(ji)) {
            JoinIndex jiTmp = null;
            for (Object elem : joinIndexSet) {
                jiTmp = (JoinIndex) elem;
                if (jiTmp.equals(ji)) {
                    indexSet.add(jiTmp);
                    break;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void resetBindParameterVectors() {
        accessConditionBindParameterList = new ArrayList<>();
        conditionBindParameterList = new ArrayList<>();
        tableBindParameterList = new ArrayList<>();
    }

    /**
     * Fetched once from the default DataServiceFactory and then kept in the static field for every
     * instance.
     */
    private DMLGenerator getDMLGenerator() {
        if (dmlGenerator == null) {
            dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        return dmlGenerator;
    }
    
    //Logger Category
    private static final Logger LOGGER = LogR.getLogger( "wt.pds" + ".general" );

}
