package wt.vc;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.occurrence.PathOccurrenceData;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.WTConnection;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.TableExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.views.ViewManageable;
import wt.vc.wip.Workable;

/**
 * This class contains the algorithm to find and optionally recreate any missing control branches.
 *
 */
public class MissingControlBranchCleanser extends VersionControlCleanser {
    private int missingCount;
    private int fixedCount;
    private boolean cleanserFailed = false;
    
    // store branch id's needed to be created
    private Set<Class<?>> branchIdsToCreate = null;
    private int numBranchIdsToCreate = 0;

    /**
     * Placeholder for the iterated class's base table name in the SQL templates. It is substituted
     * with replaceAll, which reads it as a regular expression, so it must stay free of regex
     * metacharacters.
     */
    private static final String TABLE_NAME = "#TN#";

    /**
     * Placeholder for the comma-separated id list inside each template's IN (...) clause. Each
     * template holds it once, so replaceFirst is enough.
     */
    private static final String ID_VALUES = "#IVS#";

    /**
     * Gets the missing count of this cleanser.
     *
     * @return the missingCount
     */
    protected int getMissingCount() {
        return missingCount;
    }

    /**
     * Gets the fixed count of this cleanser.
     *
     * @return the fixedCount
     */
    protected int getFixedCount() {
        return fixedCount;
    }
    
    /**
     * Checks if the cleanser failed.
     *
     * @return true, if the cleanser failed.
     */
    protected boolean checkCleanserFailure() {
        return cleanserFailed;
    }

    /**
     * This is the entry point of this tool.
     *
     * @param args arguments for finding and optionally recreating any missing control branches.
     */
    public static void main(String... args) {
        try {
            MissingControlBranchCleanser mcbc = new MissingControlBranchCleanser();
            // Exit status is 1 when localMain returns true or anything is thrown, and 0 otherwise.
            if (mcbc.localMain(args)) {
                System.exit(1);
            }
        } catch (Throwable e) {
            System.out.println(e.getLocalizedMessage());
            System.exit(1);
        }
        System.exit(0);
    }


    /** {@inheritDoc} */
    @Override
    protected void printCleanserSpecificDescription() {
        printlnNoLog("\nUtility for finding and optionally recreating any missing control branches.");
        printlnNoLog("This tool runs on the methodserver.\n");
        printlnNoLog("It is recommended that this tool be run with the -verbose flag first.  Any");
        printlnNoLog("objects listed in the output should then be investigated to make sure they");
        printlnNoLog("are the correct objects you intend to fix and then run the tool again");
        printlnNoLog("with the -update flag to perform the updates.\n");
    }

    /** {@inheritDoc} */
    @Override
    protected boolean getOrgValid() {
        // No organization context is needed; this only touches version-control tables.
        return false;    // this bash doesn't need org context
    }


