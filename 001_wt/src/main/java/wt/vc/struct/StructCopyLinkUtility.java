package wt.vc.struct;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContained;
import wt.method.MethodContext;
import wt.sandbox.SandboxHelper;
import wt.series.Series;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.OneOffVersioned;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.wip.NonLatestCheckoutValidator;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * This class contains utilities to help validate copy links
 *
 */
public class StructCopyLinkUtility {
	 /**
	  * Given a WTValuedMap returns true if every persistable in it is revised. 
	  * @param map containing copies which will be stored in the database.
	  * @return true if every entry of the map is a revision, false otherwise.
	  */
	  public static boolean isRevise(WTValuedMap map)
	    		throws WTException
	  {
	        // An empty or null map yields false rather than a vacuous true, so "copy link on
	        // revise" never fires with nothing copied.
	        if (map == null || map.isEmpty())
	            return false;
	        Set<?> entrySet = map.entrySet();
	        // Every entry must be a revise. The first entry that fails stops the loop and returns
	        // false.
	        for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>)entrySet) {
	            Iterated iterated = (Iterated)entry.getKeyAsPersistable();
	            Iterated iterated2 = (Iterated)entry.getValueAsPersistable();
                if (!isRevise(iterated, iterated2)) {
                    return false;
                }
	        }
	  	  return true;	  
	  }
	
	  /**
	   * Returns true if the persistable is revised. Assumes that the copies will be
	   * persisted.
	   * 
	   * @param originalPersistable the original to be copied
	   * @param copyOfPersistable the copy to be persisted
	   * @return true if the copy is a revision of the original, false otherwise.
	   */
	  public static boolean isRevise(Iterated originalPersistable, Iterated copyOfPersistable)
	    		throws WTException
	  {
          // Non-Versioned copies cannot carry a version label, so they are never treated as
          // revisions.
          if (!(copyOfPersistable instanceof Versioned))
              return false;

	      // the copy is not a revision if it is checked out, a sandbox working copy or an insert node
	      if(copyOfPersistable instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable)copyOfPersistable))
	      {
	          return false; 
	      }
	      else if(StructCopyLinkUtility.isSandboxCheckedOut(copyOfPersistable))
	      {
	          return false;
	      }
	      else if(isSandboxWorkingCopy(copyOfPersistable))
	      {
	          return false;
	      }
	      else if(StructCopyLinkUtility.isInsertNode(copyOfPersistable))
	      {
	          return false;
	      }

	      // a revision is a latest iteration on another branch with a different version label
	      if(originalPersistable != null
	      && originalPersistable.getBranchIdentifier() != copyOfPersistable.getBranchIdentifier()
	      && originalPersistable.isLatestIteration()
          && copyOfPersistable.isLatestIteration()
	      && !((Versioned) originalPersistable).getVersionIdentifier().getValue()
	    		  .equals(((Versioned)copyOfPersistable).getVersionIdentifier().getValue())) 
	      {
	         return true;
	      }
	      else
	      {
	          return false;
	      }
	  }
	  
	  public static boolean isSandboxCheckedOut(Iterated iterated) 
	  	throws WTException {
		  return SandboxHelper.isCheckedOutToSandbox(iterated);
      }
	  
	  public static boolean isWIPCheckedOut(Iterated iterated) 
	  	throws WTException {
		  // Each step guards the next, so a missing checkout info or state counts as not checked
		  // out rather than throwing.
		  return iterated instanceof Workable && 
	    		  ((Workable)iterated).getCheckoutInfo() != null &&
	    		  ((Workable)iterated).getCheckoutInfo().getState() != null &&
	    		  ((Workable)iterated).getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_OUT);
 	  }
	  
	  public static boolean isCheckedOut(Iterated iterated) 
	  	throws WTException {
		  return isSandboxCheckedOut(iterated) || isWIPCheckedOut(iterated);
	  } 
  
	  public static boolean isSandboxWorkingCopy(Iterated iterated) 
      throws WTException {
		  return iterated
				  instanceof OneOffVersioned 
			  && iterated 
				  instanceof Versioned
			  && SandboxHelper.isObjectOneOff((Versioned)iterated);
	  }
	  
	  public static boolean isWIPWorkingCopy(Iterated iterated) 
      throws WTException {
		  return iterated instanceof Workable
			  && WorkInProgressHelper.isWorkingCopy((Workable)iterated);
	  }
	  
	  public static boolean isWorkingCopy(Iterated iterated) 
	  	throws WTException {
		  return isSandboxWorkingCopy(iterated) || isWIPWorkingCopy(iterated); 
	  }
  
	  /**
	   * Returns true if the object is hidden by the sandbox.
	   * 
	   * @param iterated the object to test
	   * @return true if the object is hidden
	   * @throws WTException
	   */
	  public static boolean isTerminal(Iterated iterated) 
	  		throws WTException
	  {
		  return SandboxHelper.isObjectHidden(iterated);
	  }
	  	
	  /**
	   * Returns true if the persistable is terminal and its version reference is
	   * contained in one of the sets stored under the sandbox check-in key of the
	   * method context.
	   * 
	   * @param persistable the object to test
	   * @return true if the persistable is terminal and in the sandbox checked in key,
	   *         false otherwise.
	   * @throws WTException
	   */
	  public static boolean isTerminalAndIsSandboxCheckin(Iterated persistable) 
	        throws WTException
	  {
	      boolean isInKey = false;

	      // Only hidden (terminal) objects can qualify, so a visible object returns false without
	      // reading the method context.
	      if(isTerminal(persistable))
	      {
	          // The value under this key is read as a set of sets of version references. Only one
	          // inner set needs to contain this object's version reference for the result to be
	          // true.
	          if(MethodContext.getContext().containsKey(SANDBOX_CHECKIN_KEY))
	          {
	              HashSet keys = 
	                  (HashSet)MethodContext.getContext().get(SANDBOX_CHECKIN_KEY);
	              if (keys != null)
	              {
	                  Iterator it = keys.iterator();
	                  while(it.hasNext())
	                  {
	                      Set key = (Set)it.next();
	                      if(key.contains(VersionReference.newVersionReference(persistable)))
	                      {
	                          isInKey = true;
	                          break;
	                      }
	                  }
	              }
	          }	
	      }
	      return isInKey;
	  }

	  /**
	   * Checks whether a describe link may be copied: either both roles are revised,
	   * or both the describes and the describedBy role are valid to copy.
	   * @param link the link to be copied
	   * @param map the Map of original objects to their copies
	   * @param forceCopy if true the describes role is always valid to copy
	   * @return true if the link may be copied
	   * @throws WTException
	   */
	  public static boolean isDescribeLinkValidToBeCopied(IteratedDescribeLink link, WTValuedMap map, boolean forceCopy)
	  		throws WTException
	  {
	      // The previous enforcement state is captured here and restored in finally, so nested
	      // calls such as isBothRolesRevised leave the caller's setting unchanged.
	      boolean priv = SessionServerHelper.manager.setAccessEnforced(false);
	      try
	      {
	          // The && binds tighter than ||. The link is valid if both roles are revised, or else
	          // if the describes check and the describedBy check both pass.
	          return isBothRolesRevised(map, link) ||
	                 isDescribesRoleValidToCopy(link.getDescribes(),
	                         (Iterated)map.getPersistable(link.getDescribes()), forceCopy) &&
	                 isDescribedByRoleValidToCopy(link.getDescribedBy(),
	                         (Iterated)map.getPersistable(link.getDescribedBy()), forceCopy);
	      }
	      finally
	      {
	          SessionServerHelper.manager.setAccessEnforced(priv);
	      }
	  }

	  public static boolean isDescribesRoleValidToCopy(Iterated original, Iterated copy, boolean forceCopy)
	  		throws WTException
	  {
	      if (forceCopy)
	          return true;
	      // The describes role may be copied when its original is visible, or hidden only because
	      // it is being checked in from a sandbox. The copy must also not be an insert node. A
	      // null copy passes the insert-node part.
	      return (!isTerminal(original) || isTerminalAndIsSandboxCheckin(original))
	              && (copy == null || !isInsertNode(copy));
	  }

	  public static boolean isDescribedByRoleValidToCopy(Iterated original, Iterated copy, boolean forceCopy)
	  		throws WTException
	  {
	      // A sandbox check-in wins over every later test, so this role is valid even when its
	      // copy is a revision.
	      if (isTerminalAndIsSandboxCheckin(original))
	          return true;
	      // A revised describedBy role is rejected here. Revised links are accepted only through
	      // the both-roles-revised path in isDescribeLinkValidToBeCopied.
	      if (isRevise(original, copy))
	          return false;
	      if (isInsertNode(copy))
	          return false;
	      return true;
	  }
	  
	  /**
	   * Returns true if the object is in the pre insert iteration key
	   * 
	   * @param persistable to check for
	   * @return true if the object appears in the pre insert iteration key
	   * @throws WTException
	   */
	  public static boolean isInsertNode(Iterated persistable) 
	          throws WTException
	  {
	      boolean isInKey = false;

	      // A null object is never an insert node. This lets callers pass a null copy from a map
	      // miss.
	      if(persistable == null)
	          return isInKey;

	      // A missing or empty pre-insert set means no object counts as an insert node.
	      if (MethodContext.getContext().get(StructServerHelper.PRE_INSERT_ITERATION_KEY) != null &&
	              ((WTSet)MethodContext.getContext().get(StructServerHelper.PRE_INSERT_ITERATION_KEY)).size() != 0) {
	          isInKey = ((WTSet)
                          MethodContext.getContext().get(StructServerHelper.PRE_INSERT_ITERATION_KEY)).contains(persistable);
	      }
	      return isInKey;
	  }
	  
	  /***
	   * This validates the link to see if the map contains the objects 
	   * on both roles and if those objects are revises of the 
	   * original objects
	   * @param revised the revised map that contains all revised persistables
	   * @param link the link that is to be copied.
	   * @return true only if both roles are revised.
	   * @throws WTException
	   */
	  public static boolean isBothRolesRevised(WTValuedMap revised, ObjectToObjectLink link)
	    		throws WTException
	  {
	      if (!(link instanceof IteratedDescribeLink))
	            return false;

			// Access enforcement is switched off so the role lookups and revise checks are not
			// blocked by the caller's permissions. The finally block restores the previous setting
			// even when a lookup throws.
			boolean priv = SessionServerHelper.manager.setAccessEnforced(false);
	
			try
	        {
                ObjectReference objRefA = (ObjectReference) link.getRoleAObjectRef();
                ObjectReference objRefB = (ObjectReference) link.getRoleBObjectRef();

	            Iterated persistableOfAA = null;
	            Iterated persistableOfA = null;
	            
	            Iterated persistableOfBB = null;
	            Iterated persistableOfB = null;
	            
	            // Scanning the entries only happens when both role references resolve in the map.
	            // Otherwise all four locals stay null and the method returns false without
	            // touching the entry set.
	            if (revised.getPersistable(objRefA) != null &&
	            	revised.getPersistable(objRefB) != null)
	            {
	                Set revisedSet = revised.entrySet();
	                for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) revisedSet)
	                {
	                    // The A check runs first, so a link whose two roles name the same object
	                    // only fills the A pair. The B locals then stay null and the result is
	                    // false.
	                    if (equals(entry.getKeyAsPersistable(), objRefA))
	                    {
	                        persistableOfAA = (Iterated)entry.getKeyAsPersistable();
	                        persistableOfA = (Iterated)entry.getValueAsPersistable();
	                    }
	                    else if(equals(entry.getKeyAsPersistable(), objRefB))
	                    {
	                        persistableOfBB = (Iterated)entry.getKeyAsPersistable();
	                        persistableOfB = (Iterated)entry.getValueAsPersistable();
	                    }
	                }
	            }
	
                return persistableOfA != null &&
                       persistableOfAA != null &&
	                   persistableOfB != null &&
	                   persistableOfBB != null &&
	                   isRevise(persistableOfAA, persistableOfA) &&
	                   isRevise(persistableOfBB, persistableOfB);
	
	        }
	        finally
	        {
	            SessionServerHelper.manager.setAccessEnforced(priv);
	        }	  
	  }
	  
	  /**
	   * Compares object identifiers, not instances, so a copy fetched separately from the database
	   * still matches the link's role reference. A persistable with no identifier yet would not
	   * match any stored role.
	   */
	  public static boolean equals(Persistable thePersistable, ObjectReference ref) 
	  	throws WTException
	  {
		  return PersistenceHelper.getObjectIdentifier(thePersistable)
              .equals(ref.getKey());   
	  }
	  
	  /**
	   * See the {@link #isSendToPDM(Iterated,Iterated)} method for details on 
	   * described links being sent to PDM, and vice versa.
	   */
	  public static boolean isSendToPDM(WTCollection allClassObjects, WTValuedMap revise) throws WTException
	  {
		  Iterator iterator = allClassObjects.persistableIterator();
		  boolean toPDM = false;
		  if (iterator.hasNext()) {
			  // Only the first link is examined. An empty collection returns false.
			  ObjectToObjectLink NIVALink = (ObjectToObjectLink)iterator.next();
			  // We only need to get one link, as they should all have
			  // the same Roles, and each check is only looking at
			  // the Roles of a Link.
			  Iterated roleA = (Iterated)NIVALink.getRoleAObject();
			  Iterated roleB = (Iterated)NIVALink.getRoleBObject();
			  // we only send to PDM if both roles qualify.
			  boolean roleAToPDM = isSendToPDM(roleA, revise);
			  boolean roleBToPDM = isSendToPDM(roleB, revise);
			  toPDM = roleAToPDM && roleBToPDM;
		  }
		  return toPDM;	
	  }
	  
	  public static boolean isSendToPDM(Iterated persistable, WTValuedMap map) throws WTException
	  {
		  // When the map has no copy for this object, the second role passed on is null, and that
		  // lookup fails the Workable test below.
		  Iterated revisePersistable = (Iterated)map.getPersistable(persistable);
		  return isSendToPDM(persistable, revisePersistable);
	  }
	  
	  /*** 
	   *  Returns true only if roleA is contained in a project and is terminal,
	   *  and roleB is contained in a PDMLinkProduct or a WTLibrary and is
	   *  checked in.
	   */
	  
	  public static boolean isSendToPDM(Iterated roleA, Iterated roleB) throws WTException
	  {
		  Class PROJECT;
		  Class PDMLINKPRODUCT;
		  Class WTLIBRARY;
		  try {
			  // These classes are loaded by name, so a class that is missing at runtime surfaces
			  // as a WTException instead of a linkage error.
			  PROJECT = Class.forName ("wt.projmgmt.admin.Project2");
			  PDMLINKPRODUCT = Class.forName ("wt.pdmlink.PDMLinkProduct");
			  WTLIBRARY = Class.forName ("wt.inf.library.WTLibrary");
		  } catch (ClassNotFoundException ex) {
			  throw new WTException(ex); 
		  }
		  
		  boolean contRoleA = roleA instanceof WTContained;
		  boolean roleAIsProject = false;
		  if (contRoleA) {
		      ObjectReference containerRef = 
		          ((WTContained)roleA).getContainerReference();
		      if (PROJECT.isAssignableFrom(
		              containerRef.getReferencedClass())) 
		      {
		          roleAIsProject = true;
		      }
		  }
		  
		  boolean contRoleB = roleB instanceof WTContained;
		  boolean roleBIsPDMLinkProduct = false;
		  boolean roleBIsLibrary = false;
		  if (contRoleB) {
		      ObjectReference containerRef = 
		          ((WTContained)roleB).getContainerReference();
		      // Product is tested before library. A container matching both is recorded only as a
		      // product, which gives the same outcome below.
		      if (PDMLINKPRODUCT.isAssignableFrom(
		              containerRef.getReferencedClass())) 
		      {
		          roleBIsPDMLinkProduct = true;
		      } else if (WTLIBRARY.isAssignableFrom(
		              containerRef.getReferencedClass())) 
		      {
		          roleBIsLibrary = true;
		      }
		  }
		  
		  if (roleAIsProject && (roleBIsPDMLinkProduct || roleBIsLibrary)) {
			  boolean terminalRoleA = isTerminal(roleA);
		      // Unlike isWIPCheckedOut, this does not guard against null checkout info or a null
		      // state.
		      boolean checkInRoleB = roleB instanceof Workable && ((Workable) roleB).getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_IN);
		      if (terminalRoleA && checkInRoleB)
		      {
			    return true;
		      } else 
		      {	  
		    	  return false;
		      }	  
		  } else 
		  {	  
		      return false;
		  }
	  }
	  
	  public static WTCollection toWTCollection(QueryResult qr)
	  	throws WTException {
		  // The set removes duplicate elements, so the collection can be smaller than qr.size().
		  WTCollection wtc = new WTHashSet(WTHashSet.getInitialCapacity(qr.size()));
		  while(qr.hasMoreElements())
			  	wtc.add(qr.nextElement());
		  return wtc;
	  }
	  
	  public static QueryResult toQueryResult(WTCollection wtc) throws WTException {
		  Vector v = new Vector(wtc.size());
		  Iterator it = wtc.persistableIterator();
		  while(it.hasNext()) v.add(it.next());
		  return new QueryResult(new ObjectVector(v));
	  }
	  
	  /**
	   * Checks if the link is a CopyLink on revise
	   * @param revised Map of original to revised objects
	   * @param link
	   * @return true if a copy actually happens
	   * @throws WTException
	   */
	  public static boolean isCopyLinkOnRevise(WTValuedMap revised, ObjectToObjectLink link)
	  		throws WTException
	  {
	      if (link instanceof IteratedDescribeLink)
	      {
			  return isCopyLinkOnRevise(revised) &&
			  		 isBothRolesRevised(revised, link);
		  }
		  else
		  {
		  		return false;
		  }
	  }
	  
	  /**
	   * Checks if the CopyLinkOnRevise feature is on and the 
	   * objects are a revise.
	   * @param revised the Map of original object to something to be persisted
	   * @return true if the feature is on and the objects are a revise. 
	   * @throws WTException
	   */
	  public static boolean isCopyLinkOnRevise(WTValuedMap revised)
	    		throws WTException
	  {
		  return StructServerHelper.COPY_LINK_ON_REVISE && isRevise(revised);
	  }
	  
	  public static boolean isNonLatestCheckout(
                                                ObjectToObjectLink link,
	                                            WTValuedMap map)
                          throws WTException
      {
          boolean result = false;
	      Persistable roleA = link.getRoleAObject();
	      Persistable roleB = link.getRoleBObject();
	      // Only roles that have an entry in the map are checked. Role B is examined only if role
	      // A did not already qualify.
	      if(roleA instanceof Workable && 
	         map.get(roleA) != null)
	        result = isNonLatestCheckout((Workable)roleA);

	      if(!result)
	      {
	          if(roleB instanceof Workable && 
	             map.get(roleB) != null)
	            result = isNonLatestCheckout((Workable)roleB);
	      }
	      return result;
      }

	  public static boolean isNonLatestCheckout(Workable workable)
	        throws WTException
	  {
	      // This holds only when the validator is enabled, the object is checked out through work
	      // in progress, and it is not the latest iteration.
	      return NonLatestCheckoutValidator.isEnabled(workable) 
	      	&& isWIPCheckedOut(workable)
	      	&& (!workable.isLatestIteration());	      
	  }
	  
	  /**
	   * Retrieve the latest iteration.
	   * @param set
	   * @return Iterated the latest iteration.
	   * @throws WTException
	   */
	  public static Iterated getLatestIteration(WTSet set) throws WTException
	  {
	        // A one-element set is returned directly without comparing series. An empty set fails
	        // on the iterator call instead.
	        if (set.size() == 1)
	      	  return (Iterated)set.persistableIterator().next();
	        // Iterations are indexed by their identifier value. If two members share a value, the
	        // later one replaces the earlier in the map.
	        Map map = new HashMap(WTHashSet.getInitialCapacity(set.size()));
	        for (Iterator ii = set.persistableIterator(); ii.hasNext();) {
	            Iterated next = (Iterated)ii.next();
	            map.put(next.getIterationIdentifier().getValue(), next);
	        }
	        Series maxSeries = null;
	        // Keeps the greatest series. For example, among iterations 1, 3 and 2, 3 is kept and
	        // its iterated object is returned.
	        for (Iterator ii = set.persistableIterator(); ii.hasNext();) {
	            Iterated next = (Iterated)ii.next();
	            if (maxSeries == null || next.getIterationIdentifier().getSeries().greaterThan(maxSeries))
	                maxSeries = next.getIterationIdentifier().getSeries();
	        }

		  	return (Iterated)map.get(maxSeries.getValue());
	  }

	  /**
	   * This key is shared with the structure service, which stores the sandbox check-in sets
	   * under it in the method context.
	   */
	  private static final String SANDBOX_CHECKIN_KEY = "StandardStructService:SandboxCheckinKey";
}
