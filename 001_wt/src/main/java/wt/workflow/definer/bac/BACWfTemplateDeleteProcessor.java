package wt.workflow.definer.bac;

import com.ptc.windchill.bac.BACResource;
import com.ptc.windchill.bac.delegate.BACIteratedObjectDeleteProcessor;
import com.ptc.windchill.bac.delete.conflict.DeleteConflictResolver;
import com.ptc.windchill.bac.delete.conflict.type.DeleteConflictType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ConflictType;
import wt.conflict.ResolutionType;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fedInfra.FederationActionRequest;
import wt.identity.IdentityFactory;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.util.LocaleIndependentMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.wip.Workable;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;

/**
 * This is the Implementation of the processor class extending {@link BACIteratedObjectDeleteProcessor}.This class must implement
 * <br><br><b>Note</b>: <br>
 * <ol>
 * <li>{@link BACIteratedObjectDeleteProcessor#delete(FederationActionRequest, List)} </li>
 * <li>{@link BACIteratedObjectDeleteProcessor#getConflictElements(FederationActionRequest, List)}</li>
 * <li>{@link BACIteratedObjectDeleteProcessor#getDeletePriority()}</li>
 * <li>{@link BACIteratedObjectDeleteProcessor#getObjSelector()}</li>
 * <li>{@link BACIteratedObjectDeleteProcessor#getObjType()}</li>
 * </ol>
 *
 */
public class BACWfTemplateDeleteProcessor extends BACIteratedObjectDeleteProcessor {

    /***
     * Conflict type for a non latest iteration.
     **/
    private static final ConflictType WFPROCESS_TEMPLATE_NON_LATEST = DeleteConflictType.WFPROCESS_TEMPLATE_NON_LATEST;

    /***
     * Conflict type for a workflow template in use.
     **/
    private static final ConflictType WFPROCESS_TEMPLATE_IN_USE = DeleteConflictType.WFPROCESS_TEMPLATE_IN_USE;

    /***
     * Conflict type for a checked out workflow template.
     **/
    private static final ConflictType WFPROCESS_TEMPLATE_CHECKED_OUT = DeleteConflictType.WFPROCESS_TEMPLATE_CHECKED_OUT;

    private static Logger logger = LogR.getLogger(BACWfTemplateDeleteProcessor.class.getName());

    /**
     * gets the Object Type of the objects this processor is attached to, i.e., the object that will be deleted if this processor is invoked.
     */
    @Override
    public String getObjType() {
        return ("WorkflowProcessTemplate");

    }

    /**
     * The object type for which this processor is invoked by BAC.
     */
    @Override
    public String getObjSelector() {
        // This selector string is the same key the tracking delegate uses to look up the identity
        // delegate.
        return "WfProcessTemplate";
    }

    /**
     * Finds the target objects and performs the required checks before adding them to the Conflict Elements.
     * <br>
     *
     * <p>
     * <b>Tasks performed :</b>
     * <ol>
     * <li> Check if the object is not a non-latest iteration</li>
     * <li>Check if the object is in Use </li>
     * <li>Check if the contents of the object is checked out</li>
     * </ol>
     * </p>
     *
     *
     * @param request the light weight wrapper containing information from the Federation action request.
     * @param targetIdentities identities of the targeted objects.
     * @return list of {@link ConflictElement} containing conflict information
     * @throws WTException , when any exception occurs during findTargets.
     */
    @Override
    public List<ConflictElement> getConflictElements(FederationActionRequest request, List<Map<String, String>> targetIdentities) throws WTException {
        // try-with-resources closes the profile point on every return and exception path.
        try (final ProfilePoint profilePot = ProfilePoint.profileAction("ProfAction_WfProcessTemplateDelete_getConflictElements");) {
            // This list is passed to findIteratedObjects, which may add non-latest conflicts. So
            // the early return below can still carry entries.
            List<ConflictElement> conflictElements = new ArrayList<ConflictElement>();
            //Find objects to be deleted
            final Map targetObjects = findIteratedObjects(request, targetIdentities, true, conflictElements, WFPROCESS_TEMPLATE_NON_LATEST);
            //find the application context from Request Attributes
            IXApplicationContext ixbCtx = ((IXApplicationContext) request.getAttribute("APPLICAITION_CONTEXT"));
            //Create sub-context from the top-most ctx to pass on to other's APIs
            IXApplicationContext subCtx = ixbCtx.getSubContext();
            //Check if the targets are found, If not log a message and return
            if (targetObjects == null || targetObjects.isEmpty()) {
                // Returns before the checkout and where-used checks, so only conflicts added
                // during lookup are reported.
                logger.info(" No locatable objects found in target ");
                return (conflictElements);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getConflictElements :: Found objects " + targetObjects);
            }
            //Collect all located objects
            WTArrayList masterList = new WTArrayList();
            // Each map value is the WTArrayList of iterations located for one master key. The keys
            // are passed on as Set<Mastered>.
            for (WTArrayList single : (Collection<WTArrayList>) targetObjects.values()) {
                masterList.addAll(single);
            }
            //Check if the object is checked out
            checkForCheckoutConflicts(conflictElements, masterList, subCtx, WFPROCESS_TEMPLATE_CHECKED_OUT);
            checkForWhereUsedConflicts(conflictElements, masterList, targetObjects.keySet(), subCtx);
            // Runs last, after both the checkout and the where-used checks have recorded their
            // conflicts.
            processConflictsForDeleteCache(targetObjects, masterList, WFPROCESS_TEMPLATE_CHECKED_OUT, WFPROCESS_TEMPLATE_IN_USE, WFPROCESS_TEMPLATE_NON_LATEST);
            if (logger.isDebugEnabled()) {
                logger.debug(" getConflictElements total conflict Elements found " + conflictElements);
            }
            return (conflictElements);
        }
    }