    /**
     * Sets the missing and fixed count status if applicable. Note: even though branchids are terrible and
     * illegal in this case they are considered "fixed" by creating another control branch for this object
     * if the update flag is set.
     */
    @Override
    protected void cleanse() {
        try {
            // The counters are reset so that a repeated cleanse() reports only its own run.
            missingCount = 0;
            fixedCount = 0;
            cleanserFailed = false;
            Map<Class<?>, Set<Long>> map = findMissingControlBranches();
            
            
            // tally up the counts
            for (Set<Long> s : map.values()) {
                missingCount += s.size();
            }
            
            // account for corrupted branch ids in count
            missingCount += numBranchIdsToCreate;
            println(missingCount + " control branch(es) are missing.");
            
            if (missingCount > 0 && getUpdate()) {
                // handle corrupted branch id's if present
                if (numBranchIdsToCreate > 0) {
                    // This must run before the recreate step. It gives PathOccurrenceData rows new
                    // branch ids and adds those ids to the map, so their control branches are
                    // recreated in the same run.
                    createBranchIds(map);
                }

                // Passing true lets classes that failed be retried in later passes, as long as
                // each pass makes progress.
                fixedCount = recreateMissingControlBranches(map, true);
                println(fixedCount + " missing control branch(es) recreated.");
            }
        } catch (Throwable e) {
            cleanserFailed = true;
            println(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Finds the missing control branches
     * @return map of class to branch objects with missing branches
     * @throws Exception
     */
    private Map<Class<?>, Set<Long>> findMissingControlBranches() throws Exception {
        Map<Class<?>, Set<Long>> classToBranchIds = new HashMap<Class<?>, Set<Long>>();

        QueryResult qr = queryMissingControlBranches();
        while (qr.hasMoreElements()) {
            Object[] oa = (Object[]) qr.nextElement();
            // The stored class name must load on this server. A ClassNotFoundException aborts the
            // whole run through cleanse's catch.
            Class<?> iteratedClass = Class.forName((String) oa[0]);
            BigDecimal branchId = (BigDecimal) oa[1];

            // drop objects from list with bad branch ids before fixing missing control branches
            if (branchId == null || branchId.longValue() <= 0) {

                // handle corrupted data (only PathOccurrenceData can reasonably
                // have bad branch id's) 
                if (PathOccurrenceData.class.isAssignableFrom(iteratedClass)) {
                    if (branchIdsToCreate == null) {
                        branchIdsToCreate = new HashSet<Class<?>>();
                    }

                    branchIdsToCreate.add(iteratedClass);
                    ++numBranchIdsToCreate;
                    println(iteratedClass + " has bad branchid: " + (branchId != null ? branchId.longValue() :  "null"));
                } else {
                    println("There is a null branch in class " + iteratedClass + ".  This object will be skipped.");
                }

                continue;
            }
            Long bid = Long.valueOf(branchId.longValue());
            Set<Long> branchIdSet = classToBranchIds.get(iteratedClass);
            if (branchIdSet == null) {
                branchIdSet = new HashSet<Long>();
                classToBranchIds.put(iteratedClass, branchIdSet);
            }
            branchIdSet.add(bid);
            if (getVerbose()) {
                println(iteratedClass + " has a reference to missing control branch id " + bid);
            }
        }
        return classToBranchIds;
    }

    /**
     * Gets the query result of missing control branches
     * @return query result of missing control branches
     * @throws QueryException
     * @throws WTPropertyVetoException
     * @throws WTException
     */
    private QueryResult queryMissingControlBranches() throws QueryException, WTPropertyVetoException, WTException {
        QuerySpec top = new QuerySpec();
        int x = top.appendClassList(Iterated.class, false);

        top.appendSelect(new ClassAttribute(Iterated.class, "thePersistInfo.theObjectIdentifier.classname"), new int[] { x }, false);
        top.appendSelect(new ClassAttribute(Iterated.class, "iterationInfo.branchId"), new int[] { x }, false);
        top.setAdvancedQueryEnabled(true);
        QuerySpec sub = new QuerySpec();
        // The "B" alias prefix keeps the subquery's table alias apart from the outer query's. This
        // matters because the correlated condition below refers to both.
        sub.getFromClause().setAliasPrefix("B");
        int y = sub.appendClassList(ControlBranch.class, false);
        sub.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { y }, true);
        String[] iterateAliases = new String[] { top.getFromClause().getAliasAt(x), sub.getFromClause().getAliasAt(y) };
        TableExpression[] expressions = new TableExpression[] { top.getFromClause().getTableExpressionAt(x), sub.getFromClause().getTableExpressionAt(y) };
        // This correlates the subquery to the outer row: it finds a control branch whose id equals
        // the iteration's branchId. Combined with NOT EXISTS, only iterations whose branch row is
        // absent are returned.
        sub.appendWhere(new SearchCondition(top.getClassAt(x), "iterationInfo.branchId", ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), expressions, iterateAliases);
        ExistsExpression existsExpr = new ExistsExpression(sub);
        NegatedExpression neg = new NegatedExpression(existsExpr);

        top.appendWhere(neg, null);

        return PersistenceServerHelper.manager.query(top);
    }

    /**
     * Recreates the missing control branches
     * @param classToBranchIds 
     * @param multipleClasses true to retry the failed classes in further passes
     * @return the count of fixed control branches
     * @throws Exception
     */
    private int recreateMissingControlBranches(Map<Class<?>, Set<Long>> classToBranchIds, boolean multipleClasses) throws Exception {
        Connection connection = getConnection();
        int fixCount = 0;
        boolean moreClassesToProcess = true;

        // we may have several classes to process, loop through each
        while (classToBranchIds.size() > 0 && moreClassesToProcess == true) {
            moreClassesToProcess = false;

            Map<Class<?>, Set<Long>> newClassToBranchIds = new HashMap<Class<?>, Set<Long>>();
            // process the classes and the branch ids referenced by those classes
            for (Map.Entry<Class<?>, Set<Long>> entry : classToBranchIds.entrySet()) {
                Class<?> iteratedClass = entry.getKey();
                Set<Long> branchIds = entry.getValue();
                Collection<String> undoStrings = new ArrayList<String>();
                try {
                    if (getVerbose()) {
                        println("\nRecreating control branches for table  " + iteratedClass + "\n");
                    }
                    undoStrings.add("-- " + iteratedClass + " --");

                    // build a string of branch ids
                    String branchIdSet = branchIds.toString().substring(1, branchIds.toString().length() - 1);

                    String tableName = DatabaseInfoUtilities.getBaseTableName(iteratedClass);
                    // build an insert statement to recreate the missing control branch objects using template
                    String insertControlBranch = INSERT_CONTROLBRANCHES_TEMPLATE.replaceAll(TABLE_NAME, tableName).replaceFirst(ID_VALUES, branchIdSet);
                    // most subclasses of iterated need to be checked to make sure that they define the attribute
                    // the code is looking for. If they don't then they should be set to NULL
                    boolean nullItAttributes = true;
                    // Each mixin check below swaps a column reference for a literal when the
                    // class's table does not define that column. The literal is NULL, or 0 for the
                    // view id and session owner. nullItAttributes stays true only if the class has
                    // none of these mixins.
                    if (!AdHocStringVersioned.class.isAssignableFrom(iteratedClass)) {
                        insertControlBranch = insertControlBranch.replaceFirst("it." + AD_HOC_STRING_VERSIONED_ID, "NULL");
                    } else {
                        nullItAttributes = false;
                    }

                    if (!OneOffVersioned.class.isAssignableFrom(iteratedClass)) {
                        insertControlBranch = insertControlBranch.replaceFirst("it." + ONEOFFVERSIONED_VERSION_ID, "NULL");
                    } else {
                        nullItAttributes = false;
                    }

                    if (!Workable.class.isAssignableFrom(iteratedClass)) {
                        insertControlBranch = insertControlBranch.replaceFirst("it." + WORKABLE_WIP_STATE, "NULL");
                    } else {
                        nullItAttributes = false;
                    }

                    if (!ViewManageable.class.isAssignableFrom(iteratedClass)) {
                        insertControlBranch = insertControlBranch.replaceFirst("it." + VIEWMANAGEABLE_VIEW_ID, "0");
                        insertControlBranch = insertControlBranch.replaceFirst("it." + VIEWMANAGEABLE_VARIATION1, "NULL");
                        insertControlBranch = insertControlBranch.replaceFirst("it." + VIEWMANAGEABLE_VARIATION2, "NULL");
                    } else {
                        nullItAttributes = false;
                    }

                    if (!SessionEditedIteration.class.isAssignableFrom(iteratedClass)) {
                        insertControlBranch = insertControlBranch.replaceFirst("it." + SESSIONEDITEDITERATION_SESSION_OWNER, "0");
                    } else {
                        nullItAttributes = false;
                    }

                    // For a non-Versioned class with no mixin at all, the branch's version id is
                    // filled from the iteration's object id. Otherwise it is NULL. Once the first
                    // replaceFirst has run, the pattern is gone, so the second call does nothing.
                    if (!Versioned.class.isAssignableFrom(iteratedClass)) {
                        if (nullItAttributes) {
                            insertControlBranch = insertControlBranch.replaceFirst("it." + VERSIONED_VERSION_ID, "it." + PERSISTABLE_OBJECT_ID);
                        }
                        insertControlBranch = insertControlBranch.replaceFirst("it." + VERSIONED_VERSION_ID, "NULL");
                    }

                    // build an update statement to update any predecessors that have bad predecessor class/ids using template
                    String updateBranchPointClass = UPDATE_CONTROLBRANCH_PREDECESSOR_TEMPLATE.replaceAll(TABLE_NAME, tableName).replaceFirst(ID_VALUES, branchIdSet);
                    // build a delete statement to remove the recreated control branch objects using template
                    String deleteOrphans = DELETE_CONTROLBRANCHES_TEMPLATE.replaceFirst(ID_VALUES, branchIdSet);
                    PreparedStatement statement1 = connection.prepareStatement(insertControlBranch);
                    PreparedStatement statement2 = connection.prepareStatement(updateBranchPointClass);
                    if (getVerbose()) {
                        println(insertControlBranch);
                        println(updateBranchPointClass);
                    }
                    // The insert must run before the predecessor update, because the update only
                    // touches control branches whose ids are in this class's id list, and those
                    // rows exist only after the insert.
                    statement1.executeUpdate();
                    statement1.close();
                    statement2.executeUpdate();
                    statement2.close();
                    undoStrings.add(deleteOrphans);
                    // Each class is committed on its own, so a failure rolls back only that
                    // class's work. Undo lines are written only after the commit, which keeps the
                    // undo script matched to what is actually in the database.
                    connection.commit();
                    undoStrings.add("COMMIT");

                    // a class succeeded in this pass, so the failed classes are worth another pass
                    moreClassesToProcess = true;
                    fixCount += branchIds.size();
                    if (getVerbose()) {
                        println("The script has recreated " + branchIds.size() + " control branch(es) referenced by class " + iteratedClass);
                    }
                    if (getUndoWriter() != null) {
                        for (String s : undoStrings) {
                            getUndoWriter().println(s);
                        }
                    }

                } catch (Exception e) {
                    // keep the failed class so it can be retried in the next pass
                    newClassToBranchIds.put(iteratedClass, branchIds);
                    if (getVerbose()) {
                        if (e.getLocalizedMessage() != null) {
                            println(e.getLocalizedMessage());
                        } else {
                            println(e.toString());
                        }
                        println("        from " + CLASS_NAME + ".recreateMissingControlBranches()");
                    }
                    try {
                        // A rollback failure is ignored. The class is already queued for retry,
                        // and its error has been reported when verbose.
                        connection.rollback();
                    } catch (Throwable t) {
                    }
                }
            }

            // only try to process the missed classes if told to do so
            if (multipleClasses == true) {
                // new list populated
                classToBranchIds = newClassToBranchIds;
            } else {
                // or break out of loop
                break;
            }
        }
        return fixCount;
    }
    
    /**
     * Create branch ids for iterated objects with corrupted or missing branch ids.
     *
     * @param map of classes pointing to map of missing branch ids.
     * @throws WTException the exception that contains throwables from creation process.
     */
    private void createBranchIds(Map<Class<?>, Set<Long>> map) throws WTException {
        long[] corruptedIds = null;
        Map<Class<?>, Set<Long>> corruptedBranches = null;
        
        try {
            corruptedBranches = new HashMap<Class<?>, Set<Long>>();
            queryForCorruptedIds(corruptedBranches);
            // The corrupted object ids must be captured before setBranchIds runs. Afterwards the
            // rows no longer have null, 0 or -1 branch ids, so they could only be found by object
            // id.
            corruptedIds = convertToPrimitiveLongArray(corruptedBranches);
        } catch (Exception e) {
            throw new WTException(e);
        }
        
        try {
            setBranchIds(corruptedBranches);
        } catch (Exception e) {
            throw new WTException(e);
        }

        try {
            // The rows are re-read by object id to learn the branch ids just assigned. Those ids
            // are then merged into the map as missing control branches.
            queryForNewBranchIds(map, corruptedIds);
        } catch (Exception e) {
            throw new WTException(e);
        }
    }

    // method for extracting branch ids from a Map of Classes onto Sets of Longs into
    // an array of primitives longs
    private long[] convertToPrimitiveLongArray(Map<Class<?>, Set<Long>> branchIdsToCreate) {
        List<Long> l = new ArrayList<Long>();
        
        // get id's from all classes into one single list of long above
        for (Class<?> c : branchIdsToCreate.keySet()) {
            l.addAll(branchIdsToCreate.get(c));
        }

        // convert the array to actual longs
        Long[] rawArray = l.toArray(new Long[l.size()]);
        long[] primitiveArray = new long[rawArray.length];
        for (int i = 0; i < rawArray.length; ++i) {
            primitiveArray[i] = rawArray[i].longValue();
        }

        return primitiveArray;
    }
    
    /**
     * Query for corrupted ids.
     * 
     * @param fixIds the fix ids.
     * @throws QueryException if an error occurs creating query.
     * @throws WTException if an error occurs creating query.
     */
    private void queryForCorruptedIds(Map<Class<?>, Set<Long>> fixIds) throws QueryException, WTException {
        try {
            QuerySpec spec;
            CompoundQuerySpec finalSpec = new CompoundQuerySpec();
            finalSpec.setSetOperator(SetOperator.UNION);
            
            // iterate through classes with incorrect or missing branchids
            for (Class<?> c : branchIdsToCreate) {
                spec = new QuerySpec();
                spec.setAdvancedQueryEnabled(true);
                // Non-descendant queries restrict each part to exactly the class's own table,
                // which is the table setBranchIds updates.
                spec.setDescendantQuery(false);
                spec.setDistinct(true);
                int a = spec.appendClassList(c, false);
                spec.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.classname"),
                        new int[] {a}, false);
                spec.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id"),
                        new int[] {a}, false);
                // This matches a null branch id, or 0, or -1. Other negative values are not
                // matched here.
                spec.appendWhere(new SearchCondition(c, "iterationInfo.branchId", true), new int[] {a});
                
                spec.appendOr();
                spec.appendWhere(new SearchCondition(c, "iterationInfo.branchId", "=", 0L), new int[] {0});
                spec.appendOr();
                spec.appendWhere(new SearchCondition(c, "iterationInfo.branchId", "=", -1L), new int[] {0});
                
                finalSpec.addComponent(spec);
            }
            
            QueryResult qr = PersistenceServerHelper.manager.query(finalSpec);
            while (qr.hasMoreElements()) {
                Object[] result = (Object[]) qr.nextElement();
                Class<?> resultClass = Class.forName((String) result[0]);

                Long id = ((BigDecimal) result[1]).longValue();
                Set<Long> ids = fixIds.get(resultClass);

                if (ids == null) {
                    ids = new HashSet<Long>();
                    fixIds.put(resultClass, ids);
                }

                ids.add(id);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
    }
    
    /**
     * Query for new branchids for iterations specified by a set of
     * identifiers and classes.
     * 
     * @param branchIdsToCreate the branch ids to create.
     * @param idArray the long array of ids to query for.
     * @throws QueryException if an error occurs creating query.
     * @throws WTException if an error occurs creating query.
     */
    private void queryForNewBranchIds(Map<Class<?>, Set<Long>> branchIdsToCreate, 
            long[] idArray) throws QueryException, WTException {
        try {
            QuerySpec spec;
            CompoundQuerySpec finalSpec = new CompoundQuerySpec();
            finalSpec.setSetOperator(SetOperator.UNION);
            
            // iterate through classes with incorrect or missing branchids
            for (Class<?> c : this.branchIdsToCreate) {
                spec = new QuerySpec();
                spec.setAdvancedQueryEnabled(true);
                spec.setDescendantQuery(false);
                spec.setDistinct(true);
                int a = spec.appendClassList(c, false);
                spec.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.classname"),
                        new int[] {a}, false);
                spec.appendSelect(new ClassAttribute(c, "iterationInfo.branchId"), new int[] {a}, false);
                // If no corrupted rows were found, idArray is empty. This query then has no ids to
                // match against.
                spec.appendWhere(new SearchCondition(c, "thePersistInfo.theObjectIdentifier.id", idArray),
                        new int[] {a});
                finalSpec.addComponent(spec);
            }

            QueryResult qr = PersistenceServerHelper.manager.query(finalSpec);

            while (qr.hasMoreElements()) {
                Object[] result;
                try {
                    result = (Object[]) qr.nextElement();
                    Class<?> mycls = Class.forName((String) result[0]);
                    BigDecimal mybranchId2 = (BigDecimal) result[1];

                    // if we have null branch id do nothing at this stage
                    if (mybranchId2 == null) {
                        continue;
                    }

                    Long bid = mybranchId2.longValue();
                    Set<Long> branchIdSet = branchIdsToCreate.get(mycls);

                    if (branchIdSet == null) {
                        branchIdSet = new HashSet<Long>();
                        branchIdsToCreate.put(mycls, branchIdSet);
                    }

                    branchIdSet.add(bid);

                    if (getVerbose()) {
                        println(mycls + " has a reference to missing control branch id " + bid);
                    }
                } catch (ClassNotFoundException e) {
                    throw new WTException(e);
                }
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /**
     * Gets the connection
     * @return WTConnection's connection
     * @throws Exception if there is an internal error for non-WTExceptions
     */
    protected Connection getConnection() throws Exception {
        // This is the raw JDBC connection behind the method context's WTConnection. The commits
        // and rollbacks here act on it directly.
        return ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
    }
    
    /**
     * Set a new attribute for objects with branch id's that are 
     * null, 0, or negative.
     * 
     * @param ids the ids to update.
     * @throws Exception if an error occurs updating tables in database.
     */
    private void setBranchIds(Map<Class<?>, Set<Long>> ids) throws Exception {
        Connection connection = getConnection();
        
        // On Oracle each row draws its own id_sequence.NEXTVAL, so one UPDATE per table gives
        // every matched row a distinct branch id.
        if(isOracle()) {
            try {
                for(Class<?> c : branchIdsToCreate) {
                    String rawTableName = DatabaseInfoUtilities.getBaseTableName(c);
                    PreparedStatement statement = connection.prepareStatement("UPDATE " + rawTableName + " SET " + 
                                                                            ITERATED_BRANCH_ID + " = id_sequence.NEXTVAL " + 
                                                                            " WHERE " + ITERATED_BRANCH_ID + " IS NULL" +
                                                                            " OR " + ITERATED_BRANCH_ID + " = 0" +
                                                                            " OR " + ITERATED_BRANCH_ID + " = -1");
                    statement.executeUpdate();
                    statement.close();
                }

                connection.commit();
            } catch (Exception e) {
                try {
                    connection.rollback();
                } catch (Throwable t) {}

                throw new WTException(e);
            }
        } else {
            // Otherwise one sequence value is fetched and consecutive values are handed out from
            // it. For example, a start of 500 with three objects gives 500, 501 and 502, and the
            // identity is then reseeded at 503.
            CallableStatement cs = null;
            long startSequence;
            
            try {
                cs = connection.prepareCall("{ call wt_get_next_sequence_id_sequence(?)}");
                cs.registerOutParameter(1, java.sql.Types.BIGINT);
                cs.execute();
                startSequence = cs.getLong(1);

                boolean idsFound = false;

                for (Class<?> c : ids.keySet()) {
                    Set<Long> objectIds = ids.get(c);

                    if(objectIds == null) {
                        continue;
                    }

                    String rawTableName = DatabaseInfoUtilities.getBaseTableName(c);

                    for(Long objectId : objectIds) {
                        // One UPDATE per object, keyed by object id, so each object gets exactly
                        // one value from the block.
                        PreparedStatement statement = connection.prepareStatement(
                                "UPDATE " + rawTableName + " SET " + ITERATED_BRANCH_ID + " = " + startSequence +
                                " WHERE " + PERSISTABLE_OBJECT_ID + " = " + objectId);
                        statement.executeUpdate();
                        statement.close();
                        startSequence++;
                        idsFound = true;
                    }
                }

                // The updates are committed before the reseed. The reseed only runs if at least
                // one id was handed out, so an untouched sequence is never moved.
                connection.commit();

                if(idsFound) {
                    Statement reseedStatement = connection.createStatement();
                    // startSequence is now one past the last id handed out
                    reseedStatement.executeUpdate("DBCC CHECKIDENT('wt_sequence_id_sequence', RESEED," + startSequence + ")");
                    reseedStatement.close();
                }
            } catch (Exception e) {
                try {
                    connection.rollback();
                } catch (Throwable t) {}

                throw new WTException(e);
            }
        }
    }

    /**
     * Inserts a control branch for each missing branch id, built from the iteration that starts
     * the branch in the passed in iterated class table.
     */
    private static final String INSERT_CONTROLBRANCHES_TEMPLATE = 
            "INSERT INTO " + CONTROLBRANCH + " (" +
            CONTROLBRANCH_ADHOC_STRING_ID + ", " +
            CONTROLBRANCH_HAS_ARCHIVE_INFO + ", " +
            CONTROLBRANCH_BRANCH_POINT_CLASS + ", " +
            CONTROLBRANCH_BRANCH_POINT_ID + ", " +
            CONTROLBRANCH_MASTER_CLASS + ", " +
            CONTROLBRANCH_MASTER_ID + ", " +
            CONTROLBRANCH_MERGE_POINT_ID + ", " +
            CONTROLBRANCH_ONEOFF_VERSION_ID + ", " +
            PERSISTABLE_OBJECT_CLASS + ", " +
            PERSISTABLE_OBJECT_ID + ", " +
            CONTROLBRANCH_SESSION_OWNER + ", " +
            CONTROLBRANCH_VARIATION1 + ", " +
            CONTROLBRANCH_VARIATION2 + ", " +
            CONTROLBRANCH_VERSION_ID + ", " +
            CONTROLBRANCH_VIEW_ID + ", " +
            CONTROLBRANCH_WIP_STATE + ", " +
            PERSISTABLE_MARK_FOR_DELETE + ", " +
            PERSISTABLE_UPDATE_COUNT + ", " +
            PERSISTABLE_CREATE_STAMP + ", " +
            PERSISTABLE_MODIFY_STAMP + ", " +
            PERSISTABLE_UPDATE_STAMP + ")" +
            " SELECT " +
            "it." + AD_HOC_STRING_VERSIONED_ID + ", " +
            "0, " +
            "it." + ITERATED_PREDECESSOR_CLASS + ", " +
            "it." + ITERATED_PREDECESSOR_ID + ", " +
            "it." + ITERATED_MASTER_CLASS + ", " +
            "it." + ITERATED_MASTER_ID + ", " +
            "0, " +
            "it." + ONEOFFVERSIONED_VERSION_ID + ", " +
            "'" + ControlBranch.class.getName() + "' , " +
            "it." + ITERATED_BRANCH_ID + ", " +
            "it." + SESSIONEDITEDITERATION_SESSION_OWNER + ", " +
            "it." + VIEWMANAGEABLE_VARIATION1 + ", " +
            "it." + VIEWMANAGEABLE_VARIATION2 + ", " +
            "it." + VERSIONED_VERSION_ID + ", " +
            "it." + VIEWMANAGEABLE_VIEW_ID + ", " +
            "it." + WORKABLE_WIP_STATE + ", " +
            "0" + ", " +
            "1" + ", " +
            "it." + PERSISTABLE_CREATE_STAMP + ", " +
            "it." + PERSISTABLE_CREATE_STAMP + ", " +
            "it." + PERSISTABLE_CREATE_STAMP +
            " FROM " + TABLE_NAME +" it, " + TABLE_NAME + " pred " +  
            " WHERE it." + ITERATED_BRANCH_ID + " IN (" + ID_VALUES + ") " +
            "AND " +
            "((it." + ITERATED_PREDECESSOR_ID + " = 0 AND pred." + PERSISTABLE_OBJECT_ID + " = it." + PERSISTABLE_OBJECT_ID + ") " +
            "OR " +
            "(it." + ITERATED_PREDECESSOR_ID + " = pred." + PERSISTABLE_OBJECT_ID + " AND it." + ITERATED_BRANCH_ID + " != pred." + ITERATED_BRANCH_ID + "))";        
    
    
    /**
     * This template sets the predecessor of the recreated control branches to the branch of their branch point
     * iteration. For more info on the process, see INSERT_CONTROLBRANCHES_TEMPLATE.
     */
    private static final String UPDATE_CONTROLBRANCH_PREDECESSOR_TEMPLATE = 
            "UPDATE " + CONTROLBRANCH + " SET " +
            CONTROLBRANCH_PREDECESSOR_CLASS + " = '" + ControlBranch.class.getName() + "', " +
            CONTROLBRANCH_PREDECESSOR_ID + " = (" +
            "SELECT it." + ITERATED_BRANCH_ID +
            " FROM " + TABLE_NAME + " it" +
            " WHERE it." + PERSISTABLE_OBJECT_ID + " = " + CONTROLBRANCH_BRANCH_POINT_ID + ") " +
            "WHERE " + PERSISTABLE_OBJECT_ID + " IN (" + ID_VALUES + ") " +
            "AND " + CONTROLBRANCH_BRANCH_POINT_CLASS + " IS NOT NULL";

    /** This template deletes the given control branch objects; it is written to the undo script. */
    private static final String DELETE_CONTROLBRANCHES_TEMPLATE = 
            "DELETE FROM " + CONTROLBRANCH + " WHERE " + PERSISTABLE_OBJECT_ID + " IN (" + ID_VALUES + ")";

}
