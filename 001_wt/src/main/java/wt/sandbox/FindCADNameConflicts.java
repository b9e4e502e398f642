package wt.sandbox;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.epm.EPMCADNamespace;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.LatestVersionsHelper;
import wt.vc.wip.WorkInProgressState;

/**
 * This class finds pairs of existing EPMDocuments and EPMDocuments being passed in based on conflict criteria. The check is
 * restricted to objects in the same namespace.
 * 
 *
 */
class FindCADNameConflicts {
    private static final Logger logger = LogR.getLogger(FindCADNameConflicts.class.getName());
    static boolean isOnDemand;
    static String demandOption;

    // check whether it is an on-demand system
    static {
        // Read once at class load. Only the value "org", in any case, turns on-demand mode on. A
        // missing or empty property, or any failure reading it, leaves it off.
        try {
            demandOption = WTProperties.getLocalProperties().getProperty("wt.epm.CADNameUniquenessOption");
        } catch (Exception e) {
            demandOption = null;
        } finally {
            if (demandOption != null && !demandOption.equals("")) {
                if (demandOption.equalsIgnoreCase("org"))
                    isOnDemand = true;
                else isOnDemand = false;
            }
            else {
                isOnDemand = false;
            }
            if (logger.isInfoEnabled()) {
                logger.info("On demand is " + isOnDemand);
            }
        }
    }

    /**
     * Column of EPMCADNamespace holding the master id. Both queries select and compare on it.
     */
    private static final String CAD_NAMESPACE_MASTER_ID_ATTR = "masterReference.key.id";

