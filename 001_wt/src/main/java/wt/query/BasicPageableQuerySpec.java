/*
 * Turns a primary query (a QuerySpec, a CompoundQuerySpec or a CompositeQuerySpec) into two
 * derived statements: a snapshot spec that selects the id and class name of each used table, and a
 * paging spec that joins those tables back to the PageResults and ExtendedPageResults tables, or
 * to array tables built from supplied data, and keeps only one page window of rows. buildSpecs
 * walks the primary statement or its components and calls buildSpecsInternal for each one to
 * rewrite select lists, FROM clauses, join conditions, range conditions and order columns. Both
 * specs are cached in transient fields. getSnapshotSpec builds them when no snapshot exists, and
 * getPagingSessionSpec rebuilds them when it finds no paging spec or is given session id 0. The
 * paging settings are externalized behind a version UID so that older stream layouts can still be
 * read.
 */
package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import wt.dataservice.DSProperties;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.fc.EvolvableHelper;
import wt.fc.ExtendedPageResults;
import wt.fc.PageResults;
import wt.fc.Persistable;
import wt.pds.AttributeItemBuilder;
import wt.pds.CompoundStatementBuilder;
import wt.pds.DMLGenerator;
import wt.pds.ItemBuilder;
import wt.pds.PDSObjectInput;
import wt.pds.PagingJoinCondition;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.ResultBuilder;
import wt.pds.StatementSpec;
import wt.pom.DBProperties;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * BasicPageableQuerySpec is a {@link PageableQuerySpec} that builds snapshot and
 * paging query specifications.
 * @see PagingSessionSpec
 **/
public class BasicPageableQuerySpec extends PageableQuerySpec implements PageableSessionQuerySpec, Externalizable
{

    /**
     * Resource bundle holding the message keys passed to WTPropertyVetoException and
     * QueryException throughout this class.
     */
    private static final String RESOURCE = "wt.query.queryResource";
    /**
     * Class name reported in the InvalidClassException raised when a local read meets a stream
     * version it cannot handle.
     */
    private static final String CLASSNAME = BasicPageableQuerySpec.class.getName();

    ////////////////////////////////////////////////////////////////////////////
    // member variables with default values
    ////////////////////////////////////////////////////////////////////////////

    private int groupFromIndex = -1;
    /**
     * Defaults from DBProperties; in the shown code it is only stored, exposed through its
     * accessors and externalized.
     */
    private int pageThreshold = DBProperties.PAGE_THRESHOLD;
    /**
     * Set as the query limit on the primary statement, or on each of its components, before they
     * are cloned, so every snapshot spec inherits it.
     */
    private int pagingSnapshotQueryLimit = DBProperties.PAGING_SNAPSHOT_QUERY_LIMIT;
    /**
     * When true, buildSpecs uses list mode if a data list is supplied, or, with no list on a
     * datastore other than SQLServer, a mode that builds no paging spec at all.
     */
    private boolean limitModeEnabled = false;
    /**
     * Opaque value that is only stored, exposed and externalized here; writeExternal writes it
     * with writeObject, so it must be serializable or null.
     */
    private Object fetchInfo;
    /**
     * Only stored, exposed and externalized in this class.
     */
    private boolean backgroundThreadEnabled = true;
    /**
     * When true, each paging query or paging component that buildSpecs creates gets the RULE hint
     * appended.
     */
    private boolean pagingRuleHintEnabled = DBProperties.PAGING_RULE_HINT_ENABLED;

    ////////////////////////////////////////////////////////////////////////////
    // non-persistent member variables (transient)
    ////////////////////////////////////////////////////////////////////////////

    private transient StatementSpec snapshotSpec = null;
    /**
     * The snapshot and paging specs are derived caches and are transient, so a deserialized
     * instance rebuilds them from the primary statement and the settings above on first use.
     */
    private transient StatementSpec pagingSpec = null;
    /**
     * Starts true, and buildSpecsInternal ANDs it with the negated descendant-compatibility of
     * each bound item builder; when false, paging order columns are selected hidden, and the
     * composite branch of buildSpecs sets it back to true after a component with its own ORDER BY.
     */
    private transient boolean isAllPersistable = true;

    ////////////////////////////////////////////////////////////////////////////
    // static member variables
    ////////////////////////////////////////////////////////////////////////////

    private static DMLGenerator dmlGenerator = null;
    /**
     * Hint text appended to paging queries while pagingRuleHintEnabled is set.
     */
    private static final String RULE_HINT = "RULE";
    /**
     * Typed NULL expressions that match the Java types of a Persistable's object id and class
     * name; buildSpecsInternal selects them in pairs to pad snapshot components up to the same
     * column count.
     */
    private static final KeywordExpression NULL_OID_ID;
    private static final KeywordExpression NULL_OID_CLASSNAME;
    /**
     * Alias of the constant component-index column that buildSpecs puts at the front of compound
     * snapshot components whose tables are of the same classes.
     */
    private static final String COMPOUND_INDEX_ALIAS = "compoundIndexAlias";

    /**
     * Builds the two NULL expressions once. A WTException while resolving either attribute becomes
     * an ExceptionInInitializerError, so the class fails to initialise instead of running with
     * null padding expressions.
     */
    static
    {
        try
        {
            NULL_OID_ID = KeywordExpression.newKeywordExpression(KeywordExpression.NULL,
                    new ClassAttribute(Persistable.class,
                            "thePersistInfo.theObjectIdentifier.id").getJavaType());
            NULL_OID_CLASSNAME = KeywordExpression.newKeywordExpression(KeywordExpression.NULL,
                    new ClassAttribute(Persistable.class,
                            "thePersistInfo.theObjectIdentifier.classname").getJavaType());
        }
        catch (WTException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // serialization
    ////////////////////////////////////////////////////////////////////////////

    static final long serialVersionUID = 1;
    /**
     * Written first by writeExternal; readVersion compares the stream's value with it to choose
     * between the current reader and readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -4325858410624841357L;

    /**
     * For a stream carrying this UID, readOldVersion reads just the seven fields of this class,
     * with no superclass data read before them.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -52568524460085573L;

    /**
     * Outputs BasicPageableQuerySpec information into the stream output.
     * OutputStream currently supported is ObjectOutputStream.
     * @throws IOException if an I/O error occurs while writing to the stream
     **/
    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The fields below must keep the order in which readVersion_4325858410624841357L and
        // readOldVersion read them: background flag, fetch info, group index, limit mode, page
        // threshold, rule hint and snapshot limit.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // Superclass state goes between the UID and this class's fields, and the current reader
        // calls super.readExternal at that same point.
        super.writeExternal(output);
        output.writeBoolean(backgroundThreadEnabled);
        output.writeObject(fetchInfo);
        output.writeInt(groupFromIndex);
        output.writeBoolean(limitModeEnabled);
        output.writeInt(pageThreshold);
        output.writeBoolean(pagingRuleHintEnabled);
        output.writeInt(pagingSnapshotQueryLimit);
    }

    /**
     * Reconstitutes BasicPageableQuerySpec information from the stream input.
     * InputStream currently supported is ObjectInputStream.
     * @throws IOException if an I/O error occurs while reading from the stream
     * @throws ClassNotFoundException if the class of a serialized object
     *           could not be found
     **/
    @Override
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        // Versioning-Reading
        // start
        BasicPageableQuerySpec currentInstance = this;
        ObjectInput in = input;
        // The leading long selects the reader; a stream too short to hold it fails here with an
        // IOException.
        long externalizedVersionUID = input.readLong();
        boolean isNested = false;
        boolean isLocal = false;

        // A top-level read is neither nested nor local, so if the UID is current, the reader also
        // consumes the superclass state.
        currentInstance.readVersion(currentInstance, in, externalizedVersionUID, isNested, isLocal);
    }

