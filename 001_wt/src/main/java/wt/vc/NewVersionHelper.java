package wt.vc;

import java.util.Iterator;
import java.util.Map;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

/**
 * Helper class for new version handling.
 */
public class NewVersionHelper {


    /**
     * check to see if non-latest revise is enabled for every object of a given collection 
     * @param checkEnabledResults map from NonLatestReviseValidator.checkEnabled 
     * @return true if the map is not empty and has no objects for which it is disabled
     * @throws WTException
     * @see wt.vc.NonLatestReviseValidator
     * @see wt.vc.NonLatestReviseValidator#checkEnabled(WTCollection)
     */
    public static boolean checkEnabled(Map<Boolean, WTCollection> checkEnabledResults) throws WTException{

        // The map must hold at least one entry, and the FALSE (disabled) bucket must be absent. A
        // map with only a TRUE entry counts as enabled. An empty or null map does not.
        if(checkEnabledResults != null
           && checkEnabledResults.size() > 0
           && checkEnabledResults.get(Boolean.FALSE) == null){
            return true;
        } else {
            return false;
        }
    }//checkEnabled

    /**
     * sets the predecessorRef of the Versioned values in predMap 
     * to the latest revision of their keys
     * @param predMap - map of Versioned objects for which new predecessorRef should be set
     * @throws WTException 
     */
    public static void setNonLatestRevisePredecessors(WTValuedMap predMap) throws WTException{

        // latestMap is keyed by the same objects as predMap. Each value is the latest revision of
        // that key's branch, which becomes that key's predecessor.
        WTValuedMap latestMap = VersionControlHelper.service.getLatestRevisions(predMap.wtKeySet());
        Iterator latestIter = latestMap.entrySet().iterator();

        while (latestIter.hasNext()) {

            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)latestIter.next();
            Versioned latest = (Versioned) entry.getKeyAsPersistable();
            Versioned pred = (Versioned) entry.getValueAsPersistable();

            Versioned iter = (Versioned) predMap.getPersistable(latest);

            // An entry whose key has no match in predMap is ignored.
            if (iter != null){
                VersionControlServerHelper.setPredecessor(iter, ObjectReference.newObjectReference(pred));
            }
        }
    }

    /**
     * Get map of Versioned to host object that iteration is derived from 
     * @param objs iterations
     * @return map of iteration to host object derived from
     * @throws WTException
     */
    private static WTValuedMap getNewVersionDerivedFromMap(WTCollection objs) throws WTException{
   
        WTValuedMap map = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(objs.size()));
        for (Iterator iter = objs.persistableIterator(); iter.hasNext();){
            Versioned iter2Check = (Versioned) iter.next();
            ObjectReference derivedFromRef = VersionControlHelper.getDerivedFrom(iter2Check);
            // A reference without a key counts as no derived-from source.
            if (derivedFromRef != null && derivedFromRef.getKey() != null){
                map.put(iter2Check, derivedFromRef);
            }
        }//for
        return map;
    }//getNewVersionDerivedFromMap


    /**
     * update ControlBranch attributes for the case where non-latest revise is enabled
     * in this case, the branchPoint != predecessor in some cases
     * does nothing if non latest revise is not enabled
     * @param iterToBranchMap iteration -> ControlBranch
     * @throws WTException
     */

    public static void updateControlBranchAttributesNonLatestRevise(Map<Iterated, ControlBranch> iterToBranchMap) throws WTException{

        //filter out non-applicable objects
        WTValuedMap checkMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(iterToBranchMap.size()));
        checkMap.putAll(iterToBranchMap);

        // If any object in the collection has non-latest revise disabled, the whole batch is left
        // untouched.
        Map validatorResults = NonLatestReviseValidator.checkEnabled(checkMap.wtKeySet());
        if (! checkEnabled(validatorResults)){
            return;
        }

        WTCollection nonLatestRevised = getNonLatestRevised(checkMap.wtKeySet().subCollection(Versioned.class));

        if (nonLatestRevised.isEmpty()){
            return;
        }

        //get map of new iteration to derivedFrom
        WTValuedMap newVDerivedFrom = getNewVersionDerivedFromMap(nonLatestRevised);

        //get cross branch latest revisions
        WTValuedMap latestMap = VersionControlHelper.service.getLatestRevisions(newVDerivedFrom.wtValues());
        // Both sides are inflated in one batch. This avoids loading them one at a time in the loop
        // below.
        latestMap.wtKeySet().inflate();
        latestMap.wtValues().inflate();
        
        Iterator iter = newVDerivedFrom.entrySet().iterator();
        while(iter.hasNext()){
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
            Versioned newVIter = (Versioned) entry.getKeyAsPersistable();
            Versioned newVBranchPoint = (Versioned) entry.getValueAsPersistable();

            ControlBranch newControlBranch = (ControlBranch) checkMap.getPersistable(newVIter);
            Versioned newVPred = (Versioned) latestMap.getPersistable(newVBranchPoint);

            // With no latest revision found for the branch point, only the branch point is set and
            // the predecessor stays as it was.
            if (newVPred != null){
                // The predecessor reference points at the ControlBranch row whose id is the branch
                // identifier of the latest revision.
                ObjectIdentifier newVBID = ObjectIdentifier.newObjectIdentifier(ControlBranch.class, newVPred.getBranchIdentifier());
                try {
                    newControlBranch.setPredecessorReference(ObjectReference.newObjectReference(newVBID));
                } catch(WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
            }

            try {
                newControlBranch.setBranchPoint(ObjectReference.newObjectReference(newVBranchPoint));
            } catch(WTPropertyVetoException wtpve){
                throw new WTException(wtpve);
            }

        }//while
        return;
    }//updateControlBranchAttributesNonLatestRevise

        /**
         * get versions that are new revises & non latest revised, i.e. whose
         * predecessor and derivedFrom are in different branches
         * this function should only be called if non-latest revise is enabled 
         * 
         * @param objs objects to check
         * @return subset of non-latest revised objs
         * @throws WTException
         */
    private static WTCollection getNonLatestRevised(WTCollection objs) throws WTException{

        WTCollection returned = new WTArrayList(objs.size());

        for (Iterator iter = objs.persistableCollection().iterator(); iter.hasNext();){
            Versioned obj = (Versioned) iter.next();

            ObjectReference predRef = VersionControlHelper.getPredecessor(obj);
            ObjectReference derivedFromRef = VersionControlHelper.getDerivedFrom(obj);

            if (predRef == null || derivedFromRef == null){
                continue;
            }

            // When the predecessor equals derivedFrom, this is an ordinary revise of the latest
            // version.
            if (predRef.equals(derivedFromRef)){
                continue;
            }

            Versioned predV = (Versioned) predRef.getObject();
            Versioned derivedFromV = (Versioned) derivedFromRef.getObject();

            if (VersionControlHelper.inSameBranch(predV, derivedFromV)){
                continue;
            }
            
            // Between view-managed objects, the revise counts as non-latest only when the view
            // variations match. Differing variations mean a view branch, not a non-latest revise.
            if (predV instanceof ViewManageable && derivedFromV instanceof ViewManageable){
                boolean areViewsDifferent = ViewHelper.areViewVariationsDifferent((ViewManageable)predV, (ViewManageable)derivedFromV);
                if (! areViewsDifferent){
                    returned.add(obj);
                    continue;
                }
                else {
                    continue;
                }
            }

            returned.add(obj);

        }//for
        return returned;
    }//getNonLatestRevised
    
    /**
     * return next version id with non-latest revise considered
     * @param objectToVersion 
     * @throws WTException
     * @see VersionControlHelper#nextVersionId(Versioned)
     * @see NonLatestReviseValidator#isEnabled(Versioned)
     */
    public static VersionIdentifier nextVersionId(Versioned objectToVersion) throws WTException {
        
        if (NonLatestReviseValidator.isEnabled(objectToVersion)){
            WTCollection checkCol = new WTArrayList(1);
            checkCol.add(objectToVersion);
            WTKeyedMap nextVMap = nextVersionIds(checkCol);
            
            // The collection holds one object, so the map has exactly one value.
            return (VersionIdentifier) nextVMap.values().iterator().next();
        } else {
            try {
                return VersionControlHelper.nextVersionId(objectToVersion);
            }
            catch(WTPropertyVetoException wtpve){
                throw new WTException(wtpve);
            }
        }
        
    }
    
    /**
     * return next version ids for objs, based on their latest revisions
     * 
     * @param objs 
     * @return Versioned -> VersionIdentifier of next revision
     * @throws WTException
     * @see VersionControlHelper#nextVersionId(Versioned)
     * @see VersionControlHelper#getLatestRevisions(WTCollection)
     * @see NonLatestReviseValidator#isEnabled(Versioned)
     * @see NonLatestReviseValidator
     */
    public static WTKeyedMap nextVersionIds(WTCollection objs) throws WTException{

        if (objs == null) {
            return new WTKeyedHashMap(0);
        }

        if(objs.size() == 0) {
            return new WTKeyedHashMap(0);
        }

        // This rejects any non-Versioned member before the latest lookup, which would otherwise
        // fail on a cast.
        if (objs.size() != objs.subCollection(Versioned.class).size()){
            throw new WTRuntimeException("Collection contains non-Versioned.  Only wt.vc.Versioned objects supported.");
        }

        //map of iteration -> latest
        WTValuedMap latestMap = VersionControlHelper.service.getLatestRevisions(objs);
        
        return nextVersionIds(latestMap);
    }
    
    /**
     * The next id is computed from the latest revision, not from the key itself. Revising an old
     * version still gets the identifier that follows the newest one.
     */
    protected static WTKeyedMap nextVersionIds(WTValuedMap latestMap) throws WTException{
        
        WTKeyedMap returnMap = new WTKeyedHashMap(latestMap.size());
        
        for(Iterator iter = latestMap.entrySet().iterator(); iter.hasNext();){
            WTValuedMap.WTValuedEntry tmpEntry = (WTValuedMap.WTValuedEntry) iter.next();

            Versioned vKey = (Versioned) tmpEntry.getKeyAsPersistable();
            Versioned vLatest = (Versioned) tmpEntry.getValueAsPersistable();
            
            //not used right now
            ObjectReference newDerivedFromRef = null;
            
            VersionIdentifier nextIdentifier = null;
            try {
                 nextIdentifier = VersionControlHelper.nextVersionId(vLatest);
            }
            catch(WTPropertyVetoException wtpve){
                throw new WTException(wtpve);
            }
            
            returnMap.put(vKey, nextIdentifier);
        }//for
        
        return returnMap;
    }//nextVersionIds

    
    /**
     * When non-latest revise is enabled, REVISE access is checked on both the object and its
     * branch's latest revision. When disabled, it is checked on the object only. A single denial
     * fails the whole batch.
     */
    public static void validateReviseAccessPermission(WTCollection objs) throws WTException{
        validateReviseAccessPermissionCollection(objs);

        Map map = NonLatestReviseValidator.checkEnabled(objs);
        
        //perform check on latest objects
        WTCollection latestToCheck = new WTHashSet();
        WTCollection noLatestToCheck = new WTHashSet();
        WTCollection checkAccess = new WTHashSet();
        
        populateCheckAccessCollections(map, latestToCheck, noLatestToCheck);

        checkAccess.addAll(noLatestToCheck);

        LatestVersionsHelper latestVersionsHelper = new LatestVersionsHelper();
        WTValuedMap latestMap = latestVersionsHelper.getLatestRevisions(latestToCheck);

        checkAccess.addAll(getAllRevisionsToValidateAccess(latestToCheck, latestMap));
        AccessControlHelper.manager.checkAccess(checkAccess, AccessPermission.REVISE);
    }//validateReviseAccessPermission

    protected static WTCollection getAllRevisionsToValidateAccess(WTCollection latestToCheck, WTValuedMap latestMap) throws WTException {

        if (latestToCheck.size() == 0){
            return new WTHashSet(0);
        }

        WTCollection returnCol = new WTHashSet();

        for (Iterator iter = latestToCheck.persistableIterator(); iter.hasNext();){
            Versioned iterationToCheck = (Versioned) iter.next();
            returnCol.add(iterationToCheck);

            // latestMap is looked up by branch key (class plus branch id), not by the iteration
            // itself.
            VersionForeignKey fK = VersionForeignKey.newVersionForeignKey(iterationToCheck.getClass(),iterationToCheck.getBranchIdentifier());
            Versioned latestV = (Versioned) latestMap.getPersistable(fK);
            // If the branch has no latest revision, null is added here.
            returnCol.add(latestV);
        }//for

        return returnCol;
    }//getAllRevisionsToValidateAccess

    protected static void validateReviseAccessPermissionCollection(WTCollection objs) throws WTException{
        if (objs == null) {
            return;
        }

        if(objs.size() == 0) {
            return;
        }

        if (objs.size() != objs.subCollection(Versioned.class).size()){
            throw new WTRuntimeException("Collection contains non-Versioned.  Only wt.vc.Versioned objects supported.");
        }

    }//validateReviseAccessPermissionCollection

    protected static void populateCheckAccessCollections(Map<Boolean, WTCollection> map, WTCollection latestToCheck, WTCollection noLatestToCheck) throws WTException{

        // Objects with non-latest revise enabled also need their latest revision checked. The
        // disabled ones are checked only as they are.
        if (map.get(Boolean.TRUE) != null){
            latestToCheck.addAll(map.get(Boolean.TRUE));
        }

        if(map.get(Boolean.FALSE) != null){
            noLatestToCheck.addAll(map.get(Boolean.FALSE));
        }

    }//populateCheckAccessCollections
}//NewVersionHelper
