package wt.workflow.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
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
import wt.workflow.definer.UserEventVector;
import wt.workflow.engine.LWWfVotingEventAudit;
import wt.workflow.engine.WfVotingEventAudit;
import wt.workflow.work.LWWorkItem;

/**
 * This handler is for type Class and provides methods for export/import of the
 * data corresponding to the class WfVotingEventAudit.
 */
@ExportableType(handlerType = "Class", className = WfVotingEventAudit.class, rootTag = "LWWfVotingEventAudit")
public class ExpImpForWfVotingEventAudit extends _ExpImpForWfVotingEventAudit
		implements ExpImpOfObjectRefIfc, WorkflowHndConstants {

	/**
	 * Maps a work item id to the lightweight work item that prepareForImport loaded;
	 * importAttribute reads from it.
	 */
	private Map<Long, LWWorkItem> workItemIdLwWorkItemMap = new HashMap<Long, LWWorkItem>();
	/**
	 * Creates a new, non-persisted LWWfVotingEventAudit for the Element passed
	 * in as an argument. Its values are set later by importAttribute.
	 * 
	 * @param e
	 *            the element corresponding to the object of interest.
	 * @param importer
	 *            the importer helper class
	 * @return the newly created audit
	 * @exception WTException
	 *                an error occurred creating the object
	 */
	@Override
	public Object createObject(IxbElement e, Importer importer) throws WTException {
		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.createObject=> IN");
		}
		// The audit starts empty and unsaved; importAttribute fills it later.
		LWWfVotingEventAudit audit = new LWWfVotingEventAudit();
		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.createObject=> OUT");
		}
		return audit;
	}

	/**
	 * Exports data from the object passed in as an argument. The data that is
	 * exported is included in the Element that is passed in as a second
	 * argument.
	 * 
	 * @param o
	 *            the audit corresponding to the Element passed in as an
	 *            argument, either a WfVotingEventAudit or an
	 *            LWWfVotingEventAudit
	 * @param element
	 *            the Element which will contain the attribute data
	 * @param exporter
	 *            the exporter helper class
	 * @exception WTException
	 *                an error occurred exporting the object
	 */
	@Override
	public void exportAttributes(Object o, IxbElement element, Exporter exporter) throws WTException {

		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.exportAttributes=> IN " + o);
		}

		super.exportAttributes(o, element, exporter);

		// Any object that is not a WfVotingEventAudit is cast to LWWfVotingEventAudit, so other
		// types fail with ClassCastException.
		if (o instanceof WfVotingEventAudit) {
			exportWfVotingEventAudit((WfVotingEventAudit) o, element, exporter);
		} else {
			exportLWWfVotingEventAudit((LWWfVotingEventAudit) o, element, exporter);
		}
		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.exportAttributes=> OUT ");
		}
	}

	private void exportLWWfVotingEventAudit(LWWfVotingEventAudit audit, IxbElement element, Exporter exporter)
			throws WTException {
		try (ProfilePoint pp = ProfilePoint
				.profileAction("ProfAction_ExpImpForWfVotingEventAudit_exportLWWfVotingEventAudit")){
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.exportLWWfVotingEventAudit=> IN " + audit);
			}
			element.addValue("ActivityKey", audit.getActivityKey());
			element.addValue("ActivityName", audit.getActivityName());
			IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, audit.getAssigneeRef(),
					element.addElement("AssigneeUserInfo"), exporter);
			element.addValue("ProcessKey", audit.getProcessKey());
			element.addValue("WfName", audit.getProcessName());
			element.addValue("usercomments", audit.getUserComment());
			element.addValue("eventlist", audit.getEventList().toString());
			if (audit.getRole() != null)
				element.addValue("role", audit.getRole().toString());
			element.addValue("requiredflag", audit.isRequired());
			element.addValue("signed", audit.isSigned());
			// Lightweight audits carry their work item as an LWWorkItem; the persisted branch
			// below uses getWorkItem instead.
			if (audit.getLWWorkItem() != null) {
				IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, audit.getLWWorkItem(),
						element.addElement("WorkItemInfo"), exporter);
			}
			// The audit's own local id is written directly into the element, after the attribute
			// values.
			IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, audit, element, exporter);
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.exportLWWfVotingEventAudit=> OUT ");
			}
		}
	}

	/**
	 * Exports no object references for this type; only logs entry and exit.
	 * 
	 * @param ref
	 *            the Object corresponding to the Element passed in
	 * @param e
	 *            the Element of the object
	 * @param exporter
	 *            the exporter helper class
	 * @exception WTException
	 *                an error occurred exporting the object
	 */
	public void exportObjectRef(Object ref, IxbElement e, Exporter exporter) throws WTException {
		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.exportObjectRef=> IN");
		}
		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.exportObjectRef=> OUT");
		}

	}

	private void exportWfVotingEventAudit(WfVotingEventAudit audit, IxbElement element, Exporter exporter)
			throws WTException {
		try ( ProfilePoint pp = ProfilePoint
				.profileAction("ProfAction_ExpImpForWfVotingEventAudit_exportWfVotingEventAudit")) {
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.exportWfVotingEventAudit=> IN " + audit);
			}
			element.addValue("ActivityKey", audit.getActivityKey());
			element.addValue("ActivityName", audit.getActivityName());
			IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, audit.getAssigneeRef(),
					element.addElement("AssigneeUserInfo"), exporter);
			// The user reference is written only for persisted audits.
			IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, audit.getUserRef(),
					element.addElement("UserRef"), exporter);
			element.addValue("ProcessKey", audit.getProcessKey());
			element.addValue("WfName", audit.getProcessName());
			element.addValue("usercomments", audit.getUserComment());
			element.addValue("eventlist", audit.getEventList().toString());
			if (audit.getRole() != null)
				element.addValue("role", audit.getRole().toString());
			element.addValue("requiredflag", audit.isRequired());
			element.addValue("signed", audit.isSigned());
			// Only the persisted audit exports its timestamp, as epoch milliseconds;
			// importAttribute parses "timeStamp" back with Long.parseLong when it is present.
			element.addValue("timeStamp", audit.getTimestamp().getTime());
			if (audit.getWorkItem() != null) {
				IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, audit.getWorkItem(),
						element.addElement("WorkItemInfo"), exporter);
			}
			IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, audit, element, exporter);
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.exportWfVotingEventAudit=> OUT ");
			}
		}
	}

	/**
	 * Looks up the existing audits for the elements by their activity and
	 * process keys and pairs each element with the audit found for it, or null.
	 * 
	 * @return List of ElementObjectPair containing the Element and the existing
	 *         object for each element.
	 */
	@Override
	public List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements,
			Importer importer) throws WTException {
		try ( ProfilePoint pp = ProfilePoint.profileActivity(
				"ProfActivity_ExpImpForWfVotingEventAudit_findAmongExistingObjectsInternal")) {
			List<IxbHndHelper.ElementObjectPair> elementObjectPairs = new ArrayList<IxbHndHelper.ElementObjectPair>();
			// The two arrays are filled in parallel, so index i holds the activity and process key
			// of the same element.
			long[] activityIds = new long[elements.size()];
			long[] processIds = new long[elements.size()];
			int i = 0;
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.findAmongExistingObjects=> IN, elements="
						+ elements.size());
			}
			for (IxbElement element : elements) {
				String activityKey = element.getValue("ActivityKey");
				String processKey = element.getValue("ProcessKey");
				// Both keys must be numeric strings; a missing or non-numeric value throws
				// NumberFormatException and aborts the whole batch lookup.
				activityIds[i] = Long.parseLong(activityKey);
				processIds[i] = Long.parseLong(processKey);
				i++;
			}
			long fromRepositoryId = WorkflowIXHelper.getLastKnownRepositoryIdA2A2(importer);
			Map<String, LWWfVotingEventAudit> audits = LifeCycleLWHelper.service
					.getLWWfVotingEventAudits(activityIds, processIds, fromRepositoryId);
			for (IxbElement element : elements) {
				String activityKey = element.getValue("ActivityKey");
				String processKey = element.getValue("ProcessKey");
				// The key must match the "activity-process" form of the map returned by
				// getLWWfVotingEventAudits; for activity key 101 and process key 7 the lookup is
				// "101-7". A missing entry yields a null object, meaning no existing audit.
				elementObjectPairs.add(
						new IxbHndHelper.ElementObjectPair(element, audits.get(activityKey + "-" + processKey)));
			}

			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.findAmongExistingObjects=> OUT");
			}
			return elementObjectPairs;
		}
	}

	/**
	 * Always returns null; existing audits are looked up in
	 * findAmongExistingObjectsInternal.
	 * 
	 * @param e
	 *            an Element corresponding to the object of interest
	 * @param importer
	 *            the importer helper class
	 * @return null
	 */
	public Object findObjectFromXML(IxbElement e, Importer importer) throws WTException {
		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.findObjectFromXML=> IN");
		}
		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.findObjectFromXML=> OUT");
		}
		return null;
	}

	/**
	 * Returns an integer order such that objects with greater values are imported
	 * after objects with lower values.
	 * 
	 * @return the priority int for importing of the object corresponding to this
	 *         handler
	 */
	@Override
	public int getImportPriority() throws WTException {
		// Audits with this priority are imported after objects with lower values, such as
		// activities and work items that are looked up in prepareForImport.
		return 94;
	}

	/**
	 * Determines whether the object corresponding to the Element passed in as the
	 * first argument exists prior to the start of the import operation. Always
	 * false for this type.
	 * 
	 * @param e
	 *            the element containing the object conflict
	 * @param importer
	 *            the importer helper class
	 * @return false
	 */
	public boolean objectExistPriorImport(IxbElement e, Importer importer) throws WTException {
		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.objectExistPriorImport=> IN");
		}
		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.objectExistPriorImport=> OUT");
		}
		return false;
	}

	@Override
	public void prepareForImport(List<IxbElement> elements, Importer importer) throws WTException {
		try ( ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfVotingEventAudit_prepareForImport")) {
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.prepareForImport=> IN, size = " + elements.size());
			}
			long[] wiIda2a2s = new long[elements.size()];
			long[] caIda2a2s = new long[elements.size()];
			List<IxbElement> elementsToRemove = new ArrayList<IxbElement>();
			int i = 0;
			for (IxbElement element : elements) {
				// The work item id is read for every element, including those removed below, so
				// the later work item lookup covers audits that are skipped.
				wiIda2a2s[i] = WorkflowIXHelper.getIda2a2FromLocalId(element.getElement("WorkItemInfo"));
				String ida2a2FromExportId = element.getValue("ActivityKey");
				caIda2a2s[i++] = Long.parseLong(ida2a2FromExportId);
			}
			long fromRepositoryId = WorkflowIXHelper.getLastKnownRepositoryIdA2A2(importer);
			Map activityidLWMap = LifeCycleLWHelper.service
					.getLWWfAssignedActivities(caIda2a2s, fromRepositoryId);
			// audits whose activity is not present are skipped
			for (IxbElement element : elements) {
				String ida2a2FromExportId = element.getValue("ActivityKey");
				// The map is keyed by Long, so the key string is parsed before the lookup; a
				// String key would never match.
				if (!activityidLWMap.containsKey(Long.parseLong(ida2a2FromExportId))) {
					if (LogHelper.isDevLogEnabled()) {
						LogHelper.devLog(
								"ExpImpForWfVotingEventAudit.prepareForImport=> Activity not found with activity key "
										+ ida2a2FromExportId
										+ ". Skipping audit import "+element.getValue("ObjectID/localId"));
					}
					elementsToRemove.add(element);
				}
			}
			// Removing elements from the caller's list means super.prepareForImport and later
			// import steps never see audits whose activity is absent in the target repository.
			elements.removeAll(elementsToRemove);
			// This field is replaced on every prepareForImport call and read by importAttribute,
			// so the work items available during import are only those of the most recent batch.
			workItemIdLwWorkItemMap = LifeCycleLWHelper.service.getLWWorkItems(wiIda2a2s, fromRepositoryId);

			// Called after the filtering so the superclass prepares only the audits that will be
			// imported.
			super.prepareForImport(elements, importer);
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.prepareForImport=> OUT, size = " + elements.size());
			}
		}
	}

	/**
	 * Sets the values from the Element to the audit passed in.
	 * 
	 * @param valueObject
	 *            the LWWfVotingEventAudit to which the values are set
	 * @param e
	 *            the element corresponding to the object whose data is being
	 *            imported at this time
	 * @param importer
	 *            the importer helper class
	 * @exception WTException
	 *                an error occurred importing the Element
	 */
	@Override
	public Object importAttribute(Object valueObject, IxbElement e, Importer importer) throws WTException {
		try ( ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfVotingEventAudit_importAttribute")) {
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.importAttribute=> IN");
			}
			LWWfVotingEventAudit audit = (LWWfVotingEventAudit) valueObject;
			try {
				audit.setActivityKey(Long.parseLong(e.getValue("ActivityKey")));
				audit.setActivityName(e.getValue("ActivityName"));
				// Export puts the principal reference one level deeper under "AssigneeUserInfo",
				// so the nested "WTPrincipalReference" element is what gets imported; a
				// non-WTPrincipalReference result leaves the assignee unchanged.
				IxbElement e2 = e.getElement("AssigneeUserInfo").getElement("WTPrincipalReference");
				Object obj = IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, e2, importer);
				if (obj instanceof WTPrincipalReference) {
					audit.setAssigneeRef((WTPrincipalReference) obj);
				}
				if (e.getElement("UserRef") != null) {
					IxbElement e3 = e.getElement("UserRef").getElement("WTPrincipalReference");
					Object userRef = IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, e3, importer);
					if (userRef instanceof WTPrincipalReference) {
						audit.setUserRef((WTPrincipalReference) userRef);
					}
				}
				audit.setProcessKey(Long.parseLong(e.getValue("ProcessKey")));
				audit.setProcessName(e.getValue("WfName"));
				audit.setUserComment(e.getValue("usercomments"));
				audit.setEventList(new UserEventVector(e.getValue("eventlist")));
				String role = e.getValue("role");
				// The role element is written only when the exported role was non-null, so its
				// absence maps back to a null role.
				if (role == null) {
					audit.setRole(null);
				} else
					audit.setRole(Role.toRole(role));
				audit.setRequired(Boolean.parseBoolean(e.getValue("requiredflag")));
				audit.setSigned(Boolean.parseBoolean(e.getValue("signed")));
				if (e.getValue("timeStamp") != null)
					audit.setTimestamp(new Timestamp(Long.parseLong(e.getValue("timeStamp"))));
				// The imported audit is tied to the last known source repository id, the same id
				// used for the lookups in prepareForImport and findAmongExistingObjectsInternal.
				audit.setRepositoryId(WorkflowIXHelper.getLastKnownRepositoryIdA2A2(importer));
				if (e.getElement("WorkItemInfo") != null) {
					long wiIda2a2 = WorkflowIXHelper.getIda2a2FromLocalId(e.getElement("WorkItemInfo"));
					// When the work item id is not in the map, the audit gets a null work item
					// rather than failing.
					audit.setLWWorkItem(workItemIdLwWorkItemMap.get(wiIda2a2));
				}
			} catch (WTPropertyVetoException h) {

				// Wrapped so callers only have to handle WTException.
				throw new WTException(h);
			}
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.importAttribute=> OUT " + audit);
			}
			return audit;
		}
	}

	public String getObjectClassName() {
		return WfVotingEventAudit.class.getName();
	}

	/**
	 * Checks the assignee and user principal references of the elements for
	 * conflicts with the existing audits.
	 */
	@Override
	public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
		try ( ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfVotingEventAudit_checkConflicts")) {
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.checkConflicts => IN, " + elements.size());
			}
			// Existing audits are looked up again here so each element's principal references can
			// be compared with those of the matching audit.
			List<IxbHndHelper.ElementObjectPair> elementObjectPairs = findAmongExistingObjectsInternal(elements,
					importer);
			List<IxbHndHelper.ElementObjectPair> attrElementObjectPairs = new ArrayList<IxbHndHelper.ElementObjectPair>();
			for (IxbHndHelper.ElementObjectPair pair : elementObjectPairs) {
				LWWfVotingEventAudit audit = (LWWfVotingEventAudit) pair.object;
				WTPrincipalReference t, t2;
				// Both stay null when no existing audit matches, so the element's references are
				// checked against nothing.
				t = t2 = null;
				if (audit != null) {
					t = audit.getAssigneeRef();
					t2 = audit.getUserRef();
				}
				// Up to two attribute pairs are added per audit, assignee first and then user when
				// the element has one.
				attrElementObjectPairs.add(new IxbHndHelper.ElementObjectPair(
						pair.element.getElement("AssigneeUserInfo").getElement("WTPrincipalReference"), t));
				if (pair.element.getElement("UserRef") != null)
					attrElementObjectPairs.add(
						new IxbHndHelper.ElementObjectPair(
								pair.element.getElement("UserRef").getElement("WTPrincipalReference"), t2));
			}
			ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(elementObjectPairs, importer, this,
					attrElementObjectPairs, WorkflowIXHelper.principalResolutions);
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.checkConflicts => OUT");
			}
		}
	}

	@Override
	public void prepareForExport(WTCollection ctx, Exporter exporter) throws WTException {
		if (LogHelper.isDevLogEnabled()) {
			LogHelper.devLog("ExpImpForWfVotingEventAudit.prepareForExport => IN " + ctx.size());
		}
		try ( ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForWfVotingEventAudit_prepareForExport")) {
			WTKeyedMap keyedMap = new WTKeyedHashMap();
			// Only persisted WfVotingEventAudit objects in the context are considered; lightweight
			// audits register no embedded principals.
			for (Iterator itr = ctx.persistableIterator(WfVotingEventAudit.class, false); itr
					.hasNext();) {
				WfVotingEventAudit audit = (WfVotingEventAudit) itr.next();
				List embeddedObjects = new WTArrayList();
				if (audit.getAssigneeRef() != null) {
					// A principal is embedded only when the current user can read it; otherwise it
					// is skipped and just logged.
					if (AccessControlHelper.manager.hasAccess(audit.getAssigneeRef(), AccessPermission.READ))
						embeddedObjects.add(audit.getAssigneeRef().getPrincipal());
					else
						LogHelper.devLog("No read permission on assignee " + audit.getAssigneeRef());
				}
				if (audit.getUserRef() != null) {
					if (AccessControlHelper.manager.hasAccess(audit.getUserRef(), AccessPermission.READ))
						embeddedObjects.add(audit.getUserRef().getPrincipal());
					else
						LogHelper.devLog("No read permission on user " + audit.getUserRef());
				}
				// Audits with no readable principals are left out of the map instead of being
				// registered with an empty list.
				if (!embeddedObjects.isEmpty())
					keyedMap.put(audit, embeddedObjects);
			}
			IxbHndHelper.registerEmbeddedObjects(exporter, keyedMap);
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWfVotingEventAudit.prepareForExport => OUT, " + keyedMap.size());
			}
		}
	}

}
