/*
 * Decides which ApplicationData items may be downloaded from Representations, and returns a map
 * from each ApplicationData to a Boolean. Three static flags are read once from the visualization
 * helper when the class loads. They choose whether thumbnail roles skip the check, and whether the
 * Representable behind a granted Representation must also pass, by READ or by DOWNLOAD. A list of
 * exactly one info goes through the per-object hasAccess, which reads and fills a cached target
 * object. Longer lists, and an empty one, take a batch path that groups content first by
 * Representation and then by Representable, so each permission check runs once per collection.
 */
package wt.representation;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessDelegateInfo;
import wt.content.ContentHolder;
import wt.content.ContentRoleType;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.util.WTException;
import wt.wvs.VisualizationHelperFactory;
import wt.wvs.VisualizationHelperIfc;
import wt.wvs.WVSContentDownloadAccessDelegate;
import wt.wvs.WVSLogger;

/**
 * Permission work is done by inherited helpers (the collection hasAccess, hasDownloadAccess,
 * isAccessible, filterToNonAccessible and the cached target object accessors); this class decides
 * which objects are checked and how each result maps back to content items.
 */
public class RepresentationContentDownloadAccessDelegate extends WVSContentDownloadAccessDelegate {

    //--------------------------------------------------------------------------
    // Static class members
    //--------------------------------------------------------------------------

    private static final WVSLogger logger = WVSLogger.getLogger(RepresentationContentDownloadAccessDelegate.class,"wt.wvs.content");

    /**
     * When true, a Representation that passed its DOWNLOAD check also needs its Representable to
     * pass; when false, the Representation result decides alone.
     */
    private static boolean isPerformRepresentableAccessCheck;

    /**
     * Chooses the Representable check used when the flag above is true: READ accessibility if
     * true, DOWNLOAD otherwise.
     */
    private static boolean isPerformRepresentableAccessCheckReadOnly;

    /**
     * When false, Thumbnail and Thumbnail3D content skip access checks; Thumbnail_Small skips them
     * whatever this holds.
     */
    private static boolean isPerformThumbnailAccessCheck;

    /*
     * Initialize the static boolean fields from a VisualizationHelperIfc
     * implementation; the defaults stay true if that fails
     */
    static {
        // Defaults are set before the helper lookup so a failure leaves every check on; if a later
        // getter throws, flags already assigned keep the helper's values and the remaining ones
        // stay true.
        isPerformRepresentableAccessCheck = true;
        isPerformRepresentableAccessCheckReadOnly = true;
        isPerformThumbnailAccessCheck = true;

        try {
            VisualizationHelperIfc visHelper = new VisualizationHelperFactory()
                    .getVisHelper();
            isPerformRepresentableAccessCheck = visHelper
                    .isRepresentationContentDownloadPerformRepresentableAccessCheck();
            isPerformRepresentableAccessCheckReadOnly = visHelper
                    .isRepresentationContentDownloadPerformRepresentableAccessCheckReadOnly();
            isPerformThumbnailAccessCheck = visHelper
                    .isRepresentationContentDownloadPerformThumbnailAccessCheck();
        } catch (Exception e) {
            // The error is only logged, so class loading goes on with whatever flag values were
            // reached.
            logger.error("Failure to instantiate the VisualizationHelperFactory", e);
        }
    }

    //--------------------------------------------------------------------------
    // Local Interface
    //--------------------------------------------------------------------------

