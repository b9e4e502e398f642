package wt.vc;

import java.util.Collection;
import java.util.Iterator;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.series.FileBasedSeries;
import wt.series.MultilevelSeries;
import wt.series.SeriesHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.sessioniteration.SessionIterationHelper;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Checks that the series level and value of new or updated versions agree with their predecessor,
 * view, and control branch.
 */
public class VersionValidator
{
    private static final String RESOURCE = "wt.vc.vcResource";

    /**
     * Built once at class load. A veto while configuring these specs fails class initialization
     * instead of leaving a partly set spec.
     */
    private static final RefreshSpec LOCK_NO_ACCESS;
    private static final RefreshSpec FORCE_REFRESH_NO_ACCESS;

    static {
        try {
            LOCK_NO_ACCESS = new RefreshSpec();
            LOCK_NO_ACCESS.setLock(true);
            LOCK_NO_ACCESS.setDisableAccess(true);

            FORCE_REFRESH_NO_ACCESS = new RefreshSpec();
            FORCE_REFRESH_NO_ACCESS.setForceRefresh(true);
            FORCE_REFRESH_NO_ACCESS.setDisableAccess(true);

        }
        catch (WTPropertyVetoException ex) {
            // Shouldn't happen
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Validates versions to be created or updated. The series of each version
     * is validated to ensure it does not have a lower level then the series
     * of its immediate predecessor.
     *
     * @param versions
     *            The collection of versions to valdiate.
     * @param remoteChanges
     *            if not null, versions that have changes remote from /Windchill
     * @param doReviseCheck
     *            if true, performs the revise check on the predecessors
     */
    void checkVersionsValid(WTCollection versions, WTSet remoteChanges, boolean doReviseCheck)
        throws WTException
    {
        checkVersionsValid(versions, remoteChanges, doReviseCheck, true);
    }

    /**
     * Validates versions to be created or updated. The series of each version
     * is validated to ensure it does not have a lower level then the series
     * of its immediate predecessor.
     *
     * @param versions
     *            The collection of versions to valdiate.
     * @param remoteChanges
     *            if not null, versions that have changes remote from /Windchill
     * @param doReviseCheck
     *            if true, performs the revise check on the predecessors
     * @param allowFirstVersionRevise
     *            if false, file based series may skip the revise-in-series check
     */
    void checkVersionsValid(WTCollection versions, WTSet remoteChanges, boolean doReviseCheck,
        boolean allowFirstVersionRevise)
        throws WTException
    {
        // Null or empty input returns before any database work.
        if(versions == null || versions.size() == 0) {
            // Null set or empty sets are always valid.
            return;
        }
        //
        // Check the series for each of the objects in the set.
        //
        WTArrayList validatedObjs = new WTArrayList(versions.size());
        WTArrayList objsToReviseCheck = new WTArrayList(versions.size());
        WTValuedMap controlBranchMap = VersionControlServerHelper.getControlBranchMap(versions);
             // Map of versioned object to its control branch
        CollectionsHelper.manager.refresh(controlBranchMap.wtValues(), FORCE_REFRESH_NO_ACCESS);

        WTValuedMap predecessors = VersionControlHelper.getPredecessors(versions, false);
        // Predecessors are restored so that their series and views can be read in the loop.
        CollectionsServerHelper.manager.restore(predecessors.wtValues());

        // inflate the masters of the versions and their predecessors in one batch
        inflateMasters(versions, predecessors.wtValues());

        Iterator iter = versions.persistableIterator();
        while(iter.hasNext()) {
            Versioned version = (Versioned)iter.next();
            Versioned previousIteration = (Versioned)predecessors.getPersistable(version);

            //
            // The series must be in range.
            //
            MultilevelSeries verSeries = VersionControlHelper.getVersionIdentifier(version).getSeries();
            SeriesHelper.validateInSeriesRange(verSeries);
            int verLevel = verSeries.getLevel();
            MultilevelSeries parentSeries = null;
            int parentLevel = 0;

            // With no predecessor the version must be level 1. With a predecessor and no views the
            // parent level counts as 1 and the expected level stays 1.
            int expectedLevel = 1;
            boolean singleLabelMode = false;
            if(previousIteration != null) {
                parentSeries = VersionControlHelper.getVersionIdentifier(previousIteration).getSeries();
                parentLevel = 1;

                if(version instanceof ViewManageable) {
                     // a view change may require a new level of the version series;
                     // in single label level mode the level is always 1
                     ViewManageable previousVM = (ViewManageable)previousIteration;
                     ViewManageable thisVM = (ViewManageable)version;
                     ViewReference previousViewRef = previousVM.getView();
                     ViewReference thisViewRef = thisVM.getView();
                     if(previousViewRef != null && thisViewRef != null) {
                         // Within one view the level carries over from the parent. For example, a
                         // parent at level 2 expects 2, or 3 after a view change that adds a
                         // level.
                         expectedLevel = parentLevel = parentSeries.getLevel();
                         boolean viewsDiff = !thisViewRef.equals(previousViewRef);
                        if(viewsDiff || ViewHelper.areVariationsDifferent(thisVM,previousVM)) {
                            singleLabelMode = ViewHelper.service.isSingleLevelRevisionLabelMode(
                                (ViewManageable)version);
                            WTContainerRef wtContainerRef = null;
                            if (version instanceof WTContained) {
                               wtContainerRef = WTContainerHelper.service.getOrgContainerRef((WTContained)version);
                            }
                            // In single label mode a view or variation change still resets the
                            // expected level to 1.
                            if(singleLabelMode)
                                expectedLevel = 1;  // in single label mode, the version's level is always 1.
                            else if(viewsDiff &&
                                    (!(ViewHelper.service.areVariationsEnabled(wtContainerRef)) ||
                                     (!(ViewHelper.service.isSiblingOf((View)(thisViewRef.getObject()),(View)(previousViewRef.getObject())))))) 
     {
                                // a view change adds a level unless variations are enabled and the views are siblings
                                expectedLevel++;
                            }
                        }
                     }
                     else if(previousViewRef!=null || thisViewRef!=null) {
                        throw new VersionControlException(RESOURCE, "61",
                                                          new Object[] {IdentityFactory.getDisplayIdentity(version)});
                     }
                 }
            }
            // In skip-version-checks mode a level mismatch is tolerated.
            if( verLevel != expectedLevel) {
                boolean isSkipVersionChecks = StandardVersionControlService.isSkipVersionChecksMode();
                if(!isSkipVersionChecks) {
                    if(singleLabelMode) {
                        throw new VersionControlException(RESOURCE, "71",
                                          new Object[] {IdentityFactory.getDisplayIdentity(version)});
                    }
                    throw new VersionControlException(RESOURCE, "56",
                                          new Object[] {IdentityFactory.getDisplayIdentity(version)});
                }
            }
            ControlBranch branch = (ControlBranch)controlBranchMap.getPersistable(version);
            // When a control branch exists, its version id must equal this version's series value
            // exactly.
            if(branch != null) {
                String seriesValue = verSeries.getValue();
                if(seriesValue.equals(branch.getVersionId()) == false) {
                    throw new VersionControlException(RESOURCE, "57",
                                                      new Object[] {
                                                          IdentityFactory.getDisplayIdentity(version)});
                }
            }

            // Skip versions with remote changes, iterations other than the first,
            // working copies, session iterations and versions without a predecessor.
            //
            if( (remoteChanges != null && remoteChanges.contains(version.getMaster())) ||
                !VersionControlHelper.service.isFirstIteration(version) ||
                (version instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)version)) ||
                (version instanceof SessionEditedIteration &&
                SessionIterationHelper.isSessionIteration((SessionEditedIteration) version)) ||
                previousIteration == null )
            {
                continue;
            }
            else if (version instanceof OneOffVersioned && VersionControlHelper.isAOneOff((OneOffVersioned)version)) {
                if ((previousIteration instanceof OneOffVersioned) && VersionControlHelper.isAOneOff((OneOffVersioned)previousIteration)) {
                    if (!verSeries.equals(parentSeries)) {
                        throw new VersionControlException(RESOURCE, "15",
                        new Object[]{IdentityFactory.getDisplayIdentity(previousIteration)});
                        }
                }
                continue;
            }

            //
            // The new series may not be lower than the predecessor's series and may be
            // at most one level deeper.
            //
            boolean isSkipVersionChecks = StandardVersionControlService.isSkipVersionChecksMode();
            // The new level must be the parent level or one more. For example, with a parent at
            // level 1, levels 1 and 2 pass and 3 fails. Outside single label mode the series may
            // also not be lower than the parent's series.
            if(!isSkipVersionChecks && ((!singleLabelMode && verSeries.lessThan(parentSeries)) || verLevel < parentLevel ||
               verLevel > parentLevel + 1)  ){

                throw new VersionControlException(RESOURCE, "54",
                                                  new Object[] {
                                                      IdentityFactory.getDisplayIdentity(version),
                                                      parentSeries.getValue()});
            }
            // Single label versions skip the deeper-level checks and are never added to the revise
            // check.
            if (singleLabelMode == true) {
               continue;
            }
            if(verLevel > parentLevel) {
                //
                // Deeper level: check for a revise-in-series.
                //
                boolean revisingInSeries = true;
                if(isSkipVersionChecks) {
                    // in "Skip Version Checks Mode" revise-in-series is not required
                    revisingInSeries = false;
                }
                else if(!allowFirstVersionRevise) {
                    Object parentObj     = null;
                    Object verSeriesObject = null;
                    //
                    // File based series are only checked when they carry the no-seed marker.
                    //
                    try {
                        parentObj        = parentSeries.getSubvalue();
                        verSeriesObject  = verSeries.getSubvalue();
                        if (parentObj instanceof FileBasedSeries && verSeriesObject instanceof FileBasedSeries) {
                            FileBasedSeries refObj = (FileBasedSeries)parentObj;
                            FileBasedSeries localObj  = (FileBasedSeries)verSeriesObject;

                            if (!(refObj.getMaturity().equals("$$$NO_SEED!!!") && localObj.getMaturity().equals("$$$NO_SEED!!!")))
                            {
                                revisingInSeries = false;
                            }
                        }
                    }
                    catch (WTPropertyVetoException wtpve) {
                        throw new VersionControlException(wtpve);
                    }
                }
                if(revisingInSeries){
                    try {
                        // the predecessor's series moved to the right must equal the new series
                        parentSeries.toRight();
                    }
                    catch (WTPropertyVetoException wtpve) {
                        throw new VersionControlException(wtpve);
                    }

                    if(parentSeries.getValue().equals(verSeries.getValue()) == false) {
                        throw new VersionControlException(RESOURCE, "54",
                                                          new Object[] {
                                                              IdentityFactory.getDisplayIdentity(version),
                                                              VersionControlHelper.getVersionIdentifier(
                                                                  previousIteration).getSeries()});
                    }
                }
                continue;
            }
            else {
                //
                // Same level: the series must be a valid new series.
                //
                SeriesHelper.valdidateNewSeries(verSeries);
                if( isSkipVersionChecks) {
                    continue;
                }
            }
            // add both objects to revise check
            validatedObjs.add(version);
            objsToReviseCheck.add(previousIteration);
        }

        // Predecessors are locked before the revisability check so they cannot change between the
        // check and the save.
        if (doReviseCheck && objsToReviseCheck.size() > 0){
            // refreshing the previous iterations with a lock
            CollectionsHelper.manager.refresh(objsToReviseCheck, LOCK_NO_ACCESS);

            ReviseValidator.isRevisable(objsToReviseCheck, validatedObjs, true, true);
        }
    }

    /**
     * Collects the master references of every iterated object in all the collections and inflates
     * them in a single batch instead of one by one.
     */
    private void inflateMasters(WTCollection... collections)
        throws WTException {
        if (collections == null || collections.length == 0) {
            return;
        }
        // Initial capacity is only an estimate: the first collection's size times the number of
        // collections.
        WTCollection masters = new WTArrayList(collections[0].size() * collections.length);
        for (WTCollection versions : collections) {
            for (Iterator<Iterated> iterator = (Iterator<Iterated>)versions.persistableCollection().iterator();
                 iterator.hasNext();) {
                Iterated iterated = iterator.next();
                masters.add(iterated.getMasterReference());
            }
        }
        masters.inflate();
    }
}