    /**
     * Method to add where used conflict information to the ConflictElement list
     *
     * @param conflictElements populate the conflict elements
     * @param masterList located objects
     * @param targetMasterList target masters
     * @param subCtx sub context
     * @throws WTException exception
     */
    private void checkForWhereUsedConflicts(List<ConflictElement> conflictElements, WTCollection masterList, Set<Mastered> targetMasterList, IXApplicationContext subCtx) throws WTException {
        // Merges usage by workflow processes with usage by life cycles. Under putAll, a key
        // present in both keeps the life-cycle value.
        final WTKeyedMap templateUsedInWfProcessesMap = WorkflowCollectionHelper.getTemplateUsedInWfProcessesMap(masterList);
        templateUsedInWfProcessesMap.putAll(WorkflowCollectionHelper.getTemplatesUsedInLifeCyclesMap(masterList, targetMasterList));
        // An empty map returns before addConflictInformation runs, so later isWhereUsed calls find
        // no in-use entry from this pass.
        if (templateUsedInWfProcessesMap.isEmpty()) {
            logger.info("None of the located Process templates are used by Worfklow processes");
            return;
        } else {
            //Build the where used conflict message
            final StringBuilder whereUsedConflictMessage = getWhereUsedConflictMessage(templateUsedInWfProcessesMap);
            if (!whereUsedConflictMessage.toString().isEmpty()) {
                final DeleteConflictResolver inuseResolver = getDeleteConflictResolver(WFPROCESS_TEMPLATE_IN_USE, Object.class.getName(), subCtx);
                // The element carries the RECEIVED_DELIVERY value from the method context.
                // getResolvedObject later reads the user's chosen resolution from that same key.
                conflictElements.add(new ConflictElement(WFPROCESS_TEMPLATE_IN_USE, inuseResolver.getAllResolutions(), inuseResolver.getDefaultResolution(),
                        new LocaleIndependentMessage(whereUsedConflictMessage.toString()), MethodContext.getContext().get("RECEIVED_DELIVERY")));
            }
        }
        //add information to the conflict holder for further access of it's data
        addConflictInformation(WFPROCESS_TEMPLATE_IN_USE, templateUsedInWfProcessesMap.wtKeySet());
    }

    /**
     * fetch the identities of Process Templates (and master) used in workflow / life cycle to be used in conflict message
     */
    private StringBuilder getWhereUsedConflictMessage(WTKeyedMap templateUsedInWfProcessesMap) throws WTException {
        // Builds the header line followed by one USED_IN line per used key. For two used
        // templates, the message has three newline-terminated lines.
        final StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(WTMessage.getLocalizedMessage(BACResource.class.getName(), "DELETE_CONFLICT_WHERE_USED_TEMPLATES"));
        strBuilder.append("\n");
        fetchWhereUsedIdentities(templateUsedInWfProcessesMap, strBuilder);
        return strBuilder;
    }

