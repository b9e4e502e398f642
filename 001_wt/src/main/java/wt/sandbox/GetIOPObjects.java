package wt.sandbox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.SharedContainerMap;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.ConstantExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * This class implements the logic for obtaining all objects that can
 * be potentially affected by the input object.  It includes the following
 * kinds of objects:
 * <ol>
 * <li>
 * shares of the input object
 * </li>
 * <li>
 * for an Interoperable, the latest iterations of the same master that are
 * in an abandoned, O_O, terminal or deprecated state
 * </li>
 * </ol>
 */
class GetIOPObjects {
    

 
    /**
     * The logger, share attribute paths and delete flag below are fixed once at class load.
     */
    private static final Logger logger;

    private final static String SHARED_OBJECT_ID =
	"sharedObjectRef.key.id";
    private final static String SHARED_VERSION_ID =
	"sharedVersionRef.key.branchId";
    private final static String SHARED_MASTER_ID =
	"sharedMasterRef.key.id";
    /**
     * Only map rows with this flag equal to 0 count as live shares.
     */
    private final static String MARK_FOR_DELETE =
	"thePersistInfo.markForDelete";

    static {
	try {
	    logger = LogR.getLogger(GetIOPObjects.class.getName());
	}
	catch (Exception e) {
	    throw new ExceptionInInitializerError(e);
	}
    }


    GetIOPObjects() {}


    /**
     * Retrieves the shares of the object and, for an Interoperable, the
     * related objects of the same master found by {@link #findObject}.
     * 
     * @param per  object for the search
     * @pre (per != null)
     * @return list containing both related objects and the shares.
     */
    static List <Persistable> get(Persistable per)
 	throws WTException
    {
	List result = new ArrayList();

	// Shares always come first in the list; the related iterations are appended only for
	// Interoperables.
	result.addAll(getShares(per));
	
	if (!(per instanceof Interoperable)) {
	    return result;
	}			  
	
	result.addAll(findObject((Interoperable) per));
	
	return result;
    }


    /**
     * gets all shares for a given object
     *
     * @param per  object whose shares to be found
     * @pre (per != null)
     * @return Set containing the shares;  the set can be empty
     */
    private static Set <Persistable> getShares(Persistable per)
	throws WTException {

	boolean debug = logger.isDebugEnabled();

	QueryResult qr = null;

	if (per instanceof Iterated) {
	    qr = getShares4Iterated((Iterated) per);
	}
 	else {
	    qr = DataSharingHelper.service.getObjectMaps(per, null, 0);
	}

	// The set is sized from the row count; duplicate maps returned by the query collapse into one
	// entry.
	Set result = new HashSet(qr.size());
	
	Object o = null;
	SharedContainerMap share;
	
	while (qr.hasMoreElements()) {
	    o = qr.nextElement();

	    if (debug) {
		logger.debug("Object is: " + o.toString());
	    }
	    if (o instanceof SharedContainerMap) {
	    	share = (SharedContainerMap) o;
	    }
	    else {
	    	// Rows from the multi-class query in getShares4Iterated are arrays whose first column
	    	// is the selected SharedContainerMap.
	    	share = (SharedContainerMap) ((Object[]) o)[0];
	    }
	    
	    result.add(share);
	}
	if (debug) {
	    logger.debug("getShares:  found number of shares: " + result.size());
	}
	return result;
    }


    /**
     * Retrieve shares for a given Iterated
     *
     * 
     * @param itd  Iterated
     * @pre (itd != null)
     */
    private static QueryResult getShares4Iterated(Iterated itd)
	throws WTException, QueryException {

	// Shares can point at the iteration, its version branch or its master, so all three are
	// matched from this one master id.
	long masterId = ((ObjectIdentifier) itd.getMasterReference().getKey()).getId();	

	Class theAttClass = itd.getClass();
	
	QuerySpec qs = new QuerySpec();

	int smapIdx = qs.addClassList(SharedContainerMap.class, true);
	// The Iterated's own class is joined without being selected, so only the share map columns
	// return.
	int theAttIdx = qs.addClassList(theAttClass, false);

	ConstantExpression masterExp =
	    new ConstantExpression(Long.valueOf(masterId));

	qs.appendWhere(new SearchCondition(new ClassAttribute(theAttClass,
							      "masterReference.key.id"),
					   SearchCondition.EQUAL,
					   masterExp),
		       new int[] {theAttIdx});

	qs.appendAnd();
	// The parentheses group the three OR'ed matches, so the master condition and the delete flag
	// apply to all of them.
	qs.appendOpenParen();

	ClassAttribute objectId = new ClassAttribute(SharedContainerMap.class,
						     SHARED_OBJECT_ID);
	ClassAttribute tempObjectId = 
	    new ClassAttribute(theAttClass,
			       "thePersistInfo.theObjectIdentifier.id");
	SearchCondition sc =
	    new SearchCondition(objectId, "=", tempObjectId);
	
	qs.appendWhere(sc, new int[] {smapIdx, theAttIdx});

	qs.appendOr();
	

	ClassAttribute versionId = new ClassAttribute(SharedContainerMap.class,
						      SHARED_VERSION_ID);
	ClassAttribute tempVersionId =
	    new ClassAttribute(theAttClass, "iterationInfo.branchId");

	sc = new SearchCondition(versionId, "=", tempVersionId);

	qs.appendWhere(sc, new int[] {smapIdx, theAttIdx});
	
	qs.appendOr();

	ClassAttribute sharedMasterId = 
	    new ClassAttribute(SharedContainerMap.class,
			       SHARED_MASTER_ID);
	sc = new SearchCondition(sharedMasterId, "=", masterExp);

	// This branch compares with a constant and does not involve the joined class.
	qs.appendWhere(sc, new int[] {smapIdx});
	qs.appendCloseParen();

	qs.appendAnd();

	sc = new SearchCondition(SharedContainerMap.class, MARK_FOR_DELETE,
				 "=", 0L);

	qs.appendWhere(sc, new int[] {smapIdx});

	if (logger.isDebugEnabled()) {
	    logger.debug("getShares4Iterated qs = " + qs.toString());
	}
	
	return PersistenceServerHelper.manager.query(qs);
    }