    /**
     * Reads the instance data for the given externalization version.
     **/
    protected boolean readVersion(BasicPageableQuerySpec currentInstance,
            ObjectInput in, long externalizedVersionUID,
            boolean isNested, boolean isLocal)
            throws IOException, ClassNotFoundException
    {
        boolean upgraded = true;

        // A matching UID means the current layout. Any other UID goes to readOldVersion, and for a
        // PDSObjectInput stream a rewrite of the stored object is then requested through
        // EvolvableHelper.
        if (externalizedVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            upgraded = readVersion_4325858410624841357L(in,
                    externalizedVersionUID, isLocal);
        }
        else
        {
            upgraded = readOldVersion(in, externalizedVersionUID,
                    isNested, isLocal);

            if (in instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        // Returns the flag from whichever reader ran; the current-layout reader always returns
        // true.
        return upgraded;
    }

    /**
     * Reads instance data written in an older externalization format.
     **/
    private boolean readOldVersion(ObjectInput in,
            long externalizedVersionUID, boolean isNested, boolean isLocal)
            throws IOException, ClassNotFoundException
    {
        boolean upgraded = true;
        // Old layout: the seven fields in writeExternal's order, read directly with no superclass
        // read first.
        if (externalizedVersionUID == OLD_FORMAT_VERSION_UID)
        {
            backgroundThreadEnabled = in.readBoolean();
            fetchInfo = in.readObject();
            groupFromIndex = in.readInt();
            limitModeEnabled = in.readBoolean();
            pageThreshold = in.readInt();
            pagingRuleHintEnabled = in.readBoolean();
            pagingSnapshotQueryLimit = in.readInt();
        }
        else
        {
            // An unknown UID on a local read, which is only reached through the recursive call
            // below, cannot be matched to any layout, so the stream is rejected.
            if (isLocal)
            {
                throw new InvalidClassException(CLASSNAME, "Local class not compatible:" +
                        " stream classdesc externalizationVersionUID=" + externalizedVersionUID +
                        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
            }
            else
            {
                // Otherwise the UID is handed to the superclass reader. If that succeeds, the read
                // is not nested and the UID differs from the constant in the test, a second UID
                // follows for this class's own part. That part is read locally, so the superclass
                // state is not read twice.
                upgraded = super.readVersion(this, in, externalizedVersionUID, false, false);
                if (upgraded && !isNested && externalizedVersionUID != 674098102690370944L)
                {
                    readVersion(this, in, in.readLong(), false, true);
                }
            }
        }
        return upgraded;
    }

    @Override
    public StatementSpec getSnapshotSpec() throws WTException
    {
        // Built on first call with no data list, so list mode can't apply on this path and every
        // branch of buildSpecs assigns a snapshot spec.
        if (snapshotSpec == null)
        {
            buildSpecs(null, -1, -1);
        }
        return snapshotSpec;
    }

    ////////////////////////////////////////////////////////////////////////////
    // property methods for member variables
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public int getGroupFromIndex()
    {
        // -1 by default. A value from 0 up to, but not including, a spec's FROM count switches
        // paging order to groupOrder then rowOrder, and makes paging order columns visible in the
        // compound and single branches.
        return this.groupFromIndex;
    }

    /**
     * Only stores the value; specs that are already built keep their old ordering until buildSpecs
     * runs again.
     */
    @Override
    public void setGroupFromIndex(int groupFromIndex)
            throws WTPropertyVetoException
    {
        this.groupFromIndex = groupFromIndex;
    }

    @Override
    public int getPageThreshold()
    {
        return this.pageThreshold;
    }

    @Override
    public void setPageThreshold(int pageThreshold)
            throws WTPropertyVetoException
    {
        this.pageThreshold = pageThreshold;
    }

    @Override
    public int getPagingSnapshotQueryLimit()
    {
        return this.pagingSnapshotQueryLimit;
    }

    @Override
    public void setPagingSnapshotQueryLimit(int pagingSnapshotQueryLimit)
            throws WTPropertyVetoException
    {
        this.pagingSnapshotQueryLimit = pagingSnapshotQueryLimit;
    }

    @Override
    public boolean isLimitModeEnabled()
    {
        return limitModeEnabled;
    }

    /**
     * Read only when buildSpecs runs, so specs that are already cached are not switched between
     * modes by this call.
     */
    @Override
    public void setLimitModeEnabled(boolean limitModeEnabled)
    {
        this.limitModeEnabled = limitModeEnabled;
    }

    @Override
    public Object getFetchInfo()
    {
        return fetchInfo;
    }

    @Override
    public void setFetchInfo(Object fetchInfo)
    {
        this.fetchInfo = fetchInfo;
    }

    @Override
    public boolean isBackgroundThreadEnabled()
    {
        return backgroundThreadEnabled;
    }

    @Override
    public void setBackgroundThreadEnabled(boolean backgroundThreadEnabled)
    {
        this.backgroundThreadEnabled = backgroundThreadEnabled;
    }

    @Override
    public boolean isPagingRuleHintEnabled()
    {
        return pagingRuleHintEnabled;
    }

    @Override
    public void setPagingRuleHintEnabled(boolean pagingRuleHintEnabled)
    {
        this.pagingRuleHintEnabled = pagingRuleHintEnabled;
    }

    /**
     * Wraps the cached paging spec for one paging session; the data list and OID index matter only
     * when this call rebuilds the specs.
     */
    @Override
    public PagingSessionSpec getPagingSessionSpec(long sessionId, int sessionSize,
            List persistableDataList, int theIndex)
            throws WTException
    {
        // Rebuilds when no paging spec exists or when the session id is 0; otherwise the cached
        // spec is reused and only the session id is bound again. A rebuild with a non-null list
        // switches limit mode into list mode.
        if (pagingSpec == null || sessionId == 0L)
        {
            buildSpecs(persistableDataList, theIndex, sessionId);
        }

        PagingSessionSpec fpqs = null;
        // No paging spec exists if buildSpecs took the mode that skips it (limit mode, no list,
        // datastore not SQLServer) and none was built before; the method then returns null.
        if (pagingSpec != null)
        {
            try
            {
                // A new PagingSessionSpec wraps the shared cached paging spec and copies this
                // spec's offset, range, isAllPersistable and group index. The session id is then
                // bound into the cached paging spec itself, which is cast to
                // CompoundComponentStatementSpec.
                fpqs = new PagingSessionSpec(pagingSpec, sessionId, sessionSize);
                fpqs.setOffset(this.getOffset());
                fpqs.setRange(this.getRange());
                fpqs.setAllPersistable(this.isAllPersistable);
                fpqs.setGroupFromIndex(this.groupFromIndex);

                ((CompoundComponentStatementSpec) pagingSpec).bindPagingSessionId(sessionId);
            }
            catch (WTPropertyVetoException e)
            {
                // A veto from any PagingSessionSpec setter surfaces as a QueryException.
                throw new QueryException(e);
            }
        }

        return fpqs;
    }

    @Override
    public PagingSessionSpec getPagingSessionSpec(long sessionId, int sessionSize) throws WTException
    {
        // Same as the four-argument form with no data list and OID index -1, so a rebuild from
        // here never uses list mode.
        return getPagingSessionSpec(sessionId, sessionSize, null, -1);
    }

    @Override
    public StatementSpec getPrimaryStatement()
    {
        return super.getPrimaryStatement();
    }

    /**
     * This class overrides the base classes set primary statement method to
     * reject statements that select distinct, compound or composite statements
     * that have a component selecting distinct, and compound or composite
     * statements with fewer than two components.
     * @param statement the new primary query statement
     * @throws WTPropertyVetoException thrown if the primary statement or one of
     *                                 its components is distinct, if its type is not
     *                                 supported, or if it has too few components.
     * @see #getPrimaryStatement
     */
    @Override
    public void setPrimaryStatement(StatementSpec statement) throws WTPropertyVetoException
    {
        boolean statementDistinct = false;

        // typeChecker records the statement kind: 1 for QuerySpec, 2 for CompoundQuerySpec, 3 for
        // CompositeQuerySpec and 0 for anything else, including null.
        int typeChecker = 0;
        Vector components = null;
        if (statement instanceof QuerySpec)
        {
            typeChecker = 1;
            statementDistinct = ((QuerySpec) statement).isDistinct();
        }
        else if (statement instanceof CompoundQuerySpec)
        {
            typeChecker = 2;
            components = ((CompoundQuerySpec) statement).getComponents();
        }
        else if (statement instanceof CompositeQuerySpec)
        {
            typeChecker = 3;
            components = ((CompositeQuerySpec) statement).getComponents();
        }
        // Compound and composite statements with at least two components are scanned here until
        // the first distinct component, and each component is cast to
        // CompoundComponentStatementSpec. Example: components [plain, distinct, plain] stop at
        // index 1 with statementDistinct true.
        if (components != null && components.size() > 1)
        {
            for (int i = 0; i < components.size(); i++)
            {
                statementDistinct = ((CompoundComponentStatementSpec) components.get(i)).isDistinct();
                if (statementDistinct)
                {
                    break;
                }
            }
        }
        else
        {
            // Reached for a QuerySpec, whose components stay null, and for compound or composite
            // statements with zero or one component. Only the QuerySpec gets through; each other
            // kind is vetoed with its own key.
            if (typeChecker == 0)
            {
                throw new WTPropertyVetoException(RESOURCE, "95", null,
                        new PropertyChangeEvent(this, "primaryStatement",
                                statement, statement));
            }
            if (typeChecker == 2)
            {
                throw new WTPropertyVetoException(RESOURCE, "97", null,
                        new PropertyChangeEvent(this, "primaryStatement",
                                statement, statement));
            }
            if (typeChecker == 3)
            {
                throw new WTPropertyVetoException(RESOURCE, "98", null,
                        new PropertyChangeEvent(this, "primaryStatement",
                                statement, statement));
            }
        }
        // A distinct QuerySpec, or any distinct component, is vetoed before the superclass stores
        // the statement.
        if (statementDistinct)
        {
            throw new WTPropertyVetoException(RESOURCE, "94", null,
                    new PropertyChangeEvent(this, "primaryStatement",
                            statement, statement));
        }
        super.setPrimaryStatement(statement);
    }

    ////////////////////////////////////////////////////////////////////////////
    // private methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * EXTERNALIZATION_VERSION_UID = -4325858410624841357L;
     * Reads BasicPageableQuerySpec information from the stream input.
     **/
    private boolean readVersion_4325858410624841357L(ObjectInput in,
            long externalizedVersionUID, boolean isLocal)
            throws IOException, ClassNotFoundException
    {
        // A local read comes from readOldVersion after the superclass reader has already consumed
        // the superclass data, so reading it again would misalign the stream.
        if (!isLocal)
        {
            // if this is local then do not visit super class
            super.readExternal(in);
        }
        // Same seven fields, in the order writeExternal writes them.
        backgroundThreadEnabled = in.readBoolean();
        fetchInfo = in.readObject();
        groupFromIndex = in.readInt();
        limitModeEnabled = in.readBoolean();
        pageThreshold = in.readInt();
        pagingRuleHintEnabled = in.readBoolean();
        pagingSnapshotQueryLimit = in.readInt();
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // toString
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString()
    {
        // The snapshot and fetch parts print as null until buildSpecs has run.
        StringBuffer sb = new StringBuffer();
        sb.append("primary{").append(this.getPrimaryStatement());
        sb.append("} snapshot{").append(snapshotSpec);
        sb.append("} fetch{").append(pagingSpec).append("}");
        return sb.toString();
    }

    ////////////////////////////////////////////////////////////////////////////
    // private methods for assist in PageableQuerySpec building
    ////////////////////////////////////////////////////////////////////////////

    private void buildSpecs(List persistableDataList,
            int theIndex, long sessionId)
            throws WTException
    {
        // List mode needs limit mode plus a data list; in list mode the composite and compound
        // branches build no new snapshot spec.
        boolean useListMode = isLimitModeEnabled() && ((isLimitModeEnabled() && (persistableDataList != null)));
        // APS table mode needs limit mode, no data list and a datastore other than SQLServer. In
        // this mode no paging spec or paging components are created, and buildSpecsInternal
        // receives a null fetch spec.
        boolean useAPSTableMode = isLimitModeEnabled() &&
                (isLimitModeEnabled() && persistableDataList == null &&
                        !DSProperties.DATASTORE.equals("SQLServer"));

        try
        {
            boolean groupOrdering = false;
            boolean clauseOrdering = false;

            StatementSpec primary = getPrimaryStatement();
            // Composite branch: the snapshot is a UNION ALL compound of per-component snapshots,
            // each keeping its own ORDER BY, and the paging spec is a CompositeQuerySpec of
            // per-component paging queries.
            if (primary instanceof CompositeQuerySpec)
            {
                if (!useListMode)
                {
                    snapshotSpec = new CompoundQuerySpec();
                    ((CompoundQuerySpec) snapshotSpec).setUseComponentOrderBy(true);
                }

                if (groupOrdering)
                {
                    if (!useAPSTableMode)
                    {
                        pagingSpec = new CompoundQuerySpec();
                    }
                }
                else
                {
                    if (!useAPSTableMode)
                    {
                        pagingSpec = new CompositeQuerySpec();
                    }
                }
                Vector components = ((CompositeQuerySpec) primary).getComponents();
                String[] orderAlias = null;

                for (int count = 0; count < components.size(); count++)
                {
                    QuerySpec component = (QuerySpec) components.get(count);
                    // The limit is set on the primary's own component before cloning, so it
                    // changes the primary statement as well as the snapshot copy.
                    component.setQueryLimit(pagingSnapshotQueryLimit);

                    // tableSize is the component's FROM count, which is also the FROM index at
                    // which buildSpecsInternal places PageResults in the paging component.
                    int tableSize = component.getFromClause().getCount();
                    QuerySpec snapshotSpec_Component = (QuerySpec) component.clone();
                    QuerySpec pagingSpec_Component = null;

                    if (!useAPSTableMode)
                    {
                        pagingSpec_Component = new QuerySpec();
                    }
                    // Must run before the ordering decision below, because it updates
                    // isAllPersistable, which decides whether order columns are hidden. comCount
                    // is -1 and no padding is requested, so composite components get no component
                    // index.
                    buildSpecsInternal(snapshotSpec_Component, pagingSpec_Component, null, persistableDataList, theIndex, sessionId, 0);

                    // the first component decides whether the components are ordered by their own clause
                    OrderByClause sortBy = component.getOrderByClause();
                    // The first component's ORDER BY sets the scheme for all. With none, paging
                    // order columns are hidden when isAllPersistable is false. With one, they are
                    // visible, and its aliases, or orderbyN defaults, are imposed on each later
                    // component's snapshot ORDER BY columns. Example: one unaliased column gives
                    // aliases {orderby0}.
                    if (count == 0)
                    {
                        int recordKeys = sortBy == null ? 0 : sortBy.getCount();
                        if (recordKeys <= 0)
                        {
                            this.appendOrderBySelect(pagingSpec_Component, tableSize, !isAllPersistable);
                            clauseOrdering = false;
                        }
                        else
                        {
                            this.appendOrderBySelect(pagingSpec_Component, tableSize, false);
                            clauseOrdering = true;
                            orderAlias = getAliasArray(recordKeys, sortBy);
                            respecifyOrderSelect(snapshotSpec_Component, orderAlias);
                        }
                    }
                    else if (clauseOrdering)
                    {
                        // Later components reuse the first component's aliases, so their ORDER BY
                        // must have no more columns than the first component's ORDER BY.
                        this.appendOrderBySelect(pagingSpec_Component, tableSize, false);
                        respecifyOrderSelect(snapshotSpec_Component, orderAlias);
                    }
                    else
                    {
                        this.appendOrderBySelect(pagingSpec_Component, tableSize, !isAllPersistable);
                    }

                    // order the paging query by the PageResults order columns
                    this.appendOrderBy(pagingSpec_Component, tableSize);

                    if (!useListMode)
                    {
                        ((CompoundQuerySpec) snapshotSpec).addComponent(snapshotSpec_Component);
                    }
                    if (groupOrdering)
                    {
                        if (!useAPSTableMode)
                        {
                            if (pagingRuleHintEnabled)
                            {
                                pagingSpec_Component.appendHint(RULE_HINT);
                            }
                            ((CompoundQuerySpec) pagingSpec).addComponent(pagingSpec_Component);
                        }
                    }
                    else
                    {
                        if (!useAPSTableMode)
                        {
                            if (pagingRuleHintEnabled)
                            {
                                pagingSpec_Component.appendHint(RULE_HINT);
                            }
                            ((CompositeQuerySpec) pagingSpec).addComponent(pagingSpec_Component);
                        }
                    }
                    // With clause ordering the flag is set back to true after each component, so
                    // the next component's buildSpecsInternal starts from true and the flag ends
                    // true for getPagingSessionSpec.
                    if (clauseOrdering && !isAllPersistable)
                    {
                        isAllPersistable = true;
                    }
                }
                if (!useListMode)
                {
                    ((CompoundQuerySpec) snapshotSpec).setSetOperator(SetOperator.UNION_ALL);
                }

                if (groupOrdering)
                {
                    if (!useAPSTableMode)
                    {
                        ((CompoundQuerySpec) pagingSpec).setSetOperator(SetOperator.UNION);
                    }
                }
            }
            else if (primary instanceof CompoundQuerySpec)
            {
                // Compound branch: the snapshot keeps the primary's set operator and
                // advanced-query switch, and the paging spec is a UNION ALL of per-component
                // paging queries. The order state is taken from the first component and reused for
                // the rest.
                boolean retrieveSnapshotOrderBy = false;
                boolean hasOrderByClause = false;
                String[] orderAlias = null;
                int orderSize = 0;
                OrderByClause sortBy = null;
                if (!useListMode)
                {
                    snapshotSpec = new CompoundQuerySpec();
                    ((CompoundQuerySpec) snapshotSpec).setSetOperator(((CompoundQuerySpec) primary).getSetOperator());
                    ((CompoundQuerySpec) snapshotSpec).setUseComponentOrderBy(true);
                    // append the AdvancedQueryEnable switch to the Snapshot Spec
                    ((CompoundQuerySpec) snapshotSpec).setAdvancedQueryEnabled(this.isAdvancedQueryEnabled());
                }
                if (!useAPSTableMode)
                {
                    pagingSpec = new CompoundQuerySpec();
                    ((CompoundQuerySpec) pagingSpec).setSetOperator(SetOperator.UNION_ALL);
                    ((CompoundQuerySpec) pagingSpec).setUseComponentOrderBy(true);
                }
                Vector components = ((CompoundQuerySpec) primary).getCompoundPagingFetchComponent();

                // Alias map filled by buildSpecsInternal that maps a column alias to {column, from
                // indices}; a fresh map is made for each component, so lookups find that
                // component's own columns.
                Hashtable theAliases = null;

                // number of used froms the snapshot components are padded up to (0 if all are equal)
                int maxFroms = getMaxFromProcessed(components);

                // Example of the padding value: components using 2 and 3 tables give maxFroms 3,
                // so the 2-table snapshot gets one NULL id and class-name pair; equal counts give
                // 0 and no padding.
                for (int comCount = 0; comCount < components.size(); comCount++)
                {
                    QuerySpec component = (QuerySpec) components.get(comCount);
                    component.setQueryLimit(pagingSnapshotQueryLimit);
                    int tableSize = component.getFromClause().getCount();
                    QuerySpec snapshotSpec_Component = (QuerySpec) component.clone();
                    QuerySpec pagingSpec_Component = null;
                    if (!useAPSTableMode)
                    {
                        pagingSpec_Component = new QuerySpec();
                    }
                    // Only the first component decides: its own ORDER BY is used, and if it has
                    // none, the compound statement builder's ORDER BY is used instead, which must
                    // then be mapped onto each component through the alias map.
                    if (comCount == 0)
                    {
                        hasOrderByClause = false;
                        orderSize = -1;
                        sortBy = component.getOrderByClause();
                        orderSize = sortBy == null ? 0 : sortBy.getCount();
                        if (orderSize <= 0)
                        {
                            CompoundStatementBuilder csb = (CompoundStatementBuilder) ((CompoundQuerySpec) primary).getStatementBuilder();
                            sortBy = csb.getOrderBy();
                            orderSize = sortBy == null ? 0 : sortBy.getCount();
                            retrieveSnapshotOrderBy = orderSize > 0 ? true : false;
                        }
                        if (orderSize > 0)
                        {
                            hasOrderByClause = true;
                        }
                    }
                    if (retrieveSnapshotOrderBy)
                    {
                        theAliases = new Hashtable();
                        if (((CompoundQuerySpec) primary).hasTheSameClassTables())
                        {
                            buildSpecsInternal(snapshotSpec_Component, pagingSpec_Component, theAliases, persistableDataList,
                                    theIndex, comCount, sessionId, maxFroms);
                        }
                        else
                        {
                            buildSpecsInternal(snapshotSpec_Component, pagingSpec_Component, theAliases, persistableDataList,
                                    theIndex, sessionId, maxFroms);
                        }
                    }
                    else
                    {
                        // When all components have tables of the same classes, the component index
                        // is passed, so paging rows are filtered by it and join numbering starts
                        // at 1; otherwise the seven-argument overload passes -1.
                        if (((CompoundQuerySpec) primary).hasTheSameClassTables())
                        {
                            buildSpecsInternal(snapshotSpec_Component, pagingSpec_Component, null, persistableDataList,
                                    theIndex, comCount, sessionId, maxFroms);
                        }
                        else
                        {
                            buildSpecsInternal(snapshotSpec_Component, pagingSpec_Component, null, persistableDataList,
                                    theIndex, sessionId, maxFroms);
                        }
                    }

                    if (hasOrderByClause)
                    {
                        if (retrieveSnapshotOrderBy)
                        {
                            // apply the compound order by to the component using the aliased columns
                            for (int x = 0; x < orderSize; x++)
                            {
                                // Each compound ORDER BY column is looked up by alias among the
                                // component's bound single-item selects and added again as an
                                // ORDER BY on that component's own column and tables, keeping its
                                // direction; each alias must therefore match such a select.
                                Object[] tableinfo = (Object[]) theAliases.get(sortBy.getColumnExpression(x).getColumnAlias());
                                ColumnExpression column = (ColumnExpression) tableinfo[0];
                                int[] fromIndex = (int[]) tableinfo[1];
                                OrderBy orderTerm = new OrderBy(column, sortBy.getOrderBy(x).isDescending());
                                snapshotSpec_Component.appendOrderBy(orderTerm, fromIndex);
                            }
                        }

                        // the aliases of the first component are used for all components
                        if (comCount == 0)
                        {
                            // Read after the loop above, so for a compound ORDER BY these aliases
                            // come from the terms just appended to the first component.
                            sortBy = snapshotSpec_Component.getOrderByClause();
                            orderAlias = new String[orderSize];
                            orderAlias = getAliasArray(orderSize, sortBy);
                        }

                        // Each component's snapshot ORDER BY columns are renamed to the first
                        // component's aliases and added as hidden selects, so the union members
                        // carry matching order columns.
                        respecifyOrderSelect(snapshotSpec_Component, orderAlias);
                    }

                    // with a group from index the order columns are selected visibly
                    if (this.getGroupFromIndex() >= 0)
                    {
                        // Paging order columns are visible when a group index is set and hidden
                        // otherwise.
                        this.appendOrderBySelect(pagingSpec_Component, tableSize, false);
                    }
                    else
                    {
                        this.appendOrderBySelect(pagingSpec_Component, tableSize, true);
                    }

                    // order the paging query by the PageResults order columns
                    this.appendOrderBy(pagingSpec_Component, tableSize);

                    if (!useListMode)
                    {
                        // A constant holding the component index is inserted at position 0 of the
                        // snapshot's item builders; comCount 2 gives the constant 2 aliased
                        // compoundIndexAlias.
                        if (((CompoundQuerySpec) primary).hasTheSameClassTables())
                        {
                            Vector itemBuilderList = snapshotSpec_Component.getResultBuilder().getItemBuilders();
                            ConstantExpression compoundIndex = new ConstantExpression(new Integer(comCount));
                            compoundIndex.setColumnAlias(COMPOUND_INDEX_ALIAS);
                            AttributeItemBuilder indexBuilder = new AttributeItemBuilder(-1, compoundIndex, false);
                            itemBuilderList.add(0, indexBuilder);
                        }
                        ((CompoundQuerySpec) snapshotSpec).addComponent(snapshotSpec_Component);
                    }
                    if (!useAPSTableMode)
                    {
                        if (pagingRuleHintEnabled)
                        {
                            pagingSpec_Component.appendHint(RULE_HINT);
                        }
                        ((CompoundQuerySpec) pagingSpec).addComponent(pagingSpec_Component);
                    }
                }
            }
            else
            {
                // Single-statement branch: the limit is set on the primary itself, then the
                // snapshot is a clone of it and the paging spec a fresh QuerySpec unless APS table
                // mode applies.
                QuerySpec temp = (QuerySpec) getPrimaryStatement();
                temp.setQueryLimit(pagingSnapshotQueryLimit);
                int tableSize = temp.getFromClause().getCount();

                snapshotSpec = (QuerySpec) temp.clone();
                if (!useAPSTableMode)
                {
                    pagingSpec = new QuerySpec();
                }

                buildSpecsInternal((QuerySpec) snapshotSpec, (QuerySpec) pagingSpec, null, persistableDataList, theIndex, sessionId, 0);

                // add ORDER BY to fetch
                if (pagingSpec != null)
                {
                    // Order columns are visible when a group index is set; otherwise they are
                    // hidden when isAllPersistable is false.
                    if (this.getGroupFromIndex() >= 0)
                    {
                        this.appendOrderBySelect((QuerySpec) pagingSpec, tableSize, false);
                    }
                    else
                    {
                        this.appendOrderBySelect((QuerySpec) pagingSpec, tableSize, !isAllPersistable);
                    }
                    // order the paging query by the PageResults order columns
                    this.appendOrderBy((QuerySpec) pagingSpec, tableSize);
                    if (pagingRuleHintEnabled)
                    {
                        ((QuerySpec) pagingSpec).appendHint(RULE_HINT);
                    }
                }
                if (!useListMode)
                {
                    // Outside list mode, the snapshot's ORDER BY columns are added as hidden
                    // selects with their existing aliases.
                    respecifyOrderSelect((QuerySpec) snapshotSpec, null);
                }
            }
        }
        catch (WTPropertyVetoException e)
        {
            // Vetoes raised while the specs are changed surface as a QueryException.
            throw new QueryException(e);
        }
    }

    private void buildSpecsInternal(QuerySpec snapshotSpec,
            QuerySpec fetchSpec,
            Hashtable theAlaises,
            List persistableDataList,
            int theIndex,
            long sessionId,
            int maxFroms)
            throws WTException, WTPropertyVetoException
    {
        // comCount -1 means no component-index filter, no extra slot in the extension count, and
        // join numbering from 0.
        buildSpecsInternal(snapshotSpec, fetchSpec, theAlaises, persistableDataList, theIndex, -1, sessionId, maxFroms);
    }

    private void buildSpecsInternal(QuerySpec snapshotSpec,
            QuerySpec fetchSpec,
            Hashtable theAlaises,
            List persistableDataList,
            int theIndex,
            int comCount,
            long sessionId,
            int maxFroms)
            throws WTException, WTPropertyVetoException
    {
        // setup flags
        boolean useSpec = true;
        // A null fetch spec, as in APS table mode, limits the work to rewriting the snapshot;
        // every paging step below is skipped.
        if (fetchSpec == null)
        {
            useSpec = false;
        }
        snapshotSpec.setAdvancedQueryEnabled(this.isAdvancedQueryEnabled());
        if (useSpec)
        {
            fetchSpec.setUseBind(true);
        }

        // collect select items
        Vector itemBuilders = snapshotSpec.getResultBuilder().getItemBuilders();
        Vector residualBuilders = new Vector();
        // allBuilders keeps the original select builders, because the snapshot's list is cleared
        // below and these builders are later bound to the paging spec instead.
        Vector allBuilders = (Vector) itemBuilders.clone();

        // collect FROM and WHERE table indices
        FromClause fromClause = snapshotSpec.getFromClause();
        int fromSize = fromClause.getCount();
        // use[i] marks FROM entries referenced by at least one select item; entries referenced by
        // none stay unmarked.
        boolean[] use = new boolean[fromSize];

        QuerySpec[] unionItems = new QuerySpec[fromSize];

        // figure out which tables to actually use in the query
        int size = itemBuilders.size();
        for (int i = 0; i < size; i++)
        {
            ItemBuilder itemBuilder = (ItemBuilder) itemBuilders.get(i);
            int[] fromIndicies = itemBuilder.getFromIndicies();
            int itemSize = fromIndicies == null ? 0 : fromIndicies.length;
            // An item whose from indices differ cannot map to one table and is rejected with key
            // 91; negative indices are ignored.
            if (itemSize > 0)
            {
                int fromIndex = fromIndicies[0];
                // make sure fromIndicies are all the same
                if (itemSize > 1)
                {
                    for (int j = 1; j < itemSize; j++)
                    {
                        if (fromIndex != fromIndicies[j])
                        {
                            throw new QueryException(RESOURCE, "91", null);
                        }
                    }
                }
                if (fromIndex >= 0)
                {
                    use[fromIndex] = true;
                }
            }
        }

        // re-build select items with one for each table
        itemBuilders.removeAllElements();
        // to counts the used tables.
        int to = 0;
        for (int i = 0; i < fromSize; i++)
        {
            TableExpression fromTable = fromClause.getTableExpressionAt(i);
            if (use[i])
            {
                to++;
                // Each used table must be pageable, or key 122 is raised. It adds its id and
                // class-name selects to the snapshot for index i, and a paging clone of itself to
                // the fetch spec.
                if (fromTable instanceof PageableTableExpression)
                {
                    // generate snapshot and paging selects and from
                    if (useSpec)
                    {
                        Class clazz = fromTable.getTableClass();
                        if (fromTable instanceof PageableTableExpression)
                        {
                            fetchSpec.appendFrom(((PageableTableExpression) fromTable).pagingClone());
                        }
                    }
                    ((PageableTableExpression) fromTable).appendSnapshotSelectId(snapshotSpec, i);
                    ((PageableTableExpression) fromTable).appendSnapshotSelectName(snapshotSpec, i);
                }
                else
                {
                    throw new QueryException(RESOURCE, "122", null);
                }
            }
            else
            {
                // Unused tables still take a slot in the fetch FROM clause, so index i names the
                // same table in both specs and PageResults lands at index fromSize.
                if (useSpec)
                {
                    // create placeholder for subsequent query join
                    fetchSpec.appendFrom(new NullTableExpression());
                }
            }
        }

        // pad the snapshot select list with null ids up to maxFroms
        if (maxFroms > 0)
        {
            // Example: to 2 and maxFroms 3 add one NULL id select and one NULL class-name select;
            // when to already equals maxFroms, nothing is added.
            for (int nullSelection = to; nullSelection < maxFroms; nullSelection++)
            {
                snapshotSpec.appendSelect(NULL_OID_ID, false);
                snapshotSpec.appendSelect(NULL_OID_CLASSNAME, false);
            }
        }

        // decide whether extension tables are needed and how many
        boolean usesExtendedTable = false;
        boolean multiPage = false;
        int rowExtensionAmount = 0;

        if (useSpec)
        {
            // n is to, or to+1 when a component index is used. More than 10 needs
            // ExtendedPageResults, and rowExtensionAmount is (n-11)/5+1 using Java integer
            // division. Example: n 12 gives 1 extension table and n 16 gives 2; n 10 gives none,
            // because only usesExtendedTable decides whether any are appended.
            if (comCount < 0)
            {
                usesExtendedTable = (to) > 10;
                multiPage = ((to) - 10 - 1) / 5 >= 0;
                if (multiPage)
                {
                    rowExtensionAmount = (((to) - 10 - 1) / 5) + 1;
                }
            }
            else
            {
                usesExtendedTable = (to + 1) > 10;
                multiPage = ((to + 1) - 10 - 1) / 5 >= 0;
                if (multiPage)
                {
                    rowExtensionAmount = (((to + 1) - 10 - 1) / 5) + 1;
                }
            }

            // generate TableExpression per Paging Storage Interface...
            boolean useList = false;
            // Without a data list, the paging spec joins the schema-qualified PageResults table
            // and then rowExtensionAmount copies of ExtendedPageResults.
            if (persistableDataList == null)
            {
                // no data? all we do is build the default pagingTables
                Datastore ds = DataServiceFactory.getDefault().getDatastore();

                fetchSpec.appendFrom(new ExternalTableExpression(ds.getFullyQualifiedSchemaName("PageResults")));
                if (usesExtendedTable)
                {
                    if (!multiPage)
                    {
                        fetchSpec.appendFrom(new ExternalTableExpression(ds.getFullyQualifiedSchemaName("ExtendedPageResults")));
                    }
                    else
                    {
                        for (int rowOverflow = 0; rowOverflow < rowExtensionAmount; rowOverflow++)
                        {
                            fetchSpec.appendFrom(new ExternalTableExpression(ds.getFullyQualifiedSchemaName("ExtendedPageResults")));
                        }
                    }
                }
            }
            else
            {
                // build array table expressions from the supplied data
                useList = true;
                // Each row in the list is an Object[] whose length is twice the column count, and
                // a non-negative OID index removes one column. Example: rows of length 8 with
                // theIndex 2 give 3 columns. The list needs at least one row, since row 0 sets the
                // width.
                int numberOfColumns = ((Object[]) persistableDataList.get(0)).length / 2;
                int oidIndex = theIndex;
                if (oidIndex >= 0)
                {
                    numberOfColumns--;
                }
                TableExpression[] tableExpArr;

                // The boolean passed to DMLGenerator is true exactly when a component index is in
                // use.
                if (comCount >= 0)
                {
                    String[] selectList = getDMLGenerator().buildArrayTableSelectList(numberOfColumns, oidIndex, true, usesExtendedTable, multiPage, rowExtensionAmount);
                    tableExpArr = getDMLGenerator().buildArrayTableExpression(selectList, persistableDataList, 0, persistableDataList.size(),
                            numberOfColumns, oidIndex, true, usesExtendedTable, multiPage, rowExtensionAmount, sessionId);
                }
                else
                {
                    String[] selectList = getDMLGenerator().buildArrayTableSelectList(numberOfColumns, oidIndex, false, usesExtendedTable, multiPage, rowExtensionAmount);
                    tableExpArr = getDMLGenerator().buildArrayTableExpression(selectList, persistableDataList, 0, persistableDataList.size(),
                            numberOfColumns, oidIndex, false, usesExtendedTable, multiPage, rowExtensionAmount, sessionId);
                }

                // tableExpArr[0] takes the PageResults position at index fromSize, and
                // tableExpArr[1] is appended once for each extension row.
                fetchSpec.appendFrom(tableExpArr[0]);
                if (usesExtendedTable)
                {
                    if (!multiPage)
                    {
                        fetchSpec.appendFrom(tableExpArr[1]);
                    }
                    else
                    {
                        for (int rowOverflow = 0; rowOverflow < rowExtensionAmount; rowOverflow++)
                        {
                            fetchSpec.appendFrom(tableExpArr[1]);
                        }
                    }
                }
            }

            // finish APT specification...
            FromClause fc = fetchSpec.getFromClause();
            int consecutiveFrom = 0;
            // PagingJoinCondition(c, k, to) ties FROM entry c to the k-th used table. Example: use
            // [T,F,T] gives (0,0,2) and (2,1,2); with a component index k starts at 1, giving
            // (0,1,2) and (2,2,2).
            if (comCount < 0)
            {
                for (int c = 0; c < fromSize; c++)
                {
                    // bind remaining pagingTables up...
                    if (!(fc.getTableExpressionAt(c) instanceof NullTableExpression))
                    {
                        // xth occurance of from (not placeHolder NullTableExpression)
                        PagingJoinCondition condition = new PagingJoinCondition(c, consecutiveFrom, to);
                        ((QuerySpecStatementBuilder) fetchSpec.getStatementBuilder()).appendCondition(condition);
                    }
                    if (use[c])
                    {
                        consecutiveFrom++;
                    }
                }
            }
            else
            {
                consecutiveFrom = 1;
                for (int c = 0; c < fromSize; c++)
                {
                    // bind remaining pagingTables up...
                    if (!(fc.getTableExpressionAt(c) instanceof NullTableExpression))
                    {
                        // xth occurance of from (not placeHolder NullTableExpression)
                        PagingJoinCondition condition = new PagingJoinCondition(c, consecutiveFrom, to);
                        ((QuerySpecStatementBuilder) fetchSpec.getStatementBuilder()).appendCondition(condition);
                    }
                    if (use[c])
                    {
                        consecutiveFrom++;
                    }
                }
            }
            // The first order attribute is groupOrder when the group index lies within fromSize
            // and rowOrder otherwise, and the page window below filters on it.
            String[] getOrderAttributes = getOrderAttribute(fromSize);
            ClassAttribute rowOrderAtt = new ClassAttribute(PageResults.class, getOrderAttributes[0]);
            rowOrderAtt.setColumnAlias(getOrderAttributes[0]);

            // bind page range (where statements)
            int startRecord = this.getOffset();
            // Rows strictly after the offset and up to offset plus range are fetched: offset 20
            // with range 10 selects order values 21 through 30.
            int endRecord = startRecord + this.getRange();
            int[] fromClausesToCheck = new int[]{fromSize};
            // The session condition compares sessionId with 0, as a String for array-table data
            // and as an Integer otherwise; all conditions in this block are checked against FROM
            // index fromSize.
            ConstantExpression sessionConstant = new ConstantExpression(new Integer(0));
            if (useList)
            {
                sessionConstant = new ConstantExpression(Integer.toString(0));
            }
            fetchSpec.appendWhere(new SearchCondition(new ClassAttribute(PageResults.class,
                            "sessionId"), "=",
                    sessionConstant), fromClausesToCheck);
            fetchSpec.appendAnd();
            fetchSpec.appendWhere(new SearchCondition(rowOrderAtt, ">",
                    new ConstantExpression(new Integer(startRecord))), fromClausesToCheck);
            fetchSpec.appendAnd();
            fetchSpec.appendWhere(new SearchCondition(rowOrderAtt, "<=",
                    new ConstantExpression(new Integer(endRecord))), fromClausesToCheck);

            // for a compound component restrict the rows to its component index
            if (comCount >= 0)
            {
                // Restricts a compound component to rows whose PageResults OID_NAMES[0] attribute
                // equals its component index.
                fetchSpec.appendAnd();
                fetchSpec.appendWhere(new SearchCondition(new ClassAttribute(PageResults.class, PageResults.OID_NAMES[0]),
                        "=",
                        new ConstantExpression(new Integer(comCount))), new int[]{fromSize});
            }

            if (usesExtendedTable)
            {
                // Extension tables sit at fromSize+1 onward. Each is joined to PageResults on
                // sessionId and rowOrder and fixed to its own rowExtension number, starting at 0.
                int extFromIndex = fromSize + 1;
                for (int rows = 0; rows < rowExtensionAmount; rows++)
                {
                    // join each ExtendedPageResults table to the PageResults row
                    fromClausesToCheck = new int[]{fromSize, extFromIndex};
                    fetchSpec.appendAnd();
                    fetchSpec.appendWhere(new SearchCondition(new ClassAttribute(PageResults.class,
                                    "sessionId"), "=",
                            new ClassAttribute(ExtendedPageResults.class, "sessionId")),
                            fromClausesToCheck);
                    fetchSpec.appendAnd();
                    fetchSpec.appendWhere(new SearchCondition(new ClassAttribute(PageResults.class,
                                    "rowOrder"), "=",
                            new ClassAttribute(ExtendedPageResults.class, "rowOrder")),
                            fromClausesToCheck);
                    fetchSpec.appendAnd();
                    fetchSpec.appendWhere(new SearchCondition(new ClassAttribute(ExtendedPageResults.class,
                                    "rowExtension"), "=",
                            new ConstantExpression(new Integer(rows))),
                            new int[]{extFromIndex});
                    extFromIndex++;
                }
            }

            // bind returns
            ResultBuilder rb = fetchSpec.getResultBuilder();
            // Each original select builder that has items moves onto the paging spec's result
            // builder, so the paging query returns what the primary selected; size still holds the
            // count from before the snapshot list was cleared.
            for (int i = 0; i < size; i++)
            {
                ItemBuilder itemBuilder = (ItemBuilder) allBuilders.get(i);
                if (itemBuilder.getItemCount() > 0)
                {
                    // A single descendant-compatible builder makes the flag false, and it stays
                    // false unless the composite branch sets it back to true.
                    isAllPersistable = isAllPersistable && !itemBuilder.isDescendantQueryTypeCompatible();
                    rb.addItemBuilder(itemBuilder); // bind to PageResults

                    int[] excludeFromIndicies = itemBuilder.getFromIndicies();
                    // build mapping of aliases and tables
                    if (theAlaises != null && itemBuilder.getItemCount() == 1)
                    {
                        // Only single-item builders whose first column has an alias are mapped; an
                        // item whose getColumns call fails just has no map entry.
                        try
                        {
                            ColumnExpression[] columns = itemBuilder.getColumns();
                            if (columns[0].getColumnAlias() != null)
                            {
                                Object[] tinfo = new Object[2];
                                tinfo[0] = columns[0];
                                tinfo[1] = itemBuilder.getFromIndicies();
                                theAlaises.put(columns[0].getColumnAlias(), tinfo);
                            }
                        }
                        catch (WTException e)
                        {
                            // no action if getColumns fails
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts, for each component, the FROM entries referenced by its select items, recursing into
     * nested compounds. It returns 0 when each count equals the one before it and the largest
     * count otherwise. Example: [2,3,2] gives 3 and [2,2] gives 0; no components also gives 0.
     * Items spanning two FROM entries raise key 91.
     */
    private int getMaxFromProcessed(Vector components) throws WTException
    {
        int numberComps = components.size();
        int[] fromProcessed = new int[numberComps];
        for (int count = 0; count < numberComps; count++)
        {
            StatementSpec compSpec = (StatementSpec) components.elementAt(count);

            if (compSpec instanceof CompoundQuerySpec)
            {
                Vector subComponents = ((CompoundQuerySpec) compSpec).getComponents();
                fromProcessed[count] = getMaxFromProcessed(subComponents);
            }
            else
            {
                QuerySpec numSpec = (QuerySpec) compSpec;
                FromClause fromClause = numSpec.getFromClause();
                int fromSize = fromClause.getCount();
                int tableSize = 0;
                int[] fromIndicies = null;
                int fromIndex = 0;
                // determine which tables are used
                boolean[] use = new boolean[fromSize];
                ResultBuilder rb = numSpec.getResultBuilder();
                Vector itemBuilders = rb.getItemBuilders();
                int size = itemBuilders.size();
                for (int j = 0; j < size; j++)
                {
                    ItemBuilder itemBuilder = (ItemBuilder) itemBuilders.get(j);
                    fromIndicies = itemBuilder.getFromIndicies();
                    int itemSize = fromIndicies == null ? 0 : fromIndicies.length;
                    if (itemSize > 0)
                    {
                        fromIndex = fromIndicies[0];
                        // make sure fromIndicies are all the same
                        if (itemSize > 1)
                        {
                            for (int i = 1; i < itemSize; i++)
                            {
                                if (fromIndex != fromIndicies[i])
                                {
                                    throw new QueryException(RESOURCE, "91", null);
                                }
                            }
                        }
                        if (fromIndex >= 0)
                        {
                            use[fromIndex] = true;
                        }
                    }
                }
                for (int i = 0; i < fromSize; i++)
                {
                    if (use[i])
                    {
                        tableSize++;
                    }
                }
                // now the number of froms used
                fromProcessed[count] = tableSize;
            }
        }
        // get the maximum amount of froms used by this spec
        int maxFroms = -1;
        boolean isRepeating = true;
        for (int count = 0; count < numberComps; count++)
        {
            if (isRepeating)
            {
                if (count != 0 && fromProcessed[count] != fromProcessed[count - 1]) isRepeating = false;
            }
            if (fromProcessed[count] > maxFroms)
            {
                maxFroms = fromProcessed[count];
            }
        }
        if (isRepeating) return 0;
        return maxFroms;
    }

    private int getMaxFroms(Vector components)
    {
        int numberComps = components.size();
        int[] fromProcessed = new int[numberComps];
        for (int count = 0; count < numberComps; count++)
        {
            StatementSpec compSpec = (StatementSpec) components.elementAt(count);

            if (compSpec instanceof CompoundQuerySpec)
            {
                Vector subComponents = ((CompoundQuerySpec) compSpec).getComponents();
                fromProcessed[count] = getMaxFroms(subComponents);
            }
            else
            {
                QuerySpec numSpec = (QuerySpec) compSpec;
                FromClause fromClause = numSpec.getFromClause();
                // now the number of froms used
                fromProcessed[count] = fromClause.getCount();
            }
        }
        // get the maximum amount of froms
        int maxFroms = -1;
        for (int count = 0; count < numberComps; count++)
        {
            if (fromProcessed[count] > maxFroms)
            {
                maxFroms = fromProcessed[count];
            }
        }

        return maxFroms;
    }

    /**
     * Orders ascending by each non-null order attribute of PageResults, scoped to FROM index
     * tableSize, where PageResults follows the component's own tables; a null spec, as in APS
     * table mode, is skipped.
     */
    private void appendOrderBy(QuerySpec qs, int tableSize)
            throws WTException
    {

        if (qs != null)
        {
            String[] incrementalAlias = getOrderAttribute(tableSize);

            for (int i = 0; i < incrementalAlias.length; i++)
            {

                if (incrementalAlias[i] != null)
                {

                    ClassAttribute rowOrderAtt = new ClassAttribute(PageResults.class, incrementalAlias[i]);
                    try
                    {
                        rowOrderAtt.setColumnAlias(incrementalAlias[i]);
                    }
                    catch (WTPropertyVetoException e)
                    {
                        throw new WTException(e);
                    }

                    qs.appendOrderBy(new OrderBy(rowOrderAtt, false), new int[]{tableSize});

                }
            }

        }

    }

    /**
     * Selects the same PageResults order attributes at FROM index tableSize; hidden is passed
     * through to appendSelect for each of them.
     */
    private void appendOrderBySelect(QuerySpec qs, int tableSize, boolean hidden)
            throws WTException
    {

        if (qs != null)
        {
            String[] incrementalAlias = getOrderAttribute(tableSize);

            for (int i = 0; i < incrementalAlias.length; i++)
            {

                if (incrementalAlias[i] != null)
                {

                    ClassAttribute rowOrderAtt = new ClassAttribute(PageResults.class, incrementalAlias[i]);
                    try
                    {
                        rowOrderAtt.setColumnAlias(incrementalAlias[i]);
                    }
                    catch (WTPropertyVetoException e)
                    {
                        throw new WTException(e);
                    }

                    qs.appendSelect(rowOrderAtt, new int[]{tableSize}, hidden);

                }
            }

        }

    }

    // appends each order by column of the spec to its select list,
    // optionally renaming the columns with the given aliases
    private void respecifyOrderSelect(QuerySpec snapshotSpecComponent, String[] orderByAlias)
            throws WTException, WTPropertyVetoException
    {

        // Renames the ORDER BY columns in place, so the ORDER BY and its new hidden selects carry
        // the same alias; when an alias array is given, it needs at least as many entries as the
        // ORDER BY has columns.
        OrderByClause orderBy = snapshotSpecComponent.getOrderByClause();
        int orderSize = orderBy == null ? 0 : orderBy.getCount();

        for (int y = 0; y < orderSize; y++)
        {
            ColumnExpression column = orderBy.getColumnExpression(y);

            if (orderByAlias != null)
            {
                column.setColumnAlias(orderByAlias[y]);
            }
            int[] fromIndicies = orderBy.getFromIndicies(y);
            snapshotSpecComponent.appendSelect(column, orderBy.getFromIndicies(y), true);
        }
    }

    /**
     * Example: groupFromIndex -1, or 3 with tableSize 3, gives {rowOrder, null}; groupFromIndex 1
     * with tableSize 3 gives {groupOrder, rowOrder}. Callers skip the null entry.
     */
    private String[] getOrderAttribute(int tableSize)
    {
        String[] incrementalAlias;
        if (this.groupFromIndex < 0 || this.groupFromIndex >= tableSize)
        {
            incrementalAlias = new String[]{"rowOrder", null};
        }
        else
        {
            incrementalAlias = new String[]{"groupOrder", "rowOrder"};
        }
        return incrementalAlias;
    }

    /**
     * Example: two ORDER BY columns, the first aliased name and the second unaliased, give {name,
     * orderby1}; zero or fewer keys give null.
     */
    private String[] getAliasArray(int recordKeys, OrderByClause sortBy)
    {
        String[] orderAlias;
        if (recordKeys > 0)
        {
            orderAlias = new String[recordKeys];
            for (int o = 0; o < recordKeys; o++)
            {
                String alias = sortBy.getColumnExpression(o).getColumnAlias();
                if (alias != null)
                {
                    orderAlias[o] = alias;
                }
                else
                {
                    orderAlias[o] = "orderby" + o;
                }
            }
        }
        else
        {
            orderAlias = null;
        }
        return orderAlias;
    }

    /**
     * Fetched lazily from the default DataServiceFactory and kept in a static field shared by all
     * instances.
     */
    private DMLGenerator getDMLGenerator()
    {
        if (dmlGenerator == null)
        {
            dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        return dmlGenerator;
    }

    private void bindPagingSessionId(QuerySpec queryspec, long sessionId)
    {
        Object param = queryspec.getBindParameterAt(0);
        Object bindObject = null;
        if (ConstantExpression.isStringBased(param))
        {
            bindObject = Long.toString(sessionId);
        }
        else
        {
            bindObject = new Long(sessionId);
        }
        queryspec.setBindParameterAt(bindObject, 0);
    }
}