    /**
     * Keys may be templates or masters. The map value for each key becomes the second argument of
     * USED_IN.
     */
    protected void fetchWhereUsedIdentities(WTKeyedMap templateUsedInWfProcessesMap, StringBuilder strBuilder) throws WTException {
        Object deleteRecord = null;
        //Go through the keyset of the map
        for (final Iterator masterIter = templateUsedInWfProcessesMap.wtKeySet().persistableIterator(); masterIter.hasNext();) {
            deleteRecord = masterIter.next();
            String info = null;
            if (deleteRecord instanceof WfProcessTemplate) {
                final WfProcessTemplate processTemplate = (WfProcessTemplate) deleteRecord;
                info = WTMessage.getLocalizedMessage(BACResource.class.getName(), "USED_IN",
                        new Object[] { IdentityFactory.getDisplayIdentifier(processTemplate), templateUsedInWfProcessesMap.get(processTemplate) });
            } else if (deleteRecord instanceof WfProcessTemplateMaster) {
                final WfProcessTemplateMaster processTemplateMaster = (WfProcessTemplateMaster) deleteRecord;
                info = WTMessage.getLocalizedMessage(BACResource.class.getName(), "USED_IN",
                        new Object[] { IdentityFactory.getDisplayIdentifier(processTemplateMaster), templateUsedInWfProcessesMap.get(processTemplateMaster) });
            }
            strBuilder.append(info);
            strBuilder.append("\n");
        }
    }

    /**
     * <p>
     * Performs the actual delete operations.
     * <ol>
     * <li>Resolve the conflicts of each located template</li>
     * <li>Delete the whole template if it has no predecessor iteration, else delete only the latest iteration</li>
     * </ol>
     * </p>
     *
     * @param request - the light weight wrapper containing information from the Federation action request.
     * @param targetIdentities - identities of the targeted objects.
     * @throws WTException, when any exception occurs during delete.
     */
    @Override
    public void delete(FederationActionRequest request, List<Map<String, String>> targetIdentities) throws WTException {
        try (final ProfilePoint profilePot = ProfilePoint.profileAction("ProfAction_WfProcessTemplateDelete_delete");) {
            //Get all the objects to delete, no conflicts has to be added as this has been handled earlier in getConflictElements(..).
            final WTKeyedMap targetObjects = super.findIteratedObjects(request, targetIdentities, true, null, WFPROCESS_TEMPLATE_NON_LATEST);
            //Check if the collection is empty
            if (targetObjects == null || targetObjects.isEmpty()) {
                logger.info("No objects located found to delete");
                return;
            }
            if (logger.isInfoEnabled()) {
                logger.info("The following objects are found for deletion " + targetObjects.keySet());
            }
            //find the application context from Request Attributes
            IXApplicationContext ixbCtx = ((IXApplicationContext) request.getAttribute("APPLICAITION_CONTEXT"));
            //Create sub-context from the top-most ctx to pass on to other's APIs
            IXApplicationContext subCtx = ixbCtx.getSubContext();
            // Process each located object
            for (final Iterator iter = targetObjects.values().iterator(); iter.hasNext();) {
                // One list of located templates per master. Every element is cast to
                // WfProcessTemplate below.
                final WTArrayList objectList = (WTArrayList) iter.next();
                //For each object has to be delete from the collection
                for (final Iterator itr = objectList.persistableIterator(); itr.hasNext();) {
                    final WfProcessTemplate wfProcessTemplate = (WfProcessTemplate) itr.next();
                    //Remove the cached identities of the object
                    removeIdentitiesWithOutIterationFromCache(wfProcessTemplate);
                    //resolve the conflict for the respective objects if any
                    final WfProcessTemplate resolvedObject = getResolvedObject(wfProcessTemplate, subCtx);
                    //Null check for Object
                    if (resolvedObject == null) {
                        // A null result from conflict resolution leaves this object undeleted, and
                        // the loop moves on to the next one.
                        logger.debug(" delete resolved object is null ");
                        continue;
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace(" delete resolved object " + resolvedObject.getName() + " container " + resolvedObject.getContainerName() + " Iteration "
                                + resolvedObject.getIterationIdentifier().getValue() + " WIP state " + resolvedObject.getCheckoutInfo().getState());
                    }
                    //Check if the object has a predecessor iteration
                    Iterated revisedIterated = VersionControlHelper.service.predecessorOf(resolvedObject);
                    // No predecessor means this is the only iteration, so the whole template is
                    // deleted. Otherwise only this iteration is removed and the predecessor is
                    // kept.
                    if (revisedIterated == null) {
                        if (logger.isInfoEnabled()) {
                            logger.info(" All the iterations of the object will be deleted " + resolvedObject.getName());
                        }
                        WfDefinerHelper.service.deleteProcessTemplate(resolvedObject);
                        logger.debug(" delete successfull ");
                    } else {
                        if (logger.isInfoEnabled()) {
                            logger.info(" Following iteration will be deleted " + resolvedObject.getName() + " iteration " + resolvedObject.getIterationIdentifier().getValue());
                        }
                        //Delete only the latest iteration
                        deleteLatestIteration(resolvedObject, revisedIterated);
                        logger.debug(" delete of above iteration successfull ");
                    }
                }
            }
        }
    }