    /**
     * Finds the latest iterations of the input object's master that are
     * in an abandoned, O_O, terminal or deprecated state.
     * @param per  the Interoperable object to look for related objects
     * for;  should not be null
     * @pre (per != null)
     * @return a collection of the found objects.  The collection can
     * be empty.
     */
    private static Set<Persistable> findObject(Interoperable per)
	throws WTException {

	logger.trace("entering findObject...");

	QuerySpec spec = getSpec4PDMObjects(per);

	QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);


	long id = 0;
	Class c = null;

	// References are gathered first so the later inflate can load all found objects together
	// rather than one per row.
	WTCollection wtCol = new WTHashSet(qr.size(), CollectionsHelper.OBJECT_IDENTIFIER);
	Object[] obj = null;
	
	while(qr.hasMoreElements()) {
	    obj = (Object[]) qr.nextElement();
	    id = ((Number)obj[0]).longValue();
	    try {
		c = Class.forName((String) obj[1]);
	    }catch(ClassNotFoundException cnfe){
		throw new WTException(cnfe);
	    }
	    wtCol.add(ObjectReference.newObjectReference(
		     new ObjectIdentifier(c, id)));
	}

	wtCol.inflate();
	// Sized from the row count; the query can return the input object itself when it is in one of
	// the listed states.
	Set result = new HashSet(qr.size());
	Iterator iter = SandboxUtilities.getPersistableIterator(wtCol);
	while (iter.hasNext()) {
	    result.add(iter.next());
	}


	if (logger.isDebugEnabled()) {
	    logger.debug("findObject:  " +
			 result);
	}

	return result;
    }


    /**
     * Builds the query for the latest iterations of the given
     * Interoperable's master in an abandoned, O_O, terminal or
     * deprecated state.
     * @param per  the Interoperable
     * @pre (per != null)
     * @return the query spec
     */
    private static QuerySpec getSpec4PDMObjects(Interoperable per)
	throws WTException, QueryException {
	                             
	logger.trace("entering getSpec4PDMObjects...");

	QuerySpec qs = new QuerySpec();
	ConstantExpression constExp = null;
	ClassViewExpression inputView = null;
	ClassViewExpression latestView = null;

	constExp = new ConstantExpression(
                       Long.valueOf(per.getPersistInfo().getObjectIdentifier().getId()));

	// inputView pins the input object by its object id; latestView keeps only latest iterations, and the
	// master join links the two.
	inputView = new ClassViewExpression(Interoperable.class);
	latestView = new ClassViewExpression(Interoperable.class);
	try {
	    inputView.setWhere(new SearchCondition(QueryUtil.getOidAttr(),
					       SearchCondition.EQUAL,
					       constExp));
	    latestView.setWhere(new SearchCondition(QueryUtil.getLatestIterAttr(),
						   "TRUE"));
	}catch (WTPropertyVetoException wptv) {
	    throw new QueryException(wptv);
	}
	// The state checks below use latestIdx, so they test the latest iterations and not the input
	// object.
	int latestIdx = qs.appendFrom(latestView);
	int inputIdx = qs.appendFrom(inputView); 

	// Column order is id then class name; findObject reads obj[0] and obj[1] in that order.
	qs.appendSelect(QueryUtil.getOidAttr(), new int[] {latestIdx}, false);
	qs.appendSelect(QueryUtil.getOidClassAttr(), new int[] {latestIdx}, false);


	qs.appendWhere(new SearchCondition(QueryUtil.getMasterAttr(),
					   SearchCondition.EQUAL, QueryUtil.getMasterAttr()),
                       new int[] {latestIdx, inputIdx});


	qs.appendAnd();
	qs.appendOpenParen();

	qs.appendWhere(new SearchCondition(QueryUtil.getIStatetr(), SearchCondition.EQUAL,
					   new ConstantExpression(IOPState.IOP_ABANDONED)),
                       new int[] {latestIdx});
	qs.appendOr();

	qs.appendWhere(new SearchCondition(QueryUtil.getIStatetr(), SearchCondition.EQUAL,
					   new ConstantExpression(IOPState.IOP_O_O)),
                       new int[] {latestIdx});
	qs.appendOr();

	qs.appendWhere(new SearchCondition(QueryUtil.getIStatetr(), SearchCondition.EQUAL,
					   new ConstantExpression(IOPState.IOP_TERMINAL)),
                       new int[] {latestIdx});
	qs.appendOr();


	qs.appendWhere(new SearchCondition(QueryUtil.getIStatetr(), SearchCondition.EQUAL,
					   new ConstantExpression(IOPState.IOP_DEPRECATED)),
                       new int[] {latestIdx});
	qs.appendCloseParen();

	if(logger.isDebugEnabled()) {
	    logger.debug("getSpec4PDMObjects: querySpec for finding \n\t "
			 + qs.toString());
	}
	return qs;
    }    
}
