package wt.sandbox;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.ClassViewExpression;
import wt.query.ConstantExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

class GetSubsetWithWorkingCopyInSandbox {
  
  private final static Logger logger;
  static {
    try {
      logger= LogR
            .getLogger(GetSubsetWithWorkingCopyInSandbox.class.getName());
    }
    catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }
  
  // If version is not sepecify in collection, then find out all versions of which in collection that are in current branch.
  static WTSet get(WTCollection coll, WTContainerRef prodRef) throws WTException {
	  logger.trace("entering get...checking for different version");
	  return get(coll,prodRef,false);
  }
  
  static WTSet get(WTCollection coll, WTContainerRef prodRef, boolean checkSameVer) throws WTException {	  
	  return get(coll, prodRef, checkSameVer, false);
  }
  
  private static QuerySpec constructQuery(WTCollection coll, long prodId, int keyMask, boolean checkSameVer, boolean mutable) throws QueryException {
	  logger.trace("entering constructQuery...");
		Class targetClass = Interoperable.class;
		//create a classViewExpression for candidate
		ClassViewExpression cand = new ClassViewExpression(targetClass);
		
		// append the cond for candidate on a criteria to limit the query scope. e.g. in a given container
		QueryUtil.appendObjOrVerCriteriaOnClassViewExpression(coll, cand);
		    
		//create a classViewExpression for branchedAlternative	
		ClassViewExpression alternative = new ClassViewExpression(targetClass);
		
		QuerySpec qs = new QuerySpec();	
		// Candidate rows come from the given collection; the alternative alias is a second copy of
		// the same view, joined to the candidate below.
		int tvi = qs.appendFrom(cand);
		int tvi1 = qs.appendFrom(alternative);
		
		int selectID = -1;
		// select class
		qs.appendSelect(QueryUtil.getOidClassAttr(), new int[]{tvi}, false);
		
		// A key mask of 2 means the caller's collection is keyed by branch, so the branch id is
		// selected to match. Any other mask selects the object id instead.
		if(keyMask==CollectionsHelper.VERSION_FOREIGN_KEY) {
		// select product vnumber
			qs.appendSelect(QueryUtil.getBranchIdAttr(), new int[]{tvi}, false);
		}
		else {
		// select product object identifiers
			qs.appendSelect(QueryUtil.getOidAttr(), new int[]{tvi}, false);
		}

		// The container restriction is set on the alternative view itself, so only rows in the
		// given container count as other versions.
		SearchCondition sc = new SearchCondition(QueryUtil.getCntrAttr(), SearchCondition.EQUAL, new ConstantExpression(prodId));
		try {
			alternative.setWhere(sc);
		} catch (WTPropertyVetoException e) {
			throw new QueryException(e);
		}		
		
		// When mutable is set, deprecated rows count as well as IOP_O_O rows. Otherwise only
		// IOP_O_O rows match.
		if(mutable) {
			String[] states = {IOPState.IOP_O_O.toString(), IOPState.IOP_DEPRECATED.toString() };
			qs.appendWhere( new SearchCondition(QueryUtil.getIStatetr(),
					SearchCondition.IN,
					new ArrayExpression(states)),
					new int[] { tvi1 });
		}
		else {
			qs.appendWhere( new SearchCondition(QueryUtil.getIStatetr(),
							SearchCondition.EQUAL,
							new ConstantExpression(IOPState.IOP_O_O )),
							new int[] { tvi1 });
		}
		    
		// For objects in the same container, we want to check if other version of them exist for example in sandbox baseline.
		qs.appendAnd();
		// match on the master, or restrict to the same version through the sandbox checkout link when checkSameVer is set
		if(!checkSameVer) {
			// Without checkSameVer, any row on the same master matches, so every version of a
			// collected object is found.
			qs.appendWhere(new SearchCondition(QueryUtil.getMasterAttr(), SearchCondition.EQUAL, QueryUtil.getMasterAttr()),
					new int[] {tvi, tvi1});
		}
		else {
			// With checkSameVer, rows are joined through SandboxCheckoutLink: the candidate must
			// be the original copy and the alternative's branch the working copy of the same link.
			int tvi2 = qs.appendClassList(SandboxCheckoutLink.class, false);
			qs.appendWhere(new SearchCondition(QueryUtil.getOidAttr(), SearchCondition.EQUAL, QueryUtil.getSclOrigCopyRefAttr()),
					new int[] {tvi, tvi2});
			qs.appendAnd();			
			qs.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(), SearchCondition.EQUAL, QueryUtil.getSclWrkgCopyRefAttr()),
					new int[] {tvi1, tvi2});		
		}

		if(logger.isDebugEnabled()) {
			logger.debug("Query spec = " + qs.toString());
		}
		
		return qs;	
  }
  
  /**
   * Returns the candidates that have a matching row in the container, keyed the same way as coll.
   * A null collection gives an empty set, and an empty collection gives an empty set with coll's
   * key mask. Neither case queries the database.
   */
  static WTSet get(WTCollection coll, WTContainerRef prodRef, boolean checkSameVer,  boolean mutable)
      				throws WTException {
	  if(logger.isDebugEnabled()) {
		  logger.trace("entering get...: restrict to the same version? = " + checkSameVer);
	  }
	  
	  WTHashSet branches = null;

	  if(coll==null) {
		  branches = new WTHashSet (0,0);
	  		
		  return branches;
	  }
	  
	  branches = new WTHashSet (coll.size(), coll.getKeyMask());
		
	  if(coll.size()==0) {
		  return branches;
	  }

		// prodRef must hold an ObjectIdentifier key, or the cast fails.
		long prodId = ((ObjectIdentifier)prodRef.getKey()).getId();
		QuerySpec qs = constructQuery(coll, prodId, coll.getKeyMask(), checkSameVer, mutable);

		PersistenceServerHelper.manager.query(qs, branches);
		
		if(logger.isDebugEnabled()) {
			logger.debug("Returning results: " + branches.toString());
		}
		return branches;
  }

}