    /**
     * Determines whether the ApplicationData instances described by the given
     * delegate infos can be downloaded. A DOWNLOAD access check is performed on
     * the Representation holding each ApplicationData.
     *
     * When the DOWNLOAD access check succeeds and "isPerformRepresentableAccessCheck"
     * is TRUE, the related Representable is checked as well: READ access only when
     * "isPerformRepresentableAccessCheckReadOnly" is TRUE, otherwise DOWNLOAD access.
     *
     * @param contentDownloadAccessDelegateInfo contains instances of
     *      Representations and their exposed ApplicationData
     *
     * @return WTKeyedMap
     *      keys - ApplicationData instances
     *      values - Boolean
     */
    @Override
    @SuppressWarnings("deprecation")
    public WTKeyedMap hasAccess(List<ContentDownloadAccessDelegateInfo> contentDownloadAccessDelegateInfo) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("Property \"isPerformRepresentableAccessCheck\" is set to: " + isPerformRepresentableAccessCheck);
            logger.debug("Property \"isPerformRepresentableAccessCheckReadOnly\" is set to: " + isPerformRepresentableAccessCheckReadOnly);
            logger.debug("Property \"isPerformThumbnailAccessCheck\" is set to: " + isPerformThumbnailAccessCheck);}

        WTKeyedMap accessResults = new WTKeyedHashMap(); // return object

        // Exactly one entry takes the per-object path with its cached target object; zero entries
        // fall into the batch branch, whose loops do nothing and yield an empty map.
        if (contentDownloadAccessDelegateInfo.size() == 1) { // --------------------- Single Object check

            ContentDownloadAccessDelegateInfo info = contentDownloadAccessDelegateInfo.get(0);

            ApplicationData appData = info.getAppData();

            ContentHolder[] targetObjects = info.getTargetObjects();

            ContentHolder guardian = info.getGuardian();
            ContentHolder targetObject = null;

            // Only a target object equal to the guardian is checked; the first match wins, and no
            // match ends the call with an empty map.
            for (int i=0; i < targetObjects.length; i++) {

                ContentHolder tempTargetObject = targetObjects[i];

                if (guardian.equals(tempTargetObject)) {
                    targetObject = tempTargetObject;
                    break;
                }
            }

            // No target object matches the guardian
            if (targetObject == null) {return accessResults;}

            logger.debug("-----------------------------------------------------------------------");
            logger.debug("Begin Single-Object DOWNLOAD Access check for " + targetObject);
            logger.debug("-----------------------------------------------------------------------");

            // The cast requires the matching target to be a Representation; thumbnail skipping,
            // the Representable check and caching all happen inside this call.
            boolean isDownloadAccessible = hasAccess((Representation) targetObject, appData);
            accessResults.put(appData, isDownloadAccessible);

        } else { // ----------------------------------------------------------- Multi-Object check
            // 1) Seed local data structures
            // 2) Invoke representation download check via helper
            // 3) Conditionally invoke representable download check via helper

            // Key is a Representation, value - Set of ApplicationData items
            WTKeyedMap representationToAppDataSetMap = new WTKeyedHashMap();

            // Each info adds at most one item: either granted at once for a skipped thumbnail
            // role, or queued under its Representation; an info with no target equal to its
            // guardian gets no entry at all.
            for (ContentDownloadAccessDelegateInfo info : contentDownloadAccessDelegateInfo) {

                ApplicationData appData = info.getAppData();

                ContentHolder[] targetObjects = info.getTargetObjects();

                ContentHolder guardian = info.getGuardian();
                ContentHolder targetObject = null;

                for (int i=0; i < targetObjects.length; i++) {
                    ContentHolder tempTargetObject = targetObjects[i];

                    if (guardian.equals(tempTargetObject)) {
                        targetObject = tempTargetObject;
                        break;
                    }
                }

                // No target object matches the guardian
                if (targetObject == null) {continue;}

                // Unlike the single path, skipped roles here get true with no Representable check,
                // because they never enter the grouping map.
                boolean isIgnoredDownloadAccess = isDownloadAccessCheckIgnored(appData);
                if (isIgnoredDownloadAccess){
                    accessResults.put(appData, true);
                    continue;
                }

                ContentHolder representation = targetObject;

                // Grouping lets content that shares a Representation be decided by one permission
                // entry; e.g. three files on Representation R and one on S give a two-key map and
                // one batch check over {R, S}.
                if (representationToAppDataSetMap.containsKey(representation)) {
                    ((WTSet) representationToAppDataSetMap.get(representation)).add(appData);
                }
                else {
                    WTSet appDataSet = new WTHashSet();
                    appDataSet.add(appData);
                    representationToAppDataSetMap.put(representation, appDataSet);
                }
        }

        // At this point the count covers only content granted by role skipping.
        logger.debug(accessResults.size()
                + " ApplicationData instances automatically granted download access");

        if (representationToAppDataSetMap.size() > 0) {

            logger.debug("-----------------------------------------------------------------------");
            logger.debug("Begin Multi-Object DOWNLOAD Access check for " + representationToAppDataSetMap.size() + " representations");
            logger.debug("-----------------------------------------------------------------------");

            if (logger.isTraceEnabled()) {logger.trace("representationToAppDataSetMap="
                    + representationToAppDataSetMap.toString());}

            WTKeyedMap representableToAppDataSetMap = new WTKeyedHashMap(); // conditional use

            // One batch DOWNLOAD check covers all grouped Representations; each value is read back
            // per Representation below and unboxed to boolean.
            WTKeyedMap results = hasAccess(representationToAppDataSetMap.wtKeySet(), AccessPermission.DOWNLOAD);

            for (Iterator it = representationToAppDataSetMap.entrySet().iterator(); it.hasNext();) {
                WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();
                Representation  representation = (Representation) entry.getKeyAsPersistable();
                WTSet appData = (WTSet) entry.getValue();
                boolean hasDownloadAccess = (Boolean) results.get(representation);

                // A denied Representation, or a disabled Representable check, fixes the answer for
                // all its content here; only granted Representations go on to the Representable
                // stage.
                if (!hasDownloadAccess || !isPerformRepresentableAccessCheck) {
                    for (Iterator iterator = appData.referenceIterator(); iterator.hasNext();) {
                        Object key = iterator.next();
                        accessResults.put(key, hasDownloadAccess);
                    }
                    continue;
                }

                // For all Representations that have DOWNLOAD access populate the related Representable map
                if ( representableToAppDataSetMap.containsKey(representation.getRepresentableReference()) ) {
                    // Several Representations of one Representable are merged, so that
                    // Representable is checked once for all their content.
                    WTSet reprSpecificAppData =
                        (WTSet) representableToAppDataSetMap.get(representation.getRepresentableReference());

                    reprSpecificAppData.addAll(appData);
                }
                else {
                    // The first Representation's own set object is stored, so merges from later
                    // Representations of the same Representable are added into that same set.
                    representableToAppDataSetMap.put(representation.getRepresentableReference(),
                            representationToAppDataSetMap.get(representation));
                }
            }

            // Determine if Representable objects can be accessed.

            if (representableToAppDataSetMap.size() > 0 && isPerformRepresentableAccessCheck) {
                logger.debug("-----------------------------------------------------------------------");
                logger.debug("Begin Multi-Object DOWNLOAD Access check for "
                        + representableToAppDataSetMap.size() + " representables");
                logger.debug("-----------------------------------------------------------------------");

                if (logger.isTraceEnabled()) {logger.trace("representableToAppDataSetMap="
                        + representableToAppDataSetMap.toString());}

                // The keys are copied into a separate collection because denied Representables are
                // removed from it before the grant or DOWNLOAD step.
                WTCollection representables = new WTHashSet(
                        WTHashSet.getInitialCapacity(representableToAppDataSetMap.wtKeySet().size()));

                representables.addAll(representableToAppDataSetMap.wtKeySet());

                logger.debug("perform representable access check - READ");

                // Find Representables that can't be accessed

                WTCollection result = filterToNonAccessible(representables);

                // Entries returned by the filter count as not accessible: all their content is set
                // false and they are removed. E.g. for Representables P and Q, a result of {P}
                // makes P's files false and leaves only Q for the next step.
                if( !result.isEmpty() ) {
                    // Seed all related ApplicationData that can't be accessed
                    for (Iterator it = result.referenceIterator(); it.hasNext();) {
                        WTSet appDataSet = (WTSet)
                            representableToAppDataSetMap.get(((WTReference) it.next()));

                        for (Iterator iterator = appDataSet.referenceIterator(); iterator.hasNext(); ) {
                            Object key = iterator.next();
                            accessResults.put(key, false);
                        }
                    }
                    // Allows for subsequent full access check (DOWNLOAD)
                    representables.removeAll(result);
                }

                // Determine if "readable-accessible" Representables
                // can be downloaded

                if(isPerformRepresentableAccessCheckReadOnly) {
                    // if only checking for readable access grant the remaining
                    // (i.e. "readable-accessible") Representables
                    for (Iterator it = representables.referenceIterator(); it.hasNext();) {
                        // In read-only mode, passing the accessibility filter is enough, so all
                        // content of each remaining Representable is granted.
                        WTSet appDataSet = (WTSet)
                            representableToAppDataSetMap.get(((WTReference) it.next()));

                        for (Iterator iterator = appDataSet.referenceIterator(); iterator.hasNext(); ) {
                            Object key = iterator.next();
                            accessResults.put(key, true);
                        }
                    }
                }
                else {
                    // DOWNLOAD Access Determination

                    logger.debug("perform representable access check - DOWNLOAD");

                    // A second batch check applies DOWNLOAD to the remaining Representables; each
                    // result is copied to all content grouped under that Representable, e.g. Q
                    // denied sets every file under Q to false.
                    WTKeyedMap representableResults = hasAccess(representables, AccessPermission.DOWNLOAD);

                    for (Iterator it = representableResults.entrySet().iterator(); it.hasNext();) {
                        WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();
                        WTReference representatableRef = entry.getKeyAsReference();
                        boolean status = (Boolean) (entry.getValue());

                        WTSet appDataSet = (WTSet) representableToAppDataSetMap.get(representatableRef);
                        for (Iterator iterator = appDataSet.referenceIterator(); iterator.hasNext(); ) {
                            Object key = iterator.next();
                            accessResults.put(key, status);
                        }
                    }
                }
            }
        }
        }
        // Content skipped for lacking a target that matches its guardian is absent from the map
        // rather than false.
        return accessResults;
    }

    //--------------------------------------------------------------------------
    // Implementation Utilities
    //--------------------------------------------------------------------------

    /**
     * Determines whether the download access check is skipped for the given
     * ApplicationData: always for Thumbnail_Small, and for Thumbnail or
     * Thumbnail3D when thumbnail access checks are disabled.
     *
     * @param appData the ApplicationData to test, may be null
     *
     * @return boolean
     */
    private boolean isDownloadAccessCheckIgnored(ApplicationData appData) {
        // Null content is never skipped. E.g. role Thumbnail returns false with thumbnail checks
        // on and true with them off; Thumbnail_Small returns true either way; any other role
        // returns false.
        boolean isDownloadAccessCheckIgnored = false;
        if (appData != null)
        {
            if (appData.getRole() == ContentRoleType.THUMBNAIL_SMALL) {
                isDownloadAccessCheckIgnored = true;
            }
            else if (!isPerformThumbnailAccessCheck
                && (appData.getRole() == ContentRoleType.THUMBNAIL || appData.getRole() == ContentRoleType.THUMBNAIL3D))
                isDownloadAccessCheckIgnored = true;
        }

        return isDownloadAccessCheckIgnored;
    }

    /**
     * This method encapsulates the Representation and related content download access check.
     *
     * @param targetObject - Representation on the ApplicationData's ContentHolder
     * @param appData - ApplicationData
     *
     * @return boolean - true if download access is granted, false if denied
     */
    public boolean hasAccess(Representation targetObject, ApplicationData appData) throws WTException
    {
        boolean hasAccess = false;

        // Computed first because it also decides, at the end, whether a grant may be cached.
        boolean isDownloadAccessCheckIgnored = isDownloadAccessCheckIgnored(appData);

        // A match on the cached Representation grants access outright, skipping the role,
        // Representation and Representable checks alike.
        ContentHolder cachedTargetObject =
            getCachedTargetObject("WVS_ACCESS_CONTENT_HOLDER");

        if ( cachedTargetObject != null && PersistenceHelper.isEquivalent(cachedTargetObject, targetObject) )
        {
            if (logger.isDebugEnabled())
                logger.debug(  "cachedTargetObject equals targetObject\n"
                             + "-> download access is granted for "
                             + targetObject + " with no further access checks");

            hasAccess = true;
        }
        else
        {
            // A skipped role bypasses only the Representation check here; the Representable check
            // below still runs when enabled, unlike in the batch path.
            if (isDownloadAccessCheckIgnored) {
                hasAccess=true;
                if (logger.isDebugEnabled()) {
                    logger.debug("ApplicationData is: [filename="+appData.getFileName()+
                                 " oid="+appData.getPersistInfo().getObjectIdentifier().toString()+
                                 " role="+appData.getRole().toString()+
                                 "] Download Access Check will be ignored for the Representation ["+
                                 targetObject.getPersistInfo().getObjectIdentifier().toString()+"]");
                }
            } else {
                // Perform the DOWNLOAD access check on the Representation

                hasAccess = hasDownloadAccess((AccessControlled) targetObject);

                if ( hasAccess )
                {
                    if (logger.isDebugEnabled())
                        logger.debug(  "DOWNLOAD access is granted for "
                                     + targetObject                    + "\n"
                                     + " ->Begin further access checks with READ and/or DOWNLOAD on related Representable");
                }
                else // DENIED
                {
                    if (logger.isDebugEnabled())
                        logger.debug("DOWNLOAD access is denied for " +
                                     targetObject);
                }
            }

            // Determine (see isPerformRepresentableAccessCheck) if the Representable related to the targetObject
            // should also have a READ (and optionally DOWNLOAD) access check performed.

            if ( hasAccess && isPerformRepresentableAccessCheck )
            {
                // READ mode checks only the single Representable reference for accessibility.
                if (isPerformRepresentableAccessCheckReadOnly)
                {
                    hasAccess =
                        isAccessible(targetObject.getRepresentableReference());

                    if ( hasAccess )
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("READ access for representable is granted for " +
                                         targetObject.getRepresentableReference());
                    }
                    else // DENIED
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("READ access for representable is denied for " +
                                         targetObject.getRepresentableReference());
                    }
                }
                else
                {
                    // DOWNLOAD mode follows RepresentableLink to the theRepresentable role and
                    // requires DOWNLOAD on each AccessControlled Representable, stopping at the
                    // first denial. A Representable that is not AccessControlled, or an empty
                    // query, leaves the grant unchanged.
                    QueryResult qr =
                        PersistenceHelper.manager.navigate(
                            targetObject, "theRepresentable", RepresentableLink.class
                        );

                    while ( qr.hasMoreElements() && hasAccess )
                    {
                        Representable representable = (Representable) qr.nextElement();

                        if ( representable instanceof AccessControlled )
                        {
                            hasAccess = hasDownloadAccess((AccessControlled) representable);
                        }
                    }

                    if ( hasAccess )
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("READ and DOWNLOAD access for representable is granted for " +
                                         targetObject.getRepresentableReference());
                    }
                    else // DENIED
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("READ and DOWNLOAD access for representable is denied for " +
                                         targetObject.getRepresentableReference());
                    }
                }
            }

            // Cache the Representation only when access is granted and the check was not skipped
            // (e.g. for Thumbnail_Small), so later checks on the same Representation are granted directly.

            if (hasAccess && !isDownloadAccessCheckIgnored) {
                if (logger.isDebugEnabled())
                    logger.debug( "Access is granted, storing representation in the Session Context: "
                                  + targetObject);

                // Only a grant whose check was not skipped is cached, so a later call for an
                // equivalent Representation returns true at the cache check above without
                // rechecking.
                setCachedTargetObject("WVS_ACCESS_CONTENT_HOLDER", targetObject);
            }
        }

        return hasAccess;
    }
}