    /**
     * Finds the EPMDocuments in the given container whose CAD names conflict with other masters in the namespace.
     * 
     * @param container
     *            Container to be checked in.
     * @return Map with references to the EPMDocuments in the container as keys and references to the latest iterations of the
     *         conflicting masters as values.
     */
    WTValuedMap findInPDM(WTContainerRef container) throws WTException {
        logger.trace("entering find...");
        // A null container yields an empty map instead of running a query.
        if (container == null) return new WTValuedHashMap();
        try {
            // create a query to retrieve the PDM EPMDocuments matching on name
            StatementSpec query = getExistingMastersWithCadNameConflicts(container);

            // get the result
            QueryResult result = PersistenceHelper.manager.find(query);
            if (logger.isDebugEnabled()) logger.debug("Found number of conflicts: " + result.size());
            // empty results case
            if (result == null || result.size() == 0) return new WTValuedHashMap();
            // Keys and values are both object references (mask 1), with at most one entry per
            // result row.
            WTValuedMap ret = new WTValuedHashMap(result.size(), CollectionsHelper.OBJECT_IDENTIFIER, CollectionsHelper.OBJECT_IDENTIFIER);
            Object[] oa = null;
            ObjectReference newRef = null;
            while (result.hasMoreElements()) {
                // Row layout follows the select order of getExistingMastersWithCadNameConflicts:
                // column 0 is the document oid, column 1 the conflicting master id.
                oa = (Object[]) result.nextElement();
                long id = ((Number) oa[0]).longValue();
                newRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(EPMDocument.class, id));
                long id2 = ((Number) oa[1]).longValue();
                // A later row for the same document replaces the earlier value, so each document
                // keeps one conflicting master.
                ret.put(newRef, ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class, id2)));
            }
            // replace the master references with iteration references
            replaceMstRefWithItrRef(ret);
            if (logger.isInfoEnabled()) logger.info("findInPDM - OUT: " + ret);
            return ret;
        } catch (QueryException e) {
            throw new WTException(e);
        }
    }

    /**
     * Replace the master references with latest iteration references.
     * 
     * @param input
     *            map containing master references
     */
    private void replaceMstRefWithItrRef(WTValuedMap input) throws WTException {
        logger.trace("entering replaceMstRefWithItrRef...");
        // get the masters
        WTCollection masters = input.wtValues();
        // find latest iterations
        LatestVersionsHelper helper = new wt.vc.LatestVersionsHelper();
        // One lookup covers all masters at once. The result is keyed by master reference, which is
        // how it is read below.
        WTValuedMap iterations = helper.getLatestRevisionsOfMastersInViewVariations(masters, null, null, null);
        if (logger.isInfoEnabled()) logger.info("Get the latest iterations for masters " + iterations);
        ObjectReference iteration = null;
        // go through the keys
        ObjectReference key = null;
        // Each put below targets a key that already exists, so only values change while the keys
        // are iterated.
        Iterator mastersIterator = input.wtKeySet().iterator();
        while (mastersIterator.hasNext()) {
            key = (ObjectReference) mastersIterator.next();
            // replace each master with the matching iteration
            iteration = (ObjectReference) iterations.get((ObjectReference) input.get(key));
            input.put(key, iteration);
        }
    }

    /**
     * Main method to find pairs of existing EPMDocuments in the Windchill namespace and EPMDocuments passed in. A pair is found if the two
     * EPMDocuments in question have the same name but different masters.
     * 
     * @param keptDocs
     *            The name conflicts for this set of objects will be found.
     * @param contForKeptDocs
     *            Check these objects in this container
     * @return Map with keys being the EPMDocuments passed in and values being the EPMDocuments persisted in the PDM namespace that have name
     *         conflicts keys.
     */
    WTValuedMap findNameConflicts(WTCollection keptDocs, long contForKeptDocs) throws WTException {
        logger.trace("entering findNameConflicts...");
        // get the actual kept EPMDocuments. One could have passed in Versioned[] or ObjectReference[]...etc
        WTCollection con = keptDocs.subCollection(EPMDocument.class);
        if (con.size() == 0) {
            logger.debug("No EPM documents in docs");
            return new WTValuedHashMap();
        }
        // construct the query for known names
        StatementSpec query = getQSForKnownNames(con, contForKeptDocs);
        // find the conflicts
        QueryResult result = PersistenceHelper.manager.find(query);
        if (logger.isDebugEnabled()) logger.debug("Number of EPM documents found with the same CAD names " + result.size());
        if (result.size() == 0) return new WTValuedHashMap();
        // create the return map in the expected size
        WTValuedMap ret = new WTValuedHashMap(result.size(), CollectionsHelper.OBJECT_IDENTIFIER, CollectionsHelper.OBJECT_IDENTIFIER);
        // iterate through the result
        Iterator iterator = null;
        Object[] oa = null;
        ObjectIdentifier oldNameOid = null;
        long cntrKept = -1;

        EPMDocument epmDoc = null;
        String cadName = null;
        while (result.hasMoreElements()) {
            // Row layout follows getQSForKnownNames: column 0 is the CAD name, column 1 the
            // namespace master id.
            oa = (Object[]) result.nextElement();
            cadName = (String) oa[0];
            cntrKept = ((Number) oa[1]).longValue();
            oldNameOid = ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class, cntrKept);
            // go through the objects passed in and remove the ones that have matching names
            iterator = con.persistableIterator();
            while (iterator.hasNext()) {
                epmDoc = (EPMDocument) iterator.next();
                // Compared ignoring case, since the query was given lowercased names.
                if (epmDoc.getCADName().equalsIgnoreCase(cadName)) {
                    ret.put(epmDoc, ObjectReference.newObjectReference(oldNameOid));
                    if (logger.isDebugEnabled()) logger.debug("Found a pair: passedIn = " + epmDoc + "\t PDM copy = " + oldNameOid);
                    // pair found, so remove it
                    iterator.remove();
                    // One row pairs with at most one document.
                    break;
                }
            }
        }
        // replace the master references with iteration references
        replaceMstRefWithItrRef(ret);
        if (logger.isInfoEnabled()) logger.info("findNameConflicts -- OUT : " + ret);
        try {
            // The veto exception is rethrown as WTException, like the query errors.
            ret.setDeflatedOnSerialization(true);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return ret;
    }

    /**
     * Gets a query that retrieves known names.
     * 
     * @param con
     *            EPMDocuments whose CAD names are looked up.
     * @param contForKeptDocs
     *            Namespace id used on on-demand systems.
     * @return A query that retrieves known names.
     * @throws QueryException
     * @throws WTException
     */
    private StatementSpec getQSForKnownNames(WTCollection con, long contForKeptDocs) throws QueryException, WTException {
        logger.trace("entering getQSForKnownNames...");
        // Both arrays are filled in the same iteration order, one slot per document.
        String[] knownNames = new String[con.size()];
        long[] mstIds = new long[con.size()];
        EPMDocument epmDoc = null;
        int i = 0;
        // get all the names
        Iterator iterator = con.persistableIterator();
        while (iterator.hasNext()) {
            epmDoc = (EPMDocument) iterator.next();
            // get master id
            mstIds[i] = ((ObjectIdentifier) epmDoc.getMasterReference().getKey()).getId();
            // get cad name
            knownNames[i] = epmDoc.getCADName().toLowerCase();
            i++;
        }
        ClassAttribute masterRefAttr = new ClassAttribute(EPMCADNamespace.class, CAD_NAMESPACE_MASTER_ID_ATTR);
        // create the query object
        QuerySpec query = new QuerySpec();
        // Append to the query the EPMCADNamespace table.
        query.appendClassList(EPMCADNamespace.class, false);
        // Only one class is in FROM, so every condition applies to index 0.
        int[] idx = { 0 };
        // Append to the query the SELECT clause CADName.
        query.appendSelect(new ClassAttribute(EPMCADNamespace.class, "CADName"), false);
        // The second column is the master id, read back as column 1.
        query.appendSelect(masterRefAttr, false);
        // Append to the query the WHERE clause CADName IN
        // knownNames.
        query.appendWhere(new SearchCondition(new ClassAttribute(EPMCADNamespace.class, "CADName"), "IN", new ArrayExpression(knownNames)), idx);
        query.appendAnd();
        // Excludes the passed-in documents' own masters, so a document never conflicts with its
        // own namespace entry.
        query.appendWhere(new SearchCondition(masterRefAttr, "NOT IN", new ArrayExpression(mstIds)), idx);
        // appendNameSpaceCondition adds no AND of its own, so it is added here.
        query.appendAnd();
        // Append to the WHERE clause the namespace condition.
        long ns = -1;
        // On on-demand systems the namespace is the given container id. Otherwise -1 is passed,
        // and appendNameSpaceCondition replaces it with 0, the site namespace.
        if (isOnDemand) ns = contForKeptDocs;
        appendNameSpaceCondition(ns, query, 0);
        if (logger.isDebugEnabled()) logger.debug("getQSForKnownNames query spec is \n" + query.toString());
        return query;
    }

    /**
     * Query is a hybrid form of the dataspace and file version filter queries. This includes the information in the namespace (name and master
     * ref), plus the info in file version to filter out for checked out working copy rows.
     */
    private StatementSpec getExistingMastersWithCadNameConflicts(WTContainerRef container) throws QueryException, WTException {
        logger.trace("entering getExistingMastersWithCadNameConflicts...");
        QuerySpec query = new QuerySpec();
        // rowA1
        int idxRowA1 = query.appendClassList(EPMCADNamespace.class, false);
        // rowA2
        int idxRowA2 = query.appendClassList(EPMCADNamespace.class, false);
        // rowB
        int idxRowB = query.appendClassList(EPMDocument.class, false);

        // classattributes
        ClassAttribute docMstRef = new ClassAttribute(EPMCADNamespace.class, CAD_NAMESPACE_MASTER_ID_ATTR);
        // Row A1 holds namespace entries in the container. Row A2 holds entries with the same CAD
        // name in the parent or site namespace. Row B holds the container's documents on A1's
        // master. The index array passed with each condition picks the row an attribute refers to.
        ClassAttribute docMstRefA2 = new ClassAttribute(EPMCADNamespace.class, CAD_NAMESPACE_MASTER_ID_ATTR);
        ClassAttribute docCtxRefA2 = new ClassAttribute(EPMCADNamespace.class, "contextReference.key.id");

        // get the container id to be checked in
        ObjectIdentifier oid = (ObjectIdentifier) container.getKey();
        // The same constant bounds both A1's context and B's container.
        ConstantExpression cntrId = new ConstantExpression(Long.valueOf(oid.getId()));

        // select rowB oid
        query.appendSelect(QueryUtil.getOidAttr(), new int[] { idxRowB }, false);
        // select rowA2 master id
        query.appendSelect(docMstRefA2, new int[] { idxRowA2 }, false);

        // where rowA1 context = the container to be checked in
        query.appendWhere(new SearchCondition(docCtxRefA2, "=", cntrId), new int[] { idxRowA1 });
        query.appendAnd();
        // where rowA1 name = rowA2 name
        query.appendWhere(new SearchCondition(new ClassAttribute(EPMCADNamespace.class, "CADName"), "=", new ClassAttribute(EPMCADNamespace.class,
                "CADName")), new int[] { idxRowA1, idxRowA2 });
        query.appendAnd();
        // rowA2 in the parent namespace on on-demand systems, in the site namespace otherwise
        long parentOid = 0;
        // parentOid stays 0, the site namespace, unless this is an on-demand system, where the
        // parent container's id is used.
        if (isOnDemandSystem()) {
            ObjectIdentifier parentRef = (ObjectIdentifier) container.getParentRef().getKey();
            parentOid = parentRef.getId();
        }
        this.appendNameSpaceCondition(parentOid, query, idxRowA2);
        query.appendAnd();
        // Links each A1 entry to the documents of its master.
        query.appendWhere(new SearchCondition(docMstRef, "=", QueryUtil.getMasterAttr()), new int[] { idxRowA1, idxRowB });
        query.appendAnd();
        // rowB in the same container
        query.appendWhere(new SearchCondition(QueryUtil.getCntrAttr(), "=", cntrId), new int[] { idxRowB });
        query.appendAnd();
        // rowB interoperability state not applicable
        query.appendWhere(new SearchCondition(QueryUtil.getIStatetr(), "=", new ConstantExpression(IOPState.IOP_N_A)), new int[] { idxRowB });
        query.appendAnd();
        // rowB is the latest iteration
        query.appendWhere(new SearchCondition(QueryUtil.getLatestIterAttr(), "TRUE"), new int[] { idxRowB });
        // and it's not a working copy
        String checkedOut[] = new String[] { WorkInProgressState.WORKING.toString(), WorkInProgressState.PRIVATE_WORKING.toString() };
        // Checked-out working copies are left out, so only latest iterations that are not working
        // copies are reported.
        ClassAttribute stateAttr = new ClassAttribute(EPMDocument.class, "checkoutInfo.state");
        SearchCondition sc = new SearchCondition(stateAttr, "NOT IN", new ArrayExpression(checkedOut));
        query.appendAnd();
        query.appendWhere(sc, new int[] { idxRowB });
        if (logger.isDebugEnabled()) logger.debug("getExistingMastersWithCadNameConflicts query spec is \n" + query.toString());
        return query;
    }

    /**
     * Appends the namespace limitation to a <TT>QuerySpec</TT> . This avoids duplicate code since this is done numerous times through out the
     * class. This assumes that the participating class or sub select does not use another other <TT>EPMCADNamespace.contextReference.key.id</TT>
     * besides the one we append. One example where this would not work is when <TT>EPMCADNamespace</TT> is used as a base table plus on a
     * join or sub selects. In this case the context reference must be explicitly appended.
     * 
     * @param namespaceId
     *            The namespace id is the <I>id</I> part of the <TT>ObjectIdentifier</TT> of an <TT>EPMCADNamespace.contextReference.key</TT>
     *            .
     * @param query
     *            The <TT>QuerySpec</TT> to be appended with the namespace limitations.
     * @param index
     *            The index of the class in the query the condition applies to.
     * @throws QueryException
     *             Thrown by database query exceptions
     */
    private void appendNameSpaceCondition(long namespaceId, QuerySpec query, int index) throws QueryException {
        logger.trace("entering appendNameSpaceCondition...");

        // outside on-demand systems the site namespace is used
        if (!isOnDemandSystem()) {
            // Outside on-demand systems the argument is ignored and the site namespace, id 0, is
            // always used.
            logger.info("Not an on-demand system, so setting the PDM space to the site.");
            namespaceId = 0;
        }

        ClassAttribute ca = new ClassAttribute(EPMCADNamespace.class, "contextReference.key.id");
        ConstantExpression ce = new ConstantExpression(Long.valueOf(namespaceId));
        SearchCondition sc = new SearchCondition(ca, "=", ce);
        // Adds no AND of its own. Callers append one first when the WHERE clause already has
        // conditions.
        query.appendWhere(sc, new int[] { index });
    }

    /**
     * Value fixed by the static initializer.
     */
    boolean isOnDemandSystem() {
        return isOnDemand;
    }
}
