package wt.workflow.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpOfObjectRefIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.lifecycle.LifeCycleLWHelper;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.LWWfAssignmentEventAudit;
import wt.workflow.engine.WfAssignmentEventAudit;

/**
 * Registered for the persistent WfAssignmentEventAudit class, but the root tag and the objects
 * built on import use the lightweight LWWfAssignmentEventAudit form.
 */
@ExportableType(handlerType = "Class", className = WfAssignmentEventAudit.class, rootTag = "LWWfAssignmentEventAudit")
public class ExpImpForWfAssignmentEventAudit extends _ExpImpForWfAssignmentEventAudit implements ExpImpOfObjectRefIfc,
        WorkflowHndConstants {
    /**
     * This method creates a new, empty LWWfAssignmentEventAudit instance.
     * 
     * @param theElement  XML element for the WfAssignmentEventAudit
     * 
     * @param theImporter The importer
     * 
     * @return LWWfAssignmentEventAudit
     * 
     * @throws WTException Thrown if an error occured
     * 
     */
    @Override
    public Object createObject(IxbElement theElement, Importer theImporter) throws WTException {
        try (ProfilePoint p = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfAssignmentEventAudit_createObject")) {
            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.createObject=> IN");
            }
            // The object starts empty; importAttribute fills every field from the XML afterwards.
            Object lRet = new LWWfAssignmentEventAudit();

            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.createObject=> OUT " + lRet);
            }
            return lRet;
        }
    }

    /**
     * This method determines the type of the object and calls the appropriate
     * export method.
     *
     * @param theObject   The domain object corresponding to this element.
     * @param theElement  The IxbElement where the exported attributes will be
     *                    stored.
     * @param theExporter The exporter (contains export configuration)
     *
     * @throws WTException If there is a problem in exporting this attribute.
     */
    @Override
    public void exportAttributes(Object theObject, IxbElement theElement, Exporter theExporter) throws WTException {
        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWfAssignmentEventAudit.exportAttributes=> IN " + theObject);
        }
        super.exportAttributes(theObject, theElement, theExporter);

        // Anything that is not a WfAssignmentEventAudit is cast to LWWfAssignmentEventAudit, so
        // any other type fails here with a ClassCastException.
        if (theObject instanceof WfAssignmentEventAudit) {
            exportWfAssignmentEventAudit((WfAssignmentEventAudit) theObject, theElement, theExporter);
        } else {
            // The lightweight branch always throws, so only persistent audits can be exported.
            exportLWWfAssignmentEventAudit((LWWfAssignmentEventAudit) theObject, theElement, theExporter);
        }

        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWfAssignmentEventAudit.exportAttributes=> OUT ");
        }
    }

    /**
     * Not implemented.
     * 
     * @param theLWWfAssignmentEventAudit An instance of LWWfAssignmentEventAudit.
     * @param theElement                  The IxbElement where the exported
     *                                    attributes will be stored.
     * @param theExporter                 The exporter (contains export
     *                                    configuration)
     * 
     * @throws WTException Always thrown
     * 
     */
    private void exportLWWfAssignmentEventAudit(LWWfAssignmentEventAudit theLWWfAssignmentEventAudit,
            IxbElement theElement, Exporter theExporter) throws WTException {
        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWfAssignmentEventAudit.exportLWWfAssignmentEventAudit=> IN "
                    + theLWWfAssignmentEventAudit);
        }

        // Not implemented
        throw new WTException("Not implemented yet !!");
    }

    /**
     * Exports nothing for references to this object.
     * 
     * @see wt.ixb.publicforhandlers.ExpImpOfObjectRefIfc#exportObjectRef(java.lang.Object,
     *      wt.facade.ixb.IxbElement,
     *      wt.ixb.publicforapps.Exporter).
     * 
     * @param theObject   The referenced object
     * @param theElement  The IxbElement where the reference would be stored
     * @param theExporter The exporter (contains export configuration)
     * 
     * @throws WTException Thrown if an error occured
     * 
     */
    public void exportObjectRef(Object theObject, IxbElement theElement, Exporter theExporter) throws WTException {
        // References to an audit write nothing into the element.
        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWfAssignmentEventAudit.exportObjectRef=> IN");
        }

        // Nothing to do

        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWfAssignmentEventAudit.exportObjectRef=> OUT");
        }
    }

    /**
     * Writes the attributes of a WfAssignmentEventAudit to XML.
     * 
     * @param theWfAssignmentEventAudit An instance of WfAssignmentEventAudit
     * 
     * @param theElement                The IxbElement where the exported
     *                                  attributes will be stored
     * 
     * @param theExporter               The exporter (contains export
     *                                  configuration)
     * 
     * @throws WTException Thrown if an error occured
     * 
     */
    private void exportWfAssignmentEventAudit(WfAssignmentEventAudit theWfAssignmentEventAudit, IxbElement theElement,
            Exporter theExporter) throws WTException {
        try (ProfilePoint p = ProfilePoint.profileAction("ProfAction_ExpImpForWfAssignmentEventAudit_exportWfAssignmentEventAudit")) {
            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.exportWfAssignmentEventAudit=> IN "
                        + theWfAssignmentEventAudit);
            }

            // Tag names written here must match the getValue paths read back in importAttribute,
            // e.g. "WfName" carries the process name.
            theElement.addValue("ActionPerformed", theWfAssignmentEventAudit.getActionPerformed());
            theElement.addValue("ActivityKey", theWfAssignmentEventAudit.getActivityKey());
            theElement.addValue("ActivityName", theWfAssignmentEventAudit.getActivityName());

            // Assignee and performer blocks are written only when the reference is set; import
            // checks for their presence before reading them.
            if (theWfAssignmentEventAudit.getNewAssigneeRef() != null) {
                IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class,
                        theWfAssignmentEventAudit.getNewAssigneeRef(), theElement.addElement("NewAssignee"), theExporter);
            }

            if (theWfAssignmentEventAudit.getOldAssigneeRef() != null) {
                IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class,
                        theWfAssignmentEventAudit.getOldAssigneeRef(), theElement.addElement("OldAssignee"), theExporter);
            }

            theElement.addValue("ProcessKey", theWfAssignmentEventAudit.getProcessKey());
            theElement.addValue("WfName", theWfAssignmentEventAudit.getProcessName());
            theElement.addValue("ReassignComment", theWfAssignmentEventAudit.getReassignComment());
            theElement.addValue("role", theWfAssignmentEventAudit.getRole().toString());

            if (theWfAssignmentEventAudit.getUserRef() != null) {
                IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class,
                        theWfAssignmentEventAudit.getUserRef(), theElement.addElement("PerformedBy"), theExporter);
            }

            if (theWfAssignmentEventAudit.getTimestamp() != null) {
                // The timestamp is stored as epoch milliseconds; import rebuilds it with new
                // Timestamp(millis), so 1000 comes back as one second after the epoch.
                theElement.addValue("timeStamp", theWfAssignmentEventAudit.getTimestamp().getTime());
            }

            // The local id written here is what import turns back into the ida2a2 used to match
            // existing audits and to set the assignment audit id.
            IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, theWfAssignmentEventAudit, theElement, theExporter);

            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.exportWfAssignmentEventAudit=> OUT ");
            }
        }
    }

    /**
     * For each element in the list, returns a pair with the existing
     * LWWfAssignmentEventAudit found for its local id, or a pair with a null
     * object.
     * 
     * @param theElements List of XML elements for the WfAssignmentEventAudit
     * 
     * @param theImporter The importer
     * 
     * @return List (cannot return null)
     * 
     * @throws WTException Thrown if an error occured
     * 
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> theElements,
            Importer theImporter) throws WTException {
        // One profiling scope covers the whole lookup, including the batch service call.
        try (ProfilePoint p = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfAssignmentEventAudit_exportWfAssignmentEventAudit")) {
            List<IxbHndHelper.ElementObjectPair> result = new ArrayList<>();
            // The array is filled in the same order as theElements, one key per element.
            long[] auditKeys = new long[theElements.size()];

            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.findAmongExistingObjects=> IN, elements="
                        + theElements.size());
            }

            // Collect the ida2a2 of each element
            int index = 0;
            Iterator<IxbElement> iterator = theElements.iterator();
            while (iterator.hasNext()) {
                IxbElement element = iterator.next();
                // The key is derived from the element's local id, the same way importAttribute
                // sets the assignment audit id.
                auditKeys[index] = WorkflowIXHelper.getIda2a2FromLocalId(element);
                index++;
            }

            // Get all existing audits in one call.
            Map<Long, LWWfAssignmentEventAudit> auditMap = LifeCycleLWHelper.service
                    .getLWWfAssignmentEventAudits(auditKeys, WorkflowIXHelper.getLastKnownRepositoryIdA2A2(theImporter));

            for (IxbElement element : theElements) {
                // Recomputed per element so that each pair matches its own element even if two
                // elements share a key.
                long lAssignmentKey = WorkflowIXHelper.getIda2a2FromLocalId(element);
                // A key with no existing audit yields null, and the pair then carries a null
                // object, so the result always has one pair per input element.
                LWWfAssignmentEventAudit auditObj = auditMap.get(lAssignmentKey);
                result.add(new IxbHndHelper.ElementObjectPair(element, auditObj));
            }

            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.findAmongExistingObjects=> OUT");
            }

            return result;
        }
    }

    /**
     * Always returns null; existing objects are resolved by
     * findAmongExistingObjectsInternal.
     *
     * @param theElement  IxbElement representing the integration object (from the
     *                    source environment).
     * @param theImporter The Importer.
     *
     * @return null
     *
     * @throws WTException If there is a problem.
     */
    public Object findObjectFromXML(IxbElement theElement, Importer theImporter) throws WTException {
        // Existing objects are matched only through findAmongExistingObjectsInternal.
        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWfAssignmentEventAudit.findObjectFromXML=> IN");
        }

        // Always null here
        Object result = null;

        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWfAssignmentEventAudit.findObjectFromXML=> OUT");
        }

        return result;
    }

    /**
     * Returns the import priority of this handler.
     *
     * @return The priority.
     *
     * @throws WTException If there is a problem.
     */
    @Override
    public int getImportPriority() throws WTException {
        // Fixed priority returned to the import framework for ordering this handler.
        return 94;
    }

    /**
     * Always returns false.
     * 
     * @param theElement  XML element for the WfAssignmentEventAudit
     * 
     * @param theImporter The importer.
     * 
     * @return boolean
     * 
     * @throws WTException
     * 
     */
    public boolean objectExistPriorImport(IxbElement theElement, Importer theImporter) throws WTException {
        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWfAssignmentEventAudit.objectExistPriorImport=> IN");
        }

        // Nothing to do

        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWfAssignmentEventAudit.objectExistPriorImport=> OUT");
        }
        // Never reports a prior object; existence is resolved in batch by
        // findAmongExistingObjectsInternal.
        return false;
    }

    /**
     * Prepare WfAssignmentEventAudit elements for importing. This removes from
     * the elements to be created those whose related assigned activity is not
     * present.
     * 
     * @param theChildren List of elements to be imported
     * @param theImporter The importer
     */
    @SuppressWarnings("unchecked")
    @Override
    public void prepareForImport(List<IxbElement> theChildren, Importer theImporter) throws WTException {
        try (ProfilePoint p = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfAssignmentEventAudit_prepareForImport")) {
            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.prepareForImport=> IN, size = " + theChildren.size());
            }

            // Despite the variable name, this array holds activity keys, one per child in list
            // order.
            long[] lProcessArr = new long[theChildren.size()];
            List<IxbElement> lChildRemoveList = new ArrayList<>();
            int i = 0;
            for (IxbElement lChild : theChildren) {
                String lProcessName = ((IxbElement) lChild).getValue("ActivityKey");
                // A missing or non-numeric ActivityKey throws NumberFormatException and aborts the
                // whole batch.
                lProcessArr[i++] = Long.parseLong(lProcessName);
            }

            // Activities are looked up in one call within the importer's last known repository.
            long lRepoA2A2 = WorkflowIXHelper.getLastKnownRepositoryIdA2A2(theImporter);
            Map<Long, ?> lActivityFound = LifeCycleLWHelper.service
                    .getLWWfAssignedActivities(lProcessArr, lRepoA2A2);

            // Compare ActivityKey value with current target values
            for (IxbElement lChild : theChildren) {
                String lActivityKey = ((IxbElement) lChild).getValue("ActivityKey");

                long lKey = Long.parseLong(lActivityKey);
                // The parsed long is boxed to Long so it matches the map's Long keys.
                if (!lActivityFound.containsKey(lKey)) {
                    if (LogHelper.isDevLogEnabled()) {
                        LogHelper.devLog("ExpImpForWfAssignmentEventAudit.prepareForImport=> Activity not found"
                                + " with activity key " + lActivityKey + ". Skipping audit import " + lChild
                                .getValue("ObjectID/localId"));
                    }
                    // Removals are collected first because theChildren cannot be modified while it
                    // is being iterated.
                    lChildRemoveList.add(lChild);
                }
            }

            // This changes the caller's list in place, so later import phases see only the audits
            // whose activity exists on the target.
            theChildren.removeAll(lChildRemoveList);

            // The superclass prepares only the filtered children.
            super.prepareForImport(theChildren, theImporter);

            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.prepareForImport=> OUT, size = " + theChildren.size());
            }
        }
    }

    /**
     * Imports Workflow Assignment Event Audit.
     * 
     * @param theObject   Instance of LWWfAssignmentEventAudit
     * 
     * @param theElement  The element that corresponds to this object.
     * 
     * @param theImporter The importer.
     * 
     * @return Object
     * 
     * @throws WTException
     * 
     */
    @Override
    public Object importAttribute(Object theObject, IxbElement theElement, Importer theImporter) throws WTException {
        try (ProfilePoint p = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfAssignmentEventAudit_importAttribute")) {
            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.importAttribute=> IN");
            }

            // theObject must be an LWWfAssignmentEventAudit, as built by createObject or found by
            // findAmongExistingObjectsInternal.
            LWWfAssignmentEventAudit theLWWfAssignmentEventAudit = ((LWWfAssignmentEventAudit) theObject);
            try {
                theLWWfAssignmentEventAudit.setActionPerformed(theElement.getValue("ActionPerformed"));
                // ActivityKey and ProcessKey must parse as longs, or NumberFormatException escapes
                // this method.
                theLWWfAssignmentEventAudit.setActivityKey(Long.parseLong(theElement.getValue("ActivityKey")));
                theLWWfAssignmentEventAudit.setActivityName(theElement.getValue("ActivityName"));

                // The reference is read from the WTPrincipalReference child under the NewAssignee
                // block.
                if (theElement.getElement("NewAssignee/WTPrincipalReference") != null) {
                    Object lNewAssigneeRef = IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class,
                            null, theElement.getElement("NewAssignee/WTPrincipalReference"), theImporter);
                    // instanceof is false for null, so an unresolved principal leaves the field
                    // unset instead of failing.
                    if (lNewAssigneeRef instanceof WTPrincipalReference)
                        theLWWfAssignmentEventAudit.setNewAssigneeRef((WTPrincipalReference) lNewAssigneeRef);
                }

                if (theElement.getElement("OldAssignee/WTPrincipalReference") != null) {
                    Object lOldAssigneeRef = IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class,
                            null, theElement.getElement("OldAssignee/WTPrincipalReference"), theImporter);
                    if (lOldAssigneeRef instanceof WTPrincipalReference)
                        theLWWfAssignmentEventAudit.setOldAssigneeRef((WTPrincipalReference) lOldAssigneeRef);
                }

                theLWWfAssignmentEventAudit.setProcessKey(Long.parseLong(theElement.getValue("ProcessKey")));
                theLWWfAssignmentEventAudit.setProcessName(theElement.getValue("WfName"));

                theLWWfAssignmentEventAudit.setReassignComment(theElement.getValue("ReassignComment"));
                // Role.toRole turns the exported role string back into a Role.
                theLWWfAssignmentEventAudit.setRole(Role.toRole(theElement.getValue("role")));

                // This lookup has no presence check, unlike the assignee blocks.
                Object lUserRef = IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null,
                        theElement.getElement("PerformedBy/WTPrincipalReference"), theImporter);
                // The performer is set only when the import resolves to a WTPrincipalReference.
                if (lUserRef instanceof WTPrincipalReference)
                    theLWWfAssignmentEventAudit.setUserRef((WTPrincipalReference) lUserRef);

                if (theElement.getElement("timeStamp") != null) {
                    theLWWfAssignmentEventAudit.setTimestamp(new Timestamp(Long.parseLong(theElement.getValue("timeStamp"))));
                }

                // Sets Ida2a2
                theLWWfAssignmentEventAudit.setAssignmentAuditId(WorkflowIXHelper.getIda2a2FromLocalId(theElement));

                // Set the RepositoryId for the LW object so we can find it later
                theLWWfAssignmentEventAudit.setRepositoryId(WorkflowIXHelper.getLastKnownRepositoryIdA2A2(theImporter));
            } catch (WTPropertyVetoException e) {
                // Setter vetoes are rethrown as WTException, which is what this method declares.
                throw new WTException(e);
            }

            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.importAttribute=> OUT " + theLWWfAssignmentEventAudit);
            }
            return theLWWfAssignmentEventAudit;

        }
    }

    /**
     * Gets class name for this handler
     * 
     * @return The fully qualified class name of WfAssignmentEventAudit
     * 
     */
    public String getObjectClassName() {
        return WfAssignmentEventAudit.class.getName();
    }

    /**
     * Checks conflicts for the new and old assignee principal references of the
     * given elements.
     * 
     * @param children WfAssignmentEventAudit elements
     * 
     * @param importer The importer
     * 
     * @throws WTException
     *
     */
    @Override
    public void checkConflicts(List<IxbElement> children, Importer importer) throws WTException {
        try (ProfilePoint p = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfAssignmentEventAudit_checkConflicts")) {
            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.checkConflicts => IN, " + children.size());

            // Every child gets a pair, and its object is null when no audit exists yet on the
            // target.
            List<IxbHndHelper.ElementObjectPair> eopList = findAmongExistingObjectsInternal(children, importer);
            List<IxbHndHelper.ElementObjectPair> sublistOldRef = new ArrayList<>();
            List<IxbHndHelper.ElementObjectPair> sublistOldElem = new ArrayList<>();
            List<IxbHndHelper.ElementObjectPair> sublistNewRef = new ArrayList<>();
            List<IxbHndHelper.ElementObjectPair> sublistNewElem = new ArrayList<>();

            for (IxbHndHelper.ElementObjectPair pair : eopList) {
                // Null when the audit does not exist yet; both existing references then stay null.
                LWWfAssignmentEventAudit wfea = (LWWfAssignmentEventAudit) pair.object;
                // For each WTPrincipalReference check conflicts
                WTPrincipalReference newAssigneeOld = null;
                WTPrincipalReference newAssigneeNew = null;
                if (wfea != null) {
                    // The references on the existing audit are passed as the current values for
                    // the batch conflict check.
                    newAssigneeOld = wfea.getNewAssigneeRef();
                    newAssigneeNew = wfea.getOldAssigneeRef();
                }
                // Only elements that carry an assignee block take part in that block's check, and
                // the element list and reference list grow in step so their indexes match.
                if (pair.element.getElement("NewAssignee") != null) {
                    sublistNewElem.add(pair);
                    sublistNewRef.add(new IxbHndHelper.ElementObjectPair(pair.element.getElement("NewAssignee")
                            .getElement("WTPrincipalReference"), newAssigneeOld));
                }
                if (pair.element.getElement("OldAssignee") != null) {
                    sublistOldElem.add(pair);
                    sublistOldRef.add(new IxbHndHelper.ElementObjectPair(pair.element.getElement("OldAssignee")
                            .getElement("WTPrincipalReference"), newAssigneeNew));
                }
            }

            // Batch checks run only when at least one element has the matching block.
            if (!sublistOldRef.isEmpty()) {
                ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(sublistOldElem, importer, this,
                        sublistOldRef, WorkflowIXHelper.principalResolutions);
            }

            if (!sublistNewRef.isEmpty()) {
                ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(sublistNewElem, importer, this,
                        sublistNewRef, WorkflowIXHelper.principalResolutions);
            }

            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.checkConflicts => OUT");
        }
    }

    /**
     * Finds contents to be exported
     * 
     * @param theCollection List of object references
     * 
     * @param theExporter   The exporter (contains export configuration)
     * 
     * @throws WTException Thrown if an error occured
     * 
     */
    @Override
    public void prepareForExport(WTCollection theCollection, Exporter theExporter) throws WTException {
        if (LogHelper.isDevLogEnabled())
            LogHelper.devLog("ExpImpForWfAssignmentEventAudit.prepareForExport => IN " + theCollection.size());

        try (ProfilePoint p = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfAssignmentEventAudit_prepareForExport")) {
            WTKeyedMap objectsMap = new WTKeyedHashMap();

            // Only WfAssignmentEventAudit members of the collection are visited; other types are
            // skipped.
            Iterator<WfAssignmentEventAudit> it = theCollection.persistableIterator(WfAssignmentEventAudit.class,
                    false);

            while (it.hasNext()) {
                WfAssignmentEventAudit wfAA = it.next();
                List list = new WTArrayList();
                // Register the readable assignee principals as embedded objects
                if (wfAA.getNewAssigneeRef() != null) {
                    // A principal is embedded only if the current user can read it; an unreadable
                    // one is logged and left out of the export.
                    if (AccessControlHelper.manager.hasAccess(wfAA.getNewAssigneeRef(), AccessPermission.READ)) {
                        list.add(wfAA.getNewAssigneeRef().getPrincipal());
                    } else {
                        LogHelper.devLog("No read permission on new assignee " + wfAA.getNewAssigneeRef());
                    }
                }
                if (wfAA.getOldAssigneeRef() != null) {
                    if (AccessControlHelper.manager.hasAccess(wfAA.getOldAssigneeRef(), AccessPermission.READ)) {
                        list.add(wfAA.getOldAssigneeRef().getPrincipal());
                    } else {
                        LogHelper.devLog("No read permission on old assignee " + wfAA.getOldAssigneeRef());
                    }
                }
                // Audits with no readable assignee are not put in the map, so nothing is embedded
                // for them.
                if (!list.isEmpty()) {
                    objectsMap.put(wfAA, list);
                }
            }

            // All embedded principals are registered with the exporter in one call.
            IxbHndHelper.registerEmbeddedObjects(theExporter, objectsMap);

            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("ExpImpForWfAssignmentEventAudit.prepareForExport => OUT, " + objectsMap.size());
        }
    }

}
