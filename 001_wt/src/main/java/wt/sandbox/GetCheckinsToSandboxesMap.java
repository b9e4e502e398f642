package wt.sandbox;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.query.ClassViewExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

/**
 * This class is used to find the sandboxes that the given Interoperables
 * have been checked in to.
 */
class GetCheckinsToSandboxesMap {


    /** Log4j logger variable */
    private static final Logger logger;
    

    static {
	try {
	    // The logger is registered under the SandboxUtilities name, so its output appears under
	    // that category rather than this class.
	    logger = LogR.getLogger(SandboxUtilities.class.getName());
	}
	catch (Exception e) {
	    throw new ExceptionInInitializerError(e);
	}
    }


    GetCheckinsToSandboxesMap() {}


    /**
     * Processes a collection of Interoperables and returns a Map keyed by
     * the original Interoperables with values being sandboxes that they were
     * checked into.  The return value keyType is the same as the input
     * collection keyType unless the collection is <b>null</b> or empty;
     * in which case an empty map is returned.
     *
     * @param wtCol  The collection of Interoperables to find checkins for.
     * @return  WTKeyedMap of <Interoperable checked into, Interoperable Sandbox checked into>
     */
    static WTKeyedMap get(WTCollection wtCol)
	throws WTException {
	logger.trace("entering get...");
	if(wtCol == null || wtCol.size() == 0) {
	    logger.debug("Null or empty collection passed in, so returning " +
			 "empty map.");
	    // A key mask of 0 is used here, so callers cannot rely on the empty map sharing the
	    // input's key type.
	    return new WTValuedHashMap(0, 0, CollectionsHelper.OBJECT_IDENTIFIER);
	}

	// Key mask 1 means keys are object references; any other value makes keys version references
	// built from branch ids.
	int keymask = wtCol.getKeyMask();
	
	QuerySpec qs = constructQuery(wtCol);

	QueryResult qr =
	    PersistenceServerHelper.manager.query(qs);

	if (logger.isDebugEnabled()) {
	    logger.debug("process:  found result number = " + qr.size());
	}

	WTKeyedMap result = processResult(qr, keymask);

	if (logger.isDebugEnabled()) {
	    logger.debug("Queried result is " + result.toString());
	}
	return result;
    }


    private static QuerySpec constructQuery(WTCollection wtCol)
	throws QueryException {
	logger.trace("entering constructQuery...");

	int keymask = wtCol.getKeyMask();

        ClassViewExpression viewExpr =
            new ClassViewExpression(Interoperable.class);

        QueryUtil.appendObjOrVerCriteriaOnClassViewExpression(wtCol,
							      viewExpr);

	QuerySpec qs = new QuerySpec();

	// This view is restricted to the input objects, so it supplies the checked-in side of each
	// link.
	int linkIdx = qs.appendFrom(viewExpr);
	// A second unrestricted view of Interoperable supplies the sandbox side; rows are joined to it
	// by the role A attribute.
	int sanIdx = qs.appendFrom(new ClassViewExpression(Interoperable.class));
	int schIdx = qs.appendClassList(SandboxCheckinLink.class, false);

	// key mask 1: collection keyed by object id, otherwise by branch id
	if (keymask == CollectionsHelper.OBJECT_IDENTIFIER) {
	    qs.appendSelect(QueryUtil.getOidAttr(), new int[] {linkIdx}, false);	    
	}
	else {
	    qs.appendSelect(QueryUtil.getBranchIdAttr(), new int[] {linkIdx},
			    false);
	}

	// Select order matters: processResult reads id, id class, sandbox container id and container
	// class at indexes 0 to 3.
	qs.appendSelect(QueryUtil.getOidClassAttr(), new int[] {linkIdx}, false);
	
	qs.appendSelect(QueryUtil.getCntrAttr(), new int[] {sanIdx}, false);
	qs.appendSelect(QueryUtil.getCntrClassAttr(), new int[] {sanIdx}, false);

	qs.appendWhere(new SearchCondition(QueryUtil.getOidAttr(),
					   SearchCondition.EQUAL,
					   QueryUtil.getSChkINRoleAAttr()),
                       new int[] {sanIdx, schIdx});
        
	qs.appendAnd();
	qs.appendWhere(new SearchCondition(QueryUtil.getOidAttr(),
					   SearchCondition.EQUAL,
					   QueryUtil.getSChkINRoleBAttr()),
                       new int[] {linkIdx, schIdx});
        if (logger.isDebugEnabled()) {
            logger.debug("Constructed query is " + qs.toString());
        }

	return qs;
    }    


    private static WTKeyedMap processResult(QueryResult qr, int keymask)
	throws WTException {
	logger.trace("entering processResult...");

	WTValuedMap result =
	    new WTValuedHashMap(qr.size(), keymask, CollectionsHelper.OBJECT_IDENTIFIER);

	Object[] row = null;
	WTReference key = null;
	WTReference value = null;
	long id = 0;
	long vbid = 0;
	Class klass = null;
	Class vklass = null;
	
	while (qr.hasMoreElements()) {
	    row = (Object[]) qr.nextElement();
	    // Ids arrive as a generic Number, so they are widened through longValue instead of cast to
	    // Long.
	    id = ((Number) row[0]).longValue();
	    vbid = ((Number) row[2]).longValue();
	    

	    try {
		klass = Class.forName((String) row[1]);
		vklass = Class.forName((String) row[3]);
	    }
	    catch (ClassNotFoundException cnfe) {
		throw new WTException(cnfe);
	    }

	    if (keymask == CollectionsHelper.OBJECT_IDENTIFIER) {
		key = ObjectReference.newObjectReference(new ObjectIdentifier(klass, id));
	   }
	    else {
		key =
		    VersionReference.newVersionReference(VersionForeignKey.newVersionForeignKey(klass, id));
	    }

	    value = ObjectReference.newObjectReference(new ObjectIdentifier(vklass,
								vbid));

	    
	    // If one key was checked into several sandboxes, a later row replaces the earlier value,
	    // so only one sandbox survives per key.
	    result.put(key, value);
	}
	return result;
    }
}
