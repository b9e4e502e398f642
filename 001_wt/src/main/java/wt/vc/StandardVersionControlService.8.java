package wt.vc;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import wt.dataservice.DataServiceFactory;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.LogicalOperator;
import wt.query.NegatedExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.TableExpression;
import wt.series.Series;
import wt.series.SeriesHelper;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;

public class StandardVersionControlService extends StandardManager implements VersionControlService, Serializable {

    /**
     * These keys are compared by identity, so nothing outside this class can set or clear the
     * modes they mark.
     */
    private static final Object OUT_OF_SEQUENCE_INSERTION = new Object();
    private static final Object INSERT_NODE_MULTI_MODE = new Object();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static final Object SVCS_DELETE_OF_MASTERS = new Object();

    /**
     * Shared index of the first class in a query's from list; it must not be modified.
     */
    private static final int[] ARRAY_OF_ZERO = new int[]{0};

    /**
     * Returns the latest iterations of all versions of the given master. If
     * <b>firstIterations</b> is true, each element of the result is a pair of
     * the latest iteration and the iteration its version was derived from
     * (or null).
     *
     * @param master the master.
     * @param firstIterations whether to pair each version with the iteration it was derived from.
     *
     * @return the versions of the master.
     *
     * @exception WTException if there is an internal error.
     * @exception PersistenceException from the underlying persistence service.
     **/
    public QueryResult allVersionsOf(Mastered master, boolean firstIterations) throws WTException, PersistenceException {
        QueryResult result = AllElementsQueryHelper.getAllLatestIterationsForMaster(master);
        // Without pairing, the query result is returned exactly as found.
        if (!firstIterations) return result;

        Vector processed = new Vector(result.size());

        int index = 0;

        // Keyed by each latest iteration; a version without an entry keeps null as its
        // derived-from element.
        WTValuedMap map = getFirstIterations(new WTArrayList(result));

        //Set containing all iterations that need to be inflated.
        WTSet fixUp = new WTHashSet(WTHashSet.getInitialCapacity(result.size()));

        //First pass.  Set the derived-from iteration of each version's first iteration where it differs from its predecessor;
        //otherwise leave it null.
        while (result.hasMoreElements()) {
            Object object = result.nextElement();

            Iterated succ = (Iterated) object;

            Object data[] = new Object[2];

            data[0] = succ;

            Iterated iteration = (Iterated) map.getPersistable(succ);

            if (iteration != null) {
                ObjectReference link = VersionControlHelper.getPredecessor(iteration);

                ObjectReference derivedFrom = VersionControlHelper.getDerivedFrom(iteration);

                // The derived-from iteration is reported only when it differs from the
                // predecessor; for an ordinary chain the two are equal and the pair keeps null.
                if (link != null && derivedFrom != null && !link.equals(derivedFrom)) {
                    //If it hasn't been inflated, inflate it later on.
                    if (!derivedFrom.isObjectInflated()) {
                        // Until the batch inflation below, data[1] holds the reference rather than
                        // the iteration.
                        fixUp.add(derivedFrom);
                        data[1] = derivedFrom;
                    } else    //If it is already inflated just assign.
                    {
                        data[1] = derivedFrom.getObject();
                    }
                }
            } else {
                data[1] = null;
            }

            processed.add(index++, data);
        }

        if (fixUp.size() > 0) {
            //Inflate all those missing iterations.
            Iterator setIterator = fixUp.persistableIterator();

            while (setIterator.hasNext()) {
                //Replace the matching references with the iteration.
                Iterated table = (Iterated) setIterator.next();
                for (int i = 0; i < processed.size(); i++) {
                    Object[] data = (Object[]) processed.get(i);
                    if (data[1] != null) {
                        // References compare by object identifier, so a reference built from the
                        // inflated iteration matches the stored one in each row that still holds a
                        // reference.
                        ObjectReference objRef = ObjectReference.newObjectReference(table);
                        if (objRef.equals(data[1])) {
                            data[1] = table;
                        }
                    }

                }
            }
        }

        // The returned elements are Object[2] pairs, not Iterated, unlike the plain result
        // returned when firstIterations is false.
        result = new QueryResult(new ObjectVector(processed));

        // Reset so the caller reads the pairs from the first one.
        result.reset();

        return result;
    }