    /**
     * To resolve the conflicts during delete operation.
     *
     * @param wfProcessTemplate process template object
     * @return wfProcessTemplate process template object for delete operations
     * @throws WTException exception while resolving conflict
     */
    private WfProcessTemplate getResolvedObject(WfProcessTemplate wfProcessTemplate, IXApplicationContext ctx) throws WTException {
        // The checks run in a fixed order (in use, checked out, non-latest), and only the first
        // one that matches is resolved. The in-use check tests both the iteration and its master,
        // because the recorded where-used keys can be of either kind.
        if (isWhereUsed(wfProcessTemplate) || isWhereUsed(wfProcessTemplate.getMaster())) {
            //The value received from the user
            final ResolutionType resolutionInUse = ConflictServerHelper.getResolution(MethodContext.getContext().get("RECEIVED_DELIVERY"), WFPROCESS_TEMPLATE_IN_USE);
            if (logger.isInfoEnabled()) {
                logger.info(" Resolve conflict for object is in use " + wfProcessTemplate + " Resolution applied " + resolutionInUse);
            }
            // Each resolver is looked up by a class name: Object for in use, Workable for checked
            // out, Iterated for non-latest. These must match the lookups used when the conflicts
            // were raised.
            return (WfProcessTemplate) getDeleteConflictResolver(WFPROCESS_TEMPLATE_IN_USE, Object.class.getName(), ctx).resolve(resolutionInUse, wfProcessTemplate);
        }
        if (isCheckedout(wfProcessTemplate, WFPROCESS_TEMPLATE_CHECKED_OUT)) {
            //The value received from the user
            final ResolutionType resolutionCheckedOut = ConflictServerHelper.getResolution(MethodContext.getContext().get("RECEIVED_DELIVERY"), WFPROCESS_TEMPLATE_CHECKED_OUT);
            if (logger.isInfoEnabled()) {
                logger.info(" Resolve conflict for checkedout object " + wfProcessTemplate + " Resolution applied " + resolutionCheckedOut);
            }
            return (WfProcessTemplate) getDeleteConflictResolver(WFPROCESS_TEMPLATE_CHECKED_OUT, Workable.class.getName(), ctx).resolve(resolutionCheckedOut, wfProcessTemplate);
        }
        if (isNonLatestIteration(wfProcessTemplate.getMaster(), WFPROCESS_TEMPLATE_NON_LATEST)) {
            //The value received from the user
            final ResolutionType resolutionNotLatest = ConflictServerHelper.getResolution(MethodContext.getContext().get("RECEIVED_DELIVERY"), WFPROCESS_TEMPLATE_NON_LATEST);
            if (logger.isInfoEnabled()) {
                logger.info(" Resolve conflict for non latest iteration " + wfProcessTemplate + " Resolution applied " + resolutionNotLatest);
            }
            return (WfProcessTemplate) getDeleteConflictResolver(WFPROCESS_TEMPLATE_NON_LATEST, Iterated.class.getName(), ctx).resolve(resolutionNotLatest, wfProcessTemplate);
        }
        // No recorded conflict, so the template is returned unchanged and is deleted as is.
        return (wfProcessTemplate);
    }

    /**
     * Check is the object is where used
     *
     * @param objectToBeChecked object to be checked
     * @return true , if the object in in where used
     *
     */
    private boolean isWhereUsed(Object objectToBeChecked) {
        // Reads what addConflictInformation registered for the in-use type. If nothing was
        // registered, the lookup is null and the answer is false.
        final WTCollection whereUsedConflictObjects = (WTCollection) getConflictInformation().get(WFPROCESS_TEMPLATE_IN_USE);
        if (whereUsedConflictObjects != null && whereUsedConflictObjects.contains(objectToBeChecked)) {
            return (true);
        }
        return (false);
    }

    /**
     * Return the priority of this delete processor.
     */
    @Override
    public int getDeletePriority() {
        return (60);
    }

}
