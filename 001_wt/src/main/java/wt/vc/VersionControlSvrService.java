package wt.vc;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The VersionControlSvrService defines the server side interface of the VersionControl Service.
 */
public interface VersionControlSvrService
{

 /**
 * This method appends the given iteration.
 */
    public Iterated appendIteration(long select,
                                    Iterated versioned)
        throws WTException;

/**
 * This method deletes an iteration.
 */    


 public void deleteIteration()  ;


/**
 * This method inserts an iteration.
 */    

  public void insertIteration()   ;


/**
 * This method constructs a new one-off version of the given object.
 * @param versioned the object to create a one-off version of.
 * @return The new one-off version
 */

   public OneOffVersioned constructNewOneOffVersion( OneOffVersioned versioned)
      throws WTException, VersionControlException, WTPropertyVetoException;


/**
 * This method constructs new one-off versions of the given objects.
 * @param versioned A collection of one-off versioned objects
 * @return A WTValuedMap of the given objects to their new one-off versions.
 */
     public WTValuedMap constructNewOneOffVersions( WTCollection versioned)
      throws WTException, VersionControlException, WTPropertyVetoException;

/**
 * This method updates the version identifier for a given version.
 * @param versioned the version to update.
 * @param vid the new version identifier.
 */
    public Versioned updateVersionIdentifier(Versioned versioned, 
                                             VersionIdentifier vid)
                  throws WTException;

    /**
     * An overload with two extra flags. Judging by their names, they control whether the master
     * can be set to null and whether privileges are checked; the effect of each flag depends on
     * the implementing service.
     */
    public Versioned updateVersionIdentifier(Versioned versioned, 
                                             VersionIdentifier vid,
                                             boolean setMasterNullOption,
                                             boolean checkPrivileges)
                  throws WTException;

/**
 * This method moves the branch points of a mastered object to the latest version.
 * @param branchedFrom The branched from object.
 * @return The Boolean indicating what happened.
 */

    public boolean floatBranchPointsToLatest( Mastered branchedFrom)
    throws WTException;

/**
 * This will create a newer iteration for a non-WT object.
 * @param versioned Non WT Object
 * @return Iterated newly created iteration 
 */

    Iterated newIterationForNonWTObject( Iterated versioned)
        throws WTException, VersionControlException;

 /**
 * This method unlinks the given iterations from their predecessor iterations.
 *@param iterations the iterations to unlink.
 *@param predecessorRefs the predecessors to be removed.
 */

     void unlinkPredecessorIterations(WTCollection iterations, WTCollection predecessorRefs)
        throws WTException, VersionControlException;


 /**
 * Returns a reference map for the given versioned objects.
 *@param versioned WTCollection of versioned objects.
 */

     WTValuedMap getVersionReferenceMap(WTCollection versioned)
    throws WTException;



 /**
 * Returns a reference map to the latest iterations of the given iterated objects.
 *@param iterated WTCollection of iterated objects.
 */

     WTValuedMap getLatestReferenceMap(WTCollection iterated)
    throws WTException;


}
