package wt.pom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.dataservice.SQLServer;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectSetVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.PagingQueryResult;
import wt.fc.PagingResultProcessor;
import wt.fc.PagingSession;
import wt.fc.PagingSessionHelper;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.ResultProcessorAdapter;
import wt.fc.StandardPersistenceManager;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.log4j.LogR;
import wt.pds.AccessControllerProcessor;
import wt.pds.PDSIfc;
import wt.pds.PartialResultException;
import wt.pds.StandardACProcessor;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeQuerySpec;
import wt.query.CompositeWhereExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.OrderBy;
import wt.query.PageableQuerySpec;
import wt.query.PageableSessionQuerySpec;
import wt.query.PagingSessionSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionThread;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class PagingHelper
{
    private static final Logger LOGGER = LogR.getLogger("wt.pom.paging");
    private static final String RESOURCE = "wt.pom.pomResource";
    /**
     * Joins the oid parts of a multi-column snapshot row into one string key in
     * sortFullPersistable, for example 12S34S; a second separator precedes the counter that is
     * appended when a key has null parts.
     */
    private static final String SEPERATOR = "S";
    /**
     * Evaluates to -28. validatePagingSessionLimit writes it into totalCount of sessions beyond
     * the per-user limit, its own query skips such rows through totalCount >= 0, and
     * validatePagingSession uses it to tell an invalidated session from a missing one.
     */
    private static final int INVALID_PAGINGSESSION = -new Integer("28").intValue();

    /**
     * Returns the fetch info stored with the session in the persistence manager's paging session
     * cache, keyed by the oid wrapped in a Long, or null when that cache has no entry for the id.
     */
    public static Object getFetchInfo(long pagingSessionOid) throws WTException
    {
        Object fetchInfo = null;
        PagingCacheEntry entry = (PagingCacheEntry) StandardPersistenceManager.getPagingSessionCache().get(new Long(pagingSessionOid));

        if (entry != null)
        {
            fetchInfo = entry.getFetchInfo();
        }

        return fetchInfo;
    }

    /**
     * Runs a pageable query. For a PageableSessionQuerySpec a snapshot query is run first; large results get a paging session
     * whose snapshot rows are inserted (possibly by a background thread), small results are fetched directly.
     * For a PagingSessionSpec the requested range of an existing paging session is fetched.
     */
    public static QueryResult query(PageableQuerySpec pageableQuerySpec, AccessControllerProcessor acp, PagingSessionCache cache, ResultProcessor rp)
            throws PersistenceException
    {
        // Several later branches test the datastore type: small results and limit mode are handled
        // differently on SQLServer, and SQLServer or Oracle decide which access control processor
        // a fetch uses.
        Datastore dataStore = DataServiceFactory.getDefault().getDatastore();
        // Chosen by the primary class and used for the snapshot query and the snapshot inserts;
        // the page fetch itself goes through con.getPds() in queryWithEnable.
        PDSIfc pds = PersistentObjectManager.getPds(pageableQuerySpec.getPrimaryClass());
        // Released and freed in the finally block on every exit, including the exceptions
        // converted below.
        WTConnection con = PersistentObjectManager.getUserConnection();
        PagingQueryResult pagingQueryResult = null;

        // offset counts rows, or groups when groupFrom applies, and range is the page size in the
        // same unit; both come from the incoming spec and keep their values for the whole method.
        int offset = pageableQuerySpec.getOffset();
        int pagingPageSize = pageableQuerySpec.getRange();
        boolean isPageableSessionSpec = pageableQuerySpec instanceof PageableSessionQuerySpec;
        PageableSessionQuerySpec querySpec = (isPageableSessionSpec ? (PageableSessionQuerySpec) pageableQuerySpec : null);
        // Only a PageableSessionQuerySpec can turn limit mode on; a page request for an existing
        // session always runs with it off here.
        boolean isLimitModeEnabled = (isPageableSessionSpec ? querySpec.isLimitModeEnabled() : false);

        // don't use background thread if a transaction is in progress.
        boolean isBackgroundThreadEnabled = (!con.isTransactionActive()) && (!isPageableSessionSpec || querySpec.isBackgroundThreadEnabled());

        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("PagingHelper.query() paging query is PageableSessionSpec:" + isPageableSessionSpec + " is limitedModeEnabled:"
                    + isLimitModeEnabled + " isBackgroundThreadEnabled:" + isBackgroundThreadEnabled + " offset:" + offset + " range:"
                    + pagingPageSize + " datastore:" + dataStore);
        }

        try
        {
            // These flags carry the snapshot outcome into the fetch: nullResult skips the query
            // entirely, onePage and firstPage send an unpaged result through one direct query,
            // isPagingRequired reads the page from a session's snapshot rows, and offSetOutOfRange
            // keeps the already built result instead of an empty one.
            boolean nullResult = false;
            boolean onePage = false;
            boolean firstPage = false;
            boolean isPagingRequired = true;
            boolean useGroupFromIndex = false;
            boolean offSetOutOfRange = false;

            // Row or group count of the snapshot; it stays 0 for a page request on an existing
            // session and is handed to postProcessResults as the group size.
            int primaryGroupSize = 0;

            // Captured before any branch can change the specs; the paging path overrides it to
            // true, and queryWithEnable restores each statement's own setting after running it.
            boolean origAdvancedQueryEnabled = pageableQuerySpec.isAdvancedQueryEnabled();
            int groupFromIndex = -1;
            PagingSessionSpec pagingQuerySpec = null;
            PagingSession pagingSession = null;
            long sessionId = -1;
            StatementSpec primaryStmtSpec = null;
            ObjectSetVector vector = null;
            Object fetchInfo = null;
            // hold() pins the connection for the whole call; waitForBackground frees and
            // reacquires the user connection around each of its sleeps.
            con.hold();

            if (isPageableSessionSpec)
            {
                // Runs before any new session is created, so the user's surplus sessions are
                // already invalidated and out of the cache when this search may add its own.
                validatePagingSessionLimit(cache);

                // firstPage starts true only for offset 0; the unpaged branches below force it
                // true whenever rows exist, since their single query returns the whole result.
                firstPage = offset == 0;
                groupFromIndex = querySpec.getGroupFromIndex();

                // Generate Snapshot Query and Handle Query Result. Bind any parameters in the query spec.
                vector = new ObjectSetVector();
                // The snapshot query runs with the caller's acp; its rows, one Object[] per hit,
                // are counted, grouped in place by computeGroupCount, and later inserted into the
                // session or handed to a paging spec.
                pds.query(con, querySpec.getSnapshotSpec(), acp, vector);

                int[] groupInfo = new int[2];
                int groupSize = 0;

                // An empty snapshot needs no paging; groupSize 0 also satisfies groupSize <=
                // offset below, so offSetOutOfRange becomes true even for offset 0.
                if (vector.size() == 0)
                {
                    nullResult = true;
                    groupSize = 0;
                    isPagingRequired = false;
                }
                else
                {
                    // groupInfo[0] is the row count, or the group count when groupFrom applies;
                    // groupInfo[1] is the number of rows up to the last group the page needs, or
                    // -1 without groupFrom.
                    groupInfo = computeGroupCount(querySpec.getGroupFromIndex(), vector.getVector(), pagingPageSize, offset);
                    groupSize = groupInfo[0];
                }
                primaryGroupSize = groupSize;

                // Example: 25 groups with offset 30 land here, so no rows are fetched, though a
                // session may still be created below.
                if (groupSize <= offset)
                {
                    // offset is out of range, don't go to DB at all
                    nullResult = true;
                    offSetOutOfRange = true;
                }

                // Example: 8 rows, page size 10 and offset 0 fit in one page, so no session is
                // needed.
                if (groupSize != 0 && groupSize <= pagingPageSize && !offSetOutOfRange)
                {
                    onePage = true;
                    isPagingRequired = false;
                }

                // Because groupSize always exceeds groupSize - 1, the test groupSize > threshold
                // below reduces to groupSize > getPageThreshold(). Example: page threshold 50 with
                // 40 rows gives threshold 50 and no session; 120 rows give threshold 119 and a
                // session.
                int threshold = Math.max(querySpec.getPageThreshold(), groupSize - 1);

                // Rows inserted before the session is committed, enough to cover the requested
                // page. Example: 500 rows, offset 100 and page size 25 give 125, while 110 rows
                // give 110; with an out-of-range offset only one page's worth is used.
                int initialInsertedRecSize = (groupSize <= offset + pagingPageSize ? groupSize : offset + pagingPageSize);
                if (offSetOutOfRange)
                {
                    initialInsertedRecSize = (groupSize <= pagingPageSize ? groupSize : pagingPageSize);
                }

                // If groupFrom is used, insert up to the last group needed
                if (querySpec.getGroupFromIndex() >= 0)
                {
                    // With groupFrom the count is in rows, not groups, and comes from
                    // computeGroupCount so that every row of the last needed group is included.
                    initialInsertedRecSize = groupInfo[1];
                }

                if (LOGGER.isInfoEnabled())
                {
                    LOGGER.info("PagingHelper.query() paging query snapshot state with nullResult:" + nullResult + " onePage:" + onePage
                            + " firstPage:" + firstPage + " usePaging:" + isPagingRequired + " useGroupFrom:" + useGroupFromIndex
                            + " groupCount:" + groupSize + " threshold:" + threshold + " outofRange:" + offSetOutOfRange
                            + " groupFromIndex:" + groupFromIndex + " initialInsertCount:" + initialInsertedRecSize);
                }

                // Empty and single-page results have isPagingRequired cleared; an out-of-range
                // offset does not clear it, so a large result still gets a session here and the
                // returned result carries that session but no rows.
                if (groupSize > threshold && isPagingRequired)
                {
                    // Create the paging session and insert the snapshot rows
                    PagingQueryResult r = createSessionAndResults(dataStore, isLimitModeEnabled, isBackgroundThreadEnabled, groupSize, groupFromIndex, vector, querySpec,
                            pds, initialInsertedRecSize, con, cache);
                    pagingSession = r.getPagingSession();
                    sessionId = pagingSession.getSessionId();
                    pagingQuerySpec = r.getPagingSpec();
                    fetchInfo = r.getFetchInfo();
                    pagingQueryResult = r;
                }
                else if (dataStore instanceof SQLServer)
                {
                    // On SQLServer a result at or below the threshold is not paged: the primary
                    // statement itself is run later with the caller's acp, and a result that fits
                    // one page also gets a paging spec for its total count attached to the
                    // returned result.
                    isPagingRequired = false;
                    pagingQueryResult = new PagingQueryResult(null, null);

                    if (!nullResult)
                    {
                        firstPage = true;
                        primaryStmtSpec = querySpec.getPrimaryStatement();
                    }

                    if (groupSize != 0 && groupSize <= pagingPageSize && !offSetOutOfRange)
                    {
                        onePage = true;
                    }

                    // If only one page, a paging spec is still needed.
                    if (onePage)
                    {
                        // Limit mode is switched off only for the getPagingSessionSpec call and
                        // restored right after, so the caller's spec keeps its setting.
                        boolean isLimitModeEnabledForSQLServer = querySpec.isLimitModeEnabled();

                        // disable the limit mode only temporarily while building the paging spec.
                        if (isLimitModeEnabledForSQLServer)
                        {
                            querySpec.setLimitModeEnabled(false);
                        }

                        // The spec gets session id 0, the full count, no snapshot rows and group
                        // index -1; only its groupFromIndex, its isAllPersistable flag and the
                        // returned result use it here.
                        pagingQuerySpec = querySpec.getPagingSessionSpec(0, groupSize, null, -1);

                        // set it back immediate after the getPagingSessionSpec.
                        querySpec.setLimitModeEnabled(isLimitModeEnabledForSQLServer);

                        // Reset groupFromIndex after retrieving PagingSessionSpec
                        groupFromIndex = pagingQuerySpec.getGroupFromIndex();
                        useGroupFromIndex = groupFromIndex >= 0;

                        PagingQueryResult r = new PagingQueryResult(null, pagingQuerySpec);
                        pagingQueryResult = r;
                    }
                }
                // other databases: query the whole result directly without a paging session.
                else
                {
                    // Other datastores run a paging spec built from the snapshot rows themselves,
                    // with offset 0 and range equal to the whole count, so one query returns every
                    // row; it runs later with the no-op access control processor, acp having been
                    // applied to the snapshot query.
                    isPagingRequired = false;
                    PagingQueryResult r = new PagingQueryResult(null, null);
                    pagingQueryResult = r;
                    if (!nullResult)
                    {
                        firstPage = true;
                        boolean isLimitModeEnabledForOracle = querySpec.isLimitModeEnabled();

                        // disable the limit mode only temporarily while building the paging spec.
                        if (isLimitModeEnabledForOracle)
                        {
                            querySpec.setLimitModeEnabled(false);
                        }

                        // Example: 40 snapshot rows give a spec with offset 0 and range 40
                        // carrying those rows; bind() is called here because this spec never
                        // passes through the binding step of the paging path.
                        pagingQuerySpec = querySpec.getPagingSessionSpec(0, groupSize, vector.getVector(), groupFromIndex);
                        pagingQuerySpec.setOffset(0);
                        pagingQuerySpec.setRange(groupSize);
                        pagingQuerySpec.bind();

                        // set it back immediate after the getPagingSessionSpec.
                        querySpec.setLimitModeEnabled(isLimitModeEnabledForOracle);

                        // Reset groupFromIndex after retrieving PagingSessionSpec
                        groupFromIndex = pagingQuerySpec.getGroupFromIndex();
                        useGroupFromIndex = groupFromIndex >= 0;

                        PagingQueryResult r1 = new PagingQueryResult(null, pagingQuerySpec);
                        pagingQueryResult = r1;
                        primaryStmtSpec = pagingQuerySpec;
                    }
                }
            }
            else if (pageableQuerySpec instanceof PagingSessionSpec)
            {
                // A request for a further page of an existing session: every flag keeps its
                // default, so isPagingRequired stays true and the spec supplies the session id,
                // offset and range.
                pagingQuerySpec = (PagingSessionSpec) pageableQuerySpec;
            }

            if (isPagingRequired)
            {
                sessionId = pagingQuerySpec.getSessionId();
                if (LOGGER.isInfoEnabled())
                {
                    LOGGER.info("PagingHelper.query() fetch state with paging setting session id:" + sessionId);
                }

                if (pagingPageSize > 0)
                {
                    // bind() returning false sends the request to the cache, and a cached spec is
                    // used with this request's offset and range. An uncached positive session id
                    // always ends in an exception from validatePagingSession.
                    if (!pagingQuerySpec.bind())
                    {
                        // Not bound yet: take the paging spec from the cache, or find out why the session is gone.
                        PagingCacheEntry pagingCacheEntry = (PagingCacheEntry) cache.get(new Long(sessionId));
                        if (pagingCacheEntry != null)
                        {
                            // Fetch pageable spec and fetchInfo from cache entry
                            pagingQuerySpec = pagingCacheEntry.getPagingSpec();
                            pagingQuerySpec.setOffset(offset);
                            pagingQuerySpec.setRange(pagingPageSize);

                            pagingQuerySpec.bind();
                            fetchInfo = pagingCacheEntry.getFetchInfo();
                        }
                        else if (sessionId > 0)
                        {
                            validatePagingSession(sessionId);
                        }

                        // This check runs only for specs not bound on arrival. Example: a session
                        // of 60 rows asked for offset 60 returns no rows, and since
                        // offSetOutOfRange is set the result built below, carrying the spec, is
                        // kept.
                        if (pagingQuerySpec.getTotalSize() <= offset)
                        {
                            // offset is out of range.
                            offSetOutOfRange = true;
                            nullResult = true;
                            isPagingRequired = false;
                        }
                    }

                    // Only a page request for an existing session arrives here without a result
                    // object; a new session already got one from createSessionAndResults.
                    if (pagingQueryResult == null)
                    {
                        PagingQueryResult r = new PagingQueryResult(null, pagingQuerySpec, fetchInfo);
                        pagingQueryResult = r;
                    }

                    // the paging spec is queried with advanced query enabled and without access control.
                    origAdvancedQueryEnabled = true;

                    // acp itself is replaced, so executeFetch receives the no-op processor as
                    // well.
                    acp = StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR;

                    primaryStmtSpec = pagingQuerySpec;

                    // The group settings of the paging spec replace those taken from the snapshot
                    // for post-processing.
                    groupFromIndex = pagingQuerySpec.getGroupFromIndex();
                    useGroupFromIndex = pagingQuerySpec.getGroupFromIndex() >= 0;
                }
                else
                {
                    nullResult = true;
                }

                if (nullResult)
                {
                    // Without an out-of-range offset, for example with a page size of 0, the
                    // result is replaced by one with no session and no spec; an out-of-range
                    // result keeps what was built above.
                    if (!offSetOutOfRange)
                    {
                        PagingQueryResult r = new PagingQueryResult(null, null, null);
                        pagingQueryResult = r;
                    }
                    isPagingRequired = false;
                }
            }

            if (LOGGER.isInfoEnabled())
            {
                LOGGER
                        .info("PagingHelper.query() before fetch with nullResult:" + nullResult + " onePage:" + onePage + " firstPage:"
                                + firstPage + " usePaging:" + isPagingRequired + " useGroupFrom:" + useGroupFromIndex + " groupCount:"
                                + primaryGroupSize + " outofRange:" + offSetOutOfRange + " groupFromIndex:" + groupFromIndex);
            }

            if (!nullResult)
            {
                // Taken from the statement when it is a paging spec, else from the paging spec
                // built above, else false; when false, sortFullPersistable never reorders the
                // rows.
                boolean isAllPersistable = primaryStmtSpec instanceof PagingSessionSpec ? ((PagingSessionSpec) primaryStmtSpec)
                        .isAllPersistable() : (pagingQuerySpec == null ? false : pagingQuerySpec.isAllPersistable());

                // One direct query suffices in limit mode or for an unpaged first or single page;
                // only SQLServer keeps the caller's acp here, other datastores use the no-op
                // processor, acp having been applied to the snapshot query.
                if (isLimitModeEnabled || ((onePage || firstPage) && !isPagingRequired))
                {
                    queryWithEnable(primaryStmtSpec, origAdvancedQueryEnabled, con,
                            dataStore instanceof SQLServer ? acp : StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR, rp);

                    // Post-processing needs the collected rows, so only vector-backed processors
                    // get their rows stripped and reordered; other processors receive rows as the
                    // query delivers them.
                    if (rp instanceof ObjectVectorIfc)
                    {
                        ObjectVectorIfc ovi2 = (ObjectVectorIfc) rp;
                        postProcessResults(vector, dataStore, offset, pagingPageSize, groupFromIndex, primaryGroupSize, nullResult,
                                isPagingRequired, useGroupFromIndex, isAllPersistable, pagingQueryResult, ovi2);
                    }
                }
                else
                {
                    // Paged reads go through executeFetch, which may retry while the session's
                    // rows are still being inserted.
                    if (rp instanceof ObjectVectorIfc)
                    {
                        ObjectVectorIfc ovi1 = (ObjectVectorIfc) rp;

                        executeFetch(primaryStmtSpec, con, acp, vector, dataStore, sessionId, offset, pagingPageSize, groupFromIndex,
                                primaryGroupSize, nullResult, isPagingRequired, firstPage, useGroupFromIndex, isAllPersistable, origAdvancedQueryEnabled,
                                pagingQueryResult, ovi1);
                    }
                    else
                    {
                        // For other processors this overload waits only for a non-zero total count
                        // and then queries once, without the page-size checks.
                        executeFetch(primaryStmtSpec, con, acp, dataStore, sessionId, offset, isPagingRequired, useGroupFromIndex,
                                origAdvancedQueryEnabled, rp);
                    }
                }

                // Appended after post-processing, so the result holds rows without group columns
                // and in their final order.
                if (rp instanceof ObjectVectorIfc)
                {
                    ObjectVectorIfc ovi3 = (ObjectVectorIfc) rp;

                    pagingQueryResult.append(ovi3);
                }
            }

            // Set even when nothing was fetched, so the processor always sees the result, possibly
            // an empty one.
            if (rp instanceof PagingResultProcessor)
            {
                PagingResultProcessor prp = (PagingResultProcessor) rp;

                prp.setPagingQueryResult(pagingQueryResult);
            }

            // In limit mode on SQLServer the session serves only this one fetch:
            // createSessionAndResults cached nothing for it, and its row is deleted once the page
            // has been read.
            if (isPagingRequired && isLimitModeEnabled && dataStore instanceof SQLServer)
            {
                closePagingSession(pagingSession);
            }

            return pagingQueryResult;
        }
        catch (PartialResultException pre)
        {
            // A partial result is rethrown as a new PartialResultException built from the pom
            // resource bundle; other failures are wrapped in PersistenceException.
            throw new PartialResultException("wt.pom.pomResource", "22", null);
        }
        catch (WTException wte)
        {
            throw new PersistenceException(wte);
        }
        catch (WTPropertyVetoException wpe)
        {
            throw new PersistenceException(wpe);
        }
        finally
        {
            // Undoes hold() and returns the user connection on every exit path.
            con.release();
            PersistentObjectManager.freeUserConnection(con);
        }
    }

    /**
     * Deletes the session row in its own transaction, removing the refreshed instance; a null
     * session is ignored. Clearing trx after commit means the finally block rolls back only when
     * start, refresh, remove or commit threw.
     */
    private static void closePagingSession(PagingSession pagingSession) throws WTException
    {
        if (pagingSession == null)
        {
            return;
        }

        Transaction trx = new Transaction();

        try
        {
            trx.start();

            PagingSession instance = (PagingSession) PersistentObjectManager.getPom().refresh(pagingSession, true, false);
            PersistentObjectManager.getPom().remove(instance);
            trx.commit();
            trx = null;
        }
        finally
        {
            if (trx != null)
            {
                trx.rollback();
            }
        }
    }

    /**
     * Called only for a session missing from the cache, and always throws: a timeout when the row
     * is gone, a PersistenceException when its totalCount carries the invalid marker, and a
     * size-limit exception otherwise.
     */
    private static void validatePagingSession(long sessionId) throws WTException
    {
        PagingSession pagingSession = (PagingSession) PersistentObjectManager.getPom().refresh(null,
                new ObjectIdentifier(PagingSession.class, sessionId), false, false);
        if (pagingSession == null)
        {
            throw new PagingSessionCacheTimeOutException(sessionId);
        }
        else if (pagingSession.getTotalCount() == INVALID_PAGINGSESSION)
        {
            throw new PersistenceException("wt.pom.pomResource", "30", null);
        }

        throw new PagingSessionCacheSizeLimitException(sessionId);
    }

    /**
     * Enforces DBProperties.PAGING_SESSION_LIMIT per user; a limit of 0 or less disables it. The
     * current principal's sessions with a non-negative totalCount are read ordered by update
     * stamp, and every row from the limit-th on is dropped from the cache and marked invalid in
     * one batch update. Example: limit 5 with 7 valid sessions invalidates the 5th, 6th and 7th,
     * leaving 4.
     */
    private static void validatePagingSessionLimit(final PagingSessionCache sessionCache) throws WTException
    {
        if (DBProperties.PAGING_SESSION_LIMIT <= 0)
        {
            return;
        }

        QuerySpec qs = new QuerySpec();
        qs.addClassList(PagingSession.class, false);
        // Only the oid column is selected, so each row handed to addElement is an Object[] whose
        // first entry is the id as a Number.
        qs.appendSelect(new ClassAttribute(PagingSession.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { 0 }, false);

        CompositeWhereExpression cwe = new CompositeWhereExpression(LogicalOperator.AND);
        cwe.append(new SearchCondition(PagingSession.class, "creator.key.id", "=", SessionHelper.manager.getPrincipal().getPersistInfo().getObjectIdentifier()
                .getId()));
        // Sessions already marked with the negative sentinel are excluded, so they are neither
        // counted nor updated again.
        cwe.append(new SearchCondition(PagingSession.class, "totalCount", ">=", 0));
        qs.appendWhere(cwe, new int[] { 0, 0 });
        qs.appendOrderBy(new OrderBy(new ClassAttribute(PagingSession.class, "thePersistInfo.updateStamp"), true), new int[] { 0 });

        final PagingSessionCache cache = sessionCache;
        final ArrayList invalidList = new ArrayList();

        // Counts rows as they stream in instead of collecting them; validCount is 1 for the first
        // row.
        ResultProcessor rp = new ResultProcessor()
        {
            int validCount = 0;

            @Override
            public void addElement(Object queryRow) throws WTException
            {
                validCount++;
                if (validCount >= DBProperties.PAGING_SESSION_LIMIT)
                {
                    Object[] objs = (Object[]) queryRow;
                    Long oid = new Long(((Number) objs[0]).longValue());
                    // Once out of the cache, a page request for this session reaches
                    // validatePagingSession, which sees the invalid marker after the update below.
                    cache.remove(oid);
                    invalidList.add(oid);
                }
            }

            @Override
            public int size()
            {
                return 0;
            }
        };

        PersistentObjectManager.getPom().query(qs, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR, rp);

        // reset pagingSession/totalCount.
        if (invalidList.size() > 0)
        {
            // The update runs in its own transaction, rolled back through the finally block when
            // start, execute or commit throws.
            UpdateBatchSpec updateSpec = buildUpdateInvalidSesssion(invalidList);

            Transaction trx = new Transaction();

            try
            {
                trx.start();
                PersistentObjectManager.getPom().execute(updateSpec, null, false);
                trx.commit();
                trx = null;
            }
            finally
            {
                if (trx != null)
                {
                    trx.rollback();
                }
            }
        }
    }

    /**
     * Builds an update that sets totalCount to INVALID_PAGINGSESSION for the given ids: one id
     * gives an equality condition, several an IN list, e.g. [101] gives id = 101 and [101, 102]
     * gives id IN (101, 102). A property veto from the spec setters is rethrown as a WTException.
     */
    private static UpdateBatchSpec buildUpdateInvalidSesssion(ArrayList<Long> invalidSessions) throws WTException
    {
        UpdateBatchSpec updateSpec = new UpdateBatchSpec();

        try
        {
            updateSpec.setTarget(new ClassTableExpression(PagingSession.class));
            UpdateColumnExpression[] columns = new UpdateColumnExpression[1];
            columns[0] = new UpdateColumnExpression(new ClassAttribute(PagingSession.class, "totalCount"),
                    new ConstantExpression(Integer.valueOf(INVALID_PAGINGSESSION)));
            updateSpec.setUpdateColumns(columns);

            ClassAttribute attribute = new ClassAttribute(PagingSession.class, "thePersistInfo.theObjectIdentifier.id");
            int count = invalidSessions.size();
            SearchCondition sc;
            if (count == 1)
            {
                sc = new SearchCondition(attribute, "=", new ConstantExpression(invalidSessions.get(0)));
            }
            else
            {
                Long[] ids = new Long[count];
                sc = new SearchCondition(attribute, "IN", new ArrayExpression(invalidSessions.toArray(ids)));
            }
            updateSpec.setWhere(sc);
        }
        catch (WTPropertyVetoException wpe)
        {
            throw new WTException(wpe);
        }
        return updateSpec;
    }

    /**
     * Inserts a new PagingSession for the current principal and builds the paging spec for it.
     * Without limit mode, or on SQLServer, the first initialInsertedRecSize snapshot rows are
     * inserted in the same transaction as the session, so the requested page is readable once it
     * commits; the rest follow only without limit mode, in a SessionThread or on this connection.
     * In limit mode on other datastores nothing is inserted and the spec carries those first rows
     * instead.
     */
    private static PagingQueryResult createSessionAndResults(Datastore dataStore, boolean isLimitModeEnabled, boolean isBackgroundThreadEnabled,
            int groupSize, int groupFromIndex, ObjectVectorIfc vector, PageableSessionQuerySpec querySpec, PDSIfc pds, int initialInsertedRecSize,
            WTConnection con, PagingSessionCache cache) throws WTException
    {
        // 1).create pagingSession object
        PagingSessionSpec pagingQuerySpec = null;
        Object fetchInfo = null;
        PagingSession pagingSession = null;
        // The creator is the current principal, which validatePagingSessionLimit later filters on
        // when counting a user's sessions.
        pagingSession = PagingSession.newPagingSession();
        pagingSession.setCreator(SessionHelper.manager.getPrincipalReference());
        long sessionId = 0;

        // 2). Create the snapshot insert process, needed without limit mode or on SQLServer
        SnapshotInsertProcess insertProcess = null;

        if (!isLimitModeEnabled || dataStore instanceof SQLServer)
        {
            insertProcess = new SnapshotInsertProcess(pagingSession, vector.getVector(), querySpec.getGroupFromIndex(), pds);
        }

        Transaction trx = new Transaction();
        try
        {
            // insert the session and the initial snapshot rows in one transaction.
            trx.start();
            PersistentObjectManager.getPom().insert(pagingSession);
            // The oid exists only after the insert, so the session id is read here, inside the
            // transaction, before any snapshot row is written for it.
            sessionId = pagingSession.getPersistInfo().getObjectIdentifier().getId();

            if (!isLimitModeEnabled || dataStore instanceof SQLServer)
            {
                insertProcess.insertTo(initialInsertedRecSize, con);
            }

            trx.commit();
            trx = null;
        }
        finally
        {
            if (trx != null)
            {
                trx.rollback();
            }
        }

        // 3). Build the paging spec, insert the remaining rows and put it in the cache
        if (isLimitModeEnabled && !(dataStore instanceof SQLServer))
        {
            // subList is a view of the snapshot vector; the spec receives the session id, the full
            // count and the first initialInsertedRecSize rows.
            pagingQuerySpec = querySpec.getPagingSessionSpec(sessionId, groupSize, vector.getVector().subList(0, initialInsertedRecSize), groupFromIndex);
        }
        else
        {
            // insert the remaining snapshot rows, in the background if enabled.
            if (!isLimitModeEnabled)
            {
                if (isBackgroundThreadEnabled)
                {
                    // The background thread gets a fresh SessionContext and inserts the remaining
                    // rows while this call goes on to fetch; executeFetch keeps polling as long as
                    // the session's total count is still 0.
                    SessionContext context = new SessionContext();
                    new SessionThread(insertProcess, context).start();
                }
                else
                {
                    insertProcess.insert(initialInsertedRecSize, con);
                }
            }

            // Only without limit mode are the spec and its fetch info cached under the session id,
            // which is where a later PagingSessionSpec request that is not yet bound finds them.
            pagingQuerySpec = querySpec.getPagingSessionSpec(sessionId, groupSize);
            if (!isLimitModeEnabled)
            {
                fetchInfo = querySpec.getFetchInfo();
                cache.put(new Long(sessionId), new PagingCacheEntry(pagingQuerySpec, fetchInfo));
            }
        }

        return new PagingQueryResult(pagingSession, pagingQuerySpec, fetchInfo);
    }

    /**
     * Get the specified range of results, waiting for the background insert of the paging session if needed.
     */
    private static void executeFetch(StatementSpec primaryStmtSpec, WTConnection con, AccessControllerProcessor acp, ObjectSetVector vector,
            Datastore dataStore, long sessionId, int offset, int pagingPageSize, int groupFromIndex, int groupSize, boolean nullResult,
            boolean isPagingRequired, boolean firstPage, boolean useGroupFromIndex, boolean isAllPersistable, boolean origAdvancedQueryEnabled,
            PagingQueryResult pagingQueryResult, ObjectVectorIfc ovi1) throws WTException, WTPropertyVetoException
    {
        AccessControllerProcessor acp2 = acp;
        int fetchAttemptCount = 0;
        boolean modifiedNullResult = nullResult;

        // Each waitForBackground call raises fetchAttemptCount; reaching
        // DBProperties.PAGING_FETCH_LIMIT ends the loop and the check after it throws a timeout,
        // while a satisfied page ends it through break.
        while (fetchAttemptCount < DBProperties.PAGING_FETCH_LIMIT)
        {
            if (isPagingRequired)
            {
                // Each attempt refills the vector from scratch, so retries do not pile up rows.
                ovi1.removeAllElements();
            }

            // Unpaged reads on Oracle drop access control, which the snapshot query already
            // applied.
            if (!isPagingRequired && dataStore instanceof Oracle)
            {
                acp2 = StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR;
            }
            queryWithEnable(primaryStmtSpec, origAdvancedQueryEnabled, con, acp2, ovi1);

            // On the first page the rows for offset 0 were inserted before the session committed,
            // so one query is enough; with groupFrom the group size is set to the page size.
            if (firstPage)
            {
                if (isPagingRequired && useGroupFromIndex)
                {
                    pagingQueryResult.setGroupSize(pagingPageSize);
                }
                break;
            }
            else if (!isPagingRequired)
            {
                continue;
            }
            else
            // !firstPage && isPagingRequired
            {
                boolean validate = false;
                if (!useGroupFromIndex)
                {
                    // Example: page size 25 and 25 rows means the page is complete without asking
                    // for the total count.
                    if (ovi1.size() == pagingPageSize && ovi1.size() != 0)
                    {
                        // full page fetched
                        break;
                    }

                    // A total of 0 means the count is not known yet, so wait and retry; a total
                    // below offset yields an empty page. Otherwise a short last page must hold
                    // totalCount - offset rows: with total 110 and offset 100, 10 rows are
                    // accepted, and any other count is read once more and then accepted.
                    int totalCount = PagingSessionHelper.getTotalCount(sessionId);
                    // it takes some time until we get all the total count for all cases.
                    if (totalCount == 0)
                    {
                        fetchAttemptCount = waitForBackground(fetchAttemptCount, con);
                    }
                    else if (totalCount < offset)
                    {
                        modifiedNullResult = true;
                        break;
                    }
                    else if (ovi1.size() != totalCount - offset)
                    {
                        validate = true;
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    // With groupFrom, completeness is judged in groups, using the group id that
                    // computeGroupCount placed second to last in each row.
                    if (ovi1.size() == 0)
                    {
                        int totalCount = PagingSessionHelper.getTotalCount(sessionId);
                        // it takes some time until we get all the total count for all cases.
                        if (totalCount == 0)
                        {
                            fetchAttemptCount = waitForBackground(fetchAttemptCount, con);
                        }
                        else if (totalCount < offset)
                        {
                            modifiedNullResult = true;
                            break;
                        }
                    }
                    else
                    {
                        // count the distinct groups in the fetched rows
                        Object[] rowLast = (Object[]) ovi1.getVector().get(0);
                        int groupIndex = 0;
                        int groupID = -1;
                        groupID = new Integer(rowLast[rowLast.length - 2].toString()).intValue();
                        int groupCount = 1;

                        // Rows of one group must be adjacent: the count rises at each change of
                        // id, so ids 1, 1, 2, 3, 3 give 3 groups, while 1, 2, 1 would also give 3.
                        for (int g = 1; g < ovi1.size(); g++)
                        {
                            Object[] row = (Object[]) ovi1.getVector().get(g);
                            groupIndex = new Integer(row[row.length - 2].toString()).intValue();

                            if (groupIndex != groupID)
                            {
                                groupCount++;
                            }
                            groupID = groupIndex;
                        }

                        // A full page of groups, e.g. 25 groups for page size 25, is complete.
                        if (groupCount == pagingPageSize)
                        {
                            pagingQueryResult.setGroupSize(groupCount);
                            break;
                        }

                        int totalCount = PagingSessionHelper.getTotalCount(sessionId);
                        // Example: a total of 42 groups, offset 40 and 2 groups fetched is the
                        // complete last page.
                        if (totalCount - offset == groupCount)
                        {
                            pagingQueryResult.setGroupSize(groupCount);
                            break;
                        }

                        // it takes some time until we get all the total count for all cases.
                        if (totalCount == 0)
                        {
                            // An unknown total, or a total at or past offset whose groups do not
                            // match yet, means wait and query again; a total below offset ends
                            // with an empty result.
                            fetchAttemptCount = waitForBackground(fetchAttemptCount, con);
                        }
                        else if (totalCount >= offset)
                        {
                            // query again
                            fetchAttemptCount = waitForBackground(fetchAttemptCount, con);
                            continue;
                        }
                        else
                        {
                            // break the loop with current result set
                            modifiedNullResult = true;
                            break;
                        }
                    }
                }

                if (validate)
                {
                    // The second read is accepted as final whatever its size.
                    ovi1.removeAllElements();
                    queryWithEnable(primaryStmtSpec, origAdvancedQueryEnabled, con, acp2, ovi1);
                    // now we have proper records loaded
                    break;
                }
            }
        }

        // Reached only when the waits ran out; a page that completed earlier breaks out with a
        // lower count.
        if (fetchAttemptCount == DBProperties.PAGING_FETCH_LIMIT)
        {
            throw new PagingFetchTimeOutException();
        }

        // The vector is post-processed even after an empty fetch; an empty vector makes both the
        // column strip and sortFullPersistable do nothing.
        postProcessResults(vector, dataStore, offset, pagingPageSize, groupFromIndex, groupSize, modifiedNullResult, isPagingRequired, useGroupFromIndex,
                isAllPersistable, pagingQueryResult, ovi1);
    }

    /**
     * Polls until the session's total count is non-zero, sleeping between checks and throwing a
     * timeout at DBProperties.PAGING_FETCH_LIMIT, then queries once and only when the total
     * reaches offset. Example: total 30 with offset 50 leaves rp empty.
     */
    private static void executeFetch(StatementSpec primaryStmtSpec, WTConnection con, AccessControllerProcessor acp, Datastore dataStore, long sessionId,
            int offset, boolean isPagingRequired, boolean useGroupFromIndex, boolean origAdvancedQueryEnabled, ResultProcessor rp) throws WTException
    {
        int fetchAttemptCount = 0;
        int totalCount = 0;
        while (true)
        {
            totalCount = PagingSessionHelper.getTotalCount(sessionId);

            // it takes some time until we get all the total count for all cases.
            if (totalCount == 0)
            {
                fetchAttemptCount = waitForBackground(fetchAttemptCount, con);

                if (fetchAttemptCount == DBProperties.PAGING_FETCH_LIMIT)
                {
                    throw new PagingFetchTimeOutException();
                }
            }
            else
            {
                break;
            }
        }

        if (totalCount >= offset)
        {
            AccessControllerProcessor acp2 = acp;
            if (!isPagingRequired && dataStore instanceof Oracle)
            {
                acp2 = StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR;
            }

            ResultProcessor rp2 = rp;
            // Rows carry the two group columns whenever groupFrom applies on a paged read or on
            // Oracle; GroupFromResultProcessor removes them before rp sees each row.
            if ((isPagingRequired && useGroupFromIndex) || (dataStore instanceof Oracle && useGroupFromIndex))
            {
                rp2 = new GroupFromResultProcessor(rp);
            }
            queryWithEnable(primaryStmtSpec, origAdvancedQueryEnabled, con, acp2, rp2);
        }
    }

    /**
     * Works in place on ovi1. Paged groupFrom rows first lose their two trailing group columns;
     * then sortFullPersistable orders fully persistable rows: paged rows by their trailing
     * position relative to offset, unpaged rows by that position from 0, or on SQLServer by
     * matching each row against the snapshot rows.
     */
    private static void postProcessResults(ObjectSetVector vector, Datastore dataStore, int offset, int pagingPageSize, int groupFromIndex, int groupSize,
            boolean nullResult, boolean isPagingRequired, boolean useGroupFromIndex, boolean isAllPersistable, PagingQueryResult pagingQueryResult,
            ObjectVectorIfc ovi1) throws WTPropertyVetoException
    {
        // groupFrom case, need to slice the result set
        if (isPagingRequired && useGroupFromIndex && ovi1.size() > 0)
        {
            // The length is taken from the first row and applied to all, so every row must share
            // it; each row is replaced by a copy two entries shorter.
            Object[] original = (Object[]) ovi1.getVector().get(0);
            int vectorSize = original.length;

            for (int i = 0; i < ovi1.size(); i++)
            {
                Object[] result = new Object[original.length - 2];
                original = (Object[]) ovi1.getVector().get(i);
                System.arraycopy(original, 0, result, 0, vectorSize - 2);
                ovi1.getVector().setElementAt(result, i);
            }
        }

        if (isPagingRequired)
        {
            if (isAllPersistable)
            {
                // Example: offset 100 and page size 25 put a row with position 101 in the first
                // slot, 124 in the 24th and 100 in the 25th.
                sortFullPersistable(ovi1, null, offset, pagingPageSize, groupFromIndex);
            }
        }
        else if (!isPagingRequired && !nullResult)
        {
            if (useGroupFromIndex)
            {
                // For an unpaged result the snapshot's group count becomes the result's group
                // size.
                pagingQueryResult.setGroupSize(groupSize);
            }

            if (isAllPersistable)
            {
                if (dataStore instanceof SQLServer)
                {
                    // sort by the snapshot oid order
                    sortFullPersistable(ovi1, vector, offset, 0, groupFromIndex);
                }
                else
                {
                    // Offset 0 with groupSize as range: position p goes to slot p, and position 0
                    // to slot groupSize.
                    sortFullPersistable(ovi1, null, 0, groupSize, groupFromIndex);
                }
            }
        }
    }

    /**
     * Runs one statement with the advanced query flag forced to the given value and restores the
     * statement's previous flag in finally, even when the query throws. A compound spec that
     * supports chunking and has chunkable components is re-expressed as a CompositeQuerySpec; any
     * other spec is queried as is.
     */
    private static void queryWithEnable(StatementSpec stmtSpec, boolean isAdvancedControllerEnabled, WTConnection con, AccessControllerProcessor acp,
            ResultProcessor rp) throws WTException
    {
        boolean oldAdvanced = stmtSpec.isAdvancedQueryEnabled();

        try
        {
            stmtSpec.setAdvancedQueryEnabled(isAdvancedControllerEnabled);

            if (stmtSpec instanceof CompoundQuerySpec)
            {
                try
                {
                    if (((CompoundQuerySpec) stmtSpec).isQueryChunkSupported())
                    {
                        CompoundQuerySpec cqs = (CompoundQuerySpec) stmtSpec;
                        ArrayList oldComps = cqs.getChunkableComponents();
                        int oldCompsSize = (oldComps == null ? 0 : oldComps.size());

                        if (oldCompsSize > 0)
                        {
                            // Chunkable components come first, then every component query spec,
                            // and the composite is flagged as converted from a compound spec.
                            CompositeQuerySpec newSpec = new CompositeQuerySpec();

                            for (int index = 0; index < oldCompsSize; index++)
                            {
                                newSpec.addComponent((StatementSpec) oldComps.get(index));
                            }

                            List newComps = cqs.getAllComponentQuerySpecs();
                            int newCompsSize = (newComps == null ? 0 : newComps.size());
                            for (int index = 0; index < newCompsSize; index++)
                            {
                                newSpec.addComponent((QuerySpec) newComps.get(index));
                            }

                            newSpec.setConvertedFromCompound(true);

                            con.getPds().query(con, newSpec, acp, rp);
                        }
                        else
                        // no chunkable components
                        {
                            con.getPds().query(con, stmtSpec, acp, rp);
                        }
                    }
                    else
                    // chunking not supported
                    {
                        con.getPds().query(con, stmtSpec, acp, rp);
                    }
                }
                catch (WTException wte)
                {
                    throw new PersistenceException(wte);
                }
            }
            else
            {
                // normal logic that doesn't use compound query spec
                con.getPds().query(con, stmtSpec, acp, rp);
            }
        }
        finally
        {
            stmtSpec.setAdvancedQueryEnabled(oldAdvanced);
        }
    }

    /**
     * Counts the snapshot's rows or groups and, with groupFrom, rewrites each row in place with
     * two extra entries: the 1-based group id at index L and, at index L + 1, an original row
     * index in group order, where L is the row length. Returns {count, rows to insert}, the second
     * being -1 without groupFrom; vec must not be empty. Example with grouped values A, B, A:
     * group ids 1, 2, 1, group 1 holds rows 0 and 2, group 2 row 1, so the last column becomes 0,
     * 2, 1.
     */
    private static int[] computeGroupCount(int groupFromIndex, Vector vec, int pagingPageSize, int offset)
    {
        int sortAttrSize = ((Object[]) vec.elementAt(0)).length;
        int addColNum = 0;
        // groupFrom applies only for an index within the first half of the row, e.g. 0 to 2 for a
        // row of 6 or 7 entries.
        boolean useGroupFromIndex = groupFromIndex >= 0 && groupFromIndex < sortAttrSize / 2;
        // An odd row length shifts the grouped column by one: with 7 entries and groupFromIndex 2
        // the value is read from index 3.
        if (sortAttrSize % 2 > 0)
        {
            addColNum = 1;
        }
        int attrIndex = groupFromIndex + addColNum;

        // A hashmap of oid and group id
        HashMap groupIndex = new HashMap();
        HashMap groupOidMap = new HashMap();
        Integer groupID = null;
        int cleanSize = sortAttrSize;
        Integer rowIndexInteger;
        int[] primaryInfo = new int[2];
        primaryInfo[1] = -1;
        if (useGroupFromIndex)
        {
            // starting group id
            int id = 1;

            // separate items into groups
            Object[] clean = new Object[cleanSize + 2];
            for (int index = 0; index < vec.size(); index++)
            {
                clean = new Object[cleanSize + 2];
                System.arraycopy((Object[]) vec.get(index), 0, clean, 0, cleanSize);
                Long oid = null;
                // A null value becomes a null key, which HashMap accepts, so all null rows share
                // one group; other values must print as whole numbers for new Long.
                if (clean[attrIndex] != null)
                {
                    oid = new Long(clean[attrIndex].toString());
                }

                // Group ids are handed out in order of first appearance, starting at 1.
                groupID = (Integer) groupIndex.get(oid);

                Vector currentIndexVec = (Vector) groupOidMap.get(groupID);

                if (groupID == null)
                {
                    groupID = new Integer(id++);
                    groupIndex.put(oid, groupID);
                    currentIndexVec = new Vector();
                }

                clean[cleanSize] = groupID;
                vec.setElementAt(clean, index);
                currentIndexVec.add(new Integer(index));
                groupOidMap.put(groupID, currentIndexVec);
            }
            primaryInfo[0] = groupIndex.size();

            Vector v = new Vector();
            int index = 0;
            int maxGroup = 0;

            // Decide upto which group need to query.
            if (offset >= primaryInfo[0])
            {
                // offset beyond the last group.
                if (primaryInfo[0] <= pagingPageSize)
                {
                    primaryInfo[1] = vec.size();
                }
                else
                {
                    // Counting then runs through zero-based group pagingPageSize, e.g. with page
                    // size 10 through the 11th group.
                    maxGroup = pagingPageSize;
                }
            }
            else
            {
                // maxGroup is the zero-based index of the last group the page needs. Example: 10
                // groups, offset 2 and page size 3 give maxGroup 4, so rows of groups 1 to 5 are
                // counted; a maxGroup past the last group takes every row.
                maxGroup = offset + pagingPageSize - 1;
                if (maxGroup >= primaryInfo[0])
                {
                    primaryInfo[1] = vec.size();
                }
            }
            int acumSize = 0;
            // Walks groups 1 to count; rows are summed until maxGroup is reached, and the same
            // walk writes the group-ordered original row indexes into the last column of
            // consecutive rows.
            for (int rowIndex = 0; rowIndex < primaryInfo[0]; rowIndex++)
            {
                v = (Vector) groupOidMap.get(new Integer(rowIndex + 1));

                if (primaryInfo[1] < 0)
                {
                    acumSize += v.size();
                    if (rowIndex == maxGroup)
                    {
                        primaryInfo[1] = acumSize;
                    }
                }

                for (int k = 0; k < v.size(); k++)
                {
                    Object[] newElement = (Object[]) vec.get(index);
                    // add the selection index to the last column.
                    rowIndexInteger = (Integer) v.get(k);
                    newElement[cleanSize + 1] = rowIndexInteger;
                    index++;
                }
            }

            if (primaryInfo[1] < 0)
            {
                primaryInfo[1] = vec.size();
            }
        }
        else
        {
            // Without groupFrom the rows are left unchanged and each row counts as one item.
            primaryInfo[0] = vec.size();
            primaryInfo[1] = -1;
        }

        return primaryInfo;
    }

    /**
     * Performs sorting of the results of queries on fully persistable objects.
     * @param resultVec - Vector of resultant Persistent.
     * @param originalResultVec - Vector of the original snapshot result, or null.
     * @param offset - int Offset passed in from application
     * @param rangeSize - int used as the position of the row whose index equals the offset.
     * @param groupFromIndex - int giving the index of the attribute that needs to be UNIQUE in the result set.
     */
    private static void sortFullPersistable(ObjectVectorIfc resultVec, ObjectVectorIfc originalResultVec, int offset, int rangeSize, int groupFromIndex)
    {
        int numItems = resultVec.size();
        Vector vec = resultVec.getVector();
        if (vec == null || vec.size() <= 0)
        {
            return;
        }
        int itemCount = ((Object[]) vec.elementAt(0)).length;
        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("sortFullPersistable(): resultCount=" + numItems + " vectorSize=" + vec.size() + " itemCount=" + itemCount);
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("sortFullPersistable(): vector=" + vec);
            }
        }

        Object[] element = new Object[itemCount];
        // Each row is placed into slot locationA - 1; rows without a slot are dropped and slots
        // nobody fills are written back as null, so the vector keeps numItems entries.
        Object[] sorted_element = new Object[numItems];

        Vector originalVec = null;
        Object[] rowValues = null;
        Persistable pOid = null;
        HashMap originalOidMap = null;
        HashMap nullNumMap = null;

        int rowLength = itemCount - 1;
        int rowLengthA = 0;
        int numberOfAttr = -1;
        boolean usePathGroup = false;
        boolean isExistNullValue = false;

        long oid = 0L;
        int locationA;
        // With the snapshot given, result rows keep their full length because they carry no
        // position column; their order comes from the snapshot position matched by each row's
        // oids, or with groupFrom by the row's own position.
        if (originalResultVec != null)
        {
            rowLength = itemCount;
            originalVec = originalResultVec.getVector();
            rowLengthA = ((Object[]) originalVec.get(0)).length;
            // Snapshot rows hold pairs of entries with the oid of attribute l at index l * 2, so a
            // row of 4 entries holds 2 oids.
            numberOfAttr = rowLengthA / 2;

            if (groupFromIndex >= 0)
            {
                usePathGroup = true;
            }
            int oidSize = originalVec.size();
            if (LOGGER.isInfoEnabled())
            {
                LOGGER.info("sortFullPersistable(): useGroupFrom=" + usePathGroup + " oidVectorSize=" + oidSize + " oidCount=" + numberOfAttr);
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("sortFullPersistable(): oidVector=" + originalVec);
                }
            }

            originalOidMap = new HashMap(oidSize);
            nullNumMap = new HashMap(oidSize);
            for (int i = 0; i < oidSize; i++)
            {
                StringBuffer classOid = null;
                rowValues = new Object[rowLengthA];
                rowValues = (Object[]) originalVec.get(i);

                if (!usePathGroup)
                {
                    // without groupby, can use multiple select
                    if (numberOfAttr == 1)
                    {
                        // A single oid is keyed as a Long parsed from its text, matching the Long
                        // built from the result's Persistable below.
                        Long key = new Long(rowValues[0].toString());
                        originalOidMap.put(key, new Integer(i));

                    }
                    else
                    {
                        // Several oids are joined with the separator, e.g. 12S34S; a null in
                        // position 1 is written as NULL1S.
                        classOid = new StringBuffer(2048);
                        for (int l = 0; l < numberOfAttr; l++)
                        {
                            if (rowValues[l * 2] == null)
                            {
                                classOid.append("NULL").append(l).append(SEPERATOR);
                                isExistNullValue = true;
                            }
                            else
                            {
                                classOid.append(rowValues[l * 2].toString()).append(SEPERATOR);
                            }
                        }

                        // If Null exist in oid list, cannot do normal sort.
                        String key = classOid.toString();
                        // Keys with nulls can repeat, so each occurrence gets a counter: two
                        // snapshot rows with key 12SNULL1S are stored as 12SNULL1SS0 and
                        // 12SNULL1SS1, and nullNumMap ends at 1 for that key.
                        if (isExistNullValue)
                        {
                            Integer numberIterator = (Integer) nullNumMap.get(key);
                            if (numberIterator == null)
                            {
                                classOid.append(SEPERATOR).append(0);
                                nullNumMap.put(key, new Integer(0));
                            }
                            else
                            {
                                Integer numHolder = new Integer(numberIterator.intValue() + 1);
                                classOid.append(SEPERATOR).append(numHolder);
                                nullNumMap.put(key, numHolder);
                            }
                        }

                        originalOidMap.put(classOid.toString(), new Integer(i));
                        isExistNullValue = false;
                    }
                }
                else
                {
                    // use groupFrom
                    Object hashItem = rowValues[rowValues.length - 1];
                    // With groupFrom the key is the original row index that computeGroupCount
                    // wrote into the last column, mapped to its snapshot position.
                    originalOidMap.put(hashItem, new Integer(i));
                }
            }

            pOid = null;
        }
        else
        {
            rowLength = itemCount - 1;
        }
        Integer number = null;
        for (int i = 0; i < numItems; i++)
        {
            Object[] clean = new Object[rowLength];
            rowValues = (Object[]) vec.get(i);

            locationA = -1;

            if (originalResultVec == null)
            {
                // From result vector just index has to be computed.
                Object elementEnd = ((Object[]) vec.get(i))[clean.length];
                // Position minus offset gives the 1-based slot, and 0 is sent to slot rangeSize,
                // as in the examples in postProcessResults.
                locationA = new Integer(elementEnd.toString()).intValue() - offset;
                if (locationA == 0)
                {
                    locationA = rangeSize;
                }
            }
            else
            {
                if (usePathGroup)
                {
                    // The i-th result row takes the snapshot position whose stored row index
                    // equals i. Example: last columns 0, 2, 1 give result rows 0, 1, 2 the slots
                    // 1, 3, 2.
                    locationA = ((Integer) originalOidMap.get(new Integer(i))).intValue() + 1;
                }
                else
                {
                    oid = 0L;
                    if (numberOfAttr == 1)
                    {
                        pOid = (Persistable) rowValues[0];
                        oid = pOid.getPersistInfo().getObjectIdentifier().getId();
                        number = (Integer) originalOidMap.get(new Long(oid));
                        // An oid missing from the snapshot is logged and leaves locationA at -1,
                        // so the row is dropped.
                        if (number == null)
                        {
                            // print warning if it happens for troubleshooting.
                            LOGGER.warn("sortFullPersistable() cannot find oid index: " + oid);
                        }
                        else
                        {
                            locationA = number.intValue() + 1;
                        }
                    }
                    else
                    {
                        StringBuffer classOidA = new StringBuffer(2048);

                        for (int k = 0; k < numberOfAttr; k++)
                        {
                            if (rowValues[k] == null)
                            {
                                classOidA.append("NULL").append(k).append(SEPERATOR);
                                isExistNullValue = true;
                            }
                            else
                            {
                                pOid = (Persistable) rowValues[k];
                                oid = pOid.getPersistInfo().getObjectIdentifier().getId();
                                pOid = null;
                                classOidA.append(new Long(oid).toString()).append(SEPERATOR);
                            }
                        }

                        // If Null exist in oid list, cannot do normal sort.
                        String k = classOidA.toString();
                        // The counter is read and then lowered, so matching result rows take the
                        // snapshot rows with that key from the last one back: with the counter at
                        // 1 the first match takes key 12SNULL1SS1 and the next 12SNULL1SS0.
                        if (isExistNullValue)
                        {
                            Integer numberIterator = (Integer) nullNumMap.get(k);
                            classOidA.append(SEPERATOR).append(numberIterator);
                            int value = numberIterator.intValue() - 1;
                            nullNumMap.put(k, new Integer(value));
                        }

                        locationA = ((Integer) originalOidMap.get(classOidA.toString())).intValue() + 1;
                        isExistNullValue = false;
                    }
                }
            }

            if (locationA >= 1)
            {
                System.arraycopy(rowValues, 0, clean, 0, rowLength);
                sorted_element[locationA - 1] = clean;
            }
        }

        // Writes the slotted rows back over the same positions.
        for (int i = 0; i < numItems; i++)
        {
            vec.setElementAt(sorted_element[i], i);
        }
    }

    /**
     * This method just wait for a while so that background thread can complete inserting records.
     */
    private static int waitForBackground(int fetchAttemptCount, WTConnection con) throws WTException
    {
        try
        {
            // The user connection is freed before sleeping
            // DBProperties.PAGING_FETCH_SLEEP_INTERVAL and requested again after, and the returned
            // count is the given one plus one; an interrupt is rethrown as a WTException.
            PersistentObjectManager.freeUserConnection();
            Thread.currentThread().sleep(DBProperties.PAGING_FETCH_SLEEP_INTERVAL);
            PersistentObjectManager.getUserConnection();
            fetchAttemptCount++;
            return fetchAttemptCount;
        }
        catch (InterruptedException w)
        {
            throw new WTException(w);
        }
    }

    /**
     * Wraps another processor and passes on each row without its last two entries, the group id
     * and row index columns that groupFrom paging adds. Example: a row of 6 entries reaches the
     * wrapped processor with 4.
     */
    private static class GroupFromResultProcessor extends ResultProcessorAdapter
    {
        private ResultProcessor resultProcessor;

        GroupFromResultProcessor(ResultProcessor resultProcessor)
        {
            this.resultProcessor = resultProcessor;
        }

        @Override
        public void addElement(Object o) throws WTException
        {
            Object[] origArray = (Object[]) o;

            Object[] newArray = new Object[origArray.length - 2];
            System.arraycopy(origArray, 0, newArray, 0, origArray.length - 2);
            resultProcessor.addElement(newArray);
        }
    }
}