    /**
     * Returns the iteration that <b>object</b> directly derived from, that
     * is, the iteration from which object was copied.
     *
     * @param object the new iteration.
     *
     * @return the iteration that <b>object</b> was derived from, or null if there is no such object.
     *
     * @exception VersionControlException if there is an internal error.
     **/
    public Iterated derivedFrom(Iterated object)
            throws VersionControlException, WTException {
        // derivedFroms calls the same overload with false in place of true.
        ObjectReference ref = derivedFrom(object, true);
        return (ref == null) ? null : (Iterated) ref.getObject();
    }


    /**
     * Returns the iteration that each item in collection was directly derived from, that
     * is, the iteration from which the item was copied.
     *
     * @param objects the new iterations.
     *
     * @return the iterations that the items were derived from (key: new iteration, value: reference to the derived-from iteration)
     *
     * @exception VersionControlException if there is an internal error.
     **/
    public WTValuedMap derivedFroms(WTCollection objects)
            throws VersionControlException, WTException {
        Iterated object = null;
        ObjectReference ref = null;
        WTValuedMap resultsMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(objects.size()));
        for (Iterator it = objects.persistableIterator(); it.hasNext(); ) {
            object = (Iterated) it.next();
            ref = derivedFrom(object, false);
            // Objects without a derived-from iteration get no entry, so looking them up in the map
            // gives null.
            if (ref == null) {
                continue;
            }
            resultsMap.put(object, ref);
        }
        return resultsMap;
    }

    /**
     * Return the first iteration in the version control history, a.k.a.
     * the iteration without a predecessor.
     *
     * @param master the master.
     *
     * @return the first iteration.
     *
     * @exception WTException if there is an internal error.
     **/
    public Iterated getFirstIterationOf(Mastered master)
            throws WTException {
        // The iteration class is found through the master's "iteration" role, so the query targets
        // the right subclass of Iterated.
        Class iden = master.getClassInfo().getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
        QuerySpec qs = new QuerySpec(iden);
        int index[] = new int[]{0};
        qs.appendWhere(VersionControlHelper.getSearchCondition(iden, master), index);
        qs.appendAnd();
        // The first iteration is the one whose predecessor id is 0.
        qs.appendWhere(new SearchCondition(iden, "iterationInfo.predecessor.key.id", "=", Long.valueOf(0L)), index);
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        // No iteration found gives null, not an exception.
        if (qr.size() == 0) {
            return null;
        }
        // If several rows match, only the first one is returned.
        return (Iterated) qr.nextElement();
    }


    /**
     * StandardVersionControlService.allIterationsOf()
     * return all iterations of the given masters
     *
     * @param masters
     * @param ascending
     * @return QueryResult
     */
    public QueryResult allIterationsOf(WTCollection masters, boolean ascending) throws wt.util.WTException, wt.pom.PersistenceException {
        // masters must be Mastered
        if (masters.size() != masters.subCollection(Mastered.class).size()) {
            // Thrown as a runtime exception before any query runs, as soon as one element is not
            // Mastered.
            throw new wt.util.WTRuntimeException("Collection contains non-Mastered objects.  Only wt.vc.Mastered objects supported.");
        }


        return AllElementsQueryHelper.getAllIterationsForMasters(masters, ascending);
    }


    protected WTKeyedMap getReviseLabelMap(WTValuedMap reviseIteratedMap, int increment) throws WTException {
        WTKeyedMap newMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(reviseIteratedMap.size()));

        for (Iterator itr = reviseIteratedMap.entrySet().iterator(); itr.hasNext(); ) {
            WTValuedMap.WTValuedEntry vme = (WTValuedMap.WTValuedEntry) itr.next();
            Versioned v = (Versioned) vme.getKeyAsPersistable();
            Versioned iteration = (Versioned) vme.getValueAsPersistable();
            Series series = VersionControlHelper.getVersionIdentifier(iteration).getSeries();
            // Each key is paired with the increment list computed from the series of its
            // iteration's version identifier.
            Object newLabels = SeriesHelper.service.getIncrementList(series, increment, false, null);
            newMap.put(v, newLabels);
        }
        return newMap;
    }

    /**
     * Stores <b>predule</b> between <b>predecessor</b> and <b>successor</b>,
     * updates the successor to follow the inserted iteration and dispatches
     * the insert events.
     **/
    private Iterated insertIteration(Iterated predecessor,
                                     Iterated predule,
                                     Iterated successor)
            throws VersionControlException, WTException {
        Transaction trans = new Transaction();
        Iterated inserted = null;

        try {
            // The flag is set before the transaction starts so that everything dispatched during
            // the insert sees it, and the finally block clears it on success and failure alike.
            setOutOfSequenceInsertionMode(true);
            trans.start();


            dispatchVetoableEvent("PRE_INSERT_ITERATION", predule);

            // The inserted iteration sits before the successor in the chain, so it can never be
            // the latest one.
            predule.getIterationInfo().setLatest(false);

            // With no predecessor, the inserted iteration takes over the successor's old
            // predecessor, so the chain stays unbroken.
            predule.getIterationInfo().setPredecessor(predecessor == null ? successor.getIterationInfo().getPredecessor() :
                    ObjectReference.newObjectReference(predecessor));

            // Derived-from is set to the same reference as the predecessor, keeping the two in
            // step as they are for the successor below.
            VersionControlHelper.setDerivedFrom(predule, (predecessor == null
                    ? successor.getIterationInfo().getPredecessor()
                    : ObjectReference.newObjectReference(predecessor)));


            // Access enforcement is off only while the folder is assigned and is restored to its
            // previous setting even if that fails.
            boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                if ((predule instanceof FolderEntry) && (successor instanceof FolderEntry)) {
                    FolderHelper.assignLocation((FolderEntry) predule, FolderHelper.getFolder((FolderEntry) successor));
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(flag);
            }


            //store the predule object.
            inserted = (Iterated) PersistenceServerHelper.manager.store(predule, PersistenceHelper.getCreateStamp(predecessor), null);


            //Make the successor follow the inserted iteration.
            successor.getIterationInfo().setPredecessor(ObjectReference.newObjectReference(inserted));

            //set the derived from info to keep it in sync with the predecessor info.
            VersionControlHelper.setDerivedFrom(successor, ObjectReference.newObjectReference(inserted));

            //store the successor object.
            PersistenceServerHelper.manager.update(successor, false);


            // dispatch postInsert event
            dispatchVetoableEvent("POST_INSERT_ITERATION", inserted);

            trans.commit();
            // Clearing the reference marks the commit, so the finally block rolls back only when
            // an exception left the transaction open.
            trans = null;

            if (predecessor != null) {
                predecessor.getIterationInfo().getPredecessor().deflate();
            }
        } catch (WTPropertyVetoException veto) {
            throw new VersionControlException(veto);
        } finally {
            if (trans != null) {
                trans.rollback();
            }

            setOutOfSequenceInsertionMode(false);
        }

        return inserted;
    } // insertIteration


    /**
     * Only the presence of the key in the current method context matters, not the value stored
     * under it.
     */
    protected static boolean isOutOfSequenceInsertionMode() {
        return MethodContext.getContext().get(OUT_OF_SEQUENCE_INSERTION) != null;
    }

    protected static boolean isInsertNodeMultiMode() {
        return MethodContext.getContext().get(INSERT_NODE_MULTI_MODE) != null;
    }


    private static void setOutOfSequenceInsertionMode(boolean onOff) {
        final MethodContext c = MethodContext.getContext();

        if (onOff) {
            c.put(OUT_OF_SEQUENCE_INSERTION, new Object());
        } else {
            c.remove(OUT_OF_SEQUENCE_INSERTION);
        }
    }

    /**
     * A caller that switches this mode on must switch it off again, since it stays in the method
     * context until removed.
     */
    static void setInsertNodeMultiMode(boolean onOff) {
        final MethodContext c = MethodContext.getContext();

        if (onOff) {
            c.put(INSERT_NODE_MULTI_MODE, new Object());
        } else {
            c.remove(INSERT_NODE_MULTI_MODE);
        }
    }

    //Assigns a oneOffVersion value to all elements of a collection whose one-off identifier has yet to be persisted.
    protected void assignOneOffSeries(WTCollection col) throws WTException {
        Map<Long, OneOffVersioned> toOneoff = new HashMap<Long, OneOffVersioned>();
        WTList olds = new WTArrayList(col.size());
        WTList predecessors = new WTArrayList(col.size(), 2);
        for (final OneOffVersioned neww : (Collection<OneOffVersioned>) (Collection) col.persistableCollection()) {
            if (neww.getOneOffVersionIdentifier() != null && !neww.getOneOffVersionIdentifier().isPersisted()) {
                ObjectReference key = neww.getMasterReference();
                // Keyed by master id; a second pending one-off for the same master makes put
                // return the first one and aborts the whole call.
                if (toOneoff.put(((ObjectIdentifier) key.getKey()).getId(), neww) != null) {
                    throw new RuntimeException("I don't support one-offing multiple versions of the same master at a time.  File an SPR.");
                }
                olds.add(key);
                predecessors.add(neww.getIterationInfo().getPredecessor().getObject());
            }
        }

        // Returning here skips the lock and the query when no element has an unpersisted one-off
        // identifier.
        if (toOneoff.isEmpty()) {
            return;
        }

        NativeSQLSupport nativeSQLSupport = (NativeSQLSupport) DataServiceFactory.getDefault().get(NativeSQLSupport.class);

        try {
            // The masters are locked before the current maximum is read, so the read and the
            // assignment below happen while the lock is held for the rest of the transaction.
            nativeSQLSupport.lock(olds);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new WTException(e);
        }

        Map<Long, String> m = new HashMap<Long, String>();

        QuerySpec spec = new QuerySpec();
        spec.setAdvancedQueryEnabled(true);
        // Two aliases of ControlBranch: cbRight is restricted to the predecessors' branches, and
        // cbLeft collects every branch of the same master, version, view and ad hoc identifier,
        // whose largest one-off id is wanted.
        int cbLeft = spec.appendClassList(ControlBranch.class, false);
        int cbRight = spec.appendClassList(ControlBranch.class, false);

        spec.appendSelectAttribute("masterReference.key.id", cbLeft, false);
        // The version ids are left-padded to 60 characters before MAX so that longer ids sort
        // above shorter ones. For example, as plain strings "9" beats "10", but padded "        9"
        // sorts below "       10". The padding is removed again by the trim when the row is read.
        spec.appendSelect(
                SQLFunction.newSQLFunction("MAX",
                        SQLFunction.newSQLFunction("LPAD",
                                new ColumnExpression[]{new ClassAttribute(ControlBranch.class, "oneOffVersionId"),
                                        new ConstantExpression(Integer.valueOf(60))})), new int[]{cbLeft}, false);

        spec.appendWhere(new SearchCondition(ControlBranch.class, "masterReference.key.id",
                ControlBranch.class, "masterReference.key.id"), new int[]{cbLeft, cbRight});
        spec.appendAnd();

        spec.appendWhere(new SearchCondition(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id",
                predecessors.toIdArray()), new int[]{cbRight});
        spec.appendAnd();

        spec.appendWhere(new SearchCondition(ControlBranch.class, "versionId",
                ControlBranch.class, "versionId"), new int[]{cbLeft, cbRight});
        spec.appendAnd();

        spec.appendWhere(new SearchCondition(ControlBranch.class, "viewId",
                ControlBranch.class, "viewId"), new int[]{cbLeft, cbRight});
        spec.appendAnd();

        // COALESCE turns a null ad hoc identifier into a single space on both sides, so two
        // branches that both lack one still compare equal. A plain SQL equality on two nulls is
        // never true.
        SQLFunction leftPredIsNull = SQLFunction.newSQLFunction("COALESCE",
                new ColumnExpression[]{new ClassAttribute(ControlBranch.class, "adHocStringIdentifier"),
                        new ConstantExpression(Character.valueOf(' '))});

        SQLFunction rightPredIsNull = SQLFunction.newSQLFunction("COALESCE",
                new ColumnExpression[]{new ClassAttribute(ControlBranch.class, "adHocStringIdentifier"),
                        new ConstantExpression(Character.valueOf(' '))});

        spec.appendWhere(new SearchCondition(leftPredIsNull, "=", rightPredIsNull), new int[]{cbLeft, cbRight});

        spec.appendAnd();
        // Only predecessor branches in a non-working state count, and only those without a session
        // owner, per the condition after this one.
        spec.appendWhere(new SearchCondition(new ClassAttribute(ControlBranch.class, "wipState"),
                "IN", new ArrayExpression(WorkInProgressHelper.getNonWorkingStateStrs())), new int[]{cbRight});

        spec.appendAnd();

        spec.appendWhere(new SearchCondition(ControlBranch.class, "sessionOwner", "=", Long.valueOf(0)), new int[]{cbRight});

        // Grouping by master yields one row per master: its id and the padded maximum one-off id.
        spec.appendGroupBy(new ClassAttribute(ControlBranch.class, "masterReference.key.id"), new int[]{cbLeft}, false);
        QueryResult qr = PersistenceServerHelper.manager.query(spec);
        while (qr.hasMoreElements()) {
            Object[] row = (Object[]) qr.nextElement();

            // row[1] is null when none of the grouped branches has a one-off id, which leads to a
            // fresh series below.
            m.put(((Number) row[0]).longValue(), row[1] != null ? ((String) row[1]).trim() : null);
        }

        for (Map.Entry<Long, OneOffVersioned> ent : toOneoff.entrySet()) {
            Series s;
            String series = m.get(ent.getKey());
            // An existing maximum is incremented to give the next one-off id; otherwise the series
            // starts at its initial value.
            if (series != null) {
                s = Series.newSeries(OneOffVersionIdentifier.class.getName(), series);
                try {
                    s.increment();
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            } else {
                s = Series.newSeries(OneOffVersionIdentifier.class.getName());
            }

            try {
                ent.getValue().getOneOffVersionInfo().setIdentifier(OneOffVersionIdentifier.newOneOffVersionIdentifier(s));
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }
    }


    /**
     * StandardVersionControlService.removeControlBranches()
     * Removes the control branches of the given objects that no longer have
     * any iteration of <b>containerOf</b> on them.
     *
     * @param objects
     * @param containerOf
     * @return int the number of removed control branches
     */
    private int removeControlBranches(WTCollection objects,
                                      Class containerOf)
            throws wt.util.WTException {
        logger.debug("In removeControlBranches.");
        try {

            QuerySpec controlBranchSpec = new QuerySpec(ControlBranch.class);
            controlBranchSpec.setAdvancedQueryEnabled(true);

            CompositeWhereExpression compositeExpression =
                    new CompositeWhereExpression(LogicalOperator.AND);

            // - subselect for finding the control branches of the given objects.
            QuerySpec controlBranchSubselect = new QuerySpec();

            controlBranchSubselect.setAdvancedQueryEnabled(true);
            int position = controlBranchSubselect.appendClassList(ControlBranch.class, false); // - branching class
            controlBranchSubselect.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{position}, false);

            // - restrict to the branches of the given objects
            controlBranchSubselect.appendWhere(new SearchCondition(ControlBranch.class,
                            "thePersistInfo.theObjectIdentifier.id", getBranchIds(objects)),
                    new int[]{position});

            // - correlated select of the controlled objects, aliased with prefix "B"
            QuerySpec selectControlledSpec = new QuerySpec();
            selectControlledSpec.setAdvancedQueryEnabled(true);
            // The "B" alias prefix keeps the aliases of the correlated subselect apart from those
            // of the outer query.
            selectControlledSpec.getFromClause().setAliasPrefix("B");
            int controlledPosition = selectControlledSpec.addClassList(containerOf, false);
            selectControlledSpec.appendSelect(new ClassAttribute(containerOf, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{controlledPosition}, true);

            // - the tables joined by the correlated condition
            TableExpression[] table = new TableExpression[2];
            String[] aliases = new String[2];
            table[0] = controlBranchSubselect.getFromClause().getTableExpressionAt(position);
            aliases[0] = controlBranchSubselect.getFromClause().getAliasAt(position);
            table[1] = selectControlledSpec.getFromClause().getTableExpressionAt(controlledPosition);
            aliases[1] = selectControlledSpec.getFromClause().getAliasAt(controlledPosition);

            // A branch qualifies as empty when no containerOf row has its id as
            // iterationInfo.branchId.
            SearchCondition hookup = new SearchCondition(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id", containerOf, "iterationInfo.branchId");

            // The AND is appended before the NOT EXISTS condition that joins onto it.
            controlBranchSubselect.appendAnd();
            selectControlledSpec.appendWhere(hookup, table, aliases);

            // - keep only branches without any controlled object
            controlBranchSubselect.appendWhere(new NegatedExpression(new ExistsExpression(selectControlledSpec)), null);
            logger.debug(controlBranchSubselect);
            ClassAttribute ida2a2 = new ClassAttribute(ControlBranch.class,
                    "thePersistInfo.theObjectIdentifier.id");
            SubSelectExpression subselect = new SubSelectExpression(controlBranchSubselect);

            // The outer query selects whole ControlBranch objects by id, because remove needs
            // persistables rather than ids.
            SearchCondition idIn = new SearchCondition(ida2a2, "IN", subselect);
            compositeExpression.append(idIn);

            // - ands onto main control branch spec
            controlBranchSpec.appendWhere(compositeExpression, ARRAY_OF_ZERO);

            // - find and remove the matching control branches
            WTHashSet controlBranchSet = new wt.fc.collections.WTHashSet();
            PersistenceHelper.manager.find(controlBranchSpec, controlBranchSet);
            wt.fc.PersistenceServerHelper.manager.remove(controlBranchSet);
            // The count is the number of branches found and passed to remove.
            return controlBranchSet.size();
        } catch (wt.util.WTPropertyVetoException wtpve) {
            throw new wt.util.WTException(wtpve);
        }
    }

    /**
     * StandardVersionControlService.hasMasterWithNoIterations()
     * Finds the masters of the given objects that have no iteration of
     * <b>containerOf</b>.
     *
     * @param objects
     * @param containerOf
     * @param masterBrancher
     * @return QueryResult
     */
    private QueryResult hasMasterWithNoIterations(WTCollection objects,
                                                  Class containerOf,
                                                  Class masterBrancher)
            throws wt.util.WTException {
        logger.debug("In hasMasterWithNoIterations.");
        try {

            // - here we want search criteria necessary to find potential orphans
            // that is, masters without any containers related to them

            QuerySpec masterSpec = new QuerySpec();
            masterSpec.setAdvancedQueryEnabled(true);
            // Descendant classes of masterBrancher are included, so masters of subclasses are
            // found as well.
            int position = masterSpec.appendClassList(masterBrancher, true);
            try {
                masterSpec.setDescendantQuery(true);
            } catch (wt.util.WTPropertyVetoException e) {
                e.printStackTrace();
            }

            masterSpec.appendWhere(new SearchCondition(masterBrancher, "thePersistInfo.theObjectIdentifier.id",
                            getMasterIds(objects, false)),
                    new int[]{position});


            // - correlated subselect of the iterations, aliased with prefix "B"
            QuerySpec finderSpec = new QuerySpec();

            finderSpec.getFromClause().setAliasPrefix("B");
            int finderPosition = finderSpec.addClassList(containerOf, false);

            finderSpec.appendSelect(new ClassAttribute(containerOf, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{finderPosition}, true);

            TableExpression[] tables = new TableExpression[2];
            String[] aliases = new String[2];

            tables[0] = masterSpec.getFromClause().getTableExpressionAt(position);
            aliases[0] = masterSpec.getFromClause().getAliasAt(position);
            tables[1] = finderSpec.getFromClause().getTableExpressionAt(finderPosition);
            aliases[1] = finderSpec.getFromClause().getAliasAt(finderPosition);


            // Correlates each master with the iterations that reference it; masters with none
            // survive the NOT EXISTS below.
            SearchCondition corr_scond = new SearchCondition(masterBrancher, "thePersistInfo.theObjectIdentifier.id", containerOf, "masterReference.key.id");
            masterSpec.appendAnd();
            finderSpec.appendWhere(corr_scond, tables, aliases);

            masterSpec.appendWhere(new NegatedExpression(new ExistsExpression(finderSpec)), null);
            logger.debug(masterSpec);
            return PersistenceHelper.manager.find((StatementSpec) masterSpec);
        } catch (wt.util.WTPropertyVetoException wtpve) {
            throw new wt.util.WTException(wtpve);
        }
    }

    /**
     * Returns the ids of the objects whose predecessor is one of the given
     * objects.
     *
     * @param objects the objects that impact the return values
     * @param objectClass the Class to search against
     * @return QueryResult
     */
    protected QueryResult successorsOf(WTCollection objects, Class objectClass) throws WTException {
        QuerySpec qs = new QuerySpec();

        try {
            // Only objectClass itself is searched, not its subclasses.
            qs.setDescendantQuery(false);
        } catch (WTPropertyVetoException pve) {
            throw new WTException(pve);
        }

        qs.setAdvancedQueryEnabled(true);
        int position[] = new int[]{
                qs.addClassList(objectClass, false)
        };

        // Only ids are selected, not whole objects.
        qs.appendSelect(new ClassAttribute(objectClass, "thePersistInfo.theObjectIdentifier.id"), position, false);

        // - search condition
        qs.appendWhere(new SearchCondition(objectClass, "iterationInfo.predecessor.key.id", getObjectIds(objects)), position);

        return PersistenceServerHelper.manager.query(qs);
    }


    /**
     * Given the object, return the object or objects whose predecessor it is.
     *
     * @param iteration1 the object to search against.
     * @return QueryResult
     */
    protected QueryResult successorsOf(Iterated iteration1) throws WTException {
        QuerySpec qs = new QuerySpec(iteration1.getClass());

        qs.appendWhere(new SearchCondition(iteration1.getClass(),
                        "iterationInfo.predecessor.key", "=", PersistenceHelper.getObjectIdentifier(iteration1)),
                ARRAY_OF_ZERO);

        return PersistenceHelper.manager.find((StatementSpec) qs);
    }


    private class DeleteListener implements TransactionCommitListener {
        public void notifyCommit() {
        }

        public void notifyRollback() {
        }

        public void beforeCompletion() throws WTException {
            // All iterations recorded for deletion are validated together before completion, so a
            // failure here can still abort the transaction.
            WTList master = (WTList) Transaction.getGlobalMap().get("VC_ALL_DELETED_ITERATIONS");

            // A missing or empty list skips validation.
            if (master != null && !master.isEmpty()) {
                validateDeletionOf(master);
            }
        }

        /**
         * Masters collected under SVCS_DELETE_OF_MASTERS are deleted only as the transaction
         * finishes, after all iteration deletes have run.
         */
        public void finishTransaction() throws WTException {
            WTSet set = (WTSet) Transaction.getGlobalMap().get(SVCS_DELETE_OF_MASTERS);

            if (set != null && !set.isEmpty()) {
                PersistenceHelper.manager.delete(set);
            }
        }
    }
}
