package wt.sandbox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.query.ClassViewExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * This class is used to handle one-to-one and one-to-many relationship
 * between originals and one-offs.  When an original is supplied, this class
 * finds the link to the one-off copy and returns the result in a map.  When
 * a collection of one-offs are supplied, this class first finds the
 * originals in the link table then find which one-off in that work set.
 */
class GetOrigToWrkgSet 
    implements GetOrigToWrkgSetIfc {


    private WTSet originals;
    private WTSet oneoffs;

    private WTSet singles;
    private WTSet multiples;
    private Map<WTReference,Set<Interoperable>> origToAllWrks;
    private boolean executed = false;

    /**
     * Row column indexes: 0 is the working copy, 1 the original's object id, 2 its branch id.
     */
    private static final int WC_IND = 0;
    private static final int OC_OID = WC_IND + 1;
    private static final int OC_BID = OC_OID + 1;
    

    private static final Logger logger;

    static {
	try {
	    logger = LogR.getLogger(GetOrigToWrkgSet.class.getName());
	}
	catch (Exception e) {
	    throw new ExceptionInInitializerError(e);
	}
    }


    GetOrigToWrkgSet(WTCollection originals,
                    WTCollection oneoffs) {
        // Both inputs are copied, so later changes to the caller's collections do not affect the
        // result.
        this.originals = new WTHashSet(originals);
        this.oneoffs = new WTHashSet(oneoffs);
    }

    /**
     * Exactly one of originals or oneoffs is set; when only one-offs are given, execute derives
     * the originals from them.
     */
    GetOrigToWrkgSet(WTCollection wtCol, Boolean isOriginal) {
        // A null Boolean here throws on unboxing.
        if (isOriginal) {
            originals = new WTHashSet(wtCol);
        }
        else {
            oneoffs = new WTHashSet(wtCol);
        }
    }

    
    void execute() 
        throws WTException {

        if(originals == null) {
            WorkingCopyToOriginalCopyMapGenerator gen = 
                new WorkingCopyToOriginalCopyMapGenerator();
            // Originals are taken from the map's values, so several one-offs with the same
            // original give one entry.
            WTValuedMap valueMap = gen.generate(oneoffs);
            originals = new WTHashSet(valueMap.wtValues());
        }

	QuerySpec qs = constructQuery();
               
	QueryResult qr =
	    PersistenceServerHelper.manager.query(qs);

        processResults(qr);
	executed = true;
    }


    /**
     * Builds the map from each original to all of its working copies and
     * splits the originals into singles and multiples.
     *
     * @param qr  the result of the query built by constructQuery
     */
    private void processResults(QueryResult qr) 
	throws WTException {

        origToAllWrks = 
            new HashMap<WTReference,Set<Interoperable>>(originals.size());

        Map<Long,WTReference> idsToRefsMap = 
            SandboxUtilities.getIdsToReferencesMap(originals);

        // Multiples share the originals' key mask so that contains checks against original
        // references match.
        multiples = new WTHashSet(16, originals.getKeyMask());

        while (qr.hasMoreElements()) {
            Object[] row = (Object[]) qr.nextElement();
            Interoperable copy = (Interoperable) row[WC_IND];

            WTReference origWut = getOrigRef(idsToRefsMap, row);
            // An unmatched row is logged but still stored, under a null key.
            if (origWut == null) {
                logger.fatal("GetOrigToWrkgSet: Found an original Interoperable that's not in the original list");
            }
            // get a list of all one-offs that are associated with
            // this original Interoperable.
            Set<Interoperable> allWrks = origToAllWrks.get(origWut);
            if (allWrks == null) {
                allWrks = new HashSet<Interoperable>();
                origToAllWrks.put(origWut, allWrks);
            }
            allWrks.add(copy);
            // An original joins multiples the moment its second working copy appears; set
            // semantics keep repeats away.
            if(allWrks.size() > 1) {
                multiples.add(origWut);
            }
        }

        // With no multiples, every original counts as single.
        if ((multiples.size() <= 0) || 
            (originals.size() - multiples.size() < 0)) {
            singles = new WTHashSet(originals);
            return;            
        }

        singles = new WTHashSet(originals.size() - multiples.size(), 
                                originals.getKeyMask());
        // Key mask 1 keys the one-off copy by object id, for the containsAll test below.
        WTSet tempSet = (oneoffs == null) ? new WTHashSet(16, CollectionsHelper.OBJECT_IDENTIFIER) : new WTHashSet(oneoffs, CollectionsHelper.OBJECT_IDENTIFIER);
        Iterator<WTReference> iter = SandboxUtilities.getRefIterator(originals);
        while (iter.hasNext()) {
            WTReference ref = iter.next();
            // An original with several copies still counts as single when all of its copies are
            // among the given one-offs.
            if (!multiples.contains(ref) || 
                tempSet.containsAll(origToAllWrks.get(ref))) {
                singles.add(ref);
            }
        }
    }


    private WTReference getOrigRef(Map<Long,WTReference> refMap, Object[] row) {
        // Originals may be keyed by object id or branch id, so the object id is tried first and
        // the branch id is the fallback.
        WTReference result = 
            refMap.get(((Number) row[OC_OID]).longValue());
        if (result == null) {
            result = 
                refMap.get(((Number) row[OC_BID]).longValue());
        }
        return result;
    }


    private QuerySpec constructQuery()
	throws QueryException {

        logger.trace("GetOrigToWrkgSet.constructQuery()");

        ClassViewExpression viewExpr =
            new ClassViewExpression(Interoperable.class);
        
        QueryUtil.appendObjOrVerCriteriaOnClassViewExpression(originals,
							      viewExpr);

	QuerySpec qs = new QuerySpec();

	int wkIdx = qs.appendFrom(viewExpr);
	int schIdx = qs.appendClassList(SandboxCheckoutLink.class, false);
        // The third class is selected whole, so each row's first column is the latest-iteration
        // working copy.
        int oIdx = qs.appendClassList(Interoperable.class, true);

	qs.appendSelect(QueryUtil.getOidAttr(), new int[] {wkIdx}, false);
	qs.appendSelect(QueryUtil.getBranchIdAttr(), new int[] {wkIdx}, false);

	// An original matches the link either by object id or, via the view criteria, by version.
	qs.appendWhere(new SearchCondition(QueryUtil.getOidAttr(),
					   SearchCondition.EQUAL,
					   QueryUtil.getSclOrigCopyRefAttr()),
                       new int[] {wkIdx, schIdx});
	qs.appendAnd();
	qs.appendWhere(new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(),
					   SearchCondition.EQUAL,
					   QueryUtil.getBranchIdAttr()),
                       new int[] {schIdx, oIdx});
	qs.appendAnd();
	qs.appendWhere(new SearchCondition(QueryUtil.getLatestIterAttr(),
					   "TRUE"), new int[] {oIdx});

        if (logger.isDebugEnabled()) {
            logger.debug("constructQuery:  " + qs.toString());
        }

	return qs;
    }    


    /**
     * Returns the originals that are treated as having a single working
     * copy, executing the query first if needed.
     *
     * @return WTSet of the single originals.
     */
    WTSet getSingalOriginals() 
        throws WTException {
        // execute runs on first access and its results are cached; calling it again directly
        // queries again.
        if (!executed) {
            execute();
        }
        return singles;
    }

    /**
     * Returns the originals that have more than one working copy,
     * executing the query first if needed.
     *
     * @return WTSet of the multiple originals.
     */
    WTSet getMultipleOriginals() 
        throws WTException {
        if (!executed) {
            execute();
        }
	return multiples;
    }


    @Override
    public Map<WTReference,Set<Interoperable>> getOrigToAllWrks() 
        throws WTException {
        if (!executed) {
            execute();
        }
	return origToAllWrks;
    }
}
