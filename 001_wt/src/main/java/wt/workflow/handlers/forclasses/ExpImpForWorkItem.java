/*
 * Maps workflow work items to and from XML for export and import. On export, prepareForExport
 * registers each completer's principal as an embedded object and fills controlBranchIdToLCM with
 * the lifecycle-managed objects behind the work items' primary business objects. exportAttribute
 * then writes the completer, action, role, description, status, activity key, business-object
 * details and local id. On import, prepareForImport drops elements whose activity is not found and
 * resolves each remaining element's business object into workitemToPBOMap. checkConflicts matches
 * elements to stored work items, and createObject and importAttribute build and fill a new
 * LWWorkItem. Both maps are instance state, so the prepare steps must run before the per-object
 * export and import calls that read them.
 */
package wt.workflow.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectReference;
import wt.fc.PersistentReference;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpOfObjectRefIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.lifecycle.LifeCycleLWHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.ownership.Ownable;
import wt.ownership.ixb.handlers.forattributes.ExpImpForOwnershipAttr;
import wt.project.Role;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.workflow.engine.WfActivity;
import wt.workflow.work.LWWorkItem;
import wt.workflow.work.WfAssignmentState;
import wt.workflow.work.WorkItem;

/**
 * Registered for WorkItem under the LWWorkItem root tag, but import builds LWWorkItem instances;
 * Ownable is listed as a pre-store attribute.
 */
@ExportableType(handlerType = "Class", className = WorkItem.class, rootTag = "LWWorkItem", preStoreAttributes = {Ownable.class})
public class ExpImpForWorkItem extends _ExpImpForWorkItem implements ExpImpOfObjectRefIfc, WorkflowHndConstants {
	/**
	 * This method is used for creating the object during import operation.
	 */

	private LWWorkItem createLWWorkItem (IxbElement element, Importer importer) throws WTException {
		// Ignores the element and importer and returns an empty LWWorkItem; every attribute is
		// filled in later by importAttribute.
		try (ProfilePoint pointImport = ProfilePoint.profileAction("ProfAction_ExpImpForWorkItem_createLWWorkItem")) {
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWorkItem.createLWWorkItem => IN ");
			}
			LWWorkItem workItem = new LWWorkItem();
			if (LogHelper.isDevLogEnabled()) {
				LogHelper.devLog("ExpImpForWorkItem.createLWWorkItem => OUT ");
			}
			return workItem;
		}
	}
	@Override
    public Object createObject(IxbElement element, Importer importer) throws WTException {
        return createLWWorkItem(element, importer);
    }
    @Override
    public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
    	// This will export the superclass attributes.
        super.exportAttribute(object, element, exporter);
        //Export the workitem related attributes
        exportWorkItem((WorkItem)object, element, exporter);
    }
    
	// Prefers writing the completer as a principal reference under a CompletedByPrincipal child
	// element, so the importer can resolve it as a principal rather than as bare text.
	private void exportCompletedBy (IxbElement element, String completedBy, Exporter exporter) throws WTException {
		try (ProfilePoint pointImport = ProfilePoint.profileAction("ProfAction_ExpImpForWorkItem_exportCompletedBy")) {
	    	boolean bExportedUserPrincipal = false;
	    	if(completedBy != null && !completedBy.isEmpty()) {
	    		try {
	    			WTPrincipalReference userPrinRef = WorkflowIXHelper.getUserPrinRef (completedBy);
	    			if(userPrinRef != null) {
						IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, userPrinRef, element.addElement("CompletedByPrincipal"), exporter);
						bExportedUserPrincipal = true;
	    			}
				} catch (WTException e) {
					// A WTException from the lookup or the attribute export is printed and
					// swallowed, so one unresolvable name does not stop the export.
					e.printStackTrace();
				}
	    	}
	    	// Falls back to the plain name text when the name is null or empty, has no principal,
	    	// or the lookup threw. A null completedBy therefore writes a CompletedBy value of null.
	    	if(!bExportedUserPrincipal)
	    		element.addValue("CompletedBy",completedBy);
		}		
	}
    // Intentionally empty, so nothing beyond the framework's own reference data is written when
    // another object refers to a work item.
    public void exportObjectRef(Object object, IxbElement element, Exporter exporter)
            throws WTException {
    	//Not required currently
    }
    // Role and status must be non-null, because toString is called on both. The source must also
    // resolve to a WfActivity, or the cast throws ClassCastException.
    private void exportWorkItem (WorkItem workItem, IxbElement workItemEl, Exporter exporter) throws WTException {
        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWorkItem.exportWorkItem => IN ");
        }
    
        // With no completer, neither CompletedBy nor CompletedByPrincipal is written.
        // readCompletedBy then returns "" on import, so the imported item gets an empty completer
        // rather than null.
        if(workItem.getCompletedBy() != null)
            exportCompletedBy(workItemEl, workItem.getCompletedBy(), exporter);
        
        workItemEl.addValue("ActionPerformed", workItem.getActionPerformed());
        workItemEl.addValue("role", workItem.getRole().toString());
        workItemEl.addValue("description", workItem.getDescription());
        workItemEl.addValue("status", workItem.getStatus().toString());
        
        // The activity key is what prepareForImport uses to find the assigned activity on the
        // target side; elements whose key has no match are dropped there.
        WfActivity activity = (WfActivity) workItem.getSource().getObject();
            workItemEl.addValue("ActivityKey", activity.getKey());
    
        PersistentReference pbo = workItem.getPrimaryBusinessObject();
        if(pbo != null) {
                // Passes the map filled in prepareForExport, so the business object can be looked
                // up there by branch or object id; prepareForExport must have run first for the
                // map to hold it.
                WorkflowIXHelper.exportPBODetails(pbo.toString(), workItemEl, exporter, controlBranchIdToLCM);
        }
        // The local id written here is read back through getIda2a2FromLocalId on import, both for
        // the existing-object lookup and for setWorkitemId.
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, workItem,  workItemEl, exporter);
        if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForWorkItem.exportWorkItem => OUT ");
        }
    }
    @Override
    public List<ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements, Importer importer) throws WTException {
        try (ProfilePoint conflictCheckPoint = ProfilePoint.profileActivity("ProfActivity_ExpImpForWorkItem_findAmongExistingObjectsInternal")) {	
            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWorkItem.findAmongExistingObjects => IN, elements size=" + elements.size());
            }
            
            List<ElementObjectPair> pairs = new ArrayList<>();
            long[] lLocalIds = new long[elements.size()];
            
            int index = 0;
            for(IxbElement element: elements) {
                lLocalIds[index++] = WorkflowIXHelper.getIda2a2FromLocalId(element);
            }
            // The lookup is scoped to the importer's last known repository id, the same value
            // importAttribute stores as the repository id; results are keyed by Long, hence the
            // Long.valueOf below.
            Map workitemsFound = LifeCycleLWHelper.service.getLWWorkItems(lLocalIds, WorkflowIXHelper.getLastKnownRepositoryIdA2A2(importer));
            long workitemId;
            for(IxbElement element: elements) {
                workitemId = WorkflowIXHelper.getIda2a2FromLocalId(element);
                pairs.add(new ElementObjectPair(element, workitemsFound.get(Long.valueOf(workitemId))));
            }    
            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWorkItem.findAmongExistingObjects => OUT");
            }
            return pairs;
        }
    }
    // Returns null for every element; matching elements to stored work items is done in batch by
    // findAmongExistingObjectsInternal.
    public Object findObjectFromXML(IxbElement element, Importer importer)
            throws WTException {
        return null;
    }
    @Override
    public int getImportPriority() throws WTException {
        return 93;
    }
    @Override
    public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
    	try (ProfilePoint importPoint = ProfilePoint.profileActivity("ProfActivity_ExpImpForWorkItem_importAttribute")) {
    		if (LogHelper.isDevLogEnabled()) {
    			LogHelper.devLog("ExpImpForWorkItem.importAttribute => IN ");
    		}
    		// The values are read back in the shapes exportWorkItem wrote them. Role and status
    		// are converted from their toString text, and ActivityKey goes through Long.parseLong,
    		// which throws NumberFormatException if it is missing or not numeric.
    		LWWorkItem workitem = (LWWorkItem) object;
    		try{
    			// readCompletedBy returns "" rather than null when neither completer element
    			// exists, so this check skips the setter only when a CompletedBy element holds a
    			// null value.
    			String completedBy = readCompletedBy (element, importer);
    			if(completedBy != null) {
    				workitem.setCompletedBy(completedBy);
    			}
    			workitem.setActionPerformed(element.getValue("ActionPerformed"));
    			workitem.setRole(Role.toRole(element.getValue("role")));
    			workitem.setDescription(element.getValue("description"));
    			workitem.setStatus(WfAssignmentState.toWfAssignmentState(element.getValue("status")));
    			workitem.setActivityKey(Long.parseLong(element.getValue("ActivityKey")));
    			//Use the pbo reference resolved in prepareForImport, else import it from the element
    			String workitemLocalId = element.getValue("ObjectID/localId");
    			// The map holds an explicit null for local ids whose business object was not
    			// found, so both an absent key and a stored null take this branch and import the
    			// reference from the element itself.
    			if(workitemToPBOMap.get(workitemLocalId) == null) {
    				if (LogHelper.isDevLogEnabled()) {
    					LogHelper.devLog("ExpImpForWorkItem.importAttribute => Map doesnot contains PBO for "+workitemLocalId);
    				}
    				WorkflowIXHelper.importAttributePBO(element, importer, workitem);
    			}
    			else {
    				workitem.setPrimaryBusinessObject(PersistentReference.newPersistentReference(workitemToPBOMap.get(workitemLocalId)));
    				if (LogHelper.isDevLogEnabled()) {
    					LogHelper.devLog("ExpImpForWorkItem.importAttribute => PBO Reference set "+workitem.getPrimaryBusinessObject());
    				}
    			}
    			// Stores the same repository id and local-id-derived id that
    			// findAmongExistingObjectsInternal passes to getLWWorkItems.
    			workitem.setRepositoryId(WorkflowIXHelper.getLastKnownRepositoryIdA2A2(importer));
    			workitem.setWorkitemId(WorkflowIXHelper.getIda2a2FromLocalId(element));
    		} catch (WTPropertyVetoException wtpve) {
    			// Property vetoes from any setter above surface as a WTException, so the caller
    			// handles a single exception type.
    			throw new WTException(wtpve);
    		}
    		if (LogHelper.isDevLogEnabled()) {
    			LogHelper.devLog("ExpImpForWorkItem.importAttribute => OUT ");
    		}
    		return workitem;
    	}
    }
    public boolean objectExistPriorImport(IxbElement element, Importer importer)
            throws WTException {
        return false;
    }
    // Filled by prepareForExport, read by exportWorkItem, and cleared by reset. VR-prefixed
    // references are keyed by branch identifier and all others by object id, all in this one map.
    private Map<Long, LifeCycleManaged> controlBranchIdToLCM = new HashMap<>();
    
    @Override
    public void prepareForExport(WTCollection plList, Exporter exporter) throws WTException {
    	try (ProfilePoint exportPoint = ProfilePoint.profileActivity("ProfActivity_ExpImpForWorkItem_prepareForExport")) {
    		WTCollection workItems = plList.subCollection(WorkItem.class);
    		if (LogHelper.isDevLogEnabled()) {
    			LogHelper.devLog("ExpImpForWorkItem.prepareForExport => IN, objects = " + plList.size() + ", workitems = " + workItems.size());
    		}
    		//Collect references to all the control objects whose workitem has been exported
    		WTCollection wfControlObjects = new WTArrayList(workItems.size(), 2);
    		//Controlled objects filter
    		WTCollection lccObject = new WTArrayList();
    		ReferenceFactory rf = new ReferenceFactory();
    		
            //Register all the users(workitem completed by) which needs to be exported.
    		WTKeyedMap embeddedObjectMap = new WTKeyedHashMap();
    		
    		// An entry may be the WorkItem itself or an ObjectReference to one. Anything else is
    		// logged and skipped: pbo stays null, so that entry adds no reference.
    		Object obj[] = workItems.toArray();
    		for (int i = 0; i < obj.length; i++) {
    			Object workitemObj = obj[i];
    			WorkItem workItem = null;
    			PersistentReference pbo = null;
    			if(workitemObj instanceof WorkItem) {
    				workItem = (WorkItem)workitemObj;
    			} else if(workitemObj instanceof ObjectReference) {
    				workItem = (WorkItem) ((ObjectReference) workitemObj).getObject();
    			} else {
    				LogHelper.devError("Passed object is not workitem " + workitemObj);
    			}
    			//Fetch PBO object from workitem and do filter on controlled objects
    			if(workItem != null) {
    				pbo = workItem.getPrimaryBusinessObject();
    				if(workItem.getCompletedBy() != null) {
    					boolean currentAccessStatus = false;
    					WTPrincipalReference userRef = null;
    					try {
    						// Access enforcement is switched off only around the principal lookup,
    						// so the completer can be found whatever the session's rights. The
    						// finally block restores the prior setting even if the lookup throws,
    						// and the READ check below still decides whether the principal is
    						// registered.
    						currentAccessStatus = SessionServerHelper.manager.setAccessEnforced(false);
    						userRef = WorkflowIXHelper.getUserPrinRef(workItem.getCompletedBy());
    					} finally {
							SessionServerHelper.manager.setAccessEnforced(currentAccessStatus);
						}
    					if(userRef != null) {
    						//Add this user for export if it has read permission.
    						if(AccessControlHelper.manager.hasAccess(userRef, AccessPermission.READ)) {
    							// Each work item maps to a one-element list holding its
    							// completer's principal, the form registerEmbeddedObjects takes.
    							List list = new WTArrayList();
    							list.add(userRef.getPrincipal());
    							//Register this user as embedded object of the workitem
    							embeddedObjectMap.put(workItem, list);
    						}
    						else {
    							LogHelper.devLog("No read permission on "+workItem.getCompletedBy());
    						}
    					}
    					else {
    						LogHelper.devError("No principal found with name "+workItem.getCompletedBy());
    					}
    				}
    			}
    			if(pbo != null) {
    				// The reference is built from the PBO reference string, and the same
    				// string decides which of the two collections it joins.
    				WTReference ref = (WTReference) rf.getReference(rf.getReferenceString(pbo));
    				// References whose reference string starts with "VR" are collected as control
    				// objects and keyed below by branch identifier; all others are keyed by object
    				// id. Both end up in the same map, which exportWorkItem passes when writing
    				// PBO details.
    				if(rf.getReferenceString(pbo).startsWith("VR"))
    					wfControlObjects.add(ref);
    				else
    					lccObject.add(ref);
    			}
    		}
    		if(controlBranchIdToLCM == null)
    			controlBranchIdToLCM =  new HashMap<>();
    		// Only VR references that resolve to an Iterated object are kept; each is keyed by
    		// branch identifier, so two iterations of one branch leave the later one in the map.
    		for(Object wf: wfControlObjects.persistableCollection()) {
    			if(wf instanceof Iterated) {
    				controlBranchIdToLCM.put((((Iterated) wf).getBranchIdentifier()),(LifeCycleManaged)wf);
    			}
    		}
    		// Non-VR references are cast to LifeCycleManaged and keyed by their persisted object
    		// id, the second key form exportPBODetails may look up.
    		for(LifeCycleManaged lcm: (Collection<LifeCycleManaged>) (Collection) lccObject.persistableCollection()) {
    			controlBranchIdToLCM.put(lcm.getPersistInfo().getObjectIdentifier().getId(),(LifeCycleManaged)lcm);
    		}
    		// Embedded principals are registered before super.prepareForExport runs, with every
    		// work item in this batch already processed.
    		IxbHndHelper.registerEmbeddedObjects(exporter, embeddedObjectMap);//				Set for Export
    		super.prepareForExport(plList, exporter);
    		if (LogHelper.isDevLogEnabled()) {
    			LogHelper.devLog("ExpImpForWorkItem.prepareForExport => OUT");
    		}
    	}
    }
    
	// A plain CompletedBy element wins. Otherwise the nested WTPrincipalReference under
	// CompletedByPrincipal is imported and its name taken. If neither exists, or the import yields
	// no principal reference, the result is "".
	private String readCompletedBy( IxbElement element, Importer importer ) throws WTException {
		try (ProfilePoint pointCompletedBy = ProfilePoint.profileAction("ProfAction_ExpImpForWorkItem_readCompletedBy")) {
			String completedBy = "";
			if (element.getElement("CompletedBy") != null) {
				completedBy = element.getValue("CompletedBy");
			} else if (element.getElement("CompletedByPrincipal") != null) {	
                            IxbElement userElement = element.getElement("CompletedByPrincipal").getElement("WTPrincipalReference");
				Object objref = IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, userElement, importer);
				if(objref instanceof WTPrincipalReference) {
					completedBy = ((WTPrincipalReference)objref).getName();
				}	
			}
			return completedBy;
		}
	}
    @Override
    public void reset() throws WTException {
    	// Empties the export map so business objects from one export are not reused by the next,
    	// then lets the superclass reset its own state.
    	if(controlBranchIdToLCM != null)
    		controlBranchIdToLCM.clear();
        super.reset();
    }
    /**
     * @return name of the class of the object bound to the Import-Export
     *         handler.
     */
    public String getObjectClassName() {
        return WorkItem.class.getName();
    }
    
    // Keyed by the work item's localId string; a value is the resolved business-object reference,
    // or null when none was found. Filled in prepareForImport and read in importAttribute.
    private Map<String, WTReference> workitemToPBOMap = new HashMap<>();
    @Override
    public void prepareForImport(List<IxbElement> elements, Importer importer) throws WTException {
    	try (ProfilePoint importPoint = ProfilePoint.profileActivity("ProfActivity_ExpImpForWorkItem_prepareForImport")) {
    		if (LogHelper.isDevLogEnabled()) {
    			LogHelper.devLog("ExpImpForWorkItem.prepareForImport=> IN, size = " + elements.size());
    		}
    		
    		long activityKeys[] = new long[elements.size()];
    		List<IxbElement> elementToStrip = new ArrayList<>();
    		int index = 0;
    		String actKey;
    		for (IxbElement element : elements) {
    			actKey = element.getValue("ActivityKey");
    			activityKeys[index++] = Long.parseLong(actKey);
    		}
    		long lastKnownRepositoryIdA2A2 = WorkflowIXHelper.getLastKnownRepositoryIdA2A2(importer);
    		Map foundActivities = LifeCycleLWHelper.service.getLWWfAssignedActivities(activityKeys, lastKnownRepositoryIdA2A2);
    		for (IxbElement element : elements) {
    			actKey = element.getValue("ActivityKey");
    			// The map is keyed by Long, so the parsed key is boxed for the lookup. For
    			// example, an ActivityKey of "1234" is looked up as 1234L, and a missing entry
    			// marks the element for removal.
    			if(foundActivities.get(Long.parseLong(actKey)) == null) {
    				if (LogHelper.isDevLogEnabled()) {
    					LogHelper.devLog("ExpImpForWorkItem.prepareForImport=> Activity not found with activity key " + actKey + ". Skipping workitem import " + element.getValue("ObjectID/localId"));
    				}
    				elementToStrip.add(element);
    			}
    		}
    		//Strip off workitem for which activity not found
    		elements.removeAll(elementToStrip);
    		if(workitemToPBOMap == null) {
                    workitemToPBOMap = new HashMap<>();
    		}
    		//For all elements fetch the corresponding pbo
    		Map workitemPBOs = WorkflowIXHelper.getPBOFromXML(elements, importer);
    		WTReference pboFound;
    		String workitemLocalId;
    		for(IxbElement wi: elements) {
    			pboFound = (WTReference) workitemPBOs.get(wi);
    			workitemLocalId = wi.getValue("ObjectID/localId");
    			// A reference with a null key counts as not found and is stored as null, which
    			// sends importAttribute to import the business object from the element instead.
    			if(pboFound == null || pboFound.getKey() == null) {
    				if (LogHelper.isDevLogEnabled()) {
    					LogHelper.devLog("ExpImpForWorkItem.prepareForImport => PBO not found for WorkItem with localId = "+workitemLocalId);
    				}
    				pboFound = null;
    			}
    			workitemToPBOMap.put(workitemLocalId, pboFound);
    		}
    		super.prepareForImport(elements, importer);
    		if (LogHelper.isDevLogEnabled()) {
    			LogHelper.devLog("ExpImpForWorkItem.prepareForImport=> OUT, size = " + elements.size());
    		}
    	}
    }
    @Override
    public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
        try (ProfilePoint conflictCheckPoint = ProfilePoint.profileActivity("ProfActivity_ExpImpForWorkItem_checkConflicts")) {	
            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWorkItem.checkConflicts => IN, " + elements.size());
            }
            
            List<ElementObjectPair> pairs = findAmongExistingObjectsInternal(elements, importer);
            List<ElementObjectPair> userPrinReferencePair = new ArrayList<>();
            List<ElementObjectPair> objectCorrespondingToUserPrinRef = new ArrayList<>();
            for (ElementObjectPair elementObjectPair : pairs) {
				if(elementObjectPair.element.getElement("CompletedByPrincipal") != null) {
					LWWorkItem workItem = (LWWorkItem)elementObjectPair.object;
					WTPrincipalReference userPrinRef = null;
					if(workItem != null) {
	                  String completedBy = workItem.getCompletedBy();
	                    if(completedBy != null && !completedBy.isEmpty()) {
	                			userPrinRef = WorkflowIXHelper.getUserPrinRef(completedBy);
	                   }
		            }
					userPrinReferencePair.add(new ElementObjectPair(elementObjectPair.element.getElement("CompletedByPrincipal").getElement("WTPrincipalReference"), userPrinRef));
					objectCorrespondingToUserPrinRef.add(elementObjectPair);
				}
			}
            // The principal batch check runs only when at least one element carried
            // CompletedByPrincipal; the ownership check below always runs over every pair. Both
            // share WorkflowIXHelper.principalResolutions.
            if(userPrinReferencePair.size() > 0) {
            	ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(objectCorrespondingToUserPrinRef,importer,this,userPrinReferencePair,WorkflowIXHelper.principalResolutions);
            }
            //Call the owner checkconflicts method in batch mode from here.
            ExpImpForOwnershipAttr.checkConflictForAttributeBatch(pairs, importer, this, WorkflowIXHelper.principalResolutions);
            if (LogHelper.isDevLogEnabled()) {
                LogHelper.devLog("ExpImpForWorkItem.checkConflicts => OUT");
            }
        }
    }
}
